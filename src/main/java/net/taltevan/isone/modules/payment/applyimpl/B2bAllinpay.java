/*
 * Builds the signed Allinpay B2B payment form and checks the payment result notices. Both steps
 * queue a confirmation query, and AlinpayQueryTask updates the record after that query. getPayHTML
 * reads the merchant's gateway settings, signs a fixed list of fields with the key, and returns a
 * hidden form. getFromBank and query both end in addQueryTask, so every path passes through the
 * same queue.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.tradequerytask.AlinpayQueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.AlinpayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import com.allinpay.ets.client.SecurityUtil;
import com.allinpay.ets.client.StringUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 通联支付（企业网银B2B）。getPayHTML生成签名的支付表单并加入查询队列，getFromBank验证支付结果通知，
 * 支付成功的记录由AlinpayQueryTask向通联查询确认后更新。
 */
public class B2bAllinpay extends AbstractPayInterface {

    /** 企业网银支付 */
    private static final String PAY_TYPE_B2B = "4";

    @Override
    public String getPayHTML(JSONObject jPayRec) throws Exception {
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jPayRec.optString("paymentId"));
        // With no parameters configured, it returns a message text instead of a form. Callers get
        // a String either way.
        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }
        // Each of these must be present and non-blank, or the method returns a message naming the
        // first missing one.
        String[] required = {"paygateway", "merchantId", "key", "receiveUrl"};
        for (String name : required) {
            if (StringUtils.isBlank((String) hm.get(name))) {
                return "通联支付参数" + name + "没有配置，请与管理员联系！";
            }
        }
        String paygateway = (String) hm.get("paygateway");
        String merchantId = (String) hm.get("merchantId");
        String key = (String) hm.get("key");
        String receiveUrl = PaymentUtil.getHttpUrl((String) hm.get("receiveUrl"), "/payment");
        // When pickupUrl is blank, the browser return address falls back to receiveUrl.
        String pickupUrl = StringUtils.isBlank((String) hm.get("pickupUrl")) ? receiveUrl
                : PaymentUtil.getHttpUrl((String) hm.get("pickupUrl"), "/payment");
        String version = StringUtils.defaultIfEmpty((String) hm.get("version"), "v1.0");
        String signType = "0";
        String orderNo = jPayRec.optString("payRecId");
        // The amount is passed through as the record's long value, with no unit conversion here.
        String orderAmount = String.valueOf(jPayRec.optLong("needPayMoneyAmount"));
        // The timestamp is taken once and used in both the form and the queued query, so the later
        // query can name the same orderDatetime.
        String orderDatetime = DateUtil.getStringDate(System.currentTimeMillis(), "yyyyMMddHHmmss");
        String productName = "订单支付" + orderNo;

        // 待签名的字段与顺序即表单字段
        String[][] fields = {{"inputCharset", "1"}, {"pickupUrl", pickupUrl}, {"receiveUrl", receiveUrl},
                {"version", version}, {"language", "1"}, {"signType", signType}, {"merchantId", merchantId},
                {"orderNo", orderNo}, {"orderAmount", orderAmount}, {"orderCurrency", "0"},
                {"orderDatetime", orderDatetime}, {"productName", productName}, {"payType", PAY_TYPE_B2B}};
        // The signature covers the fields in array order, which is also the form order. Reordering
        // or adding entries changes signMsg.
        StringBuffer signSrc = new StringBuffer();
        for (String[] field : fields) {
            StringUtil.appendSignPara(signSrc, field[0], field[1]);
        }
        // The key is appended last to the sign string and is never sent in the form.
        StringUtil.appendLastSignPara(signSrc, "key", key);
        String signMsg = SecurityUtil.MD5Encode(signSrc.toString());

        StringBuffer html = new StringBuffer();
        html.append("<form name='payOrderForm' id='payOrderForm' method='post' action='").append(paygateway).append("'>");
        for (String[] field : fields) {
            // The form values are HTML-escaped, while the signature was computed over the raw
            // values.
            html.append("<input type='hidden' name='").append(field[0]).append("' value='")
                    .append(StringEscapeUtils.escapeHtml(field[1])).append("'>");
        }
        html.append("<input type='hidden' name='signMsg' value='").append(signMsg).append("'>");
        html.append("<input type='submit' value=''>");
        html.append("</form>");

        // The query task is queued as soon as the form is built, before the user has paid.
        addQueryTask(jPayRec, hm, orderDatetime);
        return html.toString();
    }

    /**
     * 验证通联的支付结果通知。签名正确且支付成功时加入查询队列，由查询任务确认后更新支付记录；返回空串表示通知已受理
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        // It copies every request parameter into resultMap. If a name repeats, only the first
        // value that getParameter gives is kept.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
        Map<String, String> resultMap = new HashMap<String, String>();
        for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            resultMap.put(name, request.getParameter(name));
        }
        Map<String, String> vatMap = AlinpayQueryHelper.verifyAuthToken(resultMap, (String) hm.get("key"), (String) hm.get("certPath"));
        // A verifyResult other than exactly "true" means the signature is rejected.
        if (!"true".equals(vatMap.get("verifyResult"))) {
            return "验证签名不通过，请与管理员联系！";
        }
        // The notice must name this pay record as its orderNo.
        if (!StringUtils.equals(payRec.optString("payRecId"), resultMap.get("orderNo"))) {
            return "支付返回参数验证不通过";
        }
        // Only a payResult of "1" counts as paid. Any other value is returned in the message.
        if (!"1".equals(resultMap.get("payResult"))) {
            return "支付失败,支付结果为：" + resultMap.get("payResult");
        }
        // This uses the orderDatetime the notice sends back, not a new timestamp.
        addQueryTask(payRec, hm, resultMap.get("orderDatetime"));
        // An empty string means the notice was accepted; every failure returns a non-empty
        // message.
        return "";
    }

    /**
     * 加入通联查询队列
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Any failure while loading the config or queueing becomes a failure result rather than an
        // exception.
        try {
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(jPayRec.optString("paymentId"));
            addQueryTask(jPayRec, hm, jPayRec.optString("orderDatetime"));
            return QueryHelper.getReturnInfo(true, "已加入查询队列");
        } catch (Exception e) {
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false, "加入查询队列异常,原因为：" + e.getMessage());
        }
    }

    /**
     * It packs everything the query task needs into one JSON string. A missing certPath, queryUrl
     * or orderDatetime becomes "", and queryVersion defaults to v1.5.
     */
    private void addQueryTask(JSONObject jPayRec, ConcurrentHashMapExt hm, String orderDatetime) throws Exception {
        JSONObject jParam = new JSONObject();
        jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
        jParam.put("payRecId", jPayRec.optString("payRecId"));
        jParam.put("key", (String) hm.get("key"));
        jParam.put("certPath", StringUtils.defaultString((String) hm.get("certPath")));
        jParam.put("queryUrl", StringUtils.defaultString((String) hm.get("queryUrl")));
        jParam.put("merchantId", (String) hm.get("merchantId"));
        jParam.put("queryVersion", StringUtils.defaultIfEmpty((String) hm.get("queryVersion"), "v1.5"));
        jParam.put("signType", "0");
        jParam.put("orderDatetime", StringUtils.defaultString(orderDatetime));
        AlinpayQueryTask.addTaskQueue(jParam.toString());
    }
}
