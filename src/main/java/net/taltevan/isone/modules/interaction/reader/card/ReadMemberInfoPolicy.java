/*
 * When the head_merchant argument is enabled, imports pending external member records (proc state
 * 0). Each record is saved through the interaction service and then marked with proc state 1 by
 * its card id. Failures on a single record are printed and skipped, and the outer catch stops
 * exceptions from reaching the caller of readData.
 */
package net.taltevan.isone.modules.interaction.reader.card;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.reader.IReader;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

public class ReadMemberInfoPolicy implements IReader {

  @Override
  public void readData() throws Exception {
    try {
      boolean head_merchant = InteractionUtils.getBoolSysArgument("head_merchant",
              "col_sysargument_interaction", InteractionUtils.IS_CRM);
      if (!head_merchant) {
        return;
      }
      List<ExtMemberInfo> memberInfoList = IsoneInteractionEngine.interactionService.getExtMemberInfoByProcState(0);
      int count = 0;
      if (memberInfoList != null && memberInfoList.size() > 0) {
        // Logs the batch size before the per-record index lines.
        System.out.println("extMemberInfo:" + memberInfoList.size());
        for (ExtMemberInfo extMemberInfo : memberInfoList) {
          try {
            System.out.println("extMemberInfo:" + (count++));
            IsoneInteractionEngine.interactionService.saveMemberInfo(extMemberInfo);
            // Skipped when saveMemberInfo throws, so a member that was not saved is not marked
            // here.
            IsoneInteractionEngine.interactionService.updateExtMemberInfoProcStateByCardId(1,
                    extMemberInfo.getCardId());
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
