/*
 * Connects orders to a bank payment gateway that takes signed XML, for three jobs: building a
 * payment form, recording the bank's payment notification, and posting refunds. Each outgoing
 * message is a GBK-declared XML stream. It is signed with a certificate, a private key and a
 * password, each read from a file whose path comes from the merchant payment configuration for the
 * record's paymentId. Configuration values are copied into instance fields, so checkPaymentParam
 * must run before getPayHTML builds its message. query, refund and refundPost then overwrite the
 * merchant code, the certificate paths and ORDERDATE, so these fields reflect whichever call ran
 * last. Follow-up checks are not done inline: query and refund push JSON parameter strings onto
 * background query task queues.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.ECCryptoLocalProcessor;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.EciticPayUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.EciticPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.ICBCPayRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 中信银行支付
 *
 */
public class EciticPayRealPay extends AbstractPayInterface {

    /** 支付接口地址 */
    private String paygateway;

    /** 1、商户代码 */
    private String B2CCERTNO;

    /** 2、账户类型 01 标识普通商户 03 标识集团商户 */
    private String ORDERMODE = "01";

    /** 3、订单日期 yyyy-MM-dd */
    private String ORDERDATE;

    /** 4、订单时间 HH:mm:ss */
    private String ORDERTIME;

    /** 5、订单编号 */
    private String ORDERNO;

    /** 6、交易币种 01 标识人民币 */
    private String CURRID = "01";

    /** 7、订单金额 */
    private String ORDERAMT;

    /** 8、备注 */
    private String MEMO = "订单支付";

    /** 9、返回报文方式 01 在线返回报文 02 后台返回报文 */
    private String NOTIFYMODE = "01";

    /** 10、返回通知地址 */
    private String NOTIFYURL;

    /** 11、交易风险等级 */
    private String RISKLEVEL = "00";

    /** 12、支持卡类型 01 标识借记卡 02 标识信用卡 */
    private String SUPPTCARDTYPE;

    /** 13、订单有效期 */
    private String TTL;

    /** 14、商户会员号 */
    private String MEMBERID;

    /** 15、是否注册安全控件服务 01 标识仅支持页面向后台注册，无需返回；02 标识页面或者后台注册信息都支持，需要将注册信息在支付结果通知中一并返回 */
    private String NOTIFYSCOPE;

    /** 16、安全控件开关 Y 表示启用 N 表示不启用 */
    private String ISSAFEINF = "N";

    /** 17、传送商户会员网址 指定商户会员网站域名。用于对接收的请求校验，支持模糊匹配 */
    private String REFERER;

    // 下面是证书参数
    private String signerCrtPath;

    /**
     * Path of a file whose trimmed content is handed to the signer as the private key;
     * checkPaymentParam, query, refund and refundPost all assign it from the signerKeyPath
     * configuration entry.
     */
    private String signerKeyPath;

    /**
     * Path of a file whose trimmed content is the private key password; like the other two paths,
     * each method that signs or queues work reassigns it from configuration.
     */
    private String keyPasswordPath;

