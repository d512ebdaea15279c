/*
 * Handles cash cards held on an external store-card service: password change and check, balance
 * lookup, payment deduction with reversal, and binding cards to members. Each remote call is
 * signed by joining its fields into one string and encrypting it with DESEncrypt under the key
 * from getKey, and the result is passed as a token. A reply whose "state" is "false" or whose
 * "iCode" is "-1" counts as failure. Public methods turn replies into {"status","msg"} through
 * setResultInfo, with "0" meaning success. Payments store each deduction's sGuId per card and
 * order so that a later reversal can reference it.
 */
package net.taltevan.thirdinterface.taifu.utils;

import java.math.BigDecimal;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.thirdinterface.taifu.bean.ThirdConnection;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 现金卡处理：绑定、查询、修改密码、支付扣减及冲正
 */
public class CashCardHandlerWStf {

	/**
	 * 修改现金卡密码
	 * 
	 * @param sCardNo
	 *            现金卡号
	 * @param sOldPassword
	 *            旧密码
	 * @param sNewPassword
	 *            新密码
	 * @return
	 */
	public static JSONObject changeCardPSWord(String sCardNo, String sOldPassword, String sNewPassword)
			throws Exception {
		String key = getKey();
		StringBuffer desData = new StringBuffer();
		desData.append(sCardNo).append(sOldPassword);
		String sToken = DESEncrypt.encrypt(desData.toString(), key);
		String storedNo = ThirdConnection.getStoredNo();
		JSONObject jResult = IsoneModulesEngine.exchangeThirdStoreCardService.changeCardPSWord(sCardNo, sOldPassword,
				sNewPassword, sToken, storedNo);

		// The service's sMessage is appended to the returned msg so the caller sees why the change
		// was refused.
		if (StringUtils.equals("false", jResult.optString("state"))
				|| StringUtils.equals("-1", jResult.optString("iCode"))) {
			return setResultInfo("-1", "密码修改失败：" + jResult.optString("sMessage"));
		}
		return setResultInfo("0", "修改成功");
	}

	/**
	 * 验证现金卡密码，通过后获得现金卡信息（余额、卡号、ID）
	 */
	public static JSONObject getCashCardInfo(String sCardNo, String password) throws Exception {

		String key = getKey();
		StringBuffer desData = new StringBuffer();
		desData.append(sCardNo).append(password);
		String sToken = DESEncrypt.encrypt(desData.toString(), key);
		// 验证现金卡密码
		JSONObject jResult = IsoneModulesEngine.exchangeThirdStoreCardService.chkCardPSWordEx(sCardNo, password, sToken);

		// Status "-1" marks a failed password check and "-2" below a failed card lookup, so
		// callers can tell the two apart.
		if (StringUtils.equals("false", jResult.optString("state"))
				|| StringUtils.equals("-1", jResult.optString("iCode"))) {
			return setResultInfo("-1", "密码验证失败：" + jResult.optString("sMessage"));
		}
		String storedId = ThirdConnection.getStoreId();
		String storedNo = ThirdConnection.getStoredNo();
		String userName = ThirdConnection.getUserName();
		// 获得现金卡信息
		desData = new StringBuffer();
		// Same field order as queryCashCardBalance uses, with the card number at both ends; the
		// appended empty string adds nothing.
		desData.append(sCardNo).append(storedId).append(storedNo).append("").append(sCardNo);
		sToken = DESEncrypt.encrypt(desData.toString(), key);
		jResult = IsoneModulesEngine.exchangeThirdStoreCardService.chkCardEx(sCardNo, storedId, storedNo, userName, "查询",
				"", "", sCardNo, sToken);

		if (StringUtils.equals("false", jResult.optString("state"))
				|| StringUtils.equals("-1", jResult.optString("iCode"))) {
			return setResultInfo("-2", "获取卡信息失败：" + jResult.optString("sMessage"));
		}
		// On success, msg carries the card as a JSON string, for example
		// {"remainAmount":"25.00","cardNumber":"0123","id":"tf_0123"}, which callers must parse
		// again.
		JSONObject jCashCard = jResult.optJSONObject("result");
		JSONObject jStoredCard = new JSONObject();
		jStoredCard.put("remainAmount", jCashCard.optString("decDeposit"));
		jStoredCard.put("cardNumber", jCashCard.optString("sCardNo"));
		jStoredCard.put("id", getCashCardId(jCashCard.optString("sCardNo")));

		return setResultInfo("0", jStoredCard.toString());

	}

