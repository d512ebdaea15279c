/*
 * Decides whether an order-integral rule applies to one product for one user at one merchant.
 * match hands each rule to matchRule. matchRule checks the audience first, through a member list
 * or the user's groups. It then rejects sale, compose and special-category products unless the
 * rule allows them, and finally requires an included category and brand and a product not on the
 * special list. Accepted rules build up in matchBusinessRule and isSureRules across calls on one
 * instance.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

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

public class ShoppingIntegralRuleMatch implements IRuleMatch {

    String productId;

    String merchantId;

    String userId;

    /**
     * Gets each rule that match accepts, once per accepted call, so a rule matched twice appears
     * twice here; isSureRules receives the same rules without duplicates.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();

    List<JSONObject> isSureRules = new ArrayList<JSONObject>();

    public List<JSONObject> getSureRules() {
        return isSureRules;
    }

    public ShoppingIntegralRuleMatch(String productId, String merchantId, String userId) throws Exception {

        this.productId = productId;

        this.merchantId = merchantId;

        this.userId = userId;

    }

    /**
     * Returns true only when matchRule accepts the rule; exceptions thrown by matchRule reach the
     * caller.
     */
    public boolean match(JSONObject rule) throws Exception {
        boolean flag = false;
        if (matchRule(rule)) {
            try {
                matchBusinessRule.add(rule);
                flag = true;
            } catch (Exception e) {
                System.out.println("RecommendedMemberRuleMatch match error:" + e.getMessage());
                e.printStackTrace();

            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * Only orderIntegral is checked. Any other valid type skips the switch and returns false, and
     * a businessType that names no enum constant makes valueOf throw. Each failed check breaks out
     * with isMatch still false.
     */
    private boolean matchRule(JSONObject rule) throws Exception {
        boolean isMatch = false;
        JSONObject condition = rule.optJSONObject("condition");
        JSONObject operation = rule.optJSONObject("operation");
        JSONObject special = rule.optJSONObject("special");

        // The rule must carry a special object with a specialProduct string, or this line throws.
        String strSpecialProduct = special.getString("specialProduct");
        JSONArray specialProduct = RuleMatchUtil.stringToJSONArray(strSpecialProduct);
        String businessType = rule.optString("businessType");
        String userGroup = condition.optString("userGroup");

        String useRuleObject = condition.optString("useRuleObject");
        String memberListFieldId = condition.optString("memberListFieldId");

        String brandListStr = condition.optString("brandList");
        JSONArray brandList = RuleMatchUtil.stringToJSONArray(brandListStr);
        int saleProduct = special.optInt("saleProduct");
        int c_composeProduct = special.optInt("composeProduct");
        String specialCategoryStr = special.optString("specialCategory");
        JSONArray specialCategory = RuleMatchUtil.stringToJSONArray(specialCategoryStr);

        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
        Vector<String> vUserGroupIds = null;
        // A userId of -1 loads no user and gets the single group c_101; any other id gets the
        // group ids MemberGradeUtil returns for that user.
        if (!userId.equalsIgnoreCase("-1")) {
            JSONObject user = MemberFunction.getUser(userId);
            String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");
            vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
        } else {
            vUserGroupIds = new Vector<String>(Arrays.asList(new String[]{"c_101"}));
        }

        switch (businessRuleType) {
            case orderIntegral:
                // useRuleObject 1 tests membership of the member list, and a blank list id lets
                // every user through; any other value requires the rule's userGroup among the
                // user's groups.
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

                // A missing saleProduct or composeProduct flag reads as 0, which rejects such
                // products; only a nonzero flag admits them. No cart item exists here, so an empty
                // attribute object is passed.
                if ((RuleMatchUtil.isSaleProduct(productId, userId, merchantId, new JSONObject())) && (saleProduct == 0)) {
                    break;
                }

                if ((RuleMatchUtil.isComposeProduct(productId)) && (c_composeProduct == 0)) {
                    break;
                }
                if (RuleMatchUtil.isSpecialCategory(productId, specialCategory)) {
                    break;
                }


                // consumeCategory is required; getString throws when the condition lacks it.
                String consumeCategory = condition.getString("consumeCategory");

                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);

                if (RuleMatchUtil.isIncludeColumns(productId, consumeCategory)) {
                    if (RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), brandList)) {
                        if (!RuleMatchUtil.isSpecialPrdouct(productId, specialProduct)) {
                            if (!isSureRules.contains(rule)) {
                                isSureRules.add(rule);
                            }
                            isMatch = true;
                        }
                    }

                }

                break;
        }
        return isMatch;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    public void setMatchBusinessRule(List<JSONObject> matchBusinessRule) {
        this.matchBusinessRule = matchBusinessRule;
    }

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

}
