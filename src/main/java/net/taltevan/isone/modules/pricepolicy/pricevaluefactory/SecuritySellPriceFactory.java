/*
 * Looks up the price record stored for the other-type entity "entity_securitySellPrice" for one
 * SKU. It uses only the scope-based PriceUtil lookup and involves no user or group. If the SKU has
 * none and its inheritDefault is "1", the head SKU among the product's SKUs is tried once. The
 * found record goes through setExtendedValue before being returned. Both overloads share this flow
 * and differ only in how the product and its price object are obtained.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SecuritySellPriceFactory extends AbstractPriceValueFactory {

	@Override
	public JSONObject getPriceValue(String productId, String userId,
			String merchantId, int amount,
			Map context) throws Exception {
		
		// The product and its price are loaded by id; a missing product, a blank "priceId" or a
		// missing price each return null.
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
		if (jProduct == null) return null;
		String priceId = jProduct.optString("priceId");
		if (StringUtils.isBlank(priceId)) {
			return null;
		}
		JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
		if (jPrice == null) return null;
		
		JSONObject attrs=(JSONObject) context.get("attrs");
		List<JSONObject> skus=(List<JSONObject>) context.get("skus");
		JSONObject sku=(JSONObject) context.get("sku");
		String moneyTypeId=(String) context.get("moneyTypeId");
		String direction=(String) context.get("direction");
		String scope=(String) context.get("scope"); // scope 标识
		
		// A missing "sku" in the context means there is no SKU id to look up, so the call returns
		// null.
		if (sku == null) return null;
		String skuId=sku.optString("id");
		String inheritDefault=sku.optString("inheritDefault");
		
	    JSONObject priceValue=PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_securitySellPrice", moneyTypeId, direction,scope);
	    // Only an explicit "1" enables the retry; optString yields "" for an absent flag, which
	    // keeps the fallback off.
	    if (priceValue==null&&inheritDefault.equals("1")) { //to find head sku price if brother sku fail
	    	JSONObject headSku = SkuUtil.getHeadSku(skus);
	    	// With inheritance requested but no head SKU in "skus", the method returns null rather
	    	// than continuing.
	    	if (headSku == null) {
	    		return null;
	    	}
	    	skuId=headSku.optString("id");
	    	priceValue=PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_securitySellPrice", moneyTypeId, direction,scope);
	    }
	    
	    if (priceValue == null) {
	    	return null;
	    }
		// Extension values are added only to a found record; userId and merchantId are used for
		// nothing else here.
		setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
		return priceValue;
	}

	/**
	 * Same lookup as above, but the price comes from the product's embedded "price" object and the
	 * SKU list is a parameter instead of a context entry.
	 */
	@Override
	public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, 
			String userId, String merchantId, int amount, Map context) throws Exception {
		String productId = jProduct.optString("objId");
		JSONObject jPrice = jProduct.optJSONObject("price");
		if (jPrice == null) return null;
		String moneyTypeId = (String)context.get("moneyTypeId");
		String direction = (String)context.get("direction");
		
		JSONObject attrs=(JSONObject) context.get("attrs");
		JSONObject sku=(JSONObject) context.get("sku");
		String scope=(String) context.get("scope"); // scope 标识
		
		if (sku == null) return null;
		String skuId=sku.optString("id");
		String inheritDefault=sku.optString("inheritDefault");
		
	    JSONObject priceValue=PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_securitySellPrice", moneyTypeId, direction, scope);
	    if (priceValue==null&&inheritDefault.equals("1")) { //to find head sku price if brother sku fail
	    	JSONObject headSku = SkuUtil.getHeadSku(skus);
	    	if (headSku == null) {
	    		return null;
	    	}
	    	skuId=headSku.optString("id");
	    	priceValue=PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_securitySellPrice", moneyTypeId, direction,scope);
	    }
	    
	    if (priceValue == null) {
	    	return null;
	    }
		setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
		return priceValue;
	}

}
