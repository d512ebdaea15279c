/*
 * Computes the bonus points an order's high-point rules grant and writes them into each paid
 * item's priceInfo. For each item with payRecs, it finds the matching "php" rule result and
 * resolves the multiplier, from the live rule or from a versioned snapshot. It then turns the
 * item's qualifying cash payments into points and sets per-unit and total values. The order JSON
 * is changed in place, and the sum over all items is returned.
 */
package net.taltevan.isone.tasks.order;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.rule.bean.HighPointRule;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

abstract public class AbstractGiveIntegralTask {

    public static long getTotalIntegralGivePriceByOrderItems(JSONObject jOrder) throws Exception {

        JSONArray ruleResults = jOrder.optJSONArray("ruleResults");
        // With no rule results, no item is read or changed and the total is 0.
        if (ruleResults == null || ruleResults.length() == 0) {
            return 0;
        }

        JSONArray items = OrderUtil.getItems(jOrder);

        // 所有订单商品的赠送积分合计
        long total = 0;

        int itemCnt = items.length();
        for ( int i = 0; i < itemCnt; ++i) {
            JSONObject jItem = items.optJSONObject(i);
            String itemId = jItem.optString("itemId");

            JSONObject payRecs = jItem.optJSONObject("payRecs");
            // 如果该订单商品没有付款就没有积分的返还
            if ( payRecs == null ){
                continue;
            }

            String ruleId = "";
            String ruleVid = "";
            // Only the first "php" result counts, and its itemIds string must equal this item's id
            // exactly.
            for (int k = 0; k < ruleResults.length(); k++) {
                JSONObject jRule = ruleResults.optJSONObject(k);
                if (jRule.optString("ruleType").equals("php") && jRule.optString("itemIds").equals(itemId)) {
                    ruleId = jRule.optString("ruleId");
                    ruleVid = jRule.optString("ruleVid");
                    break;
                }
            }
            if ( ! StringUtils.isBlank(ruleId)) {
                // 取规则的积分倍数信息
                BigDecimal highTimes = null;
                // 没有规则版本时直接使用规则id取规则
                if ( StringUtils.isBlank(ruleVid) ){
                    HighPointRule rule = (HighPointRule) IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId);
                    highTimes = rule.getHighTimes();
                }else {
                    // 有规则版本时使用规则版本取规则
                    String vid = ruleId + "_" + ruleVid;
                    JSONObject jVersionRule = IsoneBusinessRuleEngineEx.planLogService.getVersionObject(vid);
                    if ( jVersionRule != null ){
                        if ( !jVersionRule.optString("highTimes").equals("") ){
                            highTimes = new BigDecimal(jVersionRule.optString("highTimes"));
                        }
                    }
                }

                // Items without a positive multiplier get no price fields and add nothing to the
                // total.
                if ( highTimes == null || highTimes.compareTo(BigDecimal.ZERO) <= 0 ){
                    continue;
                }

                JSONObject jItemPriceInfo = jItem.optJSONObject("priceInfo");

                BigDecimal totalCashPay = new BigDecimal(0);
                Map pricesMap = payRecs.getObjectMap();
                Iterator it = pricesMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String payId = (String) entry.getKey();
                    Object value = entry.getValue();

                    // Payments by excluded methods add nothing. Every other value is summed
                    // through its string form, so stored numbers keep their decimal text.
                    if (isNotGiveIntegralPay(payId)) {
                        continue;
                    }
                    totalCashPay = totalCashPay.add(new BigDecimal(String.valueOf(value)));
                }

                // 乘100分才是基本积分单位
                long totalGiveProductIntegral = totalCashPay.multiply(new BigDecimal(100)).multiply(highTimes).longValue();
                // 按购买数量平均得到单件商品的赠送积分
                long giveProductIntegral = new BigDecimal(totalGiveProductIntegral).divide(new BigDecimal(jItem.optLong("amount")), 0, BigDecimal.ROUND_HALF_DOWN).longValue();

                OrderPriceUtil.setPriceLongValue(jItemPriceInfo, OrderItemPriceKey.giveProductIntegral, giveProductIntegral);
                OrderPriceUtil.setPriceLongValue(jItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, totalGiveProductIntegral);

                total += totalGiveProductIntegral;
            }

        }

        return total;
    }


    /**
     * 执行不能积分返还的付款方式不参与积分返还的计算
     *
     * @param payId
     * @return
     * @throws Exception
     */
    private static boolean isNotGiveIntegralPay(String payId) throws Exception {
        // 不参与积分返还的付款方式
        String notGiveIntegralPayIds = "payi_2,payi_4,payi_9,payi_11,payi_106,payi_136";

        // The ids are matched exactly and case-sensitively against payId.
        String[] ids = notGiveIntegralPayIds.split("[,]");

        for (int i = 0; i < ids.length; i++) {

            if (ids[i].equals(payId)) {
                return true;
            }
        }

        return false;

    }
}
