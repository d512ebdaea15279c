/*
 * Decides whether a business rule of type productPresent or categoryPresent applies to one product
 * for one user and merchant, and keeps each rule that does. match hands the rule to matchRule,
 * which works out the user's group ids, loads the product, then branches on businessType. Both
 * branches first run an audience check, either against a member list or against the user's groups,
 * before their own product checks. Each rule that passes is appended to matchBusinessRule, which
 * grows across calls on the same instance and is read back through getMatchBusinessRule.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PresentRuleMatch implements IRuleMatch {
    String merchantId;
    String userId;
    JSONObject cart;
    /**
     * Accumulates every rule that matched on this instance; nothing here clears it, so reuse
     * across products mixes their results.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();
    String productId;

    /**
     * Argument order is product, merchant, user; cart is left null until setCart is called.
     */
    public PresentRuleMatch(String productId, String merchantId, String userId) {
        this.userId = userId;
        this.productId = productId;
        this.merchantId = merchantId;
    }

    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean falg = false;
        // The result is exactly matchRule's result; recording the matched rule is done inside
        // matchRule.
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

    public boolean matchRule(JSONObject rule) throws Exception {
        boolean isMatch = false;
        // Holds at most the current rule, so it reaches matchBusinessRule only after all checks of
        // its branch pass.
        List<JSONObject> tempArray = new Vector<JSONObject>();
        // The rule must carry a condition object, since the optString calls below read from it
        // directly.
        JSONObject condition = rule.optJSONObject("condition");
        String businessType = rule.optString("businessType");
        String userGroup = condition.optString("userGroup");
        String useRuleObject = condition.optString("useRuleObject");
        String memberListFieldId = condition.optString("memberListFieldId");
        // valueOf throws IllegalArgumentException for a businessType that is not an enum constant
        // name, including the empty string returned when the key is missing; other constants fall
        // through the switch and give false.
        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
        Vector<String> vUserGroupIds = null;
        // For userId "-1" no user is looked up and the list holds only the fixed group id;
        // otherwise a null or empty group result leaves an empty list, so any userGroup check then
        // fails.
        if(!userId.equalsIgnoreCase("-1")){
            JSONObject user = MemberFunction.getUser(userId);
            String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");
            if (null != tempUserGroupIds && tempUserGroupIds.length > 0) {
                vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
            } else {
                vUserGroupIds = new Vector<String>();
            }
        }else{
            vUserGroupIds = new Vector<String>(Arrays.asList(new String[]{"c_101"}));
        }
        // Loaded for every rule type, though only categoryPresent reads it, for its brand column.
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        switch (businessRuleType) {
            case productPresent:
                // With useRuleObject "1" the rule is skipped only if memberListFieldId is set and
                // the user is not in that list, so useRuleObject "1" with a blank
                // memberListFieldId admits every user; otherwise it is skipped when the user's
                // groups lack userGroup.
                if (StringUtils.isNotBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1") ? (StringUtils.isNotBlank(memberListFieldId) && !MemberListService.getBusinessRuleFromMemberList(memberListFieldId, userId)) : !vUserGroupIds.contains(userGroup))
                    break;
                // getString throws JSONException if consumeProduct is missing; the rule applies
                // only when productId is among its entries.
                String strConsumeProduct = condition.getString("consumeProduct");
                JSONArray consumeProduct = RuleMatchUtil.stringToJSONArray(strConsumeProduct);
                if (!RuleMatchUtil.isSpecialPrdouct(productId, consumeProduct)) {
                    break;
                } else {
                    tempArray.add(rule);
                }
                if (tempArray.size() > 0) {
                    matchBusinessRule.addAll(tempArray);
                    isMatch = true;
                }
                break;
            case categoryPresent:
                if (StringUtils.isNotBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1") ? (StringUtils.isNotBlank(memberListFieldId) && !MemberListService.getBusinessRuleFromMemberList(memberListFieldId, userId)) : !vUserGroupIds.contains(userGroup))
                    break;

                JSONObject categorySpecial = rule.optJSONObject("special");
                String strSpecialProduct = categorySpecial.getString("specialProduct");
                JSONArray categorySpecialProduct = RuleMatchUtil.stringToJSONArray(strSpecialProduct);
                String c_brandListStr = condition.optString("brandList");
                JSONArray c_brandList = RuleMatchUtil.stringToJSONArray(c_brandListStr);
                int categorySaleProduct = categorySpecial.optInt("saleProduct");
                int c_composeProduct = categorySpecial.optInt("composeProduct");
                String consumeCategory = condition.optString("consumeCategory");
                JSONArray consumeCategoryArray = RuleMatchUtil.stringToJSONArray(consumeCategory);
                String c_specialCategoryStr = categorySpecial.optString("specialCategory");
                JSONArray c_specialCategory = RuleMatchUtil.stringToJSONArray(c_specialCategoryStr);
                // Rejects a product outside consumeCategory or brandList, listed in specialProduct
                // or specialCategory, or a sale or compose product while its flag is 0; optInt
                // yields 0 for a missing flag, so missing flags exclude those products.
                if (!RuleMatchUtil.isIncludeColumns(productId, consumeCategoryArray) || !RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), c_brandList) ||
                        RuleMatchUtil.isSpecialPrdouct(productId, categorySpecialProduct) ||
                        (RuleMatchUtil.isSaleProduct(productId, userId, merchantId, new JSONObject()) && categorySaleProduct == 0) ||
                        (RuleMatchUtil.isComposeProduct(productId) && c_composeProduct == 0) ||
                        RuleMatchUtil.isSpecialCategory(productId, c_specialCategory)) {
                    break;
                }
                JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, 1, new JSONObject());
                // optLong gives 0 when totalPrice is absent, which passes any begin bound of 0 or
                // blank.
                long jTotalPrice = priceValue.optLong("totalPrice");
                String consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");
                if (StringUtils.isNotBlank(consumeCategoryAmountBegin)) {
                    // Bounds are decimal strings scaled by 100 to compare with totalPrice, e.g.
                    // "12.5" gives 1250, so a totalPrice of 1000 fails; longValue truncates, so
                    // "0.005" becomes 0.
                    long temp = new BigDecimal(consumeCategoryAmountBegin).multiply(new BigDecimal("100")).longValue();
                    if (temp > jTotalPrice) {
                        break;
                    }
                }
                String consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");
                if (StringUtils.isNotBlank(consumeCategoryAmountEnd)) {
                    long temp = new BigDecimal(consumeCategoryAmountEnd).multiply(new BigDecimal("100")).longValue();
                    // Bounds are inclusive: "20" gives 2000, so totalPrice 2000 passes and 2500 is
                    // rejected.
                    if (temp < jTotalPrice) {
                        break;
                    }
                }
                tempArray.add(rule);
                if (tempArray.size() > 0) {
                    matchBusinessRule.addAll(tempArray);
                    isMatch = true;
                }
                break;
        }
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

    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    /**
     * Replaces the accumulator; later matches are appended to the list passed in.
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

}
