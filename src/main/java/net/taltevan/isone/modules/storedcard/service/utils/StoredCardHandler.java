/*
 * Routes stored-card operations (password change, card lookup, binding, payment and payment
 * rollback) to one of four named card backends by comparing the static sourceType string, and
 * sends any other value to the local HTTP card service. sourceType is loaded when the class
 * initialises and reloaded by each public dispatcher while it is still blank, so every caller
 * shares one backend choice until refreshSourceType runs again. Local payment charges cards one at
 * a time and queues a later refund for cards already charged when a later card fails. Local
 * rollback refunds every card, queues refunds that fail and saves the order. Successful payments
 * and rollbacks write per-card transaction logs, whose errors are printed and not passed on.
 */
package net.taltevan.isone.modules.storedcard.service.utils;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.exchangeapi.client.StoredCardHttpHandler;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.openwebservice.bdemall.util.CashCardHandlerWS;
import net.taltevan.thirdinterface.huarunwanjia.utils.BoundCardService;
import net.taltevan.thirdinterface.huarunwanjia.utils.CashCardHandlerWSHR;
import net.taltevan.thirdinterface.newchaoyang.CashCardHandlerWSncy;
import net.taltevan.thirdinterface.taifu.utils.CashCardHandlerWStf;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 储值卡处理类
 * 
 */
public class StoredCardHandler {

	/**
	 * Shared mutable backend name, read by every dispatcher below and overwritten only by
	 * refreshSourceType; a blank value means the source has not been loaded yet.
	 */
	public static String sourceType = "";
	static {
		// If loading fails while the class initialises, the error is printed and sourceType stays
		// "". Each call below then reads the source again before choosing a backend.
		try {
			refreshSourceType();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("............获取sourceType出错!"+e.getMessage());
		}
	}
	
	/**
	 * Replaces sourceType with the configured source; if the config read throws, the exception
	 * reaches the caller and the previous value stays.
	 */
	public static void refreshSourceType() throws Exception{
		sourceType = StoredCardSysArgConfig.getStoredCardSource();
	}
	
