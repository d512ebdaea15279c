/*
 * Static helpers for financial settlement records: labels for status and notification codes, a
 * feature switch read from the pigeon engine's flex-object content, the settlement mode of a
 * merchant, and the net payout amount. getSettlementServiceMode uses insideArray against
 * configured lists, and setTotalRealPayPrice branches on the same "isFeeRate" and "isCostPrice"
 * strings, read from the record. The methods that read config print and swallow exceptions and
 * fall back to a default.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.utils;

import java.math.BigDecimal;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinancialSettlementUtils {
    /**
     * Codes "0" to "3" each get a label, and blank input or any other code yields null.
     */
    public static String getFinancialSettlementStatusName(String status) {
        String result = null;
        if (StringUtils.isBlank(status)) {
            return result;
        }
        if (StringUtils.equals(status, "0")) {
            result = "等待确认";
        }
        if (StringUtils.equals(status, "1")) {
            result = "已确认";
        }
        if (StringUtils.equals(status, "2")) {
            result = "申请调整";
        }
        if (StringUtils.equals(status, "3")) {
            result = "已结算";
        }
        return result;
    }

    /**
     * Only "1" and "0" get labels, and anything else yields null.
     */
    public static String getFinancialSettlementNotifyName(String notification) {
        String result = null;
        if (StringUtils.isBlank(notification)) {
            return result;
        }
        if (StringUtils.equals(notification, "1")) {
            result = "已通知";
        }
        if (StringUtils.equals(notification, "0")) {
            result = "未通知";
        }
        return result;
    }

    /**
     * Returns the "view" flag of the JSON stored as "viewFinancialSettlement". A blank setting, a
     * missing flag, bad JSON or any other exception gives false.
     */
    public static boolean isNeedFinancialSettlement() {
        boolean result = false;
        try {
            String collectStr  = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("viewFinancialSettlement");
            if (StringUtils.isBlank(collectStr)) {
                return result;
            }

            JSONObject salesReportCollect  = new JSONObject(collectStr);
            result = salesReportCollect.optBoolean("view");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /***
     * 获取结算方式
     * @param merId
     * @return settlementServiceMode : isFeeRate|isCostPrice
     */
    public static String getSettlementServiceMode(String merId) {
        // Every early return and every exception leaves this cost-price default in place.
        String result = "isCostPrice";

        try {
            String orderServiceFeeStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("orderServiceFee");
            if (StringUtils.isBlank(merId) || StringUtils.isBlank(orderServiceFeeStr)) {
                return result;
            }


            JSONObject orderServiceFee = new JSONObject(orderServiceFeeStr);
            JSONArray feeRateArray = orderServiceFee.optJSONArray("feeRate");
            JSONArray costPriceArray = orderServiceFee.optJSONArray("costPrice");
            if ((feeRateArray == null || feeRateArray.length() == 0) && (costPriceArray == null || costPriceArray.length() == 0)) {
                return result;
            }

            JSONObject merchant = IsoneModulesEngine.merchantService.getMerchant(merId, false);
            String organization = merchant.optString("columnId");

            // The merchant's own id is checked against both lists before its columnId, so a direct
            // listing wins. For example, a merchant in costPrice whose columnId is in feeRate gets
            // "isCostPrice". A null merchant fails on optString above, and the catch then returns
            // the default.
            if (insideArray(merId, feeRateArray)) {
                result = "isFeeRate";
            } else if (insideArray(merId, costPriceArray)) {
                result = "isCostPrice";
            } else if (insideArray(organization, feeRateArray)) {
                result = "isFeeRate";
            } else {
                result = "isCostPrice";
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;

    }


    /**
     * Matches each element's text exactly against id. A blank id or a null or empty array returns
     * false without scanning.
     */
    public static boolean insideArray(String id, JSONArray array) {
        if (StringUtils.isBlank(id) || array == null || array.length() == 0) {
            return false;
        }

        boolean isInside = false;
        for (int i = 0; i < array.length(); i++) {
            if (StringUtils.equals(array.optString(i), id)) {
                isInside =  true;
                break;
            }
        }

        return isInside;
    }

    public static void setTotalRealPayPrice(JSONObject jFinancialSettlement) {
        if (jFinancialSettlement == null || jFinancialSettlement.length() == 0) {
            return;
        }

        // The three price fields must hold numeric strings. A missing field gives an empty string,
        // which makes the BigDecimal constructor throw NumberFormatException, and the
        // JSONException catch below does not handle that.
        try {
            //结算的服务模式
            String settlementServiceMode = jFinancialSettlement.optString("settlementServiceMode");
            String settlementServiceVal = jFinancialSettlement.optString("settlementServiceVal");
            //该期在该商家下的总消费金额
            BigDecimal totalPayPrice = new BigDecimal(jFinancialSettlement.optString("totalPayPrice"));
            //该期在该商家下的供货价总金额（成本总金额）
            BigDecimal totalSupplyPrice = new BigDecimal(jFinancialSettlement.optString("totalSupplyPrice"));
            //该期的总实际支付物流费
            BigDecimal totalDeliveryRealPrice = new BigDecimal(jFinancialSettlement.optString("totalDeliveryRealPrice"));
            // Blank or unknown modes keep this value: consumption minus delivery, with no
            // commission.
            BigDecimal totalRealPayPrice = totalPayPrice.subtract(totalDeliveryRealPrice);
            // Fee-rate example: pay 10000, delivery 500 and rate "5" give 9500 × 0.05 = 475
            // commission, so 9025 is stored. If the rate is not numeric, the inner catch swallows
            // the error and 9500 is kept.
            BigDecimal brokerage = BigDecimal.ZERO;

            // Cost-price mode pays the supply total and ignores both consumption and delivery.
            if (StringUtils.equals(settlementServiceMode, "isCostPrice")) {
                totalRealPayPrice = totalSupplyPrice;
            } else if (StringUtils.equals(settlementServiceMode, "isFeeRate")) {
                //需要扣去佣金
                try {
                    //剔除物流费的消费金额 * 扣费比例
                    brokerage = totalRealPayPrice.multiply(new BigDecimal(settlementServiceVal).divide(new BigDecimal("100").setScale(4, BigDecimal.ROUND_HALF_UP))).setScale(0, BigDecimal.ROUND_HALF_UP);
                    //剔除物流费的消费金额 - 佣金
                    totalRealPayPrice = totalRealPayPrice.subtract(brokerage).setScale(0, BigDecimal.ROUND_HALF_UP);
                } catch (Exception e) {

                }
            }

            // longValue drops any fraction, so a supply total of 99.7 is stored as "99".
            jFinancialSettlement.put("totalRealPayPrice", totalRealPayPrice.longValue() + "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
