/*
 * Provides thin entry points into IsoneModulesEngine.applyRuleService and related services for
 * business rules: registration and referral rewards, present, gift card, card, rebate and delivery
 * rules for a cart, and product integral values. Most methods make one service call, catch any
 * exception, print it and return the value they started with (an empty list, map or JSON object, 0
 * or null), so a caller cannot tell a failure from an empty result. Several others read the cart
 * JSON directly: bindRules for rebate totals, items and childrenItems for present amounts, and
 * cart rule arrays for gift cards. memberRegistration with action 0 goes on to reward the new
 * user's referrer through recommendedMemberRegistration and recommendedMember.
 */
package net.taltevan.isone.functions.businessrule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.rule.match.RuleMatchUtil;
import net.taltevan.isone.modules.price.IntegralPriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessruleFunction {

    /**
     * Gets the head_merchant registration rules for action and applies them to the user in a
     * single applyCardOrIntegralRule call. When action is not 0, each rule's operation is first
     * stored on the user under businessRules with the key userId_businessType_registerAction, so
     * userId u1, businessType X and registerAction 2 give u1_X_2. A rule whose key is already
     * present is skipped, so each key is applied once per user. When action is 0, no record is
     * kept, every returned rule is applied, and then the referrer is rewarded.
     */
    public static void memberRegistration(String userId, int action) {
        try {
            List<JSONObject> rules = new ArrayList<JSONObject>();
            List<JSONObject> registrationRules = IsoneModulesEngine.applyRuleService.memberRegistration("head_merchant", action, userId);
            if (!registrationRules.isEmpty()) {
                for (JSONObject rule : registrationRules) {
                    String ruleId = rule.optString("id");
                    String businessType = rule.optString("businessType");
                    JSONObject condition = rule.optJSONObject("condition");
                    JSONObject operation = rule.optJSONObject("operation");
                    // A rule without a condition object throws here. The outer catch then ends the
                    // whole loop, so later rules are neither recorded nor applied.
                    int intRegisterAction = condition.optInt("registerAction");
                    if (action != 0) {
                        String key = userId + "_" + businessType + "_" + intRegisterAction;
                        // The user is reloaded for each rule and saved as soon as its record is
                        // added, so the records are stored before applyCardOrIntegralRule runs.
                        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
                        JSONObject businessRules = jUser.optJSONObject("businessRules");
                        if (businessRules == null) {
                            businessRules = new JSONObject();
                            jUser.put("businessRules", businessRules);
                        }
                        JSONObject businessRule = businessRules.optJSONObject(key);
                        if (businessRule != null) {
                            continue;
                        } else {
                            businessRule = new JSONObject();
                            operation.put("id", ruleId);
                            operation.put("createTime", System.currentTimeMillis());
                            businessRules.put(key, operation);
                            IsoneModulesEngine.memberService.updateUser(jUser, userId);
                        }
                    }
                    rules.add(rule);
                }
                if (!rules.isEmpty()) {
                    IsoneModulesEngine.applyRuleService.applyCardOrIntegralRule("head_merchant", userId, rules);
                }
            }
            if (action == 0) {
                recommendedMemberRegistration(userId);
            }

        } catch (Exception e) {
            System.out.println("BusinessruleFunction memberRegistration()");
            e.printStackTrace();
        }
    }

    public static void recommendedMemberRegistration(String userId) {
        try {
            recommendedMember(userId, 0);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction recommendedMemberRegistration()");
            e.printStackTrace();
        }
    }

    /**
     * Rewards the user's referrer, read from recommendedUserId; a blank value does nothing. Among
     * the referrer's head_merchant rules, those with recommendedAction 1 are passed over. The
     * first rule whose recommendedAction equals the given action is the only one applied, and it
     * is applied to the referrer, not to the new user.
     */
    private static void recommendedMember(String userId, int recommendedAction) {
        try {
            List<JSONObject> rules = new ArrayList<JSONObject>();
            JSONObject user = IsoneModulesEngine.userService.getUser(userId);
            String recommendedUserId = user.optString("recommendedUserId");
            if (StringUtils.isNotBlank(recommendedUserId)) {

                List<JSONObject> recommendedRules = IsoneModulesEngine.applyRuleService.recommendedMember("head_merchant", recommendedUserId);
                for (JSONObject rule : recommendedRules) {
                    JSONObject condition = rule.optJSONObject("condition");
                    int ruleRecommendedAction = condition.optInt("recommendedAction");
                    if (ruleRecommendedAction == 1) {//不需要被推荐人的行为

                    } else if (ruleRecommendedAction == recommendedAction) {//需要被推荐人的行为
                        rules.add(rule);
                        break;
                    }
                }

                if (!rules.isEmpty()) {

                    IsoneModulesEngine.applyRuleService.applyCardOrIntegralRule("head_merchant", recommendedUserId, rules);
                }
            }
        } catch (Exception e) {
            System.out.println("BusinessruleFunction recommendedMember()");
            e.printStackTrace();
        }
    }

    /**
     * An empty JSON object is returned only if the service throws. Otherwise whatever the service
     * returns is passed on, including null.
     */
    public static JSONObject getPresentApplyRule(String productId, String merchantId, String userId) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject = IsoneModulesEngine.applyRuleService.presentApplyRule(productId, merchantId, userId);

        } catch (Exception e) {
            System.out.println("BusinessruleFunction getPresentApplyRule()");
            e.printStackTrace();
        }
        return returnObject;
    }

    //通过skuId或productId获取满赠活动规则信息
    public static JSONObject getPresentByCartApplyRule(String skuId, String productId, String merchantId, String userId, JSONObject cart, boolean needCompare) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject = IsoneModulesEngine.applyRuleService.presentByCartApplyRule(skuId, productId, merchantId, userId, cart, needCompare);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction getPresentByCartApplyRule()");
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * When the result has no ruleId, or ruleId is JSON null, the integral is its totalPrice.
     * Otherwise it is integralDBVal cut toward zero, so 12.9 becomes 12. A null result gives 0.
     */
    public static long getProductIntegralValue(String productId, String merchantId, String userId, JSONObject attrs) throws Exception {
        JSONObject integralObj = getProductIntegral(productId, merchantId, userId, attrs);
        long integral = 0;
        if (integralObj != null) {
            if (integralObj.isNull("ruleId")) {
                integral = integralObj.optLong("totalPrice");
            } else {
                integral = (long) integralObj.optDouble("integralDBVal");
            }
        }
        return integral;
    }

    /**
     * The price from IntegralPriceUtil is used when its totalPrice is above 0; otherwise the
     * product integral rule from applyRuleService is returned. Unlike most methods here,
     * exceptions reach the caller.
     */
    public static JSONObject getProductIntegral(String productId, String merchantId, String userId, JSONObject attrs) throws Exception {
        JSONObject price = IntegralPriceUtil.getIntegralValueGive(productId, userId, merchantId, 1, attrs);
        if (price != null && price.optLong("totalPrice") > 0) {
            return price;
        } else {
            return IsoneModulesEngine.applyRuleService.getProductIntegral(productId, merchantId, userId, attrs);
        }
    }

    public static List<JSONObject> getGiftCardApplyRule(String userId, JSONObject cart) {
        List<JSONObject> returnJsonOjbect = new ArrayList<JSONObject>();
        try {
            returnJsonOjbect = IsoneModulesEngine.applyRuleService.GiftCardApplyRule(userId, cart);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction getGiftCardApplyRule()");
            e.printStackTrace();
        }
        return returnJsonOjbect;
    }

    /**
     * Collects rule ids from two places in the cart: productGiftCard rules whose productId
     * matches, and categoryGiftCard rules whose productIds list contains the product. Both
     * comparisons ignore case. The rules are then loaded through businessRuleService. An id is
     * added once per match, so it can repeat. If an exception occurs, an empty list is returned.
     */
    public static List<JSONObject> getGiftCardRules(String productId, JSONObject cart) {
        List<String> ruleIds = new ArrayList<String>();
        List<JSONObject> returnJsonOjbect = new ArrayList<JSONObject>();
        try {
            JSONArray productGiftCards = RuleMatchUtil.getCartRulesByType(cart, "productGiftCard");
            int size = productGiftCards.length();
            for (int i = 0; i < size; i++) {
                JSONObject rule = productGiftCards.getJSONObject(i);
                String ruldProductId = rule.optString("productId");
                if (ruldProductId.equalsIgnoreCase(productId)) {
                    ruleIds.add(rule.optString("ruleId"));
                }
            }
            JSONArray categoryGiftCards = RuleMatchUtil.getCartRulesByType(cart, "categoryGiftCard");
            size = categoryGiftCards.length();
            for (int i = 0; i < size; i++) {
                JSONObject rule = categoryGiftCards.getJSONObject(i);
                JSONArray jsonArray = rule.optJSONArray("productIds");
                // A category rule without a productIds array names no product and is skipped.
                if (jsonArray == null) {
                    continue;
                }
                int productIdsSize = jsonArray.length();
                for (int j = 0; j < productIdsSize; j++) {
                    String ruldProductId = jsonArray.optString(j);
                    if (ruldProductId.equalsIgnoreCase(productId)) {
                        ruleIds.add(rule.optString("ruleId"));
                    }
                }
            }
            returnJsonOjbect = IsoneModulesEngine.businessRuleService.getListByIDS(ruleIds);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction getGiftCardRules()");
            e.printStackTrace();
        }
        return returnJsonOjbect;
    }

    public static List<JSONObject> getUseCardByCart(String userId, JSONObject cart) {
        List<JSONObject> returnJsonOjbect = new ArrayList<JSONObject>();
        try {
            returnJsonOjbect = IsoneModulesEngine.applyRuleService.orderUseCardByCart(userId, cart);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction getUseCardByCart()");
            e.printStackTrace();
        }
        return returnJsonOjbect;
    }

    /**
     * Starts from an empty ConcurrentHashMapExt, so a failed service call returns an empty map
     * rather than null.
     */
    public static Map<String, List<JSONObject>> getSufficientRebateApplyRule(String userId, JSONObject cart) {
        Map<String, List<JSONObject>> returnJsonOjbect = new ConcurrentHashMapExt<String, List<JSONObject>>();
        try {
            returnJsonOjbect = IsoneModulesEngine.applyRuleService.SufficientRebateApplyRule(userId, cart);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction getSufficientRebateApplyRule()");
            e.printStackTrace();
        }
        return returnJsonOjbect;
    }

    /**
     * Adds up the price of each non-empty entry in bindRules.categroySufficientRebate. It returns
     * 0 when the cart, bindRules or that array is missing or empty. Example: entries with price
     * 300 and 150 plus one empty entry give 450, and an entry without a price adds 0.
     */
    public static long getSufficientRebateAmount(JSONObject cart) {
        BigDecimal amount = new BigDecimal("0");
        if (cart == null || cart.length() == 0) {
            return amount.longValue();
        }
        JSONObject bindRules = cart.optJSONObject("bindRules");
        if (bindRules == null) {
            return amount.longValue();
        }
        JSONArray categroySufficientRebates = bindRules.optJSONArray("categroySufficientRebate");
        if (categroySufficientRebates == null || categroySufficientRebates.length() == 0) {
            return amount.longValue();
        }
        for (int i = 0; i < categroySufficientRebates.length(); i++) {
            JSONObject categroySufficientRebate = categroySufficientRebates.optJSONObject(i);
            if (categroySufficientRebate == null || categroySufficientRebate.length() == 0) {
                continue;
            }
            long price = categroySufficientRebate.optLong("price");
            amount = amount.add(new BigDecimal(String.valueOf(price)));
        }
        return amount.longValue();
    }

    /**
     * Like getSufficientRebateApplyRule, a failure leaves the empty nested map as the result.
     */
    public static Map<String, Map<String, List<JSONObject>>> getCommonBusinessRule(String userId, JSONObject cart) {
        Map<String, Map<String, List<JSONObject>>> returnJsonOjbect = new ConcurrentHashMapExt<String, Map<String, List<JSONObject>>>();
        try {
            returnJsonOjbect = IsoneModulesEngine.applyRuleService.getCommonBusinessRule(userId, cart);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction getCommonBusinessRule()");
            e.printStackTrace();
        }
        return returnJsonOjbect;
    }

    /**
     * On failure the stack trace is printed with no method label, and the empty list is returned.
     */
    public static List<JSONObject> getIsSureRules(String userId, String productId, String[] Conditions) {
        List<JSONObject> returnJSON = new ArrayList<JSONObject>();
        try {
            returnJSON = IsoneModulesEngine.applyRuleService.getIsSureRules(userId, productId, Conditions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnJSON;
    }

    public static void removePresentByCart(JSONObject cart) {
        try {
            IsoneModulesEngine.applyRuleService.removePresentByCart(cart);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction removePresentByCart()");
            e.printStackTrace();
        }
    }

    public static List<JSONObject> orderRebateByCart(String userId, JSONObject cart) {
        List<JSONObject> returnJsonOjbect = new ArrayList<JSONObject>();
        try {
            returnJsonOjbect = IsoneModulesEngine.applyRuleService.orderRebateByCart(userId, cart);
        } catch (Exception e) {
            System.out.println("BusinessruleFunction orderRebateByCart()");
            e.printStackTrace();
        }
        return returnJsonOjbect;
    }

    /**
     * Looks up the cart item keyed productId_skuId, for example p1_s2, and reads its
     * childrenItems. It adds the amount of each child whose ruleId matches ruleId ignoring case,
     * so children with amounts 1 and 2 give 3. A missing cart, items map, item or childrenItems
     * gives 0.
     */
    public static int getRuleBindPresentAmount(JSONObject cart, String productId, String skuId, String ruleId) {
        int amount = 0;
        try {
            if (cart == null || cart.length() == 0) {
                return amount;
            }
            JSONObject strCartItems = cart.optJSONObject("items");
            if (strCartItems == null || strCartItems.length() == 0) {
                return amount;
            }
            String cartkey = productId + "_" + skuId;
            JSONObject item = strCartItems.optJSONObject(cartkey);
            if (item == null) {
                return amount;
            }
            JSONObject childItems = item.optJSONObject("childrenItems");
            if (childItems == null) {
                return amount;
            }
            // The TreeMap orders children by key; the sum does not depend on that order.
            TreeMap<String, JSONObject> treeMapCartItems = new TreeMap<String, JSONObject>(childItems.getObjectMap());
            Collection<JSONObject> presents = treeMapCartItems.values();
            for (JSONObject present : presents) {
                if (present.optString("ruleId").equalsIgnoreCase(ruleId)) {
                    int presentAmount = present.optInt("amount");
                    amount += presentAmount;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return amount;
    }

    /**
     * 获取订单活动赠送实际数量
     **/
    public static int getOrderPresentRealAmount(JSONObject jCart, String ruleId, String buyerUserId) {
        // Starts at 0, which is what the caller gets if the service throws.
        int result = 0;
        try {
            result = IsoneModulesEngine.applyRuleService.getOrderPresentRealAmount(jCart, ruleId, buyerUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the first rule in the service's list is returned. Null means either that no rule
     * matched or that an exception occurred.
     */
    public static JSONObject orderDeliveryByCart(String userId, JSONObject cart, String paymentId, long deliveryPrice) {
        JSONObject returnRule = null;

        try {
            List<JSONObject> list = IsoneModulesEngine.applyRuleService.orderDeliveryByCart(userId, cart, paymentId, deliveryPrice);
            if (list.size() > 0) {
                returnRule = list.get(0);//TODO 可能会有多个规则存在
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnRule;
    }

    /**
     * Joins the id of each rule with commas and then cuts off the trailing comma, so rules with
     * ids a and b give "a,b". A null or empty array gives an empty string.
     */
    public static String getNotDoRuleIds(JSONArray notDoRules) {
        String result = "";
        try {
            if (notDoRules == null || notDoRules.length() == 0) {
                return result;
            }
            for (int i = 0; i < notDoRules.length(); i++) {
                JSONObject notDoRule = notDoRules.optJSONObject(i);
                String id = notDoRule.optString("id");
                result += id + ",";
            }
            if (result.lastIndexOf(",") == (result.length() - 1)) {
                result = result.substring(0, result.lastIndexOf(","));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
