/*
 * Asks a payment gateway for the state of one order and applies the answer to local payment data.
 * exec reads a JSON parameter string, builds a signed query through UMSPayServiceImpl, and
 * branches on the returned transState: "1" runs successUpdate, "2" runs failedUpdate, and "0" or
 * "3" re-submit the task through addTaskQuery. Re-submission counts attempts per
 * payInterfaceId/payRecId pair and per calendar day in a pigeon flex object, spacing the runs
 * further apart until it stops. Each update goes either to a RealPayRecord or to a payment entry
 * inside an order JSON. Log text gathers in a StringBuffer that exec stores in its finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.chinaums.pay.api.entities.QueryEntity;
import com.chinaums.pay.api.impl.DefaultSecurityService;
import com.chinaums.pay.api.impl.UMSPayServiceImpl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ChinaUmsPayQueryTask implements ITask {

  /**
   * Raw JSON set by init and read back through getParams, including by successUpdate to find the
   * pay interface id. It is passed unchanged to every re-submitted task.
   */
  private String params;

  @Override
  public void init(String params) throws Exception {
    this.params = params;
  }

  @Override
  public String getParams() throws Exception {
    return params;
  }


  /**
   * The log entry is written whether the state update succeeds or throws; exceptions from the
   * update are rethrown after logging.
   */
  @Override
  public void exec() throws Exception {
    StringBuffer bufferLogs=new StringBuffer("银联全民付，查询开始：");
    // A blank parameter string returns before the try/finally, so no payment log is written.
    if(StringUtils.isBlank(params)){
      return;
    }
    // Missing keys become empty strings through optString, not errors.
    JSONObject jParam= new JSONObject(params);
    String orderDate=jParam.optString("orderDate");
    String merOrderId=jParam.optString("merOrderId");
    String transId=jParam.optString("transId");
    String merId=jParam.optString("merId");
    String merTermId=jParam.optString("merTermId");
    String publicKeyMod=jParam.optString("publicKeyMod");
    String publicKeyExp=jParam.optString("publicKeyExp");
    String privateKeyExp=jParam.optString("privateKeyExp");
    String privateKeyMod=jParam.optString("privateKeyMod");
    String queryOrderUrl=jParam.optString("queryOrderUrl");

    // The private-key exponent and modulus (hex) sign the request; the public-key pair verifies
    // the response.
    DefaultSecurityService ss = new DefaultSecurityService(); // 设置签名密钥，与验签密钥
    ss.setSignKeyExpHex(privateKeyExp);
    ss.setSignKeyModHex(privateKeyMod);
    ss.setVerifyKeyExpHex(publicKeyExp);
    ss.setVerifyKeyModHex(publicKeyMod);
    UMSPayServiceImpl service = new UMSPayServiceImpl();
    service.setSecurityService(ss);
    service.setQueryServiceURL(queryOrderUrl);
    QueryEntity queryOrder = new QueryEntity();
    queryOrder.setMerId(merId);
    queryOrder.setMerOrderId(merOrderId);
    queryOrder.setMerTermId(merTermId);
    queryOrder.setTransId(transId);
    queryOrder.setOrderDate(orderDate);
    // The request time uses the current clock as 14 digits, yyyyMMddHHmmss.
    SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    String curreTime = sf.format(new Date());
    queryOrder.setReqTime(curreTime);
    // Pre-set so the state read below never dereferences null when the query throws; in that case
    // a retry has already been scheduled in the catch block.
    QueryEntity respOrder=new QueryEntity();
    try {
      respOrder = service.queryOrder(queryOrder);
    } catch (Exception e) {
      bufferLogs.append("订单查询失败:"+e.getMessage());
      e.printStackTrace();
      addTaskQuery(params);
    }
    String transState=respOrder.getTransState();
    try{
      // Any transState other than these four values changes no data and only the start of the log
      // text is stored.
      if("1".equals(transState)){
        successUpdate(respOrder,bufferLogs);
      }else if("0".equals(transState)){
        addTaskQuery(params);
      }else if("2".equals(transState)){
        failedUpdate(respOrder,bufferLogs);
      }else if("3".equals(transState)){
        addTaskQuery(params);
      }
    }catch (Exception e){
      bufferLogs.append("订单状态修改失败，订单号："+respOrder.getMerOrderId()+"。失败原因："+e.getMessage());
      throw e;
    }finally {
      // The log is keyed by merOrderId from the parameters, not by the id in the response.
      PaymentLogUtil.addLogByRealPayRecId(merOrderId, "payQuery", bufferLogs.toString());
    }
  }

  /**
   * Needs payInterfaceId and payRecId in the parameters, or nothing is scheduled. It reads today's
   * count, turns it into a run time, submits a fresh task, and only then adds one to the count.
   * Example: a count of 0 schedules a run in 5 minutes and stores 1; a count of 5 gives -1, so
   * nothing is submitted and the count stays.
   */
  public static void addTaskQuery(String params) throws Exception{
    if(StringUtils.isBlank(params)){
      return;
    }
    JSONObject jParams=new JSONObject(params);
    String payInterfaceId=jParams.optString("payInterfaceId");
    String payRecId=jParams.optString("payRecId");
    if(StringUtils.isBlank(payInterfaceId)||StringUtils.isBlank(payRecId)){
      return;
    }
    ChinaUmsPayQueryTask task=new ChinaUmsPayQueryTask();
    int times=task.getQueryTimes(payInterfaceId,payRecId);
    long when= task.getExecTime(times);
    if(when!=-1){
      task.init(params);
      IsoneJobsEngine.taskRunner.submit(task, when);
      task.updateQueryTimes(payInterfaceId,payRecId,1);
    }
  }

  /**
   * Returns the stored count only when its dateTime equals today's yyyyMMdd number. A missing
   * object or an older day gives 0, so counting starts again each day.
   */
  private int getQueryTimes(String payInterfaceId,String payRecId) throws Exception {
    String id=getTimesObjId(payInterfaceId,payRecId);
    String json=getPigeon().getFlexObjectFactory().getContent(id);
    if(StringUtils.isBlank(json)){
      return 0;
    }
    long formatTime=getFormatTime();
    JSONObject jsonObject=new JSONObject(json);
    long dateTime=jsonObject.optLong("dateTime");
    if(formatTime==dateTime){
      return jsonObject.optInt("queryTime",0);
    }
    return 0;
  }

  /**
   * addTaskQuery, getQueryTimes and updateQueryTimes all reach the same stored object through this
   * key.
   */
  private String getTimesObjId(String payInterfaceId,String payRecId){
    return "queryId_"+payInterfaceId+"_"+payRecId;
  }

  private IPigeonEngine getPigeon() throws Exception{
    return StaticPigeonEngine.pigeon;
  }


  /**
   * Today's date in the default time zone as an eight-digit yyyyMMdd number. It is only compared
   * for equality, so a new day resets the counts.
   */
  private long getFormatTime(){
    long currTime=System.currentTimeMillis();
    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");
    String sTime=sdf.format(currTime);
    return Long.parseLong(sTime);
  }

  /**
   * Maps the attempt count to a delay: 0 gives 5 minutes (300000 ms), 1 gives 10, 2 gives 20, 3
   * gives 30 and 4 gives 60. Any other count, including a negative one, gives -1, which stops
   * scheduling. This allows at most five scheduled queries per pair per day, spread over 125
   * minutes.
   */
  private long getExecTime(int times) throws Exception{
    long when = -1;
    long now=System.currentTimeMillis();
    if(times == 0){
      when=now+1000 * 60 * 5;
    }else if(times ==1){
      when=now+1000 * 60 * 10;
    }else if(times ==2){
      when=now+1000 * 60 * 20;
    }else if(times ==3){
      when=now+1000 * 60 * 30;
    }else if(times ==4){
      when=now+1000 * 60 * 60;
    }
    return when;
  }


  /**
   * Holds the pigeon lock on the key while it reads, changes and saves, and releases it in finally
   * even if saving throws. On the same day it adds queryTime to the stored count; on an older day
   * or a missing object it starts from queryTime. It returns the key.
   */
  public String updateQueryTimes(String payInterfaceId,String payRecId,int queryTime) throws Exception {
    String id=getTimesObjId(payInterfaceId,payRecId);
    this.getPigeon().getLock().Lock(id);
    try {
      long formatTime=getFormatTime();
      String json=getPigeon().getFlexObjectFactory().getContent(id);
      JSONObject jsonObj=null;
      if(StringUtils.isBlank(json)){
        jsonObj=new JSONObject();
        jsonObj.put("objId",id);
        jsonObj.put("queryTime",queryTime);
      }else{
        jsonObj=new JSONObject(json);
        int amount=jsonObj.optInt("queryTime");
        long dateTime=jsonObj.optLong("dateTime");
        if(formatTime==dateTime){
          jsonObj.put("queryTime",amount+queryTime);
        }else{
          jsonObj.put("queryTime",queryTime);
        }
      }
      // jsonObj is assigned in both branches above, so this block runs every time. It stamps
      // today's day number, which getQueryTimes compares.
      if(jsonObj!=null){
        jsonObj.put("dateTime",formatTime);
        jsonObj.put("updateTime", DateUtil.getLongDate(System.currentTimeMillis()));
        getPigeon().getFlexObjectFactory().saveContent(id,jsonObj.toString());
      }
    }finally {
      getPigeon().getLock().Unlock(id);
    }
    return id;
  }

  /**
   * Builds an object holding only the given status and msg.
   */
  private JSONObject setResultInfo(String status,String msg) throws Exception{
    JSONObject jResult=new JSONObject();
    jResult.put("status",status);
    jResult.put("msg",msg);
    return jResult;
  }

  /**
   * The response's merOrderId serves as the pay record id. The amount is parsed with
   * Long.parseLong, so a non-numeric transAmt throws; exec logs that error and rethrows it.
   */
  private void successUpdate(QueryEntity respOrder,StringBuffer bufferLogs) throws Exception{
    String payRecId=respOrder.getMerOrderId();
    String transAmt=respOrder.getTransAmt();
    String transId=respOrder.getTransId();
    String orderDate=respOrder.getOrderDate();
    String orderTime=respOrder.getOrderTime();

    // Real pay record path. The id is mapped through orderService. The method stops if the record
    // is missing or already "paid", so a repeated success never adds the amount twice.
    if(RealPayRecordUtil.isRealPayRec(payRecId)){
      String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
      RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
      if(rpr == null){
        bufferLogs.append("取不到支付记录ID是:" + realPayRecId + "的支付记录 \n");
        return;
      }
      if(rpr.getPayState().equals("paid")){
        bufferLogs.append("该支付记录"+realPayRecId+"已支付。");
        return;
      }
      // Re-points the record at the pay interface named in this task's parameters before it is
      // saved.
      RealPayRecordUtil.resetInterface(rpr, QueryHelper.getPayInterfaceId(getParams()));
      // 修改订单状态
      long LAmount = Long.parseLong(transAmt);
      BigDecimal paidAmount = rpr.getPaidMoneyAmount() == null ? BigDecimal.ZERO : rpr.getPaidMoneyAmount();
      // Adds to any amount already paid. Example: a null paid amount becomes 0, and with transAmt
      // "1500" the new paid amount is 1500, in the same units as transAmt.
      BigDecimal paidMoneyAmount = paidAmount.add(new BigDecimal(LAmount));
      rpr.setBankSN(transId);
      rpr.setPaidMoneyAmount(paidMoneyAmount);
      rpr.setPayState("paid");
      rpr.setPaidTime(System.currentTimeMillis());
      IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecId, rpr);
      bufferLogs.append("已修改订单状态，订单号:"+realPayRecId+",银行流水号:"+transId+"。");
      // Also writes the log text gathered so far to the system log service, separately from the
      // payment log written in exec.
      IsoneModulesEngine.logService.log(null,"u_sys","LogAction_payments_payQueryLog",bufferLogs.toString());
    }else{
      //支付记录转换成订单
      JSONObject order = IsoneOrderEngine.orderService.getOrder(payRecId);
      // Order path: payRecId is used both to load the order and to find its own entry in the
      // order's payment records.
      if(order==null){
        bufferLogs.append("订单记录不存在");
        return;
      }
      JSONObject jBuyInfo=OrderUtil.getBuyerInfo(order);
      String userId=jBuyInfo.optString("userId");
      long LAmount = Long.parseLong(transAmt);
      JSONObject jPayInfo=OrderUtil.getPayRecsInfo(order);
      JSONObject newPayRec=jPayInfo.optJSONObject(payRecId);
      // State "1" marks an entry already paid. Stopping here keeps the order totals from being
      // changed twice.
      if(newPayRec!=null && "1".equals(newPayRec.optString("state"))){
        bufferLogs.append("该支付记录"+payRecId+"已支付。");
        return;
      }
      // 转换支付记录
      OrderPriceUtil.setPriceLongValue(newPayRec,OrderPayPriceKey.payMoneyAmount,LAmount);
      OrderPriceUtil.setPriceLongValue(newPayRec,OrderPayPriceKey.needPayMoneyAmount,0);
      newPayRec.put("tranSerialNo", transId);
      newPayRec.put("state", "1");
      newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
      // The payment details copy the entry's payment and interface ids and repeat the amount,
      // serial number and paid state.
      JSONObject jPayDetails = new JSONObject();
      jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
      jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
      jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
      OrderPriceUtil.setPriceLongValue(jPayDetails,OrderPayPriceKey.payMoneyAmount,LAmount);
      jPayDetails.put("tranSerialNo", transId);
      jPayDetails.put("state", "1");
      jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));

      SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
      SimpleDateFormat other=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      // orderDate and orderTime are joined into a 14-digit yyyyMMddHHmmss string. createTime is
      // stored as "yyyy-MM-dd HH:mm:ss", and payTime is set to now.
      Date pd=sdf.parse(orderDate+orderTime);
      jPayDetails.put("createTime",other.format(pd));
      jPayDetails.put("payTime", other.format(new Date()));
      OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
      // 更新订单上的总金额
      JSONObject jPriceInfo=OrderUtil.getPriceInfo(order);
      long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderNeedPayPrice);
      long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderPayPrice);
      // 更新总需要支付金额
      totalOrderNeedPayPrice -= LAmount;
      if (totalOrderNeedPayPrice < 0) {
        totalOrderNeedPayPrice = 0;
      }
      // 更新总已支付金额
      totalOrderPayPrice += LAmount;
      OrderPriceUtil.setPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderNeedPayPrice,totalOrderNeedPayPrice);
      OrderPriceUtil.setPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderPayPrice,totalOrderPayPrice);

      IsoneOrderEngine.orderService.updateOrder(payRecId, order,userId);
      bufferLogs.append("订单查询成功，支付成功，已修改订单状态，订单号:"+payRecId+",银行流水号:"+transId+"。");
    }
  }

  /**
   * Mirrors successUpdate but records the failure. It never checks whether the record or entry is
   * already paid before overwriting its state.
   */
  private void failedUpdate(QueryEntity respOrder,StringBuffer bufferLogs) throws Exception{
    String payRecId=respOrder.getMerOrderId();
    String transAmt=respOrder.getTransAmt();
    String transId=respOrder.getTransId();
    String orderDate=respOrder.getOrderDate();
    String orderTime=respOrder.getOrderTime();

    if(RealPayRecordUtil.isRealPayRec(payRecId)){
      String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
      RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
      if(rpr == null){
        bufferLogs.append("取不到支付记录ID是:" + realPayRecId + "的支付记录 \n");
        return;
      }
      // Sets the state to "failed" and changes no amounts.
      rpr.setPayState("failed");
      IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecId, rpr);
      bufferLogs.append("订单查询成功，支付失败，订单号:"+realPayRecId+",银行流水号:"+transId+"。");
      IsoneModulesEngine.logService.log(null,"u_sys","LogAction_payments_payQueryLog",bufferLogs.toString());
    }else{
      //支付记录转换成订单
      JSONObject order = IsoneOrderEngine.orderService.getOrder(payRecId);
      if(order==null){
        bufferLogs.append("订单记录不存在");
        return;
      }
      JSONObject jBuyInfo=OrderUtil.getBuyerInfo(order);
      String userId=jBuyInfo.optString("userId");
      JSONObject jPayInfo=OrderUtil.getPayRecsInfo(order);
      JSONObject newPayRec=jPayInfo.optJSONObject(payRecId);
      newPayRec.put("tranSerialNo", transId);
      newPayRec.put("state", "0");
      // Because the amount is zero, the total updates below leave both totals as they were; the
      // only change is that a negative need is raised to 0.
      long LAmount = 0l;
      OrderPriceUtil.setPriceLongValue(newPayRec,OrderPayPriceKey.payMoneyAmount,LAmount);
      newPayRec.put("stateName", OrderHelper.getPayRecStateName("0"));
      JSONObject jPayDetails = new JSONObject();
      jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
      jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
      jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));

      OrderPriceUtil.setPriceLongValue(jPayDetails,OrderPayPriceKey.payMoneyAmount,LAmount);

      jPayDetails.put("tranSerialNo", transId);
      jPayDetails.put("state", "0");
      jPayDetails.put("stateName", OrderHelper.getPayRecStateName("0"));
      SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");

      Date pd=sdf.parse(orderDate+orderTime);
      // Unlike the success path, createTime is stored here as epoch milliseconds, not as a
      // formatted string.
      jPayDetails.put("createTime",pd.getTime());
      OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

      // 更新订单上的总金额
      JSONObject jPriceInfo=OrderUtil.getPriceInfo(order);
      long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderNeedPayPrice);
      long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderPayPrice);
      // 更新总需要支付金额
      totalOrderNeedPayPrice -= LAmount;
      if (totalOrderNeedPayPrice < 0) {
        totalOrderNeedPayPrice = 0;
      }
      // 更新总已支付金额
      totalOrderPayPrice += LAmount;
      OrderPriceUtil.setPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderNeedPayPrice,totalOrderNeedPayPrice);
      OrderPriceUtil.setPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderPayPrice,totalOrderPayPrice);
      IsoneOrderEngine.orderService.updateOrder(payRecId, order,userId);
      bufferLogs.append("订单查询成功，支付失败，订单号:"+payRecId+",银行流水号:"+transId+"。");
    }
  }
}
