/*
 * Takes snapshots of the promotion rules attached to a shopping-cart JSON and checks whether the
 * rules recorded in the cart still hold after the cart changes. The build*Hm methods use
 * RuleMatchUtil to read rule arrays of fixed types, from the cart or from each item, and copy them
 * into a map keyed by cartType_merchantId_ruleType or productId_skuId_ruleType. A caller builds
 * one map before a cart operation and one after, then passes both to contains, rebateContains,
 * categroyContains, deliveryContains or giftCardContains. presentContains, integralContains and
 * useCardContains instead recompute values through the engine's services and compare them with
 * what the cart stores. Each check returns false at its first mismatch and true only when nothing
 * fails.
 */
package net.taltevan.isone.modules.businessrule.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.businessrule.BusinessruleFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.businessrule.rule.match.RuleMatchUtil;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.shoppingcart.CommonCartUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  根据现有购物车构建
 *   productRebate                           商品返利
 *   categoryRebate                          分类返利
 *   orderReBate                             订单返利
 *   productDelivery                         商品赠送运费
 *   categoryDelivery                        分类赠送运费
 *   productGiftCard                         商品赠送礼品卡
 *   categoryGiftCard                        分类赠送礼品卡
 *   categroySufficientRebate                分类满足金额兑换现金
 *   productPresent                          商品促销购买商品满足条件赠送商品
 *   orderIntegral                           商品积分
 *   productUseCard                          商品使用礼品卡
 *   categoryUseCard                         分类使用礼品卡
 */
public class CheckCartUtil {

