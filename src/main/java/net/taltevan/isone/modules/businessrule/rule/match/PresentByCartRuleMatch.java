/*
 * Checks gift ("present") business rules of three kinds (product, category and whole-order)
 * against a shopper's cart or, when the cart is null or empty, against a single product supplied
 * through setpID and setProductJSON. matchRule first gates each rule on membership, through a
 * member list or the user's group ids. It then filters cart items by the rule's condition and
 * special fields, nets rebates off their prices and compares the results with configured
 * thresholds. Rules that qualify but are not yet fully granted in the cart's bindRules accumulate
 * in matchBusinessRule, single-product hits go to isSureRules, and every rule that reaches a
 * branch is recorded in businessRuleInfoMap; all three persist across calls on one instance. The
 * boolean result is true only when needCompare is set and the cart already carries a bound gift
 * entry under this rule's id.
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
import net.taltevan.isone.commons.Util;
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
 * One instance serves one shopper and one optional product or SKU filter, and match may be called
 * with many rules in turn. The result lists only grow across calls; nothing in the class clears
 * them, and setMatchBusinessRule replaces only the matched list.
 */
public class PresentByCartRuleMatch implements IRuleMatch {

    /**
     * Read only on the single-product path, for the sale-product check; cart items use their own
     * merchantId instead.
     */
    String merchantId;
    /**
     * The value "-1" skips the user lookup and uses the single group "c_101". The value must be
     * non-null because equalsIgnoreCase is called on it directly.
     */
    String userId;
    /**
     * A null or empty cart selects the single-product path. Otherwise the cart must hold an
     * "items" object whose values are item records; the order branch also reads an optional
     * cart-level "bindRules".
     */
    JSONObject cart;
    /**
     * Read only on the single-product path of the category and order branches (attrs and
     * brandColumnId), so it must be set before those rules are checked without a cart.
     */
    JSONObject productJSON;
    /**
     * Product id used only when there is no cart. The constructor does not set it, so it stays
     * null until setpID is called.
     */
    String pID;
    /**
     * A rule may appear here several times, once for each qualifying cart item in the product and
     * category branches, and it keeps entries from earlier calls.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();
    /**
     * Keyed by BusinessRuleType name. A rule is recorded as soon as its branch is entered, before
     * the membership check, so the map lists rules whatever their outcome.
     */
    Map<String, List<JSONObject>> businessRuleInfoMap = new ConcurrentHashMapExt<String, List<JSONObject>>();
    /**
     * When non-blank, narrows the cart items considered. In the product branch every item is
     * skipped unless this id passes isSpecialPrdouct against consumeProduct; in the category
     * branch only items with an equal productId are kept.
     */
    String productId;
    /**
     * When non-blank, only cart items with an equal skuId (ignoring case) are considered. On the
     * single-product category path a non-blank skuId makes the rule fail outright.
     */
    String skuId;
    /**
     * When false, bindRules are never read: no notDo ids are collected, no item counts as already
     * bound, and isMatch stays false.
     */
    boolean needCompare;
    /**
     * Filled only on the single-product path. The contains check keeps the same rule from being
     * added twice.
     */
    List<JSONObject> isSureRules = new ArrayList<JSONObject>();

    /**
     * pID and productJSON are left unset here and must be supplied through their setters before
     * any rule is checked without a cart.
     */
    public PresentByCartRuleMatch(String skuId, String productId, String merchantId, String userId, JSONObject cart,
            boolean needCompare) {

        this.userId = userId;
        this.productId = productId;
        this.skuId = skuId;
        this.merchantId = merchantId;
        this.cart = cart;
        this.needCompare = needCompare;
    }

