/*
 * Builds the payment and refund flow for a bank credit-card shortcut pay channel. getPayHTML loads
 * the merchant's configured parameters into this object's fields through getPaymentParam,
 * DES-encrypts them together with the pay record, and returns an auto-postable HTML form, or an
 * error message instead of HTML. getFromBank marks the matching RealPayRecord as paid after a bank
 * notice. refund checks the pay record, the refund window and the refund document, calls
 * CreditCardService.toRefund, and writes the result back into the refund document. Pay and refund
 * attempts are logged through PaymentLogUtil in finally blocks, so early returns are logged too.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DESEncryptUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommShortcutUtil.CreditCardService;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 交通银行信用卡快捷支付
 */
public class BankcommShortcutPay extends AbstractPayInterface {

    public static final String bankcommCreditCard = "bankcommCreditCardPrefix";
    public static final String creditCardSerialNO = "creditCardSerialNOPrefix";

    /**
     * Key given to DESEncryptUtil.encSign, with a fresh IV on each call, for both encrypted form
     * fields.
     */
    private String desKey = "YOUR_DES_KEY";
    /**
     * These fields are filled by getPaymentParam and read by getPayHTML, so their values come from
     * the most recent getPaymentParam call on this instance.
     */
    private String bankIp = "";
    private String bankPort = "";
    private String merID = "";
    private String merName = "";
    private String operatorNo = "";
    private String operatorPwd = "";
    private String postUrl = "";
    private String macKey = "";
    private String terminalNum = "";

    /**
     * 获取第三方支付需要提交的数据
     *
     * @param jRealPayRec
     * @return html
     * @throws Exception
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer("【^-^】交通银行快捷支付开始:\n");

        // The caller receives either a form or a plain error message as the same String type, so
        // it must tell them apart by content.
        try {
            String paymentId = jRealPayRec.optString("paymentId");
            //判断参数是否配置完整
            msg = getPaymentParam(paymentId);
            if (StringUtils.isNotBlank(msg)) {
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }
            //组装第三方需要的数据
            JSONObject jParam = new JSONObject();
            jParam.put("bankIp", bankIp);
            jParam.put("bankPort", bankPort);
            jParam.put("merID", merID);
            jParam.put("merName", merName);
            jParam.put("operatorNo", operatorNo);
            jParam.put("operatorPwd", operatorPwd);
            jParam.put("macKey", macKey);
            jParam.put("terminalNum", terminalNum);

            // One random 8-character IV is used for both encryptions and sent in its own hidden
            // field, so the receiving page can decrypt dataMsg and payRecMsg with desKey.
            String iv = RandomStringUtils.randomAlphanumeric(8);
            //加密请求数据
            String dataMsg = DESEncryptUtil.encSign(desKey, iv, jParam.toString());
            String payRecMsg = DESEncryptUtil.encSign(desKey, iv, jRealPayRec.toString());
            //构建form表单
            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + postUrl + "\">");
            //加密的数据
            html.append("<input type = \"hidden\" name = \"dataMsg\" value = \"" + dataMsg + "\">");
            html.append("<input type = \"hidden\" name = \"payRecMsg\" value = \"" + payRecMsg + "\">");
            html.append("<input type = \"hidden\" name = \"iv\" value = \"" + iv + "\">");
            html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
            html.append("</form>");
            bufferLogs.append("【^-^】提交的表单数据为：" + html.toString() + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
            bufferLogs.append("【^-^】" + msg + "\n");
            return msg;
        } finally {
            // Runs on success, on a missing parameter and on an exception, so every attempt leaves
            // a log on the pay record.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }

        return html.toString();
    }

    /**
     * 获取支付参数，缺少参数时返回错误信息，否则返回空串
     *
     * @param paymentId
     */
    private String getPaymentParam(String paymentId) throws Exception {
        // Checks the keys in a fixed order and returns the message for the first one missing.
        // Fields assigned before that point keep their new values.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        // An empty map fails here before any field is changed.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        if (hm.containsKey("postUrl")) {
            postUrl = (String)hm.get("postUrl");
        } else {
            return "参数postUrl没有配置，请与管理员联系！";
        }
        if (hm.containsKey("bankIp")) {
            bankIp = (String)hm.get("bankIp");
        } else {
            return "参数bankIp没有配置，请与管理员联系！";
        }
        if (hm.containsKey("bankPort")) {
            bankPort = (String)hm.get("bankPort");
        } else {
            return "参数bankPort没有配置，请与管理员联系！";
        }
        if (hm.containsKey("merID")) {
            merID = (String)hm.get("merID");
        } else {
            return "参数merID没有配置，请与管理员联系！";
        }
        if (hm.containsKey("merName")) {
            merName = (String)hm.get("merName");
        } else {
            return "参数merName没有配置，请与管理员联系！";
        }
        if (hm.containsKey("operatorNo")) {
            operatorNo = (String)hm.get("operatorNo");
        } else {
            return "参数operatorNo没有配置，请与管理员联系！";
        }
        if (hm.containsKey("operatorPwd")) {
            operatorPwd = (String)hm.get("operatorPwd");
        } else {
            return "参数operatorPwd没有配置，请与管理员联系！";
        }
        if (hm.containsKey("macKey")) {
            macKey = (String)hm.get("macKey");
        } else {
            return "参数macKey没有配置，请与管理员联系！";
        }
        // terminalNum is the only optional key. When it is absent, the field keeps its earlier
        // value, which is "" on a new instance, and no error is returned.
        if (hm.containsKey("terminalNum")) {
            terminalNum = (String)hm.get("terminalNum");
        }

