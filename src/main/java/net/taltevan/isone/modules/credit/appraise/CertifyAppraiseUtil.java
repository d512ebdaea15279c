/*
 * Routes certify-state updates for an appraisal, or for one reply on it, to the service that owns
 * that appraisal type. Both methods load the appraisal through productAppraiseService and read its
 * type with AppraiseUtil.getAppraiseType. They delegate U2P to productAppraiseService and U2P_AS
 * to afterServiceAppraiseService.
 */
package net.taltevan.isone.modules.credit.appraise;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;

import org.json.JSONObject;

public class CertifyAppraiseUtil {
    public static JSONObject updateAppraiseCertifyState(String apprId, String userId, String toCertifySate, String reason) throws Exception {
        JSONObject jAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(apprId);
        String apprType = AppraiseUtil.getAppraiseType(jAppraise);
        // U2M and M2U have empty branches, so they fall through to the state 111 result like any
        // other type, and nothing is updated.
        if (apprType.equals("U2M")) {
        } else if (apprType.equals("U2P")) {
            return IsoneCreditEngine.productAppraiseService.updateAppraiseCertifyState(apprId, userId, toCertifySate, reason);
        } else if (apprType.equals("U2P_AS")) {
            return IsoneCreditEngine.afterServiceAppraiseService.updateAppraiseCertifyState(apprId, userId, toCertifySate, reason);
        } else if (apprType.equals("M2U")) {
        }
        // The fallback uses the same state and msg fields that callers read from service results.
        JSONObject jResult = new JSONObject();
        jResult.put("state", "111");
        jResult.put("msg", "未知的评价类型");
        return jResult;
    }

    public static JSONObject updateAppraiseReplyCertifyState(String apprId, String userId, String replyId, String toCertifySate, String reason) throws Exception {
        JSONObject jAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(apprId);
        String apprType = AppraiseUtil.getAppraiseType(jAppraise);
        // Same dispatch as updateAppraiseCertifyState, with replyId passed through to the chosen
        // service.
        if (apprType.equals("U2M")) {
        } else if (apprType.equals("U2P")) {
            return IsoneCreditEngine.productAppraiseService.updateAppraiseReplyCertifyState(apprId, userId, replyId, toCertifySate, reason);
        } else if (apprType.equals("U2P_AS")) {
            return IsoneCreditEngine.afterServiceAppraiseService.updateAppraiseReplyCertifyState(apprId, userId, replyId, toCertifySate, reason);
        } else if (apprType.equals("M2U")) {
        }
        JSONObject jResult = new JSONObject();
        jResult.put("state", "111");
        jResult.put("msg", "未知的评价类型");
        return jResult;
    }

}
