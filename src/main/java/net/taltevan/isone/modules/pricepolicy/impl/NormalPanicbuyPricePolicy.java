/*
 * Prices one product for a panicbuy request. It picks the SKU by the context's skuId or attrs,
 * runs each configured price-value factory against a private copy of the context, and then appends
 * a panicbuy entry built from the panicbuy record's own price. Every entry gets an inventory count
 * only when isGetInventory is the string "true". Savings are worked out against the entry whose
 * config is flagged isBasePrice. The panicbuy entry takes its money type from the first factory
 * result, so it gets savings only when that money type matches the base entry's.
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
import net.taltevan.isone.modules.pricepolicy.IPanicbuyPricePolicy;
import net.taltevan.isone.modules.pricepolicy.PriceValueFactoryHelper;
import net.taltevan.isone.modules.pricepolicy.pricevaluefactory.IPriceValueFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalPanicbuyPricePolicy implements IPanicbuyPricePolicy 
{
	/**
	 * Returns an empty list when the context has no factories or no SKU matches. Otherwise it
	 * returns one entry per config object, in config order, followed by the panicbuy entry.
	 * context must be non-null.
	 */
	@Override
	public List<JSONObject> getPriceValueList(JSONObject jPanicbuy, 
			String userId, String merchantId, int amount, Map context) throws Exception
	{
		List<JSONObject> result = new Vector<JSONObject>();
		
		String skuId = (String)context.get("skuId");
		JSONObject attrs = (JSONObject)context.get("attrs");
		JSONArray factories = (JSONArray)context.get("factories");
		
		String direction = (String)context.get("direction");
		String isGetInventory = (String)context.get("isGetInventory");
		
		if(factories == null)
			return result;
		
		String productId = jPanicbuy.optString("productId");
		
		// All SKUs of the product are loaded once. A non-blank skuId wins over attrs when picking
		// the SKU.
		List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
		JSONObject sku = null;
		if(StringUtils.isNotBlank(skuId)){
			sku = SkuUtil.getSkuBySkuId(skus, skuId);
		}else{
			sku = SkuUtil.getSku(skus, attrs);
		}
		if(sku == null)
			return result;
		
		// A fresh map receives the caller's entries, so the attrs, skus, sku and entityId written
		// below reach the factories without changing the caller's map.
		Map cxt = new ConcurrentHashMapExt();
		if(context != null)
			cxt.putAll(context);
		cxt.put("attrs", attrs);
		cxt.put("skus", skus);
		cxt.put("sku", sku);
		
		JSONObject basePriceValue = null;
		
		IPriceValueFactory priceValueFactory = null;
		// Non-object configs are skipped. Every other config adds exactly one entry to result,
		// even a null one, and the later loops skip nulls.
		for(int i=0; i<factories.length(); i++)
		{
			JSONObject configs = factories.optJSONObject(i);
			if(configs == null)
				continue;
			
			String factory = configs.optString("factory");
			boolean isBasePrice = configs.optBoolean("isBasePrice");
			boolean isGroup = configs.optBoolean("isGroup");
			
			priceValueFactory = PriceValueFactoryHelper.getPriceValueFactory(factory);
			
			if(isGroup)
			{
				String entityId = configs.optString("entityId");
				// entityId is set only by group configs, and it stays in cxt for the configs that
				// follow.
				cxt.put("entityId", entityId);
			}

			
			JSONObject priceValue = priceValueFactory.getPriceValue(productId, userId, merchantId, amount, cxt);
			result.add(priceValue);

			// When several configs are flagged isBasePrice, the last one becomes the base.
			if(isBasePrice == true)
				basePriceValue = priceValue;
			
		}
		
		/*
		 * 设置抢购价
		 */
		setPanicbuyPriceValue(jPanicbuy, result, amount);
		
		/*
		 * 获取库存
		 */
		if(StringUtils.isNotBlank(isGetInventory) && isGetInventory.equals("true"))
		{
			// The panicbuy entry is already in result at this point, so its String sellableCount
			// is replaced here by the SKU's numeric count.
			long sellableCount = IsoneModulesEngine.pskuService.getSkuSellableCount(productId, sku);
			
			for(JSONObject jPriceValue : result)
			{
				if(jPriceValue == null)
					continue;
				
			  jPriceValue.put("sellableCount", sellableCount);
			}
		}
		
		/*
		 * 计算节省价格
		 */
		if(basePriceValue != null)
			calculateSavedPrice(basePriceValue, result, amount);
		
		return result;
	}
	
	/**
	 * Returns null for any input, so callers of this list overload must handle a null result.
	 */
	@Override
	public List<JSONObject> getPriceValueList(List<JSONObject> panicbuys, 
			String userId, String merchantId, Map context)throws Exception
	{
		return null;
	}

	/**
	 * Each other entry with direction "0" and the same moneyTypeId as the base gets saved amounts
	 * and discount figures. Example: base 10000, entry 8000 and amount 3 give savedPrice 2000,
	 * totalSavedPrice 6000, discountPercentage 20 and discountRate 8.0.
	 */
	private void calculateSavedPrice(JSONObject basePriceValue, 
			List<JSONObject> priceValueList, int amount) throws Exception
	{
		if(basePriceValue == null)
			return;
		
		for(JSONObject savePriceValue : priceValueList)
		{
			if(savePriceValue == null)
				continue;
			
			// Identity, not equality, leaves out the base entry itself.
			if(basePriceValue == savePriceValue)
				continue;
			
			// optString gives "" for a missing direction, so entries without one are skipped.
			if(!savePriceValue.optString("direction").equals("0"))
				continue;
			
			if(!basePriceValue.optString("moneyTypeId").equals(savePriceValue.optString("moneyTypeId")))
				continue;
			
			long basePriceUnitPrice = basePriceValue.optLong("unitPrice");
			long savePriceUnitPrice = savePriceValue.optLong("unitPrice");
			
			// A zero base sets only savedPrice, discountRate and discountPercentage to 0.
			// totalSavedPrice and the formatted fields stay unset, and the division below is never
			// reached with zero.
			if(basePriceUnitPrice == 0){
				savePriceValue.put("savedPrice", 0);
				savePriceValue.put("discountRate", 0);
				savePriceValue.put("discountPercentage", 0);
				continue;
			}
			
			// This is negative when the entry costs more than the base.
			long savedPrice = basePriceUnitPrice - savePriceUnitPrice;
			long totalSavedPrice = amount * savedPrice;
			
			String formatSavedPrice = PriceUtil.getMoneyValue(savedPrice);
			String formatTotalSavedPrice = PriceUtil.getMoneyValue(totalSavedPrice);
			
			savePriceValue.put("savedPrice", savedPrice);
			savePriceValue.put("totalSavedPrice", totalSavedPrice);
			savePriceValue.put("formatSavedPrice", formatSavedPrice);
			savePriceValue.put("formatTotalSavedPrice", formatTotalSavedPrice);
			
			// The saved-price keys are already written before this block. An exception here is
			// caught, and only the discount keys reached before it stay on the entry.
			try
			{
				//discountPercentage 折扣比例百分数
				long discountPercentage = (basePriceUnitPrice - savePriceUnitPrice)*100l/basePriceUnitPrice;
				savePriceValue.put("discountPercentage", (int)discountPercentage);
				//discountRate 折扣比例
				BigDecimal base10 = new BigDecimal("10.00");
				BigDecimal savePriceUnitPriceBD = new BigDecimal(savePriceUnitPrice);
				savePriceUnitPriceBD = base10.multiply(savePriceUnitPriceBD);
				BigDecimal basePriceUnitPriceDB = new BigDecimal(basePriceUnitPrice);
				// The rate is the entry's price in tenths of the base, rounded half-up to two
				// places: 2000 against 3000 gives 20000/3000 = 6.67.
				BigDecimal discountRateDB = savePriceUnitPriceBD.divide(basePriceUnitPriceDB,2,BigDecimal.ROUND_HALF_UP);
				savePriceValue.put("discountRate", discountRateDB.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
			}catch(Exception e)
			{
				
			}

		}
	}
	
	/*
	 * 设置抢购价
	 */
	private void setPanicbuyPriceValue(JSONObject jPanicbuy,List<JSONObject> priceValues, int amount) throws Exception
	{
		// Builds the panicbuy entry from jPanicbuy's price times amount and appends it to
		// priceValues. Its direction "0" makes it eligible for savings against the base.
		JSONObject priceValue = new JSONObject();

		String moneyTypeName = null;
		String moneyTypeId = null;
		// The money type is taken from the first entry, if there is one.
		JSONObject tempPriceValue = priceValues.isEmpty() ? null : priceValues.get(0);
		// If priceValues is empty, both stay null, and org.json's put with a null value leaves
		// those keys off the entry.
		if(tempPriceValue != null){
			moneyTypeName = tempPriceValue.optString("moneyTypeName");
			moneyTypeId = tempPriceValue.optString("moneyTypeId");
		}
		
		long unitPrice = jPanicbuy.optLong("price");
		// int amount times long price is computed in long: amount 2 at 1500 gives 3000.
		long totalPrice = amount * unitPrice;
		String formatUnitPrice = PriceUtil.getMoneyValue(unitPrice);
		String formatTotalPrice = PriceUtil.getMoneyValue(totalPrice);
		String entityName = "抢购价";
		String skuId = jPanicbuy.optString("skuId");
		String merchantId = jPanicbuy.optString("merchantId");
		// This count is stored as a String, unlike the numeric SKU count that replaces it when
		// inventory is requested.
		String sellableCount = String.valueOf(IsoneModulesEngine.sellCountService.getSellCount(merchantId, jPanicbuy.optString("id"), "all", "panicbuyCount"));
		
		priceValue.put("moneyTypeId", moneyTypeId);
		priceValue.put("unitPrice", unitPrice);
		priceValue.put("totalPrice", totalPrice);
		priceValue.put("formatTotalPrice", formatTotalPrice);
		priceValue.put("moneyTypeName", moneyTypeName);
		priceValue.put("formatUnitPrice", formatUnitPrice);
		priceValue.put("entityName", entityName);
		priceValue.put("sellableCount", sellableCount);
		priceValue.put("direction", "0");
		
		priceValues.add(priceValue);
	}
}
