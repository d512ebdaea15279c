package net.taltevan.isone.modules.payment.applyimpl;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import net.taltevan.isone.modules.payment.applyimpl.encrypt.upmputil.UpmpConfig;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.upmputil.UpmpService;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UpmpPay extends AbstractPayInterface {

  @Override
  public String getPayHTML(JSONObject jPayRec) throws Exception {
    //真实支付信息
    if (RealPayRecordUtil.isRealPayRec(jPayRec)) {
      // Real-pay records are handled entirely by UpmpRealPay, so none of the config or logging
      // below runs for them.
      UpmpRealPay p = new UpmpRealPay();
      return p.getPayHTML(jPayRec);
    }
    String msg = "";
    StringBuffer html = new StringBuffer();
    // The log buffer is written once in the finally block, so every early return and every
    // exception still leaves a request log entry.
    StringBuffer bufferLogs = new StringBuffer("【^-^】" + "1-1手机银联(UPMP)支付控件提交表单开始:" + "\n");
    try {
      // checkPaymentParam writes static UpmpConfig fields and the request below reads them.
      // Holding the class lock across both steps stops another payment's parameters from replacing
      // them partway through.
      synchronized (UpmpConfig.class) {
      String paymentId = jPayRec.optString("paymentId");//当前使用的支付id
      // An empty string means every required parameter was found and copied into UpmpConfig. Any
      // other text is the user-facing error and is returned unchanged.
      msg = checkPaymentParam(paymentId);
      if (StringUtils.isNotBlank(msg)) {
        bufferLogs.append("【^-^】" + msg + "\n");
        return msg;
      }
      out_trade_no = jPayRec.optString("payRecId");//订单号，必填  
      StringBuffer subjectBuffer = new StringBuffer();
      subjectBuffer.append(jPayRec.optString("aliasCode"));  
      subject = subjectBuffer.toString();  //支付详情
      // The amount is in fen (cents) and optLong gives 0 when the key is missing, so a record with
      // 1250 sends orderAmount "1250".
      total_fee = jPayRec.optLong("needPayMoneyAmount")+""; //支付金额
      Map<String, String> req = new HashMap<String, String>();
      req.put("version", UpmpConfig.VERSION);//版本号
      req.put("charset", UpmpConfig.CHARSET);//字符编码
      req.put("transType", "01");//交易类型 
      req.put("merId", UpmpConfig.MER_ID);//商户代码
      req.put("backEndUrl",UpmpConfig.MER_BACK_END_URL);//通知地址(后台通知地址)
      req.put("frontEndUrl",UpmpConfig.MER_FRONT_END_URL);//前台通知地址
      req.put("orderDescription", subject);//订单描述（商品描述）
      // A 14-digit local timestamp down to the second. The gateway query in getFromBank later
      // needs this value back as orderTime.
      req.put("orderTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));//交易开始时间
      // 交易超时时间
      req.put("orderTimeout", "");//订单超时时间
      // orderNumber is the pay record id, not the order id. getFromBank compares the
      // notification's orderNumber against payRecId.
      req.put("orderNumber", out_trade_no);//订单号 
      req.put("orderAmount", total_fee);//订单金额（单位：分）
      req.put("orderCurrency", "156");//交易币种
      // The order id goes in the reserved field, separate from orderNumber.
      req.put("reqReserved", jPayRec.optString("orderId"));
      Map<String, String> resp =new HashMap<String, String>();
      // trade fills resp in place. False means the exchange failed validation, and no tn is read
      // in that case.
      boolean validResp=UpmpService.trade(req,resp);
      if(!validResp){
        msg ="银联验证失败";
        bufferLogs.append("【^-^】" + msg + "\n");
        return msg;
      }
      String tn =  resp.get("tn");
      String type =jPayRec.optString("type");//手机的支付方式,浏览器使用
      // Native app clients take the tn straight to the payment control, so no link or form is
      // built for them.
      if("native".equals(type)){
        bufferLogs.append("【^-^】" + tn + "\n");
        return tn;
      }
      String resultUrl = URLEncoder.encode(UpmpConfig.MER_FRONT_RETURN_URL,"UTF-8");//商户前台执行结果UNI地址
      // The comma-separated payload is Base64-encoded and then URL-encoded so that its '=' and '+'
      // characters survive as one query parameter of the uppay link.
      String payData="tn="+tn+",resultUrl="+resultUrl+",usetestmode="+UpmpConfig.USETESTMODE+"";
      String base64Paydata = Base64.encodeBase64String(payData.getBytes());
      String finily = URLEncoder.encode(base64Paydata,"UTF-8");
      finily = "uppay://uppayservice/?style=token&paydata="+finily;
      html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + finily + "\"/>");
      html.append("<input type=\"submit\" value=\"提交付款\"/>");
      html.append("</form>");
      bufferLogs.append("【^-^】" + html.toString() + "\n");
      }
    } catch (Exception e) {
      e.printStackTrace();
      msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
      bufferLogs.append("【^-^】" + msg + "\n");
      return msg;
    } finally {
      IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
    }
    // Filled only on the browser path. The native path has already returned the tn.
    return html.toString();
  }


  /**
   * Checks the keys in a fixed order and returns the message for the first one missing. Values
   * already copied into UpmpConfig before that point stay set. Returns "" when all required keys
   * are present; usetestmode defaults to "false" and paymethod is optional.
   */
  private String checkPaymentParam(String paymentId) throws Exception {
    ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
    // An empty parameter map means no configuration exists for this paymentId at all.
    if (hm.size() <= 0) {
      return "支付接口参数没有配置，请与管理员联系";
    } else {
      if (hm.containsKey("trade")) {
        UpmpConfig.TRADE_URL=(String) hm.get("trade");
      } else {
        return "银联支付网关参数trade没有配置，请与管理员联系！";
      }
      if(hm.containsKey("query")){
        UpmpConfig.QUERY_URL=(String) hm.get("query");
      }else{
        return "银联查询网关参数trade没有配置，请与管理员联系！";
      }
      if(hm.containsKey("usetestmode")){
        UpmpConfig.USETESTMODE=(String) hm.get("usetestmode");
      }else{
        UpmpConfig.USETESTMODE="false";
      }
      if (hm.containsKey("merId")) {
        UpmpConfig.MER_ID=(String) hm.get("merId");
      }else {
        return "银联商户Id没有配置，请与管理员联系！";
      }
      if(hm.containsKey("merKey")){
        UpmpConfig.SECURITY_KEY=(String) hm.get("merKey");
      }else{
        return "银联商户密钥没有配置，请与管理员联系！";
      }
      if (hm.containsKey("callback_url")) {
        UpmpConfig.MER_BACK_END_URL=(String) hm.get("callback_url");
      } else {
        return "银联商户回调地址没有配置，请与管理员联系！";
      }
      String front_url = "";
      if (hm.containsKey("front_url")) {
        front_url = (String) hm.get("front_url");
      } else {
        return "银联商户前台回调地址没有配置，请与管理员联系！";
      }
      // The front URL is passed through PaymentUtil.getHttpUrl with "/payment" before use. A blank
      // result is rejected even though the key exists.
      front_url=PaymentUtil.getHttpUrl(front_url, "/payment");
      if(StringUtils.isBlank(front_url)) {
        return "参数merURL没有配置，请与管理员联系！";
      }
      UpmpConfig.MER_FRONT_END_URL=front_url;
      if (hm.containsKey("paymethod")) {
        paymethod=(String) hm.get("paymethod");
      }
      if(hm.containsKey("resultUrl")){
        UpmpConfig.MER_FRONT_RETURN_URL=(String) hm.get("resultUrl");
      }else{
        return "银联商户前台执行结果地址没有配置，请与管理员联系！";
      }
    }
    return "";
  }

  /**
   * Same flow as getPayHTML, but the client type comes from the request's "type" parameter and the
   * result is written to the response instead of being returned. On success it returns an empty
   * string.
   */
  public String toPay(JSONObject payRec, HttpServletRequest request, HttpServletResponse response) throws Exception {
    //真实支付信息
    if (RealPayRecordUtil.isRealPayRec(payRec)) {
      UpmpRealPay p = new UpmpRealPay();
      return p.toPay(payRec, request, response);
    }
    String msg = "";
    StringBuffer html = new StringBuffer();
    StringBuffer bufferLogs = new StringBuffer("【^-^】" + "1-2手机银联(UPMP)支付控件提交表单开始:" + "\n");
    try {
      synchronized (UpmpConfig.class) {
      String paymentId = payRec.optString("paymentId");//当前使用的支付id
      msg = checkPaymentParam(paymentId);
      if (StringUtils.isNotBlank(msg)) {
        bufferLogs.append("【^-^】" + msg + "\n");
        return msg;
      }
      out_trade_no = payRec.optString("payRecId");//订单号，必填  
      StringBuffer subjectBuffer = new StringBuffer();
      subjectBuffer.append(payRec.optString("aliasCode"));
      subject = subjectBuffer.toString();  //支付详情
      total_fee = payRec.optLong("needPayMoneyAmount")+""; //支付金额
      Map<String, String> req = new HashMap<String, String>();
      req.put("version", UpmpConfig.VERSION);//版本号
      req.put("charset", UpmpConfig.CHARSET);//字符编码
      req.put("transType", "01");//交易类型 
      req.put("merId", UpmpConfig.MER_ID);//商户代码
      req.put("backEndUrl",UpmpConfig.MER_BACK_END_URL);//通知地址(后台通知地址)
      req.put("frontEndUrl",UpmpConfig.MER_FRONT_END_URL);//前台通知地址
      req.put("orderDescription", subject);//订单描述（商品描述）
      req.put("orderTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));//交易开始时间
      // 交易超时时间
      req.put("orderTimeout", "");//订单超时时间
      req.put("orderNumber", out_trade_no);//订单号 
      req.put("orderAmount", total_fee);//订单金额（单位：分）
      req.put("orderCurrency", "156");//交易币种
      req.put("reqReserved", payRec.optString("orderId"));
      Map<String, String> resp =new HashMap<String, String>();
      boolean validResp=UpmpService.trade(req,resp);
      if(!validResp){
        msg ="银联验证失败";
        bufferLogs.append("【^-^】" + msg + "\n");
        return msg;
      }
      String tn =  resp.get("tn");
      String type =request.getParameter("type");//手机的支付方式,浏览器使用
      if("native".equals(type)){
        bufferLogs.append("【^-^】" + tn + "\n");
        // The tn is printed as the response body. Nothing is added to html, so the method returns
        // "".
        response.getWriter().print(tn);
      }else{
        String resultUrl = URLEncoder.encode(UpmpConfig.MER_FRONT_RETURN_URL,"UTF-8");//商户前台执行结果UNI地址
        String payData="tn="+tn+",resultUrl="+resultUrl+",usetestmode="+UpmpConfig.USETESTMODE+"";
        String base64Paydata = Base64.encodeBase64String(payData.getBytes());
        String finily = URLEncoder.encode(base64Paydata,"UTF-8");
        bufferLogs.append("【^-^】" + finily + "\n");
        response.sendRedirect("uppay://uppayservice/?style=token&paydata="+finily+"");
      }
      }
    } catch (Exception e) {
      e.printStackTrace();
      msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
      bufferLogs.append("【^-^】" + msg + "\n");
      return msg;
    } finally {
      IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
    }
    return html.toString();
  }


  /**
   * Builds a 17-digit timestamp down to the millisecond, so two calls in the same millisecond
   * return the same string.
   */
  public static String generateOrdrNo() {
    DateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    StringBuilder sb = new StringBuilder(formater.format(new Date()));
    return sb.toString();
  }


  /**
   * Returns "" on success and an error message otherwise. Every exception, including the
   * validation failures thrown below, is caught and turned into an ERROR15 message.
   */
  @Override
  public String getFromBank(HttpServletRequest request, JSONObject jPayRec, String strMs, String signMs) throws Exception {
    String errorMsg = "";
    try {
      String orderId = jPayRec.getString("orderId");
      JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
      if (order != null) {

        //重新查询确认一遍交易成功才进行自己的业务逻辑
        Map<String, String> req = new HashMap<String, String>();
        // Rebuilds a query from the notification's own orderTime and orderNumber, so the gateway
        // confirms the status rather than the callback alone being trusted.
        req.put("version",UpmpConfig.VERSION); 	  //版本号
        req.put("charset",UpmpConfig.CHARSET); 	  //字符编码
        req.put("transType","01"); 	      //交易类型 	
        req.put("merId",UpmpConfig.MER_ID);		      //商户代码
        req.put("orderTime", request.getParameter("orderTime"));   //订单发送时间
        req.put("orderNumber", request.getParameter("orderNumber")); 	  //订单号
        Map<String,String> merReservedMap=new HashMap<String,String>();
        merReservedMap.put("test","test");
        req.put("merReserved", UpmpService.buildReserved(merReservedMap)); //保留域
        Map<String, String> resp = new HashMap<String, String>();
        boolean validResp = UpmpService.query(req, resp);
        // The callback's respCode is checked only after the query has run. Any value other than
        // "00" aborts before the order is touched.
        String respCode = request.getParameter("respCode");
        if (!"00".equals(respCode)) {
          errorMsg = "手机银联支付失败，请与管理员联系";
          throw new RuntimeException(errorMsg);
        }
        // Payment counts only when three things hold: the query response is valid, its transStatus
        // is "00", and the notified orderNumber equals this pay record's id. That last check stops
        // one record's notification from settling another.
        if (validResp && "00".equals(resp.get("transStatus")) && jPayRec.optString("payRecId").equals(request.getParameter("orderNumber"))) {
          // 商户订单支付成功，添加自己的商户业务逻辑处理
        } else {
          errorMsg = "手机银联支付验证失败，请与管理员联系";
          throw new RuntimeException(errorMsg);
        }

        JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
        String userId = jBuyInfo.optString("userId");
        String tranSerialNo = request.getParameter("orderNumber");
        String amt = PriceUtil.getMoneyValue(jPayRec.optLong("needPayMoneyAmount"));
        // The stored amount is converted to a money string and back to a long with PriceUtil
        // before it is recorded as paid.
        long payMoneyAmount = PriceUtil.multiply100(amt);

        //修改支付记录
        JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
        JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
        // The record is marked fully paid: needPayMoneyAmount becomes 0 and the state becomes "1".
        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
        newPayRec.put("tranSerialNo", tranSerialNo);
        newPayRec.put("state", "1");
        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

        JSONObject jPayDetails = new JSONObject();
        String curTime = String.valueOf(System.currentTimeMillis());
        OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
        jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
        jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
        jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
        jPayDetails.put("tranSerialNo", tranSerialNo);
        jPayDetails.put("state", "1");
        jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
        jPayDetails.put("createTime", curTime);
        jPayDetails.put("payTime", curTime);
        // Attaches a detail entry with matching createTime and payTime, stamped with the current
        // epoch milliseconds.
        OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

        //修改订单
        JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
        long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
        long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
        // The outstanding total is clamped at zero. For example, 1000 outstanding with a 1500
        // payment gives 0 outstanding, while the paid total still grows by the full 1500.
        totalOrderNeedPayPrice -= payMoneyAmount;
        if (totalOrderNeedPayPrice < 0) {
          totalOrderNeedPayPrice = 0;
        }
        totalOrderPayPrice += payMoneyAmount;
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
        // The order is saved before paySuccess runs, so a paySuccess failure leaves the payment
        // recorded but the order status unchanged.
        IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
        // paySuccess runs only when nothing is left to pay. Partial payments only update the
        // totals.
        if (totalOrderNeedPayPrice == 0) {
          boolean isOk = paySuccess(request, orderId, userId);
          if (!isOk) {
            errorMsg = "修改订单状态失败，请与管理员查正!";
          }
        }

      } else {
        errorMsg = "ERROR1，订单不存在，请与管理员联系";
      }
    } catch (Exception e) {
      e.printStackTrace();
      errorMsg = "ERROR15，手机银联通知处理失败，请与管理员联系" + e.getMessage();
    }

    return errorMsg;
  }

  /**
   * Not supported for this channel; it always returns null.
   */
  @Override
  public JSONObject refund(JSONObject jPayRec) throws Exception {
    return null;
  }
  /**
   * Always returns null; the static Query below does the real status lookup.
   */
  @Override
  public JSONObject query(JSONObject jPayRec) throws Exception {
    return null;
  }

  /**
   * Returns an empty JSON object when the query validates, and {state: "err", msg} otherwise. The
   * response content itself is not inspected.
   */
  public static JSONObject Query(String orderId) throws Exception {
    JSONObject jResult = new JSONObject();
    try {
      JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
      if (order == null) {
        jResult.put("state", "err");
        jResult.put("msg", "订单不存在");
        return jResult;
      }
      JSONObject payRecs =  order.getJSONObject("payRecs");
      // Uses whichever pay record key the iterator yields first. An empty payRecs makes next()
      // throw, which ends in the "未知错误" branch.
      String orderNumber = (String)payRecs.keys().next();
      // The record's lastModifyTime is sent as orderTime. The gateway matches on this value
      // together with orderNumber.
      String orderTime = payRecs.optJSONObject(orderNumber).optString("lastModifyTime");
      Map<String, String> req = new HashMap<String, String>();
//封装所有初始化参数
      req.put("version",UpmpConfig.VERSION); 	  //版本号
      req.put("charset",UpmpConfig.CHARSET); 	  //字符编码
      req.put("transType","01"); 	      //交易类型
      req.put("merId", UpmpConfig.MER_ID);		      //商户代码
      req.put("orderTime", orderTime);   //订单发送时间
      req.put("orderNumber", orderNumber); 	  //订单号
      Map<String,String> merReservedMap=new HashMap<String,String>();
      merReservedMap.put("test","test");
      req.put("merReserved", UpmpService.buildReserved(merReservedMap)); //保留域
      Map<String, String> resp = new HashMap<String, String>();
      boolean validResp = UpmpService.query(req, resp);
      if (!validResp) {
        jResult.put("state", "err");
        jResult.put("msg", "验证签名失败");
      }
    } catch (Exception e) {
      jResult.put("state", "err");
      jResult.put("msg", "未知错误");
    }
    return jResult;
  }

}
