/*
 * Builds the HTML form that sends a pay record to the external PayGate card gateway, and handles
 * the gateway's payment notification for it. Both directions are signed with the same uppercase
 * MD5 scheme: configured parameters and payment values are concatenated with the merchant key and
 * hashed by md5. getPayHTML reads the merchant parameters for the pay record's paymentId into
 * instance fields, signs them and writes them out as hidden inputs. getFromBank reloads merchant
 * id, key and notify URL into the same fields, checks the returned signature, and on status 20
 * records the payment on the order, saves it and calls paySuccess once nothing remains to pay.
 * Both methods return either a result or a message text rather than throwing, and the fields they
 * share keep their values between calls on one instance.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ChinaBankPay extends AbstractPayInterface {

    /**
     * Replaced by the configured payGateUrl before any form is built; getPayHTML returns a message
     * when that parameter is absent, so this default is never posted.
     */
    private String payGateUrl = "https://pay3.chinabank.com.cn/PayGate";//支付网关地址

    private String v_mid = "";  //商户号
    private String v_oid = "";  //商户系统订单号
    private String v_amount = ""; //订单总金额
    /**
     * Kept as CNY only when the moneytype parameter is missing or blank; getFromBank overwrites it
     * with the currency from the request, and that value stays on the instance for later calls.
     */
    private String v_moneytype = "CNY"; //币别
    private String v_url = "";  //支付完成通知接收URL
    private String key = "";  //MD5密钥

    /**
     * Holds the most recently computed uppercase hex signature; only getPayHTML sends it, while
     * getFromBank compares against its local copy.
     */
    private String v_md5info = "";//加密签名串：供校验拼加密签名串用
    /**
     * Never assigned in this class, so the form always posts it empty.
     */
    private String remark1 = "";
    /**
     * Ends up wrapped as [url:=...] before being posted, in the form the gateway reads for the
     * return page.
     */
    private String remark2 = "";  //可以放支付完成页面的返回URL

    /**
     * These receiver and orderer fields are never assigned in this class, so every form posts them
     * with empty values.
     */
    private String v_rcvname = "";//收货人姓名
    private String v_rcvaddr = "";  //收货人地址
    private String v_rcvtel = "";   //收货人电话

    private String v_rcvpost = "";//收货人邮编
    private String v_rcvemail = "";  //收货人E－mail
    private String v_rcvmobile = "";//收货人手机号

    private String v_ordername = "";//订货人姓名
    private String v_orderaddr = "";//订货人地址
    private String v_ordertel = ""; //订货人电话

    private String v_orderpost = "";//订货人邮编
    private String v_orderemail = "";//订货人E－mail
    private String v_ordermobile = "";//订货人手机号

    private String icon = "images/btn_pay.gif";
    /**
     * Fallback button size, kept when icon_width or icon_height is missing or parses to zero or
     * less.
     */
    private int icon_width = 162;
    private int icon_height = 36;

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Returned only when every required parameter is present; every early return yields a
        // message instead, and callers receive both as plain strings.
        StringBuffer html = new StringBuffer();
        String msg = "";

        try {
            // The returned order is not used here; an exception from this lookup still lands in
            // the catch below and yields the generic message.
            IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));

            /*获取支付接口参数：网关地址、商户号、通知URL、返回URL、密钥、图标*/
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
            // An empty parameter map means the payment method has no configuration at all.
            if (hm.size() > 0) {

                if (hm.containsKey("payGateUrl")) {
                    payGateUrl = (String) hm.get("payGateUrl"); //支付网关地址
                } else {
                    msg = "支付网关地址参数payGateUrl没有配置，请与管理员联系！";
                    return msg;
                }

                if (hm.containsKey("merId")) {
                    v_mid = (String) hm.get("merId"); //商户号
                } else {
                    msg = "服务类型参数merId没有配置，请与管理员联系！";
                    return msg;
                }

                // Optional: a missing or blank moneytype leaves the current currency in place.
                if (hm.containsKey("moneytype")) {
                    String moneytype = (String) hm.get("moneytype");
                    if (StringUtils.isNotBlank(moneytype)) {
                        v_moneytype = moneytype;
                    }
                }

                if (hm.containsKey("paeUrl")) {
                    v_url = (String) hm.get("paeUrl");
                } else {
                    msg = "支付完成通知接收URL参数paeUrl没有配置，请与管理员联系！";
                    return msg;
                }
                // A blank result from PaymentUtil.getHttpUrl is treated as a bad configuration, so
                // the form is never built with an unusable notify URL.
                v_url = PaymentUtil.getHttpUrl(v_url, "/payment");
                if (StringUtils.isBlank(v_url)) {
                    msg = "参数v_url配置不正确，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("backUrl")) {
                    remark2 = (String) hm.get("backUrl");
                } else {
                    msg = "支付完成后跳转返回的网址URL参数backUrl没有配置，请与管理员联系！";
                    return msg;
                }
                remark2 = PaymentUtil.getHttpUrl(remark2, "/payment");
                if (StringUtils.isBlank(remark2)) {
                    msg = "参数remark2配置不正确，请与管理员联系！";
                    return msg;
                }
                //格式正确，设置在hidden表单串中动态跳转使用
                remark2 = "[url:=" + remark2 + "]";

                if (hm.containsKey("key")) {
                    key = (String) hm.get("key");   //签名密钥
                } else {
                    msg = "MD5密钥没配置，请与管理员联系！";
                    return msg;
                }
                if (hm.containsKey("icon")) {
                    icon = (String) hm.get("icon");
                } else {
                    msg = "支付按扭图标url没有配置，请与管理员联系";
                    return msg;
                }
                if (hm.containsKey("icon_width")) {
                    String strIcon_width = (String) hm.get("icon_width");
                    // Values that do not parse to a positive number are ignored, leaving the
                    // previous size.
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
            } else {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }



            // The pay record id, not the order id, is posted as the merchant order number, so a
            // single order with several pay records can be paid record by record.
            v_oid = payRec.optString("payRecId");//网站唯一订单号
            v_amount = payRec.optString("fNeedPayMoneyAmount");//订单总金额
            /*组成md5密文*/
            String md5Str = v_amount + v_moneytype + v_oid + v_mid + v_url + key;
            // md5 returns lowercase hex, which is uppercased here.
            v_md5info = md5(md5Str).toUpperCase();

            // target _top makes the gateway page replace the whole window even when this form is
            // shown inside a frame.
            html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='" + payGateUrl + "'>");
            html.append("<input type=\"hidden\" name=\"v_md5info\"    value=" + v_md5info + " size=\"100\">");
            html.append("<input type=\"hidden\" name=\"v_mid\"        value=" + v_mid + ">");
            html.append("<input type=\"hidden\" name=\"v_oid\"        value=" + v_oid + ">");
            html.append("<input type=\"hidden\" name=\"v_amount\"     value=" + v_amount + ">");
            html.append("<input type=\"hidden\" name=\"v_moneytype\"  value=" + v_moneytype + ">");
            html.append("<input type=\"hidden\" name=\"v_url\"        value=" + v_url + "> ");

            html.append("<input type=\"hidden\"  name=\"remark1\" value=" + remark1 + ">");
            html.append("<input type=\"hidden\"  name=\"remark2\" value=" + remark2 + ">");
            html.append("<input type=\"hidden\"  name=\"v_rcvname\"      value=" + v_rcvname + ">");
            html.append("<input type=\"hidden\"  name=\"v_rcvaddr\"      value=" + v_rcvaddr + ">");
            html.append("<input type=\"hidden\"  name=\"v_rcvtel\"       value=" + v_rcvtel + ">");
            html.append("<input type=\"hidden\"  name=\"v_rcvpost\"      value=" + v_rcvpost + ">");

            html.append("<input type=\"hidden\"  name=\"v_rcvemail\"      value=" + v_rcvemail + ">");
            html.append("<input type=\"hidden\"  name=\"v_rcvmobile\"      value=" + v_rcvmobile + ">");
            html.append("<input type=\"hidden\"  name=\"v_ordername\"      value=" + v_ordername + ">");
            html.append("<input type=\"hidden\"  name=\"v_orderaddr\"      value=" + v_orderaddr + ">");
            html.append("<input type=\"hidden\"  name=\"v_ordertel\"      value=" + v_ordertel + ">");
            html.append("<input type=\"hidden\"  name=\"v_orderpost\"      value=" + v_orderpost + ">");
            html.append("<input type=\"hidden\"  name=\"v_orderemail\"      value=" + v_orderemail + ">");
            html.append("<input type=\"hidden\"  name=\"v_ordermobile\"      value=" + v_ordermobile + ">");

            // The icon path is resolved one directory up from the current page.
            html.append("<input type='submit' id='chinaPayButton' class='chinaPayButton' value='' style='border:0px;background:url(../" + icon + "); width:" + icon_width + "px;height:" + icon_height + "px;cursor:pointer;'>");
            html.append("</form>");


        } catch (Exception e) {
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {

        String errorMsg = "";
        try {
            // getString throws when orderId is absent, which the catch turns into the
            // notification-failure message.
            String orderId = payRec.getString("orderId");
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
            if (order != null) {
            /*获取服务类型参数：商户号、MD5密钥、通知URL*/
                ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
                // Only merchant id, key and notify URL are needed to verify a notification;
                // gateway and icon settings are not read here.
                if (hm.size() > 0) {
                  if (hm.containsKey("merId")) {
                        v_mid = (String) hm.get("merId");
                    } else {
                      errorMsg = "服务类型参数merId没有配置，请与管理员联系！";
                      return errorMsg;
                  }
                  if (hm.containsKey("key")) {
                        key = (String) hm.get("key");
                    } else {
                      errorMsg = "MD5密钥没配置，请与管理员联系！";
                      return errorMsg;
                  }

                  if (hm.containsKey("paeUrl")) {
                        v_url = (String) hm.get("paeUrl");
                    } else {
                      errorMsg = "支付完成通知接收URL参数paeUrl没有配置，请与管理员联系！";
                      return errorMsg;
                  }

                  // v_url is not part of the response signature; it is only checked for being
                  // configured.
                  v_url = PaymentUtil.getHttpUrl(v_url, "/payment");
                  if (StringUtils.isBlank(v_url)) {
                      errorMsg = "参数v_url配置不正确，请与管理员联系！";
                      return errorMsg;
                  }

                    v_oid = request.getParameter("v_oid");//订单号,仅用做记录；
                    String v_pstatus = request.getParameter("v_pstatus");
                    // The payment mode is read but its value is not kept.
                    request.getParameter("v_pmode");
                    String v_md5str = request.getParameter("v_md5str");
                    v_amount = request.getParameter("v_amount");
                    v_moneytype = request.getParameter("v_moneytype");
                    // The response signature covers order number, status, amount, currency and
                    // key, for example P1 + 20 + 10.00 + CNY + key. Merchant id and notify URL are
                    // not included.
                    String md5Str = v_oid + v_pstatus + v_amount + v_moneytype + key;
                    String sign = md5(md5Str).toUpperCase();
                    v_md5info = sign;

                    // The comparison is case-sensitive against the uppercase hash, and a missing
                    // v_md5str parameter never matches.
                    if (sign.equals(v_md5str)) {
                    //20 支付成功
                    if ("20".equals(v_pstatus)) {
                        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                        String userId = jBuyInfo.optString("userId");
                        String tranSerialNo = order.optString("id");    //这里采取Isone平台的订单id作为交易号
                        // The amount the gateway reports, not the pay record's own amount, is what
                        // gets recorded, scaled by PriceUtil.multiply100 into the long price units
                        // used below.
                        long LAmount = PriceUtil.multiply100(v_amount);      //交易成功的金额

                        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                        JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));//收款记录
                        // A record already in state 1 returns an empty string, so a repeated
                        // notification reads as success without adding the amount twice.
                        if ("1".equals(newPayRec.optString("state"))) {//该收款记录已处理
                            return errorMsg;
                        }
                        // The record is marked fully paid: the paid amount is set and the
                        // remaining amount is zeroed.
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
                        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                        newPayRec.put("tranSerialNo", tranSerialNo);//交易流水号
                        newPayRec.put("state", "1" );
                        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                        // Detail entry for this payment, with creation and payment time set to the
                        // same moment.
                        JSONObject jPayDetails = new JSONObject();
                        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
                        jPayDetails.put("tranSerialNo", tranSerialNo);
                        jPayDetails.put("state", "1" );
                        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                        String curTime = String.valueOf(System.currentTimeMillis());
                        jPayDetails.put("createTime", curTime);
                        jPayDetails.put("payTime", curTime);
                        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

                        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);//订单需要再付款的总金额
                        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);//订单已付款总金额
                        // For example, 5000 still due, 3000 already paid and a payment of 3000
                        // give 2000 due and 6000 paid. With 1000 due and a payment of 1500 the due
                        // amount clamps to 0, but the paid total still grows by the full 1500.
                        totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
                        if (totalOrderNeedPayPrice < 0)//计算时可能有误差，要防止出现小于0的情况
                        {
                            totalOrderNeedPayPrice = 0;
                        }
                        totalOrderPayPrice = totalOrderPayPrice + LAmount;
                        //将数据放入json对象
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);//订单需要付款的总金额
                        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);//订单实际付款总金额

                        // The order is saved with the new totals before paySuccess runs, whether
                        // or not paySuccess is called.
                        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                        // paySuccess runs when nothing is left to pay or when
                        // PaymentUtil.checkCancelPay reports true for the order; otherwise a
                        // partial payment leaves the order waiting for more.
                        if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                            Boolean isOk = paySuccess(request, orderId, userId);
                            if (!isOk) {
                                errorMsg = "修改订单状态失败，请与管理员联系！";
                                return errorMsg;
                            }
                        }
                    } else {
                        errorMsg = "返回状态(" + v_pstatus + ")检验不通过！订单号为：" + order.optString("aliasCode");
                        return errorMsg;
                    }


                    } else {
                        errorMsg = "签名失败，请与管理员联系";
                        return errorMsg;
                    }

                } else {
                errorMsg = "支付接口参数没有配置，请与管理员联系";
                return errorMsg;
            }
            } else {
                // There is no early return here; the message falls through to the final return.
                errorMsg = "订单不存在，请与管理员联系";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        // An empty string means the notification was processed, including the already-paid case.
        return errorMsg;
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        // Returns null without contacting the gateway.
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception{
        // Returns null without contacting the gateway.
        return null;
    }

    /**
     * Hex-encodes the MD5 digest as 32 lowercase characters. text.getBytes() uses the JVM default
     * charset, so non-ASCII input such as Chinese text can hash differently on JVMs with different
     * defaults.
     */
    public static String md5(String text) throws Exception {
        String re_md5 = new String();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes());
        byte b[] = md.digest();
        int i;
        StringBuffer buf = new StringBuffer("");
        for (int offset = 0; offset < b.length; offset++) {
            i = b[offset];
            // Java bytes are signed, so adding 256 maps -1 to 255, which prints as ff.
            if (i < 0)
                i += 256;
            // Pads single-digit values, so a byte of 10 becomes 0a rather than a.
            if (i < 16)
                buf.append("0");
            buf.append(Integer.toHexString(i));
        }
        re_md5 = buf.toString();
        return re_md5;
    }
}
