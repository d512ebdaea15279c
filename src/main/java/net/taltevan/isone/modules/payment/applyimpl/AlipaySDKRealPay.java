/*
 * Builds Alipay mobile payment order strings, applies payment notifications, submits refund
 * requests and queues status queries for both. Each pay method follows the same path. It loads the
 * merchant's parameters by paymentId and stops at the first required key that is missing. It then
 * fills the order fields, joins them with AlipayCore, signs the result with the RSA private key
 * and appends the signature. toPay, getPayHTML and getAppPayData differ only in how they wrap that
 * signed string, and each one calls query only after it has built an order. Several static and
 * instance fields are overwritten on every call, so their values are whatever the last call
 * loaded.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaySDKUtil.sign.RSA;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaySDKUtil.util.AlipayCore;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.AlipayQueryForRefundTask;
import net.taltevan.isone.modules.payment.tradequerytask.AlipayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AlipayRefundUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.thirdinterface.alipay.config.AlipayConfig;
import net.taltevan.thirdinterface.alipay.util.AlipaySubmit;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付宝SDK支付接口
 */
public class AlipaySDKRealPay extends AbstractPayInterface
{

    /**
     * Instance fields that each pay method reloads from the merchant parameters on every call;
     * they carry no value from one payment to the next that a method relies on.
     */
    String notify_url = "";//异步通知地址
    String return_url = "";//同步跳转地址

    /**
     * 合作身份者私钥
     */
    public static String RSA_PRIVATE = "";

    /**
     * Static, so every instance shares one value. Each pay method clears it and reloads it from
     * the parameters. No method here reads it when signing.
     */
    public static String RSA_ALIPAY_PUBLIC = "";

    /**
     * 签名类型
     */
    public static String sign_type = "RSA";

    /**
     * 字符编码格式
     */
    public static String input_charset = "UTF-8";

    /**
     * Static and shared by all instances. The pay methods set it from the "partner" parameter, and
     * refund and query overwrite it too, so it holds the partner of the most recent call.
     */
    public static String partner = "";

    String subject = "";//商品名称
    String body = "";//商品描述
    String out_trade_no = "";//商户网站唯一订单号
    String total_fee = "";//付款金额
    String seller_email = "";//商户支付宝账号
    /**
     * Keeps its last value unless the parameters contain "paymethod". It is not placed in the
     * signed parameters.
     */
    String paymethod = "bankPay";// 支付通道

    /**
     * Returns a JSON result whose "state" starts as "error". It becomes "ok" with an "orderInfo"
     * entry only after every required parameter is present and signing succeeds. Each missing key
     * returns at once with its own "msg". No payment log is written on any path.
     */
    public  JSONObject toPay(JSONObject jRealPayRec, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	 String msg = "";
         JSONObject reslut = new JSONObject();
         reslut.put("state", "error");
         Map<String, String> signParams = new HashMap<String,String>();
         try {
        	 // The parameter map is looked up by the record's paymentId. An empty map stops the
        	 // method before any field is assigned.
        	 ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
        	 if (hm.size() <= 0)
             {
                 msg = "支付接口参数没有配置，请与管理员联系";
                 reslut.put("msg",msg);
         		 return reslut;
             }

             // partner is cleared before the check, so a missing key leaves it empty rather than
             // holding the previous merchant's value.
             partner = "";
             if(!hm.containsKey("partner")){
                 msg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
                 reslut.put("msg",msg);
         		 return reslut;
             }
             partner = (String)hm.get("partner");

             if(!hm.containsKey("RSA_PRIVATE")){
                 msg = "支付宝安全校验码参数RSA_PRIVATE没有配置，请与管理员联系！";
                 reslut.put("msg",msg);
         		 return reslut;
             }
             RSA_PRIVATE = (String)hm.get("RSA_PRIVATE");

             // Cleared first for the same reason as partner. A missing key then returns with this
             // field left empty.
             RSA_ALIPAY_PUBLIC = "";
             if(!hm.containsKey("RSA_ALIPAY_PUBLIC")){
                 msg = "支付宝安全校验码参数RSA_ALIPAY_PUBLIC没有配置，请与管理员联系！";
                 reslut.put("msg",msg);
         		 return reslut;
             }
             RSA_ALIPAY_PUBLIC = (String)hm.get("RSA_ALIPAY_PUBLIC");

             if(!hm.containsKey("seller_email")){
                 msg = "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
                 reslut.put("msg",msg);
         		 return reslut;
             }
             seller_email = (String)hm.get("seller_email");

             notify_url = "";
             if(!hm.containsKey("notify_url")){
                 msg = "卖家支付宝帐户参数notify_url没有配置，请与管理员联系！";
                 reslut.put("msg",msg);
         		 return reslut;
             }
             notify_url = (String)hm.get("notify_url");
             return_url = "";
             if(hm.containsKey("return_url")){
                 return_url =(String)hm.get("return_url");
                 if ("".equals(return_url))
                 {
                 	return_url = notify_url;
                 }
             }
             else{
                 return_url = notify_url;
             }
             if(hm.containsKey("paymethod")){
             	paymethod = (String)hm.get("paymethod");
             }

             // The record's outerId becomes out_trade_no, which query later sends as both payRecId
             // and out_trade_no.
             out_trade_no = jRealPayRec.optString("outerId");

             StringBuffer subjectBuffer = new StringBuffer();
             subjectBuffer.append(jRealPayRec.optString("orderAliasCodes"));

             subject = subjectBuffer.toString();

             // needPayMoneyAmount is read as a long (0 if absent) and converted by
             // PriceUtil.getMoneyValue into the string that is signed as total_fee.
             total_fee = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));

