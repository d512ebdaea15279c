/*
 * Creates Yijifu app payment trades, handles the gateway's payment notifications, sends refund
 * requests and queues trade-status queries. Merchant settings are loaded by paymentId into the
 * instance fields, and each entry method overwrites them, so those fields are state shared across
 * calls. getAppPayData calls getPayHTML, which must run getPaymentParam first, then signs and
 * posts the trade request, checks the reply's signature and calls query to queue an asynchronous
 * status check. getFromBank checks a notification and marks the RealPayRecord paid. refund signs a
 * refund request and writes the outcome into the refund document.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.Iterator;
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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.yijifuutil.YiJiFuUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.YiJiFuFastPayQueryTask;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationIdPrefix;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RelationUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 易极付app支付
 */
public class YijifuAppRealPay extends AbstractPayInterface {


    /**
     * Empty until getPaymentParam, refund or query loads it from the merchant settings.
     */
    private String payGateway = "";
    /**
     * Default trade service; getPaymentParam replaces it with the configured value and fails if
     * none is configured.
     */
    private String service = "fastPayCreateTrade";
    private String version = "1.0";
    private String partnerId = "";
    /**
     * Default signing type; a configured signType replaces it, and refund and query reuse whatever
     * value the field holds.
     */
    private String signType = "MD5";
    private String notifyUrl = "";
    /**
     * Merchant secret used both to sign outgoing requests and to check signatures on replies and
     * notifications.
     */
    private String key = "";
    /**
     * Charset passed to the MD5 signing and to the signature checks; only getPaymentParam changes
     * it.
     */
    private String charset = "utf-8";
    /**
     * Optional refund notification address; refund sends it only when it is configured.
     */
    private String refundNotifyUrl = "";
    /**
     * Fixed refund service name that no merchant setting changes.
     */
    private String refundService = "fastPayTradeRefund";

    /**
     * Returns the Yijifu tradeNo rather than HTML, and null on any failure; the finally block
     * always writes the collected log, success or not.
     */
    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {


        StringBuffer bufferLogs  = new StringBuffer("【^-^】易极付app支付提交开始:\n");

        try {
            //获取支付参数
            String paymentId = jRealPayRec.optString("paymentId");
            // A non-empty message means a required setting is missing, so the method stops before
            // building a request from empty or stale field values.
            String msg  = getPaymentParam(paymentId);

            if(StringUtils.isNotBlank(msg)){
                bufferLogs.append("【^-^】"+msg+"\n");
                return null;
            }

            //订单号,采用支付记录的外部ID
            String orderNo =jRealPayRec.optString("outerId");
            //交易金额
            String tradeAmount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
            // The seller is the merchant account itself.
            String sellerUserId = partnerId;
            //商品名称
            String goodsName = jRealPayRec.optString("orderAliasCodes");
            //订单号取6位随机数+orderNo去掉前6位后的部分
            String orderNoSequence = RandomStringUtils.randomNumeric(6)+ StringUtils.substring(orderNo,6);

            Map<String, String> params = new ConcurrentHashMapExt<>();
            params.put("service", service);
            params.put("version", version);
            params.put("partnerId", partnerId);
            params.put("notifyUrl",notifyUrl);
            params.put("signType", signType);
            // Each call sends a fresh gateway orderNo, while merchOrderNo stays the stored
            // outerId. For example, outerId "ABCDEF123456" gives six random digits followed by
            // "123456". An outerId of six characters or fewer gives just the six digits.
            params.put("orderNo", orderNoSequence);
            params.put("merchOrderNo", orderNo);
            params.put("tradeAmount", tradeAmount);
            params.put("sellerUserId", sellerUserId);
            params.put("goodsName", goodsName);
            // The filtered parameters are joined with the key and hashed. The sign is added only
            // afterwards, so it is never part of its own input.
            Map<String, String> paraMap = YiJiFuUtil.paraFilter(params);
            String paramStr = YiJiFuUtil.buildPayParams(paraMap, key);
            String sign = YiJiFuUtil.md5Sign(paramStr,charset);
            params.put("sign", sign);
            bufferLogs.append("【^-^】请求参数为："+params.toString()+"\n");
            // Posts the request with the signature; the reply is logged before any check, so
            // failed calls still leave the raw response in the log.
            String result = HttpUtil.post(payGateway, params);
            bufferLogs.append("【^-^】返回参数为："+result+"\n");
            if (StringUtils.isBlank(result)){
                bufferLogs.append("【^-^】请求返回参数异常,参数为空\n");
                return null;
            }
            JSONObject jRetData  = new JSONObject(result);
            // success reports whether communication worked and resultCode reports the business
            // outcome; both must pass before the signature is worth checking.
            if(!StringUtils.equals(jRetData.optString("success"),"true")){
                bufferLogs.append("【^-^】调用接口通信失败\n");
                return null;
            }
            if(!StringUtils.equals(jRetData.optString("resultCode"),"EXECUTE_SUCCESS")){
                bufferLogs.append("【^-^】支付处理失败,返回信息为"+jRetData.optString("resultMessage")+"\n");
                return null;
            }

            // The reply's fields are checked with the same key and charset used for signing the
            // request.
            boolean checkOk = YiJiFuUtil.checkParam(jRetData.getObjectMap(), key, charset);
            if(!checkOk){
                bufferLogs.append("【^-^】验证签名不通过\n");
                return null;
            }
            String tradeNo = jRetData.optString("tradeNo");
            // Stored on the record so that query can pass the tradeNo to the asynchronous status
            // task.
            jRealPayRec.put("tradeNo",tradeNo);
            query(jRealPayRec);
            return tradeNo;
        }
        catch (Exception e) {
            e.printStackTrace();
            String msg = "易极付微信app支付：:" + e.getMessage()+"请与管理员联系";
            bufferLogs.append("【^-^】"+msg+"\n");
            return null;
        }finally {
            //插入日志记录
            PaymentLogUtil.addLogByRealPayRec(jRealPayRec,"pay",bufferLogs.toString());
        }
    }

