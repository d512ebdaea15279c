/*
 * Connects payments to the umspay gateway through its Java API. It creates a signed order and
 * turns the reply into an HTML form that posts to submitUrl. It also handles the gateway's return
 * and notification requests and queues orders for status polling. Each public entry point first
 * calls init with the record's paymentId, which loads the merchant's gateway settings into
 * instance fields that later steps read, so init must succeed first. getPayHTML creates the order,
 * checks the reply through verifyAuthToken, builds the form and calls query to register the trade
 * with the polling task. getFromBank marks the pay record paid when a matching notice arrives.
 */
package net.taltevan.isone.modules.payment.applyimpl.mobilePay;

import com.chinaums.pay.api.PayException;
import com.chinaums.pay.api.entities.NoticeEntity;
import com.chinaums.pay.api.entities.OrderEntity;
import com.chinaums.pay.api.impl.DefaultSecurityService;
import com.chinaums.pay.api.impl.UMSPayServiceImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.ChinaUmsPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.json.JSONObject;

/**
 * 银联新全民付(umspay)支付接口
 */
public class ChinaUmsRealPay extends AbstractPayInterface {

    /**
     * Per-order values copied from the pay record in getPayHTML; they stay on the instance after
     * the call returns.
     */
    private String merOrderId;
    private String tramsAmt;
    private String orderDesc;
    private String userId;
    private String merchantUrl; // 支付成功后跳转的链接
    /**
     * Gateway settings filled by init; every init call overwrites them, so they hold the values of
     * the last paymentId loaded.
     */
    private String submitUrl;
    private String createOrderUrl;
    private String queryOrderUrl;

