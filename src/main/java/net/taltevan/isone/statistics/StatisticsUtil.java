/*
 * Records storefront user actions as analytics events through SensorsDataUtil, and keeps
 * per-object click counters in the pigeon atom store. Each event method checks its ids, loads the
 * order, product or after-sale document through the engine services, fills one property
 * JSONObject, and sends it through track. track first merges device and client fields taken from
 * request headers and the user-agent. Order and after-sale events then send one detail event per
 * item, reusing the same property object, so each detail carries the order fields plus that item's
 * product fields.
 */
package net.taltevan.isone.statistics;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.tools.CommonValueUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.sensorsdata.SensorsDataUtil;

import nl.bitwalker.useragentutils.UserAgent;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticsUtil {
    /**
     * Event name that trackSignIn sends.
     */
    public static final String SING_IN_EVENT_NAME = "SignIn";
    public static final String FAVOR_PRODUCT_EVENT_NAME = "favor_product";
    /**
     * 加入购物车事件
     */
    public static final String ADD_TO_CART_EVENT_NAME = "addto_shoppingcart";
    /**
     * 提交订单事件
     */
    public static final String SUBMIT_ORDER_EVENT_NAME = "submit_order";
    /**
     * 订单详情事件
     */
    public static final String SUBMIT_ORDER_DETAIL_EVENT_NAME = "submit_order_detail";
    /**
     * 支付事件
     */
    public static final String ORDER_PAID_EVENT_NAME = "to_pay_order";
    /**
     * 支付订单详情事件
     */
    public static final String ORDER_PAID_DETAIL_EVENT_NAME = "to_pay_order_detail";
    /**
     * 取消订单事件
     */
    public static final String ORDER_CANCEL_EVENT_NAME = "cancel_order";
    /**
     * 取消订单详情事件
     */
    public static final String ORDER_CANCEL_DETAIL_EVENT_NAME = "cancel_order_detail";
    /**
     * 申请售后事件
     */
    public static final String APPLY_RETURN_EVENT_NAME = "apply_return";
    /**
     * 申请售后详情事件
     */
    public static final String APPLY_RETURN_DETAIL_EVENT_NAME = "apply_return_detail";
    /**
     * 搜索商品事件
     */
    public static final String SEARCH_PRODUCT_EVENT_NAME = "search_product";
    /**
     * 商品评价事件
     */
    public static final String PRODUCT_APPRAISE_EVENT_NAME = "product_appraise";
    /**
     * 保存收货地址事件
     */
    public static final String SAVE_ADDRESS_EVENT_NAME = "save_address";
    /**
     * 修改折扣事件
     */
    public static final String UPDATE_DISCOUNT_EVENT_NAME = "update_discount";
    /**
     * 绑定卡事件
     */
    public static final String BIND_CARD_EVENT_NAME = "bind_card";
    /**
     * 定位失败事件
     */
    public static final String WJS_LOCATION_FAIL_EVENT_NAME = "wjs_location_fail";
    /**
     * 定位成功事件
     */
    public static final String WJS_LOCATION_SUCCESS_EVENT_NAME = "wjs_location_suc";

    /**
     * Event name that viewProduct sends.
     */
    public static final String PRODUCT_VIEW_EVENT_NAME = "$pageview_product";

    /**
     * Builds the counter key for an object id, for example "p_1" becomes "p_1_ClickCounts";
     * getObjectClickCount and addObjectClickCount both use it, so they read and write the same
     * counter.
     */
    private static String getListName(String objId) throws Exception {
        String name = objId + "_ClickCounts";
        return name;
    }

    /**
     * 获取对象点击数
     *
     * @param objId
     * @return
     */
    public static long getObjectClickCount(String objId) {
        // A blank id returns 0 without touching the store. Any exception during lookup, such as a
        // counter that was never created, also yields 0 instead of propagating.
        try {
            if (StringUtils.isBlank(objId)) {
                return 0;
            }
            String name = getListName(objId);
            return StaticPigeonEngine.pigeon.getAtom().get(name);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Adds count to the object's counter through greaterAndInc. If that call throws for any
     * reason, the counter is created with count as its starting value. An exception from
     * createAndSet itself propagates to the caller.
     */
    public static void addObjectClickCount(String objId, int count) throws Exception {
        String name = getListName(objId);
        try {
            StaticPigeonEngine.pigeon.getAtom().greaterAndInc(name, 0, count);
        } catch (Exception ex) {
            //计数不存在时创建
            StaticPigeonEngine.pigeon.getAtom().createAndSet(name, count);
        }
    }

    /**
     * Every event path ends here. A null property object is replaced by an empty one, and the
     * request's preset fields are merged into it before sending. With a null request nothing is
     * merged, so the event carries only the caller's fields. The return value is whatever
     * SensorsDataUtil.track returns.
     */
    public static JSONObject track(String id, String eventName, JSONObject jProperties, HttpServletRequest request)
            throws Exception {
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        addPresetProperties(jProperties, request);
        return SensorsDataUtil.track(id, eventName, jProperties);
    }

    /**
     * Same enrichment as track, but forwards registerUserId and distinctId to
     * SensorsDataUtil.trackSignUp.
     */
    public static JSONObject trackSignUp(String registerUserId, String distinctId, JSONObject jProperties, HttpServletRequest request)
            throws Exception {
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        addPresetProperties(jProperties, request);
        return SensorsDataUtil.trackSignUp(registerUserId, distinctId, jProperties);
    }

    /**
     * Sends a sign-in event whose properties come only from the request presets; no caller
     * properties are accepted.
     */
    public static JSONObject trackSignIn(String userId, HttpServletRequest request) throws Exception {
        JSONObject jProperties = new JSONObject();
        addPresetProperties(jProperties, request);
        return SensorsDataUtil.track(userId, SING_IN_EVENT_NAME, jProperties);
    }

    /**
     * Returns SensorsDataUtil.profileSet's result for userId, passing jProfiles unchanged.
     */
    public static JSONObject profileSet(String userId, JSONObject jProfiles, HttpServletRequest request) throws Exception {
        JSONObject jProperties = new JSONObject();
        addPresetProperties(jProperties, request);
        return SensorsDataUtil.profileSet(userId, jProfiles);
    }

    /**
     * Returns null instead of an error object when either id is blank. Platform is taken from the
     * request's raw platform header only if the caller set none. Because it is set before track
     * runs, the uppercased preset platform does not replace it.
     */
    public static JSONObject favorProduct(String userId, String productId, JSONObject jProperties,
                                          HttpServletRequest request) throws Exception {
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(userId)) {
            return null;
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        addProductProperties(productId, "", jProperties);
        if (jProperties.isNull("platform")) {
            jProperties.put("platform", getPlatform(request));
        }
        return track(userId, FAVOR_PRODUCT_EVENT_NAME, jProperties, request);
    }

    /**
     * Same flow as favorProduct but under the product page-view event name; blank ids return null.
     */
    public static JSONObject viewProduct(String userId, String productId, JSONObject jProperties,
                                          HttpServletRequest request) throws Exception {
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(userId)) {
            return null;
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        addProductProperties(productId, "", jProperties);
        if (jProperties.isNull("platform")) {
            jProperties.put("platform", getPlatform(request));
        }
        return track(userId, PRODUCT_VIEW_EVENT_NAME, jProperties, request);
    }

    /**
     * Takes objectId, skuId and amount from request parameters. When no front-end login exists,
     * the session id becomes the event's user id, so anonymous visitors are still tracked.
     */
    public static JSONObject add2Cart(HttpServletRequest request) throws Exception {
        if (request == null) {
            return getReturnResult("err", "参数不能为空");
        }
        String productId = request.getParameter("objectId");
        String skuId = request.getParameter("skuId");
        String amount = request.getParameter("amount");
        String userId = LoginSessionUtils.getFrontendLoginUserId(request);
        if (StringUtils.isBlank(userId)) {
            userId = IsoneBaseEngine.sessionService.getSessionId(request);
        }
        JSONObject jProperties = new JSONObject();
        jProperties.put("product_id", productId);
        if (StringUtils.isNotBlank(productId)) {
            jProperties.put("product_amount", amount);
            //固定为PC
            jProperties.put("platform", "PC");
            // Product details, amount and the fixed PC platform are added only for a non-blank
            // product id. product_id itself is always written, even when blank.
            addProductProperties(productId, skuId, jProperties);
        }
        return track(userId, ADD_TO_CART_EVENT_NAME, jProperties, request);
    }

    /**
     * 提交订单事件
     *
     * @param orderId
     * @param jProperties
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject submitOrder(String orderId, JSONObject jProperties, HttpServletRequest request) throws Exception {
        // Unlike most event methods, a null request is rejected here as well as a blank order id.
        if (StringUtils.isBlank(orderId) || request == null) {
            return getReturnResult("err", "参数不能为空");
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return getReturnResult("err", "订单ID错误，取不到订单");
        }
        String buyerId = OrderUtil.getBuyerId(jOrder);
        if (jProperties.isNull("platform")) {
            jProperties.put("platform", getPlatform(jOrder));
        }

        addOrderProperties(jOrder, jProperties);
        // track merges the request presets into jProperties itself. trackOrderDetail reuses that
        // same object without a request, so every detail event still carries the device fields
        // gathered here.
        track(buyerId, SUBMIT_ORDER_EVENT_NAME, jProperties, request);
        trackOrderDetail(jOrder, jProperties, SUBMIT_ORDER_DETAIL_EVENT_NAME);
        return getReturnResult("ok", "提交成功");
    }

    /**
     * 实收付款记录支付
     * @param realPayRecId
     * @param jProperties
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject toPayOrder(String realPayRecId, JSONObject jProperties, HttpServletRequest request) throws Exception {
        if (StringUtils.isBlank(realPayRecId) || request == null) {
            return getReturnResult("err", "参数不能为空");
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        // The id is trimmed and looked up first as a pay record id, then as an outer transaction
        // id. Only when both lookups fail does the method return an error.
        RealPayRecord jRealPayRecord = IsoneModulesEngine.realPayRecordService.get(realPayRecId.trim());
        if (jRealPayRecord == null) {
            //按外部交易id查找
            jRealPayRecord = IsoneModulesEngine.realPayRecordService.getRealPayRecByOuterId(realPayRecId.trim());
            if (jRealPayRecord == null) {
                return getReturnResult("err", "支付记录ID错误，取不到支付记录:" + realPayRecId);
            }
        }
        //逐个订单填充属性
        String orderIds = jRealPayRecord.getOrderIds();
        if (StringUtils.isBlank(orderIds)) {
            return getReturnResult("err", "支付记录字段错误，没有订单ID字段");
        }
        // orderIds is a comma-separated list, and ids that resolve to no order are skipped. Every
        // order found writes the same keys into the one jProperties, so after the loop it holds
        // the values of the last order found. Platform is kept from the first order that set it.
        String[] array = orderIds.split(",");
        for (int i = 0; i < array.length; i++) {
            String orderId = array[i];
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder != null) {
                OrderUtil.getBuyerId(jOrder);
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);

                if (jProperties.isNull("platform")) {
                    jProperties.put("platform", getPlatform(jOrder));
                }
                // Here order_id is the order's own id, while addOrderProperties writes the alias
                // code under the same key.
                jProperties.put("order_id", OrderUtil.getOrderId(jOrder));
                jProperties.put("order_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice));
                jProperties.put("product_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalProductPrice));
                jProperties.put("delivery_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalDeliveryRealPrice));
                jProperties.put("card_pay_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.storedCardPayPrice));
                jProperties.put("coupon_pay_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.ticketPayPrice));
                jProperties.put("integral_pay_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.integralPayPrice));
                // A blank needInvoice value is reported as "不需要"; any other value is passed
                // through as stored.
                jProperties.put("need_invoice",
                        StringUtils.isBlank(jInvoiceInfo.optString("needInvoice")) ? "不需要" : jInvoiceInfo.optString("needInvoice"));
                jProperties.put("payment_name", jRealPayRecord.getPaymentName());
                addPresetProperties(jProperties, request);
            }
        }
        return getReturnResult("ok", "提交成功");
    }

    /**
     * 订单支付事件
     *
     * @param orderId
     * @param jProperties
     * @return
     */
    public static JSONObject orderPaid(String orderId, JSONObject jProperties) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return getReturnResult("err", "参数不能为空");
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return getReturnResult("err", "订单ID错误，取不到订单");
        }
        // The pay state is read from the order's state list. Any state other than OrderState.p201
        // returns an err result, and no event is sent.
        OrderState payState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
        //只有已支付状态才触发支付事件
        if (!OrderState.p201.equals(payState)) {
            return getReturnResult("err", "订单ID错误，取不到订单");
        }
        String buyerId = OrderUtil.getBuyerId(jOrder);
        if (jProperties.isNull("platform")) {
            jProperties.put("platform", getPlatform(jOrder));
        }
        addOrderProperties(jOrder, jProperties);
        // A null request is passed, so neither this event nor its detail events get preset device
        // fields; only order-derived fields and any caller properties are sent.
        track(buyerId, ORDER_PAID_EVENT_NAME, jProperties, null);
        trackOrderDetail(jOrder, jProperties, ORDER_PAID_DETAIL_EVENT_NAME);
        return getReturnResult("ok", "提交成功");
    }

    /**
     * 订单取消事件
     *
     * @param orderId
     * @param jProperties
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject cancelOrder(String orderId, JSONObject jProperties, HttpServletRequest request) throws Exception {
        if (StringUtils.isBlank(orderId)) {
            return getReturnResult("err", "参数不能为空");
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return getReturnResult("err", "订单ID错误，取不到订单");
        }
        String buyerId = OrderUtil.getBuyerId(jOrder);
        if (jProperties.isNull("platform")) {
            jProperties.put("platform", getPlatform(jOrder));
        }
        addOrderProperties(jOrder, jProperties);
        // The caller's cancel_reason is replaced by its text label. For example, "3" becomes
        // "商品价格较贵", "12" becomes "没有填写取消原因", and a non-numeric reason stays as given. This runs
        // after addOrderProperties, so the order fields cannot overwrite it.
        jProperties.put("cancel_reason", getCancelReason(jProperties.optString("cancel_reason")));
        track(buyerId, ORDER_CANCEL_EVENT_NAME, jProperties, request);
        trackOrderDetail(jOrder, jProperties, ORDER_CANCEL_DETAIL_EVENT_NAME);
        return getReturnResult("ok", "提交成功");
    }

    /**
     * 申请售后事件
     *
     * @param returnDocId
     * @param jProperties
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject applyAfterService(String returnDocId, JSONObject jProperties, HttpServletRequest request) throws Exception {
        if (StringUtils.isBlank(returnDocId)) {
            return getReturnResult("err", "参数不能为空");
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        // The after-sale document is the required input. The linked order only adds order_id,
        // order_price and platform when orderId is present and resolves.
        JSONObject jAfterDoc = IsoneModulesEngine.afterService.getOrder(returnDocId);
        if (jAfterDoc == null) {
            return getReturnResult("err", "售后单据ID错误，取不到售后单据");
        }
        // optString returns an empty string when orderId is missing, so a document without an
        // order skips the order fields instead of failing.
        String orderId = jAfterDoc.optString("orderId");
        if (StringUtils.isNotBlank(orderId)) {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (jOrder != null) {
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
                jProperties.put("order_id", OrderUtil.getOrderId(jOrder));
                jProperties.put("order_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice));
                if (jProperties.isNull("platform")) {
                    jProperties.put("platform", getPlatform(jOrder));
                }
            }
        }
        jProperties.put("return_doc_id", returnDocId);
        jProperties.put("return_doc_type", CommonValueUtil.getOrderType(jAfterDoc));
        jProperties.put("return_reason", CommonValueUtil.getReason(jAfterDoc, true));
        JSONObject jBuyerInfo = jAfterDoc.optJSONObject("buyerInfo");
        // With no buyerInfo the event is sent with an empty user id instead of being dropped.
        track(jBuyerInfo != null ? jBuyerInfo.optString("userId") : "", APPLY_RETURN_EVENT_NAME, jProperties, request);
        JSONArray jItems = ReturnOrderValueUtil.getItems(jAfterDoc);
        // One detail event is sent per returned item, all sharing jProperties. An item whose
        // product is blank or not found adds nothing, so it keeps the product fields set by the
        // previous item.
        for (int i = 0; i < jItems.length(); i++) {
            JSONObject jItem = jItems.optJSONObject(i);
            String skuId = jItem.optString("skuId");
            String productId = jItem.optString("productId");
            addProductProperties(productId, skuId, jProperties);
            track(jBuyerInfo != null ? jBuyerInfo.optString("userId") : "", APPLY_RETURN_DETAIL_EVENT_NAME, jProperties, request);
        }
        return getReturnResult("ok", "提交成功");
    }

    /**
     * 商品搜索事件
     *
     * @param userId
     * @param jProperties
     * @param request
     * @return
     * @throws Exception
     */
    public static JSONObject searchProduct(String userId, JSONObject jProperties, HttpServletRequest request) throws Exception {
        if (StringUtils.isBlank(userId)) {
            return getReturnResult("err", "参数不能为空");
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        // Search properties such as the keyword come only from the caller; this method adds just
        // the platform and the request presets.
        if (jProperties.isNull("platform")) {
            jProperties.put("platform", getPlatform(request));
        }
        return track(userId, SEARCH_PRODUCT_EVENT_NAME, jProperties, request);
    }

    /**
     * 商品评价事件
     *
     * @param productId
     * @param skuId
     * @param userId
     * @param jProperties
     * @return
     * @throws Exception
     */
    public static JSONObject productAppraise(String productId, String skuId, String userId, JSONObject jProperties, HttpServletRequest request) throws Exception {
        // All three ids are required. skuId must be given here, unlike elsewhere, where a blank
        // sku falls back to the product's head sku.
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(userId) || StringUtils.isBlank(skuId)) {
            return getReturnResult("err", "参数不能为空");
        }
        if (jProperties == null) {
            jProperties = new JSONObject();
        }
        if (jProperties.isNull("platform")) {
            jProperties.put("platform", getPlatform(request));
        }
        addProductProperties(productId, skuId, jProperties);
        return track(userId, PRODUCT_APPRAISE_EVENT_NAME, jProperties, request);
    }

    /**
     * Maps the order's orderSource to a platform label. For example, mobile_androidApp gives
     * "Android", mobile_iosApp gives "IOS", and all three web sources give "H5". front, blank and
     * any unlisted source give "PC". Only a null order gives null.
     */
    private static String getPlatform(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        String orderSource = jOrder.optString("orderSource");
        String platform = "PC";
        // optString yields an empty string for a missing orderSource, so equals is always called
        // on a non-null value.
        if (orderSource.equals(OrderSource.mobile_androidApp.name())) {
            platform = "Android";
        } else if (orderSource.equals(OrderSource.mobile_androidWeb.name())) {
            platform = "H5";
        } else if (orderSource.equals(OrderSource.mobile_iosApp.name())) {
            platform = "IOS";
        } else if (orderSource.equals(OrderSource.mobile_iosWeb.name())) {
            platform = "H5";
        } else if (orderSource.equals(OrderSource.mobile_web.name())) {
            platform = "H5";
        } else if (orderSource.equals(OrderSource.front.name())) {
            platform = "PC";
        } else {
            platform = "PC";
        }
        return platform;
    }

    /**
     * Returns the platform header exactly as sent, with no uppercasing or user-agent fallback. A
     * null request gives null.
     */
    private static String getPlatform(HttpServletRequest request) throws Exception {
        if (request == null) {
            return null;
        }
        return request.getHeader("platform");
    }

    /**
     * Blank or non-numeric input is returned unchanged. Numbers 1 to 8 map to fixed labels, and
     * any other number maps to the "no reason given" label.
     */
    private static String getCancelReason(String cancelReason) {
        if (StringUtils.isBlank(cancelReason) || !Util.isNumb(cancelReason)) {
            return cancelReason;
        }
        String reasonStr = "";
        // Util.isNumb has already accepted the text. A value too large for an int would still make
        // parseInt throw.
        int reason = Integer.parseInt(cancelReason);
        switch (reason) {
            case 1:
                reasonStr = "现在不想购";
                break;
            case 2:
                reasonStr = "支付不成功";
                break;
            case 3:
                reasonStr = "商品价格较贵";
                break;
            case 4:
                reasonStr = "等待时间过长";
                break;
            case 5:
                reasonStr = "有商品缺货";
                break;
            case 6:
                reasonStr = "更换或添加新商品";
                break;
            case 7:
                reasonStr = "错误或重复下单";
                break;
            case 8:
                reasonStr = "其它";
                break;
            default:
                reasonStr = "没有填写取消原因";
        }
        return reasonStr;
    }

    /**
     * Builds the {state, msg} object that the order and after-sale methods return. state is "ok"
     * or "err", and msg is the text to show.
     */
    private static JSONObject getReturnResult(String state, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("state", state);
        jResult.put("msg", msg);
        return jResult;
    }

    /**
     * Collects device and client fields from request headers. Missing ones are filled from the
     * parsed user-agent or the client IP, and blank text fields are normalised to "". A null
     * request returns null, but addPresetProperties never calls it with one.
     */
    private static JSONObject getPresetProperties(HttpServletRequest request) throws Exception {
        if (request == null) {
            return null;
        }
        String platform = request.getHeader("platform");
        String $app_version = request.getHeader("$app_version");
        String $manufacturer = request.getHeader("$manufacturer");
        String $model = request.getHeader("$model");
        String $os = request.getHeader("$os");
        String $os_version = request.getHeader("$os_version");
        String $screen_height = request.getHeader("$screen_height");
        String $screen_width = request.getHeader("$screen_width");
        String $wifi = request.getHeader("$wifi");
        String $browser = request.getHeader("$browser");
        String $browser_version = request.getHeader("$browser_version");
        String $carrier = request.getHeader("$carrier");
        String $network_type = request.getHeader("$network_type");
        String userAgent = request.getHeader("user-agent");
        String $ip = request.getHeader("$ip");
        String $country = request.getHeader("$country");
        String $city = request.getHeader("$city");
        String $province = request.getHeader("$province");
        String $userid = request.getHeader("userid");

        // The user-agent is parsed even when platform and os headers are present, since browser
        // and browser version may still be missing.
        UserAgent us = UserAgent.parseUserAgentString(userAgent);

        //platform为空时从user-agent中解析
        if (StringUtils.isBlank(platform) && StringUtils.isNotBlank(userAgent)) {
            // Looks for a space-separated token of the form PlatForm/value. For example,
            // "Mozilla/5.0 PlatForm/Android" sets platform to "Android". Tokens with more than one
            // slash are ignored, and if several tokens match, the last one wins.
            String[] array = userAgent.split(" ");
            for (int i = 0; i < array.length; i++) {
                //PlatForm/Android
                String str = array[i];
                if (StringUtils.isBlank(str)) {
                    continue;
                }
                String[] array2 = str.split("/");
                if (StringUtils.equals(array2[0], "PlatForm") && array2.length == 2) {
                    platform = array2[1];
                }
            }
        }
        // The $ip header takes precedence. Only when it is blank is the address worked out from
        // the request by Util.getClientIP.
        if (StringUtils.isBlank($ip)) {
            $ip = Util.getClientIP(request);
        }
        //仍为空则默认设为PC
        if (StringUtils.isBlank(platform)) {
            platform = "PC";
        }
        if (StringUtils.isBlank($os) && us.getOperatingSystem() != null) {
            $os = us.getOperatingSystem().getName();
        }
        if (StringUtils.isBlank($browser) && us.getBrowser() != null) {
            $browser = us.getBrowser().getName();
        }
        if (StringUtils.isBlank($browser_version) && us.getBrowserVersion() != null) {
            $browser_version = us.getBrowserVersion().getVersion();
        }
        JSONObject jProperties = new JSONObject();
        // Platform is uppercased, so a user-agent token "Android" ends up as "ANDROID". The "PC"
        // default above means this is never blank.
        jProperties.put("platform", StringUtils.isNotBlank(platform) ? platform.toUpperCase() : "");
        jProperties.put("$country", StringUtils.isNotBlank($country) ? $country : "");
        jProperties.put("$city", StringUtils.isNotBlank($city) ? $city : "");
        jProperties.put("$province", StringUtils.isNotBlank($province) ? $province : "");
        jProperties.put("$app_version", StringUtils.isNotBlank($app_version) ? $app_version : "");
        jProperties.put("$manufacturer", StringUtils.isNotBlank($manufacturer) ? $manufacturer : "");
        jProperties.put("$model", StringUtils.isNotBlank($model) ? $model : "");
        jProperties.put("$os", $os);
        jProperties.put("$os_version", StringUtils.isNotBlank($os_version) ? $os_version : "");
        // Screen sizes become integers; missing or non-numeric headers give 0.
        jProperties.put("$screen_height", Util.isNumb($screen_height) ? Integer.parseInt($screen_height) : 0);
        jProperties.put("$screen_width", Util.isNumb($screen_width) ? Integer.parseInt($screen_width) : 0);
        // $wifi is true only for the header text "true" in any case; a missing header or any other
        // text gives false.
        jProperties.put("$wifi", Boolean.parseBoolean($wifi));
        jProperties.put("$browser", $browser);
        jProperties.put("$browser_version", $browser_version);
        jProperties.put("$carrier", StringUtils.isNotBlank($carrier) ? $carrier : "");
        jProperties.put("$network_type", StringUtils.isNotBlank($network_type) ? $network_type : "");
        jProperties.put("$ip", StringUtils.isNotBlank($ip) ? $ip : "");
        jProperties.put("userid", StringUtils.isNotBlank($userid) ? $userid : "");
        return jProperties;
    }

    /**
     * Merges every preset key into jProperties and overwrites caller values with the same key. The
     * exception is platform, which is kept if already set.
     */
    private static void addPresetProperties(JSONObject jProperties, HttpServletRequest request) throws Exception {
        if (jProperties == null || request == null) {
            return;
        }
        JSONObject jPresetProperties = getPresetProperties(request);
        // Iterates over the backing map's key set and copies each value through getObjectMap, so
        // the values added are the stored objects as they are.
        Iterator it = jPresetProperties.getObjectMap().keySet().iterator();
        while (it.hasNext()) {
            String key = it.next().toString();
            // Platform is copied from the presets only when the event has none yet, so the event
            // keeps whatever platform the caller or the event method already set.
            if (StringUtils.equals(key, "platform") && !jProperties.isNull("platform")) {
                continue;
            }
            jProperties.put(key, jPresetProperties.getObjectMap().get(key));
        }
    }

    /**
     * 添加商品属性
     *
     * @param productId
     * @param jProperties
     */
    private static void addProductProperties(String productId, String skuId, JSONObject jProperties) throws Exception {
        // Writes product fields into jProperties in place. A blank id or unknown product returns
        // early and leaves any earlier product fields untouched, which the per-item detail loops
        // rely on.
        if (StringUtils.isBlank(productId) || jProperties == null) {
            return;
        }

        // The product is loaded first, so an unknown product returns before any sku, column, brand
        // or price lookups run.
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return;
        }

        //判断skuid是否存在，如果不存在那么设置为productId对应的第一个skuId
        String defaultSkuId = "";
        // The head sku is the fallback twice: it replaces a blank skuId, and it supplies the price
        // when the given sku has no price entry.
        JSONObject headSku = SkuUtil.getHeadSku(productId);
        if(headSku != null){
            defaultSkuId = headSku.optString("id");
        }

        if (StringUtils.isBlank(skuId)) {
            skuId = headSku == null ? "" : headSku.optString("id");
        }
        String brandId = jProduct.optString("brandColumnId");
        String columnId = jProduct.optString("columnId");
        // Builds the category name path, joined by "-", from the product's column, without its
        // first level under the c_10000 root.
        String columnPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(columnId, "c_10000", "-");
        // The path is split back into names. product_category1 to 3 take up to the first three
        // levels, and missing levels are "".
        String[] array = columnPath.split("-");
        String brandName = "";
        // The c_brand_other brand uses the product's free-text otherBrandName. Any other id is
        // looked up, and an unknown brand gives "".
        if (StringUtils.equals(brandId, "c_brand_other")) {
            brandName = jProduct.optString("otherBrandName");
        } else {
            JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
            brandName = jBrand == null ? "" : jBrand.optString("name");
        }
        String outPrice = "";
        String price = "";
        //取sku对应的会员价格，取不到时用默认sku的
        String priceId = jProduct.optString("priceId");
        // The price record is keyed by sku id under "values". Each sku holds member price entries
        // for the user group key used below.
        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        if (jPrice != null) {
            JSONObject jValues = jPrice.optJSONObject("values");
            if (jValues != null) {
                // optJSONObject returns null for a missing sku key, which triggers the fallback to
                // the head sku's prices.
                JSONObject skuPrice = jValues.optJSONObject(skuId);
                if(skuPrice == null){
                    skuPrice = jValues.optJSONObject(defaultSkuId);
                }
                String priceKey = "entitytype_usergroup_c_101";
                // Without this user-group price list, both product_outprice and product_price stay
                // "".
                if (skuPrice != null && skuPrice.optJSONArray(priceKey) != null) {
                    JSONArray memberPrices = skuPrice.getJSONArray(priceKey);
                    for (int i = 0; i < memberPrices.length(); i++) {
                        JSONObject jMemberPrice = memberPrices.optJSONObject(i);
                        String isSpecialPrice = jMemberPrice.optString("isSpecialPrice");
                        // Entries flagged "Y" are special prices and count only while the current
                        // time is strictly inside their begin and end window. Other entries give
                        // the regular price. When several entries qualify, the last one in the
                        // array wins.
                        if (StringUtils.equals(isSpecialPrice, "Y")) {
                            long beginDateTime = jMemberPrice.optLong("beginDateTime");
                            long endDateTime = jMemberPrice.optLong("endDateTime");
                            long curTime = System.currentTimeMillis();
                            // Worked case: a regular entry of 1999 and a special entry of 1599
                            // whose window holds now. outPrice is formatted from 1999 and price
                            // from 1599. If the special window has passed, price stays blank and
                            // falls back to outPrice.
                            if (curTime > beginDateTime && curTime < endDateTime) {
                                price = PriceUtil.divide100(jMemberPrice.optLong("unitPrice"));
                            }
                        } else {
                            outPrice = PriceUtil.divide100(jMemberPrice.optLong("unitPrice"));
                        }
                    }
                    // Without an active special price, the selling price equals the regular price,
                    // so product_price is blank only when no price was found at all.
                    if (StringUtils.isBlank(price)) {
                        price = outPrice;
                    }
                }
            }
        }
        // A sku object holding only the id is enough for getRealAmount to report stock for this
        // sku.
        JSONObject jSku = new JSONObject();
        jSku.put("id", skuId);

        // Guards keep short category paths from indexing past the array; a one-level path fills
        // only product_category1.
        jProperties.put("product_category1", array.length >= 1 ? array[0] : "");
        jProperties.put("product_category2", array.length >= 2 ? array[1] : "");
        jProperties.put("product_category3", array.length >= 3 ? array[2] : "");
        jProperties.put("brand", brandName);
        jProperties.put("product_id", productId);
        jProperties.put("product_name", jProduct.optString("name"));
        jProperties.put("sku_id", skuId);
        jProperties.put("product_outprice", outPrice);
        jProperties.put("product_price", price);
        //是否有库存
        jProperties.put("inventory", IsoneModulesEngine.pskuService.getRealAmount(jProduct, jSku) > 0 ? "是" : "否");
    }

    /**
     * Writes the order-level fields shared by the submit, pay and cancel events, reading prices
     * and invoice data through OrderUtil and OrderPriceUtil. Prices are formatted with
     * OrderPriceUtil.getPriceFormatValue, and product_amount is written as a string.
     */
    private static void addOrderProperties(JSONObject jOrder, JSONObject jProperties) throws Exception {
        if (jOrder == null || jProperties == null) {
            return;
        }
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
        JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
        // The order's alias code is used as order_id for these events.
        jProperties.put("order_id", OrderUtil.getOrderAliasCode(jOrder));
        jProperties.put("order_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderRealPrice));
        jProperties.put("order_tax", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalTaxPrice));
        jProperties.put("delivery_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalDeliveryRealPrice));
        jProperties.put("need_invoice",
                StringUtils.isBlank(jInvoiceInfo.optString("needInvoice")) ? "不需要" : jInvoiceInfo.optString("needInvoice"));
        jProperties.put("order_prefer_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalOrderPreferPrice));
        jProperties.put("card_pay_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.storedCardPayPrice));
        jProperties.put("coupon_pay_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.ticketPayPrice));
        jProperties.put("integral_pay_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.integralPayPrice));
        jProperties.put("product_price", OrderPriceUtil.getPriceFormatValue(jPriceInfo, OrderPriceKey.totalProductPrice));
        jProperties.put("product_amount", OrderUtil.getProductAmount(jOrder) + "");
        //支付方式
        String payway = "";
        // payway is written only when the order has at least one pay record. Records whose
        // interface id is one of the three listed are passed over. The last remaining record's
        // payment name is used, or "" if every record was passed over.
        JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jOrder);
        if (jPayRecs != null && jPayRecs.length() > 0) {
            for (int i = 0; i < jPayRecs.length(); i++) {
                JSONObject jPayRec = jPayRecs.optJSONObject(i);
                String payInterfaceId = jPayRec.optString("payInterfaceId");
                if (StringUtils.equals(payInterfaceId, "payi_4") || StringUtils.equals(payInterfaceId, "payi_10") || StringUtils.equals(payInterfaceId, "payi_2")) {
                    continue;
                }
                payway = jPayRec.optString("paymentName");
            }
            jProperties.put("payway", payway);
        }
    }

    /**
     * Sends one event per order item under eventName, attributed to the order's buyer. All items
     * share jProperties, so each event has the order fields plus the current item's product
     * fields.
     */
    private static void trackOrderDetail(JSONObject jOrder, JSONObject jProperties, String eventName) throws Exception {
        if (StringUtils.isBlank(eventName) || jOrder == null || jProperties == null) {
            return;
        }
        JSONArray jItems = OrderUtil.getItems(jOrder);
        for (int i = 0; i < jItems.length(); i++) {
            JSONObject jItem = jItems.optJSONObject(i);
            String productId = jItem.optString("productId");
            String skuId = jItem.optString("skuId");
            addProductProperties(productId, skuId, jProperties);
            // A null request is passed, so no presets are merged again. Any presets already merged
            // into jProperties by the order-level track call are still present.
            track(OrderUtil.getBuyerId(jOrder), eventName, jProperties, null);
        }
    }
}
