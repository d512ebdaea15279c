/*
 * Builds the payment form for a payment record and handles the gateway's later notification that
 * settles that record. getPayHTML passes real-pay records to UnionPayRealPay. Otherwise it loads
 * the merchant's gateway parameters by paymentId into this object's fields, collects them with
 * order data into a fixed-order array, and has UnionPayUtils render a signed HTML form.
 * getFromBank reloads the security key, checks the notification's signature, order number and
 * amount, then updates the payment record, its pay details and the order totals, and calls
 * paySuccess. Because configuration is stored in instance fields, later calls on the same instance
 * see the last loaded values.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.unionpayutil.UnionPayUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 *
 * 银联通用网关接口
 *
 */
public class UnionPay extends AbstractPayInterface {

    // 版本号
    private String version = "1.0.0";

    // 字符集编码 默认"UTF-8"
    public static final String charset = "UTF-8";

    // 支付网关地址
    private String gateWay = "https://www.epay.lxdns.com/UpopWeb/api/Pay.action";

    // 后台支付网关地址
    private String backStagegateWay = "https://www.epay.lxdns.com/UpopWeb/api/BSPay.action ";

    // 查询接口地址
    private String queryUrl = "https://www.epay.lxdns.com/UpopWeb/api/Query.action";

    // 商户代码
    private String merId = "";

    // 商户名称
    private String merAbbr = "";

    // 商户前台地址
    private String merFrontEndUrl = "";

    // 商户后台地址
    private String merBackEndUrl = "";

    // 加密类型 默认"MD5"
    public static final String signType = "MD5";

    // 安全校验码
    private String securityKey = "";

    // 银联接口参数常量
    private String signature = "signature";

    // 银联接口参数常量
    private String signMethod = "signMethod";

    // 前台交易信息(不同交易类型，传递参数不同)
    // 交易类型 默认"01"
    private String transType = "01";

    // 原始交易流水号
    private String origQid = "";

    // 支付渠道编码
    private String acqCode = "";

    // 商户类型
    private String merCode = "";

    // 【可选】商品URL
    private String commodityUrl = "";

    // 【可选】商品名称
    private String commodityName = "";

    // 【可选】商品单价
    private String commodityUnitPrice = "";

    // 【可选】商品数量
    private String commodityQuantity = "";

    // 【可选】商品折扣
    private String commodityDiscount = "";

    // 【可选】分期手续费
    private String transferFee = "";

    // 订单相关信息
    // 商户订单号
    private String orderNumber = "";

    // 订单金额
    private String orderAmount = "";

    // 交易币种 默认"156"
    private String orderCurrency = "156";

    // 商户订单时间
    private String orderTime = "";

    // 消费者地址 默认"127.0.0.1"
    private String customerIp = "";

    // 消费者姓名
    private String customerName = "";

    // 默认支付方式
    private String defaultPayType = "";

    // 默认支付银行卡号
    private String defaultBankNumber = "";

    // 订单超时時間
    private String transTimeout = "";

    // 【可选】商户保留信息
    private String merReserved = "";

    // 支付按钮图片URL
    private String icon = "images/btn_pay.gif";

    // 支付按钮宽度
    private int icon_width = 162;

    // 支付按钮高度
    private int icon_height = 36;


