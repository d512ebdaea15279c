/*
 * Reads and writes fields of an appraisal held as a JSON object, so callers never handle its key
 * names directly. The data sits in three places. Top-level keys hold the type, object, merchant,
 * creator, effect and score flags, creation time and picture flag. A nested appraiseInfo object
 * holds the stars, comment, images, anonymity, modifiability and certification fields. A nested
 * orderInfo object holds the order id, alias code, creation time and order item. Getters tolerate
 * a null appraisal or a missing nested object by returning a default value instead of throwing,
 * and the certification setter and getters share the keys certifyState, certifyReason,
 * certifyUserId and certifyTime.
 */
package net.taltevan.isone.modules.credit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppraiseUtil {

	/**
	 * matches() tests the whole string, so only a single character 1 to 5 passes: 3 is valid,
	 * while 35, 0 and a space followed by 3 are not.
	 */
	public static boolean validateStar(String str) {
		if(StringUtils.isBlank(str)){
			return false;
		}
		Pattern pattern = Pattern.compile("[12345]");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}
	
	public static String getAppraiseType(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return "";
		}
		return jAppraise.optString("apprType");
	}
	
	public static void setAppraiseType(JSONObject jAppraise, String apprType) throws Exception {
		if (jAppraise == null) {
			return;
		}
		jAppraise.put("apprType", apprType);
	}
	
	public static JSONObject getOrderInfo(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return null;
		}
		return jAppraise.optJSONObject("orderInfo");
	}
	
	/**
	 * The order item sits two levels down, under orderInfo, and the result is null if either level
	 * is missing.
	 */
	public static JSONObject getOrderItem(JSONObject jAppraise) throws Exception {
		JSONObject jOrderInfo = getOrderInfo(jAppraise);
		if (jOrderInfo == null) {
			return null;
		}
		return jOrderInfo.optJSONObject("orderItem");
	}
	
	public static JSONObject getAppraiseInfo(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return null;
		}
		return jAppraise.optJSONObject("appraiseInfo");
	}
	
	public static void setAppraiseInfo(JSONObject jAppraise, JSONObject jAppraiseInfo) throws Exception {
		if (jAppraise == null) {
			return;
		}
		jAppraise.put("appraiseInfo", jAppraiseInfo);
	}
	
	public static String getAppraiseObjId(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return "";
		}
		return jAppraise.optString("appraiseObjId");
	}
	
	public static String getMerchantId(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return "";
		}
		return jAppraise.optString("merchantId");
	}
	
	public static String getCreateUserId(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return "";
		}
		return jAppraise.optString("createUserId");
	}
	
	/**
	 * A blank target state or a missing appraiseInfo leaves the appraisal untouched; otherwise all
	 * four certification keys are overwritten together.
	 */
	public static void setCertifyState(JSONObject jAppraise, String userId, String toCertifyState, String reason) throws Exception {
		if (StringUtils.isBlank(toCertifyState)) {
			return;
		}
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		if (jAppraiseInfo == null) {
			return;
		}
		jAppraiseInfo.put("certifyState", toCertifyState);//审核状态
		jAppraiseInfo.put("certifyReason", reason);//审核理由
		jAppraiseInfo.put("certifyUserId", userId);//审核人ID
		// The time is stored as a decimal string of milliseconds, which getCertifyInfo parses back
		// with Long.parseLong when formatting.
		jAppraiseInfo.put("certifyTime", String.valueOf(System.currentTimeMillis()));//审核时间
	}
	
	/**
	 * 获取评论审核状态
	 * @param jAppraise
	 * @return
	 * @throws Exception
	 */
	public static String getCertifyState(JSONObject jAppraise) throws Exception {
		// Both a missing appraiseInfo and a blank stored state read as not yet certified (0), so
		// an unreviewed appraisal needs no explicit state.
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		if (jAppraiseInfo == null) {
			return CreditConstants.CERTIFY_STATE_NOT;
		}
		String certifyState = jAppraiseInfo.optString("certifyState");
		if (StringUtils.isBlank(certifyState)) {
			return CreditConstants.CERTIFY_STATE_NOT;
		}
		return certifyState;
	}
	
	/**
	 * 获取评论审核相关信息
	 * @param jAppraise
	 * @param beFormat 是否格式化输出
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getCertifyInfo(JSONObject jAppraise, boolean beFormat) throws Exception {
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		JSONObject certifyInfo = new JSONObject();
		// Without appraiseInfo only the state and its name are returned; the reason, reviewer and
		// time keys are absent rather than empty.
		if (jAppraiseInfo == null) {
			certifyInfo.put("certifyState", CreditConstants.CERTIFY_STATE_NOT);
			certifyInfo.put("certifyStateName", "未审核");
			return certifyInfo;
		}
		String certifyState = jAppraiseInfo.optString("certifyState");
		String certifyReason = jAppraiseInfo.optString("certifyReason");
		String certifyUserId = jAppraiseInfo.optString("certifyUserId");
		String certifyTime = jAppraiseInfo.optString("certifyTime");
		certifyInfo.put("certifyState", certifyState);//审核状态
		certifyInfo.put("certifyStateName", getCertifyStateName(certifyState));//审核状态描述
		certifyInfo.put("certifyReason", certifyReason);//审核理由
		certifyInfo.put("certifyUserId", certifyUserId);//审核人ID
		certifyInfo.put("certifyTime", certifyTime);//审核时间
		// Formatting adds a reviewer name, which needs a member lookup, and a readable time, so
		// both are produced only on request.
		if (beFormat) {
			if (StringUtils.isNotBlank(certifyUserId)){
				//获取审核人名称
				String certifyUserName = "-";
				JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser(certifyUserId, false);
				if (jCreateUser != null) {
					certifyUserName = UserUtil.getRealName(jCreateUser);
				}
				certifyInfo.put("certifyUserName", certifyUserName);
			}
			if (StringUtils.isNotBlank(certifyTime)) {
				// certifyTime must hold a numeric string here, as setCertifyState writes it; any
				// other text raises NumberFormatException.
				certifyInfo.put("certifyTimeFormat", DateUtil.getLongDate(Long.parseLong(certifyTime)));
			}
		}
		return certifyInfo;
	}
	
	/**
	 * 获取评论审核状态描述
	 * @param certifyState
	 * @return 1 审核已通过，2 审核未通过，0未审核
	 * @throws Exception
	 */
	public static String getCertifyStateName(String certifyState) throws Exception {
		// Only 1 and 2 get their own names; 0, an empty string or any unknown value falls through
		// to the not-certified name.
		if (certifyState.equals(CreditConstants.CERTIFY_STATE_PASS)) {
			return "审核已通过";
		} else if (certifyState.equals(CreditConstants.CERTIFY_STATE_NOTPASS)) {
			return "审核未通过";
		} else {
			return "未审核";
		}
	}
	
	/**
	 * 是否计分
	 * @param jAppraise
	 * @return
	 * @throws Exception
	 */
	public static boolean isScore(JSONObject jAppraise) throws Exception {
		// A null appraisal counts as scored, while a present appraisal without an isScore key
		// reads as false through optBoolean.
		if (jAppraise == null) {
			return true;
		}
		return jAppraise.optBoolean("isScore");
	}
	
	/**
	 * 是否可修改
	 * @param jAppraise
	 * @return
	 * @throws Exception
	 */
	public static boolean isCanModify(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return false;
		}
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		if (jAppraiseInfo == null) {
			return false;
		}
		return jAppraiseInfo.optBoolean("isCanModify");
	}
	
	/**
	 * 有没有效
	 * @param jAppraise
	 * @return
	 * @throws Exception
	 */
	public static boolean isEffect(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return false;
		}
		return jAppraise.optBoolean("isEffect");
	}
	
	/**
	 * 是否匿名
	 * @param jAppraise
	 * @return
	 * @throws Exception
	 */
	public static boolean isAnonymity(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return false;
		}
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		if (jAppraiseInfo == null) {
			return false;
		}
		return jAppraiseInfo.optBoolean("isAnonymity");
	}
	
	public static String getOrderId(JSONObject jAppraise) throws Exception {
		// The cast holds because the string type only ever yields a String, including the
		// empty-string marker.
		return (String)getOrderInfoValue(jAppraise, "orderId", "string");
	}
	
	public static String getOrderAliasCode(JSONObject jAppraise) throws Exception {
		return (String)getOrderInfoValue(jAppraise, "orderAliasCode", "string");
	}
	
	public static long getOrderCreateTime(JSONObject jAppraise) throws Exception {
		Object value = getOrderInfoValue(jAppraise, "orderCreateTime", "long");
		//没有订单信息时返回的是空字符串
		if (value instanceof Long) {
			return (Long)value;
		}
		return 0;
	}
	
	/**
	 * The empty string marks missing data whatever type is requested, so long-typed callers must
	 * check the returned type, as getOrderCreateTime does. With the long type and a present
	 * orderInfo, the result is a boxed Long, which is 0 if the key is absent.
	 */
	private static Object getOrderInfoValue(JSONObject jAppraise, String key, String type) throws Exception {
		if (jAppraise == null) {
			return "";
		}
		JSONObject jOrderInfo = getOrderInfo(jAppraise);
		if (jOrderInfo == null) {
			return "";
		}
		if (type.equals("long")) {
			return jOrderInfo.optLong(key);
		}
		return jOrderInfo.optString(key);
	}
	
	public static long getCreateTime(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return 0;
		}
		return jAppraise.optLong("createTime");
	}
	
	/**
	 * Maps the overall star to a rating code: 4 or 5 gives 1 (positive), 3 gives 0 (moderate), and
	 * 1, 2 or a missing star (0) gives -1.
	 */
	public static int getTotal(JSONObject jAppraise) throws Exception {
		int totalStar = getTotalStar(jAppraise);
		if (totalStar >= 4) {
			return 1;
		} else if (totalStar == 3) {
			return 0;
		}
		return -1;
	}
	
	public static int getTotalStar(JSONObject jAppraise) throws Exception {
		return getStar(jAppraise, "star");
	}
	
	public static String getComment(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return "";
		}
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		if (jAppraiseInfo == null) {
			return "";
		}
		return jAppraiseInfo.optString("comment");
	}
	
	public static int getDescStar(JSONObject jAppraise) throws Exception {
		return getStar(jAppraise, "descStar");
	}
	
	public static int getServiceStar(JSONObject jAppraise) throws Exception {
		return getStar(jAppraise, "servStar");
	}

	public static int getRateStar(JSONObject jAppraise) throws Exception {
		return getStar(jAppraise, "rateStar");
	}

	public static int getQualityStar(JSONObject jAppraise) throws Exception {
		return getStar(jAppraise, "qualityStar");
	}
	
	public static int getAfterServiceStar(JSONObject jAppraise) throws Exception {
		return getStar(jAppraise, "afterServiceStar");
	}
	
	/**
	 * optInt returns 0 for a missing or non-numeric key, so 0 also stands for no star given.
	 */
	private static int getStar(JSONObject jAppraise, String valueKey) throws Exception {
		if (jAppraise == null) {
			return 0;
		}
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		if (jAppraiseInfo == null) {
			return 0;
		}
		return jAppraiseInfo.optInt(valueKey);
	}
	
	public static String getHasPic(JSONObject jAppraise) throws Exception {
		if (jAppraise == null) {
			return "";
		}
		return jAppraise.optString("hasPic");
	}
	
	/**
	 * Returns null, not an empty array, when the appraisal, its appraiseInfo or the images key is
	 * missing, so callers must null-check the result.
	 */
	public static JSONArray getImages(JSONObject jAppraise) throws Exception {
		JSONArray filedIds = null;
		if (jAppraise == null) {
			return filedIds;
		}
		JSONObject jAppraiseInfo = getAppraiseInfo(jAppraise);
		if (jAppraiseInfo == null) {
			return filedIds;
		}
		filedIds = jAppraiseInfo.optJSONArray("images");
		return filedIds;
	}
	
}
