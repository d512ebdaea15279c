/*
 * Accepts a JSON logistics-tracking push for one order and stores its tracking entries under the
 * order's alias code and waybill number. uploadOrderTracking works through fixed steps: read the
 * body, load the exchange configuration, check the client IP, look up the order, then resolve the
 * seller's delivery merchant. It then translates the entries, sorts them newest first, may sign
 * the order, and saves the record. The JSON reply starts with status "2" and is set to "1" only
 * after the save succeeds. Success, and most failures after parsing, are recorded through addLog;
 * success also queues a background script job through add2ExchangeTask.
 */
package net.taltevan.thirdinterface.zhuozhi.controller;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.impl.JavascriptTask;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.open.order.OrderUpdateToSigned;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.zhuozhi.ZhuoZhiExchangeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/order/")
public class UploadOrderTrackingController {

	/**
	 * Each return path prints result before leaving, so callers get a JSON body with a notes
	 * message unless an exception escapes, for example from addLog.
	 */
	@RequestMapping("uploadOrderTracking")
	public void uploadOrderTracking(HttpServletRequest request, HttpServletResponse response) throws Exception {

		response.setContentType("text/html;charset=utf-8");
		PrintWriter writer = response.getWriter();

		JSONObject result = new JSONObject();
		result.put("status", "2");// 默认失败状态

		// 判断POST方法
		String method = request.getMethod();
		if (!StringUtils.equals(method, HttpMethod.POST.toString())){
			result.put("notes", "该接口只支持POST方法访问");
			writer.print(result.toString());
			return;
		}

		// 解析POST流
		InputStream inStream = request.getInputStream();
		// Lines are joined without separators, so line breaks in the body are dropped before
		// parsing.
		BufferedReader br = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
		String buffer = null;
		StringBuilder sb = new StringBuilder();
		while ((buffer = br.readLine()) != null) {
			sb.append(buffer);
		}
		if ( StringUtils.isBlank(sb.toString()) ){
			result.put("notes", "参数为空");
			writer.print(result.toString());
			return;
		}

		JSONObject jParam = null;
		try{
			jParam = ZhuoZhiExchangeUtil.getExchangeParam();
		}catch(Exception e){
			result.put("notes", "对接参数未配置，请联系管理员");
			writer.print(result.toString());
			return;
		}
		// An absent or empty configuration object gets the same reply as a failed configuration
		// lookup.
		if ( jParam == null || jParam.length() == 0 ){
			result.put("notes", "对接参数未配置，请联系管理员");
			writer.print(result.toString());
			return;
		}

		// 设置IP白名单验证
		String ip = Util.getClientIP(request);
		String zhuozhiIP = jParam.optString("zhuozhiIP");
		if ( StringUtils.isBlank(zhuozhiIP) );
		// The IP rule applies only when an IP is configured; with a blank configured value, any
		// client passes.
		if ( StringUtils.isNotBlank(zhuozhiIP) && !StringUtils.equals(ip, zhuozhiIP) ){
			result.put("notes", "请求IP("+ip+")非法，请联系管理员");
			writer.print(result.toString());
			return;
		}

		JSONObject json = null;
		try{
			json = new JSONObject(sb.toString());
		}catch(Exception e){
			e.printStackTrace();
			result.put("notes", "参数不合法,解析失败");
			writer.print(result.toString());
			// Earlier failures are not logged because the body is not yet known to be JSON; from
			// here on, most failures pass the raw body to addLog.
			this.addLog("F", "参数不合法,解析失败", sb.toString(), "");
			return;
		}

		String orderId = json.optString("orderId");
		if ( StringUtils.isBlank(orderId) ){
			result.put("notes", "参数不合法，orderId节点为空");
			this.addLog("F", "参数不合法,orderId节点为空", sb.toString(), "");
			writer.print(result.toString());
			return;
		}
		JSONObject jOrder = null;
		try{
			// 去掉orderId中的字母r
			orderId = orderId.replaceAll("r", "");
			jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderId);
		}catch (Exception e){
			result.put("notes", "找不到订单号为:"+orderId+"的订单");
			this.addLog("F", "找不到订单号为:"+orderId+"的订单", sb.toString(), orderId);
			writer.print(result.toString());
			return;
		}
		if ( jOrder == null ){
			result.put("notes", "找不到订单号为:"+orderId+"的订单");
			this.addLog("F", "找不到订单号为:"+orderId+"的订单", sb.toString(), orderId);
			writer.print(result.toString());
			return;
		}

