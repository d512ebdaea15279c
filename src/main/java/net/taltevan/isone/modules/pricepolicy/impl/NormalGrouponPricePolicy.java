/*
 * Builds the price entries for one groupon item: it resolves the item's SKU, asks each price
 * factory named in the context for an entry, appends a groupon-price entry from the groupon's own
 * price, optionally stamps sellable stock, and finally computes savings against the entry flagged
 * as base price. All factory calls share one copied context that gains attrs, skus, sku and, for
 * group factories, entityId. Amounts are long values formatted through PriceUtil.
 */
package net.taltevan.isone.modules.pricepolicy.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.IGrouponPricePolicy;
import net.taltevan.isone.modules.pricepolicy.PriceValueFactoryHelper;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.IPriceValueFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalGrouponPricePolicy implements IGrouponPricePolicy {

    /**
     * Returns an empty list when the context has no factories array or no SKU matches; otherwise
     * one entry per usable config plus the groupon entry. Service and factory exceptions propagate
     * to the calling helper.
     */
    public List<JSONObject> getPriceValueList(JSONObject jGroupon, String userId, String merchantId,int amount, Map context) throws Exception{
        List<JSONObject> result = new Vector<JSONObject>();

        // 获得sku信息，即商品属性
        String skuId = (String) context.get("skuId");

        JSONObject attrs = (JSONObject) context.get("attrs");
        //参数中的价格因子
        JSONArray factories = (JSONArray) context.get("factories");
        String direction = (String) context.get("direction");
        String isGetInventory = (String) context.get("isGetInventory");
        if (factories == null) {
            return result;
        }

        String productId = jGroupon.optString("productId");
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject sku;

        // An explicit skuId takes priority; attrs are used to match a SKU only when skuId is
        // blank.
        if(StringUtils.isNotBlank(skuId)){
            sku = SkuUtil.getSkuBySkuId(skus, skuId);
        }else{
            sku = SkuUtil.getSku(skus, attrs);
        }

        if (sku == null) {
            return result;
        }

        // A new map, so the keys added below do not appear in the caller's context.
        Map cxt = new ConcurrentHashMapExt();

        if(context!=null){
            cxt.putAll(context);
        }

        cxt.put("attrs", attrs);
        cxt.put("skus", skus);
        cxt.put("sku", sku);


        JSONObject basePriceValue = null;
        IPriceValueFactory priceValueFactory = null;

        // Entries keep the order of the factories array; a null config is skipped, while a factory
        // returning null still adds a null slot that later loops skip.
        for (int i = 0; i < factories.length(); i++) {
            JSONObject configs = factories.optJSONObject(i);
            if (configs == null) {
                continue;
            }

            String factory = configs.optString("factory");
            boolean isBasePrice = configs.optBoolean("isBasePrice");
            boolean isGroup = configs.optBoolean("isGroup");

            // An unknown factory code gives a null factory, so the call below throws and the whole
            // method fails.
            priceValueFactory = PriceValueFactoryHelper.getPriceValueFactory(factory);

            // entityId stays in the shared context afterwards, so later non-group factories also
            // see the last group's entityId.
            if (isGroup) {
                String entityId = configs.optString("entityId");
                cxt.put("entityId", entityId);
            }

            JSONObject priceValue = priceValueFactory.getPriceValue(productId, userId, merchantId,amount,cxt);
            result.add(priceValue);

            // If several configs are flagged as base price, the last one wins.
            if(isBasePrice){
                basePriceValue = priceValue;
            }
        }

        // Runs before the savings step, so the appended groupon entry, whose direction is "0", is
        // also compared with the base price.
        setGrouponPriceValue(jGroupon,result,amount);

        // Every non-null entry, including the groupon entry, has its sellableCount replaced by the
        // SKU's count.
        if(StringUtils.isNotBlank(isGetInventory) && isGetInventory.equals("true")){
            long sellableCount = IsoneModulesEngine.pskuService.getSkuSellableCount(productId,sku);
            for (JSONObject jPriceValue : result) {
                if(jPriceValue==null)
                    continue;
                jPriceValue.put("sellableCount",sellableCount);
            }
        }

        // 计算团购节省的费用
        if (basePriceValue != null) {
            calculateSavedPrice(basePriceValue, result, amount);
        }

        return result;
    }

    public List<JSONObject> getPriceValueList(List<JSONObject> groupons,String userId, String merchantId, Map context) throws  Exception{
        return null;
    }

    /**
     * 计算团购节省的费用
     *
     * @param basePriceValue
     * @param priceValueList
     * @param amount
     * @throws Exception
     */
    private void calculateSavedPrice(JSONObject basePriceValue, List<JSONObject> priceValueList,int amount)
            throws Exception {
        if (basePriceValue == null) {
            return;
        }

        // Only entries other than the base, with direction "0" and the same moneyTypeId as the
        // base, get savings fields.
        for (JSONObject savePriceValue : priceValueList) {
            if (savePriceValue == null) {
                continue;
            }
            if (basePriceValue == savePriceValue) {
                continue;
            }
            if(!savePriceValue.optString("direction").equals("0")){
                continue;
            }
            if (!basePriceValue.optString("moneyTypeId").equals(savePriceValue.optString("moneyTypeId"))) {
                continue;
            }

            long basePriceUnitPrice = basePriceValue.optLong("unitPrice");
            long savePriceUnitPrice = savePriceValue.optLong("unitPrice");

            // A zero base price would divide by zero below, so such entries get zeroed rates and
            // no totals.
            if (basePriceUnitPrice == 0) {
                savePriceValue.put("savedPrice", 0);
                savePriceValue.put("discountRate", 0);
                savePriceValue.put("discountPercentage", 0);
                continue;
            }

            // Example: base 1000, entry 800, amount 3 gives savedPrice 200, totalSavedPrice 600,
            // discountPercentage 20 and discountRate 8.0; a price above base gives negative
            // savings.
            long savedPrice = basePriceUnitPrice - savePriceUnitPrice;
            long totalSavedPrice = amount * savedPrice;
            String formatSavedPrice = PriceUtil.getMoneyValue(savedPrice);
            String formatTotalSavedPrice = PriceUtil.getMoneyValue(totalSavedPrice);

            savePriceValue.put("savedPrice", savedPrice);
            savePriceValue.put("totalSavedPrice", totalSavedPrice);
            savePriceValue.put("formatSavedPrice", formatSavedPrice);
            savePriceValue.put("formatTotalSavedPrice", formatTotalSavedPrice);

            try {
                long discountPercentage = (basePriceUnitPrice - savePriceUnitPrice) * 100 / basePriceUnitPrice;
                savePriceValue.put("discountPercentage", (int) discountPercentage);
                BigDecimal base10 = new BigDecimal("10.00");
                BigDecimal savePriceUnitPriceBD = new BigDecimal(savePriceUnitPrice);
                savePriceUnitPriceBD = base10.multiply(savePriceUnitPriceBD);
                BigDecimal basePriceUnitPriceDB = new BigDecimal(basePriceUnitPrice);
                // discountRate is ten times the entry-to-base ratio, rounded half up to two places
                // then to one, e.g. 200 over 300 gives 6.67 then 6.7, while discountPercentage
                // truncates to 33.
                BigDecimal discountRateDB = savePriceUnitPriceBD.divide(basePriceUnitPriceDB, 2, BigDecimal.ROUND_HALF_UP);
                savePriceValue.put("discountRate", discountRateDB.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
            } catch (Exception ex) {
            }
        }
    }

    //设置团购价的价格信息
    private void setGrouponPriceValue(JSONObject jGroupon, List<JSONObject> priceValues, int amount) throws Exception {
        JSONObject priceValue = new JSONObject();

        String moneyTypeName = null;
        String moneyTypeId = null;
        // Currency fields come from the first entry, or stay null when the list is empty or that
        // slot is null.
        JSONObject tempPriceValue = priceValues.isEmpty() ? null : priceValues.get(0);
        if (tempPriceValue != null) {
            moneyTypeName = tempPriceValue.optString("moneyTypeName");
            moneyTypeId = tempPriceValue.optString("moneyTypeId");
        }

        // The groupon's own price field is the unit price; totalPrice is unit price times amount,
        // computed in long.
        long unitPrice = jGroupon.optLong("price");
        long totalPrice = amount * unitPrice;

        String formatUnitPrice = PriceUtil.getMoneyValue(unitPrice);
        String formatTotalPrice = PriceUtil.getMoneyValue(totalPrice);

        String entityName = "团购价";
        String skuId = "SKU_ID_GROUPON";
        // Looked up by the groupon's id and a fixed SKU id, and stored as a string, unlike the
        // long sellableCount written later.
        String sellableCount = String.valueOf(IsoneModulesEngine.pskuService.getSellableCountFromMall(jGroupon.optString("id"), skuId));

        priceValue.put("moneyTypeId", moneyTypeId);
        priceValue.put("unitPrice", unitPrice);
        priceValue.put("totalPrice",totalPrice);
        priceValue.put("formatTotalPrice", formatTotalPrice);
        priceValue.put("moneyTypeName", moneyTypeName);
        priceValue.put("formatUnitPrice", formatUnitPrice);
        priceValue.put("entityName", entityName);
        priceValue.put("sellableCount", sellableCount);
        priceValue.put("direction", "0");

        priceValues.add(priceValue);
    }
}
