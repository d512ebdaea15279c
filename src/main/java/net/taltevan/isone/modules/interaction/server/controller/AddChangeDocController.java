package net.taltevan.isone.modules.interaction.server.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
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

		String jsonstring = "";
		// A non-empty message gives success false with the text as error, otherwise success true.
		if (StringUtils.isNotBlank(message.toString())) {
			jsonstring = "{success:" + false + ",error:'" + message.toString() + "'}";
		} else {
			jsonstring = "{success:" + true + "}";
		}

		return new ModelAndView(getSuccessView(), "jsonstring", jsonstring);
	}

	/**
	 * Appends one error text for each required section that is absent or not of the expected JSON
	 * type, including pickInfo and logisticDeliveryInfo. A null changeDoc adds nothing. The same
	 * object is returned, so the caller must read message to know whether it passed.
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
