/*
 * Takes external card score records with processing state 0 and, for each, saves the card info for
 * that score's card id and marks the card state 1. Runs are serialized by the static isRunning
 * flag under LOCK_KEY, and work happens only when the head_merchant interaction system argument is
 * true.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardScore;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理状态为0的外部卡积分，保存对应卡信息后标记为已处理
 */
public class ReadCardScoreProcStateProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ReadCardScoreProcStateProcess";
	private static Log log = LogFactory.getLog(ReadCardScoreProcStateProcess.class);

	public static void run(String[] args) throws Exception {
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
			List<ExtCardScore> cardScoreList = IsoneInteractionEngine.interactionService.getExtCardScoreByProcState(0);
			if (cardScoreList != null && cardScoreList.size() > 0) {
				for (ExtCardScore cardScore : cardScoreList) {
					try {
						int cardId = cardScore.getCardId();
						// The score record contributes only its card id; saving and marking go
						// through the same card-id calls used for card info records.
						IsoneInteractionEngine.interactionService.saveCardInfo(cardId);
						IsoneInteractionEngine.interactionService.updateProcStateByCardId(1, cardId);
					} catch (Exception e) {
						// One failing record is printed and skipped; the others are still handled.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Runs on every exit path so the next scheduled call is not refused.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

}
