/*
 * Builds a set of requested field names from a comma-separated list, then copies only those fields
 * from a raw account record into a smaller JSON object. getReturnDatas must run first: its result
 * is the selection that getSmallAccount reads. getSmallAccount checks each field it knows against
 * that selection. Amounts go through PriceUtil.divide100, and the transaction time goes through
 * DateUtil.getLongDate.
 */
package net.taltevan.isone.open.account;

import java.math.BigDecimal;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.tools.UserValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AbstractAccountGet {

	/**
	 * A blank fields value falls back to the default list. That list omits accountId and
	 * discountRate, so those two are returned only when the caller names them.
	 */
	static JSONObject getReturnDatas(String fields) throws Exception {
		JSONObject returnDatas = new JSONObject();

		if (StringUtils.isBlank(fields)) {
			// 返回系统默认字段
			fields = "loginId,beforeAmount,realTransactionAmt,transactionAmount,direction,transactionUser,id,"
					+ "transactionType,transactionTime,objTypeId,objId,merchantId,transactionReason,"
					+ "afterAmount,accountTypeId";
		}

		// Entries are not trimmed, so "loginId, direction" stores " direction", which matches no
		// key in getSmallAccount. Empty pieces such as those in "a,,b" are skipped below.
		String[] fieldList = fields.split("[,]");
		for (String field : fieldList) {
			if (StringUtils.isBlank(field)) {
				continue;
			}
			// The value only marks that the name is present; getSmallAccount tests with isNull, so
			// any non-null value would work.
			returnDatas.put(field, "1");
		}

		return returnDatas;

	}

	/**
	 * Returns an empty object when the record or the selection is null or empty. accountId comes
	 * from the caller, not from jAccount.
	 */
	static JSONObject getSmallAccount(String accountId, JSONObject jAccount, JSONObject returnDatas) throws Exception {
		JSONObject smallAccount = new JSONObject();
		BigDecimal amount = BigDecimal.ZERO;

		if (jAccount == null || returnDatas == null || returnDatas.length() == 0) {
			return smallAccount;
		}

		if (!returnDatas.isNull("accountId")) {
			smallAccount.put("accountId", accountId);
		}
		if (!returnDatas.isNull("loginId")) {
			smallAccount.put("loginId", UserValueUtil.getLoginId(jAccount));
		}
		if (!returnDatas.isNull("beforeAmount")) {
			// A missing beforeAmount becomes optLong's 0 before division, so it shows up as zero
			// rather than being left out.
			smallAccount.put("beforeAmount", PriceUtil.divide100(jAccount.optLong("beforeAmount")));
		}
		if (!returnDatas.isNull("realTransactionAmt")) {
			// Unlike the other amounts, this one is not divided and is returned as a string. A
			// missing value gives 0 + "", which is "0.0".
			smallAccount.put("realTransactionAmt", jAccount.optDouble("realTransactionAmt", 0) + "");
		}
		if (!returnDatas.isNull("transactionAmount")) {
			smallAccount.put("transactionAmount", PriceUtil.divide100(jAccount.optLong("transactionAmount")));
		}
		if (!returnDatas.isNull("direction")) {
			smallAccount.put("direction", jAccount.optString("direction"));
		}
		if (!returnDatas.isNull("transactionUser")) {
			smallAccount.put("transactionUser", jAccount.optString("transactionUser"));
		}
		if (!returnDatas.isNull("transactionType")) {
			smallAccount.put("transactionType", jAccount.optString("transactionType"));
		}
		if (!returnDatas.isNull("transactionTime")) {
			// A missing transactionTime passes an empty string to DateUtil.getLongDate.
			smallAccount.put("transactionTime", DateUtil.getLongDate(jAccount.optString("transactionTime")));
		}
		if (!returnDatas.isNull("objTypeId")) {
			smallAccount.put("objTypeId", jAccount.optString("objTypeId"));
		}
		if (!returnDatas.isNull("objId")) {
			smallAccount.put("objId", jAccount.optString("objId"));
		}
		if (!returnDatas.isNull("merchantId")) {
			smallAccount.put("merchantId", jAccount.optString("merchantId"));
		}
		if (!returnDatas.isNull("transactionReason")) {
			smallAccount.put("transactionReason", jAccount.optString("transactionReason"));
		}
		if (!returnDatas.isNull("afterAmount")) {
			smallAccount.put("afterAmount", PriceUtil.divide100(jAccount.optLong("afterAmount")));
		}
		if (!returnDatas.isNull("discountRate")) {
			smallAccount.put("discountRate", jAccount.optDouble("discountRate", 0));
		}
		if(!returnDatas.isNull("accountTypeId")) {
			smallAccount.put("accountTypeId", jAccount.optString("accountTypeId"));
		}
		return smallAccount;
	}

}
