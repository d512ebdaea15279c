/*
 * Spreads a total amount across the items of a JSON object in proportion to each item's
 * "moneyAmount" and writes the result to "shareMoneyAmount". The first pass sums the item amounts
 * and tags each item with a "last" flag. The second pass gives every item except the last a share
 * truncated to a whole number, and gives the last item whatever remains, so the shares always add
 * up exactly to the total.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 *
 * @brief 订单计算服务的工具类
 *
 */
public class OrderCalculateHelper {

    /**
     * Mutates and returns the same jItems object. Example with three items of 1 and a total of
     * 1001: the first two shares are each 333.67, truncated to 333, and the last gets 1001 - 666 =
     * 335.
     */
    public static JSONObject getPriceShare(JSONObject jItems,long totalMoneyAmount) throws Exception {

        //0 入参校验
        if(jItems == null || jItems.length() == 0){
            return jItems;
        }
        // A zero total returns the items unchanged, with no "last" or "shareMoneyAmount" fields
        // written.
        if(totalMoneyAmount == 0){
            return jItems;
        }
        //1 合计jItems均摊前总金额：allItemMoneyAmount
        long allItemMoneyAmount = 0;
        long itemMoneyAmount = 0;
        JSONObject jItem = null;
        String key = null;
        //1.1 提取计算相关字段：itemMoneyAmount
        for(Iterator iterator = jItems.keys();iterator.hasNext();){
            key = (String)iterator.next();
            // Validation happens during the first pass, so an exception can leave "last" tags
            // already written on earlier items but never any shares.
            if(StringUtils.isBlank(key))
                throw new Exception("参数 jItems 不符合定义的结构。");
            jItem = jItems.optJSONObject(key);
            if(jItem == null || jItem.length() == 0){
                throw new Exception("参数 jItems 的 " + key + " 键找不到对象值。");
            }
            itemMoneyAmount = jItem.optLong("moneyAmount");
            allItemMoneyAmount += itemMoneyAmount;
            //2 add calculate tag: last
            if (!iterator.hasNext()) {
                jItem.put("last",true);
            } else {
                jItem.put("last",false);
            }
        }
        //1.2 合计
        long alreadyShareTotalMA = 0;
        long itemShareMA = 0;
        //2 均摊计算、校验
        for(Iterator iterator = jItems.keys();iterator.hasNext();){
            key = (String)iterator.next();
            jItem = jItems.optJSONObject(key);
            //最后一项取剩余金额，避免舍入误差
            if (jItem.optBoolean("last")) {
                // Taking the remainder absorbs all the truncation from the earlier items.
                itemShareMA = totalMoneyAmount - alreadyShareTotalMA;
            } else {
                itemMoneyAmount = jItem.optLong("moneyAmount");
                itemShareMA = OrderCalculateHelper.getPercentPriceOfTotalShareMoneyAmount(itemMoneyAmount, allItemMoneyAmount, totalMoneyAmount);
                alreadyShareTotalMA += itemShareMA;
            }
            //3 最终：put calculate field: shareMoneyAmount
            jItem.put("shareMoneyAmount",itemShareMA);
        }

        return jItems;
    }

    /**
     * 根据实际金额占总金额与总均摊金额进行计算
     * @param itemMoneyAmount
     * @param totalItemMoneyAmount
     * @param totalShareMoneyAmount
     * @throws Exception
     */
    private static long getPercentPriceOfTotalShareMoneyAmount(long itemMoneyAmount, long totalItemMoneyAmount, long totalShareMoneyAmount) throws Exception{

        BigDecimal result = null;
        BigDecimal bItemMA = new BigDecimal(itemMoneyAmount);
        BigDecimal bItemTotalMA = new BigDecimal(totalItemMoneyAmount);
        BigDecimal bTotalShareMA = new BigDecimal(totalShareMoneyAmount);

        // The amount is multiplied by the total before dividing, and the share is rounded to 2 decimals.
        // If every moneyAmount is 0, the divisor is zero and divide throws ArithmeticException.
        result = bItemMA.multiply(bTotalShareMA).divide(bItemTotalMA, 2, BigDecimal.ROUND_HALF_EVEN);
        if(result == null)
            return 0;
        result = result.setScale(2, BigDecimal.ROUND_HALF_EVEN);

        // longValue drops the fraction. Example: 1 of 3 times 1001 gives 333.67, which becomes
        // 333.
        return result.setScale(2, BigDecimal.ROUND_HALF_EVEN).longValue();
    }
}