    /**
     * Wraps getPayHTML for the app client: either {"state":"ok","jPayInfo":{"tradeNo":...}} or
     * state "error" with a message. The blank check covers both a null and an empty tradeNo.
     */
    public String getAppPayData(JSONObject jRealPayRec)throws Exception{

        JSONObject jRet = new JSONObject();

        try{
            String tradeNo = getPayHTML(jRealPayRec);
            if(StringUtils.isBlank(tradeNo)){
                jRet.put("state","error");
                jRet.put("msg","创建订单失败,请与管理员联系");
                return jRet.toString();
            }


            JSONObject jPayInfo = new JSONObject();
            jPayInfo.put("tradeNo",tradeNo);
            jRet.put("state","ok");
            jRet.put("jPayInfo",jPayInfo);
            return jRet.toString();

        }catch (Exception e){
            e.printStackTrace();
            jRet.put("state","error");
            jRet.put("msg","获取支付参数异常");
            return jRet.toString();
        }
    }



    /**
     * 获取支付商户配置信息
     * @param paymentId
     * @return
     * @throws Exception
     */
    private String getPaymentParam(String paymentId)throws Exception{
        // Checks the required keys in order: payGateway, service, partnerId, key. It returns a
        // message at the first one that is missing, and the fields assigned before it keep their
        // new values. Success is signalled by an empty string.
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        if(hm.size()<=0){
            return "支付接口参数没有配置，请与管理员联系";
        }
        if(hm.containsKey("payGateway")){
            payGateway = (String)hm.get("payGateway");
        }else{
            return "参数payGateway没有配置，请与管理员联系！";
        }
        if(hm.containsKey("service")){
            service = (String)hm.get("service");
        }else{
            return "参数service没有配置，请与管理员联系！";
        }

        if(hm.containsKey("partnerId")){
            partnerId = (String)hm.get("partnerId");
        }else{
            return "参数partnerId没有配置，请与管理员联系！";
        }
        if(hm.containsKey("key")){
            key = (String)hm.get("key");
        }else{
            return "参数key没有配置，请与管理员联系！";
        }

        // When the setting is absent, notifyUrl keeps whatever value the field already holds from
        // an earlier call or its default.
        if(hm.containsKey("notifyUrl")){
            notifyUrl = (String)hm.get("notifyUrl");
        }
        // The result after PaymentUtil.getHttpUrl with "/payment" must be non-blank, so a missing
        // setting fails here unless the field already held a usable value.
        notifyUrl = PaymentUtil.getHttpUrl(notifyUrl,"/payment");
        if(StringUtils.isBlank(notifyUrl)){
            return "参数notifyUrl没有配置，请与管理员联系！";
        }
        // signType and charset are optional; without them the defaults or earlier values stay in
        // place.
        if(hm.containsKey("signType")){
            signType = (String)hm.get("signType");
        }
        if(hm.containsKey("charset")){
            charset = (String)hm.get("charset");
        }
        return "";
    }



