/*
 * Stores card records, their operation and consumption logs, and the sorted lists that index them,
 * all kept through the pigeon engine as JSON strings under string ids. New cards go through
 * addCard, which saves the record and files it in the type/merchant list, the batch list, the
 * card-number list and, when every status flag is "0", the batch's available ("Y") list.
 * updateCard re-files a card between the "Y" and "N" status lists before saving it. The bulk
 * operations sort the cards, lock each id, read the cards again, check their status, then write
 * and log them, and unlock in a finally block. Export methods hand their work to the two export
 * services.
 */
package net.taltevan.isone.modules.card.impl;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardComparator;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.lucene.task.CardIndexingTask;
import net.taltevan.isone.lucene.task.ConsumeLogIndexingTask;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.CardUtils;
import net.taltevan.isone.modules.card.ICardService;
import net.taltevan.isone.modules.card.export.IExportFileBuildService;
import net.taltevan.isone.modules.card.export.IExportFileResultService;
import net.taltevan.isone.modules.card.export.IExportFileService;
import net.taltevan.isone.modules.card.export.bean.ExportConType;
import net.taltevan.isone.modules.card.export.bean.ExportFileType;
import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.isone.modules.card.generaterulepolicy.GenerateCardNumberRuleHelper;
import net.taltevan.isone.modules.card.generaterulepolicy.IGenerateCardNumberRule;
import net.taltevan.isone.modules.card.utils.CardStatusUtils;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalCardService implements ICardService, IExportFileService {

	/**
	 * Source of the per-card salt used when a batch asks for random passwords; one shared instance
	 * serves every call.
	 */
	private static final SecureRandom PWD_RANDOM = new SecureRandom();

	/**
	 * Engine behind everything stored here: flex object content by id, named sorted lists, the id
	 * generator and the resource lock. It must be set before any method other than the export
	 * delegations is called.
	 */
	IPigeonEngine pigeon;

	/**
	 * Records export jobs; addExport creates the record through it before the build service is
	 * asked to build the file.
	 */
	IExportFileResultService exportFileResultService;
	IExportFileBuildService expFileBuildService;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * Queues the card id for search indexing; addCard and updateCard call it after saving so that
	 * the index reads the saved content.
	 */
	public void addIndexingQue(String objId) throws Exception {
		CardIndexingTask.addTaskQueue(objId);
	}

	/**
	 * 根据批次生成的制卡信息
	 */
	private String generateCardObj(JSONObject jCardBatch, int defaultCount) throws Exception {
		// Generates defaultCount new cards for the batch and stores each one through addCard. It
		// returns "-1" without locking or generating anything when the inner type gives no card
		// number rule, and "0" once the loop ends. Errors from the loop are rethrown after the
		// batch lock is released.
		String cardBatchId = jCardBatch.optString("id");
		String merchantId = jCardBatch.optString("merchantId");
		String cardBatchCode = jCardBatch.optString("cardNumCode");
		// 获取卡类型信息
		String cardTypeId = jCardBatch.optString("cardTypeId");
		JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
		String cardTypeCode = jCardType.optString("cardNumCode");
		String innerTypeId = jCardType.optString("innerTypeId");
		JSONObject jInnerType = IsoneModulesEngine.cardTypeService.getInterCardTypeById(innerTypeId);
		JSONObject jRule = jInnerType.optJSONObject("cardNumberRule");
		IGenerateCardNumberRule generateCardNumberRule = GenerateCardNumberRuleHelper
				.getRuleService(jRule);
		if (generateCardNumberRule == null) {
			return "-1";
		}
		// One timestamp is shared by all cards of this call, so they get the same createTime,
		// modifyTime and list keys.
		String nowTime = String.valueOf(System.currentTimeMillis());
		String isRandomPwd = jCardBatch.optString("isRandomPwd");
		// Only the exact string "1" turns on random passwords; a missing flag leaves the batch's
		// own salt and hash on every card.
		boolean randomPwd = "1".equals(isRandomPwd);

		// A missing effectiveType counts as "fixed", which copies the batch's own effective
		// window.
		String effectiveType = jCardBatch.optString("effectiveType", "fixed");
		try {
			// The lock is keyed by the batch id, so two generations for the same batch run one
			// after the other.
			pigeon.getLock().Lock(cardBatchId);
			for (int i = 0; i < defaultCount; i++) {
				JSONObject jCard = new JSONObject();
				jCard.put("amount", jCardBatch.optString("amount"));
				jCard.put("remainAmount", jCardBatch.optString("amount"));
				jCard.put("integralValue","0");
				//激活时间
				jCard.put("activatedBegin", jCardBatch.optString("activatedBegin"));
				jCard.put("activatedEnd", jCardBatch.optString("activatedEnd"));
				// With "unFixed" the card's effective window is copied from the batch's activation
				// window instead of its effective window.
				if(StringUtils.equals(effectiveType,"unFixed")){
					jCard.put("effectedBegin",jCardBatch.optString("activatedBegin"));
					jCard.put("effectedEnd",jCardBatch.optString("activatedEnd"));
				}else{
					jCard.put("effectedBegin", jCardBatch.optString("effectedBegin"));
					jCard.put("effectedEnd", jCardBatch.optString("effectedEnd"));
				}
				jCard.put("activated", "0");
				jCard.put("frozen", "0");
				jCard.put("canceled", "0");
				jCard.put("saleStatus", "0");
				jCard.put("bound", "0");
				jCard.put("isVirtual", jCardBatch.optString("isVirtual"));
				jCard.put("isMultipleUse", jCardBatch.optString("isMultipleUse"));
				jCard.put("cardTypeId", cardTypeId);
				jCard.put("innerTypeId", innerTypeId);
				jCard.put("merchantId", merchantId);
				jCard.put("createTime", nowTime);
				jCard.put("modifyTime", nowTime);
				jCard.put("createUserId", "u_0");
				jCard.put("cardBatchId", cardBatchId);
				jCard.put("cardBatchCode", cardBatchCode);
				jCard.put("cardTypeCode", cardTypeCode);
				jCard.put("addUser", "系统");

				String cardRandomPwd = "";//记录卡的密码
				if (randomPwd) {   //判断是否需要随机密码
					// optInt gives 0 when the field is missing or not a number, and that case
					// falls back to 8 characters.
					int pwdLength = jCardBatch.optInt("pwdLength");
					if (pwdLength == 0) {
						pwdLength = 8;
					}
					cardRandomPwd = CardUtils.genRandomNum(pwdLength);

					String ran = "";
					String passran = "";
					String passwordsha = "";
					// The salt is the decimal text of a random double. It is saved with the card
					// as pwdRandom, and the hash of password plus salt is saved as pwdHash. The
					// card stores only these two values, not the password itself.
					ran = String.valueOf(PWD_RANDOM.nextDouble());
					passran = cardRandomPwd + ran;
					passwordsha = DigestUtil.digestString(passran, "SHA");

					jCard.put("pwdRandom", ran);
					jCard.put("pwdHash", passwordsha);
				} else {
					jCard.put("pwdRandom", jCardBatch.optString("pwdRandom"));
					jCard.put("pwdHash", jCardBatch.optString("pwdHash"));
				}
				// The rule writes cardNumber into jCard; the id is then built from it, so the rule
				// must run before getCardId.
				generateCardNumberRule.generateCardNumber(jCard, jRule);
				String cardNumber = jCard.optString("cardNumber");
				// The inner type id goes in as the type part of the id. For example, inner type
				// "cardType_preDepositRecharge" and number "1234" give
				// "card_cardType_preDepositRecharge_1234".
				String id = getCardId(innerTypeId, cardNumber);
				jCard.put("id", id);

				// Every status flag was set to "0" above, so addCard also puts each new card in
				// the batch's "Y" list.
				addCard(jCard, merchantId, innerTypeId);  //将虚拟卡放入list列表

			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Unlocking in finally frees the batch even when a card fails halfway through;
				// cards stored before the failure stay stored.
				pigeon.getLock().Unlock(cardBatchId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "0";
	}



	/**
	 * Returns up to count available cards of a virtual batch, generating the shortfall first, and
	 * freezes them when isFreeze is set. Failures come back as status "-1" with a message instead
	 * of exceptions. Success returns status "0" with the cards under "lists".
	 */
	public JSONObject dynGenerateCard(String batchId, int count, boolean isFreeze) throws Exception {
		JSONObject jResult = new JSONObject();
		JSONObject jCardBatch = IsoneModulesEngine.cardBatchService
				.getCardBatch(batchId);
		if (jCardBatch == null) {
			jResult.put("status", "-1");
			jResult.put("msg", "批次不存在");
			return jResult;
		}
		boolean isPass = net.taltevan.isone.functions.card.CardUtils.checkCardBatch(jCardBatch);
		if (!isPass) {
			jResult.put("status", "-1");
			jResult.put("msg", "检查批次状态不通过");
			return jResult;
		}
		//截至时间
		long currTime = System.currentTimeMillis();
		// optLong gives 0 when effectedEnd is missing, so such a batch always counts as expired.
		long effectedEnd = jCardBatch.optLong("effectedEnd");
		if (effectedEnd < currTime) {
			jResult.put("status", "-1");
			jResult.put("msg", "此批次已经过期");
			return jResult;
		}

		String isVirtual = jCardBatch.optString("isVirtual");
		// Only the exact value "0" is rejected; a blank isVirtual passes this check.
		if ("0".equals(isVirtual)) {
			jResult.put("status", "-1");
			jResult.put("msg", "不是虚拟状态的批次");
			return jResult;
		}
		/**
		 * 调用批次服务根据状态为可用的数量进行表示
		 */
		ISortList sortList = getCardStatusList(batchId, "Y");
		// The "Y" list of the batch holds the ids of cards with all four status flags at "0",
		// filed by addCard and updateCard.
		int size = (int) sortList.getSize();

		// For example, count 10 with 4 available cards generates 6 more; with 12 available nothing
		// is generated.
		if (size < count) {
			 /*调用生成卡接口，生成数量count与当前size之差的卡数量*/
			int defaultCount = count - size;
			String tag = generateCardObj(jCardBatch, defaultCount);
			if ("-1".equals(tag)) {
				jResult.put("status", "-1");
				jResult.put("msg", "生成卡信息失败");
				return jResult;
			}
		}

		// The range is read from the same list object after any generation, and the ids are loaded
		// in one call. Ids with no stored content are dropped, so the array may hold fewer than
		// count cards.
		List<SortListObject> listObjects = sortList.getRange(0, count);
		List<String> ids = Util.getIds(listObjects);
		List<JSONObject> cardList = getListDataByIds(ids, false);
		JSONArray cardArray = new JSONArray();
		for (JSONObject jCard : cardList) {
			if (isFreeze) {
				/**
				 *改变卡状态，记录卡日志
				 */
				String time = String.valueOf(System.currentTimeMillis());
				// Freezing makes the card unavailable. When the update goes through updateCard's
				// status filing, the card moves from the batch's "Y" list to its "N" list, so
				// later calls do not hand it out again.
				CardStatusUtils.setFrozenStatus(jCard, true);
				jCard.put("modifyTime", time);
				IsoneModulesEngine.cardService.updateCard(jCard);
				JSONObject jCardOperaLog = new JSONObject();
				jCardOperaLog.put("operateType", "冻结");
				jCardOperaLog.put("operateContent", "系统冻结卡，卡号为:"
						+ jCard.optString("cardNumber"));
				jCardOperaLog.put("operateUser", "系统");
				jCardOperaLog.put("operateTime",
						String.valueOf(System.currentTimeMillis()));
				IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog,
						jCard.optString("id"));
			}
			cardArray.put(jCard);
		}

		jResult.put("status", "0");
		jResult.put("msg", "生成成功");
		jResult.put("lists", cardArray);
		return jResult;
	}

	/**
	 * Cancels a set of cards and binds them to userId in one step. Each card is marked canceled,
	 * sold and bound, activated if it was not, and given an operation log, a user-list entry and a
	 * consumption log. Prepaid and integral types then credit the user's account. Any status
	 * conflict or error returns status "-1"; success returns "0".
	 */
	@SuppressWarnings("unchecked")
	public JSONObject invalidCardAddBind(String userId, List<String> ids, JSONObject jCardAmt, String reason, String orderAliasCode) throws Exception {
		JSONObject jResult = new JSONObject();
		List<JSONObject> cardObjList = null;
		// A blank user or an empty or null id list is rejected before any lock is taken.
		if (StringUtils.isBlank(userId) || ids == null || ids.size() == 0) {
			jResult.put("status", "-1");
			jResult.put("msg", "作废卡失败");
			return jResult;
		}
        /*判断传进来的id是否有相同的id*/
		List<String> idsArray = new ArrayList<String>(ids.size());
		// The duplicate check scans the copy list for each id. One repeated id rejects the whole
		// call, so no id is ever locked twice.
		for (String id : ids) {
			if (idsArray.contains(id)) {
				jResult.put("status", "-1");
				jResult.put("msg", "作废卡失败,存在相同的Id");
				return jResult;
			}
			idsArray.add(id);
		}
		try {
			cardObjList = getListDataByIds(ids, false);
			// Sorting before locking means every call here takes its locks in the comparator's
			// order. Two calls over overlapping cards then do not each hold a lock the other is
			// waiting for.
			Collections.sort(cardObjList, new CardComparator());
			for (JSONObject jCard : cardObjList) {
				pigeon.getLock().Lock(jCard.optString("id"));   //添加锁
			}
			// Read the cards again under their locks, so that the check below sees what a call
			// that held them before this one has saved.
			cardObjList = getListDataByIds(ids, false);
			boolean isInvalid = Boolean.FALSE;         //判断卡状态
			for (JSONObject jCard : cardObjList) {
				// One card that is already canceled or already bound stops the whole call before
				// anything is written.
				if ("1".equals(jCard.optString("canceled")) || "1".equals(jCard.optString("bound"))) {
					isInvalid = Boolean.TRUE;
					break;
				}
			}
			if (isInvalid) {
				jResult.put("status", "-1");
				jResult.put("msg", "卡信息的作废状态不一致");
				return jResult;
			}
			String cardId = "";
			/**
			 * 绑定、作废卡，状态的设置
			 */
			for (JSONObject jCard : cardObjList) {
				cardId = jCard.optString("id");
				CardStatusUtils.setCanceledStatus(jCard, true);
				CardStatusUtils.setSaleStatus(jCard, true);
				CardStatusUtils.setBindCard(jCard, userId, true);
				// realTransactionAmt and the consumption amount both come from jCardAmt under the
				// card id; a card missing from jCardAmt gets an empty string and 0.
				jCard.put("realTransactionAmt",jCardAmt.optString(cardId));
				/*清空金额，先保存金额值*/
				double remainAmount = jCard.optDouble("remainAmount", 0);
				// The stored card is saved with a zero balance. The consumption log then reads
				// that saved card, so its afterAmount is the zero balance and its beforeAmount is
				// zero plus the amount from jCardAmt.
				jCard.put("remainAmount", "0");
                /*激活*/
				String activated = jCard.optString("activated");
				// activated is read before the status change, so the activation log below is
				// written only for cards that were inactive before this call.
				if ("0".equals(activated)) {
					CardStatusUtils.setActivatedStatus(jCard, "", true);
				}

				jCard.put("modifyTime", String.valueOf(System.currentTimeMillis()));
				// updateCard re-files the card by its new flags; canceled and bound are now "1",
				// so the card leaves the batch's "Y" list.
				IsoneModulesEngine.cardService.updateCard(jCard);
				if("0".equals(activated)){
					JSONObject jCardOperaLog = new JSONObject();
					jCardOperaLog.put("operateType", "激活");
					jCardOperaLog.put("operateContent", "激活卡，卡号为:" + jCard.optString("cardNumber")+"，此卡是"+reason);
					jCardOperaLog.put("operateUser", "系统");
					jCardOperaLog.put("operateTime",
							String.valueOf(System.currentTimeMillis()));
					IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
				}
				JSONObject jCardType = IsoneModulesEngine.cardTypeService
						.getCardType(jCard.optString("cardTypeId"));
				String innerTypeId = jCardType.optString("innerTypeId");
				JSONObject jCardOperaLog = new JSONObject();
				jCardOperaLog.put("operateType", "绑定/使用/作废");
				jCardOperaLog.put("operateContent", "绑定并作废虚拟卡，卡号为:"
						+ jCard.optString("cardNumber"));
				jCardOperaLog.put("operateUser", "系统");
				jCardOperaLog.put("operateTime",
						String.valueOf(System.currentTimeMillis()));
				IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, cardId);
				/* 根据用户id，将获得卡的id放入卡维度下,设置用户下卡的列表 */
				IsoneModulesEngine.cardService.userBindList(userId, cardId, innerTypeId);
				/*设置消费记录*/
				String modifyReason = reason + "， 使用虚拟卡，激活卡帐号";
				IsoneModulesEngine.cardService.addConsumeLogs(cardId, "1", jCardAmt.optLong(cardId), modifyReason, orderAliasCode);
				// The old balance is put back only in memory, so the account calls below see the
				// card's former balance while the stored card keeps "0".
				jCard.put("remainAmount", remainAmount);
                /*如果是预充值卡，则进行金额的累加*/
				if ("cardType_preDepositRecharge".equals(innerTypeId)) {
					// Prepaid cards credit the user's "eWallet" account and integral cards credit
					// "shoppingIntegral"; all other inner types credit nothing.
					CardFunction.addAmountToAccount(jCard, userId, "eWallet");
				}
				//处理积分
				if ("cardType_integralRecharge".equals(innerTypeId)){
					CardFunction.addAmountToAccount(jCard, userId, "shoppingIntegral");
				}
			}
		} catch (Exception e) {
			// An error partway through leaves earlier cards already canceled and logged; only the
			// reply says the call failed.
			e.printStackTrace();
			jResult.put("status", "-1");
			jResult.put("msg", "作废卡出现异常");
			return jResult;
		} finally {
			// The ids unlocked here are those of the list read under the locks. That list is null
			// only when the first read failed, and then no lock was taken.
			if (cardObjList != null) {    //解锁
				for (JSONObject jCard : cardObjList) {
					try {
						pigeon.getLock().Unlock(jCard.optString("id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		jResult.put("status", "0");
		jResult.put("msg", "作废成功");
		return jResult;
	}

	/**
	 * Writes one operation log for objId, naming the operator by loginId, or as the system when no
	 * user is found. Errors are printed and swallowed, so a log failure never stops the freeze or
	 * unfreeze that called it.
	 */
	private void addToLogs(String operateType, String operateContent,String operatorId,String objId){
		try {
			JSONObject jUser = MemberFunction.getUser(operatorId);
			JSONObject jCardOperaLog = new JSONObject();
			jCardOperaLog.put("operateType", operateType);
			jCardOperaLog.put("operateContent", operateContent);
			jCardOperaLog.put("operateUser", (jUser==null)?"系统":jUser.optString("loginId"));
			jCardOperaLog.put("operateTime",
					String.valueOf(System.currentTimeMillis()));
			IsoneModulesEngine.cardService.addOperateLogs(jCardOperaLog, objId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Freezes every listed card or none of them. It returns "-1" for an empty or null list, "-2"
	 * when any card is already frozen, "-3" on an error during the work and "0" on success. A
	 * failure of the first read is thrown, and no lock is held at that point.
	 */
	@SuppressWarnings("unchecked")
	public String freezeCards(List<String> ids, String operatorId, String reason) throws Exception {
		if (ids == null || ids.size() == 0) {
			return "-1";
		}
		List<JSONObject> cardObjList = getListDataByIds(ids, false);
		try {
			// Locks are taken in comparator order, as in the other bulk methods, so overlapping
			// calls always lock their shared cards in the same order.
			Collections.sort(cardObjList, new CardComparator());
			for (JSONObject jCard : cardObjList) {
				pigeon.getLock().Lock(jCard.optString("id"));   //加锁
			}
			// Read again under the locks, so that the saved cards keep what a call that held
			// them before this one has written.
			cardObjList = getListDataByIds(ids, false);
			boolean isFreeze = Boolean.FALSE;                 //检查卡状态
			for (JSONObject jCard : cardObjList) {
				if ("1".equals(jCard.optString("frozen"))) {
					isFreeze = Boolean.TRUE;
					break;
				}
			}
			if (isFreeze) {
				// Returning from inside try still runs the finally block, so the locks are
				// released on this path too.
				return "-2";                //如果有一个卡是冻结的，则不进行冻结方法
			}
			for (JSONObject jCard : cardObjList) {
				String currTime = String.valueOf(System.currentTimeMillis());
				CardStatusUtils.setFrozenStatus(jCard, true);       //卡冻结
				jCard.put("modifyTime", currTime);
				IsoneModulesEngine.cardService.updateCard(jCard);
				// The reason is appended after a comma only when it is not blank; for example,
				// card "1234" with reason "lost" gives the content ending in "1234,lost".
				String rea = "系统冻结卡，卡号为:"+ jCard.optString("cardNumber") + (StringUtils.isBlank(reason) ? "" : ("," + reason));
				addToLogs("冻结", rea,operatorId, jCard.optString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Cards updated before the error stay frozen; "-3" does not undo them.
			return "-3";
		} finally {
			// Every locked card is unlocked even if one unlock throws, because each unlock has its
			// own catch.
			if (cardObjList != null) {
				for (JSONObject jCard : cardObjList) {
					try {
						pigeon.getLock().Unlock(jCard.optString("id"));            //解锁
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return "0";
	}

	/**
	 * 非冻结卡，不需要解冻卡
	 */
	@SuppressWarnings("unchecked")
	public String unFreezeCards(List<String> ids, String operatorId, String reason) throws Exception {
		// Codes match freezeCards: "-1" for an empty list, "-2" when any card has frozen "0", "-3"
		// on an error during the work, "0" on success. All cards are unfrozen or none are.
		if (ids == null || ids.size() == 0) {
			return "-1";
		}
		List<JSONObject> cardObjList = getListDataByIds(ids, false);
		try {
			Collections.sort(cardObjList, new CardComparator());
			for (JSONObject jCard : cardObjList) {
				pigeon.getLock().Lock(jCard.optString("id"));   //加锁
			}
			// Read again under the locks, so that the saved cards keep what a call that held
			// them before this one has written.
			cardObjList = getListDataByIds(ids, false);
			boolean isFreeze = Boolean.FALSE;
			for (JSONObject jCard : cardObjList) {
				if ("0".equals(jCard.optString("frozen"))) {
					isFreeze = Boolean.TRUE;
					break;
				}
			}
			if (isFreeze) {
				return "-2";
			}
			for (JSONObject jCard : cardObjList) {
				CardStatusUtils.setFrozenStatus(jCard, false);
				jCard.put("modifyTime", String.valueOf(System.currentTimeMillis()));
				IsoneModulesEngine.cardService.updateCard(jCard);
				String rea = "系统解冻卡，卡号为:"+ jCard.optString("cardNumber") + (StringUtils.isBlank(reason) ? "" : ("," + reason));
				addToLogs("解冻", rea,operatorId, jCard.optString("id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "-3";
		} finally {
			if (cardObjList != null) {
				for (JSONObject jCard : cardObjList) {
					try {
						pigeon.getLock().Unlock(jCard.optString("id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return "0";
	}

	/**
	 * Id for a card saved without one, such as a card reaching addCard with no id: "card_"
	 * followed by the next value of the "SystemCard" sequence.
	 */
	public String getNewId() throws Exception {
		return "card_" + pigeon.getIdGenerator().getId("SystemCard");
	}

	@Override
	public String getCardId(String cardTypeId, String cardNumber)
			throws Exception {
		// Builds the id from the type id and number alone. The same number under the same type
		// always gives the same id, so the stored content of an earlier card with that id is
		// overwritten on save.
		return "card_" + cardTypeId + "_" + cardNumber;
	}

	/**
	 * Records the number in the per-type number list, keyed by the number itself;
	 * isExistCardNumber looks numbers up in this list.
	 */
	private void addToNumCodeUniqueList(String innerTypeId, String cardNumber)
			throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(cardNumber);
		sobj.setKey(cardNumber);
		getCardNumberUniqueList(innerTypeId).add(sobj);
	}

	/**
	 * 将虚拟卡放入对应的批次队列中
	 */
	private void addToBatchIdList(JSONObject jCard) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(jCard.optString("id"));
		// The key is the create time in whole seconds, turned into a fixed-width string by
		// getRevertComparableString so that the list orders by create time.
		sobj.setKey(CommonTools.getRevertComparableString((jCard.optLong("createTime") / 1000), 10));
		getCardListByBatchId(jCard.optString("cardBatchId")).add(sobj);
	}

	/**
	 * Files the card in the list for its inner type and merchant, keyed by create time in seconds,
	 * which is what getList returns to readers.
	 */
	private void addCardToList(JSONObject jCard, String innerTypeId,
									  String merchantId) throws Exception {
		SortListObject sobj = new SortListObject();
		sobj.setObjid(jCard.optString("id"));
		sobj.setKey(CommonTools.getRevertComparableString((jCard.optLong("createTime") / 1000), 10));
		getList(innerTypeId, merchantId).add(sobj);
	}

	/**
	 * Saves a card and files it in every index list. A blank id gets a sequence id and a blank
	 * createTime gets the current time, both written into jCard before anything is saved. The card
	 * goes into the batch's "Y" list only when saleStatus, frozen, canceled and bound are all "0";
	 * otherwise it is in no status list until updateCard files it.
	 */
	public void addCard(JSONObject jCard, String merchantId,
						String innerTypeId) throws Exception {
		String id = jCard.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewId();
			jCard.put("id", id);
		}
		String createTime = jCard.optString("createTime");
		if (StringUtils.isBlank(createTime)) {
			jCard.put("createTime", String.valueOf(System.currentTimeMillis()));
		}

		// The content is saved before the list entries are made, so any id found in a list already
		// has content behind it.
		pigeon.getFlexObjectFactory().saveContent(id, jCard.toString());
		addCardToList(jCard, innerTypeId, merchantId);          //添加所有卡的队列
		addToBatchIdList(jCard);
		addToNumCodeUniqueList(innerTypeId, jCard.optString("cardNumber"));   //加入卡号定义的队列
		if ("0".equals(jCard.optString("saleStatus"))
				&& "0".equals(jCard.optString("frozen"))
				&& "0".equals(jCard.optString("canceled"))
				&& "0".equals(jCard.optString("bound"))) {
			add2CardStatusList(id, jCard.optString("cardBatchId"), "Y");            //加入可用卡的队列
		}
		// Indexing is queued last, after the content and all the lists are written.
		addIndexingQue(id);
	}

	/**
	 * Builds a log list key: pos as a five-wide comparable string, "_", then the time in seconds
	 * as an eleven-wide reversed comparable string. Entries with the same pos order by time
	 * through the second part.
	 */
	private String getPosKeyRevertCreateTime(long createTime, int pos)
			throws Exception {
		long time = createTime / 1000;
		String key = CommonTools.getComparableString(pos, 5) + "_"
				+ CommonTools.getRevertComparableString(time, 11);
		return key;
	}

	/**
	 * Re-files the card between the status lists, saves it and queues indexing. A card with a
	 * blank id is ignored without error.
	 */
	public void updateCard(JSONObject jCard) throws Exception {
		/*更新卡状态的队列*/
		String id = jCard.optString("id");

		if (StringUtils.isNotBlank(id)) {
			// The lists are changed before the content is saved; an error in the ERP queue is
			// caught inside dispatchToAbleUseList, but a list error stops the save.
			dispatchToAbleUseList(jCard);
			pigeon.getFlexObjectFactory().saveContent(id, jCard.toString());
			addIndexingQue(id);
		}
	}

	/**
	 * Returns null when no content is stored under the id; otherwise it parses the stored JSON
	 * text.
	 */
	public JSONObject getCard(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	public ISortList getCardNumberUniqueList(String innerTypeId)
			throws Exception {
		// One list per inner type; the pigeon list factory is asked with true for each name.
		String listName = "ExistCardNumberList_" + innerTypeId;
		return pigeon.getListFactory().getList(listName, true);
	}

	public boolean isExistCardNumber(String innerTypeId, String cardNumber)
			throws Exception {
		// A blank inner type is reported as existing, so such a number is never treated as free.
		if (StringUtils.isBlank(innerTypeId)) {
			return true;
		}
		ISortList iSortList = getCardNumberUniqueList(innerTypeId);
		SortListObject sObj1 = iSortList.getSortListObject(cardNumber);
		if (sObj1 == null) {
			return false;
		}
		return true;
	}

	/**
	 * Adds the card to the user's list for the inner type. It does nothing when the card has no
	 * stored content.
	 */
	public void userBindList(String userId, String cardId, String innerTypeId)
			throws Exception {
		JSONObject jCard = getCard(cardId);
		if (jCard == null) {
			return;
		}
		SortListObject sobj = new SortListObject();
		sobj.setObjid(cardId);
		// The key uses boundTime when present and createTime otherwise, in seconds, so a card
		// bound later files by its bind time.
		long time = StringUtils.isBlank(jCard.optString("boundTime")) ? jCard.optLong("createTime") : jCard.optLong("boundTime");
		sobj.setKey(CommonTools.getRevertComparableString((time / 1000), 10));
		getUserCardList(userId, innerTypeId).add(sobj);
	}

	public ISortList getUserCardList(String userId, String innerTypeId)
			throws Exception {
		String listName = "bindUserList_" + userId + "_" + innerTypeId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * Each batch has two lists, status "Y" for available cards and "N" for the rest; entries are
	 * keyed by card id.
	 */
	public ISortList getCardStatusList(String cardBatchId, String status)
			throws Exception {
		String listName = "cardStatusList_" + cardBatchId + "_" + status;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * Adds the id only when it is missing, so calling it again for the same card leaves a single
	 * entry.
	 */
	private void add2CardStatusList(String objId, String cardBatchId,
									String status) throws Exception {
		ISortList isList = getCardStatusList(cardBatchId, status);
		SortListObject sObj1 = isList.getSortListObject(objId);
		if (sObj1 != null) {
			return;
		}
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey(objId);
		isList.add(sobj);
	}

	/**
	 * Removing an id that is not in the list does nothing.
	 */
	private void removeCardStatusList(String objId, String cardBatchId,
									  String status) throws Exception {
		ISortList isList = getCardStatusList(cardBatchId, status);
		SortListObject sObj1 = isList.getSortListObject(objId);
		if (sObj1 != null) {
			isList.delete(sObj1);
		}
	}

	/**
	 * Puts the card in the batch's "Y" list and takes it out of "N" when all four flags are "0",
	 * and the reverse otherwise. If the card's batch id stays the same, the card then sits in
	 * exactly one of the two lists.
	 */
	private void dispatchToAbleUseList(JSONObject jCard) throws Exception {
		// The ERP queueing runs first and swallows its own errors, so it cannot stop the status
		// filing.
		addToSendErpList(jCard);
		if ("0".equals(jCard.optString("saleStatus"))
				&& "0".equals(jCard.optString("frozen"))
				&& "0".equals(jCard.optString("canceled"))
				&& "0".equals(jCard.optString("bound"))) {
			add2CardStatusList(jCard.optString("id"),
					jCard.optString("cardBatchId"), "Y");
			removeCardStatusList(jCard.optString("id"),
					jCard.optString("cardBatchId"), "N");
		} else {
			add2CardStatusList(jCard.optString("id"),
					jCard.optString("cardBatchId"), "N");
			removeCardStatusList(jCard.optString("id"),
					jCard.optString("cardBatchId"), "Y");
		}
	}

	/**
	 * 把充值卡记录，丢到erp的发送队列中去
	 */
	private void addToSendErpList(JSONObject jCard) {
		try {
			String innerTypeId = jCard.optString("innerTypeId");
			// Only prepaid cards ("cardType_preDepositRecharge") are queued; every other inner
			// type returns at once.
			if (!"cardType_preDepositRecharge".equals(innerTypeId)) {
				return;
			}
			String merchantId = jCard.optString("merchantId");
			// When the merchant works with an ERP, both the merchant and the card's batch are
			// queued under "cardInfoType".
			boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
			if (isErp) {
				IsoneInteractionEngine.dataSendQueueService.addMerchantQueue("cardInfoType", merchantId);
				IsoneInteractionEngine.dataSendQueueService.addQueue("cardInfoType", jCard.optString("cardBatchId"), merchantId);
			}
			// A card that is both activated and bound is also queued by id when the third-party
			// setting is "2", whatever the ERP flag.
			if ("1".equals(jCard.optString("activated"))
					&& "1".equals(jCard.optString("bound"))) {
				String third = MerchantSysArgumentUtil.getThirdERPDocking();
				if (third.equals("2")) {
					IsoneInteractionEngine.dataSendQueueService.addQueue("cardInfoToAngJie", jCard.optString("id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 调用者应该只使用返回值的getRange和getSize方法，不取得所有的元素，而且应该只取得少数元素，不要超过某个合理的数量。避免资源占用太多。
	 *
	 * @return objid为cardId，key为按createTime倒序排列
	 */
	public ISortList getList(String innerTypeId, String objId) throws Exception {
		// List name joins the inner type and the second argument; addCard files cards here by
		// merchant id.
		String listName = "systemCard_" + innerTypeId + "_" + objId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * Every card of a batch, keyed by create time in seconds, filed by addCard.
	 */
	public ISortList getCardListByBatchId(String batchId) throws Exception {
		String listName = "cardBatchId_" + batchId;
		return pigeon.getListFactory().getList(listName, true);
	}

	// ////////////////////////////////随机字符串遍历存储///////////////////////////
	/**
	 * 获得上次查找到的随机数的那个位置
	 */
	public String getCardRandomNumber(String innerTypeId, String key)
			throws Exception {
		// The stored position sits under "key_innerTypeId_cardRandomNum". It is null or blank
		// until saveCardRandomNumber writes that name, and the two methods must build the name the
		// same way.
		String id = key + "_" + innerTypeId + "_cardRandomNum";
		return pigeon.getFlexObjectFactory().getContent(id);
	}

	/**
	 * 存储当前为止查找到的数，用于下次查找时接着往下找
	 */
	public void saveCardRandomNumber(String innerTypeId, String key,
									 String number) throws Exception {
		String id = key + "_" + innerTypeId + "_cardRandomNum";
		pigeon.getFlexObjectFactory().saveContent(id, number);
	}

	/**
	 * Loads many cards in one content call. With keepNull true a missing card leaves a null in its
	 * place, so positions match ids. With false it is dropped, and the result can be shorter than
	 * ids. ids must not be null; an empty list returns an empty result without calling the store.
	 */
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0){
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
			} else {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}

	public JSONObject getOperateLog(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	public String getOperateLogsNewId() throws Exception {
		String id = "operateLogs_"
				+ pigeon.getIdGenerator().getId("CardOperateLogs");
		return id;
	}

	/**
	 * Saves an operation log and lists it under the card. A blank log id is replaced by a new
	 * sequence id, written back into the log before saving.
	 */
	public void addOperateLogs(JSONObject jOperateLogs, String cardId)
			throws Exception {
		String id = jOperateLogs.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getOperateLogsNewId();
		}
		jOperateLogs.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(id, jOperateLogs.toString());

		long createTime = System.currentTimeMillis();
		// A createTime in the log itself sets the list key; otherwise the current time is used.
		// Every key uses position 100, so logs order by time alone.
		if (StringUtils.isNotBlank(jOperateLogs.optString("createTime"))) {
			createTime = jOperateLogs.optLong("createTime");
		}

		String key = getPosKeyRevertCreateTime(createTime, 100);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		getOperateLogsList(cardId).add(sobj);
	}

	public ISortList getOperateLogsList(String cardId) throws Exception {
		String listName = "operateLogs_" + cardId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * Reads one consumption log by id, giving null when nothing is stored.
	 */
	public JSONObject getConsumeLog(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	public String getConsumeLogsNewId() throws Exception {
		String id = "consumeLogs_"
				+ pigeon.getIdGenerator().getId("CardConsumeLogs");
		return id;
	}

	/**
	 * Saves a consumption log tied to cardId. It lists the log under the card and under the card's
	 * inner type, then queues it for log indexing. The card must already be stored, since its
	 * inner type is read from the saved content.
	 */
	public void addConsumeLogs(JSONObject jConsumeLogs, String cardId)
			throws Exception {
		String id = jConsumeLogs.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getConsumeLogsNewId();
		}
		jConsumeLogs.put("id", id);
		jConsumeLogs.put("cardId", cardId);
		pigeon.getFlexObjectFactory().saveContent(id, jConsumeLogs.toString());

		long createTime = System.currentTimeMillis();
		if (StringUtils.isNotBlank(jConsumeLogs.optString("createTime"))) {
			createTime = jConsumeLogs.optLong("createTime");
		}

		String key = getPosKeyRevertCreateTime(createTime, 100);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);

		// The inner type comes from the stored card, so a log for an unsaved card cannot be added
		// to the per-type list.
		JSONObject jCard = getCard(cardId);
		String innerTypeId = jCard.optString("innerTypeId");
		getConsumeLogsList(cardId).add(sobj);
		getAllConsumeLogsList(innerTypeId).add(sobj);
		addLogIndexQue(id);
	}

	/**
	 * Builds a consumption log from the card's stored balance. afterAmount is that balance and
	 * beforeAmount is the balance plus transactionAmount, taken with its sign. For example, a
	 * balance of B with transactionAmount -300 gives beforeAmount B-300 and a logged
	 * transactionAmount of 300.
	 */
	public void addConsumeLogs(String cardId, String type,
							   long transactionAmount, String reason, String description)
			throws Exception {

		JSONObject jCard = getCard(cardId);
		JSONObject consumeLog = new JSONObject();
		consumeLog.put("transactionTime",
				String.valueOf(System.currentTimeMillis()));
		consumeLog.put("cardNumber", jCard.optString("cardNumber"));
		consumeLog.put("transactionType", type);
		consumeLog.put("transactionReason", reason);
		double d_remainAmount =  jCard.optDouble("remainAmount");
		// The stored balance is turned into whole units by PriceUtil.multiply100 so that it can be
		// added to the long transactionAmount.
		long remainAmount = PriceUtil.multiply100(d_remainAmount);
		consumeLog.put("beforeAmount", PriceUtil.getMoneyValue(remainAmount + transactionAmount));

		// The sign is dropped only after beforeAmount is computed, so the log's amount is always
		// non-negative.
		transactionAmount = new BigDecimal(transactionAmount).abs().longValue();
		consumeLog.put("transactionAmount", PriceUtil.getMoneyValue(transactionAmount));
		consumeLog.put("afterAmount", PriceUtil.getMoneyValue(remainAmount));
		consumeLog.put("description", description);
		addConsumeLogs(consumeLog, cardId);
	}

	public ISortList getConsumeLogsList(String cardId) throws Exception {
		String listName = "consumeLogs_" + cardId;
		return pigeon.getListFactory().getList(listName, true);
	}

	public ISortList getAllConsumeLogsList(String innerTypeId) throws Exception {
		String listName = "allCardConsumeLogs_" + innerTypeId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * Creates an export record with count 0 and the FINISH_DOING state, then asks the build
	 * service to build the file from search arguments. It returns the new export id.
	 */
	public String addExport(HttpServletRequest request, String fileName,
							SearchArgs searchArgs, ExportType expType,
							ExportFileType expFileType, String merId, String userId)
			throws Exception {
		JSONObject jExport = new JSONObject();
		jExport.put("fileName", fileName);
		jExport.put("expNumb", 0);
		jExport.put("state", IExportFileResultService.FINISH_DOING);
		// "search" marks exports built from search arguments; the list-based overload below
		// records "all".
		jExport.put("expConType", ExportConType.search.name());
		jExport.put("expFileType", expFileType.name());
		String expId = exportFileResultService.addExport(jExport, expType,
				merId, userId);
		expFileBuildService.doBuildExpFile(searchArgs, expType, expFileType, "",
				expId);
		return expId;
	}

	/**
	 * Same as the search overload, but the file is built from the given sorted list and the record
	 * is marked "all".
	 */
	public String addExport(HttpServletRequest request, String fileName,
							ISortList sortList, ExportType expType,
							ExportFileType expFileType, String merId, String userId)
			throws Exception {
		JSONObject jExport = new JSONObject();
		jExport.put("fileName", fileName);
		jExport.put("expNumb", 0);
		jExport.put("state", IExportFileResultService.FINISH_DOING);
		jExport.put("expConType", ExportConType.all.name());
		jExport.put("expFileType", expFileType.name());
		String expId = exportFileResultService.addExport(jExport, expType,
				merId, userId);
		expFileBuildService.doBuildExpFile(sortList, expType, expFileType, "",
				expId);
		return expId;
	}

	/**
	 * From here to the setters, each method returns the export result service's answer unchanged.
	 */
	public boolean saveExport(JSONObject export, String userId) throws Exception {
		return exportFileResultService.saveExport(export, userId);
	}

	public JSONObject getExport(String exportId) throws Exception {
		return exportFileResultService.getExport(exportId);
	}

	public List<JSONObject> getAllExports(ExportType type, int start, int number)
			throws Exception {
		return exportFileResultService.getAllExports(type, start, number);
	}

	public long getAllExportSize(ExportType type) throws Exception {
		return exportFileResultService.getAllExportSize(type);
	}

	public List<JSONObject> getExports(String merId, ExportType type, int start,
									   int number) throws Exception {
		return exportFileResultService.getExports(merId, type, start, number);
	}

	public long getExportSize(String merId, ExportType type) throws Exception {
		return exportFileResultService.getExportSize(merId, type);
	}

	public List<JSONObject> getExportsByTime(String merId, Date date,
											 ExportType type, int start, int number) throws Exception {
		return exportFileResultService.getExportsByTime(merId, date, type,
				start, number);
	}

	public long getExportSizeByTime(String merId, Date date, ExportType type)
			throws Exception {
		return exportFileResultService.getExportSizeByTime(merId, date, type);
	}

	public IExportFileBuildService getExpFileBuildService() {
		return expFileBuildService;
	}

	public void setExpFileBuildService(
			IExportFileBuildService expFileBuildService) {
		this.expFileBuildService = expFileBuildService;
	}

	public IExportFileResultService getExportFileResultService() {
		return exportFileResultService;
	}

	public void setExportFileResultService(
			IExportFileResultService exportFileResultService) {
		this.exportFileResultService = exportFileResultService;
	}

	@Override
	public IResourceLock getLock() {
		return pigeon.getLock();
	}

	@Override
	public void addLogIndexQue(String objId) throws Exception {
		ConsumeLogIndexingTask.addTaskQue(objId);
	}
}