             //把请求参数打包成数组
             signParams.put("partner", (String)hm.get("partner"));
             // seller_id is filled from the seller_email parameter. The key name sent and the
             // parameter name read differ.
             signParams.put("seller_id", seller_email);
             signParams.put("out_trade_no", out_trade_no);
             signParams.put("subject", subject);
             // body repeats subject, so both carry the joined orderAliasCodes.
             signParams.put("body", subject);
             signParams.put("total_fee", total_fee);
             signParams.put("notify_url", notify_url);
             signParams.put("return_url", return_url);
             signParams.put("service", "mobile.securitypay.pay");

             signParams.put("_input_charset", "UTF-8");
             signParams.put("payment_type", "1");
             //把参数联接
             String preSignStr = AlipayCore.getNewOrderInfo(signParams);
             //签名
             String sign = RSA.sign(preSignStr,(String)hm.get("RSA_PRIVATE"),"UTF-8");
             // URL-encoding escapes any '&', '=' or '"' in the signature. This keeps it as one
             // quoted value, which getAppPayData relies on when it splits the string on '&' and
             // '='.
             sign =  URLEncoder.encode(sign, "UTF-8");

             // Appends the signature and the sign type after the signed text in key="value" form.
             // sign_type is fixed to RSA whatever the static sign_type holds.
             StringBuilder sbPayInfo = new StringBuilder(preSignStr).append("&sign=\"").append(sign).append("\"&sign_type=\"RSA\"");;
             String orderInfo = sbPayInfo.toString();

             reslut.put("state", "ok");
             reslut.put("orderInfo", orderInfo);

