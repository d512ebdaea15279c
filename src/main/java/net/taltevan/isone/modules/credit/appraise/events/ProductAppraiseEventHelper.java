/*
 * Drives a product appraisal through two callbacks, each of which reloads it by id from the
 * product appraisal service. After an appraisal is written, its rating class and configured effect
 * type decide whether it is queued for real-time processing at once or scheduled through
 * CreditAppraiseEffectTask. The order's buyer review state is then updated and a
 * productAppraiseAddAfter event is fired. After review, a failure takes back credit already
 * applied to the product and merchant and writes a merchant credit record. A pass queues effect
 * type "2" appraisals and credits the author's shopping integral, and each outcome fires its own
 * event carrying the appraisal id.
 */
package net.taltevan.isone.modules.credit.appraise.events;

import java.util.HashMap;

import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.CreditAppraiseArgumentsUtil;
import net.taltevan.isone.modules.credit.CreditConstants;
import net.taltevan.isone.modules.credit.MerchantCreditUtil;
import net.taltevan.isone.modules.credit.appraise.task.CreditAppraiseEffectTask;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 对商品评价的生命周期进行处理
 */
public class ProductAppraiseEventHelper {

    // 在写入商品评价后 进行处理
    public static void addProductAppraiseAfterEvent(String appraiseId)
            throws Exception {

        JSONObject jAppraise = IsoneCreditEngine.productAppraiseService
                .getAppraise(appraiseId);
        // A missing appraisal stops here, so no effect, order update or event happens.
        if (jAppraise == null) {
            return;
        }

        // The effect is queued or scheduled before the order update and before the add event is
        // fired.
        doEffectByTypeForAddAfter(appraiseId, jAppraise);


        // 更新订单的商品评价状态
        JSONObject orderInfo = jAppraise.optJSONObject("orderInfo");
        if (orderInfo != null) {

            String orderId = orderInfo.optString("orderId");
            String buyerUserId = orderInfo.optString("buyerId");
            // The order is only updated when the appraisal carries both an order id and a buyer
            // id; if either is blank the order is left as is.
            if (!StringUtils.isBlank(orderId)
                    && !StringUtils.isBlank(buyerUserId)) {
                OrderUtil.updateOrderBuyerReviewState(orderId,
                        buyerUserId);
            }
        }


        // The event context holds only the appraisal id, under the key appraiseId.
        HashMap ctx = new HashMap();
        ctx.put("appraiseId", appraiseId);
        AdvancedEventBus.fire("productAppraiseAddAfter", ctx);


    }

    // 在对商品评价审核后进行回调的处理
    public static void certifyProductAppraiseAfterEvent(String appraiseId)
            throws Exception {

        JSONObject jAppraise = IsoneCreditEngine.productAppraiseService
                .getAppraise(appraiseId);
        if (jAppraise == null) {
            return;
        }

        String certifyState = AppraiseUtil.getCertifyState(jAppraise);
        // If the review state is neither the fail constant nor the pass constant, no rollback,
        // queueing, reward or event occurs.
        if (certifyState.equals(CreditConstants.CERTIFY_STATE_NOTPASS)) {
            boolean isEffect = AppraiseUtil.isEffect(jAppraise);
            if (isEffect) {
                rollbackScoreForCertifyAfter(jAppraise);

                // 更新回滚状态
                IsoneCreditEngine.productAppraiseService
                        .updateAppraiseState(jAppraise.optString("id"), false, false);
            }
            // The fail event is fired whether or not a rollback happened.
            HashMap ctx = new HashMap();
            ctx.put("appraiseId", appraiseId);
            AdvancedEventBus.fire("appraiseCertify_NotPass", ctx);
        } else if (certifyState.equals(CreditConstants.CERTIFY_STATE_PASS)) {
            // A passed review first applies effect type "2", then grants the reward, then fires
            // the pass event.
            doEffectByTypeForCertifyAfter(appraiseId, jAppraise);

            // 在总店下 赠送积分
            doGiveIntegral(jAppraise);

            HashMap ctx = new HashMap();
            ctx.put("appraiseId", appraiseId);
            AdvancedEventBus.fire("appraiseCertify_Pass", ctx);
        }

    }

