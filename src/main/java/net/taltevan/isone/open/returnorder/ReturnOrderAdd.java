/*
 * Validates an open-platform request to create a return order against an existing sales order,
 * then hands it to ReturnOrderAddUtil. exec first finds the order by orderId, falling back to
 * orderAliasCode. It then checks that the calling app may act for the order's seller and runs
 * changeReturnOrderInfo, which rewrites the request object in place. Label strings for duty,
 * reason, freight payer and return method become {value,name} objects, delivery and contact fields
 * are grouped, product rows are keyed by itemId, and the three totals are copied under internal
 * names. Every failed check returns a MessageHelper message at once; only a result with code "0"
 * reaches addReturnOrder, run as "u_sys".
 */
package net.taltevan.isone.open.returnorder;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderAddUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReturnOrderAdd implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String appMerchantId = jParamInfo.optString("appMerchantId");
        String titleOrderId = "";
        String orderId = jParamInfo.optString("orderId");
        String orderAliasCode = jParamInfo.optString("orderAliasCode");

        // 判断订单号是否正确
        JSONObject jOrder;
        // orderId wins when both identifiers are sent; titleOrderId keeps whichever one was used
        // so the not-found message names it.
        if (StringUtils.isNotBlank(orderId)) {
            titleOrderId = orderId;
            jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        } else if (StringUtils.isNotBlank(orderAliasCode)) {
            titleOrderId = orderAliasCode;
            jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
        } else {
            return MessageHelper.getMessage("30", "orderId与orderAliasCode参数不能同时为空");
        }
        if (jOrder == null) {
            return MessageHelper.getMessage("31", "ID为【" + titleOrderId + "】的订单不存在");
        }

        // 权限验证
        String merchantId = OrderUtil.getSellerId(jOrder);
        // Privilege is checked against the seller read from the found order, so the order lookup
        // must come first.
        if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            return MessageHelper.getMessage("32", "当前应用无权操作该退货单");
        }

        // 发起退货
        JSONObject jConfig = new JSONObject();
        // With false, a request without refundInfo still passes; changeReturnOrderInfo reports
        // code "21" only when this flag is true.
        jConfig.put("isNeedCheckRefundInfo", false);
        // jParamInfo itself is passed and modified, so after this call its duty, reason and
        // returnProducts keys may hold converted objects instead of the caller's strings.
        JSONObject jResult = changeReturnOrderInfo(jParamInfo, jConfig);
        // Error messages from changeReturnOrderInfo are returned unchanged; only a code "0" result
        // carries returnOrderInfo.
        if (!jResult.optString("code").equals("0")) {
            return jResult;
        }
        JSONObject jReturnOrderInfo = jResult.optJSONObject("returnOrderInfo");
        return addReturnOrder("u_sys", jReturnOrderInfo, jConfig);
    }

    /**
     * Public static entry that creates a return order for any given user id without the request
     * checks done in exec.
     */
    public static JSONObject addReturnOrder(String userId, JSONObject jReturnOrderInfo, JSONObject jConfig) throws Exception {
        return ReturnOrderAddUtil.addReturnOrder(userId, jReturnOrderInfo, jConfig);
    }

    /**
     * Checks run in a fixed order and the first failure ends the method with its code (11 to 24),
     * with the conversions made so far already written into the object. Duty, reason and
     * returnProducts are overwritten under their own keys, so the raw strings are lost.
     */
    private static JSONObject changeReturnOrderInfo(JSONObject jReturnOrderInfo, JSONObject jConfig) throws Exception {

        // 售后申请来源
        jReturnOrderInfo.put("afterSource", jReturnOrderInfo.optString("source"));

        // 责任归属
        String duty = jReturnOrderInfo.optString("duty");
        JSONObject jDuty = getDuty(duty);
        if (jDuty == null) {
            return MessageHelper.getMessage("11", "责任归属为【" + duty + "】不在规则范围内，必须为：商家责任、客户责任");
        }
        jReturnOrderInfo.put("duty", jDuty);

        // 退货原因
        String reason = jReturnOrderInfo.optString("reason");
        JSONObject jReason = getReason(reason);
        if (jReason == null) {
            return MessageHelper.getMessage("12", "退货原因为【" + reason + "】不在规则范围内，详细请参看文档");
        }
        jReturnOrderInfo.put("reason", jReason);

        // 退货快递费承担方
        String deliveryPayer = jReturnOrderInfo.optString("deliveryPayer");
        // Freight payer and return method are only validated here; their converted objects are
        // stored inside deliveryInfo, not at the top level.
        JSONObject jDeliveryPayer = getDeliveryPayer(deliveryPayer);
        if (jDeliveryPayer == null) {
            return MessageHelper.getMessage("13", "退货运费承担方为【" + deliveryPayer + "】不在规则范围内，必须为：商家、客户");
        }

        // 商品返回方式
        String deliveryType = jReturnOrderInfo.optString("deliveryType");
        JSONObject jDeliveryType = getDeliveryType(deliveryType);
        if (jDeliveryType == null) {
            return MessageHelper.getMessage("14", "商品返回方式为【" + deliveryType + "】不在规则范围内，必须为：客户寄回、上门取货");
        }

        // 退货快递信息
        JSONObject jDeliveryInfo = new JSONObject();
        jDeliveryInfo.put("deliveryPayer", jDeliveryPayer);
        jDeliveryInfo.put("deliveryType", jDeliveryType);
        // Only the customer-ships-back method requires a carrier name and a waybill; for pickup
        // these fields are ignored even if sent.
        if (deliveryType.equals("客户寄回")) {
            String logisticsName = jReturnOrderInfo.optString("logisticsName");
            String waybill = jReturnOrderInfo.optString("waybill");
            if (StringUtils.isBlank(logisticsName)) {
                return MessageHelper.getMessage("15", "当商品返回方式为“客户寄回”时，配送商名称不能为空");
            }
            if (StringUtils.isBlank(waybill)) {
                return MessageHelper.getMessage("16", "当商品返回方式为“客户寄回”时，商品寄回运单号不能为空");
            }
            jDeliveryInfo.put("deliveryName", logisticsName);
            jDeliveryInfo.put("deliveryNo", waybill);
        }
        String contactUserName = jReturnOrderInfo.optString("contactUserName");
        String contactMobile = jReturnOrderInfo.optString("contactMobile");
        if (StringUtils.isBlank(contactUserName)) {
            return MessageHelper.getMessage("17", "退货联系人不能为空");
        }
        if (StringUtils.isBlank(contactMobile)) {
            return MessageHelper.getMessage("18", "退货联系人电话不能为空");
        }
        jDeliveryInfo.put("userName", contactUserName);
        jDeliveryInfo.put("mobile", contactMobile);
        jReturnOrderInfo.put("deliveryInfo", jDeliveryInfo);

        // 退货商品信息
        JSONArray jTempReturnProductInfo = getReturnProducts(jReturnOrderInfo);
        // A null array, from a missing or unparsable field, leaves returnProducts as sent and
        // skips every product-row check.
        if (jTempReturnProductInfo != null) {
            JSONObject jReturnProducts = new JSONObject();
            // Rows that are not objects or have no itemId are skipped silently. A row with an
            // itemId but a blank exchangedAmount or refundAmount fails with code 20. Rows sharing
            // an itemId overwrite each other: two rows for item "A" with refundAmount 1 and then 2
            // keep only 2.
            for (int i = 0; i < jTempReturnProductInfo.length(); i++) {
                JSONObject jTemp = jTempReturnProductInfo.optJSONObject(i);
                if (jTemp == null) {
                    continue;
                }
                String itemId = jTemp.optString("itemId");
                String exchangedAmount = jTemp.optString("exchangedAmount");
                String refundAmount = jTemp.optString("refundAmount");
                if (StringUtils.isBlank(itemId)) {
                    continue;
                }
                if (StringUtils.isBlank(exchangedAmount) || StringUtils.isBlank(refundAmount)) {
                    return MessageHelper.getMessage("20", "itemId为【" + itemId + "】的退货商品行参数异常");
                }
                JSONObject jProduct = new JSONObject();
                // Amounts are copied as strings without parsing; the quantity fills both
                // exchangedAmount and chooseAmount, and refundAmount fills refundPrice,
                // refundTotalPrice and totalPrice.
                jProduct.put("exchangedAmount", exchangedAmount);
                jProduct.put("chooseAmount", exchangedAmount);
                jProduct.put("refundPrice", refundAmount);
                jProduct.put("refundTotalPrice", refundAmount);

                jProduct.put("totalPrice", refundAmount);

                jReturnProducts.put(itemId, jProduct);
            }
            jReturnOrderInfo.put("returnProducts", jReturnProducts);
        }

        // 退款意向信息
        boolean isNeedCheckRefundInfo = jConfig.optBoolean("isNeedCheckRefundInfo");
        JSONArray jRefundInfo = getRefundInfo(jReturnOrderInfo);
        // Present refundInfo is passed through unchanged; a missing or unparsable one is an error
        // only when the config flag demands it.
        if (isNeedCheckRefundInfo && jRefundInfo == null) {
            return MessageHelper.getMessage("21", "退款意向信息为空");
        } else if (jRefundInfo != null) {
            jReturnOrderInfo.put("refundInfo", jRefundInfo);
        }

        // 退货单总价格、运费退款、商品退款
        String totalReturnProductPrice = jReturnOrderInfo.optString("totalReturnProductPrice");
        // All three totals must be non-blank, but they are not parsed or compared with each other
        // or with the product rows.
        if (StringUtils.isBlank(totalReturnProductPrice)) {
            return MessageHelper.getMessage("22", "商品退货总金额不能为空");
        }
        String totalReturnDeliveryPrice = jReturnOrderInfo.optString("totalReturnDeliveryPrice");
        if (StringUtils.isBlank(totalReturnDeliveryPrice)) {
            return MessageHelper.getMessage("23", "运费退款金额不能为空");
        }
        String totalReturnOrderPrice = jReturnOrderInfo.optString("totalReturnOrderPrice");
        if (StringUtils.isBlank(totalReturnOrderPrice)) {
            return MessageHelper.getMessage("24", "退货单总金额不能为空");
        }
        // totalReturnDeliveryPrice becomes dDeliveryPrice, totalReturnProductPrice becomes
        // totalRefundPrice and totalReturnOrderPrice becomes totalExpensePrice; the original keys
        // also stay in the object.
        jReturnOrderInfo.put("dDeliveryPrice", totalReturnDeliveryPrice);
        jReturnOrderInfo.put("totalRefundPrice", totalReturnProductPrice);
        jReturnOrderInfo.put("totalExpensePrice", totalReturnOrderPrice);

        // 组合数据
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("returnOrderInfo", jReturnOrderInfo);
        return jResult;
    }

    /**
     * Accepts returnProducts either as a JSON array or as a string holding one; a string that
     * fails to parse yields null, just like a missing field.
     */
    private static JSONArray getReturnProducts(JSONObject jReturnOrderInfo) throws Exception {

        JSONArray jReturnProducts = jReturnOrderInfo.optJSONArray("returnProducts");
        if (jReturnProducts == null) {
            String products = jReturnOrderInfo.optString("returnProducts");
            if (StringUtils.isNotBlank(products)) {
                try {
                    jReturnProducts = new JSONArray(products);
                } catch (Exception e) {
                }
            }
        }
        return jReturnProducts;
    }

    /**
     * Same array-or-string parsing as getReturnProducts, applied to refundInfo.
     */
    private static JSONArray getRefundInfo(JSONObject jReturnOrderInfo) throws Exception {
        JSONArray jRefundInfo = jReturnOrderInfo.optJSONArray("refundInfo");
        if (jRefundInfo == null) {
            String refundInfo = jReturnOrderInfo.optString("refundInfo");
            if (StringUtils.isNotBlank(refundInfo)) {
                try {
                    jRefundInfo = new JSONArray(refundInfo);
                } catch (Exception e) {
                }
            }
        }
        return jRefundInfo;
    }

    /**
     * duty comes from optString, so it is never null here. "商家责任" gives value "0", "客户责任" gives
     * "1", and any other text, including an empty string, gives null.
     */
    private static JSONObject getDuty(String duty) throws Exception {

        JSONObject jResult = new JSONObject();
        if (duty.equals("商家责任")) {
            jResult.put("value", "0");
            jResult.put("name", "商家责任");
        } else if (duty.equals("客户责任")) {
            jResult.put("value", "1");
            jResult.put("name", "客户责任");
        } else {
            return null;
        }
        return jResult;
    }

    /**
     * Exact-match lookup over twelve accepted reason labels; each match returns an id, a two-digit
     * value and the label itself as name, and any other text returns null.
     */
    private static JSONObject getReason(String reason) throws Exception {
        if (reason.equals("多次联系不上客户")) {
            return getReasonValue("re_50000", "01", reason);
        } else if (reason.equals("客户误购、多购")) {
            return getReasonValue("re_50001", "02", reason);
        } else if (reason.equals("非质量方面不满意")) {
            return getReasonValue("re_50002", "03", reason);
        } else if (reason.equals("生产商问题")) {
            return getReasonValue("re_50003", "04", reason);
        } else if (reason.equals("物流商/自提点问题，如服务态度，配送延误、包装损坏等")) {
            return getReasonValue("re_50004", "05", reason);
        } else if (reason.equals("库管问题，如备货出错")) {
            return getReasonValue("re_50005", "06", reason);
        } else if (reason.equals("质量问题")) {
            return getReasonValue("re_50006", "07", reason);
        } else if (reason.equals("物流遗失")) {
            return getReasonValue("re_50007", "08", reason);
        } else if (reason.equals("仓库少发货")) {
            return getReasonValue("re_50009", "10", reason);
        } else if (reason.equals("物流破损")) {
            return getReasonValue("re_50010", "11", reason);
        } else if (reason.equals("实物与网站描述不符")) {
            return getReasonValue("re_50011", "12", reason);
        } else if (reason.equals("其他原因")) {
            return getReasonValue("re_50013", "13", reason);
        }
        return null;
    }

    private static JSONObject getReasonValue(String id, String value, String name) throws Exception {

        JSONObject jResult = new JSONObject();
        jResult.put("id", id);
        jResult.put("value", value);
        jResult.put("name", name);
        return jResult;
    }

    /**
     * "商家" maps to value "0" and "客户" to "1"; any other text, including empty, returns null and
     * triggers code 13.
     */
    private static JSONObject getDeliveryPayer(String deliveryPayer) throws Exception {

        JSONObject jResult = new JSONObject();
        if (deliveryPayer.equals("商家")) {
            jResult.put("value", "0");
            jResult.put("name", "商家");
        } else if (deliveryPayer.equals("客户")) {
            jResult.put("value", "1");
            jResult.put("name", "客户");
        } else {
            return null;
        }
        return jResult;
    }

    /**
     * Pickup maps to value "0" and customer ship-back to "1"; any other text returns null and
     * triggers code 14.
     */
    private static JSONObject getDeliveryType(String deliveryType) throws Exception {

        JSONObject jResult = new JSONObject();
        if (deliveryType.equals("上门取货")) {
            jResult.put("value", "0");
            jResult.put("name", "上门取货");
        } else if (deliveryType.equals("客户寄回")) {
            jResult.put("value", "1");
            jResult.put("name", "客户寄回");
        } else {
            return null;
        }
        return jResult;
    }
}
