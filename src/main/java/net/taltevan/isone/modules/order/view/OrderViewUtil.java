/*
 * Stores and reads order-level edit flags on an order JSON object, and decides from the head
 * merchant's order system argument whether an order may be edited. The flag accessors work like
 * the item ones: setters put a boolean, and getters use optBoolean, so a missing key reads as
 * false. getOrderCanEdit is independent of these flags and reads no flag key.
 */
package net.taltevan.isone.modules.order.view;

import java.util.Arrays;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OrderViewUtil {
	public static void setOrderAddItemEditFlag(JSONObject jOrder,boolean canEdit) throws Exception{
		jOrder.put("canAddItemEdit", canEdit);
	}
	public static boolean getOrderAddItemEditFlag(JSONObject jOrder) throws Exception{
		return jOrder.optBoolean("canAddItemEdit");
	}
	public static void setOrderUpdatePayRecordEditFlag(JSONObject jOrder,boolean canEdit) throws Exception{
		jOrder.put("canUpdatePayRecordEdit", canEdit);
	}
	public static boolean getOrderUpdatePayRecordEditFlag(JSONObject jOrder) throws Exception{
		return jOrder.optBoolean("canUpdatePayRecordEdit");
	}
	public static void setOrderDelPriceEditFlag(JSONObject jOrder,boolean canEdit) throws Exception{
		jOrder.put("canDelPriceEdit", canEdit);
	}
	public static boolean getOrderDelPriceEditFlag(JSONObject jOrder) throws Exception{
		return jOrder.optBoolean("canDelPriceEdit");
	}
	/**
	 * 根据系统参数 orderCanEditMerchant 判断订单是否可编辑：
	 * 参数为 all，或包含订单卖家ID时不可编辑。
	 */
	public static boolean getOrderCanEdit(JSONObject jOrder) throws Exception{
		// The argument record is fetched under a fixed owner and collection, and if none exists
		// every order counts as editable.
		JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument_order");
		String belongto = null;
		String[] orders;
		if(null != jArgument){
			JSONObject sysArguValues = SysArgumentUtil.getValues(jArgument);
			String orderCanEditMerchants = SysArgumentUtil.getSysArgumentStringValue(sysArguValues, "orderCanEditMerchant");
			// A blank parameter value leaves every order editable.
			if(StringUtils.isNotBlank(orderCanEditMerchants)){
				if("all".equals(orderCanEditMerchants)){
					return false;
				}
				// Entries are compared exactly, with no trimming: for the value "m1, m2" and
				// seller m2, the second entry is " m2", which does not match, so the order stays
				// editable.
				orders = orderCanEditMerchants.split(",");
				belongto = OrderUtil.getSellerId(jOrder);
				if(Arrays.asList(orders).contains(belongto)){
					return false;
				}
			}
		}
	 return true;
	}
}
