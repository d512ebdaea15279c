/*
 * Resolves the supply price, the other-type entity "entity_supplyPrice", for one SKU, independent
 * of the user. The id-based overload fetches both the "Y" and "N" values of the flag that
 * SpecialPriceFactory names isSpecialPrice. It retries with the head SKU when all lookups miss and
 * inheritDefault is "1", then keeps one winner via compare. The product-based overload instead
 * uses the scope-based lookup with a single head-SKU retry. In both, the chosen record goes
 * through setExtendedValue.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SupplyPriceFactory extends AbstractPriceValueFactory {

	@Override
	public JSONObject getPriceValue(String productId, String userId,
			String merchantId, int amount,
			Map context) throws Exception {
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
		
		if (sku == null) return null;
		String skuId=sku.optString("id");
		String inheritDefault=sku.optString("inheritDefault");
		
		// Always holds two entries, or four after a head-SKU retry, and may contain nulls that the
		// loop below skips.
		List<JSONObject> allPriceValue=new Vector<JSONObject>();
		
	    // Unlike the product-based overload, this uses the plain lookup rather than the
	    // scope-based one, with the same entity for both flag values.
	    allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_supplyPrice", moneyTypeId, direction,"Y",scope));
	    allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_supplyPrice", moneyTypeId, direction,"N",scope));
	    
	    // The retry appends to the same list, so if it runs, entries 3 and 4 hold the head-SKU
	    // results after the two nulls.
	    if (allIsNull(allPriceValue)&&inheritDefault.equals("1")) { //to find head sku price if brother sku fail
	    	JSONObject headSku = SkuUtil.getHeadSku(skus);
	    	// With inheritance requested but no head SKU in "skus", the method returns null
	    	// without comparing anything.
	    	if (headSku == null) {
	    		return null;
	    	}
	    	skuId=headSku.optString("id");
	    	allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_supplyPrice", moneyTypeId, direction,"Y",scope));
		    allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_supplyPrice", moneyTypeId, direction,"N",scope));
	    }
	    
		JSONObject priceValue=null;
		// The first non-null record seeds the choice and each later one replaces it whenever
		// compare(current, pv) is true; "direction" is only passed to the lookups, not used here.
		for (JSONObject pv:allPriceValue) {
			if (pv == null) continue;
			if (priceValue==null) {
				priceValue=pv;
			} else {
			    if (compare(priceValue,pv)) {
			    	priceValue=pv;
			    }
			}
		}
	    
	    if (priceValue == null) {
	    	return null;
	    }
		setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
		return priceValue;
	}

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
		
	    // A single scope-based lookup with no flag argument, so at most one candidate exists and
	    // no comparison is needed.
	    JSONObject priceValue=PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_supplyPrice", moneyTypeId, direction, scope);
	    if (priceValue==null&&inheritDefault.equals("1")) { //to find head sku price if brother sku fail
	    	JSONObject headSku = SkuUtil.getHeadSku(skus);
	    	// As in the id-based overload, a missing head SKU ends the call with null.
	    	if (headSku == null) {
	    		return null;
	    	}
	    	skuId=headSku.optString("id");
	    	priceValue=PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_other", "entity_supplyPrice", moneyTypeId, direction,scope);
	    }
		
	    if (priceValue == null) {
	    	return null;
	    }
	    setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
		return priceValue;
	}
}
