/*
 * Takes external card level records with processing state 0, saves each one and then marks it
 * state 1. The same isRunning/LOCK_KEY guard keeps runs from overlapping, and the head_merchant
 * interaction system argument must be true for any work to happen.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.ExtCardLevel;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理状态为0的外部卡等级，保存后标记为已处理
 */
public class ReadCardLevelProcStateProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "ReadCardLevelProcStateProcess";
	private static Log log = LogFactory.getLog(ReadCardLevelProcStateProcess.class);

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
			List<ExtCardLevel> cardLevelList = IsoneInteractionEngine.interactionService.getExtCardLevelByProcState(0);
			if (cardLevelList != null && cardLevelList.size() > 0) {
				for (ExtCardLevel extCardLevel : cardLevelList) {
					// Null entries in the returned list are skipped.
					if (null != extCardLevel) {
						try {
							IsoneInteractionEngine.interactionService.saveCardLevel(extCardLevel);
							// The state update receives the whole record, not just an id. It runs
							// only after saveCardLevel returned normally; a failure is printed,
							// the record keeps state 0 and the loop moves on.
							IsoneInteractionEngine.interactionService.updateExtCardLevelByCardId(1, extCardLevel);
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
			// Resetting in finally keeps later runs from being skipped after an exception or early
			// return.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

}
