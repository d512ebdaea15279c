/*
 * Connects orders to a bank payment gateway in four ways: it renders a signed HTML payment form,
 * applies the bank's payment notification to a pay record, sends a signed XML refund request, and
 * queues background jobs that query payments, query refunds and download statement files.
 * getPayHTML first loads merchant settings into instance fields through getPaymentParam. It then
 * signs and renders those fields and finally calls query to queue a result check. query and refund
 * reload the merchant number, certificate fields and test flag themselves, so these fields are
 * shared by every call on the instance and are overwritten each time. In each signing path,
 * BankcommConifg.setIsTest and initConfig run before detachedSign or attachedSign.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.filemanagement.util.FileReaderUtil;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommConifg;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.BankcommPayAccountFileDownloadTask;
import net.taltevan.isone.modules.payment.tradequerytask.BankcommPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.BankcommRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 交通银行支付接口
 */
public class BankcommPayRealPay extends AbstractPayInterface {

    /**
     * Fixed protocol values; interfaceVersion, tranType, curType, phdFlag, netType, orderContent,
     * payBatchNo and the proxy fields are never reassigned in this class, so every form and signed
     * string carries their initial values.
     */
    private String interfaceVersion = "1.0.0.0";
    /**
     * Merchant number, set from the payment parameters by getPaymentParam, query and refund; it
     * appears in the form, the signed string, the refund XML and the queued task parameters.
     */
    private String merID;

    /**
     * Per-order values filled by getPayHTML: orderid is the record's outerId, orderDate and
     * orderTime are its createTime formatted as yyyyMMdd and HHmmss, and amount is
     * needPayMoneyAmount passed through PriceUtil.getMoneyValue.
     */
    private String orderid;
    private String orderDate;
    private String orderTime;
    private String tranType = "0";
    private String amount;
    private String curType = "CNY";

    private String orderContent = "";
    /**
     * Empty by default; getPaymentParam replaces it only when the key orderMono is configured.
     */
    private String orderMono = "";
    private String phdFlag = "0";
    /**
     * Required settings: getPaymentParam stops with an error when either is missing, and it
     * rewrites merURL through PaymentUtil.getHttpUrl with "/payment".
     */
    private String notifyType;
    private String merURL;
    /**
     * Optional settings that keep their empty default when the key is absent; goodsURL gets the
     * same getHttpUrl treatment as merURL.
     */
    private String goodsURL = "";
    private String jumpSeconds = "";
    private String payBatchNo = "";

    private String proxyMerName = "";
    private String proxyMerType = "";
    private String proxyMerCredentials = "";
    private String netType = "0";

    /**
     * Sent as a form field but not included in the signed source string.
     */
    private String issBankNo = "";

    private String payGateway = "";
    private String pfxPath = "";
    private String pfxPassword = "";
    /**
     * Kept as text and read with Boolean.parseBoolean, so any value other than "true" in any
     * letter case counts as false.
     */
    private String isTest = "false";

