/*
 * Receives waybill updates as XML over POST and applies them to an order. The request body is read
 * whole and checked against the stored docking parameters and an optional client IP. It is then
 * parsed down ROOT/Head/Body/WayBillHead to get the order code, waybill number and carrier. The
 * carrier is resolved against the seller's delivery merchants and the order's logistics info is
 * updated; on success, a notification task and a shipped mark follow. Every outcome is answered
 * with the same XML template carrying status F or S, and from the XML parse step onward each
 * outcome is also recorded through addLog.
 */
package net.taltevan.thirdinterface.zhuozhi.controller;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.impl.JavascriptTask;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.open.order.OrderUpdateLogisticsInfo;
import net.taltevan.isone.open.order.OrderUpdateToShipped;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.zhuozhi.ZhuoZhiExchangeUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 更新订单物流信息
 */
@Controller
@RequestMapping("/order/")
public class UpdateOrderLogisticsInfoController {
	
	@RequestMapping("updateLogisticsInfo/")
	public void updateLogisticsInfo(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// The reply is always XML, including for rejected requests.
		response.setContentType("text/xml;charset=utf-8");

		PrintWriter writer = response.getWriter();
		
		// The first %s is the status letter (F for failure, S for success) and the second is the
		// note text; notes are inserted unescaped except where escapeXml is applied below.
		final String msg = "<?xml version='1.0' encoding='utf-8'?><ROOT><Declaration><Status>%s</Status><Notes>%s</Notes></Declaration></ROOT>";
		
		String method = request.getMethod();
		// Non-POST requests are refused before the body is read, and without a log entry.
		if(!StringUtils.equals(method, HttpMethod.POST.toString())){
			String result = String.format(msg,"F","该接口只支持POST方法访问");
			writer.print(result);
			return ;
		}
		
		InputStream inStream = request.getInputStream();

		// Lines are joined without their line breaks, so the log and the notification task receive
		// the body as one line.
		BufferedReader br = new BufferedReader(new InputStreamReader(inStream,"UTF-8"));
		String buffer = null;
		StringBuilder sb = new StringBuilder();
		while((buffer = br.readLine())!=null){
			sb.append(buffer);
		}
		
		if(StringUtils.isBlank(sb.toString())){
			String result = String.format(msg,"F","参数为空");
			writer.print(result);
			return ;
		}
		
		// Missing or empty parameters block every request, so the endpoint rejects all calls until
		// it is configured.
		JSONObject jParam = ZhuoZhiExchangeUtil.getExchangeParam();
		if(jParam==null || jParam.length()==0){
			String result = String.format(msg,"F","对接参数未配置，请联系管理员");
			writer.print(result);
			return ;
		}
		
		String ip = Util.getClientIP(request);
		
		String zhuozhiIP = jParam.optString("zhuozhiIP");
		
		if(StringUtils.isBlank(zhuozhiIP)){
			//如果没有配置，则不限制IP
		}
		
		// A blank zhuozhiIP disables the check; otherwise the client IP must equal the configured
		// string exactly, so only one address can be allowed.
		if(StringUtils.isNotBlank(zhuozhiIP) && !StringUtils.equals(ip, zhuozhiIP)){
			String result = String.format(msg,"F","请求IP("+ip+")非法，请联系管理员");
			writer.print(result);
			return ;
		}
		
		//解析param
		Document document = null;
		try{
			SAXReader reader = new SAXReader();
			// 禁止DOCTYPE，防止外部实体注入
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// With DOCTYPE disallowed, a body that carries one fails here and is answered as an
			// unparseable parameter.
			document = reader.read(new StringReader(sb.toString()));
		}catch(Exception e){
			e.printStackTrace();
			String result = String.format(msg,"F","参数不合法,解析失败");
			writer.print(result);
			
			addLog("F","参数不合法,解析失败",sb.toString(),"");
			return ;
		}
		Element root = document.getRootElement();
		if(root == null){
			String result = String.format(msg,"F","参数不合法,ROOT节点为空");
			addLog("F","参数不合法,ROOT节点为空",sb.toString(),"");
			writer.print(result);
			return ;
		}
		
		// Head is only required to exist; none of its content is read.
		Element head = root.element("Head");
		if(head == null){
			String result = String.format(msg,"F","参数不合法，Head节点为空");
			addLog("F","参数不合法,Head节点为空",sb.toString(),"");
			writer.print(result);
			return ;
		}
		//这里目前忽略guid去重
		Element body = root.element("Body");
		if(body == null){
			String result = String.format(msg,"F","参数不合法，Body节点为空");
			addLog("F","参数不合法,Body节点为空",sb.toString(),"");
			writer.print(result);
			return ;
		}
		
		Element wayBillHead = body.element("WayBillHead");
		if(wayBillHead == null){
			String result = String.format(msg,"F","参数不合法，WayBillHead节点为空");
			addLog("F","参数不合法,WayBillHead节点为空",sb.toString(),"");
			writer.print(result);
			return ;
		}
		
		// elementText returns null when the child is missing, which the isBlank checks below treat
		// the same as empty text.
		String enOrderCode = wayBillHead.elementText("EnOrderCode");
		String wayBillNo = wayBillHead.elementText("WayBillNo");
		String logisticsname = wayBillHead.elementText("Logisticsname");
		
		if(StringUtils.isBlank(enOrderCode)){
			String result = String.format(msg,"F","参数不合法，EnOrderCode节点为空");
			addLog("F","参数不合法,EnOrderCode节点为空",sb.toString(),"");

			writer.print(result);
			return ;
		}
		
		if(StringUtils.isBlank(wayBillNo)){
			String result = String.format(msg,"F","参数不合法，WayBillNo节点为空");
			addLog("F","参数不合法,WayBillNo节点为空",sb.toString(),"");
			
			writer.print(result);
			return ;
		}
		
		if(StringUtils.isBlank(logisticsname)){
			String result = String.format(msg,"F","参数不合法，Logisticsname节点为空");
			addLog("F","参数不合法,Logisticsname节点为空",sb.toString(),"");
			
			writer.print(result);
			return ;
		}
		
		
		//查订单
		enOrderCode = enOrderCode.replaceAll("r", "");
		// Every lowercase letter r is removed before the lookup, so a code sent as r1002 is looked
		// up as 1002; the stripped code is also what the later steps and logs use.
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(enOrderCode);
		if(jOrder==null){
			// escapeXml is applied because the order code comes from the request and would
			// otherwise be spliced raw into the XML reply.
			String result = String.format(msg,"F",StringEscapeUtils.escapeXml("找不到订单号为:"+enOrderCode+"的订单"));
			addLog("F","找不到订单号为:"+enOrderCode+"的订单",sb.toString(),enOrderCode);
			
			writer.print(result);
			return ;
		}
		
		
		
		String logisticsId = "";
		// An exception from the code lookup is only printed, leaving logisticsId empty so the
		// name-based fallback runs.
		try{
			logisticsId =  IsoneModulesEngine.code2DelMerchantService.getDelMerchantIdByDelMerchantCode(OrderUtil.getSellerId(jOrder), logisticsname);		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// logisticsId only decides whether the fallback runs. When the code lookup succeeds, the
		// received Logisticsname is sent unchanged as logisticsCode; when it instead matches a
		// merchant's name, that merchant's delMerchantERPNo is sent.
		if( StringUtils.isBlank(logisticsId)){
			JSONObject jDelMerchant = getDeliveryMerchantByName(logisticsname, OrderUtil.getSellerId(jOrder));
			
			if(jDelMerchant == null){
				String result = String.format(msg,"F",StringEscapeUtils.escapeXml("商家没有配置编码或名称是\""+logisticsname+"\"的物流商"));
				addLog("F","商家没有配置编码或名称是\""+logisticsname+"\"的物流商",sb.toString(),enOrderCode);
				
				writer.print(result);
				return ;
			}
			logisticsname = jDelMerchant.optString("delMerchantERPNo");
		}
		
		JSONObject jLogisticsInfo = new JSONObject();
		jLogisticsInfo.put("orderAliasCode", enOrderCode);//String	必填，订单号orderAliasCode
		jLogisticsInfo.put("logisticsCode", logisticsname);//String	必填，物流商编号 logisticsCode
		jLogisticsInfo.put("waybill", wayBillNo);//必填，物流信息waybill
		
		
		//调接口 修改物流信息
		JSONObject jResult = null;
		try{
			jResult = OrderUpdateLogisticsInfo.updateOrderLogisticsInfo(jLogisticsInfo);
		}catch(Exception e){
			e.printStackTrace();
			String result = String.format(msg,"F","修改物流信息出错，错误信息："+e.getMessage());
			writer.print(result);
			
			addLog("F","修改物流信息出错,错误信息："+e.getMessage(),sb.toString(),enOrderCode);
			return ;
		}
		// optInt yields 0 when code is absent, so a result without a code counts as success.
		if(jResult.optInt("code")!=0){
			String result = String.format(msg,"F",jResult.optString("msg"));
			writer.print(result);
			
			addLog("F","修改物流信息失败,"+jResult.optString("msg"),sb.toString(),enOrderCode);
			return ;
		}
		
		String result = String.format(msg,"S","修改订单物流信息成功!");
		
		addLog("S","修改订单物流信息成功,"+jResult.optString("msg"),sb.toString(),enOrderCode);
		
		// The notification task and the shipped mark run before the success reply is printed, so
		// an exception from either leaves the client without the S response even though the
		// logistics info was already updated and logged.
		add2ExchangeTask(OrderUtil.getOrderId(jOrder),sb.toString());
		
		//调接口标记发货
		OrderUpdateToShipped.shippedOrder("", enOrderCode);
		
		writer.print(result);
	}
	
	/**
	 * 写日志
	 * @param status
	 * @param log
	 * @throws Exception
	 */
	private void addLog(String status,String log,String data,String aliasCode) throws Exception{
		// Stores one log record under a generated zhuoZhiLog_ id, adds that id to the
		// zhuoZhiLog_alllist sorted list and schedules a createLogIndex.jsx task for it. aliasCode
		// is empty when no order code was known yet.
		long now = System.currentTimeMillis();
		
		String id="zhuoZhiLog_"+ StaticPigeonEngine.pigeon.getIdGenerator().getId("zhuoZhiLog");
		
		JSONObject jLog = new JSONObject();
		jLog.put("id", id);
		jLog.put("state", status);
		jLog.put("log", log);
		jLog.put("data", data);
		jLog.put("aliasCode", aliasCode);
		jLog.put("type", "logisticsInfo");
		jLog.put("createTime", String.valueOf(now));
		
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
		
		ISortList sortList = StaticPigeonEngine.pigeon.getListFactory().getList("zhuoZhiLog_alllist", true);
		SortListObject slo = new SortListObject();
		slo.setObjid(id);
		// The sort key is built from the creation time in whole seconds, so entries logged within
		// the same second get equal keys.
		slo.setKey(CommonTools.getRevertComparableString(now/1000, 13));

		sortList.add(slo);
		
		//生成索引
		JSONObject params = new JSONObject();
		params.put("ids", id);
		
		JavascriptTask task = new JavascriptTask();
		JSONObject jParam = new JSONObject();
		jParam.put("appId", "zhuoZhiApp");
		jParam.put("pageId", "service/createLogIndex.jsx");
		jParam.put("params", params);
		task.init(jParam.toString());
		
		// The index task is submitted with the same timestamp that was stored as createTime.
		IsoneJobsEngine.taskRunner.submit(task, now);
	}
	
	/**
	 * 通过物流商属性获取对应的物流商信息
	 * @param logisticsName
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	private JSONObject getDeliveryMerchantByName(String logisticsName,String merchantId) throws Exception{
		// Matches delMerchantName exactly and case-sensitively, taking the first match in list
		// order; returns null when the seller has no merchant with that name.
		List<JSONObject> list = IsoneModulesEngine.delMerchantService.getDelMerchants(merchantId);
		JSONObject jResult = null;
		for(JSONObject jDelMerchant : list){
			String name = jDelMerchant.optString("delMerchantName");
			if(StringUtils.equals(logisticsName, name)){
				jResult = jDelMerchant;
				break;
			}
		}
		return jResult;
	}
	
	/**
	 * 添加到卓智通知任务中
	 * @param orderId
	 * @param data
	 * @throws Exception
	 */
	private void add2ExchangeTask(String orderId,String data) throws Exception{
		// Queues notifywaybill.jsx with the order's internal id and the raw request body, so the
		// script receives the XML as it was read.
		long now = System.currentTimeMillis();
		JSONObject params = new JSONObject();
		params.put("orderId", orderId);
		params.put("data", data);
		
		JavascriptTask task = new JavascriptTask();
		JSONObject jParam = new JSONObject();
		jParam.put("appId", "zhuoZhiApp");
		jParam.put("pageId", "task/notifywaybill.jsx");
		jParam.put("params", params);
		task.init(jParam.toString());
		
		IsoneJobsEngine.taskRunner.submit(task, now);
	}
}
