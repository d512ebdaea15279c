/*
 * Turns pricing configs into lists of price-value JSON objects, either for one product or for a
 * batch of products. Both paths pick a SKU and then run one price-value factory per config in a
 * private map. In that map moneyTypeId, direction and scope are overridden config by config. Both
 * then add inventory and savings against the config flagged isBasePrice. The batch path loads
 * prices and SKUs for all products at once and keeps them index-aligned with the product list. It
 * also writes shared lookups into the caller's context and attaches results to each product object
 * in place.
 */
package net.taltevan.isone.modules.pricepolicy.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.IPricePolicy;
import net.taltevan.isone.modules.pricepolicy.PriceValueFactoryHelper;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.IPriceValueFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalPricePolicy implements IPricePolicy
{

    /*
     * context参数包括：
     * moneyTypeId 货币类型ID，为空时取默认货币类型
     * scope：	明细记录来源，为空时为1
     * direction ：方向
     * factories : 定价因子JSONArray
     * attrs：规格属性
     * skuId：指定的sku
     * isGetInventory:是否获取库存
     */
    @Override
    public List<JSONObject> getPriceValueList(String productId,
                                              String userId, String merchantId, int amount, Map context) throws Exception
    {
        // Returns an empty list when factories is missing or no SKU matches. Otherwise it returns
        // one entry per config object, in config order, including nulls returned by a factory.
        List<JSONObject> result = new Vector<JSONObject>();

        JSONObject attrs = (JSONObject) context.get("attrs");
        JSONArray factories = (JSONArray) context.get("factories");

        String moneyTypeId = (String) context.get("moneyTypeId");
        String direction = (String) context.get("direction");
        String isGetInventory = (String) context.get("isGetInventory");
        String isCombi = (String) context.get("isCombi");
        String skuId = (String) context.get("skuId");

        String scope = (String) context.get("scope");

        if (factories == null)
            return result;

        // A blank scope falls back to "1" and a blank moneyTypeId to the head_merchant default,
        // before any config is read.
        if (StringUtils.isBlank(scope))
            scope = "1";

        if (StringUtils.isBlank(moneyTypeId))
            moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");

        // Money types and other entities are fetched once per call and shared by every factory
        // call through cxt.
        JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
        JSONObject jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();

        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject sku = null;
        if (StringUtils.isNotBlank(skuId))
        {
            sku = SkuUtil.getSkuBySkuId(skus, skuId);
        } else
        {
            sku = SkuUtil.getSku(skus, attrs);
        }

        if (sku == null)
            return result;

        // cxt is built from scratch, not copied from context, so only the keys put here and in the
        // loop reach the factories.
        Map cxt = new ConcurrentHashMapExt();
        cxt.put("attrs", attrs);
        cxt.put("skus", skus);
        cxt.put("sku", sku);
        cxt.put("moneyTypes", moneyTypes);
        cxt.put("moneyTypeId", moneyTypeId);
        cxt.put("otherEntities", jOtherEntities);
        // Direction goes in only when given. The loop below sets it again or removes it for each
        // config.
        if (StringUtils.isNotBlank(direction))
            cxt.put("direction", direction);

        JSONObject basePriceValue = null;

        IPriceValueFactory priceValueFactory = null;
        for (int i = 0; i < factories.length(); i++)
        {
            JSONObject configs = factories.optJSONObject(i);
            if (configs == null)
                continue;

            String factory = configs.optString("factory");
            String fScope = configs.optString("scope");
            boolean isBasePrice = configs.optBoolean("isBasePrice");
            boolean isGroup = configs.optBoolean("isGroup");

            //设置moneyTypeId
            String fMoneyTypeId = configs.optString("moneyTypeId");
            // A moneyTypeId or direction set by one config applies to that config only.
            // A blank value falls back to the request default.
            if (StringUtils.isNotBlank(fMoneyTypeId))
                cxt.put("moneyTypeId", fMoneyTypeId);
            else
                cxt.put("moneyTypeId", moneyTypeId);


            //设置direction
            String fDirection = configs.optString("direction");
            // Direction order: the config's own value, then the request's, otherwise the key is
            // removed so an earlier config's value cannot carry over.
            if (StringUtils.isNotBlank(fDirection))
                cxt.put("direction", fDirection);
            else if (StringUtils.isNotBlank(direction))
                cxt.put("direction", direction);
            else
                cxt.remove("direction");

            // Scope follows the same rule, except that it always has a value because of the "1"
            // default.
            if (StringUtils.isNotBlank(fScope))
                cxt.put("scope", fScope);
            else
                cxt.put("scope", scope);

            priceValueFactory = PriceValueFactoryHelper.getPriceValueFactory(factory);

            // entityId is only ever added, so after a group config it stays visible to later
            // configs.
            if (isGroup)
            {
                //分组价需要entityId
                String entityId = configs.optString("entityId");
                cxt.put("entityId", entityId);
            }

            JSONObject priceValue = priceValueFactory.getPriceValue(productId, userId, merchantId, amount, cxt);
            result.add(priceValue);

            // When several configs are flagged isBasePrice, the last one wins.
            if (isBasePrice == true)
                basePriceValue = priceValue;

        }

        // Only the exact string "true" turns this on. The count is per SKU, so every entry gets
        // the same value.
        if (StringUtils.isNotBlank(isGetInventory) && isGetInventory.equals("true"))
        {
            long sellableCount = IsoneModulesEngine.pskuService.getSkuSellableCount(productId, sku);

            for (JSONObject jPriceValue : result)
            {
                if (jPriceValue == null)
                    continue;

                jPriceValue.put("sellableCount", sellableCount);
            }
        }


        // Savings use the List overload, whose formatting calls pass false as a second argument.
        if (basePriceValue != null)
            calculateSavedPrice(basePriceValue, result, amount);

        return result;
    }

    /**
     * Prices every product in the list in place and returns the same list. Each priced product
     * gets "price", "price_sku" and "priceValues". Null products, products flagged
     * notNeed_getPrice and products whose skus come out null get no priceValues. context must be
     * non-null and is modified.
     */
    @Override
    public List<JSONObject> getPriceValueList(List<JSONObject> products,
                                              String userId, String merchantId, Map context)throws Exception
    {
        // These lookups are fetched once for the whole batch instead of once per product.
        JSONObject moneyTypes = IsoneModulesEngine.priceService.getMoneyTypes();
        JSONObject jOtherEntities = IsoneModulesEngine.priceService.getOtherEntities();

        String moneyTypeId = (String) context.get("moneyTypeId");
        String notNeed_getSkus = (String) context.get("notNeed_getSkus");

        if (StringUtils.isBlank(moneyTypeId))
            moneyTypeId = PriceUtil.getDefaultMoneyTypeId("head_merchant");

        // A null product still gets a null slot in both id lists, so index i lines up across
        // products, prices and allSkus.
        List<String> productIds = new Vector<String>();
        List<String> priceIds = new Vector<String>();
        for (int i = 0; i < products.size(); i++)
        {
            JSONObject jProduct = products.get(i);
            if (jProduct == null)
            {
                productIds.add(null);
                priceIds.add(null);
                continue;
            }
            String productId = jProduct.optString("objId");
            String priceId = jProduct.optString("priceId");
            productIds.add(productId);
            priceIds.add(priceId);
        }

        // These go into the caller's own context map, which the helper then copies into each
        // product's cxt.
        context.put("moneyTypes", moneyTypes);
        context.put("otherEntities", jOtherEntities);
        context.put("moneyTypeId", moneyTypeId);

        /*
		 * 批量查询价格
		 */
        List<JSONObject> prices = IsoneModulesEngine.priceService.getListDataByIds(priceIds, true);

        //批量查询pskuService
        List<List> allSkus = null;
        // SKUs are batch-loaded unless notNeed_getSkus is set to something other than "false". In
        // that case allSkus stays null and each product's skus come only from its own price_skus.
        if (notNeed_getSkus == null || notNeed_getSkus.equals("false"))
        {
            allSkus = IsoneModulesEngine.pskuService.getAllList(productIds);
        }

        // The caller's factories are kept here because the loop below overwrites the context's
        // factories for each product.
        JSONArray defaultFactories = (JSONArray) context.get("factories");

        for (int i = 0; i < products.size(); i++)
        {

            JSONObject jProduct = products.get(i);
            if (jProduct == null)
                continue;

            // Products flagged notNeed_getPrice keep their index slot but get no price, SKU or
            // priceValues.
            if (jProduct.optBoolean("notNeed_getPrice"))
                continue;

            // prices.get(i) reads the batch result by the product's index, so it depends on that
            // result following the order of priceIds.
            JSONObject jPrice = prices.get(i);
            if (jPrice != null)
                jProduct.put("price", jPrice);

            // A product's own price_skus wins, and the batch-loaded list is used only when it has
            // none.
            JSONArray pSkus = jProduct.optJSONArray("price_skus");
            List<JSONObject> skus = null;
            if (pSkus == null && allSkus != null)
            {
                skus = allSkus.get(i);
            } else
            {
                skus = Util.toJSONObjectList(pSkus);
            }

            //重新设置factories
            if (!jProduct.isNull("price_factories"))
            {
                JSONArray factories = jProduct.optJSONArray("price_factories");
                // This is written into the shared context; later products that have no
                // price_factories of their own get the caller's factories back.
                context.put("factories", factories);
            } else if (defaultFactories != null)
            {
                context.put("factories", defaultFactories);
            } else
            {
                // With neither source, factories is removed, so the helper returns an empty array
                // and the product gets empty priceValues.
                context.remove("factories");
            }

            if (skus != null)
            {
                // amount is fixed at 1 for every product, so each totalSavedPrice equals its
                // savedPrice.
                JSONArray priceValues = getPriceValueList(jProduct,
                        skus, userId, merchantId, 1, context);
                jProduct.put("priceValues", priceValues);
            }
        }

        return products;
    }

    /**
     * Prices one product for the batch path and returns a JSONArray with one entry per config
     * object. It returns an empty array when the context has no factories or no SKU matches.
     */
    private JSONArray getPriceValueList(JSONObject jProduct, List<JSONObject> skus,
                                        String userId, String merchantId, int amount, Map context) throws Exception
    {

        JSONArray result = new JSONArray();

        JSONObject jUser = (JSONObject) context.get("jUser");
        JSONObject attrs = (JSONObject) context.get("attrs");
        JSONArray factories = (JSONArray) context.get("factories");

        String isGetInventory = (String) context.get("isGetInventory");

        String scope = (String) context.get("scope");

        if (factories == null)
            return result;

        if (StringUtils.isBlank(scope))
            scope = "1";

        // SKU choice order is the product's price_skuId, then the context's skuId, then the
        // product's price_attrs, and finally the context's attrs.
        String price_skuId = jProduct.optString("price_skuId");
        if(StringUtils.isBlank(price_skuId)){
        	
        	price_skuId = (String) context.get("skuId");
            
        }
        JSONObject price_attrs = jProduct.optJSONObject("price_attrs");
        
        JSONObject sku = null;
        if (StringUtils.isNotBlank(price_skuId))
        {
            sku = SkuUtil.getSkuBySkuId(skus, price_skuId);
        } else if (price_attrs != null)
        {
            sku = SkuUtil.getSku(skus, price_attrs);
        } else
        {
            sku = SkuUtil.getSku(skus, attrs);
        }

        if (sku == null)
            return result;

        // Unlike the single-product path, cxt starts as a copy of the whole context, so
        // moneyTypes, otherEntities and any other caller keys reach the factories.
        Map cxt = new ConcurrentHashMapExt();
        if (context != null)
            cxt.putAll(context);
        cxt.put("attrs", attrs);
        cxt.put("skus", skus);
        cxt.put("sku", sku);
        cxt.put("scope", scope);
        cxt.put("jUser", jUser);
        // The chosen SKU is written back onto the product as price_sku.
        jProduct.put("price_sku", sku);

        String defaultMoneyTypeId = (String) context.get("moneyTypeId");
        String defaultDirection = (String) context.get("direction");
        // A blank direction is passed on as "", rather than removed as in the single-product path,
        // so every factory call here sees a direction key.
        if (StringUtils.isBlank(defaultDirection))
            defaultDirection = "";

        // A product's price_factories replaces the context's factories for this product only.
        if (!jProduct.isNull("price_factories"))
        	factories = jProduct.optJSONArray("price_factories");
            
        
        JSONObject basePriceValue = null;

        IPriceValueFactory priceValueFactory = null;
        for (int i = 0; i < factories.length(); i++)
        {
            JSONObject configs = factories.optJSONObject(i);
            if (configs == null)
                continue;

            String factory = configs.optString("factory");
            String fScope = configs.optString("scope");
            boolean isBasePrice = configs.optBoolean("isBasePrice");
            boolean isGroup = configs.optBoolean("isGroup");

            priceValueFactory = PriceValueFactoryHelper.getPriceValueFactory(factory);

            if (isGroup)
            {
                //分组价需要entityId
                String entityId = configs.optString("entityId");
                cxt.put("entityId", entityId);
            }

            //设置moneyTypeId
            String moneyTypeId = configs.optString("moneyTypeId");
            if (StringUtils.isNotBlank(moneyTypeId))
            {
                cxt.put("moneyTypeId", moneyTypeId);
            } else
            {
                cxt.put("moneyTypeId", defaultMoneyTypeId);
            }

            //设置direction
            String direction = configs.optString("direction");
            if (StringUtils.isNotBlank(direction))
            {
                cxt.put("direction", direction);
            } else
            {
                cxt.put("direction", defaultDirection);
            }

            if (StringUtils.isNotBlank(fScope))
                cxt.put("scope", fScope);
            else
                cxt.put("scope", scope);

            // This factory overload receives the whole product object and its SKU list rather than
            // a productId.
            JSONObject priceValue = priceValueFactory.getPriceValue(jProduct,
                    skus, userId, merchantId, amount, cxt);

            result.put(priceValue);

            if (isBasePrice == true)
                basePriceValue = priceValue;

        }

        if (StringUtils.isNotBlank(isGetInventory) && isGetInventory.equals("true"))
        {
            // The product id for the inventory count comes from objId, the same key the batch
            // method uses for SKU loading.
            String productId = jProduct.optString("objId");
            long sellableCount = IsoneModulesEngine.pskuService.getSkuSellableCount(productId, sku);

            for (int i = 0; i < result.length(); i++)
            {
                JSONObject jPriceValue = result.optJSONObject(i);

                if (jPriceValue != null)
                    jPriceValue.put("sellableCount", sellableCount);
            }
        }


        // Savings use the JSONArray overload, which formats with the one-argument getMoneyValue.
        if (basePriceValue != null)
            calculateSavedPrice(basePriceValue, result, amount);

        return result;
    }

    /**
     * Applies the same savings rules as the JSONArray overload below. The only difference is that
     * this one passes false to getMoneyValue when formatting.
     */
    private void calculateSavedPrice(JSONObject basePriceValue,
                                     List<JSONObject> priceValueList, int amount) throws Exception
    {
        if (basePriceValue == null)
            return;

        for (JSONObject savePriceValue : priceValueList)
        {
            if (savePriceValue == null)
                continue;

            if (basePriceValue == savePriceValue)
                continue;

            if (!savePriceValue.optString("direction").equals("0"))
                continue;

            if (!basePriceValue.optString("moneyTypeId").equals(savePriceValue.optString("moneyTypeId")))
                continue;

            long basePriceUnitPrice = basePriceValue.optLong("unitPrice");
            long savePriceUnitPrice = savePriceValue.optLong("unitPrice");

            if (basePriceUnitPrice == 0)
            {
                savePriceValue.put("savedPrice", 0);
                savePriceValue.put("discountRate", 0);
                savePriceValue.put("discountPercentage", 0);
                continue;
            }

            long savedPrice = basePriceUnitPrice - savePriceUnitPrice;
            // Example: base 5000, entry 4000 and amount 2 give savedPrice 1000 and totalSavedPrice
            // 2000.
            long totalSavedPrice = amount * savedPrice;

            String formatSavedPrice = PriceUtil.getMoneyValue(savedPrice, false);
            String formatTotalSavedPrice = PriceUtil.getMoneyValue(totalSavedPrice, false);

            savePriceValue.put("savedPrice", savedPrice);
            savePriceValue.put("totalSavedPrice", totalSavedPrice);
            savePriceValue.put("formatSavedPrice", formatSavedPrice);
            savePriceValue.put("formatTotalSavedPrice", formatTotalSavedPrice);

            try
            {
                //discountPercentage 折扣比例百分数
                long discountPercentage = (basePriceUnitPrice - savePriceUnitPrice) * 100l / basePriceUnitPrice;
                // Integer division truncates: base 3000 and entry 2000 give 100000/3000 = 33.
                savePriceValue.put("discountPercentage", (int) discountPercentage);

                //discountRate 折扣比例
                BigDecimal base10 = new BigDecimal("10.00");
                BigDecimal savePriceUnitPriceBD = new BigDecimal(savePriceUnitPrice);
                savePriceUnitPriceBD = base10.multiply(savePriceUnitPriceBD);
                BigDecimal basePriceUnitPriceDB = new BigDecimal(basePriceUnitPrice);
                BigDecimal discountRateDB = savePriceUnitPriceBD.divide(basePriceUnitPriceDB, 2, BigDecimal.ROUND_HALF_UP);
                // The rate is rounded half-up twice, first to two places and then to one: 2000
                // against 3000 gives 6.67, stored as 6.7.
                savePriceValue.put("discountRate", discountRateDB.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());

            } catch (Exception e)
            {

            }

        }
    }

    /**
     * JSONArray form used by the batch helper. Elements are read with optJSONObject, so non-object
     * elements are skipped like nulls.
     */
    private void calculateSavedPrice(JSONObject basePriceValue,
                                     JSONArray priceValueList, int amount) throws Exception
    {
        if (basePriceValue == null)
            return;

        for (int i = 0; i < priceValueList.length(); i++)
        {
            JSONObject savePriceValue = priceValueList.optJSONObject(i);
            if (savePriceValue == null)
                continue;

            if (basePriceValue == savePriceValue)
                continue;

            if (!savePriceValue.optString("direction").equals("0"))
                continue;

            if (!basePriceValue.optString("moneyTypeId").equals(savePriceValue.optString("moneyTypeId")))
                continue;

            long basePriceUnitPrice = basePriceValue.optLong("unitPrice");
            long savePriceUnitPrice = savePriceValue.optLong("unitPrice");

            // A zero base zeroes only the three discount keys and skips the division below.
            if (basePriceUnitPrice == 0)
            {
                savePriceValue.put("savedPrice", 0);
                savePriceValue.put("discountRate", 0);
                savePriceValue.put("discountPercentage", 0);
                continue;
            }

            long savedPrice = basePriceUnitPrice - savePriceUnitPrice;
            long totalSavedPrice = amount * savedPrice;

            String formatSavedPrice = PriceUtil.getMoneyValue(savedPrice);
            String formatTotalSavedPrice = PriceUtil.getMoneyValue(totalSavedPrice);

            savePriceValue.put("savedPrice", savedPrice);
            savePriceValue.put("totalSavedPrice", totalSavedPrice);
            savePriceValue.put("formatSavedPrice", formatSavedPrice);
            savePriceValue.put("formatTotalSavedPrice", formatTotalSavedPrice);

            try
            {
                //discountPercentage 折扣比例百分数
                long discountPercentage = (basePriceUnitPrice - savePriceUnitPrice) * 100l / basePriceUnitPrice;
                // discountPercentage is the saving as a truncated whole percent of the base: base
                // 5000 and entry 4000 give 20.
                savePriceValue.put("discountPercentage", (int) discountPercentage);

                //discountRate 折扣比例
                BigDecimal base10 = new BigDecimal("10.00");
                BigDecimal savePriceUnitPriceBD = new BigDecimal(savePriceUnitPrice);
                savePriceUnitPriceBD = base10.multiply(savePriceUnitPriceBD);
                BigDecimal basePriceUnitPriceDB = new BigDecimal(basePriceUnitPrice);
                BigDecimal discountRateDB = savePriceUnitPriceBD.divide(basePriceUnitPriceDB, 2, BigDecimal.ROUND_HALF_UP);
                savePriceValue.put("discountRate", discountRateDB.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());

            } catch (Exception e)
            {

            }

        }
    }
}
