package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.upmputil.UpmpConfig;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.upmputil.UpmpService;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 手机银联实现类
 */
public class UpmpRealPay extends AbstractPayInterface {
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        String msg = "";
        StringBuffer html = new StringBuffer();
        //记录日志
        StringBuffer bufferLogs = new StringBuffer("【^-^】2-1手机银联(UPMP)支付控件提交表单开始:\n");
        try {
            // Holding the class lock from the settings load through the trade call stops another
            // payment from replacing UpmpConfig values, such as MER_ID or SECURITY_KEY, between
            // this request being built and being signed.
            synchronized (UpmpConfig.class) {
            String paymentId = jRealPayRec.optString("paymentId");
            // An empty result means every required setting was found and stored in UpmpConfig; any
            // other text is the user-facing reason and is returned unchanged.
            msg = checkPaymentParam(paymentId);

            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            //获取订单编号
            out_trade_no = jRealPayRec.optString("outerId");
            StringBuffer subjectBuffer = new StringBuffer();
            subjectBuffer.append(jRealPayRec.optString("orderAliasCodes"));
            subject = subjectBuffer.toString();
            // optLong gives 0 when the key is missing, so total_fee becomes "0"; a value of 1999
            // is sent as the string "1999" in fen.
            total_fee = jRealPayRec.optLong("needPayMoneyAmount") + "";//订单总金额，以分为单位

            Map<String, String> req = new HashMap<String, String>();
            req.put("version", UpmpConfig.VERSION);             //版本号
            req.put("charset", UpmpConfig.CHARSET);             //字符编码
            req.put("transType", "01");                         //交易类型 ，01:消费
            req.put("merId", UpmpConfig.MER_ID);                //商户代码
            req.put("backEndUrl", UpmpConfig.MER_BACK_END_URL); //后台通知地址
            req.put("frontEndUrl", UpmpConfig.MER_FRONT_END_URL);//前台通知地址
            req.put("orderDescription", subject);               //订单描述
            // A new formatter is made on each call and uses the server's default time zone, giving
            // a 14-digit timestamp.
            req.put("orderTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); //交易开始日期时间yyyyMMddHHmmss
            req.put("orderTimeout", "");                   //订单超时时间，留空
            req.put("orderNumber", out_trade_no);           //订单号
            req.put("orderAmount", total_fee);              //订单金额，单位是分
            req.put("orderCurrency", "156");                //交易币种，156为人民币
            req.put("reqReserved", jRealPayRec.optString("orderIds"));    //请求方保留域，传订单ID

            Map<String, String> resp = new HashMap<String, String>();
            //银联发送交易请求，获取返回报文，验证报文是否被篡改
            boolean validResp = UpmpService.trade(req, resp);

            if (!validResp) {//验证不成功
                msg = "银联验证失败";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            String tn = resp.get("tn");

            String type = jRealPayRec.optString("type");

            // Native app clients take the tn directly and start the payment themselves, so no link
            // is built.
            if ("native".equals(type)) {
                bufferLogs.append("【^-^】" + tn + "\n");
                return tn;
            }

            //手机访问的银联支付要经过两次编码，防止uri的特殊字符
            String resultUrl = URLEncoder.encode(UpmpConfig.MER_FRONT_RETURN_URL, "UTF-8");
            String payData = "tn=" + tn + ",resultUrl=" + resultUrl + ",usetestmode=" + UpmpConfig.USETESTMODE + "";
            // Base64 output can contain '+', '/' and '=', which is why the encoded text is
            // URL-encoded a second time before it becomes the paydata query value. getBytes here
            // uses the platform's default charset.
            String base64Paydata = Base64.encodeBase64String(payData.getBytes());
            String finily = URLEncoder.encode(base64Paydata, "UTF-8");
            finily = "uppay://uppayservice/?style=token&paydata=" + finily;

            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + finily + "\"/>");
            html.append("<input type=\"submit\" value=\"提交付款\"/>");
            html.append("</form>");


            bufferLogs.append("【^-^】" + html.toString() + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;

        } finally {
            // Logs against the real-pay record, unlike toPay, which writes to the general log
            // service.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * Checks settings in a fixed order and stops at the first missing one, returning its message.
     * UpmpConfig fields assigned before that point keep their new values. Only usetestmode
     * (default "false") and paymethod (left unchanged) are optional. Returns "" when all required
     * keys are present.
     */
    private String checkPaymentParam(String paymentId) throws Exception {
        //获取银联商户参数配置
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // An empty map means no settings are configured for this paymentId, so nothing in
        // UpmpConfig is touched.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }

        if (hm.containsKey("trade")) {
            UpmpConfig.TRADE_URL = (String) hm.get("trade");
        } else {
            return "银联支付网关参数trade没有配置，请与管理员联系！";
        }

        if (hm.containsKey("query")) {
            UpmpConfig.QUERY_URL = (String) hm.get("query");
        } else {
            return "银联查询网关参数trade没有配置，请与管理员联系！";
        }

        if (hm.containsKey("usetestmode")) {
            UpmpConfig.USETESTMODE = (String) hm.get("usetestmode");
        } else {
            UpmpConfig.USETESTMODE = "false";
        }

        if (hm.containsKey("merId")) {
            UpmpConfig.MER_ID = (String) hm.get("merId");
        } else {
            return "银联商户Id没有配置，请与管理员联系！";
        }

        if (hm.containsKey("merKey")) {
            UpmpConfig.SECURITY_KEY = (String) hm.get("merKey");//签名用的
        } else {
            return "银联商户密钥没有配置，请与管理员联系！";
        }

        if (hm.containsKey("callback_url")) {
            UpmpConfig.MER_BACK_END_URL = (String) hm.get("callback_url");//服务器异步通知地址
        } else {
            return "银联商户回调地址没有配置，请与管理员联系！";
        }

        String front_url = "";
        if (hm.containsKey("front_url")) {
            front_url = (String) hm.get("front_url");
            // The configured front URL is passed through PaymentUtil.getHttpUrl with "/payment"; a
            // blank result counts as missing.
            front_url = PaymentUtil.getHttpUrl(front_url, "/payment");
            if (StringUtils.isBlank(front_url)) {
                return "参数merURL没有配置，请与管理员联系！";
            }
            UpmpConfig.MER_FRONT_END_URL = front_url;
        } else {
            return "银联商户前台回调地址没有配置，请与管理员联系！";
        }

        if (hm.containsKey("paymethod")) {
            // paymethod is stored in an instance field, not in UpmpConfig, and keeps its previous
            // value when the key is absent.
            paymethod = (String) hm.get("paymethod");
        }

        if (hm.containsKey("resultUrl")) {
            UpmpConfig.MER_FRONT_RETURN_URL = (String) hm.get("resultUrl");//银联页面交易完毕之后执行的路径
        } else {
            return "银联商户前台执行结果地址没有配置，请与管理员联系！";
        }
        return "";
    }

    //从web端支付
    public String toPay(JSONObject jRealPayRec, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String msg = "";
        StringBuffer html = new StringBuffer();
        //记录日志
        StringBuffer bufferLogs = new StringBuffer("【^-^】手机银联(UPMP)支付控件提交表单开始:\n");
        try {
            synchronized (UpmpConfig.class) {
            //商户号与支付接口参数配置表对应支付接口参数配置参数
            String paymentId = jRealPayRec.optString("paymentId");
            msg = checkPaymentParam(paymentId);

            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            //获取订单编号
            out_trade_no = jRealPayRec.optString("outerId");
            StringBuffer subjectBuffer = new StringBuffer();
            subjectBuffer.append(jRealPayRec.optString("orderAliasCodes"));
            subject = subjectBuffer.toString();
            total_fee = jRealPayRec.optLong("needPayMoneyAmount") + "";//订单总金额，以分为单位

            Map<String, String> req = new HashMap<String, String>();
            req.put("version", UpmpConfig.VERSION);             //版本号
            req.put("charset", UpmpConfig.CHARSET);             //字符编码
            req.put("transType", "01");                         //交易类型 ，01:消费
            req.put("merId", UpmpConfig.MER_ID);                //商户代码
            req.put("backEndUrl", UpmpConfig.MER_BACK_END_URL); //后台通知地址
            req.put("frontEndUrl", UpmpConfig.MER_FRONT_END_URL);//前台通知地址
            req.put("orderDescription", subject);               //订单描述
            req.put("orderTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())); //交易开始日期时间yyyyMMddHHmmss
            req.put("orderTimeout", "");                   //订单超时时间，留空
            req.put("orderNumber", out_trade_no);           //订单号
            req.put("orderAmount", total_fee);              //订单金额，单位是分
            req.put("orderCurrency", "156");                //交易币种，156为人民币
            req.put("reqReserved", jRealPayRec.optString("orderIds"));    //请求方保留域，传订单ID

            Map<String, String> resp = new HashMap<String, String>();
            //银联发送交易请求，获取返回报文，验证报文是否被篡改
            boolean validResp = UpmpService.trade(req, resp);

            if (!validResp) {//验证不成功
                msg = "银联验证失败";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            String tn = resp.get("tn");

            // type is read from the request parameter here, whereas getPayHTML takes it from the
            // record.
            String type = request.getParameter("type");

            if ("native".equals(type)) {
                bufferLogs.append("【^-^】" + tn + "\n");
                response.getWriter().print(tn);
            } else {
                //手机访问的银联支付要经过两次编码，防止uri的特殊字符
                String resultUrl = URLEncoder.encode(UpmpConfig.MER_FRONT_RETURN_URL, "UTF-8");
                String payData = "tn=" + tn + ",resultUrl=" + resultUrl + ",usetestmode=" + UpmpConfig.USETESTMODE + "";
                String base64Paydata = Base64.encodeBase64String(payData.getBytes());
                String finily = URLEncoder.encode(base64Paydata, "UTF-8");

                bufferLogs.append("【^-^】" + finily + "\n");
                // Redirects the browser to the custom uppay scheme so the device's UnionPay app
                // can handle the payment.
                response.sendRedirect("uppay://uppayservice/?style=token&paydata=" + finily + "");
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;

        } finally {
            // Runs on every exit, error returns included, with no user attached to the log entry.
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();

    }

    /**
     * Confirms a payment notification and marks the record paid. A gateway query is sent first,
     * then the checks run in order: notification respCode is "00", query signature is valid, query
     * respCode and transStatus are both "00", and orderNumber equals the record's outerId. Any
     * failed check throws, and the exception is caught at the end, so the method returns "" on
     * success or an "ERROR15" message with the cause.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            Map<String, String> req = new HashMap<String, String>();
            req.put("version", UpmpConfig.VERSION);             //版本号
            req.put("charset", UpmpConfig.CHARSET);             //字符编码
            req.put("transType", "01");                         //交易类型 ，01:消费
            req.put("merId", UpmpConfig.MER_ID);                //商户代码
            // orderTime and orderNumber come from the notification request, so the query looks up
            // the trade the bank reported.
            req.put("orderTime", request.getParameter("orderTime"));//订单交易时间
            req.put("orderNumber", request.getParameter("orderNumber"));//订单编号
            Map<String, String> merReservedMap = new HashMap<String, String>();
            // merReserved carries a fixed placeholder pair encoded by UpmpService.buildReserved.
            merReservedMap.put("test", "test");                 //保留字段
            req.put("merReserved", UpmpService.buildReserved(merReservedMap));//商户保留域

            Map<String, String> resp = new HashMap<String, String>();

            //银联发送查询请求，获取返回报文，验证报文是否被篡改
            boolean validResp = UpmpService.query(req, resp);

            String respCode = request.getParameter("respCode");//银联返回的交易结果，00为成功

            if (!"00".equals(respCode)) {
                errorMsg = "手机银联支付失败，请与管理员联系";
                throw new RuntimeException(errorMsg);
            }

            if (!validResp) {
                errorMsg = "手机银联支付验证失败，请与管理员联系";
                throw new RuntimeException(errorMsg);
            }

            //以银联查询返回的交易状态为准，00为成功
            if (!"00".equals(resp.get("respCode")) || !"00".equals(resp.get("transStatus"))) {
                errorMsg = "手机银联支付失败，请与管理员联系";
                throw new RuntimeException(errorMsg);
            }

            String tranSerialNo = request.getParameter("orderNumber");//订单编号

            // A missing orderNumber, or one that differs from the record's outerId, rejects the
            // notification before any update is made.
            if (tranSerialNo == null || !tranSerialNo.equals(jRealPayRec.optString("outerId"))) {
                errorMsg = "手机银联支付订单编号不一致，请与管理员联系";
                throw new RuntimeException(errorMsg);
            }

            // The paid amount comes from the record's needPayMoneyAmount through PriceUtil, never
            // from a figure the bank reports.
            String amt = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));//获取充值金额到账单即可，而不是银联返回的数值。

            long LAmount = PriceUtil.multiply100(amt);//金额
            String id = jRealPayRec.optString("id"); //对应的支付接口流水记录
            jRealPayRec.put("bankSN", tranSerialNo);
            //更新订单真实支付流水状态和数据
            BigDecimal amountBigDec = new BigDecimal(LAmount);
            jRealPayRec.put("paidMoneyAmount", amountBigDec);
            // The record JSON, now holding bankSN and paidMoneyAmount, is turned into a
            // RealPayRecord from its UTF-8 bytes. It is then set to "paid" with the current epoch
            // milliseconds and saved under the record's id.
            RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(jRealPayRec.toString().getBytes("utf-8"), RealPayRecord.class);
            rpr.setPayState("paid");
            rpr.setPaidTime(System.currentTimeMillis());
            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "ERROR15，手机银联通知处理失败，请与管理员联系" + e.getMessage();
        }
        return errorMsg;
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }

    /**
     * Queries UnionPay for the order's first payment record. The result gets state "err" and a msg
     * only when the order is missing, the signature check fails or an exception occurs; otherwise
     * it is returned empty.
     */
    public static JSONObject Query(String orderId) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            //取订单的第一条支付记录，向银联查询其交易状态
            JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);

            if (order == null) {
                jResult.put("state", "err");
                jResult.put("msg", "订单不存在");
                return jResult;
            }

            // getJSONObject throws when payRecs is absent, and keys().next() throws when payRecs
            // is empty. Both land in the catch and produce "未知错误".
            JSONObject payRecs = order.getJSONObject("payRecs");
            // The record key that the iterator returns first serves as the order number, and that
            // record's lastModifyTime serves as the order time.
            String orderNumber = (String) payRecs.keys().next();
            String orderTime = payRecs.optJSONObject(orderNumber).optString("lastModifyTime");

            Map<String, String> req = new HashMap<String, String>();
            req.put("version", UpmpConfig.VERSION);             //版本号
            req.put("charset", UpmpConfig.CHARSET);             //字符编码
            req.put("transType", "01");                         //交易类型 ，01:消费
            req.put("merId", UpmpConfig.MER_ID);                //商户代码
            req.put("orderTime", orderTime);//订单交易时间
            req.put("orderNumber", orderNumber);//订单编号
            Map<String, String> merReservedMap = new HashMap<String, String>();
            merReservedMap.put("test", "test");                 //保留字段
            req.put("merReserved", UpmpService.buildReserved(merReservedMap));//商户保留域

            Map<String, String> resp = new HashMap<String, String>();

            //银联发送查询请求，获取返回报文，验证报文是否被篡改
            boolean validResp = UpmpService.query(req, resp);

            if (!validResp) {//验证失败
                jResult.put("state", "err");
                jResult.put("msg", "验证签名失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "err");
            jResult.put("msg", "未知错误");
        }
        return jResult;
    }

}
