/*
 * Builds signed payment requests for the ICBC bank gateway, checks the bank's signed payment
 * notices, and sends and records refunds. getPayHTML first loads the merchant configuration into
 * instance fields through checkPaymentParam, then signs a GBK XML order and returns an auto-post
 * HTML form, and queues a status query through query. getFromBank verifies the bank's signature on
 * a notice that request attributes already hold, then marks the RealPayRecord paid. refund looks
 * up the payment and refund documents, sends a signed refund packet through executeRefund, writes
 * the outcome into the refund document and queues a refund status query. The instance fields are
 * shared between calls, so values loaded by one call stay in place for later calls on the same
 * object.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import cn.com.infosec.icbc.ReturnValue;

import java.math.BigDecimal;
import java.net.URLEncoder;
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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil.ICBCPayUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil.SSLSend;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.ICBCPayRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.ICBCpayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *工商银行网关支付接口
 */
public class ICBCpayRealPay extends AbstractPayInterface {
    //网关地址
    private String paygateway = "";
    //商户代号
    private String merId = "";
    //商户账号
    private String merAcct = "";
    //支付结果通知模式
    private String resultType = "0";
    //合作伙伴ID
    private String merReference = "";
    //物品类型
    private String goodsType = "1";
    //支付失败的提示信息
    private String merHint = "";
    //商户系统支付网关通知服务地址
    private String merURL = "";
    //是否支持挂单
    private String hangSupportFlag = "1";
    //请求版本号
    private String interfaceVersion = "1.0.0.14";
    //测试订单时间前8位
    private String testTransTime = "";
    //测试客户Ip
    private String testCustomIp = "";
    //签名证书全路径
    private String signerCrtPath = "";
    //签名私钥文件全路径
    private String signerKeyPath = "";
    //密钥文件的密码
    private String keyPassword = "";
    //工行公钥证书文件
    private String publicICBCCrtPath = "";


