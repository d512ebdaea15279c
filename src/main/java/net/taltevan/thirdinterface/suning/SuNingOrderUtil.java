/*
 * Reports a local order as shipped on Suning's open platform and turns Suning's JSON replies into
 * small result objects. doUploadOrderShipped checks the local order through
 * IsoneOrderEngine.orderService and gets pack logistics via getPackLogisticsInfo and getFirstPack.
 * It then fetches the Suning order with getSuningOrder to collect line numbers and product codes,
 * and sends either a self-delivery or an express delivery request. getPostResult and
 * getSuningOrder unwrap sn_responseContent/sn_body into objects whose code is "0" on success or
 * "error" with a message, and getErrorCodeMsg maps known Suning error codes to readable text.
 * Nothing is kept between calls; each upload builds its own client.
 */
package net.taltevan.thirdinterface.suning;

import com.suning.api.DefaultSuningClient;
import com.suning.api.entity.transaction.OrderGetRequest;
import com.suning.api.entity.transaction.OrderGetResponse;
import com.suning.api.entity.transaction.OrderdeliveryAddRequest;
import com.suning.api.entity.transaction.OrderdeliveryAddResponse;
import com.suning.api.entity.transaction.OrderselfdistAddRequest;
import com.suning.api.entity.transaction.OrderselfdistAddResponse;
import com.suning.api.exception.SuningApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.RefOrderType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SuNingOrderUtil {

	/**
	 * 订单出库
	 * 
	 * @param appKey
	 * @param appSecret
	 * @param orderAliasCode
	 * @param expressCompanyCode
	 * @param deliveryPerName
	 * @param deliveryPerPhone
	 * @return { code="0"， 
	 *               msg="ID为【...】的订单出库成功"                       
	 *         } 
	 *         或 { code="101" ~ "105"（校验失败）
	 *               msg= 失败原因
	 *        }
	 *         或 { code="110"
	 *               msg= "ID为【...】的订单出库失败,失败原因为：..."
	 *        }
	 *        或 {
	 *             code="999"  
	 *              msg="ID为【...】的订单调用苏宁接口出错"
	 *        
	 *        }
	 */
	public static JSONObject doUploadOrderShipped(String appKey,
			String appSecret, String orderAliasCode, String expressCompanyCode
			, String deliveryPerName, String deliveryPerPhone) throws Exception {
		// jResult carries code and msg: 101–105 mean a check failed before shipping, 110 means
		// Suning refused the shipment, 999 means a SuningApiException, and 0 means success.
		JSONObject jResult = new JSONObject();

		JSONObject jOrder = IsoneOrderEngine.orderService
				.getOrderByAliasCode(orderAliasCode);
		if (jOrder == null) {
			jResult.put("code", "101");
			jResult.put("msg", "ID为【" + orderAliasCode + "】的订单不存在");
			return jResult;
		}
		// optString gives "" when orderSource is absent, so such orders fail the comparison and
		// end with code 102.
		String orderSource = jOrder.optString("orderSource");
		if (!orderSource.equals(OrderSource.importsuning.name())) {
			jResult.put("code", "102");
			jResult.put("msg", "ID为【" + orderAliasCode + "】的订单不是苏宁对接订单，对接终止");
			return jResult;
		}
		
		// Loads the order again by alias; null means no pack in ship state pks103 was found, or
		// that pack has no logistics info.
		JSONObject jLogisticInfo = getPackLogisticsInfo(orderAliasCode);
		
		if (jLogisticInfo == null) {
			jResult.put("code", "103");
			jResult.put("msg", "ID为【" + orderAliasCode + "】的订单暂时没有配送信息，对接终止");
			return jResult;
		}
		
		String expressCompany = jLogisticInfo.optString("delMerchantName");
		String expressCompanyId = jLogisticInfo.optString("delMerchantCode");
		
		
		// waybillId is "" when missing; it picks the branch below and is sent as the express
		// number.
		String waybillId = jLogisticInfo.optString("waybillId");

		// fromOrderId is the order code used on Suning's side; a null, empty or whitespace value
		// stops with 104 before any client is built.
		String fromOrderId = jOrder.optString("fromOrderId");
		if (StringUtils.isBlank(fromOrderId)) {
			jResult.put("code", "104");
			jResult.put("msg", "ID为【" + orderAliasCode
					+ "】的订单的fromOrderId为空，对接终止");
			return jResult;
		}

		String serverUrl = "http://open.suning.com//api/http/sopRequest";
		try {
			// A client is built per call from the caller's key and secret; the "json" format is
			// what lets each getBody be parsed as a JSONObject below.
			DefaultSuningClient client = new DefaultSuningClient(serverUrl,
					appKey, appSecret, "json");

			System.out.println();
			System.out
					.println("..........................................fromOrderId="
							+ fromOrderId);
			System.out.println();
			
			JSONObject jsonOrder = getSuningOrder(client, fromOrderId);
			
			// getSuningOrder answers "0" or "error"; anything but "0" ends with 105 and Suning's
			// raw reply in msg.
			if (!jsonOrder.optString("code").equals("0")){
				
				jResult.put("code", "105");
				jResult.put("msg", "获取苏宁订单信息出现异常，返回的信息为:"+jsonOrder.optString("msg"));
				return jResult;
			}
			
			JSONObject jSnOrder = jsonOrder.optJSONObject("order");
			
			JSONArray items = jSnOrder.optJSONArray("orderDetail");
			
			// Both lists are filled in the same loop, so index i in each refers to the same order
			// line; the requests send them as parallel lists.
			List<String> orderLineNumberList = new ArrayList<String>();
			List<String> productCodesList = new ArrayList<String>();
			 
			for (int i = 0; i < items.length(); i ++ ) {
				JSONObject item = items.getJSONObject(i);
				orderLineNumberList.add(item.optString("orderLineNumber"));
				productCodesList.add(item.optString("productCode"));
			}
			
			
			JSONObject shippedResult;
			
			// 运单号含 "p_" 时按自配送发货
			if (waybillId.contains("p_")) {
				// The self-delivery request sends courier name and phone instead of a waybill
				// number and company code; for example, waybill "p_123" takes this branch and
				// "SF001" the express one.
				OrderselfdistAddRequest orderselfdistAddRequest = new OrderselfdistAddRequest();
				orderselfdistAddRequest.setOrderCode(fromOrderId);
				orderselfdistAddRequest.setDeliveryPerName(deliveryPerName);
				orderselfdistAddRequest.setDeliveryPerPhone(deliveryPerPhone);
				
				OrderselfdistAddRequest.OrderLineNumbers orderLineNumbers = 
					new OrderselfdistAddRequest.OrderLineNumbers();
				OrderselfdistAddRequest.ProductCodes productCodes =  new 
						OrderselfdistAddRequest.ProductCodes();
				
				orderLineNumbers.setOrderLineNumber(orderLineNumberList);
				productCodes.setProductCode(productCodesList);
				orderselfdistAddRequest.setOrderLineNumbers(orderLineNumbers);
				orderselfdistAddRequest.setProductCodes(productCodes);
				
				OrderselfdistAddResponse orderselfdistAddResponse =client.excute(orderselfdistAddRequest);
				
				JSONObject jsonOrderDelivery = new JSONObject(orderselfdistAddResponse.getBody());
				// Both branches pass the reply through getPostResult, so one success test applies
				// to either request.
				shippedResult = getPostResult(jsonOrderDelivery);
			}
			
			else {
						
				// The express request sends waybillId as expressNo and the caller's
				// expressCompanyCode; product codes travel inside SendDetail rather than as a
				// separate list.
				OrderdeliveryAddRequest orderdeliveryAddRequest = new OrderdeliveryAddRequest();
				OrderdeliveryAddRequest.OrderLineNumbers orderLineNumbers = 
					new OrderdeliveryAddRequest.OrderLineNumbers();
				OrderdeliveryAddRequest.SendDetail sendDetail = new OrderdeliveryAddRequest.SendDetail();
				orderLineNumbers.setOrderLineNumber(orderLineNumberList);
				sendDetail.setProductCode(productCodesList);
				orderdeliveryAddRequest.setOrderCode(fromOrderId);
				orderdeliveryAddRequest.setExpressNo(waybillId);
				orderdeliveryAddRequest.setExpressCompanyCode(expressCompanyCode);
				orderdeliveryAddRequest.setOrderLineNumbers(orderLineNumbers);
				orderdeliveryAddRequest.setSendDetail(sendDetail);
				OrderdeliveryAddResponse orderdeliveryAddResponse =
						client.excute(orderdeliveryAddRequest);
				
				JSONObject jsonOrderDelivery = new JSONObject(orderdeliveryAddResponse.getBody());				
				
				 shippedResult = getPostResult(jsonOrderDelivery);				
		}
			// getPostResult gives "0" only when Suning lists at least one sendDetail entry; any
			// other result becomes 110 with its msg appended.
			if (shippedResult.optString("code").equals("0")){
				jResult.put("code", "0");
				jResult.put("msg", "ID为【" + orderAliasCode + "】的订单出库成功");
				return jResult;
				
			}
			else {
				jResult.put("code", "110");
				jResult.put("msg", "ID为【" + orderAliasCode + "】的订单出库失败,失败原因为："+shippedResult.optString("msg"));
				return jResult;				
			}
		} catch (SuningApiException e) {

			// Only SuningApiException is turned into 999; JSON parsing or order-service exceptions
			// propagate to the caller.
			e.printStackTrace();
			jResult.put("code", "999");
			jResult.put("msg", "ID为【" + orderAliasCode + "】的订单调用苏宁接口出错");
			return jResult;
		}
	}

	/**
	 * Walks sn_responseContent, then sn_error or sn_body, then orderDelivery, then sendDetail; the
	 * first missing level yields code "error" with the whole body as msg, and success returns code
	 * "0" plus the sendDetail array.
	 */
	public static JSONObject getPostResult(JSONObject responseBody)
			throws Exception {
		
		JSONObject jResult = new JSONObject();

		JSONObject sn_responseContent = responseBody
				.optJSONObject("sn_responseContent");
		if (sn_responseContent == null) {
			jResult.put("code", "error");
			jResult.put("msg", responseBody.toString());
			return jResult;

		}
		// sn_error is checked before sn_body, so an error reply wins even when a body is also
		// present, and its msg is the mapped text rather than raw JSON.
		JSONObject sn_error = sn_responseContent.optJSONObject("sn_error");
		if (sn_error != null) {
			jResult.put("code", "error");
			jResult.put("msg", getErrorCodeMsg(sn_error));
			return jResult;

		}

		JSONObject sn_body = sn_responseContent.optJSONObject("sn_body");
		if (sn_body == null) {
			jResult.put("code", "error");
			jResult.put("msg", responseBody.toString());
			return jResult;
		}

		JSONObject orderDelivery = sn_body.optJSONObject("orderDelivery");
		
		if (orderDelivery == null) {
			jResult.put("code", "error");
			jResult.put("msg", responseBody.toString());
			return jResult;
		}
		
		JSONArray sendDetail = orderDelivery.optJSONArray("sendDetail"); 
		

		// An empty array also counts as failure; a reply with sendDetail [] returns "error".
		if (sendDetail == null || sendDetail.length() == 0) {
			jResult.put("code", "error");
			jResult.put("msg", responseBody.toString());
			return jResult;
		}
		
		jResult.put("code", "0");
		jResult.put("sendDetail",sendDetail);
		return jResult;

	}

	/**
	 * Compares error_code with five known values; any other code, including "" when error_code is
	 * absent, is returned unchanged as the message.
	 */
	public static String getErrorCodeMsg(JSONObject jError) throws Exception {
		String code = jError.optString("error_code");
		if (code
				.equals("biz.orderDelivery.order-status:error")) {
			return "当前订单为非待发货状态";
		} else if (code.equals("biz.shutdown.order.cannot.delivery")) {
			return "当前订单交易已关闭，不能发货";
		} else if (code.equals("biz.orderDelivery.missing-parameter:orderCode")) {
			return "订单号输入为空";
		} else if (code.equals("biz.orderDelivery.ordercode-value:inexistence")) {
			return "订单发货订单号不存在";
		} else if (code.equals("biz.orderDelivery.expressno-value:existence")) {
			return "订单发货运单号存在";
		} else {
			return code;
		}

	}

	/**
	 * 
	 * @param client
	 * @param fromOrderId
	 *            苏宁的订单id
	 * @return
	 * @throws Exception
	 *             {code : "0", order = {}} <br>
	 *             或者 {code : "error", msg : 苏宁返回的原始信息} <br>
	 */
	public static JSONObject getSuningOrder(DefaultSuningClient client,
			String fromOrderId) throws Exception {
		// Unwraps sn_responseContent, sn_body, then orderGet; there is no separate sn_error check,
		// so Suning error replies surface as code "error" with the raw JSON.
		JSONObject jResult = new JSONObject();

		OrderGetRequest suNingorder = new OrderGetRequest();
		suNingorder.setOrderCode(fromOrderId);
		OrderGetResponse res = client.excute(suNingorder);
		JSONObject json = new JSONObject(res.getBody());
		JSONObject sn_responseContent = json.optJSONObject("sn_responseContent");

		if (sn_responseContent == null) {
			jResult.put("code", "error");
			jResult.put("msg", json.toString());
			return jResult;
		}
		JSONObject sn_body = sn_responseContent.optJSONObject("sn_body");
		if (sn_body == null) {
			jResult.put("code", "error");
			jResult.put("msg", json.toString());
			return jResult;
		}
		JSONObject orderGet = sn_body.optJSONObject("orderGet");
		if (orderGet == null) {
			jResult.put("code", "error");
			jResult.put("msg", json.toString());
			return jResult;
		}
		jResult.put("code", "0");
		jResult.put("order", orderGet);
		return jResult;
	}

	/**
	 * 获取一个正确的包裹信息
	 * 
	 * @param orderAliasCode
	 * @return { 
	 *             delMerchantName=配送商名称，
	 *             delMerchantCode=配送商编码,
	 *             waybillId=运单号 
	 *         } 
	 *          或 null
	 */
	public static JSONObject getPackLogisticsInfo(String orderAliasCode)
			throws Exception {
		// The order is reloaded by alias, so callers need pass only the alias; an unknown alias
		// returns null.
		JSONObject jOrder = IsoneOrderEngine.orderService
				.getOrderByAliasCode(orderAliasCode);
		if (jOrder == null)
			return null;

		// Only pack-type references are read; entries that are not objects or have a blank id are
		// skipped, so ids may be empty.
		JSONArray jOrderRefArrays = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(
				jOrder,	RefOrderType.pack);
		int orderRefArrayLength = jOrderRefArrays.length();
		List<String> ids = new Vector<String>(orderRefArrayLength);
		for (int i = 0; i < orderRefArrayLength; i++) {
			JSONObject jId2aliasCode = jOrderRefArrays.optJSONObject(i);
			if (jId2aliasCode != null) {
				String orderId = jId2aliasCode.optString("id");

				if (!StringUtils.isBlank(orderId))
					ids.add(orderId);
			}
		}
		
		// Loads the pack records for the collected ids; an empty result returns null before any
		// state is inspected.
		List<JSONObject> listData = IsoneOrderEngine.orderService
				.getListDataByIds(ids, false);
		if (listData.size() == 0)
			return null;
		JSONObject jPack = getFirstPack(listData);
		if (jPack == null)
			return null;
	
		// The logistics fields are renamed to the keys doUploadOrderShipped reads: distributor to
		// delMerchantName, logisticsAliascode to delMerchantCode, waybillID to waybillId; missing
		// values become "".
		JSONObject logisticsInfo = OrderUtil.getLogisticsInfo(jPack);
		if(logisticsInfo == null)
			return null;
		
		JSONObject jSmallInfo = new JSONObject();
		jSmallInfo.put("delMerchantName", logisticsInfo.optString("distributor"));
		jSmallInfo.put("delMerchantCode", logisticsInfo.optString("logisticsAliascode"));
		jSmallInfo.put("waybillId", logisticsInfo.optString("waybillID"));

		return jSmallInfo;
		
	}

	/**
	 * Scans records in list order and returns the first whose pack ship state equals pks103;
	 * returns null for an empty list or when none match.
	 */
	public static JSONObject getFirstPack(List<JSONObject> recordList)
			throws Exception {

		for (int i = 0; i < recordList.size(); i++) {
			JSONObject jPack = recordList.get(i);
			JSONObject jOrderStates = OrderUtil.getStates(jPack);

			OrderState pkShipState = OrderUtil.getPKShipStateValue(jOrderStates);
			if (pkShipState.equals(OrderState.pks103)) {

				return jPack;
			}
		}
		return null;

	}

}
