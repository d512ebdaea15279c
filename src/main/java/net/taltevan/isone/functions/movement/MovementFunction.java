/*
 * Collects the currently valid group-on and panic-buy promotions for one product/SKU into a map
 * keyed "normalGroupOns" and "normalPanicBuys", in a by-day and a by-time flavour. Each method
 * asks GroupOnFunction first, then PanicBuyFunction. It adds a key only when that lookup returned
 * a non-empty list, so callers must treat a missing key as no promotions. Any exception is
 * printed, and the map built so far is returned, never null.
 */
package net.taltevan.isone.functions.movement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.functions.groupon.GroupOnFunction;
import net.taltevan.isone.functions.panicbuy.PanicBuyFunction;

import org.json.JSONObject;

public class MovementFunction {
	/**
	 * 获取指定商品下的所有有效的“和正常营销（团购、广告促销）”
	 */
	public static Map<String, List<JSONObject>> getMovements2ProductByDay(String merchantId, String columnId,
			String productId, String skuId,boolean isInclude) {
		Map<String, List<JSONObject>> result = new HashMap<String, List<JSONObject>>();
		try {
			//获取正常的团购
			List<JSONObject> normalGroupOns = GroupOnFunction.getNormalGroupOnsByDay(merchantId, columnId,
					productId,skuId,isInclude);
			// Null and empty results both leave the key out rather than storing an empty list.
			if (normalGroupOns != null && normalGroupOns.size() > 0)
				result.put("normalGroupOns", normalGroupOns);
			//获取正常的广告促销
			List<JSONObject> normalPanicBuys = PanicBuyFunction.getNormalPanicBuysByDay(merchantId,columnId,productId,skuId,isInclude);
			if (normalPanicBuys != null && normalPanicBuys.size() > 0) {
				result.put("normalPanicBuys", normalPanicBuys);
			}
		} catch (Exception e) {
			// If the group-on lookup throws, the panic-buy lookup is skipped and the returned map
			// is empty.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 同 getMovements2ProductByTimeEx，并检查可售数量
	 */
	public static Map<String, List<JSONObject>> getMovements2ProductByTime(String merchantId, String columnId,
			String productId, String skuId,boolean isInclude) {
		// Always passes checkSellableCount as true; only the panic-buy lookup receives that flag.
		return getMovements2ProductByTimeEx(merchantId, columnId, productId,skuId, isInclude, true);
	}

	/**
	 * 获取指定商品下的所有有效的“和正常营销（团购、广告促销）”
	 */
	public static Map<String, List<JSONObject>> getMovements2ProductByTimeEx(String merchantId, String columnId,
			String productId, String skuId,boolean isInclude, boolean checkSellableCount) {
		Map<String, List<JSONObject>> result = new HashMap<String, List<JSONObject>>();
		try {
			//获取正常的团购
			List<JSONObject> normalGroupOns = GroupOnFunction.getNormalGroupOnsByTime(merchantId, columnId, productId,skuId, isInclude);
			// Same rule as the by-day method: a null or empty group-on result leaves the key out.
			if (normalGroupOns != null && normalGroupOns.size() > 0)
				result.put("normalGroupOns", normalGroupOns);
			//获取正常的广告促销
			List<JSONObject> normalPanicBuys = PanicBuyFunction.getNormalPanicBuysByTimeEx(merchantId, columnId, productId, skuId,isInclude, checkSellableCount);
			if (normalPanicBuys != null && normalPanicBuys.size() > 0) {
				result.put("normalPanicBuys", normalPanicBuys);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
