/*
 * Receives change documents (exchanges and resends) from the ERP and turns each one into a barter
 * order in the order module. The request carries jChangeDocs, a JSON array, and acId, which is
 * mapped to the merchant whose orders the documents must name. checkValue first checks each
 * document for its required sections. addBarterOrder then finds the order and its items, converts
 * fen amounts to yuan and builds the barter order info. The per-document results, the order and
 * item lookups, the price conversion and the duty all come from the static helpers of
 * AddReturnDocController. The answer is a JSON string under jsonstring for successView, with
 * success, error and results.
 */
package net.taltevan.isone.modules.interaction.server.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.tools.BarterOrderAddUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * Title: AddChangeDocController<br>
 * Description: 接口：ERP <--- ISONE 添加变更单（换货单，补发商品单）<br>
 */
public class AddChangeDocController extends AbstractController {
	private String successView;

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// 传入参数 变更单数组
		// jChangeDocs 变更单数组
		// acId 帐套ID
		String jChangeDocs = request.getParameter("jChangeDocs");
		String acId = request.getParameter("acId");

		StringBuffer message = new StringBuffer();
		JSONObject jResult = new JSONObject();
		JSONArray jDocResults = new JSONArray();

		String jsonstring = "";
		// The same early answers as for return documents.
		if (StringUtils.isBlank(jChangeDocs) || StringUtils.isBlank(acId)) {
			jsonstring = "{returncode:" + false + ",error:'必填参数不能为空!'}";
			return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
		}
		// Maps the account set id to its merchant; every order touched below must belong to that
		// seller.
		String merchantId = IsoneModulesEngine.sysArgumentService.getMerchantId(acId);
		if (StringUtils.isBlank(merchantId)) {
			jsonstring = "{returncode:" + false + ",error:'商家信息不存在!acId：" + acId + "'}";
			return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
		}
		JSONArray jChangeDocArray;
		try {
			jChangeDocArray = new JSONArray(jChangeDocs);
		} catch (Exception e) {
			// A jChangeDocs that is not a JSON array gets one format error, and no document is
			// processed.
			jsonstring = "{returncode:" + false + ",error:'jChangeDocs格式错误!'}";
			return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
		}

		for (int i = 0; i < jChangeDocArray.length(); i++) {
			// Entries that are not JSON objects are skipped and get no entry in results.
			JSONObject jChangeDoc = jChangeDocArray.optJSONObject(i);
			if (jChangeDoc != null) {
				StringBuffer docMessage = new StringBuffer();
				checkValue(jChangeDoc, docMessage);
				JSONObject jDocResult;
				// Any missing section gives the document code 1, and no barter order is attempted
				// for it.
				if (docMessage.length() > 0) {
					jDocResult = MessageHelper.getMessage("1", docMessage.toString());
				} else {
					jDocResult = addBarterOrder(merchantId, jChangeDoc);
				}
				// Marks success by code 0 and adds the failure text to message. One bad document
				// therefore makes the whole answer fail, while the other documents are still
				// added.
				AddReturnDocController.addDocResult(jChangeDoc, jDocResult, jDocResults, message);
			}
		}

		// success is true only when no document failed; an empty array answers success true with
		// empty results.
		jResult.put("success", StringUtils.isBlank(message.toString()));
		if (StringUtils.isNotBlank(message.toString())) {
			jResult.put("error", message.toString());
		}
		jResult.put("results", jDocResults);
		jsonstring = jResult.toString();

