/*
 * Builds the refund lines for a cash refund that goes back through the order's original payment
 * methods, and stores them in the event context under "jRefunds". onEvent reads the order and two
 * amount strings from the context. It splits the order's payment records into card and non-card
 * entries through getAllPayRecs and orders the card entries with sortCards. It then covers the
 * refund first with whole card amounts and spreads what is left over the non-card payments in
 * proportion to their size. Nothing is written unless refundInfo is "oldPay" and at least one line
 * was produced.
 */
package net.taltevan.isone.modules.order.afterservice.event;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 现金退款 事件 正常金额退还
 */
public class NormalCalcRefundInfoEvent implements EventHandler {
    private String eventName;
    /**
     * Only the exact string "true" lets onEvent act; any other value, including null, makes it
     * return without changes.
     */
    private String condition;

    /**
     * Always returns 1, whether it stops early on a missing order, a blank amount or an unmet
     * condition, or finishes; the only output is the "jRefunds" entry placed in ctx.
     */
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        JSONObject jOrder = (JSONObject) ctx.get("order_object");
        if (jOrder == null) {
            return 1;
        }
        String strTotalProductRefundPrice = (String) ctx.get("totalProductRefundPrice");
        if (StringUtils.isBlank(strTotalProductRefundPrice)) {
            return 1;
        }
        String strTotalOrderPayPrice = (String) ctx.get("totalOrderPayPrice");
        if (StringUtils.isBlank(strTotalOrderPayPrice)) {
            return 1;
        }
        if (!"true".equals(condition)) {
            return 1;
        }
        //单位为分的产品退款总额
        long totalProductRefundPrice = Long.parseLong(strTotalProductRefundPrice);
        // Kept as BigDecimal because card amounts are subtracted from it and it becomes the
        // divisor of the proportional split below, so it is treated as being in the same minor
        // units as the refund total.
        BigDecimal totalOrderPayPrice = new BigDecimal(strTotalOrderPayPrice);
        String refundInfo = (String) ctx.get("refundInfo");
        JSONArray jRefunds = new JSONArray();
        //原支付方式
        if (refundInfo != null && refundInfo.equals("oldPay")) {
            JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
            List<JSONObject> jCardPayRecs = getAllPayRecs(jPayRecs, true);
            // Largest cards come first, so the greedy loop below refunds whole cards starting from
            // the biggest.
            sortCards(jCardPayRecs);
            for (JSONObject jPayRec : jCardPayRecs) {
                long payMoneyAmount = jPayRec.optLong("payMoneyAmount");
                // A card is refunded only in full and only while the remaining refund still covers
                // it; for example, a refund of 5000 with cards of 4000 and 3000 refunds the 4000
                // card, leaves 1000 and skips the 3000 card.
                if (totalProductRefundPrice >= payMoneyAmount) {
                    JSONObject jRefundDetail = new JSONObject();
                    jRefundDetail.put("refundWayId", jPayRec.optString("payInterfaceId"));
                    jRefundDetail.put("refundInterfaceId", jPayRec.optString("payInterfaceId"));
                    jRefundDetail.put("refundWay", jPayRec.optString("paymentName"));
                    jRefundDetail.put("cardId", jPayRec.optString("cardIds"));
                    jRefundDetail.put("bankAccount", jPayRec.optString("bankAccount"));
                    if (StringUtils.isBlank(jRefundDetail.optString("bankAccount")) && StringUtils.isNotBlank(jPayRec.optString("tranSerialNo"))) {
                        jRefundDetail.put("bankAccount", jPayRec.optString("tranSerialNo"));
                    }
                    if (StringUtils.isBlank(jRefundDetail.optString("bankAccount")) && StringUtils.isNotBlank(jPayRec.optString("cardNumber"))) {
                        jRefundDetail.put("bankAccount", jPayRec.optString("cardNumber"));
                    }
                    // Card amounts are in minor units here, so divide100 turns them back into the
                    // money value of the refund line.
                    jRefundDetail.put("money", PriceUtil.divide100(payMoneyAmount));
                    if (!jPayRec.optString("cardId").equals("")) {
                        jRefundDetail.put("cardId", jPayRec.optString("cardId"));
                    }
                    jRefunds.put(jRefundDetail);
                    totalProductRefundPrice -= payMoneyAmount;//总金额抵扣
                }
                // Every card's amount leaves the pay total, refunded or not, so the later ratio
                // compares the leftover refund only with what non-card methods paid; in the
                // example above a total of 20000 drops to 13000.
                totalOrderPayPrice = totalOrderPayPrice.add(new BigDecimal(payMoneyAmount).negate());//减去卡支付金额
            }
            BigDecimal totalAveragePrice = BigDecimal.ZERO;//总平均价格
            BigDecimal totalAveragePriceCount = BigDecimal.ZERO;//平均价格汇总
            BigDecimal btotalProductRefundPrice = new BigDecimal(totalProductRefundPrice);
            BigDecimal average = BigDecimal.ZERO;//平均数
            List<JSONObject> jOtherPayRecs = getAllPayRecs(jPayRecs, false);
            int count = jOtherPayRecs.size();
            for (int i = 0; i < jOtherPayRecs.size(); i++) {
                JSONObject jPayRec = jOtherPayRecs.get(i);
                JSONObject jRefundDetail = new JSONObject();
                jRefundDetail.put("realPayRecId", jPayRec.optString("realPayRecId"));
                jRefundDetail.put("payRecId", jPayRec.optString("payRecId"));
                jRefundDetail.put("paymentId", jPayRec.optString("paymentId"));
                jRefundDetail.put("refundInterfaceId", jPayRec.optString("payInterfaceId"));
                jRefundDetail.put("refundWayId", jPayRec.optString("payInterfaceId"));
                jRefundDetail.put("refundWay", jPayRec.optString("paymentName"));
                BigDecimal payMoneyAmount = new BigDecimal(jPayRec.optString("payMoneyAmount"));
                // The last non-card record takes whatever the earlier rounded shares did not, so
                // the lines add up exactly to the leftover refund; continuing the example with
                // records of 8000 and 5000, the ratio is 1000/13000 = 0.0769, so the first gets
                // 615 and the last 385.
                if (i == count - 1) {
                    totalAveragePrice = btotalProductRefundPrice.subtract(totalAveragePriceCount).setScale(0, BigDecimal.ROUND_HALF_EVEN);
                } else {
                    // The ratio keeps four decimals with half-even rounding; divide throws
                    // ArithmeticException if the remaining pay total is zero and a record other
                    // than the last exists.
                    average = btotalProductRefundPrice.divide(totalOrderPayPrice, 4, BigDecimal.ROUND_HALF_EVEN);
                    totalAveragePrice = payMoneyAmount.multiply(average).setScale(0, BigDecimal.ROUND_HALF_EVEN);
                }
                totalAveragePriceCount = totalAveragePriceCount.add(totalAveragePrice);
                long lpayMoneyAmount = totalAveragePrice.longValue();
                jRefundDetail.put("money", PriceUtil.divide100(lpayMoneyAmount));
                jRefunds.put(jRefundDetail);
            }
        }
        // When no lines were produced, any "jRefunds" value already in ctx is left as it is.
        if (jRefunds != null && jRefunds.length() > 0) {
            ctx.put("jRefunds", jRefunds);
        }
        return 1;
    }

    /**
     * 分解支付记录，按是否卡支付筛选，卡支付按卡拆分
     */
    private List<JSONObject> getAllPayRecs(JSONArray jPayRecs, boolean isGetCardPay) throws Exception {
        // Returns either only card entries (payInterfaceId "payi_2") or only the others, depending
        // on isGetCardPay. A card payment becomes one entry per comma-separated card id, using
        // that card's own amount times 100 rather than the record's pay amount. Cards that are not
        // found, or whose amount string equals remainAmount, are dropped. Non-card records are
        // copied one to one with their ids, and tranSerialNo is stored as cardNo.
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < jPayRecs.length(); i++) {
            JSONObject jPayRec = jPayRecs.optJSONObject(i);
            String payInterfaceId = jPayRec.optString("payInterfaceId");
            boolean isCardPay = payInterfaceId.equals("payi_2");//卡
            if ((isGetCardPay && !isCardPay) || (!isGetCardPay && isCardPay)) {
                continue;
            }
            if (isCardPay) {
                String[] cardIds = jPayRec.optString("cardIds").split(",");
                for (int k = 0; k < cardIds.length; k++) {
                    String cardId = cardIds[k];
                    JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
                    if (jCard == null || jCard.optString("amount").equals(jCard.optString("remainAmount"))) {
                        continue;
                    }
                    JSONObject jPayDetail = new JSONObject();
                    jPayDetail.put("payInterfaceId", payInterfaceId);
                    jPayDetail.put("paymentName", jPayRec.optString("paymentName"));
                    jPayDetail.put("cardId", cardId);
                    jPayDetail.put("cardNo", jCard.optString("cardNumber"));
                    jPayDetail.put("payMoneyAmount", PriceUtil.multiply100(jCard.optString("amount")));
                    jPayDetail.put("refundInterfaceId", jPayRec.optString("payInterfaceId"));
                    result.add(jPayDetail);
                }
            } else {
                JSONObject jPayDetail = new JSONObject();
                jPayDetail.put("payInterfaceId", payInterfaceId);
                jPayDetail.put("paymentName", jPayRec.optString("paymentName"));
                jPayDetail.put("cardNo", jPayRec.optString("tranSerialNo"));
                jPayDetail.put("payMoneyAmount", jPayRec.optString("payMoneyAmount"));
                jPayDetail.put("realPayRecId", jPayRec.optString("realPayRecId"));
                jPayDetail.put("payRecId", jPayRec.optString("payRecId"));
                jPayDetail.put("paymentId", jPayRec.optString("paymentId"));
                jPayDetail.put("refundInterfaceId", jPayRec.optString("payInterfaceId"));
                result.add(jPayDetail);
            }

        }
        return result;
    }

    //卡按金额从高到底排序
    void sortCards(List<JSONObject> cards) throws Exception {
        Collections.sort(cards, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // Compares by the integer value of payMoneyAmount, highest first; a missing or
                // non-numeric value counts as 0.
                int p1 = o1.optInt("payMoneyAmount");
                int p2 = o2.optInt("payMoneyAmount");
                return p2 - p1;
            }
        });
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
