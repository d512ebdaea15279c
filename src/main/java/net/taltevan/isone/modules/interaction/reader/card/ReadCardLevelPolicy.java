/*
 * When the head_merchant argument is enabled, saves every pending external card level (proc state
 * 0), skipping null entries, and then marks each one with proc state 1. Failures are printed per
 * record, and the rest of the batch keeps running.
 */
package net.taltevan.isone.modules.interaction.reader.card;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.reader.IReader;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ReadCardLevelPolicy implements IReader {
  @Override
  public void readData() throws Exception {
    try {
      boolean head_merchant = InteractionUtils.getBoolSysArgument("head_merchant",
              "col_sysargument_interaction", InteractionUtils.IS_CRM);
      if (!head_merchant) {
        return;
      }
      List<ExtCardLevel> cardLevelList = IsoneInteractionEngine.interactionService.getExtCardLevelByProcState(0);
      if (cardLevelList != null && cardLevelList.size() > 0) {
        for (ExtCardLevel extCardLevel : cardLevelList) {
          if (extCardLevel != null) {
            try {
              IsoneInteractionEngine.interactionService.saveCardLevel(extCardLevel);
              // Runs only after a successful save, so a level whose save throws is not marked
              // processed. The whole record is passed as the key.
              IsoneInteractionEngine.interactionService.updateExtCardLevelByCardId(1, extCardLevel);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
