/*
 * Runs one merchant payment gateway through its SDK in three flows: signed pay forms, payment
 * notices and refunds. getPayHTML loads merchant settings into the instance fields with
 * getPaymentParam, signs a Tx1112Request into an HTML form and hands the same fields to query,
 * which queues a status-check task. getFromBank takes the parsed Notice1118Request from the
 * servlet request, checks it against the stored RealPayRecord and marks that record paid. refund
 * reloads the settings from the payment record's interface, sends a Tx1133Request at once through
 * TxMessenger, writes the outcome into the refund document and queues a refund status-check task.
 * The instance fields are state shared between calls, so each flow must set them before it builds
 * a request or queues a task.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cfcapayutil.CFCAPayUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.CFCAPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.CFCAPayRefundQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import payment.api.notice.Notice1118Request;
import payment.api.system.PaymentEnvironment;
import payment.api.system.TxMessenger;
import payment.api.tx.merchantorder.Tx1112Request;
import payment.api.tx.merchantorder.Tx1133Request;
import payment.api.tx.merchantorder.Tx1133Response;
import payment.tools.util.Base64;
import payment.tools.util.GUID;

/**
 * 使用支持退款进行 v2接口开发
 */
public class CFCAPayV2RealPay extends AbstractPayInterface {

    /**
     * Fields below are filled per call, by getPaymentParam for payments or directly in refund,
     * then read when requests are built and when query parameters are copied.
     */
    private String txCode = "1112";
    //商户号
    private String institutionID = "";
    //订单号
    private String paymentNo = "";
    //支付总额
    private long amount = 0;
    //支付者ID
    private String payerID = "";
    //支付者姓名
    private String payerName = "";
    //结算标志
    private String settlementFlag;
    //支付用途
    private String usage = "网上订单支付";
    //订单备注
    private String remark = "";
    //通知地址
    private String notificationURL;

    //支付配置文件路径
    private String paymentConfigPath = "";
    //系统配置文件路径
    private String systemConfigPath = "";

