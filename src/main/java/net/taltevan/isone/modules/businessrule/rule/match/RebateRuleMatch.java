/*
 * Evaluates one rebate business rule at a time against a shopping cart, or against a single
 * product when the cart is empty, and records the outcome in this object's lists and map. Each
 * match call reads the rule's businessType, condition and operation, checks that the user falls in
 * the rule's audience, then runs the product, category or order branch. With cart items, each
 * qualifying item gets a per-unit rebate written onto it, or for order rules the cart gets a
 * single rebate, and the rule joins matchBusinessRule. With no items, the rule joins isSureRules
 * if pID passes that branch's product filters. Repeated calls on one instance share these
 * collections, whose contains checks stop the same rule object from being listed twice.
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
 * One instance serves one user and one cart; the values given through setProductJSON and setpID
 * matter only when the cart is empty.
 */
public class RebateRuleMatch implements IRuleMatch {

    /**
     * Member id whose grades decide the audience check; the value "-1" skips the member lookup and
     * uses group c_101 alone.
     */
    String userId;

    /**
     * Overwritten from the cart's merchantId on every match call with a non-empty cart, then
     * passed to the price and sale lookups.
     */
    String merchantId;

    /**
     * Holds the items map under "items"; an empty object switches match to single-product mode,
     * and order rules write their rebate onto it.
     */
    JSONObject cart;

    /**
     * Read for attrs and brandColumnId only in the category and order single-product paths; it
     * stays null unless setProductJSON is called.
     */
    JSONObject productJSON;

    /**
     * Product id checked by the single-product paths; in the product branch a blank value lets the
     * rule through.
     */
    String pID;

    /**
     * Rules that wrote at least one rebate during a match call, each listed once.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();

    /**
     * Every rule that reached a branch, grouped by BusinessRuleType name; a rule is added before
     * the audience check, so it appears here even if it then fails.
     */
    Map<String, List<JSONObject>> businessRuleInfoMap = new ConcurrentHashMapExt<String, List<JSONObject>>();

    /**
     * Rules whose filters accept pID in single-product mode.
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

    /**
     * merchantId is not set here; match takes it from the cart.
     */
    public RebateRuleMatch(String userId, JSONObject cart) {
        this.userId = userId;
        this.cart = cart;
    }


    public void setProductJSON(JSONObject productJSON) {
        this.productJSON = productJSON;
    }

    public void setpID(String pID) {
        this.pID = pID;
    }

    /**
     * Returns the live list, so later match calls keep adding to what the caller holds.
     */
    public List<JSONObject> getSureRules() {
        return isSureRules;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, List<JSONObject>> getBusinessRuleInfoMap() {
        return businessRuleInfoMap;
    }

    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    /**
     * Returns true only when this call wrote a rebate to a cart item or to the cart;
     * single-product mode always returns false and reports through isSureRules instead. A break
     * out of the switch, as on a failed audience or amount check, ends the call with the value
     * reached so far.
     */
    @Override
    public boolean match(JSONObject rule) throws Exception {

        boolean isMatch = false;

        JSONObject strCartItems = new JSONObject();

        Collection<JSONObject> itemList = null;
        // Items are copied into a TreeMap so they are visited in ascending key order; without
        // items, itemList stays null and every branch below takes its single-product path.
        if (cart.length() > 0) {
            strCartItems = cart.optJSONObject("items");
            merchantId = cart.optString("merchantId");
            TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());
            itemList = treeMapCartItems.values();
        }

        String businessType = rule.optString("businessType");
        JSONObject condition = rule.optJSONObject("condition");
        JSONObject operation = rule.optJSONObject("operation");
        // valueOf throws IllegalArgumentException when businessType names no constant, including
        // the empty string returned for a missing key.
        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);

