/*
 * Decides whether coupon-use business rules of type productUseCard or categoryUseCard apply to a
 * shopper's store cart, or to a single product when the cart is empty. Each call to match takes
 * one rule. It files the rule under its type in businessRuleInfoMap, checks the user's eligibility
 * by member group or member list, then filters items and compares their spend in cents against the
 * rule's amount bounds. Rules that pass for the cart collect in matchBusinessRule, and rules that
 * pass for the product set through setpID and setProductJSON collect in isSureRules. These
 * collections persist across calls, so one instance gathers results for a sequence of rules
 * against the same cart.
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
 * 根据店铺的购物车信息进行匹配
 *
 */
public class UseCartRuleMatch implements IRuleMatch {
    /**
     * The value "-1" marks a shopper with no member record; match then gives them only the group
     * "c_101".
     */
    String userId;

    /**
     * A cart JSON with length 0 switches match into single-product mode, which uses pID and
     * productJSON instead of cart items.
     */
    JSONObject cart;
    /**
     * Overwritten from the cart's merchantId on every match call with a non-empty cart, so a value
     * set through setMerchantId lasts only in single-product mode.
     */
    String merchantId;
    /**
     * Read only in categoryUseCard single-product mode, for its attrs and brandColumnId; it must
     * be set before match runs there.
     */
    JSONObject productJSON;
    /**
     * Single-product mode tests this id against the rule's product, category and brand lists.
     */
    String pID;

    /**
     * Rules that at least one cart item (productUseCard) or the summed qualifying items
     * (categoryUseCard) satisfied. Duplicates are kept out with List.contains.
     */
    List<JSONObject> matchBusinessRule = new ArrayList<JSONObject>();

    /**
     * Every productUseCard or categoryUseCard rule passed to match, keyed by the type name. A rule
     * is filed here before any eligibility check, so it appears whether or not it matched.
     */
    Map<String, List<JSONObject>> businessRuleInfoMap = new ConcurrentHashMapExt<String, List<JSONObject>>();

    /**
     * Rules that fit the single product in pID when the cart is empty; no amount bounds are
     * applied in this mode.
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

    /**
     * The cart must not be null, because match reads its length first.
     */
    public UseCartRuleMatch(String userId, JSONObject cart) {
        this.userId = userId;
        this.cart = cart;
    }

    /**
     * Exposes the live accumulating list, not a copy, so a caller's changes affect later match
     * calls.
     */
    @Override
    public List<JSONObject> getMatchBusinessRule() {
        return matchBusinessRule;
    }

    public Map<String, List<JSONObject>> getBusinessRuleInfoMap() {
        return this.businessRuleInfoMap;
    }

    /**
     * Results go into the instance lists; the returned flag stays false on every path. The rule
     * must carry condition and operation objects. BusinessRuleType.valueOf throws
     * IllegalArgumentException for a businessType that names no constant, including a blank one.
     */
    @Override
    public boolean match(JSONObject rule) throws Exception {
        boolean isMatch = false;
        JSONObject strCartItems = new JSONObject();
        Collection<JSONObject> itemList = null;
        // With an empty cart, itemList stays null, and each case below takes its single-product
        // branch.
        if (cart.length() > 0) {
            strCartItems = cart.optJSONObject("items");
            merchantId = cart.optString("merchantId");
            // The TreeMap orders cart items by their item key, so items are always visited in the
            // same order. An out-of-range item is skipped and the product loop goes on.
            TreeMap treeMapCartItems = new TreeMap(strCartItems.getObjectMap());
            itemList = treeMapCartItems.values();
        }


        String businessType = rule.optString("businessType");
        JSONObject condition = rule.optJSONObject("condition");
        JSONObject operation = rule.optJSONObject("operation");
        //适用类型
        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);

        // Group ids of the shopper. The rule's userGroup must be among them unless the rule
        // targets a member list.
        Vector<String> vUserGroupIds = null;


