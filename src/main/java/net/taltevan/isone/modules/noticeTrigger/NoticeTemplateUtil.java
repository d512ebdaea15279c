/*
 * Builds label maps that fill notification templates, and substitutes them into template text and
 * callback URLs. getOrderLabel, getAccountLabel and getCouponLabel each return a JSONObject whose
 * keys are bracketed placeholders with regex-escaped brackets. Their values come from the order,
 * user, account, card batch and merchant services, mostly through the per-field helpers below.
 * getWeiXinTemplateValue and replaceCallbackUrl then take such a map and replace each placeholder
 * in a string; replaceCallbackUrl also URL-encodes the values. getNoticeTemplate, saveTemplate and
 * removeTemplate manage the "template" object nested inside a notice JSON.
 */
package net.taltevan.isone.modules.noticeTrigger;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.impl.NoticeTrigger;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知模板相关接口
 */
public class NoticeTemplateUtil {

	/**
	 * 获取通知模板
	 *
	 * @param jNotice
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getNoticeTemplate(JSONObject jNotice) throws Exception {

		if (jNotice == null) {
			return null;
		}

		// Gives null when the notice has no "template" object; saveTemplate relies on that to
		// create one.
		JSONObject values = jNotice.optJSONObject("template");

		return values;
	}

	
	/**
	 * 存储模板
	 *
	 * @param jNotice
	 * @param jTemplate
	 * @throws Exception
	 */
	public static void saveTemplate(JSONObject jNotice, JSONObject jTemplate) throws Exception {
		if (jNotice == null) {
			return;
		}

		// This is a merge, not a replace: keys in jTemplate overwrite same-named entries, and
		// other existing entries stay.
		JSONObject values = getNoticeTemplate(jNotice);
		if (values == null) {
			// The new object is attached to jNotice before it is filled, so the puts below land in
			// the notice itself.
			values = new JSONObject();
			jNotice.put("template", values);
		}

		Map<String, String> templates = jTemplate.getObjectMap();
		for (Map.Entry<String, String> entry : templates.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			values.put(key, value);
		}
	}

	
	/**
	 * 删除模板对象
	 *
	 * @param jNotice
	 * @param jTemplateKey
	 * @throws Exception
	 */
	public static boolean removeTemplate(JSONObject jNotice, String jTemplateKey) throws Exception {
		if (jNotice == null) {
			return false;
		}

		JSONObject values = getNoticeTemplate(jNotice);

		if (values == null) {
			return false;
		}

		// Returns true only when the key was present, so removing the same key a second time
		// returns false.
		Object val = values.opt(jTemplateKey);

		if (val == null) {
			return false;
		}

		values.remove(jTemplateKey);

		return true;
	}

