/*
 * Pushes an added order's SKU stock changes to the third-party ERP when the merchant's ERP docking
 * argument is "1". onEvent takes the order JSON from the event context and ignores orders that
 * fail the configured condition. Otherwise it sends the order's inventory array to the stock
 * service. Any outcome other than a reported success, including an exception, is logged and handed
 * to ThirdUtils as a release failure in the finally block.
 */
package net.taltevan.thirdinterface.taifu.event;

import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.thirdinterface.taifu.CreateLog;
import net.taltevan.thirdinterface.taifu.ThirdUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAddFinishInfoToERPEvent implements EventHandler {
  private String eventName;
  private String condition;


  @Override
  public int onEvent(String eventName, Map ctx) throws Exception {
         String orderId = (String) ctx.get("order_id");
         String userId = (String) ctx.get("order_update_userId");
         String realName = (String) ctx.get("order_update_userName");
         String time   = (String) ctx.get("order_update_time");
         String ip = (String)ctx.get("order_update_ip");
         Object jObject = ctx.get("order_object");
         // The order object is required; without it the handler throws instead of returning 1.
         if (null == jObject) throw new Exception("订单对象为空。");
         JSONObject jOrder = (JSONObject) jObject;

        // condition is the rule set through setCondition. Orders that do not match it are skipped
        // and get the same return value as processed ones.
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
          return 1;
        }
    String thirdERP =  MerchantSysArgumentUtil.getThirdERPDocking();
    JSONObject jUser  = IsoneModulesEngine.memberService.getUser(userId);
     String loginId = jUser.optString("loginId");
     JSONObject result = null;
     JSONArray jBuySkuInfoArray = null;
     // Becomes true only when the ERP call reports success or there is nothing to send. The
     // finally block treats every other path as a failure.
     boolean releaseSkuInv = false;
     try
     {
           //订单计算商品库存信息并更新
          if (thirdERP.equals("1"))
          {
              //添加
              jBuySkuInfoArray = OrderAddHelper.buildOrderAddInventoryInfo(jOrder);
              if (jBuySkuInfoArray.length()>0)
              {
                  result = IsoneModulesEngine.operateStockService.updateERPSkuStockInfo("",jBuySkuInfoArray,jOrder.optString("aliasCode"),time);
                  releaseSkuInv  = result.optBoolean("success");
              }
              // An order with no stock lines counts as released, so no failure record is written
              // for it.
              if (jBuySkuInfoArray.length()==0) {
                  releaseSkuInv = true;
              }
           }
     }
      catch (Exception ex)
      {
          ex.printStackTrace();
          CreateLog.saveLog("updateStockException",ex.getMessage());
          return 1;
      }finally {
          // Runs even after the catch block returns, so an exception leaves releaseSkuInv false
          // and still records a failure. For example, if three SKUs get a result with
          // success=false, that result is logged and the array is queued through
          // addUpdateStockToERPReleaseFailure.
          if (thirdERP.equals("1") && !releaseSkuInv)
          {
              CreateLog.saveLog("updateStockException",String.valueOf(result));
              ThirdUtils.addUpdateStockToERPReleaseFailure(jBuySkuInfoArray,jOrder.optString("merchantId"),jOrder.optString("aliasCode"));
          }
      }
    // Every path returns 1, so the return value carries no success information.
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