        // Registered users get all their member group ids, with "c_101" passed along as the second
        // argument. The "-1" shopper gets "c_101" alone.
        if (!userId.equalsIgnoreCase("-1")) {
            //取得会员身份
            JSONObject user = MemberFunction.getUser(userId);
            String[] tempUserGroupIds = MemberGradeUtil.getAllMemberGroupId(user, "c_101");
            vUserGroupIds = new Vector<String>(Arrays.asList(tempUserGroupIds));
        } else {
            vUserGroupIds = new Vector<String>(Arrays.asList(new String[]{"c_101"}));
        }

        switch (businessRuleType) {
            // Recording in businessRuleInfoMap comes before the eligibility test, so ineligible
            // rules are still listed.
            case productUseCard: {
                //取出业务规则中的优惠券信息
                if (this.businessRuleInfoMap.get(BusinessRuleType.productUseCard.name()) == null) {
                    List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                    businessRuleInfo.add(rule);
                    this.businessRuleInfoMap.put(BusinessRuleType.productUseCard.name(), businessRuleInfo);
                } else {
                    List<JSONObject> businessRuleInfo = this.businessRuleInfoMap.get(BusinessRuleType.productUseCard.name());
                    if (!businessRuleInfo.contains(rule)) {
                        businessRuleInfo.add(rule);
                        this.businessRuleInfoMap.put(BusinessRuleType.productUseCard.name(), businessRuleInfo);
                    }

                }


                String userGroup = condition.optString("userGroup");
                //指定的业务规则对象
                String useRuleObject = condition.optString("useRuleObject");
                String memberListFieldId = condition.optString("memberListFieldId");
                //处理消费商品
                String strConsumeProduct = condition.getString("consumeProduct");
                // The products the rule applies to; a cart item whose non-blank id is not in this
                // list is skipped.
                JSONArray consumeProduct = RuleMatchUtil.stringToJSONArray(strConsumeProduct);


                //分类购物金额起点值
                String consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");

                //分类购物金额终点值
                String consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");

                //分类购物金额累计值
                String consumeCategoryTotalAmount = condition.optString("consumeCategoryTotalAmount");
                //使用的最大规则个数
                int useMaxNumber = operation.optInt("useMaxNumber");
                //卡类型
                String cardType = operation.optString("cardType");
                //卡批次号
                String cardBatch = operation.optString("cardBatch");

                //不适用会员等级对象参数中只要是会员等级对象就行规则，不进行其它的匹配
                if (
                        StringUtils.isNotBlank(useRuleObject) && useRuleObject.equalsIgnoreCase("1")
                                ? (StringUtils.isNotBlank(memberListFieldId) && !(MemberListService.getBusinessRuleFromMemberList(memberListFieldId, this.userId)))
                                : !vUserGroupIds.contains(userGroup)) {
                    // Leaves the rule unmatched. If useRuleObject is "1", the user is excluded
                    // only when memberListFieldId is set and the member-list lookup returns false;
                    // a blank field id lets everyone through. Otherwise the user must belong to
                    // userGroup.
                    break;
                }

                // Each qualifying item is tested alone: one item within bounds is enough to add
                // the rule.
                if (itemList != null) {
                    for (JSONObject cartItem : itemList) {
                        //判断购物车中商品是否适合此规则

                        //商品id
                        String productId = cartItem.optString("productId");
                        //取出此商品的属性
                        JSONObject atts = cartItem.optJSONObject("attrs");
                        //购物车中的数量
                        int productAmount = cartItem.optInt("amount");

                        // Items flagged "1" or "0" are skipped; a blank or any other flag value
                        // keeps the item.
                        String isPresent = cartItem.optString("isPresent");
                        if (StringUtils.isNotBlank(isPresent) && (StringUtils.equalsIgnoreCase(isPresent, "1") || StringUtils.equalsIgnoreCase(isPresent, "0"))) {
                            continue;
                        }

                        // An item with a blank productId passes this filter and is still priced.
                        if (StringUtils.isNotBlank(productId) && !RuleMatchUtil.isSpecialPrdouct(productId, consumeProduct)) {
                            continue;
                        }

                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, this.userId, this.merchantId, productAmount, atts);
                        //商品总价=购物车数量 * 商品一口价
                        String pTotalPrice = priceValue.optString("totalPrice");
                        BigDecimal priceBigDecimal = new BigDecimal(pTotalPrice);
                        //累计的优惠券的总价值
                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                        // The cart item's rebate total is scaled by the quantity and subtracted.
                        // Example: totalPrice "12000", rebate 10, amount 3 gives 12000 - 30 =
                        // 11970.
                        priceBigDecimal = priceBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(productAmount))));
                        //消费金额 (单位分）
                        long total = priceBigDecimal.longValue();