	/*
	 * 根据模板类型和商家id找模板
	 *
	 * @param templateType
	 * @param merchantId
	 * @return
	 */
	public static String getMerchantTemplateType(String templateType, String merchantId) {
		// In a single-merchant app the key always uses head_merchant, even when an id is given.
		// For example, type orderPaid with a blank id gives orderPaid_head_merchant, and with id
		// m1 in multi-merchant mode it gives orderPaid_m1.
		boolean isMulMerchant = MerchantSysArgumentUtil.isAppMulMerchant();

		if (!isMulMerchant || StringUtils.isBlank(merchantId)) {
			merchantId = "head_merchant";
		}

		return templateType + "_" + merchantId;
	}


 
	/*
	 * 生成订单标签
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getOrderLabel(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}

		String buyerId = OrderUtil.getBuyerId(jOrder);

		// Returns null when the buyer's user record is missing; the remaining fields come from the
		// per-field helpers, each of which reads the order again.
		JSONObject jUser = IsoneModulesEngine.userService.getUser(buyerId);

		if (jUser == null) {
			return null;
		}

		// Starts as the account's mobile and is replaced below by the delivery mobile when the two
		// differ after trimming. So [user:mobile] is the receiver's number, while [buyer:mobile]
		// stays the account's.
		String mobilePhone = jUser.optString("mobilPhone");

		JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);

		if (jDeliveryInfo != null) {
			String deliveryMobile = jDeliveryInfo.optString("mobile");

			if (!StringUtils.equals(StringUtils.trim(deliveryMobile), StringUtils.trim(mobilePhone))) {
				mobilePhone = deliveryMobile;
			}
		}

		String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);

		// Keeps the last four characters, e.g. alias code A00012345 gives 2345; the full code is
		// still placed under [order:aliasCode].
		orderAliasCode = orderAliasCode.substring(orderAliasCode.length() - 4, orderAliasCode.length());

		JSONObject jLabel = new JSONObject();
		// Keys are regex patterns with escaped brackets: \[order:owner\] matches the literal text
		// [order:owner]. The replace methods below strip the escapes before use.
		jLabel.put("\\[order:owner\\]", jUser.optString("loginId"));
		jLabel.put("\\[order:time\\]", getOrderTime(jOrder));
		jLabel.put("\\[order:number\\]", orderAliasCode);
		jLabel.put("\\[order:merchantName\\]", getMerchantName(jOrder));
		jLabel.put("\\[order:id\\]", OrderUtil.getOrderId(jOrder));
		jLabel.put("\\[order:aliasCode\\]", OrderUtil.getOrderAliasCode(jOrder));
		jLabel.put("\\[order:orderTotalPrice\\]", getOrderTotalPrice(jOrder));
		jLabel.put("\\[order:acceptName\\]", getAcceptName(jOrder));
		jLabel.put("\\[order:deliveryRegion\\]", getDeliveryRegion(jOrder));
		jLabel.put("\\[order:deliveryAddress\\]", getDeliveryAddress(jOrder));
		jLabel.put("\\[order:productName\\]", getFirstProductName(jOrder));
		jLabel.put("\\[order:productList\\]", NoticeTrigger.getOrderItems(OrderUtil.getItems(jOrder)));
		jLabel.put("\\[buyer:mobile\\]", StringUtils.trim(jUser.optString("mobilPhone")));
		jLabel.put("\\[user:email\\]", jUser.optString("email"));
		jLabel.put("\\[user:mobile\\]", mobilePhone);//实际收货人手机号
		jLabel.put("\\[order:bill\\]", getLogisticsBillNo(jOrder));
		jLabel.put("\\[order:logisticsName\\]", getLogisticsName(jOrder));
		jLabel.put("\\[order:signCode\\]", getSignCode(jOrder));
		jLabel.put("\\[order:dePointCode\\]", getDePointCode(jOrder));
		jLabel.put("\\[order:dePointName\\]", getDePointName(jOrder));
		jLabel.put("\\[order:dePointAddress\\]", getDePointAddress(jOrder));

		return jLabel;
	}

	/**
	 * 账户变动相关标签
	 *
	 * @param jOrder
	 * @param amount
	 * @param type   变动类型
	 * @param reason
	 * @return
	 */
	public static JSONObject getAccountLabel(JSONObject jOrder, long amount, String type, String reason) throws Exception {

		if (jOrder == null) {
			return null;
		}
		String userId = OrderUtil.getBuyerId(jOrder);

		JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);

		if (jUser == null) {
			return null;
		}
		// The balance is read from the buyer's shoppingIntegral account and divided by 100, e.g.
		// 1250 becomes 12.5; it stays 0.0 when the user has no such account. amount is stored as
		// passed, without this scaling.
		JSONObject jAccount = AccountFunction.getUserAccount(userId, "shoppingIntegral");
		double IntegralValue = 0.0;
		if (jAccount != null) {
			String jAccountId = jAccount.optString("id");
			IntegralValue = AccountFunction.getObjAmount(jAccountId) / 100.0;
		}
		JSONObject jLabel = new JSONObject();
		jLabel.put("\\[user:name\\]", jUser.optString("loginId"));
		jLabel.put("\\[user:realName\\]", jUser.optString("realName"));
		jLabel.put("\\[account:type\\]", type);
		jLabel.put("\\[account:time\\]", DateUtil.getLongDate(System.currentTimeMillis()));
		jLabel.put("\\[account:amount\\]", amount);
		jLabel.put("\\[account:balance\\]", IntegralValue);
		jLabel.put("\\[account:reason\\]", reason);