    /**
     * 显示提交的表单
     *
     * @param jRealPayRec
     * @return
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        // Holds either the configuration error from checkPaymentParam or the exception text. When
        // non-empty it is returned instead of HTML, so callers get a plain message in the same
        // String slot as the form.
        String msg = "";

        StringBuffer html = new StringBuffer();

        // Collected through every branch and written once in the finally block, so the early
        // return and the exception path are also logged under the "pay" type.
        StringBuffer bufferLogs = new StringBuffer("【^-^】中信银行支付提交表单开始:\n");
        try {
            // payment_id,配置参数ID,通过该参数获取加密密钥、返回地址
            String paymentId = jRealPayRec.optString("paymentId");

            // 获取配置参数，并进行验证
            msg = checkPaymentParam(paymentId, jRealPayRec.optString("userId"));

            // A non-empty message means a required setting is missing; returning here skips
            // message building, signing and queuing.
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            // outerId becomes both ORDERNO and PRODUCTCODE, so the bank sees the same identifier
            // twice in the message.
            ORDERNO = jRealPayRec.optString("outerId");

            long orderCreateTime = jRealPayRec.optLong("createTime");

            // 订单时间
            ORDERDATE = DateUtil.getStringDate(orderCreateTime, "yyyy-MM-dd");
            // Both parts come from the order's createTime rather than the current time, in the
            // dashed date and colon time formats this message uses; refundPost later rewrites
            // ORDERDATE as yyyyMMdd.
            ORDERTIME = DateUtil.getStringDate(orderCreateTime, "HH:mm:ss");
            // needPayMoneyAmount is a long turned into the amount string by
            // PriceUtil.getMoneyValue. The same string fills ORDERAMT and the single row's
            // SUBTOTAL, so the order total and its one line item match.
            ORDERAMT = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));

            // 拼接明文订单报文
            StringBuffer orderMessage = new StringBuffer();
            // Values are concatenated as text in a fixed element order. A field that was never set
            // is printed as the word null, except TTL, MEMBERID and REFERER, which are guarded
            // below.
            orderMessage.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
            orderMessage.append("<stream>");
            orderMessage.append("<B2CCERTNO>" + B2CCERTNO + "</B2CCERTNO>");
            orderMessage.append("<ORDERMODE>" + ORDERMODE + "</ORDERMODE>");
            orderMessage.append("<ORDERDATE>" + ORDERDATE + "</ORDERDATE>");
            orderMessage.append("<ORDERTIME>" + ORDERTIME + "</ORDERTIME>");
            orderMessage.append("<ORDERNO>" + ORDERNO + "</ORDERNO>");
            orderMessage.append("<CURRID>" + CURRID + "</CURRID>");
            orderMessage.append("<ORDERAMT>" + ORDERAMT + "</ORDERAMT>");
            orderMessage.append("<MEMO>" + MEMO + "</MEMO>");
            orderMessage.append("<NOTIFYMODE>" + NOTIFYMODE + "</NOTIFYMODE>");
            orderMessage.append("<NOTIFYURL>" + NOTIFYURL + "</NOTIFYURL>");
            orderMessage.append("<RISKLEVEL>" + RISKLEVEL + "</RISKLEVEL>");
            orderMessage.append("<SUPPTCARDTYPE>" + SUPPTCARDTYPE + "</SUPPTCARDTYPE>");
            // Example: with TTL blank or null the guard writes <TTL></TTL> instead of
            // <TTL>null</TTL>; MEMBERID and REFERER work the same way.
            orderMessage.append("<TTL>" + (StringUtils.isNotBlank(TTL) ? TTL : "") + "</TTL>");
            orderMessage.append("<MEMBERID>" + (StringUtils.isNotBlank(MEMBERID) ? MEMBERID : "") + "</MEMBERID>");
            orderMessage.append("<NOTIFYSCOPE>" + NOTIFYSCOPE + "</NOTIFYSCOPE>");
            orderMessage.append("<ISSAFEINF>" + ISSAFEINF + "</ISSAFEINF>");
            orderMessage.append("<REFERER>" + (StringUtils.isNotBlank(REFERER) ? REFERER : "") + "</REFERER>");
            // The order goes out as a one-row list with quantity 1, term 0, an empty note and the
            // order's alias codes as the product name.
            orderMessage.append("<list name=\"OrderListQue\">");
            orderMessage.append("<row>");
            orderMessage.append("<PRODUCTNAME>" + jRealPayRec.optString("orderAliasCodes") + "</PRODUCTNAME>");
            orderMessage.append("<PRODUCTCODE>" + ORDERNO + "</PRODUCTCODE>");
            orderMessage.append("<QUANTITY>1</QUANTITY>");
            orderMessage.append("<SUBTOTAL>" + ORDERAMT + "</SUBTOTAL>");
            orderMessage.append("<TERM>0</TERM>");
            orderMessage.append("<NOTE></NOTE>");
            orderMessage.append("</row>");
            orderMessage.append("</list>");
            orderMessage.append("</stream>");


            // 获取证书文件信息
            String signerCrt = EciticPayUtil.getFileContent(signerCrtPath).trim();

            // All three files are read on every call and trimmed, so trailing whitespace or
            // newlines in the key or password files never reach the signer.
            String signerKey = EciticPayUtil.getFileContent(signerKeyPath).trim();

            String keyPassword = EciticPayUtil.getFileContent(keyPasswordPath).trim();

            bufferLogs.append("【^-^】数据明文为:" + orderMessage.toString() + "\n");

            // 加密明文为签名报文
            ECCryptoLocalProcessor processor = new ECCryptoLocalProcessor();
            // Certificate, key and password must all be set before sign is called. The signed
            // bytes are turned into a String with the platform default charset.
            processor.setSignerCertificate(signerCrt);
            processor.setSignerPrivateKey(signerKey);
            processor.setSignerPwd(keyPassword);
            byte[] signedMessage = processor.sign(orderMessage.toString());
            String signMsg = new String(signedMessage);

            // The form carries only the SIGNREQMSG field and posts it to the configured gateway;
            // nothing here submits it, that is left to the submit button or to the page that
            // embeds the form.
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + paygateway + "\">");
            html.append("<input type = \"hidden\" name = \"SIGNREQMSG\" value = \"" + signMsg + "\">");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");

            // The whole form, signed message included, goes into the log.
            bufferLogs.append("【^-^】" + html.toString() + "\n");

            // 加入任务队列，执行付款查询操作
            query(jRealPayRec);
        }
        catch (Exception e) {
            // Any failure while reading the certificate files, signing or queuing becomes a text
            // message for the caller; the finally block still writes the log.
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        }
        finally {
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }

        return html.toString();
    }

    /**
     * 获取配置参数，并进行验证
     *
     * @param paymentId
     * @param userId
     * @return
     * @throws Exception
     */
    private String checkPaymentParam(String paymentId, String userId) throws Exception {
        // payment_id,配置参数ID,通过该参数获取接口连接密钥、返回地址
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
                .getParameterByPaymentId(paymentId);

        // Checks run in a fixed order and the first missing setting wins: the returned text names
        // only that one, and fields assigned before it keep their new values. An empty string
        // means every required setting was found.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("paygateway")) {
            paygateway = (String) hm.get("paygateway");
        }
        else {
            return "参数paygateway没有配置，请与管理员联系！";
        }

