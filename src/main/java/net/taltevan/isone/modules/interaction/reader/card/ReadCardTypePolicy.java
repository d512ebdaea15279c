/*
 * When the head_merchant argument is enabled, saves each non-null pending external card type (proc
 * state 0) and marks it with proc state 1. Errors are printed per record, so one bad type does not
 * stop the batch, and the outer catch keeps readData from throwing.
 */
package net.taltevan.isone.modules.interaction.reader.card;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.reader.IReader;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ReadCardTypePolicy implements IReader {
  @Override
  public void readData() throws Exception {
    try {
      boolean head_merchant = InteractionUtils.getBoolSysArgument("head_merchant",
              "col_sysargument_interaction", InteractionUtils.IS_CRM);
      if (!head_merchant) {
        return;
      }
      List<ExtCardType> cardTypeList = IsoneInteractionEngine.interactionService.getExtCardTypeByProcState(0);
      if (cardTypeList != null && cardTypeList.size() > 0) {
        for (ExtCardType extCardType : cardTypeList) {
          if (extCardType != null) {
            try {
              IsoneInteractionEngine.interactionService.saveCardType(extCardType);
              // The mark is keyed by the card type value rather than a card id. It follows only a
              // successful save, so a type whose save throws keeps its state.
              IsoneInteractionEngine.interactionService.updateExtCardTypeByCardId(1, extCardType.getCardType());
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
