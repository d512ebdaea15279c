/*
 * When an order event fires, drops the order's existing sale report and, if the order still
 * matches the configured condition, queues the order for sales report regeneration and rebuilds
 * refund report rows from its related refund documents. The condition and refundTypes strings are
 * set through the setters before onEvent runs, and eventName is what getEventName hands back.
 * Refund documents are looked up by the order's alias code and filtered by refundTypes.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.event;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.order.OrderRefInfoHelper;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.SalesOrderUtil;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class FinishOrderToSalesReportEvent implements EventHandler{
	
	private String eventName;
	private String condition;
	/**
	 * 退款的订单同步的关联类型，如：pay等
	 */
	private String refundTypes;

	@Override
	public int onEvent(String eventName, Map ctx) throws Exception {
		String orderId=(String)ctx.get("order_id");
		String userId = (String) ctx.get("order_update_userId");
		String realName = (String) ctx.get("order_update_userName");
		String time = (String) ctx.get("order_update_time");
		String ip = (String) ctx.get("order_update_ip");
		Object jObject = ctx.get("order_object");
		// A missing order object aborts with an exception before any report is touched.
		if(jObject == null){
			throw new Exception("订单对象为空。");
		}
		String key=SalesReportUtil.getSalesReportKey(orderId, "sale");
		// Deletion comes before the condition check, so an order that no longer matches ends up
		// with no sale report instead of a stale one.
		SalesReportUtil.deleteReport(key, orderId, "sale");
		JSONObject jOrder =  (JSONObject)jObject;
		
		
		// Returns 1 on both the skip path and the full path.
		if (!OrderRuleHelper.isMatch(jOrder, this.condition)) {
			return 1;
		}
		SalesReportUtil.addSalesReportQueByOrderId(orderId);
		/*
		 * 查询此订单关联的退款单或退货退款单，重新生成销售退款报表；
		 * 退货退款单取其关联的退款单
		 */
		List<JSONObject> allRefundDocList = SalesOrderUtil.getAllRefundDocSameStateForSalesOrder(OrderUtil.getOrderAliasCode(jOrder), refundTypes);
		for (JSONObject jRefundDoc : allRefundDocList) {
			String refundDocId = jRefundDoc.optString("id");
			
			// indexOf must be greater than 0, so the marker has to appear after the first
			// character. A match marks a return-refund document, which is replaced by the refund
			// it references. That refund is null when no reference qualifies.
			if (StringUtils.indexOf(refundDocId, "_refund_") > 0) {
				jRefundDoc = getReturnRefundOrder(refundDocId);
			}
			SalesReportUtil.setRefundReportList(jRefundDoc);
		}
		return 1;
	}

	/**
	 * Looks up the reference info of a return order and takes the array stored under the reference
	 * type mapped from "return". It returns the refund for the first entry whose ref id is not
	 * blank, skipping empty or id-less entries. It returns null when nothing qualifies.
	 */
	private static JSONObject getReturnRefundOrder(String returnOrderId)
			throws Exception {
		JSONArray jOrderRefArray = null;
		JSONObject jOrderRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(returnOrderId);

		RefOrderType refOrderType = OrderRefInfoHelper.changeRefundedType2refOrderType("return");
		jOrderRefArray = jOrderRefInfo.optJSONArray(refOrderType.name());
		if(jOrderRefArray == null || jOrderRefArray.length() == 0){
			return null;
		}
		JSONObject jOneOrderRef = null;
		String refId = null;
		int orderRefLength = jOrderRefArray.length();
		for (int i = 0; i < orderRefLength; i++) {
			jOneOrderRef = jOrderRefArray.optJSONObject(i);
			if(jOneOrderRef == null || jOneOrderRef.length()==0){
				continue;
			}
			refId = OrderRefInfoUtils.getOrderRefIdKey(jOneOrderRef);
			if(!StringUtils.isNotBlank(refId)){
				continue;
			}else{
				return IsoneModulesEngine.refundService.getRefund(refId);
			}
		}
		return null;
	}

	@Override
	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getRefundTypes() {
		return refundTypes;
	}

	public void setRefundTypes(String refundTypes) {
		this.refundTypes = refundTypes;
	}
	
}
