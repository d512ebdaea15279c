/*
 * Implements the WeChat Pay APP channel for the order engine: it requests signed unified orders,
 * applies payment notifications, submits refunds, and checks order status. getPayHTML,
 * getAppPayData, refund and directQuery each load the merchant's parameter map by paymentId and
 * sign a parameter set with the merchant key through WxNativePayHelper. Each then posts XML to the
 * gateway and checks return_code, result_code and the response signature before it reads any
 * result field. After a successful request, the pay paths and refund put a follow-up query job on
 * a task queue instead of waiting for the outcome, while directQuery polls at once and updates the
 * order through QueryHelper. refund, query and directQuery all write the instance-level partner
 * field before they use it.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.WxRefundHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.MD5Util;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHttpClient;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayReturnHelper;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.WeiXinJsPayRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信app支付(原生调用)
 */

public class WeiXinAppPayRealPay extends AbstractPayInterface {

    /**
     * 支付接口,返回html代码
     *
     * @param jRealPayRec 真实支付单记录
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer("微信APP支付接口(原生调用)开始:\n");
        // Default unified-order endpoint; a "gateWay" entry in the merchant parameters replaces
        // it.
        String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder"; //请求后台网关
        String device_info = "";  					//可选
        String character = "utf-8";
        // Chooses the output shape. With "webview" (the default) the pay info is wrapped in a
        // script that calls the page's infoscape bridge; any other configured value returns the
        // bare JSON for a native app.
        String appType = "webview";             //webview:在app的webview里面支付 ,其他值在app的原生中支付
        String msg = "";
        StringBuffer html = new StringBuffer();

        try {
            //查询支付接口参数
            String paymentId = jRealPayRec.optString("paymentId");
            // hm holds this payment's merchant configuration. An empty map stops the method before
            // any single key is checked.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                // Configuration errors return the message text itself in place of HTML. The
                // finally block still runs and logs html, which is empty at this point.
                return msg;
            }
            if (hm.containsKey("gateWay")) {
                gateWay = (String) hm.get("gateWay");
            }
            if (hm.containsKey("device_info")) {
                device_info = (String) hm.get("device_info");
            }

            // The required keys are checked in this order: appId, partner (sent as mch_id),
            // partnerKey (the signing key), notify_url. The first missing key decides the message
            // returned.
            if (!hm.containsKey("appId")) {
                msg = "参数appid没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                return msg;
            }
            String appId = (String) hm.get("appId");

            if (!hm.containsKey("partner")) {
                msg = "参数mch_id没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                return msg;
            }
            String mch_id = (String) hm.get("partner");
            if (!hm.containsKey("partnerKey")) {
                msg = "参数partnerKey没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                return msg;
            }
            String partnerKey = (String) hm.get("partnerKey");
            if (!hm.containsKey("notify_url")) {
                msg = "参数notify_url没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                return msg;
            }
            String notify_url = (String) hm.get("notify_url");
            // The configured notify_url goes through PaymentUtil.getHttpUrl with the "/payment"
            // path. A blank result is rejected apart from a missing key, so a present but unusable
            // value still stops the request.
            notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");

            if (StringUtils.isBlank(notify_url)) {
                msg = "参数notify_url没有配置，请与管理员联系！";
                bufferLogs.append(msg).append("\n");
                return msg;
            }
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }

            if (hm.containsKey("appType")) {
                appType = (String) hm.get("appType");
            }

            // body carries the order alias codes, and out_trade_no is the pay record's outerId.
            // query and directQuery later look the trade up by that same outerId.
            String body = jRealPayRec.optString("orderAliasCodes");//订单号
            String out_trade_no = jRealPayRec.optString("outerId");  //支付单编号
            // The amount is sent as whole fen: needPayMoneyAmount 1999 becomes total_fee "1999",
            // i.e. 19.99 yuan. A missing field gives optLong's default 0, so "0" is sent.
            String fee = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount")); //总金额，单位为分
            String nonce_str = WXUtil.getNonceStr();
            String customerIp = jRealPayRec.optString("ip"); 			//用户的ip

            //创建支付请求
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            // The key and every request parameter are set before createSign runs, and the XML is
            // produced only after signing, so the posted XML carries the signature.
            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setParameter("appid", appId);
            nativePayHelper.setParameter("mch_id", mch_id);
            nativePayHelper.setParameter("out_trade_no", out_trade_no);
            nativePayHelper.setParameter("total_fee", fee);
            nativePayHelper.setParameter("trade_type", "APP");
            nativePayHelper.setParameter("notify_url", notify_url);
            nativePayHelper.setParameter("body", body);
            nativePayHelper.setParameter("nonce_str", nonce_str);
            nativePayHelper.setParameter("spbill_create_ip", customerIp);

            // device_info is added only when a non-blank value is configured; otherwise the field
            // is left out of the signed request entirely.
            if (StringUtils.isNotBlank(device_info)) {
                nativePayHelper.setParameter("device_info", device_info);
            }
            nativePayHelper.setCharacter(character);
            nativePayHelper.createSign(); //创建签名
            String paramXml = nativePayHelper.parametersToXml();    //生成xml字符串

            // callHttpPost hands back the parsed reply as a map; a null map is treated as a failed
            // submission.
            Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay, paramXml);
            if (resultMap == null) {
                msg = "请求提交失败,请与管理员联系！";
                bufferLogs.append(msg).append("\n");
                return msg;
            }

            //校验通信
            String return_code = (String) resultMap.get("return_code");
            // A FAIL return_code is a communication-level rejection, and return_msg gives the
            // reason. This is checked before the business result.
            if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
                String return_msg = (String) resultMap.get("return_msg");
                msg = "通信出错,原因为:" + return_msg;
                bufferLogs.append(msg).append("\n");
                return msg;
            }

            //校验业务结果
            String result_code = (String) resultMap.get("result_code");
            // A FAIL result_code is a business rejection; err_code and err_code_des are passed
            // back in the message.
            if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
                String err_code = (String) resultMap.get("err_code");
                String err_code_des = (String) resultMap.get("err_code_des");
                msg = "业务出错,错误代码为:" + err_code + "，原因为:" + err_code_des;
                bufferLogs.append(msg).append("\n");
                return msg;
            }

            // Catches replies that are neither FAIL nor SUCCESS. For example, a reply with
            // return_code SUCCESS and no result_code passes the check above but stops here.
            if (!StringUtils.equals("SUCCESS", return_code) || !StringUtils.equals("SUCCESS", result_code)) {
                msg = "接口返回数据有误，请与管理联系";
                bufferLogs.append(msg).append("\n");
                return msg;
            }

            //校验签名

            boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);
            // The signature is checked only after both codes are SUCCESS, and prepay_id is read
            // only after the check passes.
            if (!isCheck) {
                msg = "返回数据校验不通过";
                bufferLogs.append(msg).append("\n");
                return msg;
            }


            //校验全部通过,组装app支付参数
            String prePayId = (String) resultMap.get("prepay_id");
            // Fields for the app SDK. The nonce and timestamp are fresh values, separate from
            // those of the unified-order call, and package is fixed to "Sign=WXPay". createSign
            // sorts these six keys to build the string it signs.
            JSONObject jPayInfo = new JSONObject();
            jPayInfo.put("appid", appId);
            jPayInfo.put("partnerid", mch_id);
            jPayInfo.put("timestamp", WXUtil.getTimeStamp());
            jPayInfo.put("noncestr", WXUtil.getNonceStr());
            jPayInfo.put("package", "Sign=WXPay");
            jPayInfo.put("prepayid", prePayId);

            //添加签名
            createSign(jPayInfo, partnerKey, character);
            // By now createSign has added "sign" to jPayInfo, so both output forms include it.
            if (StringUtils.equals("webview", appType)) {
                html.append("<script src='/resources/mobilePay/infoscape.js'></script>");
                html.append("<script>");
                // The bridge gets the signed pay info as JSON text plus the pay record number,
                // each inside a single-quoted script string.
                html.append("infoscape.goWxAppPay('" + jPayInfo.toString() + "','" + out_trade_no + "')");
                html.append("</script>");

            } else {
                // Native mode: the caller receives the signed JSON object as text.
                html.append(jPayInfo.toString());
            }
            // After the response is built, query(jRealPayRec) puts a background status poll for
            // this pay record on the queue, before the user has paid.
            bufferLogs.append("请求报文是:\n").append(html.toString()).append("\n请求结束");
            //主动发起查询
            query(jRealPayRec);
        } catch (Exception e) {
            // Any exception in the try block becomes a message that includes the exception text;
            // it is not rethrown.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append(msg).append("\n");
            return msg;

        } finally {
            // Runs on every exit, including early error returns. It logs only html, so failed
            // calls log an empty string.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", html.toString());
        }
        return html.toString();
    }

    /**
     * Same request, check and signing flow as getPayHTML, but every outcome is a JSON string:
     * {"state":"error","msg":...} on any failure, or {"state":"ok","jPayInfo":{...}} with the
     * signed fields. appType is not read here.
     */
    public String getAppPayData(JSONObject jRealPayRec ) throws Exception {
        StringBuffer bufferLogs = new StringBuffer("微信APP支付接口(原生调用)开始:\n");
        String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder"; //请求后台网关
        String device_info = "";  					//可选
        String character = "utf-8";
        String msg = "";
        JSONObject ret=new JSONObject();

        try {
            //查询支付接口参数
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Each failure branch below builds the same two-field error object and returns its
            // text.
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }
            if (hm.containsKey("gateWay")) {
                gateWay = (String) hm.get("gateWay");
            }
            if (hm.containsKey("device_info")) {
                device_info = (String) hm.get("device_info");
            }

            if (!hm.containsKey("appId")) {
                msg = "参数appid没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }
            String appId = (String) hm.get("appId");

            if (!hm.containsKey("partner")) {
                msg = "参数mch_id没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }
            String mch_id = (String) hm.get("partner");
            if (!hm.containsKey("partnerKey")) {
                msg = "参数partnerKey没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }
            String partnerKey = (String) hm.get("partnerKey");
            if (!hm.containsKey("notify_url")) {
                msg = "参数notify_url没有配置，请与管理员联系";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }
            String notify_url = (String) hm.get("notify_url");
            // notify_url goes through the same PaymentUtil.getHttpUrl step as in getPayHTML, and a
            // blank result is rejected.
            notify_url = PaymentUtil.getHttpUrl(notify_url, "/payment");

            if (StringUtils.isBlank(notify_url)) {
                msg = "参数notify_url没有配置，请与管理员联系！";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }



            String body = jRealPayRec.optString("orderAliasCodes");//订单号
            String out_trade_no = jRealPayRec.optString("outerId");  //支付单编号
            String fee = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount")); //总金额，单位为分
            String nonce_str = WXUtil.getNonceStr();
            String customerIp = jRealPayRec.optString("ip"); 			//用户的ip

            //创建支付请求
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setParameter("appid", appId);
            nativePayHelper.setParameter("mch_id", mch_id);
            nativePayHelper.setParameter("out_trade_no", out_trade_no);
            nativePayHelper.setParameter("total_fee", fee);
            nativePayHelper.setParameter("trade_type", "APP");
            nativePayHelper.setParameter("notify_url", notify_url);
            nativePayHelper.setParameter("body", body);
            nativePayHelper.setParameter("nonce_str", nonce_str);
            nativePayHelper.setParameter("spbill_create_ip", customerIp);

            if (StringUtils.isNotBlank(device_info)) {
                nativePayHelper.setParameter("device_info", device_info);
            }
            nativePayHelper.setCharacter(character);
            nativePayHelper.createSign(); //创建签名
            String paramXml = nativePayHelper.parametersToXml();    //生成xml字符串

            // A null reply map is reported as a failed submission in the error JSON.
            Map resultMap = WxNativePayHttpClient.callHttpPost(gateWay, paramXml);
            if (resultMap == null) {
                msg = "请求提交失败,请与管理员联系！";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }

            //校验通信
            String return_code = (String) resultMap.get("return_code");
            // Same check order as getPayHTML: FAIL codes first, then both codes must be SUCCESS,
            // then the signature.
            if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
                String return_msg = (String) resultMap.get("return_msg");
                msg = "通信出错,原因为:" + return_msg;
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }

            //校验业务结果
            String result_code = (String) resultMap.get("result_code");
            if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
                String err_code = (String) resultMap.get("err_code");
                String err_code_des = (String) resultMap.get("err_code_des");
                msg = "业务出错,错误代码为:" + err_code + "，原因为:" + err_code_des;
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }

            if (!StringUtils.equals("SUCCESS", return_code) || !StringUtils.equals("SUCCESS", result_code)) {
                msg = "接口返回数据有误，请与管理联系";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }

            //校验签名

            boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);
            if (!isCheck) {
                msg = "返回数据校验不通过";
                bufferLogs.append(msg).append("\n");
                ret.put("state","error");
                ret.put("msg",msg);
                return ret.toString();
            }


            //校验全部通过,组装app支付参数
            String prePayId = (String) resultMap.get("prepay_id");
            JSONObject jPayInfo = new JSONObject();
            jPayInfo.put("appid", appId);
            jPayInfo.put("partnerid", mch_id);
            jPayInfo.put("timestamp", WXUtil.getTimeStamp());
            jPayInfo.put("noncestr", WXUtil.getNonceStr());
            jPayInfo.put("package", "Sign=WXPay");
            jPayInfo.put("prepayid", prePayId);

            //添加签名
            createSign(jPayInfo, partnerKey, character);
            // jPayInfo is nested as a JSON object, not as a string, so clients read
            // ret.jPayInfo.prepayid and so on directly.
            ret.put("state","ok");
            ret.put("jPayInfo",jPayInfo);

            // As in getPayHTML, a background status query is put on the queue once the pay info is
            // ready.
            bufferLogs.append("请求报文是:\n").append(ret.toString()).append("\n请求结束");
            //主动发起查询
            query(jRealPayRec);
        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append(msg).append("\n");
            ret.put("state","error");
            ret.put("msg",msg);
            return ret.toString();

        } finally {
            // Unlike getPayHTML, the logged text is ret, which holds the error message on failure
            // paths.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", ret.toString());
        }
        return ret.toString();
    }

    /**
     * 处理从银行返回的消息
     *
     * @param request
     * @param jRealPayRec
     * @return
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder"; //请求后台网关
        String device_info = "";  					        //可选
        String character = "utf-8";
        // An empty return value means the notification was applied. Any other text explains why
        // the record was not updated.
        String errorMsg = "";

        try {
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Only the signing key and charset are needed here, to recompute the notification
            // signature.
            String partnerKey = (String) hm.get("partnerKey");
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }
            String realPayRecId = jRealPayRec.getString("id");
            // The pay record is loaded by jRealPayRec's "id". A missing record leads to an error
            // message; nothing is updated.
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            if (rpr != null) {
                // The notification fields are read from the request attribute "notifyMsgMap", not
                // parsed from the request body here.
                Map<String, String> msgMap = (Map<String, String>) request.getAttribute("notifyMsgMap");
                if (msgMap != null) {
                    String sign = msgMap.get("sign");
                    // checkSign recomputes the signature from the notification fields and the
                    // merchant key, for comparison with the "sign" field sent.
                    String mySign = WxNativePayReturnHelper.checkSign(msgMap, partnerKey, character);
                    // Three outcomes: the signature matches and both codes are SUCCESS, so the
                    // record is marked paid; the signature matches but a code is not SUCCESS,
                    // which is a payment failure; otherwise verification fails, even if the codes
                    // say SUCCESS.
                    if (StringUtils.equals(sign, mySign) && StringUtils.equals("SUCCESS", msgMap.get("return_code"))
                            && StringUtils.equals("SUCCESS", msgMap.get("result_code"))) {
                        String tranSerialNo = msgMap.get("transaction_id");
                        String total_fee = msgMap.get("total_fee");   //订单金额，以分为单位
                        // total_fee is in fen and is parsed through BigDecimal: "1999" gives 1999,
                        // which is stored unchanged as the paid amount. A missing total_fee makes
                        // the BigDecimal constructor throw, and the catch block reports it.
                        long LAmount = new BigDecimal(total_fee).longValue();

                        rpr.setBankSN(tranSerialNo);
                        rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
                        rpr.setPayState("paid");
                        rpr.setPaidTime(System.currentTimeMillis());
                        // The bank serial, paid amount, "paid" state and current time are saved
                        // together in a single update by record id.
                        IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
                    } else if (StringUtils.equals(sign, mySign)) {
                        errorMsg = "支付结果返回失败，请与管理员联系！";
                    } else {
                        errorMsg = "返回参数验签不通过，请与管理员联系！";
                    }

                } else {
                    errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
                }
            } else {
                errorMsg = "支付记录不存在，请与管理员联系！";
            }
        } catch (Exception e) {
            // Exceptions are returned as error text, not thrown, so the caller always gets a
            // string.
            e.printStackTrace();
            errorMsg = "数据通知处理异常,请与管理员联系,原因为：" + e.getMessage();
        }
        return errorMsg;
    }


    /**
     * 退款接口
     *
     * @param jRefundRec 退款信息
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder"; //请求后台网关
        String device_info = "";  					        //可选
        String character = "utf-8";
        StringBuffer bufferLogs = new StringBuffer();
        // jResult is filled only on the full-success path; every failure returns its own object
        // from QueryHelper.getReturnInfo.
        JSONObject jResult = new JSONObject();

        try {
            // realPayRecId is the external pay record number. It is resolved through
            // getOrderIdByOrderPayRecId to the inner id, and the record is then loaded; each
            // missing link returns a failure.
            String realPayRecId = jRefundRec.optString("realPayRecId");

            bufferLogs.append("【^-^】微信app支付退款开始,支付Id为" + realPayRecId + "\n");

            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
            }

            // The refund amount is in fen. A missing, zero or negative "money" (optLong gives 0
            // when absent) is rejected before any lookup of the refund document.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            String refundRecId = jRefundRec.optString("id");
            // The refund document id comes from the refund record id. The document is then loaded
            // to find the stored copy of this record.
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");
            bufferLogs.append("【^-^】退款订单号为" + rpr.getOrderAliasCodes() + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec is replaced by the record found in the document's refund info, so the
            // later state and refund_id changes, and the final log, use the stored record.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State "1" means this record was already refunded. It returns success without calling
            // the gateway, so repeated calls do not send a second refund.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            //查询支付接口参数
            String paymentId = rpr.getPaymentId();
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            String appId = (String) hm.get("appId");
            // Writes the instance-level partner field, which later serves as both mch_id and
            // op_user_id.
            partner = (String) hm.get("partner");			//商户号
            String partnerKey = (String) hm.get("partnerKey");		//账户对应的key
            String certPath = (String) hm.get("certPath");          //退款证书

            // The refund call goes through WxRefundHelper with a configured certificate path, so a
            // blank certPath stops the refund before any request.
            if (StringUtils.isBlank(certPath)) {
                bufferLogs.append("【^-^】退款证书未配置\n");
                return QueryHelper.getReturnInfo(false, "支付失败,原因为退款证书未配置");
            }

            // The refund and refund-query endpoints have defaults, each replaced when the matching
            // key is configured.
            String wxRefundUrl = "https://api.mch.weixin.qq.com/secapi/pay/refund"; //微信app退款url
            if (hm.containsKey("wxRefundUrl")) {
                wxRefundUrl = (String) hm.get("wxRefundUrl");
            }
            String wxRefundQueryUrl = "https://api.mch.weixin.qq.com/pay/refundquery"; //微信app退款查询url
            if (hm.containsKey("wxRefundQueryUrl")) {
                wxRefundQueryUrl = (String) hm.get("wxRefundQueryUrl");
            }

            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }

            // The original payment is identified by the bank serial that getFromBank stored;
            // out_trade_no is sent empty. For a 1999-fen payment refunded by 500, total_fee is
            // "1999" and refund_fee is "500".
            String transaction_id = rpr.getBankSN();     //微信订单号
            long totalPayAmount = rpr.getPaidMoneyAmount().longValue();  //支付金额,单位是分
            String currDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            // A 14-digit yyyyMMddHHmmss stamp plus four random digits gives an 18-digit refund
            // number. It is later linked to refundRecId for the query task.
            String out_refund_no = currDate + RandomStringUtils.randomNumeric(4);

            //组装请求参数，发送至后台
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setParameter("appid", appId);
            nativePayHelper.setParameter("mch_id", partner);
            nativePayHelper.setParameter("nonce_str", WXUtil.getNonceStr());
            nativePayHelper.setParameter("out_trade_no", "");
            nativePayHelper.setParameter("transaction_id", transaction_id);
            nativePayHelper.setParameter("out_refund_no", out_refund_no);
            nativePayHelper.setParameter("total_fee", String.valueOf(totalPayAmount));
            nativePayHelper.setParameter("refund_fee", String.valueOf(refundMoney));
            nativePayHelper.setParameter("op_user_id", partner);

            nativePayHelper.createSign(); //创建签名
            String paramXml = nativePayHelper.parametersToXml();    //生成xml字符串
            bufferLogs.append("【^-^】提交的报文为:" + paramXml + "\n");


            // WxRefundHelper is configured through static setters, then posts, and its result is
            // read back through static getters. These calls have to stay in this order.
            WxRefundHelper.setMch_id(partner);
            WxRefundHelper.setCertPath(certPath);           //设置证书
            // The signed XML is encoded with the configured charset before it is posted.
            WxRefundHelper.httpsPostMethod(wxRefundUrl, paramXml.getBytes(character));
            int responseCode = WxRefundHelper.getResponseCode();
            String resultXml = WxRefundHelper.getResContent();

            // Any HTTP status other than 200 aborts before the body is parsed.
            if (responseCode != 200) {
                bufferLogs.append("【^-^】通信请求响应失败,响应码为:" + responseCode + "\n");
                return QueryHelper.getReturnInfo(false, "支付失败,通信请求响应失败");
            }
            // The reply text is turned into GBK bytes and decoded again as UTF-8 before it is
            // logged and parsed.
            resultXml = new String(resultXml.getBytes("gbk"), "utf-8");
            bufferLogs.append("【^-^】请求返回报文为:" + resultXml + "\n");

            //解析报文
            Map mapResult = WxNativePayHttpClient.doXMLParse(resultXml);
            if (mapResult == null) {
                bufferLogs.append("【^-^】返回数据有误\n");
                return QueryHelper.getReturnInfo(false, "支付失败,返回数据有误");
            }

            //校验通信
            String return_code = (String) mapResult.get("return_code");
            // Here any return_code other than SUCCESS fails, including a blank or missing one.
            if (!StringUtils.equals(return_code, "SUCCESS")) {
                String return_msg = (String) mapResult.get("return_msg");
                bufferLogs.append("【^-^】支付通信出错,返回状态码为:" + return_code + " 原因为:" + return_msg + "\n");
                return QueryHelper.getReturnInfo(false, "支付通信出错,原因为:" + return_msg);
            }

            //判断返回业务是否成功
            String result_code = (String) mapResult.get("result_code");
            if (!StringUtils.equals("SUCCESS", result_code)) {
                String err_code = (String) mapResult.get("err_code");
                String err_code_des = (String) mapResult.get("err_code_des");
                // err_code_des is used as parsed, since the whole reply was already re-decoded
                // above.
                bufferLogs.append("【^-^】返回业务结果失败,错误代码为:" + err_code + " 错误信息为:" + err_code_des + "\n");
                return QueryHelper.getReturnInfo(false, "返回业务结果失败,原因为:" + err_code_des);
            }

            //业务成功后,校验签名
            boolean isCheck = WXUtil.validate(mapResult, partnerKey, character);
            if (!isCheck) {
                bufferLogs.append("【^-^】返回数据校验不通过\n");
                return QueryHelper.getReturnInfo(false, "返回数据校验不通过");
            }

            //业务成功
            String refund_id = (String) mapResult.get("refund_id");
            jRefundRec.put("refund_id", refund_id);
            jRefundRec.put("state", "2");
            // The record is appended only when the refund info array is empty; otherwise the array
            // is stored back as it is.
            if (jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);      //添加数据
            }
            jRefundDoc.put("refundInfo", jRefundInfo);

            //更新退款单
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");                        //更新退款状态
            // The document's refund state is recalculated first, then the whole document is saved,
            // both as "u_sys".
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

            //添加关联关系
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relWXJsPay.name(), out_refund_no, refundRecId);

            //退款查询
            String payInterfaceId = rpr.getPayInterfaceId();
            // The refund query task gets every value it needs (credentials, endpoint, charset,
            // ids) in one JSON job. The relation saved above maps out_refund_no to refundRecId
            // under the relWXJsPay prefix.
            JSONObject jParam = new JSONObject();
            jParam.put("partner", partner);
            jParam.put("partnerKey", partnerKey);
            jParam.put("appId", appId);
            jParam.put("refundDocId", refundDocId);
            jParam.put("refund_id", refund_id);
            jParam.put("wxRefundQueryUrl", wxRefundQueryUrl);
            jParam.put("character", character);
            jParam.put("refundRecId", refundRecId);
            jParam.put("payInterfaceId", payInterfaceId);
            jParam.put("payRecId", realPayRecId);
            WeiXinJsPayRefundQueryTask.addTaskQueue(jParam.toString());

            // "退款成功" is reported as soon as the gateway accepts the request. Following the refund
            // to completion is left to the queued query task.
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
            bufferLogs.append("【^-^】退款处理成功, 微信退款单号为" + refund_id + "\n");


        } catch (Exception e) {
            // Exceptions return a failure result with the exception text. The finally block still
            // logs.
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append("【^-^】" + error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging has its own try, so a logging failure cannot replace the value already being
            // returned.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * 查询接口
     *
     * @param jPayRec 支付记录
     * @throws Exception
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        String gateWay = "https://api.mch.weixin.qq.com/pay/unifiedorder"; //请求后台网关
        String device_info = "";  					//可选
        String character = "utf-8";

        // Performs no gateway call itself. It queues a status poll job and reports success once
        // the job is queued, not once the order is paid.
        try {

            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            String appId = (String) hm.get("appId");
            // Writes the shared partner field, which is sent in the job as partnerId.
            partner = (String) hm.get("partner");
            String partnerKey = (String) hm.get("partnerKey");
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }
            // Default order-query endpoint, replaced by a configured "queryGateWay".
            String queryGateWay = "https://api.mch.weixin.qq.com/pay/orderquery";  //查询网关
            if (hm.containsKey("queryGateWay")) {
                queryGateWay = (String) hm.get("queryGateWay");
            }

            JSONObject jParam = new JSONObject();
            jParam.put("appId", appId);
            jParam.put("partnerId", partner);
            jParam.put("character", character);
            jParam.put("queryGateWay", queryGateWay);
            jParam.put("key", partnerKey);
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            // payRecId and out_trade_no both carry outerId, the number the unified order was
            // created with.
            jParam.put("payRecId", jPayRec.optString("outerId"));
            jParam.put("out_trade_no", jPayRec.optString("outerId"));
            WeiXinJsPayQueryTask.addTaskQueue(jParam.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }


        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }


    //主动查询
    public JSONObject directQuery(JSONObject jPayRec) throws Exception{
        // Synchronous status check. Code "0" means the order is paid (already, or by this update).
        // Codes 101 and 110 mean lookup failure or an exception. Codes 2xx are gateway or
        // trade-state outcomes.
        JSONObject result = new JSONObject();
        String out_trade_no = jPayRec.optString("outerId");
        try{

            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            String appId = (String) hm.get("appId");
            partner = (String) hm.get("partner");
            String partnerKey = (String) hm.get("partnerKey");
            String character = "utf-8";
            if (hm.containsKey("character")) {
                character = (String) hm.get("character");
            }
            String queryGateWay = "https://api.mch.weixin.qq.com/pay/orderquery";  //查询网关
            if (hm.containsKey("queryGateWay")) {
                queryGateWay = (String) hm.get("queryGateWay");
            }
            JSONObject jOrder = null;
            // A combined pay record is resolved to its record and then to the first id in its
            // comma-separated orderIds: "o1,o2" checks o1 only. Any other outerId maps directly to
            // one order.
            if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {  //real记录
                String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr != null) {
                    String orderIds = rpr.getOrderIds();
                    String[] ids = orderIds.split(",");
                    jOrder = IsoneOrderEngine.orderService.getOrder(ids[0]);
                }
            } else {
                String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
                jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            }

            // A missing order, or a combined record with no stored record, returns 101 before any
            // gateway call.
            if(jOrder == null){
                result.put("code","101");
                result.put("msg","支付单号为【"+out_trade_no+"】对应的订单不存在");
                return result;
            }
            JSONObject jStates = OrderUtil.getStates(jOrder);
            OrderState payStateValue = OrderUtil.getPayStateValue(jStates);
            // An order whose pay state is p201 returns "0" at once and skips the gateway query.
            if (payStateValue.equals(OrderState.p201)) {
                result.put("code","0");
                result.put("msg","订单已支付");
                return result;
            }

            // The charset is set before the parameters, and all four are set before signing.
            String nonce_str = WXUtil.getNonceStr();
            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setCharacter(character);

            //组装请求参数，发送至后台
            nativePayHelper.setParameter("appid", appId);
            nativePayHelper.setParameter("mch_id", partner);
            nativePayHelper.setParameter("nonce_str", nonce_str);
            nativePayHelper.setParameter("out_trade_no", out_trade_no);
            nativePayHelper.createSign(); //创建签名
            String paramXml = nativePayHelper.parametersToXml();    //生成xml字符串
            //解析请求返回结果
            Map resultMap = WxNativePayHttpClient.callHttpPost(queryGateWay, paramXml);
            // A null reply map returns code 201.
            if (resultMap == null) {
                result.put("code","201");
                result.put("msg","查询调用通信失败");
                return result;
            }

            //校验通信
            String return_code = (String) resultMap.get("return_code");
            // Check order as in the pay paths: a FAIL return_code gives 202, a FAIL result_code
            // gives 203, and non-SUCCESS codes such as blank ones give 220.
            if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
                String return_msg = (String) resultMap.get("return_msg");
                result.put("code","202");
                result.put("msg","查询失败,原因为:" + return_msg);
                return result;
            }

            //校验业务结果
            String result_code = (String) resultMap.get("result_code");
            if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
                String err_code = (String) resultMap.get("err_code");
                String err_code_des = (String) resultMap.get("err_code_des");
                result.put("code","203");
                result.put("msg","查询业务出错,错误代码为:" + err_code + "，原因为:" + err_code_des);
                return result;
            }

            if (!StringUtils.equals("SUCCESS", return_code) || !StringUtils.equals("SUCCESS", result_code)) {
                result.put("code","220");
                result.put("msg","接口返回数据有误");
                return result;
            }

            //校验签名
            boolean isCheck = WXUtil.validate(resultMap, partnerKey, character);
            // A bad signature gives 204, and no trade field is read.
            if (!isCheck) {
                result.put("code","204");
                result.put("msg","返回数据校验不通过");
                return result;
            }

            //查询交易状态 ,成功
            String trade_state = (String) resultMap.get("trade_state");
            // On SUCCESS, total_fee (fen) becomes a long and is passed with transaction_id and
            // out_trade_no to updateOrderHandler. A "status" of "0" from it counts as updated.
            if (StringUtils.equals("SUCCESS", trade_state)) {
                BigDecimal txnAmtBig = new BigDecimal((String) resultMap.get("total_fee"));
                JSONObject jReturnInfo = new JSONObject();
                jReturnInfo.put("total_fee", txnAmtBig.longValue());
                jReturnInfo.put("tranSerialNo", resultMap.get("transaction_id"));
                jReturnInfo.put("payRecId", resultMap.get("out_trade_no")); //支付记录ID

                JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
                if (StringUtils.equals("0", jResult.optString("status"))) {
                    result.put("code","0");
                    result.put("msg","查询修改支付记录成功");
                    return result;
                } else {
                    result.put("code","205");
                    result.put("msg","修改支付记录失败，失败原因"+jResult.optString("msg"));
                    return result;
                }
            } else {
                //其他交易状态
                if (StringUtils.equals("REFUND", trade_state)) {
                    result.put("code","206");
                    result.put("msg","支付状态为转入退款");
                    return result;
                } else if (StringUtils.equals("NOTPAY", trade_state)) {
                    result.put("code","207");
                    result.put("msg","支付状态为未支付");
                    return result;
                } else if (StringUtils.equals("CLOSED", trade_state)) {
                    result.put("code","208");
                    result.put("msg","支付状态为已关闭");
                    return result;
                } else if (StringUtils.equals("REVOKED", trade_state)) {
                    result.put("code","209");
                    result.put("msg","支付状态为已撤销");
                    return result;
                } else if (StringUtils.equals("USERPAYING", trade_state)) {
                    result.put("code","210");
                    result.put("msg","支付状态为用户支付中");
                    return result;
                } else if (StringUtils.equals("PAYERROR", trade_state)) {
                    result.put("code","211");
                    result.put("msg","支付状态为支付失败");
                    return result;
                }else{
                    // An unknown or missing trade_state sets 230 without an early return and falls
                    // through to the return below.
                    result.put("code","230");
                    result.put("msg","支付状态查询未知异常");
                }
            }
            return result;
        }catch(Exception e){
            // Any exception, including a null orderIds or parameter map, becomes code 110 with the
            // exception text.
            e.printStackTrace();
            result.put("code","110");
            result.put("msg","支付查询出现异常："+e.getMessage());
            return result;
        }
    }

    /**
     * 下载对账文件
     *
     * @param paymentId
     * @param date
     * @throws Exception
     */
    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {
        // Both arguments must be non-blank, or nothing is queued and no error is raised. The
        // download itself runs in the queued task.
        if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
            JSONObject jParam = new JSONObject();
            jParam.put("date", date);
            jParam.put("paymentId", paymentId);
            WeiXinJsPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    /**
     * 读取对账文件内容
     *
     * @param payInterfaceId
     * @param date
     * @param type
     * @param merchantId
     * @param encoding
     * @return
     * @throws Exception
     */
    @Override
    public List<String> getAccountFileContent(String payInterfaceId, String date, String type, String merchantId, String encoding) throws Exception {

        // Returns null when the file record is missing, its fileId is blank, or the stored bytes
        // are null or empty; otherwise it returns the decoded lines.
        JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
        if (jAccountFile == null) {
            return null;
        }
        String fileId = jAccountFile.optString("fileId");
        if (StringUtils.isBlank(fileId))
            return null;

        //从文件服务器上读取文件
        byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
        if (bytes == null || bytes.length == 0)
            return null;
        // The stored bytes are wrapped in a stream and read as text with the caller's encoding.
        InputStream inputStream = new ByteArrayInputStream(bytes);
        //解析文件
        return FileReaderUtil.readTextFromStream(inputStream, encoding);

    }


    /**
     * 添加签名
     *
     * @param jResult    返回的报文
     * @param partnerKey 签名密钥
     * @throws Exception
     */
    private void createSign(JSONObject jResult, String partnerKey, String character) throws Exception {
        // Builds the app-side signature. Keys are sorted in ascending order, entries with a blank
        // value and any existing "sign" entry are skipped, the rest are joined as key=value&, then
        // "key=" plus partnerKey is appended and the MD5 hex digest is upper-cased. For the six
        // fields put by the callers, the signed text is
        // appid=..&noncestr=..&package=Sign=WXPay&partnerid=..&prepayid=..&timestamp=..&key=<partnerKey>.
        Map mapResult = jResult.getObjectMap();
        // The keys are copied into a list so that they can be sorted.
        List keys = new ArrayList(mapResult.keySet());

        //对key键值按字典升序排序
        Collections.sort(keys);
        StringBuffer sBuffer = new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            // Each value is cast to String, so every field in jResult has to hold a string for
            // signing to work.
            String value = (String) mapResult.get(key);
            if (StringUtils.isNotBlank(value) && !"sign".equals(key)) {//空值不传递，不参与签名组包
                sBuffer.append(key + "=" + value + "&");
            }
        }
        sBuffer.append("key=" + partnerKey);

        //MD5签名并转为大写
        String sign = MD5Util.MD5Encode(sBuffer.toString(), character).toUpperCase();
        // sign is written back into the same object, so the caller's later toString includes it.
        jResult.put("sign", sign);
    }

}
