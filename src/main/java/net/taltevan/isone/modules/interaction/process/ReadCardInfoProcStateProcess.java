/*
 * Takes the external card records whose processing state is 0, saves each card by its id through
 * the interaction service, then marks it state 1. A static isRunning flag guarded by LOCK_KEY lets
 * one run proceed at a time, and an overlapping call returns at once. Nothing is processed unless
 * the head_merchant interaction system argument is true.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardInfo;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理状态为0的外部卡信息，保存后标记为已处理
 */
public class ReadCardInfoProcStateProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ReadCardInfoProcStateProcess";
	private static Log log = LogFactory.getLog(ReadCardInfoProcStateProcess.class);

	public static void run(String[] args) throws Exception {
		// Check and set happen under the same lock, so two concurrent callers cannot both see
		// false.
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		try {
			if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM)) {
				return;
			}
			List<ExtCardInfo> cardInfoList = IsoneInteractionEngine.interactionService.getExtCardInfoByProcState(0);
			if (cardInfoList != null && cardInfoList.size() > 0) {
				for (ExtCardInfo cardInfo : cardInfoList) {
					try {
						int cardId = cardInfo.getCardId();
						IsoneInteractionEngine.interactionService.saveCardInfo(cardId);
						// Marking follows a successful save, so a failed save leaves state 0 and
						// the record is picked up again next run.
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
			// Clears the flag on every exit, including the early returns.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

}
