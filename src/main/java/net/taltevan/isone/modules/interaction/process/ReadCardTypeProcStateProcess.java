/*
 * Takes external card type records with processing state 0, saves each through the interaction
 * service and marks it state 1. A static isRunning flag guarded by LOCK_KEY makes overlapping
 * calls return immediately, and the head_merchant interaction system argument must be true.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardType;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理状态为0的外部卡类型，保存后标记为已处理
 */
public class ReadCardTypeProcStateProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ReadCardTypeProcStateProcess";
	private static Log log = LogFactory.getLog(ReadCardTypeProcStateProcess.class);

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
			List<ExtCardType> cardTypeList = IsoneInteractionEngine.interactionService.getExtCardTypeByProcState(0);
			if (cardTypeList != null && cardTypeList.size() > 0) {
				for (ExtCardType extCardType : cardTypeList) {
					// Null entries are skipped rather than failing the batch.
					if (null != extCardType) {
						try {
							IsoneInteractionEngine.interactionService.saveCardType(extCardType);
							// The record is marked by its card type value, so every record sharing
							// that value gets marked. This happens only after saveCardType
							// succeeded.
							IsoneInteractionEngine.interactionService.updateExtCardTypeByCardId(1, extCardType.getCardType());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Resets the guard even after an early return or exception.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

}
