/*
 * Turns refund search requests into queries for the full-text search service and returns paged
 * JSON objects holding a "total" and a "lists" array. searchRefundOrder and searchRefundRec both
 * read optional filters from a JSON object, skip the blank ones, set paging and sort fields, run
 * the search, and then load the matching documents by the returned ids. A limit of -1 asks for
 * every hit: one search with a fetch count of 1 learns the total, and a second search fetches that
 * many. searchRefundOrder can narrow each document to the requested columns through getReturnData.
 * getRefundOrderList instead pages a sorted list from the refund service without searching.
 */
package net.taltevan.isone.modules.orderrefund.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.orderrefund.RefundRecSearchArgs;
import net.taltevan.isone.lucene.search.orderrefund.RefundSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class RefundOrderSearchUtil {

	public static JSONObject searchRefundOrder(JSONObject jSearchArgs, String start, String limit) throws Exception {
		JSONObject jResult = new JSONObject();
		// A null argument object yields an empty JSONObject with no "total" or "lists" keys, so
		// callers cannot count on those keys being there.
		if (jSearchArgs == null)
			return jResult;
		// optString gives an empty string for a missing key, so an absent filter is blank and its
		// setter below is never called.
		String keyword = jSearchArgs.optString("keyword");
		String searchReturnOrderId = jSearchArgs.optString("searchReturnOrderId");
		String searchOrderId = jSearchArgs.optString("searchOrderId");
		String refundState = jSearchArgs.optString("refundState");
		String beginCreateTime = jSearchArgs.optString("beginCreateTime");
		String endCreateTime = jSearchArgs.optString("endCreateTime");
		String beginCloseTime = jSearchArgs.optString("beginCloseTime");
		String endCloseTime = jSearchArgs.optString("endCloseTime");
		String searchApproveState = jSearchArgs.optString("approveState");
		String searchErpApproveState = jSearchArgs.optString("erpApproveState");
		String merchantId = jSearchArgs.optString("merchantId");
		String refundType = jSearchArgs.optString("refundType");
		String closeState = jSearchArgs.optString("closeState");
		// Comma-separated column names; when this is non-blank, each result document is cut down
		// to these columns by getReturnData.
		String fields = jSearchArgs.optString("fields");
		JSONArray sortFields = jSearchArgs.optJSONArray("sortFields");
		RefundSearchArgs searchArgs = new RefundSearchArgs();
		if (StringUtils.isNotBlank(refundType))
			searchArgs.setRefundType(refundType);
		// The merchant id "head_merchant" drops the merchant filter, so that caller gets refunds
		// of every merchant.
		if (StringUtils.isNotBlank(merchantId)
				&& !merchantId.equals("head_merchant"))
			searchArgs.setMerchantId(merchantId);
		if (StringUtils.isNotBlank(keyword))
			searchArgs.setKeyword(keyword);
		if (StringUtils.isNotBlank(searchReturnOrderId))
			searchArgs.setReturnOrderAliasCode(searchReturnOrderId.trim());
		if (StringUtils.isNotBlank(searchOrderId))
			searchArgs.setOrderAliasCode(searchOrderId.trim());
		// For the state filters, the value "all" means no filter, just as a blank value does.
		if (StringUtils.isNotBlank(refundState)
				&& !"all".equals(refundState))
			searchArgs.setRefundState(refundState.trim());
		if (StringUtils.isNotBlank(searchApproveState)
				&& !"all".equals(searchApproveState)) {
			searchArgs.setApproveState(searchApproveState.trim());
		}
		if (StringUtils.isNotBlank(searchErpApproveState)
				&& !"all".equals(searchErpApproveState)) {
			searchArgs.setErpApproveState(searchErpApproveState.trim());
		}
		if (StringUtils.isNotBlank(closeState) && !"all".equals(closeState))
			searchArgs.setCloseState(closeState.trim());
		// Times must be plain decimal long strings; any other non-blank text makes Long.parseLong
		// throw NumberFormatException, and the whole search fails.
		if (StringUtils.isNotBlank(beginCreateTime)) {
			long time = Long.parseLong(beginCreateTime);
			searchArgs.setBeginCreateTime(time);
		}
		if (StringUtils.isNotBlank(endCreateTime)) {
			long time = Long.parseLong(endCreateTime);
			searchArgs.setEndCreateTime(time);
		}
		if (StringUtils.isNotBlank(beginCloseTime)) {
			long time = Long.parseLong(beginCloseTime);
			searchArgs.setBeginClosedTime(time);
		}
		if (StringUtils.isNotBlank(endCloseTime)) {
			long time = Long.parseLong(endCloseTime);
			searchArgs.setEndClosedTime(time);
		}
		// Paging defaults to the first 10 hits; start and limit are parsed only when Util.isNumb
		// accepts them, and otherwise the defaults stay.
		int iStart = 0;
		int iLimit = 10;
		if (Util.isNumb(start)) {
			iStart = Integer.parseInt(start);
		}
		if (Util.isNumb(limit)) {
			iLimit = Integer.parseInt(limit);
		}
		// A limit of -1 means all hits; fetching just 1 is enough to learn the total, which the
		// second search below then uses.
		if(iLimit==-1){
			searchArgs.setFetchCount(1);
		}else{
			searchArgs.setFetchCount(iLimit);
		}
		searchArgs.setFromPath(iStart);
		// Sort entries lacking a field or a type are skipped, and the rest are packed from the
		// front of an array sized to the full input length; type must name a SortField.Type
		// constant for valueOf.
		if (sortFields != null && sortFields.length() > 0) {
			SortField[] sorts = new SortField[sortFields.length()];
			int count = 0;
			for (int i = 0; i < sortFields.length(); i++) {
				JSONObject jSortField = sortFields.optJSONObject(i);
				if (!StringUtils.isBlank(jSortField.optString("field"))
						&& !StringUtils.isBlank(jSortField.optString("type"))) {
					SortField sortField = new SortField();
					sortField.setField(jSortField.optString("field"));
					sortField.setReverse(jSortField.optBoolean("reverse",
							Boolean.FALSE));
					sortField.setType(SortField.Type.valueOf(jSortField
							.optString("type")));
					sorts[count++] = sortField;
				}
			}
			searchArgs.setSortFields(sorts);
		}
		SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		// Example: with limit -1 and 37 hits, a second search runs with fetch count 37; with 0 or
		// 1 hit, the first search already holds everything.
		if (searchResults.getTotal() > 1&&iLimit==-1){
			searchArgs.setFetchCount(searchResults.getTotal());
			searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		}
		List<String> ids = searchResults.getLists();
		List<JSONObject> list = IsoneModulesEngine.cardService.getListDataByIds(
				ids, false);
		String []returnFields=null;
		// Column names are matched exactly after splitting on commas, so a space after a comma
		// makes the following name match nothing.
		if(StringUtils.isNotBlank(fields)&&fields.length()>0){
			returnFields = fields.split(",");
			List<String> returnColumns = Arrays.asList(returnFields);
			list = getReturnData(returnColumns, list);
		}
		// total is the full hit count from the search, not the size of the returned page.
		jResult.put("total", searchResults.getTotal());
		jResult.put("lists", list);
		return jResult;
	}
	/**
	 * Pages the refund service's sorted list for one refund type and merchant; both must be
	 * non-blank, else an empty JSONObject comes back.
	 */
	public static JSONObject getRefundOrderList(String refundType,String merchantId,
			String start, String limit) throws Exception {
		JSONObject jResult = new JSONObject();
		if (StringUtils.isBlank(refundType)||StringUtils.isBlank(merchantId))
			return jResult;
		int iStart = 0;
		// Unlike in the two search methods, the default limit here is -1.
		int iLimit = -1;
		if (Util.isNumb(start)) {
			iStart = Integer.parseInt(start);
		}
		if (Util.isNumb(limit)) {
			iLimit = Integer.parseInt(limit);
		}
		ISortList isList = IsoneModulesEngine.refundService.getList(refundType,merchantId);
		int rowCount = (int) isList.getSize();
		// last ends up as the number of rows to take, min(start + limit, rowCount) - start.
		// Example: start 20, limit 10 and 25 rows give 25 - 20 = 5; with the default limit -1 and
		// start 0 it is -1.
		long last;
		if (iStart + iLimit > rowCount)
			last = rowCount;
		else
			last = iStart + iLimit;
		last = last - iStart;
		List<SortListObject> list = isList.getRange(iStart, (int) last);
		List<String> ids = Util.getIds(list);
		List<JSONObject> listData = IsoneModulesEngine.refundService
				.getListDataByIds(ids, false);
		// total is the size of the whole sorted list, not of the returned page.
		jResult.put("total", rowCount);
		jResult.put("lists", listData);
		return jResult;
	}
	/**
	 * 刷新列表展示数据
	 * 
	 * @param returnColumns
	 * 需要展示的字段
	 * @param list
	 * 查询出的原始结果集
	 */
	public static List<JSONObject> getReturnData(List<String> returnColumns,
			List<JSONObject> list) throws Exception{
		// Null or empty columns or documents give a new empty list, never null; unknown column
		// names are ignored, and each output document holds only the requested keys this method
		// knows.
		if(returnColumns==null||returnColumns.size()==0||list==null||list.size()==0)
			return new ArrayList<JSONObject>();
		List<JSONObject> jResult = new ArrayList<JSONObject>();
		for(JSONObject jRefundOrder:list){
			JSONObject jSmallDoc = new JSONObject();
			// optString puts an empty string for a missing value and optLong puts 0 for a missing
			// createTime, so requested keys appear even when the source lacks them.
			if(returnColumns.contains("id"))
				jSmallDoc.put("id", jRefundOrder.optString("id"));
			if(returnColumns.contains("createTime"))
				jSmallDoc.put("createTime", jRefundOrder.optLong("createTime"));
			if(returnColumns.contains("orderAliasCode"))
				jSmallDoc.put("orderAliasCode", jRefundOrder.optString("orderAliasCode"));
			if(returnColumns.contains("merchantId"))
				jSmallDoc.put("merchantId", jRefundOrder.optString("merchantId"));
			if(returnColumns.contains("applyUser"))
				jSmallDoc.put("applyUser", jRefundOrder.optString("applyUser"));
			if(returnColumns.contains("orderId"))
				jSmallDoc.put("orderId", jRefundOrder.optString("orderId"));
			if(returnColumns.contains("createUserId"))
				jSmallDoc.put("createUserId", jRefundOrder.optString("createUserId"));
			if(returnColumns.contains("isCloseInfo"))
				jSmallDoc.put("isCloseInfo", jRefundOrder.optString("isCloseInfo"));
			if(returnColumns.contains("refundType"))
				jSmallDoc.put("refundType", jRefundOrder.optString("refundType"));
			if(returnColumns.contains("returnOrderId"))
				jSmallDoc.put("returnOrderId", jRefundOrder.optString("returnOrderId"));
			// Only the reason's "name" is kept; a reason that is missing or is not a JSON object
			// leaves the key out.
			if(returnColumns.contains("reason")){
				JSONObject jReason = jRefundOrder.optJSONObject("reason");
				if(jReason!=null)
					jSmallDoc.put("reason", jReason.optString("name"));
			}
			// applyUser is checked twice; this second put writes the same value again.
			if(returnColumns.contains("applyUser"))
				jSmallDoc.put("applyUser", jRefundOrder.optString("applyUser"));
			// The states object is read once per document and is used only by the approval details
			// below.
			JSONObject jStates = RefundOrderValueUtil.getStates(jRefundOrder);
			// A requested refundState is output as two keys: the enum constant's name and its
			// description.
			if(returnColumns.contains("refundState")){
				AfterSaleState refundState = RefundOrderValueUtil.getRefundState(jRefundOrder);
				jSmallDoc.put("refundStateValue", refundState.name());
				jSmallDoc.put("refundStateName", refundState.getDesc());	
			}
			// Approval state is skipped entirely when the document has no states object.
			if(returnColumns.contains("approveState")&&jStates!=null){
				AfterSaleState approveState = RefundOrderValueUtil.getApproveState(jRefundOrder);
				jSmallDoc.put("approveStateValue", approveState.name());
				jSmallDoc.put("approveStateName", approveState.getDesc());
				// For state_1, the approver comes from the states: approveState.state gives a key,
				// and the object under that key holds lastModifyUserId and lastModifyTime; the
				// user id is turned into a real name.
				if(AfterSaleState.state_1.equals(approveState)){
					JSONObject jApproveState = jStates.optJSONObject("approveState");
					String approveStateValue = jApproveState.optString("state");
					JSONObject approveStateObj = jApproveState.optJSONObject(approveStateValue);
					String userId =approveStateObj.optString("lastModifyUserId");
					jSmallDoc.put("approveUser", UserUtil.getRealName(IsoneModulesEngine.userService.getUser(userId)));
					jSmallDoc.put("approveTime", approveStateObj.optLong("lastModifyTime"));
				}
			}
			// org.json's put with a null value removes the key, so a missing deliveryInfo leaves
			// no entry.
			if(returnColumns.contains("deliveryInfo")){
				jSmallDoc.put("deliveryInfo", jRefundOrder.optJSONObject("deliveryInfo"));
			}
			// Each refund record is cut to a fixed set of fields, with refundOrderTime as a long
			// and the rest as strings.
			if(returnColumns.contains("refundInfo")){
				JSONArray jRefundInfo = RefundOrderValueUtil.getRefundInfo(jRefundOrder);
				JSONArray jSmallRefundInfo = new JSONArray();
				for(int i=0;i<jRefundInfo.length();i++){
					JSONObject jRefundRec = jRefundInfo.optJSONObject(i);
					JSONObject jSmallRefundRec = new JSONObject();
					jSmallRefundRec.put("id", jRefundRec.optString("id"));
					jSmallRefundRec.put("factRefundPrice", jRefundRec.optString("factRefundPrice"));
					jSmallRefundRec.put("operatorId", jRefundRec.optString("operatorId"));
					jSmallRefundRec.put("lowerLimit", jRefundRec.optString("lowerLimit"));
					jSmallRefundRec.put("paymentId", jRefundRec.optString("paymentId"));
					jSmallRefundRec.put("refundInterfaceId", jRefundRec.optString("refundInterfaceId"));
					jSmallRefundRec.put("state", jRefundRec.optString("state"));
					jSmallRefundRec.put("money", jRefundRec.optString("money"));
					jSmallRefundRec.put("refundWay", jRefundRec.optString("refundWay"));
					jSmallRefundRec.put("refundOrderTime", jRefundRec.optLong("refundOrderTime"));
					jSmallRefundRec.put("refundWayId", jRefundRec.optString("refundWayId"));
					jSmallRefundRec.put("operator", jRefundRec.optString("operator"));
					jSmallRefundInfo.put(jSmallRefundRec);
				}
				jSmallDoc.put("refundInfo", jSmallRefundInfo);
			}
			jResult.add(jSmallDoc);
			
		}
		return jResult;
	}
	/**
	 * Searches individual refund records rather than refund documents, then returns the matching
	 * records, each tagged with data from its parent refund document.
	 */
	public static JSONObject searchRefundRec(JSONObject jSearchArgs, String start, String limit) throws Exception {
		JSONObject jResult = new JSONObject();
		if (jSearchArgs == null)
			return jResult;
		String searchReturnOrderId = jSearchArgs.optString("searchReturnOrderId");
		String searchOrderId = jSearchArgs.optString("searchOrderId");
		String refundState = jSearchArgs.optString("refundState");
		String beginCreateTime = jSearchArgs.optString("beginCreateTime");
		String endCreateTime = jSearchArgs.optString("endCreateTime");
		String beginRefundTime = jSearchArgs.optString("beginRefundTime");
		String endEndTime = jSearchArgs.optString("endRefundTime");
		String merchantId = jSearchArgs.optString("merchantId");
		String refundType = jSearchArgs.optString("refundType");
		String refundInterfaceId = jSearchArgs.optString("refundInterfaceId");
		String paymentId = jSearchArgs.optString("paymentId");
		String payRecId = jSearchArgs.optString("payRecId");
		String realPayRecId = jSearchArgs.optString("realPayRecId");
		String state = jSearchArgs.optString("state");
		JSONArray sortFields = jSearchArgs.optJSONArray("sortFields");
		RefundRecSearchArgs searchArgs = new RefundRecSearchArgs();
		if (StringUtils.isNotBlank(refundType))
			searchArgs.setRefundType(refundType);
		// Unlike in searchRefundOrder, "head_merchant" gets no special case here and is used as a
		// normal filter.
		if (StringUtils.isNotBlank(merchantId))
			searchArgs.setMerchantId(merchantId);
		if (StringUtils.isNotBlank(searchReturnOrderId))
			searchArgs.setReturnOrderAliasCode(searchReturnOrderId.trim());
		if (StringUtils.isNotBlank(searchOrderId))
			searchArgs.setOrderAliasCode(searchOrderId.trim());
		// refundState (unless "all") and state both go to setState; state is applied later, so it
		// replaces refundState when both are given.
		if (StringUtils.isNotBlank(refundState)
				&& !"all".equals(refundState))
			searchArgs.setState(refundState.trim());
		if (StringUtils.isNotBlank(refundInterfaceId))
			searchArgs.setRefundInterfaceId(refundInterfaceId.trim());
		if (StringUtils.isNotBlank(paymentId))
			searchArgs.setPaymentId(paymentId.trim());
		if (StringUtils.isNotBlank(payRecId))
			searchArgs.setPayRecId(payRecId.trim());
		if (StringUtils.isNotBlank(realPayRecId))
			searchArgs.setRealPayRecId(realPayRecId.trim());
		if (StringUtils.isNotBlank(state)) {
			searchArgs.setState(state.trim());
		}
		if (StringUtils.isNotBlank(beginCreateTime)) {
			long time = Long.parseLong(beginCreateTime);
			searchArgs.setBeginCreateTime(time);
		}
		if (StringUtils.isNotBlank(endCreateTime)) {
			long time = Long.parseLong(endCreateTime);
			searchArgs.setEndCreateTime(time);
		}
		if (StringUtils.isNotBlank(beginRefundTime)) {
			long time = Long.parseLong(beginRefundTime);
			searchArgs.setBeginRefundTime(time);
		}
		if (StringUtils.isNotBlank(endEndTime)) {
			long time = Long.parseLong(endEndTime);
			searchArgs.setEndRefundTime(time);
		}

		if (sortFields != null && sortFields.length() > 0) {
			SortField[] sorts = new SortField[sortFields.length()];
			int count = 0;
			for (int i = 0; i < sortFields.length(); i++) {
				JSONObject jSortField = sortFields.optJSONObject(i);
				if (!StringUtils.isBlank(jSortField.optString("field"))
						&& !StringUtils.isBlank(jSortField.optString("type"))) {
					SortField sortField = new SortField();
					sortField.setField(jSortField.optString("field"));
					sortField.setReverse(jSortField.optBoolean("reverse",
							Boolean.FALSE));
					sortField.setType(SortField.Type.valueOf(jSortField
							.optString("type")));
					sorts[count++] = sortField;
				}
			}
			searchArgs.setSortFields(sorts);
		}
		// Paging works as in searchRefundOrder: start defaults to 0 and limit to 10, and -1
		// fetches 1 first, then every hit in a second search when there are more than 1.
		int iStart = 0;
		int iLimit = 10;
		if (Util.isNumb(start)) {
			iStart = Integer.parseInt(start);
		}
		if (Util.isNumb(limit)) {
			iLimit = Integer.parseInt(limit);
		}
		searchArgs.setFetchCount(iLimit);
		if(iLimit==-1){
			searchArgs.setFetchCount(1);
		}
		searchArgs.setFromPath(iStart);
		SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		if (iLimit == -1&&searchResults.getTotal()>1) {
			searchArgs.setFetchCount(searchResults.getTotal());
			searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		}
		List<String> ids = searchResults.getLists();
		// Several records can belong to one refund document, so each parent id is collected once,
		// in the order its first record was found.
		List<String> refundDocIds = new ArrayList<String>();
		for(String id:ids){
			String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(id);
			if(!refundDocIds.contains(refundDocId))
				refundDocIds.add(refundDocId);
		}
		List<JSONObject> list = IsoneModulesEngine.refundService
				.getListDataByIds(refundDocIds, false);
		List<JSONObject> returnResult = new ArrayList<JSONObject>();
		// Output follows the order of the loaded documents and of the records within each, not the
		// search ranking; only records whose id was among the hits are kept.
		for(JSONObject jRefundOrder:list){
			JSONArray jRefundInfoArray = RefundUtil.getRefundInfo(jRefundOrder);
			if(jRefundInfoArray!=null&&jRefundInfoArray.length()!=0){
				for(int i=0;i<jRefundInfoArray.length();i++){
					JSONObject jRefundRec = jRefundInfoArray.optJSONObject(i);
					String id = jRefundRec.optString("id");
					// Each kept record gets its parent's order alias code, id and merchant id, so
					// a caller can place it without loading the parent.
					if(ids.contains(id)){
						jRefundRec.put("orderAliasCode", RefundUtil.getOrderAliasCode(jRefundOrder));
						jRefundRec.put("refundDocId", jRefundOrder.optString("id"));
						jRefundRec.put("merchantId", jRefundOrder.optString("merchantId"));
						returnResult.add(jRefundRec);
					}
				}
			}
		}
		// total is the record hit count reported by the search, not the size of the returned list.
		jResult.put("total", searchResults.getTotal());
		jResult.put("lists", returnResult);
		return jResult;
	}
}
