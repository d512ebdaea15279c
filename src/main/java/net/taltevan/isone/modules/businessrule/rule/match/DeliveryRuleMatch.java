/*
 * Decides which delivery-type business rules apply to a user's cart or, when the cart is empty, to
 * a single product. match first records every rule it receives in businessRuleInfoMap by type. It
 * then checks the user's eligibility through the member list or user group and, when breakPayID is
 * set, the payment mode. With cart items it prices them through RuleMatchUtil net of rebates and,
 * on success, adds the rule to matchBusinessRule. Without items it checks the product set through
 * setpID and setProductJSON and adds the rule to isSureRules instead; the lists and map accumulate
 * across calls on one instance.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryRuleMatch implements IRuleMatch {
	String userId;// 用户编号
	/**
	 * Overwritten in match by the cart's merchantId whenever the cart is non-empty, so the value
	 * set through the setter only matters for empty carts.
	 */
	String merchantId;// 店铺编号
	String paymentId;// 支付方式编号
	JSONObject cart;
	/**
	 * Product data used only when the cart is empty. The categoryDelivery branch reads its attrs
	 * and brandColumnId, so it must be set before match is called on an empty cart.
	 */
	JSONObject productJSON;
	/**
	 * Product id checked in place of cart items when the cart is empty.
	 */
	String pID;
	/**
	 * When true, which is the default, a rule naming a specific payment mode is rejected unless
	 * that mode equals paymentId; setting it false skips the check.
	 */
	boolean breakPayID = true;
	List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();
	/**
	 * Every rule passed to match, grouped by type name, whether or not it went on to match.
	 */
	Map<String, List<JSONObject>> businessRuleInfoMap = new ConcurrentHashMapExt<String, List<JSONObject>>();// 营销规则信息
	/**
	 * Rules accepted for the single product in pID when there are no cart items; this list is
	 * filled in place of matchBusinessRule.
	 */
	List<JSONObject> isSureRules = new ArrayList<JSONObject>();

	public String getMerchantId() {

		return merchantId;
	}

	public void setMerchantId(String merchantId) {

		this.merchantId = merchantId;
	}

	public String getUserId() {

		return userId;
	}

	public void setUserId(String userId) {

		this.userId = userId;
	}

	public void setProductJSON(JSONObject productJSON) {

		this.productJSON = productJSON;
	}

	public void setpID(String pID) {

		this.pID = pID;
	}

	public List<JSONObject> getSureRules() {

		return isSureRules;
	}

	public void setBreakPayID(boolean breakPayID) {

		this.breakPayID = breakPayID;
	}

	/**
	 * userId is not null-checked here, but match calls equalsIgnoreCase on it, so it must be
	 * non-null. A null paymentId becomes empty, which then fails any specific payment mode.
	 */
	public DeliveryRuleMatch(String userId, JSONObject cart, String paymentId) {

		this.userId = userId;
		this.cart = cart;
		this.paymentId = paymentId;
		if (this.paymentId == null) {
			this.paymentId = "";
		}
	}

	public List<JSONObject> getMatchBusinessRule() {

		return matchBusinessRule;
	}

	public Map<String, List<JSONObject>> getBusinessRuleInfoMap() {

		return businessRuleInfoMap;
	}

	public boolean match(JSONObject rule) throws Exception {

		boolean isMatch = false;
		JSONObject strCartItems = new JSONObject();
		Collection itemList = null;// 购物车中的商品列表
		// An empty cart leaves itemList null, which steers both rule types to the single-product
		// check on pID.
		if (cart.length() > 0) {
			strCartItems = cart.optJSONObject("items");
			merchantId = cart.optString("merchantId");
			TreeMap treeMapCartItems = new TreeMap(
					strCartItems.getObjectMap());
			itemList = treeMapCartItems.values();// 购物车中的商品列表
		}

		String businessType = rule.optString("businessType"); // 配送方式营销规则类型
		JSONObject condition = rule.optJSONObject("condition");
		JSONObject operation = rule.optJSONObject("operation");
		// valueOf throws IllegalArgumentException when businessType is not the exact name of a
		// BusinessRuleType constant.
		BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
		Vector<String> vUserGroupIds = null;
		// A user id of "-1" is given only the group c_101. Any other id is looked up, and its
		// groups are resolved with c_101 passed to MemberGradeUtil.
		if (!userId.equalsIgnoreCase("-1")) {
			JSONObject user = MemberFunction.getUser(userId);
			String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");
			vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
		} else {
			String[] tempUserGroupIds = new String[]{"c_101"};
			vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
		}

		switch (businessRuleType) {
			case productDelivery:
				// The rule is recorded before any eligibility check, so the map lists rules even
				// when they are later rejected; the contains check keeps one entry per rule.
				if (businessRuleInfoMap
						.get(BusinessRuleType.productDelivery.name()) == null) {
					List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
					businessRuleInfo.add(rule);
					businessRuleInfoMap.put(
							BusinessRuleType.productDelivery.name(), businessRuleInfo);
				} else {
					List<JSONObject> businessRuleInfo = businessRuleInfoMap
							.get(BusinessRuleType.productDelivery.name());
					if (!businessRuleInfo.contains(rule)) {
						businessRuleInfo.add(rule);
						businessRuleInfoMap.put(
								BusinessRuleType.productDelivery.name(), businessRuleInfo);
					}
				}
				String userGroup = condition.optString("userGroup");// 用户组
				String useRuleObject = condition.optString("useRuleObject");// 是否使用会员名单
				String memberListFieldId = condition.optString("memberListFieldId");// 会员名单字段编号
				String strConsumeProduct = condition.getString("consumeProduct");
				JSONArray consumeProduct = RuleMatchUtil
						.stringToJSONArray(strConsumeProduct);// 消费商品
				String consumeAmountBegin = condition.optString("consumeAmountBegin");// 消费金额开始
				String consumeAmountEnd = condition.optString("consumeAmountEnd");// 消费金额结束
				String orderPayMode = condition.optString("orderPayMode");// 订单支付方式
				operation.optInt("reliefType");
				operation.optString("reliefPrice");
				// With useRuleObject "1" the member list decides, and a blank memberListFieldId
				// skips the check entirely; otherwise the user's groups must include userGroup. A
				// failed check breaks out of the switch, and match returns false.
				if (StringUtils.isNotBlank(useRuleObject)
						&& useRuleObject.equalsIgnoreCase("1")) {
					if (StringUtils.isNotBlank(memberListFieldId)) {
						if (!MemberListService.getBusinessRuleFromMemberList(
								memberListFieldId, userId)) {
							break;
						}
					}
				} else {
					if (!vUserGroupIds.contains(userGroup)) {
						break;
					}
				}
				if (breakPayID) {// 是否验证支付方式
					// A blank orderPayMode or "mpay_all" accepts any payment; any other value must
					// equal paymentId, ignoring case.
					if (StringUtils.isNotBlank(orderPayMode)
							&& !orderPayMode.equalsIgnoreCase("mpay_all")) {// 是否符合支付配送方式
						if (!StringUtils.equalsIgnoreCase(paymentId, orderPayMode)) {
							break;
						}
					}
				}
				if (itemList != null) {
					for (Iterator iterator = itemList.iterator(); iterator.hasNext();) {
						JSONObject cartItem = (JSONObject) iterator.next();
						String isPresent = cartItem.optString("isPresent");// 是否为赠品
						String productId = cartItem.optString("productId");
						JSONObject atts = cartItem.optJSONObject("attrs");
						int productAmount = cartItem.optInt("amount");

						// Items whose isPresent is "1" or "0" are skipped, as are items whose
						// non-blank productId is not in consumeProduct. An item with a blank
						// productId is not filtered by the product list.
						if ((StringUtils.isNotBlank(isPresent) && (StringUtils.equalsIgnoreCase(
								isPresent, "1") || StringUtils.equalsIgnoreCase(isPresent,
								"0")))
								|| (StringUtils.isNotBlank(productId) && !RuleMatchUtil
										.isSpecialPrdouct(productId, consumeProduct))) {
							continue;
						}

						JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(
								productId, userId, merchantId, productAmount, atts);
						String pTotalPrice = priceValue.optString("totalPrice");
						// The net price is the priced total minus the per-unit rebate times the
						// quantity, truncated to a long. Example: a total of 5000 with a rebate of
						// 100 on amount 3 gives 4700.
						BigDecimal priceBigDecimal = new BigDecimal(pTotalPrice);
						// 扣减返利
						BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
						priceBigDecimal = priceBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(productAmount))));
						long o_total = priceBigDecimal.longValue();
						// Bounds are scaled by 100 before comparing, so "50" becomes 5000 and the
						// 4700 item above is skipped. Each item is tested on its own rather than
						// summed, and one item in range is enough to match.
						if (StringUtils.isNotBlank(consumeAmountBegin)) {
							long temp = new BigDecimal(consumeAmountBegin)
									.multiply(new BigDecimal("100")).longValue();
							if (temp > o_total) {
								continue;
							}
						}
						if (StringUtils.isNotBlank(consumeAmountEnd)) {
							long temp = new BigDecimal(consumeAmountEnd).multiply(
									new BigDecimal("100")).longValue();
							if (temp < o_total) {
								continue;
							}
						}
						isMatch = true;
						if (!matchBusinessRule.contains(rule)) {
							matchBusinessRule.add(rule);
						}
					}
				} else {
					// Without cart items the rule is accepted for pID when pID is blank or listed
					// in consumeProduct. No price bound applies here, and isMatch stays false.
					boolean isC_consumeProduct = true;
					if (StringUtils.isNotBlank(pID)
							&& !RuleMatchUtil.isSpecialPrdouct(pID, consumeProduct)) {
						isC_consumeProduct = false;
					}
					if (isC_consumeProduct) {
						if (!isSureRules.contains(rule)) {
							isSureRules.add(rule);
						}
					}
				}
				break;
			case categoryDelivery:
				// Records the rule by type before any eligibility check, as productDelivery does.
				if (businessRuleInfoMap.get(BusinessRuleType.categoryDelivery.name()) == null) {
					List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
					businessRuleInfo.add(rule);
					businessRuleInfoMap.put(
							BusinessRuleType.categoryDelivery.name(), businessRuleInfo);
				} else {
					List<JSONObject> businessRuleInfo = businessRuleInfoMap
							.get(BusinessRuleType.categoryDelivery.name());
					if (!businessRuleInfo.contains(rule)) {
						businessRuleInfo.add(rule);
					}
					businessRuleInfoMap.put(
							BusinessRuleType.categoryDelivery.name(), businessRuleInfo);
				}

				JSONObject special = rule.optJSONObject("special");
				String c_userGroup = condition.optString("userGroup");// 用户组
				String c_useRuleObject = condition.optString("useRuleObject");// 是否使用会员名单
				String c_memberListFieldId = condition.optString("memberListFieldId");// 会员名单字段编号
				String c_brandListStr = condition.optString("brandList");// 品牌
				JSONArray c_brandList = RuleMatchUtil.stringToJSONArray(c_brandListStr);
				String c_consumeCategory = condition.optString("consumeCategory");// 产品分类
				JSONArray c_consumeCategoryArray = RuleMatchUtil
						.stringToJSONArray(c_consumeCategory);
				String c_consumeCategoryAmountBegin = condition.optString(
						"consumeCategoryAmountBegin");// 产品分类消费金额
				String c_consumeCategoryAmountEnd = condition.optString(
						"consumeCategoryAmountEnd");
				String c_orderPayMode = condition.optString("orderPayMode");// 订单支付方式
				String c_specialProductStr = special.optString("specialProduct");// 特殊商品
				JSONArray c_specialProduct = RuleMatchUtil
						.stringToJSONArray(c_specialProductStr);
				String c_specialCategoryStr = special.optString("specialCategory");// 特殊分类
				JSONArray c_specialCategory = RuleMatchUtil
						.stringToJSONArray(c_specialCategoryStr);
				operation.optInt("reliefType");
				operation.optString("reliefPrice");
				int c_saleProduct = special.optInt("saleProduct");// 是否参与特价品
				int c_composeProduct = special.optInt("composeProduct");// 是否参与组合品

				// Applies the same eligibility and payment-mode gates as productDelivery, using
				// this rule's own condition fields.
				if (StringUtils.isNotBlank(c_useRuleObject)
						&& c_useRuleObject.equalsIgnoreCase("1")) {
					if (StringUtils.isNotBlank(c_memberListFieldId)) {
						if (!MemberListService.getBusinessRuleFromMemberList(
								c_memberListFieldId, userId)) {
							break;
						}
					}
				} else {
					if (!vUserGroupIds.contains(c_userGroup)) {
						break;
					}
				}
				if (breakPayID) {// 是否验证支付方式
					if (StringUtils.isNotBlank(c_orderPayMode)
							&& !c_orderPayMode.equalsIgnoreCase("mpay_all")) {// 是否符合支付配送方式
						if (!StringUtils.equalsIgnoreCase(paymentId, c_orderPayMode)) {
							break;
						}
					}
				}
				BigDecimal totalBigDecimal = new BigDecimal("0");
				if (itemList != null) {
					for (Iterator iterator = itemList.iterator(); iterator.hasNext();) {
						JSONObject cartItem = (JSONObject) iterator.next();
						String isPresent = cartItem.optString("isPresent");// 是否为赠品
						String productId = cartItem.optString("productId");
						JSONObject atts = cartItem.optJSONObject("attrs");
						int productAmount = cartItem.optInt("amount");

						// An item is kept only if it passes every filter in turn. It must not be
						// flagged as present "1" or "0", must be in a consumeCategory column and
						// have its brand in brandList. It must not be a special product, a sale
						// item when saleProduct is 0, a compose product when composeProduct is 0,
						// or in a special category.
						if (StringUtils.isNotBlank(isPresent)
								&& (StringUtils.equalsIgnoreCase(isPresent, "1") || StringUtils
										.equalsIgnoreCase(isPresent, "0"))) {
							continue;
						}
						JSONObject jProduct = IsoneModulesEngine.productService
								.getProduct(productId);
						if (!RuleMatchUtil.isIncludeColumns(productId,
								c_consumeCategoryArray)) {
							continue;
						}
						if (!RuleMatchUtil.isIncludeBrand(
								jProduct.optString("brandColumnId"), c_brandList)) {
							continue;
						}
						if (RuleMatchUtil.isSpecialPrdouct(productId, c_specialProduct)) {
							continue;
						}
						if (RuleMatchUtil.isSaleProduct(productId, this.userId,
								this.merchantId, atts)) {// 是否为特价商品
							if (c_saleProduct == 0) {
								continue;
							}
						}
						if (RuleMatchUtil.isComposeProduct(productId)) {// 是否为组合品
							if (c_composeProduct == 0) {
								continue;
							}
						}
						if (RuleMatchUtil.isSpecialCategory(productId,
								c_specialCategory)) {// 是否为特殊分类
							continue;
						}

						JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(
								productId, userId, merchantId, productAmount, atts);
						String jTotalPrice = priceValue.optString("totalPrice");
						BigDecimal itemTotalBigDecimal = new BigDecimal(jTotalPrice);
						// 扣减返利
						BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
						itemTotalBigDecimal = itemTotalBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(productAmount))));
						// Unlike productDelivery, the net prices of the qualifying items are
						// summed, and the bounds apply to that sum.
						totalBigDecimal = totalBigDecimal.add(itemTotalBigDecimal); // 所有符合规则的商品价格累加
					}
					long total = totalBigDecimal.longValue();
					// A sum that truncates to zero, for example when no item passes the filters,
					// ends the branch without a match.
					if (total == 0) {
						break;
					}
					// Bounds are scaled by 100 as above, so begin "100" and end "200" accept sums
					// from 10000 to 20000 inclusive.
					if (StringUtils.isNotBlank(c_consumeCategoryAmountBegin)) {
						long temp = new BigDecimal(c_consumeCategoryAmountBegin)
								.multiply(new BigDecimal("100")).longValue();
						if (temp > total) {
							break;
						}
					}
					if (StringUtils.isNotBlank(c_consumeCategoryAmountEnd)) {
						long temp = new BigDecimal(c_consumeCategoryAmountEnd).multiply(
								new BigDecimal("100")).longValue();
						if (temp < total) {
							break;
						}
					}
					isMatch = true;
					if (!matchBusinessRule.contains(rule)) {
						matchBusinessRule.add(rule);
					}
				} else {
					// Empty cart: the single product pID goes through the same six filters, using
					// productJSON for its attrs and brand. The rule goes to isSureRules only if no
					// filter excludes it, and no price check applies.
					JSONObject atts = productJSON.optJSONObject("attrs");
					boolean isC_consumeCategoryArray = true;
					boolean isC_brandList = true;
					boolean isC_specialProduct = true;
					boolean isC_saleProduct = true;
					boolean isC_composeProduct = true;
					boolean isC_specialCategory = true;
					if (!RuleMatchUtil.isIncludeColumns(pID, c_consumeCategoryArray)) {
						isC_consumeCategoryArray = false;
					}
					if (!RuleMatchUtil.isIncludeBrand(
							productJSON.optString("brandColumnId"), c_brandList)) {
						isC_brandList = false;
					}
					if (RuleMatchUtil.isSpecialPrdouct(pID, c_specialProduct)) {
						isC_specialProduct = false;
					}
					if (RuleMatchUtil.isSaleProduct(pID, this.userId, this.merchantId,
							atts)) {// 是否为特价商品
						if (c_saleProduct == 0) {
							isC_saleProduct = false;
						}
					}
					if (RuleMatchUtil.isComposeProduct(pID)) {// 是否为组合品
						if (c_composeProduct == 0) {
							isC_composeProduct = false;
						}
					}
					if (RuleMatchUtil.isSpecialCategory(pID, c_specialCategory)) {// 是否为特殊分类
						isC_specialCategory = false;
					}
					if (isC_consumeCategoryArray && isC_brandList && isC_specialProduct
							&& isC_saleProduct && isC_composeProduct
							&& isC_specialCategory) {
						if (!isSureRules.contains(rule)) {
							isSureRules.add(rule);
						}
					}
				}
				break;
		}
		// True only when a cart branch found a match; the empty-cart path reports through
		// isSureRules and returns false here.
		return isMatch;
	}
}