    /**
     * Returns exactly what matchRule returns. The try block only assigns a boolean, so in practice
     * no exception reaches its catch.
     */
    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean falg = false;
        if (matchRule(rule)) {
            try {
                falg = true;
            } catch (Exception e) {
                System.out.println("MemberRegistrationRuleMatch  match error:" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            falg = false;
        }

        return falg;
    }

    /**
     * Returns isMatch, which is set true only while scanning bindRules for an entry whose ruleId
     * equals this rule's id. Qualifying rules are reported through the side lists instead:
     * matchBusinessRule when there is a cart, isSureRules when there is not.
     */
    public boolean matchRule(JSONObject rule) throws Exception {
        boolean isMatch = false;
        JSONObject strCartItems = new JSONObject();
        Collection<JSONObject> itemList = null;
        // Receives this rule once per cart item (or once for the order) that passes every filter
        // and is not already bound. It is merged into matchBusinessRule only when non-empty.
        List<JSONObject> tempArray = new Vector<JSONObject>();
        if (cart != null && cart.length() > 0) {
            strCartItems = cart.optJSONObject("items");
            // Copying the items into a TreeMap orders them by key, so the cart is walked in the
            // same order on every call.
            TreeMap treeMapCartItems = new TreeMap();
            treeMapCartItems.putAll(strCartItems.getObjectMap());
            itemList = treeMapCartItems.values();
        }

        // condition must be present, because optString is called on it without a null check.
        JSONObject condition = rule.optJSONObject("condition");

        JSONObject operation = rule.optJSONObject("operation");

        // businessType must name a BusinessRuleType constant; valueOf throws
        // IllegalArgumentException for any other string.
        String businessType = rule.optString("businessType");

        // 会员组id
        String userGroup = condition.optString("userGroup");

        String useRuleObject = condition.optString("useRuleObject");

        String memberListFieldId = condition.optString("memberListFieldId");

        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
        Vector<String> vUserGroupIds = null;
        // Collects ids from the notDoRules of every cart item's bindRules in the product and
        // category branches. After the scan those ids are removed from matchBusinessRule.
        JSONArray tempNotDoRules = new JSONArray();
        // For a real user, the member's group ids are gathered with "c_101" passed alongside; the
        // anonymous "-1" user belongs to "c_101" only.
        if (!this.userId.equalsIgnoreCase("-1")) {
            JSONObject user = MemberFunction.getUser(this.userId);
            String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");
            vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
        } else {
            vUserGroupIds = new Vector<String>(Arrays.asList(new String[] { "c_101" }));
        }

        switch (businessRuleType) {
        case productPresent:// 消耗商品真反向赠送(送陪礼)
        {

            // Registers the rule under its type before anything else, so the map also records
            // rules that fail membership.
            if (businessRuleInfoMap.get(BusinessRuleType.productPresent.name()) == null) {
                List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                businessRuleInfo.add(rule);
                businessRuleInfoMap.put(BusinessRuleType.productPresent.name(), businessRuleInfo);
            } else {
                List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.productPresent.name());
                if (!businessRuleInfo.contains(rule)) {
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.productPresent.name(), businessRuleInfo);
                }
            }

            // When useRuleObject is "1", membership comes from the member list, but only if
            // memberListFieldId is non-blank; with a blank id, member stays true. Otherwise the
            // user's group ids must contain userGroup. For example, userGroup "g1" with groups
            // ["c_101"] breaks out and the method returns false.
            boolean member = true;
            if (StringUtils.isNotBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1")) {
                if (StringUtils.isNotBlank(memberListFieldId)) {
                    member = MemberListService.getBusinessRuleFromMemberList(memberListFieldId, this.userId);
                }
            } else {
                if (!vUserGroupIds.contains(userGroup))
                    member = false;
            }

            if (!member)

                break;

            // 满足满几件的几件
            String fullNumber = "0";
            // Without an operation the threshold stays "0". With one, getString throws
            // JSONException if fullNumber is absent.
            if (operation != null) {
                fullNumber = operation.getString("fullNumber");
            }
            // 消耗商品规则
            String strConsumeProduct = condition.getString("consumeProduct");
            JSONArray consumeProduct = RuleMatchUtil.stringToJSONArray(strConsumeProduct);
            // Single-product path: no item amounts or prices are checked, only whether pID belongs
            // to consumeProduct.
            if (itemList == null) {

                boolean isC_consumeProduct = true;
                boolean isC_consumeProduct2 = true;
                // When pID is non-blank, both flags come from the same isSpecialPrdouct call, and
                // when it is blank only the second call decides. Either way the rule is sure
                // exactly when pID passes that call.
                if (StringUtils.isNotBlank(this.pID)) {
                    if (!RuleMatchUtil.isSpecialPrdouct(this.pID, consumeProduct))
                        isC_consumeProduct = false;
                }

                if (!RuleMatchUtil.isSpecialPrdouct(this.pID, consumeProduct))
                    isC_consumeProduct2 = false;
                if (isC_consumeProduct && isC_consumeProduct2) {
                    if (!isSureRules.contains(rule))
                        isSureRules.add(rule);
                }
            } else {
                for (JSONObject cartItem : itemList) {

                    JSONObject bindRules = cartItem.optJSONObject("bindRules");

                    String itMerchantId = cartItem.optString("merchantId");

                    int itAmount = cartItem.optInt("amount");

                    JSONObject itAttrs = cartItem.optJSONObject("attrs");
                    // The notDo ids are gathered before any item filter runs, so they come from
                    // every item, including items later skipped.
                    if (this.needCompare) {
                        if (bindRules != null && bindRules.length() > 0) {
                            List<JSONObject> notDoRules = new ArrayList<JSONObject>();
                            notDoRules = RuleMatchUtil.getNotDoRules("notDoRules", bindRules, notDoRules);
                            if (notDoRules != null && notDoRules.size() > 0) {
                                for (JSONObject notDoRule : notDoRules) {

                                    if (StringUtils.isNotBlank(notDoRule.optString("id"))) {
                                        // Normalises both "id" and "ruleId" sources into a
                                        // one-field object keyed "id", which the removal loop
                                        // after the scan compares against.
                                        tempNotDoRules.put(new JSONObject("{id:" + notDoRule.optString("id") + "}"));
                                    } else if (StringUtils.isNotBlank(notDoRule.optString("ruleId"))) {
                                        tempNotDoRules.put(new JSONObject("{id:" + notDoRule.optString("ruleId") + "}"));
                                    }
                                }
                            }

                        }
                    }

                    // Because && binds tighter than ||, the item is skipped when either the
                    // productId test fails or the skuId test fails. The productId test checks
                    // this.productId against consumeProduct, not against the item's own productId.
                    if (StringUtils.isNotBlank(this.productId)
                            && !RuleMatchUtil.isSpecialPrdouct(this.productId, consumeProduct)
                            || (StringUtils.isNotBlank(this.skuId) && !skuId.equalsIgnoreCase(cartItem
                                    .optString("skuId")))) {
                        continue;
                    } else {

                        // The item's own product must also appear in consumeProduct.
                        if (!RuleMatchUtil.isSpecialPrdouct(cartItem.optString("productId"), consumeProduct)) {
                            continue;
                        }
                        // 满几件
                        int intFullNumber = 0;
                        // Integer.parseInt throws NumberFormatException for a non-numeric
                        // fullNumber. Example: fullNumber "3" with an amount of 2 skips the item,
                        // while an amount of 3 passes.
                        if (StringUtils.isNotBlank(fullNumber)) {
                            intFullNumber = Integer.parseInt(fullNumber);

                            if (itAmount < intFullNumber) {
                                continue;
                            }
                        }

                        // 最大件数消耗
                        String consumeMaxNumber = condition.optString("consumeMaxNumber");
                        // An upper bound on units. Example: consumeMaxNumber "5" skips an item
                        // with an amount of 6.
                        if (StringUtils.isNotBlank(consumeMaxNumber)) {
                            int intConsumeMaxNumber = Integer.parseInt(consumeMaxNumber);
                            if (intConsumeMaxNumber < itAmount) {
                                continue;
                            }
                        }

                        // The net line total is the priced total minus the per-unit rebate times
                        // the amount. Example: totalPrice 5000, rebate 200 and amount 3 give 5000
                        // − 600 = 4400.
                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(cartItem.optString("productId"),
                                this.userId, itMerchantId, itAmount, itAttrs);
                        long jTotalPrice = priceValue.optLong("totalPrice");

                        BigDecimal priceBigDecimal = new BigDecimal(jTotalPrice);

                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);

                        priceBigDecimal = priceBigDecimal.subtract(pTotalRebatePrice
                                .multiply(new BigDecimal(String.valueOf(itAmount))));

                        long totalPrice = priceBigDecimal.longValue();

                        // 消耗的最小商品金额
                        String consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
                        // Configured bounds are scaled by 100 before being compared with the net
                        // total. With 4400, a begin of "40" (4000) passes, and an end of "42"
                        // (4200) then fails because 4200 < 4400.
                        if (StringUtils.isNotBlank(consumeCategoryAmountBegin)) {
                            long temp = new BigDecimal(consumeCategoryAmountBegin).multiply(new BigDecimal("100"))
                                    .longValue();
                            if (temp > totalPrice) {
                                continue;
                            }
                        }

                        // 消耗的最大商品金额
                        String consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");
                        if (StringUtils.isNotBlank(consumeCategoryAmountEnd)) {
                            long temp = new BigDecimal(consumeCategoryAmountEnd).multiply(new BigDecimal("100"))
                                    .longValue();
                            if (temp < totalPrice) {
                                continue;
                            }
                        }

                        JSONObject attrs = cartItem.optJSONObject("attrs");

                        // Same value as itAmount; it feeds the entitled-gift calculation below.
                        int p_Amount = cartItem.optInt("amount");

                        String isPresent = cartItem.optString("isPresent");

                        // Lines carrying any non-blank isPresent value are gift lines and never
                        // count as consumed.
                        if (StringUtils.isNotBlank(isPresent)) {
                            continue;
                        }

                        boolean isBind = false;
                        if (this.needCompare) {
                            if (bindRules != null && bindRules.length() > 0) {
                                // bindAmount adds the amount of every productPresent entry visited
                                // so far, whatever its ruleId. The comparison is therefore against
                                // that running sum, not against this rule's own entries alone.
                                JSONArray bindProductPresents = bindRules.optJSONArray("productPresent");
                                int bindAmount = 0;

                                if (bindProductPresents != null && bindProductPresents.length() > 0) {
                                    for (int i = 0; i < bindProductPresents.length(); i++) {
                                        JSONObject bindRule = bindProductPresents.optJSONObject(i);
                                        String ruleId = bindRule.optString("ruleId");
                                        bindAmount += bindRule.optInt("amount");
                                        if (rule.optString("id").equalsIgnoreCase(ruleId)) {
                                            // A bound entry for this rule makes the method return
                                            // true, even when the item is not fully bound and the
                                            // rule is still added below.
                                            isMatch = true;

                                            String tempGiftsMaxNumber = operation.optString("giftsMaxNumber");

                                            String tempGiftsNumber = operation.optString("giftsNumber");

                                            int giftsNumber = 1;
                                            // giftsNumber defaults to 1 when blank.
                                            if (StringUtils.isNotBlank(tempGiftsNumber)) {
                                                giftsNumber = Util.parseInt(tempGiftsNumber);
                                            }
                                            // With a blank giftsMaxNumber the item never counts as
                                            // bound, so the rule is still added for it.
                                            if (StringUtils.isNotBlank(tempGiftsMaxNumber)) {
                                                int giftsMaxNumber = Util.parseInt(tempGiftsMaxNumber);

                                                // Entitled gifts are floor(amount / fullNumber) ×
                                                // giftsNumber, capped at giftsMaxNumber. For
                                                // example, amount 7, fullNumber 3 and giftsNumber 2
                                                // give 2 × 2 = 4; a max of 3 caps it at 3, so 3
                                                // already-bound gifts mark the item as bound. A
                                                // fullNumber of 0 counts as 1, so each unit bought
                                                // gives giftsNumber, as CheckCartUtil checks it.
                                                int giftsAmount = new BigDecimal(p_Amount).divide(
                                                        new BigDecimal(intFullNumber == 0 ? 1 : intFullNumber), 0, BigDecimal.ROUND_DOWN)
                                                        .multiply(new BigDecimal(giftsNumber)).intValue();

                                                if (giftsAmount > giftsMaxNumber) {
                                                    giftsAmount = giftsMaxNumber;
                                                }
                                                if (giftsAmount <= bindAmount) {
                                                    isBind = true;
                                                    break;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        if (isBind) {
                            continue;
                        }

                        // Added once per qualifying item, so a cart with two qualifying lines adds
                        // the rule twice.
                        tempArray.add(rule);
                    }
                }
                // Every notDo id removes at most one entry with that id from the whole accumulated
                // list, including entries from earlier calls.
                if (tempArray.size() > 0) {

                    matchBusinessRule.addAll(tempArray);
                    if (tempNotDoRules != null && tempNotDoRules.length() > 0) {
                        for (int i = 0; i < tempNotDoRules.length(); i++) {
                            JSONObject notDoRule = tempNotDoRules.optJSONObject(i);
                            // Stops early once the list is empty, since nothing is left to remove.
                            if (matchBusinessRule == null || matchBusinessRule.size() == 0) {
                                break;
                            }
                            for (JSONObject matchRule : matchBusinessRule) {
                                if (matchRule != null && matchRule.length() != 0) {
                                    if (matchRule.optString("id").equalsIgnoreCase(notDoRule.optString("id"))) {
                                        // The break right after remove ends the for-each before
                                        // its iterator can step over the changed list.
                                        matchBusinessRule.remove(matchRule);
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
            }

            break;
        }
        case categoryPresent:// 品类反向赠送(送陪礼)
        {

            // Same registration as in the product branch, under the categoryPresent key.
            if (businessRuleInfoMap.get(BusinessRuleType.categoryPresent.name()) == null) {
                List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                businessRuleInfo.add(rule);
                businessRuleInfoMap.put(BusinessRuleType.categoryPresent.name(), businessRuleInfo);
            } else {
                List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.categoryPresent.name());
                if (!businessRuleInfo.contains(rule)) {
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.categoryPresent.name(), businessRuleInfo);
                }
            }

            // Same membership gate as in the product branch.
            boolean member = true;
            if (StringUtils.isNotBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1")) {
                if (StringUtils.isNotBlank(memberListFieldId)) {
                    member = MemberListService.getBusinessRuleFromMemberList(memberListFieldId, this.userId);
                }
            } else {
                if (!vUserGroupIds.contains(userGroup))
                    member = false;
            }

            if (!member)
                break;

            // The rule must carry a "special" object with a specialProduct string; getString
            // throws without it.
            JSONObject categorySpecial = rule.optJSONObject("special");
            String strSpecialProduct = categorySpecial.getString("specialProduct");
            JSONArray categorySpecialProduct = RuleMatchUtil.stringToJSONArray(strSpecialProduct);

            // 指定品牌
            String c_brandListStr = condition.optString("brandList");
            JSONArray c_brandList = RuleMatchUtil.stringToJSONArray(c_brandListStr);

            // 是否消耗特卖商品（0 不消耗 1消耗）
            int categorySaleProduct = categorySpecial.optInt("saleProduct");
            // 组合商品、配件（0 不消耗，1的话消耗）
            int c_composeProduct = categorySpecial.optInt("composeProduct");

            String c_specialCategoryStr = categorySpecial.optString("specialCategory");

            // 品类特殊属性
            JSONArray c_specialCategory = RuleMatchUtil.stringToJSONArray(c_specialCategoryStr);

            String c_consumeCategory = condition.optString("consumeCategory");

            // 消耗品类
            JSONArray c_consumeCategoryArray = RuleMatchUtil.stringToJSONArray(c_consumeCategory);

            // Single-product path: each flag records one filter. The rule is sure only when all
            // seven pass, for example when there is no skuId, the product lies in a consumed
            // category, is in the listed brands and is neither a special category nor a special
            // product.
            if (itemList == null) {
                JSONObject itAttrs = productJSON.optJSONObject("attrs");

                boolean isC_skuId = true;
                boolean isC_consumeCategoryArray = true;
                boolean isC_categorySaleProduct = true;
                boolean isC_categorySpecialProduct = true;
                boolean isC_composeProduct = true;
                boolean isC_specialCategory = true;
                boolean isC_brandList = true;
                // A non-blank skuId alone makes the rule fail on this path.
                if (StringUtils.isNotBlank(this.skuId)) {
                    isC_skuId = false;
                }

                if (!RuleMatchUtil.isIncludeColumns(this.pID, c_consumeCategoryArray)) {

                    isC_consumeCategoryArray = false;
                }
                if (RuleMatchUtil.isSaleProduct(this.pID, this.userId, this.merchantId, itAttrs)
                        && categorySaleProduct == 0) {
                    isC_categorySaleProduct = false;
                }

                if (RuleMatchUtil.isComposeProduct(this.pID) && c_composeProduct == 0) {
                    isC_composeProduct = false;
                }

                if (RuleMatchUtil.isSpecialCategory(this.pID, c_specialCategory)) {
                    isC_specialCategory = false;
                }

                if (!RuleMatchUtil.isIncludeBrand(productJSON.optString("brandColumnId"), c_brandList)) {
                    isC_brandList = false;
                }

                if (RuleMatchUtil.isSpecialPrdouct(this.pID, categorySpecialProduct)) {
                    isC_categorySpecialProduct = false;
                }

                if (isC_skuId && isC_consumeCategoryArray && isC_categorySaleProduct && isC_categorySpecialProduct
                        && isC_composeProduct && isC_specialCategory && isC_brandList) {
                    if (!isSureRules.contains(rule))
                        isSureRules.add(rule);
                }
            } else {
                // Cart path: each item goes through the same filters as the single-product path,
                // then through price bounds and the bound check.
                for (JSONObject cartItem : itemList) {
                    String itProductId = cartItem.optString("productId");

                    String itMerchantId = cartItem.optString("merchantId");

                    int itAmount = cartItem.optInt("amount");

                    JSONObject itAttrs = cartItem.optJSONObject("attrs");

                    JSONObject bindRules = cartItem.optJSONObject("bindRules");
                    if (this.needCompare) {
                        if (bindRules != null && bindRules.length() > 0) {
                            List<JSONObject> notDoRules = new ArrayList<JSONObject>();
                            notDoRules = RuleMatchUtil.getNotDoRules("notDoRules", bindRules, notDoRules);
                            if (notDoRules != null && notDoRules.size() > 0) {
                                for (JSONObject notDoRule : notDoRules) {

                                    if (StringUtils.isNotBlank(notDoRule.optString("id"))) {
                                        tempNotDoRules.put(new JSONObject("{id:" + notDoRule.optString("id") + "}"));
                                    } else if (StringUtils.isNotBlank(notDoRule.optString("ruleId"))) {
                                        tempNotDoRules.put(new JSONObject("{id:" + notDoRule.optString("ruleId") + "}"));
                                    }
                                }
                            }

                        }
                    }

                    // Fetched for every item, before the filters, because its brandColumnId is
                    // needed by the brand check below.
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(itProductId);

                    // Unlike the product branch, this filter compares the item's own productId
                    // with this.productId directly.
                    if ((StringUtils.isNotBlank(this.productId) && !itProductId.equalsIgnoreCase(this.productId))
                            || (StringUtils.isNotBlank(this.skuId) && !cartItem.optString("skuId").equalsIgnoreCase(
                                    this.skuId))) {
                        continue;
                    } else {
                        if (!RuleMatchUtil.isIncludeColumns(itProductId, c_consumeCategoryArray)) {
                            continue;
                        }
                        // 是否消耗特卖商品（0 不消耗 1消耗）
                        if (RuleMatchUtil.isSaleProduct(itProductId, this.userId, itMerchantId, itAttrs)
                                && categorySaleProduct == 0) {
                            continue;
                        }

                        if (RuleMatchUtil.isComposeProduct(itProductId) && c_composeProduct == 0) {
                            continue;
                        }

                        if (RuleMatchUtil.isSpecialCategory(itProductId, c_specialCategory)) {
                            continue;
                        }

                        if (!RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), c_brandList)) {
                            continue;
                        }

                        if (RuleMatchUtil.isSpecialPrdouct(itProductId, categorySpecialProduct)) {
                            continue;
                        }

                        // Same net-total calculation and scaled bounds as in the product branch.
                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(itProductId, this.userId, itMerchantId,
                                itAmount, itAttrs);
                        long jTotalPrice = priceValue.optLong("totalPrice");

                        BigDecimal priceBigDecimal = new BigDecimal(jTotalPrice);

                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);

                        priceBigDecimal = priceBigDecimal.subtract(pTotalRebatePrice
                                .multiply(new BigDecimal(String.valueOf(itAmount))));

                        long totalPrice = priceBigDecimal.longValue();

                        // 消耗的最小商品金额
                        String consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
                        if (StringUtils.isNotBlank(consumeCategoryAmountBegin)) {
                            long temp = new BigDecimal(consumeCategoryAmountBegin).multiply(new BigDecimal("100"))
                                    .longValue();
                            if (temp > totalPrice) {
                                continue;
                            }
                        }

                        // 消耗的最大商品金额
                        String consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");
                        if (StringUtils.isNotBlank(consumeCategoryAmountEnd)) {
                            long temp = new BigDecimal(consumeCategoryAmountEnd).multiply(new BigDecimal("100"))
                                    .longValue();
                            if (temp < totalPrice) {
                                continue;
                            }
                        }

                        // Any non-blank isPresent marks a gift line, which is skipped.
                        String isPresent = cartItem.optString("isPresent");

                        if (StringUtils.isNotBlank(isPresent)) {
                            continue;
                        }

                        boolean isBind = false;
                        if (this.needCompare) {
                            if (bindRules != null && bindRules.length() > 0) {
                                // Reads the "categoryPresent" array. As in the product branch,
                                // bindAmount is a running sum over all entries visited so far.
                                JSONArray bindProductPresents = bindRules.optJSONArray("categoryPresent");
                                int bindAmount = 0;
                                if (bindProductPresents != null && bindProductPresents.length() > 0) {
                                    for (int i = 0; i < bindProductPresents.length(); i++) {
                                        JSONObject bindRule = bindProductPresents.optJSONObject(i);
                                        String ruleId = bindRule.optString("ruleId");
                                        bindAmount += bindRule.optInt("amount");
                                        if (rule.optString("id").equalsIgnoreCase(ruleId)) {
                                            isMatch = true;

                                            String tempGiftsMaxNumber = operation.optString("giftsMaxNumber");

                                            String tempGiftsNumber = operation.optString("giftsNumber");

                                            int giftsNumber = 1;
                                            if (StringUtils.isNotBlank(tempGiftsNumber)) {
                                                giftsNumber = Util.parseInt(tempGiftsNumber);
                                            }
                                            if (StringUtils.isNotBlank(tempGiftsMaxNumber)) {
                                                int giftsMaxNumber = Util.parseInt(tempGiftsMaxNumber);

                                                // Bound when the running sum reaches either the cap
                                                // or amount × giftsNumber. Example: amount 2 and
                                                // giftsNumber 3 give 6, so a bindAmount of 6 marks
                                                // the item bound even with a cap of 10.
                                                if (giftsMaxNumber <= bindAmount
                                                        || new BigDecimal(itAmount).multiply(new BigDecimal(giftsNumber))
                                                                .intValue() <= bindAmount) {
                                                    isBind = true;
                                                    break;
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        if (isBind) {
                            continue;
                        }

                        // One entry per qualifying item, as in the product branch.
                        tempArray.add(rule);
                    }
                }
                // The same notDo removal as in the product branch runs over the accumulated list.
                if (tempArray.size() > 0) {
                    this.matchBusinessRule.addAll(tempArray);
                    if (tempNotDoRules != null && tempNotDoRules.length() > 0) {
                        for (int i = 0; i < tempNotDoRules.length(); i++) {
                            JSONObject notDoRule = tempNotDoRules.optJSONObject(i);
                            if (matchBusinessRule == null || matchBusinessRule.size() == 0) {
                                break;
                            }
                            for (JSONObject matchRule : matchBusinessRule) {
                                if (matchRule != null && matchRule.length() != 0) {
                                    if (matchRule.optString("id").equalsIgnoreCase(notDoRule.optString("id"))) {
                                        matchBusinessRule.remove(matchRule);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            break;
        }
        case orderPresent:// 订单反向赠送(送陪礼)
        {

            // Same registration as the other branches, under the orderPresent key.
            if (businessRuleInfoMap.get(BusinessRuleType.orderPresent.name()) == null) {
                List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                businessRuleInfo.add(rule);
                businessRuleInfoMap.put(BusinessRuleType.orderPresent.name(), businessRuleInfo);
            } else {
                List<JSONObject> businessRuleInfo = businessRuleInfoMap.get(BusinessRuleType.orderPresent.name());
                if (!businessRuleInfo.contains(rule)) {
                    businessRuleInfo.add(rule);
                    businessRuleInfoMap.put(BusinessRuleType.orderPresent.name(), businessRuleInfo);
                }
            }

            // Same membership gate as the other branches.
            boolean member = true;
            if (StringUtils.isNotBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1")) {
                if (StringUtils.isNotBlank(memberListFieldId)) {
                    member = MemberListService.getBusinessRuleFromMemberList(memberListFieldId, this.userId);
                }
            } else {
                if (!vUserGroupIds.contains(userGroup))
                    member = false;
            }

            if (!member)
                break;

            // Holds the cart items whose prices count toward the whole-order total.
            Collection<JSONObject> acceptedItems = new Vector<JSONObject>();

            JSONObject orderSpecial = rule.optJSONObject("special");
            String strOrderSpecialProduct = orderSpecial.getString("specialProduct");
            JSONArray orderSpecialProduct = RuleMatchUtil.stringToJSONArray(strOrderSpecialProduct);

            // 指定品牌
            String o_brandListStr = condition.optString("brandList");
            JSONArray o_brandList = RuleMatchUtil.stringToJSONArray(o_brandListStr);

            // 是否消耗特卖商品（0 不消耗 1消耗）
            int orderSaleProduct = orderSpecial.optInt("saleProduct");
            // 组合商品、配件（0 不消耗，1的话消耗）
            int o_composeProduct = orderSpecial.optInt("composeProduct");

            String o_specialCategoryStr = orderSpecial.optString("specialCategory");

            // 品类特殊属性
            JSONArray o_specialCategory = RuleMatchUtil.stringToJSONArray(o_specialCategoryStr);

            String o_consumeCategory = condition.optString("consumeCategory");

            // 消耗品类
            JSONArray o_consumeCategoryArray = RuleMatchUtil.stringToJSONArray(o_consumeCategory);
            // Single-product path: the same category, brand and special filters as the category
            // branch, without the skuId condition.
            if (itemList == null) {

                JSONObject itAttrs = productJSON.optJSONObject("attrs");

                boolean isO_orderSaleProduct = true;
                boolean isO_composeProduct = true;
                boolean isO_consumeCategoryArray = true;
                boolean isO_specialCategory = true;
                boolean isO_brandList = true;
                boolean isO_orderSpecialProduct = true;

                if (RuleMatchUtil.isSaleProduct(this.pID, this.userId, this.merchantId, itAttrs)
                        && orderSaleProduct == 0) {
                    isO_orderSaleProduct = false;
                }

                if (RuleMatchUtil.isComposeProduct(this.pID) && o_composeProduct == 0) {
                    isO_composeProduct = false;
                }

                if (!RuleMatchUtil.isIncludeColumns(this.pID, o_consumeCategoryArray)) {
                    isO_consumeCategoryArray = false;
                }

                if (RuleMatchUtil.isSpecialCategory(this.pID, o_specialCategory)) {
                    isO_specialCategory = false;
                }

                if (!RuleMatchUtil.isIncludeBrand(productJSON.optString("brandColumnId"), o_brandList)) {
                    isO_brandList = false;
                }

                if (RuleMatchUtil.isSpecialPrdouct(this.pID, orderSpecialProduct)) {
                    isO_orderSpecialProduct = false;
                }

                if (isO_orderSaleProduct && isO_composeProduct && isO_consumeCategoryArray && isO_specialCategory
                        && isO_brandList && isO_orderSpecialProduct) {
                    if (!isSureRules.contains(rule))
                        isSureRules.add(rule);
                }

            } else {
                // This branch neither restricts items by productId or skuId nor collects per-item
                // notDo ids; notDo handling comes from the cart-level bindRules further down.
                for (JSONObject cartItem : itemList) {
                    String itProductId = cartItem.optString("productId");

                    String itMerchantId = cartItem.optString("merchantId");

                    int itAmount = cartItem.optInt("amount");

                    JSONObject itAttrs = cartItem.optJSONObject("attrs");

                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(itProductId);

                    if (RuleMatchUtil.isSaleProduct(itProductId, this.userId, itMerchantId, itAttrs)
                            && orderSaleProduct == 0) {
                        continue;
                    }

                    if (RuleMatchUtil.isComposeProduct(itProductId) && o_composeProduct == 0) {
                        continue;
                    }

                    if (!RuleMatchUtil.isIncludeColumns(itProductId, o_consumeCategoryArray)) {
                        continue;
                    }

                    if (RuleMatchUtil.isSpecialCategory(itProductId, o_specialCategory)) {
                        continue;
                    }

                    if (!RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), o_brandList)) {
                        continue;
                    }

                    if (RuleMatchUtil.isSpecialPrdouct(itProductId, orderSpecialProduct)) {
                        continue;
                    }

                    String isPresent = cartItem.optString("isPresent");
                    // Only an isPresent of exactly "0" is skipped here, while the other branches
                    // skip any non-blank value.
                    if (StringUtils.isNotBlank(isPresent) && isPresent.equals("0")) {
                        continue;
                    }

                    acceptedItems.add(cartItem);
                }
                // Sums the net total of every accepted item. Example: nets of 4400 and 1600 give
                // 6000 before the cart-level rebate.
                long consumeTotalAmount = 0;// 整单消耗金额

                if (acceptedItems != null && acceptedItems.size() > 0) {
                    for (JSONObject acceptedItem : acceptedItems) {
                        String acceptedProductId = acceptedItem.optString("productId");

                        String itMerchantId = acceptedItem.optString("merchantId");

                        int itAmount = acceptedItem.optInt("amount");

                        JSONObject itAttrs = acceptedItem.optJSONObject("attrs");
                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(acceptedProductId, this.userId,
                                itMerchantId, itAmount, itAttrs);
                        long jTotalPrice = priceValue.optLong("totalPrice");
                        BigDecimal priceBigDecimal = new BigDecimal(jTotalPrice);

                        // 购物车商品返利
                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(acceptedItem);

                        priceBigDecimal = priceBigDecimal.subtract(pTotalRebatePrice
                                .multiply(new BigDecimal(String.valueOf(itAmount))));

                        long totalPrice = priceBigDecimal.longValue();

                        consumeTotalAmount += totalPrice;

                    }
                }

                BigDecimal o_totalBigDecimal = new BigDecimal(consumeTotalAmount);

                // The cart-wide rebate is subtracted once from the summed total, not per item.
                // Example: 6000 − 500 = 5500.
                BigDecimal oTotalRebatePrice = RuleMatchUtil.getCartRebateTotal(cart);
                o_totalBigDecimal = o_totalBigDecimal.subtract(oTotalRebatePrice);

                consumeTotalAmount = o_totalBigDecimal.longValue();

                // 整单消耗金额
                String consumeCategorySum = condition.optString("consumeCategorySum");
                // With a blank consumeCategorySum the rule is never added and isMatch stays false.
                // Otherwise the threshold is scaled by 100; "50" gives 5000, and 5500 ≥ 5000
                // qualifies.
                if (StringUtils.isNotBlank(consumeCategorySum)) {
                    long temp = new BigDecimal(consumeCategorySum).multiply(new BigDecimal("100")).longValue();

                    if (consumeTotalAmount >= temp) {
                        double consumeTotalAmountDB = new BigDecimal(Long.toString(consumeTotalAmount)).doubleValue();

                        double tempDB = new BigDecimal(Long.toString(temp)).doubleValue();

                        // optInt yields 0 when giftsNumber is absent.
                        int giftsNumber = operation.optInt("giftsNumber");

                        int tempAmount = RuleMatchUtil.ratioCalculate(consumeTotalAmountDB, tempDB, giftsNumber);

                        boolean isBind = false;
                        // Whole-order bind records live on the cart itself rather than on an item.
                        JSONObject bindRules = cart.optJSONObject("bindRules");
                        if (this.needCompare) {
                            if (bindRules != null && bindRules.length() > 0) {
                                JSONArray bindProductPresents = bindRules.optJSONArray("orderPresent");

                                if (bindProductPresents != null && bindProductPresents.length() > 0) {
                                    for (int i = 0; i < bindProductPresents.length(); i++) {
                                        JSONObject bindRule = bindProductPresents.optJSONObject(i);
                                        String ruleId = bindRule.optString("ruleId");
                                        // If any orderPresent entry lists this rule's id in its
                                        // own notDoRules, the rule is treated as bound and not
                                        // added.
                                        JSONArray notDoRules = bindRule.optJSONArray("notDoRules");
                                        if (notDoRules != null && notDoRules.length() > 0) {
                                            for (int k = 0; k < notDoRules.length(); k++) {
                                                JSONObject notDoRule = notDoRules.optJSONObject(k);
                                                if (rule.optString("id").equalsIgnoreCase(notDoRule.optString("id"))) {
                                                    isBind = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (isBind)
                                            break;
                                        // Unlike the product and category branches, each entry's
                                        // amount is compared on its own rather than summed.
                                        int amount = bindRule.optInt("amount");
                                        if (rule.optString("id").equalsIgnoreCase(ruleId)) {
                                            isMatch = true;
                                            String tempGiftsMaxNumber = operation.optString("giftsMaxNumber");
                                            if (StringUtils.isNotBlank(tempGiftsMaxNumber)) {
                                                int giftsMaxNumber = Util.parseInt(tempGiftsMaxNumber);
                                                // Example: giftsMaxNumber 4 and an entry amount of 4
                                                // mark the rule bound; so does a ratio result of 2
                                                // with an amount of 3.
                                                if (giftsMaxNumber <= amount || tempAmount <= amount) {
                                                    isBind = true;
                                                    break;
                                                }
                                            }

                                        }

                                    }
                                }
                            }
                        }

                        // Returns at once, so a bound or notDo-listed rule is never added; isMatch
                        // is true here only if a matching ruleId was seen.
                        if (isBind) {
                            return isMatch;
                        }

                        // Added once at most, since the whole order counts as a single unit.
                        tempArray.add(rule);

                    }
                }

                if (tempArray.size() > 0) {
                    this.matchBusinessRule.addAll(tempArray);
                }

            }

            break;
        }

        default:
            break;
        }

        // false for any business type the switch does not handle, and false for every rule that
        // qualified but had no bound entry under its id.
        return isMatch;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public JSONObject getCart() {
        return cart;
    }

    public void setCart(JSONObject cart) {
        this.cart = cart;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Returns the live list that accumulates over all calls.
     */
    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    /**
     * Replacing the list is the only way shown to discard earlier matches.
     */
    public void setMatchBusinessRule(List<JSONObject> matchBusinessRule) {
        this.matchBusinessRule = matchBusinessRule;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the live map, including rules that failed membership or filters.
     */
    public Map<String, List<JSONObject>> getBusinessRuleInfoMap() {
        return businessRuleInfoMap;
    }

    /**
     * Needed before checking category or order rules without a cart, because that path reads attrs
     * and brandColumnId from it.
     */
    public void setProductJSON(JSONObject productJSON) {
        this.productJSON = productJSON;
    }

    /**
     * Sets the product id read by every branch's single-product path.
     */
    public void setpID(String pID) {
        this.pID = pID;
    }

    /**
     * Holds rules that passed on the single-product path; it stays empty whenever a non-empty cart
     * is set.
     */
    public List<JSONObject> getSureRules() {
        return isSureRules;
    }

}