    private static void doGiveIntegral(JSONObject jAppraise) throws Exception {

        //	在总店下 赠送积分
        String givePoint = SysArgumentUtil.getSysArgumentStringValue(
                "head_merchant", "col_sysargument",
                "sendPoints");

        // A blank sendPoints argument under head_merchant means no reward is given.
        if (StringUtils.isBlank(givePoint)) {
            // 未设置赠送积分
            return;
        }

        String userId = AppraiseUtil.getCreateUserId(jAppraise);
        if (StringUtils.isBlank(userId)) {
            return;
        }

        String certifyState = AppraiseUtil.getCertifyState(jAppraise);
        // The state is checked again here, so calling this for an appraisal that has not passed
        // grants nothing.
        if (!certifyState.equals(CreditConstants.CERTIFY_STATE_PASS)) {
            // 审核通过的才赠送
            return;
        }

        // The configured value is a string; PriceUtil.multiply100 turns it into the long amount
        // credited, as a recharge under head_merchant, to the author's shoppingIntegral account.
        long fillAmount = PriceUtil.multiply100(givePoint);

        IsoneModulesEngine.accountService.updateAccount(userId,
                "head_merchant", "shoppingIntegral",
                fillAmount, "评论送积分", userId, "objType_user",
                "transationType_recharge");

    }

    private static void doEffectByTypeForAddAfter(String apprId,
                                                  JSONObject jAppraise) throws Exception {

        // On add, a total of 1 uses the positive-comment setting, -1 the negative one and any
        // other value the moderate one. Effect type "1" queues at once, "3" defers by that class's
        // effect time, and other types are left to the review callback.
        int total = AppraiseUtil.getTotal(jAppraise);

        if (total == 1) {
            String effectType = CreditAppraiseArgumentsUtil
                    .getPositiveCommentEffectType();

            if (effectType.equals("1")) {
                IsoneCreditEngine.productAppraiseService
                        .addOnRealTimeQue(apprId);
            } else if (effectType.equals("3")) {

                long effectTime = CreditAppraiseArgumentsUtil
                        .getPositiveCommentEffectTime();
                add2ListByTime(apprId, effectTime);
            }

        } else if (total == -1) {
            String effectType = CreditAppraiseArgumentsUtil
                    .getNegativeCommentEffectType();
            if (effectType.equals("1")) {
                IsoneCreditEngine.productAppraiseService
                        .addOnRealTimeQue(apprId);
            } else if (effectType.equals("3")) {
                long effectTime = CreditAppraiseArgumentsUtil
                        .getNegativeCommentEffectTime();
                add2ListByTime(apprId, effectTime);
            }
        } else {
            String effectType = CreditAppraiseArgumentsUtil
                    .getModerateCommentEffectType();
            if (effectType.equals("1")) {
                IsoneCreditEngine.productAppraiseService
                        .addOnRealTimeQue(apprId);
            } else if (effectType.equals("3")) {
                long effectTime = CreditAppraiseArgumentsUtil
                        .getModerateCommentEffectTime();
                add2ListByTime(apprId, effectTime);
            }
        }

    }

    private static void doEffectByTypeForCertifyAfter(String apprId,
                                                      JSONObject jAppraise) throws Exception {


        System.out.println("doEffectByTypeForCertifyAfter------\n");

        // After a passed review only effect type "2" queues, so appraisals handled as "1" or "3"
        // on add are not queued a second time here.
        int total = AppraiseUtil.getTotal(jAppraise);
        if (total == 1) {
            String effectType = CreditAppraiseArgumentsUtil
                    .getPositiveCommentEffectType();

            System.out.println("doEffectByTypeForCertifyAfter effectType :" + effectType + "------\n");
            if (effectType.equals("2")) {
                IsoneCreditEngine.productAppraiseService
                        .addOnRealTimeQue(apprId);
            }
        } else if (total == -1) {
            String effectType = CreditAppraiseArgumentsUtil
                    .getNegativeCommentEffectType();
            if (effectType.equals("2")) {
                IsoneCreditEngine.productAppraiseService
                        .addOnRealTimeQue(apprId);
            }
        } else {
            String effectType = CreditAppraiseArgumentsUtil
                    .getModerateCommentEffectType();
            if (effectType.equals("2")) {
                IsoneCreditEngine.productAppraiseService
                        .addOnRealTimeQue(apprId);
            }
        }

    }

