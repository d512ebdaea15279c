/*
 * Stores sales reports and their pay records as JSON content in the pigeon engine, indexes them in
 * named sort lists, and pushes each changed id onto a queue. Adding a report puts it in a global
 * list and a per-organization list, plus two Include_Items lists when it has items. Deleting
 * removes it from all four lists, clears its content, and then deletes each of its pay records the
 * same way. Sort keys are rebuilt from the stored createTime or payTime, so those values must not
 * change between add and delete. runDql turns request parameters into a full-text search that
 * returns summed totals.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.ISalesReportService;
import net.taltevan.isone.modules.financials.sales.salesreport.search.SalesReportSearchArgs;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalSalesReportService implements ISalesReportService
{	
	/**
	 * Supplies sort lists, content storage and id counters; it must be injected through setPigeon
	 * before any list, content or id call.
	 */
	IPigeonEngine pigeon;
	/**
	 * Receives the id of each added, updated or deleted sales report.
	 */
	IQueueService queueService;
	/**
	 * Receives pay record ids, kept apart from the report queue.
	 */
	IQueueService payRecsQueueService;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	@Override
	public IPigeonEngine getPigeon() throws Exception{
		return pigeon;
	}
	
	public IQueueService getQueueService() {
		return queueService;
	}

	public void setQueueService(IQueueService queueService) {
		this.queueService = queueService;
	}

	public IQueueService getPayRecsQueueService() {
		return payRecsQueueService;
	}

	public void setPayRecsQueueService(IQueueService payRecsQueueService) {
		this.payRecsQueueService = payRecsQueueService;
	}
	
	@Override
	public ISortList getList() throws Exception{
		String listName =  "SalesReport_defaultList";
		ISortList sortList =
			pigeon.getListFactory().getList(listName, true);
		return sortList;
	}
	
	@Override
	public ISortList getListByName(String listName) throws Exception{
		ISortList sortList = 
		pigeon.getListFactory().getList(listName, true);
		return sortList;
	}
	
	@Override
	public void addSalesReport(JSONObject object) throws Exception{
		// A non-blank incoming id is kept; otherwise a new srp_ id is drawn. The id is written
		// back into the object so the saved JSON carries it.
		String id = StringUtils.isNotBlank(object.optString("id"))
		? object.optString("id") : getNewId();
		object.put("id", id);
		// createTime is stored as a string of milliseconds; deleteSalesReport reads it back with
		// optLong to rebuild this same sort key.
		long currentTime = System.currentTimeMillis();
		object.put("createTime", String.valueOf(currentTime));
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(getPosKeyRevertCreateTime(currentTime,100));
		getList().add(sobj);
		String organization = object.optString("organization");
		// A blank organization yields the list name "_SalesReport_defaultList".
		getListByName(organization+"_"+"SalesReport_defaultList").add(sobj);
		JSONArray items = OrderUtil.getItems(object);
		// Only reports with at least one item enter the Include_Items lists, while deletion
		// removes from them unconditionally.
		if(items != null && items.length()>0){
			getListByName("Include_Items_SalesReport_defaultList").add(sobj);
			getListByName(organization+"_"+"Include_Items_SalesReport_defaultList").add(sobj);
		}
		// Registering the orderId_reportType key is best effort: a failure is printed and the
		// report is still saved and queued.
		try{
			SalesReportUtil.addReportKeyObj(getSalesReportKey(
					object.optString("orderId"),
					object.optString("reportType")), id);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Content is saved only after every list insert has succeeded, and the id is queued last.
		pigeon.getFlexObjectFactory().saveContent(id, object.toString());
		queueService.addQueue(id);
	}
	
	@Override
	public void addSalesReportPayRecs(JSONObject object) throws Exception{
		// A blank id draws a new one from getNewPayRecId, for example srp_pr_12.
		String id = StringUtils.isBlank(object.optString("id"))
		? getNewPayRecId(object.optString("reportType")) 
		: object.optString("id");
		object.put("id", id);
		// payTime, not the current time, becomes createTime and drives the sort key, so
		// deleteSalesReportPayRecs can rebuild the key from payTime alone; a missing payTime gives
		// 0.
		long payTime = object.optLong("payTime");
		object.put("createTime", String.valueOf(payTime));
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(getPosKeyRevertCreateTime(payTime,
				100));
		getListByName("SalesReportPayRecordList").add(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, object.toString());
		payRecsQueueService.addQueue(id);
	}
	
	@Override
	public void deleteSalesReportPayRecs(JSONObject object) throws Exception{
		if(object == null){
			return ;
		}
		String id = object.optString("id");
		long payTime = object.optLong("payTime");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(getPosKeyRevertCreateTime(payTime,
				100));
		// The delete only matches if payTime is the same value that was used at insert.
		getListByName("SalesReportPayRecordList").delete(sobj);
		// Content is overwritten with null rather than removed by a separate call.
		pigeon.getFlexObjectFactory().saveContent(object.optString("id"), null);
		payRecsQueueService.addQueue(id);
	}
	
	@Override
	public boolean updateSalesReport(String id , JSONObject object,String userId)throws Exception{
		// Returns true whenever it completes; a failure is printed and rethrown, so false is never
		// returned. Sort lists are not touched, so changing createTime or organization here leaves
		// the list keys built from the old values.
		boolean update = Boolean.FALSE;
		try {
			object.put("lastModifyUserId", userId);
			object.put("lastModifyTime",
					            String.valueOf(System.currentTimeMillis()));
			pigeon.getFlexObjectFactory().saveContent(id, object.toString());
			queueService.addQueue(id);
			update = Boolean.TRUE;
		} catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
		}
		return update;
	}
	
	@Override
	public JSONObject getSalesReportById(String id) throws Exception{
		// A blank id and blank stored content both give null, so callers cannot tell an unknown id
		// from a cleared report.
		if (StringUtils.isBlank(id)) {
			return null;
		} else {
			String s =
					pigeon.getFlexObjectFactory().getContent(id);
			if (StringUtils.isBlank(s)) {
				return null;
			} else {
				return new JSONObject(s);
			}
		}
	}
	
	@Override
	public void deleteSalesReport(JSONObject object) throws Exception{
		if(object == null){
			return ;
		}
		String id = object.optString("id");
		// optLong parses the createTime string written by addSalesReport, giving the same key that
		// was inserted.
		long createTime = object.optLong("createTime");
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(getPosKeyRevertCreateTime(createTime,
				100));
		// Removal from all four lists is attempted whether or not the report had items.
		getList().delete(sobj);
		getListByName("Include_Items_SalesReport_defaultList").delete(sobj);
		String organization = object.optString("organization");
		getListByName(organization+"_"+"SalesReport_defaultList").delete(sobj);
		getListByName(organization+"_"+"Include_Items_SalesReport_defaultList").delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(object.optString("id"), null);
		queueService.addQueue(id);
		// After the report itself, each non-empty pay record is removed from the pay record list,
		// cleared and requeued through deleteSalesReportPayRecs.
		JSONArray payRecs = OrderUtil.getPayRecArrayInfo(object);
		if(payRecs == null || payRecs.length() == 0){
			return ;
		}else{
			for (int i = 0; i < payRecs.length(); i++) {
				JSONObject payRec = payRecs.optJSONObject(i);
				if(payRec == null || payRec.length() == 0){
					continue;
				}
				deleteSalesReportPayRecs(payRec);	
			}
		}
	}
	
	@Override
	public JSONObject runDql(JSONObject param)throws Exception{
		JSONObject result = null;
		// Null or empty parameters return null without searching.
		if(param == null || param.length() == 0){
			return result;
		}
		SalesReportSearchArgs searchArgs = new SalesReportSearchArgs();
		String sellerId = param.optString("sellerId");
		if(StringUtils.isNotBlank(sellerId)){
			searchArgs.setSellerId(sellerId);
		}
		String orderCreateBeginDate = param.optString("orderCreateBeginDate");
		if(StringUtils.isNotBlank(orderCreateBeginDate)){
			// Each date is parsed with Long.parseLong, so a non-numeric value throws
			// NumberFormatException out of this method.
			searchArgs.setOrderCreateBeginDate(Long.parseLong(orderCreateBeginDate));
		}
		String orderCreateEndDate = param.optString("orderCreateEndDate");
		if(StringUtils.isNotBlank(orderCreateEndDate)){
			searchArgs.setOrderCreateEndDate(Long.parseLong(orderCreateEndDate));
		}
		String orderPayBeginDate = param.optString("orderPayBeginDate");
		if(StringUtils.isNotBlank(orderPayBeginDate)){
			searchArgs.setBeginPayTime(Long.parseLong(orderPayBeginDate));
		}
		String orderPayEndDate = param.optString("orderPayEndDate");
		if(StringUtils.isNotBlank(orderPayEndDate)){
			searchArgs.setEndPayTime(Long.parseLong(orderPayEndDate));
		}
		String orderShippingBeginDate = param.optString("orderShippingBeginDate");
		if(StringUtils.isNotBlank(orderShippingBeginDate)){
			searchArgs.setOrderShippingBeginDate(Long.parseLong(orderShippingBeginDate));
		}
		String orderShippingEndDate = param.optString("orderShippingEndDate");
		if(StringUtils.isNotBlank(orderShippingEndDate)){
			searchArgs.setOrderShippingEndDate(Long.parseLong(orderShippingEndDate));
		}
		String payInterfaceId = param.optString("payInterfaceId");
		if(StringUtils.isNotBlank(payInterfaceId)){
			// payi_0 widens to a list of four interface ids; any other value is matched on its
			// own.
			if(StringUtils.equals("payi_0", payInterfaceId)){
				List<String> payInterfaceList = new Vector<String>();
				payInterfaceList.add("payi_0");
				payInterfaceList.add("payi_20");
				payInterfaceList.add("payi_21");
				payInterfaceList.add("payi_17");
				searchArgs.setPayInterfaceIdList(payInterfaceList);
			}else{
				searchArgs.setPayInterfaceId(payInterfaceId);
			}
		}
		String orderChannel = param.optString("orderChannel");
		if(StringUtils.isNotBlank(orderChannel)){
			searchArgs.setOrderChannel(orderChannel);
		}
		String buyerId = param.optString("buyerId");
		if(StringUtils.isNotBlank(buyerId)){
			searchArgs.setBuyerId(buyerId);
		}
		// The query keeps three fields and computes a distinct count of ids plus two sums; offset
		// 0 and limit 1 are passed along with it.
		String dql = "field id,orderProductTotalPrice,orderTotalPrice "
			+"| stat dcount(id) as totalMerchantAmount,"
				+ "sum(orderProductTotalPrice) as totalMerchantProductAmount,"
					+ "sum(orderTotalPrice) as totalMerchantPrice";
		searchArgs.setInsight_dql(dql);
		searchArgs.setInsigit_dql_offset(0);
		searchArgs.setInsight_dql_limit(1);
		SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
		result = searchResults.getInsight();
		return result;
	}
	
	/**
	 * Only requeues each pay record id; no list or content is changed. Any exception, including
	 * one from a null pay record array, is printed and swallowed.
	 */
	public void deleteSalesReportPayRecsQueue(JSONObject object){
		if(object == null || object.length() == 0)return ;
		try{
			JSONArray jPayArray = OrderUtil.getPayRecArrayInfo(object);
			for (int i = 0; i < jPayArray.length(); i++) {
				JSONObject payRec = jPayArray.optJSONObject(i);
				if(payRec == null || payRec.length() == 0){
					continue;
				}
				payRecsQueueService.addQueue(payRec.optString("id"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void deleteSalesReport(String id) throws Exception {
		// A blank or unknown id makes getSalesReportById return null, and the other overload then
		// returns without doing anything.
		deleteSalesReport(getSalesReportById(id));
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean keepNull) throws Exception {
		// Blank contents become null entries when keepNull is true and are dropped otherwise, so
		// the result can be shorter than ids.
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids == null || ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.
		getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
			} else {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}
	@Override 
	public String getNewId() throws Exception{
		// Drawn from the "SalesReport" counter; a value of 42 gives srp_42.
		String id = "srp_" + pigeon.
				 getIdGenerator().getId("SalesReport") ;
		return id;
	}
	
	@Override 
	public String getNewItemId(String reportType) throws Exception{
		// The counter name depends on reportType: for "sale" it is srp_sale_it, and a counter
		// value of 7 yields srp_sale_it_7.
		StringBuffer sb = new StringBuffer();
		sb.append("srp_");
		sb.append(reportType);
		sb.append("_it");
		long newPayRecId = pigeon.getIdGenerator().getId(sb.toString());
		sb.append("_");
		sb.append(newPayRecId);
		return sb.toString();
	}
	
	@Override
	public String getNewPayRecId(String reportType) throws Exception{
		StringBuffer sb = new StringBuffer();
		sb.append("srp_");
		sb.append("pr_");
		// The counter is named srp_pr_ and its value is appended directly; 12 yields srp_pr_12.
		long newPayRecId = pigeon.getIdGenerator().getId(sb.toString());
		sb.append(newPayRecId);
		return sb.toString();
	}
	
	@Override
	public String getSalesReportKey(String orderId,String reportType){
		// Order o1 with type sale gives o1_sale.
		return orderId + "_" + reportType;
	}
	
    private  String getPosKeyRevertCreateTime(long createTime,int pos) throws Exception{
    	// Milliseconds are cut to whole seconds, so 1700000123456 becomes 1700000123. pos and the
    	// seconds are then formatted by CommonTools with widths 5 and 11 and joined by an
    	// underscore.
    	long time = createTime/1000;
		String key =
			CommonTools.getComparableString(pos, 5) + "_" +
			CommonTools.getRevertComparableString(time, 11);
		return key;
	}
    
}