	/**
	 * Deducts each listed card in order and, if any deduction fails, tries to reverse the ones
	 * that already succeeded. On success, msg is a JSON object mapping each card number to its
	 * transaction number, for example {"0123":"A100042"}.
	 */
	public static JSONObject useStoredCardPay(JSONArray jUsedCards, String merchantId, String orderId,
			String orderAliases, String reason) throws Exception {
		int length = jUsedCards.length();
		JSONArray successArray = new JSONArray();
		JSONObject jTranSerialNo = new JSONObject();
		StringBuffer msgBuf = new StringBuffer();
		for (int i = 0; i < length; i++) {
			JSONObject jUsedCard = jUsedCards.optJSONObject(i);
			String sCardNo = jUsedCard.optString("cardNumber");
			String id = jUsedCard.optString("cardId");
			long usedAmount = jUsedCard.optLong("usedAmount");
			// An empty source guid selects the consumption branch of updateCashCardBalance, which
			// checks and lowers the balance.
			JSONObject jResult = updateCashCardBalance("", sCardNo, orderAliases, usedAmount);

			if (StringUtils.equals("false", jResult.optString("state"))
					|| StringUtils.equals("-1", jResult.optString("iCode"))) {
				msgBuf.append("扣减卡余额失败!卡号为:" + sCardNo + " ,原因为:" + jResult.optString("sMessage") + "\n");
				// Stops at the first failure and does not attempt later cards, so successArray
				// holds only the cards debited before it.
				break;
			}
			// 成功后更新
			String sGuId = jResult.optString("sGuId");
			// Stored per card and order alias; the reversal below and rollbackStoredCardPay read
			// it back through getCardExSourceGuId.
			IsoneModulesEngine.exchangeThirdStoreCardService.saveCardExSourceGuId(sCardNo, orderAliases, sGuId);

			successArray.put(jUsedCard);
			jTranSerialNo.put(sCardNo, jResult.optString("transNo"));
			// 保存日志
			try {
				long transTime = System.currentTimeMillis();
				IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(sCardNo, String.valueOf(usedAmount), transTime,
						merchantId, reason, orderAliases);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("--------------保存示例现金卡支付日志失败");
			}
		}
		// 有失败的
		if (successArray.length() <= 0 || successArray.length() < length) {
			for (int i = 0; i < successArray.length(); i++) {
				JSONObject jRollbackCard = successArray.optJSONObject(i);
				String sCardNo = jRollbackCard.optString("cardNumber");
				String id = jRollbackCard.optString("cardId");
				long usedAmount = jRollbackCard.optLong("usedAmount");
				String sSourceGuId = IsoneModulesEngine.exchangeThirdStoreCardService.getCardExSourceGuId(sCardNo,
						orderAliases);
				// A blank stored guid becomes "-1" so that updateCashCardBalance still takes the
				// reversal branch and adds the amount back instead of deducting it again.
				sSourceGuId = StringUtils.isBlank(sSourceGuId) ? "-1" : sSourceGuId;
				JSONObject jResult = updateCashCardBalance(sSourceGuId, sCardNo, orderAliases, usedAmount);

				if (StringUtils.equals("false", jResult.optString("state"))
						|| StringUtils.equals("-1", jResult.optString("iCode"))) {
					msgBuf.append("消费冲正失败!卡号为:" + sCardNo + " ,原因为:" + jResult.optString("sMessage") + "\n");
				}
			}
			// Reversal failures are appended to the same message as the deduction failure, and the
			// status is "-1" whether or not the reversals worked.
			return setResultInfo("-1", msgBuf.toString());
		} else {
			return setResultInfo("0", jTranSerialNo.toString());
		}

	}