        if (hm.containsKey("b2cCertNo")) {
            B2CCERTNO = (String) hm.get("b2cCertNo");
        }
        else {
            return "参数b2cCertNo没有配置，请与管理员联系！";
        }

        if (hm.containsKey("notifyUrl")) {
            NOTIFYURL = (String) hm.get("notifyUrl");
            // The configured notifyUrl goes through PaymentUtil.getHttpUrl with the "/payment"
            // path; a blank result counts as misconfiguration even when the key exists.
            NOTIFYURL = PaymentUtil.getHttpUrl(NOTIFYURL, "/payment");
            if (StringUtils.isBlank(NOTIFYURL)) {
                return "参数notifyUrl配置不正确，请与管理员联系！";
            }
        }
        else {
            return "参数notifyUrl没有配置，请与管理员联系！";
        }

        // riskLevel is optional; without it RISKLEVEL keeps its current value, which starts as
        // "00".
        if (hm.containsKey("riskLevel")) {
            RISKLEVEL = (String) hm.get("riskLevel");
        }

        if (hm.containsKey("supptCardType")) {
            SUPPTCARDTYPE = (String) hm.get("supptCardType");
        }
        else {
            return "参数supptCardType没有配置，请与管理员联系！";
        }

        if (hm.containsKey("notifyScope")) {
            NOTIFYSCOPE = (String) hm.get("notifyScope");
        }
        else {
            return "参数notifyScope没有配置，请与管理员联系！";
        }

