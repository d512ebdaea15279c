/*
 * Helpers that list pay interface IDs, either all of them or those used by one merchant's
 * payments, and derive a cache condition for the aggregate "all_merchant" key.
 */
package net.taltevan.isone.modules.orderfinancial.util;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.orderfinancial.bean.FinancialCacheCondition;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public class OrderFinancialUtil {

	/**
	 * 获取所有支付接口ID
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<String> getAllPayInterfaceIds() throws Exception {
		List<String> resultList = new ArrayList<String>();
		// Collects the object ID of every entry the sorted list returns for the range 0 to -1, in
		// list order.
		ISortList sortList = IsoneModulesEngine.payInterfaceService.getList();
		List<SortListObject> sortListObjectList = sortList.getRange(0,
				-1);
		for (SortListObject sortListObject : sortListObjectList) {
			resultList.add(sortListObject.getObjid());
		}
		return resultList;
	}
	
	/**
	 * Takes the "payInterfaceId" of each merchant payment; duplicates are kept, and a missing
	 * field yields an empty string.
	 */
	public static List<String> getAllPayInterfaceIds(String merId) throws Exception {
		List<String> resultList = new ArrayList<String>();
		List<JSONObject> paymentList = IsoneModulesEngine.merchantPaymentService.getMerchantPayments(merId);
		for(JSONObject jPayment : paymentList) {
			resultList.add(jPayment.optString("payInterfaceId"));
		}
		return resultList;
	}
	
	/**
	 * Keeps the pay interface ID and time but swaps in "all_merchant". Any exception, including
	 * one caused by a null input, returns null, so callers must check the result.
	 */
	public static FinancialCacheCondition getHeadMerchantCondition(
						FinancialCacheCondition conditionOrig) {
		try {
			return new FinancialCacheCondition(
					"all_merchant",
					conditionOrig.getPayInterfaceId(), conditionOrig.getTime());
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
