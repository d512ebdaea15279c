/*
 * Builds the CFCA Tx1111 payment form for a standalone real payment record, and records the
 * gateway's Notice1118 callback on that record. getPayHTML reads the merchant's parameters by the
 * record's paymentId, runs the one-time log4j and PaymentEnvironment setup, and signs a request
 * keyed by the record's outerId. getFromBank loads the RealPayRecord by id and stores the notified
 * amount, bank serial, paid state and time. No order or order totals are touched here.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.io.File;
import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.json.JSONObject;

import payment.api.notice.Notice1118Request;
import payment.api.system.PaymentEnvironment;
import payment.api.tx.merchantorder.Tx1111Request;

/**
 * CFCA 支付接口
 * 处理真实支付记录，根据支付记录生成该笔支付的HTML
 */
public class CFCAPayRealPay extends AbstractPayInterface {

    /**
     * This setup flag is separate from the one in CFCAPay, so each class runs
     * PaymentEnvironment.initialize on its own first use.
     */
    private static int isInitialize = 0;
    String txCode = "1111"; //交易代码为1111
    String institutionID; //合作单位
    String paymentNo; //支付订单号
    long amount = 0; //本次交易金额
    long fee = 0; //手续费
    String payerID = ""; // 付款方交易ID
    String payerName = ""; // 付款方交易名称
    String settlementFlag; //清算方式
    String usage = "网上订单支付"; // 本次交易的用途
    String remark = ""; //备注
    String notificationURL; //通知发送网址
    String bankID; //银行代码
    /**
     * The default is replaced on every request, because accountType is required and is parsed
     * before the request is built.
     */
    int accountType = 11; //付款方账户类型
    String paymentConfigPath = ""; //文件路径
    String systemConfigPath = ""; //文件路径

