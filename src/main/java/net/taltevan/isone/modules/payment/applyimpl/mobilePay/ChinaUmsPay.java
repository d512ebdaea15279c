/*
 * Runs the UMS payment flow for one payment record. Every public method first calls init to load
 * this payment's gateway settings and RSA key parts into instance fields, and then uses those
 * fields. getPayHTML signs an order and sends it to the gateway's create-order service. It checks
 * the reply's signature and returns a hidden form that posts the granted codes to the submit URL.
 * getFromBank records a signed notice against the order's pay record and totals, query queues a
 * status check, and verifyAuthToken checks a gateway signature against the configured public key.
 */
package net.taltevan.isone.modules.payment.applyimpl.mobilePay;

import com.chinaums.pay.api.PayException;
import com.chinaums.pay.api.entities.NoticeEntity;
import com.chinaums.pay.api.entities.OrderEntity;
import com.chinaums.pay.api.impl.DefaultSecurityService;
import com.chinaums.pay.api.impl.UMSPayServiceImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.AbstractPayInterface;
import net.taltevan.isone.modules.payment.applyimpl.ChinaPayRealPay;
import net.taltevan.isone.modules.payment.tradequerytask.ChinaUmsPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.json.JSONObject;

/**
 * 银联新全民付
 *
 */
public class ChinaUmsPay extends AbstractPayInterface {

    private String merOrderId;         //商家流水号（取支付记录ID）
    /**
     * Transaction amount sent to the gateway, copied unchanged from the pay record's
     * needPayMoneyAmount string.
     */
    private String tramsAmt;
    private String orderDesc;          //订单描述信息
    /**
     * Pay record's userId; getPayHTML also holds it in a local of the same name and uses that
     * local for the form.
     */
    private String userId;
    private String merchantUrl;        //支付成功后跳转的地址
    private String submitUrl;          //请求UMS的地址
    private String createOrderUrl;     //创建订单的地址
    private String queryOrderUrl;      //查询订单的地址
    private String merId;              //商户号
    private String merTermId;          //终端号
    private String notifyUrl;          //通知url（UMS发起交易通知的回调地址）
    private String effectiveTime;      //订单在途时间
    private String privateKeyMod;      //私钥模
    private String privateKeyExp;      //私钥指数
    private String publicKeyMod;       //公钥模
    private String publicKeyExp;       //公钥指数
    private final String transCode = "201201"; //交易代码
    private final String transType = "NoticePay"; //交易类型(以通知方式付款，通知url必须上传)
    private String merSign;                         //商户签名
    private String orderTime;                       //商家订单生成时间
    private String orderDate;                       //商家订单生成日期
    private String reserve;