    private static void add2ListByTime(String apprId, long effectTime)
            throws Exception {
        // An effect time of exactly 0 queues immediately; any other value, including a negative
        // one, goes to the timed task queue.
        if (effectTime == 0) {
            // 实时生效
            IsoneCreditEngine.productAppraiseService.addOnRealTimeQue(apprId);
        } else {
            // 在定时任务中处理
            CreditAppraiseEffectTask.addTaskQueue(apprId, effectTime);

        }

    }

    private static void rollbackScoreForCertifyAfter(JSONObject jAppraise)
            throws Exception {

        String productId = AppraiseUtil.getAppraiseObjId(jAppraise);
        // Both the product id and the merchant id are required; if either is blank, neither credit
        // is rolled back.
        if (StringUtils.isBlank(productId)) {
            return;
        }

        String merchantId = AppraiseUtil.getMerchantId(jAppraise);
        if (StringUtils.isBlank(merchantId)) {
            return;
        }

        int totalStar = AppraiseUtil.getTotalStar(jAppraise);
        int total = AppraiseUtil.getTotal(jAppraise);

        // 更新商品总星级
        int rollbackDescScore = -totalStar;
        // Example: a positive appraisal with total 1 and total star 5 sends totalScore -1 and
        // totalDescScore -5 to the product, and totalScore -1 to the merchant.
        int rollbackScore = -total;

        // 回滚商品信誉
        JSONObject jUpdateValue = new JSONObject();
        jUpdateValue.put("isRollback", true);
        jUpdateValue.put("totalScore", rollbackScore);
        jUpdateValue.put("totalDescScore", rollbackDescScore);

        IsoneCreditEngine.productCreditService.updateCredit(productId,
                jUpdateValue);

        // 回滚店铺信誉
        jUpdateValue = new JSONObject();
        jUpdateValue.put("isRollback", true);
        jUpdateValue.put("totalScore", rollbackScore);

        // The merchant credit is read before the update so the record can hold the before value;
        // the after value is read once the update has succeeded.
        JSONObject jOldMerchantCredit = MerchantCreditUtil.getCredit(merchantId);

        boolean updateMerchantCreditOk = IsoneCreditEngine.merchantCreditService
                .updateCredit(merchantId, jUpdateValue);

        // 增加信誉度记录
        if (updateMerchantCreditOk) {
            JSONObject jCreditRecord = new JSONObject();
            jCreditRecord.put("merchantId", merchantId);
            jCreditRecord.put("appraiseId", jAppraise.optString("id"));

            jCreditRecord.put("type", "U2M");
            // The record stores the appraisal's own total, not the negated rollback value; for
            // example, it stores 1 for a rolled-back positive appraisal.
            jCreditRecord.put("totalScore", total);
            jCreditRecord.put("description", getRecordReason(total));

            // 插入信誉度属性变动记录
            JSONObject jNewMerchantCredit = MerchantCreditUtil
                    .getCredit(merchantId);

            jCreditRecord.put("beforeValue",
                    jOldMerchantCredit.optLong("totalScore"));

            jCreditRecord.put("afterValue",
                    jNewMerchantCredit.optLong("totalScore"));

            IsoneCreditEngine.creditRecordService.addCreditRecord(
                    "U2M", merchantId,
                    jCreditRecord);
        }

    }

    private static String getRecordReason(int totalScore) throws Exception {

        // Any total other than 1 or -1 falls through to the moderate reason text.
        if (totalScore == 1) {
            return "好评审核不通过回滚扣1分";
        } else if (totalScore == -1) {
            return "差评审核不通过回滚扣1分";
        }
        return "中评审核不通过";
    }

}