	/**
	 * 现金卡支付后回滚现金卡操作
	 * 
	 * @param jUsedCards
	 *            [ {"cardNumber":"012345678906","cardId":"tf_012345678906","usedAmount":
	 *            2} {"cardNumber":"012345678907","cardId":"tf_012345678907","usedAmount":
	 *            2} ]
	 * @param jOrder
	 * @return
	 */
	public static JSONObject rollbackStoredCardPay(JSONArray jUsedCards, JSONObject jOrder, String reason)
			throws Exception {
		// One timestamp is taken before the loop, so every log entry written by this reversal
		// carries the same time.
		long transTime = System.currentTimeMillis();
		String orderAliases = OrderUtil.getOrderAliasCode(jOrder);
		String merchantId = OrderUtil.getSellerId(jOrder);
		int length = jUsedCards.length();
		StringBuffer msgBuf = new StringBuffer();
		StringBuffer tranSerialNoBuf = new StringBuffer();
		// Unlike the payment loop, this loop carries on past a failed card so that every card gets
		// a reversal attempt.
		for (int i = 0; i < length; i++) {
			JSONObject jUsedCard = jUsedCards.optJSONObject(i);
			String sCardNo = jUsedCard.optString("cardNumber");

			long usedAmount = jUsedCard.optLong("usedAmount");
			// 获取成功的guid

			String sSourceGuId = IsoneModulesEngine.exchangeThirdStoreCardService.getCardExSourceGuId(sCardNo,
					orderAliases);
			sSourceGuId = StringUtils.isBlank(sSourceGuId) ? "-1" : sSourceGuId;
			JSONObject jResult = updateCashCardBalance(sSourceGuId, sCardNo, orderAliases, usedAmount);

			if (StringUtils.equals("false", jResult.optString("state"))
					|| StringUtils.equals("-1", jResult.optString("iCode"))) {
				msgBuf.append("消费冲正失败!卡号为:" + sCardNo + " ,原因为:" + jResult.optString("sMessage") + "\n");
			} else {
				// The local log records the amount negated, so 2 becomes -2; that log call sits
				// outside any try, so an exception from it leaves the method.
				String transNo = jResult.optString("transNo");
				// Each number is followed by a comma, and the trailing comma is cut after the
				// loop, so "T1,T2," becomes "T1,T2".
				tranSerialNoBuf.append(transNo).append(",");
				// 将日志保存到本地
				IsoneModulesEngine.sCardPayTransLog.addPayTransactionLog(sCardNo, String.valueOf(-usedAmount),
						transTime, merchantId, reason, orderAliases);

			}
		}
		int sbLength = tranSerialNoBuf.length();
		if (sbLength > 0) {
			tranSerialNoBuf = tranSerialNoBuf.delete(sbLength - 1, sbLength);
		}
		// If any card fails, only the messages are returned, and the transaction numbers of the
		// cards that were reversed are dropped.
		if (msgBuf.length() == 0) {
			return setResultInfo("0", tranSerialNoBuf.toString());
		}
		return setResultInfo("-1", msgBuf.toString());
	}

	/**
	 * Maps a failed lookup (null) to "0", so callers cannot tell a failed lookup from an empty
	 * card.
	 */
	public static String getCashCardBalance(String sCardNo, String storedId, String storedNo, String userName,
			String key) throws Exception {
		String decDeposit = queryCashCardBalance(sCardNo, storedId, storedNo, userName, key);
		return decDeposit == null ? "0" : decDeposit;
	}

