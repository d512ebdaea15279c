package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtMemberInfo;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理状态为0的外部会员信息，保存对应卡信息后标记为已处理
 */
public class ReadMemberInfoProcStateProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ReadMemberInfoProcStateProcess";
	private static Log log = LogFactory.getLog(ReadMemberInfoProcStateProcess.class);

	public static void run(String[] args) throws Exception {
		// The flag is checked and set under one lock, so overlapping calls return at once and only
		// one run proceeds.
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		try {
			// Returns early when the IS_CRM argument is false. The finally block still clears the
			// flag.
			if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM)) {
				return;
			}
			List<ExtMemberInfo> memberInfoList = IsoneInteractionEngine.interactionService.getExtMemberInfoByProcState(0);
			if (memberInfoList != null && memberInfoList.size() > 0) {
				for (ExtMemberInfo memberInfo : memberInfoList) {
					// The member's card is marked 1 only after its save succeeds. A failure leaves
					// it at state 0 for the next run.
					try {
						int cardId = memberInfo.getCardId();
						IsoneInteractionEngine.interactionService.saveCardInfo(cardId);
						IsoneInteractionEngine.interactionService.updateProcStateByCardId(1, cardId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Cleared in finally so that early returns and exceptions still let the next run
			// start.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

}