        // issafeinf is optional too, starting as "N". Only "Y" triggers the member lookup and
        // makes referer required.
        if (hm.containsKey("issafeinf")) {
            ISSAFEINF = (String) hm.get("issafeinf");
        }
        if ("Y".equals(ISSAFEINF)) {
            // MEMBERID is the buyer's login id, fetched only when the security control is on. When
            // it is off, MEMBERID and REFERER keep whatever they held, starting at null, which the
            // message builder writes as empty elements.
            JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
            MEMBERID = UserUtil.getLoginId(jUser);

            if (hm.containsKey("referer")) {
                REFERER = (String) hm.get("referer");
            }
            else {
                return "参数referer没有配置，请与管理员联系！";
            }
        }

        // For the three file paths a missing key does not fail by itself: the field keeps its
        // earlier value, and only a blank value at that point produces the error.
        if (hm.containsKey("signerCrtPath")) {
            signerCrtPath = (String) hm.get("signerCrtPath");
        }
        if (StringUtils.isBlank(signerCrtPath)) {
            return "参数signerCrtPath没有配置，请与管理员联系！";
        }

        if (hm.containsKey("signerKeyPath")) {
            signerKeyPath = (String) hm.get("signerKeyPath");
        }
        if (StringUtils.isBlank(signerKeyPath)) {
            return "参数signerKeyPath没有配置，请与管理员联系！";
        }

        if (hm.containsKey("keyPasswordPath")) {
            keyPasswordPath = (String) hm.get("keyPasswordPath");
        }
        if (StringUtils.isBlank(keyPasswordPath)) {
            return "参数keyPasswordPath没有配置，请与管理员联系！";
        }

