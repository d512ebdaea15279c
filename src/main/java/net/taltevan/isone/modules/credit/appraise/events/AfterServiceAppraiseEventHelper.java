/*
 * Handles the review result of an after-service appraisal, loaded by id from the after-service
 * appraisal service. If the review fails and the appraisal had already taken effect, its star
 * total is subtracted from the merchant's after-service score, and then the appraisal's state is
 * updated. If the review passes, the appraisal is queued for real-time processing when the effect
 * type configured for its rating class is "2". Missing appraisals and any other review state are
 * ignored.
 */
package net.taltevan.isone.modules.credit.appraise.events;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditAppraiseArgumentsUtil;
import net.taltevan.isone.modules.credit.CreditConstants;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AfterServiceAppraiseEventHelper {

    // 在写入售后评价后 进行处理
    public static void addAfterServiceAppraiseAfterEvent(String appraiseId) throws Exception {

    }

    // 在对售后评价审核后进行回调的处理
    public static void certifyAfterServiceAppraiseAfterEvent(String appraiseId)
            throws Exception {

        JSONObject jAppraise = IsoneCreditEngine.afterServiceAppraiseService
                .getAppraise(appraiseId);
        // An id with no stored appraisal ends the callback with no change.
        if (jAppraise == null) {
            return;
        }

        String certifyState = AppraiseUtil.getCertifyState(jAppraise);

        if (certifyState.equals(CreditConstants.CERTIFY_STATE_NOTPASS)) {
            boolean isEffect = AppraiseUtil.isEffect(jAppraise);
            // Only an appraisal that already took effect has a score to take back, so one that has
            // not is left alone.
            if (isEffect) {
                rollbackScoreForCertifyAfter(jAppraise);

                // 更新回滚状态
                IsoneCreditEngine.afterServiceAppraiseService
                        .updateAppraiseState(jAppraise.optString("id"), false, false);
            }
        } else if (certifyState.equals(CreditConstants.CERTIFY_STATE_PASS)) {
            doEffectByTypeForCertifyAfter(appraiseId, jAppraise);
        }

    }

    private static void doEffectByTypeForCertifyAfter(String apprId,
                                                      JSONObject jAppraise) throws Exception {

        // The total picks the configured setting: 1 uses the positive-comment effect type, -1 the
        // negative one, and any other value the moderate one. In every branch only "2" queues
        // here.
        int total = AppraiseUtil.getTotal(jAppraise);
        if (total == 1) {
            String effectType = CreditAppraiseArgumentsUtil
                    .getPositiveCommentEffectType();

            if (effectType.equals("2")) {
                IsoneCreditEngine.afterServiceAppraiseService
                        .addOnRealTimeQue(apprId);
            }
        } else if (total == -1) {
            String effectType = CreditAppraiseArgumentsUtil
                    .getNegativeCommentEffectType();
            if (effectType.equals("2")) {
                IsoneCreditEngine.afterServiceAppraiseService
                        .addOnRealTimeQue(apprId);
            }
        } else {
            String effectType = CreditAppraiseArgumentsUtil
                    .getModerateCommentEffectType();
            if (effectType.equals("2")) {
                IsoneCreditEngine.afterServiceAppraiseService
                        .addOnRealTimeQue(apprId);
            }
        }

    }

    private static void rollbackScoreForCertifyAfter(JSONObject jAppraise)
            throws Exception {

        String productId = AppraiseUtil.getAppraiseObjId(jAppraise);
        // Without an appraised object id or a merchant id, the rollback is skipped and no update
        // is sent.
        if (StringUtils.isBlank(productId)) {
            return;
        }

        String merchantId = AppraiseUtil.getMerchantId(jAppraise);
        if (StringUtils.isBlank(merchantId)) {
            return;
        }

        int totalStar = AppraiseUtil.getTotalStar(jAppraise);


        // 回滚店铺的售后评分
        int rollbackScore = -totalStar;

        JSONObject jUpdateValue = new JSONObject();
        jUpdateValue.put("isRollback", true);
        jUpdateValue.put("afterServiceScore", rollbackScore);

        IsoneCreditEngine.merchantCreditService.updateCredit(
                merchantId, jUpdateValue);

    }


}
