/*
 * Sums item amounts across an order's pack orders, then spreads those sums back over the order's
 * own items. getOrderItemAmountsSum builds one OrderItemAmounts per pack-order item. It fills the
 * amount, and sets the shipping, signed, rejected or not-cancel amounts from the pack order's
 * status. Entries with the same key are then merged into one. The overriding setOrderItemAmounts
 * groups order items by the same key. A lone item takes the totals directly, with its rejected
 * amount capped. Several items split the totals in sorted item-id order.
 */
package net.taltevan.isone.modules.order.orderitemamountssum.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.bean.ItemIdComparator;
import net.taltevan.isone.modules.order.bean.OrderItemAmounts;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.orderitemamountssum.IOrderItemAmountsSum;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于获取包裹子单的只读解析量的汇总
 */
public class AmountsSumByPackOrderList extends  IOrderItemAmountsSum{

    @Override
    public List<OrderItemAmounts> getOrderItemAmountsSum(JSONObject jOrder) throws Exception {
        // Pack items that carry an orderAliasCode different from this order's are skipped. Items
        // without that field are always kept.
        String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
        // Holds one entry per amounts key. It is shared with add2MapOrMerger2Map, which creates or
        // merges the entries.
        Map<String,OrderItemAmounts> id2Object = new ConcurrentHashMapExt<String,OrderItemAmounts>();
        List<JSONObject> allPackOrderList =  PackOrderUtil.getAllPackOrderListByOrder(jOrder);
        JSONArray jOrderItemArray  = null;
        JSONObject jOrderItem = null;
        JSONObject jOrderItemPrice = null;
        OrderItemAmounts orderItemAmounts= null;

        //商品项的相关属性,用于组装商品检object的
        String productId = null;
        String skuId = null;
        String vouchersNumb = null;
        long unitPrice = 0l;

        //冗余的商品项属性用于值的交换
        long amount = 0l;
        int orderItemLength = 0;
        boolean isShipping = Boolean.FALSE;
        boolean isSinged = Boolean.FALSE;
        boolean isRejected = Boolean.FALSE;
        //循坏子单量否就是任意的一个循环项的值要么就是正 要么就是零+的情况
        for(JSONObject jPackOrder:allPackOrderList)
        {
            // A cancelled pack order is still counted when it is also rejected, so its items reach
            // the rejected total. A deleted pack order is always skipped.
            if( jPackOrder==null || (PackOrderUtil.isPackOrderCancel(jPackOrder) && !PackOrderUtil.isPackOrderRejected(jPackOrder)) ||PackOrderUtil.isPackOrderDelete(jPackOrder) )
            {
                continue;
            }
            jOrderItemArray =   OrderUtil.getItems(jPackOrder);
            if(jOrderItemArray==null) continue;

            // Status flags are read once per pack order and applied to all its items. A pack order
            // that is both shipping and signed sets both amounts to the full item amount.
            isShipping = PackOrderUtil.isPackOrderShipping(jPackOrder);
            isRejected = PackOrderUtil.isPackOrderRejected(jPackOrder);
            isSinged = PackOrderUtil.isPackOrderSigned(jPackOrder);
            orderItemLength = jOrderItemArray.length();

            for (int i = 0; i < orderItemLength; i++) {
                jOrderItem = jOrderItemArray.optJSONObject(i);
                if( jOrderItem==null ||( jOrderItem.has("orderAliasCode") && (!jOrderItem.optString("orderAliasCode").equals(orderAliasCode))) ) continue;
                jOrderItemPrice = OrderItemUtil.getItemPriceInfo(jOrderItem);

                unitPrice= OrderPriceUtil.getPriceLongValue(jOrderItemPrice,OrderItemPriceKey.unitPrice);
                productId = OrderItemUtil.getProductId(jOrderItem);
                skuId = OrderItemUtil.getRealSkuId(jOrderItem);
                amount =  OrderItemUtil.getItemAmount(jOrderItem);
                vouchersNumb = OrderItemUtil.getItemVouchersNumb(jOrderItem);

                // A new object per item carries that item's amounts until it is stored or merged
                // by key.
                orderItemAmounts = new OrderItemAmounts(productId,skuId,vouchersNumb,unitPrice);
                orderItemAmounts.setAmount(amount);
                if(isShipping)
                {
                    orderItemAmounts.setShippingAmount(amount);
                }

                // Each item amount goes to exactly one of rejected or not-cancel. Setting
                // notCancel for every non-rejected pack order lets the one-item case below
                // subtract it from the rejected total.
                if(isRejected)
                {
                    orderItemAmounts.setRejectedAmount(amount);
                }else{
                    orderItemAmounts.setNotCancelAmount(amount);
                }

                if(isSinged)
                {
                    orderItemAmounts.setSignedAmount(amount);
                }
                add2MapOrMerger2Map(id2Object,orderItemAmounts);
            }
        }
        // Returns a new Vector of the merged entries, in the map's iteration order.
        return new Vector<OrderItemAmounts>(id2Object.values());
    }