    /**
     * 请求支付
     *
     * @param jRealPayRec
     * @return
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        // A non-blank msg is returned to the caller in place of the form HTML, so the caller tells
        // success from failure only by the content of the returned string.
        String msg = "";
        StringBuffer html = new StringBuffer();
        // Log text builds up through the method and is written once in the finally block, so
        // success, configuration errors and exceptions are all logged.
        StringBuffer bufferLogs = new StringBuffer("【^-^】金中支付提交表单开始:\n");

        try {
            //获取参数
            String paymentId = jRealPayRec.optString("paymentId");
            // Must run before initConfig and the request setup, because it fills institutionID,
            // settlementFlag, notificationURL and both config paths used below.
            msg = getPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                // This early return still passes through the finally block, so the configuration
                // error is logged.
                return msg;
            }
            // 加载数据
            CFCAPayUtil.initConfig(systemConfigPath, paymentConfigPath);
            //支付id
            paymentNo = jRealPayRec.optString("outerId");
            //支付金额
            amount = jRealPayRec.optLong("needPayMoneyAmount");


            // needPayMoneyAmount is sent unchanged as the amount; getFromBank later requires the
            // notified amount to equal this same value exactly.
            Tx1112Request tx1112Request = new Tx1112Request();
            tx1112Request.setInstitutionID(institutionID);   //商户号
            tx1112Request.setPaymentNo(paymentNo);
            tx1112Request.setAmount(amount);
            tx1112Request.setPayerID(payerID);
            tx1112Request.setPayerName(payerName);
            tx1112Request.setSettlementFlag(settlementFlag);
            tx1112Request.setUsage(usage);
            tx1112Request.setRemark(remark);
            tx1112Request.setNote(null);
            tx1112Request.setNotificationURL(notificationURL);

            // process() produces the signed message and signature, so it has to come before
            // getRequestPlainText, getRequestMessage and getRequestSignature.
            tx1112Request.process();

            bufferLogs.append("【^-^】签名的报文为:" + tx1112Request.getRequestPlainText() + "\n");

            // The form posts only the signed message and its signature to the SDK's configured
            // payment URL; the payer's browser submits it with the button.
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + PaymentEnvironment.paymentURL + "\">");
            html.append("<input type = \"hidden\" name = \"message\" value = \"" + tx1112Request.getRequestMessage() + "\">");
            html.append("<input type = \"hidden\" name = \"signature\" value = \"" + tx1112Request.getRequestSignature() + "\">");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");

            bufferLogs.append("【^-^】提交的表单为:" + html.toString());
            //启动查询任务
            query(jRealPayRec);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading config or signing becomes a message string returned like
            // the configuration errors, not an exception.
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * 通过支付接口id，读取支付接口参数并保存到当前对象
     *
     * @param paymentId
     * @return 出错时的提示信息，成功时为空字符串
     * @throws Exception
     */
    private String getPaymentParam(String paymentId) throws Exception {
        // An empty parameter map falls through to the generic "not configured" message at the end.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // Keys are checked in order, and the first missing required key returns its message.
        // Fields set before it keep their new values: if settlementFlag is missing, institutionID
        // has already been updated.
        if (hm.size() > 0) {
            //商户号
            if (hm.containsKey("institutionID")) {
                institutionID = (String) hm.get("institutionID");
            } else {
                return "参数institutionID没有配置，请与管理员联系！";
            }
            //结算标志
            if (hm.containsKey("settlementFlag")) {
                settlementFlag = (String) hm.get("settlementFlag");
            } else {
                return "参数settlementFlag没有配置，请与管理员联系！";
            }
            //通知地址
            if (hm.containsKey("notificationURL")) {
                // notificationURL is optional in the map; when it is absent the field keeps its
                // previous value, which starts as null.
                notificationURL = (String) hm.get("notificationURL");
            }

            // The value is resolved through PaymentUtil.getHttpUrl with "/payment", and only a
            // blank result counts as missing.
            notificationURL = PaymentUtil.getHttpUrl(notificationURL, "/payment");
            if (StringUtils.isBlank(notificationURL)) {
                return "参数notificationURL没有配置，请与管理员联系！";
            }

            //支付配置文件路径
            if (hm.containsKey("paymentConfigPath")) {
                paymentConfigPath = (String) hm.get("paymentConfigPath");
            } else {
                return "参数paymentConfigPath没有配置，请与管理员联系！";
            }
            //系统配置文件路径
            if (hm.containsKey("systemConfigPath")) {
                systemConfigPath = (String) hm.get("systemConfigPath");
            } else {
                return "参数systemConfigPath没有配置，请与管理员联系！";
            }
            //支付目的用途
            if (hm.containsKey("usage")) {
                // usage and remark are optional and otherwise keep their defaults, "网上订单支付" and
                // "".
                usage = (String) hm.get("usage");
            }
            //支付备注
            if (hm.containsKey("remark")) {
                remark = (String) hm.get("remark");
            }

            // saveConfig is reached only after every required key is present.
            CFCAPayUtil.saveConfig(systemConfigPath, paymentConfigPath);

            // An empty string is the success signal that getPayHTML checks with isNotBlank.
            return "";
        }
        return "支付接口参数没有配置，请与管理员联系";

    }