		String wayBillNo = json.optString("wayBillNo");
		if ( StringUtils.isBlank(wayBillNo) ){
			result.put("notes", "参数不合法，WayBillNo节点为空");
			this.addLog("F", "参数不合法,WayBillNo节点为空", sb.toString(), "");
			writer.print(result.toString());
			return;
		}

		// logisticsId 是卓智物流字符编码，不是平台的物流id
		String logisticsCode = json.optString("logisticsId");
		if ( StringUtils.isBlank(logisticsCode) ){
			result.put("notes", "参数不合法，logisticsId节点为空");
			this.addLog("F", "参数不合法,logisticsId节点为空", sb.toString(), "");
			writer.print(result.toString());
			return;
		}
		String logisticsname = json.optString("logisticsname");
		if ( StringUtils.isBlank(logisticsname) ){
			result.put("notes", "参数不合法，Logisticsname节点为空");
			this.addLog("F", "参数不合法,Logisticsname节点为空", sb.toString(), "");
			writer.print(result.toString());
			return;
		}

		String logisticsId = "";
		try{
			// The posted code is first mapped to the seller's merchant id; an exception is printed
			// and treated like no match.
			logisticsId = IsoneModulesEngine.code2DelMerchantService.getDelMerchantIdByDelMerchantCode(OrderUtil.getSellerId(jOrder), logisticsCode);
		}catch (Exception e){
			e.printStackTrace();
		}
		// Fallback by exact merchant name. When it matches, logisticsCode is replaced with that
		// merchant's delMerchantERPNo, so the saved record carries the seller's code. When the
		// code lookup succeeds, the posted code is kept.
		if ( StringUtils.isBlank(logisticsId) ){
			JSONObject jDelMerchant = this.getDeliveryMerchantByName(logisticsname,OrderUtil.getSellerId(jOrder));
			if ( jDelMerchant == null ){
				result.put("notes", "商家没有配置编码或名称是"+logisticsname+"的物流商");
				this.addLog("F", "商家没有配置编码或名称是"+logisticsname+"的物流商", sb.toString(), orderId);
				writer.print(result.toString());
				return;
			}
			logisticsCode = jDelMerchant.optString("delMerchantERPNo");
		}

		JSONArray jLogisticsInfos = json.optJSONArray("logisticsInfos");
		if( jLogisticsInfos == null || jLogisticsInfos.length() == 0 ){
			result.put("notes", "参数不合法，logisticsInfos节点为空");
			this.addLog("F", "参数不合法,logisticsInfos节点为空", sb.toString(), "");
			writer.print(result.toString());
			return;
		}

		// translateLogisticsInfo changes the entries in place, so its return value is not needed
		// here.
		List<JSONObject> logisticsInfoList = Util.toJSONObjectList(jLogisticsInfos);
		// 根据卓智的状态填写中文说明
		this.translateLogisticsInfo(logisticsInfoList);

		// 只有当物流信息状态为已签收 且订单在正常的配送过程中，才修改订单状态为已签收，否则就仅保存物流信息
		// 按acceptTime降序排列，最新的acceptTime在最前的index
		Collections.sort(logisticsInfoList, new AcceptTimeComparator());

		// After sorting, index 0 holds the latest acceptTime, and only that entry decides signing.
		// Example: entries at 10:00 "tracking" and 12:00 "signed" put 12:00 first, so the order is
		// signed if it is in delivery.
		JSONObject subLogisticsInfo = logisticsInfoList.get(0);
		String acceptStatus = subLogisticsInfo.optString("acceptStatus");
		if(StringUtils.isNotBlank(acceptStatus) && isSigned(acceptStatus)) {
			if (isDelivery(jOrder)) {
				// Signing runs before the save, so a later save error returns status "2" while the
				// order stays signed.
				OrderUpdateToSigned.signOrder(jOrder.optString("id"),orderId);
			}
		}

		// Rebuilt from the sorted list, so the stored entries are newest first and carry the
		// translated notes.
		jLogisticsInfos = Util.toJSONArray(logisticsInfoList);