    /**
     * An empty return means the notification was accepted and the record updated; any other string
     * is the failure reason. The checks run in order: communication flag, result code, record
     * lookup, signature, trade status, then the update.
     */
    @Override
    public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec,
                              String strMs, String signMs) throws Exception {

        String errorMsg = "";

        try{

            String isSuccess = request.getParameter("success");

            if(!StringUtils.equals("true",isSuccess)){
                String resultMessage = request.getParameter("resultMessage");
                return "通信通知失败,返回信息为"+ URLDecoder.decode(resultMessage,"utf-8");
            }

            String resultCode = request.getParameter("resultCode");
            if(!StringUtils.equals("EXECUTE_SUCCESS",resultCode)){
                String resultMessage = request.getParameter("resultMessage");
                return "错误代码为"+ resultCode+",返回信息为"+ URLDecoder.decode(resultMessage,"utf-8");
            }

            //获取商户配置参数
            String paymentId = jRealPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

            // Only the key is reloaded here; the signature check uses whatever charset the field
            // currently holds.
            key = (String) hm.get("key");
            String realPayRecId = jRealPayRec.getString("id");
            RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);

            if (rpr == null) {
                return "支付记录不存在，请与管理员联系！";
            }


            Map<String, String> paramsMap = new ConcurrentHashMapExt<>();
            Map requestParams = request.getParameterMap();
            // Joins multi-valued parameters with commas: ["a","b"] becomes "a,b", ["a"] stays "a",
            // and an empty array gives "". The signature is then checked over every request
            // parameter.
            for (Iterator it = requestParams.keySet().iterator(); it.hasNext(); ) {
                //多值参数以逗号拼接
                String name = (String) it.next();
                String[] values = (String[]) requestParams.get(name);
                String valueStr = "";
                for (int i = 0; i < values.length; i++) {
                    valueStr = (i == values.length - 1) ? valueStr + values[i]
                            : valueStr + values[i] + ",";
                }
                paramsMap.put(name, valueStr);
            }

            boolean verifyOk = YiJiFuUtil.checkParam(paramsMap, key, charset);
            if(!verifyOk){
                return  "验证签名不通过，请与管理员联系！";
            }


            // A blank fastPayStatus is let through; only a non-blank status other than FINISHED
            // (any letter case) is rejected.
            String tradeStatus = request.getParameter("fastPayStatus");
            // 交易状态不是FINISHED则支付失败
            if(StringUtils.isNotBlank(tradeStatus)
                    && !StringUtils.equalsIgnoreCase("FINISHED",tradeStatus)){
                return  "支付失败,交易状态错误，请与管理员联系！";
            }
            // 支付时间
            String notifyTime = request.getParameter("notifyTime");

            // notifyTime must match yyyy-MM-dd HH:mm:ss; if parsing throws, the catch block turns
            // it into an error message and nothing is updated.
            long  currPayTime = DateUtil.getDateTimeFormatByString(notifyTime,"yyyy-MM-dd HH:mm:ss").getTime();
            // 获取易极付网关订单号
            String tranSerialNo = request.getParameter("tradeNo");
            // 获取支付的商品金额
            String tradeAmount = request.getParameter("tradeAmount");

            // The gateway's decimal amount string is scaled back to the integer form stored on the
            // record.
            BigDecimal LAmount = BigDecimal.valueOf(PriceUtil.multiply100(tradeAmount));

            // The record gets the gateway trade number, the amount actually paid, the state "paid"
            // and the notification time, and is then saved through the service.
            rpr.setBankSN(tranSerialNo);
            rpr.setPaidMoneyAmount(LAmount);
            rpr.setPayState("paid");
            rpr.setPaidTime(currPayTime);

            IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A non-empty errorMsg is what tells the caller that processing failed.
            errorMsg = "数据通知处理异常：" + e.getMessage();
        }
        return errorMsg;
    }

    /**
     * Returns a QueryHelper result or jResult, except that a blank gateway reply returns null. The
     * finally block logs against jRefundRec, which by then may be the entry taken from the refund
     * document.
     */
    @Override
    public JSONObject refund(JSONObject jRefundRec) throws Exception {

        StringBuffer bufferLogs =  new StringBuffer();
        JSONObject jResult = new JSONObject();

        try{
            String realPayRecId = jRefundRec.optString("realPayRecId");
            bufferLogs.append("【^-^】易极付即时到帐交易退款开始,支付Id为"+realPayRecId+"\n");
            if(StringUtils.isBlank(realPayRecId)){
                bufferLogs.append("【^-^】退款信息参数realPayRecId不存在\n");
                return QueryHelper.getReturnInfo(false,"退款信息缺少参数 realPayRecId ，请与管理员联系！");
            }
            //支付id不是真实id
            String realPayRecInnerId  = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(realPayRecId);
            if(StringUtils.isBlank(realPayRecInnerId)){
                bufferLogs.append("【^-^】找不到对应的支付记录ID\n");
                return QueryHelper.getReturnInfo(false,"找不到 realPayRecId:"+realPayRecId+"对应的支付记录，请与管理员联系！");
            }

            RealPayRecord rpr  = IsoneModulesEngine.realPayRecordService.get(realPayRecInnerId);
            if (rpr == null) {
                bufferLogs.append("【^-^】支付记录不存在\n");
                return QueryHelper.getReturnInfo(false,"找不到支付记录ID是:"+ realPayRecInnerId+"对应的支付记录，请与管理员联系！");
            }

            // Money is an integer amount that must be positive; zero, negative or absent values
            // stop the refund.
            long refundMoney = jRefundRec.optLong("money");
            if(refundMoney<=0){
                bufferLogs.append("【^-^】退款金额不能小于或等于零\n");
                return QueryHelper.getReturnInfo(false,"退款金额不能小于或等于零！");
            }

            //获取退款单参数
            String refundRecId = jRefundRec.optString("id");
            String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);

            bufferLogs.append("【^-^】退款记录refundRecId为"+refundRecId+"\n");
            bufferLogs.append("【^-^】退款单refundDocId为"+refundDocId+"\n");

            JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
            if (jRefundDoc == null) {
                bufferLogs.append("【^-^】退款单不存在\n");
                return QueryHelper.getReturnInfo(false,"退款失败,找不到退款单ID是:"+refundDocId+"的退款单");
            }

            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
            // jRefundRec is replaced by the matching entry inside the refund document, so later
            // changes land in the document that is saved.
            jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
            if (jRefundRec == null) {
                bufferLogs.append("【^-^】退款记录不存在\n");
                return QueryHelper.getReturnInfo(false,"退款记录不存在，id为"+refundRecId);
            }
            String state = jRefundRec.optString("state");
            // State "1" means already refunded, so a repeated request ends early as a success
            // without calling the gateway.
            if (StringUtils.equals("1", state)) {
                bufferLogs.append("【^-^】已退款成功过\n");
                return QueryHelper.getReturnInfo(true,"已退款成功，不需要再次发起退款请求");
            }

            //获取商户配置参数
            String paymentId = rpr.getPaymentId();
            // Gateway, partner, key and refund notify URL are reloaded for the payment's merchant;
            // signType and charset keep their current field values.
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            payGateway = (String) hm.get("payGateway");
            partnerId = (String) hm.get("partnerId");
            key = (String) hm.get("key");
            refundNotifyUrl = (String) hm.get("refundNotifyUrl");
            if(StringUtils.isNotBlank(refundNotifyUrl)){
                refundNotifyUrl = PaymentUtil.getHttpUrl(refundNotifyUrl,"/payment");
            }


            //退款的订单号
            String currDate= DateUtil.getStringDate(System.currentTimeMillis(),"yyyyMMddHHmmss");
            String randomNum = RandomStringUtils.randomNumeric(4);
            String out_refund_no = currDate + randomNum;
            // With a 14-digit timestamp T and four random digits R, the gateway orderNo is T+R and
            // merchOrderNo is R+T, both 18 characters. The R+T value is the one saved in the
            // relation later.
            String orderNo = randomNum+ currDate;

            Map<String,String> params = new ConcurrentHashMapExt<>();
            params.put("service",refundService);
            params.put("version",version);
            params.put("partnerId",partnerId);
            params.put("signType",signType);
            // 退款流水号
            params.put("orderNo",out_refund_no);
            params.put("merchOrderNo",orderNo);
            params.put("tradeNo", rpr.getBankSN());
            params.put("refundAmount", PriceUtil.getMoneyValue(refundMoney));
            params.put("refundTime", DateUtil.getShortDate(System.currentTimeMillis()));
            if(StringUtils.isNotBlank(refundNotifyUrl)){
                params.put("notifyUrl",refundNotifyUrl);
            }
            // Uses the refund document's reason name when a reason object exists; otherwise it
            // falls back to the default text.
            String reason = "其它原因";
            JSONObject jReason = jRefundDoc.optJSONObject("reason");
            if(jReason!=null){
                reason = jReason.optString("name");
            }
            params.put("refundReason",reason);
            //过滤参数
            Map<String, String> paraMap = YiJiFuUtil.paraFilter(params);
            String paramStr = YiJiFuUtil.buildPayParams(paraMap, key);
            String sign = YiJiFuUtil.md5Sign(paramStr,charset);
            params.put("sign", sign);
            bufferLogs.append("【^-^】请求参数为："+params.toString()+"\n");
            String result = HttpUtil.post(payGateway, params);
            bufferLogs.append("【^-^】返回参数为："+result+"\n");
            // A blank reply returns null rather than a result object.
            if (StringUtils.isBlank(result)){
                bufferLogs.append("【^-^】请求返回参数异常,参数为空\n");
                return null;
            }

            JSONObject jRetResult  = new JSONObject(result);
            String isSuccess = jRetResult.optString("success");
            if(!StringUtils.equals("true",isSuccess)){
                String resultMessage = jRetResult.optString("resultMessage");
                String msg = "通信通知失败,返回信息为"+ URLDecoder.decode(resultMessage,"utf-8");
                bufferLogs.append("【^-^】"+msg+"\n");
                return QueryHelper.getReturnInfo(false,msg);
            }

            String resultCode = jRetResult.optString("resultCode");
            // EXECUTE_PROCESSING is accepted like success here, because the refund may still
            // complete asynchronously.
            if(!StringUtils.equals("EXECUTE_SUCCESS",resultCode) &&
                    !StringUtils.equals("EXECUTE_PROCESSING",resultCode)){
                String resultMessage = jRetResult.optString("resultMessage");
                String msg = "错误代码为"+ resultCode+",返回信息为"+ URLDecoder.decode(resultMessage,"utf-8");
                bufferLogs.append("【^-^】"+msg+"\n");
                return QueryHelper.getReturnInfo(false,msg);
            }

            //验证签名
            boolean verifyOk = YiJiFuUtil.checkParam(jRetResult.getObjectMap(), key, charset);
            if(!verifyOk){
                String msg = "验证签名不通过";
                bufferLogs.append("【^-^】"+msg+"\n");
                return QueryHelper.getReturnInfo(false,msg);
            }
            // On EXECUTE_SUCCESS, money and factRefundPrice are rewritten from the gateway's
            // refundAmount, scaled by multiply100, and fMoney keeps the raw string. On
            // EXECUTE_PROCESSING the state becomes "2".
            if(StringUtils.equals("EXECUTE_SUCCESS",resultCode)){
                //退款成功
                String refundAmt = jRetResult.optString("refundAmount");
                jRefundRec.put("serialNo",jRetResult.optString("tradeNo"));
                jRefundRec.put("state","1"); // 标记为已退款
                jRefundRec.put("money",PriceUtil.multiply100(refundAmt));
                jRefundRec.put("factRefundPrice",PriceUtil.multiply100(refundAmt));
                try{
                    jRefundRec.put("fMoney",refundAmt);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                bufferLogs.append("【^-^】退款成功！\n");
            }else if(StringUtils.equals("EXECUTE_PROCESSING",resultCode)) {
                //退款处理中
                jRefundRec.put("state","2"); // 标记为退款中
                bufferLogs.append("【^-^】退款处理中！\n");
            }else {
                jRefundRec.put("state","3"); // 退款失败
                bufferLogs.append("【^-^】退款失败！\n");
            }
            // Every path that reaches here stamps the time of the refund request.
            jRefundRec.put("refundOrderTime",System.currentTimeMillis());
            // If the document's refund info is empty, the record is added so that the saved
            // document carries it.
            if(jRefundInfo.length() == 0){
                jRefundInfo.put(jRefundRec);
            }
            jRefundDoc.put("refundInfo",jRefundInfo);
            // The document's overall refund state is recomputed from its records before the
            // document is saved.
            RefundOrderUpdateUtil.setRefundState(jRefundDoc,"u_sys");
            IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
            // Links the merchant order number sent to the gateway with the refund record id, under
            // the Yijifu fast-pay prefix.
            RelationUtil.saveRefundRecIdRelation(RelationIdPrefix.relYijifuFastPay.name(),orderNo,refundRecId);
            jResult.put("success",true);
            jResult.put("msg","退款成功");
            return jResult;
        }catch (Exception e){
            String error = "【^-^】请求退款异常,原因为："+e.getMessage();
            bufferLogs.append(error+"\n");
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false,error);
        }finally {
            // Logging is wrapped in its own try so that a logging failure cannot replace the
            // result being returned.
            try {
                bufferLogs.append("【^-^】系统处理数据结束\n");
                PaymentLogUtil.addLogByRefundRec(jRefundRec,"refund",bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does no query itself. It reloads gateway, partner and key for the payment, packs them with
     * the trade identifiers into a JSON string and adds it to YiJiFuFastPayQueryTask's queue.
     * Success here means only that the task was queued.
     */
    @Override
    public JSONObject query(JSONObject jPayRec)throws Exception{
        try{
            //获取参数
            String paymentId = jPayRec.optString("paymentId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            payGateway = (String)hm.get("payGateway");
            partnerId = (String)hm.get("partnerId");
            key = (String)hm.get("key");
            //加入到异步查询任务中
            JSONObject jParam = new JSONObject();
            jParam.put("service","tradePolymerQuery");
            jParam.put("version",version);
            jParam.put("partnerId",partnerId);
            jParam.put("signType",signType);
            jParam.put("charset",charset);
            jParam.put("key",key);
            jParam.put("payGateway",payGateway);
            jParam.put("payInterfaceId",jPayRec.optString("payInterfaceId"));
            // The payment record's outerId is passed as payRecId, and the tradeNo is the one
            // getPayHTML stored on the record.
            jParam.put("payRecId",jPayRec.optString("outerId"));
            jParam.put("tradeNo",jPayRec.optString("tradeNo"));
            YiJiFuFastPayQueryTask.addTaskQueue(jParam.toString());
        }catch (Exception e){
            e.printStackTrace();
            return QueryHelper.getReturnInfo(false,"出现异常,请联系管理员.异常信息:"+e.getMessage());
        }
        return QueryHelper.getReturnInfo(true,"加入查询队列成功");
    }
}
