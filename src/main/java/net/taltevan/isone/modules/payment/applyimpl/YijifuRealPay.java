/*
 * Builds a signed HTML form that posts a payment order to the Yijifu gateway, checks the gateway's
 * callback and marks the stored payment record paid, hands refunds to YijifuCommonRealPay, and
 * queues status queries. getPayHTML first loads the merchant's settings through initPaymentParam
 * into instance fields. It then collects goods lines from each order, signs the sorted parameters
 * with MD5 via getContent, and writes them as hidden inputs. Finally it saves the
 * orderNo-to-outOrderNo mapping and calls query to enqueue a status check. getPayHTML, getFromBank
 * and query all overwrite instance fields, so the merchant values an instance holds are those of
 * the last call.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.YiJiFuPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class YijifuRealPay extends AbstractPayInterface {


    /**
     * Blank fields are filled by initPaymentParam, which returns an error if a required one is not
     * configured. Fields with defaults keep them, or a value set by an earlier call, when the
     * parameter map lacks their key.
     */
    private String payGateway = "";
    private String protocol = "httpPost";
    private String service = "";
    private String version = "1.0";
    private String partnerId = "";
    private String returnUrl = "";
    private String notifyUrl = "";
    private String signType = "MD5";
    /**
     * charset is only sent in the query job parameters; signing in this class passes "utf-8"
     * directly.
     */
    private String charset = "utf-8";
    /**
     * Signing secret, reloaded per payment by initPaymentParam, getFromBank and query.
     */
    private String key = "";
    private String payFrom = "NORMAL";  //订单类型
    private String uiStyle = "PC_NORMAL";   //显示方式
    private String mutableType = "minipay"; //支付类型
    private String currency = "CNY";    //交易币种

    /**
     * Returns either the form HTML or an error message; both are plain strings, so callers cannot
     * tell them apart by type.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {

        String msg = "";
        StringBuffer html = new StringBuffer();
        StringBuffer bufferLogs = new StringBuffer("【^-^】易极付微信跳转支付提交表单开始:\n");
        try {

            String paymentId = jRealPayRec.optString("paymentId");  //支付渠道ID

            // An empty result means every required parameter was loaded.
            msg = initPaymentParam(paymentId);

            if (StringUtils.isNotBlank(msg)) { //如果获取参数有误则返回日志记录
                bufferLogs.append("【^-^】" + msg + "\n");
                return msg;
            }

            String outOrderNo = jRealPayRec.optString("outerId");   //交易号，支付记录ID
            // The record holds the amount as a long; PriceUtil turns it into the string sent as
            // tradeAmount.
            String tradeAmount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount")); //交易总金额
            String tradeName = "下单支付";    //交易名称

            String sellerUserId = partnerId;    //卖家用户ID使用商户号

            //重新创建唯一订单号：6位随机数 + 交易号第6位之后的部分
            String orderNoSequence = RandomStringUtils.randomNumeric(6) + StringUtils.substring(outOrderNo, 6);

            String orderIds = jRealPayRec.optString("orderIds");
            // For blank orderIds, split yields an empty array, so goodsClauses stays "[]".
            String[] idsArray = StringUtils.split(orderIds, ",");
            List<String> ids = Arrays.asList(idsArray);
            JSONArray goodsClauses = new JSONArray();
            JSONObject jOrder = null, jItem = null, jRecord = null;
            JSONArray jOrderItems = null;
            for (String orderId : ids) {
                jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                jOrderItems = OrderUtil.getItems(jOrder);
                for(int i = 0; i< jOrderItems.length();i++){
                    jItem = jOrderItems.optJSONObject(i);
                    jRecord = new JSONObject();
                    jRecord.put("outId", jItem.optString("productId"));   //商品id
                    // Single quotes are removed because the JSON's double quotes are later turned
                    // into single quotes, and an apostrophe in a name would break that quoting.
                    jRecord.put("name", StringUtils.replace(OrderItemUtil.getItemName(jItem), "'", "")); //移除商品名称中的单引号
                    jRecord.put("quantity", jItem.optString("amount"));    //商品数量
                    goodsClauses.put(jRecord);
                }
            }

            String goodsClausesStr = goodsClauses.toString();
            // Example: [{"outId":"p1"}] becomes [{'outId':'p1'}], so the value can sit inside a
            // double-quoted HTML attribute.
            goodsClausesStr = StringUtils.replace(goodsClausesStr, "\"", "'");

            //通过门户后台设置的商户号等信息
            Map params = new ConcurrentHashMapExt();
            params.put("protocol", protocol);
            params.put("service", service);
            params.put("version", version);

            params.put("partnerId", partnerId);
            params.put("returnUrl", returnUrl);

            params.put("notifyUrl", notifyUrl);

            params.put("signType", signType);

            params.put("payFrom", payFrom);
            params.put("uiStyle", uiStyle);
            params.put("currency", currency);

            params.put("orderNo", orderNoSequence);
            params.put("outOrderNo", outOrderNo);
            params.put("tradeAmount", tradeAmount);
            params.put("tradeName", tradeName);
            if (StringUtils.isNotBlank(sellerUserId)) {
                params.put("sellerUserId", sellerUserId);
            }
            params.put("goodsClauses", goodsClausesStr);

            // 计算提交参数的签名
            String sign = Md5Encrypt.md5(getContent(params, key), "utf-8");

            html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + payGateway + "\"/>");

            html.append("<input type = \"hidden\" name = \"protocol\" value = \"" + protocol + "\"/>");

            html.append("<input type = \"hidden\" name = \"service\" value = \"" + service + "\"/>");

            html.append("<input type = \"hidden\" name = \"version\" value = \"" + version + "\"/>");

            html.append("<input type = \"hidden\" name = \"partnerId\" value = \"" + partnerId + "\"/>");
            html.append("<input type = \"hidden\" name = \"returnUrl\" value = \"" + returnUrl + "\"/>");
            html.append("<input type = \"hidden\" name = \"notifyUrl\" value = \"" + notifyUrl + "\"/>");
            html.append("<input type = \"hidden\" name = \"signType\" value = \"" + signType + "\"/>");
            html.append("<input type = \"hidden\" name = \"payFrom\" value = \"" + payFrom + "\"/>");

            html.append("<input type = \"hidden\" name = \"uiStyle\" value = \"" + uiStyle + "\"/>");
            html.append("<input type = \"hidden\" name = \"currency\" value = \"" + currency + "\"/>");
            html.append("<input type = \"hidden\" name = \"orderNo\" value = \"" + orderNoSequence + "\"/>");
            html.append("<input type = \"hidden\" name = \"tradeAmount\" value = \"" + tradeAmount + "\"/>");
            html.append("<input type = \"hidden\" name = \"tradeName\" value = \"" + tradeName + "\"/>");

            html.append("<input type = \"hidden\" name = \"sellerUserId\" value = \"" + sellerUserId + "\"/>");

            html.append("<input type = \"hidden\" name = \"outOrderNo\" value = \"" + outOrderNo + "\"/>");  //订单在支付系统中的唯一交易号
            html.append("<input type = \"hidden\" name = \"sign\" value = \"" + sign + "\"/>");
            html.append("<input type = \"hidden\" name = \"goodsClauses\" value = \"" + goodsClausesStr + "\"/>");
            html.append("<input type=\"submit\" value=\"提交付款\"/>");
            html.append("</form>");

            //保存支付平台订单号与业务交易号的映射关系
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relYijifuQRPay.name(), orderNoSequence, outOrderNo);

            bufferLogs.append("【^-^】" + html.toString() + "\n");

            // Queues a status check as soon as the form is built. query catches its own failures
            // and returns them as a JSONObject, which is ignored here.
            query(jRealPayRec);

        } catch (Exception e) {
            e.printStackTrace();
            msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";

            bufferLogs.append("【^-^】" + msg + "\n");

            return msg;

        } finally {
            // Logging runs on every exit, including the early return for bad parameters.
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
        }

        return html.toString();
    }

    /**
     * 初始化支付参数
     *
     * @param paymentId
     * @return
     * @throws Exception
     */
    private String initPaymentParam(String paymentId) throws Exception {
        // The required keys are checked in order: payGateway, service, partnerId, key. The first
        // one missing decides the returned message.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

        if (hm.size() <= 0) {
            return "支付接口参数没有配置，请与管理员联系";
        }

        if (hm.containsKey("payGateway")) {
            payGateway = (String) hm.get("payGateway");
        } else {
            return "参数payGateway没有配置，请与管理员联系！";
        }

        if (hm.containsKey("service")) {
            service = (String) hm.get("service");
        } else {
            return "参数service没有配置，请与管理员联系！";
        }

        if (hm.containsKey("partnerId")) {
            partnerId = (String) hm.get("partnerId");
        } else {
            return "参数partnerId没有配置，请与管理员联系！";
        }

        if (hm.containsKey("key")) {
            key = (String) hm.get("key");
        } else {
            return "参数key没有配置，请与管理员联系！";
        }

        if (hm.containsKey("returnUrl")) {
            returnUrl = (String) hm.get("returnUrl");
        }
        // If the map has no returnUrl, the field's current value, default "" or one from an
        // earlier call, goes through getHttpUrl. A blank result is rejected.
        returnUrl = PaymentUtil.getHttpUrl(returnUrl, "/payment");

        if (StringUtils.isBlank(returnUrl)) {
            return "参数returnUrl没有配置，请与管理员联系！";
        }

        if (hm.containsKey("notifyUrl")) {
            notifyUrl = (String) hm.get("notifyUrl");
        }
        notifyUrl = PaymentUtil.getHttpUrl(notifyUrl, "/payment");

        if (StringUtils.isBlank(notifyUrl)) {
            return "参数notifyUrl没有配置，请与管理员联系！";
        }

        // These optional keys override the defaults only when present.
        if (hm.containsKey("protocol")) {
            protocol = (String) hm.get("protocol");
        }
        if (hm.containsKey("version")) {
            version = (String) hm.get("version");
        }
        if (hm.containsKey("signType")) {
            signType = (String) hm.get("signType");
        }
        if (hm.containsKey("payFrom")) {
            payFrom = (String) hm.get("payFrom");
        }
        if (hm.containsKey("uiStyle")) {
            uiStyle = (String) hm.get("uiStyle");
        }
        if (hm.containsKey("mutableType")) {
            mutableType = (String) hm.get("mutableType");
        }

        if (hm.containsKey("currency")) {
            currency = (String) hm.get("currency");
        }
        if (hm.containsKey("charset")) {
            charset = (String) hm.get("charset");
        }

        return "";
    }

    /**
     * 将参数按键名排序后拼成 key=value&amp;... 格式的字符串，并在末尾追加密钥
     *
     * @param kv         key-value集合
     * @param privateKey 签名的密钥
     * @return
     */
    public static String getContent(Map kv, String privateKey) {
        // Keys are sorted in natural String order. Example: {b=2, a=1} with key "K" yields
        // "a=1&b=2K". An empty map yields just the key.
        List keys = new ArrayList(kv.keySet());
        Collections.sort(keys);

        String prestr = "";

        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            String value = (String) kv.get(key);

            if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }
        prestr = prestr + privateKey;

        return prestr;
    }

    /**
     * Returns "" once the record is marked paid; any other return is an error message.
     */
    @Override
    public String getFromBank(HttpServletRequest request,
                              JSONObject jRealPayRec, String strMs, String signMs) throws Exception {
        String errorMsg = "";
        try {
            String resultCode = request.getParameter("resultCode");
            // URLDecoder.decode throws on a null resultMessage; the catch below turns that into
            // the generic failure message.
            if (!StringUtils.equals("EXECUTE_SUCCESS", resultCode)) {
                String resultMessage = request.getParameter("resultMessage");
                return "错误代码为" + resultCode + ",返回信息为" + URLDecoder.decode(resultMessage, "utf-8");
            }

            String isSuccess = request.getParameter("isSuccess");
            // A missing isSuccess passes; only the literal "false" rejects.
            if (StringUtils.isNotBlank(isSuccess) && StringUtils.equals("false", isSuccess)) {
                String resultMessage = request.getParameter("resultMessage");
                return "报文通知失败,返回信息为" + URLDecoder.decode(resultMessage, "utf-8");
            }

            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            // The key is reloaded from this record's payment settings because the instance may not
            // have run initPaymentParam for it.
            key = (String) hm.get("key");

            String realPayRecId = jRealPayRec.getString("id");
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);

            if (rpr == null) {
                return "支付记录不存在，请与管理员联系！";
            }

            String signMsg = request.getParameter("sign");

            // Every request parameter goes into the signature input. Multiple values are joined
            // with commas, e.g. a=[x,y] becomes "x,y".
            Map params = new ConcurrentHashMapExt();
            Map requestParams = request.getParameterMap();
            for (Iterator it = requestParams.keySet().iterator(); it.hasNext(); ) {
                String name = (String) it.next();
                String[] values = (String[]) requestParams.get(name);
                String valueStr = "";
                for (int i = 0; i < values.length; i++) {
                    valueStr = (i == values.length - 1) ? valueStr + values[i] : valueStr + values[i] + ",";
                }
                params.put(name, valueStr);
            }

            String localSign = Alipay_fuction.sign(params, key, "utf-8");

            // A missing sign parameter throws here and ends in the catch below.
            if (localSign == null || !signMsg.equals(localSign)) {//如果支付返回的签名不一致，则认为支付失败
                return "支付失败,sign签名失败，请与管理员联系！";
            }


            String tradeStatus = request.getParameter("tradeStatus");
            // A missing tradeStatus passes; otherwise it must equal TRADE_FINISHED, ignoring case.
            if (StringUtils.isNotBlank(tradeStatus) && StringUtils.equalsIgnoreCase("TRADE_FINISHED", tradeStatus) == false) {
                return "支付失败,交易状态错误，请与管理员联系！";
            }

            String notifyTime = request.getParameter("notifyTime");
            // notifyTime must match yyyy-MM-dd HH:mm:ss, or the parse fails and the catch returns
            // the generic message.
            long currPayTime = DateUtil.getDateTimeFormatByString(notifyTime, "yyyy-MM-dd HH:mm:ss").getTime();

            String tranSerialNo = request.getParameter("tradeNo");    //第三方平台订单号

            // The paid amount is copied from the record's amount due, not taken from the callback.
            BigDecimal LAmount = rpr.getNeedPayMoneyAmount();

            rpr.setBankSN(tranSerialNo); //获取支付方的交易号
            rpr.setPaidMoneyAmount(LAmount);
            rpr.setPayState("paid");
            rpr.setPaidTime(currPayTime);
            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);

            return errorMsg;

        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "数据通知处理失败，请与管理员联系";
            return errorMsg;
        }

    }

    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {
        // Refunds are handled entirely by a fresh YijifuCommonRealPay instance.
        YijifuCommonRealPay commonRealPay = new YijifuCommonRealPay();
        return commonRealPay.refund(jRefundRec);
    }

    /**
     * query 将易极付的查询参数加入查询任务队列
     *
     * @param jPayRec
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        // Overwrites the payGateway, partnerId and key fields with this payment's settings, so
        // later use of this instance sees these values.
        try {
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            payGateway = (String) hm.get("payGateway");
            partnerId = (String) hm.get("partnerId");
            key = (String) hm.get("key");

            JSONObject jParam = new JSONObject();

            // The job is built from the tradePolymerQuery service, the current version, signType
            // and charset fields, the loaded merchant values and the record's identifiers.
            jParam.put("service", "tradePolymerQuery");             //易极付的查询服务
            jParam.put("version", version);
            jParam.put("partnerId", partnerId);
            jParam.put("signType", signType);
            jParam.put("charset", charset);
            jParam.put("key", key);
            jParam.put("payGateway", payGateway);

            jParam.put("payInterfaceId", jPayRec.optString("payInterfaceId"));
            // payRecId and outOrderNo both carry the record's outerId, the same value the form
            // sends as outOrderNo.
            jParam.put("payRecId", jPayRec.optString("outerId"));
            jParam.put("outOrderNo", jPayRec.optString("outerId"));

            //将查询的参数加入查询任务队列
            YiJiFuPayQueryTask.addTaskQueue(jParam.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Failures come back as a failure result rather than being thrown.
            return QueryHelper.getReturnInfo(false, "出现异常,请联系管理员.异常信息:" + e.getMessage());
        }

        return QueryHelper.getReturnInfo(true, "加入查询队列成功");
    }
}