	/**
	 * Sends a signed query request and returns decDeposit exactly as the service gives it, or null
	 * when the reply marks failure.
	 */
	private static String queryCashCardBalance(String sCardNo, String storedId, String storedNo, String userName,
			String key) throws Exception {
		StringBuffer desData = new StringBuffer();
		desData.append(sCardNo).append(storedId).append(storedNo).append("").append(sCardNo);
		String sToken = DESEncrypt.encrypt(desData.toString(), key);
		JSONObject jResult = IsoneModulesEngine.exchangeThirdStoreCardService.chkCardEx(sCardNo, storedId, storedNo,
				userName, "查询", "", "", sCardNo, sToken);

		if (StringUtils.equals("false", jResult.optString("state"))
				|| StringUtils.equals("-1", jResult.optString("iCode"))) {
			return null;
		}
		JSONObject jCashCard = jResult.optJSONObject("result");
		return jCashCard.optString("decDeposit");
	}

	/**
	 * 更新现金卡余额
	 * 
	 * @param sSourceGuId
	 *            更新依赖的ID，为空时为消费，否则为消费冲正
	 * @param sCardNo
	 *            现金卡号
	 * @param orderAliases
	 *            订单别名
	 * @param usedAmount
	 *            使用额度
	 * @return 接口返回结果，附加 "transNo":交易流水号,"sGuId"
	 *         余额不足时:"state":"false","iCode":"-1","sMessage":"卡余额不足!"
	 * @throws Exception
	 */
	private static JSONObject updateCashCardBalance(String sSourceGuId, String sCardNo, String orderAliases,
			long usedAmount) throws Exception {
		// 门店编号
		String storedId = ThirdConnection.getStoreId();
		String storedNo = ThirdConnection.getStoredNo();
		String userName = ThirdConnection.getUserName();
		// 取key
		String key = getKey();
		// 首先获得现金卡的当前余额
		String decDeposit = queryCashCardBalance(sCardNo, storedId, storedNo, userName, key);
		if (decDeposit == null) {
			JSONObject jResult = new JSONObject();
			jResult.put("state", "false");
			jResult.put("iCode", "-1");
			jResult.put("sMessage", "查询卡余额失败!");
			return jResult;
		}
		// This money string is used both in the balance arithmetic and as the amount fields sent
		// to the service.
		String decPayAmt = PriceUtil.getMoneyValue(usedAmount);
		BigDecimal decDepositDec = new BigDecimal(decDeposit);
		// 消费扣减或冲正增加
		if (StringUtils.isBlank(sSourceGuId)) {
			decDepositDec = decDepositDec.subtract(new BigDecimal(decPayAmt));
			// Example: a balance of "10.00" with an amount of "3.50" leaves 6.50 and proceeds,
			// while an amount of "12.00" gives -2.00 and returns insufficient balance without
			// calling the service.
			if (decDepositDec.compareTo(BigDecimal.ZERO) < 0) {
				JSONObject jResult = new JSONObject();
				jResult.put("state", "false");
				jResult.put("iCode", "-1");
				jResult.put("sMessage", "卡余额不足!");
				return jResult;
			}
		} else {
			// 这里不用判断
			decDepositDec = decDepositDec.add(new BigDecimal(decPayAmt));
		}
		// 剩余金额
		String balance = decDepositDec.setScale(2, BigDecimal.ROUND_HALF_EVEN).toPlainString();
		// 银行类型:消费冲正需要使用源流水号
		String sType = StringUtils.isBlank(sSourceGuId) ? "消费" : "消费冲正";
		// 交易流水号：订单别名+3位随机数
		String transNo = orderAliases + RandomStringUtils.randomNumeric(3);
		// A fresh guid is taken for each update; for a consumption it is the value
		// useStoredCardPay stores as the source for a later reversal.
		String sGuId = IsoneModulesEngine.exchangeThirdStoreCardService.getUpdateCardExGuId();

		StringBuffer desData = new StringBuffer();
		desData.append(sGuId).append(sCardNo).append(decPayAmt).append(userName).append(storedId).append("");
		String sToken = DESEncrypt.encrypt(desData.toString(), key);
		JSONObject jResult = IsoneModulesEngine.exchangeThirdStoreCardService.updateCardEx(sGuId, sSourceGuId, sCardNo,
				decPayAmt, decPayAmt, balance, "", userName, transNo, "", storedId, "", sType, sToken);
		// Both values are added to the service's own reply, so callers receive them on success and
		// on failure alike.
		jResult.put("transNo", transNo);
		jResult.put("sGuId", sGuId);
		return jResult;
	}

