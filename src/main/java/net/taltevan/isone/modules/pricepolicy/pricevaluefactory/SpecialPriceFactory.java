/*
 * Finds a special price (flag "Y") for a SKU and buyer, trying the user's own entity first and
 * returning that record at once when it exists. Otherwise it gathers the non-null prices of all
 * groups from getAllOwnGroups and keeps the compare winner. Only when no group price exists does
 * it fall back to the fixed group "c_101", for anonymous or unknown users only, and then to the
 * head SKU. Records chosen through groups or fallbacks get setExtendedValue applied.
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
import org.json.JSONObject;

public class SpecialPriceFactory extends AbstractPriceValueFactory {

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
		// The same "Y" flag is passed to every lookup, so this factory never queries other values
		// of that argument.
		String isSpecialPrice="Y";
		String direction=(String) context.get("direction");
		String scope=(String) context.get("scope"); // scope 标识
		
		
		if (sku == null) return null;
		String skuId=sku.optString("id");
		String inheritDefault=sku.optString("inheritDefault");
		
	    JSONObject priceValue =null;
	    List<JSONObject> tempPriceValues = null;
	    
	    boolean hasChecked =false;
	    if(StringUtils.isNotBlank(userId) && !userId.equals("-1")) {
	    	JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
	    	if ( jUser != null) {
	    		priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_user", userId, moneyTypeId,
	    				direction,isSpecialPrice,scope);
	    		// An early return: a user-level special price is returned without setExtendedValue
	    		// being applied.
	    		if (priceValue != null) {
	    			return priceValue;
	    		} 
	    		tempPriceValues = new Vector<JSONObject>(); //新建一个列表存储处理过程中的价格
	    		// Group ids are read from each group object's "id", and only non-null results are
	    		// kept, so an empty list means that no group matched.
	    		Collection<JSONObject> groupIds = getAllOwnGroups(jUser);
	    		for (JSONObject obj : groupIds) {
	    			String entityId = obj.optString("id");
	    			JSONObject pv=PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", entityId, moneyTypeId, direction,isSpecialPrice,scope);
	    			if (pv != null) {
	    				tempPriceValues.add(pv); // 会员组一个循环，处理获取会员组的价格信息
	    			}
	    		}
	    		hasChecked=true;
	    	}
	    }
	    
	    // Taken both when no user was checked (list still null) and when a known user's groups
	    // produced nothing (list empty).
	    if (tempPriceValues == null ||  tempPriceValues.size() == 0) {	    //array is empty or all is null, go on
	    	if (!hasChecked) {
	    		// For a known user priceValue is already null from the user lookup, so skipping
	    		// "c_101" leads straight to the head-SKU check.
	    		priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,isSpecialPrice,scope);
	    	}
		    // The head-SKU retry always uses "c_101", even for a known user whose own groups had
		    // no price.
		    if (priceValue ==null && inheritDefault.equals("1")) {	    // fall back to the head sku
		    	JSONObject headSku = SkuUtil.getHeadSku(skus);
		    	if (headSku != null) {
		    		String headSkuId = headSku.optString("id");
		    		priceValue = PriceUtil.getPriceValue(jPrice, headSkuId, "entitytype_usergroup", "c_101", moneyTypeId, direction,isSpecialPrice,scope);
		    	}
		    } 
	    } else {  // 数组不为空或者不是全部空， 要比较出会员组中的最高优先级价格
	    	// Unlike the other factories, direction has no effect here; a later pv replaces the
	    	// current one whenever compare(current, pv) is true.
	    	for (JSONObject pv: tempPriceValues) {
	    		if (priceValue == null) {
	    			priceValue=pv;  // 第一个找到的价格直接当成最高的
	    		} else {
	    			if(this.compare(priceValue, pv)) {
	    				priceValue=pv; // 询问对方是否赢了你，如果是，就把赢了的当成最新赢家
	    			}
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
		return null;
	}

}
