/*
 * Splits a combination order line into one order item per component product, dividing the parent's
 * paid total and its product-integral gift across the components. loadProductAndSkuData fills two
 * caller-owned maps of product and SKU objects, and doBuildCombineItems later reads those maps, so
 * it must run first for the same component list. doBuildCombineItems first calls
 * calcAndSetBomItemsUnitPrice, which writes market price, original unit price and an averaged
 * total back onto each component JSON. It then builds the child items from those values and
 * spreads any leftover total or integral over the children by their percentages, then onto one
 * chosen child. getSubItemSumPrice separately sums each component's real-pay unit price times its
 * amount.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠组合商品-拆分帮助者
 */
public class CombineProductSplitHelper {

    /**
     * 1.获取商品及商品sku数据
     */
    public static void loadProductAndSkuData(List<JSONObject> jCombItems,
                                             Map<String, JSONObject> productId2productObj,
                                             Map<String, JSONObject> skuId2skuObj) throws Exception {

        //子商品
        JSONObject jCombItem;
        //商品Id
        String productId = null;
        //商品SkuId
        String skuId = null;
        //查询到商品对象
        JSONObject jProduct = null;
        //查询到SKU对象
        JSONObject jProductSku = null;
        //查询到SKU对象
        JSONObject jSku = null;

        // Each product and SKU is fetched at most once per map. Because containsKey is checked, a
        // key that is already present is not queried again, even when its cached value is a null
        // lookup result. Null component entries are skipped.
        for (Iterator<JSONObject> itr = jCombItems.iterator(); itr.hasNext(); ) {
            jCombItem = itr.next();
            if (jCombItem == null) continue;
            productId = jCombItem.optString("relObjId");
            //商品Id
            if (!productId2productObj.containsKey(productId)) {
                //查询商品
                jProduct = IsoneModulesEngine.productService.getProduct(productId);
                productId2productObj.put(productId, jProduct);
            }
            //商品SkuId
            skuId = jCombItem.optString("relSkuId");
            // The SKU object is found by loading the product's SKU record by productId and picking
            // skuId out of it, but it is cached under skuId alone.
            if (!skuId2skuObj.containsKey(skuId)) {
                //查询商品SKU
                jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
                //查询到SKU对象
                jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
                skuId2skuObj.put(skuId, jSku);
            }
        }
    }

    /**
     * 2. 获取子商品原价合计
     */
    public static long getSubItemSumPrice(String userId,
                                          List<JSONObject> jCombItems) throws Exception {

        //子商品原价合计
        long subItemSumPrice = 0;
        //商品数量
        long combAmount = 0;
        //商品单价
        long oldUnitPrice = 0;
        //商品合计价格
        long oldTotalPrice = 0;

        //子商品
        JSONObject jCombItem;
        //商品Id
        String productId = null;
        //商品SkuId
        String skuId = null;

        // Example: components priced at 300 × amount 2 and 150 × amount 1 give 600 + 150 = 750.
        for (Iterator<JSONObject> itr = jCombItems.iterator(); itr.hasNext(); ) {
            jCombItem = itr.next();
            if (jCombItem == null) continue;
            //商品Id
            productId = jCombItem.optString("relObjId");
            //商品SkuId
            skuId = jCombItem.optString("relSkuId");
            //获取子商品 实际付款价
            List<JSONObject> priceValues = ProductPriceUtil.getProductPrices(userId, productId, skuId, "RPF");
            //取 RPF 优惠金额
            JSONObject jRealPayPriceValue = priceValues.get(0);
            // Reset for each component, so a missing RPF value counts that component as 0 rather
            // than reusing the previous component's price.
            oldUnitPrice = 0;
            if (jRealPayPriceValue != null) {
                //获取优惠后商品单价
                oldUnitPrice = jRealPayPriceValue.optLong("unitPrice");
            }

            //商品单个数量
            combAmount = jCombItem.optLong("amount");
            //商品合计价格
            oldTotalPrice = oldUnitPrice * combAmount;
            //子商品原价合计
            subItemSumPrice += oldTotalPrice;
        }
        return subItemSumPrice;
    }