    /**
     * Returns the gateway form HTML on success, or a plain error message string on any failure, so
     * a caller cannot tell the two apart by type. The finally block writes the collected log on
     * every path, including the early returns.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        // Holds whichever error message is returned; it stays empty only on the success path.
        String msg = "";
        StringBuffer html = new StringBuffer();
        // Collects every step's text so that the finally block can store it as one "pay" log
        // entry.
        StringBuffer bufferLogs = new StringBuffer("【^-^】工商银行支付提交表单开始:\n");
        try {
            //检查支付接口参数是否有配置
            String paymentId = jRealPayRec.optString("paymentId");
            // Must run before the XML is built, because it fills merId, merAcct, merURL, the key
            // paths and the other fields that the order text and the signature read.
            msg = checkPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            //订单日期
            String orderDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
            // When a test date prefix is configured, it replaces the first 8 characters of the
            // 14-character timestamp and keeps the last 6 (hour, minute and second); for example,
            // prefix P plus the time part gives "P" followed by HHmmss.
            if (StringUtils.isNotBlank(testTransTime)) {
                //测试环境
                orderDate = testTransTime + StringUtils.substring(orderDate, 8);
            }
            //交易订单号
            String orderNo = jRealPayRec.optString("outerId");
            //订单金额
            String amount = String.valueOf(jRealPayRec.optLong("needPayMoneyAmount"));
            //订单标题
            String orderAliasCode = jRealPayRec.optString("orderAliasCodes");
            //交易的客户Ip地址
            String customIp = jRealPayRec.optString("ip");
            // A configured test IP overrides the real client IP for every order sent through this
            // instance.
            if (StringUtils.isNotBlank(testCustomIp)) {
                customIp = testCustomIp;
            }

            //交易明文
            StringBuffer tranDataBuf = new StringBuffer();
            // The declared GBK encoding matches the getBytes("GBK") call below, so the signed
            // bytes are the same bytes that the bank decodes.
            tranDataBuf.append("<?xml version=\"1.0\" encoding=\"GBK\" standalone=\"no\"?>");
            tranDataBuf.append("<B2CReq>");
            tranDataBuf.append("<interfaceName>ICBC_PERBANK_B2C</interfaceName>");//接口名称
            tranDataBuf.append("<interfaceVersion>" + interfaceVersion + "</interfaceVersion>");//请求版本号
            tranDataBuf.append("<orderInfo>");
            tranDataBuf.append("<orderDate>" + orderDate + "</orderDate>");//订单日期
            tranDataBuf.append("<curType>001</curType>"); //币种(人民币:001)
            tranDataBuf.append("<merID>" + merId + "</merID>");//商户号
            tranDataBuf.append("<subOrderInfoList>");
            tranDataBuf.append("<subOrderInfo>");
            tranDataBuf.append("<orderid>" + orderNo + "</orderid>");//交易订单号
            // optLong yields 0 when needPayMoneyAmount is missing, so such an order is sent with
            // amount 0; the value is written as a whole-number string with no decimal point.
            tranDataBuf.append("<amount>" + amount + "</amount>");//订单金额
            tranDataBuf.append("<installmentTimes>1</installmentTimes>");//分期付款期数
            tranDataBuf.append("<merAcct>" + merAcct + "</merAcct>");//商户账号
            tranDataBuf.append("<goodsID></goodsID>");//商品编号
            tranDataBuf.append("<goodsName>" + orderAliasCode + "</goodsName>");//商品名称
            tranDataBuf.append("<goodsNum></goodsNum>");//商品数量
            tranDataBuf.append("<carriageAmt></carriageAmt>");//商品运费
            tranDataBuf.append("</subOrderInfo>");
            tranDataBuf.append("</subOrderInfoList>");
            tranDataBuf.append("</orderInfo>");
            tranDataBuf.append("<custom>");
            tranDataBuf.append("<verifyJoinFlag>0</verifyJoinFlag>");//身份认证参与标志
            tranDataBuf.append("<Language>ZH_CN</Language>");//页面语言
            tranDataBuf.append("<HangSupportFlag>" + hangSupportFlag + "</HangSupportFlag>");//是否支持挂单
            tranDataBuf.append("<HangTimeInterval>24</HangTimeInterval>");//支付返回时间
            tranDataBuf.append("</custom>");
            tranDataBuf.append("<message>");
            tranDataBuf.append("<creditType>2</creditType>");//信用卡手机号输入标志
            tranDataBuf.append("<notifyType>HS</notifyType>");//通知类型
            tranDataBuf.append("<resultType>" + resultType + "</resultType>");
            tranDataBuf.append("<merReference>" + merReference + "</merReference>");//合作伙伴ID
            tranDataBuf.append("<merCustomIp>" + customIp + "</merCustomIp>");//交易的客户Ip地址
            tranDataBuf.append("<goodsType>" + goodsType + "</goodsType>");//物品类型
            tranDataBuf.append("<merCustomID></merCustomID>");//客户在商户的用户号
            tranDataBuf.append("<merCustomPhone></merCustomPhone>");//手机号码
            tranDataBuf.append("<goodsAddress></goodsAddress>");//收货地址
            tranDataBuf.append("<merOrderRemark></merOrderRemark>");//订单备注
            tranDataBuf.append("<merHint>" + merHint + "</merHint>");//支付失败的提示信息
            tranDataBuf.append("<remark1></remark1>");//备注字段1
            tranDataBuf.append("<remark2></remark2>");//备注字段2
            tranDataBuf.append("<merURL>" + merURL + "</merURL>");//商户系统支付网关通知服务地址
            tranDataBuf.append("<merVAR></merVAR>");//商户数据包
            tranDataBuf.append("</message>");
            tranDataBuf.append("</B2CReq>");

            // The plain text is logged before signing, so a later signature failure still leaves
            // the exact request text in the log.
            bufferLogs.append("【^-^】数据明文为:" + tranDataBuf.toString() + "\n");
            //数字签名
            byte[] byteSrc = tranDataBuf.toString().getBytes("GBK");
            // keyPassword comes from checkPaymentParam, which rejects a blank password, so the
            // char array is never built from an empty configured value.
            char[] keyPass = keyPassword.toCharArray();
            byte[] signerKey = ICBCPayUtil.getSignerKey(signerKeyPath);//私钥文件
            // 调用插件
            byte[] sign = ReturnValue.sign(byteSrc, byteSrc.length, signerKey, keyPass);
            // A null signature usually means a wrong key file or password; the error is returned
            // before any form is built.
            if (sign == null) {// 判断签名是否成功
                msg = "签名失败,签名返回为空,请检查证书私钥和私钥保护口令是否正确";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            //对交易明文和签名进行BASE64编码
            byte[] EncSrc = ReturnValue.base64enc(byteSrc);
            // The base64 bytes are turned into a String with the platform charset, which is enough
            // here because base64 output uses only ASCII characters.
            String srcMsgBase64 = new String(EncSrc).toString();

            byte[] EncSign = ReturnValue.base64enc(sign);
            String signMsgBase64 = new String(EncSign).toString();

            // The signer certificate goes to the bank in the merCert field, so that the bank can
            // check merSignMsg against tranData.
            byte[] signerCert = ICBCPayUtil.getSignerCrt(signerCrtPath);//签名证书
            byte[] EncCert = ReturnValue.base64enc(signerCert);
            String certBase64 = new String(EncCert).toString();

            // tranData carries the base64 of the exact GBK bytes that were signed; re-encoding or
            // changing the XML after signing would break the bank's check.
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + paygateway + "\"/>");
            html.append("<input type = \"hidden\" name = \"interfaceName\" value = \"ICBC_PERBANK_B2C\"/>");
            html.append("<input type = \"hidden\" name = \"interfaceVersion\" value = \"" + interfaceVersion + "\"/>");
            html.append("<input type = \"hidden\" name = \"tranData\" value = \"" + srcMsgBase64 + "\"/>");
            html.append("<input type = \"hidden\" name = \"merSignMsg\" value = \"" + signMsgBase64 + "\"/>");
            html.append("<input type = \"hidden\" name = \"merCert\" value = \"" + certBase64 + "\"/>");
            html.append("<input type=\"submit\" value=\"提交付款\"/>");
            html.append("</form>");

            // query is called only after the form is built, so failed configurations and failed
            // signing never add an entry to the query queue; its returned status is not checked
            // here.
            bufferLogs.append("【^-^】" + html.toString() + "\n");

            //加入查询队列
            query(jRealPayRec);
        } catch (Exception e) {
            // Any exception, including a missing key or certificate file, becomes a user-facing
            // message that includes the exception text.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            //记录支付日志
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }
        // Reached only when every step above succeeded.
        return html.toString();
    }

    /**
     * 检查接口参数是否有配置，有配置设置到类对象属性里
     *
     * @return 错误信息，配置正确时为空字符串
     * @throws Exception
     */
    private String checkPaymentParam(String paymentId) throws Exception {
        // Each call reloads the configuration for the given paymentId and writes it into the
        // instance fields; a key that is missing leaves the field with its previous value, which
        // may have been set by an earlier call on the same instance.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // An empty parameter map means the payment method has no configuration at all, and the
        // final else branch reports that.
        if (hm.size() > 0) {
            // paygateway, merId and merAcct must be present as keys; their absence stops the check
            // at the first missing one, in this order.
            if (hm.containsKey("paygateway")) {
                paygateway = (String) hm.get("paygateway");
            } else {
                return "参数paygateway没有配置，请与管理员联系！";
            }
            if (hm.containsKey("merId")) {
                merId = (String) hm.get("merId");
            } else {
                return "参数merId没有配置，请与管理员联系！";
            }
            if (hm.containsKey("merAcct")) {
                merAcct = (String) hm.get("merAcct");
            } else {
                return "参数merAcct没有配置，请与管理员联系！";
            }

            if (hm.containsKey("merURL")) {
                merURL = (String) hm.get("merURL");
            }
            //设置URL的路径
            merURL = PaymentUtil.getHttpUrl(merURL, "/payment");
            // merURL may be absent from the map; the check runs on the result of
            // PaymentUtil.getHttpUrl, so only a blank result is rejected.
            if (StringUtils.isBlank(merURL)) {
                return "参数merURL没有配置，请与管理员联系！";
            }

            // These fields are optional, and the defaults set at declaration (resultType "0",
            // goodsType "1", hangSupportFlag "1") stay in place when the keys are absent.
            if (hm.containsKey("resultType")) {
                resultType = (String) hm.get("resultType");
            }
            if (hm.containsKey("merReference")) {
                merReference = (String) hm.get("merReference");
            }
            if (hm.containsKey("goodsType")) {
                goodsType = (String) hm.get("goodsType");
            }
            if (hm.containsKey("merHint")) {
                merHint = (String) hm.get("merHint");
            }
            if (hm.containsKey("hangSupportFlag")) {
                hangSupportFlag = (String) hm.get("hangSupportFlag");
            }
            if (hm.containsKey("signerCrtPath")) {
                signerCrtPath = (String) hm.get("signerCrtPath");
            }
            // The signing certificate, private key, bank public certificate and key password are
            // checked with isBlank on the field, so a blank configured value is rejected just like
            // a missing one.
            if (StringUtils.isBlank(signerCrtPath)) {
                return "参数signerCrtPath没有配置，请与管理员联系！";
            }

            if (hm.containsKey("signerKeyPath")) {
                signerKeyPath = (String) hm.get("signerKeyPath");
            }
            if (StringUtils.isBlank(signerKeyPath)) {
                return "参数signerKeyPath没有配置，请与管理员联系！";
            }

            if (hm.containsKey("publicICBCCrtPath")) {
                publicICBCCrtPath = (String) hm.get("publicICBCCrtPath");
            }
            if (StringUtils.isBlank(publicICBCCrtPath)) {
                return "参数publicICBCCrtPath没有配置，请与管理员联系！";
            }

            if (hm.containsKey("keyPassword")) {
                keyPassword = (String) hm.get("keyPassword");
            }
            if (StringUtils.isBlank(keyPassword)) {
                return "参数keyPassword没有配置，请与管理员联系！";
            }

            // interfaceVersion keeps its declared default unless it is configured; the test values
            // only change behaviour in getPayHTML when they are non-blank.
            if (hm.containsKey("interfaceVersion")) {
                interfaceVersion = (String) hm.get("interfaceVersion");
            }
            if (hm.containsKey("testTransTime")) {
                testTransTime = (String) hm.get("testTransTime");
            }
            if (hm.containsKey("testCustomIp")) {
                testCustomIp = (String) hm.get("testCustomIp");
            }

        } else {
            return "支付接口参数没有配置，请与管理员联系";
        }
        // An empty string is the success signal that getPayHTML tests with isNotBlank.
        return "";
    }