    /**
     * The four key parts below are hex strings given to DefaultSecurityService: the private pair
     * signs outgoing data and the public pair verifies the gateway's signatures.
     */
    private String merId;
    private String merTermId;
    private String notifyUrl;
    private String effectiveTime;
    private String privateKeyMod;   // 签名私钥模
    private String privateKeyExp;   // 签名私钥指数
    private String publicKeyMod;    // 验签公钥模
    private String publicKeyExp;    // 验签公钥指数
    private final String transCode = "201201";  // 交易代码
    private final String transType = "NoticePay";// 交易类型
    private String merSign;
    private String orderTime;
    private String orderDate;
    private String reserve;         // 保留字段


    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {
        // Collects the log text written in finally, whether the call succeeds, stops after init or
        // throws.
        StringBuffer bufferLogs = new StringBuffer(" 银联新全民付(umspay)接口开始:\n");
        StringBuffer html = new StringBuffer();
        try {
            String paymentId = jRealPayRec.optString("paymentId");

            // init returns "" on success; any message, always longer than one character, means a
            // setting is missing and is returned to the caller instead of form HTML.
            String msg = init(paymentId);
            if (msg.length() > 1) {
                bufferLogs.append(msg);
                return msg;
            }

            merOrderId = jRealPayRec.optString("outerId");
            tramsAmt = jRealPayRec.optString("needPayMoneyAmount");
            orderDesc = jRealPayRec.optString("orderIds");
            userId = jRealPayRec.optString("userId");

            // createTime is a millisecond timestamp string; a missing or non-numeric value throws
            // NumberFormatException here, which the catch turns into a 支付失败 message.
            long sd = Long.parseLong(jRealPayRec.optString("createTime"));
            Date dat = new Date(sd);// 将毫秒值转换为日期
            // The 14-character result is split below: the first 8 characters are the order date
            // and the last 6 the 24-hour time, so 14:30:05 becomes "143005".
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            String curreTime = format.format(dat); // 转换完成

            // A fresh security service and client are built per call from the fields init has just
            // set.
            DefaultSecurityService ss = new DefaultSecurityService();
            ss.setSignKeyExpHex(privateKeyExp);
            ss.setSignKeyModHex(privateKeyMod);
            ss.setVerifyKeyExpHex(publicKeyExp);
            ss.setVerifyKeyModHex(publicKeyMod);
            UMSPayServiceImpl service = new UMSPayServiceImpl();
            service.setSecurityService(ss);
            service.setOrderServiceURL(createOrderUrl);
            OrderEntity order = new OrderEntity();

            order.setMerId(merId); // 商户号
            order.setMerTermId(merTermId);// 终端号
            order.setMerOrderId(merOrderId); // 商户订单号
            order.setOrderDate(curreTime.substring(0, 8)); // 订单日期，取订单创建时间
            order.setOrderTime(curreTime.substring(8)); // 订单时间，取订单创建时间
            order.setTransAmt(tramsAmt);
            order.setOrderDesc(orderDesc);
            order.setNotifyUrl(notifyUrl);
            order.setTransType(this.transType); //交易类型
            order.setEffectiveTime(effectiveTime);
            // The merchant signature is computed after every other order field is set, since
            // buildSignString reads them; a field set afterwards would not be covered by the
            // signature.
            order.setReserve(null);
            order.setMerSign(ss.sign(order.buildSignString()));
            OrderEntity respOrder = new OrderEntity();
            // The gateway reply replaces the empty entity created on the line above; it carries
            // the chrCode and transId needed for the form.
            respOrder = service.createOrder(order);
            //返回结果拼串
            String origData = "" + respOrder.getMerOrderId() +
                    respOrder.getChrCode() + respOrder.getTransId() +
                    respOrder.getReserve() + respOrder.getRespCode() + respOrder.getRespMsg();
            //签名验证
            boolean result = verifyAuthToken(paymentId, origData, respOrder.getSignature());
            // 验证接口返回的签名
            if (!result) {
                // The reply is verified over merOrderId, chrCode, transId, reserve, respCode and
                // respMsg, concatenated in that order; a null field enters as the text "null". On
                // mismatch, this exception is caught below and reported as a 支付失败 message.
                PayException e = new PayException("10086", "签名验证失败");
                throw e;
            } else {
                // The form posts chrCode, tranId, a merchant signature over transId followed by
                // chrCode, the user id with underscores removed and the return URL.
                html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" " +
                        "action=\"" + submitUrl + "\">");
                html.append("<input id=\"chrCode\" type=\"hidden\" name=\"chrCode\" value=\"" + respOrder.getChrCode() + "\"/>");
                html.append("<input id=\"tranId\" type=\"hidden\" name=\"tranId\" value=\"" + respOrder.getTransId() + "\"/>");
                html.append("<input id=\"merSign\" type=\"hidden\" name=\"merSign\" value=\"" + ss.sign(respOrder.getTransId() + respOrder.getChrCode()) + "\"/>");
                html.append("<input id=\"mchantUserCode\" type=\"hidden\" name=\"mchantUserCode\" value=\"" + userId.replace("_", "") + "\" />");
                html.append("<input id=\"url\" type=\"hidden\" name=\"url\" value=\"" + merchantUrl + "\" />");
                html.append("</form>");
                // transId is stored on the record so query can put it in the polling job; query's
                // result is not checked, so a queueing failure does not stop the form being
                // returned.
                jRealPayRec.put("transId", respOrder.getTransId());            // 交易流水号
                // 根据交易流水号加入交易查询任务
                query(jRealPayRec);
            }
        } catch (Exception e) {
            // Any failure, including the signature exception, becomes a returned message starting
            // with 支付失败, so callers can tell it from form HTML only by its content.
            e.printStackTrace();
            bufferLogs.append(e.getMessage() + "\n");
            return "支付失败：" + e.getMessage();
        } finally {
            // Runs on every exit path, so each call writes one log entry, including the early
            // return after init.
            IsoneModulesEngine.logService.log(null, "u_sys"
                    , "LogAction_payments_requestLog", bufferLogs.toString());
        }