        Vector<String> vUserGroupIds = null;
        // The member's grades come from MemberGradeUtil with c_101 passed along; for "-1" the list
        // holds c_101 only, so such a user meets only rules targeting that group.
        if (!userId.equalsIgnoreCase("-1")) {
            //计算包括用户所属的所有会员等级
            JSONObject user = MemberFunction.getUser(userId);//用户
            String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");//所有等级
            vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
        } else {
            vUserGroupIds = new Vector<String>(Arrays.asList("c_101"));
        }

        switch (businessRuleType) {
            case productRebate: {

                // The rule is recorded under its type before any check, so this map lists rules
                // considered, not rules matched; the put after add stores the same list that is
                // already in the map.
                if (businessRuleInfoMap.get(BusinessRuleType.productRebate.name()) == null) {
                    List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.productRebate.name(), businessRuleInfo);
                } else {
                    List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.productRebate.name());
                    if (!businessRuleInfo.contains(rule)) {
                        businessRuleInfo.add(rule);
                        businessRuleInfoMap.put(BusinessRuleType.productRebate.name(), businessRuleInfo);
                    }
                }

                String userGroup = condition.optString("userGroup");
                //选择目标客户
                String useRuleObject = condition.optString("useRuleObject");
                String memberListFieldId = condition.optString("memberListFieldId");

                // getString, unlike the opt calls, throws when consumeProduct is absent.
                String strConsumeProduct = condition.getString("consumeProduct");
                JSONArray consumeProduct = RuleMatchUtil.stringToJSONArray(strConsumeProduct);
                // optInt gives 0 for missing keys, so a rule without consumeNumber uses the
                // min/max range, and one that also lacks consumeMaxNumber then rejects every
                // positive quantity.
                int consumeMinNumber = condition.optInt("consumeMinNumber");
                int consumeMaxNumber = condition.optInt("consumeMaxNumber");
                int consumeNumber = condition.optInt("consumeNumber");

                // discountType 1 means a cash amount; any other value, including a missing one
                // read as 0, is treated as a percentage.
                int discountType = operation.optInt("discountType");
                int discountPrice = operation.optInt("discountPrice");

                BigDecimal discountPriceBigDecimal = new BigDecimal(discountPrice);

                //选择目标客户
                if (StringUtils.isNotBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1")) {
                    if (StringUtils.isNotBlank(memberListFieldId)) {
                        if (!MemberListService.getBusinessRuleFromMemberList(memberListFieldId, userId)) {
                            break;
                        }
                    }
                } else {
                    if (!vUserGroupIds.contains(userGroup)) {
                        break;
                    }
                }

