/*
 * Records a user's wish to be notified about a product SKU, and checks whether that user already
 * has such a record. addProductNotify validates its arguments and calls checkUserProductNotify,
 * which scans the user's whole notify list, so a repeated request is not stored twice. A new entry
 * carries the contact details as JSON and is handed to productNotifyService. Results are string
 * codes: "-1" for a missing id, "-2" for no contact at all, "1" when already registered, otherwise
 * whatever the service returns.
 */
package net.taltevan.isone.modules.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ProductNotifyUtil {


    public static String addProductNotify(String merchantId, String userId,
			String productId, String skuId, String phone, String email) throws Exception {
    	
		if (StringUtils.isBlank(merchantId) ||
				StringUtils.isBlank(userId)||StringUtils.isBlank(productId)||
						StringUtils.isBlank(skuId)){
			return "-1";
		}
		if (StringUtils.isBlank(email)&&StringUtils.isBlank(phone)){
			return "-2";
		}
		
		// The duplicate check matches product and SKU only; merchantId plays no part in it.
		boolean isHaveAdd = checkUserProductNotify(userId, productId, skuId);
		
		if (isHaveAdd){
			return "1";
		}
		// Only non-blank contact fields are put, so the stored object holds phone, email, or both.
		JSONObject jProductNotify = new JSONObject();
		if (StringUtils.isNotBlank(phone)){
			jProductNotify.put("phone", phone);
		}
		if (StringUtils.isNotBlank(email)){
			jProductNotify.put("email", email);
		}
		return IsoneProductEngine.productNotifyService.addProductNotify(merchantId, userId, productId, skuId, jProductNotify);
	}
    
	public static boolean checkUserProductNotify(String userId, String productId, String skuId) throws Exception {
		if (StringUtils.isBlank(userId)||StringUtils.isBlank(productId)||
				StringUtils.isBlank(skuId)) {
			return false;
		}
		ISortList iSortList=IsoneProductEngine.productNotifyService.getList(userId);
		long rowCount=iSortList.getSize();
		if (rowCount==0){
			return false;
		}
		// Reads the whole list from index 0 to its size, with the long size narrowed to int for
		// getRange.
		List<SortListObject> sloList=iSortList.getRange(0, (int)rowCount);
		List<JSONObject> jsonList = IsoneProductEngine.productNotifyService.getListData(sloList, false);
		if(null==jsonList||jsonList.size()==0){
			return false;
		}
		for (JSONObject jProductNotify : jsonList) {
			if(null==jProductNotify){
				continue;
			}
			String oldProductId = jProductNotify.optString("productId");
			String oldSkuId = jProductNotify.optString("skuId");
			// optString returns an empty string for a missing key, so equals here cannot throw on
			// an entry without productId or skuId.
			if (oldProductId.equals(productId)&&oldSkuId.equals(skuId)){
				return true;
			}
		}
		
		return false;
	}
}
