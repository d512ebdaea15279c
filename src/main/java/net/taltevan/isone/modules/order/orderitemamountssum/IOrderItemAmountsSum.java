/*
 * Collects per-product amount totals for an order through a subclass and writes those totals back
 * onto the order's items. Subclasses supply getOrderItemAmountsSum. setOrderItemAmounts matches
 * each total to an order item by a key built from product id, real sku id, vouchers number and
 * unit price. It then copies the shipping, signed and rejected amounts onto that item, which it
 * reaches by item id.
 */
package net.taltevan.isone.modules.order.orderitemamountssum;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemAmounts;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 该类用于某些子单的总量的获取与合并 以及 返回这些汇总量到总单
 */
public abstract class IOrderItemAmountsSum {

    /**
     * 获取相关子单的商品量汇总值
     * @param jOrder
     * @return
     * @throws Exception
     */
    public abstract List<OrderItemAmounts> getOrderItemAmountsSum(JSONObject jOrder)  throws Exception;


    /**
     * 设置这些商品量汇总值到总单中去
     * @param jOrder
     * @param orderItemAmountsList
     * @throws Exception
     */
     public  void setOrderItemAmounts(JSONObject jOrder,List<OrderItemAmounts> orderItemAmountsList) throws Exception {
        // A null order or a null list leaves the order untouched.
        if(jOrder==null || orderItemAmountsList==null)
        {
            return;
        }
         JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
         if (jOrderItemArray == null) {
             return;
         }
         // Maps each amounts key to one item id. When two items share a key, the later put
         // replaces the earlier one, so only the last such item receives that total.
         Map<String,String> amountsId2ItemId = new ConcurrentHashMapExt<String,String>();
         JSONObject jOrderItem = null;
         JSONObject jOrderItemPrice = null;

         //商品项的相关属性,用于商品项量组装键的
         String itemId = null;
         String productId = null;
         String skuId = null;
         String amountsId = null;
         String vouchersNumb = null;
         long unitPrice = 0l;

         //冗余的商品项属性用于值的交换
         int orderItemLength = jOrderItemArray.length();
         for (int i = 0; i < orderItemLength; i++) {
             jOrderItem = jOrderItemArray.optJSONObject(i);
             if (jOrderItem == null) {continue;}
             jOrderItemPrice = OrderItemUtil.getItemPriceInfo(jOrderItem);
             unitPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPrice, OrderItemPriceKey.unitPrice);
             itemId = OrderItemUtil.getOrderItemId(jOrderItem);
             productId = OrderItemUtil.getProductId(jOrderItem);
             skuId = OrderItemUtil.getRealSkuId(jOrderItem);
             vouchersNumb = OrderItemUtil.getItemVouchersNumb(jOrderItem);
             // The lookup below only finds an item when this key equals orderItemAmounts.getId()
             // for a total built from the same four values.
             amountsId = OrderItemAmounts.getId(productId, skuId, vouchersNumb, unitPrice);
             amountsId2ItemId.put(amountsId, itemId);
         }

        // Items are read again as an object keyed by item id, so the item found for a key can be
        // updated in place.
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        for(OrderItemAmounts orderItemAmounts:orderItemAmountsList)
        {
            if(orderItemAmounts==null) continue;
            amountsId = orderItemAmounts.getId();
            itemId = amountsId2ItemId.get(amountsId);
            jOrderItem = jOrderItems.optJSONObject(itemId);

            OrderItemUtil.setItemShippingAmount(jOrderItem, orderItemAmounts.getShippingAmount());
            OrderItemUtil.setItemSignedAmount(jOrderItem, orderItemAmounts.getSignedAmount());
            OrderItemUtil.setItemRejectedAmount(jOrderItem, orderItemAmounts.getRejectedAmount());
        }
    }
}