        // The empty string signals success to getPayHTML.
        return "";
    }


    /**
     * 处理银行通知，更新支付记录为已支付
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String tranSerialNo, String payAmt) throws
            Exception {
        // Returns "" on success, or a user-facing message. Exceptions are caught, so none reach
        // the caller.
        String errorMsg = "";

        try {
            // The notice carries the outer pay record id, which is mapped to the module's internal
            // record id before the lookup.
            String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(jRealPayRec.optString("outerId"));
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
            if (rpr != null) {
                rpr.setBankSN(tranSerialNo);
                // new BigDecimal throws on a non-numeric or null payAmt. The catch below then
                // turns this into the generic failure message.
                rpr.setPaidMoneyAmount(new BigDecimal(payAmt));
                rpr.setPayState("paid");
                rpr.setPaidTime(System.currentTimeMillis());

                // All four changes are saved in one update, keyed by the record's own id.
                IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
            } else {
                errorMsg = "支付记录不存在，请与管理员联系！";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
        }
        return errorMsg;
    }

    /**
     * 退款接口
     *
     * @param jRefundRec
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer();
        JSONObject jResult = new JSONObject();
        try {
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】交行快捷支付退款开始,支付Id为" + realPayRecId + "\n");
            // Each early return below gives a success=false result from QueryHelper and skips the
            // bank call.
            if (StringUtils.isBlank(realPayRecId)) {
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false, "退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            //支付记录Id(模块里)
            String realPayRecInnerId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if (StringUtils.isBlank(realPayRecInnerId)) {
                bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false, "找不到 realPayRecId:" + realPayRecId + "对应的支付记录，请与管理员联系！");
            }

            //验证支付记录是否存在，以及是否已到支付次日上午9点
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在\n");
                return QueryHelper.getReturnInfo(false, "找不到支付记录ID是:" + realPayRecInnerId + "对应的支付记录，请与管理员联系！");
            }
            // Uses the record's creation time. A value of 0 or less skips the refund-window check
            // entirely.
            long payTime = rpr.getCreateTime();
            if (payTime > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(payTime);
                // Truncating to the hour and adding (33 - hour) hours reaches 09:00 on the next
                // day in the default time zone. Example: created 14:35 gives 14:00 + 19h, which is
                // 09:00 the next day. Created 00:10 gives 00:00 + 33h, also 09:00 the next day.
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                //次日上午9点（24 + 9 = 33）
                long exTime = cal.getTimeInMillis() + (33 - hour) * 3600L * 1000L;
                if (System.currentTimeMillis() < exTime) {
                    bufferLogs.append("【^-^】退款需要在次日的上午9点后\n");
                    return QueryHelper.getReturnInfo(false, "退款需要在次日的上午9点后");
                }
            }

            // optLong returns 0 for a missing or non-numeric money field, so such input is
            // rejected by the check below.
            long refundMoney = jRefundRec.optLong("money");
            if (refundMoney <= 0) {
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false, "退款金额不能小于或等于零！");
            }
            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
            bufferLogs.append("【^-^】退款记录refundRecId为" + refundRecId + "\n");
            bufferLogs.append("【^-^】退款单refundDocId为" + refundDocId + "\n");

            //获取退款单信息，且取退款单中的退款记录
            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false, "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
            }
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // Replaces the incoming record with the copy stored in the refund document, so the
            // state check and the later updates use the stored data.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false, "退款记录不存在，id为" + refundRecId);
            } else {
                String state = jRefundRec.optString("state");
                // State "1" marks a finished refund. Returning success here makes a repeated
                // request harmless and avoids a second bank refund.
                if (StringUtils.equals("1", state)) {
                    bufferLogs.append("【^-^】已退款成功过\n");
                    return QueryHelper.getReturnInfo(true, "已退款成功，不需要再次发起退款请求");
                }
            }

            //获取退款接口需要的信息
            JSONObject jBuyerInfo = RefundUtil.getBuyerInfo(jRefundDoc);
            String userId = jBuyerInfo.optString("userId");

            String paymentId = rpr.getPaymentId();
            // Parameters are read from the map for the record's paymentId, not from the instance
            // fields used by getPayHTML. A missing key yields null in jParam, and terminalNum is
            // not sent.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            //发起退款请求并处理退款请求结果
            JSONObject jParam = new JSONObject();
            jParam.put("userId", userId);
            jParam.put("bankIp", hm.get("bankIp"));
            jParam.put("bankPort", hm.get("bankPort"));
            jParam.put("merID", hm.get("merID"));
            jParam.put("merName", hm.get("merName"));
            jParam.put("operatorNo", hm.get("operatorNo"));
            jParam.put("operatorPwd", hm.get("operatorPwd"));
            jParam.put("macKey", hm.get("macKey"));
            jParam.put("outerId", rpr.getOuterId());
            jParam.put("payInterfaceId", rpr.getPayInterfaceId());
            jParam.put("refundAmount", refundMoney);
            jParam.put("refundRecId", refundRecId);

            JSONObject jRetResult = CreditCardService.toRefund(jParam, bufferLogs);
            String refundStatus = jRetResult.optString("state");
            // Only state "ok" counts as success. On any other state the refund document is left
            // unchanged and the bank's msg is passed back.
            if (!StringUtils.equals("ok", refundStatus)) {
                return QueryHelper.getReturnInfo(false, "已退款失败:" + jRetResult.optString("msg"));
            }
            //修改退款记录
            jRefundRec.put("serialNo", jRetResult.optString("tradeNo"));
            // The record becomes state "1", which is what the check above uses to short-circuit
            // later calls.
            jRefundRec.put("state", "1");
            jRefundRec.put("money", String.valueOf(refundMoney));
            jRefundRec.put("factRefundPrice", String.valueOf(refundMoney));
            // A failure formatting fMoney is only printed, and the refund is still recorded.
            try {
                jRefundRec.put("fMoney", PriceUtil.getMoneyValue(refundMoney));
            } catch (Exception e) {
                e.printStackTrace();
            }
            jRefundRec.put("refundOrderTime", System.currentTimeMillis());

            // The record is appended only when refundInfo is empty. Otherwise the array is saved
            // back as it is, with no append.
            if (jRefundInfo.length() == 0) {
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo", jRefundInfo);

            //修改状态
            RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            jResult.put("success", true);
            jResult.put("msg", "退款成功");
        } catch (Exception e) {
            String error = "【^-^】请求退款异常,原因为：" + e.getMessage();
            bufferLogs.append(error + "\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, error);
        } finally {
            // Logging errors are caught here so they cannot replace the result already being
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

}