	/**
	 * 重新设置储值卡密码
	 * 
	 * @param sCardNo
	 * @param oldPwd
	 * @param newPwd
	 * @return
	 * @throws Exception
	 */
	public static JSONObject reSetStoredCardPassword(String sCardNo, String oldPwd, String newPwd, String safeCode, String ip)
			throws Exception {
		// Lazy reload for the case where the static block failed. The names are matched exactly
		// and case-sensitively; any other value, including one still blank after the reload, goes
		// to the HTTP service, which is the only branch that receives safeCode and ip.
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			return CashCardHandlerWS.changeCardPassword(sCardNo, oldPwd, newPwd);
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return CashCardHandlerWStf.changeCardPSWord(sCardNo, oldPwd, newPwd);
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return CashCardHandlerWSncy.changeCardPassword(sCardNo, oldPwd, newPwd);
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return CashCardHandlerWSHR.changeCardPassword(sCardNo, oldPwd, newPwd);
		} else {
			return StoredCardHttpHandler.reSetStoredCardPassword(sCardNo, oldPwd, newPwd, safeCode,ip);
		}
	}

	/**
	 * 查询用户的储值卡列表
	 * @param userId
	 * @param curPage
	 * @param limit
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getUserCardList(String userId,int curPage,int limit) throws Exception{
		// Only the "huarun" source supports listing cards; every other source, and any unknown
		// one, returns null, so callers must handle a null result.
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return null; 
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return BoundCardService.getUserCULCardList(userId, curPage, limit);
		}else{
			return null;
		}
	}
	
	/**
	 * 绑定储值卡
	 * @param userId
	 * @param sCardNo
	 * @param sPwd
	 * @return
	 * @throws Exception
	 */
	public static JSONObject bindCard(String userId,String sCardNo,String sPwd) throws Exception{
		// As with listing, binding is supported only for "huarun"; every other source returns null
		// without contacting any backend.
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return null; 
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return BoundCardService.bindCard(userId, sCardNo, sPwd);
		}else{
			return null;
		}
	}
	
	/**
	 * 解绑卡
	 * @param userId
	 * @param sCardNo
	 * @param sPwd
	 * @return
	 * @throws Exception
	 */
	public static JSONObject unBindCard(String userId,String sCardNo,String sPwd) throws Exception{
		// Unbinding follows the same rule: "huarun" only, null for every other source.
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return null; 
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return BoundCardService.unBindCard(userId, sCardNo, sPwd);
		}else{
			return null;
		}
	}
	
	/**
	 * 根据卡号查询用户ID
	 * @param sCardNo
	 * @return
	 * @throws Exception
	 */
	public static String getUserIdByCardNo(String sCardNo) throws Exception{
		// Card-to-user lookup exists only for "huarun"; other sources return null rather than an
		// empty string.
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return null; 
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return null;
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return BoundCardService.getUserIdByCardNo(sCardNo);
		}else{
			return null;
		}
	}
	
	/**
	 * 查询储值卡信息
	 * 
	 * @param sCardNo
	 * @param password 密码或hash后的密码，由使用的调用的具体实现方法再做相应的处理
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getStoredCardInfo(String sCardNo, String password, String safeCode) throws Exception {
		// password is passed on unchanged, whether raw or hashed, and each backend applies its own
		// handling; safeCode is used only by the HTTP fallback.
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			return CashCardHandlerWS.getCashCardInfo(sCardNo, password);
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return CashCardHandlerWStf.getCashCardInfo(sCardNo, password);
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return CashCardHandlerWSncy.getCashCardInfo(sCardNo, password);
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return CashCardHandlerWSHR.getCashCardInfo(sCardNo, password);
		} else {
			return StoredCardHttpHandler.getStoredCardInfo(sCardNo, password, safeCode);
		}
	}

	/**
	 * 储值卡支付
	 * 多张卡支付时，只要有一张卡支付失败即返回失败 
	 * @param jUsedCards  例: [{"cardNumber":...,"usedAmount":...}...]
	 * @param merchantId
	 * @param orderId
	 * @param orderAliases
	 * @param ip
	 * @param reason
	 * @return	
	 * 		status 为 "0" 表示支付成功
	 * @throws Exception
	 */
	public static JSONObject useStoredCardPay(JSONArray jUsedCards, String merchantId, String orderId, String orderAliases, String ip, String reason)
			throws Exception {
		// "bdeMall" uses the prepare-then-confirm flow below and the fallback uses the per-card
		// local flow; the other three sources delegate the whole payment. ip reaches only the
		// local flow.
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			return useStoredCardPay_bdeMall(jUsedCards, merchantId, orderId, orderAliases, reason);
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return CashCardHandlerWStf.useStoredCardPay(jUsedCards, merchantId, orderId, orderAliases, reason);
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return CashCardHandlerWSncy.useStoredCardPay(jUsedCards, merchantId, orderId, orderAliases, reason);
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return CashCardHandlerWSHR.useStoredCardPay(jUsedCards, merchantId, orderId, orderAliases, reason);
		} else {
			return useLocalStoredCardPay(jUsedCards, merchantId, orderId, orderAliases, ip, reason);
		}
	}

	/**
	 * 电商储值卡支付
	 * 
	 * @param jUsedCards
	 * @param merchantId
	 * @param orderId
	 * @param orderAliases
	 * @param ip
	 * @param reason
	 * @return
	 * @throws Exception
	 */
	private static JSONObject useLocalStoredCardPay(JSONArray jUsedCards, String merchantId, String orderId, String orderAliases, String ip, String reason)
			throws Exception {
		// successArray holds the cards charged so far and is what gets refunded if a later card
		// fails; jTranSerialNo maps each charged card number to the serial the service returns in
		// msg.
		JSONArray successArray = new JSONArray();
		StringBuffer msgBuf = new StringBuffer();
		JSONObject jTranSerialNo = new JSONObject();
		int length = jUsedCards.length();
		// 逐张调用储值卡接口扣款
		for (int i = 0; i < length; i++) {
			JSONObject jUsedCard = jUsedCards.optJSONObject(i);
			String sCardNo = jUsedCard.optString("cardNumber");
			String sCardId = jUsedCard.optString("cardId");
			long usedAmount = jUsedCard.optLong("usedAmount");
			// The same storedCardPay call both charges and refunds, and the amount's sign sets the
			// direction: a card with usedAmount 1500 is charged with getMoneyValue(-1500), and
			// rollback sends getMoneyValue(1500).
			String transAmount = PriceUtil.getMoneyValue(-usedAmount);
			JSONObject jStatus = StoredCardHttpHandler.storedCardPay(sCardId, transAmount, merchantId, orderAliases, ip, reason);
			// The first failing card stops the loop, so later cards are never charged and the
			// message holds exactly one failure.
			if (!StringUtils.equals("0", jStatus.optString("status"))) {
				msgBuf.append("卡号为: ").append(sCardNo).append(" 支付失败,原因为:" + jStatus.optString("msg")).append(",请与管理员联系,");
				break;
			} else {
				jTranSerialNo.put(sCardNo, jStatus.optString("msg"));
				successArray.put(jUsedCard);
			}
		}

		// 去掉最后一位逗号
		int sbLength = msgBuf.length();
		if (sbLength > 0) {
			// Drops the trailing comma left by the append above.
			msgBuf = msgBuf.delete(sbLength - 1, sbLength);
		}

		JSONObject jResult = new JSONObject();
		// 表示全部支付成功
		if (successArray.length() > 0 && successArray.length() == length) {
			jResult.put("status", "0");
			jResult.put("msg", jTranSerialNo.toString());
			// 添加储值卡支付日志，支付成功的支付日志
			try {
				// All log entries share one timestamp and record usedAmount as a positive string;
				// a logging error is printed but leaves the status "0" result unchanged.
				long transTime = System.currentTimeMillis();
				for (int i = 0; i < length; i++) {
					JSONObject jUsedCard = jUsedCards.optJSONObject(i);
					String cardNumber = jUsedCard.optString("cardNumber");
					String usedAmount = jUsedCard.optString("usedAmount");
					IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(cardNumber, usedAmount, transTime, merchantId, reason, orderAliases);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("--------------保存电商储值卡支付日志失败");
			}
			return jResult;
		}
		// 部分支付成功
		else if (successArray.length() > 0) {
			// 添加储值卡支付异步回滚池
			for (int i = 0; i < successArray.length(); i++) {
				// Each card already charged is queued for a later refund with its positive amount.
				// When the very first card fails, successArray is empty and nothing is queued.
				JSONObject jRollbackCard = successArray.optJSONObject(i);
				String sCardId = jRollbackCard.optString("cardId");
				long usedAmount = jRollbackCard.optLong("usedAmount");
				String transAmount = PriceUtil.getMoneyValue(usedAmount);
				JSONObject rollbackInfo = IsoneModulesEngine.rollbackStoredCard.buildRollbackInfo(sCardId, transAmount, merchantId, orderId, orderAliases,
						"下单使用储值卡支付失败,异步回滚金额", ip);
				IsoneModulesEngine.rollbackStoredCard.addRollbackInfo(rollbackInfo);
			}
		}
		// Reached on partial failure, first-card failure or empty input; the caller sees only the
		// failure message, not which refunds were queued.
		jResult.put("status", "-1");
		jResult.put("msg", msgBuf.toString());
		return jResult;
	}

	/**
	 * 第三方储值卡支付（先预备，再确认）
	 * 
	 * @param jUsedCards
	 * @param merchantId
	 * @param orderId
	 * @param orderAliases
	 * @param reason
	 * @return
	 * @throws Exception
	 */
	private static JSONObject useStoredCardPay_bdeMall(JSONArray jUsedCards, String merchantId, String orderId, String orderAliases, String reason) throws Exception {
		// 1.储值卡支付预备
		JSONObject jPrepareResult = CashCardHandlerWS.prepareTransCashCardPayment(jUsedCards, orderAliases);

		// A failed prepare result is returned unchanged, and confirm is not attempted.
		if (!StringUtils.equals("0", jPrepareResult.optString("status"))) {
			return jPrepareResult;
		}
		// 2.储值卡支付确认
		String transId = jPrepareResult.optString("transId");
		// The transaction id and total come from the prepare response and go straight to confirm;
		// no total is computed locally here.
		String totalUseAmount = jPrepareResult.optString("totalUsedAmount");

		JSONObject jConfirmResult = CashCardHandlerWS.confirmTransCashCardPayment(transId, totalUseAmount);

		// 失败状态直接返回
		if (!StringUtils.equals("0", jConfirmResult.optString("status"))) {
			// A failed confirm result is returned unchanged; no cancel is issued from this method.
			return jConfirmResult;
		} else {
			int length = jUsedCards.length();
			JSONObject jTranSerialNo = new JSONObject();
			for (int i = 0; i < length; i++) {
				JSONObject jUsedCard = jUsedCards.optJSONObject(i);
				String cardNumber = jUsedCard.optString("cardNumber");
				// Every card maps to the one shared transId, giving msg the same card-to-serial
				// shape as the local flow: cards A and B give {"A":T,"B":T}.
				jTranSerialNo.put(cardNumber, transId);
			}
			jConfirmResult.put("msg", jTranSerialNo.toString());
			// 添加储值卡支付日志
			try {
				long transTime = System.currentTimeMillis();
				for (int i = 0; i < length; i++) {
					JSONObject jUsedCard = jUsedCards.optJSONObject(i);
					String cardNumber = jUsedCard.optString("cardNumber");
					String usedAmount = jUsedCard.optString("usedAmount");
					IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(cardNumber, usedAmount, transTime, merchantId, reason, orderAliases);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("--------------保存示例储值卡支付日志失败");
			}
			return jConfirmResult;
		}

	}

	/**
	 * 回滚储值卡支付
	 * 
	 * @param jUsedCards
	 * @param jOrder
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	public static JSONObject rollbackStoredCardPay(JSONArray jUsedCards, JSONObject jOrder, String ip, String reason) throws Exception {
		if (StringUtils.isBlank(sourceType)) refreshSourceType();
		if (StringUtils.equals("bdeMall", sourceType)) {
			// Every branch except the fallback takes no ip; huarun uses its single-card rollback
			// entry point with the whole card array.
			return rollbackStoredCardPay_bdeMall(jUsedCards, jOrder, reason);
		}
		else if (StringUtils.equals("taiFu", sourceType)) {
			return CashCardHandlerWStf.rollbackStoredCardPay(jUsedCards, jOrder, reason);
		}
		else if (StringUtils.equals("xinchaoyang", sourceType)) {
			return CashCardHandlerWSncy.rollbackStoredCardPay(jUsedCards, jOrder, reason);
		}
		else if (StringUtils.equals("huarun", sourceType)) {
			return CashCardHandlerWSHR.rollbackSingleStoredCardPay(jUsedCards, jOrder, reason);
		}else {
			return rollbackLocalStoredCardPay(jUsedCards, jOrder, ip, reason);
		}
	}

	/**
	 * 回滚电商储值卡支付
	 * 
	 * @param jUsedCards
	 * @param jOrder
	 * @param ip
	 * @return
	 * @throws Exception
	 */
	private static JSONObject rollbackLocalStoredCardPay(JSONArray jUsedCards, JSONObject jOrder, String ip, String reason) throws Exception {
		// Unlike payment, rollback does not stop at the first failure: each card is tried, and
		// failArray collects the ones whose refund failed.
		JSONArray failArray = new JSONArray();
		StringBuffer msgBuf = new StringBuffer();
		StringBuffer tranSerialNoBuf = new StringBuffer();
		String orderId = OrderUtil.getOrderId(jOrder);
		String orderAliases = OrderUtil.getOrderAliasCode(jOrder);
		String merchantId = OrderUtil.getSellerId(jOrder);
		// 逐张调用储值卡接口退回金额
		int length = jUsedCards.length();
		for (int i = 0; i < length; i++) {
			JSONObject jUsedCard = jUsedCards.optJSONObject(i);
			String sCardId = jUsedCard.optString("cardId");
			long usedAmount = jUsedCard.optLong("usedAmount");
			// A positive amount refunds the card; 1500 used becomes getMoneyValue(1500), the
			// opposite sign of the charge.
			String transAmount = PriceUtil.getMoneyValue(usedAmount);
			JSONObject jStatus = StoredCardHttpHandler.storedCardPay(sCardId, transAmount, merchantId, orderAliases, ip, reason);
			if (!StringUtils.equals("0", jStatus.optString("status"))) {
				msgBuf.append("卡Id为:").append(sCardId).append("回滚失败,原因为:" + jStatus.optString("msg")).append(",");
				failArray.put(jUsedCard);
			} else {
				// Serials of successful refunds are joined with commas, and the trailing comma is
				// removed below.
				tranSerialNoBuf.append(jStatus.optString("msg")).append(",");
			}
		}

		// 去掉逗号
		int sbLength = tranSerialNoBuf.length();
		if (sbLength > 0) {
			tranSerialNoBuf = tranSerialNoBuf.delete(sbLength - 1, sbLength);
		}

		sbLength = msgBuf.length();
		if (sbLength > 0) {
			msgBuf = msgBuf.delete(sbLength - 1, sbLength);
		}

		JSONObject jResult = new JSONObject();
		// 表示全部回滚成功
		if (failArray.length() == 0) {
			jResult.put("status", "0");
			jResult.put("msg", tranSerialNoBuf.toString());
			try {
				long transTime = System.currentTimeMillis();
				for (int i = 0; i < length; i++) {
					JSONObject jUsedCard = jUsedCards.optJSONObject(i);
					String cardNumber = jUsedCard.optString("cardNumber");
					long usedAmount = jUsedCard.optLong("usedAmount");
					// Refunds are logged as the negated amount, so a 1500 payment and its rollback
					// log 1500 and -1500.
					IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(cardNumber, String.valueOf(-usedAmount), transTime, merchantId, reason,
							orderAliases);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("--------------保存回滚电商储值卡支付日志失败");
			}

			return jResult;
		}
		// 存在回滚失败的卡
		else if (failArray.length() > 0) {
			// 回滚失败的卡加入异步回滚池，并从订单的储值卡使用列表中移除
			List<JSONObject> applyStoredCardList = OrderAddHelper.useApplyStoredCards(jOrder);
			for (int i = 0; i < failArray.length(); i++) {
				JSONObject jRollbackCard = failArray.optJSONObject(i);
				String sCardId = jRollbackCard.optString("cardId");
				long usedAmount = jRollbackCard.optLong("usedAmount");
				String transAmount = PriceUtil.getMoneyValue(usedAmount);
				JSONObject rollbackInfo = IsoneModulesEngine.rollbackStoredCard.buildRollbackInfo(sCardId, transAmount, merchantId, orderId, orderAliases,
						reason, ip);
				IsoneModulesEngine.rollbackStoredCard.addRollbackInfo(rollbackInfo);
				applyStoredCardList.remove(jRollbackCard);
			}
			// The list must be written back into jOrder before updateOrder so that the saved order
			// carries it.
			OrderAddHelper.setApplyStoredCards(jOrder, applyStoredCardList);
			// 更新使用储值卡的储值卡列表
			IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_0");
		}
		// Partial and total failure both return "-1" with the joined failure messages; cards
		// already refunded in this call stay refunded.
		jResult.put("status", "-1");
		jResult.put("msg", msgBuf.toString());
		return jResult;
	}

	/**
	 * 取消第三方储值卡支付交易
	 * 
	 * @param jUsedCards
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	private static JSONObject rollbackStoredCardPay_bdeMall(JSONArray jUsedCards, JSONObject jOrder, String reason) throws Exception {
		// The amounts of all cards are summed, and transId comes from the first card whose pay
		// record yields one, because payment gave every card the same transId; amounts 1000 and
		// 500 cancel with "1500".
		long totalUseAmount = 0;
		String transId = "";
		int length = jUsedCards.length();
		for (int i = 0; i < length; i++) {
			JSONObject jUsedCard = jUsedCards.optJSONObject(i);
			String sCardNo = jUsedCard.optString("cardNumber");
			totalUseAmount += jUsedCard.optLong("usedAmount");
			if (StringUtils.isBlank(transId)) {
				transId = getPayDetailTransId(jOrder, sCardNo);
			}
		}
		// 未获取到支付交易号
		if (StringUtils.isBlank(transId)) {
			JSONObject jResult = new JSONObject();
			jResult.put("status", "-1");
			jResult.put("msg", "取消待冲正的储值卡支付交易失败,原因为transId不存在");
			return jResult;
		}

		// 取消储值卡支付交易
		JSONObject jCancelResult = CashCardHandlerWS.cancelTransCashCardPayment(transId, String.valueOf(totalUseAmount));

		if (StringUtils.equals("0", jCancelResult.optString("status"))) {
			// On success msg is replaced with the transId that was cancelled.
			jCancelResult.put("msg", transId);

			// 添加储值卡回滚支付日志
			try {
				long transTime = System.currentTimeMillis();
				// Order fields are read inside the try, so an error reading them skips only the
				// logging.
				String orderAliases = OrderUtil.getOrderAliasCode(jOrder);
				String merchantId = OrderUtil.getSellerId(jOrder);
				 
				for (int i = 0; i < length; i++) {
					JSONObject jUsedCard = jUsedCards.optJSONObject(i);
					String cardNumber = jUsedCard.optString("cardNumber");
					long usedAmount = jUsedCard.optLong("usedAmount");
					IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(cardNumber, String.valueOf(-usedAmount), transTime, merchantId, reason,
							orderAliases);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("--------------保存取消示例储值卡支付日志失败");
			}
		}

		return jCancelResult;
	}

	/**
	 * 获取支付交易信息
	 * 
	 * @param jOrder
	 * @param sCardNo
	 * @return
	 * @throws Exception
	 */
	private static String getPayDetailTransId(JSONObject jOrder, String sCardNo) throws Exception {
		// Scans the order's pay records for one with state "1", payInterfaceId "payi_10" and
		// tranSerialNo equal to the card number, and returns the first non-blank detail
		// tranSerialNo from it. Null records are skipped, and "" means nothing matched.
		JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
		JSONObject jPayRec = null;
		int length = jPayRecArray.length();
		for (int i = 0; i < length; i++) {
			jPayRec = jPayRecArray.optJSONObject(i);
			if (jPayRec != null) {
				String payInterfaceId = jPayRec.optString("payInterfaceId");
				// 是否为成功的储值卡支付记录
				if (jPayRec.optString("state").equals("1") && payInterfaceId.equals("payi_10")
						&& jPayRec.optString("tranSerialNo").equals(sCardNo)) {
					// 返回明细的交易号
					JSONArray jDetailArray = OrderUtil.getPayDetails(jPayRec);
					if (jDetailArray != null && jDetailArray.length() > 0) {
						int payDetailLength = jDetailArray.length();
						JSONObject jDetail = null;
						for (int j = 0; j < payDetailLength; j++) {
							jDetail = jDetailArray.optJSONObject(j);
							if (StringUtils.isNotBlank(jDetail.optString("tranSerialNo"))) {
								return jDetail.optString("tranSerialNo");
							}
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * 异步回滚储值卡金额
	 * 
	 * @param jRollbackInfo
	 * @return
	 * @throws Exception
	 */
	public static JSONObject asynchRollbackStoredCard(JSONObject jRollbackInfo) throws Exception {
		// optString turns any missing key into "", and transAmt is passed on as already formatted,
		// so a queued entry built with a positive amount produces a refund.
		String sCardId = jRollbackInfo.optString("sCardId");
		String transAmount = jRollbackInfo.optString("transAmt");
		String merchantId = jRollbackInfo.optString("merchantId");
		String orderAliases = jRollbackInfo.optString("aliasCode");
		String ip = jRollbackInfo.optString("ip");
		String reason = jRollbackInfo.optString("reason");

		return StoredCardHttpHandler.storedCardPay(sCardId, transAmount, merchantId, orderAliases, ip, reason);
	}

}