                        // Bounds are given in yuan and scaled by 100 to cents; longValue truncates
                        // any fraction. With consumeCategoryTotalAmount "100" the cap is 10000, so
                        // the 11970 item is skipped.
                        if (StringUtils.isNotBlank(consumeCategoryTotalAmount)) {
                            long temp = (new BigDecimal(consumeCategoryTotalAmount)).multiply(new BigDecimal("100")).longValue();
                            if (temp < total) {
                                // Only this item is skipped. Later items are still examined, and a
                                // rule already added by an earlier item stays in matchBusinessRule.
                                continue;
                            }
                        }

                        // Lower bound, inclusive: with "50" the floor is 5000, so a 5000 item
                        // passes and a 4999 item is skipped.
                        if (StringUtils.isNotBlank(consumeCategoryAmountBegin)) {
                            long temp = (new BigDecimal(consumeCategoryAmountBegin)).multiply(new BigDecimal("100")).longValue();
                            if (temp > total) {
                                continue;
                            }
                        }

                        // Upper bound, inclusive, checked the same way as
                        // consumeCategoryTotalAmount; both must hold when both are set.
                        if (StringUtils.isNotBlank(consumeCategoryAmountEnd)) {
                            long temp = (new BigDecimal(consumeCategoryAmountEnd)).multiply(new BigDecimal("100")).longValue();
                            if (temp < total) {
                                continue;
                            }
                        }