    /**
     * 通知接口，根据通知的参数，返回支付信息
     *
     * @param request
     * @param jRealPayRec
     * @param strMs
     * @param signMs
     * @return
     * @throws Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";

        try {

            // The notice comes from the request attribute "notice1118Request", already parsed by
            // the caller, not from strMs or signMs.
            Notice1118Request noticeReq = (Notice1118Request) request.getAttribute("notice1118Request");
            if (noticeReq != null) {
                // getString throws when "id" is missing; the catch below turns that into the
                // generic failure message.
                String realPayRecId = jRealPayRec.getString("id");
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
                if (rpr != null) {
                    //订单号
                    String tranSerialNo = noticeReq.getPaymentNo();
                    //支付总额
                    long LAmount = noticeReq.getAmount();

                    // The notified payment number must equal outerId, which getPayHTML sent as
                    // paymentNo.
                    if (!StringUtils.equals(tranSerialNo, rpr.getOuterId())) {
                        return "支付单号不一致，请与管理员联系！";
                    }
                    // Amounts must match exactly: a notice for 9999 against a needPayMoneyAmount
                    // of 10000 is rejected, and the record is left unpaid.
                    if (LAmount != jRealPayRec.optLong("needPayMoneyAmount")) {
                        return "支付金额不一致，请与管理员联系！";
                    }

                    // bankSN is set to the payment number, and refund later sends rpr.getBankSN()
                    // as the PaymentNo of the Tx1133Request.
                    rpr.setBankSN(tranSerialNo);
                    // The paid amount is stored as the raw long from the notice, in the same unit
                    // as needPayMoneyAmount.
                    rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
                    rpr.setPayState("paid");
                    rpr.setPaidTime(System.currentTimeMillis());
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);

                } else {
                    errorMsg = "支付记录不存在，请与管理员联系！";
                }
            } else {
                errorMsg = "获取参数错误（notice1118Request），请与管理员联系！";
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
            return errorMsg;
        }
        // An empty errorMsg means the record was updated; any text describes why not.
        return errorMsg;
    }


    /**
     * 金中支付退款接口
     *
     * @param jRefundRec 例如：
     *                   "money": 10,
     *                   "realPayRecId": "请求支付时对应的支付信息"
     *                   "id":"退款记录的id"
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Written in the finally block through addLogByRefundRec with whichever jRefundRec the
        // variable holds at that point.
        StringBuffer bufferLogs = new StringBuffer();
        try {
            //支付记录的id
            String realPayRecId = jRefundRec.optString("realPayRecId");

            bufferLogs.append("【^-^】金中支付退款开始,支付Id为" + realPayRecId + "\n");
            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }

            //获取真实的支付记录id
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);

            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("【^-^】找不到对应的支付记录ID" + "\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }

            //退款金额
            long refundMoney = jRefundRec.optLong("money");

            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零" + "\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }

            //退款记录id
            String refundRecId = jRefundRec.optString("id");

            //退款单id
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);

            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + ",退款记录refundRecId为" + refundRecId + "\n");

            //获取退款单
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);

            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }

            //获取退款信息
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            //获取退款信息记录
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在" + "\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            }

            String state = jRefundRec.optString("state");
            // State "1" means already refunded, so success is returned without sending a second
            // request to the gateway.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过" + "\n");
                return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
            }

            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            //获取支付接口id
            String paymentId = rpr.getPaymentId();
            //获取支付接口参数
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            //系统配置文件路径
            systemConfigPath = (String) hm.get("systemConfigPath");
            //支付配置文件路径
            paymentConfigPath = (String) hm.get("paymentConfigPath");
            //商户号
            institutionID = (String) hm.get("institutionID");
            //退款类型
            String refundType = (String) hm.get("refundType");
            // refundType defaults to "1" when blank, and the request setup below also sends 1 when
            // Util.parseInt yields 0; for example "2" is sent as 2.
            if (StringUtils.isBlank(refundType)) {
                refundType = "1";
            }

            //加载配置文件
            CFCAPayUtil.initConfig(systemConfigPath, paymentConfigPath);

            //退款订单号
            String serialNumber = GUID.getTxNo();

            Tx1133Request tx1133Request = new Tx1133Request();
            //商户号
            tx1133Request.setInstitutionID(institutionID);
            //退款订单号
            tx1133Request.setSerialNumber(serialNumber);
            //支付单号，这里是银行对应的订单编号
            tx1133Request.setPaymentNo(rpr.getBankSN());
            //退款总额，以分为单位
            tx1133Request.setAmount(refundMoney);
            //退款备注
            tx1133Request.setRemark(remark);
            //退款类型
            tx1133Request.setRefundType(Util.parseInt(refundType) == 0 ? 1 : Util.parseInt(refundType));

            // As with the payment request, process() must run before the signed message and
            // signature are read.
            tx1133Request.process();

            bufferLogs.append("【^-^】签名的报文为:" + tx1133Request.getRequestPlainText() + "\n");

            TxMessenger txMessenger = new TxMessenger();
            // respMsg[0] is the Base64 response message and respMsg[1] its signature; the decoded
            // text is used only for the log, while the response object is built from both.
            String[] respMsg = txMessenger.send(tx1133Request.getRequestMessage(), tx1133Request.getRequestSignature());

            String plainText = new String(Base64.decode(respMsg[0]), "UTF-8");
            bufferLogs.append("【^-^】响应的报文为:" + plainText + "\n");

            Tx1133Response tx1133Response = new Tx1133Response(respMsg[0], respMsg[1]);

            // Only gateway code "2000" counts as success; any other code marks the record state
            // "3".
            if (StringUtils.equals("2000", tx1133Response.getCode())) {
                //退款订单号
                jRefundRec.put("serialNo", serialNumber);
                //退款状态
                jRefundRec.put("state", "1");
                //退款金额,以分为单位
                jRefundRec.put("money", refundMoney);
                //实际退款金额,以分为单位
                jRefundRec.put("factRefundPrice", refundMoney);
                // A failed yuan conversion is caught here, so fMoney can be missing without
                // undoing the successful refund.
                try {
                    //实际退款金额，以元为单位
                    jRefundRec.put("fMoney", PriceUtil.getMoneyValue(refundMoney));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                bufferLogs.append("【^-^】退款成功！" + "\n");
            } else {
                //退款失败
                jRefundRec.put("state", "3");

                bufferLogs.append("【^-^】退款失败！响应码为:" + tx1133Response.getCode() + ",响应信息为:" + tx1133Response.getMessage() + "\n");
            }
            // The request time is recorded for both outcomes before the document is saved.
            jRefundRec.put("refundOrderTime", System.currentTimeMillis());
            // An empty refund info array receives the record so the saved document contains it.
            if (jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo", jRefundInfo);
            //设置退款单状态
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            //更新退款单
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            //开始启动查询任务
            JSONObject jParam = new JSONObject();
             //支付接口ID
            jParam.put("payInterfaceId", rpr.getPayInterfaceId());
            //退款记录ID
            jParam.put("refundRecId", refundRecId);
            //退款单ID
            jParam.put("refundDocId", refundDocId);
            //支付单Id
            jParam.put("payRecId", rpr.getOuterId());
            //配置文件位置
            jParam.put("systemConfigPath", systemConfigPath);
             //支付配置文件位置
            jParam.put("paymentConfigPath", paymentConfigPath);
             //商户ID
            jParam.put("institutionID", institutionID);
             //退款订单号
            jParam.put("serialNumber", serialNumber);

            //放入查询队列中
            CFCAPayRefundQueryTask.addTaskQueue(jParam.toString());

            // The return value follows the state set above, so a non-"2000" code reports failure
            // with the gateway's code and message.
            if (!StringUtils.equals("1", jRefundRec.optString("state"))) {
                return QueryHelper.getReturnInfo(false, "退款失败,响应码为:" + tx1133Response.getCode() + ",响应信息为:" + tx1133Response.getMessage());
            }
            return QueryHelper.getReturnInfo(true, "退款成功");
        } catch (Exception e) {
            String error = "【^-^】请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging errors are caught so they cannot replace the value already chosen by the try
            // or catch block.
            try {
                bufferLogs.append("【^-^】系统处理数据结束" + "\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec, "refund", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 启动查询任务
     *
     * @param jRealPayRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject query(JSONObject jRealPayRec) throws Exception {
        // Parameters come from the record plus the current fields, so the fields must already hold
        // this payment's config; outerId fills both payRecId and paymentNo.
        JSONObject jParam = new JSONObject();
        //支付接口ID
        jParam.put("payInterfaceId", jRealPayRec.optString("payInterfaceId"));
        //支付单Id
        jParam.put("payRecId", jRealPayRec.optString("outerId"));
        //配置文件位置
        jParam.put("systemConfigPath", systemConfigPath);
        //支付配置文件位置
        jParam.put("paymentConfigPath", paymentConfigPath);
        //商户ID
        jParam.put("institutionID", institutionID);
        //支付ID
        jParam.put("paymentNo", jRealPayRec.optString("outerId"));

        //放入查询队列中
        CFCAPayQueryTask.addTaskQueue(jParam.toString());
        // Success only means the task was queued; the payment's actual status is checked by the
        // task.
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }
}
