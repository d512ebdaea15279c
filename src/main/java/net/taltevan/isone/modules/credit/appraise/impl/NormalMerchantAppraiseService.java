/*
 * Records a buyer's star rating of the merchant on one order and answers with a JSON result whose
 * "state" is "0" on success, "1" to "7" for each rejection reason, or "error". addAppraise runs
 * the checks in order: star content, order lookup, seller and buyer match, duplicate id, then
 * merchant and user existence. It builds the appraisal from order data and the submitted stars,
 * saves it, appends it to the "u2m_all" list and the seller's list, and queues it for indexing and
 * real-time handling. The appraisal id is derived only from order id and seller id, so lookups and
 * the duplicate check share one key.
 */
package net.taltevan.isone.modules.credit.appraise.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.appraise.IMerchantAppraiseService;
import net.taltevan.isone.modules.order.OrderUtil;

import org.json.JSONObject;

/**
 * 对商家的评价
 *
 */
public class NormalMerchantAppraiseService extends AbstractAppraiseService implements IMerchantAppraiseService {


    @Override
    public JSONObject addAppraise(String orderId, String userId, String merchantId, JSONObject jTempAppraiseInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            if (!checkAppraiseContent(jTempAppraiseInfo)) {
                jResult.put("state", "1");
                jResult.put("msg", "评价的信息不合法，操作终止");
                return jResult; // 评价的信息不合法，返回
            }
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder == null) {
                jResult.put("state", "2");
                jResult.put("msg", "订单不存在，操作终止");
                return jResult; // 订单不存在，返回
            }
            String sellerId = OrderUtil.getSellerId(jOrder);
            // A null merchantId skips this check, so the seller is then taken from the order
            // alone; the same holds for a null userId below.
            if (merchantId != null && !sellerId.equals(merchantId)) {
                jResult.put("state", "3");
                jResult.put("msg", "商家验证不一致，操作终止");
                return jResult;  // 商家验证不一致
            }
            String buyerId = OrderUtil.getBuyerId(jOrder);
            if (userId != null && !buyerId.equals(userId)) {
                jResult.put("state", "4");
                jResult.put("msg", "当前评论人不是订单的买家，无权评论");
                return jResult;  // 用户验证不一致
            }
            // For order "A1" and seller "S9" the id is "appr_u2m_A1_S9", which limits each order
            // and seller pair to one appraisal; finding an existing record yields state "5".
            String apprId = getAppraiseId(orderId, sellerId);
            JSONObject jAppraise = getAppraise(apprId);
            if (jAppraise != null) {
                jResult.put("state", "5");
                jResult.put("msg", "该订单已经评价过，不能重复评论");
                return jResult; // 已经评价过，返回
            }

            JSONObject jSeller = IsoneModulesEngine.merchantService.getMerchant(sellerId);
            if (jSeller == null) {
                jResult.put("state", "6");
                jResult.put("msg", "商家不存在，操作终止");
                return jResult; // 商家不存在，返回
            }
            JSONObject jBuyer = IsoneModulesEngine.userService.getUser(buyerId);
            if (jBuyer == null) {
                jResult.put("state", "7");
                jResult.put("msg", "会员不存在，操作终止");
                return jResult; // 会员不存在，返回
            }
            long curTime = System.currentTimeMillis();
            long createTime = jTempAppraiseInfo.optLong("createTime");
            // optLong gives 0 when createTime is absent, so the current time is kept; a future
            // time is also ignored, and only an earlier positive time replaces it.
            if (createTime > 0 && createTime < curTime) { // 传入了更早的创建时间时沿用该时间
                curTime = createTime;
            }
            jAppraise = new JSONObject();
            jAppraise.put("id", apprId);
            AppraiseUtil.setAppraiseType(jAppraise, "U2M");
            jAppraise.put("merchantId", sellerId);
            jAppraise.put("createUserId", buyerId);
            jAppraise.put("createTime", String.valueOf(curTime));
            jAppraise.put("isEffect", true);
            jAppraise.put("process", false);
            jAppraise.put("appraiseObjId", sellerId);
            setOrderInfo(jAppraise, jOrder, null);
            // Runs after the flags set above, so the isEffect value written inside setAppraiseInfo
            // is the one that gets saved.
            setAppraiseInfo(jAppraise, jTempAppraiseInfo);
            pigeon.getFlexObjectFactory().saveContent(apprId, jAppraise.toString());
            addAppraise2List("u2m_all", jAppraise);
            addAppraise2List(sellerId, jAppraise);

