/*
 * Picks the payable price record for one product SKU and one buyer from the product's price
 * object. Lookups run first for the user's own entity, then for each effective user group. If
 * nothing turns up, the fixed group "c_101" is tried, then optionally the head SKU of the product.
 * Every non-null candidate is reduced to one winner with the inherited compare, in an order set by
 * the context's "direction". The winner is stamped with the price id and version and passed to
 * setExtendedValue. The two overloads differ in where the product, user and group ids come from
 * and in which fallbacks they apply.
 */
package net.taltevan.isone.modules.pricepolicy.pricevaluefactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RealPayPriceFactory extends AbstractPriceValueFactory {

	@Override
	public JSONObject getPriceValue(String productId, String userId,
			String merchantId, int amount,
			Map context) throws Exception {
		// The first overload loads the product and its price by id; a missing product, a blank
		// "priceId" or a missing price each end the call with null before any context value is
		// read.
		JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
		if (jProduct == null) return null;
		String priceId = jProduct.optString("priceId");
		if (StringUtils.isBlank(priceId)) {
			return null;
		}
		JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
		if (jPrice == null) return null;
		// Read now but only written onto the chosen record at the end, so a caller can tell which
		// price version produced the value.
		String priceVersionId = jPrice.optString("_v");

		JSONObject attrs=(JSONObject) context.get("attrs");
		List<JSONObject> skus=(List<JSONObject>) context.get("skus");
		JSONObject sku=(JSONObject) context.get("sku");
		String moneyTypeId=(String) context.get("moneyTypeId");
		String direction=(String) context.get("direction");
		String skuId=(String) context.get("skuId");
		String scope=(String) context.get("scope"); // scope 标识

        // Head-SKU fallback is enabled only when the SKU id comes from the context's "sku" object,
        // "skus" is present and that SKU has inheritDefault "1". A caller that passes "skuId"
        // directly never gets the head-SKU fallback.
        boolean bInheriteDefault = false;
        if (skuId == null) {
            if (sku == null) {
                return null;
            }
            skuId=sku.optString("id");
            if (skus != null) {
                String inheritDefault=sku.optString("inheritDefault");
                if (inheritDefault.equals("1")) {
                    bInheriteDefault = true;
                }
            }
        }
        JSONObject headSku = SkuUtil.getHeadSku(skus);
        // An empty id when there is no head SKU, so the fallback lookups below still run but with
        // "" as the SKU id.
        String headSkuId = headSku == null ? "" : headSku.optString("id");
			
	    JSONObject priceValue=null;
	    // Collects every lookup result, nulls included, in the order they were made; allIsNull and
	    // the selection loop below both depend on this list.
	    List<JSONObject> allPriceValue=new Vector<JSONObject>();
	    
	    boolean hasChecked=false;
	    Collection<String> groupIds = null;
	    // A blank user id or "-1" skips the member branch entirely and leaves hasChecked false.
	    if(StringUtils.isNotBlank(userId)&&!userId.equals("-1")) {
	    	JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
	    	if (jUser != null) {
		    	// Each entity gets two lookups, the plain one with "Y" and the scope-based one. A
		    	// user in groups g1 and g2 therefore adds 2 + 2×2 = 6 entries.
		    	allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_user", userId, moneyTypeId, direction,"Y", scope));
		    	allPriceValue.add(PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_user", userId, moneyTypeId, direction, scope));
		    	groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
		    	for (String entityId:groupIds) {
		    		JSONObject gsPriceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", entityId, moneyTypeId, direction,"Y",scope);
		    		// The head-SKU retry is done per group and per lookup kind, so one group can
		    		// fall back while another keeps its own SKU price.
		    		if (gsPriceValue == null && bInheriteDefault) {
		    			gsPriceValue = PriceUtil.getPriceValue(jPrice, headSkuId, "entitytype_usergroup", entityId, moneyTypeId, direction,"Y",scope);
		    		}
	    			allPriceValue.add(gsPriceValue);
	    			JSONObject gPriceValue = PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_usergroup", entityId, moneyTypeId, direction, scope);
	    			if (gPriceValue == null && bInheriteDefault) {
	    				gPriceValue = PriceUtil.getPriceValueByScope(jPrice, headSkuId, "entitytype_usergroup", entityId, moneyTypeId, direction, scope);
	    			}
	    			allPriceValue.add(gPriceValue);
		    	}
		    	
	    		// Marks that the user was found, which later stops the "c_101" lookup from being
	    		// added for a known user whose entries are all null.
	    		hasChecked=true;
	    	}
	    }
	    
	    // Reached with an empty list for anonymous or unknown users, or with only nulls when no
	    // user or group price matched.
	    if (allIsNull(allPriceValue)) {	    //array is empty or all is null, go on
	    	if (!hasChecked) {
	    		allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,"Y",scope));
	    		allPriceValue.add(PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,scope));
	    	}
		    // The second check covers both the "c_101" results just added and the case where a
		    // known user skipped them; only then is the head SKU tried for "c_101".
		    if (allIsNull(allPriceValue)) {	    //array is empty or all is null, go on
		    	if (bInheriteDefault) {
			    	allPriceValue.add(PriceUtil.getPriceValue(jPrice, headSkuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,"Y",scope));
			    	allPriceValue.add(PriceUtil.getPriceValueByScope(jPrice, headSkuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,scope));
		    	}
		    } 
	    }
	    // Reduces the candidates to one record. The first usable entry seeds priceValue and each
	    // later one may replace it.
	    for (JSONObject pv:allPriceValue) {
	    	if (pv == null) continue;
	    	// Candidates whose "payable" is not "Y" are dropped here, so a list holding only such
	    	// records ends in null.
	    	if (!pv.optString("payable").equals("Y")) continue; // 必须要可支付的
	    	if (priceValue==null) {
	    		priceValue=pv;
	    	} else {
	    		// Direction "1" inverts the replacement test. With other or missing directions, pv
	    		// wins when compare(current, pv) is true; with "1", it wins when that call is
	    		// false.
	    		if (direction!=null&&direction.equals("1")) {
	    			if (!this.compare(priceValue, pv)) {
	    				priceValue=pv; // 如果是递增价格，则取最小值
	    			}
	    		} else {
		    		if (this.compare(priceValue, pv)) {
		    			priceValue=pv;
		    		}
	    		}
	    	}
	    }
	    
	    if (priceValue == null) {
	    	return null;
	    }
	    // Writes onto the record returned by PriceUtil, so the id and version travel with the
	    // value returned to the caller.
	    priceValue.put("priceId", priceId);
	    priceValue.put("priceVersionId", priceVersionId);
		setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
		return priceValue;
	}

	/**
	 * The second overload works on a product already loaded with an embedded "price" object, and
	 * takes the user from the context's "jUser" when present.
	 */
	@Override
	public JSONObject getPriceValue(JSONObject jProduct, List<JSONObject> skus, 
			String userId, String merchantId, int amount, Map context) throws Exception {
		String productId = jProduct.optString("objId");
		JSONObject jPrice = jProduct.optJSONObject("price");
		if (jPrice == null) return null;
		String priceId = jPrice.optString("id");
		String priceVersionId = jPrice.optString("_v");
		String moneyTypeId = (String)context.get("moneyTypeId");
		String direction = (String)context.get("direction");
		JSONObject jUser = (JSONObject)context.get("jUser");
		
		JSONObject attrs=(JSONObject) context.get("attrs");
		JSONObject sku=(JSONObject) context.get("sku");
		String scope=(String) context.get("scope"); // scope 标识
		
		// Unlike the first overload, a missing "sku" always ends here, since there is no "skuId"
		// context fallback.
		if (sku == null) return null;
		String skuId=sku.optString("id"); 
		String inheritDefault=sku.optString("inheritDefault");
	    JSONObject priceValue=null;
	    List<JSONObject> allPriceValue=new Vector<JSONObject>();
	    
	    boolean hasChecked=false;
	    if(StringUtils.isNotBlank(userId)&&!userId.equals("-1")) {
	    	// The user is looked up only when the context did not supply one.
	    	if (jUser==null) {
	    		jUser = IsoneModulesEngine.memberService.getUser(userId);
	    	}
	    	if (jUser != null) {
		    	allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_user", userId, moneyTypeId, direction,"Y",scope));
		    	allPriceValue.add(PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_user", userId, moneyTypeId, direction,scope));
		    	// Group ids come from the user object's "effectiveGroupIds" first, and otherwise
		    	// from the member service's cached lookup.
		    	JSONArray groupIds = jUser.optJSONArray("effectiveGroupIds");
		    	if (groupIds == null) {
		    		groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIdsByCache(jUser);
		    	}
		    	for (int mk = 0; mk < groupIds.length(); mk++) {
		    		String entityId = groupIds.optString(mk);
		    		// No per-group head-SKU retry here; group prices only match the requested SKU.
		    		allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", entityId, moneyTypeId, direction,"Y",scope));
		    		allPriceValue.add(PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_usergroup", entityId, moneyTypeId, direction, scope));
		    	}
		    	
	    		hasChecked=true;
	    	}
	    }
	    
	    if (allIsNull(allPriceValue)) {	    //array is empty or all is null, go on
	    	if (!hasChecked) {
	    		allPriceValue.add(PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,"Y",scope));
	    		allPriceValue.add(PriceUtil.getPriceValueByScope(jPrice, skuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,scope));
	    	}
		    if (allIsNull(allPriceValue)) {	    //array is empty or all is null, go on
		    	// The head SKU is resolved only at this point and, if absent, nothing is added, so
		    	// the loop below sees only nulls and the method returns null.
		    	if (inheritDefault.equals("1")) {
		    		JSONObject headSku = SkuUtil.getHeadSku(skus);
		    		if (headSku != null) {
		    			String headSkuId = headSku.optString("id");
		    			allPriceValue.add(PriceUtil.getPriceValue(jPrice, headSkuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,"Y",scope));
		    			allPriceValue.add(PriceUtil.getPriceValueByScope(jPrice, headSkuId, "entitytype_usergroup", "c_101", moneyTypeId, direction, scope));
		    		}
		    	}
		    } 
	    }
	    // There is no "payable" filter in this overload, so any non-null candidate can win.
	    for (JSONObject pv:allPriceValue) {
	    	if (pv == null) continue;
	    	if (priceValue==null) {
	    		priceValue=pv;
	    	} else {
	    		if (direction!=null&&direction.equals("1")) {
	    			if (!this.compare(priceValue, pv)) {
	    				priceValue=pv; // 如果是递增价格，则取最小值
	    			}
	    		} else {
		    		if (this.compare(priceValue, pv)) {
		    			priceValue=pv;
		    		}
	    		}
	    	}
	    }
	    
	    if (priceValue == null) {
	    	return null;
	    }
	    priceValue.put("priceId", priceId);
	    priceValue.put("priceVersionId", priceVersionId);
		setExtendedValue(productId, userId, merchantId, amount, context, priceValue);
		return priceValue;
	}

}
