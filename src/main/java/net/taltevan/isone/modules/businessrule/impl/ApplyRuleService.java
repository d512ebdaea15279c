/*
 * Runs a merchant's business rules (delivery, rebate, card use, presents, gift cards, tiered
 * rebates, shopping integral, registration, recommendation and member grade) by reading the rules
 * that a control rule lists for a column and handing each eligible rule to a match object. The
 * shared private ruleMatch step loads the first control rule in use and sorts its listed rules by
 * pos. It drops disabled or out-of-window rules and skips any rule that an earlier matched rule
 * named in its notDoRules list. Each public entry point builds the matching IRuleMatch, runs that
 * step, then reads the matched rules back from the object; several cart methods first clear
 * earlier bound rules of the same type from the cart. checkCartBusinessRule replays these methods
 * on a copy of the cart and reports a code for the first check that fails. getIsSureRules and
 * getCommonBusinessRule run many matchers in turn to collect the rules for one product or for a
 * whole cart.
 */
package net.taltevan.isone.modules.businessrule.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.businessrule.IApplyRule;
import net.taltevan.isone.modules.businessrule.rule.interfaceClass.IRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.DeliveryRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.GiftCardRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.MemberGradeRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.MemberRegistrationRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.PresentByCartRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.PresentRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.RebateRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.RecommendedMemberRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.RuleMatchUtil;
import net.taltevan.isone.modules.businessrule.rule.match.ShoppingIntegralRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.SufficientRebateRuleMatch;
import net.taltevan.isone.modules.businessrule.rule.match.UseCartRuleMatch;
import net.taltevan.isone.modules.present.PresentUtil;
import net.taltevan.isone.modules.shoppingcart.CommonCartUtil;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the pigeon field the service keeps no state; each call builds its own match objects,
 * so matched rules never carry over from one call to the next.
 */
public class ApplyRuleService implements IApplyRule {

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    IPigeonEngine pigeon;


