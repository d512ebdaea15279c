/*
 * Maintains the "replies" array held inside a parent JSON object such as a message or appraisal.
 * Replies are matched by their "id" field for removal and for review, and review fields use the
 * same keys as MessageUtil. getReplies returns the stored array itself when present, so callers
 * editing its elements change the parent directly.
 */
package net.taltevan.isone.modules.message.tools;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyMessageUtil {
	// 添加回复
	public static void addReply(JSONObject jAppraise, JSONObject jReply)
			throws Exception {
		// When the parent has no replies yet, getReplies returns a new array, and the following
		// put attaches it; without that put the reply would be lost.
		JSONArray replies = getReplies(jAppraise);
		replies.put(jReply);
		jAppraise.put("replies", replies);
	}

	// 移除回复
	public static void removeReply(JSONObject jAppraise, String replyId)
			throws Exception {
		if (jAppraise == null) {
			return;
		}
		// 获取回复
		JSONArray replies = jAppraise.optJSONArray("replies");
		if (replies == null) {
			return;
		}
		// Every reply whose id equals replyId is dropped, duplicates included; the rest keep their
		// order in a new array that replaces the old one.
		JSONArray jNewReplies = new JSONArray();
		for (int k = 0; k < replies.length(); k++) {
			JSONObject jReply = replies.optJSONObject(k);
			String rId = jReply.optString("id");
			if (rId.equals(replyId)) {
				continue;
			}
			jNewReplies.put(jReply);
		}
		jAppraise.put("replies", jNewReplies);
	}

	// 获取回复
	public static JSONArray getReplies(JSONObject jAppraise) throws Exception {
		if (jAppraise != null) {
			JSONArray replies = jAppraise.optJSONArray("replies");
			if (replies != null) {
				return replies;
			}
		}
		return new JSONArray();
	}

	// 设置审核状态
	public static void setCertifyState(JSONObject jAppraise, String userId,
			String replyId, String toCertifyState, String reason)
			throws Exception {
		// A null parent, a blank target state or a missing replies array makes this a no-op.
		if (jAppraise == null || StringUtils.isBlank(toCertifyState)) {
			return;
		}
		JSONArray replies = jAppraise.optJSONArray("replies");
		if (replies == null) {
			return;
		}
		for (int k = 0; k < replies.length(); k++) {
			JSONObject jReply = replies.optJSONObject(k);
			String rId = jReply.optString("id");
			if (rId.equals(replyId)) {
				jReply.put("certifyState", toCertifyState);
				jReply.put("certifyReason", reason);
				jReply.put("certifyUserId", userId);
				jReply.put("certifyTime",
						String.valueOf(System.currentTimeMillis()));
				// Only the first reply with a matching id is updated.
				break;
			}
		}
	}

	public static String getCertifyState(JSONObject jReply) throws Exception {
		if (jReply == null) {
			return "0";
		}
		String certifyState = jReply.optString("certifyState");
		// A missing or blank state is reported as "0", the not-reviewed state.
		if (StringUtils.isBlank(certifyState)) {
			return "0";
		}
		return certifyState;
	}

	// 获取审核信息
	public static JSONObject getCertifyInfo(JSONObject jReply, boolean beFormat)
			throws Exception {
		JSONObject certifyInfo = new JSONObject();
		if (jReply == null) {
			certifyInfo.put("certifyState", "0");
			certifyInfo.put("certifyStateName", "未审核");
			return certifyInfo;
		}
		// Unlike MessageUtil, the state goes through getCertifyState, so a blank state becomes
		// "0", and its label comes from AppraiseUtil.
		String certifyState = getCertifyState(jReply);
		String certifyReason = jReply.optString("certifyReason");
		String certifyUserId = jReply.optString("certifyUserId");
		String certifyTime = jReply.optString("certifyTime");
		certifyInfo.put("certifyState", certifyState);
		certifyInfo.put("certifyStateName",
				AppraiseUtil.getCertifyStateName(certifyState));
		certifyInfo.put("certifyReason", certifyReason);
		certifyInfo.put("certifyUserId", certifyUserId);
		certifyInfo.put("certifyTime", certifyTime);
		// As in MessageUtil, a missing reviewer shows as "-" and the time is parsed as
		// milliseconds.
		if (beFormat) {
			if (StringUtils.isNotBlank(certifyUserId)) {
				String certifyUserName = "-";
				JSONObject jCreateUser = IsoneModulesEngine.memberService
						.getUser(certifyUserId, false);
				if (jCreateUser != null) {
					certifyUserName = UserUtil.getRealName(jCreateUser);
				}
				certifyInfo.put("certifyUserName", certifyUserName);
			}
			if (StringUtils.isNotBlank(certifyTime)) {
				certifyInfo.put("certifyTimeFormat",
						DateUtil.getLongDate(Long.parseLong(certifyTime)));
			}
		}
		return certifyInfo;
	}
}
