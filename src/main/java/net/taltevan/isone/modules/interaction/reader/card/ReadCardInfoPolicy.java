/*
 * Copies pending external card records into the system when the head_merchant argument is enabled.
 * It fetches the records with proc state 0, saves each one through the interaction service, and
 * then marks it with proc state 1 by card id. A record whose save or update throws is printed and
 * skipped. The outer catch keeps readData from throwing to its caller.
 */
package net.taltevan.isone.modules.interaction.reader.card;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.reader.IReader;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ReadCardInfoPolicy implements IReader {

  @Override
  public void readData() throws Exception {
    try {
      boolean head_merchant = InteractionUtils.getBoolSysArgument("head_merchant",
              "col_sysargument_interaction", InteractionUtils.IS_CRM);
      if (!head_merchant) {
        return;
      }
      List<ExtCardInfo> cardInfoList = IsoneInteractionEngine.interactionService.getExtCardInfoByProcState(0);
      int count = 0;
      if (cardInfoList != null && cardInfoList.size() > 0) {
        System.out.println("cardInfo:" + cardInfoList.size());
        for (ExtCardInfo extCardInfo : cardInfoList) {
          try {
            // The post-increment prints a zero-based index, so a batch of 3 prints 0, 1, 2.
            System.out.println("cardInfo:" + (count++));
            IsoneInteractionEngine.interactionService.saveCardInfo(extCardInfo);
            IsoneInteractionEngine.interactionService.updateExtCardInfoProcStateByCardId(1,
                    extCardInfo.getCardId());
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