    /**
     * The first object seen for a key is stored as it is. Later ones are merged into that stored
     * object through mergerAmountsObj, which changes it in place.
     */
    private void add2MapOrMerger2Map(Map<String,OrderItemAmounts> id2Object,OrderItemAmounts tarOrderItemAmounts) throws Exception{
        String orderItemAmountsId = tarOrderItemAmounts.getId();
        if(id2Object.containsKey(orderItemAmountsId))
        {
            OrderItemAmounts orderItemAmounts = id2Object.get(orderItemAmountsId);
            orderItemAmounts.mergerAmountsObj(tarOrderItemAmounts);
        }else{
            id2Object.put(orderItemAmountsId,tarOrderItemAmounts);
        }

    }


    /**
     * Unlike the base version, every item id is kept per key, so items sharing a product, sku,
     * vouchers number and unit price all take part.
     */
    @Override
    public void setOrderItemAmounts(JSONObject jOrder,List<OrderItemAmounts> orderItemAmountsList) throws Exception {

        if(jOrder==null || orderItemAmountsList==null)
        {
            return;
        }

        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        if (jOrderItemArray == null) {
            return;
        }
        Map<String,List<String>> amountsId2ItemId = new ConcurrentHashMapExt<String,List<String>>();
        JSONObject jOrderItem = null;
        JSONObject jOrderItemPrice = null;


        //商品项的相关属性,用于商品项量组装键的
        String itemId = null;
        String productId = null;
        String skuId = null;
        String amountsId = null;
        String vouchersNumb = null;
        List<String> itemIds = null;
        long unitPrice = 0l;

        //冗余的商品项属性用于值的交换
        int orderItemLength = jOrderItemArray.length();
        for (int i = 0; i < orderItemLength; i++) {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem == null) {continue;}
            jOrderItemPrice = OrderItemUtil.getItemPriceInfo(jOrderItem);
            unitPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPrice, OrderItemPriceKey.unitPrice);
            //获取itemId
            itemId = OrderItemUtil.getOrderItemId(jOrderItem);
            productId = OrderItemUtil.getProductId(jOrderItem);
            skuId = OrderItemUtil.getRealSkuId(jOrderItem);
            vouchersNumb = OrderItemUtil.getItemVouchersNumb(jOrderItem);
            amountsId = OrderItemAmounts.getId(productId, skuId, vouchersNumb, unitPrice);
            // Item ids are grouped under their key in the order they appear in the order's item
            // array.
            if (amountsId2ItemId.containsKey(amountsId)) {
                itemIds = amountsId2ItemId.get(amountsId);
                itemIds.add(itemId);
            } else {
                itemIds = new Vector<String>();
                itemIds.add(itemId);
                amountsId2ItemId.put(amountsId, itemIds);
            }
        }
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        int itemIdSize = 0;
        for (OrderItemAmounts orderItemAmounts : orderItemAmountsList) {
            if (orderItemAmounts == null) continue;
            amountsId = orderItemAmounts.getId();
            itemIds = amountsId2ItemId.get(amountsId);
            // A total whose key matches no order item is dropped.
            if (itemIds == null) continue;
            itemIdSize = itemIds.size();
            // A list can only hold one id or more, so exactly one of these two branches runs.
            if (itemIdSize == 1) {
                itemId = itemIds.get(0);
                jOrderItem = jOrderItems.optJSONObject(itemId);
                setOneOrderItemAmountsInfo(orderItemAmounts, jOrderItem);
            }
            if (itemIdSize > 1) {
                // Sorting changes the stored list in place. It also fixes which items are filled
                // first by the greedy split.
                Collections.sort(itemIds,new ItemIdComparator());
                setMoreOrderItemAmountsInfo(orderItemAmounts, jOrderItems, itemIds);
            }

        }
    }


    /**
     * In the one-item case, shipping and signed are copied unchanged. Only the rejected amount is
     * derived from the item's own amount.
     */
    private void setOneOrderItemAmountsInfo(OrderItemAmounts orderItemAmounts, JSONObject jOrderItem) throws  Exception {
        OrderItemUtil.setItemShippingAmount(jOrderItem, orderItemAmounts.getShippingAmount());
        OrderItemUtil.setItemSignedAmount(jOrderItem, orderItemAmounts.getSignedAmount());
        long amount = OrderItemUtil.getItemAmount(jOrderItem);
        long rejectedAmount = 0;
        // An item whose whole amount is signed gets zero rejected, whatever the rejected total
        // says.
        if(amount==orderItemAmounts.getSignedAmount())
        {
            rejectedAmount = 0;
        }else{
            //取退货量与商品量中较小的一个
            rejectedAmount =  (orderItemAmounts.getRejectedAmount()>amount)?amount:orderItemAmounts.getRejectedAmount();
            //rejectedAmount  总量- 未退货的    之外的才滤出来
            rejectedAmount  = rejectedAmount - orderItemAmounts.getNotCancelAmount();
            if(rejectedAmount<0) rejectedAmount = 0;
        }

        OrderItemUtil.setItemRejectedAmount(jOrderItem, rejectedAmount);
    }

    //如果 OrderItemAmounts 将以递减的方法滤出signedAmount, shippingAmount,rejectedAmount到itemIds(必须是已排序的)
    private void setMoreOrderItemAmountsInfo(OrderItemAmounts orderItemAmounts, JSONObject jOrderItems,List<String> itemIds) throws Exception {
        long signedAmount =orderItemAmounts.getSignedAmount();
        long shippingAmount =orderItemAmounts.getShippingAmount();
        long rejectedAmount =orderItemAmounts.getRejectedAmount();

        JSONObject jOrderItem = null;
        long amount = 0;
        for(String itemId:itemIds)
        {
            jOrderItem = jOrderItems.optJSONObject(itemId);
            amount = OrderItemUtil.getItemAmount(jOrderItem);
            // Whatever one item cannot hold carries over to the next item in sorted order.
            if(signedAmount<=amount)
            {
                OrderItemUtil.setItemSignedAmount(jOrderItem,signedAmount);
                amount = amount - signedAmount;
                signedAmount =0l;
            }else{
                OrderItemUtil.setItemSignedAmount(jOrderItem,amount);
                signedAmount = signedAmount -amount;
                amount = 0;
            }

            // Shipping only uses the capacity left after signed, so a fully signed item gets
            // shipping 0.
            if(shippingAmount<=amount)
            {
                OrderItemUtil.setItemShippingAmount(jOrderItem,shippingAmount);
                amount = amount - shippingAmount;
                shippingAmount =0l;
            }else{
                OrderItemUtil.setItemShippingAmount(jOrderItem,amount);
                shippingAmount = shippingAmount -amount;
                amount=0;
            }

            // Rejected comes last, so it takes only what signed and shipping leave over.
            if(rejectedAmount<=amount)
            {
                OrderItemUtil.setItemRejectedAmount(jOrderItem,rejectedAmount);
                amount = amount -rejectedAmount;
                rejectedAmount = 0l;
            }else{
                OrderItemUtil.setItemRejectedAmount(jOrderItem,amount);
                rejectedAmount = rejectedAmount- amount;
                amount=0;
            }
        }
        //如果Rejected还有余剩,就放在最后一个里面
        OrderItemUtil.setItemRejectedAmount(jOrderItem,OrderItemUtil.getItemRejectedAmount(jOrderItem)+rejectedAmount);
    }
}
