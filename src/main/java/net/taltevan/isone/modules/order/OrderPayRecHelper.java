/*
 * Handles the payment records attached to an order: giving them new ids when an order is added or
 * updated, and summing paid and unpaid amounts. The re-id methods pair each record with a
 * generated id by position, store the record under that id, and register the id against the order
 * through OrderPayRecUtil. The sum methods accept an order, a keyed object or an array of records,
 * and all of them end in the array overloads.
 */
package net.taltevan.isone.modules.order;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类，对订单上的付款信息进行处理
 *
 */
public class OrderPayRecHelper {

    /**
     * 新增订单时，重置订单上的付款记录Id
     *
     * @param jOrder
     * @param orderId
     * @throws Exception
     */
    public static void resetOrderPayRecIdForAddOrder(final JSONObject jOrder, final String orderId, final String aliasCode) throws Exception {
        // Turns the order's pay-record array into an object keyed by newly generated ids, then
        // replaces the order's pay-record info with that object.
        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);

        JSONObject jPayRecs = new JSONObject();

        JSONObject jPayRec = null;
        String payRecId = null;

        int payRecLength = jPayRecArray.length();

        // One id is requested per record, and the i-th record takes the i-th id, so the list must
        // have at least payRecLength entries.
        List<String> payRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForAddOrder(jOrder, payRecLength);

        for (int i = 0; i < payRecLength; i++) {
            jPayRec = jPayRecArray.optJSONObject(i);
            jPayRec.put("orderId", orderId);
            jPayRec.put("orderAliasCode", aliasCode);

            payRecId = payRecIdList.get(i);

            OrderUtil.setOrderPayRecId(jPayRec, payRecId);

            jPayRecs.put(payRecId, jPayRec);
            //将新生成的付款记录ID放入订单-付款ID串中
            OrderPayRecUtil.addOrderPayRecId2OrderId(payRecId, orderId);
        }

        OrderUtil.setPayRecsInfo(jOrder, jPayRecs);
    }

    /**
     * 更新订单时，重置订单上的付款记录Id
     *
     * @param jOrder          订单信息
     * @param jPayRecs        已经有的订单付款信息
     * @param oldPayRecIdList 旧的付款Id列表
     * @param newPayRecIdList 新的付款Id列表
     * @throws Exception
     */
    public static void resetPayRecIdForUpdateOrder(final JSONObject jOrder, final JSONObject jPayRecs,
                                                   final List<String> oldPayRecIdList, final List<String> newPayRecIdList) throws Exception {
        // Removes every old id from jPayRecs in place, then puts each record back under the new id
        // at the same position. For example, old ids [a,b] and new ids [c,d] move record a to c
        // and record b to d. newPayRecIdList must be at least as long as the old list.
        List<JSONObject> payRecList = new Vector<JSONObject>();

        for (String oldPayRecId : oldPayRecIdList) {
            payRecList.add(jPayRecs.optJSONObject(oldPayRecId));

            //清理掉订单上的付款信息
            jPayRecs.remove(oldPayRecId);
        }

        JSONObject jOnePayRec = null;
        String newPayRecId = null;

        for (int i = 0; i < payRecList.size(); i++) {
            jOnePayRec = payRecList.get(i);

            newPayRecId = newPayRecIdList.get(i);

            OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);

            jPayRecs.put(newPayRecId, jOnePayRec);

            //将新的付款记录ID放入订单-付款ID串中
            OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));
        }
    }

    /**
     * 获取订单当前已经支付的金额
     *
     * @param jOrder 订单
     * @return 已支付金额
     * @throws Exception
     */
    public static long getOrderHasPaidMoneyAmount(JSONObject jOrder) throws Exception {
        JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);

        return getHasPaidMoneyAmount(jPayInfoArray);
    }

    /**
     * 获取订单当前已经支付的金额
     *
     * @param jPayRecInfo 付款记录信息
     * @return 已支付金额
     * @throws Exception
     */
    public static long getHasPaidMoneyAmount(JSONObject jPayRecInfo) throws Exception {
        // A null or empty object gives 0; otherwise its values are converted to an array in key
        // order and summed by the array overload.
        if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
            return 0;
        }

        JSONArray jPayInfoArray = jPayRecInfo.toJSONArray(jPayRecInfo.names());

        return getHasPaidMoneyAmount(jPayInfoArray);
    }

    /**
     * 获取订单当前已经支付的金额
     *
     * @param jPayInfoArray 支付信息数组
     * @return 已支付金额
     * @throws Exception
     */
    public static long getHasPaidMoneyAmount(JSONArray jPayInfoArray) throws Exception {
        // Sums payMoneyAmount, skipping null entries and non-positive amounts, so amounts of 500,
        // 0 and -100 give 500. If an exception occurs, it is printed and the sum reached so far is
        // returned.
        long amount = 0;
        try {
            if (jPayInfoArray == null) {
                return 0;
            }

            int length = jPayInfoArray.length();
            JSONObject jPayInfo = null;
            long payMoneyAmount = 0;

            for (int i = 0; i < length; i++) {
                jPayInfo = jPayInfoArray.optJSONObject(i);

                if (jPayInfo != null) {
                    payMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo, OrderPayPriceKey.payMoneyAmount);

                    if (payMoneyAmount > 0) {
                        amount = amount + payMoneyAmount;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return amount;
    }

    /**
     * 获取订单中还未支付的金额
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static long getUnPayMoneyAmount(JSONObject jOrder) throws Exception {
        // A null order gives 0 instead of failing.
        if (jOrder == null) {
            return 0;
        }

        return getUnPayMoneyAmount(OrderUtil.getPayRecArrayInfo(jOrder));
    }

    /**
     * 获取订单中还未支付的金额
     *
     * @param jPayRecArray
     * @return
     * @throws Exception
     */
    public static long getUnPayMoneyAmount(JSONArray jPayRecArray) throws Exception {
        // Sums needPayMoneyAmount for every record whose state is not "1", including records with
        // no state at all. For example, 300 with state "1", 200 with state "0" and 100 with no
        // state give 300. Unlike the paid sum, negative values are not filtered out here.
        if (jPayRecArray == null || jPayRecArray.length() == 0) {
            return 0;
        }

        long totalNeedPayAmount = 0;

        for (int i = 0; i < jPayRecArray.length(); i++) {
            JSONObject jPayRec = jPayRecArray.optJSONObject(i);

            String state = jPayRec.optString("state");

            if (!StringUtils.equals("1", state)) {
                totalNeedPayAmount = totalNeedPayAmount + OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.needPayMoneyAmount);
            }
        }

        return totalNeedPayAmount;
    }

}