		JSONObject jLogisticsInfo = new JSONObject();
		jLogisticsInfo.put("orderAliasCode", orderId);
		jLogisticsInfo.put("logisticsCode",logisticsCode);
		jLogisticsInfo.put("logisticsName", logisticsname);
		jLogisticsInfo.put("waybill", wayBillNo);
		jLogisticsInfo.put("logisticsInfos", jLogisticsInfos);
		jLogisticsInfo.put("merchantId", OrderUtil.getSellerId(jOrder));
		jLogisticsInfo.put("type", "zhuozhi");

		try {
			// The record is keyed by the stripped alias code and the waybill number.
			IsoneModulesEngine.orderTrackingInfoService.saveTrackingInfoByAliasCodeAndWayBillNo(orderId, wayBillNo, jLogisticsInfo);

		}catch(Exception e){
			e.printStackTrace();
			result.put("notes", "订单物流信息推送出错，错误信息："+e.getMessage());
			writer.print(result.toString());
			this.addLog("F", "订单物流信息推送出错,错误信息："+e.getMessage(), sb.toString(), orderId);
			return;
		}
		result.put("notes", "订单物流信息推送成功");
		result.put("status", "1");
		this.addLog("S", "订单物流信息推送成功", sb.toString(), orderId);

		// Runs only after the success log and passes the internal order id from OrderUtil, not the
		// alias code, together with the raw body.
		this.add2ExchangeTask(OrderUtil.getOrderId(jOrder), sb.toString());

