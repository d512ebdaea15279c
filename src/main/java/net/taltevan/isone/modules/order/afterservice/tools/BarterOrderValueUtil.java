/*
 * Read-only accessors that pull values out of a barter order's JSON. For the linked new order and
 * the linked new return order, they read the stored id and then look up that record's aliasCode.
 * They also read the replacement items (newItems) and the delivery state and its completion time.
 * States come from getStates, inherited from CommonValueUtil. A null or missing input gives "",
 * null, 0 or a default state rather than an exception.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 换货单 工具类
 */
public class BarterOrderValueUtil extends CommonValueUtil{

    /***
     * 换货2新退货订单
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static String getBarter2NewReturnId(JSONObject jBarterOrder) throws Exception {
        if (jBarterOrder != null) {
            return jBarterOrder.optString("barter2NewReturnId");
        }

        return "";
    }


    /***
     * 换货2新退货编码
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static String getBarter2NewReturnOrderAliasCode(JSONObject jBarterOrder) throws Exception {
        String barter2NewOrderId = getBarter2NewReturnId(jBarterOrder);
        if (StringUtils.isNotBlank(barter2NewOrderId)) {
            // The linked return record is looked up in afterService, while the linked new order
            // below is looked up in orderService.
            JSONObject jNewOrder = IsoneOrderEngine.afterService.getOrder(barter2NewOrderId);
            if (jNewOrder != null)
                return jNewOrder.optString("aliasCode");
        }
        return "";
    }

    /***
     * 换货2新订单
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static String getBarter2NewOrderId(JSONObject jBarterOrder) throws Exception {
        if (jBarterOrder != null) {
            return jBarterOrder.optString("barter2NewOrderId");
        }

        return "";
    }

    /***
     * 换货2新订单编码
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static String getBarter2NewOrderAliasCode(JSONObject jBarterOrder) throws Exception {
       String barter2NewOrderId = getBarter2NewOrderId(jBarterOrder);
       if (StringUtils.isNotBlank(barter2NewOrderId)) {
           JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(barter2NewOrderId);
           if (jNewOrder!=null)
            return jNewOrder.optString("aliasCode");
       }
        return "";
    }

    /***
     * 新商品明细
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static JSONArray getNewItems(JSONObject jBarterOrder) throws Exception {
        if (jBarterOrder != null) {
            // optJSONArray gives null when newItems is absent or not an array.
            return jBarterOrder.optJSONArray("newItems");
        }
        return null;
    }

    /***
     * 获取换货配送状态
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static String getDeliveryStateValue(JSONObject jBarterOrder) throws Exception {
        JSONObject jStates = getStates(jBarterOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("deliveryState");
            if (jState != null) {
                return jState.optString("state");
            }
        }

        return "";
    }

    /***
     * 获取配送状态
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static AfterSaleState getDeliveryState(JSONObject jBarterOrder) throws Exception {
        String state = getDeliveryStateValue(jBarterOrder);
        if (StringUtils.isNotBlank(state))
            return AfterSaleState.valueOf(state);

        // A missing or blank delivery state is reported as Delivery_N.
        return AfterSaleState.Delivery_N; //如果没查此状态，这返回这个状态
    }

    /**
     * 获取换货配送完成的时间
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static long getDeliveryTime(JSONObject jBarterOrder) throws Exception {
        JSONObject jStates = getStates(jBarterOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("deliveryState");
            // A time is returned only when the state is exactly Delivery_Y. Any other state, or a
            // missing lastModifyTime, gives 0.
            if (jState != null && jState.optString("state").equals(AfterSaleState.Delivery_Y.name()))  //如果配送状态为Delivery_Y，将最后修改时间作为完成时间
                return jState.optLong("lastModifyTime");
        }

        return 0L;
    }

    /***
     * 获取格式化的换货配送完成时间
     *
     * @param jBarterOrder
     * @return
     * @throws Exception
     */
    public static String getFormatDeliveryTime(JSONObject jBarterOrder) throws Exception {
        long createTime = getDeliveryTime(jBarterOrder);
        // A time of 0, meaning not delivered or not recorded, becomes an empty string instead of a
        // formatted date.
        if (createTime > 0L)
            return DateUtil.getLongDate(createTime);

        return "";
    }

}
