/*
 * Receives return documents from the ERP and adds a return order in the order module for each one.
 * handleRequestInternal maps acId to a merchant and parses jReturnDocs. For each object it runs
 * checkValue and then addReturnOrder, and addDocResult labels the answer with the document's
 * aliasCode and returnId. The package-visible static helpers are shared with the change document
 * controller: they look up the merchant's order and its item by SKU, convert fen to yuan, build
 * the duty and record a document's result. The answer is a JSON string under jsonstring for
 * successView, and its success is true only when no document failed.
 */
package net.taltevan.isone.modules.interaction.server.controller;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.IAfterService;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderAddUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Title: AddReturnDocController<br>
 * Description: 接口：ERP <--- ISONE 添加退货订单<br>
 */
public class AddReturnDocController extends AbstractController {
	private String successView;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		StringBuffer message = new StringBuffer(); // 提示信息
		JSONObject jResult = new JSONObject(); // 返回结果
		String jsonstring = "";
		try {
			// 传入参数 退货单数组
			// jReturnDocs 退货单数组
			// acId 帐套ID
			String jReturnDocs = request.getParameter("jReturnDocs");
			String acId = request.getParameter("acId");

			// Early answers are built as text with returncode, not with the success and results of
			// a normal answer.
			if (StringUtils.isBlank(jReturnDocs) || StringUtils.isBlank(acId)) {
				message.append("必填参数不能为空!");
				jsonstring = "{returncode:" + false + ",error:'" + message.toString() + "'}";
				return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
			}

			// 根据账套号，获取商家id
			String merchantId = "";
			try {
				// A failing lookup is answered with its exception log; JSONObject builds this
				// answer, so the log text is escaped.
				merchantId = IsoneModulesEngine.sysArgumentService.getMerchantId(acId);
			} catch (Exception e) {
				e.printStackTrace();
				message.append("通过账套号获取商家Id异常，acId：" + acId);
				message.append("Exception：" + InteractionUtils.getExceptionLog(e));
				jsonstring = new JSONObject().put("returncode", false).put("error", message.toString()).toString();
				return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
			}

			if (StringUtils.isBlank(merchantId)) {
				message.append("商家信息不存在!acId：" + acId);
				jsonstring = "{returncode:" + false + ",error:'" + message.toString() + "'}";
				return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
			}

			JSONArray jReturnDocArray;
			// A jReturnDocs that does not parse throws here and is answered by the outer catch
			// with returncode false.
			jReturnDocArray = new JSONArray(jReturnDocs);

			JSONArray jDocResults = new JSONArray();
			if (null != jReturnDocArray && jReturnDocArray.length() > 0) {
				for (int i = 0; i < jReturnDocArray.length(); i++) {
					JSONObject jReturnDoc = jReturnDocArray.optJSONObject(i);
					// Entries that are not objects are skipped and get no result.
					if (jReturnDoc != null) {
						StringBuffer docMessage = new StringBuffer();
						checkValue(jReturnDoc, docMessage);
						JSONObject jDocResult;
						// Code 1 when a section is missing; the order module is not called for
						// this document.
						if (docMessage.length() > 0) {
							jDocResult = MessageHelper.getMessage("1", docMessage.toString());
						} else {
							jDocResult = addReturnOrder(merchantId, jReturnDoc);
						}
						// 反馈
						addDocResult(jReturnDoc, jDocResult, jDocResults, message);
					}
				}
			}
			jResult.put("results", jDocResults);

		} catch (Exception e1) {
			// Any exception that escapes the loop ends the request with returncode false and drops
			// the results gathered so far.
			e1.printStackTrace();
			message.append("Exception：" + InteractionUtils.getExceptionLog(e1));
			jsonstring = new JSONObject().put("returncode", false).put("error", message.toString()).toString();
			return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
		}

		// success is true only if no document added failure text to message.
		jResult.put("success", StringUtils.isBlank(message.toString()));
		if (StringUtils.isNotBlank(message.toString())) {
			jResult.put("error", message.toString());
		}
		jsonstring = jResult.toString();