		writer.print(result.toString());
	}
	/**
	 * Saves a log record under a generated id, adds that id to the shared sorted log list keyed by
	 * the current time in whole seconds, and queues an index-building script job for it. Any
	 * storage or submit exception propagates to the handler.
	 */
	private void addLog(String status, String log, String data, String aliasCode) throws Exception{
		long now = System.currentTimeMillis();
		String id = "zhuoZhiLog_" + StaticPigeonEngine.pigeon.getIdGenerator().getId("zhuoZhiLog");
		JSONObject jLog = new JSONObject();
		jLog.put("id", id);
		jLog.put("state", status);
		jLog.put("log", log);
		jLog.put("data", data);
		jLog.put("aliasCode", aliasCode);
		jLog.put("type", "orderTrackingLog");
		jLog.put("createTime", String.valueOf(now));
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
		ISortList sortList = StaticPigeonEngine.pigeon.getListFactory().getList("zhuoZhiLog_alllist",true);
		SortListObject slo = new SortListObject();
		slo.setObjid(id);
		slo.setKey(CommonTools.getRevertComparableString(now/1000, 13));
		sortList.add(slo);

		// 创建索引
		JSONObject params = new JSONObject();
		params.put("ids",id);
		JavascriptTask task = new JavascriptTask();
		JSONObject jParam = new JSONObject();
		jParam.put("appId","zhuoZhiApp");
		jParam.put("pageId","service/createLogIndex.jsx");
		jParam.put("params",params);
		task.init(jParam.toString());
		// The index job is submitted for the current time.
		IsoneJobsEngine.taskRunner.submit(task, now);
	}

	/**
	 * Linear scan over the seller's merchants that returns the first one whose delMerchantName
	 * equals the given name exactly; names differing in case or spacing do not match, and null is
	 * returned when nothing matches.
	 */
	private JSONObject getDeliveryMerchantByName(String logisticsName, String merchantId) throws Exception{

		List<JSONObject> list = IsoneModulesEngine.delMerchantService.getDelMerchants(merchantId);
		JSONObject jResult = null;
		for(JSONObject jDelMerchant : list){
			String name = jDelMerchant.optString("delMerchantName");
			if ( StringUtils.equals(logisticsName, name) ){
				jResult = jDelMerchant;
				break;
			}
		}
		return jResult;

	}
	/**
	 * 按acceptTime降序排列，第一条为最新
	 */
	static class AcceptTimeComparator implements Comparator
	{
		/**
		 * Compares the second entry's time to the first's to give descending order: times 1000 and
		 * 2000 sort 2000 first. As a raw Comparator, it casts each element to JSONObject.
		 */
		public int compare(Object o1, Object o2)
		{
			final JSONObject r1 = (JSONObject) o1;
			final JSONObject r2 = (JSONObject) o2;
			String acceptTime1 = r1.optString("acceptTime");
			String acceptTime2 = r2.optString("acceptTime");
			Long beginTime1 = DateUtil.getLongTime(acceptTime1);
			Long beginTime2 = DateUtil.getLongTime(acceptTime2);
			return beginTime2.compareTo(beginTime1);
		}
	}
	/**
	 * True for exactly "80", or for "signed" in any case: "SIGNED" is true, but " signed" with a
	 * leading space is false.
	 */
	private boolean isSigned(final String acceptStatus) {
		boolean result = false;
		if (StringUtils.isBlank(acceptStatus)) {
			return result;
		}
		// 80 -- 卓志的签收状态
		if( StringUtils.equals(acceptStatus,"80")) {
			result = true;
			return result;
		}

		// 不区分大小写
		if( StringUtils.equalsIgnoreCase(acceptStatus, "signed")) {
			result = true;
			return result;
		}
		return result;
	}

	/**
	 * True only when states.processState.state equals the name of OrderState.p102; an empty order
	 * or empty processState gives false.
	 */
	private boolean isDelivery(final JSONObject jOrder) {
		boolean result = false;
		if (jOrder == null || jOrder.length() == 0) {
			return result;
		}
		JSONObject processState = jOrder.optJSONObject("states").optJSONObject("processState");
		if (processState != null && processState.length() > 0) {
			result = StringUtils.equals(processState.optString("state"), OrderState.p102.name());
		}
		return result;
	}


	/**
	 * 根据acceptStatus设置对应的中文acceptNotes
	 */
	private List<JSONObject> translateLogisticsInfo(List<JSONObject> logisticsInfos) {
		// Known statuses map to notes without regard to case. An unknown status keeps the existing
		// acceptNotes, or "" if there is none, and that value is written back. Entries with a
		// blank status are left untouched. A JSONException stops the loop, and entries already
		// handled keep their changes.
		if ( logisticsInfos == null ) return logisticsInfos;
		try {
			for (JSONObject logisticsInfo : logisticsInfos) {
				if (logisticsInfo == null || logisticsInfo.length() == 0) continue;
				String acceptStatus = logisticsInfo.optString("acceptStatus");
				String acceptNotes = logisticsInfo.optString("acceptNotes", "");
				if (StringUtils.isBlank(acceptStatus)) continue;
				if (StringUtils.equalsIgnoreCase(acceptStatus, "accept")) {
					acceptNotes = "接单";
				} else if (StringUtils.equalsIgnoreCase(acceptStatus, "unaccept")) {
					acceptNotes = "不接单";
				} else if (StringUtils.equalsIgnoreCase(acceptStatus, "got")) {
					acceptNotes = "揽收成功";
				} else if (StringUtils.equalsIgnoreCase(acceptStatus, "not_send")) {
					acceptNotes = "揽收失败";
				} else if (StringUtils.equalsIgnoreCase(acceptStatus, "signed")) {
					acceptNotes = "签收成功";
				} else if (StringUtils.equalsIgnoreCase(acceptStatus, "failed")) {
					acceptNotes = "签收失败";
				} else if (StringUtils.equalsIgnoreCase(acceptStatus, "sent_scan")) {
					acceptNotes = "派件扫描";
				} else if (StringUtils.equalsIgnoreCase(acceptStatus, "tracking")) {
					acceptNotes = "流转信息";
				}

				logisticsInfo.put("acceptNotes", acceptNotes);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return logisticsInfos;
	}

	/**
	 * 物流信息推送成功，就调用卓智的Exchange的job,通知卓智:物流信息推送成功
	 * @param orderId
	 * @param data
	 * @throws Exception
	 */
	private void add2ExchangeTask(String orderId, String data) throws Exception{
		long now = System.currentTimeMillis();
		JSONObject params = new JSONObject();
		params.put("orderId",orderId);
		params.put("data",data);

		JavascriptTask task = new JavascriptTask();
		JSONObject jParam = new JSONObject();
		jParam.put("appId","zhuoZhiApp");
		jParam.put("pageId","task/notifyorderlogistics.jsx");
		jParam.put("params",params);
		task.init(jParam.toString());
		IsoneJobsEngine.taskRunner.submit(task, now);
	}

}