            addIndexingQue(apprId);
            addOnRealTimeQue(apprId);

            jResult.put("state", "0");
            jResult.put("id", apprId);
        } catch (Exception e) {
            // Any exception, including one from the services or a missing order field, is turned
            // into state "error" with its message rather than thrown to the caller.
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", "系统异常：" + e.getMessage());
        }
        return jResult;
    }

    /**
     * A null input fails. Otherwise the input fails only when all five checked stars are invalid,
     * so one valid star is enough to pass. logisticsSpeedStar is not checked.
     */
    private boolean checkAppraiseContent(JSONObject jTempAppraiseInfo) throws Exception {
        if (jTempAppraiseInfo == null) {
            return false;
        }
        String desc = jTempAppraiseInfo.optString("descStar");
        String serv = jTempAppraiseInfo.optString("servStar");
        String rate = jTempAppraiseInfo.optString("rateStar");
        String quality = jTempAppraiseInfo.optString("qualityStar");
        String afterService = jTempAppraiseInfo.optString("afterServiceStar");

        if (!AppraiseUtil.validateStar(desc)
                && !AppraiseUtil.validateStar(serv)
                && !AppraiseUtil.validateStar(rate)
                && !AppraiseUtil.validateStar(quality)
                && !AppraiseUtil.validateStar(afterService)) {
            return false;
        }
        return true;
    }

    /**
     * Stars are copied as strings, and optString turns a missing key into an empty string. The
     * appraisal is fixed as not modifiable, anonymous and not scored.
     */
    private void setAppraiseInfo(JSONObject jAppraise, JSONObject jTempAppraiseInfo) throws Exception {

        JSONObject ju2m = new JSONObject();
        String desc = jTempAppraiseInfo.optString("descStar");
        String serv = jTempAppraiseInfo.optString("servStar");
        String rate = jTempAppraiseInfo.optString("rateStar");
        String quality = jTempAppraiseInfo.optString("qualityStar");
        String afterService = jTempAppraiseInfo.optString("afterServiceStar");
        String logisticsSpeed = jTempAppraiseInfo.optString("logisticsSpeedStar");

        ju2m.put("descStar", desc);
        ju2m.put("servStar", serv);
        ju2m.put("rateStar", rate);
        ju2m.put("qualityStar", quality);
        ju2m.put("afterServiceStar", afterService);
        ju2m.put("logisticsSpeedStar", logisticsSpeed);

        jAppraise.put("isCanModify", false);
        jAppraise.put("isAnonymity", true);
        jAppraise.put("isEffect", false);
        jAppraise.put("isScore", false);

        AppraiseUtil.setAppraiseInfo(jAppraise, ju2m);
    }

    @Override
    public JSONObject getAppraise(String orderId, String sellerId) throws Exception {
        String id = getAppraiseId(orderId, sellerId);
        return getAppraise(id);
    }

    /**
     * Public so that addAppraise and getAppraise(orderId, sellerId) build the same key from the
     * same two values.
     */
    public String getAppraiseId(String orderId, String sellerId) throws Exception {
        return "appr_u2m_" + orderId + "_" + sellerId;
    }

    @Override
    public String getListName(String merchantId) throws Exception {
        // For merchant "M1" this gives "M1_appraise2merchantList".
        return merchantId + "_appraise2merchantList";
    }
}