    /**
     * 提交到交通银行的表单数据
     *
     * @param jRealPayRec
     * @return
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {

        // The method returns either an error message or the form HTML in the same String; msg
        // holds the message for every early return.
        String msg = "";
        StringBuffer html = new StringBuffer();
        //日志
        StringBuffer bufferLogs = new StringBuffer("【^-^】交通银行支付提交表单开始:\n");

        try {
            String paymentId = jRealPayRec.optString("paymentId");
            //从数据库获取支付参数信息
            msg = getPaymentParam(paymentId);
            // getPaymentParam returns "" on success, so any non-blank text names the first missing
            // setting and stops before anything is signed.
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            orderid = jRealPayRec.optString("outerId");
            long orderCreateTime = jRealPayRec.optLong("createTime");
            orderDate = DateUtil.getStringDate(orderCreateTime, "yyyyMMdd");
            orderTime = DateUtil.getStringDate(orderCreateTime, "HHmmss");
            amount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
            // Pipe-joined signing input in a fixed field order; empty defaults leave adjacent
            // pipes, e.g. "...|CNY|||0|..." for empty orderContent and orderMono followed by
            // phdFlag "0". The form below repeats the same values, so a field changed in one place
            // must be changed in the other for the signature to cover what is posted.
            String sourceMsg = interfaceVersion + "|" + merID + "|" + orderid
                    + "|" + orderDate + "|" + orderTime + "|" + tranType + "|"
                    + amount + "|" + curType + "|" + orderContent + "|"
                    + orderMono + "|" + phdFlag + "|" + notifyType + "|" + merURL
                    + "|" + goodsURL + "|" + jumpSeconds + "|" + payBatchNo + "|"
                    + proxyMerName + "|" + proxyMerType + "|" + proxyMerCredentials + "|" + netType;

            //初始化配置文件（证书路径，密码，商户号）
            BankcommConifg.setIsTest(Boolean.parseBoolean(isTest));
            // setIsTest runs just before this, so the test flag is in place when the certificate
            // is loaded; a non-blank result is an error text and is returned with a request to
            // contact the administrator.
            String result = BankcommConifg.initConfig(pfxPath, pfxPassword, merID);
            if (StringUtils.isNotBlank(result)) {
                msg = result + ",请与管理员联系";
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            // 提交到交通银行的支付网关的签名信息
            String merSignMsg = BankcommConifg.detachedSign(sourceMsg);

            // Hidden fields follow the order of the signed string and are followed by merSignMsg
            // and issBankNo; values are inserted exactly as stored.
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \""
                    + payGateway + "\">");

            html.append("<input type = \"hidden\" name = \"interfaceVersion\" value = \""
                    + interfaceVersion + "\">");
            html.append("<input type = \"hidden\" name = \"merID\" value = \""
                    + merID + "\">");
            html.append("<input type = \"hidden\" name = \"orderid\" value = \""
                    + orderid + "\">");
            html.append("<input type = \"hidden\" name = \"orderDate\" value = \""
                    + orderDate + "\">");
            html.append("<input type = \"hidden\" name = \"orderTime\" value = \""
                    + orderTime + "\">");

            html.append("<input type = \"hidden\" name = \"tranType\" value = \""
                    + tranType + "\">");
            html.append("<input type = \"hidden\" name = \"amount\" value = \""
                    + amount + "\">");
            html.append("<input type = \"hidden\" name = \"curType\" value = \""
                    + curType + "\">");
            html.append("<input type = \"hidden\" name = \"orderContent\" value = \""
                    + orderContent + "\">");
            html.append("<input type = \"hidden\" name = \"orderMono\" value = \""
                    + orderMono + "\">");

            html.append("<input type = \"hidden\" name = \"phdFlag\" value = \""
                    + phdFlag + "\">");
            html.append("<input type = \"hidden\" name = \"notifyType\" value = \""
                    + notifyType + "\">");
            html.append("<input type = \"hidden\" name = \"merURL\" value = \""
                    + merURL + "\">");
            html.append("<input type = \"hidden\" name = \"goodsURL\" value = \""
                    + goodsURL + "\">");
            html.append("<input type = \"hidden\" name = \"jumpSeconds\" value = \""
                    + jumpSeconds + "\">");

            html.append("<input type = \"hidden\" name = \"payBatchNo\" value = \""
                    + payBatchNo + "\">");
            html.append("<input type = \"hidden\" name = \"proxyMerName\" value = \""
                    + proxyMerName + "\">");
            html.append("<input type = \"hidden\" name = \"proxyMerType\" value = \""
                    + proxyMerType + "\">");
            html.append("<input type = \"hidden\" name = \"proxyMerCredentials\" value = \""
                    + proxyMerCredentials + "\">");
            html.append("<input type = \"hidden\" name = \"netType\" value = \""
                    + netType + "\">");

            html.append("<input type = \"hidden\" name = \"merSignMsg\" value = \""
                    + merSignMsg + "\">");
            html.append("<input type = \"hidden\" name = \"issBankNo\" value = \""
                    + issBankNo + "\">");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");
            bufferLogs.append("【^-^】提交的表单数据为："+html.toString()+"\n");
            // Queues a background payment check for this record once the form is built; the
            // returned JSON is ignored, and the fields query reassigns are no longer needed
            // because html is complete.
            this.query(jRealPayRec);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a missing createTime or a signing failure, turns into a
            // message carrying the exception text instead of the form.
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            //支付日志
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }

        // Reached only on success; the finally block has already logged the collected text, as it
        // does on every early return too.
        return html.toString();
    }

    /**
     * 从数据库获取支付参数信息
     *
     * @param paymentId
     * @return
     * @throws Exception
     */
    private String getPaymentParam(String paymentId) throws Exception {

        // Required keys are checked in the order payGateway, pfxPath, pfxPassword, merID,
        // notifyType, merURL, and the first missing one returns its message; fields assigned
        // before that return keep their new values.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // An empty map means nothing at all is configured for this paymentId.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("payGateway")) {
            payGateway = (String) hm.get("payGateway");
        } else {
            return "参数payGateway没有配置，请与管理员联系！";
        }
        if (hm.containsKey("pfxPath")) {
            pfxPath = (String) hm.get("pfxPath");
        } else {
            return "参数pfxPath没有配置，请与管理员联系！";
        }
        if (hm.containsKey("pfxPassword")) {
            pfxPassword = (String) hm.get("pfxPassword");
        } else {
            return "参数pfxPassword没有配置，请与管理员联系！";
        }
        if (hm.containsKey("merID")) {
            merID = (String) hm.get("merID");
        } else {
            return "参数merID没有配置，请与管理员联系！";
        }
        if (hm.containsKey("notifyType")) {
            notifyType = (String) hm.get("notifyType");
        } else {
            return "参数notifyType没有配置，请与管理员联系！";
        }
        if (hm.containsKey("merURL")) {
            merURL = (String) hm.get("merURL");
            merURL = PaymentUtil.getHttpUrl(merURL, "/payment");
        } else {
            return "参数merURL没有配置，请与管理员联系！";
        }
        // Optional keys; when absent, the field keeps the value it already holds on this instance.
        if (hm.containsKey("goodsURL")) {
            goodsURL = (String) hm.get("goodsURL");
            goodsURL = PaymentUtil.getHttpUrl(goodsURL, "/payment");
        }
        if (hm.containsKey("jumpSeconds")) {
            jumpSeconds = (String) hm.get("jumpSeconds");
        }
        if (hm.containsKey("orderMono")) {
            orderMono = (String) hm.get("orderMono");
        }
        if (hm.containsKey("issBankNo")) {
            issBankNo = (String) hm.get("issBankNo");
        }
        // saveIsTestState records isTest for BankcommUtil as well.
        if (hm.containsKey("isTest")) {
            isTest = (String) hm.get("isTest");
        }
        //设置全局是否为测试环境
        BankcommUtil.saveIsTestState(isTest);
        // The empty string is the success signal that getPayHTML tests with isNotBlank.
        return "";
    }

    /**
     * 处理交通银行通知的参数，更新支付记录的状态
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        // "" means the pay record was updated; any non-empty return explains why it was not.
        String errorMsg = "";
        try {
            // The notification values come as a Vector stored in the request attribute
            // notifyMsgVec; they are not parsed from request parameters here.
            Vector vc = (Vector) request.getAttribute("notifyMsgVec");
            if (vc != null) {
                // Index 9 holds the trade state and only "1" continues; e.g. a state of "0"
                // returns "交易未成功,交易状态为:0" and leaves the record untouched.
                String tradeState = (String) vc.get(9);
                if (!StringUtils.equals("1", tradeState)) {
                    errorMsg = "交易未成功,交易状态为:" + tradeState;
                    return errorMsg;
                }
                String realPayRecId = jRealPayRec.getString("id");
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr != null) {
                    // Index 8 is the bank serial number and index 2 the amount in yuan, which is
                    // passed through PriceUtil.multiply100 before it is stored as the paid amount.
                    String tranSerialNo = (String) vc.get(8); //交行流水号
                    String amt = (String) vc.get(2); //交易金额
                    long LAmount = PriceUtil.multiply100(amt);

                    rpr.setBankSN(tranSerialNo);
                    rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
                    // The record is marked paid with the current time and saved by its id in one
                    // update.
                    rpr.setPayState("paid");
                    rpr.setPaidTime(System.currentTimeMillis());
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
                } else {
                    errorMsg = "支付记录不存在，请与管理员联系！";
                    return errorMsg;
                }
            } else {
                errorMsg = "获取参数错误（notifyMsgVec），请与管理员联系！";
                return errorMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a missing index in the Vector, yields a generic failure
            // message rather than the exception text.
            errorMsg = "数据通知处理失败，请与管理员联系";
            return errorMsg;
        }
        return errorMsg;
    }

    /**
     * 查询支付结果
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {

        try {
            String paymentId = jPayRec.optString("paymentId");
            // Reads only the merchant, certificate, test flag and apiUrl; a blank apiUrl becomes
            // "" and a blank isTest becomes "false", so the task always receives concrete strings.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            merID = (String) hm.get("merID");
            pfxPath = (String) hm.get("pfxPath");
            pfxPassword = (String) hm.get("pfxPassword");
            isTest = (String) hm.get("isTest");
            String apiUrl = (String) hm.get("apiUrl");
            apiUrl = StringUtils.isBlank(apiUrl) ? "" : apiUrl;
            isTest = StringUtils.isBlank(isTest) ? "false" : isTest;

            //放入队列，使用线程进行处理
            JSONObject jParam = new JSONObject();
            // payRecId and out_trade_no both carry the record's outerId; the bank call itself
            // happens in BankcommPayQueryTask, so the success result below means only that the job
            // was queued.
            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            jParam.put("payRecId", jPayRec.optString("outerId"));
            jParam.put("merId", merID);
            jParam.put("pfxPath", pfxPath);
            jParam.put("pfxPassword", pfxPassword);
            jParam.put("isTest", isTest);
            jParam.put("apiUrl", apiUrl);
            jParam.put("out_trade_no", jPayRec.optString("outerId")); //我们的支付记录外部id
            jParam.put("paymentId",paymentId);
            BankcommPayQueryTask.addTaskQueue(jParam.toString());

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while reading parameters or queuing returns a false result carrying the
            // exception text.
            return QueryHelper.getReturnInfo(false, "查询出现异常,请联系管理员.异常信息:" + e.getMessage());
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * @param jRefundRec 需要退款的退款记录
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {

        // Filled only after all checks and the bank call succeed; every earlier failure returns
        // QueryHelper.getReturnInfo(false, ...).
        JSONObject jResult = new JSONObject();
        //日志
        StringBuffer bufferLogs = new StringBuffer();

        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】交通银行退款开始,支付Id为" + realPayRecId + "\n");

            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }

            // realPayRecId holds the external pay record id, which the order service maps to the
            // internal id used to load the RealPayRecord.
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

            // money is in hundredths of a yuan (it is later divided by 100 for the yuan Amount
            // tag), so 1050 means 10.50 yuan; zero or a missing value stops the refund.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            //根据退款记录查找退款单信息
            String refundRecId = jRefundRec.optString("id");//退款记录Id
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }

            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec is replaced by the matching record found in the refund document's info
            // array, and from here on that record is checked, updated and logged.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            // 判断 是否已经退款了
            String state = jRefundRec.optString("state");
            // State "1" means already refunded, so the method returns success without contacting
            // the bank and a repeated call sends no second request.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            //根据支付记录查找支付接口
            String paymentId = rpr.getPaymentId();
            // Settings come from the paymentId of the original pay record, not from the refund
            // record.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            merID = (String) hm.get("merID");
            pfxPath = (String) hm.get("pfxPath");
            pfxPassword = (String) hm.get("pfxPassword");
            isTest = (String) hm.get("isTest");
            String apiUrl = (String) hm.get("apiUrl");//请求地址
            isTest = StringUtils.isBlank(isTest) ? "false" : isTest;
            BankcommConifg.setIsTest(Boolean.parseBoolean(isTest));//设置为全局变量,是否为测试环境
            // setIsTest is called before getApiURL, which supplies the address only when apiUrl is
            // not configured.
            apiUrl = StringUtils.isBlank(apiUrl) ? BankcommConifg.getApiURL() : apiUrl;

            long currTime = System.currentTimeMillis();
            String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
            // The refund number is 18 digits: yyyyMMddHHmmss followed by four random digits.
            String out_refund_no = currDate + RandomStringUtils.randomNumeric(4);//拼接后面四位随机数,作为退款流水号

            //我们的系统的支付记录外部id，取其后六位作为gatherNo
            String outerId = rpr.getOuterId();
            // GatherNo is the last six characters of outerId, e.g. an outerId ending in "345678"
            // gives "345678"; together with merID, the refund number, the yuan amount and outerId
            // as the original order number it fills the gb2312 XML request built next.
            String gatherNo = StringUtils.substring(outerId, outerId.length() - 6);

            //<Amount> 退款金额，单位元
            String reqSrc = "<?xml version=\"1.0\" encoding=\"gb2312\"?><Document><Head><TranCode>NPAY1005</TranCode><MerchNo>"
                    + merID
                    + "</MerchNo></Head>"
                    + "<Body><OrderNo>" + out_refund_no + "</OrderNo><Amount>" + PriceUtil.divide100(refundMoney) + "</Amount>"
                    + "<OrigOrderNo>" + outerId + "</OrigOrderNo>"//原交易的商户订单的流水号
                    + "<GatherFlag>0</GatherFlag>"
                    + "<GatherNo>" + gatherNo + "</GatherNo>"
                    + "<RefundType>2</RefundType></Body></Document>";

            //加载证书
            String result = BankcommConifg.initConfig(pfxPath, pfxPassword, merID);
            // The certificate is loaded after the XML is built and before it is signed; any error
            // text from initConfig ends the refund.
            if (StringUtils.isNotBlank(result)) {
                bufferLogs.append("【^-^】交通银行退款的加载证书失败\n");
                return QueryHelper.getReturnInfo(false, "交通银行退款的加载证书失败！");
            }

            bufferLogs.append("【^-^】退款提交报文为:" + reqSrc + "\n");
            //请求报文进行加签
            String reqSign = BankcommConifg.attachedSign(reqSrc);
            //请求接口获取返回值
            String resSign = BankcommConifg.post(apiUrl, "reqData=" + URLEncoder.encode(reqSign, "GBK"));
            //返回值验签
            String resSrc = BankcommConifg.attachedVerify(resSign);

            // The request is signed with attachedSign, posted as reqData URL-encoded in GBK, and
            // the reply is checked with attachedVerify; resSrc is the verified text, and blank
            // means there is no usable reply.
            bufferLogs.append("【^-^】退款返回的报文为:" + resSrc + "\n");
            if (StringUtils.isBlank(resSrc)) {
                bufferLogs.append("【^-^】退款返回的报文为空\n");
                return QueryHelper.getReturnInfo(false, "退款返回的报文为空！");
            }

            //获取头部的返回参数
            resSrc = resSrc.replaceAll("\n", "").replaceAll("\t", "");
            // Newlines and tabs are removed first, then the GBK or gb2312 declaration is rewritten
            // to utf-8, so the declaration no longer names an encoding that the in-memory string
            // does not have.
            resSrc = resSrc.replaceAll("encoding=\"GBK\"", "encoding=\"utf-8\"");//需要去掉报文里面的GBK格式
            resSrc = resSrc.replaceAll("encoding=\"gb2312\"", "encoding=\"utf-8\"");
            // The head elements are read by XPath into a name-to-text map; only RspType "N"
            // continues, and for any other type RspCode and RspMsg are logged.
            Map<String, String> resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Head/*");//返回报文取头报文
            String rspType = resultMap.get("RspType");
            if (!StringUtils.equals("N", rspType)) {
                bufferLogs.append("【^-^】交通银行退款的报文响应状态错误,响应code为:" + resultMap.get("RspCode") + ",原因为:" + resultMap.get("RspMsg") + "\n");
                return QueryHelper.getReturnInfo(false, "退款返回的报文为空！");
            }

            //交易状态：1成功，0失败，2和3异常，其他状态放到查询中处理
            boolean needQuery = false;
            // TranState "1" maps to refund state "1" with SerialNo and amounts recorded, "0" to
            // "2", "2" or "3" to "3", and any other value, including a missing one, leaves the
            // state alone and sets needQuery.
            resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Body/*");//返回报文取主报文
            String tranState = resultMap.get("TranState");
            if (StringUtils.equals("1", tranState)) {
                bufferLogs.append("【^-^】退款成功,返回的交易状态为：" + tranState + ",\n");
                jRefundRec.put("state", "1");//退款成功
                jRefundRec.put("factRefundPrice", refundMoney);
                jRefundRec.put("serialNo", resultMap.get("SerialNo"));
                jRefundRec.put("money", refundMoney);//退款金额
                jRefundRec.put("fMoney", PriceUtil.divide100(refundMoney));//退款金额（元显示）
            } else if (StringUtils.equals("0", tranState)) {
                jRefundRec.put("state", "2");//退款失败
            } else if (StringUtils.equals("2", tranState) || StringUtils.equals("3", tranState)) {
                jRefundRec.put("state", "3");//退款异常
            } else {
                needQuery = true;//不进行更改状态，修改放到查询
                bufferLogs.append("【^-^】退款未处理,请等待！\n");
            }

            // Only a decided outcome is saved: the refund time is set, the record is added when
            // the info array is empty, the document state is recomputed and saved as u_sys, and
            // the refund number is linked to refundRecId under the relBankcommPay prefix.
            if (!needQuery) {
                jRefundRec.put("refundOrderTime", System.currentTimeMillis()); //退款的时间
                //退款信息为空时，加入当前退款记录
                if (jRefundInfo.length() == 0) {
                    jRefundInfo.put(jRefundRec);
                }
                //更新退款单
                jRefundDoc.put("refundInfo", jRefundInfo);
                RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
                IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");

                // 关联退款流水号和退款记录
                RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relBankcommPay.name(), out_refund_no, refundRecId);
            }

            //放入队列，使用线程进行退款查询
            if (!StringUtils.equals(jRefundRec.optString("state"), "1")) {
                // Every outcome except state "1" queues a refund query, including a reported
                // failure, an exception state and an undecided reply.
                JSONObject jParam = new JSONObject();
                jParam.put("payInterfaceId", rpr.getPayInterfaceId());
                jParam.put("payRecId", rpr.getOuterId());
                jParam.put("merId", merID);
                jParam.put("pfxPath", pfxPath);
                jParam.put("pfxPassword", pfxPassword);
                jParam.put("isTest", isTest);
                jParam.put("apiUrl", apiUrl);
                jParam.put("out_trade_no", rpr.getOuterId()); //我们的支付记录外部id
                jParam.put("refundRecId", refundRecId);
                BankcommRefundQueryTask.addTaskQueue(jParam.toString());
            }

            // success is true whenever the bank call completed and its reply was accepted, even
            // for a failed or pending refund; the refund record's state carries the actual
            // outcome.
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
        } catch (Exception e) {
            String error = "请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Log writing has its own catch, so a logging error cannot replace the value returned
            // from the try or catch block.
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
     * 下载对账文件，放入下载队列处理
     *
     * @param paymentId
     * @param date
     * @throws Exception
     */
    @Override
    public void downloadAccountFile(String paymentId, String date) throws Exception {

        // When either argument is blank nothing is queued and no error is raised; the download
        // itself runs in BankcommPayAccountFileDownloadTask.
        if (StringUtils.isNotBlank(paymentId) && StringUtils.isNotBlank(date)) {
            JSONObject jParam = new JSONObject();
            jParam.put("date", date);
            jParam.put("paymentId", paymentId);
            BankcommPayAccountFileDownloadTask.addTaskQueue(jParam.toString());
        }
    }

    /**
     * 获取支付系统对账文件的数据
     *
     * @param date
     * @return
     * @throws Exception
     */
    @Override
    public List<String> getAccountFileContent(String payInterfaceId, String date, String type, String merchantId, String encoding) throws Exception {
        // null is returned when no file record exists, its fileId is blank or the stored bytes are
        // empty; otherwise the bytes are decoded with the given encoding into a list of strings.
        JSONObject jAccountFile = PaymentUtil.getAccountFile(payInterfaceId, date, type, merchantId);
        if (jAccountFile == null) {
            return null;
        } else {
            String fileId = jAccountFile.optString("fileId");
            if (StringUtils.isBlank(fileId)) {
                return null;
            } else {
                byte[] bytes = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes(fileId);
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                InputStream inputStream = new ByteArrayInputStream(bytes);
                return FileReaderUtil.readTextFromStream(inputStream, encoding);
            }
        }
    }
}