    /**
     * 将所有规则按照类型组成对应的map
     *
     * @param productRules
     * @param cart
     */
    private static void buildByCart(ConcurrentHashMapExt<String, JSONArray> productRules, JSONObject cart, String ruleType) {
        // Any exception from the lookup or the parse is printed and swallowed, so on failure the
        // map simply has no entry for this key.
        try {

            //该类型的所有规则
            JSONArray tempRules = RuleMatchUtil.getCartRulesByType(cart, ruleType);
            // Re-parsing the string form builds a separate copy of the rules, so later edits to
            // the cart's own arrays do not change the snapshot held in the map.
            JSONArray rules = new org.json.JSONArray(tempRules.toString());
            //组装key的属性
            String cartType = cart.optString("cartType");
            String merchantId = cart.optString("merchantId");

            // For example, cartType "A", merchantId "m1" and ruleType "orderReBate" give
            // "A_m1_orderReBate". The type suffix keeps the several types built from one cart
            // apart in a shared map.
            String key = cartType + "_" + merchantId + "_" + ruleType;
            // put replaces any earlier entry under the same key.
            productRules.put(key, rules);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将所有规则按照类型组成对应的map
     *
     * @param productRules
     * @param item
     */
    private static void buildByCartItem(ConcurrentHashMapExt<String, JSONArray> productRules, JSONObject item, String ruleType) {
        try {

            //该类型的所有规则
            JSONArray tempRules = RuleMatchUtil.getItemRulesByType(item, ruleType);
            JSONArray rules = new org.json.JSONArray(tempRules.toString());
            //组装key的属性
            String productId = item.optString("productId");
            String skuId = item.optString("skuId");

            // Two items with the same productId and skuId produce the same key, so the item
            // processed later overwrites the earlier one's rules.
            String key = productId + "_" + skuId + "_" + ruleType;
            productRules.put(key, rules);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断购物车里的促销是否相同，方法适用与非商品数量变化的促销 比如返利促销 分类满赠礼
     *
     * @param beforeHm   购物车操作之前产生的hashmap
     * @param afterHm    购物车产生操作之后得到的hashmap
     * @return  TRUE 第一个MAP的规则都包含在第二个MAP中  FALSE 不包含
     * @throws Exception
     */
    public static boolean contains(ConcurrentHashMapExt<String, JSONArray> beforeHm, ConcurrentHashMapExt<String, JSONArray> afterHm) throws Exception {
        boolean check = false;
        // Only the keys of afterHm are walked, so a key present only in beforeHm is never
        // examined, and an empty afterHm yields true.
        for (Iterator afterIt = afterHm.keySet().iterator(); afterIt.hasNext(); ) {
            String key = (String) afterIt.next();
            // Every key of afterHm must also exist in beforeHm, because the result is used without
            // a null check.
            JSONArray beforeRules = beforeHm.get(key);
            JSONArray afterRules = afterHm.get(key);
            int beforeRuleSize = beforeRules.length();
            int afterRuleSize = afterRules.length();
            for (int i = 0; i < beforeRuleSize; i++) {
                JSONObject beforeRule = beforeRules.optJSONObject(i);
                String beforeRuleId = beforeRule.optString("ruleId");
                // containsFlag stays true while no matching rule has been found, so true here
                // means the earlier rule is missing from the later list.
                boolean containsFlag = true;
                for (int j = 0; j < afterRuleSize; j++) {
                    JSONObject afterRule = afterRules.optJSONObject(j);
                    String afterRuleId = afterRule.optString("ruleId");
                    // Rules match on ruleId alone, ignoring case. Price and other fields are not
                    // compared, so a rule whose amount changed still counts as present. Duplicate
                    // ids count once.
                    if (beforeRuleId.equalsIgnoreCase(afterRuleId)) {
                        containsFlag = false;
                        break;
                    }
                }
                if (containsFlag) {
                    return false;
                }
            }
        }
        check = true;
        return check;
    }

    /**
     * 根据现有购物车构建购物车里的返利促销规则Map
     *
     * @param cart
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt<String, JSONArray> buildRebateHm(JSONObject cart) throws Exception {
        ConcurrentHashMapExt<String, JSONArray> productRules = new ConcurrentHashMapExt<String, JSONArray>();
        Collection<JSONObject> itemList = new ArrayList<JSONObject>();
        // Items are read only from a non-empty cart, which must then contain an "items" object.
        if (cart.length() > 0) {
            JSONObject strCartItems = cart.getJSONObject("items");
            // The TreeMap sorts items by their key so traversal order is fixed; only the item
            // objects themselves are used.
            TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());
            itemList = treeMapCartItems.values();
        }
        // Each item adds two entries keyed productId_skuId_productRebate and
        // productId_skuId_categoryRebate. The cart-level orderReBate entry is added after the
        // loop.
        for (JSONObject item : itemList) {
            //商品返利
            buildByCartItem(productRules, item, BusinessRuleType.productRebate.name());
            //分类返利
            buildByCartItem(productRules, item, BusinessRuleType.categoryRebate.name());
        }

        //订单返利
        buildByCart(productRules, cart, BusinessRuleType.orderReBate.name());
        return productRules;
    }

    /**
     * 根据现有购物车构建购物车里的礼品卡促销规则Map
     *
     * @param cart
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt<String, JSONArray> buildGiftCardHm(JSONObject cart) throws Exception {


        // Both gift-card types are read from the cart level, not from items, giving keys
        // cartType_merchantId_productGiftCard and cartType_merchantId_categoryGiftCard.
        ConcurrentHashMapExt<String, JSONArray> productRules = new ConcurrentHashMapExt<String, JSONArray>();
        //商品赠送礼品卡
        buildByCart(productRules, cart, BusinessRuleType.productGiftCard.name());
        //分类赠送礼品卡
        buildByCart(productRules, cart, BusinessRuleType.categoryGiftCard.name());

        return productRules;
    }


    /**
     * 根据现有购物车构建购物车里的赠送运费促销规则Map
     *
     * @param cart
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt<String, JSONArray> buildDeliveryHm(JSONObject cart) throws Exception {


        // As with gift cards, both delivery types come from the cart level, so the map holds at
        // most two keys differing only by the type suffix.
        ConcurrentHashMapExt<String, JSONArray> productRules = new ConcurrentHashMapExt<String, JSONArray>();
        //商品免运费
        buildByCart(productRules, cart, BusinessRuleType.productDelivery.name());
        //分类免运费
        buildByCart(productRules, cart, BusinessRuleType.categoryDelivery.name());
        return productRules;
    }

    /**
     * 根据现有购物车构建购物车里的分类满赠促销规则Map
     *
     * @param cart
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt<String, JSONArray> buildCategroyHm(JSONObject cart) throws Exception {


        // Only categroySufficientRebate is collected, so the map holds at most one key,
        // cartType_merchantId_categroySufficientRebate.
        ConcurrentHashMapExt<String, JSONArray> productRules = new ConcurrentHashMapExt<String, JSONArray>();
        //分类满赠礼 分类满赠金额
        buildByCart(productRules, cart, BusinessRuleType.categroySufficientRebate.name());

        return productRules;
    }


    /**
     * 判断购物车里的返利促销是否相同
     *
     * @param beforeHm   购物车操作之前产生的hashmap
     * @param afterHm    购物车产生操作之后得到的hashmap
     * @return  TRUE 第一个MAP的规则都包含在第二个MAP中  FALSE 不包含
     * @throws Exception
     */
    public static boolean rebateContains(ConcurrentHashMapExt<String, JSONArray> beforeHm, ConcurrentHashMapExt<String, JSONArray> afterHm) throws Exception {
        boolean check = false;
        for (Iterator afterIt = afterHm.keySet().iterator(); afterIt.hasNext(); ) {
            String key = (String) afterIt.next();
            // A key that appears only after the operation is treated as having no earlier rules,
            // so it always passes.
            JSONArray beforeRules = beforeHm.get(key) != null ? beforeHm.get(key) : new JSONArray();
            JSONArray afterRules = afterHm.get(key);
            int beforeRuleSize = beforeRules.length();
            int afterRuleSize = afterRules.length();
            for (int i = 0; i < beforeRuleSize; i++) {
                JSONObject beforeRule = beforeRules.optJSONObject(i);
                String beforeRuleId = beforeRule.optString("ruleId");
                // Prices are compared as strings, so their textual forms must agree; 500 and 500.0
                // count as different.
                String beforePrice = beforeRule.optString("price");
                boolean containsFlag = true;
                for (int j = 0; j < afterRuleSize; j++) {
                    JSONObject afterRule = afterRules.optJSONObject(j);
                    String afterRuleId = afterRule.optString("ruleId");
                    String afterPrice = afterRule.optString("price");
                    // Both the id and the price must agree. For example, before {ruleId "R1",
                    // price "500"} matches after {ruleId "r1", price "500"}, but an after price of
                    // "450" makes the method return false.
                    if (beforeRuleId.equalsIgnoreCase(afterRuleId) && beforePrice.equalsIgnoreCase(afterPrice)) {
                        containsFlag = false;
                        break;
                    }
                }
                if (containsFlag) {
                    return false;
                }
            }
        }
        check = true;
        return check;
    }

    /**
     * 判断购物车里的商品是否满足附品促销
     *
     * @param merchantId
     * @param userId
     * @param cart
     * @return
     * @throws Exception
     */
    public static boolean presentContains(String merchantId, String userId, JSONObject cart) throws Exception {
        boolean check = false;
        Collection<JSONObject> itemList = new ArrayList<JSONObject>();
        // A null or empty cart skips the item loop, and checking moves straight to the order-level
        // rules.
        if (cart != null && cart.length() > 0) {
            JSONObject strCartItems = cart.getJSONObject("items");
            TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());
            itemList = treeMapCartItems.values();
        }
        for (JSONObject item : itemList) {
            String productId = item.optString("productId");
            String skuId = item.optString("skuId");
            //商品购买数量
            int procutAmount = item.optInt("amount");
            // This call is made once per item with that item's sku and product. The ids listed
            // under normalBusiness are what each stored rule's ruleId is matched against.
            JSONObject object = IsoneModulesEngine.applyRuleService.presentByCartApplyRule(skuId, productId, merchantId, userId, cart, false);
            JSONArray rules = object.optJSONArray("normalBusiness");
            JSONArray productPresentRule = RuleMatchUtil.getItemRulesByType(item, BusinessRuleType.productPresent.name());
            JSONArray categoryPresentRule = RuleMatchUtil.getItemRulesByType(item, BusinessRuleType.categoryPresent.name());
            int size = productPresentRule.length();
            //商品促销规则遍历
            for (int i = 0; i < size; i++) {
                JSONObject rule = productPresentRule.optJSONObject(i);
                String ruleId = rule.optString("ruleId");
                // amount is the gift quantity recorded on the stored rule, and it is checked
                // against the limit computed below.
                int amount = rule.optInt("amount");
                boolean flag = true;
                for (int j = 0; j < rules.length(); j++) {
                    JSONObject ruleTemp = rules.optJSONObject(j);
                    String tempRuleId = ruleTemp.optString("id");
                    if (tempRuleId.equalsIgnoreCase(ruleId)) {
                        flag = false;
                        break;
                    }
                }
                // A stored rule whose id is absent from the fresh normalBusiness list fails the
                // whole check.
                if (flag) {
                    return false;
                }
                // The rule definition is reloaded by id. A missing or empty definition fails the
                // check.
                JSONObject jRule = IsoneModulesEngine.businessRuleService.getObjectByID(ruleId);
                if (jRule == null || jRule.length() == 0) {
                    return false;
                }

                JSONObject operation = jRule.optJSONObject("operation");
                int giftsNumber = operation.optInt("giftsNumber");  		        //赠品数量
                int giftsMaxNumber = operation.optInt("giftsMaxNumber");  		  //赠品最大限量
                // giftAmount is min(bought quantity × giftsNumber, giftsMaxNumber). For example,
                // buying 3 with giftsNumber 2 gives 6, which a giftsMaxNumber of 5 caps to 5, so a
                // stored amount of 6 fails.
                int giftAmount = procutAmount * giftsNumber > giftsMaxNumber ? giftsMaxNumber : procutAmount * giftsNumber;
                if (amount > giftAmount) {
                    return false;
                }
            }

            //商品分类促销规则遍历
            size = categoryPresentRule.length();
            // Category present rules go through the same match, reload and cap steps, using this
            // item's normalBusiness list and bought quantity.
            for(int i=0;i<size;i++){
                JSONObject rule = categoryPresentRule.optJSONObject(i);
                String ruleId = rule.optString("ruleId");
                int amount = rule.optInt("amount");
                boolean flag = true;
                for(int j=0;j<rules.length();j++){
                    JSONObject ruleTemp = rules.optJSONObject(j);
                    String tempRuleId = ruleTemp.optString("id");
                    if(tempRuleId.equalsIgnoreCase(ruleId)){
                        flag = false;
                        break;
                    }
                }
                if(flag){
                    return false;
                }
                JSONObject jRule = IsoneModulesEngine.businessRuleService.getObjectByID(ruleId);
                if(jRule == null || jRule.length()==0){
                    return false;
                }

                JSONObject operation    = jRule.optJSONObject("operation");
                int giftsNumber         = operation.optInt("giftsNumber");  		        //赠品数量
                int giftsMaxNumber      = operation.optInt("giftsMaxNumber");  		      //赠品最大限量
                int giftAmount          = procutAmount * giftsNumber > giftsMaxNumber?giftsMaxNumber:procutAmount * giftsNumber;
                if(amount > giftAmount){
                    return false;
                }
            }
        }

        //订单满赠遍历
        JSONObject object = IsoneModulesEngine.applyRuleService.presentByCartApplyRule(null, null, merchantId, userId, cart, false);
        // The cart-level call passes null sku and product ids, and its normalBusiness list is used
        // to match order present rules.
        JSONArray rules = object.optJSONArray("normalBusiness");
        JSONArray orderPresentRule = RuleMatchUtil.getCartRulesByType(cart, BusinessRuleType.orderPresent.name());
        int size = orderPresentRule.length();
        for (int i = 0; i < size; i++) {
            JSONObject rule = orderPresentRule.optJSONObject(i);
            String ruleId = rule.optString("ruleId");
            int amount = rule.optInt("amount");
            boolean flag = true;
            for (int j = 0; j < rules.length(); j++) {
                JSONObject ruleTemp = rules.optJSONObject(j);
                String tempRuleId = ruleTemp.optString("id");
                if (tempRuleId.equalsIgnoreCase(ruleId)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                return false;
            }
            // The cart total from statCartNotPresent is recomputed for each rule, and a zero total
            // fails the check.
            JSONObject statCart = CommonCartUtil.statCartNotPresent(userId, cart);
            long totalPrice = statCart.optLong("totalProductPrice");
            if (totalPrice == 0) {
                return false;
            }

            JSONObject jRule = IsoneModulesEngine.businessRuleService.getObjectByID(ruleId);
            if (jRule == null || jRule.length() == 0) {
                return false;
            }
            JSONObject condition = jRule.optJSONObject("condition");
            JSONObject operation = jRule.optJSONObject("operation");

            //订单满赠最小可用金额
            String consumeCategorySum = condition.optString("consumeCategorySum");
            // A rule without a minimum spend in condition.consumeCategorySum fails the check.
            if (StringUtils.isBlank(consumeCategorySum)) {
                return false;
            }

            int giftsNumber = operation.optInt("giftsNumber");             //赠品数量
            int giftsMaxNumber = operation.optInt("giftsMaxNumber");         //赠品最大限量


              // The minimum spend is multiplied by 100 before use. For example, "50.5" becomes
              // 5050, and longValue drops any fraction that remains.
              BigDecimal temp = new BigDecimal(consumeCategorySum).multiply(new BigDecimal("100"));
              // The gift count comes from RuleMatchUtil.ratioCalculate on the cart total, the
              // scaled minimum and giftsNumber, and is then capped at giftsMaxNumber.
              int result = RuleMatchUtil.ratioCalculate(totalPrice, temp.longValue(), giftsNumber);
              if (result > giftsMaxNumber) {
                  result = giftsMaxNumber;
              }

            // As with item rules, the stored gift amount may not exceed the recomputed limit.
            if (amount > result) {
                return false;
            }
        }
        check = true;
        return check;
    }



    /**
     * 判断购物车里的赠送运费成是否相同
     *
     * @param beforeHm   购物车操作之前产生的hashmap
     * @param afterHm    购物车产生操作之后得到的hashmap
     * @return  TRUE 第一个MAP的规则都包含在第二个MAP中  FALSE 不包含
     * @throws Exception
     */
    public static boolean deliveryContains(ConcurrentHashMapExt<String, JSONArray> beforeHm, ConcurrentHashMapExt<String, JSONArray> afterHm) throws Exception {
         // Free-delivery rules are compared by ruleId only, with contains' rule that each key of
         // afterHm must exist in beforeHm.
         return contains(beforeHm,afterHm);
    }



    /**
     * 判断购物车里的赠送礼品卡是否相同
     *
     * @param beforeHm   购物车操作之前产生的hashmap
     * @param afterHm    购物车产生操作之后得到的hashmap
     * @return  TRUE 第一个MAP的规则都包含在第二个MAP中  FALSE 不包含
     * @throws Exception
     */
    public static boolean giftCardContains(ConcurrentHashMapExt<String, JSONArray> beforeHm, ConcurrentHashMapExt<String, JSONArray> afterHm) throws Exception {
         // Gift-card rules are also compared by ruleId only, through contains.
         return contains(beforeHm,afterHm);
    }


    /**
     * 判断购物车里商品的积分规则及总积分是否与当前计算结果一致
     *
     * @param userId
     * @param merchantId
     * @param cart
     * @return
     * @throws Exception
     */
    public static boolean integralContains(String userId,String merchantId,JSONObject cart) throws Exception {

        boolean check = false;
        Collection<JSONObject> itemList = new ArrayList<JSONObject>();
        if(cart != null && cart.length()>0) {
            JSONObject strCartItems = cart.getJSONObject("items");
            // The merchantId used for the integral lookups below is taken from the cart.
            merchantId = cart.optString("merchantId");
            TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());
            itemList = treeMapCartItems.values();
        }
        for(JSONObject cartItem:itemList){
            String productId = cartItem.optString("productId");
            //商品购买数量
            int productAmount = cartItem.optInt("amount");
            JSONObject attrs = cartItem.optJSONObject("attrs");
            JSONArray rules = RuleMatchUtil.getItemRulesByType(cartItem, BusinessRuleType.orderIntegral.name()) ;
            // Items without any orderIntegral rule are skipped.
            if(rules.length() > 0){
                JSONObject object = BusinessruleFunction.getProductIntegral(productId,merchantId,userId,attrs);
                String ruleId = object.optString("id");
                // When the lookup returns no rule id, the item passes without further comparison.
                if(StringUtils.isNotBlank(ruleId)){
                    String integralDBVal = object.optString("integralDBVal");
                    // integralDBVal must be numeric; otherwise BigDecimal throws
                    // NumberFormatException, which leaves the method.
                    BigDecimal totalPrice = new BigDecimal(integralDBVal);				//购物车计算时的总积分值
                    totalPrice = totalPrice.multiply(new BigDecimal(productAmount));
                    // Only the first stored orderIntegral rule of the item is compared.
                    JSONObject rule = rules.getJSONObject(0);
                    String tempRuleId = rule.optString("ruleId");
                    if(!tempRuleId.equalsIgnoreCase(ruleId)){
                        return false;
                    }
                    int intTotalPrice = rule.optInt("totalPrice");
                    // intValue drops the fraction. For example, integralDBVal "2.5" with amount 3
                    // gives 7.5, which becomes 7, so a stored totalPrice of 7 passes.
                    if(intTotalPrice != totalPrice.intValue()){
                        return false;
                    }
                }

            }
        }

        check = true;
        return check;
    }


    /**
     * 判断购物车里的分类满赠送是否相同
     *
     * @param beforeHm   购物车操作之前产生的hashmap
     * @param afterHm    购物车产生操作之后得到的hashmap
     * @return  TRUE 两个MAP的规则及金额一致  FALSE 不一致
     * @throws Exception
     */
    public static boolean categroyContains(ConcurrentHashMapExt<String, JSONArray> beforeHm, ConcurrentHashMapExt<String, JSONArray> afterHm) throws Exception {
        // Only keys of afterHm are examined, and each must also exist in beforeHm.
        boolean check = true;
        for (Iterator afterIt = afterHm.keySet().iterator(); afterIt.hasNext(); ) {
            String key = (String) afterIt.next();
            JSONArray beforeRules = beforeHm.get(key);
            JSONArray afterRules = afterHm.get(key);
            int beforeRuleSize = beforeRules.length();
            int afterRuleSize = afterRules.length();
            // The lists must have equal length before rules are matched one by one.
            if(beforeRuleSize != afterRuleSize){
                   return  false;
            }

            for (int i = 0; i < beforeRuleSize; i++) {
                JSONObject beforeRule = beforeRules.optJSONObject(i);
                String beforeRuleId = beforeRule.optString("ruleId");
                long beforePrice = beforeRule.optLong("price");
                boolean containsFlag = true;
                for (int j = 0; j < afterRuleSize; j++) {
                    JSONObject afterRule = afterRules.optJSONObject(j);
                    String afterRuleId = afterRule.optString("ruleId");
                    long afterPrice = afterRule.optLong("price");
                    // containsFlag ends true only when an after rule has both the same ruleId
                    // (ignoring case) and the same price as a long, with optLong giving 0 when the
                    // price is missing. Any other rule resets the flag to false. For example,
                    // before [R1 at 300] against after [R1 at 200] returns false.
                    if (beforeRuleId.equalsIgnoreCase(afterRuleId)) {
                        containsFlag = true;
                        if(beforePrice == afterPrice){
                            containsFlag = true;
                        }else{
                            containsFlag = false;
                        }
                    }else{
                        containsFlag = false;
                    }
                    // The scan stops at the first full match, so the flag still reads false after
                    // the loop only if no after rule matched.
                    if(containsFlag){
                        break;
                    }
                }
                if (!containsFlag){
                    return false;
                }
            }
        }
        check = true;
        return check;
    }


    /**
     * 判断使用礼品卡规则是否一样
     *
     * @param useRule   当前可用的礼品卡使用规则
     * @param cart
     * @return  TRUE 购物车里的礼品卡使用规则均可用  FALSE 存在不可用的规则
     * @throws Exception
     */
    public static boolean useCardContains(List<JSONObject> useRule, JSONObject cart) throws Exception {

        // noDoRule collects the ids excluded by the rules already matched. The list is shared by
        // both loops, so exclusions from product rules also apply to category rules checked later.
        List<String> noDoRule = new ArrayList<String>();
        boolean check = false;
        JSONArray productUseCardRule =RuleMatchUtil.getCartRulesByType(cart, BusinessRuleType.productUseCard.name());
        JSONArray categoryUseCardRule =RuleMatchUtil.getCartRulesByType(cart, BusinessRuleType.categoryUseCard.name());

        int size = productUseCardRule.length();
        //单品 礼品卡使用规则 遍历
        for(int i=0;i<size;i++){
            JSONObject rule = productUseCardRule.optJSONObject(i);
            String ruleId = rule.optString("ruleId");
            // A cart rule already excluded by an earlier rule fails at once, before its own match
            // is looked for.
            if(noDoRule.contains(ruleId)){
                return false;
            }
            boolean flag = true;
            for(JSONObject ruleTemp:useRule){
                String tempRuleId = ruleTemp.optString("id");
                if(tempRuleId.equalsIgnoreCase(ruleId)){
                    // A matched rule's notDoRules entries add their "id" values to the exclusion
                    // list.
                    if(!ruleTemp.isNull("notDoRules")){
                        org.json.JSONArray jsonArray = ruleTemp.optJSONArray("notDoRules");
                        for(int j=0;j<jsonArray.length();j++){
                            JSONObject ruleNotDo = jsonArray.optJSONObject(j);
                            String id = ruleNotDo.optString("id");
                            noDoRule.add(id);
                        }
                    }
                    flag = false;
                    break;
                }
            }
            // Every rule stored in the cart must appear by id in useRule.
            if(flag){
                return false;
            }

            String cardIds = rule.optString("cardIds");
            // The rule's cardIds string is turned into card ids by Helper.getCommaCompose.
            String[] cards = Helper.getCommaCompose(cardIds);
            JSONObject brObject = IsoneModulesEngine.businessRuleService.getObjectByID(ruleId);
            if(brObject == null){
                return false;
            }
            JSONObject operation = brObject.optJSONObject("operation");
            if(operation == null){
                return false;
            }
            // optLong gives 0 when useMaxNumber is absent, so then any card with a positive
            // remaining amount fails the check.
            long useMaxNumber = operation.optLong("useMaxNumber");
            long total = 0 ;
            for(String cardid : cards){
                JSONObject cardObject =  IsoneModulesEngine.cardService.getCard(cardid);
                long  remainAmount = cardObject.optLong("remainAmount");
                total += remainAmount;
            }
            // The sum of the cards' remaining amounts may not exceed the limit. For example, cards
            // with 3000 and 2500 total 5500, which fails against a useMaxNumber of 5000.
            if(total > useMaxNumber){
                return false;
            }
        }

        size = categoryUseCardRule.length();
        //分类礼品卡使用规则 遍历
        for(int i=0;i<size;i++){
            // Category gift-card rules go through the same exclusion, match, reload and card-total
            // steps as the product rules above.
            JSONObject rule = categoryUseCardRule.optJSONObject(i);
            String ruleId = rule.optString("ruleId");
            if(noDoRule.contains(ruleId)){
                return false;
            }
            boolean flag = true;
            for(JSONObject ruleTemp:useRule){
                String tempRuleId = ruleTemp.optString("id");
                if(tempRuleId.equalsIgnoreCase(ruleId)){
                    if(!ruleTemp.isNull("notDoRules")){
                        org.json.JSONArray jsonArray = ruleTemp.optJSONArray("notDoRules");
                        for(int j=0;j<jsonArray.length();j++){
                            JSONObject ruleNotDo = jsonArray.optJSONObject(j);
                            String id = ruleNotDo.optString("id");
                            noDoRule.add(id);
                        }
                    }
                    flag = false;
                    break;
                }
            }
            if(flag){
                return false;
            }

            String cardIds = rule.optString("cardIds");
            String[] cards = Helper.getCommaCompose(cardIds);
            JSONObject brObject = IsoneModulesEngine.businessRuleService.getObjectByID(ruleId);
            if(brObject == null){
                return false;
            }
            JSONObject operation = brObject.optJSONObject("operation");
            if(operation == null){
                return false;
            }
            long useMaxNumber = operation.optLong("useMaxNumber");
            long total = 0 ;
            for(String cardid : cards){
                JSONObject cardObject =  IsoneModulesEngine.cardService.getCard(cardid);
                long  remainAmount = cardObject.optLong("remainAmount");
                total += remainAmount;
            }
            if(total > useMaxNumber){
                return false;
            }
        }
        check = true;
        return check;
    }



}
