/*
 * Read-only accessors over a stored after-sale document (a return or refund order) held as JSON,
 * reading the keys that ReturnOrderUpdateUtil writes. Status lookups go through getStates from
 * CommonValueUtil and pick a named sub-state. Its state text maps to AfterSaleState, with a fixed
 * default when the text is blank. Time lookups return lastModifyTime only while that sub-state is
 * in its Y value, and the format variants turn a positive time into DateUtil.getLongDate text.
 * Delivery accessors read returnDeliveryInfo, while money accessors return stored long values or
 * sum refund entries; missing data gives an empty string, zero or null.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderValueUtil extends CommonValueUtil {
    public static String getReturnOrderAliasCode(JSONObject jReturnOrder) throws Exception {
        if (jReturnOrder != null)
            return jReturnOrder.optString("aliasCode");
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 入库状态的名称: Warehousing_N,Warehousing_Y
     * @throws Exception
     */
    public static String getWarehousingStateValue(JSONObject jReturnOrder) throws Exception {
        // A missing states object and a missing warehousingState both give an empty string here.
        JSONObject jStates = getStates(jReturnOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("warehousingState");
            if (jState != null) {
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 入库状态的枚举: Warehousing_N,Warehousing_Y
     * @throws Exception
     */
    public static AfterSaleState getWarehousingState(JSONObject jReturnOrder) throws Exception {
        String state = getWarehousingStateValue(jReturnOrder);
        if (StringUtils.isNotBlank(state)) {
            // valueOf throws IllegalArgumentException for state text that is not an AfterSaleState
            // name; blank text returns Warehousing_N instead.
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.Warehousing_N;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 入库日期的毫秒数
     * @throws Exception
     */
    public static long getWarehousingTime(JSONObject jReturnOrder) throws Exception {
        JSONObject jStates = getStates(jReturnOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("warehousingState");
            if (jState != null) {
                // The time counts only while the state is Warehousing_Y; any other state gives 0,
                // so callers can treat 0 as not warehoused.
                if (jState.optString("state").equals(AfterSaleState.Warehousing_Y.name()))
                    return jState.optLong("lastModifyTime");
            }
        }
        return 0L;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 入库时间的字符串
     * @throws Exception
     */
    public static String getFormatWarehousingTime(JSONObject jReturnOrder) throws Exception {
        long createTime = getWarehousingTime(jReturnOrder);
        // Zero from getWarehousingTime means no time, so the result is empty rather than a
        // formatted epoch date.
        if (createTime > 0)
            return DateUtil.getLongDate(createTime);
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退款状态的枚举: RefundOrderState_N，RefundOrderState_Y
     * @throws Exception
     */
    public static AfterSaleState getRefundOrderState(JSONObject jReturnOrder) throws Exception {
        String state = getRefundOrderStateValue(jReturnOrder);
        if (StringUtils.isNotBlank(state)) {
            // Same parse rule as getWarehousingState, defaulting to RefundOrderState_N when the
            // text is blank.
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.RefundOrderState_N;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退款状态的名称: RefundOrderState_N，RefundOrderState_Y
     * @throws Exception
     */
    public static String getRefundOrderStateValue(JSONObject jReturnOrder) throws Exception {
        JSONObject jStates = getStates(jReturnOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("refundOrderState");
            if (jState != null) {
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退款日期的毫秒数
     * @throws Exception
     */
    public static long getRefundOrderTime(JSONObject jReturnOrder) throws Exception {
        JSONObject jStates = getStates(jReturnOrder);
        if (jStates != null) {
            JSONObject jState = jStates.optJSONObject("refundOrderState");
            if (jState != null) {
                // Only RefundOrderState_Y yields lastModifyTime; other states give 0.
                if (jState.optString("state").equals(AfterSaleState.RefundOrderState_Y.name())) {
                    return jState.optLong("lastModifyTime");
                }
            }
        }
        return 0L;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退款日期的字符串
     * @throws Exception
     */
    public static String getFormatRefundOrderTime(JSONObject jReturnOrder) throws Exception {
        long createTime = getRefundOrderTime(jReturnOrder);
        if (createTime > 0) {
            return DateUtil.getLongDate(createTime);
        }
        return "";
    }

    /**
     * 退货单可以取消
     *
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 取消标志 true 可取消，false不可以取消
     * @throws Exception
     */
    public static boolean canCancel(JSONObject jReturnOrder) throws Exception {
        if (jReturnOrder != null) {
            //1代表不可以取消，其他可以取消
            String cancelFlag = jReturnOrder.optString("cancelFlag");
            // Only the exact text 1 blocks cancelling; a missing flag, any other value or a null
            // order allows it.
            if (cancelFlag.equals("1"))
                return false;
        }
        return true;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退款状态的名称
     * @throws Exception
     */
    public static String getRefundStateValue(JSONObject jReturnOrder) throws Exception {
        JSONObject jStates = getStates(jReturnOrder);
        if (jStates != null) {
            // This reads refundState, a different sub-state from the refundOrderState read by the
            // methods above.
            JSONObject jState = jStates.optJSONObject("refundState");
            if (jState != null) {
                return jState.optString("state");
            }
        }
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退款状态的枚举，默认Refund_0
     * @throws Exception
     */
    public static AfterSaleState getRefundState(JSONObject jReturnOrder) throws Exception {
        String state = getRefundStateValue(jReturnOrder);
        if (StringUtils.isNotBlank(state)) {
            // Blank text defaults to Refund_0, while unknown names throw from valueOf.
            return AfterSaleState.valueOf(state);
        }
        return AfterSaleState.Refund_0;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return refundInfo  退款意向信息
     * @throws Exception
     */
    public static JSONArray getRefundInfo(JSONObject jReturnOrder) throws Exception {
        // Returns the list written by updateReturnOrder, whose money values are stored as longs.
        if (jReturnOrder != null)
            return jReturnOrder.optJSONArray("refundInfo");
        return null;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return items  返回的商品项
     * @throws Exception
     */
    public static JSONObject getReturnItems(JSONObject jReturnOrder) throws Exception {
        // A null order gets an empty object, but an order without items gets null from
        // optJSONObject, so callers must handle both results.
        if (jReturnOrder != null)
            return jReturnOrder.optJSONObject("items");
        return new JSONObject();
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 返回商品项列表
     * @throws Exception
     */
    public static JSONArray getItems(JSONObject jReturnOrder) throws Exception {
        if (jReturnOrder == null)
            return null;
        JSONObject jItems = getReturnItems(jReturnOrder);
        if (jItems == null)
            return null;
        // names() is null for an empty object and toJSONArray then returns null, so an empty item
        // map also gives null; otherwise the items come out in the key order of names().
        return jItems.toJSONArray(jItems.names());
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 返回退货信息
     * @throws Exception
     */
    public static JSONObject getReturnDeliveryInfo(JSONObject jReturnOrder) throws Exception {
        if (jReturnOrder != null)
            return jReturnOrder.optJSONObject("returnDeliveryInfo");
        return null;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @param name         true返回name属性，false返回value属性
     * @return deliveryPayer的name属性或value属性
     * @throws Exception
     */
    public static String getDeliveryPayer(JSONObject jReturnOrder, boolean name) throws Exception {
        // The flag selects which field of deliveryPayer is returned: name when true, value when
        // false.
        JSONObject jReturnDeliveryInfo = getReturnDeliveryInfo(jReturnOrder);
        if (jReturnDeliveryInfo != null) {
            JSONObject jState = jReturnDeliveryInfo.optJSONObject("deliveryPayer");
            if (jState != null) {
                if (name) {
                    return jState.optString("name");
                }
                return jState.optString("value");
            }
        }
        return "";
    }

    /**
     * Works like getDeliveryPayer but for the deliveryType object, returning its name or value
     * field, or an empty string when either level is missing.
     */
    public static String getDeliveryType(JSONObject jReturnOrder, boolean name) throws Exception {
        JSONObject jReturnDeliveryInfo = getReturnDeliveryInfo(jReturnOrder);
        if (jReturnDeliveryInfo != null) {
            JSONObject jState = jReturnDeliveryInfo.optJSONObject("deliveryType");
            if (jState != null) {
                if (name) {
                    return jState.optString("name");
                }
                return jState.optString("value");
            }
        }
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 返回物流名称
     * @throws Exception
     */
    public static String getDeliveryName(JSONObject jReturnOrder) throws Exception {
        JSONObject jReturnDeliveryInfo = getReturnDeliveryInfo(jReturnOrder);
        if (jReturnDeliveryInfo != null)
            return jReturnDeliveryInfo.optString("deliveryName");
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 返回物流单号
     * @throws Exception
     */
    public static String getDeliveryNo(JSONObject jReturnOrder) throws Exception {
        JSONObject jReturnDeliveryInfo = getReturnDeliveryInfo(jReturnOrder);
        if (jReturnDeliveryInfo != null)
            return jReturnDeliveryInfo.optString("deliveryNo");
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 返回收件人（寄送人）
     * @throws Exception
     */
    public static String getContactUserName(JSONObject jReturnOrder) throws Exception {
        JSONObject jReturnDeliveryInfo = getReturnDeliveryInfo(jReturnOrder);
        if (jReturnDeliveryInfo != null)
            return jReturnDeliveryInfo.optString("userName");
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 返回收件人电话（寄送人电话）
     * @throws Exception
     */
    public static String getContactMobile(JSONObject jReturnOrder) throws Exception {
        JSONObject jReturnDeliveryInfo = getReturnDeliveryInfo(jReturnOrder);
        if (jReturnDeliveryInfo != null)
            return jReturnDeliveryInfo.optString("mobile");
        return "";
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 商品总金额
     * @throws Exception
     */
    public static long getTotalReturnProductPrice(JSONObject jReturnOrder) throws Exception {
        // Reads the totalExpensePrice key, the expense total that updateReturnOrder stores as a
        // string of the converted amount.
        if (jReturnOrder != null)
            return jReturnOrder.optLong("totalExpensePrice");
        return 0;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退货单运费合计
     * @throws Exception
     */
    public static long getTotalReturnDeliveryPrice(JSONObject jReturnOrder) throws Exception {
        // deliveryPrice holds the returned delivery fee that updateReturnOrder takes from
        // dDeliveryPrice.
        if (jReturnOrder != null)
            return jReturnOrder.optLong("deliveryPrice");
        return 0;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 退款单总金额
     * @throws Exception
     */
    public static long getTotalReturnOrderPrice(JSONObject jReturnOrder) throws Exception {
        // Reads totalRefundPrice as stored by updateReturnOrder.
        if (jReturnOrder != null)
            return jReturnOrder.optLong("totalRefundPrice");
        return 0;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 实际退款金额
     * @throws Exception
     */
    public static long getTotalFactRefundPrice(JSONObject jReturnOrder) throws Exception {
        long totalFactRefundPrice = 0;
        if (jReturnOrder != null) {
            JSONArray jRefundInfo = getRefundInfo(jReturnOrder);
            if (jRefundInfo != null) {
                for (int i = 0; i < jRefundInfo.length(); i++) {
                    JSONObject jRefund = jRefundInfo.optJSONObject(i);
                    //判断是否已支付完成
                    if (jRefund.optString("state").equals("1")) {
                        // Only entries whose state is 1 count; for example, entries (state 1,
                        // 500), (state 0, 300) and (state 1, 200) sum to 700.
                        totalFactRefundPrice += jRefund.optLong("factRefundPrice");
                    }
                }
            }
        }
        return totalFactRefundPrice;
    }

    /**
     * @param jReturnOrder 售后订单：退货单或退款单
     * @return 实际退款金额的字符串
     * @throws Exception
     */
    public static String getFormatTotalFactRefundPrice(JSONObject jReturnOrder) throws Exception {
        long totalFactRefundPrice = getTotalFactRefundPrice(jReturnOrder);
        // The long total becomes display text through PriceUtil.divide100.
        return PriceUtil.divide100(totalFactRefundPrice);
    }
}
