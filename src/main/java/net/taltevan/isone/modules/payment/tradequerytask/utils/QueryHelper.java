/*
 * Supports scheduled trade-status queries. It spaces out retries, counts queries per payment
 * record per calendar day, parses gateway XML replies and writes a confirmed payment back into the
 * stored records. Counters are JSON entries in the flex-object store under
 * "queryId_<interface>_<payRecId>" with the fields queryTime, dateTime (a yyyyMMdd number) and
 * updateTime. getQueryTimes reads these entries, and updateQueryTimes adds to them while holding a
 * lock on the same key. updateOrderHandler takes the query result JSON and updates either a real
 * pay record or the order's pay record and totals, answering with a status/msg object built by
 * setResultInfo.
 */
package net.taltevan.isone.modules.payment.tradequerytask.utils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.TenPayV2;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryHelper {
	/**
	 * 查询下次任务执行时间
	 * times=0 查询时间是1分钟后  60000
	 * times=1 查询时间是2分钟后  120000
	 * times=2 查询时间是5分钟后  300000
	 * times=3 查询时间是15分钟后  900000
	 * times=4 查询时间是1小时后  3600000
	 * 参数：times   查询的次数，
	 * 返回:时间毫秒值
	 */
	public static long getExecTime(int times) throws Exception{
		// Any times outside 0–4, including negative values, leaves -1, which is not a future
		// timestamp. The int products are at most 3,600,000, so they do not overflow before
		// widening to long.
		long when=-1;
		long now = System.currentTimeMillis();
		if(times==0){    //1分钟
			when = now+1000*60;
		}else if(times==1){   //2分钟
			when = now+1000*60*2;
		}else if(times==2){   //5分钟
			when = now+1000*60*5;
		}else if(times==3){   //15分钟
			when = now+1000*60*15;
		}else if(times==4){   //1小时
			when = now+1000*60*60;
		}
		return when;
	}
	/**
	 * 查询某支付接口的某笔订单的交易查询次数
	 * 参数：payInterfaceId   支付接口ID
	 *      payRecId         支付记录id
	 * 返回:交易查询次数，如果之前没有查询过就返回0，如果有查询过则返回查询多少次
	 * 注意：次数会每天重新计算
	 */
	public static int getQueryTimes(String payInterfaceId,String payRecId) throws Exception{
		// A missing or blank entry gives 0.
		String id = getTimesObjId(payInterfaceId,payRecId);
		String json = getPigeon().getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(json)){
			return 0;
		}
		long formatTime = getFormatTime();
		JSONObject jsonObject = new JSONObject(json);
		long dateTime = jsonObject.optLong("dateTime");
		// The stored count only counts on the day it was written. An entry stamped 20160306 that
		// is read on 20160307 yields 0, so counts reset daily without the entry being deleted.
		if(formatTime==dateTime){
			return jsonObject.optInt("queryTime",0);
		}else{
			return 0;
		}
	}
	/**
	 * 更新查询次数
	 * 参数：payInterfaceId   支付接口ID
	 *      payRecId         支付记录id
	 *      queryTime        本次查询次数
	 * 返回:次数id
	 * 注意：次数会每天重新计算
	 */
	public static String updateQueryTimes(String payInterfaceId,String payRecId,int queryTime)throws Exception{
		String id = getTimesObjId(payInterfaceId,payRecId);
		// The read-modify-write below runs under a lock on the counter key, so concurrent updates
		// do not lose an increment. The finally block releases the lock even when parsing or
		// saving throws.
		getPigeon().getLock().Lock(id);
		try{
			long formatTime = getFormatTime();
			String json = getPigeon().getFlexObjectFactory().getContent(id);
			JSONObject jsonObj = null;
			// A first write starts the count at queryTime. dateTime is stamped further down for
			// both branches.
			if(StringUtils.isBlank(json)){
				jsonObj = new JSONObject();
				jsonObj.put("objId", id);
				jsonObj.put("queryTime", queryTime);
			}else{
				jsonObj = new JSONObject(json);
				int amount = jsonObj.optInt("queryTime");
				long dateTime = jsonObj.optLong("dateTime");
				// On the same day the new queries are added, so a stored 2 plus queryTime 1
				// becomes 3. On a later day the count restarts at queryTime.
				if(formatTime==dateTime){
					jsonObj.put("queryTime", amount+queryTime);
				}else{
					jsonObj.put("queryTime", queryTime);
				}
			}
			if(jsonObj!=null){
				// Stamping today's date here is what lets getQueryTimes accept this count for the
				// rest of the day.
				jsonObj.put("dateTime", formatTime);
				jsonObj.put("updateTime", DateUtil.getLongDate(System.currentTimeMillis()));
				getPigeon().getFlexObjectFactory().saveContent(id, jsonObj.toString());
			}
		}finally{
			getPigeon().getLock().Unlock(id);
		}
		return id;
	}
	
	private static IPigeonEngine getPigeon()throws Exception{
		return StaticPigeonEngine.pigeon;
	}
	private static String getTimesObjId(String payInterfaceId,String payRecId){
		// getQueryTimes and updateQueryTimes both build the key here, so the two always address
		// the same entry.
		return "queryId_" + payInterfaceId + "_" + payRecId;
	} 
	
	/**
	 * 格式化时间，例如 20160307    年月日
	 */
	private static long getFormatTime(){
		// The formatter uses the JVM default time zone, which therefore decides where a "day"
		// begins. The result is a number such as 20160307, so dates can be compared with ==. A new
		// SimpleDateFormat is made on each call because instances of that class are not
		// thread-safe.
		long currTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");		
		String sTime = sdf.format(currTime);
		return Long.parseLong(sTime);
	}
	
	public static JSONObject getReturnInfo(boolean success,String msg)throws Exception{
		// The result uses a boolean "success" key, unlike the string "status" key written by
		// setResultInfo.
		JSONObject jResult = new JSONObject();
		jResult.put("success", success);
		jResult.put("msg", msg);
		return jResult;
	}
	
	/**
	 * 从XML数据中解析选中的节点，返回节点名与节点文本
	 * @selectNodeName 解析的节点名称
	 * */
	public static Map<String,String> parseReturnDataResult(String tranData,String selectNodeName)throws Exception{
		// Blank input, or XML that fails to parse with DocumentException, returns an empty map.
		Map<String,String> resultMap = new HashMap<String,String>();
		try{
			if(StringUtils.isNotBlank(tranData)){
				SAXReader reader = new SAXReader();
				// With this feature on, any input carrying a DOCTYPE fails to parse, so no DTD or
				// external entity is processed, and that input ends in the empty map.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				ByteArrayInputStream input = new ByteArrayInputStream(tranData.getBytes("UTF-8"));//字符转换成输入流
				Document doc = reader.read(input);//把xml转换dom对象
				// selectNodeName is an XPath expression. Results are keyed by node name, so when
				// several selected nodes share a name only the text of the last one is kept.
				List<Node> nodeList = doc.selectNodes(selectNodeName); //选中的节点
				for(Node node:nodeList){
					resultMap.put(node.getName(), node.getText());
				}
			}
		}catch (DocumentException e) {
			e.printStackTrace();
			//ignore
		}
		return resultMap;
	}
	
	/**
	 * 订单修改处理
	 * 在修改订单之前会判断支付记录是否已经支付，如果支付则不进行任何操作
	 * **/
	public static JSONObject updateOrderHandler(JSONObject jReturnInfo)throws Exception{
		String payRecId = jReturnInfo.optString("payRecId");
		String transaction_id = jReturnInfo.optString("tranSerialNo");
		String accNo = jReturnInfo.optString("accNo");
		String payInterfaceId = jReturnInfo.optString("payInterfaceId");
		// A missing total_fee reads as 0.
		long total_fee = jReturnInfo.optLong("total_fee");
		// Real pay records are updated through realPayRecordService. Every other payRecId is
		// treated as a pay record inside an order document.
		if (RealPayRecordUtil.isRealPayRec(payRecId)) {
			String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
			RealPayRecord rpr =  IsoneModulesEngine.realPayRecordService.get(realPayRecId);
			if(rpr==null){
				return setResultInfo("-1","取不到支付记录ID是:"+realPayRecId+"的支付记录 \n");
			}
			// A record already in "paid" state returns status "0" before any change, so repeated
			// query results do not add the amount twice.
			if(rpr.getPayState().equals("paid")){
				return setResultInfo("0","该支付记录"+realPayRecId+"已支付,不需要再次查询 \n");
			}
			RealPayRecordUtil.resetInterface(rpr, payInterfaceId);
			// The amount is added to what was already paid, with null counted as zero. For
			// example, 500 already paid plus a total_fee of 300 gives 800.
			BigDecimal paidAmount = (rpr.getPaidMoneyAmount() == null) ? BigDecimal.ZERO : rpr.getPaidMoneyAmount();
			BigDecimal paidMoneyAmount =  paidAmount.add(new BigDecimal(total_fee));
			rpr.setBankSN(transaction_id); // 添加交易流水号
			rpr.setPaidMoneyAmount(paidMoneyAmount);
			rpr.setPayState("paid");
			rpr.setPaidTime(System.currentTimeMillis());
			if(StringUtils.isNotBlank(accNo)){
				rpr.setMemo(accNo);
			}
	        IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecId, rpr);
	        return setResultInfo("0", "查询修改支付记录成功,支付记录ID是:"+payRecId+"\n");
		} else {
			String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			OrderState orderState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
			// An order whose pay state is p201 gets the "already paid" message with status "0" and
			// is left unchanged.
			if (OrderState.p201.equals(orderState)) {
				return setResultInfo("0", "该支付记录"+payRecId+"对应的订单"+OrderUtil.getOrderAliasCode(jOrder)+"已支付,不需要再次查询 \n");
			}
			JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
			JSONObject oldPayRec = jPayRecs.optJSONObject(payRecId);
			String payState = oldPayRec.optString("state");
			// "1" is the state this method writes below, so a pay record already at "1" is not
			// processed a second time.
			if ("1".equals(payState)) {
				return setResultInfo("0", "支付记录:"+payRecId+"已支付成功,不需要再查询");
			}
			JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
			String userId = jBuyInfo.optString("userId");
			String tranSerialNo = transaction_id;
			long LAmount = total_fee;
			JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
	        JSONObject newPayRec = jPayInfo.optJSONObject(payRecId);
	        // On the pay record, the paid amount is set to total_fee (replaced, not added) and the
	        // amount still due is set to 0.
	        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
	        OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0L);
	        newPayRec.put("tranSerialNo", tranSerialNo);
	        newPayRec.put("state", "1");
	        newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
	        if(StringUtils.isNotBlank(accNo)){
	        	newPayRec.put("accNo", accNo);
	        }
	        // 更新支付明细
			JSONObject jPayDetails = new JSONObject();
			// The payment detail repeats the amount, serial number and state of the pay record and
			// stamps the same current time as both createTime and payTime.
			jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
			jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
			OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
			jPayDetails.put("tranSerialNo", tranSerialNo);
			jPayDetails.put("state", "1");
			jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
			String curTime = String.valueOf(System.currentTimeMillis());
			jPayDetails.put("createTime", curTime);
			jPayDetails.put("payTime", curTime);
	
			OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
	
			/* 更新订单的支付金额 */
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
			long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
					OrderPriceKey.totalOrderNeedPayPrice);
			long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
					OrderPriceKey.totalOrderPayPrice);
			// The amount still due falls by the paid amount, floored at 0, and the amount paid
			// rises by the same value. For example, 1000 due and 0 paid with an amount of 300
			// becomes 700 due and 300 paid. updateOrder then saves jOrder.
			totalOrderNeedPayPrice -= LAmount;
			if (totalOrderNeedPayPrice < 0) {
				totalOrderNeedPayPrice = 0;
			}
			totalOrderPayPrice += LAmount;
			OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
			OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
			IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
			// Order-level success handling runs only when nothing is left to pay or checkCancelPay
			// returns true. A false result returns status "-3", but by then the order has already
			// been saved with the paid record.
			if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
				TenPayV2 tenPay = new TenPayV2();
				Boolean isOk = tenPay.paySuccess(null, orderId, userId);
				if (!isOk) {  // 修改订单状态失败
					return setResultInfo("-3","修改订单状态失败，请与管理员联系！");
				}
			}
			return setResultInfo("0","修改订单成功");
		}
	}
	
	/**设置查询到支付结果后需要返回的信息**/
	public static JSONObject setResultInfo(String status,String msg)throws Exception{
		JSONObject jResult = new JSONObject();
		jResult.put("status", status);
		jResult.put("msg", msg);
		return jResult;
	}
	
	/**
	 * 获取支付接口id
	 * **/
	public static String getPayInterfaceId(String params){
		// Blank or unparseable params give null. Valid JSON without the key gives "" from
		// optString.
		if(StringUtils.isBlank(params)){
			return null;
		}
		try{
			JSONObject jParam = new JSONObject(params);
			return jParam.optString("payInterfaceId");
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 获取内部Id
	 * **/
	public static String getInnerId(String payRecId)throws Exception {
		// A blank payRecId gives null without a lookup.
		if (StringUtils.isBlank(payRecId)) {
			return null;
		}
		return OrderPayRecUtil.getOrderIdByOrderPayRecId(payRecId);
	}
}
