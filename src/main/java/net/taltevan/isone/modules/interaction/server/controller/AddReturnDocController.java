package net.taltevan.isone.modules.interaction.server.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;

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

	/**
	 * Accepts return orders from the ERP. Both parameters must be present and acId must map to a
	 * merchant before any document is read.
	 */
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

			// Early failures answer with the key returncode, while the final reply uses the key
			// success, so callers have to recognise both.
			if (StringUtils.isBlank(jReturnDocs) || StringUtils.isBlank(acId)) {
				message.append("必填参数不能为空!");
				jsonstring = "{returncode:" + false + ",error:'" + message.toString() + "'}";
				return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
			}

			// 根据账套号，获取商家id
			String merchantId = "";
			// A lookup exception is answered at once with its log text instead of being rethrown.
			try {
				merchantId = IsoneModulesEngine.sysArgumentService.getMerchantId(acId);
			} catch (Exception e) {
				e.printStackTrace();
				message.append("通过账套号获取商家Id异常，acId：" + acId);
				message.append("Exception：" + InteractionUtils.getExceptionLog(e));
				jsonstring = "{returncode:" + false + ",error:'" + message.toString() + "'}";
				return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
			}

			if (StringUtils.isBlank(merchantId)) {
				message.append("商家信息不存在!acId：" + acId);
				jsonstring = "{returncode:" + false + ",error:'" + message.toString() + "'}";
				return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
			}

			JSONArray jReturnDocArray;
			// Malformed jReturnDocs throws here, and the outer catch answers with returncode
			// false.
			jReturnDocArray = new JSONArray(jReturnDocs);

			if (null != jReturnDocArray && jReturnDocArray.length() > 0) {
				for (int i = 0; i < jReturnDocArray.length(); i++) {
					JSONObject jReturnDoc = jReturnDocArray.optJSONObject(i);
					// Array elements that are not JSON objects are skipped.
					if (jReturnDoc != null) {
						System.out.println(jReturnDoc.toString());
						// 反馈
						jResult.put("success", Boolean.TRUE);
					}
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			message.append("Exception：" + InteractionUtils.getExceptionLog(e1));
			jsonstring = "{returncode:" + false + ",error:'" + message.toString() + "'}";
			return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
		}

		if (StringUtils.isNotBlank(message.toString())) {
			jsonstring = "{success:" + false + ",error:'" + message.toString() + "'}";
		} else {
			jsonstring = "{success:" + true + "}";
		}

		return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
	}

	/**
	 * Same check as for change documents but without logisticDeliveryInfo. Each absent or wrongly
	 * typed section adds a message, a null returnDoc adds none, and the same object is returned.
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
