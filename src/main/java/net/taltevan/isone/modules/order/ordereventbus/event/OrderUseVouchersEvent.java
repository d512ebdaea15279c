/*
 * Freezes the pick-up vouchers an order paid with and records the outcome in the order log.
 * onEvent reads the order and operator details from the event context and skips orders that fail
 * the configured rule. It then collects voucher ids and numbers from the order's pay records and
 * asks either the mall HTTP handler or the local delivery ticket service to freeze them. A failure
 * is rethrown to the caller, but only after the finally block has written a failure log; on
 * success it marks the order as having frozen vouchers, writes a success log and sends the buyer a
 * notice.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.deliveryticket.httputils.HttpMallHandler;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.DelVouchersOrderAddHelper;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderExceptionInfoHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderExceptionResultTypes;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单使用提货券
 *
 */
public class OrderUseVouchersEvent implements EventHandler {

  private String eventName;

  /**
   * Rule expression checked by OrderRuleHelper.isMatch; an order that does not match is left
   * untouched and the handler still returns 1.
   */
  private String condition;

  /**
   * Description passed with every freeze request; it can be replaced through its setter.
   */
  private String useVouchersDes = "订单使用提货券支付，订单将冻结提货券";

  @Override
  public int onEvent(String eventName, Map ctx) throws Exception {
    String orderId = (String) ctx.get("order_id");
    String userId = (String) ctx.get("order_update_userId");
    String realName = (String) ctx.get("order_update_userName");
    String time = (String) ctx.get("order_update_time");
    String ip = (String) ctx.get("order_update_ip");

    Object jObject = ctx.get("order_object");

    if (jObject == null)
      throw new Exception("订单对象为空。");

    JSONObject jOrder = (JSONObject) jObject;

    if (!OrderRuleHelper.isMatch(jOrder, condition))
      return 1;

    boolean success = Boolean.FALSE;
    String errMsg = null;
    // Both lists grow in step, one entry per matching pay record, so index i in each refers to the
    // same voucher.
    List<String> voucherIds = new Vector<String>();
    List<String> voucherNumbs = new Vector<String>();
    // Read before the try so the success notice in the finally block can use the recipient name,
    // region and address.
    JSONObject jDelivery = OrderUtil.getDeliveryInfo(jOrder);

    try {
      JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
      JSONObject jPayRec = null;
      String payInterfaceId = null;

      for (int i = 0, length = jPayRecArray.length(); i < length; i++) {

        jPayRec = jPayRecArray.optJSONObject(i);
        payInterfaceId = jPayRec.optString("payInterfaceId");
        // Only pay records whose payInterfaceId is exactly payi_9 contribute; with none, no freeze
        // call is made and no log is written.
        if (payInterfaceId.equals("payi_9")) {
          voucherNumbs.add(jPayRec.optString("vouchersNumb"));
          voucherIds.add(jPayRec.optString("vouchersId"));
        }

      }

      if (voucherIds.size() > 0) {
        JSONObject jResult = null;
        // When ticket insulation is enabled the freeze goes over HTTP, otherwise through the
        // in-process delivery ticket service; both return a JSON object with a status field.
        if(MerchantSysArgumentUtil.isEnableTicketInsulate()){
          jResult = HttpMallHandler.freezeDeliveryTicket(voucherIds, userId, useVouchersDes);
        }else{
          jResult = IsoneModulesEngine.deliveryTicketService.freezeDeliveryTicket(voucherIds, userId, useVouchersDes);
        }
        // Status 0 means success, and -1, -3 or -2 raise exceptions carrying OERT100 result info;
        // any other status raises nothing and leaves success false, so the failure log is written
        // with a null reason.
        String result = jResult.optString("status");
        if (result.equals("0")){
          DelVouchersOrderAddHelper.setOrderFreezeVouchers(jOrder, Boolean.TRUE);
          success = Boolean.TRUE;
        }else if (result.equals("-1") || result.equals("-3")) {
          throw new Exception(OrderExceptionInfoHelper.buildExceptionInfo(OrderExceptionResultTypes.OERT100, "提货券信息不存在。"));
        } else if (result.equals("-2")) {
          throw new Exception(OrderExceptionInfoHelper.buildExceptionInfo(OrderExceptionResultTypes.OERT100, "提货券信息已提货冻结。"));
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Keeps the stack text for the failure log before the exception is rethrown.
      errMsg = ExceptionUtil.getStackMsg(ex);
      throw ex;
    } finally {
      // Runs whether or not the try threw; when vouchers were found, the failure log is written
      // before the exception reaches the caller.
      if (voucherNumbs != null && voucherNumbs.size() > 0) {
        JSONObject jUpdateLog = new JSONObject();
        jUpdateLog.put("ip", ip);
        jUpdateLog.put("userId", userId);
        jUpdateLog.put("realName", realName);
        jUpdateLog.put("updateMid", "head_merchant");
        jUpdateLog.put("updateMerName", "系统平台");
        jUpdateLog.put("time", time);
        jUpdateLog.put("description", "订单使用提货券支付换购，系统冻结使用的提货券。");
        jUpdateLog.put("oldValue", "");
        if (success) {
          StringBuffer sb = new StringBuffer();
          sb.append("订单使用提货券支付成功,券号为：");
          // List toString gives the numbers bracketed and comma-separated, e.g. [A1, B2].
          sb.append(voucherNumbs.toString());
          jUpdateLog.put("newValue", sb.toString());
          IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT117, jUpdateLog);
          // Notice failures are printed and swallowed so they cannot turn a freeze that already
          // succeeded into a failed event.
          try {
            String buyerId = OrderUtil.getBuyerId(jOrder);
            String merchantId = OrderUtil.getSellerId(jOrder);
            JSONObject jLabel = new JSONObject();
            jLabel.put("\\[voucher:number\\]", voucherNumbs.toString());
            jLabel.put("\\[order:acceptName\\]", jDelivery.optString("userName"));
            // Region path from col_region without its first level, joined directly to the street
            // address.
            String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(jDelivery.optString("regionId"), "col_region", "");
            jLabel.put("\\[order:address\\]", regionPath + "" + jDelivery.optString("address"));
            IsoneModulesEngine.noticeTrigger.sendNotice(buyerId, "notice_52000", merchantId, jLabel);
          }catch (Exception e){
             System.out.println("添加提货券使用触发器出错\n"+e.getMessage());
          }
        } else {
          StringBuffer sb = new StringBuffer();
          sb.append("订单使用提货券支付失败,券号为：");
          sb.append(voucherNumbs.toString());
          sb.append("<BR/> 失败原因为："); //失败原因  errMsg
          sb.append(errMsg);
          jUpdateLog.put("newValue", sb.toString());
          IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
        }
      }
    }


    return 1;
  }

  @Override
  public String getEventName() {
    return eventName;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    this.condition = condition;
  }

  public String getUseVouchersDes() {
    return useVouchersDes;
  }

  public void setUseVouchersDes(String useVouchersDes) {
    this.useVouchersDes = useVouchersDes;
  }
}
