package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用来记录订单的退款单信息
 * <p/>
 * 退款单信息保存在订单的 refundRecs 对象中，以 refundRecId 为 key
 *
 * @see net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil
 */
public class OrderRefundRecUtil {

    /**
     * 获取 订单的退款单结构（对象）
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static JSONObject getOrderRefundRecs(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }

        JSONObject jRefundsInfo = jOrder.optJSONObject("refundRecs");
        if (jRefundsInfo == null) {
            jRefundsInfo = new JSONObject();
            jOrder.put("refundRecs", jRefundsInfo);
        }

        return jRefundsInfo;
    }

    /**
     * 获取 订单的退款单 数组
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static JSONArray getOrderRefundRecArray(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return new JSONArray();
        }
        JSONObject jItems = getOrderRefundRecs(jOrder);
        if (jItems == null || jItems.length() == 0) {
            return new JSONArray();
        }
        return jItems.toJSONArray(jItems.names());
    }

    /**
     * 添加或更改单个的 退款单详情
     *
     * @param jOrder
     * @param jOneOrderRefundRec
     * @throws Exception
     */
    public static void addOneRefundRecInfo(JSONObject jOrder, JSONObject jOneOrderRefundRec) throws Exception {
        if (jOrder == null || jOneOrderRefundRec == null) {
            return;
        }
        JSONObject jOrderRefundRecs = getOrderRefundRecs(jOrder);

        String refundRecId = jOneOrderRefundRec.optString("refundRecId");

        if (StringUtils.isBlank(refundRecId)) {
            refundRecId = IsoneOrderEngine.orderService.getNewRefundRecId(OrderUtil.getOrderType(jOrder));
            setOrderRefundRecId(jOneOrderRefundRec, refundRecId);
        }

        jOrderRefundRecs.put(refundRecId, jOneOrderRefundRec);
    }

    /**
     * 设置 退款单信息中的 refundRecId
     *
     * @param jRefundRecInfo
     * @param refundRecId
     * @throws Exception
     */
    public static void setOrderRefundRecId(JSONObject jRefundRecInfo, String refundRecId) throws Exception {
        if (jRefundRecInfo == null) {
            return;
        }

        jRefundRecInfo.put("refundRecId", refundRecId);
    }


    /**
     * 获取某一个退款单的详细信息
     *
     * @param jOrderRefundRecInfo
     * @param refundRecId
     * @return
     * @throws Exception
     */
    public static JSONObject getOneRefundRecInfo(JSONObject jOrderRefundRecInfo, String refundRecId) throws Exception {
        return jOrderRefundRecInfo.optJSONObject(refundRecId);
    }

    /**
     * 删除某一个退款单的信息
     *
     * @param jOrderRefundRecInfo
     * @param refundRecId
     * @throws Exception
     */
    public static void deleteOneRefundRecInfo(JSONObject jOrderRefundRecInfo, String refundRecId) throws Exception {
        if (jOrderRefundRecInfo == null || StringUtils.isBlank(refundRecId)) {
            return;
        }
        jOrderRefundRecInfo.remove(refundRecId);
    }

    /**
     * 删除该订单下 所有的 退款单的信息
     *
     * @param jOrder
     * @throws Exception
     */
    public static void deleteAllRefundRecInfo(JSONObject jOrder) throws Exception {

        if (jOrder == null) {
            return;
        }
        jOrder.remove("refundRecs");
    }
}
