/*
 * Records per-SKU sales for an order's items under a purchase condition. onEvent checks the
 * configured rule and takes the condition from the configured purchaseCondition or from the target
 * state in the context. It turns each order item into a SkuSales record via
 * changeItem2ProductPurchase and hands the records to the product sales service one by one. Once
 * the rule check passes, the finally block writes one order log entry, a success or a failure
 * depending on whether an error message was captured.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.product.bean.SkuSales;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加入商品购买数信息
 *
 */
public class RecordSalesInfoEvent implements EventHandler {

  private String eventName;

  private String condition;

  /**
   * Condition stored on each SkuSales record; when blank, onEvent fills it with the name of the
   * target order state.
   */
  private String purchaseCondition;

  @Override
  public int onEvent(String eventName, Map ctx) throws Exception {

    String orderId = (String) ctx.get("order_id");
    String userId = (String) ctx.get("order_update_userId");
    String realName = (String) ctx.get("order_update_userName");
    String time = (String) ctx.get("order_update_time");
    String ip = (String) ctx.get("order_update_ip");

    Object oToState = ctx.get("order_to_state");


    Object jObject = ctx.get("order_object");

    if (jObject == null)
      throw new Exception("订单对象为空。");

    JSONObject jOrder = (JSONObject) jObject;

    if (!OrderRuleHelper.isMatch(jOrder, condition))
      return 1;

    // Defaults to p100 when the context carries no order_to_state; this state's description is
    // what the log reports.
    OrderState toState = OrderState.p100;
    if (null != oToState) {
      toState = (OrderState) oToState;
    }
    if (StringUtils.isBlank(purchaseCondition)) {
      purchaseCondition = toState.name();
    }

    JSONObject jStates = OrderUtil.getStates(jOrder);
    OrderState processState = OrderUtil.getProcessStateValue(jStates);
    // Read before the try, so a failure to read the states reaches the caller without a log entry.
    OrderState payState = OrderUtil.getPayStateValue(jStates);

    String errMsg = null;
    try {
      JSONArray jItems = OrderUtil.getItems(jOrder);
      JSONObject jItem = null;
      String merId = OrderUtil.getSellerId(jOrder);
      int length = jItems.length();
      // Capacity of one record per item; the extra confirm records below grow the list past it.
      List<SkuSales> skuSalesList = new ArrayList<SkuSales>(length);
      for (int i = 0; i < length; i++) {
        jItem = jItems.optJSONObject(i);
        skuSalesList.add(changeItem2ProductPurchase(jItem, purchaseCondition, merId));
        // 新建订单且处理状态为p101、支付状态为p201时，另外记录confirm条件
        if ("create".equals(purchaseCondition) && processState.equals(OrderState.p101) && payState.equals(OrderState.p201)) {
          skuSalesList.add(changeItem2ProductPurchase(jItem, "confirm", merId));
        }
      }
      try {
        // All records are built before any is saved, so a failure while building items saves none
        // of them.
        for (SkuSales skuSales : skuSalesList) {
          IsoneModulesEngine.productSalesService.addProductSalesInfo(skuSales);
        }
      } catch (Exception e) {
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      errMsg = ExceptionUtil.getStackMsg(ex);
    } finally {
      JSONObject jUpdateLog = new JSONObject();
      jUpdateLog.put("ip", ip);
      jUpdateLog.put("userId", userId);
      jUpdateLog.put("realName", realName);
      jUpdateLog.put("updateMid", "head_merchant");
      jUpdateLog.put("updateMerName", "系统平台");
      jUpdateLog.put("time", time);
      jUpdateLog.put("description", "加入商品购买数列表。");
      jUpdateLog.put("oldValue", "");
      // A non-blank errMsg means the outer try failed and the log type is OLT120; otherwise it is
      // OLT110.
      if (StringUtils.isNotBlank(errMsg)) {
        jUpdateLog.put("newValue", "加入" + toState.getDesc() + "商品购买列表失败，原因：" + errMsg);
        IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog); // 失败
      } else {
        jUpdateLog.put("newValue", "加入" + toState.getDesc() + "商品购买列表成功。");
        IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT110, jUpdateLog); // 成功
      }
    }
    return 1;
  }

  /**
   * 转换表的记录
   *
   * @param jItem        订单商品数据json对象
   * @param buyCondition 销售记录 条件
   * @param merId        商户id
   * @return SkuSales
   */
  private SkuSales changeItem2ProductPurchase(JSONObject jItem, String buyCondition, String merId) throws Exception {
    // One record per call; the same item can yield several records that differ only in buy
    // condition.
    SkuSales skuSales = new SkuSales();
    skuSales.setBuyCondition(buyCondition);
    skuSales.setProductId(OrderItemUtil.getProductId(jItem));
    skuSales.setSkuId(OrderItemUtil.getSkuId(jItem));
    skuSales.setSaleAmount(OrderItemUtil.getItemAmount(jItem));
    skuSales.setMerId(merId);
    return skuSales;
  }

  public String getPurchaseCondition() {
    return purchaseCondition;
  }

  public void setPurchaseCondition(String purchaseCondition) {
    this.purchaseCondition = purchaseCondition;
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