    /**
     * Returns the form HTML or a Chinese error message, both as plain strings. The record needs
     * paymentId, outerId and needPayMoneyAmount; optString and optLong give "" and 0 when these
     * are absent.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        String msg = "";
        StringBuffer html = new StringBuffer();
        try {
            String paymentId = jRealPayRec.optString("paymentId");
            //通过支付ID，获得参数
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId( paymentId );
            if (hm.size() <= 0) {
                msg = "支付接口参数没有配置，请与管理员联系";
                return msg;
            }

            //合作单位
            if (!hm.containsKey("institutionID")) {
                msg = "参数institutionID没有配置，请与管理员联系！";
                return msg;
            }
            institutionID = (String) hm.get("institutionID");

            //清算方式
            if (!hm.containsKey("settlementFlag")) {
                msg = "参数settlementFlag没有配置，请与管理员联系！";
                return msg;
            }
            settlementFlag = (String) hm.get("settlementFlag");

            //URL通知地址
            if (!hm.containsKey("notificationURL")) {
                msg = "参数notificationURL没有配置，请与管理员联系！";
                return msg;
            }
            // The configured callback address is combined with the "/payment" path by
            // PaymentUtil.getHttpUrl before it is sent to the gateway.
            notificationURL = PaymentUtil.getHttpUrl((String) hm.get("notificationURL"), "/payment");

            //银行ID
            if (hm.containsKey("bankID")) {
                bankID = (String) hm.get("bankID");
            }

            //accountType
            if (!hm.containsKey("accountType")) {
                msg = "参数accountType没有配置，请与管理员联系！";
                return msg;
            }
            String accountTypeStr = (String) hm.get("accountType");
            accountType = Util.parseInt(accountTypeStr);

            //paymentConfigPath
            if (!hm.containsKey("paymentConfigPath")) {
                msg = "参数paymentConfigPath没有配置，请与管理员联系！";
                return msg;
            }
            paymentConfigPath = (String) hm.get("paymentConfigPath");

            //systemConfigPath
            if (!hm.containsKey("systemConfigPath")) {
                msg = "参数systemConfigPath没有配置，请与管理员联系！";
                return msg;
            }
            systemConfigPath = (String) hm.get("systemConfigPath");

            //fee
            if (hm.containsKey("fee")) {
                String feeStr = (String) hm.get("fee");
                try {
                    // An unparsable fee leaves the previous value in place: 0 on a new instance.
                    fee = Long.parseLong(feeStr);
                } catch (Exception e) {
                    //格式错误时保留原手续费
                }
            }

            //usage
            if (hm.containsKey("usage")) {
                usage = (String) hm.get("usage");
            }

            //remark
            if (hm.containsKey("remark")) {
                remark = (String) hm.get("remark");
            }

            //从支付记录获取
            if (StringUtils.isBlank(bankID)) {
                bankID = jRealPayRec.optString("bankCode");
            }

            //进行初始化
            if (isInitialize == 0) {
                String log4jConfigFile = systemConfigPath + File.separatorChar + "log4j.xml";
                DOMConfigurator.configure(log4jConfigFile);
                PaymentEnvironment.initialize(paymentConfigPath);
                isInitialize = 1;
            }

            //支付订单号
            paymentNo = jRealPayRec.optString("outerId");

            //需要支付的金额。
            amount = jRealPayRec.optLong("needPayMoneyAmount");

            Tx1111Request tx1111Request = new Tx1111Request();
            tx1111Request.setInstitutionID(institutionID);
            tx1111Request.setPaymentNo(paymentNo);
            tx1111Request.setAmount(amount);
            tx1111Request.setFee(fee);
            tx1111Request.setPayerID(payerID);
            tx1111Request.setPayerName(payerName);
            tx1111Request.setSettlementFlag(settlementFlag);
            tx1111Request.setUsage(usage);
            tx1111Request.setRemark(remark);
            tx1111Request.setNotificationURL(notificationURL);
            tx1111Request.setBankID(bankID);
            tx1111Request.setAccountType(accountType);
            // process() produces the message and signature placed into the hidden form fields
            // below.
            tx1111Request.process();

            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + PaymentEnvironment.paymentURL + "\">");
            html.append("<input type = \"hidden\" name = \"message\" value = \"" + tx1111Request.getRequestMessage() + "\">");
            html.append("<input type = \"hidden\" name = \"signature\" value = \"" + tx1111Request.getRequestSignature() + "\">");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");

        } catch (Exception e) {
            // Any exception, including a failed signing, returns this single generic message after
            // printing the stack trace.
            msg = "支付接口参数有误，请与管理员联系";
            e.printStackTrace();
            return msg;
        }
        return html.toString();
    }

    /**
     * Returns an empty string on success. A missing notice attribute, a missing record and an
     * exception each produce a different message. strMs and signMs are not used.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";

        try {
            Notice1118Request noticeReq = (Notice1118Request) request.getAttribute("notice1118Request");
            if (noticeReq != null) {
                //处理支付完成后的数据通知信息

                String realPayRecId = jRealPayRec.getString("id");
                // A null result means no real payment record has this id, and the method returns a
                // message at once.
                RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);

                if( rpr != null ){
                    //交易流水号
                    String tranSerialNo = noticeReq.getBankNotificationTime();

                    //交易金额
                    long LAmount = noticeReq.getAmount();

                    rpr.setBankSN(tranSerialNo);
                    // The notified amount is stored as a BigDecimal with the same integer value
                    // and no scale applied; for example, 1250 stays 1250.
                    rpr.setPaidMoneyAmount( new BigDecimal(LAmount ));
                    // Each notice sets the state to "paid" and overwrites the serial, amount and
                    // paid time, whatever the record held before.
                    rpr.setPayState("paid");
                    rpr.setPaidTime(System.currentTimeMillis());
                    // The record is saved through the service under its own id, so the changes
                    // persist only through this call.
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
                }else{
                    errorMsg = "支付记录不存在，请与管理员联系！";
                    return errorMsg;
                }
            } else {
                errorMsg = "获取参数错误（notice1118Request），请与管理员联系！";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

}
