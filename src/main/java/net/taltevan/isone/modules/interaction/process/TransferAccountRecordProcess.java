/*
 * Works through the points-transfer queue: for each entry it loads the transfer details and
 * settles them according to the processing status recorded for that card and transaction time.
 * Online transfers credit the user's shoppingIntegral account on status 1. Offline transfers with
 * status 2 have the amount credited back. Entries are deleted once settled or unusable, and the
 * rest stay queued for a later run. The run uses the same isRunning/LOCK_KEY single-run guard and
 * head_merchant switch as the other processes.
 */
package net.taltevan.isone.modules.interaction.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 积分转账队列处理进程
 */
public class TransferAccountRecordProcess {
	public static boolean isRunning = false;
	public static final String LOCK_KEY = "TransferAccountRecordProcess";
	private static Log log = LogFactory.getLog(TransferAccountRecordProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			} else {
				isRunning = true;
			}
		}
		IQueueService queueService = IsoneInteractionEngine.interactionService.getTransferQueueService();
		try {
			if (!InteractionUtils.getBoolSysArgument("head_merchant", "col_sysargument_interaction", InteractionUtils.IS_CRM)) {
				return;
			}
			if (queueService.isQueEmpty()) {
				return;
			}
			// Entries leave the queue only through the explicit deleteQueue calls below.
			List<SortListObject> ques = queueService.peek(300);
			for (SortListObject que : ques) {
				try {
					String objId = que.getObjid();
					// Ids without the "trans_" prefix are not transfers and are dropped.
					if (!objId.startsWith("trans_")) {
						queueService.deleteQueue(que);
						continue;
					}
					JSONObject jTransferInfo = IsoneInteractionEngine.interactionService.getTransferInfo(objId);
					if (jTransferInfo == null) {
						queueService.deleteQueue(que);
						continue;
					}
					int carId = jTransferInfo.optInt("cardId");
					long exchangeTime = jTransferInfo.optLong("transactionTime");
					String userId = jTransferInfo.optString("userId");
					String reason = jTransferInfo.optString("reason");
					double transferAmount = jTransferInfo.optDouble("transferAmount");
					// The same score, derived from transferAmount, is used for both the credit and
					// the refund.
					long score = InteractionUtils.multiply100(transferAmount);
					String optType = jTransferInfo.optString("optType");
					String transactionType = "";
					// 转入、转出类型的转换
					if ("to_online".equals(optType)) {
						transactionType = "transactionType_transfer_in";
					} else if ("to_offline".equals(optType)) {
						transactionType = "transactionType_transfer_out";
					} else {
						queueService.deleteQueue(que);
						continue;
					}
					// The status is looked up by card id and transaction time. 1 is handled, 0 is
					// kept waiting, 2 is deleted after any refund, -2 is deleted, and anything
					// else is logged and kept.
					int procStatus = IsoneInteractionEngine.interactionService.getExchangeScoreRecord(carId, exchangeTime);
					// 处理成功
					if (1 == procStatus) {
						try {
							if ("to_online".equals(optType)) {
								boolean isOk = IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant", "shoppingIntegral", score, reason, userId, "objType_user", transactionType);
								// If updateAccount returns false the entry stays queued, so the
								// credit is tried again next run.
								if (isOk) {
									queueService.deleteQueue(que);
								}
							} else if ("to_offline".equals(optType)) {
								queueService.deleteQueue(que);
								continue;
							}
						} catch (Exception e) {
							// A failure during crediting keeps the entry queued.
							e.printStackTrace();
							continue;
						}
					} else if (0 == procStatus) {
						// Status 0 leaves the entry for a later run.
						continue;
					} else if (2 == procStatus) {
						if ("to_offline".equals(optType)) {
							// The refund goes back as transfer_in with the original reason plus a
							// refund note. Its result does not stop the deletion that follows. An
							// online transfer with status 2 is just deleted.
							String reasons = reason + "处理失败，返充积分给会员。";
							IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant", "shoppingIntegral", score, reasons, userId, "objType_user", "transactionType_transfer_in");
						}
						queueService.deleteQueue(que);
						continue;
					} else if (-2 == procStatus) {
						queueService.deleteQueue(que);
						continue;
					} else {
						// Unknown statuses are printed and the entry is kept.
						System.out.println("+++++++++++++++++++++++++++++++ getConnection exception " + "procStatus=" + procStatus + " carId=" + carId);
					}
				} catch (Exception e) {
					// An error on one entry is printed, and the loop continues with the next.
					e.printStackTrace();
				}
			}
			System.out.println("--------------execute TransferAccountRecordProcess ok ");
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			return;
		} finally {
			// Clears the guard after every run, including early returns on an empty queue or a
			// disabled switch.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

}
