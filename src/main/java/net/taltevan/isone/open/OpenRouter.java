/*
 * Authenticates open-API calls and sends each one to its handler. The HTTP overload trims the nine
 * request parameters into a JSONObject and passes it to the JSONObject overload. That overload
 * checks the app key, access token, timestamp, app state, method, param_json, signature and call
 * limit in turn, and returns a MessageHelper error at the first failure. It then settles the
 * merchant id according to the app type, writes it into the parsed param_json, and creates the
 * class mapped to the method as an IOpenService to run it.
 */
package net.taltevan.isone.open;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.open.tools.MessageCode;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.open.tools.OpenApiHelper;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.openapi.app.tools.AppAccessStatUtil;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Open访问时的路由分配身份验证及业务调用方法 1、对统一引导接口
 * 进行统一身份验证 - ok 2、获取对应的method定义类 - ok 3、调用定义类及参数并返回业务处理
 * 
 */
public class OpenRouter {

	@SuppressWarnings("unchecked")
	public static JSONObject router(HttpServletRequest request) {
		// Stays null if even building the mc99 error throws, so the caller can get null back.
		JSONObject jResult = null;
		try {
			String appMerchantId = request.getParameter("appMerchantId");
			String app_key = request.getParameter("app_key");
			String access_token = request.getParameter("access_token");
			String timestamp = request.getParameter("timestamp");
			String format = request.getParameter("format");
			String v = request.getParameter("v");
			String method = request.getParameter("method");
			String sign = request.getParameter("sign");
			String param_json = request.getParameter("param_json");

			System.out.println("............................................param_json=" + param_json);

			JSONObject jParamInfo = new JSONObject();

			setParamValue(jParamInfo, "appMerchantId", appMerchantId);
			setParamValue(jParamInfo, "app_key", app_key);
			setParamValue(jParamInfo, "access_token", access_token);
			setParamValue(jParamInfo, "method", method);
			setParamValue(jParamInfo, "timestamp", timestamp);
			setParamValue(jParamInfo, "sign", sign);
			setParamValue(jParamInfo, "param_json", param_json);
			setParamValue(jParamInfo, "format", format);
			setParamValue(jParamInfo, "v", v);

			return router(jParamInfo);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jResult = MessageHelper.getMessage(MessageCode.mc99.getCode(), MessageCode.mc99.getDesc() + "："
						+ e.getMessage());
			} catch (Exception ee) {
			}
			return jResult;
		}
	}

	/**
	 * Missing parameters become "" rather than null, so the StringUtils.isBlank checks downstream
	 * treat absent and whitespace-only values the same way.
	 */
	private static void setParamValue(JSONObject jParamInfo, String key, String value) throws Exception {
		if (value == null)
			value = "";
		jParamInfo.put(key, value.trim());
	}

	@SuppressWarnings("unchecked")
	public static JSONObject router(JSONObject jParamInfo) {

		// Only assigned by the dispatch return or the catch block. Validation failures return
		// directly without setting it, so the finally block logs no statistics for them.
		JSONObject jResult = null;
		JSONObject jApp = null;
		String method = null;

		try {

			String app_key = jParamInfo.optString("app_key");
			String access_token = jParamInfo.optString("access_token");
			String timestamp = jParamInfo.optString("timestamp");
			String format = jParamInfo.optString("format");
			String v = jParamInfo.optString("v");

			if (StringUtils.isBlank(app_key)) {
				return MessageHelper.getMessage(MessageCode.mc11);
			}

			// The app has to be loaded before the signature check, because its secret is one of
			// the inputs to checkSign.
			jApp = IsoneOpenApiEngine.authAppService.getAppByKey(app_key);

			if (jApp == null) {
				return MessageHelper.getMessage(MessageCode.mc20);
			}

			if (StringUtils.isBlank(access_token)) {
				return MessageHelper.getMessage(MessageCode.mc21);
			}

			if (StringUtils.isBlank(timestamp)) {
				return MessageHelper.getMessage(MessageCode.mc22);
			}

			if (!AuthAppPrivilegeHelper.checkTimestamp(timestamp)) {
				return MessageHelper.getMessage(MessageCode.mc23);
			}

			JSONObject jAccessToken = IsoneOpenApiEngine.accessTokenService
					.getAccessTokenByAccessToken(access_token);

			if (jAccessToken == null) {
				return MessageHelper.getMessage(MessageCode.mc25);
			}

			if (!AuthAppPrivilegeHelper.checkAccessToken(jApp, jAccessToken, access_token)) {
				return MessageHelper.getMessage(MessageCode.mc24);
			}

			if (!AuthAppPrivilegeHelper.checkAppState(jApp)) {
				return MessageHelper.getMessage(MessageCode.mc24);
			}

			// app信息
			String appType = AuthAppValueUtil.getAppType(jApp);
			String app_secret = AuthAppValueUtil.getAppSecret(jApp);

			String param_json = jParamInfo.optString("param_json");
			// Defaults to true. The HTTP overload never sets isCheckSign, so only a direct caller
			// of this overload can skip the sign check.
			boolean isCheckSign = jParamInfo.optBoolean("isCheckSign", true);
			String sign = jParamInfo.optString("sign");

			method = jParamInfo.optString("method");

			if (StringUtils.isBlank(method)) {
				return MessageHelper.getMessage(MessageCode.mc13);
			}

			if (StringUtils.isBlank(param_json)) {
				return MessageHelper.getMessage(MessageCode.mc15);
			}

			if (isCheckSign) {
				if (StringUtils.isBlank(sign)) {
					return MessageHelper.getMessage(MessageCode.mc14);
				}

				if (!AuthAppPrivilegeHelper.checkSign(access_token, app_key, app_secret, format, method, param_json,
						timestamp, v, sign)) {
					return MessageHelper.getMessage(MessageCode.mc16);
				}
			}

			JSONObject jParamsInfo = null;

			// A parse failure is swallowed on purpose, so that malformed param_json gives mc17
			// instead of the generic mc99.
			try {
				jParamsInfo = new JSONObject(param_json);
			} catch (Exception e) {
			}

			if (jParamsInfo == null) {
				return MessageHelper.getMessage(MessageCode.mc17);
			}

			if (!AuthAppPrivilegeHelper.checkMaxCall(jApp)) {
				return MessageHelper.getMessage(MessageCode.mc18.getCode(),
						MessageCode.mc18.getDesc() + ":" + AuthAppValueUtil.getMaxCall(jApp));
			}

			// 提供appMerchantId参数接收商户号
			if (appType.equals("isv0")) {
				// For type isv0 the merchant comes from the request's appMerchantId parameter and
				// must pass checkMerchantId against the app.
				String appMerchantId = jParamInfo.optString("appMerchantId");

				if (StringUtils.isBlank(appMerchantId)) {
					return MessageHelper.getMessage(MessageCode.mc27);
				}

				if (!AuthAppPrivilegeHelper.checkMerchantId(jApp, appMerchantId)) {
					return MessageHelper.getMessage(MessageCode.mc26);
				}

				jParamsInfo.put("appMerchantId", appMerchantId);
			} else if (appType.equals("isv2")) {
				String appMerchantId = AuthAppValueUtil.getMerchantId(jApp);

				String targetMerchantId = jParamsInfo.optString("merchantId");
				if (StringUtils.isNotBlank(targetMerchantId)) {
					// The app's organisation must lie on the target merchant's organisation path.
					if (!AuthAppPrivilegeHelper.checkOrganizationPrivilege(appMerchantId, targetMerchantId)) {
						return MessageHelper.getMessage(MessageCode.mc26);
					}
				}

				jParamsInfo.put("appMerchantId", appMerchantId);
			} else {
				// 授权商户或当前通过token获知的授权商户ID
				String accessTokenMid = jAccessToken.optString("merchantId");
				// The merchant is derived from the app and the merchantId stored on the access
				// token.
				String appMerchantId = AuthAppValueUtil.getAuthMerchantId(jApp, accessTokenMid);

				String targetMerchantId = jParamsInfo.optString("merchantId");

				// "head_merchant" skips the target check. Otherwise, with appMerchantId "m1", a
				// target "m2" gives mc26, while a blank or "m1" target passes.
				if (StringUtils.isNotBlank(targetMerchantId) && !appMerchantId.equals("head_merchant")) {
					if (!targetMerchantId.equals(appMerchantId)) {
						return MessageHelper.getMessage(MessageCode.mc26);
					}
				}

				jParamsInfo.put("appMerchantId", appMerchantId);
			}

			// Maps the method name to a class name; an unmapped method gives mc19.
			String f = OpenApiHelper.getMethod(method);
			if (StringUtils.isBlank(f)) {
				return MessageHelper.getMessage(MessageCode.mc19);
			}

			// A new instance is created for every call, so the class needs an accessible no-arg
			// constructor. A missing class, or one that is not an IOpenService, throws here and
			// ends in mc99.
			Class c = Class.forName(f);
			IOpenService openService = (IOpenService) c.newInstance();
			// The result is assigned to jResult so that the finally block can see it.
			return jResult = openService.exec(jParamsInfo);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				jResult = MessageHelper.getMessage(MessageCode.mc99.getCode(), MessageCode.mc99.getDesc()
						+ "：" + e.getMessage());
			} catch (Exception ee) {
			}
			return jResult;
		} finally {

			// A response is logged when jResult is set, the app is loaded and method has been read
			// (from that point optString makes it at least ""). This covers handler results and
			// exceptions thrown at or after the app lookup.
			if (jResult != null && jApp != null && method != null) {
				try {
					boolean isSuccess = false;
					// The code is compared as a string, so a numeric 0 in the result still counts
					// as success; every other code is logged as a failure.
					if (jResult.optString("code").equals("0")) {
						isSuccess = true;
					}
					AppAccessStatUtil.logAccess(jApp, method, isSuccess);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

}
