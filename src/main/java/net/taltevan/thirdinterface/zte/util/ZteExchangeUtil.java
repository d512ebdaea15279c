/*
 * Supports an external order-exchange integration whose settings live in the "head_merchant"
 * system arguments. getSysArgumentValue collects those settings into one JSON object, and
 * getAuthToken uses its appId, authCode and authUrl to request a token over HttpClientUtil.post.
 * shouldExchange decides per order whether it takes part, the two map methods turn configured text
 * rules into code-to-id lookups, and addExchangeLog changes an order's state and records the
 * before and after values in the order log.
 */
package net.taltevan.thirdinterface.zte.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.bean.InteractionLogAction;
import net.taltevan.isone.modules.interaction.bean.InteractionLogType;
import net.taltevan.isone.modules.interaction.bean.InteractionObjectType;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ZteExchangeUtil {

	/**
	 * Returns an empty string when the status is not 200, when the body has no non-empty "data"
	 * object, or when "data" lacks "auth_token"; a 200 response whose body is not JSON throws from
	 * the JSONObject constructor.
	 */
	public static String getAuthToken() throws Exception {
		JSONObject jSysArg = getSysArgumentValue();
		String appId = jSysArg.optString("appId");
		String authCode = jSysArg.optString("authCode");
		String authUrl = jSysArg.optString("authUrl");
		JSONObject jParam = new JSONObject();
		jParam.put("appid", appId);
		jParam.put("auth_code", authCode);

		// Gives the auth server 5000 ms to accept the connection.
		JSONObject jResult = HttpClientUtil.post(authUrl, jParam, 5000);
		int code = jResult.optInt("code");

		String auth_token = "";
		if (code == 200) {
			String msg = jResult.optString("msg");
			JSONObject msgObj = new JSONObject(msg);
			JSONObject data = msgObj.optJSONObject("data");
			if (data != null && data.length() > 0) {
				auth_token = data.optString("auth_token");
			}
		} else {

			// Only failed requests are logged, with the full result and the request parameters,
			// into an interactionLog sublist whose name comes from a "yyyyMMdd" pattern.
			JSONObject content = IsoneInteractionEngine.interactionService.getInteractionLogContent("0",
					InteractionObjectType.saleOrderType.name(), InteractionLogType.zte.name(), InteractionLogAction.auth_token.name(),
					DateUtil.getNowTime(), jResult.toString(), jParam.toString(), "0", "系统", "");
			IsoneInteractionEngine.interactionService.addInteractionLog("interactionLog", IsoneInteractionEngine.interactionService.getSubListName("interactionLog", "yyyyMMdd"), content.toString());
		}

		return auth_token;

	}

	/**
	 * Returns an empty object when the argument group is missing, so callers reading it with
	 * optString get "" for every key.
	 */
	public static JSONObject getSysArgumentValue() throws Exception {
		JSONObject jValue = new JSONObject();
		JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument_interaction");
		if (jArgument != null) {
			JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);

			String appId = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "zteAppId");
			String authCode = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "zteAuthCode");
			String authUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "zteAuthUrl");
			String apiUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "zteApiUrl");
			String zteMerchantId = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "zteMerchantId");
			boolean isZte = SysArgumentUtil.getBoolValue(jArgumentValues, "isZte");
			String platform = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "ztePlatform");
			String zteFeeEquation = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "zteFeeEquation");
			
			// webUrl comes from a different collection, col_sysargument, and is only added when
			// that argument exists.
			JSONObject jWebUrl = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "webUrl");
			if(jWebUrl != null){
				jValue.put("webUrl", jWebUrl.optString("value"));
			}

			jValue.put("appId", appId);
			jValue.put("authCode", authCode);
			jValue.put("authUrl", authUrl);
			jValue.put("apiUrl", apiUrl);
			// Two keys are renamed on output: ztePlatform becomes "platform" and zteFeeEquation
			// becomes "feeEquation".
			jValue.put("isZte", isZte);
			jValue.put("zteMerchantId", zteMerchantId);
			jValue.put("platform", platform);
			jValue.put("feeEquation", zteFeeEquation);
		}

		return jValue;
	}
	
	/**
	 * Reads the same isZte flag directly rather than through getSysArgumentValue.
	 */
	public static boolean isZteExchange() throws Exception {
		return SysArgumentUtil.getSysArgumentBooleanValue("head_merchant", "col_sysargument_interaction", "isZte");
	}


	public static String getExchangeMerchantId() throws Exception {
		return SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction", "zteMerchantId");
	}


	/**
	 * 是否需要对接
	 * 
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static boolean shouldExchange(JSONObject jOrder) throws Exception {
		// An order is excluded when its process state is p111 or when it is already finished.
		JSONObject jStates = OrderUtil.getStates(jOrder);
		OrderState processState = OrderUtil.getProcessStateValue(jStates);
		if (processState == OrderState.p111) {
			return false;
		} else {
			// 是否完成
			if (OrderUtil.checkOrderIsFinish(jOrder))
				return false;
		}

		String merchantId = OrderUtil.getSellerId(jOrder);
		String exchangeMerchantId = getExchangeMerchantId();
		// A blank setting lets every seller through; otherwise the seller id must exactly equal
		// one comma-separated entry, with no trimming, so "a, b" does not match seller "b".
		if (StringUtils.isNotBlank(exchangeMerchantId)) {
			String[] ids = exchangeMerchantId.split(",");
			List<String> list = Arrays.asList(ids);
			if (!list.contains(merchantId)) {
				return false;
			}
		}
		return true;
	}
	
	
	public static Map<String,String> getZte2EMallPayCodeMap() throws Exception{
		String mapStr = getZetPayCode2MallMapValue();
		// The default is used only when the lookup returns null, not when it returns an empty
		// string.
		if(mapStr == null){
			mapStr = "支付宝=100:payi_100,首信易支付=101:,微信支付=102:payi_129,快钱支付=103:payi_109,银联支付=104:payi_6,";
		}
		Map<String,String> zte2emallItfIdMap = new ConcurrentHashMapExt<String,String>();
		// Each comma-separated rule has the form "name=code:id"; the text before "=" is ignored
		// and the code maps to the id, so "微信支付=102:payi_129" stores "102" to "payi_129". Blank
		// rules, such as the one after a trailing comma, are skipped.
		String[] moreRules = Helper.getCommaCompose(mapStr);
		if (moreRules != null && moreRules.length > 0) {
			for (String oneRule : moreRules) {
				if (!(StringUtils.isBlank(oneRule))) {
					String[] paymentName2Entry = Helper.getEqualCompose(oneRule);
					if (paymentName2Entry != null && paymentName2Entry.length > 1) {
						String[] entry = Helper.getColonCompose(paymentName2Entry[1]);
						if (entry != null && entry.length > 1) {
							// A later rule with the same code overwrites the earlier one.
							zte2emallItfIdMap.put(entry[0].trim(), entry[1].trim());
						}
					}
				}
			}
		}
		return zte2emallItfIdMap;
	}
	
	
	/**
	 * Parses logistics rules exactly as the payment map does, so "顺丰快递=shunfeng:pdm_103" stores
	 * "shunfeng" to "pdm_103".
	 */
	public static Map<String,String> getZte2EMallLogisticsCodeMap() throws Exception{
		String mapStr = getZetLogisticsCode2MallMapValue();
		if(mapStr == null){
			mapStr = "顺丰快递=shunfeng:pdm_103,EMS=ems:pdm_101";
		}
		Map<String,String> zte2emallItfIdMap = new ConcurrentHashMapExt<String,String>();
		String[] moreRules = Helper.getCommaCompose(mapStr);
		if (moreRules != null && moreRules.length > 0) {
			for (String oneRule : moreRules) {
				if (!(StringUtils.isBlank(oneRule))) {
					String[] paymentName2Entry = Helper.getEqualCompose(oneRule);
					if (paymentName2Entry != null && paymentName2Entry.length > 1) {
						String[] entry = Helper.getColonCompose(paymentName2Entry[1]);
						if (entry != null && entry.length > 1) {
							zte2emallItfIdMap.put(entry[0].trim(), entry[1].trim());
						}
					}
				}
			}
		}
		return zte2emallItfIdMap;
	}
	

	/**
	 * Returns the raw configured rule text, which the map methods parse and replace with their
	 * default when it is null.
	 */
	public static String getZetPayCode2MallMapValue() {

		return SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction", "ztePayCode2Mall");
	}
	
	public static String getZetLogisticsCode2MallMapValue() {

		return SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument_interaction", "zteLogisticsCode2Mall");
	}
	
	/**
	 * Performs the state change as the fixed system user "u_sys" from the loopback address, with
	 * the time in epoch milliseconds as a string.
	 */
	public static void addExchangeLog(JSONObject jOrder,  OrderStateType toStateType, OrderState toState) throws Exception{
		String userId = "u_sys";
		JSONObject jUpdateStateLog = new JSONObject();
		jUpdateStateLog.put("ip", "127.0.0.1");
		JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
		String realName = UserUtil.getRealName(jUser);
		jUpdateStateLog.put("userId", userId);
		jUpdateStateLog.put("realName", realName);
		jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
		jUpdateStateLog.put("description", "五洲一佳对接修改订单状态");
		// The old state must be read before the update, because the update may change the state
		// held in jOrder.
		OrderState oldOrderState = toStateType.getState(jOrder);
		jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
		jUpdateStateLog.put("oldValueId", oldOrderState.name());

		IsoneOrderEngine.orderService.updateOrderState(jOrder, toStateType, toState, userId, MerchantType.common, null);
		// Reloads the order by id so the new state is read from stored data rather than from the
		// object passed in.
		jOrder = IsoneOrderEngine.orderService.getOrder(jOrder.optString("id"));
		OrderState newOrderState = toStateType.getState(jOrder);
		jUpdateStateLog.put("newValue", newOrderState.getDesc());
		jUpdateStateLog.put("newValueId", newOrderState.name());
		// Writes the before and after state names and descriptions under log type OLT107.
		IsoneOrderEngine.orderLogService.addLog(jOrder.optString("id"), OrderLogType.OLT107, jUpdateStateLog);
	}
	

}