        return "";
    }

    /**
     * 从银行返回信息
     *
     * @param request
     * @param jRealPayRec
     * @return
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        // Returns an empty string on success and an error text otherwise. The catch turns any
        // failure into a message, so no exception escapes in practice.
        String errorMsg = "";

        try {
            // The notification is expected as an already parsed map stored on the request under
            // notifyMsgMap. strMs and signMs are not read here.
            Map<String, String> msgMap = (Map<String, String>) request.getAttribute("notifyMsgMap");

            if (msgMap != null) {
                // 获取支付记录ID
                String realPayRecId = jRealPayRec.getString("id");

                // 获取支付记录
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);

                if (rpr != null) {
                    String tranSerialNo = msgMap.get("PAYNO");
                    String amt = msgMap.get("PAYAMT");
                    String ACCNO = msgMap.get("ACCNO");

                    // PAYAMT is converted to a long by PriceUtil.multiply100 and stored as the
                    // paid amount.
                    long LAmount = PriceUtil.multiply100(amt);

                    // PAYNO is stored as the bank serial number and ACCNO as the memo. refundPost
                    // later reads these two back as clientID and accountNo, so changing what is
                    // stored here changes every refund message.
                    rpr.setBankSN(tranSerialNo);
                    rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
                    // The record is marked paid with the local receipt time, not a time taken from
                    // the notification.
                    rpr.setPayState("paid");
                    rpr.setPaidTime(System.currentTimeMillis());
                    rpr.setMemo(ACCNO);

                    // 更新支付记录
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
                }
                else {
                    errorMsg = "支付记录不存在，请与管理员联系！";
                }
            }
            else {
                errorMsg = "获取参数错误（notifyMsgMap），请与管理员联系！";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }

        return errorMsg;
    }

    /**
     * 付款查询
     */
    @Override
    public JSONObject query(JSONObject jRealPayRec) throws Exception {
        // Looks the configuration up itself, independent of checkPaymentParam, and overwrites
        // B2CCERTNO and the three path fields with what it finds.
        try {
            // payment_id,配置参数ID,通过该参数获取加密密钥，付款查询地址
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
                    .getParameterByPaymentId(paymentId);
            // Without a queryUrl nothing is queued, yet the method still returns the success
            // result saying queuing succeeded.
            String queryUrl = (String) hm.get("queryUrl");

            // 1、商户代码
            B2CCERTNO = (String) hm.get("b2cCertNo");

            // 组装证书参数
            signerCrtPath = (String) hm.get("signerCrtPath");

            signerKeyPath = (String) hm.get("signerKeyPath");

            keyPasswordPath = (String) hm.get("keyPasswordPath");

            if (StringUtils.isNotBlank(queryUrl)) {
                JSONObject jParam = new JSONObject();
                jParam.put("B2CCERTNO", B2CCERTNO);
                jParam.put("queryUrl", queryUrl);
                jParam.put("signerCrtPath", signerCrtPath);
                jParam.put("signerKeyPath", signerKeyPath);
                jParam.put("keyPasswordPath", keyPasswordPath);
                jParam.put("payInterfaceId", jRealPayRec.optString("payInterfaceId"));
                jParam.put("payRecId", jRealPayRec.optString("outerId"));

                // The task gets everything as one JSON string: merchant code, query URL, the three
                // file paths, the pay interface id, and outerId as payRecId. The bank is not
                // contacted here.
                EciticPayQueryTask.addTaskQueue(jParam.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "查询出现异常,请联系管理员." + "异常信息:" + e.getMessage());
        }

        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * 退款
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Log lines accumulate here and are written in finally, even when an early return rejects
        // the request.
        StringBuffer bufferLogs = new StringBuffer();

        JSONObject jResult = new JSONObject();
        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");

            bufferLogs.append("【^-^】2-1工商银行退款开始,支付Id为" + realPayRecId + "\n");

            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }

            // The incoming realPayRecId is first mapped through the order service to the id used
            // by realPayRecordService. Both lookups must succeed before the amount is checked.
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

            // A missing money field reads as 0 through optLong and is rejected with the negative
            // amounts.
            long refundMoney = jRefundRec.optLong("money");

            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零" + "\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            String refundRecId = jRefundRec.optString("id");

            // The refund document id is derived from the refund record id. The record is then
            // re-read from that document's refundInfo, so the state checked below and the object
            // updated later are the stored copy, not the argument.
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);

            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");

            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);

            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }

            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);

            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);

            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            String state = jRefundRec.optString("state");

            // State "1" and state "2", which is set below once the bank accepts, both stop a
            // second request, so an accepted record is not posted again with a new refundFlwNo.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过" + "\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }
            if (StringUtils.equals("2", state)) {
                bufferLogs.append("【^-^】退款处理中" + "\n");
                return QueryHelper.getReturnInfo(true, "退款处理中，不需要再次发起退款请求");
            }

            // Refund credentials and URLs come from the configuration of the payment being
            // refunded, found through the payment record's paymentId.
            String paymentId = rpr.getPaymentId();

            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            String returnData = "";
            // 批次号
            String batNo = "";
            // 退款流水号
            String refundFlwNo = "";

            // 客户代码
            String clientID = "";
            // 发起退款请求
            returnData = this.refundPost(hm, rpr, bufferLogs, PriceUtil.getMoneyValue(refundMoney));

            // The bank reply is parsed twice, first the header elements under stream, then the
            // elements under stream/list/row. Both levels must report status AAAAAAA before the
            // refund record is changed.
            Map<String, String> resultMap = EciticPayUtil.parseDataResult(returnData, "//stream/*");

            String status = resultMap.get("status");

            if (StringUtils.equals("AAAAAAA", status)) {
                // batNo and clientID come from the header and refundFlwNo from the row. The stored
                // refund_id is the row's refundFlwNo, not the one refundPost generated.
                batNo = resultMap.get("batNo");

                clientID = resultMap.get("clientID");

                resultMap = EciticPayUtil.parseDataResult(returnData, "//stream/list/row/*");

                status = resultMap.get("status");

                if (StringUtils.equals("AAAAAAA", status)) {
                    refundFlwNo = resultMap.get("refundFlwNo");
                }
                else {
                    bufferLogs.append("【^-^】交易银行受理状态错误,原因为：" + resultMap.get("statusText") + "\n");
                    return QueryHelper.getReturnInfo(false, "交易银行受理状态错误,原因为：" + resultMap.get("statusText"));
                }

                // 更新退款记录信息
                jRefundRec.put("state", "2");
                // State "2" marks the refund as accepted and in progress; the bank's flow number
                // goes into refund_id.
                jRefundRec.put("refund_id", refundFlwNo);

                // The record is appended only when jRefundInfo is empty; otherwise the array is
                // stored back unchanged in length.
                if (jRefundInfo.length() == 0) {
                    jRefundInfo.put(jRefundRec);
                }
                // 重新赋值
                jRefundDoc.put("refundInfo", jRefundInfo);

                // The refund order's overall state is recomputed from its refund info before the
                // order is saved with the u_sys user.
                RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");

                // 更新退款单
                IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

                // Success is reported once both status levels are AAAAAAA, while the record itself
                // is left at state "2".
                jResult.put("success", true);
                jResult.put("msg", "退款成功");

                // 退款返回银行流水号不为空或者批次号不为空,则加入查询队列
                if (StringUtils.isNotBlank(refundFlwNo) || StringUtils.isNotBlank(batNo)) {
                    String refundQueryUrl = (String) hm.get("refundQueryUrl");

                    // 组装证书参数
                    signerCrtPath = (String) hm.get("signerCrtPath");

                    signerKeyPath = (String) hm.get("signerKeyPath");

                    keyPasswordPath = (String) hm.get("keyPasswordPath");

                    if (StringUtils.isNotBlank(refundQueryUrl)) {
                        JSONObject jParam = new JSONObject();
                        jParam.put("batNo", batNo);
                        jParam.put("clientID", clientID);
                        // Besides the certificate paths, the task gets the batch number and client
                        // code from the reply, userName from configuration, and the refund record,
                        // refund document, pay interface and payment ids.
                        jParam.put("userName", hm.get("userName"));
                        jParam.put("refundQueryUrl", refundQueryUrl);
                        jParam.put("signerCrtPath", signerCrtPath);
                        jParam.put("signerKeyPath", signerKeyPath);
                        jParam.put("keyPasswordPath", keyPasswordPath);
                        jParam.put("refundRecId", refundRecId);
                        jParam.put("refundDocId", refundDocId);
                        jParam.put("payInterfaceId", rpr.getPayInterfaceId());
                        jParam.put("payRecId", realPayRecId);

                        // 加入查询队列
                        ICBCPayRefundQueryTask.addTaskQueue(jParam.toString());
                    }
                }
            }
            else {
                // A header status other than AAAAAAA returns failure with the bank's statusText
                // and leaves the refund record and document untouched.
                bufferLogs.append("【^-^】退款返回交易状态错误,原因为：" + resultMap.get("statusText") + "\n");
                return QueryHelper.getReturnInfo(false, "退款返回交易状态错误,原因为：" + resultMap.get("statusText"));
            }
        }
        catch (Exception e) {
            // Failures inside refundPost, such as an unreadable key file or a failed HTTP post,
            // arrive here and are returned as a failure result rather than rethrown.
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        }
        finally {
            // Logging has its own try, so an error while writing the log cannot replace the result
            // already chosen.
            try {
                bufferLogs.append("^_^：系统处理数据结束" + "\n");

                // jRefundRec here is whatever the variable last held, which after the lookup is
                // the record taken from the refund document.
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jResult;
    }

    /**
     * Builds, signs and posts one refund request and returns the raw reply text, which refund
     * interprets. As side effects it overwrites the three certificate path fields and ORDERDATE.
     */
    private String refundPost(ConcurrentHashMapExt hm, RealPayRecord rpr, StringBuffer bufferLogs, String refundMoney) throws Exception {
        String refundUrl = (String) hm.get("refundUrl");

        String userName = (String) hm.get("userName");

        // 组装证书参数
        signerCrtPath = (String) hm.get("signerCrtPath");

        signerKeyPath = (String) hm.get("signerKeyPath");

        keyPasswordPath = (String) hm.get("keyPasswordPath");

        // 客户账户
        String accountNo = rpr.getMemo();

        // 客户代码
        String clientID = rpr.getBankSN();

        // The order date comes from the payment record's createTime and is written as yyyyMMdd
        // into the shared ORDERDATE field, replacing the dashed form getPayHTML uses.
        long orderDate = rpr.getCreateTime();

        // 订单日期
        ORDERDATE = DateUtil.getStringDate(orderDate, "yyyyMMdd");

        // 当前时间
        String currDate = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");

        // 退款流水号：当前时间 + 4位随机数字
        String refundFlwNo = currDate + RandomStringUtils.randomNumeric(4);

        // 拼接订单退款信息报文
        StringBuffer reqMessage = new StringBuffer();
        // The header carries the action code, userName, accountNo and clientID, and the single row
        // carries the flow number, order number, order date and amount. The flow number is 18
        // digits: 14 from the timestamp plus 4 random ones.
        reqMessage.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
        reqMessage.append("<stream>");
        reqMessage.append("<action>DLB2CRJB</action>");
        reqMessage.append("<userName>" + userName + "</userName>");
        reqMessage.append("<accountNo>" + accountNo + "</accountNo>");
        reqMessage.append("<clientID>" + clientID + "</clientID>");
        reqMessage.append("<list name=\"userDataList\">");
        reqMessage.append("<row>");
        reqMessage.append("<refundFlwNo>" + refundFlwNo + "</refundFlwNo>");
        reqMessage.append("<orderNo>" + rpr.getOuterId() + "</orderNo>");
        reqMessage.append("<orderDate>" + ORDERDATE + "</orderDate>");
        // tranAmount is the string refund already produced with PriceUtil.getMoneyValue, not the
        // raw long.
        reqMessage.append("<tranAmount>" + refundMoney + "</tranAmount>");
        reqMessage.append("<abstract></abstract>");
        reqMessage.append("</row>");
        reqMessage.append("</list>");
        reqMessage.append("</stream>");

        // The unsigned message is logged before signing.
        bufferLogs.append("【^-^】提交的报文为:" + reqMessage.toString() + "\n");

        // 获取证书文件信息
        String signerCrt = EciticPayUtil.getFileContent(signerCrtPath).trim();

        String signerKey = EciticPayUtil.getFileContent(signerKeyPath).trim();

        String keyPassword = EciticPayUtil.getFileContent(keyPasswordPath).trim();

        // 加密明文为签名报文
        ECCryptoLocalProcessor processor = new ECCryptoLocalProcessor();
        // Signing repeats getPayHTML's setup: the same three files, the same signer calls, and the
        // default-charset conversion of the signed bytes.
        processor.setSignerCertificate(signerCrt);
        processor.setSignerPrivateKey(signerKey);
        processor.setSignerPwd(keyPassword);
        byte[] signedMessage = processor.sign(reqMessage.toString());
        String signMsg = new String(signedMessage);

        Map<String, String> paras = new HashMap<String, String>();
        paras.put("SIGNREQMSG", signMsg);

        // The signed text goes out as the single form parameter SIGNREQMSG through HttpUtil.post;
        // any exception propagates to refund's catch.
        String result = HttpUtil.post(refundUrl, paras);

        // The raw reply is logged before refund parses it, so a reply that fails the status checks
        // still appears in the refund log.
        bufferLogs.append("【^-^】返回报文为" + result + "\n");

        return result;
    }
}