    /**
     * @param columnId      栏目ID
     * @param merchantId    商户ID
     * @param ruleMatch     实现IRuleMatch接口的子类对象
     * @throws Exception
     */
    private void ruleMatch(String columnId, String merchantId, IRuleMatch ruleMatch) throws Exception {
        // Only the first control rule returned for this merchant and column is used; if none is in
        // use, nothing is matched and the match object stays empty.
        List<JSONObject> list = IsoneModulesEngine.controlRuleService.getUseingControlRule(merchantId, columnId);

        if (list != null && list.size() > 0) {
            JSONObject jsonObject = list.get(0);
            // The control rule's condition.listGrid holds, as a string, the ordered list of rule
            // entries, each with id, pos, title and notDoRules.
            JSONObject condition = jsonObject.getJSONObject("condition");

            String listGrid = condition.optString("listGrid");

            JSONArray jsonArray = RuleMatchUtil.stringToJSONArray(listGrid);
            // Entries run in ascending pos order, so a rule with a lower pos can exclude a later
            // one but never the other way round; a null result means the list was empty and
            // nothing runs.
            JSONObject[] jsonObjects = getJsonArrayOrderByJsonPos(jsonArray);
            if (jsonObjects != null) {
                // Collects the ids excluded by rules that have already matched; it only grows
                // during the loop, and duplicate ids are harmless because only contains is
                // checked.
                ArrayList<String> noDoVector = new ArrayList<String>(); //不做集合
                for (int i = 0; i < jsonObjects.length; i++) {
                    JSONObject temp = jsonObjects[i];
                    String ruleId = temp.getString("id");
                    // An excluded entry is skipped before its rule is even loaded, so its own
                    // notDoRules never take effect.
                    if (!noDoVector.contains(ruleId)) {
                        String pos = temp.optString("pos"); //执行order
                        String title = temp.optString("title"); //规则title
                        String notDoRules = temp.optString("notDoRules"); //不做列表
                        JSONArray br_noDo = RuleMatchUtil.stringToJSONArray(notDoRules);
                        // Entries whose id no longer resolves to a business rule are skipped
                        // without error.
                        JSONObject businessRuleJson = IsoneModulesEngine.businessRuleService.getObjectByID(ruleId);
                        if (businessRuleJson != null) {
                            // The parsed exclusion list and the control-level pos are put onto the
                            // loaded rule before it is handed to the match object.
                            businessRuleJson.put("notDoRules", br_noDo);
                            businessRuleJson.put("pos", pos);
                            // A rule must be switched on and inside its time window before the
                            // match object sees it.
                            if (checkBusinessRule(businessRuleJson)) {
                                // Exclusions apply only when the match object reports a match.
                                // Example: entries A (pos 1, notDoRules [B]) and B (pos 2); if A
                                // matches, B is skipped, and if A does not match, B is still
                                // tried.
                                if (ruleMatch.match(businessRuleJson)) {
                                    for (int j = 0; j < br_noDo.length(); j++) {
                                        JSONObject jsonObjectTemp = br_noDo.getJSONObject(j);
                                        String id = jsonObjectTemp.optString("id");
                                        noDoVector.add(id);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * @param jsonObject 业务规则BusinessRule，包括有效期和是否有效标记
     * @return true表示有效
     */
    private boolean checkBusinessRule(JSONObject jsonObject) {
        // Valid only when isEffected is exactly 1 and the current time lies strictly between
        // beginTime and endTime. A missing beginTime reads as 0 and never blocks, while a missing
        // endTime reads as 0 and always fails the check.
        boolean falg = false;
        int isEffected = jsonObject.optInt("isEffected");
        long beginTime = jsonObject.optLong("beginTime");
        long endTime = jsonObject.optLong("endTime");
        long currentTime = System.currentTimeMillis();
        if (isEffected == 1 && beginTime < currentTime
                && currentTime < endTime) {
            falg = true;
        }
        return falg;
    }

    private JSONObject[] getJsonArrayOrderByJsonPos(JSONArray jsonArray)
            throws Exception {
        // Groups entries by pos so that entries sharing a pos value can be handed out in their
        // input order after sorting.
        HashMap<Integer, List<JSONObject>> hm = new HashMap<Integer, List<JSONObject>>();
        int size = 0;
        if (jsonArray != null) {
            size = jsonArray.length();
        }
        // Null or empty input gives null rather than an empty array, and callers test for null.
        if (size == 0) {
            return null;
        }
        JSONObject[] jsonObjects = new JSONObject[size];
        int[] intArray = new int[size];
        int i = 0;
        for (int j = 0; j < size; j++) {
            JSONObject jsonObject = jsonArray.getJSONObject(j);
            // A missing pos reads as 0, which sorts ahead of every positive pos.
            int pos = jsonObject.optInt("pos");
            if (!hm.containsKey(pos)) {
                hm.put(pos, new ArrayList<JSONObject>());
            }
            hm.get(pos).add(jsonObject);
            intArray[i++] = pos;
        }
        // After the pos values are sorted, each slot takes the next unused entry from that pos
        // group. Example: pos values 3, 1, 3 sort to 1, 3, 3 and yield the second entry, then the
        // first, then the third.
        Arrays.sort(intArray);
        for (int j = 0; j < size; j++) {
            JSONObject jsonObject = hm.get(intArray[j]).remove(0);
            jsonObjects[j] = jsonObject;
        }
        return jsonObjects;
    }

    /**
     * 注册时匹配业务规则
     *
     * @param merchantId
     * @param action    0前台页面注册，1后台添加用户
     * @param userId
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> memberRegistration(String merchantId, int action, String userId) throws Exception {
        // The match object collects the rules that matched; action is passed through to it
        // unchanged.
        MemberRegistrationRuleMatch memberRegistrationRuleMatch = new MemberRegistrationRuleMatch(merchantId, action, userId);
        ruleMatch("col_memberRegistration_ComtrolRule", merchantId, memberRegistrationRuleMatch);
        return memberRegistrationRuleMatch.getMatchBusinessRule();
    }

    /**
     * 推荐用户注册时匹配业务规则
     *
     * @param merchantId
     * @param userId
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> recommendedMember(String merchantId, String userId) throws Exception {
        // Same flow as memberRegistration, but against the recommended-member column and without
        // an action flag.
        RecommendedMemberRuleMatch recommendedMemberRuleMatch = new RecommendedMemberRuleMatch(merchantId, userId);
        ruleMatch("col_recommendedMember_ComtrolRule", merchantId, recommendedMemberRuleMatch);
        return recommendedMemberRuleMatch.getMatchBusinessRule();
    }

    /**
     * 按照订单计算配送费规则
     *
     * @param userId
     * @param cart
     * @param paymentId
     * @param deliveryPrice
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> orderDeliveryByCart(String userId, JSONObject cart, String paymentId, long deliveryPrice) throws Exception {
        // Bound product-level and category-level delivery rules are emptied before matching, so
        // the result reflects only this run; the initial empty array is replaced straight away.
        JSONArray bindRule = new JSONArray();
        bindRule = RuleMatchUtil.getCartRulesByType(cart, BusinessRuleType.productDelivery.name());
        removeJSONArray(bindRule);
        bindRule = RuleMatchUtil.getCartRulesByType(cart, BusinessRuleType.categoryDelivery.name());
        removeJSONArray(bindRule);

        List<JSONObject> returnList = new ArrayList<JSONObject>();
        DeliveryRuleMatch deliveryRuleMatch = new DeliveryRuleMatch(userId, cart, paymentId);
        String merchantId = cart.optString("merchantId");
        // merchantId is read from the cart itself, and optString gives an empty string when the
        // cart has none.
        ruleMatch("c_m_1228", merchantId, deliveryRuleMatch);
        List<JSONObject> rules = deliveryRuleMatch.getMatchBusinessRule();
        //判断是包邮多还是出邮多
        BigDecimal price = new BigDecimal("0");
        // Picks one winning rule. The first free-shipping rule (reliefType 0) wins outright and
        // stops the scan; otherwise the rule with the largest reliefPrice wins, and ties go to the
        // later rule because compareTo != -1 means greater or equal. Example: relief prices 5, 8,
        // 8 keep the third rule.
        for (JSONObject rule : rules) {
            JSONObject operation = rule.optJSONObject("operation");
            int reliefType = operation.optInt("reliefType");
            if (reliefType == 0) //reliefType包邮类型 0:包邮;1:立减金额;
            {
                returnList.clear();
                returnList.add(rule);
                break;
            }
            String reliefPrice = operation.optString("reliefPrice");
            // reliefPrice must parse as a decimal; an empty or missing value makes the BigDecimal
            // constructor throw NumberFormatException.
            BigDecimal bdPrice = new BigDecimal(reliefPrice);
            if (bdPrice.compareTo(price) != -1) {
                price = bdPrice;
                returnList.clear();
                returnList.add(rule);
            }
        }
        // Only the winner is written back to the cart, under its own businessType key, as its
        // ruleId plus the relief amount as a string.
        if (returnList.size() > 0) {
            JSONObject rule = returnList.get(0);
            JSONObject operation = rule.optJSONObject("operation");
            String businessType = rule.optString("businessType");
            // businessType must be the name of a BusinessRuleType constant, otherwise valueOf
            // throws IllegalArgumentException.
            BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
            //reliefType包邮类型 0:包邮;1:立减金额
            int reliefType = operation.optInt("reliefType");
            BigDecimal reliefPrice = new BigDecimal("0");
            // Free shipping relieves the whole deliveryPrice passed in, while a fixed relief is
            // scaled by 100 before it is stored. Example: reliefPrice 8.5 is stored as 850, and
            // free shipping with deliveryPrice 1200 stores 1200.
            if (reliefType == 0) {
                reliefPrice = new BigDecimal(deliveryPrice);
            } else {
                String tempReliefPrice = operation.optString("reliefPrice");
                BigDecimal bdPrice = new BigDecimal(tempReliefPrice).multiply(new BigDecimal("100"));
                reliefPrice = bdPrice;
            }
            JSONObject rebatePrice = new JSONObject();
            rebatePrice.put("ruleId", rule.getString("id"));
            rebatePrice.put("price", reliefPrice.toString());
            RuleMatchUtil.putRebateRulesToCart(cart, businessRuleType.name(), rebatePrice);
        }
        return returnList;
    }

    /**
     * 按照订单计算返现规则
     * @param userId
     * @param cart
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> orderRebateByCart(String userId, JSONObject cart) throws Exception {
        Collection<JSONObject> itemList = null;
        // A non-empty cart must carry an items object or getJSONObject throws; an empty cart skips
        // the item clearing, but the order-level clearing below still runs.
        if (cart.length() > 0) {
            JSONObject strCartItems = cart.getJSONObject("items");
            // The TreeMap makes items visit in key order, which only affects the order of
            // clearing.
            TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());
            itemList = treeMapCartItems.values();
        }
        JSONArray rule = new JSONArray();
        if (itemList != null) {
            // For each item, bound product and category rebate rules are emptied; after the loop
            // the order-level rebate rules are emptied too, so matching starts with no rebates
            // bound.
            for (JSONObject item : itemList) {
                rule = RuleMatchUtil.getItemRulesByType(item, BusinessRuleType.productRebate.name());
                removeJSONArray(rule);
                rule = RuleMatchUtil.getItemRulesByType(item, BusinessRuleType.categoryRebate.name());
                removeJSONArray(rule);
            }
        }
        rule = RuleMatchUtil.getCartRulesByType(cart, BusinessRuleType.orderReBate.name());
        removeJSONArray(rule);

        RebateRuleMatch rebateRuleMatch = new RebateRuleMatch(userId, cart);
        String merchantId = cart.optString("merchantId");
        ruleMatch("c_m_1229", merchantId, rebateRuleMatch);
        return rebateRuleMatch.getMatchBusinessRule();
    }

    private void removeJSONArray(JSONArray object) {
        // Empties the given array in place by removing its head until nothing is left; an array
        // that is already empty is left as it is.
        while (object.length() > 0) {
            object.remove(0);
        }
    }

    /**
     * 按照订单计算用卡规则
     * @param userId
     * @param cart
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> orderUseCardByCart(String userId, JSONObject cart) throws Exception {
        // Unlike the rebate, delivery and gift card methods, this one clears no bound rules before
        // matching.
        UseCartRuleMatch useCartRuleMatch = new UseCartRuleMatch(userId, cart);
        String merchantId = cart.optString("merchantId");
        ruleMatch("c_m_1232", merchantId, useCartRuleMatch);
        return useCartRuleMatch.getMatchBusinessRule();
    }

    /**
     * 商品赠品规则
     *
     * @param productId
     * @param merchantId
     * @param userId
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject presentApplyRule(String productId, String merchantId, String userId) throws Exception {
        PresentRuleMatch ruleMatch = new PresentRuleMatch(productId, merchantId, userId);
        // Product presents and cart presents use the same column, c_m_1227, and differ only in the
        // match object.
        ruleMatch("c_m_1227", merchantId, ruleMatch);
        JSONObject result = new JSONObject();
        // Returns the matched list under normalBusiness and the same rules grouped by
        // condition.userGroup under mapBusiness.
        result.put("normalBusiness", ruleMatch.getMatchBusinessRule());
        result.put("mapBusiness", mapListBusinessRules(ruleMatch.getMatchBusinessRule()));
        return result;
    }


    /**
     * 订单赠品规则计算
     * @param skuId
     * @param productId
     * @param merchantId
     * @param userId
     * @param cart
     * @param needCompare
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject presentByCartApplyRule(String skuId, String productId, String merchantId, String userId, JSONObject cart, boolean needCompare) throws Exception {
        // The sku, product, cart and needCompare values only go to the match object; this method
        // adds nothing beyond the two views of its result.
        PresentByCartRuleMatch ruleMatch = new PresentByCartRuleMatch(skuId, productId, merchantId, userId, cart, needCompare);
        ruleMatch("c_m_1227", merchantId, ruleMatch);
        JSONObject result = new JSONObject();
        result.put("normalBusiness", ruleMatch.getMatchBusinessRule());
        result.put("mapBusiness", mapListBusinessRules(ruleMatch.getMatchBusinessRule()));
        return result;
    }

    /**
     * 商品积分规则计算
     * @param productId
     * @param merchantId
     * @param userId
     * @param attrs
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject shoppingIntegralApplyRule(String productId, String merchantId, String userId, JSONObject attrs) throws Exception {
        ShoppingIntegralRuleMatch ruleMatch = new ShoppingIntegralRuleMatch(productId, merchantId, userId);
        JSONObject result = new JSONObject();
        // The matched rules are filtered to the user's groups and sorted by pos before prices are
        // derived, so IntegralPrices only covers rules this user may use.
        ruleMatch("c_m_1230", merchantId, ruleMatch);
        List<JSONObject> normalBusiness = getUserIntegral(userId, ruleMatch.getMatchBusinessRule());
        result.put("normalBusiness", normalBusiness);
        // IntegralPrices is built only from rules whose integral type is 0, sorted from the
        // highest value to the lowest.
        result.put("IntegralPrices", getPriceIntegrals(productId, attrs, merchantId, userId, normalBusiness));
        return result;
    }

    /**
     * 礼品卡规则计算
     * @param userId
     * @param cart
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> GiftCardApplyRule(String userId, JSONObject cart) throws Exception {
        //先清除购物车内的礼品卡规则
        clearGiftCardRule(cart);
        // Clearing comes first so that gift card bindings from an earlier run are gone when the
        // matcher sees the cart.
        GiftCardRuleMatch ruleMatch = new GiftCardRuleMatch(userId, cart);
        String merchantId = cart.optString("merchantId");
        ruleMatch("c_m_1231", merchantId, ruleMatch);
        return ruleMatch.getMatchBusinessRule();
    }
    /**
     * 订单阶梯返现规则计算
     * @param userId
     * @param cart
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, List<JSONObject>> SufficientRebateApplyRule(String userId, JSONObject cart) throws Exception {
        // Tiered rebate bindings are cleared first in the same way; the result map holds the
        // matched list under the single key MatchBusinessRule.
        clearSufficientRebateRule(cart);
        SufficientRebateRuleMatch ruleMatch = new SufficientRebateRuleMatch(userId, cart);
        String merchantId = cart.optString("merchantId");
        ruleMatch("c_m_1235", merchantId, ruleMatch);
        Map result = new ConcurrentHashMapExt<String, List<JSONObject>>();
        result.put("MatchBusinessRule", ruleMatch.getMatchBusinessRule());
        return result;
    }

    @Override
    public void applyCardOrIntegralRule(String merchantId, String userId, List<JSONObject> rules) throws Exception {
        // Each rule is applied on its own, and a failure is printed before the loop moves on, so
        // one failing rule does not stop the rest or reach the caller.
        for (JSONObject rule : rules) {
            try {
                RuleMatchUtil.applyBusinessRule(rule, merchantId, userId, 0);
            } catch (Exception e) {
                System.out.println("ApplyRuleService registrationApplyRule error!");
                e.printStackTrace();
            }
        }
    }

    /*
    *  根据用户组将业务规则map
    * */
    public Map mapListBusinessRules(List<JSONObject> businessRules) {
        // Rules are keyed by condition.userGroup, and a rule without a condition object throws
        // NullPointerException.
        Map ruleMap = new HashMap();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < businessRules.size(); i++) {
            JSONObject rule = businessRules.get(i);
            JSONObject conditon = rule.optJSONObject("condition");

            String userGroup = conditon.optString("userGroup");
            // Each group is a JSONArray that keeps the order in which rules arrive. Example: rules
            // with groups g1, g2, g1 give g1 mapped to the first and third rules, and g2 mapped to
            // the second.
            if (ruleMap.containsKey(userGroup)) {
                jsonArray = (JSONArray) ruleMap.get(userGroup);
                jsonArray.put(rule);
                ruleMap.put(userGroup, jsonArray);
            } else {
                jsonArray = new JSONArray();
                jsonArray.put(rule);
                ruleMap.put(userGroup, jsonArray);
            }
        }

        return ruleMap;
    }

    public List<JSONObject> getPresents(JSONObject rule) throws Exception {
        // A rule whose operation has a blank giftsID yields an empty list; otherwise PresentUtil
        // builds the list for the rule's own merchantId.
        List<JSONObject> result = new Vector<JSONObject>();

        JSONObject operation = rule.optJSONObject("operation");
        String giftsID = operation.optString("giftsID");

        String merchantId = rule.optString("merchantId");

        if (StringUtils.isNotBlank(giftsID)) {
            result = PresentUtil.getPresentList(merchantId, giftsID);
        }

        return result;
    }

    public List<JSONObject> getPriceIntegrals(String productId, JSONObject attrs, String merchantId, String userId, List<JSONObject> businessRules) throws Exception {
        List<JSONObject> integralList = new Vector<JSONObject>();
        // Price data is looked up for this product, user, merchant and attrs; when none comes
        // back, the result is an empty list.
        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, userId, merchantId, 1, attrs);

        if (priceValue != null && priceValue.length() > 0) {
            long jTotalPrice = priceValue.optLong("totalPrice");
            // AccountFunction.getAccountDeductionAmount turns the product's totalPrice into the
            // base amount for the integral.
            long totalPriceIntegral = AccountFunction.getAccountDeductionAmount(jTotalPrice);

            for (JSONObject rule : businessRules) {
                JSONObject operation = rule.optJSONObject("operation");
                int getIntegralType = operation.optInt("getIntegralType");
                // Only rules with getIntegralType 0 produce an entry; rules of any other type are
                // skipped.
                if (getIntegralType == 0) {
                    String integral = operation.optString("integral");
                    // The rule's integral value times the base amount is truncated to a long and
                    // then passed to BomUtil.div with 100 and a scale of 3. Example: integral 2.5
                    // and base 1000 give 2500 before the division.
                    double integralDBVal = BomUtil.div(new BigDecimal(integral).multiply(new BigDecimal(totalPriceIntegral)).longValue(), new BigDecimal("100").longValue(), 3);

                    JSONObject jIntegral = new JSONObject();
                    // Stored as a string next to the rule id; RulesComparator reads it back with
                    // optDouble.
                    jIntegral.put("integralDBVal", Double.toString(integralDBVal));
                    jIntegral.put("ruleId", rule.optString("id"));
                    integralList.add(jIntegral);
                }
            }
        }
        // Sorted with the largest integralDBVal first, so index 0 is the entry that
        // getProductIntegral returns.
        Collections.sort(integralList, new RulesComparator());
        return integralList;
    }

    private List<JSONObject> getUserIntegral(String userId, List<JSONObject> businessRules) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        JSONArray jResult = new JSONArray();

        // For a known user, a rule is kept when its userGroup is among the member groups found
        // under c_101; for an anonymous user, it is kept only when its userGroup is c_101 itself.
        String groupId = "c_101";
        List<String> vUserGroupIds = null;

        for (int i = 0; i < businessRules.size(); i++) {
            JSONObject rule = businessRules.get(i);
            JSONObject conditon = rule.optJSONObject("condition");
            String userGroup = conditon.optString("userGroup");
            // A null userId or -1 in any letter case counts as no user; then only rules whose
            // userGroup equals the base group exactly pass.
            if (userId != null && !userId.equalsIgnoreCase("-1")) {
                JSONObject user = MemberFunction.getUser(userId);
                String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, groupId);
                vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));

                // A rule passes when its userGroup is any of the ids that
                // MemberGradeUtil.getAllMemberGroupId returns for this user.
                if (vUserGroupIds.contains(userGroup)) {
                    jResult.put(rule);
                }
            } else {
                if (userGroup.equals(groupId)) {
                    jResult.put(rule);
                }
            }
        }

        // The rules that pass are reordered by the pos field each one carries; if none pass, the
        // result is an empty list.
        JSONObject[] jResults = getJsonArrayOrderByJsonPos(jResult);
        if (jResults != null) {
            for (int i = 0; i < jResults.length; i++) {
                result.add(jResults[i]);
            }
        }

        return result;
    }

    @Override
    public JSONObject getProductIntegral(String productId, String merchantId, String userId, JSONObject attrs) throws Exception {
        JSONObject jPrice = new JSONObject();

        // Runs the whole integral flow and keeps only the first IntegralPrices entry, the one with
        // the highest integralDBVal; with no entries an empty JSONObject is returned.
        JSONObject rule = shoppingIntegralApplyRule(productId, merchantId, userId, attrs);
        JSONArray integral = rule.optJSONArray("IntegralPrices");

        if (integral != null && integral.length() > 0) {
            jPrice = integral.optJSONObject(0);
        }

        return jPrice;
    }

    /**
     * 会员等级改变规则计算
     * @param merchantId
     * @param userId
     * @throws Exception
     */
    @Override
    public void memberGradeChangeApplyRule(String merchantId, String userId) throws Exception {
        MemberGradeRuleMatch memberGradeRuleMatch = new MemberGradeRuleMatch(merchantId, userId);
        // The head_merchant merchant reads its control rule from a different column than other
        // merchants; nothing is returned, so any effect comes from the match object itself.
        if ("head_merchant".equals(merchantId)) {
            ruleMatch("c_userGradeRule_ControlRule", merchantId, memberGradeRuleMatch);
        } else {
            ruleMatch("c_m_userGradeRule_ControlRule", merchantId, memberGradeRuleMatch);
        }
    }

    /**
     * Orders integral entries from the largest integralDBVal to the smallest by comparing the
     * second against the first. An entry without a numeric value reads as NaN, which
     * Double.compareTo ranks above every number, so such entries sort to the front.
     */
    static class RulesComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            JSONObject o1J = (JSONObject) o1;
            JSONObject o2J = (JSONObject) o2;

            Double ruleOne = o1J.optDouble("integralDBVal");
            Double ruleTwo = o2J.optDouble("integralDBVal");
            return ruleTwo.compareTo(ruleOne);
        }
    }

    @Override
    public void removePresentByCart(JSONObject cart) throws Exception {
        // The cart must have an items object or getJSONObject throws.
        JSONObject strCartItems = cart.getJSONObject("items");
        if (strCartItems.length() > 0) {
            Iterator itCartItem = strCartItems.keys();
            while (itCartItem.hasNext()) {
                String cartKey = (String) itCartItem.next();
                JSONObject cartItem = strCartItems.optJSONObject(cartKey);

                // Within each item, bound productPresent and categoryPresent entries whose array
                // is non-empty are removed; other rule types stay.
                JSONObject bindRules = cartItem.optJSONObject("bindRules");
                if (bindRules != null && bindRules.length() > 0) {
                    Iterator iter = bindRules.keys();
                    while (iter.hasNext()) {
                        String key = (String) iter.next();
                        JSONArray jArray;
                        // Every key in bindRules must be a BusinessRuleType name, or valueOf
                        // throws IllegalArgumentException and the cleanup stops partway.
                        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(key);
                        switch (businessRuleType) {
                            case productPresent:
                                jArray = bindRules.optJSONArray(key);
                                if (jArray != null && jArray.length() > 0) {
                                    iter.remove();
                                }
                                break;
                            case categoryPresent:
                                jArray = bindRules.optJSONArray(key);
                                if (jArray != null && jArray.length() > 0) {
                                    iter.remove();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Child items are dropped whenever there are any, and any item flagged with a
                // non-blank isPresent is removed from the cart itself.
                JSONObject childrenItems = cartItem.optJSONObject("childrenItems");
                if (childrenItems != null && childrenItems.length() > 0) {
                    cartItem.remove("childrenItems");
                }

                if (StringUtils.isNotBlank(cartItem.optString("isPresent"))) {
                    itCartItem.remove();
                }
            }
        }

        JSONObject bindRules = cart.optJSONObject("bindRules");
        if (bindRules != null && bindRules.length() > 0) {
            // At cart level only the orderPresent entry is removed, and the scan stops right after
            // that removal.
            boolean isRemove = false;
            Iterator iter = bindRules.keys();
            while (iter.hasNext() && !isRemove) {
                String key = (String) iter.next();
                JSONArray jArray;
                BusinessRuleType businessRuleType = BusinessRuleType.valueOf(key);
                switch (businessRuleType) {
                    case orderPresent:
                        jArray = bindRules.optJSONArray(key);
                        if (jArray != null && jArray.length() > 0) {
                            iter.remove();
                            isRemove = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 结算  检测业务规则
     *
     * @param userId
     * @param merchantId
     * @param paymentId
     * @param cart
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject checkCartBusinessRule(String userId, String merchantId, String paymentId, JSONObject cart) throws Exception {
        // All checks run on a copy rebuilt from the cart's JSON text, because the rule methods
        // below clear and rebind rules on the cart they receive; the caller's cart is left as it
        // was.
        JSONObject cartTemp = new JSONObject(cart.toString());
        JSONObject result = new JSONObject();
        // Starts as passing; a failing check sets result to false and a code (7 rebate, 8 present,
        // 9 card use, 10 integral, 11 gift card, 12 delivery, 14 tiered rebate). flag lets only
        // the first failure write, while later checks still run and change cartTemp.
        result.put("result", true);
        // Rebate bindings are snapshotted, re-derived by orderRebateByCart, and snapshotted again;
        // code 7 is set when CheckCartUtil.rebateContains rejects the before and after pair.
        ConcurrentHashMapExt<String, JSONArray> beforeRebateHm = CheckCartUtil.buildRebateHm(cartTemp);
        List<JSONObject> useRule = orderRebateByCart(userId, cartTemp);
        ConcurrentHashMapExt<String, JSONArray> afterRebateHm = CheckCartUtil.buildRebateHm(cartTemp);
        boolean flag = true;
        if (!CheckCartUtil.rebateContains(beforeRebateHm, afterRebateHm) && flag) {
            result.put("result", false);
            result.put("code", "7");
            flag = false;
        }
        // The present and integral checks are made by CheckCartUtil directly on the cart, with no
        // matcher re-run here.
        if (!CheckCartUtil.presentContains(merchantId, userId, cartTemp) && flag) {
            result.put("result", false);
            result.put("code", "8");
            flag = false;
        }
        // Card use is re-matched, and the fresh list is checked against the cart for code 9.
        useRule = orderUseCardByCart(userId, cartTemp);
        if (!CheckCartUtil.useCardContains(useRule, cartTemp) && flag) {
            result.put("result", false);
            result.put("code", "9");
            flag = false;
        }
        if (!CheckCartUtil.integralContains(userId, merchantId, cartTemp) && flag) {
            result.put("result", false);
            result.put("code", "10");
            flag = false;
        }
        // Gift card bindings are snapshotted around GiftCardApplyRule, which clears and re-matches
        // them, and the two snapshots are compared for code 11.
        ConcurrentHashMapExt<String, JSONArray> beforeGiftCardHm = CheckCartUtil.buildGiftCardHm(cartTemp);
        useRule = GiftCardApplyRule(userId, cartTemp);
        ConcurrentHashMapExt<String, JSONArray> afterGiftCardHm = CheckCartUtil.buildGiftCardHm(cartTemp);
        if (!CheckCartUtil.giftCardContains(beforeGiftCardHm, afterGiftCardHm) && flag) {
            result.put("result", false);
            result.put("code", "11");
            flag = false;
        }
        ConcurrentHashMapExt<String, JSONArray> beforeDeliveryHm = CheckCartUtil.buildDeliveryHm(cartTemp);
        // Delivery is re-matched with a deliveryPrice of 0, so a free-shipping winner records a
        // relief of 0 on the copy; only the before and after comparison is used.
        useRule = orderDeliveryByCart(userId, cartTemp, paymentId, 0);
        ConcurrentHashMapExt<String, JSONArray> afterDeliveryHm = CheckCartUtil.buildDeliveryHm(cartTemp);
        if (!CheckCartUtil.deliveryContains(beforeDeliveryHm, afterDeliveryHm) && flag) {
            result.put("result", false);
            result.put("code", "12");
            flag = false;
        }
        ConcurrentHashMapExt<String, JSONArray> beforeCategroyHm = CheckCartUtil.buildCategroyHm(cartTemp);
        // The tiered rebate result is attached under SufficientRebateApplyRule whenever this last
        // check does not set code 14, including after an earlier check has failed.
        Map<String, List<JSONObject>> sufficientRebateApplyRule = SufficientRebateApplyRule(userId, cartTemp);
        ConcurrentHashMapExt<String, JSONArray> afterCategroyHm = CheckCartUtil.buildCategroyHm(cartTemp);
        if (!CheckCartUtil.categroyContains(beforeCategroyHm, afterCategroyHm) && flag) {
            result.put("result", false);
            result.put("code", "14");
            flag = false;
        } else {
            result.put("SufficientRebateApplyRule", sufficientRebateApplyRule);
        }
        return result;
    }

    /**
     * 清空购物车内的礼品卡规则
     *
     * @param cart
     */
    private void clearGiftCardRule(JSONObject cart) {
        // Any exception from removal is printed and swallowed, so the caller goes on matching with
        // whatever bindings remain.
        try {
            if (cart != null && cart.length() > 0) {
                RuleMatchUtil.removeCartRulesByType(cart, BusinessRuleType.productGiftCard.name());
                RuleMatchUtil.removeCartRulesByType(cart, BusinessRuleType.categoryGiftCard.name());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空购物车内的阶梯返现规则
     *
     * @param cart
     */
    private void clearSufficientRebateRule(JSONObject cart) {
        try {
            // Only the categroySufficientRebate binding type is removed, and errors are printed
            // and swallowed as in clearGiftCardRule.
            if (cart != null && cart.length() > 0) {
                RuleMatchUtil.removeCartRulesByType(cart, BusinessRuleType.categroySufficientRebate.name());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 获得某条订单赠品规则实际可以享受的订单赠品个数
     *
     * @param jCart
     * @param ruleId
     * @param buyerUserId
     * @return
     * @throws Exception
     */
    @Override
    public int getOrderPresentRealAmount(JSONObject jCart, String ruleId, String buyerUserId) throws Exception {
        int result = 0;
        // Any blank input, an empty or zero non-present cart total, an unknown rule or a rule
        // without consumeCategorySum gives 0.
        if (jCart == null || jCart.length() == 0 || StringUtils.isBlank(ruleId) || StringUtils.isBlank(buyerUserId)) {
            return result;
        }
        // The total comes from cart statistics that leave present items out, read from
        // totalProductPrice.
        JSONObject statCart = CommonCartUtil.statCartNotPresent(buyerUserId, jCart);
        if (statCart == null || statCart.length() == 0) {
            return result;
        }
        long totalPrice = statCart.optLong("totalProductPrice");
        if (totalPrice == 0) {
            return result;
        }
        JSONObject jRule = IsoneModulesEngine.businessRuleService.getObjectByID(ruleId);
        if (jRule == null || jRule.length() == 0) {
            return result;
        }
        JSONObject condition = jRule.optJSONObject("condition");
        JSONObject operation = jRule.optJSONObject("operation");
        String consumeCategorySum = condition.optString("consumeCategorySum"); //每消费此交易类别金额
        if (StringUtils.isBlank(consumeCategorySum)) {
            return result;
        }
        int giftsNumber = operation.optInt("giftsNumber"); //获得赠品个数
        int giftsMaxNumber = operation.optInt("giftsMaxNumber"); //赠品最大个数

        // The step amount is scaled by 100, and RuleMatchUtil.ratioCalculate turns the total, the
        // step and giftsNumber into a count, which is then capped at giftsMaxNumber. Example:
        // consumeCategorySum 50 becomes 5000, and a missing giftsMaxNumber reads as 0 and caps the
        // count at 0.
        long temp = new BigDecimal(consumeCategorySum).multiply(new BigDecimal("100")).longValue();
        result = RuleMatchUtil.ratioCalculate(totalPrice, temp, giftsNumber);
        if (result > giftsMaxNumber) {
            result = giftsMaxNumber;
        }
        //购物车内已使用的订单赠品规则赠品个数减掉
        JSONObject cartBindRules = jCart.optJSONObject("bindRules");
        if (cartBindRules == null || cartBindRules.length() == 0) {
            return result;
        }
        // Amounts already bound in the cart's orderPresent list for this same ruleId are
        // subtracted; entries for other rules or without a ruleId are ignored. Example: a cap of 3
        // with bound amounts 1 and 1 leaves 1.
        JSONArray tempOrderPresents = cartBindRules.optJSONArray(BusinessRuleType.orderPresent.name());
        if (tempOrderPresents != null && tempOrderPresents.length() > 0) {
            for (int i = 0; i < tempOrderPresents.length(); i++) {
                JSONObject bindRule = tempOrderPresents.optJSONObject(i);
                if (bindRule == null || bindRule.length() == 0) {
                    continue;
                }
                String tempRuleId = bindRule.optString("ruleId");
                if (StringUtils.isBlank(tempRuleId) || !tempRuleId.equals(ruleId)) {
                    continue;
                }
                int tempAmount = bindRule.optInt("amount");
                result -= tempAmount;
            }
        }
        return result;
    }
    /**
     * 返回整个购物车内的业务规则
     *
     * @param userId
     * @param cart
     * @return
     * @throws Exception
     */
    @Override
    public Map<String, Map<String, List<JSONObject>>> getCommonBusinessRule(String userId, JSONObject cart) throws Exception {
        // Runs six matchers in turn against the same cart without clearing any bindings and stores
        // each info map under the matcher's class name; the delivery matcher gets an empty
        // paymentId.
        Map<String, Map<String, List<JSONObject>>> result = new ConcurrentHashMapExt<String, Map<String, List<JSONObject>>>();
        DeliveryRuleMatch deliveryRuleMatch = new DeliveryRuleMatch(userId, cart, "");
        String merchantId = cart.optString("merchantId");
        ruleMatch("c_m_1228", merchantId, deliveryRuleMatch);
        result.put("DeliveryRuleMatch", deliveryRuleMatch.getBusinessRuleInfoMap());

        RebateRuleMatch rebateRuleMatch = new RebateRuleMatch(userId, cart);
        ruleMatch("c_m_1229", merchantId, rebateRuleMatch);
        result.put("RebateRuleMatch", rebateRuleMatch.getBusinessRuleInfoMap());

        UseCartRuleMatch useCartRuleMatch = new UseCartRuleMatch(userId, cart);
        ruleMatch("c_m_1232", merchantId, useCartRuleMatch);
        result.put("UseCartRuleMatch", useCartRuleMatch.getBusinessRuleInfoMap());

        PresentByCartRuleMatch presentByCartRuleMatch = new PresentByCartRuleMatch("", "", merchantId, userId, cart, false);
        ruleMatch("c_m_1227", merchantId, presentByCartRuleMatch);
        result.put("PresentByCartRuleMatch", presentByCartRuleMatch.getBusinessRuleInfoMap());

        GiftCardRuleMatch giftCardRuleMatch = new GiftCardRuleMatch(userId, cart);
        ruleMatch("c_m_1231", merchantId, giftCardRuleMatch);
        result.put("GiftCardRuleMatch", giftCardRuleMatch.getBusinessRuleInfoMap());

        SufficientRebateRuleMatch sufficientRebateRuleMatch = new SufficientRebateRuleMatch(userId, cart);
        ruleMatch("c_m_1235", merchantId, sufficientRebateRuleMatch);
        result.put("SufficientRebateRuleMatch", sufficientRebateRuleMatch.getBusinessRuleInfoMap());
        return result;
    }
    /**
     * 返回整个购槽中的某个产品的确定业务规则
     *
     * @param userId
     * @param productId
     * @param Conditions
     * @return
     * @throws Exception
     */
    @Override
    public List<JSONObject> getIsSureRules(String userId, String productId, String[] Conditions) throws Exception {
        List<JSONObject> returnJson = new Vector<JSONObject>();
        // A blank productId or a product that cannot be loaded gives an empty list; otherwise
        // merchantId comes from the product.
        if (!StringUtils.isNotBlank(productId))
            return returnJson;

        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        String merchantId = null;
        if (jProduct == null) {
            return returnJson;
        }
        merchantId = jProduct.optString("merchantId");

        // Each matcher gets an empty cart plus the merchant, product id and product JSON through
        // setters, and its getSureRules list is appended in this fixed order: tiered rebate, card
        // use, present, delivery, rebate, gift card, integral.
        SufficientRebateRuleMatch sufficientRebateRuleMatch = new SufficientRebateRuleMatch(userId, new JSONObject());
        sufficientRebateRuleMatch.setMerchantId(merchantId);
        sufficientRebateRuleMatch.setpID(productId);
        sufficientRebateRuleMatch.setProductJSON(jProduct);
        ruleMatch("c_m_1235", merchantId, sufficientRebateRuleMatch);
        List<JSONObject> srrmList = sufficientRebateRuleMatch.getSureRules();
        for (int i = 0; i < srrmList.size(); i++) {
            JSONObject json = srrmList.get(i);
            returnJson.add(json);
        }

        UseCartRuleMatch useCartRuleMatch = new UseCartRuleMatch(userId, new JSONObject());
        useCartRuleMatch.setMerchantId(merchantId);
        useCartRuleMatch.setpID(productId);
        useCartRuleMatch.setProductJSON(jProduct);
        ruleMatch("c_m_1232", merchantId, useCartRuleMatch);
        List<JSONObject> ucrmList = useCartRuleMatch.getSureRules();
        for (int i = 0; i < ucrmList.size(); i++) {
            JSONObject json = ucrmList.get(i);
            returnJson.add(json);
        }

        PresentByCartRuleMatch presentByCartRuleMatch = new PresentByCartRuleMatch("", "", merchantId, userId, new JSONObject(), false);
        presentByCartRuleMatch.setMerchantId(merchantId);
        presentByCartRuleMatch.setpID(productId);
        presentByCartRuleMatch.setProductJSON(jProduct);
        ruleMatch("c_m_1227", merchantId, presentByCartRuleMatch);
        List<JSONObject> pbcrmList = presentByCartRuleMatch.getSureRules();
        for (int i = 0; i < pbcrmList.size(); i++) {
            JSONObject json = pbcrmList.get(i);
            returnJson.add(json);
        }

        DeliveryRuleMatch deliveryRuleMatch = new DeliveryRuleMatch(userId, new JSONObject(), "");
        // The delivery matcher alone gets setBreakPayID(false), alongside its empty paymentId.
        deliveryRuleMatch.setBreakPayID(false);
        deliveryRuleMatch.setMerchantId(merchantId);
        deliveryRuleMatch.setpID(productId);
        deliveryRuleMatch.setProductJSON(jProduct);
        ruleMatch("c_m_1228", merchantId, deliveryRuleMatch);
        List<JSONObject> drmList = deliveryRuleMatch.getSureRules();
        for (int i = 0; i < drmList.size(); i++) {
            JSONObject json = drmList.get(i);
            returnJson.add(json);
        }

        RebateRuleMatch rebateRuleMatch = new RebateRuleMatch(userId, new JSONObject());
        rebateRuleMatch.setMerchantId(merchantId);
        rebateRuleMatch.setpID(productId);
        rebateRuleMatch.setProductJSON(jProduct);
        ruleMatch("c_m_1229", merchantId, rebateRuleMatch);
        List<JSONObject> rrmList = rebateRuleMatch.getSureRules();
        for (int i = 0; i < rrmList.size(); i++) {
            JSONObject json = rrmList.get(i);
            returnJson.add(json);
        }

        GiftCardRuleMatch giftCardRuleMatch = new GiftCardRuleMatch(userId, new JSONObject());
        giftCardRuleMatch.setMerchantId(merchantId);
        giftCardRuleMatch.setpID(productId);
        giftCardRuleMatch.setProductJSON(jProduct);
        ruleMatch("c_m_1231", merchantId, giftCardRuleMatch);
        List<JSONObject> gcrmList = giftCardRuleMatch.getSureRules();
        for (int i = 0; i < gcrmList.size(); i++) {
            JSONObject json = gcrmList.get(i);
            returnJson.add(json);
        }

        //商品积分规则计算
        ShoppingIntegralRuleMatch ruleMatch = new ShoppingIntegralRuleMatch(productId, merchantId, userId);
        // The integral matcher takes productId and merchantId through its constructor instead of
        // the setters and is given no cart.
        ruleMatch("c_m_1230", merchantId, ruleMatch);
        List<JSONObject> rmList = ruleMatch.getSureRules();
        for (int i = 0; i < rmList.size(); i++) {
            JSONObject json = rmList.get(i);
            returnJson.add(json);
        }


        // Conditions lists column ids to leave out: any collected rule whose columnId equals one
        // of them, ignoring case, is dropped.
        if (Conditions != null) {
            for (int n = 0; n < Conditions.length; n++) {
                String cid = Conditions[n];

                for (int k = 0; k < returnJson.size(); k++) {
                    JSONObject jsonObject = returnJson.get(k);
                    String columnId = jsonObject.optString("columnId");
                    if (cid.equalsIgnoreCase(columnId)) {
                        // k steps back after a removal because the next rule shifts into the same
                        // index; without it, the rule right after a removed one would be skipped.
                        returnJson.remove(jsonObject);
                        k--;
                    }
                }
            }
        }

        return returnJson;
    }
}