		return jLabel;
	}

	
	/**
	 * 优惠券标签
	 *
	 * @param jCard
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getCouponLabel(JSONObject jCard, String userId) throws Exception {
		if (StringUtils.isBlank(userId) || jCard == null) {
			return null;
		}

		String cardBatchId = jCard.optString("cardBatchId");

		JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);

		JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);

		// Validity dates are millisecond fields formatted as yyyy-MM-dd and joined with 至 for
		// [ticket:effectiveDate].
		String effectedBegin = DateUtil.getStringDate(jCard.optLong("effectedBegin"), "yyyy-MM-dd");
		String effectedEnd = DateUtil.getStringDate(jCard.optLong("effectedEnd"), "yyyy-MM-dd");

		JSONObject jLabel = new JSONObject();

		// A missing user or card batch yields empty strings rather than null, so these
		// placeholders still get a value.
		jLabel.put("\\[user:name\\]", jUser == null ? "" : jUser.optString("loginId"));
		jLabel.put("\\[ticket:number\\]", jCard.optString("cardBarcode"));//注意,这儿取的是cardBarcode,而不是cardNo
		jLabel.put("\\[ticket:name\\]", jCardBatch == null ? "" : jCardBatch.optString("outerName"));
		jLabel.put("\\[ticket:effectiveDate\\]", effectedBegin + "至" + effectedEnd);
		jLabel.put("\\[ticket:amount\\]", jCard.optString("amount"));
		jLabel.put("\\[ticket:count\\]", "1");

		return jLabel;
	}

	/*
	 * 判断是否是app入口
	 *
	 * @param jTemplate
	 * @return
	 * @throws Exception
	 */
	public static boolean isApp(JSONObject jTemplate) throws Exception {
		if (jTemplate == null || jTemplate.length() == 0) {
			return false;
		}

		// Only the exact string "1" counts; a missing flag reads as empty and gives false.
		String isApp = jTemplate.optString("isApp");

		return StringUtils.equals(isApp, "1");
	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 获取订单商品名称
	 */
	public static String getProductName(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}


		JSONArray jItems = OrderUtil.getItems(jOrder);

		// Joins item names with commas and then drops the trailing comma, e.g. items Tea and Cup
		// give "Tea,Cup"; an empty item list gives an empty string.
		StringBuilder productName = new StringBuilder();

		JSONObject jItem;
		for (int i = 0; i < jItems.length(); i++) {
			jItem = jItems.optJSONObject(i);
			productName.append(jItem.optString("name")).append(",");
		}

		if (productName.indexOf(",") != -1) {
			productName.deleteCharAt(productName.lastIndexOf(","));
		}

		return productName.toString();
	}

	/*
	 * 获取第一个商品名称
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static String getFirstProductName(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}


		JSONArray jItems = OrderUtil.getItems(jOrder);

		// Only the first item is used; [order:productList] carries the full list.
		JSONObject jItem = jItems.optJSONObject(0);

		return jItem.optString("name");
	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 送货地区
	 */
	public static String getDeliveryRegion(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}
		JSONObject jDelivery = OrderUtil.getDeliveryInfo(jOrder);

		String regionPath = jDelivery.optString("regionPath");

		// Strips the 中国- prefix and all remaining hyphens, e.g. 中国-A-B becomes AB; a blank region
		// path gives null.
		if (StringUtils.isNotBlank(regionPath)) {
			return regionPath.replaceAll("中国-", "").replaceAll("-", "");
		}
		return null;

	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 送货详细地址
	 */
	public static String getDeliveryAddress(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}

		JSONObject jDelivery = OrderUtil.getDeliveryInfo(jOrder);

		return jDelivery.optString("address");

	}

	/**
	 * 收货人姓名
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static String getAcceptName(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}

		JSONObject jDelivery = OrderUtil.getDeliveryInfo(jOrder);

		return jDelivery.optString("userName");

	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 订单总额
	 */
	public static String getOrderTotalPrice(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}
		JSONObject orderPriceInfo = OrderUtil.getPriceInfo(jOrder);

		long totalOrderPrice = orderPriceInfo.optLong("totalOrderRealPrice");

		return PriceUtil.getMoneyValue(totalOrderPrice);
	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 买家账号
	 */
	public static String getOrderOwner(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}

		JSONObject buyerInfo = OrderUtil.getBuyerInfo(jOrder);

		return buyerInfo.optString("loginId");
	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 商家名称
	 */
	public static String getMerchantName(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}

		JSONObject sellerInfo = OrderUtil.getSellerInfo(jOrder);

		String merchantName = sellerInfo.optString("merName");

		// Falls back to the merchant record's name_cn when the order's seller info has no merName,
		// and to an empty string when that record is missing too.
		if (StringUtils.isBlank(merchantName)) {
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(OrderUtil.getSellerId(jOrder));
			merchantName = jMerchant == null ? "" : jMerchant.optString("name_cn");
		}

		return merchantName;
	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 订单生成时间
	 */
	public static String getOrderTime(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}
		return OrderUtil.getOrderCreateTime(jOrder);
	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 物流单号
	 */
	public static String getLogisticsBillNo(JSONObject jOrder) throws Exception {
		JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);

		// Null, not empty, when the order carries no logistics info.
		if (jLogisticsInfo == null) {
			return null;
		}

		return jLogisticsInfo.optString("billNo");
	}

	/**
	 * @param jOrder
	 * @return
	 * @throws Exception 物流公司名称
	 */
	public static String getLogisticsName(JSONObject jOrder) throws Exception {
		JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);

		if (jLogisticsInfo == null) {
			return null;
		}

		return jLogisticsInfo.optString("delMerchantName");

	}

	/*
	 * 获取签收码验证码(取signInfocode或自提点关联码)
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static String getSignCode(JSONObject jOrder) throws Exception {
		// A signInfo on the order wins. Otherwise the delivery point's validate code is used, and
		// with neither the result is an empty string, not null.
		JSONObject jSignInfo = jOrder.optJSONObject("signInfo");

		if (jSignInfo == null) {
			JSONObject jDeliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
			if (jDeliveryPointInfo != null) {
				return jDeliveryPointInfo.optString("validate");
			} else {
				return "";
			}
		} else {
			return jSignInfo.optString("signCode");
		}

	}

	/*
	 * 获取配送点代码
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static String getDePointCode(JSONObject jOrder) throws Exception {
		JSONObject jDeliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);

		// The delivery-point getters return null, not an empty string, when the order has no
		// delivery point.
		if (jDeliveryPointInfo == null) {
			return null;
		}

		return jDeliveryPointInfo.optString("code");
	}


	/*
	 * 获取配送点名称
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static String getDePointName(JSONObject jOrder) throws Exception {
		JSONObject jDeliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);

		if (jDeliveryPointInfo == null) {
			return null;
		}

		return jDeliveryPointInfo.optString("name");
	}

	/*
	 * 获取收货点地址
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static String getDePointAddress(JSONObject jOrder) throws Exception {
		JSONObject jDeliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);

		if (jDeliveryPointInfo == null) {
			return null;
		}

		return jDeliveryPointInfo.optString("address");
	}

	/*
	 * 获取微信模板用的关键字
	 *
	 * @param defaultValue
	 * @param jLabel
	 * @return
	 */
	public static String getWeiXinTemplateValue(String defaultValue, JSONObject jLabel) throws Exception {
		if (jLabel == null) {
			return defaultValue;
		}

		Map map = jLabel.getObjectMap();
		Iterator it = map.keySet().iterator();
		String v;
		String k;

		// All brackets are removed from the template first, e.g. "Hi [order:owner]" becomes "Hi
		// order:owner"; any other bracket in the text is dropped as well.
		defaultValue = defaultValue.replaceAll("\\[", "").replaceAll("]", "");

		while (it.hasNext()) {
			k = it.next().toString();

			Object value = map.get(k);
			// Null label values are skipped, which leaves that placeholder in the text as its bare
			// name.
			if (value == null) {
				continue;
			}
			v = value.toString();

			// Removes the escaped brackets from the key, so \[order:owner\] becomes order:owner
			// and matches the stripped template text. Keys are applied in the map's iteration
			// order.
			k = k.replaceAll("\\\\]", "");
			k = k.replaceAll("\\\\\\[", "");

			// The cleaned key acts as a regex, and v is quoted so a '$' or '\' in a value is
			// inserted literally.
			defaultValue = defaultValue.replaceAll(k, Matcher.quoteReplacement(v));
		}

		return defaultValue;
	}
	
	
	/*
	 * 替换回调url
	 *
	 * @param callbackUrl
	 * @param jLabel
	 * @return
	 * @throws Exception
	 */
	public static String replaceCallbackUrl(String callbackUrl,JSONObject jLabel)  throws Exception {
		if (StringUtils.isBlank(callbackUrl) || jLabel == null) {
			return callbackUrl;
		}
		
		Map map = jLabel.getObjectMap();
		Iterator it = map.keySet().iterator();
		String v;
		String k;
		// Uses the same bracket stripping as getWeiXinTemplateValue, but each value is URL-encoded
		// as UTF-8 before insertion, e.g. the value "a b" goes in as a+b.
		callbackUrl = callbackUrl.replaceAll("\\[","");
		callbackUrl = callbackUrl.replaceAll("]","");
		
		while (it.hasNext()) {
			k = it.next().toString();

			Object value = map.get(k);
			v = value.toString();

			k = k.replaceAll("\\\\]", "");
			k = k.replaceAll("\\\\\\[", "");

			callbackUrl = callbackUrl.replaceAll(k, Matcher.quoteReplacement(URLEncoder.encode(v, "UTF-8")));
		}
		return callbackUrl;
	}

}
