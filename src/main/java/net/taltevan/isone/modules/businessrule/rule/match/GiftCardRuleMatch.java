/*
 * Matches gift-card business rules of two types against a shopping cart, or against a single
 * product on a detail page when no cart items are given. The caller builds the object with a user
 * id and cart, sets the product id and product JSON for the detail-page case, then calls match
 * once per rule. State persists across calls: matched rules, rules grouped by type name, and rules
 * that apply on the detail page all accumulate in the instance's lists and map. Each cart match is
 * also written back into the cart through RuleMatchUtil.putGiftCardRulesToCart.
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
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品赠送礼品卡
 */

public class GiftCardRuleMatch implements IRuleMatch {

    /**
     * User being evaluated; the value "-1" is treated as an anonymous visitor who belongs only to
     * group "c_101".
     */
    String userId;

    /**
     * Cart passed in by the caller; match reads its items and merchant id and also writes matched
     * gift-card entries back into it.
     */
    JSONObject cart;

    /**
     * Overwritten from the cart's "merchantId" on every match call that has a non-empty cart.
     */
    String merchantId;
    
    /** 商品详情页查询规则时用 */
    JSONObject productJSON;
    
    /**
     * Product id for the detail-page case; it must be set before match whenever the cart is null
     * or empty.
     */
    String pID;

    // 符合此业务规则的BusinessruleRule
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();

    /**
     * Every rule passed to match for a handled type, keyed by the type's enum name, whether or not
     * it matched; a contains check keeps a rule from being listed twice.
     */
    Map<String, List<JSONObject>> businessRuleInfoMap = new ConcurrentHashMapExt<String, List<JSONObject>>();
    
    /**
     * Rules that apply to the product given by pID, filled only when there are no cart items.
     */
    List<JSONObject> isSureRules = new ArrayList<JSONObject>();

    /**
     * Only userId and cart are set here; pID and productJSON stay null until their setters run.
     */
    public GiftCardRuleMatch(String userId, JSONObject cart) {
        this.userId = userId;
        this.cart = cart;
    }

    /**
     * Returns true only if the rule produced at least one gift-card entry in the cart; on the
     * detail-page path it always returns false and reports through getSureRules instead. Any
     * condition check that fails uses break to leave the switch, so the result stays false.
     */
    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean isMatch = false;

