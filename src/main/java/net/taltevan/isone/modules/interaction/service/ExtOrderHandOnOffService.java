/*
 * Sends order hand-on, hand-off and merge ledger-transfer requests for a merchant to an ERP system
 * by HTTP POST, and reports the outcome as a JSON object with a boolean success. All three methods
 * take the same path. Each checks the merchant's ERP switch, reads the endpoint URL under its own
 * system-argument key and reads the acId. It then posts the request, parses the reply as JSON and
 * compares its success string with "true". Any other reply is written to the interactionLog list
 * with the matching log action, and exceptions are caught, so the caller gets the result object
 * with success still false.
 */
package net.taltevan.isone.modules.interaction.service;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExtOrderHandOnOffService {

	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public JSONObject handOnOrder(JSONArray orderList, String merchantId)
			throws Exception {
		JSONObject jResult = new JSONObject();
		// Success starts false, so every early return and every caught exception reports failure;
		// only a reply whose success string equals "true" flips it.
		jResult.put("success", Boolean.FALSE);
		// A null or empty array returns before any argument lookup or network call.
		if (orderList == null || orderList.length() <= 0)
			return jResult;
		// Declared outside the try so the finally block can reach the post created further down.
		UTF8PostMethod post = null;
		try {
			// A merchant not flagged to work with ERP gets the false result without any URL being
			// contacted.
			boolean isErp = InteractionSysArgumentUtils
					.getWorkWithERP(merchantId);
			if (!isErp) {
				System.out.print("系统参数isErp的值为false");
				return jResult;
			}
			String sysArgumentKey = "erpUrlOrderHandOn";
			String url = InteractionSysArgumentUtils.getERPUrl(merchantId,
					sysArgumentKey);
			if (StringUtils.isBlank(url)) {
				System.out.print("系统参数erpUrlOrderHandOn的值没有设置。");
				return jResult;
			}
			String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
			if (StringUtils.isBlank(acId)) {
				String error = "商家 " + merchantId + " 的系统参数acId未设置....";
				System.out.print(error);
				return jResult;
			}
			post = new UTF8PostMethod(url);
			// sendURL sends orderList and acId labelled jHandOnOrders through this post, and the
			// response body is read only after it returns.
			InteractionUtils.sendURL(orderList, acId, "jHandOnOrders", post);
			String strResponse = post.getResponseBodyAsString();
			JSONObject jResponse = new JSONObject(strResponse);
			// A non-JSON body makes the JSONObject constructor throw, and a reply without a
			// success key makes getString throw; both land in the catch below with success left
			// false.
			if (jResponse.getString("success").equals("true")) {
				jResult.put("success", Boolean.TRUE);
			} else {
				System.out.println(jResponse.toString());
				// Copies the ERP's error text, or an empty string when it has none, so callers can
				// show why the hand-on failed.
				jResult.put("error", jResponse.optString("error"));
				// The log entry keeps the raw reply and the submitted orders so the failed request
				// can be inspected later. It goes to the sub-list that getSubListName derives from
				// interactionLog and the yyyyMMdd pattern.
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent("0",
								InteractionObjectType.saleOrderType.name(),
								InteractionLogType.order.name(),
								InteractionLogAction.o_handle_on.name(),
								DateUtil.getNowTime(), jResponse.toString(),
								orderList.toString(), "0", "系统", "");
				IsoneInteractionEngine.interactionService.addInteractionLog(
						"interactionLog",
						IsoneInteractionEngine.interactionService
								.getSubListName("interactionLog",
										"yyyyMMdd"), content.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs on every exit path, including the early returns, and the inner catch stops
				// any exception from releaseConnection from escaping the method.
				post.releaseConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jResult;
	}

	/**
	 * Mirrors handOnOrder with the erpUrlOrderHandOff URL key, the jHandOffOrders label and the
	 * o_handle_off log action. Unlike handOnOrder, it does not copy the ERP's error text into the
	 * returned object, so callers see only success.
	 */
	public JSONObject handOffOrder(JSONArray orderList, String merchantId)
			throws Exception {
		JSONObject jResult = new JSONObject();
		jResult.put("success", Boolean.FALSE);
		if (orderList == null || orderList.length() <= 0)
			return jResult;
		UTF8PostMethod post = null;
		try {
			boolean isErp = InteractionSysArgumentUtils
					.getWorkWithERP(merchantId);
			if (!isErp) {
				System.out.print("系统参数isErp的值为false");
				return jResult;
			}
			String sysArgumentKey = "erpUrlOrderHandOff";
			String url = InteractionSysArgumentUtils.getERPUrl(merchantId,
					sysArgumentKey);
			if (StringUtils.isBlank(url)) {
				System.out.print("系统参数erpUrlOrderHandOff的值没有设置。");
				return jResult;
			}
			String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
			if (StringUtils.isBlank(acId)) {
				String error = "商家 " + merchantId + " 的系统参数acId未设置....";
				System.out.print(error);
				return jResult;
			}
			post = new UTF8PostMethod(url);
			InteractionUtils.sendURL(orderList, acId, "jHandOffOrders", post);
			String strResponse = post.getResponseBodyAsString();
			JSONObject jResponse = new JSONObject(strResponse);
			if (jResponse.getString("success").equals("true")) {
				jResult.put("success", Boolean.TRUE);
			} else {
				System.out.println(jResponse.toString());
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.saleOrderType.name(),
								InteractionLogType.order.name(),
								InteractionLogAction.o_handle_off.name(),
								DateUtil.getNowTime(),
								jResponse.toString(),
								orderList.toString(),
								"0",
								"系统",
								"");

				IsoneInteractionEngine.interactionService.addInteractionLog(
					"interactionLog",
					IsoneInteractionEngine.interactionService
							.getSubListName("interactionLog",
									"yyyyMMdd"), content.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				post.releaseConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jResult;
	}

	/**
	 * 订单合并流账调整
	 */
	public JSONObject orderTransferLedger(String targetAliasCode, JSONArray sourceAliasCodeArray, String merchantId)
			throws Exception {

		JSONObject jResult = new JSONObject();
		jResult.put("success", Boolean.FALSE);
		// The preset text (the orders to merge are empty) is what a blank merchantId gets back.
		// Later branches overwrite it, but success never removes it, so callers must test success
		// before reading error.
		jResult.put("error", "要合并的订单信息为空。");
		if (merchantId == null || merchantId.length() == 0)
			return jResult;
		UTF8PostMethod post = null;
		try {
			boolean isErp = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
			if (!isErp) {
				jResult.put("error", "商家没有与ERP系统交互。");
				System.out.print("mergeOrderLedger时，系统参数isErp的值为false.");
				return jResult;
			}
			String sysArgumentKey = "erpUrlOrderTransferLedger";
			String url = InteractionSysArgumentUtils.getERPUrl(merchantId, sysArgumentKey);
			if (StringUtils.isBlank(url)) {
				jResult.put("error", "商家未配置 "+"erpUrl_mergeTransferLedger"+" 的对接系统参数。");
				System.out.print("系统参数erpUrl_mergeTransferLedger的值没有设置。");
				return jResult;
			}
			String acId = InteractionSysArgumentUtils.getERPAcId(merchantId);
			if (StringUtils.isBlank(acId)) {
				jResult.put("error", "商家未配置与ERP系统对应的账套。");
				String error = "商家 " + merchantId + " 的系统参数acId未设置....";
				System.out.print(error);
				return jResult;
			}
			post = new UTF8PostMethod(url);

			// Unlike the hand-on and hand-off calls, this request is sent as two form pairs. For
			// target A1 with sources A2 and A3, they are targetOrder=A1 and
			// sourceOrder=["A2","A3"], the JSON text of the array.
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			NameValuePair targetOrder = new NameValuePair("targetOrder", targetAliasCode);
			NameValuePair sourceOrder = new NameValuePair("sourceOrder", sourceAliasCodeArray.toString());

			params.add(targetOrder);
			params.add(sourceOrder);
			post.setNameValuePairList(params);

			// This sendURL overload takes the already-filled post together with the acId.
			InteractionUtils.sendURL(post, acId);
			String strResponse = post.getResponseBodyAsString();
			JSONObject jResponse = new JSONObject(strResponse);
			if (jResponse.getString("success").equals("true")) {
				jResult.put("success", Boolean.TRUE);
			} else {
				System.out.println(jResponse.toString());
				jResult.put("error", jResponse.optString("error"));
				// For the log, both codes are joined into one text, e.g.
				// targetOrder:A1<BR/>sourceOrder:["A2","A3"], which takes the place the other
				// methods give to orderList.
				StringBuilder sb = new StringBuilder(512);
				sb.append("targetOrder:").append(targetAliasCode).append("<BR/>");
				sb.append("sourceOrder:").append(sourceAliasCodeArray);
				JSONObject content = IsoneInteractionEngine.interactionService
						.getInteractionLogContent(
								"0",
								InteractionObjectType.saleOrderType.name(),
								InteractionLogType.order.name(),
								InteractionLogAction.o_transferLedger.name(),
								DateUtil.getNowTime(),
								jResponse.toString(),
								sb.toString(),
								"0",
								"系统",
								"");
				IsoneInteractionEngine.interactionService.addInteractionLog(
						"interactionLog",
						IsoneInteractionEngine.interactionService
								.getSubListName("interactionLog",
										"yyyyMMdd"), content.toString());
			}
		} catch (Exception e) {
			// Every exception, including a reply that is not JSON or lacks success, is reported
			// with the text saying the ERP system cannot be reached.
			jResult.put("error", "无法与ERP系统连接。");
			e.printStackTrace();
		} finally {
			try {
				post.releaseConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jResult;
	}

}
