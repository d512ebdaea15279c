/*
 * For each non-virtual order item, finds the item's price detail and the buyer's purchase counter
 * for that product and price end date. When that counter is positive, it is lowered by the item
 * amount. The condition check and the whole loop sit in one try block whose exceptions are only
 * printed. A failure therefore stops the remaining items, while updates already made stay. onEvent
 * returns 1 unless the order object is missing.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按订单商品数量扣减用户特价限购计数
 */
public class AddSpecialPriceLimitCountEvent implements EventHandler {
    private String eventName;
    // 条件
    private String condition;

    // 从上下文中获得包含的内容
    @Override
    public int onEvent(String eventName, Map ctx) throws Exception {
        String orderId = (String) ctx.get("order_id");

        // 订单内容
        Object jObject = ctx.get("order_object");
        if (jObject == null) {
            throw new Exception("订单对象为空。");
        }
        try{
            JSONObject jOrder = (JSONObject) jObject;
            // 条件匹配才执行事件,支持表达式
            if (!OrderRuleHelper.isMatch(jOrder,condition)) {
                return 1;
            }
            JSONArray items = OrderHelper.getItemsWithoutVirtual(jOrder);
            JSONObject item = null;
            JSONObject priceInfo = null;
            JSONObject jPrice = null;
            JSONObject buyerInfo = null;
            int length = items.length();
            for(int i=0;i<length;i++){
                item = (JSONObject) items.get(i);
                if(item == null){
                    continue;
                }
                String skuId = item.optString("skuId");
                String productId = item.optString("productId");
                String moneyTypeId = item.optString("moneyTypeId");
                int amount = item.optInt("amount");

                priceInfo = OrderItemUtil.getItemPriceInfo(item);
                String priceId = priceInfo.optString("priceId");
                String priceEntityTypeId = priceInfo.optString("entityTypeId");
                String priceEntityId = priceInfo.optString("entityId");
                // The price is fetched by the item's priceId and narrowed to the detail for its
                // sku, price entity and money type; items with no matching detail are left
                // unchanged.
                jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
                JSONObject priceDetail = PriceUtil.getPriceValue(jPrice, skuId, priceEntityTypeId, priceEntityId, moneyTypeId, "0", "Y");
                if (priceDetail == null) {
                    continue;
                }
                // The buyer is read from the order itself, so it is the same for every item.
                buyerInfo = OrderUtil.getBuyerInfo(jOrder);
                String buyerId = buyerInfo.optString("userId");
                String endDate = priceDetail.optString("endDateTime");
                // Without an end date, today's date formatted as yyyyMMdd is used in its place
                // when naming the counter.
                if(StringUtils.isBlank(endDate)){
                    long timeNow = System.currentTimeMillis();
                    endDate = DateUtil.getStringDate(timeNow, "yyyyMMdd");
                }
                String uPMID = IsoneModulesEngine.productService.getAtomName(buyerId,productId,endDate);
                // Items without a counter name are skipped and the loop goes on to the next
                // item.
                if(StringUtils.isBlank(uPMID)){
                    continue;
                }
                long count = IsoneModulesEngine.productService.getUserBuysCount(uPMID);
                // A count of zero or below also skips this item only.
                if(count <= 0){
                    continue;
                }
                // The amount is passed negated, so an item with amount 3 and a current count of 5
                // calls updateUserBuysCount with -3. The count is not re-read or bounded here, so
                // the full negated amount is passed even when amount exceeds count.
                IsoneModulesEngine.productService.updateUserBuysCount(uPMID,-amount);
            }
        }catch (Exception e){
            e.printStackTrace();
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