        JSONObject strCartItems = new JSONObject();
        Collection<JSONObject> itemList = null;
        // A null or empty cart leaves itemList null, which later selects the detail-page branch;
        // items are taken in key order through a TreeMap so their processing order is stable.
        if (this.cart != null && this.cart.length() > 0) {
            strCartItems = cart.optJSONObject("items");
            merchantId = cart.optString("merchantId");
            //对购物车商品进行排序
            TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());//排序后的Map
            itemList = treeMapCartItems.values();//排序后的商品列表
        }
        String businessType = rule.optString("businessType");
        JSONObject condition = rule.optJSONObject("condition");
        JSONObject operation = rule.optJSONObject("operation");
        JSONObject special = rule.optJSONObject("special");

        // Enum valueOf throws IllegalArgumentException if the rule's businessType names no
        // BusinessRuleType constant.
        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
        Vector<String> vUserGroupIds = null;
        
        //支持匿名访问时的规则扫描
        if (!userId.equalsIgnoreCase("-1")) {
            // Signed-in users get every member group from MemberGradeUtil, with "c_101" passed
            // along as well, so the group test below sees all of them.
            JSONObject user = MemberFunction.getUser(userId);
            String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");
            vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
        } else {
        	vUserGroupIds = new Vector<String>(Arrays.asList(new String[]{"c_101"}));
        }

        switch (businessRuleType) {
        /* 购物车中商品赠送礼品卡 */
        case productGiftCard:
            // The rule is registered before any condition is checked, so rules that fail still
            // appear in businessRuleInfoMap.
            if (businessRuleInfoMap.get(BusinessRuleType.productGiftCard.name()) == null) {
                List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                businessRuleInfo.add(rule);
                businessRuleInfoMap.put(BusinessRuleType.productGiftCard.name(), businessRuleInfo);
            } else {
                List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.productGiftCard.name());
                if (!businessRuleInfo.contains(rule)) {
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.productGiftCard.name(), businessRuleInfo);
                }
            }

            String p_userGroup = condition.optString("userGroup");// 用户组
            String p_useRuleObject = condition.optString("useRuleObject");// 适用对象:0:用户组;1:会员列表;int
            String p_memberListFieldId = condition.optString("memberListFieldId");// 会员列表字段Id
            // getString, unlike the optString calls around it, throws if consumeProduct is absent
            // from the condition.
            String strConsumeProduct = condition.getString("consumeProduct");
            JSONArray consumeProduct = RuleMatchUtil.stringToJSONArray(strConsumeProduct);
            String p_consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
            String p_consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");
            
            //判断用户是否满足适用对象条件
            if (StringUtils.isNotBlank(p_useRuleObject) && p_useRuleObject.equalsIgnoreCase("1")) {
                // A useRuleObject of "1" means a member list decides eligibility; if no list field
                // id is configured, no user restriction applies at all.
                if (StringUtils.isNotBlank(p_memberListFieldId)) {
                    boolean is_useRuleObject = MemberListService.getBusinessRuleFromMemberList(p_memberListFieldId, userId);
                    if (!is_useRuleObject)
                        break;
                }
            } else {
                // Any other useRuleObject value, blank included, requires the rule's userGroup to
                // be one of the user's groups.
                if (!vUserGroupIds.contains(p_userGroup)) {
                    break;
                }    
            }

            if (itemList != null) {
                for (JSONObject cartItem : itemList) {
                    String productId = cartItem.optString("productId");
                    String skuId = cartItem.optString("skuId");
                    JSONObject attrs = cartItem.optJSONObject("attrs");
                    int amount = cartItem.optInt("amount");
                    String isPresent = cartItem.optString("isPresent"); // 是否是赠送的商品

                    // 判断赠送的商品不参与此业务规则,另外要求商品必须在消费商品范围内
                    if (StringUtils.isNotBlank(isPresent)
                            && (StringUtils.equalsIgnoreCase(isPresent, "1") 
                                || StringUtils.equalsIgnoreCase(isPresent, "0"))) {
                        // Any item whose isPresent is "1" or "0" is skipped, whatever it means
                        // beyond that; only a blank or other value lets the item through.
                        continue;
                    } else if (StringUtils.isNotBlank(productId)) {
                        // Only items inside the rule's consumeProduct list qualify; an item with a
                        // blank productId skips this check.
                        if (!RuleMatchUtil.isSpecialPrdouct(productId, consumeProduct)) {
                            continue;
                        }
                    }

                    // 计算购物车中单个商品的总成交价(count*price)-单个商品返利总和.
                    JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, amount, attrs);
                    long jTotalPrice = priceValue.optLong("totalPrice");
                    BigDecimal i_priceBigDecimal = new BigDecimal(jTotalPrice);

                    BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                    // Net total is the price total minus the per-unit rebate times quantity; for
                    // example a totalPrice of 3000, a rebate of 200 and amount 2 give 3000 - 400 =
                    // 2600.
                    i_priceBigDecimal = i_priceBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(amount))));
                    jTotalPrice = i_priceBigDecimal.longValue();
                    
                    // 判断 消费金额
                    if (StringUtils.isNotBlank(p_consumeCategoryAmountBegin)) {
                        // Condition amounts are multiplied by 100 to match totalPrice's units; a
                        // begin of "25" becomes 2500, so the 2600 item above passes, while one
                        // netting 2400 would be skipped.
                        long temp = new BigDecimal(p_consumeCategoryAmountBegin).multiply(new BigDecimal("100")).longValue();
                        if (temp > jTotalPrice) {
                            continue;
                        }
                    }

                    // Upper bound works the same way: an end of "20" becomes 2000, and a net total
                    // of 2600 exceeds it, so that item is skipped.
                    if (StringUtils.isNotBlank(p_consumeCategoryAmountEnd)) {
                        long temp = new BigDecimal(p_consumeCategoryAmountEnd).multiply(new BigDecimal("100")).longValue();
                        if (temp < jTotalPrice) {
                            continue;
                        }
                    }

                    // 存入购物车
                    JSONObject giftCardRule = new JSONObject();
                    // In this rule type each qualifying item gets its own cart entry tied to its
                    // product and sku.
                    giftCardRule.put("ruleId", rule.optString("id"));
                    giftCardRule.put("productId", productId);
                    giftCardRule.put("skuId", skuId);
                    RuleMatchUtil.putGiftCardRulesToCart(cart, businessRuleType.name(), giftCardRule);
                    isMatch = true;
                    // The rule is appended once per qualifying item, so it can appear several
                    // times in matchBusinessRule after a single call.
                    matchBusinessRule.add(rule);
                }
            } else {
    			//执行到这里说明没有购物车参数, 是商品详情页计算可用业务规则.
            	boolean is_consumeProduct = true; //consumeProduct是否满足条件
            	// With a blank pID the product-range check is skipped, and the rule counts as
            	// applicable.
            	if( StringUtils.isNotBlank(pID)){ // 确定赠送商品范围
            		if (!RuleMatchUtil.isSpecialPrdouct(pID, consumeProduct)) {
            			is_consumeProduct = false;
            		}
            	}
            	if(is_consumeProduct && !isSureRules.contains(rule)){
            		isSureRules.add(rule);
            	}
            }
            break;
        /* 购物车中商品类目赠送礼品卡 */
        case categoryGiftCard:

            // Same registration as for productGiftCard, under the categoryGiftCard name.
            if (businessRuleInfoMap.get(BusinessRuleType.categoryGiftCard.name()) == null) {
                List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                businessRuleInfo.add(rule);
                businessRuleInfoMap.put(BusinessRuleType.categoryGiftCard.name(), businessRuleInfo);
            } else {
                List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.categoryGiftCard.name());
                if (!businessRuleInfo.contains(rule)) {
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.categoryGiftCard.name(), businessRuleInfo);
                }
            }

            String c_userGroup = condition.optString("userGroup");
            // 适用对象:0:用户组;1:会员列表;int
            String c_useRuleObject = condition.optString("useRuleObject");
            // 会员列表字段Id
            String c_memberListFieldId = condition.optString("memberListFieldId");
            // 适用品牌
            String c_brandListStr = condition.optString("brandList");
            JSONArray c_brandList = RuleMatchUtil.stringToJSONArray(c_brandListStr);
            // 消费分类(类目id)
            String c_consumeCategory = condition.optString("consumeCategory");
            JSONArray c_consumeCategoryArray = RuleMatchUtil.stringToJSONArray(c_consumeCategory);
            // 消费金额起始值
            String c_consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
            // 消费金额结束值
            String c_consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");

            // 特殊商品（商品ID）不参与此业务规则
            String c_specialProductStr = special.optString("specialProduct");
            // The special object's fields are read without a null check, so the rule must carry a
            // special section.
            JSONArray c_specialProduct = RuleMatchUtil.stringToJSONArray(c_specialProductStr);
            // 活动、抢购商品是否参与此业务规则;1：参与; 0：不参与
            int c_saleProduct = special.optInt("saleProduct");
            // 组合商品不参与此业务规则；1：参与；0：不参与
            int c_composeProduct = special.optInt("composeProduct");
            // 特殊类目（类目ID）不参与此业务规则;
            String c_specialCategoryStr = special.optString("specialCategory");
            JSONArray c_specialCategory = RuleMatchUtil.stringToJSONArray(c_specialCategoryStr);

            //判断用户是否满足适用对象条件
            if (StringUtils.isNotBlank(c_useRuleObject) && c_useRuleObject.equalsIgnoreCase("1")) {
                // User eligibility is tested exactly as in productGiftCard.
                if (StringUtils.isNotBlank(c_memberListFieldId)) {
                    boolean is_useRuleObject = MemberListService.getBusinessRuleFromMemberList(c_memberListFieldId, userId);
                    if (!is_useRuleObject)
                        break;
                }
            } else {
                if (!vUserGroupIds.contains(c_userGroup)) {
                    break;
                }    
            }

            // Collects the ids of every item that passes the filters; they all go into one cart
            // entry for the rule.
            JSONArray productIds = new JSONArray();
            if (itemList != null) {
                // Unlike productGiftCard, amounts are summed across qualifying items and the
                // thresholds apply to that sum.
                BigDecimal o_totalBigDecimal = new BigDecimal("0");
                for (JSONObject cartItem : itemList) {
                    String productId = cartItem.optString("productId");
                    JSONObject attrs = cartItem.optJSONObject("attrs");
                    int amount = cartItem.optInt("amount");
                    String isPresent = cartItem.optString("isPresent"); // 是否是赠送的商品
                    // 判断赠送的商品不参与此业务规则
                    if (StringUtils.isNotBlank(isPresent)
                            && (StringUtils.equalsIgnoreCase(isPresent, "1") 
                                || StringUtils.equalsIgnoreCase(isPresent, "0"))) {
                        continue;
                    } else {
                        // 适用商品类目
                        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);

                        // Because && binds tighter than ||, a sale product is excluded only when
                        // saleProduct is 0 and a compose product only when composeProduct is 0; an
                        // item is skipped if it is outside the categories or brands, is a special
                        // product, or is in a special category.
                        if (!RuleMatchUtil.isIncludeColumns(productId, c_consumeCategoryArray)
                                || !RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), c_brandList)
                                || RuleMatchUtil.isSpecialPrdouct(productId, c_specialProduct)
                                || RuleMatchUtil.isSaleProduct(productId, userId, merchantId, attrs) && c_saleProduct == 0
                                || RuleMatchUtil.isComposeProduct(productId) && c_composeProduct == 0
                                || RuleMatchUtil.isSpecialCategory(productId, c_specialCategory))
                            continue;

                        // The id is recorded before its price is computed, so every id listed here
                        // also adds to the total below.
                        productIds.put(productId);
                    }


                    // 计算购物车中单个商品的总成交价(count*price)-单个商品返利总和.
                    JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, amount, attrs);
                    // Here totalPrice is read as a string and parsed by BigDecimal, so the rebate
                    // subtraction keeps any fraction until longValue truncates the sum.
                    String jTotalPrice = priceValue.optString("totalPrice");
                    BigDecimal i_totalBigDecimal = new BigDecimal(jTotalPrice);
                    BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                    i_totalBigDecimal = i_totalBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(amount))));
                    
                    // Example: items netting 1500 and 2600 give a total of 4100.
                    o_totalBigDecimal = o_totalBigDecimal.add(i_totalBigDecimal);
                }
                // A zero total, which also covers the case where no item passed the filters, ends
                // the match without a cart entry.
                long o_total = o_totalBigDecimal.longValue();
                // 过滤金额为零的情况
                if (o_total == 0) break;
                
                // 判断 消费金额
                if (StringUtils.isNotBlank(c_consumeCategoryAmountBegin)) {
                    // A begin of "40" becomes 4000, and the 4100 total meets it.
                    long temp = new BigDecimal(c_consumeCategoryAmountBegin).multiply(new BigDecimal("100")).longValue();
                    if (temp > o_total) {
                        break;
                    }
                }

                // An end of "50" becomes 5000; a total above that fails the rule.
                if (StringUtils.isNotBlank(c_consumeCategoryAmountEnd)) {
                    long temp = new BigDecimal(c_consumeCategoryAmountEnd).multiply(new BigDecimal("100")).longValue();
                    if (temp < o_total) {
                        break;
                    }
                }

                // 存入购物车
                JSONObject giftCardRule = new JSONObject();
                giftCardRule.put("ruleId", rule.optString("id"));
                // productIds is the JSONArray of all qualifying item ids, so one entry covers the
                // whole category purchase.
                giftCardRule.put("productIds", productIds);
                RuleMatchUtil.putGiftCardRulesToCart(cart, businessRuleType.name(), giftCardRule);
                // Here the rule is added to matchBusinessRule once per matching call, not once per
                // item.
                isMatch = true;
                matchBusinessRule.add(rule);
            } else{
            	//执行到这里说明没有购物车参数, 没有消费积分或消费金额。 是商品详情页计算可用业务规则.
    			JSONObject attrs = productJSON.optJSONObject("attrs");
            	// Every flag starts true and is cleared by the same exclusion tests used in the
            	// cart loop, applied to pID and productJSON; productJSON must be set before this
            	// path runs.
            	boolean isC_consumeCategoryArray = true;
            	boolean isC_brandList = true;
            	boolean isC_specialProduct = true;
            	boolean isC_saleProduct = true;
            	boolean isC_composeProduct = true;
            	boolean isC_specialCategory = true;
        		if(!RuleMatchUtil.isIncludeColumns(pID, c_consumeCategoryArray)){isC_consumeCategoryArray = false;}
        		if(!RuleMatchUtil.isIncludeBrand(productJSON.optString("brandColumnId"), c_brandList)){isC_brandList = false;}
        		if(RuleMatchUtil.isSpecialPrdouct(pID, c_specialProduct)){isC_specialProduct = false;}
        		if (RuleMatchUtil.isSaleProduct(pID, userId, merchantId, attrs) && c_saleProduct == 0){isC_saleProduct = false;}
        		if (RuleMatchUtil.isComposeProduct(pID) && c_composeProduct == 0){isC_composeProduct = false;}
        		if (RuleMatchUtil.isSpecialCategory(pID, c_specialCategory)){isC_specialCategory = false;}
        		// The rule is recorded as applicable only when all six tests pass, and only once.
        		if(isC_consumeCategoryArray && isC_brandList && isC_specialProduct && isC_saleProduct && isC_composeProduct && isC_specialCategory){
        			if(!isSureRules.contains(rule)){
        				isSureRules.add(rule);
        			}
        		}
            	
            }
            break;
        // Rule types other than the two gift-card types are ignored and yield false without being
        // registered.
        default:
            break;
        }
        return isMatch;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public JSONObject getCart() {
        return cart;
    }

    public void setCart(JSONObject cart) {
        this.cart = cart;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    @Override
    public List<JSONObject> getMatchBusinessRule() {
        // The live list is returned, so rules gathered by later match calls show up in it.
        return matchBusinessRule;
    }

    public void setMatchBusinessRule(List<JSONObject> matchBusinessRule) {
        // Replaces the list that later matches append to.
        this.matchBusinessRule = matchBusinessRule;
    }

    public Map<String, List<JSONObject>> getBusinessRuleInfoMap() {
        // Returns the live map of registered rules keyed by BusinessRuleType name.
        return businessRuleInfoMap;
    }

	public void setProductJSON(JSONObject productJSON) {
		// Needed on the detail-page path for the categoryGiftCard attrs and brandColumnId.
		this.productJSON = productJSON;
	}

	public void setpID(String pID) {
		// Sets the product checked on the detail-page path when the cart is null or empty.
		this.pID = pID;
	}

	public List<JSONObject> getSureRules() {
		// Returns the live list of rules found applicable on the detail-page path.
		return isSureRules;
	}

}
