/*
 * Provides static lookups of a shop's authorization records through the open platform shop
 * service: the full record list, the first record, or the number of records. Any exception from
 * the service propagates to the caller.
 */
package net.taltevan.isone.functions.shopAuth;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 商家授权 
 */
public class ShopAuthDefaultFunction {

	/**
	 * 根据shopId获取授权记录模型列表
	 * @param shopId
	 * @return
	 * @throws Exception 
	 */
	public static List<JSONObject> getShopAuthRecord(String shopId) throws Exception{
		ISortList shopAuthSortList = IsoneModulesEngine.openPlatformShopService.getAllAuths(shopId);
		List shopAuthList = shopAuthSortList.getRange(0, -1);
		List<JSONObject> shopAuthResult = IsoneModulesEngine.openPlatformShopService.getListData(shopAuthList,false);
		return shopAuthResult;
	}
	
	/**
	 * 根据shopId获取授权记录模型（获取第一条授权记录）
	 * @param shopId
	 * @return
	 * @throws Exception 
	 */
	public static JSONObject getFirstShopAuthRecord(String shopId) throws Exception{
		JSONObject firstShopAuth = IsoneModulesEngine.openPlatformShopService.getFirstAuthByShopId(shopId);
		return firstShopAuth;
	}

	/**
	 * 根据shopId获取授权记录条数
	 * @param shopId
	 * @return
	 * @throws Exception 
	 */
	public static int getShopAuthAllRecord(String shopId) throws Exception{
		ISortList shopAuthSortList = IsoneModulesEngine.openPlatformShopService.getAllAuths(shopId);
		// Uses the same getAllAuths range as getShopAuthRecord but only counts its entries,
		// without loading the record data.
		List allShopAuthList = shopAuthSortList.getRange(0, -1);
		int totalShopAuthRecords = allShopAuthList.size();
		return totalShopAuthRecords;
	}
	
	
}