    /**
     * 处理银行支付结果通知，验签通过后更新实际支付记录
     *
     * @param request
     * @param jRealPayRec
     * @param strMs
     * @param signMs
     * @return 错误信息，处理成功时为空字符串
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        // An empty return value means the notice was accepted and the record was updated; any
        // other value is the reason it was not.
        String errorMsg = "";
        try {
            //支付接口参数
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // Only the bank public certificate path is loaded here, straight into the shared
            // field, without the checks that checkPaymentParam applies.
            publicICBCCrtPath = (String) hm.get("publicICBCCrtPath");

            //取出返回分解后的数据
            Map<String, String> orderInfoMap = (Map<String, String>) request.getAttribute("orderInfoMap");

            // The notice must already be parsed and stored on the request: orderInfoMap provides
            // the order fields and notifyDataSrc provides the signed plain text.
            if (orderInfoMap != null) {
                String notifyDataSrc = (String) request.getAttribute("notifyDataSrc");
                if (!StringUtils.isBlank(notifyDataSrc)) {
                    // getString throws when "id" is missing, and that exception ends up in the
                    // generic catch below.
                    String realPayRecId = jRealPayRec.getString("id");
                    RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                    if (rpr != null) {
                        // 获取form表单里的signMsg里的签名
                        String signMsg = request.getParameter("signMsg");
                        // Form decoding turns the '+' characters in base64 into spaces, so they
                        // are put back before decoding.
                        signMsg = signMsg.replace(" ", "+");
                        byte[] decSign = ReturnValue.base64dec(signMsg.getBytes());

                        //获取返回的返回明文域内容
                        byte[] notifyDataByte = notifyDataSrc.getBytes();
                        // The bank's public certificate verifies the notice, unlike getPayHTML,
                        // which signs with the merchant's own key.
                        byte[] signerCert = ICBCPayUtil.getSignerCrt(publicICBCCrtPath);//公钥证书文件
                        // A return code of 0 is treated as a valid signature; any other code is
                        // reported back to the caller.
                        int state = ReturnValue.verifySign(notifyDataByte, notifyDataByte.length, signerCert, decSign);// 调用加解密控件
                        if (state != 0) {
                            //验证签名失败
                            errorMsg = "验签失败，验证返回码为:" + state + "，请与管理员联系！";
                        } else {
                            //检查交易状态
                            Map<String, String> bankInfoMap = ICBCPayUtil.getBankInfo(notifyDataSrc);
                            // Only tranStat "1" counts as a successful trade; any other value,
                            // including a missing one, returns the bank's comment and leaves the
                            // record unchanged.
                            String tranStat = bankInfoMap.get("tranStat");
                            if (!StringUtils.equals("1", tranStat)) {
                                //交易失败
                                String comment = bankInfoMap.get("comment");
                                errorMsg = "交易失败，原因为:" + comment;
                                return errorMsg;
                            }

                            //交易订单号
                            String tranSerialNo = orderInfoMap.get("tranSerialNo");
                            //交易金额
                            String amt = orderInfoMap.get("amount");
                            // The amount must be a whole-number string; a non-numeric value throws
                            // into the catch and produces the generic failure message.
                            long LAmount = Long.parseLong(amt);
                            //支付时间
                            long currTime = System.currentTimeMillis();
                            // The bank's notifyDate is used as the paid time when it is present;
                            // otherwise the time the notice was handled is used.
                            long currPayTime = currTime;
                            String payTime = bankInfoMap.get("notifyDate");
                            if (StringUtils.isNotBlank(payTime)) {
                                currPayTime = DateUtil.getDateTimeFormatByString(payTime, "yyyyMMddHHmmss").getTime();
                            }

                            //更新实际支付记录
                            rpr.setBankSN(tranSerialNo);
                            // The amount is stored as the bank reported it, with no comparison
                            // against the amount that was requested.
                            rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
                            rpr.setPayState("paid");
                            rpr.setPaidTime(currPayTime);
                            // The record is saved only after the signature check and the trade
                            // status check have both passed.
                            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
                        }
                    } else {
                        errorMsg = "支付记录不存在，请与管理员联系！";
                    }
                } else {
                    errorMsg = "获取参数错误（notifyDataSrc），请与管理员联系！";
                }
            } else {
                errorMsg = "获取参数错误（orderInfoMap），请与管理员联系！";
            }
        } catch (Exception e) {
            // Any failure during parsing, file loading or saving becomes one generic message, and
            // the exception details go only to the stack trace.
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }

        return errorMsg;
    }

    /**
     * Queues a status check rather than querying at once; the success result only confirms that
     * the task was queued.
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        try {
            String paymentId = jPayRec.optString("paymentId");
            // The query keys (queryPostUrl, queryKeyStorePath, queryKeyPwd) are read without
            // checks, so missing values go into the task as absent JSON fields.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            String queryPostUrl = (String) hm.get("queryPostUrl");
            String keyStorePath = (String) hm.get("queryKeyStorePath");
            String keyPwd = (String) hm.get("queryKeyPwd");

            String shopCode = (String) hm.get("merId");
            String shopAccount = (String) hm.get("merAcct");

            JSONObject jParam = new JSONObject();
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            // payRecId and out_trade_no both carry the payment's outerId, the order number that
            // getPayHTML sent to the bank.
            jParam.put("payRecId", jPayRec.optString("outerId"));
            jParam.put("postUrl", queryPostUrl);
            jParam.put("keyStorePath", keyStorePath);
            jParam.put("keyPwd", keyPwd);
            jParam.put("shopCode", shopCode);
            jParam.put("shopAccount", shopAccount);
            jParam.put("out_trade_no", jPayRec.optString("outerId"));

            // The task receives its parameters as one JSON string.
            ICBCpayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are turned into a failure result instead of being rethrown, so
            // getPayHTML's call to this method cannot fail the payment form.
            return QueryHelper.getReturnInfo(false, "查询出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * Runs validation, sends the request, updates the refund document and queues a follow-up
     * query, in that order. Each validation failure returns early with a failure result, and the
     * finally block still logs.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // The log is written in the finally block against jRefundRec, which is reassigned further
        // down to the record found in the refund document.
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            //自己系统的支付记录Id
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】2-1工商银行退款开始,支付Id为" + realPayRecId + "\n");
            // realPayRecId is this system's payment record id, and it is mapped to the internal
            // record id before the lookup.
            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            //取出支付记录
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("【^-^】找不到对应的支付记录ID" + "\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
            }

            //退款金额
            long refundMoney = jRefundRec.optLong("money");
            // optLong returns 0 for a missing or non-numeric money value, so such a request is
            // rejected here, as is any negative amount.
            if (refundMoney <= 0L) { //退款金额必须大于零
                bufferLogs.append("【^-^】退款金额不能小于或等于零" + "\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            String refundRecId = jRefundRec.optString("id");
            // The refund document is found through the refund record id, and the record is then
            // looked up again inside that document.
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);

            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }

            //refundInfo退款记录
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            //根据refundId取出退款记录
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            // From here on, jRefundRec is the copy taken from the refund document's refundInfo,
            // not the object that was passed in.
            if (null == jRefundRec) {
                bufferLogs.append("【^-^】退款记录不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            // State "1" marks a refund that already succeeded, so a repeated call returns success
            // without contacting the bank again.
            String state = jRefundRec.optString("state");
            //当前退款记录已经退款成功
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过" + "\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            String paymentId = rpr.getPaymentId();
            // The refund settings are taken from the payment record's paymentId, not from the
            // refund request.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            //获取退款结果
            String tranData = executeRefund(hm, bufferLogs, rpr.getOuterId(), refundMoney);
            // executeRefund returns an empty string for every failure it detects, and the details
            // are already in bufferLogs.
            if (StringUtils.isBlank(tranData)) {
                return QueryHelper.getReturnInfo(false, "退款失败，请重试");
            }
            //判断退款结果
            Map<String, String> resultMap = ICBCPayUtil.parseReturnDataResult(tranData, "//CMS/eb/pub/*");
            String retCode = resultMap.get("RetCode");
            // The pub section must report RetCode "0"; otherwise the bank's RetMsg is returned and
            // the refund document is not updated.
            if (!StringUtils.equals(retCode, "0")) { //退款返回结果有错误
                return QueryHelper.getReturnInfo(false, "退款回返错误，原因为:" + resultMap.get("RetMsg"));
            }

            // fSeqno is read before resultMap is replaced by the out section below, so it has to
            // be saved first.
            String serialNo = resultMap.get("fSeqno");
            resultMap = ICBCPayUtil.parseReturnDataResult(tranData, "//CMS/eb/out/*");
            String resultState = resultMap.get("Result");
            // Result "1" in the out section marks a successful refund; any other value sets the
            // record state to "3" and the document is still saved.
            if (StringUtils.equals("1", resultState)) {
                //退款成功,更新退款信息
                String payAmt = resultMap.get("PayAmt");
                // money and factRefundPrice are overwritten with the PayAmt string returned by the
                // bank, replacing the requested amount.
                jRefundRec.put("serialNo", serialNo);
                jRefundRec.put("state", "1");
                jRefundRec.put("refundOrderTime", System.currentTimeMillis());
                jRefundRec.put("money", payAmt);
                jRefundRec.put("factRefundPrice", payAmt);
                // A PayAmt that is not a valid long only leaves fMoney unset; the refund is still
                // recorded as successful.
                try {
                    jRefundRec.put("fMoney", PriceUtil.getMoneyValue(Long.parseLong(payAmt)));//格式化金额
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bufferLogs.append("【^-^】退款成功！" + "\n");
            } else {
                //退款失败
                jRefundRec.put("state", "3");
            }
            // Only an empty refundInfo array gets the record appended; a non-empty array is
            // written back as it is.
            if (jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);
            }

            // The array goes back into the document before setRefundState runs, so the overall
            // refund state is derived from the updated records.
            jRefundDoc.put("refundInfo", jRefundInfo);
            //更新退款状态
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");

            // The document is saved for both outcomes, success and bank-reported failure, once the
            // bank has returned RetCode "0".
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

            String payInterfaceId = rpr.getPayInterfaceId();
            // The follow-up query task receives the whole refund configuration, because it signs
            // and sends its own requests.
            JSONObject jParam = new JSONObject();
            jParam.put("refundCIS", hm.get("refundCIS"));
            jParam.put("refundBankCode", hm.get("refundBankCode"));
            jParam.put("refundCertID", hm.get("refundCertID"));
            jParam.put("refundDocId", refundDocId);
            jParam.put("refundShopCode", hm.get("refundShopCode"));
            jParam.put("refundShopAccount", hm.get("refundShopAccount"));
            jParam.put("refundVersion", hm.get("refundVersion"));
            jParam.put("refundKeyPath", hm.get("refundKeyPath"));
            jParam.put("refundKeyPass", hm.get("refundKeyPass"));
            jParam.put("cerFilePath", hm.get("refundCerFilePath"));
            jParam.put("refundPostUrl", hm.get("refundPostUrl"));
            jParam.put("refundTrustStorePath", hm.get("refundTrustStorePath"));
            jParam.put("refundRecId", refundRecId);
            jParam.put("orderNum", rpr.getOuterId());
            jParam.put("payInterfaceId", payInterfaceId);
            jParam.put("payRecId", realPayRecId);
            // The query is queued whatever the Result value was, which lets a later check confirm
            // or correct the outcome recorded here.
            ICBCPayRefundQueryTask.addTaskQueue(jParam.toString());

            // The returned result repeats the same Result "1" test that decided the record state
            // above.
            boolean refundOk = StringUtils.equals("1", resultState);
            jResult.put("success", refundOk);
            jResult.put("msg", refundOk ? "退款成功" : "退款失败，返回结果为:" + resultState);

        } catch (Exception e) {
            // Any exception returns a failure result with its message; a document saved before the
            // exception is not rolled back.
            String error = "请求退款异常,原因为：" + e.getMessage() + "\n";
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging errors are caught, so they never replace the result being returned.
            try {
                bufferLogs.append("【^-^】：系统处理数据结束" + "\n");
                //日志处理
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jResult;
    }

    /**
     * Builds, signs and posts a refund packet to the bank, and returns the decoded plain-text
     * response, or an empty string for a missing key or certificate path, a failed signature, or
     * an empty or error response. It also writes the testTransTime field, which getPayHTML reads
     * later.
     */
    private String executeRefund(ConcurrentHashMapExt hm, StringBuffer bufferLogs, String orderNum, long refundMoney) throws Exception {
        //证书保存的企业数据层代码
        String CIS = (String) hm.get("refundCIS");
        //开户行地区代码
        String bankCode = (String) hm.get("refundBankCode");
        //证书保存的企业数据层证书识别号
        String certID = (String) hm.get("refundCertID");
        //支付网关提供的商户号
        String shopCode = (String) hm.get("refundShopCode");
        //支付网关分配的商户账号
        String shopAccount = (String) hm.get("refundShopAccount");
        //API版本号
        String refundVersion = (String) hm.get("refundVersion");
        //密钥路径
        String refundKeyPath = (String) hm.get("refundKeyPath");
        //密钥密码
        String refundKeyPass = (String) hm.get("refundKeyPass");

        //企业数据层证书路径
        String cerFilePath = (String) hm.get("refundCerFilePath");
        //退款请求地址
        String refundPostUrl = (String) hm.get("refundPostUrl");
        //本地信任证书域存放路径
        String refundTrustStorePath = (String) hm.get("refundTrustStorePath");
        //测试订单时间前8位
        testTransTime = (String) hm.get("testTransTime");

        // Only the version has a built-in default; the other refund keys go into the packet as
        // they were read, even when missing.
        if (StringUtils.isBlank(refundVersion)) {
            refundVersion = "0.0.1.0";
        }
        // The private key and certificate paths are both needed for signing and sending, so a
        // blank value ends the refund before any request is made.
        if (StringUtils.isBlank(refundKeyPath)) {
            bufferLogs.append("【^-^】企业数据层私钥文件不能为空");
            return "";
        }
        if (StringUtils.isBlank(cerFilePath)) {
            bufferLogs.append("【^-^】没有配置企业数据层公钥文件");
            return "";
        }

        //交易时间
        long currTime = System.currentTimeMillis();
        // All three time strings come from the same instant, so the date, time and signing time in
        // one packet agree.
        String tranDate = DateUtil.getStringDate(currTime, "yyyyMMdd");//交易日期
        String tranTime = DateUtil.getStringDate(currTime, "HHmmssSSSsss");//交易时间
        String signTime = DateUtil.getStringDate(currTime, "yyyyMMddHHmmssSSS");//签字时间
        // As in getPayHTML, a test prefix replaces the first 8 characters of the signing time and
        // keeps the time part after them.
        if (StringUtils.isNotBlank(testTransTime)) {
            //测试环境使用
            signTime = testTransTime + StringUtils.substring(signTime, 8);
        }

        //交易类型
        String tranType = "0";
        //消费者账户类型
        String shopType = "2";
        //支付方式
        String payType = "0";
        //客户流水号
        String seqNo = tranDate + ICBCPayUtil.getSerialNumber();
        //支付日期 格式为yyyyMMddHHmmss
        String payDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");

        //交易原文
        StringBuffer reqSrcBuffer = new StringBuffer();
        // The packet has a pub section (transaction code, certificate data, times, serial number)
        // and an in section (shop, order number, amount); refund reads the bank's reply by these
        // same section names.
        reqSrcBuffer.append("<?xml version=\"1.0\" encoding = \"GBK\"?>")
                .append("<CMS>")
                .append("<eb>")
                .append("<pub>")
                .append("<TransCode>EBUSCOM</TransCode>")//交易代码
                .append("<CIS>" + CIS + "</CIS>")//证书保存的企业数据层代码
                .append("<BankCode>" + bankCode + "</BankCode>")//开户行地区代码
                .append("<ID>" + certID + "</ID>")//证书保存的企业数据层证书识别号
                .append("<TranDate>" + tranDate + "</TranDate>")//交易日期
                .append("<TranTime>" + tranTime + "</TranTime>")//交易时间
                .append("<fSeqno>" + seqNo + "</fSeqno>")//客户流水号
                .append("</pub>")
                .append("<in>")
                .append("<TranType>" + tranType + "</TranType>")//交易类型
                .append("<ShopType>" + shopType + "</ShopType>")//消费者账户类型
                .append("<ShopCode>" + shopCode + "</ShopCode>")//支付网关提供的商户号
                .append("<ShopAcct>" + shopAccount + "</ShopAcct>")//支付网关提供的商户账号
                .append("<OrderNum>" + orderNum + "</OrderNum>")//商户订单号
                .append("<PayType>" + payType + "</PayType>")//支付方式
                .append("<PayDate>" + payDate + "</PayDate>")//订单提交日期
                .append("<TransferName></TransferName>")//持卡人姓名
                .append("<TransferAccNo></TransferAccNo>")//持卡人账号
                .append("<PayAmt>" + String.valueOf(refundMoney) + "</PayAmt>")//金额
                .append("<SignTime>" + signTime + "</SignTime>")//签字时间
                .append("<ReqReserved1></ReqReserved1>")//请求方保留1
                .append("<ReqReserved2></ReqReserved2>")//请求方保留2
                .append("</in>")
                .append("</eb>")
                .append("</CMS>");

        // The plain text is logged before signing, so the request can be traced even when signing
        // fails.
        bufferLogs.append("【^-^】数据明文为：" + reqSrcBuffer.toString() + "\n");
        //获取明文
        String reqSrcStr = reqSrcBuffer.toString();

        //生成数字签名
        byte[] byteSrc = reqSrcStr.getBytes();
        // A missing refundKeyPass makes toCharArray throw, and refund's catch turns that into its
        // failure result.
        char[] keyPass = refundKeyPass.toCharArray();
        byte[] signerKey = ICBCPayUtil.getSignerKey(refundKeyPath);//私钥文件
        byte[] signature = ReturnValue.sign(byteSrc, byteSrc.length, signerKey, keyPass); // 生成数字签名

        // A null signature stops the refund before anything is sent.
        if (signature == null) {// 判断签名是否成功
            bufferLogs.append("【^-^】生成签名失败,签名返回为空,请检查企业数据层私钥和私钥保护口令是否正确" + "\n");
            return "";
        }

        //组装(签名长度域+交易明文+签名域)
        String length = String.valueOf(reqSrcStr.length());
        // The character count is padded to 10 digits; for example, 437 becomes "0000000437". An
        // int length has at most 10 digits, so the padding branch is always taken.
        if (length.length() <= 10) {
            String fix = "0000000000";
            length = fix.substring(0, 10 - length.length()) + length;
        }
        // The packet is laid out as the length field, then the plain text, then the literal
        // "ICBCCMP", then the base64 signature, and the whole of it is base64-encoded again below.
        String signatureBase64 = ICBCPayUtil.enBASE64(signature);
        reqSrcStr = length + reqSrcStr + "ICBCCMP" + signatureBase64;

        //企业数据层证书BASE64编码
        byte[] certificate = ICBCPayUtil.getSignerCrt(cerFilePath);//公钥文件
        // The enterprise certificate goes out as the Cert parameter beside the packet.
        String certBase64 = ICBCPayUtil.enBASE64(certificate);

        //提交的请求参数
        String reqData = "Version=" + URLEncoder.encode(refundVersion, "utf-8") + "&TransCode=EBUSCOM"
                + "&BankCode=" + URLEncoder.encode(bankCode, "utf-8")
                + "&GroupCIS=" + URLEncoder.encode(CIS, "utf-8")
                + "&ID=" + URLEncoder.encode(certID, "utf-8")
                + "&PackageID=" + URLEncoder.encode(seqNo, "utf-8")
                + "&Cert=" + URLEncoder.encode(certBase64, "utf-8")
                + "&reqData=" + URLEncoder.encode(ICBCPayUtil.enBASE64(reqSrcStr.getBytes()), "utf-8");

        // Every parameter value is URL-encoded separately, so base64 characters such as '+' and
        // '/' reach the server unchanged.
        bufferLogs.append("【^-^】提交的报文为：" + reqData + "\n");
        //发送退款请求
        String result = SSLSend.NCrpSend(reqData, refundPostUrl, refundTrustStorePath);

        bufferLogs.append("【^-^】退款请求返回的结果为：" + result + "\n");
        // An empty response, a response starting with "ERR_" and a response starting with
        // "errorCode=" are each logged and turned into an empty return, which refund reports as a
        // failed refund.
        if (StringUtils.isBlank(result)) {
            bufferLogs.append("【^-^】工商银企退款返回报文为空" + "\n");
            return "";
        }

        if (StringUtils.startsWith(result, "ERR_")) {
            bufferLogs.append("【^-^】工商银企退款异常" + "\n");
            return "";
        }

        if (StringUtils.startsWith(result, "errorCode=")) {
            bufferLogs.append("【^-^】工商银企退款错误!" + "\n");
            return "";
        }

        // A response that passes the checks above has its first 8 characters dropped and the rest
        // base64-decoded into the XML that refund parses.
        result = ICBCPayUtil.decodeBASE64Str(result.substring(8));
        bufferLogs.append("【^-^】返回的明文为：" + result + "\n");
        return result;
    }
}