        // Reached only after the reply's signature verified and the form was built.
        return html.toString();
    }

    /**
     * 初始化银联的支付接口参数
     */
    private String init(String paymentId) throws Exception {
        // Returns "" when all required keys exist. Otherwise it returns the message for the first
        // missing key, checked in the fixed order below, and stops there, so the fields after that
        // key keep their earlier values.
        StringBuffer bufferLogs = new StringBuffer();
        try {
            // 根据paymentId获取银联支付参数
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty parameter map means nothing is configured for this paymentId.
            if (hm.size() <= 0) {
                bufferLogs.append("支付接口参数没有配置，请与管理员联系!\n");
                return bufferLogs.toString();
            } else {
                if (!hm.containsKey("createOrderUrl")) {
                    bufferLogs.append("参数createOrderUrl没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.createOrderUrl = (String) hm.get("createOrderUrl");
                }

                if (!hm.containsKey("submitUrl")) {
                    bufferLogs.append("参数submitUrl没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.submitUrl = (String) hm.get("submitUrl");
                }

                if (!hm.containsKey("merId")) {
                    bufferLogs.append("参数merId没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else this.merId = (String) hm.get("merId");

                if (!hm.containsKey("merTermId")) {
                    bufferLogs.append("参数merTermId没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else this.merTermId = (String) hm.get("merTermId");

                if (!hm.containsKey("notifyUrl")) {
                    bufferLogs.append("参数notifyUrl没有配置，请与管理员联系!\n");
                    return bufferLogs.toString();
                } else {
                    String notifyUrlValue = (String) hm.get("notifyUrl");
                    // notifyUrl and merchantUrl are passed through PaymentUtil.getHttpUrl with
                    // "/payment"; the other values are stored as given.
                    notifyUrl = PaymentUtil.getHttpUrl(notifyUrlValue, "/payment");
                }

                if (!hm.containsKey("effectiveTime")) {
                    bufferLogs.append("参数effectiveTime没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.effectiveTime = (String) hm.get("effectiveTime");
                }

                if (!hm.containsKey("merchantUrl")) {
                    bufferLogs.append("参数merchantUrl没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    String merchantUrlValue = (String) hm.get("merchantUrl");
                    merchantUrl = PaymentUtil.getHttpUrl(merchantUrlValue, "/payment");
                }

                if (!hm.containsKey("privateKeyMod")) {
                    bufferLogs.append("参数privateKeyMod没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.privateKeyMod = (String) hm.get("privateKeyMod");
                }

                if (!hm.containsKey("privateKeyExp")) {
                    bufferLogs.append("参数privateKeyExp没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.privateKeyExp = (String) hm.get("privateKeyExp");
                }

                if (!hm.containsKey("publicKeyMod")) {
                    bufferLogs.append("参数publicKeyMod没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.publicKeyMod = (String) hm.get("publicKeyMod");
                }

                if (!hm.containsKey("publicKeyExp")) {
                    bufferLogs.append("参数publicKeyExp没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.publicKeyExp = (String) hm.get("publicKeyExp");
                }

                if (!hm.containsKey("queryOrderUrl")) {
                    bufferLogs.append("参数queryOrderUrl没有配置，请与管理员联系！\n");
                    return bufferLogs.toString();
                } else {
                    this.queryOrderUrl = (String) hm.get("queryOrderUrl");
                }

            }

        } catch (Exception e) {
            // The exception's message becomes the result; a null message becomes the text "null",
            // which is still longer than one character, so callers still treat it as failure.
            bufferLogs.append(e.getMessage());
            e.printStackTrace();
            return bufferLogs.toString();
        } finally {
            // The log is written on success too, with empty text.
            IsoneModulesEngine.logService.log(null, "u_sys"
                    , "LogAction_payments_requestLog", bufferLogs.toString());
        }
        // An empty string signals success; callers test length() > 1.
        return "";
    }


    /**
     * 获取通知消息。
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        // A Signature parameter marks a signed notification from the gateway. Without it, the
        // request is treated as the browser return and judged only by respDesc.
        if (null != request.getParameter("Signature")) {
            String errorMsg = "";
            try {
                String paymentId = jRealPayRec.optString("paymentId");
                // On missing settings, the init message is returned and the pay record is left
                // untouched.
                String msg = init(paymentId);
                if (msg.length() > 1) {
                    return msg;
                }

                DefaultSecurityService ss = new DefaultSecurityService();
                ss.setSignKeyExpHex(privateKeyExp);
                ss.setSignKeyModHex(privateKeyMod);
                ss.setVerifyKeyExpHex(publicKeyExp);
                ss.setVerifyKeyModHex(publicKeyMod);
                UMSPayServiceImpl service = new UMSPayServiceImpl();
                service.setSecurityService(ss);
                // 解析银联返回的数据
                NoticeEntity noticeEntity = service.parseNoticeEntity(request);

                String orderTime = noticeEntity.getOrderTime();             // 订单时间
                String orderDate = noticeEntity.getOrderDate();             // 订单日期
                String merOrderId = noticeEntity.getMerOrderId();           // 商户订单号
                String transType = noticeEntity.getTransType();             // 交易类型
                String transAmt = noticeEntity.getTransAmt();               // 交易金额
                String merId = noticeEntity.getMerId();                     // 商户号
                String merTermId = noticeEntity.getMerTermId();             // 终端号
                String transId = noticeEntity.getTransId();                 // 交易流水号
                String transState = noticeEntity.getTransState();           // 交易状态
                String refId = noticeEntity.getRefId();                     // 系统参考号
                String account = noticeEntity.getAccount();                 // 账号
                String transDesc = noticeEntity.getTransDesc();             // 交易应答码描述信息
                String liqDate = noticeEntity.getLiqDate();                 // 清算日期
                String reserve = noticeEntity.getReserve();                 // 保留字段
                String AuthUserNo = noticeEntity.getSignature();            // Signature

                // 通知中的商户号、订单号和金额须与本支付单一致
                if (!this.merId.equals(merId)
                        || !jRealPayRec.optString("outerId").equals(merOrderId)
                        || transAmt == null
                        || new BigDecimal(transAmt.trim()).compareTo(new BigDecimal(jRealPayRec.optString("needPayMoneyAmount").trim())) != 0) {
                    // Merchant id, merchant order id and amount must all match the record. Amounts
                    // are compared with BigDecimal.compareTo, which ignores scale, so "10.5" and
                    // "10.50" match. A non-numeric amount throws and ends in the catch.
                    errorMsg = "返回数据与支付单不一致！订单号为：" + jRealPayRec.optString("orderAliasCodes") + ",支付单Id为:" + jRealPayRec.optString("id");
                    return errorMsg;
                }

                // 交易状态为 1 时视为已支付
                if (transState.equals("1")) {
                    // Only trade state "1" updates the record; a missing state throws and ends in
                    // the catch.
                    String id = jRealPayRec.optString("id");            // 支付单id
                    String tranSerialNo = transId;                      // 交易流水
                    // The gateway's transaction id is put on the JSON record before the bean is
                    // built, so it is carried into the update.
                    jRealPayRec.put("bankSN", tranSerialNo);            // 交易流水号
                    long LAmount = PriceUtil.multiply100(transAmt);   // 这里的money,单位是 元,需转换为  分
                    BigDecimal amountBigDec = new BigDecimal(LAmount);  // 交易金额
                    jRealPayRec.put("paidMoneyAmount", amountBigDec);
                    // The record, now with bankSN and paidMoneyAmount in fen, is converted to a
                    // RealPayRecord through its UTF-8 JSON bytes; payState and paidTime are set on
                    // it before the update by record id.
                    RealPayRecord rpr = (RealPayRecord) Util.bytesToBean(jRealPayRec.toString().getBytes("utf-8"), RealPayRecord.class);
                    rpr.setPayState("paid");
                    rpr.setPaidTime(System.currentTimeMillis());
                    // 更新realPayRecord表
                    IsoneModulesEngine.realPayRecordService.updateRealPayRecord(id, rpr);
                } else {
                    // Any other state returns a message naming the order codes and record id,
                    // without changing the record.
                    errorMsg = "返回状态(" + transState + ")检验不通过！订单号为：" + jRealPayRec.optString("orderAliasCodes") + ",支付单Id为:" + jRealPayRec.optString("id");
                }
            } catch (Exception e) {
                // Any exception becomes a message starting with 数据通知失败, so a notice that cannot be
                // parsed or compared never updates the record.
                errorMsg = "数据通知失败！\n";
                errorMsg = errorMsg + e.getMessage();
                return errorMsg;
            }
            // An empty string means the notice was accepted and the record updated.
            return errorMsg;
        } else {
            // This exact text is the only value treated as success on the return path; no record
            // is changed here.
            if ("交易成功".equals(request.getParameter("respDesc"))) {
                return "";
            } else {
                return "支付失败";
            }
        }
    }

    // 将订单加入定时查询队列
    @Override
    public JSONObject query(JSONObject jRealPayRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer(" 银联新全民付(umspay)订单查询开始:\n");
        String msg = "";
        try {
            String paymentId = jRealPayRec.optString("paymentId");
            // The key and URL fields below come from init; when it fails, its message is returned
            // through getReturnInfo with the flag true.
            String initMsg = init(paymentId);
            if (initMsg.length() > 1) {
                msg = initMsg;
                return QueryHelper.getReturnInfo(true, msg);
            }

            // The job carries everything the polling task needs: the four key parts, the order
            // identifiers, the merchant ids and queryOrderUrl, serialised as one JSON string.
            JSONObject jParam = new JSONObject();
            jParam.put("publicKeyExp", this.publicKeyExp);
            jParam.put("publicKeyMod", this.publicKeyMod);
            jParam.put("privateKeyMod", this.privateKeyMod);
            jParam.put("privateKeyExp", this.privateKeyExp);

            long sd = Long.parseLong(jRealPayRec.optString("createTime"));
            Date dat = new Date(sd);// 将毫秒值转换为日期
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmss", Locale.CHINA);
            // Only the first 8 characters, the yyyyMMdd date, go into the job.
            String orderDate = format.format(dat).substring(0, 8); // 转换完成

            jParam.put("orderDate", orderDate);
            jParam.put("merOrderId", jRealPayRec.optString("outerId"));
            // transId is present only after getPayHTML has stored it on the record; otherwise
            // optString gives "".
            jParam.put("transId", jRealPayRec.optString("transId"));
            jParam.put("merId", this.merId);
            jParam.put("merTermId", this.merTermId);
            jParam.put("queryOrderUrl", this.queryOrderUrl);
            // 加入查询队列
            ChinaUmsPayQueryTask.addTaskQuery(jParam.toString());
        } catch (Exception e) {
            // An exception returns the flag false with its message.
            bufferLogs.append(e.getMessage());
            msg = e.getMessage();
            return QueryHelper.getReturnInfo(false, msg);

        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * 签名验证接口
     *
     * @param checkValue 待验证的签名
     * @param plainData  待验证的原文
     * @return 验证签名结果：true为验证通过，false为验证失败
     */
    @Override
    public boolean verifyAuthToken(String paymentId, String plainData, String checkValue) throws Exception {
        // init runs again here, so the keys match paymentId even when this method is called on its
        // own.
        StringBuffer bufferLogs = new StringBuffer(" 银联新全民付(umspay)接口开始:\n");
        DefaultSecurityService ss = new DefaultSecurityService();
        try {
            // Missing settings or an exception during key setup yield false; the log entry is
            // written in finally before verify runs.
            String msg = init(paymentId);
            if (msg.length() > 1) {
                bufferLogs.append(msg);
                return false;
            } else {
                //加签密
                ss.setSignKeyExpHex(privateKeyExp);//签名指数
                ss.setSignKeyModHex(privateKeyMod);//签名模
                //验签密
                ss.setVerifyKeyExpHex(publicKeyExp); //公钥指数
                ss.setVerifyKeyModHex(publicKeyMod); //公钥模
            }
        } catch (Exception e) {
            bufferLogs.append("签名验证失败" + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            IsoneModulesEngine.logService.log(null, "u_sys"
                    , "LogAction_payments_requestLog", bufferLogs.toString());
        }
        // verify runs outside the try, so an exception from it reaches the caller instead of
        // becoming false.
        return ss.verify(plainData, checkValue);
    }


}
