/*
 * Queues a matching order for the CULSaleCardTask queue when every item's product ID appears in
 * the list from CULConfig.getProductInfo. A condition mismatch or a blank product list returns
 * without logging. An item outside the list writes an error log and stops before queueing.
 * Failures while checking or queueing are caught and logged under eventDesc rather than thrown,
 * and onEvent returns 1 on every normal path.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.modules.culcommerce.sellcard.CULConfig;
import net.taltevan.isone.modules.culcommerce.task.CULSaleCardTask;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPayAfterCallCULSaleCard implements EventHandler {

    private String eventName;
    private String condition;
    private String eventDesc;

    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {

        String orderId = (String) ctx.get("order_id");
        String userId = (String) ctx.get("order_update_userId");
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }

        JSONObject jOrder = (JSONObject) jObject;
        if (!OrderRuleHelper.isMatch(jOrder, condition)) {
            return 1;
        }
        try{
            CULConfig culConfig = new CULConfig();
            String productIds = culConfig.getProductInfo();
            if(StringUtils.isBlank(productIds)){
                return 1;
            }
            // Commons-lang split treats the separator argument as a set of characters, so
            // backslash and comma both split and adjacent separators give no empty tokens; "p1,p2"
            // yields [p1, p2].
            String[] ids = StringUtils.split(productIds,"\\,");
            JSONArray jItems = OrderUtil.getItems(jOrder);
            for(int i=0;i<jItems.length();i++){
                // The flag is reset for each item, and the inner loop runs to the end, so
                // duplicate IDs in the list are harmless.
                boolean isContain =false;
                JSONObject jItem = jItems.optJSONObject(i);
                String productId = OrderItemUtil.getProductId(jItem);
                for(int j=0;j<ids.length;j++){
                    if(StringUtils.equals(productId,ids[j])){
                        isContain = true;
                    }
                }
                // One unlisted item blocks the whole order: with list [p1, p2] and items p1 and
                // p3, p3 logs an error and nothing is queued. An order with no items passes the
                // loop and is queued.
                if(!isContain){
                    OrderUpdateLogHelper.addErrorLog(orderId,userId, eventDesc+ "购买的商品不在售卖卡范围之内");
                    return 1;
                }

            }
            //将订单放入售卖卡队列
            try{
                CULSaleCardTask.addTaskQueue(orderId);

            }catch (Exception e){
                e.printStackTrace();
                OrderUpdateLogHelper.addErrorLog(orderId,userId, eventDesc+ "已支付的订单加入售卖卡队列失败");
            }
        }catch (Exception e){
            e.printStackTrace();
            OrderUpdateLogHelper.addErrorLog(orderId,userId, eventDesc+ "已支付的订单加入售卖卡队列异常");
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

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }
}