		return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
	}

	/**
	 * Adds the exchange order of one document through the order module, created by u_sys. Items
	 * are found in the order by their sku, amount is the exchanged quantity, and newItems are the
	 * goods sent out in their place (amounts in fen, as the interaction module sends them).
	 */
	JSONObject addBarterOrder(String merchantId, JSONObject jChangeDoc) throws Exception {
		try {
			JSONObject jOrder = AddReturnDocController.getMerchantOrder(merchantId, jChangeDoc);
			// Both an unknown aliasCode and an order of another seller give code 2.
			if (jOrder == null) {
				return MessageHelper.getMessage("2", "商家的订单不存在：" + jChangeDoc.optString("aliasCode"));
			}
			JSONObject jProducts = new JSONObject();
			JSONArray jItems = jChangeDoc.optJSONArray("items");
			// checkValue has made sure items is an array. The first sku not found in the order
			// returns code 3 before the barter order is added, so a document is either taken whole
			// or not added at all.
			for (int i = 0; i < jItems.length(); i++) {
				JSONObject jItem = jItems.optJSONObject(i);
				String itemId = AddReturnDocController.getItemId(jOrder, jItem.optString("sku"));
				if (StringUtils.isBlank(itemId)) {
					return MessageHelper.getMessage("3", "订单中没有商品：" + jItem.optString("sku"));
				}
				// Keyed by the order's item id, so two lines with the same sku leave only the
				// later one. A refundPrice of 1250 fen goes in as 12.5 yuan, and a missing price
				// goes in as 0.
				jProducts.put(itemId, new JSONObject().put("exchangedAmount", jItem.optString("amount"))
						.put("refundPrice", AddReturnDocController.yuan(jItem, "refundPrice"))
						.put("refundTotalPrice", AddReturnDocController.yuan(jItem, "totalSalePayPrice"))
						.put("totalPrice", AddReturnDocController.yuan(jItem, "totalPayPrice")));
			}
			JSONObject jNewProduct = new JSONObject();
			JSONArray jNewItems = jChangeDoc.optJSONArray("newItems");
			// newItems may be absent. Each new item is changed in place, its six price fields
			// replaced by yuan, and stored under its index "0", "1" and so on.
			for (int i = 0; jNewItems != null && i < jNewItems.length(); i++) {
				JSONObject jNewItem = jNewItems.getJSONObject(i);
				for (String key : new String[] { "supplyPrice", "marketPrice", "unitPrice", "totalPrice", "barterPrice", "barterTotalPrice" }) {
					jNewItem.put(key, AddReturnDocController.yuan(jNewItem, key));
				}
				jNewProduct.put(String.valueOf(i), jNewItem);
			}

			// pickInfo and logisticDeliveryInfo were checked to be present, so their fields are
			// read without null checks; pickInfo fills the inStore side and logisticDeliveryInfo
			// the outStore side.
			JSONObject jPickInfo = jChangeDoc.optJSONObject("pickInfo");
			JSONObject jInStore = new JSONObject();
			jInStore.put("inStorePrice", AddReturnDocController.yuan(jPickInfo, "pickFreight"));
			jInStore.put("deliveryPayer", new JSONObject().put("value", jPickInfo.optString("pickFreightBear")));
			jInStore.put("deliveryType", new JSONObject().put("value", jPickInfo.optString("warehousingLogistics")));
			jInStore.put("phone", jPickInfo.optString("pickTelephone"));
			jInStore.put("postalCode", jPickInfo.optString("pickPostalCode"));
			jInStore.put("deliveryRuleName", jPickInfo.optString("pickExpressName"));
			jInStore.put("userName", jPickInfo.optString("pickUserName"));
			jInStore.put("address", jPickInfo.optString("pickAddress"));
			JSONObject jLogistic = jChangeDoc.optJSONObject("logisticDeliveryInfo");
			JSONObject jOutStore = new JSONObject();
			jOutStore.put("outStorePrice", AddReturnDocController.yuan(jLogistic, "deliveryFreight"));
			jOutStore.put("deliveryPayer", new JSONObject().put("value", jLogistic.optString("deliveryFreightBear")));
			jOutStore.put("deliveryType", new JSONObject().put("value", jLogistic.optString("outLogistics")));
			jOutStore.put("phone", jLogistic.optString("deliveryTelephone"));
			jOutStore.put("postalCode", jLogistic.optString("deliveryPostalCode"));
			jOutStore.put("deliveryRuleName", jLogistic.optString("deliveryExpressName"));
			jOutStore.put("userName", jLogistic.optString("deliveryUserName"));
			jOutStore.put("address", jLogistic.optString("deliveryAddress"));
			jOutStore.put("remark", jLogistic.optString("deliveryRequired"));

			JSONObject jBarterOrderInfo = new JSONObject();
			jBarterOrderInfo.put("orderId", OrderUtil.getOrderId(jOrder));
			// products and newProduct go in as JSON text, not as objects.
			jBarterOrderInfo.put("products", jProducts.toString());
			if (jNewProduct.length() > 0) {
				jBarterOrderInfo.put("newProduct", jNewProduct.toString());
			}
			jBarterOrderInfo.put("deliveryInfo", new JSONObject().put("inStore", jInStore).put("outStore", jOutStore));
			jBarterOrderInfo.put("duty", AddReturnDocController.getDuty(jChangeDoc));
			jBarterOrderInfo.put("reason", jChangeDoc.optJSONObject("reason"));
			jBarterOrderInfo.put("remark", jChangeDoc.optString("description"));
			// The result returned here becomes the document's answer, and its code decides success
			// in addDocResult.
			return BarterOrderAddUtil.addBarterOrder("u_sys", jBarterOrderInfo, new JSONObject());
		} catch (Exception e) {
			// Any exception, such as an items entry that is not an object, gives code 4 with its
			// log, so the remaining documents are still processed.
			e.printStackTrace();
			return MessageHelper.getMessage("4", "Exception：" + InteractionUtils.getExceptionLog(e));
		}
	}

	/**
	 * Appends one message for each section that is missing or of the wrong type. Only presence is
	 * checked, not contents, and the returned document is the one passed in.
	 */
	public JSONObject checkValue(JSONObject changeDoc, StringBuffer message) {
		try {
			if (null != changeDoc) {
				if (null == changeDoc.optJSONArray("items")) {
					message.append("items信息错误!");
				}
				// 买家信息
				if (null == changeDoc.optJSONObject("buyerInfo")) {
					message.append("buyerInfo信息错误!");
				}
				// 原订单收货信息
				if (null == changeDoc.optJSONObject("deliveryInfo")) {
					message.append("deliveryInfo信息错误!");
				}

				// 订单基本信息
				if (null == changeDoc.optJSONObject("orderBaseInfo")) {
					message.append("orderBaseInfo信息错误!");
				}

				// 订单自提信息
				if (null == changeDoc.optJSONObject("pickInfo")) {
					message.append("pickInfo信息错误!");
				}

				// 第三方物流信息
				if (null == changeDoc.optJSONObject("logisticDeliveryInfo")) {
					message.append("logisticDeliveryInfo信息错误!");
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return changeDoc;
	}

	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
}
