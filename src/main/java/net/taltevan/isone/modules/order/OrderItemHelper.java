/*
 * Provides static helpers over JSON order and product data. They total product weight in grams,
 * split an order line by quantity, and scan an order's lines for shipped, rejected, signed,
 * unsigned or short quantities. They also compute sellable stock for plain, combined and
 * free-group SKUs, build one priced order line, and share a combined product's parent price and
 * integral among its sub-lines. Lookups go through the static services on IsoneModulesEngine and
 * IsoneOrderEngine, and item and price fields are read and written through OrderItemUtil and
 * OrderPriceUtil. All combined-stock paths end in getCombineSkuInventoryAmount, which takes the
 * minimum of what each component's getCommonSkuInvAmount can support. The class holds no fields,
 * but several methods change the JSON objects handed to them.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.businessrule.BusinessruleFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.inventory.ProductInventoryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class OrderItemHelper
{

    /**
     * 计算商品的总重量
     * <p/>
     * 虚拟组合按子商品计算重量
     * 返回的重量是根据商品单位换算后的。
     *
     * @param jItems{{productId:amount},{productId:amount}}
     * @return
     * @throws Exception
     */
    public static long getProductWeight(JSONObject jItems) throws Exception
    {
        // A null or empty items object weighs 0 grams, so callers need no guard of their own.
        if (jItems == null || jItems.length() == 0)
        {
            return 0L;
        }
        // Only the map values are read: each is an item object carrying productId and amount, plus
        // objType and isVirtual for combined items. The map keys play no part in the sum.
        Map itemsMap = jItems.getObjectMap();
        if (itemsMap == null || itemsMap.size() == 0)
        {
            return 0L;
        }
        Set<Map.Entry<String, JSONObject>> entrys = itemsMap.entrySet();
        Iterator<Map.Entry<String, JSONObject>> it = entrys.iterator();
        // These working variables are reused on every pass of the loop, so each branch must set
        // weight and amount before it adds to the total.
        long totalWeight = 0, weight = 0, amount = 0;
        JSONObject jItem = null;
        String productId = null, isVirtual = null, objType = null;
        List<JSONObject> combItems = null;
        while (it.hasNext())
        {
            Map.Entry<String, JSONObject> entry = it.next();
            jItem = entry.getValue();
            // A null value in the map is skipped rather than counted as zero weight.
            if (jItem == null)
            {
                continue;
            }
            productId = jItem.optString("productId");
            isVirtual = jItem.optString("isVirtual");
            objType = jItem.optString("objType");
            //如果是组合产品，需要进行拆分，累加的是子商品的重量
            if (OrderItemObjectType.combine.name().equals(objType) && "1".equals(isVirtual))
            {
                // A virtual combined item is weighed through its BOM components. Each component
                // adds its own gram weight times its BOM amount, and the outer item's amount is
                // not read on this branch. For example, a combo of 2 components of 500 g each adds
                // 1000 g.
                combItems = BomUtil.getCombilations(productId);
                for (JSONObject product : combItems)
                {
                    weight = getOneProductWeight(product.optString("relObjId"));
                    amount = product.optLong("amount");
                    totalWeight += weight * amount;
                }
            } else
            {
                // Any other item, including a combine that is not flagged virtual, adds its
                // product's gram weight times the item's amount.
                weight = getOneProductWeight(productId);
                amount = jItem.optLong("amount");
                totalWeight += weight * amount;
            }
        }
        return totalWeight;
    }

    /**
     * The array variant sums gram weight times amount for each non-null element. It does not
     * expand combined products into their components.
     */
    public static long getProductWeight(JSONArray jItems) throws Exception
    {
        if (jItems == null || jItems.length() == 0)
        {
            return 0L;
        }
        long totalWeight = 0, weight = 0, amount = 0;
        JSONObject jItem = null;
        String productId = null;
        int length = jItems.length();
        for (int i = 0; i < length; i++)
        {
            jItem = jItems.optJSONObject(i);
            if (jItem == null)
            {
                continue;
            }
            productId = jItem.optString("productId");
            weight = getOneProductWeight(productId);
            amount = jItem.optLong("amount");
            totalWeight += weight * amount;
        }
        return totalWeight;
    }


    /**
     * 获取一个商品的重量
     *
     * @param productId
     * @return
     * @throws Exception
     */
    public static long getOneProductWeight(String productId) throws Exception
    {
        // Loads the current product and hands it to the JSON overload. A lookup that yields null
        // therefore weighs 0.
        return getOneProductWeight(IsoneModulesEngine.productService.getProduct(productId));
    }

    /*
     * 获取一个商品的重量
     */
    public static long getOneProductWeight(JSONObject jProduct) throws Exception
    {
        // A missing or empty product, or a blank weight field, gives 0 grams instead of an error.
        if (jProduct == null || jProduct.length() == 0)
        {
            return 0L;
        }
        String sWeight = jProduct.optString("weight");
        if (StringUtils.isBlank(sWeight))
        {
            return 0L;
        }
        // Weight is stored as a decimal kilogram string. Multiplying by 1000 and rounding
        // half-even gives whole grams: "1.2345" becomes 1234.5 and then 1234, because 4 is the
        // even neighbour, while "0.0015" becomes 1.5 and then 2.
        BigDecimal bThousand = new BigDecimal("1000.00");
        // A weight string that is not numeric makes the BigDecimal constructor throw
        // NumberFormatException, which propagates to the caller.
        BigDecimal bWeight = new BigDecimal(sWeight);
        //单位是KG,转换成克
        bWeight = bWeight.multiply(bThousand);
        return bWeight.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
    }


    /**
     * 按照指定的数量拆分订单行，拆分后的子订单行的指定字段值，会根据数量按比例的拆分。
     *
     * @param jOrderItem
     * @param splitAmount
     * @param splitParams
     * @return {orderItemId:jOrderItem}
     */
    private static Map<String, JSONObject> splitOrderItem(JSONObject jOrderItem,
                                                          OrderType orderType,
                                                          int splitAmount, List<String> splitParams) throws Exception
    {
        // The result maps each line id to its line object. A null item or order type, or an item
        // without an id, returns this empty map.
        Map<String, JSONObject> itemId2ItemMap = new ConcurrentHashMapExt<String, JSONObject>();
        if (jOrderItem == null || orderType == null)
        {
            return itemId2ItemMap;
        }
        String orderItemId = OrderItemUtil.getOrderItemId(jOrderItem);
        if (StringUtils.isBlank(orderItemId))
        {
            return itemId2ItemMap;
        }
        // A non-positive split amount returns the original object itself, unchanged, under its own
        // id.
        if (splitAmount <= 0)
        {
            itemId2ItemMap.put(orderItemId, jOrderItem);
            return itemId2ItemMap;
        }
        // Both lines are deep copies made by serialising and reparsing, so jOrderItem is never
        // changed. Each copy keeps every field of the original.
        JSONObject sourceItem = new JSONObject(jOrderItem.toString());
        JSONObject splitItem = new JSONObject(jOrderItem.toString());
        // Only the split-off copy gets a new id from the order service; the source copy keeps the
        // original id.
        String splitItemId = IsoneOrderEngine.orderService.getNewItemId(orderType);
        OrderItemUtil.setOrderItemId(splitItem, splitItemId);
        // The amount is split by plain subtraction. With amount 10 and splitAmount 3, the source
        // line keeps 7 and the new line gets 3.
        int amount = jOrderItem.optInt("amount");
        sourceItem.put("amount", amount - splitAmount);
        splitItem.put("amount", splitAmount);
        if (splitParams != null)
        {
            long itemValue = 0L;
            for (String itemKey : splitParams)
            {
                itemValue = jOrderItem.optLong(itemKey);
                // Each listed field is shared in proportion by integer division, and the source
                // line takes the remainder, so the two parts always add up to the original. With
                // totalPrice 1000, amount 3 and splitAmount 1, the new line gets 333 and the
                // source keeps 667. If amount is 0, this long division throws ArithmeticException.
                sourceItem.put(itemKey, itemValue - itemValue * splitAmount / amount);
                splitItem.put(itemKey, itemValue * splitAmount / amount);
            }
        }
        itemId2ItemMap.put(orderItemId, sourceItem);
        itemId2ItemMap.put(splitItemId, splitItem);
        return itemId2ItemMap;
    }

    /**
     * 按照指定的数量拆分订单行，拆分后的子订单行的指定字段值，会根据数量按比例的拆分。
     *
     * @param jOrderItem
     * @param splitAmounts
     * @param splitParams
     * @return
     * @throws Exception
     */
    private static Map<String, JSONObject> splitOrderItem(JSONObject jOrderItem,
                                                          OrderType orderType, List<Integer> splitAmounts,
                                                          List<String> splitParams) throws Exception
    {
        Map<String, JSONObject> itemId2ItemMap = new ConcurrentHashMapExt<String, JSONObject>();
        if (jOrderItem == null || orderType == null)
        {
            return itemId2ItemMap;
        }
        String orderItemId = OrderItemUtil.getOrderItemId(jOrderItem);
        if (StringUtils.isBlank(orderItemId))
        {
            return itemId2ItemMap;
        }
        // A null or empty list of amounts returns the original object unchanged under its own id.
        if (splitAmounts == null || splitAmounts.size() == 0)
        {
            itemId2ItemMap.put(orderItemId, jOrderItem);
            return itemId2ItemMap;
        }
        // All amounts are checked for negatives before any copy is made, so a bad list fails
        // without producing partial output.
        for (int splitAmount : splitAmounts)
        {
            if (splitAmount < 0)
            {
                throw new Exception("传入的拆分数量不能小于零。");
            }
        }
        int totalAmount = 0;
        for (int splitAmount : splitAmounts)
        {
            totalAmount += splitAmount;
        }
        // The amounts must add up exactly to the line's amount. If amount is 0 and every split is
        // 0, the check passes, every entry is skipped below, and an empty map is returned.
        int amount = jOrderItem.optInt("amount");
        if (totalAmount != amount)
        {
            throw new Exception("传入的拆分数量汇总不等于原商品行的数量。");
        }
        List<JSONObject> splitItems = new Vector<JSONObject>();
        String keepItemId = "";
        for (int splitAmount : splitAmounts)
        {
            // Zero amounts produce no line. The first non-zero amount reuses the original id, and
            // each later one draws a new id from the order service.
            if (splitAmount == 0)
            {
                continue;
            }
            JSONObject jItemTemp = new JSONObject(jOrderItem.toString());
            if (StringUtils.isBlank(keepItemId))
            {
                keepItemId = OrderItemUtil.getOrderItemId(jItemTemp);
            } else
            {
                String splitItemId = IsoneOrderEngine.orderService.getNewItemId(orderType);
                OrderItemUtil.setOrderItemId(jItemTemp, splitItemId);
            }
            // The share of the line is stored on each copy as amountRate, which stays in the
            // output. For amount 4, splits 1 and 3 give rates 0.25 and 0.75.
            double rate = (double) splitAmount / amount;
            //用于设定各个字段的比例
            jItemTemp.put("amountRate", rate);
            splitItems.add(jItemTemp);
        }
        if (splitParams != null)
        {
            long itemValue = 0L;
            double rate = 0;
            for (String itemKey : splitParams)
            {
                itemValue = jOrderItem.optLong(itemKey);
                for (JSONObject objTemp : splitItems)
                {
                    rate = objTemp.optDouble("amountRate");
                    // Each share is rounded on its own, so the shares can differ from the original
                    // total. A value of 100 split 1/1/1 over amount 3 gives 33 each, which adds up
                    // to 99.
                    objTemp.put(itemKey, Math.round(itemValue * rate));
                }
            }
        }
        for (JSONObject objTemp : splitItems)
        {
            // The output is keyed by each copy's id, taken from the copy after any new id was set.
            itemId2ItemMap.put(OrderItemUtil.getOrderItemId(objTemp), objTemp);
        }
        return itemId2ItemMap;
    }

    /**
     * Fills in name and DynaAttrs on the given item and returns the same object. It first tries
     * the exact product version the item records, then falls back to the current product. If
     * neither exists, the item is returned untouched.
     */
    public static JSONObject getItemObject(JSONObject item) throws Exception
    {
        if (item == null)
        {
            return null;
        }
        JSONObject jProduct;
        String productId = item.optString("productId");
        String productVersionId = item.optString("productVersionId");
        jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
        //历史版本的商品不存在 ，则取当前商品的
        if (jProduct == null)
        {
            jProduct = IsoneModulesEngine.productService.getProduct(productId);
        }
        if (jProduct != null)
        {
            item.put("name", jProduct.optString("name"));
            item.put("DynaAttrs", jProduct.optJSONObject("DynaAttrs"));
        }
        return item;
    }

    /**
     * 判断订单中，是否有订单行的商品已经被发货
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean hasOrderItemShipping(JSONObject jOrder) throws Exception
    {
        // A null order counts as having nothing shipped.
        if (jOrder == null)
        {
            return Boolean.FALSE;
        }
        // The loop assumes getItems returns a non-null array.
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOrderItem = null;
        int orderItemArrayLength = jOrderItemArray.length();
        long shippingAmount = 0;
        for (int i = 0; i < orderItemArrayLength; i++)
        {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            // Null entries and virtual lines are skipped, since virtual lines are never shipped.
            // The scan stops at the first line with a positive shipping amount.
            if (jOrderItem == null || OrderItemUtil.checkItemIsVirtual(jOrderItem))
            {
                continue;
            }
            shippingAmount = OrderItemUtil.getItemShippingAmount(jOrderItem);
            if (shippingAmount > 0L)
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断是否订单中，是否有订单行的商品已经退货
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean hasOrderItemRejected(JSONObject jOrder) throws Exception
    {
        // Mirrors hasOrderItemShipping, but tests each non-virtual line's rejected amount.
        if (jOrder == null)
        {
            return Boolean.FALSE;
        }
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOrderItem = null;
        int orderItemArrayLength = jOrderItemArray.length();
        long rejectedAmount = 0;
        for (int i = 0; i < orderItemArrayLength; i++)
        {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem == null || OrderItemUtil.checkItemIsVirtual(jOrderItem))
            {
                continue;
            }
            rejectedAmount = OrderItemUtil.getItemRejectedAmount(jOrderItem);
            if (rejectedAmount > 0L)
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断订单中，是否有订单行的商品已经被签收
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean hasOrderItemSigned(JSONObject jOrder) throws Exception
    {
        // Mirrors hasOrderItemShipping, but tests each non-virtual line's signed amount.
        if (jOrder == null)
        {
            return Boolean.FALSE;
        }
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOrderItem = null;
        int orderItemArrayLength = jOrderItemArray.length();
        long signedAmount = 0;
        for (int i = 0; i < orderItemArrayLength; i++)
        {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem == null || OrderItemUtil.checkItemIsVirtual(jOrderItem))
            {
                continue;
            }
            signedAmount = OrderItemUtil.getItemSignedAmount(jOrderItem);
            if (signedAmount > 0L)
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 判断订单中所有非虚拟订单行是否都已签收或拒收，且至少有一件已签收
     *
     * @param jOrder
     * @return
     */
    public static boolean checkOrderItemAllSigned(JSONObject jOrder) throws Exception
    {

        if (jOrder == null)
        {
            return Boolean.FALSE;
        }
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOrderItem = null;
        long totalSignedAmount = 0;
        long amount = 0L, signedAmount = 0L, shippingAmount = 0L, rejectedAmount = 0L;
        int length = jOrderItemArray.length();
        for (int i = 0; i < length; i++)
        {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem == null || OrderItemUtil.checkItemIsVirtual(jOrderItem))
            {
                continue;
            }
            amount = OrderItemUtil.getItemAmount(jOrderItem);
            shippingAmount = OrderItemUtil.getItemShippingAmount(jOrderItem);
            signedAmount = OrderItemUtil.getItemSignedAmount(jOrderItem);
            rejectedAmount = OrderItemUtil.getItemRejectedAmount(jOrderItem);
            // Lines with amount 0 take no part in the check.
            if (amount == 0L)
            {
            	continue;
            }
            // Any quantity still recorded as shipping means some goods are in transit, so the
            // order cannot count as fully signed.
            if (shippingAmount > 0L)
            {
                return Boolean.FALSE;
            }
            // Each counted line must be fully settled: signed plus rejected must equal its amount
            // exactly.
            if (amount != (signedAmount + rejectedAmount))
            {
                return Boolean.FALSE;
            }
            totalSignedAmount += signedAmount;
        }
        // At least one unit must be signed in total. Line A (amount 3, signed 2, rejected 1) plus
        // line B (amount 2, rejected 2) returns true. If every unit were rejected, it returns
        // false.
        if (totalSignedAmount == 0L)
        {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 判断订单中有没有未签收的订单行，但是已经发货过的商品。 如果为虚拟商品，不需要发货。
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean hasOrderItemUnSignedAndShipping(JSONObject jOrder) throws Exception
    {
        if (jOrder == null)
        {
            return Boolean.FALSE;
        }
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);

        int length = jOrderItemArray.length();
        JSONObject jOrderItem = null;
        long amount = 0, signedAmount = 0, shippingAmount = 0;
        for (int i = 0; i < length; i++)
        {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem == null)
            {
                // A null entry ends the whole scan rather than being skipped, so lines after it
                // are not examined.
                break;
            }
            if (OrderItemUtil.checkItemIsVirtual(jOrderItem))
            {
                continue;
            }
            amount = OrderItemUtil.getItemAmount(jOrderItem);
            shippingAmount = OrderItemUtil.getItemShippingAmount(jOrderItem);
            signedAmount = OrderItemUtil.getItemSignedAmount(jOrderItem);
            // Returns true when a line's amount exceeds its shipping plus signed quantities;
            // rejected amounts are not subtracted. Amount 5, shipping 2 and signed 2 leave 1,
            // which gives true.
            if (amount - shippingAmount - signedAmount > 0L)
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 检测商品是否够卖
     *
     * @param productId
     * @param skuId
     * @param buyAmount
     * @return
     * @throws Exception
     */
    public static boolean checkSkuInventory(String productId, String skuId, long buyAmount)
            throws Exception
    {

        // Passes when the requested quantity is at most the SKU's sellable count.
        // getSkuInventoryAmount throws if the product does not exist.
        long sellCount = getSkuInventoryAmount(productId, skuId);
        return buyAmount <= sellCount;
    }

    /**
     * 构建一个简单的订单行
     *
     * @param jOrder
     * @param productId
     * @param skuId
     * @param buyAmount
     * @return 订单行，没有价格时返回null
     * @throws Exception
     */
    public static JSONObject buildSimpleOrderItem(JSONObject jOrder, String productId,
                                                  String skuId, int buyAmount) throws Exception
    {

        // getSku reads from the product's SKU set and is assumed here to find skuId, because its
        // attrs are read straight away.
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
        JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
        JSONObject jAttrs = jSku.optJSONObject("attrs");
        JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
        String userId = jBuyerInfo.optString("userId");
        JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
        String sellerId = jSellerInfo.optString("merId");
        //价格
        String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        jContext.put("attrs", jAttrs);
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, userId, sellerId,
                buyAmount, cxt, "normalPricePolicy");
        // Without any price result, no order line is built and null is returned.
        if (prices == null || prices.size() == 0)
        {
            return null;
        }
        // The second entry of the price list supplies every price field of the line; the first
        // entry is not read here.
        JSONObject realPayPriceValue = prices.get(1);
        long unitPrice = realPayPriceValue.optLong("unitPrice");
        long totalPrice = realPayPriceValue.optLong("totalPrice");
        long savedPrice = realPayPriceValue.optLong("savedPrice");
        long totalSavedPrice = realPayPriceValue.optLong("totalSavedPrice");
        // The integral granted is priced per unit and then multiplied by the bought quantity. For
        // example, 5 per unit and 3 bought give 15.
        long oneProductGivePrice = BusinessruleFunction.getProductIntegralValue(productId, sellerId,
                userId, jAttrs);
        long oneProductTotalGivePrice = oneProductGivePrice * buyAmount;
        String priceId = realPayPriceValue.optString("priceId");
        String priceVersionId = realPayPriceValue.optString("priceVersionId");
        String entityTypeId = realPayPriceValue.optString("entityTypeId");
        String entityId = realPayPriceValue.optString("entityId");
        String moneyTypeId = realPayPriceValue.optString("moneyTypeId");
        String moneyTypeName = realPayPriceValue.optString("moneyTypeName");
        String combType = jProduct.optString("combiType");
        JSONObject jItem = new JSONObject();
        String productName = jProduct.optString("name");
        String productTitle = jProduct.optString("title");
        jItem.put("name", productName);
        jItem.put("title", productTitle);
        jItem.put("moneyTypeId", moneyTypeId);
        jItem.put("moneyTypeName", moneyTypeName);
        jItem.put("amount", buyAmount);
        jItem.put("attrs", jAttrs);
        jItem.put("attrsValue", SkuUtil.getAttrsValueBySku(jSku));
        jItem.put("productId", productId);
        jItem.put("productVersionId", jProduct.optString("_v"));
        jItem.put("skuId", skuId);
        jItem.put("realSkuId", jSku.optString("realSkuId"));
        jItem.put("itemId", 0);
        //设置商品类型
        if (StringUtils.isNotBlank(combType) && combType.equals("1"))
        {
            OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.combine);
            OrderItemUtil.setItemVirtualFlag(jItem, Boolean.TRUE);
        } else
        {
            OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.common);
            //设置最低限设数量
            OrderItemUtil.setItemObjectAmount(
                    jItem,
                    IsoneModulesEngine.pskuService.getOnceMustBuyCount(productId,
                            skuId));
        }
        // The price fields below are written into the price-info object returned for jItem, so
        // they reach the caller through jItem.
        JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
        jOrderItemPriceInfo.put("priceId", priceId);
        jOrderItemPriceInfo.put("priceVersionId", priceVersionId);
        jOrderItemPriceInfo.put("entityTypeId", entityTypeId);
        jOrderItemPriceInfo.put("entityId", entityId);
        //价格信息
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice);
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, savedPrice);
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice, totalSavedPrice);
        // Market price is derived rather than looked up: unit price plus saved price, so 80 plus
        // 20 gives 100.
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, unitPrice
                + savedPrice);
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral,
                oneProductGivePrice);
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,
                OrderItemPriceKey.totalGiveProductIntegral, oneProductTotalGivePrice);
        return jItem;
    }


    public static long getSkuInventoryAmount(String productId, String skuId)
            throws Exception
    {
        // Times the product lookup and the stock calculation, and prints each duration in
        // milliseconds to standard output.
        long begin = System.currentTimeMillis();
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        long end = System.currentTimeMillis();
        System.out.println("getProduct:" + (end - begin) + "ms");
        begin = end;
        if (jProduct == null)
        {
            throw new Exception("商品编码为 " + productId + " 的商品信息不存在。");
        }
        // Uses the private overload, which reuses the loaded product JSON instead of looking it up
        // again by id.
        long amount = getCommonSkuInvAmount(jProduct, skuId);
        end = System.currentTimeMillis();
        System.out.println("getCommonSkuInvAmount:" + (end - begin) + "ms");
        return amount;
    }

    /**
     * 获取商品的总库存
     *
     * @param productId
     * @return
     * @throws Exception
     */
    public static long getProductInventoryAmount(String productId) throws Exception
    {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null)
        {
            throw new Exception("商品编码为 " + productId + " 的商品信息不存在。");
        }

        //目前只是累加各个SKU的库存
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        long amount = 0;
        for (int k = 0; k < skus.size(); k++)
        {
            JSONObject jSku = skus.get(k);
            String skuId = jSku.optString("id");
            jSku.optString("skuId");
            // Head SKUs are left out of the sum, and only the other SKUs are added.
            boolean isHead = jSku.optBoolean("isHead");
            //首先过滤掉头SKU
            if (!isHead)
            {
                amount += getCommonSkuInvAmount(productId, skuId);
            }
        }
        return amount;
    }

    /**
     * 组合商品的库存获取
     *
     * @param productId
     * @param skuId
     * @throws Exception
     */
    public static long getCombineSkuInvAmount(String productId, String skuId) throws Exception
    {
        // The BOM rows are changed in place. Their relObjId, relSkuId and amount are copied into
        // the productId, skuId and amount keys that getCombineSkuInventoryAmount reads.
        List<JSONObject> combItemList = BomUtil.getCombilations(productId);
        for (JSONObject jCombItem : combItemList)
        {
            jCombItem.put("productId", jCombItem.optString("relObjId"));
            jCombItem.put("skuId", jCombItem.optString("relSkuId"));
            jCombItem.put("amount", jCombItem.optString("amount"));
        }
        return getCombineSkuInventoryAmount(combItemList);
    }

    /**
     * 计算自由组合商品的库存
     *
     * @param subProducts
     * @return
     * @throws Exception
     */
    public static long getFreeGroupInventoryAmount(JSONArray subProducts) throws Exception
    {
        List<JSONObject> combiSubProducts = new ArrayList<JSONObject>();
        for (int j = 0; j < subProducts.length(); j++)
        {
            JSONObject jSubProduct = subProducts.optJSONObject(j);
            // A sub-product without productId but with id gets id copied into productId. The
            // caller's array elements are changed and then passed on with whatever skuId and
            // amount they already hold.
            if (StringUtils.isBlank(jSubProduct.optString("productId")) && StringUtils.isNotBlank(jSubProduct.optString("id")))
            {
                jSubProduct.put("productId", jSubProduct.optString("id"));
            }
            combiSubProducts.add(jSubProduct);
        }
        return OrderItemHelper.getCombineSkuInventoryAmount(combiSubProducts);
    }

    /**
     * @param productId
     * @param jAttrs    以子商品ID为键的属性集合的 JSONObject
     * @return 按productId和attrs 顺序获取 sku 数据 如果无attrs 直接往下
     * @throws Exception
     */

    public static long getCombineSkuInvAmount(String productId, JSONObject jAttrs) throws Exception
    {
        List<JSONObject> combItemList = BomUtil.getCombilations(productId);
        for (JSONObject jCombItem : combItemList)
        {
            String subProductId = jCombItem.optString("relObjId");
            String skuId = jCombItem.optString("relSkuId");
            jCombItem.put("productId", subProductId);
            jCombItem.put("amount", jCombItem.optString("amount"));
            // Attrs keyed by the sub-product id choose the SKU by attribute match among all of
            // that product's SKUs, replacing the BOM's relSkuId. Without such attrs, relSkuId is
            // kept.
            JSONObject oneAttrs = jAttrs.optJSONObject(subProductId);
            if (oneAttrs != null)
            {
                List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(subProductId);
                JSONObject sku = SkuUtil.getSku(skus, oneAttrs);
                skuId = sku.optString("id");
            }
            jCombItem.put("skuId", skuId);
        }
        return getCombineSkuInventoryAmount(combItemList);
    }

    /**
     * 计算组合商品的占用库存
     *
     * @param combiSubProducts<br/>                            [
     *                         {productId="子商品1",skuId="SKU1",amount="购买数量"},
     *                         {productId="子商品2",skuId="SKU1",amount="购买数量"},
     *                         {productId="子商品3",skuId="SKU1",amount="购买数量"},
     *                         ...
     *                         ]
     * @return
     */
    private static long getCombineSkuInventoryAmount(List<JSONObject> combiSubProducts)
            throws Exception
    {
        String productId = null;
        String skuId = null;
        // -1 marks that no component has been read yet. It is replaced on the first pass, so only
        // an empty list returns -1.
        long combineAmount = -1;
        long subAmount = 0;
        long skuInvAmount = 0;
        for (JSONObject jSubProduct : combiSubProducts)
        {
            productId = jSubProduct.optString("productId");
            skuId = jSubProduct.optString("skuId");
            subAmount = jSubProduct.optLong("amount");
            skuInvAmount = getCommonSkuInvAmount(productId, skuId);
            //商品库存不足，直接返回，组合商品的库存为0
            if (skuInvAmount < subAmount)
            {
                combineAmount = 0L;
                break;
            }
            // Converts component stock into the number of combos it can supply. A component amount
            // of 0 leaves the raw stock, which avoids dividing by zero.
            skuInvAmount = (subAmount == 0L) ? skuInvAmount : (skuInvAmount / subAmount);
            if (combineAmount == -1)
            {
                combineAmount = skuInvAmount;
            }
            //找到库存最低的商品
            if (skuInvAmount < combineAmount)
            {
                combineAmount = skuInvAmount;
            }
        }
        return combineAmount;
    }

    /**
     * 返回SKU的可售数量：(sellableCount-securitySellableCount)，启用负库存时为zeroSellCount
     *
     * @param productId
     * @param skuId
     * @return
     * @throws Exception
     */
    public static long getCommonSkuInvAmount(String productId, String skuId)
            throws Exception
    {
        JSONObject jProductSkus = IsoneModulesEngine.pskuService.getProductSku(productId);
        JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSkus, skuId);
        JSONObject jSkuInventory = ProductInventoryHelper.getSkuInventory(productId, jSku);
        // A SKU with no inventory record has no sellable stock.
        if (jSkuInventory == null)
        {
            return 0L;
        }
        long zeroSellAble = jSkuInventory.optLong("zeroSellable");
        //可售商品数量
        long sellCount = jSkuInventory.optLong("sellableCount");
        //安全可售数
        long securitySellCount = jSkuInventory.optLong("securitySellableCount");
        // When the zeroSellable flag is 1, the result is zeroSellCount alone and the sellable and
        // security counts are ignored. Otherwise the security count, floored at 0, is held back
        // from sale.
        if (zeroSellAble == 1L)
        {
            //如果启用负库存，等于负库存可超卖的数量
            long zeroSellCount = jSkuInventory.optLong("zeroSellCount");
            zeroSellCount = (zeroSellCount < 0) ? 0 : zeroSellCount;
            sellCount = zeroSellCount;
        } else
        {
            securitySellCount = (securitySellCount < 0) ? 0 : securitySellCount;
            sellCount -= securitySellCount;
        }
        // The result is never negative. Sellable 10 with security 3 gives 7, while sellable 2 with
        // security 5 gives -3, which is raised to 0.
        sellCount = (sellCount < 0) ? 0 : sellCount;
        return sellCount;
    }

    /**
     * 获取一个普通商品的库存，有可能为组合商品行
     *
     * @param jProduct
     * @param skuId
     * @return
     */
    private static long getCommonSkuInvAmount(JSONObject jProduct, String skuId)
            throws Exception
    {
        // Finds the SKU set through the product's objId and passes the product JSON to the
        // inventory helper. The formula from here on matches the by-id overload, so both must
        // change together.
        String objId = jProduct.optString("objId");
        JSONObject jProductSkus = IsoneModulesEngine.pskuService.getProductSku(objId);
        JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSkus, skuId);
        JSONObject jSkuInventory = ProductInventoryHelper.getSkuInventory(jProduct, jSku);
        if (jSkuInventory == null)
        {
            return 0L;
        }
        long zeroSellAble = jSkuInventory.optLong("zeroSellable");
        //可售商品数量
        long sellCount = jSkuInventory.optLong("sellableCount");
        //安全可售数
        long securitySellCount = jSkuInventory.optLong("securitySellableCount");
        if (zeroSellAble == 1L)
        {
            //如果启用负库存，等于负库存可超卖的数量
            long zeroSellCount = jSkuInventory.optLong("zeroSellCount");
            zeroSellCount = (zeroSellCount < 0) ? 0 : zeroSellCount;
            sellCount = zeroSellCount;
        } else
        {
            securitySellCount = (securitySellCount < 0) ? 0 : securitySellCount;
            sellCount -= securitySellCount;
        }
        sellCount = (sellCount < 0) ? 0 : sellCount;
        return sellCount;
    }

    /**
     * 用于重新计算，组合商品，组合子商品的行项目的总金额和赠送积分值 组合子商品行项目的数量，会变为组合子项的数量乘组合父项的数量
     * <p/>
     * combineSubItemsInfo中记录每个子商品的
     * {itemInfo:{purchAmount:"购买数量",combobject=组合子项的信息},priceInfo:priceInfo}
     *
     * @param newParentTotalPrice 父商品总价
     * @param newParentGivePrice  父商品总赠送
     * @param newParentAmount     父商品新数量
     * @return
     * @throws Exception
     */
    public static List<JSONObject> reCalculateCombineSubItemsInfo(long newParentTotalPrice,
                                                                  long newParentGivePrice, long newParentAmount,
                                                                  List<JSONObject> combineSubItemsInfo) throws Exception
    {
        // A null or empty list is returned as it is, with no price changes.
        if (combineSubItemsInfo == null || combineSubItemsInfo.size() == 0)
        {
            return combineSubItemsInfo;
        }
        String percentage = null;
        long combAmount = 0, marketPrice = 0, newTotalPrice = 0, newProductGivePrice = 0, newProductTotalGivePrice = 0;
        // leftPrice and leftGivePrice track how much of the parent's totals the sub-lines have not
        // yet taken. The lowest-total and highest-total sub-lines are recorded so that any final
        // remainder has a line to go to; lowerPrice starts at -1 to mark that none has been seen.
        long leftPrice = newParentTotalPrice, leftGivePrice = newParentGivePrice, lowerPrice = -1, higherPrice = 0;
        JSONObject jLowerPriceItem = null, jHigherPriceItem = null;
        JSONObject jOrderItemPriceInfo = null;
        //先计算一遍，看组合子商品的总价和赠送积分是否等于父商品的，如果是，将保持组合子商品的价格不变；否则按比例进行计算
        boolean checkEqual = checkCombinePriceEqual(newParentTotalPrice, newParentGivePrice,
                newParentAmount, combineSubItemsInfo);
        for (JSONObject jCombineSubItem : combineSubItemsInfo)
        {
            if (jCombineSubItem == null)
            {
                continue;
            }
            //总价=组合子项的价格乘它的对应组合数量乘父子项的数量
            combAmount = OrderItemUtil.getItemObjectAmount(jCombineSubItem);
            jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jCombineSubItem);
            long newUnitPrice = 0;
            // When the old sub-line totals still match the parent, each line keeps its unit price
            // and integral, and only its totals are rescaled to the new quantity.
            if (checkEqual)
            {
                newUnitPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo,
                        OrderItemPriceKey.unitPrice);
                newProductGivePrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo,
                        OrderItemPriceKey.giveProductIntegral);
            } else
            {
                //按照百分比计算
                percentage = OrderItemUtil.getItemCombinePercentage(jCombineSubItem);
                // A component amount of 0 gets zero price and zero integral instead of a division
                // by zero.
                if (combAmount == 0)
                {
                    newUnitPrice = 0L;
                    newProductGivePrice = 0L;
                } else
                {
                    newUnitPrice = PriceUtil.div(PriceUtil.mulString(String
                                    .valueOf(newParentTotalPrice), percentage),
                            newParentAmount * combAmount);
                    newProductGivePrice = PriceUtil.div(PriceUtil.mulString(String
                                    .valueOf(newParentGivePrice), percentage),
                            newParentAmount * combAmount);
                }
            }
            marketPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo,
                    OrderItemPriceKey.marketPrice);
            // Totals are unit values times combAmount times parentAmount. The example above gives
            // 30 times 5 times 2, which is 300.
            newProductTotalGivePrice = newProductGivePrice * combAmount * newParentAmount;
            newTotalPrice = newUnitPrice * combAmount * newParentAmount;
            // The highest-total and lowest-total lines are chosen by price totals, and that choice
            // is reused for the integral remainder as well.
            if (newTotalPrice > higherPrice)
            {
                higherPrice = newTotalPrice;
                jHigherPriceItem = jCombineSubItem;
            }
            if (newTotalPrice < lowerPrice || lowerPrice < 0)
            {
                lowerPrice = newTotalPrice;
                jLowerPriceItem = jCombineSubItem;
            }
            //组合子商品的单价是做平均用的
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice,
                    newUnitPrice);
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice,
                    newTotalPrice);
            // Saved price is measured against each line's stored market price, per unit and then
            // scaled by the full sub-quantity.
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice,
                    marketPrice - newUnitPrice);
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice,
                    (marketPrice - newUnitPrice) * newParentAmount * combAmount);
            leftPrice -= newTotalPrice;
            //产品赠送积分
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,
                    OrderItemPriceKey.giveProductIntegral, newProductGivePrice);
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,
                    OrderItemPriceKey.totalGiveProductIntegral, newProductTotalGivePrice);
            leftGivePrice -= newProductTotalGivePrice;
            // The sub-line amount becomes parentAmount times combAmount. This is done last so that
            // the remainder steps below divide by the new amount.
            OrderItemUtil.setItemAmount(jCombineSubItem, newParentAmount * combAmount);
        }
        //如果子项的总和跟父项的价格有差，剩余的钱分一分。
        if (leftPrice != 0)
        {
            long subPerLeftTotalPrice = leftPrice;
            JSONObject jSubItemPrice = null;
            String subPercentage = "1";
            long subItemUnitPrice = 0, subItemTotalPrice = 0, subItemAmount = 0, subItemUseLeftTotalPrice = 0, subItemUnitPriceUseLeftPrice = 0;
            for (JSONObject jSubItem : combineSubItemsInfo)
            {
                subPercentage = OrderItemUtil.getItemCombinePercentage(jSubItem);
                jSubItemPrice = OrderItemUtil.getItemPriceInfo(jSubItem);
                subItemTotalPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice,
                        OrderItemPriceKey.totalPrice);
                subItemUnitPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice,
                        OrderItemPriceKey.unitPrice);
                subItemAmount = OrderItemUtil.getItemAmount(jSubItem);
                subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(leftPrice),
                        subPercentage);
                subItemUnitPriceUseLeftPrice = PriceUtil.div(subItemUseLeftTotalPrice, subItemAmount);
                subItemUseLeftTotalPrice = PriceUtil.mulString(String
                        .valueOf(subItemUnitPriceUseLeftPrice), String.valueOf(subItemAmount));
                OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalPrice,
                        (subItemTotalPrice + subItemUseLeftTotalPrice));
                OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.unitPrice,
                        (subItemUnitPrice + subItemUnitPriceUseLeftPrice));
                subPerLeftTotalPrice -= subItemUseLeftTotalPrice;
            }
            //最后剩余的金额分到能加金额的那一个上面
            if (subPerLeftTotalPrice != 0)
            {
                JSONObject jItem = (subPerLeftTotalPrice > 0) ? jLowerPriceItem : jHigherPriceItem;
                subItemAmount = OrderItemUtil.getItemAmount(jItem);
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                newTotalPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo,
                        OrderItemPriceKey.totalPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,
                        OrderItemPriceKey.totalPrice, newTotalPrice + subPerLeftTotalPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice,
                        PriceUtil.div(newTotalPrice + subPerLeftTotalPrice, subItemAmount));
            }
        }
        long amount, unitPrice, totalPrice;
        JSONObject priceInfo;
        // unEqualPrice records how far each line's total differs from unit price times amount. A
        // total of 301, with unit price 30 and amount 10, gives 1.
        for (JSONObject jSubItem : combineSubItemsInfo)
        {
            amount = OrderItemUtil.getItemAmount(jSubItem);
            priceInfo = OrderItemUtil.getItemPriceInfo(jSubItem);
            unitPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderItemPriceKey.unitPrice);
            totalPrice = OrderPriceUtil.getPriceLongValue(priceInfo, OrderItemPriceKey.totalPrice);
            OrderPriceUtil.setPriceLongValue(priceInfo, OrderItemPriceKey.unEqualPrice, (totalPrice - unitPrice
                    * amount));
        }
        //如果赠送积分的子项的总和跟父项的价格有差，剩余的钱分一分。
        if (leftGivePrice != 0)
        {
            long subPerLeftTotalPrice = leftGivePrice;
            JSONObject jSubItemPrice = null;
            String subPercentage = "1";
            long subItemUnitPrice = 0, subItemTotalPrice = 0, subItemAmount = 0, subItemUseLeftTotalPrice = 0, subItemUnitPriceUseLeftPrice = 0;
            for (JSONObject jSubItem : combineSubItemsInfo)
            {
                subPercentage = OrderItemUtil.getItemCombinePercentage(jSubItem);
                jSubItemPrice = OrderItemUtil.getItemPriceInfo(jSubItem);
                subItemTotalPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice,
                        OrderItemPriceKey.totalGiveProductIntegral);
                subItemUnitPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice,
                        OrderItemPriceKey.giveProductIntegral);
                subItemAmount = OrderItemUtil.getItemAmount(jSubItem);
                subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(leftGivePrice),
                        subPercentage);
                subItemUnitPriceUseLeftPrice = PriceUtil.div(subItemUseLeftTotalPrice, subItemAmount);
                subItemUseLeftTotalPrice = PriceUtil.mulString(String
                        .valueOf(subItemUnitPriceUseLeftPrice), String.valueOf(subItemAmount));
                OrderPriceUtil.setPriceLongValue(jSubItemPrice,
                        OrderItemPriceKey.totalGiveProductIntegral, (subItemTotalPrice + subItemUseLeftTotalPrice));
                OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.giveProductIntegral,
                        (subItemUnitPrice + subItemUnitPriceUseLeftPrice));
                subPerLeftTotalPrice -= subItemUseLeftTotalPrice;
            }
            //最后剩余的金额分到能加金额的那一个上面
            if (subPerLeftTotalPrice != 0)
            {
                JSONObject jItem = (subPerLeftTotalPrice > 0) ? jLowerPriceItem : jHigherPriceItem;
                subItemAmount = OrderItemUtil.getItemAmount(jItem);
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                newProductTotalGivePrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo,
                        OrderItemPriceKey.totalGiveProductIntegral);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,
                        OrderItemPriceKey.totalGiveProductIntegral, newProductTotalGivePrice
                        + subPerLeftTotalPrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral,
                        PriceUtil.div(newProductTotalGivePrice + subPerLeftTotalPrice, subItemAmount));
            }
        }
        return combineSubItemsInfo;
    }

    /**
     * 检测组合商品子项的总价和赠送积分是否等于父项的总价和赠送积分
     *
     * @param newParentTotalPrice
     * @param newParentGivePrice
     * @param newParentAmount
     * @param combineSubItemsInfo
     * @return
     */
    private static boolean checkCombinePriceEqual(long newParentTotalPrice, long newParentGivePrice,
                                                  long newParentAmount, List<JSONObject> combineSubItemsInfo) throws Exception
    {
        JSONObject jOrderItemPriceInfo = null;
        long oldBuyAmount = 0;
        long oldTotalPrice = 0;
        long nowParentTotalPrice = 0;
        long combAmount = 0;
        long oldTotalGivePrice = 0;
        long nowParentAmount = 0;
        long nowParentTotalGivePrice = 0;
        for (JSONObject jCombineSubItem : combineSubItemsInfo)
        {
            if (jCombineSubItem == null)
            {
                continue;
            }
            //先算出老的数量与总价
            if (oldBuyAmount == 0)
            {
                combAmount = OrderItemUtil.getItemObjectAmount(jCombineSubItem);
                oldBuyAmount = PriceUtil.div(OrderItemUtil.getItemAmount(jCombineSubItem),
                        (combAmount == 0L ? 1 : combAmount));
            }
            jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jCombineSubItem);
            // Sums the sub-lines' current price totals and integral totals for comparison with the
            // parent.
            oldTotalPrice += OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo,
                    OrderItemPriceKey.totalPrice);
            oldTotalGivePrice += OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo,
                    OrderItemPriceKey.totalGiveProductIntegral);
        }
        nowParentTotalPrice = newParentTotalPrice;
        nowParentAmount = newParentAmount;
        nowParentTotalGivePrice = newParentGivePrice;
        //如果数量不相等时，换算成单价比较
        if (newParentAmount != oldBuyAmount)
        {
            nowParentTotalPrice = (newParentAmount == 0) ? 0
                    : PriceUtil.div(nowParentTotalPrice, nowParentAmount);
            nowParentTotalGivePrice = (newParentAmount == 0) ? 0
                    : PriceUtil.div(nowParentTotalGivePrice, nowParentAmount);
            oldTotalPrice = (newParentAmount == 0) ? 0 : PriceUtil.div(oldTotalPrice, oldBuyAmount);
            oldTotalGivePrice = (newParentAmount == 0) ? 0
                    : PriceUtil.div(oldTotalGivePrice, oldBuyAmount);
        }
        return (oldTotalPrice == nowParentTotalPrice && oldTotalGivePrice == nowParentTotalGivePrice) ? Boolean.TRUE
                : Boolean.FALSE;
    }

    public static List<JSONObject> doBuildCombineItems(String buyerUserId, OrderType orderType,
                                                       JSONObject jParentItem, List<JSONObject> jCombItems) throws Exception
    {
        Map<String, JSONObject> productId2productObj = new ConcurrentHashMapExt<String, JSONObject>();
        Map<String, JSONObject> skuId2skuObj = new ConcurrentHashMapExt<String, JSONObject>();
        // Fills the two maps with the product and SKU objects of the sub-items. The helper's build
        // step reads from them, so they must be loaded first.
        CombineProductSplitHelper.loadProductAndSkuData(jCombItems, productId2productObj, skuId2skuObj);
        // 利用sku里的售价信息
        JSONObject jParentItemPriceInfo = OrderItemUtil.getItemPriceInfo(jParentItem);
        long parentUnitPrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo,
                OrderItemPriceKey.unitPrice);
        long subItemSumPrice = CombineProductSplitHelper.getSubItemSumPrice(buyerUserId, jCombItems);
        boolean isUseConfigPrice = Boolean.TRUE;
        //子商品价格之和等于父商品单价时，使用配置的价格
        if (subItemSumPrice != parentUnitPrice)
        {
            isUseConfigPrice = Boolean.FALSE;
        }
        return CombineProductSplitHelper.doBuildCombineItems(buyerUserId, jParentItem, jCombItems,
                productId2productObj, skuId2skuObj, isUseConfigPrice);
    }

    /**
     * 判断订单中是否有订单行有缺货的商品数量
     *
     * @param jOrder
     * @return
     */
    public static boolean hasOrderItemShort(JSONObject jOrder) throws Exception
    {
        if (jOrder == null)
        {
            return Boolean.FALSE;
        }
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOrderItem = null;
        int orderItemArrayLength = jOrderItemArray.length();
        long rejectedAmount = 0;
        for (int i = 0; i < orderItemArrayLength; i++)
        {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem == null || OrderItemUtil.checkItemIsVirtual(jOrderItem))
            {
                continue;
            }
            // rejectedAmount here holds the line's short amount. The scan returns true at the
            // first non-virtual line whose short amount is positive.
            rejectedAmount = OrderItemUtil.getItemShortAmount(jOrderItem);
            if (rejectedAmount > 0L)
            {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