    /**
     * Returns either the rendered form HTML or a Chinese message explaining why it could not be
     * built, so callers cannot tell success from failure by type alone.
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Real-pay records take a separate path, and none of the configuration below is loaded for
        // them.
        if (RealPayRecordUtil.isRealPayRec(payRec)) {
            UnionPayRealPay p = new UnionPayRealPay();
            return p.getPayHTML(payRec);
        }


        String html = "";
        String msg = "";
        try {
            // The configuration map is looked up by the record's paymentId; an empty map falls
            // through to the "not configured" message at the end of this block.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
                    .getParameterByPaymentId(payRec
                            .getString("paymentId"));
            if (hm.size() > 0) {
                // The required keys are checked in this order: gateWay, merId, merFrontEndUrl,
                // merBackEndUrl, securityKey, icon. The first missing key returns its message, and
                // fields assigned before it keep their new values on this instance.
                if (hm.containsKey("gateWay")) {
                    gateWay = (String) hm.get("gateWay");
                } else {
                    msg = "支付网关地址参数gateWay没有配置，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("merId")) {
                    merId = (String) hm.get("merId");
                } else {
                    msg = "服务类型参数merId没有配置，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("merFrontEndUrl")) {
                    merFrontEndUrl = (String) hm.get("merFrontEndUrl");
                } else {
                    msg = "服务类型参数merFrontEndUrl没有配置，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("merBackEndUrl")) {
                    merBackEndUrl = (String) hm.get("merBackEndUrl");
                } else {
                    msg = "服务类型参数merBackEndUrl没有配置，请与管理员联系！";
                    return msg;
                }
                // PaymentUtil.getHttpUrl rewrites the configured front-end address with
                // "/payment"; a blank result is treated as a configuration error rather than sent
                // to the gateway.
                merFrontEndUrl = PaymentUtil.getHttpUrl(merFrontEndUrl, "/payment");
                if (StringUtils.isBlank(merFrontEndUrl)) {
                    msg = "参数merFrontEndUrl配置不正确，请与管理员联系！";
                    return msg;
                }
                merBackEndUrl = PaymentUtil.getHttpUrl(merBackEndUrl, "/payment");
                if (StringUtils.isBlank(merBackEndUrl)) {
                    msg = "参数merBackEndUrl配置不正确，请与管理员联系！";
                    return msg;
                }

                if (hm.containsKey("securityKey")) {
                    securityKey = (String) hm.get("securityKey");
                } else {
                    msg = "服务类型参数securityKey没有配置，请与管理员联系";
                    return msg;
                }

                // Unlike the width and height below, the button image is mandatory, so a missing
                // icon key stops form creation.
                if (hm.containsKey("icon")) {
                    icon = (String) hm.get("icon");
                } else {
                    msg = "支付按扭图标url没有配置，请与管理员联系";
                    return msg;
                }


                // Only a positive parsed value replaces the current width. For example, "200" sets
                // 200, while "0" or "-5" keeps the previous value, which is 162 on a fresh
                // instance. The height follows the same rule.
                if (hm.containsKey("icon_width")) {
                    String strIcon_width = (String) hm.get("icon_width");
                    int icon_widthTmp = Util.parseInt(strIcon_width);
                    if (icon_widthTmp > 0) {
                        icon_width = icon_widthTmp;
                    }
                }
                if (hm.containsKey("icon_height")) {
                    String strIcon_height = (String) hm.get("icon_height");
                    int icon_heightTmp = Util.parseInt(strIcon_height);
                    if (icon_heightTmp > 0) {
                        icon_height = icon_heightTmp;
                    }
                }

                // The optional keys only override defaults when present. Note that the
                // configuration key productUrl feeds commodityUrl.
                if (hm.containsKey("productUrl")) {
                    commodityUrl = (String) hm.get("productUrl");
                }
                if (hm.containsKey("version")) {
                    version = (String) hm.get("version");
                }
                if (hm.containsKey("merAbbr")) {
                    merAbbr = (String) hm.get("merAbbr");
                }
                if (hm.containsKey("transType")) {
                    transType = (String) hm.get("transType");
                }
                if (hm.containsKey("transTimeout")) {
                    transTimeout = (String) hm.get("transTimeout");
                }
                if (hm.containsKey("defaultPayType")) {
                    defaultPayType = (String) hm.get("defaultPayType");
                }
                if (hm.containsKey("defaultBankNumber")) {
                    defaultBankNumber = (String) hm.get("defaultBankNumber");
                }

                // The payment record id becomes the gateway order number; getFromBank later
                // requires the notification's orderNumber to equal this same id.
                orderNumber = payRec.optString("payRecId");
                // optLong renders the amount as a plain integer string, e.g. 1999 becomes "1999",
                // which is the exact text getFromBank compares against the notified orderAmount.
                orderAmount = String.valueOf(payRec
                        .optLong("needPayMoneyAmount"));// 订单金额
                // The order time is the current moment formatted as a 14-digit yyyyMMddHHmmss
                // string.
                orderTime = DateUtil.getStringDate(System.currentTimeMillis(),
                        "yyyyMMddHHmmss");// 订单时间
                customerIp = payRec.optString("ip");// 订单客户IP
                // A record without an ip value gets the loopback address so the field is never
                // empty.
                if ("".equals(customerIp)) {
                    customerIp = "127.0.0.1";
                }

                // UnionPayUtils reads this array by position, so reordering or inserting an
                // element would put values under the wrong gateway fields. origQid, acqCode,
                // merCode, the commodity details other than the URL, customerName and merReserved
                // are sent as empty strings.
                String[] valueVo = {version, charset, transType, origQid, merId, merAbbr, acqCode, merCode,
                        commodityUrl, commodityName, commodityUnitPrice, commodityQuantity, commodityDiscount, transferFee,
                        orderNumber, orderAmount, orderCurrency, orderTime, customerIp, customerName, defaultPayType,
                        defaultBankNumber, transTimeout, merFrontEndUrl, merBackEndUrl, merReserved};

                // The button's background image is referenced relative to the parent path with
                // "../" prefixed to the configured icon, and it is sized in pixels from icon_width
                // and icon_height.
                String submitBut = "<input type='submit' id='unionPayButton' class='unionPayButton' value='' style='border:0px;background:url(../" + icon + "); width:" + icon_width + "px;height:" + icon_height + "px;cursor:pointer;'/>";
                // The security key is passed for signing alongside the values, and
                // defaultBankNumber is also passed separately from its slot in the array.
                html = new UnionPayUtils().createPayHtml(valueVo, gateWay, securityKey, defaultBankNumber, submitBut);
                return html;
            } else {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }
        } catch (Exception e) {
            // Any exception, including a missing paymentId in payRec, ends with this generic
            // message after the stack trace is printed.
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
        }

        return msg;

    }


    /**
     * Returns an empty string when processing succeeds or the record was already settled, and a
     * Chinese message for every failure.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs)
            throws Exception {
        String errorMsg = "";
        try {
            // The order is loaded by orderId; an unknown order returns a message before any
            // gateway parameter is read.
            String orderId = payRec.getString("orderId");
            JSONObject order = null;
            order = IsoneOrderEngine.orderService.getOrder(orderId);
            if (order != null) {
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
                        .getParameterByPaymentId(payRec
                                .getString("paymentId"));
                if (hm.size() > 0) {
                    // Only the security key is reloaded here, because it is the sole configuration
                    // value that signature checking needs.
                    if (hm.containsKey("securityKey")) {
                        securityKey = (String) hm.get("securityKey");
                    } else {
                        errorMsg = "服务类型参数securityKey没有配置，请与管理员联系";
                        return errorMsg;
                    }
                    // Values are read in the order of UnionPayUtils.notifyVo so that checkSign
                    // sees them in the same positions it signs; absent request parameters become
                    // null entries.
                    String[] resArr = new String[UnionPayUtils.notifyVo.length];
                    for (int i = 0; i < UnionPayUtils.notifyVo.length; i++) {
                        resArr[i] = request.getParameter(UnionPayUtils.notifyVo[i]);
                    }

                    String param_signature = request.getParameter(signature);
                    String param_signMethod = request.getParameter(signMethod);
                    Boolean signatureCheck = new UnionPayUtils().checkSign(resArr, param_signMethod, param_signature,
                            securityKey);
                    if (!signatureCheck) {
                        // The rejection message appends element 11 of the notified values.
                        errorMsg = "签名不通过，失败原因：" + resArr[11];
                        return errorMsg;
                    }
                    // Only the response code "00" in element 10 proceeds to settlement; any other
                    // code returns the message in the final else branch.
                    if ("00".equals(resArr[10])) {
                        // 取得买家用户ID
                        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                        final String userId = jBuyInfo.optString("userId");
                        /**
                         * 通知返回参数解析
                         */
                        // 银联交易流水号
                        String tranSerialNo = request.getParameter("qid");
                        // 扣款金额
                        String amt = request.getParameter("settleAmount");
                        // A missing or non-numeric settleAmount makes parseLong throw, and the
                        // outer catch turns that into the generic processing message.
                        long LAmount = Long.parseLong(amt);

                        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                        JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                        // A record already in state "1" returns success without changes, so a
                        // repeated notification does not add the amount to the order twice.
                        if (newPayRec != null && "1".equals(newPayRec.optString("state"))) {
                            // 该支付记录已处理
                            return errorMsg;
                        }
                        String notifyOrderNumber = request.getParameter("orderNumber");
                        // The notified order number must equal payRecId, the value getPayHTML sent
                        // as orderNumber.
                        if (!payRec.optString("payRecId").equals(notifyOrderNumber)) {
                            errorMsg = "通知订单号与支付记录不一致，请与管理员联系";
                            return errorMsg;
                        }
                        String notifyOrderAmount = request.getParameter("orderAmount");
                        // The comparison is exact text, so a stored 1999 matches "1999" but not
                        // "1999.00".
                        if (!String.valueOf(payRec.optLong("needPayMoneyAmount")).equals(notifyOrderAmount)) {
                            errorMsg = "通知金额与订单金额不一致，请与管理员联系";
                            return errorMsg;
                        }
                        // The record is marked fully paid: the paid amount is the settled amount,
                        // and the amount still due becomes 0.
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
                        newPayRec.put("tranSerialNo", tranSerialNo);
                        newPayRec.put("state", "1");
                        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
                        // 设置支付流水
                        JSONObject jPayDetails = new JSONObject();
                        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                        jPayDetails.put("tranSerialNo", tranSerialNo);
                        jPayDetails.put("state", "1");
                        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                        String curTime = String.valueOf(System.currentTimeMillis());
                        jPayDetails.put("createTime", curTime);
                        jPayDetails.put("payTime", curTime);
                        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                        long totalOrderNeedPayPrice = OrderPriceUtil
                                .getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                                OrderPriceKey.totalOrderPayPrice);
                        // Example: a total due of 5000, a paid total of 0 and a settlement of 3000
                        // give due 2000 and paid 3000. A settlement of 6000 would clamp due to 0
                        // while paid becomes 6000.
                        totalOrderNeedPayPrice -= LAmount;
                        if (totalOrderNeedPayPrice < 0)
                            totalOrderNeedPayPrice = 0;
                        totalOrderPayPrice += LAmount;
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice,
                                totalOrderNeedPayPrice);
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                        // The order is saved with these changes before paySuccess runs, so the
                        // recorded payment persists even if the status change later fails.
                        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
                        // When money is still owed, paySuccess runs only if
                        // PaymentUtil.checkCancelPay(orderId) returns true; otherwise success is
                        // reported without calling it.
                        if (totalOrderNeedPayPrice != 0) {
                            if (!PaymentUtil.checkCancelPay(orderId)) {
                                return errorMsg;
                            }
                        }
                        // paySuccess decides the final result: true returns the empty string, and
                        // false returns the status-update failure message.
                        Boolean isOk = paySuccess(request, orderId, userId);
                        if (isOk) {
                            return errorMsg;
                        } else {
                            errorMsg = "修改订单状态失败，请与管理员联系！";
                            return errorMsg;
                        }
                    } else {
                        // The failure message includes the response code from element 10.
                        errorMsg = "支付失败，响应码为：" + resArr[10];
                        return errorMsg;
                    }
                } else {
                    errorMsg = "ERROR2，支付接口参数没有配置，请与管理员联系";
                    return errorMsg;
                }
            } else {
                errorMsg = "订单不存在，请与管理员联系";
                return errorMsg;
            }

        } catch (Exception e) {
            // Any exception after the order lookup, such as a missing orderId or an unparsable
            // amount, ends with this generic message.
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }


    /**
     * Refunds are not handled here and return null.
     */
    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    /**
     * Querying is not handled here and returns null.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }


}
