/*
 * Builds the signed payment form for an online payment gateway, checks the gateway's signed
 * payment return, queues payment status queries, and sends signed refund requests. getPayHTML
 * loads the merchant settings through getPaymentParam into the instance fields, then signs the
 * order fields and wraps them in a hidden-field GET form. getFromBank, query and executeRefund
 * each reload some of those same fields (sp_no, key, version, sign_method) from the payment
 * parameter map, so the fields hold whatever the last call on this instance wrote. refund checks
 * the stored pay and refund records, calls executeRefund for the HTTP request, reads the XML
 * reply, updates the refund document and queues a refund status query.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil.BfbSdkComm;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil.HttpRequester;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil.HttpRespons;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.BaifubaoPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.BaifubaoRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AlipayRefundUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaifubaoRealPay extends AbstractPayInterface {

    /**
     * These fields hold gateway settings. The literals are defaults, used until getPaymentParam or
     * a later method overwrites them from the payment's parameter map, and the new values stay on
     * the instance for later calls.
     */
    private String payGateway = "";
    private String version = "2";
    private String service_code = "1";
    private String sp_no = "";
    private String goods_category = "1";
    private String currency = "1";
    private String pay_type = "2";
    private String bank_no = "";
    /**
     * Number of hours the payment stays open, kept as a string and parsed with Integer.parseInt
     * when the expiry time is computed.
     */
    private String expire_Hour = "48";
    private String input_charset = "1";
    private String sign_method = "1";
    private String page_url = "";
    private String return_url = "";
    /**
     * Secret passed to BfbSdkComm.make_sign, both to sign outgoing requests and to rebuild the
     * signature of incoming returns.
     */
    private String key = "";

    /**
     * Returns either the HTML form or a plain error message in the same String, so callers must
     * tell them apart by content. The log buffer is written in the finally block on every path,
     * including the early return after a configuration error.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {

        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer("【^-^】百度钱包支付提交表单开始:\n");

        try {
            String paymentId = jRealPayRec.optString("paymentId");
            // Must run first, because it fills payGateway, sp_no, key, page_url, return_url and
            // the other fields that the signed array reads below; a non-blank result means a
            // required setting is missing.
            msg = getPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            long currTime = System.currentTimeMillis();
            String order_create_time = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");// 支付交易创建时间
            String order_no = jRealPayRec.optString("outerId");// 订单号
            String goods_name = order_no;
            String goods_desc = jRealPayRec.optString("orderAliasCodes");// 商品描述
            String goods_url = "";// 商品详情地址
            String unit_amount = "";// 商品单价
            String unit_count = "";// 商品数量
            String transport_amount = "";// 物流费用
            // The amount is taken as a whole number with optLong and sent unchanged, so it is in
            // the same unit as needPayMoneyAmount; getFromBank later compares the returned
            // total_amount against this same value.
            String total_amount = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount"));// 订单金额
            String buyer_sp_username = "";
            String userId = jRealPayRec.optString("userId");
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            if (jUser != null) {
                buyer_sp_username = UserUtil.getLoginId(jUser);// 用户帐号
            }
            String sp_uno = userId;// userId
            String sp_rcs = ""; // 商户风险控制参数（选填）
            String extra = "";
            String sp_statistics = "";// 商户业务扩展参数
            String sp_pass_through = "%7B%22offline_pay%22%3A1%7D";
            String hd_tag = "";
            // Example: with the default "48", the expiry is now plus 48 * 3600 * 1000 =
            // 172,800,000 ms, formatted below in the same yyyyMMddHHmmss pattern as the creation
            // time.
            long expireHour = currTime + Integer.parseInt(expire_Hour) * 3600 * 1000L;//支付有效时间
            String expire_time = DateUtil.getStringDate(expireHour, "yyyyMMddHHmmss");// 支付有效期 订单最晚支付时间 指定时间之后过期 格式：yyyyMMddHHmmss

            String bankCode = jRealPayRec.optString("bankCode");

            // A bank code on the pay record replaces bank_no, and because bank_no is a field the
            // value is still there for later calls on this instance.
            if (StringUtils.isNotBlank(bankCode))
                bank_no = bankCode;//网银支付

            //key=value结构（签名原文）
            String[] array = {
                    "service_code=" + service_code, "sp_no=" + sp_no, "order_create_time=" + order_create_time, "order_no=" + order_no,
                    "goods_category=" + goods_category, "goods_name=" + goods_name, "goods_desc=" + goods_desc,
                    "goods_url=" + goods_url, "unit_amount=" + unit_amount, "unit_count=" + unit_count,
                    "transport_amount=" + transport_amount, "total_amount=" + total_amount, "currency=" + currency,
                    "buyer_sp_username=" + buyer_sp_username, "return_url=" + return_url, "page_url=" + page_url,
                    "pay_type=" + pay_type, "bank_no=" + bank_no, "expire_time=" + expire_time,
                    "input_charset=" + input_charset, "version=" + version, "sp_uno=" + sp_uno,
                    "sign_method=" + sign_method, "extra=" + extra, "sp_pass_through=" + sp_pass_through};
            //url结构（经过编码）
            String[] array1 = {
                    "service_code=" + service_code, "sp_no=" + sp_no, "order_create_time=" + order_create_time, "order_no=" + order_no,
                    "goods_category=" + goods_category, "goods_name=" + URLEncoder.encode(goods_name, "gbk"), "goods_desc=" + URLEncoder.encode(goods_desc, "gbk"),
                    "goods_url=" + URLEncoder.encode(goods_url, "gbk"), "unit_amount=" + unit_amount, "unit_count=" + unit_count,
                    "transport_amount=" + transport_amount, "total_amount=" + total_amount, "currency=" + currency,
                    "buyer_sp_username=" + URLEncoder.encode(buyer_sp_username, "gbk"), "return_url=" + URLEncoder.encode(return_url, "gbk"), "page_url=" + URLEncoder.encode(page_url, "gbk"),
                    "pay_type=" + pay_type, "bank_no=" + bank_no, "expire_time=" + expire_time,
                    "input_charset=" + input_charset, "version=" + version, "sp_uno=" + sp_uno,
                    "sign_method=" + sign_method, "extra=" + URLEncoder.encode(extra, "gbk"), "sp_pass_through=" + URLEncoder.encode(sp_pass_through, "gbk")};

            //获取签名
            String sign = BfbSdkComm.make_sign(array, key);

            //构造支付表单的html文件

            html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"get\" action=\"" + payGateway + "\">");

            // Each entry is split at its first '=', so a value that itself contains '=' stays
            // whole. Entries with a blank value are left out of the form, and the rest are
            // HTML-escaped so quotes or ampersands in order text cannot break the input tag.
            for (int i = 0; i < array.length; i++) {
                int index = array[i].indexOf("=");
                String name = StringUtils.substring(array[i], 0, index);
                String value = StringUtils.substring(array[i], index + 1);
                if (StringUtils.isNotBlank(value)) {
                    html.append("<input type = \"hidden\" name = \"" + name + "\" value = \"" + StringEscapeUtils.escapeHtml(value) + "\">");
                }
            }
            // The signature goes in as its own hidden field after the loop, computed over the
            // unescaped key=value array.
            html.append("<input type = \"hidden\" name = \"sign\" value = \"" + sign + "\">");
            html.append("<input type=\"submit\" value=''>");
            html.append("</form>");

            bufferLogs.append("【^-^】提交的表单数据为：" + html.toString() + "\n");
            // Runs after the form is complete, so the fields query overwrites do not affect the
            // HTML being returned; its job is to queue a background payment status check for this
            // order.
            query(jRealPayRec);
        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }

        return html.toString();
    }

    /**
     * Copies merchant settings for the payment id into the fields and returns "" on success or the
     * message for the first missing required setting. payGateway, sp_no, pay_type, key, page_url
     * and return_url are required. The rest are optional and keep their current field values when
     * absent.
     */
    private String getPaymentParam(String paymentId) throws Exception {
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("payGateway")) {
            payGateway = (String) hm.get("payGateway");
        } else {
            return "参数payGateway没有配置，请与管理员联系！";
        }

        if (hm.containsKey("sp_no")) {
            sp_no = (String) hm.get("sp_no");
        } else {
            return "参数sp_no没有配置，请与管理员联系！";
        }

        if (hm.containsKey("pay_type")) {
            pay_type = (String) hm.get("pay_type");
        } else {
            return "参数pay_type没有配置，请与管理员联系！";
        }

        if (hm.containsKey("key")) {
            key = (String) hm.get("key");

        } else {
            return "参数key没有配置，请与管理员联系！";
        }

        // The configured page_url is passed through PaymentUtil.getHttpUrl with "/payment", and
        // the setting counts as missing if that gives a blank string.
        if (hm.containsKey("page_url")) {
            page_url = (String) hm.get("page_url");

            page_url = PaymentUtil.getHttpUrl(page_url, "/payment");

            if (StringUtils.isBlank(page_url)) {
                return "参数page_url没有配置，请与管理员联系！";
            }
        } else {
            return "参数page_url没有配置，请与管理员联系！";
        }

        if (hm.containsKey("return_url")) {
            return_url = (String) hm.get("return_url");

            return_url = PaymentUtil.getHttpUrl(return_url, "/payment");

            if (StringUtils.isBlank(return_url)) {
                return "参数return_url没有配置，请与管理员联系！";
            }
        } else {
            return "参数return_url没有配置，请与管理员联系！";
        }

        // The optional keys below use the same snake_case names as the fields; query and
        // executeRefund read the signing method under "signMethod" instead.
        if (hm.containsKey("version")) {
            version = (String) hm.get("version");
        }

        if (hm.containsKey("service_code")) {
            service_code = (String) hm.get("service_code");
        }

        if (hm.containsKey("goods_category")) {
            goods_category = (String) hm.get("goods_category");
        }

        if (hm.containsKey("currency")) {
            currency = (String) hm.get("currency");
        }

        if (hm.containsKey("bank_no")) {
            bank_no = (String) hm.get("bank_no");
        }

        if (hm.containsKey("expire_Hour")) {
            expire_Hour = (String) hm.get("expire_Hour");
        }

        if (hm.containsKey("input_charset")) {
            input_charset = (String) hm.get("input_charset");
        }

        if (hm.containsKey("sign_method")) {
            sign_method = (String) hm.get("sign_method");
        }

        return "";
    }

    /**
     * Handles the gateway's browser return. It returns "" only after the signature, order number
     * and amount all match and the pay record is saved as paid. Every other case returns a
     * message, and exceptions are caught and turned into a message too.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {

        try {
            String payResult = request.getParameter("pay_result");
            // Only pay_result "1" is processed; any other value, including a missing one, is
            // reported as failed before any lookup.
            if (!StringUtils.equals("1", payResult)) {
                return "支付失败,支付结果返回为：" + payResult;
            }

            String realPayRecId = jRealPayRec.getString("id");
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            if (rpr == null) {
                return "支付记录不存在，请与管理员联系！";
            }

            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Reloads the signing key for this payment, because the key field may hold a value
            // from another payment's call.
            key = (String) hm.get("key");

            String getStrPre = request.getQueryString();
            // The whole query string is decoded as GBK before splitting, so the pairs are rebuilt
            // from decoded text, which is the form make_sign expects.
            String getStr = URLDecoder.decode(getStrPre, "gbk");//解码（解成未编码前的样子），去除掉了编码后的多余字符
            String[] resultStrTemp = getStr.split("&");
            // The last pair is assumed to be the signature and is excluded from the signed text.
            // Example: "a=1&b=2&sign=XYZ" gives resultStr ["a=1","b=2"] and sign "XYZ".
            String[] resultStr = new String[resultStrTemp.length - 1];

            for (int i = 0; i < resultStrTemp.length - 1; i++) {
                resultStr[i] = resultStrTemp[i];
            }

            //获取签名sign的值
            String signtemp = resultStrTemp[resultStrTemp.length - 1];
            String sign = signtemp.substring(signtemp.indexOf("=") + 1, signtemp.length());

            //新建BfbSdkComm实例
            new BfbSdkComm();

            String localSign = null;//根据支付应答结果生成的签名值
            String tranSerialNo = null;//百度钱包订单的交易流水号
            long LAmount = 0L;//总价
            long currPayTime = 0L;//支付时间

            localSign = BfbSdkComm.make_sign(resultStr, key, true);

            // Compared case-insensitively, so a signature returned in a different letter case
            // still matches.
            if (!StringUtils.equalsIgnoreCase(sign, localSign)) {
                return "返回数据验签失败!";
            } else {
                String orderNo = request.getParameter("order_no");
                // Guards against a valid signed return for a different order being applied to this
                // pay record.
                if (!StringUtils.equals(orderNo, rpr.getOuterId())) {
                    return "返回的订单号与支付记录不一致!";
                }
                tranSerialNo = request.getParameter("bfb_order_no");
                String amt = request.getParameter("total_amount");
                // A missing or non-numeric total_amount throws here and ends up as the "数据通知处理异常"
                // message from the catch block.
                LAmount = Long.parseLong(amt);
                if (LAmount != jRealPayRec.optLong("needPayMoneyAmount")) {
                    return "返回的支付金额与订单金额不一致!";
                }
                currPayTime = System.currentTimeMillis();
                String payTime = request.getParameter("pay_time");
                // Uses the gateway's pay_time when given, otherwise keeps the local time taken
                // just before.
                if (StringUtils.isNotBlank(payTime)) {
                    currPayTime = DateUtil.getDateTimeFormatByString(payTime, "yyyyMMddHHmmss").getTime();
                }

                // The record is updated only after all checks pass, storing the gateway's
                // bfb_order_no as the bank serial number.
                rpr.setBankSN(tranSerialNo);
                rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
                rpr.setPayState("paid");
                rpr.setPaidTime(currPayTime);
                IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
            }

            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "数据通知处理异常：" + e.getMessage();
        }

    }

    /**
     * Does not query the gateway directly. It collects the query settings and the order number
     * into a JSON message and adds it to the payment query task queue. The returned JSON only
     * reports whether queuing worked.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            String queryUrl = (String) hm.get("queryUrl");
            String queryServiceCode = (String) hm.get("queryServiceCode");
            // These assignments overwrite the shared fields; a missing key leaves a field null
            // until the defaults below replace blank values.
            sp_no = (String) hm.get("sp_no");
            String queryOutputCharset = (String) hm.get("queryOutputCharset");
            String queryOutPutType = (String) hm.get("queryOutPutType");
            version = (String) hm.get("version");
            key = (String) hm.get("key");
            sign_method = (String) hm.get("signMethod");

            // Blank settings fall back to fixed defaults so the queued task always has a service
            // code, output charset, output type, version and sign method.
            if (StringUtils.isBlank(queryServiceCode)) {
                queryServiceCode = "11";
            }

            if (StringUtils.isBlank(queryOutputCharset)) {
                queryOutputCharset = "1";
            }

            if (StringUtils.isBlank(queryOutPutType)) {
                queryOutPutType = "1";
            }

            if (StringUtils.isBlank(version)) {
                version = "2";
            }

            if (StringUtils.isBlank(sign_method)) {
                sign_method = "1";
            }

            JSONObject jParam = new JSONObject();
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("outerId"));// 支付流水id
            jParam.put("queryServiceCode", queryServiceCode);// 查询服务编号
            jParam.put("sp_no", sp_no);// 商家代码
            jParam.put("queryOutputCharset", queryOutputCharset);// 查询输出字符集
            jParam.put("queryOutPutType", queryOutPutType);// 查询返回数据类型
            jParam.put("version", version);// 查询接口版本
            jParam.put("key", key);// 账号key
            jParam.put("signMethod", sign_method);// 签名方式
            jParam.put("queryUrl", queryUrl);// 查询接口地址
            // The pay record's outerId is sent as both payRecId and out_trade_no.
            jParam.put("out_trade_no", jPayRec.optString("outerId"));
            BaifubaoPayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "查询出现异常,请联系管理员.异常信息:" + e.getMessage());
        }

        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * Checks that the pay record, refund document and refund entry all exist and that the amount
     * is positive. It then sends the refund and, if the gateway accepts it, marks the entry as
     * state "2" and queues a refund status query. A state of "1" counts as already refunded, and
     * the method returns success without sending anything.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();

        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】百度钱包退款开始,支付Id为" + realPayRecId + "\n");

            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }

            // The incoming realPayRecId goes through the order service to get the id used to load
            // the RealPayRecord.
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

            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }

            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec now points at the entry found in the refund document, not at the
            // argument. Later state changes and the final log use this entry, and it is null when
            // no entry matches.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);

            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            String state = jRefundRec.optString("state");
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            String paymentId = rpr.getPaymentId();
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty result means executeRefund found no refund URL or return URL, or got an
            // empty reply; both are reported as a failed request.
            String result = executeRefund(hm, bufferLogs, rpr.getOuterId(), refundMoney);

            if (StringUtils.isBlank(result)) {
                bufferLogs.append("【^-^】退款的请求返回结果为空,请求失败\n");
                return QueryHelper.getReturnInfo(false, "退款的请求返回结果为空,请求失败");
            }

            result = result.replaceAll("\n", "").replaceAll("\t", "");
            Map<String, String> resultMap = QueryHelper.parseReturnDataResult(result, "//response/*");
            String ret_code = resultMap.get("ret_code");

            // Only ret_code "1" counts as accepted, and the gateway's ret_detail goes only to the
            // log, not to the caller.
            if (!StringUtils.equals("1", ret_code)) {
                bufferLogs.append("【^-^】百度钱包退款受理失败,原因:" + resultMap.get("ret_detail") + "\n");
                return QueryHelper.getReturnInfo(false, "百度钱包退款受理失败,请重试！");
            }

            // State "2" marks the refund as sent but not yet confirmed, which is what the refund
            // query task later checks.
            jRefundRec.put("state", "2");

            // If the refund document had no entries, the entry is added so the saved document
            // contains it.
            if (jRefundInfo.length() == 0)
                jRefundInfo.put(jRefundRec);

            jRefundDoc.put("refundInfo", jRefundInfo);
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

            String out_refund_no = resultMap.get("sp_refund_no");//商户退款流水号
            // The gateway's sp_refund_no is linked to the refund record id through both relation
            // utilities, so the refund query task can map a refund number back to its record.
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relBaifubaoPay.name(), out_refund_no, refundRecId);
            AlipayRefundUtil.saveRefundRecIdRelation(out_refund_no, refundRecId);

            if (StringUtils.equals(jRefundRec.optString("state"), "2")) {
                String refundQueryUrl = (String) hm.get("refundQueryUrl");
                // These locals are read straight from the parameter map and shadow the fields of
                // the same name.
                String sp_no = (String) hm.get("sp_no");
                String key = (String) hm.get("key");

                JSONObject jParam = new JSONObject();
                jParam.put("payInterfaceId", rpr.getPayInterfaceId());
                jParam.put("payRecId", rpr.getOuterId());//订单号
                jParam.put("refundQueryUrl", refundQueryUrl);
                jParam.put("refundNo", out_refund_no);
                jParam.put("sp_no", sp_no);
                jParam.put("key", key);
                jParam.put("out_trade_no", rpr.getOuterId());
                jParam.put("refundRecId", refundRecId);//退款记录Id
                BaifubaoRefundQueryTask.addTaskQueue(jParam.toString());//退款查询队列
            }

            jResult.put("success", true);
            jResult.put("msg", "退款成功");
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging has its own try so a failure here, such as a null refund entry, cannot
            // replace the result already returned.
            try {
                bufferLogs.append("^_^：系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jResult;
    }

    /**
     * Builds, signs and sends one refund GET request and returns the raw reply text, or "" when
     * the refund URL or refund return URL is not configured. It overwrites the sp_no, version, key
     * and sign_method fields, while currency comes from the field as it stands.
     */
    private String executeRefund(ConcurrentHashMapExt hm, StringBuffer bufferLogs, String orderNum, long refundMoney) throws Exception {
        String refundUrl = (String) hm.get("refundUrl");
        String refundServiceCode = (String) hm.get("refundServiceCode");
        String refundReturnUrl = (String) hm.get("refundReturnUrl");
        String refundInputCharset = (String) hm.get("refundInputCharset");
        String refundOutputCharset = (String) hm.get("refundOutputCharset");
        String refundOutPutType = (String) hm.get("refundOutPutType");
        sp_no = (String) hm.get("sp_no");
        version = (String) hm.get("version");
        key = (String) hm.get("key");
        sign_method = (String) hm.get("signMethod");

        if (StringUtils.isBlank(refundInputCharset)) {
            refundInputCharset = "1";
        }

        if (StringUtils.isBlank(refundOutputCharset)) {
            refundOutputCharset = "1";
        }

        if (StringUtils.isBlank(refundOutPutType)) {
            refundOutPutType = "1";
        }

        if (StringUtils.isBlank(refundServiceCode)) {
            refundServiceCode = "2";
        }

        if (StringUtils.isBlank(version)) {
            version = "2";
        }

        if (StringUtils.isBlank(sign_method)) {
            sign_method = "1";
        }

        if (StringUtils.isBlank(refundUrl) || StringUtils.isBlank(refundReturnUrl)) {
            bufferLogs.append("【^-^】退款或通知地址不存在\n");
            return "";
        }

        // A return URL that does not start with "http" is passed through PaymentUtil.getHttpUrl
        // with "/payment".
        if (!StringUtils.startsWith(refundReturnUrl, "http")) {
            refundReturnUrl = PaymentUtil.getHttpUrl(refundReturnUrl, "/payment");
        }

        long currTime = System.currentTimeMillis();
        String cashback_time = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
        // The refund number uses a time 30 seconds after cashback_time. It is that 14-digit
        // yyyyMMddHHmmss stamp plus 4 random digits, 18 characters in all, so two refunds in the
        // same second differ only by the random part.
        currTime += 1 * 30000;
        String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
        String sp_refund_no = currDate + RandomStringUtils.randomNumeric(4);


        //key=value结构（签名原文）
        String[] array = {
                "service_code=" + refundServiceCode, "input_charset=" + refundInputCharset,
                "sign_method=" + sign_method, "output_type=" + refundOutPutType, "output_charset=" + refundOutputCharset,
                "return_url=" + refundReturnUrl, "version=" + version, "sp_no=" + sp_no,
                "order_no=" + orderNum, "cashback_amount=" + String.valueOf(refundMoney), "cashback_time=" + cashback_time,
                "currency=" + currency, "sp_refund_no=" + sp_refund_no
        };

        // The signature is computed over the unencoded array in the order above, and the "sign="
        // prefix is added here so the string can be appended as the last pair of the request
        // array.
        String sign = "sign=" + BfbSdkComm.make_sign(array, key);
        bufferLogs.append("【^-^】签名的明文为：" + Arrays.toString(array) + "\n");
        bufferLogs.append("【^-^】签名结果为：" + sign + "\n");

        //url结构（经过编码）
        String[] array1 = {
                "cashback_amount=" + String.valueOf(refundMoney), "cashback_time=" + cashback_time, "currency=" + currency,
                "input_charset=" + refundInputCharset, "order_no=" + orderNum, "output_charset=" + refundOutputCharset,
                "output_type=" + refundOutPutType, "return_url=" + URLEncoder.encode(refundReturnUrl, "gbk"), "service_code=" + refundServiceCode,
                "sign_method=" + sign_method, "sp_no=" + sp_no, "sp_refund_no=" + sp_refund_no,
                "version=" + version, sign
        };

        bufferLogs.append("【^-^】提交的报文为：" + Arrays.toString(array1) + "\n");
        HttpRequester requester = new HttpRequester();
        requester.setDefaultContentEncoding("gbk");
        // Sent as GET, with GBK set as the default encoding for reading the reply, whose content
        // is returned without any checks.
        HttpRespons hr = requester.sendArrayParam(refundUrl, "GET", array1, null);
        String result = hr.getContent();
        bufferLogs.append("【^-^】请求返回报文为：" + result + "\n");
        return result;
    }
}