    /**
     * 构建组合商品信息
     */
    public static List<JSONObject> doBuildCombineItems(String buyerUserId, JSONObject jParentItem,
                                                       List<JSONObject> jCombItems,
                                                       Map<String, JSONObject> productId2productObj,
                                                       Map<String, JSONObject> skuId2skuObj,
                                                       boolean isUseConfigPrice) throws Exception {

        // Output list with one child item per non-null component, in input order. The same objects
        // may also be held by the lower, higher and highest trackers below.
        List<JSONObject> jCombOrderItems = new Vector<JSONObject>();

        //子商品
        JSONObject jCombItem;
        //商品Id
        String productId = null;
        //商品名称
        String productName = null;
        //商品标题
        String productTitle = null;
        //商品实际SkuId
        String realSkuId = null;
        //商品SkuId
        String skuId = null;
        //商品 原价合计百分比
        String percentage = null;
        //商品购买主件Id
        String parentItemId = OrderItemUtil.getOrderItemId(jParentItem);
        //商品购买主件productId
        String parentProductId = jParentItem.optString("productId");
        //子商品信息
        JSONObject jCombOrderItem = null;
        //查询到商品对象
        JSONObject jProduct = null;
        //查询到SKU对象
        JSONObject jSku = null;
        //子商品属性
        JSONObject jSkuAttrs = null;
        //子商品价格信息
        JSONObject jOrderItemPriceInfo = null;
        //市场价格
        JSONObject jMarketPrice = null;

        //主商品价格信息
        JSONObject jParentItemPriceInfo = OrderItemUtil.getItemPriceInfo(jParentItem);

        //主商品赠送产品积分
        long parentItemProductGiveIntegral = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo, OrderItemPriceKey.giveProductIntegral);
        //主商品购买单价
        long parentItemProductUnitPrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo, OrderItemPriceKey.unitPrice);

        //主商品购买数量
        long buyAmount = 0;
        //子商品购买数量
        long combAmount = 0;
        //market_price 市场价格
        long marketPrice = 0;
        //SKU 下单原价
        long originalUnitPrice = 0;
        //SKU 下单单价
        long oldUnitPrice = 0;
        //SKU 下单总价
        long oldTotalPrice = 0;

        //SKU 拆分单价
        long unitPrice = 0;
        //SKU 拆分总价
        long totalPrice = 0;

        //一个套装的购买数量合计
        long leastBuyAmount = -1;
        //子项下的购买数量合计
        long oneItemBuyTotalAmount = 0;

        //购买金额最高价
        long higherPrice = 0;
        //最低价
        long lowerPrice = -1;
        //最大价
        long highestPrice = 0;

        //子商品赠送产品积分 合计
        long oneProductTotalGivePrice = 0;
        //子商品赠送产品积分 单个
        long oneProductGivePrice = 0;

        //剩余赠送产品积分
        long leftGivePrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral);

        //剩余子商品购买额
        long leftTotalPrice = OrderPriceUtil.getPriceLongValue(jParentItemPriceInfo, OrderItemPriceKey.totalPrice);

        //一个购买组合下子商品最低价格 商品
        JSONObject jLowerPriceItem = null;
        //一个购买组合下子商品最高价格 商品
        JSONObject jHigherPriceItem = null;
        //所有子商品最高价格 商品
        JSONObject jHighestPriceItem = null;


        //获取父商品购买数量
        buyAmount = OrderItemUtil.getItemAmount(jParentItem);

        //使用product/sku中的预设值 填充 原子商品购买总价及单价
        calcAndSetBomItemsUnitPrice(buyerUserId, jCombItems, leftTotalPrice);

        //po 是否组装商品，null说明取出SKU中的属性数据 传到新订单中
        JSONObject jBomsAttrs = jParentItem.optJSONObject("bomsAttrs");

        //待赋值的商品属性值 盘存中的Sku属性值，如：红色 000
        String inventoryAttrsValue = null;
        List<JSONObject> skus;
        JSONObject sku;

        //循环子商品 构造OrderItem数据
        for (Iterator<JSONObject> itr = jCombItems.iterator(); itr.hasNext(); ) {
            // Each child's amount is the parent amount × the per-set amount, so buying 2 sets
            // containing 3 of this component gives an item amount of 6. objectAmount keeps the
            // per-set 3, and objectId holds the parent's productId.
            jCombItem = itr.next();
            if (jCombItem == null) continue;
            //子商品Id
            productId = jCombItem.optString("relObjId");
            //子商品skuId
            skuId = jCombItem.optString("relSkuId");
            //子商品真实skuId
            realSkuId = jCombItem.optString("relRealSkuId");

            //查询到商品对象
            jProduct = productId2productObj.get(productId);
            // Reset per component so that attributes never carry over from the previous one. The
            // precedence is the parent's bomsAttrs entry for this product, then the cached SKU's
            // attrs, then an empty object.
            jSkuAttrs = null;
            //当值不为null时获取，下单根据 子商品组合 选中的属性
            if (jBomsAttrs != null) {
                //SKU 商品属性
                jSkuAttrs = jBomsAttrs.optJSONObject(productId);
            }
            //未根据属性 即 为null时直接从SKU中获取
            if (jSkuAttrs == null) {
                //查询到SKU对象
                jSku = skuId2skuObj.get(skuId);
                // This branch reads skuId2skuObj and so relies on loadProductAndSkuData having
                // cached this skuId. jProduct likewise comes from the product map.
                jSkuAttrs = jSku.optJSONObject("attrs");
            }
            if (jSkuAttrs == null) {
                jSkuAttrs = new JSONObject();
            }

            //子商品数量
            combAmount = jCombItem.optLong("amount");

            //子商品名称
            productName = jProduct.optString("name");
            //商品标题
            productTitle = jProduct.optString("title");

            //子商品信息
            jCombOrderItem = new JSONObject();
            //商品名称
            jCombOrderItem.put("name", productName);
            //商品标题
            jCombOrderItem.put("title", productTitle);
            //金额类型Id
            jCombOrderItem.put("moneyTypeId", jParentItem.optString("moneyTypeId"));
            //金额类型名字
            jCombOrderItem.put("moneyTypeName", jParentItem.optString("moneyTypeName"));
            //商品数量
            jCombOrderItem.put("amount", buyAmount * combAmount);
            //商品属性集合
            jCombOrderItem.put("attrs", jSkuAttrs);

            //查询商品SKU列表
            skus = IsoneModulesEngine.pskuService.getAllList(productId);
            // The SKU whose attributes match the chosen ones is looked up among all SKUs of the
            // product, and its attribute value string becomes attrsValue.
            sku = SkuUtil.getSku(skus,jSkuAttrs);
            inventoryAttrsValue = SkuUtil.getAttrsValueBySku(sku);
            //商品属性值
            jCombOrderItem.put("attrsValue", inventoryAttrsValue);

            //商品Id
            jCombOrderItem.put("productId", productId);
            //商品版本Id
            jCombOrderItem.put("productVersionId", jProduct.optString("_v"));
            //商品skuId
            jCombOrderItem.put("skuId", skuId);
            //商品realSkuId
            jCombOrderItem.put("realSkuId", realSkuId);

            //设置商品购买主件标识Id
            jCombOrderItem.put("parentItemId", parentItemId);

            //设置组合商品标识
            OrderItemUtil.setItemObjectType(jCombOrderItem, OrderItemObjectType.combine);
            //以productId来存储
            OrderItemUtil.setItemObjectId(jCombOrderItem, parentProductId);

            //商品物件总数
            OrderItemUtil.setItemObjectAmount(jCombOrderItem, combAmount);

            //商品物件名称
            OrderItemUtil.setItemObjectName(jCombOrderItem, jParentItem.optString("name"));

            //是否为赠品
            jCombOrderItem.put("isPresent", 0);
            //是否产品赠品(买一送一)
            jCombOrderItem.put("isProductPresent", 0);
            //是否分类赠品(满赠)
            jCombOrderItem.put("isCategoryPresent", 0);
            //是否是赠品(订单下的商品价格 为0)
            jCombOrderItem.put("isOrderPresent", 0);

            //开始处理子商品价格
            jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jCombOrderItem);

            //价格id
            jOrderItemPriceInfo.put("priceId", "");
            //价格版本id
            jOrderItemPriceInfo.put("priceVersionId", "");
            //实体类型id
            jOrderItemPriceInfo.put("entityTypeId", "");
            //所属实体id
            jOrderItemPriceInfo.put("entityId", "");

            //原子商品原价合计百分比
            percentage = jCombItem.optString("specialPercentage");
            // A blank specialPercentage becomes 0. Such a component then receives no gift integral
            // and no share in the proportional leftover passes, though it can still be picked to
            // absorb a final remainder.
            if (StringUtils.isBlank(percentage)) {
                percentage = "0";
            }

            //子商品的 原单价总价
            oldUnitPrice = jCombItem.optLong("originalUnitPrice");
            // originalUnitPrice and totalPrice are read from jCombItem, where
            // calcAndSetBomItemsUnitPrice wrote them at the start of this method; without that
            // call they read as 0.
            oldTotalPrice = jCombItem.optLong("totalPrice");

            //处理子商品购买总价
            //拆分百分比
            percentage = PriceUtil.dv100(percentage, 4);


            // totalPrice starts as the averaged total written by calcAndSetBomItemsUnitPrice.
            // unitPrice divides it by the item amount; for example, a total of 1200 over 2 sets ×
            // 3 = 6 units gives 200.
            totalPrice = oldTotalPrice;
            //SKU 拆分单价
            unitPrice = PriceUtil.div(totalPrice, buyAmount * combAmount);

            // Only components with positive amount and total can be picked to absorb remainders
            // later. oneItemBuyTotalAmount is not changed in this loop, so leastBuyAmount becomes
            // 0 at the first such component and the equality tests hold for every later one. As a
            // result jHigherPriceItem and jLowerPriceItem end as the components with the largest
            // and the smallest totals, and the first one is kept on ties.
            if (combAmount > 0 && totalPrice > 0) {
                if (oneItemBuyTotalAmount < leastBuyAmount || leastBuyAmount < 0) {
                    leastBuyAmount = oneItemBuyTotalAmount;
                }
                if (oneItemBuyTotalAmount == leastBuyAmount && totalPrice > higherPrice) {
                    //高于当前价
                    higherPrice = totalPrice;
                    jHigherPriceItem = jCombOrderItem;
                }

                if (oneItemBuyTotalAmount == leastBuyAmount && (totalPrice < lowerPrice || lowerPrice < 0)) {
                    //低于当前价
                    lowerPrice = totalPrice;
                    jLowerPriceItem = jCombOrderItem;
                }

                if (totalPrice > highestPrice) {
                    //最高 子商品信息
                    highestPrice = totalPrice;
                    jHighestPriceItem = jCombOrderItem;
                }
            }

            // After the loop, leftTotalPrice is the parent's totalPrice minus the sum of the child
            // totals. It is nonzero only when the averaged totals do not add up to the parent
            // total.
            leftTotalPrice = leftTotalPrice - totalPrice;

            //市场价格
            marketPrice = jCombItem.optLong("marketPrice");
            
            originalUnitPrice = oldUnitPrice;


            //子商品购买总价及单价设置
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.objectUnitPrice, oldUnitPrice);
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.objectTotalPrice, oldTotalPrice);

            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, originalUnitPrice);
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
            // savedPrice is the market price minus the split unit price. With market 500, unit 400
            // and 2 sets × 3, savedPrice is 100 and totalSavedPrice is 600.
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice);

            //节省金额 市场价减去单价
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.savedPrice, marketPrice - unitPrice);
            //组合数量*购买数量 乘以 单个商品节省金额
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalSavedPrice, (marketPrice - unitPrice) * buyAmount * combAmount);

            //市场价格
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, marketPrice);

            // Integral is split only when the parent grants some. The parent's per-unit integral
            // times this component's percentage is divided by combAmount to get a per-unit value,
            // then multiplied back by combAmount × buyAmount. That total is deducted from
            // leftGivePrice, which started at the parent's totalGiveProductIntegral.
            if (parentItemProductGiveIntegral > 0) {
                //赠送产品积分
                oneProductGivePrice = PriceUtil.mulString(String.valueOf(parentItemProductGiveIntegral), percentage);
                // 赠送金额除以数量
                oneProductGivePrice = PriceUtil.div(oneProductGivePrice, combAmount);
                // 赠送金额乘以数量
                oneProductTotalGivePrice = oneProductGivePrice * combAmount * buyAmount;

                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, oneProductGivePrice);
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, oneProductTotalGivePrice);
                leftGivePrice = leftGivePrice - oneProductTotalGivePrice;
            }

            //记录组合购买的 优惠额百分比
            OrderItemUtil.setItemCombinePercentage(jCombOrderItem, percentage);

            // The trackers may reference this same object, so the leftover passes below edit list
            // entries in place.
            jCombOrderItems.add(jCombOrderItem);
        }

        //分摊剩余购买总价到拆分后的商品字段中
        if (leftTotalPrice != 0) {

            // subPerLeftTotalPrice tracks what the proportional pass fails to place. Each child's
            // share is leftTotalPrice × its percentage, turned into a per-unit amount with
            // PriceUtil.div and multiplied back by the item amount, so any rounding difference
            // stays in subPerLeftTotalPrice.
            long subPerLeftTotalPrice = leftTotalPrice;


            JSONObject jSubItemPrice = null;
            String subPercentage = "1";
            long subItemUnitPrice = 0;
            long subItemTotalPrice = 0;
            long subItemAmount = 0;
            long subItemUseLeftTotalPrice = 0;
            long subItemUnitPriceUseLeftPrice = 0;

            //先按比例往每个子项目叠加分摊后剩余的总价，最后再分配 剩余的钱
            for (JSONObject jSubItem : jCombOrderItems) {
                //有效子项
                subPercentage = OrderItemUtil.getItemCombinePercentage(jSubItem);
                // The percentage read here is the converted value stored on each child at the end
                // of the first loop.
                jSubItemPrice = OrderItemUtil.getItemPriceInfo(jSubItem);
                //子项目 现有的totalPrice
                subItemTotalPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalPrice);
                //子项目 现有的unitPrice
                subItemUnitPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.unitPrice);
                //获取子项目的数量
                subItemAmount = OrderItemUtil.getItemAmount(jSubItem);
                //子项目使用原有百分比应摊分配的 leftTotalPrice
                subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(leftTotalPrice), subPercentage);
                //分摊后单价
                subItemUnitPriceUseLeftPrice = PriceUtil.div(subItemUseLeftTotalPrice, subItemAmount);
                //单价还原为总价
                subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(subItemUnitPriceUseLeftPrice), String.valueOf(subItemAmount));

                //subItemTotalPrice + subItemUseLeftTotalPrice = 叠加分摊剩余的totalPrice
                OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalPrice, subItemTotalPrice + subItemUseLeftTotalPrice);
                //subItemUnitPrice + subItemUnitPriceUseLeftPrice = 叠加分摊剩余的unitPrice
                OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.unitPrice, subItemUnitPrice + subItemUnitPriceUseLeftPrice);

                // Every share is computed from the full leftTotalPrice, not from the running
                // remainder. With percentages 0.6 and 0.4, a leftover of 10 and amounts of 1, the
                // shares are 6 and 4 and nothing remains.
                subPerLeftTotalPrice = subPerLeftTotalPrice - subItemUseLeftTotalPrice;
            }

            // The remainder goes onto a single child. A positive remainder goes to the child with
            // the lowest total. A negative one goes to jHighestPriceItem when the overshoot
            // exceeds higherPrice, and otherwise to jHigherPriceItem.
            if (subPerLeftTotalPrice != 0) {

                JSONObject jItem = null;
                if (subPerLeftTotalPrice > 0) {
                    //取最低价格子项
                    jItem = jLowerPriceItem;
                } else if (Math.abs(subPerLeftTotalPrice) > higherPrice) {
                    //取最高价格子项
                    jItem = jHighestPriceItem;
                } else {
                    //剩余为负
                    jItem = jHigherPriceItem;
                }

                //最后一笔由正负1 及数量为负的多余金额 扣减
                buyAmount = OrderItemUtil.getItemAmount(jItem);
                // buyAmount is reused here to hold the chosen child's item amount, not the
                // parent's amount.
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                totalPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice);

                // unitPrice is recomputed with integer division, which truncates. A total of 200
                // plus a remainder of 3 over an amount of 2 gives totalPrice 203 and unitPrice
                // 101.
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, totalPrice + subPerLeftTotalPrice);
                //平均超出 单品上
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, (totalPrice + subPerLeftTotalPrice) / buyAmount);
            }
        }

        // The same two-stage spread is applied to the gift integral. When the parent's per-unit
        // integral is 0, no integral was assigned above, so leftGivePrice is the parent's whole
        // total integral.
        if (leftGivePrice != 0) {
            long subPerLeftTotalPrice = leftGivePrice;
            JSONObject jSubItemPrice = null;
            String subPercentage = "1";
            long subItemUnitPrice = 0;
            long subItemTotalPrice = 0;
            long subItemAmount = 0;
            long subItemUseLeftTotalPrice = 0;
            long subItemUnitPriceUseLeftPrice = 0;
            for (JSONObject jSubItem : jCombOrderItems) {
                //有效子项
                subPercentage = OrderItemUtil.getItemCombinePercentage(jSubItem);
                jSubItemPrice = OrderItemUtil.getItemPriceInfo(jSubItem);
                //子项目 现有的 产品赠送积分
                subItemTotalPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalGiveProductIntegral);
                subItemUnitPrice = OrderPriceUtil.getPriceLongValue(jSubItemPrice, OrderItemPriceKey.giveProductIntegral);
                //获取子项目的数量
                subItemAmount = OrderItemUtil.getItemAmount(jSubItem);

                // As in the price pass, each share is based on the full leftGivePrice, and the
                // per-unit rounding difference is kept in subPerLeftTotalPrice.
                subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(leftGivePrice), subPercentage);
                //分摊后单价
                subItemUnitPriceUseLeftPrice = PriceUtil.div(subItemUseLeftTotalPrice, subItemAmount);

                //单价还原为总价
                subItemUseLeftTotalPrice = PriceUtil.mulString(String.valueOf(subItemUnitPriceUseLeftPrice), String.valueOf(subItemAmount));

                OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.totalGiveProductIntegral, subItemTotalPrice + subItemUseLeftTotalPrice);

                OrderPriceUtil.setPriceLongValue(jSubItemPrice, OrderItemPriceKey.giveProductIntegral, subItemUnitPrice + subItemUnitPriceUseLeftPrice);

                subPerLeftTotalPrice = subPerLeftTotalPrice - subItemUseLeftTotalPrice;
            }

            // The child that takes the integral remainder is chosen with the price trackers from
            // the first loop. The threshold is still higherPrice, a price rather than an integral
            // value.
            if (subPerLeftTotalPrice != 0) {

                JSONObject jItem = null;
                if (subPerLeftTotalPrice > 0) {
                    //取最低价格子项
                    jItem = jLowerPriceItem;

                } else if (Math.abs(subPerLeftTotalPrice) > higherPrice) {
                    //取最高价格子项
                    jItem = jHighestPriceItem;
                } else {
                    jItem = jHigherPriceItem;
                }

                buyAmount = OrderItemUtil.getItemAmount(jItem);
                jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
                oneProductTotalGivePrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral);

                // The per-unit integral uses the same truncating integer division, so per-unit ×
                // amount can fall short of the stored total.
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, oneProductTotalGivePrice + subPerLeftTotalPrice);

                //平均超出 单品上
                OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, (oneProductTotalGivePrice + subPerLeftTotalPrice) / buyAmount);
            }
        }

        // Besides this list, the input component JSONs keep the marketPrice, originalUnitPrice,
        // unitPrice and totalPrice fields written during the call.
        return jCombOrderItems;
    }

    /**
     * 前台商品展示 处理 未使用子商品原总价的计算
     * 计算商品原价并赋于 子商品中
     */
    public static void calcAndSetBomItemsUnitPrice(String userId,
                                                    List<JSONObject> jCombItems,
                                                    long realTotalPrice) throws Exception {
        //统计所有明细，用于计算平均值
        JSONObject jBomInfo = new JSONObject();
        // items collects one entry per component in list order, each holding unitPrice and amount.
        // getItemsAveragePrice receives them together with sum = realTotalPrice, and its result is
        // read back by index in the second loop, so both loops must walk jCombItems in the same
        // order.
        JSONArray items = new JSONArray();

        //获取子商品Id
        String productId = null;
        //获取子商品SkuId
        String skuId = null;

        //获取子商品市场价格 单个
        JSONObject jMarketPriceValue = null;
        //获取子商品实际付款价格 单个
        JSONObject jRealPayPriceValue = null;
        //保证单品价格之和等于整个订单价格
        JSONObject jSmallItem;
        //循环子商品 计算单个价格
        for (Iterator<JSONObject> itr = jCombItems.iterator(); itr.hasNext(); ) {
            // There is no null check here: one items entry is added per list element, which keeps
            // the indexes aligned with the second loop.
            JSONObject jBomItem = itr.next();

            //子商品Id
            productId = jBomItem.optString("relObjId");
            //子商品SkuId
            skuId = jBomItem.optString("relSkuId");
            //用来统计子明细
            jSmallItem = new JSONObject();

            //获取子商品价格 一次返回多个价格值
            List<JSONObject> priceValues = ProductPriceUtil.getProductPrices(userId, productId, skuId, "MF;RPF");
            //order by 赋值 属性为同一个，不可跳着取
            //取 MF 市场金额
            jMarketPriceValue = priceValues.get(0);
            //取 RPF 优惠金额
            jRealPayPriceValue = priceValues.get(1);
            // MF is the first returned value and RPF the second, matching the order in "MF;RPF". A
            // missing MF leaves marketPrice unset, which is read later as 0, so savedPrice then
            // equals minus unitPrice.
            if (jMarketPriceValue != null) {
                jBomItem.put("marketPrice", jMarketPriceValue.optString("unitPrice"));
            }

            // A missing RPF value leaves jSmallItem without a unitPrice and the component without
            // originalUnitPrice, which doBuildCombineItems then reads as 0.
            if (jRealPayPriceValue != null) {
                jSmallItem.put("unitPrice", jRealPayPriceValue.optString("unitPrice"));
                //记录原价，打折后要通过此数据计算 实际 原子商品原价合计百分比
                jBomItem.put("originalUnitPrice", jRealPayPriceValue.optString("unitPrice"));
            }
            jSmallItem.put("amount", jBomItem.optInt("amount"));
            items.put(jSmallItem);
        }
        // realTotalPrice is the amount that the averaged totals are spread over;
        // doBuildCombineItems passes the parent item's totalPrice.
        jBomInfo.put("sum", realTotalPrice);
        jBomInfo.put("items", items);

        //获取明细的平均金额
        items = PriceUtil.getItemsAveragePrice(jBomInfo);
        JSONObject jBomItem;
        for (int i = 0; i < jCombItems.size(); i++) {
            jBomItem = jCombItems.get(i);
            jSmallItem = items.optJSONObject(i);

            // The unit price is the averaged total over the component's per-set amount, rounded
            // half-even to a whole number: 1000 / 3 gives 333 and 1001 / 2 gives 500. An amount of
            // 0 makes divide throw ArithmeticException. doBuildCombineItems does not read this
            // unitPrice and computes its own from totalPrice.
            BigDecimal unitPrice = new BigDecimal(jSmallItem.optLong("avgTotalPrice"))
                    .divide(new BigDecimal(jBomItem.optInt("amount")), 0, BigDecimal.ROUND_HALF_EVEN);

            //子项平均单价
            jBomItem.put("unitPrice", unitPrice.toString());
            //子项总价
            jBomItem.put("totalPrice", jSmallItem.optLong("avgTotalPrice"));
        }
    }
}
