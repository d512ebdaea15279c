/*
 * Applies category rebate rules to a shopping cart, or, when the cart is empty, checks whether a
 * single product on its detail page qualifies. In cart mode, match filters each item against the
 * rule's audience, category, brand and exclusion lists and sums the accepted items' prices net of
 * per-unit rebates. It then clamps that sum to the rule's amount window and writes steps ×
 * per-step amount into the cart. It also binds the rule id onto each accepted item and unbinds it
 * from rejected ones. In detail mode, setProductJSON and setpID must be called first, and a
 * qualifying rule goes into isSureRules.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import net.taltevan.isone.modules.present.PresentUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SufficientRebateRuleMatch implements IRuleMatch {

    /**
     * Cart-item key set to 1 on items the rebate applies to; removeSufficientFlag deletes the same
     * key by its literal name once the item's SufficientRebate bindings are empty.
     */
    private static final String SUFFICIENT_REBATE = "useSufRebate";

    String userId;

    /**
     * An empty cart selects detail mode; a non-empty one must hold an items object, and rebate
     * entries are written back into it.
     */
    JSONObject cart;

    /**
     * Overwritten from the cart on every cart-mode call; in detail mode the value from
     * setMerchantId is used.
     */
    String merchantId;

    /**
     * Read only in detail mode; match with an empty cart fails with a NullPointerException if
     * productJSON was never set.
     */
    JSONObject productJSON;

    String pID;

    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();

    /**
     * Keyed by rule type name; collects each categroySufficientRebate rule passed to match,
     * without duplicates, before the audience and item checks, so failing rules are included too.
     */
    Map<String, List<JSONObject>> businessRuleInfoMap = new ConcurrentHashMapExt<String, List<JSONObject>>();
	List<JSONObject> isSureRules=new ArrayList<JSONObject>();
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

	public SufficientRebateRuleMatch(String userId, JSONObject cart) {
		
		this.userId = userId;
		
		this.cart = cart;
		
	}

	
	public List<JSONObject> getMatchBusinessRule() {
		return matchBusinessRule;
	}
	public List<JSONObject> getSureRules() {
		return isSureRules;
	}
	public Map<String, List<JSONObject>> getBusinessRuleInfoMap() {
		return businessRuleInfoMap;
	}

	/**
	 * isMatch is never assigned, so match returns false on every path; results are read from the
	 * lists, the map and the modified cart.
	 */
	public boolean match(JSONObject rule) throws Exception {
		boolean isMatch = false;
		JSONObject strCartItems=new JSONObject();

		Collection<JSONObject> itemList = null;
		if(cart.length()>0){
			strCartItems = cart.optJSONObject("items");
			merchantId = cart.optString("merchantId");
			
			// Copying into a TreeMap visits items in ascending key order.
			TreeMap treeMapCartItems=new TreeMap(strCartItems.getObjectMap());
			itemList = treeMapCartItems.values();
		}
		
		String businessType = rule.optString("businessType");

		JSONObject condition = rule.optJSONObject("condition");
		JSONObject operation = rule.optJSONObject("operation");
		
		// Only categroySufficientRebate is evaluated; other valid types reach default and do
		// nothing, and a name that is not an enum constant makes valueOf throw.
		BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
		Vector<String> vUserGroupIds=null;
		if (!userId.equalsIgnoreCase("-1"))
		{
			JSONObject user	= MemberFunction.getUser(userId);
			String [] tempUserGroupIds=MemberGradeUtil.getAllMemberGroupId(user,"c_101");			
			vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));  
		}else{
			vUserGroupIds = new Vector<String>(Arrays.asList(new String[] { "c_101" }));  
		}
		switch (businessRuleType) {
		case categroySufficientRebate:
			if(businessRuleInfoMap.get(BusinessRuleType.categroySufficientRebate.name())==null){
				List<JSONObject> businessRuleInfo =new ArrayList<JSONObject>();
				businessRuleInfo.add(rule);
				businessRuleInfoMap.put(BusinessRuleType.categroySufficientRebate.name(), businessRuleInfo);
			}else{
				List<JSONObject> businessRuleInfo =businessRuleInfoMap.get(BusinessRuleType.categroySufficientRebate.name());
				if(!businessRuleInfo.contains(rule)){
					businessRuleInfo.add(rule);
					businessRuleInfoMap.put(BusinessRuleType.categroySufficientRebate.name(), businessRuleInfo);
				}
			}
			JSONObject c_special = rule.optJSONObject("special");
			String c_userGroup = condition.optString("userGroup");
			String c_useRuleObject = condition.optString("useRuleObject");
			String c_memberListFieldId = condition.optString("memberListFieldId");
			String c_brandListStr = condition.optString("brandList");
			JSONArray c_brandList = RuleMatchUtil.stringToJSONArray(c_brandListStr);
			String c_consumeCategory = condition.optString("consumeCategory");
			JSONArray c_consumeCategoryArray = RuleMatchUtil.stringToJSONArray(c_consumeCategory);
			String c_consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
			String c_consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");
			String c_consumeCategoryTotalAmount = condition.optString("consumeCategoryTotalAmount");
			String c_specialCategoryStr = c_special.optString("specialCategory");
			JSONArray c_specialCategory = RuleMatchUtil.stringToJSONArray(c_specialCategoryStr);
			String c_specialProductStr = c_special.optString("specialProduct");
			JSONArray c_specialProduct = RuleMatchUtil.stringToJSONArray(c_specialProductStr);
			// A useFullNumber of 0 makes the later BigDecimal division throw ArithmeticException.
			double c_userFullNumber = operation.optDouble("useFullNumber");
			double c_usePerNumber = operation.optDouble("usePerNumber");
			int c_saleProduct = c_special.optInt("saleProduct");
			int c_composeProduct = c_special.optInt("composeProduct");
			// The audience check covers both modes: useRuleObject 1 uses the member list, and a
			// blank list id lets everyone through. Otherwise the rule's userGroup must be among
			// the user's groups. Failing it leaves every item binding unchanged.
			if (StringUtils.isNotBlank(c_useRuleObject) && c_useRuleObject.equalsIgnoreCase("1")) {
				if (StringUtils.isNotBlank(c_memberListFieldId)) {

					if (!MemberListService.getBusinessRuleFromMemberList(c_memberListFieldId,userId)) {
						break;
					}

				}
			} else {
				if (!vUserGroupIds.contains(c_userGroup)) {
					break;
				}
			}
			if (itemList != null) {
				//多个商品时处理
				BigDecimal totalBigDecimal = new BigDecimal("0");
				List<JSONObject> cartItemList = new ArrayList<JSONObject>();
				String ruleId = rule.optString("id");
				for (JSONObject cartItem : itemList) {
					String productId = cartItem.optString("productId");
					JSONObject atts = cartItem.optJSONObject("attrs");
					int productAmount = cartItem.optInt("amount");
					String isPresent = cartItem.optString("isPresent");
					if (StringUtils.isNotBlank(isPresent) && (StringUtils.equalsIgnoreCase(isPresent, "1")||StringUtils.equalsIgnoreCase(isPresent, "0"))) {//赠品或兑换商品跳过
						// Each rejection unbinds this rule id from the item, clearing a binding
						// left by an earlier call.
						removeSufficientFlag(cartItem, ruleId);
						continue;
					}
					JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
					if (!RuleMatchUtil.isIncludeColumns(productId, c_consumeCategoryArray)) {
						removeSufficientFlag(cartItem, ruleId);
						continue;
					}
					if (!RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), c_brandList)) {
						removeSufficientFlag(cartItem, ruleId);
						continue;
					}
					if (RuleMatchUtil.isSpecialPrdouct(productId, c_specialProduct)) {
						removeSufficientFlag(cartItem, ruleId);
						continue;
					}
					if ((RuleMatchUtil.isSaleProduct(productId, userId, merchantId, atts)) && (c_saleProduct == 0)) {
						removeSufficientFlag(cartItem, ruleId);
						continue;
					}
					if ((RuleMatchUtil.isComposeProduct(productId)) && (c_composeProduct == 0)) {
						removeSufficientFlag(cartItem, ruleId);
						continue;
					}
					if (RuleMatchUtil.isSpecialCategory(productId, c_specialCategory)) {
						removeSufficientFlag(cartItem, ruleId);
						continue;
					}
					//处理跟随商品的价格
					JSONArray childrenItems = cartItem.optJSONArray("childrenItems");
					JSONObject priceValue = null;
					if (childrenItems != null && childrenItems.length() > 0) {//存在有跟随商品的情况
						for (int i = 0; i < childrenItems.length(); i++) {
							JSONObject subItem = childrenItems.getJSONObject(i);
							if (subItem != null) {
								String presentId=subItem.optString("presentId");
								JSONObject presentObject=IsoneModulesEngine.presentService.getObjectByID(presentId);
								PresentUtil.getPresentPrice(presentObject,userId);
							}
						}
					}
					// Net item total is totalPrice for the whole amount minus the per-unit rebate
					// × amount; for example, totalPrice 5000 for 2 units with a 300 per-unit
					// rebate contributes 4400.
					priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, productAmount, atts);
					String jTotalPrice = priceValue.optString("totalPrice");
					BigDecimal itemTotalBigDecimal = new BigDecimal(jTotalPrice);
					BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
					itemTotalBigDecimal = itemTotalBigDecimal.subtract(pTotalRebatePrice
							.multiply(new BigDecimal(String.valueOf(productAmount))));
					totalBigDecimal = totalBigDecimal.add(itemTotalBigDecimal);
					cartItemList.add(cartItem);
				}
				// longValue drops any fraction. A total of 0, including when no item passed, ends
				// matching without touching bindings or the cart.
				long total = totalBigDecimal.longValue();
				if (total == 0) {
					break;
				}
				BigDecimal subtrahend = new BigDecimal("0");
				// Rule amounts are multiplied by 100 to compare with total. Below the begin amount
				// every accepted item is unbound and the rule fails; otherwise that amount is
				// subtracted before counting steps, and a blank begin subtracts nothing.
				if (StringUtils.isNotBlank(c_consumeCategoryAmountBegin)) {
					long temp = (new BigDecimal(c_consumeCategoryAmountBegin).multiply(new BigDecimal("100")))
							.longValue();
					if (temp > total) {
						for (JSONObject cartItem : cartItemList) {
							removeSufficientFlag(cartItem, ruleId);
						}
						break;
					}
					subtrahend = new BigDecimal(String.valueOf(temp));
				}
					if (StringUtils.isNotBlank(c_consumeCategoryAmountEnd)) {
						long temp = (new BigDecimal(c_consumeCategoryAmountEnd).multiply(new BigDecimal("100")))
								.longValue();
						if (temp < total) {
							total = temp;
						}
					}
					// Steps = floor((min(total, end×100) − begin×100) / (useFullNumber×100)). With
					// begin 100, end 500, useFullNumber 50 and usePerNumber 10, a total of 35000
					// gives (35000 − 10000) / 5000 = 5 steps and a rebate of 5 × 10 × 100 = 5000.
					// A total of 60000 is capped to 50000 and gives 8 steps, or 8000.
					BigDecimal remainder = new BigDecimal(String.valueOf(total)).subtract(new BigDecimal(String
							.valueOf(subtrahend)));
					BigDecimal quotient = remainder.divide(
							new BigDecimal(c_userFullNumber).multiply(new BigDecimal("100")), 0, BigDecimal.ROUND_DOWN)
							.setScale(0, BigDecimal.ROUND_DOWN);
					BigDecimal totalRebate = new BigDecimal("0");
					// compareTo not being -1 means at least one full step; with zero steps nothing
					// is written and bindings on accepted items stay as they were.
					if (quotient.compareTo(new BigDecimal("1")) != -1) {
						totalRebate = quotient
								.multiply(new BigDecimal(String.valueOf(c_usePerNumber)).multiply(new BigDecimal("100")));
						JSONObject rebatePrice = new JSONObject();
						rebatePrice.put("ruleId", rule.getString("id"));
						rebatePrice.put("price", totalRebate.longValue());
						// The rebate entry is written on every qualifying call, but items are
						// flagged and bound only the first time the rule joins matchBusinessRule.
						RuleMatchUtil.putRebateRulesToCart(cart, businessRuleType.name(), rebatePrice);
						if (!matchBusinessRule.contains(rule)) {
							matchBusinessRule.add(rule);
							for (JSONObject cartItem : cartItemList) {
								cartItem.put(SUFFICIENT_REBATE, 1);
								setSufficientFlag(cartItem, ruleId);
							}
						}
					}
					break;
				} else {// 当进入商品详情页，cart为空时，处理匹配到商品详情页，满返的所有属性标志
					// Runs the same product checks as cart items, without the isPresent skip,
					// prices or thresholds, and only records the rule when all pass.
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
					if (!RuleMatchUtil.isIncludeBrand(productJSON.optString("brandColumnId"), c_brandList)) {
						isC_brandList = false;
					}
					if (RuleMatchUtil.isSpecialPrdouct(pID, c_specialProduct)) {
						isC_specialProduct = false;
					}
					if ((RuleMatchUtil.isSaleProduct(pID, userId, merchantId, atts)) && (c_saleProduct == 0)) {
						isC_saleProduct = false;
					}
					if ((RuleMatchUtil.isComposeProduct(pID)) && (c_composeProduct == 0)) {
						isC_composeProduct = false;
					}
					if (RuleMatchUtil.isSpecialCategory(pID, c_specialCategory)) {
						isC_specialCategory = false;
					}
					if (isC_consumeCategoryArray && isC_brandList && isC_specialProduct && isC_saleProduct
							&& isC_composeProduct && isC_specialCategory) {
						if (!isSureRules.contains(rule)) {
							isSureRules.add(rule);
						}
					}
					break;
				}
			default:
				break;
		}
		return isMatch;
	}

	/**
	 * Adds {ruleId} to the item's bindRules.SufficientRebate array, creating the array if absent
	 * and skipping an id already present. An item with missing or empty bindRules gets no binding;
	 * exceptions are printed and swallowed.
	 */
	private void setSufficientFlag(JSONObject jCartItem, String ruleId) {
		try {
			if (jCartItem == null) {
				return;
			}
			JSONObject jBindRules = jCartItem.optJSONObject("bindRules");
			if (jBindRules == null || jBindRules.length() <= 0) {// jBindRules为空时直接返回
				return;
			}
			JSONArray jSufficientRebate = jBindRules.optJSONArray("SufficientRebate");
			if (jSufficientRebate != null) {
				boolean isExist = false;
				int length = jSufficientRebate.length();
				for (int i = 0; i < length; i++) {
					JSONObject jRuleId = jSufficientRebate.optJSONObject(i);
					if (jRuleId != null) {
						String rId = jRuleId.optString("ruleId");
						if (rId.equals(ruleId)) {
							isExist = true;
							break;
						}
					}
				}
				if (!isExist) {
					JSONObject jRuleId = new JSONObject();
					jRuleId.put("ruleId", ruleId);
					jSufficientRebate.put(jRuleId);
					return;
				}
			} else {
				jSufficientRebate = new JSONArray();
				JSONObject jRuleId = new JSONObject();
				jRuleId.put("ruleId", ruleId);
				jSufficientRebate.put(jRuleId);
				jBindRules.put("SufficientRebate", jSufficientRebate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes entries carrying this ruleId from bindRules.SufficientRebate and, once the array is
	 * empty, drops the item's useSufRebate key. Items without bindRules or the array are
	 * untouched; exceptions are printed and swallowed.
	 */
	private void removeSufficientFlag(JSONObject jCartItem, String ruleId) {
		try {
			if (jCartItem == null) {
				return;
			}
			JSONObject jBindRules = jCartItem.optJSONObject("bindRules");
			if (jBindRules == null || jBindRules.length() <= 0) {// jBindRules为空时直接返回
				return;
			}else{
				JSONArray jSufficientRebate = jBindRules.optJSONArray("SufficientRebate");
				if (jSufficientRebate != null) {
					int length = jSufficientRebate.length();
					if (jSufficientRebate != null && length > 0) {
						for (int i = 0; i < length; i++) {
							JSONObject jRuleId = jSufficientRebate.optJSONObject(i);
							if (jRuleId != null) {
								String rId = jRuleId.optString("ruleId");
								if (rId.equals(ruleId)) {
									jSufficientRebate.remove(i);
								}
							}
						}
						if (jSufficientRebate.length() == 0) {
							jCartItem.remove("useSufRebate");
						}
					}
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}




}
