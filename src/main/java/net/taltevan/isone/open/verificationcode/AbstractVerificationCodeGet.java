/*
 * Builds reduced JSON views of verification code records that hold only the fields a caller asked
 * for. getReturnColumns turns a comma-separated field list into a lookup object.
 * getSmallVerificationCode copies just the requested fields from a stored record and renames some
 * stored keys to public names.
 */
package net.taltevan.isone.open.verificationcode;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AbstractVerificationCodeGet {
	static JSONObject getReturnColumns(String fields) throws Exception {
		JSONObject returnColumns = new JSONObject();
		// A blank field list defaults to "id". For "id,,phone" the result is {id:"1", phone:"1"},
		// because empty pieces between commas are skipped.
		if (StringUtils.isBlank(fields)) {
			fields = "id";
		}
		String[] fieldList = fields.split("[,]");
		for (String field : fieldList) {
			if (!StringUtils.isBlank(field)) {
				returnColumns.put(field, "1");
			}
		}
		return returnColumns;
	}

	public static JSONObject getSmallVerificationCode(
			JSONObject jVerificationCode, JSONObject returnColumns)
			throws Exception {
		JSONObject smallVerificationCode = new JSONObject();
		// A null record, a null field set or an empty field set all give an empty object, not
		// null.
		if (jVerificationCode == null || returnColumns == null
				|| returnColumns.length() == 0) {
			return smallVerificationCode;
		}
		// Only these ten public names are recognised, and any other requested name is ignored.
		// orderAliasCode, useState and validateCode are read from aliasCode, whetherHaveUsed and
		// validateCodeValue. A missing source key comes out as "".
		if (!returnColumns.isNull("id")) {
			smallVerificationCode.put("id", jVerificationCode.optString("id"));
		}
		if (!returnColumns.isNull("createTime")) {
			smallVerificationCode.put("createTime",
					jVerificationCode.optString("createTime"));
		}
		if (!returnColumns.isNull("phone")) {
			smallVerificationCode.put("phone",
					jVerificationCode.optString("phone"));
		}
		if (!returnColumns.isNull("orderAliasCode")) {
			smallVerificationCode.put("orderAliasCode",
					jVerificationCode.optString("aliasCode"));
		}
		if (!returnColumns.isNull("itemId")) {
			smallVerificationCode.put("itemId",
					jVerificationCode.optString("itemId"));
		}
		if (!returnColumns.isNull("productId")) {
			smallVerificationCode.put("productId",
					jVerificationCode.optString("productId"));
		}
		if (!returnColumns.isNull("useState")) {
			smallVerificationCode.put("useState",
					jVerificationCode.optString("whetherHaveUsed"));
		}
		if (!returnColumns.isNull("validateCode")) {
			smallVerificationCode.put("validateCode",
					jVerificationCode.optString("validateCodeValue"));
		}
		if (!returnColumns.isNull("merchantId")) {
			smallVerificationCode.put("merchantId",
					jVerificationCode.optString("merchantId"));
		}
		if (!returnColumns.isNull("productName")) {
			smallVerificationCode.put("productName",
					jVerificationCode.optString("productName"));
		}

		return smallVerificationCode;
	}

}