                        //匹配成功
                        if (!matchBusinessRule.contains(rule)) {
                            matchBusinessRule.add(rule);
                        }

                    }


                } else {

                    // Single-product mode: a blank pID counts as a consumed product, so the rule
                    // is recorded.
                    boolean isConsumeProduct = true;
                    if (StringUtils.isNotBlank(pID) && !RuleMatchUtil.isSpecialPrdouct(pID, consumeProduct)) {
                        isConsumeProduct = false;
                    }

                    if (isConsumeProduct) {
                        if (!isSureRules.contains(rule)) {
                            isSureRules.add(rule);
                        }
                    }
                }


                break;
            }
            // Unlike productUseCard, this case sums every qualifying item and applies the bounds
            // once to that total.
            case categoryUseCard: {
                //取出业务规则中的优惠券信息
                if (this.businessRuleInfoMap.get(BusinessRuleType.categoryUseCard.name()) == null) {
                    List<JSONObject> businessRuleInfo = new ArrayList<JSONObject>();
                    businessRuleInfo.add(rule);
                    this.businessRuleInfoMap.put(BusinessRuleType.categoryUseCard.name(), businessRuleInfo);
                } else {
                    List<JSONObject> businessRuleInfo = this.businessRuleInfoMap.get(BusinessRuleType.categoryUseCard.name());
                    if (!businessRuleInfo.contains(rule)) {
                        businessRuleInfo.add(rule);
                        this.businessRuleInfoMap.put(BusinessRuleType.categoryUseCard.name(), businessRuleInfo);
                    }

                }

                // The rule must carry a special object, or the optString and optInt calls on it
                // below throw NullPointerException.
                JSONObject c_special = rule.optJSONObject("special");

                String c_userGroup = condition.optString("userGroup");
                //指定的业务规则对象
                String c_useRuleObject = condition.optString("useRuleObject");
                String c_memberListFieldId = condition.optString("memberListFieldId");

                //处理特殊品牌
                String c_brandListStr = condition.optString("brandList");
                JSONArray c_brandList = RuleMatchUtil.stringToJSONArray(c_brandListStr);
                //处理消费品栏
                String c_consumeCategory = condition.optString("consumeCategory");
                JSONArray c_consumeCategoryArray = RuleMatchUtil.stringToJSONArray(c_consumeCategory);
                //分类购物金额起点值
                String c_consumeCategoryAmountBegin = condition.optString("consumeCategoryAmountBegin");

                //分类购物金额终点值
                String c_consumeCategoryAmountEnd = condition.optString("consumeCategoryAmountEnd");

                //分类购物金额累计值
                String c_consumeCategoryTotalAmount = condition.optString("consumeCategoryTotalAmount");

                //特殊品栏
                String c_specialCategoryStr = c_special.optString("specialCategory");
                JSONArray c_specialCategory = RuleMatchUtil.stringToJSONArray(c_specialCategoryStr);

                //处理特殊产品
                String c_specialProductStr = c_special.optString("specialProduct");
                JSONArray c_specialProduct = RuleMatchUtil.stringToJSONArray(c_specialProductStr);


                int useMaxNumber = operation.optInt("useMaxNumber");
                //卡类型
                String cardType = operation.optString("cardType");
                //卡批次号
                String cardBatch = operation.optString("cardBatch");


                //促销产品、组合产品是否参与
                int c_saleProduct = c_special.optInt("saleProduct");
                // A value of 0 in saleProduct or composeProduct excludes sale or compose products;
                // any other value lets them count.
                int c_composeProduct = c_special.optInt("composeProduct");
                //不适用会员等级对象参数中只要是会员等级对象就行规则，不进行其它的匹配
                if (
                        StringUtils.isNotBlank(c_useRuleObject) && c_useRuleObject.equalsIgnoreCase("1")
                                ? (StringUtils.isNotBlank(c_memberListFieldId) && !(MemberListService.getBusinessRuleFromMemberList(c_memberListFieldId, this.userId)))
                                : !vUserGroupIds.contains(c_userGroup)) {
                    break;
                }
                // Running spend in cents across all items that survive the filters below.
                BigDecimal totalBigDecimal = new BigDecimal("0");
                List<JSONObject> products = new ArrayList<JSONObject>();
                if (itemList != null) {
                    for (JSONObject cartItem : itemList) {
                        //商品id
                        String productId = cartItem.optString("productId");
                        //取出此商品的属性
                        JSONObject atts = cartItem.optJSONObject("attrs");
                        //购物车中的数量
                        int productAmount = cartItem.optInt("amount");

                        // Gift-flagged items are dropped before the product lookup, so they never
                        // reach the category or brand tests.
                        String isPresent = cartItem.optString("isPresent");
                        if (StringUtils.isNotBlank(isPresent) && (StringUtils.equalsIgnoreCase(isPresent, "1") || StringUtils.equalsIgnoreCase(isPresent, "0"))) {
                            continue;
                        }


                        // Only brandColumnId is read from this product, for the brand test.
                        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);

                        //消费品类，只要在该品类之下都包含此商品，都会判断
                        if (!RuleMatchUtil.isIncludeColumns(productId, c_consumeCategoryArray)) {
                            // Filters run in order: consume category, brand, special product, sale
                            // product, compose product, then special category. The first failing
                            // test skips the item.
                            continue;
                        }

                        //品牌是否包含在内
                        if (!RuleMatchUtil.isIncludeBrand(jProduct.optString("brandColumnId"), c_brandList)) {
                            continue;
                        }

                        //排除特殊产品
                        if (RuleMatchUtil.isSpecialPrdouct(productId, c_specialProduct)) {
                            continue;

                        }
                        //处理促销产品

                        if (RuleMatchUtil.isSaleProduct(productId, this.userId, this.merchantId, atts) && c_saleProduct == 0) {
                            continue;
                        }

                        //处理组合产品
                        if (RuleMatchUtil.isComposeProduct(productId) && c_composeProduct == 0) {
                            continue;
                        }


                        //判断特殊的排除品栏
                        if (RuleMatchUtil.isSpecialCategory(productId, c_specialCategory)) {
                            continue;
                        }

                        JSONObject priceValue = RuleMatchUtil.getPriceJSONObject(productId, this.userId, this.merchantId, productAmount, atts);
                        //商品总价=购物车数量 * 商品一口价
                        String jTotalPrice = priceValue.optString("totalPrice");
                        BigDecimal itemTotalBigDecimal = new BigDecimal(jTotalPrice);
                        //累计的优惠券的总价值
                        BigDecimal pTotalRebatePrice = RuleMatchUtil.getCartItemRebateTotal(cartItem);
                        // Same rebate scaling as in productUseCard: the item total minus rebate
                        // times quantity.
                        itemTotalBigDecimal = itemTotalBigDecimal.subtract(pTotalRebatePrice.multiply(new BigDecimal(String.valueOf(productAmount))));

                        totalBigDecimal = totalBigDecimal.add(itemTotalBigDecimal);

                        products.add(cartItem);
                    }
                    // Truncated to whole cents before comparison.
                    long total = totalBigDecimal.longValue();
                    // When no item survived the filters, or all priced to zero, the rule is left
                    // unmatched.
                    if (total == 0) {
                        break;
                    }

                    //判断实际的购物金额是否大于规定的累计金额
                    if (StringUtils.isNotBlank(c_consumeCategoryTotalAmount)) {
                        // The bounds use the same cents scaling and inclusive comparisons as
                        // productUseCard. Example: items of 3000 and 2500 sum to 5500, which
                        // passes a "50" begin bound (5000) and fails a "50" total cap.
                        long temp = (new BigDecimal(c_consumeCategoryTotalAmount)).multiply(new BigDecimal("100")).longValue();


                        if (temp < total) {
                            break;
                        }
                    }

                    if (StringUtils.isNotBlank(c_consumeCategoryAmountBegin)) {
                        long temp = (new BigDecimal(c_consumeCategoryAmountBegin)).multiply(new BigDecimal("100")).longValue();

                        if (temp > total) {
                            break;
                        }
                    }

                    if (StringUtils.isNotBlank(c_consumeCategoryAmountEnd)) {
                        long temp = (new BigDecimal(c_consumeCategoryAmountEnd)).multiply(new BigDecimal("100")).longValue();

                        if (temp < total) {
                            break;
                        }

                    }
                    // Reached only when the summed total lies within every bound that is set.
                    if (!matchBusinessRule.contains(rule)) {
                        matchBusinessRule.add(rule);
                    }
                } else {
                    // Single-product mode applies the same six filters as the cart loop to pID,
                    // but sets flags instead of skipping, and checks no amount bounds.
                    JSONObject atts = productJSON.optJSONObject("attrs");
                    //是否在消费品类下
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

                    if (RuleMatchUtil.isSaleProduct(pID, this.userId, this.merchantId, atts) && c_saleProduct == 0) {
                        isC_saleProduct = false;
                    }
                    //处理组合产品
                    if (RuleMatchUtil.isComposeProduct(pID) && c_composeProduct == 0) {
                        isC_composeProduct = false;
                    }
                    if (RuleMatchUtil.isSpecialCategory(pID, c_specialCategory)) {
                        isC_specialCategory = false;
                    }
                    // All six flags must stay true for the rule to be recorded as fitting the
                    // product.
                    if ((isC_consumeCategoryArray && isC_brandList && isC_specialProduct && isC_saleProduct && isC_composeProduct && isC_specialCategory)) {
                        if (!isSureRules.contains(rule)) {
                            isSureRules.add(rule);
                        }

                    }
                }

                break;
            }
            // Rule types other than the two coupon cases are neither filed in businessRuleInfoMap
            // nor matched.
            default:
                break;
        }


        return isMatch;
    }


}
