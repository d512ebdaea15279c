/*
 * Reads and edits the replies array stored under "replies" inside an appraisal JSON object, along
 * with the certify fields kept on each reply. The methods change only the passed-in objects in
 * memory; nothing here saves them. addReply appends to the array that getReplies supplies.
 * getCertifyInfo builds on getCertifyState to turn a reply's certify fields into a display object.
 */
package net.taltevan.isone.modules.credit.appraise;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyAppraiseUtil {

    /**
     * getReplies returns either the stored array or a fresh one, so the put afterwards is what
     * attaches a new array when the appraisal had none. jAppraise must be non-null here or the put
     * fails.
     */
    public static void addReply(JSONObject jAppraise, JSONObject jReply) throws Exception {
        JSONArray replies = getReplies(jAppraise);
        replies.put(jReply);
        jAppraise.put("replies", replies);
    }

    public static void removeReply(JSONObject jAppraise, String replyId) throws Exception {
        if (jAppraise == null) {
            return;
        }
        JSONArray replies = jAppraise.optJSONArray("replies");
        if (replies == null) {
            return;
        }
        // Rebuilds the array without any reply whose id equals replyId, so duplicate ids are all
        // removed; an unknown replyId leaves the content unchanged.
        JSONArray jNewReplies = new JSONArray();
        for (int k = 0; k < replies.length(); k++) {
            JSONObject jReply = replies.optJSONObject(k);
            String rId = jReply.optString("id");
            if (!rId.equals(replyId)) {
                jNewReplies.put(jReply);
            }
        }
        jAppraise.put("replies", jNewReplies);
    }

    public static JSONArray getReplies(JSONObject jAppraise) throws Exception {
        if (jAppraise != null) {
            JSONArray replies = jAppraise.optJSONArray("replies");
            if (replies != null) {
                return replies;
            }
        }
        return new JSONArray();
    }

    public static void setCertifyState(JSONObject jAppraise, String userId, String replyId, String toCertifyState, String reason) throws Exception {
        // A null appraisal, a blank target state or a missing replies array makes this a no-op.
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
            // Because of the break, only the first reply with a matching id is updated.
            // certifyTime is stored as epoch milliseconds in string form.
            if (rId.equals(replyId)) {
                jReply.put("certifyState", toCertifyState);
                jReply.put("certifyReason", reason);
                jReply.put("certifyUserId", userId);
                jReply.put("certifyTime", String.valueOf(System.currentTimeMillis()));
                break;
            }
        }
    }

    /**
     * A missing reply or a blank certifyState both read as CreditConstants.CERTIFY_STATE_NOT, so
     * callers never get an empty state.
     */
    public static String getCertifyState(JSONObject jReply) throws Exception {
        if (jReply == null) {
            return CreditConstants.CERTIFY_STATE_NOT;
        }
        String certifyState = jReply.optString("certifyState");
        if (StringUtils.isBlank(certifyState)) {
            return CreditConstants.CERTIFY_STATE_NOT;
        }
        return certifyState;
    }

    public static JSONObject getCertifyInfo(JSONObject jReply, boolean beFormat) throws Exception {
        JSONObject certifyInfo = new JSONObject();
        if (jReply == null) {
            certifyInfo.put("certifyState", CreditConstants.CERTIFY_STATE_NOT);
            certifyInfo.put("certifyStateName", "未审核");
            return certifyInfo;
        }
        String certifyState = getCertifyState(jReply);
        String certifyReason = jReply.optString("certifyReason");
        String certifyUserId = jReply.optString("certifyUserId");
        String certifyTime = jReply.optString("certifyTime");
        certifyInfo.put("certifyState", certifyState);
        certifyInfo.put("certifyStateName", AppraiseUtil.getCertifyStateName(certifyState));
        certifyInfo.put("certifyReason", certifyReason);
        certifyInfo.put("certifyUserId", certifyUserId);
        certifyInfo.put("certifyTime", certifyTime);
        // beFormat adds display fields. certifyUserName is the member's real name, or "-" when the
        // user lookup returns null, and is omitted when no certify user is set. certifyTimeFormat
        // parses the millisecond string written by setCertifyState.
        if (beFormat) {
            if (StringUtils.isNotBlank(certifyUserId)) {
                String certifyUserName = "-";
                JSONObject jCreateUser = IsoneModulesEngine.memberService.getUser(certifyUserId, false);
                if (jCreateUser != null) {
                    certifyUserName = UserUtil.getRealName(jCreateUser);
                }
                certifyInfo.put("certifyUserName", certifyUserName);
            }
            if (StringUtils.isNotBlank(certifyTime)) {
                certifyInfo.put("certifyTimeFormat", DateUtil.getLongDate(Long.parseLong(certifyTime)));
            }
        }
        return certifyInfo;
    }

    /**
     * optBoolean also accepts the string "true", which is the form AddAppraiseUtil stores for
     * isAnonymity; a missing key or a null appraisal yields false.
     */
    public static boolean isAnonymity(JSONObject jAppraise) throws Exception {
        if (jAppraise == null) {
            return false;
        }
        return jAppraise.optBoolean("isAnonymity");
    }

}