        	// The status query is queued only when the order string was built, because every error
        	// path returns earlier.
        	query(jRealPayRec);
             return reslut;
         }catch (Exception e) {
        	 msg = "支付接口参数有误，请与管理员联系";
        	 e.printStackTrace();
        	 reslut.put("msg",msg);
    		 return reslut;
         }
    }

    /**
     * Produces the same signed order string as toPay, but returns it inside a script tag that
     * calls infoscape.goAlipay. Errors come back as a plain message string instead of JSON, and
     * the JSON result built here is never returned.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        // The log is written in the finally block, so it is saved on every return, including the
        // early returns for missing parameters.
        StringBuffer bufferLogs = new StringBuffer(" 支付宝SDK支付接口开始:\n");
        StringBuffer html = new StringBuffer();
        String msg = "";
        JSONObject reslut = new JSONObject();
        reslut.put("state", "error");
        Map<String, String> signParams = new HashMap<String,String>();
        try {
       	    ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
            if (hm.size() <= 0)
            {
                bufferLogs.append("支付接口参数没有配置，请与管理员联系\n");
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }

            partner = "";
            if(!hm.containsKey("partner")){
                bufferLogs.append("支付宝合作伙伴id参数partner没有配置，请与管理员联系\n");
                msg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
                reslut.put("msg",msg);
                return msg;
            }
            partner = (String)hm.get("partner");

            if(!hm.containsKey("RSA_PRIVATE")){
                bufferLogs.append("支付宝安全校验码参数RSA_PRIVATE没有配置，请与管理员联系\n");
                msg = "支付宝安全校验码参数RSA_PRIVATE没有配置，请与管理员联系！";
                reslut.put("msg",msg);
                return msg;
            }
            RSA_PRIVATE = (String)hm.get("RSA_PRIVATE");

            RSA_ALIPAY_PUBLIC = "";
            if(!hm.containsKey("RSA_ALIPAY_PUBLIC")){
                bufferLogs.append("支付宝安全校验码参数RSA_ALIPAY_PUBLIC没有配置，请与管理员联系\n");
                msg = "支付宝安全校验码参数RSA_ALIPAY_PUBLIC没有配置，请与管理员联系！";
                reslut.put("msg",msg);
                return msg;
            }
            RSA_ALIPAY_PUBLIC = (String)hm.get("RSA_ALIPAY_PUBLIC");

            if(!hm.containsKey("seller_email")){
                bufferLogs.append("卖家支付宝帐户参数seller_email没有配置，请与管理员联系\n");
                msg = "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
                reslut.put("msg",msg);
                return msg;
            }
            seller_email = (String)hm.get("seller_email");

            notify_url = "";
            if(!hm.containsKey("notify_url")){
                bufferLogs.append("卖家支付宝帐户参数notify_url没有配置，请与管理员联系\n");
                msg = "卖家支付宝帐户参数notify_url没有配置，请与管理员联系！";
                reslut.put("msg",msg);
                return msg;
            }
            notify_url = (String)hm.get("notify_url");
            return_url = "";
            if(hm.containsKey("return_url")){
                return_url =(String)hm.get("return_url");
                if ("".equals(return_url))
                {
                    return_url = notify_url;
                }
            }
            else{
                return_url = notify_url;
            }
            if(hm.containsKey("paymethod")){
                paymethod = (String)hm.get("paymethod");
            }

            out_trade_no = jRealPayRec.optString("outerId");

            StringBuffer subjectBuffer = new StringBuffer();
            subjectBuffer.append(jRealPayRec.optString("orderAliasCodes"));

            subject = subjectBuffer.toString();

            total_fee = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));

            //把请求参数打包成数组
            signParams.put("partner", (String)hm.get("partner"));
            signParams.put("seller_id", seller_email);
            signParams.put("out_trade_no", out_trade_no);
            signParams.put("subject", subject);
            signParams.put("body", subject);
            signParams.put("total_fee", total_fee);
            signParams.put("notify_url", notify_url);
            signParams.put("return_url", return_url);
            signParams.put("service", "mobile.securitypay.pay");

            signParams.put("_input_charset", "UTF-8");
            signParams.put("payment_type", "1");
            //把参数联接
            String preSignStr = AlipayCore.getNewOrderInfo(signParams);
            //签名
            String sign = RSA.sign(preSignStr,(String)hm.get("RSA_PRIVATE"),"UTF-8");
            sign =  URLEncoder.encode(sign, "UTF-8");

            StringBuilder sbPayInfo = new StringBuilder(preSignStr).append("&sign=\"").append(sign).append("\"&sign_type=\"RSA\"");;
            String orderInfo = sbPayInfo.toString();

            reslut.put("state", "ok");
            reslut.put("orderInfo", orderInfo);

            html.append("<script src='/resources/mobilePay/infoscape.js'></script>");
            html.append("<script>");
            // orderInfo and out_trade_no are placed inside single quotes in generated JavaScript,
            // so a quote in either value would end the argument.
            html.append("infoscape.goAlipay('"+orderInfo+"','"+out_trade_no+"')");
            html.append("</script>");

            bufferLogs.append("请求报文是:\n").append(html).append("\n请求结束");

        }catch (Exception e) {
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            reslut.put("msg",msg);
            return msg;
        }
        finally {
            // Runs before the return statements complete, so each outcome is logged once with the
            // "pay" tag.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec,"pay",bufferLogs.toString());
        }
        // Reached only after the try block finishes normally. Error returns skip the query, and
        // the log has already been written at this point.
        query(jRealPayRec);
        return html.toString() ;
    }



    /**
     * 支付宝支付宝SDK支付接口(原生调用)
     * @return
     * @throws Exception
     */
    public String getAppPayData(JSONObject jRealPayRec) throws Exception {
        // Native-app variant. It signs the same fields but returns JSON text holding both the raw
        // signed string and an object parsed from it. Errors return JSON text with "state"
        // "error". Every path is logged in finally, and query runs only on success.
        StringBuffer bufferLogs = new StringBuffer(" 支付宝SDK支付接口(原生调用)开始:\n");
        StringBuffer html = new StringBuffer();
        String msg = "";
        JSONObject ret = new JSONObject();
        Map<String, String> signParams = new HashMap<String,String>();
        String returnStr = "";
        try {
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jRealPayRec.optString("paymentId"));
            if (hm.size() <= 0)
            {
                bufferLogs.append("支付接口参数没有配置，请与管理员联系\n");
                msg = "支付接口参数没有配置，请与管理员联系";
                ret.put("state", "error");
                ret.put("msg", msg);
                return ret.toString();
            }

            partner = "";
            if(!hm.containsKey("partner")){
                bufferLogs.append("支付宝合作伙伴id参数partner没有配置，请与管理员联系\n");
                msg = "支付宝合作伙伴id参数partner没有配置，请与管理员联系！";
                ret.put("state", "error");
                ret.put("msg", msg);
                return ret.toString();
            }
            partner = (String)hm.get("partner");

            if(!hm.containsKey("RSA_PRIVATE")){
                bufferLogs.append("支付宝安全校验码参数RSA_PRIVATE没有配置，请与管理员联系\n");
                msg = "支付宝安全校验码参数RSA_PRIVATE没有配置，请与管理员联系！";
                ret.put("state", "error");
                ret.put("msg", msg);
                return ret.toString();
            }
            RSA_PRIVATE = (String)hm.get("RSA_PRIVATE");

            RSA_ALIPAY_PUBLIC = "";
            if(!hm.containsKey("RSA_ALIPAY_PUBLIC")){
                bufferLogs.append("支付宝安全校验码参数RSA_ALIPAY_PUBLIC没有配置，请与管理员联系\n");
                msg = "支付宝安全校验码参数RSA_ALIPAY_PUBLIC没有配置，请与管理员联系！";
                ret.put("state", "error");
                ret.put("msg", msg);
                return ret.toString();
            }
            RSA_ALIPAY_PUBLIC = (String)hm.get("RSA_ALIPAY_PUBLIC");

            if(!hm.containsKey("seller_email")){
                bufferLogs.append("卖家支付宝帐户参数seller_email没有配置，请与管理员联系\n");
                msg = "卖家支付宝帐户参数seller_email没有配置，请与管理员联系！";
                ret.put("state", "error");
                ret.put("msg", msg);
                return ret.toString();
            }
            seller_email = (String)hm.get("seller_email");

            notify_url = "";
            if(!hm.containsKey("notify_url")){
                bufferLogs.append("卖家支付宝帐户参数notify_url没有配置，请与管理员联系\n");
                msg = "卖家支付宝帐户参数notify_url没有配置，请与管理员联系！";
                ret.put("state", "error");
                ret.put("msg", msg);
                return ret.toString();
            }
            notify_url = (String)hm.get("notify_url");
            return_url = "";
            if(hm.containsKey("return_url")){
                return_url =(String)hm.get("return_url");
                if ("".equals(return_url))
                {
                    return_url = notify_url;
                }
            }
            else{
                return_url = notify_url;
            }
            if(hm.containsKey("paymethod")){
                paymethod = (String)hm.get("paymethod");
            }

            out_trade_no = jRealPayRec.optString("outerId");

            StringBuffer subjectBuffer = new StringBuffer();
            subjectBuffer.append(jRealPayRec.optString("orderAliasCodes"));

            subject = subjectBuffer.toString();

            total_fee = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));

            //把请求参数打包成数组
            signParams.put("partner", partner);
            signParams.put("seller_id", seller_email);
            signParams.put("out_trade_no", out_trade_no);
            signParams.put("subject", subject);
            signParams.put("body", subject);
            signParams.put("total_fee", total_fee);
            signParams.put("notify_url", notify_url);
            signParams.put("return_url", return_url);
            signParams.put("service", "mobile.securitypay.pay");

            signParams.put("_input_charset", "UTF-8");
            signParams.put("payment_type", "1");
            //把参数联接
            String preSignStr = AlipayCore.getNewOrderInfo(signParams);
            //签名
            String sign = RSA.sign(preSignStr,RSA_PRIVATE,"UTF-8");
            sign =  URLEncoder.encode(sign, "UTF-8");

            StringBuilder sbPayInfo = new StringBuilder(preSignStr ).append("&sign=\"").append(sign).append("\"&sign_type=\"RSA\"");;
            String jPayInfo = sbPayInfo.toString();

            // Splits the signed string back into pairs and strips the quotes. For example, the
            // segment total_fee="0.01" becomes the key total_fee with the value 0.01.
            JSONObject payObj = new JSONObject();
            String[] temps = jPayInfo.split("&");
            for (String val : temps) {
                // The limit of 2 keeps any '=' inside a value. A segment with no '=' makes strs[1]
                // throw, and the catch turns that into an error result.
                String[] strs = val.split("=", 2);
                payObj.put(strs[0].replaceAll("\"",""),strs[1].replaceAll("\"",""));
            }
            ret.put("state", "ok");
            ret.put("jPayInfo", payObj);
            // androidPayInfo carries the signed string exactly as built, quotes included, while
            // jPayInfo carries the parsed, unquoted pairs.
            ret.put("androidPayInfo",jPayInfo);
            bufferLogs.append("请求报文是:\n").append(ret.toString()).append("\n请求结束");
        }catch (Exception e) {
            bufferLogs.append("支付接口参数有误，请与管理员联系");
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            ret.put("state", "error");
            ret.put("msg", msg);
            return ret.toString();
        }
        finally {
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec,"pay",bufferLogs.toString());
        }
        query(jRealPayRec);
        return ret.toString() ;
    }


    /**
     * 支付宝通知
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        // Marks the payment record paid and stores the trade number. It returns an empty string on
        // success, or an error message if anything throws. No signature or amount from the
        // notification is checked in this method.
        String errorMsg = "";
        try {
        	// The trade number is taken from the request parameter first, then from a request
        	// attribute of the same name when the parameter is blank.
        	String tranSerialNo = request.getParameter("trade_no");  // 交易流水号
        	if (StringUtil.isBlank(tranSerialNo))
        	{
        		tranSerialNo = (String)request.getAttribute("trade_no");
        	}
            // The paid amount is derived from the amount due, not from the notification.
            // needPayMoneyAmount goes to a money string and back through multiply100, and that
            // long becomes paidMoneyAmount.
            String amt = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
            long payMoneyAmount = PriceUtil.multiply100(amt) ;
            String id = jRealPayRec.optString("id");
            jRealPayRec.put("bankSN",tranSerialNo);

            BigDecimal amountBigDec = new BigDecimal(payMoneyAmount);
            jRealPayRec.put("paidMoneyAmount",amountBigDec);
            
            // The updated JSON is serialized to UTF-8 bytes and bound to a RealPayRecord. Its
            // state is then forced to "paid" with the current time before the update.
            RealPayRecord rpr = (RealPayRecord)Util.bytesToBean(jRealPayRec.toString().getBytes("utf-8"), RealPayRecord.class);
            rpr.setPayState("paid");//设置支付成功
            rpr.setPaidTime(System.currentTimeMillis());

            // Saved under the record's own "id", not under outerId.
            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "ERROR15，支付宝通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    /**
     * Sends an Alipay refund request for one refund record, then marks it as in progress. It
     * returns QueryHelper info with formText, or failure info at the first missing lookup. The
     * final outcome comes from the queued refund query task, and every path is logged through the
     * nested try in finally.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception
    {
    	 StringBuffer bufferLogs = new StringBuffer();
         String msg = "";
         String formText = "";
         JSONObject jResult = null;;
         try{
        	 // One timestamp feeds the log header, refund_date and the date prefix of batch_no, so
        	 // all three agree.
        	 long currTime = System.currentTimeMillis();
	         /**
		     * 退款结果不即时返回，由用户在退款页面点击刷新获取。
		     * 此处在退款所需信息处理完成、获得批次号等基础数据后，
		     * 开启任务查询交易状态。
		     */

        	//查询退款请求的实时记录ID，交易信息平台的ID
        	String realPayRecId = jRefundRec.optString("realPayRecId");
 			bufferLogs.append(DateUtil.getLongDate(currTime) + " 支付宝app退款开始,支付Id为" + realPayRecId + "\n");
 			// Checks run in order: pay record id, inner id, stored pay record, refund document,
 			// refund record, state, trade number. Each one returns failure info and leaves the
 			// documents untouched.
 			if (StringUtils.isBlank(realPayRecId))
 			{
 				bufferLogs.append("退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false,"退款信息缺少参数 realPayRecId ，请与管理员联系！");
 			}

         	//获取实时记录ID
         	String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
         	if (StringUtils.isBlank(realPayRecInnerId))
         	{
 				bufferLogs.append("找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false,"找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
         	}

         	//获取交易信息平台的支付记录
         	RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
    	 	if (rpr == null)
    	 	{
    	 		bufferLogs.append("支付记录不存在\n");
                return QueryHelper.getReturnInfo(false,"找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
    	 	}

    	 	//退款记录ID（退款单中的ID(分布式系统)）
    	 	String refundRecId = jRefundRec.optString("id");
         	//获取本地交易的退款记录
         	String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
         	bufferLogs.append("退款记录refundRecId为" + refundRecId + "\n");
 			bufferLogs.append("退款单refundDocId为" + refundDocId + "\n");
 			//先将退款记录 更新至 退款单
         	JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
         	if (jRefundDoc == null)
         	{
 				bufferLogs.append("退款单不存在\n");
                return QueryHelper.getReturnInfo(false,"退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
 			}

 			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
             // From here on, jRefundRec is the record found in the document's refundInfo array.
             // That is the object the state update and the finally log use.
             jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
 			if (jRefundRec == null)
 			{
            	 //到此这里已经没有退款记录了...因退款记录与退单已完成关联，这里会出现错误
 				bufferLogs.append("退款记录不存在\n");
                return QueryHelper.getReturnInfo(false,"退款记录不存在，id为" + refundRecId);
 			}

 			//判断当前退款记录是否已经退款成功
 			String state = jRefundRec.optString("state");
 			// State "1" counts as already refunded, so the method returns success without
 			// contacting Alipay.
 			if (StringUtils.equals("1", state))
 			{
 				bufferLogs.append("已退款成功过\n");
 				return QueryHelper.getReturnInfo(true,"已退款成功，不需要再次发起退款请求");
 			}

 			//支付宝交易流水号
         	String tranSerialNo = rpr.getBankSN();
         	if (StringUtils.isBlank(tranSerialNo))
         	{
         		bufferLogs.append("交易记录Id为" + rpr.getId() + "的交易流水号不存在\n");
         		return QueryHelper.getReturnInfo(false,"交易记录Id为" + rpr.getId() + "的交易流水号不存在");
         	}

         	// The refund's money goes through divide100 to get the amount string for detail_data.
         	String amount = PriceUtil.divide100(jRefundRec.optLong("money"));
         	// detail_data joins trade number, amount and remark with '^'. For example, trade
         	// number T1, amount 10.00 and remark r give T1^10.00^r.
         	String remark = jRefundRec.optString("remark");
         	//数据格式为：原付款支付宝交易号^退款总金额^退款理由
         	String detail_data = tranSerialNo + "^"+amount+"^"+ remark;

         	 /******* 必填参数 ******/
             String refund_date = DateUtil.getStringDate(currTime, "yyyy-MM-dd HH:mm:ss");//退款日期yyyy-MM-dd HH:mm:ss
 	        //获取批次号
             String currDate = DateUtil.getStringDate(currTime, "yyyyMMdd");
             // batch_no is the eight-digit yyyyMMdd date followed by six random digits, 14
             // characters in total. It also keys the saved batch-to-record relation.
             String batch_no = currDate + RandomStringUtils.randomNumeric(6);
             String paymentId = rpr.getPaymentId();
         	ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
         	// Unlike the pay methods, refund does not check that the parameters exist. A missing
         	// "partner" or "key" is passed on as null.
         	partner = (String)hm.get("partner");
         	String input_charset = (String)hm.get("input_charset");
         	// A blank charset defaults to utf-8 and a blank refund sign type defaults to MD5,
         	// independently of the RSA settings used for payment.
         	if (StringUtil.isBlank(input_charset))
         	{
         		input_charset = "utf-8";
         	}
         	String refund_sign_type = (String)hm.get("refund_sign_type");
         	if (StringUtil.isBlank(refund_sign_type))
         	{
         		refund_sign_type = "MD5";
         	}
         	key = (String)hm.get("key");
         	boolean refundByPwd = false;
         	String refundByPwdStr = (String)hm.get("refundByPwd"); //是否 有密退款，有值且为"true",说明是有密退款
         	if (StringUtils.isNotBlank(refundByPwdStr))
         	{
         		// Boolean.parseBoolean is true only for "true", ignoring case. Any other non-blank
         		// text, such as "yes", selects the no-password path.
         		refundByPwd = Boolean.parseBoolean(refundByPwdStr);
         	}
         	//异步或回跳通知地址
         	String refundNotifyUrl = (String)hm.get("refundNotifyUrl");
         	String refundDbackNotifyUrl = (String)hm.get("refundDbackNotifyUrl");
         	if ( StringUtils.isNotBlank(refundNotifyUrl))
    	 	{
    	 		// Non-blank URLs are passed through PaymentUtil.getHttpUrl with "/". Blank ones
    	 		// become "" and are still sent as empty parameters.
    	 		refundNotifyUrl = PaymentUtil.getHttpUrl(refundNotifyUrl, "/");
    	 	}
         	else
         	{
         		refundNotifyUrl = "";
         	}
         	if ( StringUtils.isNotBlank(refundDbackNotifyUrl))
    	 	{
         		refundDbackNotifyUrl = PaymentUtil.getHttpUrl(refundDbackNotifyUrl, "/");
    	 	}
         	else
         	{
         		refundDbackNotifyUrl = "";
         	}


        	 /**************************请求参数**************************/

            //合作伙伴id
            AlipayConfig.setPartner(partner);

            //字符集
            AlipayConfig.setInput_charset(input_charset);

            //校验码
            AlipayConfig.setKey(key);

            // These static AlipayConfig settings must be set before buildRequest, and they are
            // read back below into the refund query parameters.
            AlipayConfig.setSign_type(refund_sign_type);

        	Map<String, String> sParaTemp = new HashMap<String,String>();
        	// Password refund only builds a form, with get and the 确认 label, for the caller to
        	// submit. No response is parsed, so msg stays "". The no-password path calls Alipay
        	// directly and checks is_success.
        	if (refundByPwd)
        	{
        		//有密退款
        		 sParaTemp.put("service", "refund_fastpay_by_platform_pwd");
        		 sParaTemp.put("partner", AlipayConfig.partner);
        		 sParaTemp.put("_input_charset", AlipayConfig.input_charset);
 				 sParaTemp.put("notify_url", refundNotifyUrl);
 				 sParaTemp.put("seller_email", (String)hm.get("seller_email"));
 				 sParaTemp.put("refund_date", refund_date);
 				 sParaTemp.put("batch_no", batch_no);
 				 sParaTemp.put("batch_num", "1");
 				 sParaTemp.put("detail_data", detail_data);

 				bufferLogs.append("【^-^】请求参数为：" + sParaTemp.toString() + "\n");
 				formText =  AlipaySubmit.buildRequest(sParaTemp,"get","确认");
 				bufferLogs.append("【^-^】请求表单为：" + formText + "\n");
        	}
        	else
        	{
        		//无密退款
         		 sParaTemp.put("service", "refund_fastpay_by_platform_nopwd");
         		 sParaTemp.put("partner", AlipayConfig.partner);
         		 sParaTemp.put("_input_charset", AlipayConfig.input_charset);
         		 sParaTemp.put("notify_url", refundNotifyUrl);
         		 sParaTemp.put("dback_notify_url", refundDbackNotifyUrl);
         		 sParaTemp.put("batch_no", batch_no);
     			 sParaTemp.put("refund_date", refund_date);
     			 sParaTemp.put("batch_num", "1");
     			 sParaTemp.put("detail_data", detail_data);

     			 bufferLogs.append("【^-^】请求参数为：" + sParaTemp.toString() + "\n");
         		 String returnData = AlipaySubmit.buildRequest("","",sParaTemp);
     			 bufferLogs.append("【^-^】请求返回数据为：" + returnData + "\n");

     			//解析返回结果
     			Map<String, String> resultMap = QueryHelper.parseReturnDataResult(returnData, "//alipay/*");
     			String isSuccess = resultMap.get("is_success");
     			if (StringUtils.equals("T", isSuccess))
     			{
     				bufferLogs.append("【^-^】请求退款申请成功\n");
     				msg = "请求退款申请成功";
     			}
     			else if (StringUtils.equals("P", isSuccess))
     			{
     				bufferLogs.append("【^-^】请求退款申请处理中\n");
     				msg = "请求退款申请处理中";
     			}
     			else
     			{
     				String errorCode = resultMap.get("error");
     				bufferLogs.append("【^-^】请求退款申请失败，错误代码为" + errorCode + "\n");
     				 return QueryHelper.getReturnInfo(false,"请求退款申请失败，错误代码为" + errorCode);
     			}
        	}

        	//设置退款请求的状态为“处理中”
        	jRefundRec.put("state", "2");
        	// If the document had no refund entries, this record is appended so the saved
        	// refundInfo always contains it.
        	if (jRefundInfo.length() == 0)
        	{
        		jRefundInfo.put(jRefundRec);
        	}
        	jRefundDoc.put("refundInfo", jRefundInfo);
        	//更新退款单中的状态，处理中，因没有实际退款记录的金额，实际退款日期及支付平台的交易流水号（统一流水号）
        	RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
        	// setRefundState runs before the update, and both run under "u_sys", so the document
        	// state matches its records when it is stored.
        	IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

        	//保存批次号与退款记录ID的对应关系
        	AlipayRefundUtil.saveRefundRecIdRelation(batch_no, refundRecId);

        	//开启任务查询交易状态，保存支付宝的交易状态，以便前端页面退款页面点击刷新时调用查询接口并返回最近的一次退款记录状态
         	String payInterfaceId = rpr.getPayInterfaceId();
    	 	//核查支付记录的状态
         	JSONObject jParams = new JSONObject();
         	// The refund query task gets the pay interface id, the inner pay record id, the
         	// AlipayConfig values just set, the batch number and both record ids.
         	jParams.put("payInterfaceId", payInterfaceId);
         	jParams.put("payRecId", realPayRecInnerId);//交易支付ID（统一ID）
         	jParams.put("partnerId", AlipayConfig.partner);
         	jParams.put("charset", AlipayConfig.input_charset);
         	jParams.put("key", AlipayConfig.key);
         	jParams.put("signType", AlipayConfig.sign_type);
         	jParams.put("batch_no", batch_no);//批次号，现采用的是时间+6位随机数
         	jParams.put("refundRecId", refundRecId);//退款记录ID 即分布式流水号
         	jParams.put("realPayRecId", realPayRecId);
         	// Queued as a JSON string. The query runs asynchronously, so this method returns
         	// without the final refund result.
         	AlipayQueryForRefundTask.addTaskQueue(jParams.toString());

         	// formText is empty on the no-password path and holds the generated form on the
         	// password path.
         	jResult = QueryHelper.getReturnInfo(true,msg);
	        jResult.put("formText", formText);
         }
         catch (Exception e)
         {
 			// Any exception returns failure info carrying its message. The nested try in finally
 			// keeps a logging failure from replacing that result.
 			String error = "请求退款异常,原因为：" + e.getMessage();
 			bufferLogs.append(error + "\n");
 			e.printStackTrace();
 			return QueryHelper.getReturnInfo(false,error);
         }
         finally
         {
         	try
         	{
         		bufferLogs.append("^_^：系统处理数据结束\n");
         		PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
         	}
         	catch (Exception e)
         	{
         		e.printStackTrace();
         	}
         }
    	 return jResult;
    }

    /**
     * Queues a background Alipay trade query for the record's outerId, using the merchant's
     * partner and key. It returns success once the task is queued, or failure info carrying the
     * exception message.
     */
    @Override
    public JSONObject query(JSONObject jRealPayRec) throws Exception {
        try
        {
        	 String paymentId = jRealPayRec.optString("paymentId");
         	 ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
         	 // Overwrites the shared partner with this record's merchant values. A missing
         	 // "partner" or "key" is queued as null.
         	 partner = (String)hm.get("partner");
         	 key = (String)hm.get("key");

        	JSONObject jParam = new JSONObject();
        	jParam.put("partnerId", partner);
        	// charset comes from the static input_charset, "UTF-8" unless it has been reassigned,
        	// and the sign type is always MD5 here.
        	jParam.put("charset", input_charset);
        	jParam.put("key", key);
        	jParam.put("signType", "MD5");
        	jParam.put("payInterfaceId", jRealPayRec.optString("payInterfaceId"));
        	// outerId is sent as both payRecId and out_trade_no, with trade_no empty, so the task
        	// can only look the trade up by the merchant order number.
        	jParam.put("payRecId", jRealPayRec.optString("outerId"));
        	jParam.put("trade_no", "");
        	jParam.put("out_trade_no", jRealPayRec.optString("outerId"));
        	AlipayQueryTask.addTaskQueue(jParam.toString());
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	// Exceptions are caught and returned as failure info, so callers such as the pay
        	// methods never see a failed enqueue as an exception.
        	return QueryHelper.getReturnInfo(false,"出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true,"加入查询队列成功");
    }
}
