/*
 * When the head_merchant argument is enabled, moves pending external card scores (proc state 0)
 * into the system. Each score is saved and then marked with proc state 1 by card id. An exception
 * on one record is printed and the loop goes on, and readData itself catches everything it calls.
 */
package net.taltevan.isone.modules.interaction.reader.card;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.reader.IReader;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ReadCardScorePolicy implements IReader {

  @Override
  public void readData() throws Exception {
    try {
      boolean head_merchant = InteractionUtils.getBoolSysArgument("head_merchant",
              "col_sysargument_interaction", InteractionUtils.IS_CRM);
      if (!head_merchant) {
        return;
      }
      List<ExtCardScore> cardScoreList = IsoneInteractionEngine.interactionService.getExtCardScoreByProcState(0);
      int count = 0;
      if (cardScoreList != null && cardScoreList.size() > 0) {
        System.out.println("extCardScore:" + cardScoreList.size());
        for (ExtCardScore extCardScore : cardScoreList) {
          try {
            // Prints the zero-based position before saving, so for a batch of n the last line
            // shows n-1.
            System.out.println("extCardScore:" + (count++));
            IsoneInteractionEngine.interactionService.saveCardScore(extCardScore);
            IsoneInteractionEngine.interactionService.updateExtCardScoreProcStateByCardId(1,
                    extCardScore.getCardId());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


}