                if (itemList != null) {
                    for (JSONObject cartItem : itemList) {
                        String isPresent = cartItem.optString("isPresent");
                        String productId = cartItem.optString("productId");
                        JSONObject atts = cartItem.optJSONObject("attrs");
                        int productAmount = cartItem.optInt("amount");
                        //跳过赠品以及不在指定商品里的商品
                        if (StringUtils.isNotBlank(isPresent)
                                || StringUtils.isNotBlank(productId) && !RuleMatchUtil.isSpecialPrdouct(productId, consumeProduct)) {
                            continue;
                        }
                        int rebateAmount = 0;
                        //判断是否有消费多少返利多少的规则
                        if (consumeNumber > 0) {
                            rebateAmount = productAmount / consumeNumber;//获取返利的倍数
                            if (rebateAmount == 0) {
                                continue;
                            }
                        } else {
                            if (productAmount < consumeMinNumber || productAmount > consumeMaxNumber) {
                                continue;
                            }
                            rebateAmount = productAmount;
                        }
                        //商品的总金额
                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, rebateAmount, atts);
                        String pTotalPrice = priceValue.optString("totalPrice");//得出的是购物车中‘量’乘以‘单价’
                        BigDecimal priceBigDecimal = new BigDecimal(pTotalPrice);
                        //判断折扣
                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                        // The value from getCartItemRebateTotal, scaled by rebateAmount, is taken
                        // off the base, so the base depends on what the item already carries when
                        // this rule runs.
                        priceBigDecimal = priceBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(rebateAmount))));

                        if (discountType == 1) {//如果折扣是现金
                            // A cash discount is a fixed amount in yuan turned into cents, for
                            // example 5 becomes 500, given once per whole rebate unit when
                            // consumeNumber is set. It does not depend on the item price.
                            discountPriceBigDecimal = new BigDecimal(discountPrice).multiply(new BigDecimal("100")).multiply(new BigDecimal(consumeNumber > 0 ? rebateAmount : 1));//乘以100，转化为分
                        } else {//折扣是打折
                            // Percentage case: discountPrice 10 on a base of 6000 gives 600.
                            discountPriceBigDecimal = priceBigDecimal.multiply(new BigDecimal(discountPrice).divide(new BigDecimal("100")));//打完折的总金额
                        }
                        //均分到每一个商品上
                        discountPriceBigDecimal = discountPriceBigDecimal.divide(new BigDecimal(String.valueOf(productAmount)), 0, 1);
                        // The entry pairs the rule id with the per-unit value and is stored on the
                        // item under the type name; rule.getString throws if the rule has no id.
                        JSONObject rebatePrice = new JSONObject();
                        rebatePrice.put("ruleId", rule.getString("id"));
                        rebatePrice.put("price", discountPriceBigDecimal.longValue());
                        RuleMatchUtil.putRebateRulesToCartItme(cartItem, businessRuleType.name(), rebatePrice);

                        isMatch = true;

                        if (!matchBusinessRule.contains(rule)) {
                            matchBusinessRule.add(rule);
                        }
                    }
                } else {
                    // Single-product mode: the rule is kept as applicable unless a non-blank pID
                    // falls outside consumeProduct.
                    boolean is_consumeProduct = true;
                    if (StringUtils.isNotBlank(pID)) {
                        if (!RuleMatchUtil.isSpecialPrdouct(pID, consumeProduct)) {
                            is_consumeProduct = false;
                        }
                    }

                    if (is_consumeProduct) {
                        if (!isSureRules.contains(rule)) {
                            isSureRules.add(rule);
                        }
                    }
                }

                break;
            }
            case categoryRebate: {

                if (businessRuleInfoMap.get(BusinessRuleType.categoryRebate.name()) == null) {
                    List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.categoryRebate.name(), businessRuleInfo);
                } else {
                    List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.categoryRebate.name());
                    if (!businessRuleInfo.contains(rule)) {
                        businessRuleInfo.add(rule);
                        businessRuleInfoMap.put(BusinessRuleType.categoryRebate.name(), businessRuleInfo);
                    }
                }

                // special holds the exclusion lists and the sale and compose flags read below.
                JSONObject special = rule.optJSONObject("special");

                String c_userGroup = condition.optString("userGroup");
                //选择目标客户
                String c_useRuleObject = condition.optString("useRuleObject");
                String c_memberListFieldId = condition.optString("memberListFieldId");
                //品牌设置
                String c_brandListStr = condition.optString("brandList");
                // Brand and category limits arrive as strings and are parsed into arrays by
                // RuleMatchUtil.stringToJSONArray.
                JSONArray c_brandList = RuleMatchUtil.stringToJSONArray(c_brandListStr);
                //商品分类
                String c_consumeCategory = condition.optString("consumeCategory");
                JSONArray c_consumeCategoryArray = RuleMatchUtil.stringToJSONArray(c_consumeCategory);
                //金额范围
                String c_consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
                String c_consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");
                //排除的商品
                String c_specialProductStr = special.optString("specialProduct");
                JSONArray c_specialProduct = RuleMatchUtil.stringToJSONArray(c_specialProductStr);

                String c_specialCategoryStr = special.optString("specialCategory");
                JSONArray c_specialCategory = RuleMatchUtil.stringToJSONArray(c_specialCategoryStr);

                int c_discountPrice = operation.optInt("discountPrice");
                int c_discountType = operation.optInt("discountType");
                BigDecimal c_discountPriceBigDecimal = new BigDecimal(c_discountPrice);
                // A flag of 0, which is also the default when absent, shuts out sale items or
                // compose products; any other value lets them in.
                int c_saleProduct = special.optInt("saleProduct");
                int c_composeProduct = special.optInt("composeProduct");

                //选择目标客户
                if (StringUtils.isNotBlank(c_useRuleObject) && c_useRuleObject.equalsIgnoreCase("1")) {

                    if (StringUtils.isNotBlank(c_memberListFieldId)) {
                        if (!MemberListService.getBusinessRuleFromMemberList(c_memberListFieldId, userId)) {
                            break;
                        }

                    }

                } else {
                    if (!vUserGroupIds.contains(c_userGroup)) {
                        break;
                    }
                }


                // First pass: filter items and add up their net totals. The rebate is only written
                // in a second pass after the whole-range check, so a failed check leaves every
                // item untouched.
                BigDecimal totalBigDecimal = new BigDecimal("0");

                List<JSONObject> products = new ArrayList<JSONObject>();

                if (itemList != null) {
                    for (JSONObject cartItem : itemList) {
                        String isPresent = cartItem.optString("isPresent");
                        String productId = cartItem.optString("productId");
                        JSONObject atts = cartItem.optJSONObject("attrs");
                        int productAmount = cartItem.optInt("amount");
                        //赠品不参与返利
                        if (StringUtils.isNotBlank(isPresent)) {
                            // Only isPresent "1" or "0", in any case, marks a gift here; other
                            // non-blank values still take part, unlike in the product branch.
                            if (StringUtils.equalsIgnoreCase(isPresent, "1") || StringUtils.equalsIgnoreCase(isPresent, "0")) {
                                continue;
                            }
                        }
                        // jProduct is used only for its brandColumnId.
                        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                        //判断分类是否包括消费分类栏目
                        if (!RuleMatchUtil.isIncludeColumns(productId, c_consumeCategoryArray)) {
                            continue;
                        }
                        //判断品牌是否包括在排除的品牌里面
                        if (!RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), c_brandList)) {
                            continue;
                        }

                        if (RuleMatchUtil.isSpecialPrdouct(productId, c_specialProduct)) {
                            continue;
                        }

                        if (RuleMatchUtil.isSaleProduct(productId, userId, merchantId, atts)) {
                            if (c_saleProduct == 0) {
                                continue;
                            }
                        }

                        if (RuleMatchUtil.isComposeProduct(productId)) {
                            if (c_composeProduct == 0) {
                                continue;
                            }
                        }

                        if (RuleMatchUtil.isSpecialCategory(productId, c_specialCategory)) {
                            continue;
                        }

                        // Item net is totalPrice for the full amount minus the existing rebate
                        // value times that amount.
                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, productAmount, atts);
                        String jTotalPrice = priceValue.optString("totalPrice");//得出的是购物车中‘量’乘以‘单价’
                        BigDecimal itemTotalBigDecimal = new BigDecimal(jTotalPrice);

                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                        itemTotalBigDecimal = itemTotalBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(productAmount))));
                        totalBigDecimal = totalBigDecimal.add(itemTotalBigDecimal);

                        products.add(cartItem);

                    }

                    // longValue drops any fraction; a total of 0, as when nothing qualified, ends
                    // the rule with no match.
                    long total = totalBigDecimal.longValue();
                    if (total == 0) {
                        break;
                    }

                    // Bounds are given in whole units and scaled by 100 to the total's units:
                    // begin "50" means 5000, and a total below it fails. Both bounds are
                    // inclusive, and a blank bound is not checked.
                    if (StringUtils.isNotBlank(c_consumeCategoryAmountBegin)) {
                        long temp = new BigDecimal(c_consumeCategoryAmountBegin).multiply(new BigDecimal("100")).longValue();
                        if (temp > total) {
                            break;
                        }
                    }

                    if (StringUtils.isNotBlank(c_consumeCategoryAmountEnd)) {
                        long temp = new BigDecimal(c_consumeCategoryAmountEnd).multiply(new BigDecimal("100")).longValue();
                        if (temp < total) {
                            break;
                        }
                    }

                    // Second pass over the items kept by the first pass; the price and rebate
                    // values are fetched again rather than reused.
                    for (JSONObject cartItem : products) {
                        String productId = cartItem.optString("productId");
                        JSONObject atts = cartItem.optJSONObject("attrs");
                        int productAmount = cartItem.optInt("amount");
                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, productAmount, atts);
                        String pTotalPrice = priceValue.optString("totalPrice");
                        BigDecimal priceBigDecimal = new BigDecimal(pTotalPrice);

                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                        priceBigDecimal = priceBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(productAmount))));

                        if (c_discountType == 1) {//如果折扣是现金
                            // Cash case: every qualifying item gets the full amount spread over
                            // its own units, so 5 becomes 500, and 500 over 4 units is 125 each;
                            // the amount is not shared across items.
                            c_discountPriceBigDecimal = new BigDecimal(c_discountPrice).multiply(new BigDecimal("100"));//乘以100，转化为分
                        } else {//折扣是打折
                            // Percentage case takes discountPrice percent of the item's net, for
                            // example 20 on 5000 gives 1000 before the per-unit split.
                            c_discountPriceBigDecimal = priceBigDecimal.multiply(new BigDecimal(c_discountPrice).divide(new BigDecimal("100")));//打完折的总金额
                        }
                        //均分到每一个商品上
                        c_discountPriceBigDecimal = c_discountPriceBigDecimal.divide(new BigDecimal(String.valueOf(productAmount)), 0, 1);

                        JSONObject rebatePrice = new JSONObject();
                        rebatePrice.put("ruleId", rule.getString("id"));
                        rebatePrice.put("price", c_discountPriceBigDecimal.longValue());
                        RuleMatchUtil.putRebateRulesToCartItme(cartItem, businessRuleType.name(), rebatePrice);
                        isMatch = true;
                        if (!matchBusinessRule.contains(rule)) {
                            matchBusinessRule.add(rule);
                        }
                    }
                } else {
                    // Single-product mode runs the same filters on pID and productJSON, each
                    // clearing its own flag; all flags must hold for the rule to count.
                    JSONObject atts = productJSON.optJSONObject("attrs");

                    boolean isC_consumeCategoryArray = true;
                    boolean isC_brandList = true;
                    boolean isC_specialProduct = true;
                    boolean isC_saleProduct = true;
                    boolean isC_composeProduct = true;
                    boolean isC_specialCategory = true;


                    //判断分类是否包括消费分类栏目
                    if (!RuleMatchUtil.isIncludeColumns(pID, c_consumeCategoryArray)) {
                        isC_consumeCategoryArray = false;
                    }
                    //判断品牌是否包括在排除的品牌里面
                    if (!RuleMatchUtil.isIncludeBrand(productJSON.optString("brandColumnId"), c_brandList)) {
                        isC_brandList = false;
                    }

                    if (RuleMatchUtil.isSpecialPrdouct(pID, c_specialProduct)) {
                        isC_specialProduct = false;
                    }

                    if (RuleMatchUtil.isSaleProduct(pID, userId, merchantId, atts)) {
                        if (c_saleProduct == 0) {
                            isC_saleProduct = false;
                        }
                    }

                    if (RuleMatchUtil.isComposeProduct(pID)) {
                        if (c_composeProduct == 0) {
                            isC_composeProduct = false;
                        }
                    }

                    if (RuleMatchUtil.isSpecialCategory(pID, c_specialCategory)) {
                        isC_specialCategory = false;
                    }

                    if (isC_consumeCategoryArray && isC_brandList && isC_specialProduct && isC_saleProduct && isC_composeProduct && isC_specialCategory) {
                        if (!isSureRules.contains(rule)) {
                            isSureRules.add(rule);
                        }
                    }

                }

                break;
            }
            case orderReBate: {


                if (businessRuleInfoMap.get(BusinessRuleType.orderReBate.name()) == null) {
                    List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.orderReBate.name(), businessRuleInfo);
                } else {
                    List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.orderReBate.name());
                    if (!businessRuleInfo.contains(rule)) {
                        businessRuleInfo.add(rule);
                        businessRuleInfoMap.put(BusinessRuleType.orderReBate.name(), businessRuleInfo);
                    }
                }

                // o_special provides the excluded products and categories and the sale and compose
                // flags.
                JSONObject o_special = rule.optJSONObject("special");


                String o_userGroup = condition.optString("userGroup");
                //选择目标客户
                String o_useRuleObject = condition.optString("useRuleObject");
                String o_memberListFieldId = condition.optString("memberListFieldId");


                // Unlike categoryRebate there is no category or brand filter; the amount range
                // applies to the total of all qualifying items.
                String o_consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
                String o_consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");

                String o_specialProductStr = o_special.optString("specialProduct");
                JSONArray o_specialProduct = RuleMatchUtil.stringToJSONArray(o_specialProductStr);

                String o_specialCategoryStr = o_special.optString("specialCategory");
                JSONArray o_specialCategory = RuleMatchUtil.stringToJSONArray(o_specialCategoryStr);

                int o_discountPrice = operation.optInt("discountPrice");
                int o_discountType = operation.optInt("discountType");
                BigDecimal o_discountPriceBigDecimal = new BigDecimal(o_discountPrice);
                int o_saleProduct = o_special.optInt("saleProduct");
                int o_composeProduct = o_special.optInt("composeProduct");

                //选择目标客户
                if (StringUtils.isNotBlank(o_useRuleObject) && o_useRuleObject.equalsIgnoreCase("1")) {

                    if (StringUtils.isNotBlank(o_memberListFieldId)) {
                        if (!MemberListService.getBusinessRuleFromMemberList(o_memberListFieldId, userId)) {
                            break;
                        }

                    }

                } else {
                    if (!vUserGroupIds.contains(o_userGroup)) {
                        break;
                    }
                }


                BigDecimal o_totalBigDecimal = new BigDecimal("0");

                List<JSONObject> o_products = new ArrayList<JSONObject>();

                if (itemList != null) {
                    for (JSONObject cartItem : itemList) {
                        String isPresent = cartItem.optString("isPresent");
                        String productId = cartItem.optString("productId");
                        JSONObject atts = cartItem.optJSONObject("attrs");
                        int productAmount = cartItem.optInt("amount");

                        //赠品不参与返利
                        if (StringUtils.isNotBlank(isPresent)) {
                            if (StringUtils.equalsIgnoreCase(isPresent, "1") || StringUtils.equalsIgnoreCase(isPresent, "0")) {
                                continue;
                            }
                        }

                        //是否在指定商品里
                        int size = o_specialProduct.length();
                        boolean isSpecialProduct = false;
                        for (int i = 0; i < size; i++) {
                            JSONObject temp = o_specialProduct.optJSONObject(i);
                            String tempId = temp.optString("id");
                            if (productId.equalsIgnoreCase(tempId)) {
                                isSpecialProduct = true;
                                break;
                            }
                        }
                        if (isSpecialProduct) {
                            continue;
                        }

                        if (RuleMatchUtil.isSaleProduct(productId, userId, merchantId, atts)) {
                            if (o_saleProduct == 0) {
                                continue;
                            }
                        }

                        if (RuleMatchUtil.isComposeProduct(productId)) {
                            if (o_composeProduct == 0) {
                                continue;
                            }
                        }

                        if (RuleMatchUtil.isSpecialCategory(productId, o_specialCategory)) {
                            continue;
                        }

                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, productAmount, atts);
                        String jTotalPrice = priceValue.optString("totalPrice");//得出的是购物车中‘量’乘以‘单价’
                        BigDecimal itemTotalBigDecimal = new BigDecimal(jTotalPrice);

                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                        itemTotalBigDecimal = itemTotalBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(productAmount))));
                        o_totalBigDecimal = o_totalBigDecimal.add(itemTotalBigDecimal);

                        o_products.add(cartItem);
                    }

                    // The cart-level amount from getCartRebateTotal is taken off the sum once, not
                    // per item.
                    BigDecimal oTotalRebatePrice = RuleMatchUtil.getCartRebateTotal(cart);
                    o_totalBigDecimal = o_totalBigDecimal.subtract(oTotalRebatePrice);

                    long o_total = o_totalBigDecimal.longValue();
                    // A net of 0 ends the rule; the bounds below are scaled and compared as in
                    // categoryRebate.
                    if (o_total == 0) {
                        break;
                    }

                    if (StringUtils.isNotBlank(o_consumeCategoryAmountBegin)) {
                        long temp = new BigDecimal(o_consumeCategoryAmountBegin).multiply(new BigDecimal("100")).longValue();
                        if (temp > o_total) {
                            break;
                        }
                    }

                    if (StringUtils.isNotBlank(o_consumeCategoryAmountEnd)) {
                        long temp = new BigDecimal(o_consumeCategoryAmountEnd).multiply(new BigDecimal("100")).longValue();
                        if (temp < o_total) {
                            break;
                        }
                    }


                    // Cash case: discountPrice 30 becomes 3000 for the whole order.
                    if (o_discountType == 1) {//如果折扣是现金
                        o_discountPriceBigDecimal = o_discountPriceBigDecimal.multiply(new BigDecimal("100"));//乘以100，转化为分
                    } else {//折扣是打折
                        // Percentage case takes the complement: total 20000 with discountPrice 90
                        // gives 20000 × 0.10 = 2000, whereas the item branches take discountPrice
                        // percent directly.
                        o_discountPriceBigDecimal = o_totalBigDecimal.multiply(new BigDecimal("1").subtract(o_discountPriceBigDecimal.divide(new BigDecimal("100"))));//打折的折扣
                    }

                    JSONObject rebatePrice = new JSONObject();
                    rebatePrice.put("ruleId", rule.getString("id"));
                    // longValue truncates any fraction; this single entry goes to the cart itself
                    // through putRebateRulesToCart, not to the items.
                    rebatePrice.put("price", o_discountPriceBigDecimal.longValue());
                    RuleMatchUtil.putRebateRulesToCart(cart, businessRuleType.name(), rebatePrice);
                    isMatch = true;
                    if (!matchBusinessRule.contains(rule)) {
                        matchBusinessRule.add(rule);
                    }

                } else {

                    // Single-product mode checks only the sale, compose and excluded-category
                    // filters; specialProduct is not consulted here.
                    JSONObject atts = productJSON.optJSONObject("attrs");
                    boolean isO_saleProduct = true;
                    boolean isO_composeProduct = true;
                    boolean isO_specialCategory = true;


                    if (RuleMatchUtil.isSaleProduct(pID, userId, merchantId, atts)) {
                        if (o_saleProduct == 0) {
                            isO_saleProduct = false;
                        }
                    }

                    if (RuleMatchUtil.isComposeProduct(pID)) {
                        if (o_composeProduct == 0) {
                            isO_composeProduct = false;
                        }
                    }

                    if (RuleMatchUtil.isSpecialCategory(pID, o_specialCategory)) {
                        isO_specialCategory = false;
                    }

                    if (isO_saleProduct && isO_composeProduct && isO_specialCategory) {
                        if (!isSureRules.contains(rule)) {
                            isSureRules.add(rule);
                        }
                    }

                }

                break;
            }
            // Other rule types record nothing in the map or lists and return false.
            default: {
                break;
            }
        }

        return isMatch;
    }
}