	/**
	 * 绑定现金卡
	 * 
	 * @param userId
	 * @param sCardNo
	 * @param sPwd
	 * @return
	 * @throws Exception
	 */
	public static JSONObject bindStoreCard(String userId, String sCardNo, String sPwd) throws Exception {
		JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
		// Status codes: "-1" means the member is missing, "-2" a wrong password, "-3" an exception
		// while saving, and "0" that the card is bound.
		if (jUser == null) {
			return setResultInfo("-1", "会员不存在");
		}
		String key = getKey();
		// 验证现金卡密码
		StringBuffer desData = new StringBuffer();
		desData.append(sCardNo).append(sPwd);
		String sToken = DESEncrypt.encrypt(desData.toString(), key);
		JSONObject jResult = IsoneModulesEngine.exchangeThirdStoreCardService.chkCardPSWordEx(sCardNo, sPwd, sToken);
		if (StringUtils.equals("false", jResult.optString("state"))
				|| StringUtils.equals("-1", jResult.optString("iCode"))) {
			return setResultInfo("-2", "密码错误,绑定失败");
		}

		// 新增会员的现金卡信息
		try {
			// Only exceptions from saving the binding are turned into "-3"; exceptions from the
			// earlier steps propagate to the caller.
			IsoneModulesEngine.exchangeThirdStoreCardService.addStoreCardToUser(userId, sCardNo);
		} catch (Exception e) {
			e.printStackTrace();
			return setResultInfo("-3", "绑定出现异常");
		}
		return setResultInfo("0", "绑定成功");
	}

	/**
	 * 查询会员绑定的现金卡列表
	 * 
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static Map getUserStoreCardList(String userId, int currPage, int limit) throws Exception {

		return IsoneModulesEngine.exchangeThirdStoreCardService.getUserStoreCardList(userId, currPage, limit);
	}

	/**
	 * 根据现金卡号查询当前绑定的会员号
	 * 
	 * @param sCardNo
	 * @return
	 */
	public static String getUserIdByStoreCardNo(String sCardNo) throws Exception {
		return IsoneModulesEngine.exchangeThirdStoreCardService.getUserIdByStoreCardNo(sCardNo);
	}

	/**
	 * 移除现金卡信息
	 * 
	 * @param userId
	 * @param sCardNo
	 */
	public static void removeStoreCardToUser(String userId, String sCardNo) throws Exception {
		IsoneModulesEngine.exchangeThirdStoreCardService.removeStoreCardToUser(userId, sCardNo);
	}

	// 获得key
	private static String getKey() throws Exception {
		JSONObject jAccessKey = IsoneModulesEngine.exchangeThirdStoreCardService.getAccessKeyInfo();
		// Without an access key record, an empty key is returned instead of an exception being
		// thrown.
		if (jAccessKey == null) {
			return "";
		}
		// The stored strKey is itself DES-encrypted and is decrypted here with a fixed key; a
		// decrypt failure yields null.
		String key = DESEncrypt.decrypt(jAccessKey.optString("strKey"), "CHANGEME");
		return key;
	}

	/**
	 * 设置json
	 * 
	 * @param status
	 * @param msg
	 * @return
	 */
	private static JSONObject setResultInfo(String status, String msg) throws Exception {
		JSONObject jResult = new JSONObject();
		jResult.put("status", status);
		jResult.put("msg", msg);
		return jResult;
	}

	/**
	 * Prefixes the card number, so "0123" becomes "tf_0123", matching the cardId values in the
	 * rollback example.
	 */
	private static String getCashCardId(String sCardNo) {
		return "tf_" + sCardNo;
	}

}