    /**
     * Loads the settings for paymentId into the fields and returns "" on success or a message
     * naming the first problem. Callers treat any result longer than one character as failure.
     * Keys are checked in a fixed order and the method returns at the first missing one. Fields
     * assigned before that point take the new values; the rest keep whatever this instance held
     * before.
     */
    private String init(String paymentId) throws Exception {
        StringBuffer bufferLogs = new StringBuffer();
        try {

            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            // An empty settings map fails before any key is checked, so nothing is assigned.
            if (hm.size() <= 0) {
                bufferLogs.append("支付接口参数没有配置，请与管理员联系!\n");
                return bufferLogs.toString();
            }
            if (!hm.containsKey("createOrderUrl")) {
                bufferLogs.append("参数createOrderUrl没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            createOrderUrl = (String) hm.get("createOrderUrl");
            if (!hm.containsKey("submitUrl")) {
                bufferLogs.append("参数submitUrl没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            submitUrl = (String) hm.get("submitUrl");
            if (!hm.containsKey("merId")) {
                bufferLogs.append("参数merId没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            merId = (String) hm.get("merId");
            if (!hm.containsKey("merTermId")) {
                bufferLogs.append("参数merTermId没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            merTermId = (String) hm.get("merTermId");
            if (!hm.containsKey("notifyUrl")) {
                bufferLogs.append("参数notifyUrl没有配置，请与管理员联系!\n");
                return bufferLogs.toString();
            }
            notifyUrl = (String) hm.get("notifyUrl");
            // The configured notify address is passed through PaymentUtil.getHttpUrl with
            // "/payment" before it is stored, and that result is what the gateway receives.
            notifyUrl = PaymentUtil.getHttpUrl(notifyUrl, "/payment");
            if (!hm.containsKey("effectiveTime")) {
                bufferLogs.append("参数effectiveTime没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            effectiveTime = (String) hm.get("effectiveTime");
            if (!hm.containsKey("merchantUrl")) {
                bufferLogs.append("参数merchantUrl没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            merchantUrl = (String) hm.get("merchantUrl");
            merchantUrl = PaymentUtil.getHttpUrl(merchantUrl, "/payment");
            if (!hm.containsKey("privateKeyMod")) {
                bufferLogs.append("参数privateKeyMod没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            privateKeyMod = (String) hm.get("privateKeyMod");
            if (!hm.containsKey("privateKeyExp")) {
                bufferLogs.append("参数privateKeyExp没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            privateKeyExp = (String) hm.get("privateKeyExp");
            if (!hm.containsKey("publicKeyMod")) {
                bufferLogs.append("参数publicKeyMod没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            publicKeyMod = (String) hm.get("publicKeyMod");
            if (!hm.containsKey("publicKeyExp")) {
                bufferLogs.append("参数publicKeyExp没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            publicKeyExp = (String) hm.get("publicKeyExp");
            if (!hm.containsKey("queryOrderUrl")) {
                bufferLogs.append("参数queryOrderUrl没有配置，请与管理员联系！\n");
                return bufferLogs.toString();
            }
            queryOrderUrl = (String) hm.get("queryOrderUrl");
        } catch (Exception e) {
            bufferLogs.append(e.getMessage());
            e.printStackTrace();
            return bufferLogs.toString();
        } finally {
            // Runs on every path, so even a successful load logs its empty buffer.
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return "";
    }

    /**
     * 返回银联新全民付的HTML
     *
     * @param payRec 支付记录
     * @throws Exception Exception
     */
    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        // Pay records that RealPayRecordUtil flags are handed to ChinaPayRealPay, and none of the
        // UMS steps below run for them.
        if (RealPayRecordUtil.isRealPayRec(payRec)){
            ChinaPayRealPay p = new ChinaPayRealPay();
            return p.getPayHTML(payRec);
        }
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer(" 银联新全民付(umspay)接口开始:\n");
        String msg = "";
        try {
            String paymentId = payRec.optString("paymentId");

            // Settings must be loaded before the signing keys and URLs below are read; an init
            // message is returned to the caller as the page text.
            msg = init(paymentId);
            if (msg.length() > 1) {
                bufferLogs.append(msg);
                return msg;
            }
            JSONObject ord = IsoneOrderEngine.orderService
                    .getOrder(payRec.optString("orderId"));
            OrderUtil.getBuyerInfo(ord);
            String userId = payRec.optString("userId");
            this.merOrderId = payRec.optString("payRecId");
            this.tramsAmt = payRec.optString("needPayMoneyAmount");
            this.orderDesc = payRec.optString("paymentName");
            this.userId = userId;
            Date dat = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            // 获取当前时间
            String curreTime = format.format(dat);
            // The private key parts sign outgoing data and the public key parts verify what the
            // gateway sends back, all given as hex strings.
            DefaultSecurityService ss = new DefaultSecurityService();
            ss.setSignKeyExpHex(privateKeyExp);
            ss.setSignKeyModHex(privateKeyMod);
            ss.setVerifyKeyExpHex(publicKeyExp);
            ss.setVerifyKeyModHex(publicKeyMod);
            UMSPayServiceImpl service = new UMSPayServiceImpl();
            service.setSecurityService(ss);
            service.setOrderServiceURL(createOrderUrl);

            OrderEntity order = new OrderEntity();
            order.setMerId(merId);
            order.setMerTermId(merTermId);
            order.setMerOrderId(merOrderId);
            // Order date is the first eight characters of aliasCode. An aliasCode shorter than
            // eight characters throws here, and the catch below returns the failure text.
            order.setOrderDate(payRec.optString("aliasCode").substring(0, 8)); //取订单日期
            // curreTime follows yyyyMMddHHmmss, so for its fourteen characters substring(8) keeps
            // the last six, the HHmmss part.
            order.setOrderTime(curreTime.substring(8));
            order.setTransAmt(tramsAmt);
            order.setOrderDesc(orderDesc);
            order.setNotifyUrl(notifyUrl);
            order.setTransType(transType);
            order.setEffectiveTime(effectiveTime);
            order.setReserve(null);
            // The sign string is built before merSign is set, so the signature is computed over
            // the other order fields and then attached.
            String origData = order.buildSignString();
            order.setMerSign(ss.sign(origData));

            OrderEntity respOrder = new OrderEntity();
            // Sends the signed order to createOrderUrl; the reply carries the chrCode and transId
            // that the form needs.
            respOrder = service.createOrder(order);
            //拼装验签字符串
            origData = "" + respOrder.getMerOrderId() + respOrder.getChrCode() +
                    respOrder.getTransId() + respOrder.getReserve() +
                    respOrder.getRespCode() + respOrder.getRespMsg();
            // verifyAuthToken runs init again for the same paymentId and checks the reply with the
            // public key parts.
            boolean result = this.verifyAuthToken(paymentId, origData, respOrder.getSignature());
            if (!result) {
                PayException e = new PayException("101", "签名验证失败");
                throw e;
            }
            html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\"" + submitUrl + "\">");
            html.append("<input id=\"chrCode\" type=\"hidden\" name=\"chrCode\" value=\"" + respOrder.getChrCode() + "\"/>");
            html.append("<input id=\"tranId\" type=\"hidden\" name=\"tranId\" value=\"" + respOrder.getTransId() + "\"/>");
            // The form's merSign is a fresh signature over transId followed by chrCode, made with
            // the same private key.
            html.append("<input id=\"merSign\" type=\"hidden\" name=\"merSign\" value=\"" + ss.sign(respOrder.getTransId() + respOrder.getChrCode()) + "\"/>");
            // Underscores are stripped from the user id before it is sent as the merchant user
            // code.
            html.append("<input id=\"mchantUserCode\" type=\"hidden\" name=\"mchantUserCode\" value=\"" + userId.replace("_", "") + "\" />");  //商家的用户编号
            html.append("<input id=\"url\" type=\"hidden\" name=\"url\" value=\"" + merchantUrl + "\" />");                                     //商家支付成功后跳转的地址
            html.append("</form>");
            // transId is written back into the pay record; query later reads it from there when
            // building its request.
            payRec.put("transId", respOrder.getTransId());

        } catch (Exception e) {

            e.printStackTrace();
            bufferLogs.append(e.getMessage() + "\n");
            // Errors are returned as text prefixed with the failure label instead of being thrown,
            // so callers must inspect the string.
            return "支付失败：" + e.getMessage();
        } finally {
            // Logs the request trail whether the method returned a form, an init message or an
            // error.
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }
        return html.toString();
    }

    /**
     * 接收银行返回的信息
     *
     * @param payRec 支付记录
     * @throws Exception Exception
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        String errorMsg;
        // A Signature parameter marks a gateway notice, which is verified and recorded. Without it
        // the request is treated as the browser return and only respDesc is checked.
        if (request.getParameter("Signature") != null) {
            errorMsg = "";
            try {
                String paymentId = payRec.optString("paymentId");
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

                // The UMS library builds the notice from the request using the security service
                // configured just above.
                NoticeEntity noticeEntity = service.parseNoticeEntity(request);
                String orderTime = noticeEntity.getOrderTime();         //商家订单生成时间
                String orderDate = noticeEntity.getOrderDate();         //商家订单生成日期
                noticeEntity.getMerOrderId();
                noticeEntity.getTransType();
                String transAmt = noticeEntity.getTransAmt();           //交易成功的金额,精确到分
                noticeEntity.getMerId();
                noticeEntity.getMerTermId();
                String transId = noticeEntity.getTransId();             //银联交易流水号
                String transState = noticeEntity.getTransState();       //交易状态，1为交易成功
                noticeEntity.getRefId();
                noticeEntity.getAccount();
                noticeEntity.getTransDesc();
                noticeEntity.getLiqDate();
                noticeEntity.getReserve();
                noticeEntity.getSignature();

                // The notice is rejected unless its merchant order id equals this pay record's
                // payRecId and its merId equals the configured merchant number.
                if (!payRec.optString("payRecId").equals(noticeEntity.getMerOrderId())
                        || !merId.equals(noticeEntity.getMerId())) {
                    errorMsg = "返回的商家流水号或商户号与支付记录不一致，请与管理员联系";
                    return errorMsg;
                }

                String orderId = payRec.optString("orderId");
                JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
                if (order != null) {
                    // A state other than "1" returns the empty message and leaves the order
                    // unchanged.
                    if (!"1".equals(transState)) {
                        return errorMsg;
                    }
                    JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
                    String userId = jBuyInfo.optString("userId");
                    String tranSerialNo = transId;
                    // Amount arrives as a string; a non-numeric value throws, and the catch below
                    // turns it into the generic notice failure message.
                    long LAmount = Long.parseLong(transAmt);
                    JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
                    // The pay record is looked up by payRecId in the order's pay records. Paid
                    // amount and transaction serial are written into it, its outstanding amount is
                    // set to zero and its state to "1".
                    JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
                    OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, (LAmount));
                    OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
                    newPayRec.put("tranSerialNo", tranSerialNo);
                    newPayRec.put("state", "1");
                    newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

                    JSONObject jPayDetails = new JSONObject();
                    jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
                    jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
                    jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
                    OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, (LAmount));
                    jPayDetails.put("tranSerialNo", tranSerialNo);
                    jPayDetails.put("state", "1");
                    jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    // Creation time is the notice's order date followed by its order time, parsed
                    // as yyyyMMddHHmmss (eight date digits plus six time digits).
                    Date pd = sdf.parse(orderDate + orderTime);
                    jPayDetails.put("createTime", pd.getTime());
                    jPayDetails.put("payTime", (new Date()).getTime());

                    // The payment detail is attached to the pay record under the buyer's userId
                    // taken from the order.
                    OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
                    JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
                    long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
                    long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
                    // Example: outstanding 5000 and paid 2000 with LAmount 3000 gives outstanding
                    // 2000 and paid 5000. With LAmount 6000 the outstanding amount would be -1000,
                    // so it is clamped to 0 and paid becomes 8000.
                    totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
                    if (totalOrderNeedPayPrice < 0) {
                        totalOrderNeedPayPrice = 0L;
                    }
                    totalOrderPayPrice = totalOrderPayPrice + LAmount;
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
                    OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
                    // The order is saved with the updated pay record and totals before the
                    // completion check, so the payment is stored even if the status change below
                    // fails.
                    IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

                    // paySuccess runs when nothing remains to pay or PaymentUtil.checkCancelPay
                    // reports true for the order. A partial payment falls through to the message
                    // naming the order's aliasCode.
                    if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
                        Boolean isOk = paySuccess(request, orderId, userId);
                        if (isOk) {
                            return errorMsg;
                        }
                        errorMsg = "修改订单状态失败，请与管理员联系！";
                        return errorMsg;
                    } else {
                        errorMsg = "返回状态(" + transState + ")检验不通过！订单号为：" + order.optString("aliasCode");
                        return errorMsg;
                    }

                } else {
                    errorMsg = "订单不存在，请与管理员联系";
                    return errorMsg;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "数据通知处理失败，请与管理员联系";
                return errorMsg;
            }
        } else {
            errorMsg = "";
            // Browser return: only a respDesc equal to the gateway's success text yields an empty
            // message; anything else yields the payment-failed text.
            String respDesc = request.getParameter("respDesc");
            if (respDesc.equals("交易成功")) {
                errorMsg = "";
            } else {
                errorMsg = "支付失败";
            }
        }
        return errorMsg;
    }

    /**
     * 银联新全民付订单查询
     *
     * @param payRec 支付记录
     * @throws Exception Exception
     */
    @Override
    public JSONObject query(JSONObject payRec) throws Exception {
        StringBuffer bufferLogs = new StringBuffer(" 银联新全民付(umspay)订单查询开始:\n");
        String msg = "";
        try {
            String paymentId = payRec.optString("paymentId");
            // Settings must load first because the key parts, merchant ids and query URL below
            // come from the fields.
            String initMsg = init(paymentId);
            if (initMsg.length() > 1) {
                msg = initMsg;
                return QueryHelper.getReturnInfo(false, msg);
            }
            JSONObject jParam = new JSONObject();
            jParam.put("publicKeyExp", publicKeyExp);
            jParam.put("publicKeyMod", publicKeyMod);
            jParam.put("privateKeyMod", privateKeyMod);
            jParam.put("privateKeyExp", privateKeyExp);
            // Order date is derived from aliasCode exactly as in getPayHTML, and transId is the
            // value getPayHTML stored in the pay record.
            jParam.put("orderDate", payRec.optString("aliasCode").substring(0, 8)); //取订单日期
            jParam.put("merOrderId", payRec.optString("payRecId"));
            jParam.put("transId", payRec.optString("transId"));
            jParam.put("merId", merId);
            jParam.put("merTermId", merTermId);
            jParam.put("queryOrderUrl", queryOrderUrl);
            // The request is only queued as JSON for ChinaUmsPayQueryTask. A true result means the
            // query was queued, not that the trade succeeded.
            ChinaUmsPayQueryTask.addTaskQuery(jParam.toString());
        } catch (Exception e) {
            bufferLogs.append(e.getMessage());
            msg = e.getMessage();
            return QueryHelper.getReturnInfo(false, msg);
        }
        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }

    /**
     * 签名验证
     *
     * @param paymentId  支付接口ID
     * @param plainData  签名前的数据
     * @param checkValue 签名值
     */
    @Override
    public boolean verifyAuthToken(String paymentId, String plainData, String checkValue) throws Exception {
        StringBuffer bufferLogs = new StringBuffer(" 银联新全民付(umspay)接口开始:\n");
        DefaultSecurityService ss = new DefaultSecurityService();
        try {
            // Reloads settings for paymentId, so a missing key or an init error makes verification
            // return false instead of throwing.
            String msg = init(paymentId);
            if (msg.length() > 1) {
                bufferLogs.append(msg);
                return false;
            }
            ss.setSignKeyExpHex(privateKeyExp);
            ss.setSignKeyModHex(privateKeyMod);
            ss.setVerifyKeyExpHex(publicKeyExp);
            ss.setVerifyKeyModHex(publicKeyMod);
        } catch (Exception e) {
            bufferLogs.append("签名验证失败" + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            // The log is written before the signature is checked, so the verify outcome does not
            // appear in it.
            IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
        }

        // Verification runs outside the try block, so an exception from ss.verify reaches the
        // caller rather than becoming false.
        return ss.verify(plainData, checkValue);
    }
}