		return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
	}

	/**
	 * One document's answer: its aliasCode and returnId, success, and the code and msg of what was
	 * done. A failed document adds its text to message.
	 */
	static void addDocResult(JSONObject jDoc, JSONObject jDocResult, JSONArray jDocResults, StringBuffer message) throws Exception {
		jDocResult.put("aliasCode", jDoc.optString("aliasCode"));
		jDocResult.put("returnId", jDoc.optString("returnId"));
		// Only code 0 counts as success. For example, a document A1 answered with code 3 gets
		// success false and adds "A1：" plus its msg and ";" to message; the texts of several
		// failures follow one another.
		jDocResult.put("success", "0".equals(jDocResult.optString("code")));
		if (!jDocResult.optBoolean("success")) {
			message.append(jDoc.optString("aliasCode") + "：" + jDocResult.optString("msg") + ";");
		}
		// Every document's result is added, whether it failed or not.
		jDocResults.put(jDocResult);
	}

	/**
	 * The order of the document's aliasCode, when it is the merchant's; null otherwise.
	 */
	static JSONObject getMerchantOrder(String merchantId, JSONObject jDoc) throws Exception {
		// A missing aliasCode is looked up as the empty string.
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(jDoc.optString("aliasCode"));
		// An order whose seller is not merchantId is treated as not found, so a merchant's
		// documents reach only that merchant's orders.
		if (jOrder == null || !merchantId.equals(OrderUtil.getSellerId(jOrder))) {
			return null;
		}
		return jOrder;
	}

	/**
	 * The id of the order's item whose real SKU id or SKU id is skuId, or "" when there is none.
	 */
	static String getItemId(JSONObject jOrder, String skuId) throws Exception {
		JSONObject jItems = OrderUtil.getOrderItems(jOrder);
		// Walks the order's items, keyed by item id, and returns the first one the iterator yields
		// whose real SKU id or SKU id equals skuId.
		Iterator it = jItems.keys();
		while (it.hasNext()) {
			String itemId = (String) it.next();
			JSONObject jItem = jItems.optJSONObject(itemId);
			if (skuId.equals(OrderItemUtil.getRealSkuId(jItem)) || skuId.equals(OrderItemUtil.getSkuId(jItem))) {
				return itemId;
			}
		}
		// Callers test for this empty string with isBlank.
		return "";
	}

	/**
	 * The document's amounts are in fen, as the interaction module sends them; the order services
	 * take yuan.
	 */
	static String yuan(JSONObject jValue, String key) throws Exception {
		// optLong gives 0 when the key is missing, so a missing amount becomes zero yuan; e.g.
		// 1999 fen gives 19.99.
		return PriceUtil.divide100(jValue.optLong(key));
	}

	/**
	 * 商家责任 (0) or 客户责任 (1), from the document's responsible.
	 */
	static JSONObject getDuty(JSONObject jDoc) throws Exception {
		String duty = jDoc.optString("responsible");
		// Only "1" is named 客户责任; any other value, the empty string included, is named 商家责任 and
		// passed on as it is.
		return new JSONObject().put("value", duty).put("name", "1".equals(duty) ? "客户责任" : "商家责任");
	}

	/**
	 * Adds the return order of one document through the order module, created by u_sys as the open
	 * API does. Items are found in the order by their skuId; amount is the returned quantity.
	 */
	JSONObject addReturnOrder(String merchantId, JSONObject jReturnDoc) throws Exception {
		try {
			JSONObject jOrder = getMerchantOrder(merchantId, jReturnDoc);
			if (jOrder == null) {
				return MessageHelper.getMessage("2", "商家的订单不存在：" + jReturnDoc.optString("aliasCode"));
			}
			JSONObject jReturnProducts = new JSONObject();
			JSONArray jItems = jReturnDoc.optJSONArray("items");
			for (int i = 0; i < jItems.length(); i++) {
				JSONObject jItem = jItems.optJSONObject(i);
				// Return documents name the SKU under skuId, while change documents use sku.
				String itemId = getItemId(jOrder, jItem.optString("skuId"));
				if (StringUtils.isBlank(itemId)) {
					return MessageHelper.getMessage("3", "订单中没有商品：" + jItem.optString("skuId"));
				}
				// As for change documents, the first unknown SKU returns code 3 before anything is
				// added, and lines for the same item overwrite one another.
				jReturnProducts.put(itemId, new JSONObject().put("exchangedAmount", jItem.optString("amount"))
						.put("refundPrice", yuan(jItem, "refundPrice")).put("refundTotalPrice", yuan(jItem, "totalSalePayPrice")));
			}

			// pickInfo describes how the goods come back, and its freight is converted to yuan.
			JSONObject jPickInfo = jReturnDoc.optJSONObject("pickInfo");
			JSONObject jDeliveryInfo = new JSONObject();
			jDeliveryInfo.put("deliveryPayer", new JSONObject().put("value", jPickInfo.optString("pickFreightBear")));
			jDeliveryInfo.put("deliveryType", new JSONObject().put("value", jPickInfo.optString("warehousingLogistics")));
			jDeliveryInfo.put("deliveryName", jPickInfo.optString("pickExpressName"));
			jDeliveryInfo.put("deliveryNo", jPickInfo.optString("pickExpressNo"));
			jDeliveryInfo.put("deliveryPrice", yuan(jPickInfo, "pickFreight"));
			jDeliveryInfo.put("userName", jPickInfo.optString("pickUserName"));
			jDeliveryInfo.put("mobile", jPickInfo.optString("pickMobile"));

			JSONArray jRefundInfo = jReturnDoc.optJSONArray("refundInfo");
			// refundInfo is optional; each entry's money is converted in place from fen to yuan.
			for (int i = 0; jRefundInfo != null && i < jRefundInfo.length(); i++) {
				jRefundInfo.getJSONObject(i).put("money", yuan(jRefundInfo.getJSONObject(i), "money"));
			}

			JSONObject jReturnOrderInfo = new JSONObject();
			jReturnOrderInfo.put("afterSource", IAfterService.REFUND_ORDER);
			jReturnOrderInfo.put("orderId", OrderUtil.getOrderId(jOrder));
			// The ERP's returnId becomes the return order's alias code.
			jReturnOrderInfo.put("returnOrderAliasCode", jReturnDoc.optString("returnId"));
			jReturnOrderInfo.put("returnProducts", jReturnProducts);
			jReturnOrderInfo.put("deliveryInfo", jDeliveryInfo);
			jReturnOrderInfo.put("duty", getDuty(jReturnDoc));
			jReturnOrderInfo.put("reason", jReturnDoc.optJSONObject("reason"));
			// When refundInfo is absent, putting null leaves the key out.
			jReturnOrderInfo.put("refundInfo", jRefundInfo);
			jReturnOrderInfo.put("remark", jReturnDoc.optString("description"));
			jReturnOrderInfo.put("cusRemark", jReturnDoc.optString("cusDescription"));
			// The order-level totals are also sent in fen and are converted like the item prices.
			jReturnOrderInfo.put("dDeliveryPrice", yuan(jReturnDoc, "totalMovePrice"));
			jReturnOrderInfo.put("totalRefundPrice", yuan(jReturnDoc, "totalRefundPrice"));
			jReturnOrderInfo.put("totalExpensePrice", yuan(jReturnDoc, "totalExpensePrice"));
			// Created as u_sys with the refund info check turned off; its result becomes the
			// document's answer.
			return ReturnOrderAddUtil.addReturnOrder("u_sys", jReturnOrderInfo, new JSONObject().put("isNeedCheckRefundInfo", false));
		} catch (Exception e) {
			// Any exception gives code 4 with its log, so the other documents are still processed.
			e.printStackTrace();
			return MessageHelper.getMessage("4", "Exception：" + InteractionUtils.getExceptionLog(e));
		}
	}

	/**
	 * Same presence checks as for change documents, but without logisticDeliveryInfo; each section
	 * that is missing or of the wrong type appends its own message.
	 */
	public JSONObject checkValue(JSONObject returnDoc, StringBuffer message) {
		try {
			if (null != returnDoc) {
				if (null == returnDoc.optJSONArray("items")) {
					message.append("items信息错误!");
				}
				// 买家信息
				if (null == returnDoc.optJSONObject("buyerInfo")) {
					message.append("buyerInfo信息错误!");
				}
				// 原订单收货信息
				if (null == returnDoc.optJSONObject("deliveryInfo")) {
					message.append("deliveryInfo信息错误!");
				}

				// 订单基本信息
				if (null == returnDoc.optJSONObject("orderBaseInfo")) {
					message.append("orderBaseInfo信息错误!");
				}

				// 订单自提信息
				if (null == returnDoc.optJSONObject("pickInfo")) {
					message.append("pickInfo信息错误!");
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return returnDoc;
	}

	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
}
