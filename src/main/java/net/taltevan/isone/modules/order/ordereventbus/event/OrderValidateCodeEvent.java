/*
 * Generates a six-digit pick-up validation code for self-pickup orders and saves it into the
 * order's delivery point data. onEvent checks the configured rule. Only when the order is a
 * self-pickup order whose seller does not work with an ERP does it draw the code, store it and
 * persist the order as u_sys. Errors inside this step are caught, never rethrown, and written to
 * the order log as a failure; a successful run writes no log.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 自提类型订单事件
 *
 */
public class OrderValidateCodeEvent implements EventHandler {

  private String eventName;

  /**
   * Rule expression; orders failing OrderRuleHelper.isMatch are skipped with a return of 1.
   */
  private String condition;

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

    String errMsg = null;
    try {
      // 自提订单
      boolean isDeliveryPoint = OrderUtil.isSinceMentionOrder(jOrder);

      //判断是否到店自提
      if (isDeliveryPoint) {
       
    	  String merchantId = OrderUtil.getSellerId(jOrder);
       //自提时候，与ERP集成验证码在erp端生成
    	  if (!InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
    	   String validateCode = "";
        Random random = new SecureRandom();
        // Builds the code digit by digit, each in 0 to 9, so leading zeros survive: drawing 0, 4,
        // 2, 9, 1, 7 gives "042917".
        for(int i =0;i<6;i++){
           String rand = String.valueOf(random.nextInt(10));
           validateCode += rand;
        }
        JSONObject deliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
        deliveryPointInfo.put("validate",validateCode);
        // The changed delivery point info must be written back into the order and the order saved,
        // otherwise the code exists only in this local object.
        OrderUtil.setDeliveryPointInfo(jOrder, deliveryPointInfo, "u_sys");
        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_sys");
        System.out.println("........................OrderValidateCodeEvent...validateCode generated");
    	  }
       }
      System.out.println("........................OrderValidateCodeEvent is ok...isDeliveryPoint"+isDeliveryPoint);
    } catch (Exception ex) {
      ex.printStackTrace();
      // Uses the message when present, else the exception's toString, so the log reason is not
      // blank for a thrown exception.
      errMsg = StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : ex.toString();
    } finally {
      // 是否有错误信息
      if(StringUtils.isNotBlank(errMsg)) {
    	  JSONObject jUpdateLog = new JSONObject();
          jUpdateLog.put("ip", ip);
          jUpdateLog.put("userId", userId);
          jUpdateLog.put("realName", realName);
          jUpdateLog.put("updateMid", "head_merchant");
          jUpdateLog.put("updateMerName", "系统平台");
          jUpdateLog.put("time", time);
          jUpdateLog.put("oldValue", "");
          jUpdateLog.put("newValue", "");
    	  jUpdateLog.put("description","自提订单预先生成自提验证码，原因："+errMsg);
    	  IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog); // 失败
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
}
