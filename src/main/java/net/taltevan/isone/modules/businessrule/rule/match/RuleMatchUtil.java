/*
 * Static helpers for matching business rules against products and for recording matched rules on a
 * shopping cart. Product checks look the product up through IsoneModulesEngine.productService and
 * test its category path, brand, id, combiType, or whether the normal price policy yields a price.
 * Price helpers build a factory context from a JSON string plus the caller's attrs and read what
 * PricePolicyHelper.getPriceValueList returns. Matched rules live under bindRules, a JSONObject
 * keyed by rule type whose values are arrays of {ruleId, price} objects. The get methods create
 * that structure on demand, the put methods add or update entries, computRebate sums the prices,
 * and applyBusinessRule dispatches a rule by its businessType.
 */
package net.taltevan.isone.modules.businessrule.rule.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.businessrule.rule.apply.CardRuleApply;
import net.taltevan.isone.modules.businessrule.rule.apply.IntegralRuleApply;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RuleMatchUtil {
    /**
     * 判断一个product，是否在某一个指定的种类里面。
     *
     * @param productId       商品ID
     * @param specialCategory 商品种类 格式：{id:cid}
     * @return boolean 商品是否在指定种类的商品里
     */
    public static boolean isSpecialCategory(String productId,
                                            JSONArray specialCategory)
            throws Exception {
        boolean result = false;
        if (specialCategory == null) {
            return result;
        }
        JSONObject headProduct = IsoneModulesEngine.productService.getProduct(productId);
        String oriColumnId = headProduct.optString("columnId");

        // Each entry's id is checked with the single-cid isIncludeColumns, which loads the product
        // again, and the first hit ends the loop. A null array returns false, and an empty array
        // also gives false, unlike the JSONArray overload of isIncludeColumns, which returns true
        // on empty.
        int size = specialCategory.length();

        for (int i = 0; i < size; i++) {
            JSONObject column = specialCategory.optJSONObject(i);
            if (isIncludeColumns(productId, column.optString("id"))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 判断是否是在售商品
     *
     * @param productId    商品ID
     * @param buyerUserId 用户ID
     * @return boolean 是否是在售商品
     */
    public static boolean isSaleProduct(String productId,
                                        String buyerUserId, String merchantId, JSONObject attrs)
            throws Exception {
        // A blank buyer id becomes "-1", the same value RecommendedMemberRuleMatch handles by not
        // loading a user. The call then goes to the five-argument overload with an amount of 1.
        if (StringUtils.isBlank(buyerUserId)) {
            buyerUserId = "-1";
        }
        return RuleMatchUtil.isSaleProduct(productId, buyerUserId, merchantId, 1, attrs);
    }

    /**
     * 判断product 是否在在组合商品
     *
     * @param productId 商品ID
     * @return boolean 是否是在组合品
     * @throws Exception
     */
    public static boolean isComposeProduct(String productId) throws Exception {
        boolean isCompos = false;
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        // When the service returns no product the result is false. Otherwise only a combiType of
        // exactly "1" marks a combination product.
        if (jProduct != null) {
            String combiType = jProduct.optString("combiType");
            if (StringUtils.isNotEmpty(combiType) && StringUtils.equals(combiType, "1")) {
                isCompos = true;
            }
        }
        return isCompos;
    }

    /**
     * 判断是否是在售商品
     *
     * @param productId    商品ID
     * @param buyerUserId 用户ID
     * @return boolean 是否是在售商品
     */
    public static boolean isSaleProduct(String productId,
                                        String buyerUserId, String pMerchantId, int amount, JSONObject attrs)
            throws Exception {
        // The context names the SF factory and carries the caller's attrs, and it is passed to the
        // price policy as a Map.
        String priceContext = "{factories:[{factory:SF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        jContext.put("attrs", attrs);
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId,
                buyerUserId, pMerchantId, amount,
                cxt, "normalPricePolicy");
        // The product counts as on sale when the normal price policy returns a non-null first
        // value. The value itself is not inspected, so any price, zero included, qualifies.
        if (prices != null && prices.size() > 0 && prices.get(0) != null) {
            return true;
        }
        return false;
    }


    /**
     * 获取单个product 价格JSON
     *
     * @param productId     商品ID
     * @param buyerUserId  用户ID
     * @param pMerchantId   商家ID
     * @param amount        商品购买数量
     * @param attrs         attrs 商品属性
     * @return JSONObject    单个product 价格
     */
    public static JSONObject getPriceJSONObject(String productId,
                                                String buyerUserId, String pMerchantId, int amount, JSONObject attrs)
            throws Exception {

        // Same lookup as isSaleProduct but with the RPF factory, and the first price value is
        // returned instead of a yes/no answer.
        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        jContext.put("attrs", attrs);
        Map cxt = jContext.getObjectMap();

        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId,
                buyerUserId, pMerchantId, amount,
                cxt, "normalPricePolicy");

        //entry真实支付金额
        JSONObject realPayPriceValue = new JSONObject();
        // When the policy returns nothing or a null first value, the empty object created above is
        // returned. The result is therefore never null, and callers must cope with missing keys.
        if (prices != null && prices.size() > 0 && prices.get(0) != null) {
            realPayPriceValue = prices.get(0);
        }

        return realPayPriceValue;
    }

    /**
     * 获取单个product 赠送积分数
     *
     * @param productId     商品ID
     * @param buyerUserId  用户ID
     * @param pMerchantId   商家ID
     * @param amount        商品购买数量
     * @param attrs         attrs 商品属性
     * @return JSONObject    单个product 赠送积分数
     */
    public static JSONObject getIntegralJSONObject(String productId,
                                                String buyerUserId, String pMerchantId, int amount, JSONObject attrs)
            throws Exception {

        // The context asks for the moneytype_INTEGRAL money type with direction '1'. Its empty
        // attrs entry is replaced by the caller's attrs on the next line.
        String priceContext = "{moneyTypeId:moneytype_INTEGRAL,direction:'1',attrs:{},factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        jContext.put("attrs", attrs);
        Map cxt = jContext.getObjectMap();

        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId,
                buyerUserId, pMerchantId, amount,
                cxt, "normalPricePolicy");

        //entry积分值
        JSONObject realPayPriceValue = null;
        // Unlike getPriceJSONObject, this returns null when the policy returns no values. A null
        // first element is also returned as it is.
        if (prices != null && prices.size() > 0) {
            realPayPriceValue = prices.get(0);
        }

        return realPayPriceValue;
    }

    /**
     * 获取商品总原价
     *
     * @param list         购物车商品集合 {productId, merchantId, amount, attrs}
     * @param buyerUserId  用户ID
     * @return JSONObject {
     *         totalProductPrice:原价合计,付款金额总计
     *         totalSavedPrice:节省合计,本次交易共节省XX元
     *         }
     * @throws Exception
     */
    public static JSONObject getTotalPriceJSONObject(Collection<JSONObject> list,
                                                     String buyerUserId) throws Exception {
        // Keeps this default only for an empty list. Otherwise the first item's moneyTypeName
        // replaces it, even if that name is empty.
        String moneyTypeName = "￥";
        // 商品总数量
        int productAmount = 0;
        //商品原始总价
        long totalProductPrice = 0;
        //节省合计
        long totalSavedPrice = 0;

        JSONObject stat = new JSONObject();

        Iterator it = list.iterator();
        // Acts as a flag so that only the first item's money type name is taken. Later items may
        // use another money type, but theirs is ignored.
        int first = 0;
        while (it.hasNext()) {
            JSONObject item = (JSONObject) it.next();

            String productId = item.optString("productId");
            JSONObject attrs = item.optJSONObject("attrs");
            // A missing amount reads as 0 through optInt. It is still sent to the price policy and
            // adds nothing to productAmount.
            int amount = item.optInt("amount");
            String pMerchantId = item.optString("merchantId");

            productAmount += amount;
            // Two factories are requested, MF marked isBasePrice followed by RPF. The get(1) below
            // reads the second returned value, so the policy must return at least two entries for
            // every item or the call fails.
            String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
            JSONObject jContext = new JSONObject(priceContext);
            jContext.put("attrs", attrs);
            Map cxt = jContext.getObjectMap();

            List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId,
                    buyerUserId, pMerchantId, amount,
                    cxt, "normalPricePolicy");

            JSONObject realPayPriceValue = prices.get(1);

            // Totals are summed as long in the units the price values use, and
            // PriceUtil.getMoneyValue formats them for display. For example, items with totalPrice
            // 1200 and 800 and totalSavedPrice 100 and 0 give totalProductPrice 2000 and
            // totalSavedPrice 100.
            totalProductPrice += realPayPriceValue.optLong("totalPrice");
            totalSavedPrice += realPayPriceValue.optLong("totalSavedPrice");
            if (first == 0) {
                moneyTypeName = realPayPriceValue.optString("moneyTypeName");
                first++;
            }
        }

        stat.put("moneyTypeName", moneyTypeName);
        stat.put("productAmount", productAmount);

        stat.put("totalProductPrice", totalProductPrice);
        stat.put("formatTotalProductPrice", PriceUtil.getMoneyValue(totalProductPrice));

        stat.put("totalSavedPrice", totalSavedPrice);
        stat.put("formatTotalSavedPrice", PriceUtil.getMoneyValue(totalSavedPrice));

        return stat;
    }


    /**
     * 判断一个productId ,是否是在指定的种类树里
     *
     * @param productId      商品ID
     * @param compareCids    商品种类(多个) 格式  {id:cid,name:caname}，如果compareCids为空，则返回真
     * @return
     */
    public static boolean isIncludeColumns(String productId,
                                           JSONArray compareCids) throws Exception {
        boolean result = false;

        // An empty array means no category restriction and returns true. Otherwise the result is
        // true as soon as any entry's id passes the single-cid check. A null array throws, and
        // getJSONObject throws for an entry that is not an object.
        int size = compareCids.length();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                JSONObject jColumn = compareCids.getJSONObject(i);
                result = isIncludeColumns(productId, jColumn.optString("id"));
                if (result) {
                    return true;
                }
            }
            return result;
        }

        return true;
    }

    /**
     * 判断一个productId ,是否是在指定的种类树里
     *
     * @param productId      商品ID
     * @param compareCid    商品种类 单个cid
     * @return
     */
    public static boolean isIncludeColumns(String productId,
                                           String compareCid) throws Exception {
        boolean result = false;

        // The product passes when compareCid equals, ignoring case, the id of any column that
        // getColumnPath returns for the product's columnId and "c_10000". Each call loads the
        // product and the column path again.
        JSONObject headProduct = IsoneModulesEngine.productService.getProduct(productId);
        String oriColumnId = headProduct.optString("columnId");
        List<JSONObject> columns = IsoneBaseEngine.columnService.getColumnPath(oriColumnId, "c_10000");
        for (int i = 0; i < columns.size(); i++) {
            JSONObject column = columns.get(i);
            if (column.optString("id").equalsIgnoreCase(compareCid)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 判断当前商品的品牌id是否在提供的品牌的List中
     *
     * @param productBrandId 当前商品的品牌id
     * @param includeBrand   品牌 格式：{id:brandid,name:brandname}
     * @return
     */
    public static boolean isIncludeBrand(String productBrandId, JSONArray includeBrand) throws Exception {

        // Follows the same convention as the JSONArray isIncludeColumns: an empty brand list
        // accepts every brand. Otherwise the brand ids are compared ignoring case, and the first
        // match ends the loop.
        boolean result = false;
        int size = includeBrand.length();

        if (size > 0) //判断是否是指定名单里
        {
            for (int i = 0; i < size; i++) {
                JSONObject temp = includeBrand.optJSONObject(i);
                String tempId = temp.optString("id");
                if (productBrandId.equalsIgnoreCase(tempId)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 判断当前商品是否在指定的商品列表中
     *
     * @param productId      商品ID
     * @param specialProduct 商品 格式  ：{id:"P_xxxx", productName:"商品名称"}
     * @return
     */
    public static boolean isSpecialPrdouct(String productId, JSONArray specialProduct) throws Exception {
        // Unlike isIncludeBrand, an empty list gives false here: the product must appear by id,
        // compared ignoring case.
        boolean result = false;
        int size = specialProduct.length();
        for (int i = 0; i < size; i++) {
            JSONObject temp = specialProduct.optJSONObject(i);
            String tempId = temp.optString("id");
            if (productId.equalsIgnoreCase(tempId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 获取CartItem里某种业务规则JSONArray
     *
     * @param cartItem
     * @param ruleType
     * @return
     * @throws Exception
     */
    public static JSONArray getItemRulesByType(JSONObject cartItem, String ruleType) throws Exception {
        // Missing bindRules and rule-type entries are created in place, so even a read changes
        // cartItem. The returned array is the one stored there, so appending to it updates the
        // item directly.
        JSONObject bindRules = cartItem.optJSONObject("bindRules");
        if (bindRules == null) {
            bindRules = new JSONObject();
            cartItem.put("bindRules", bindRules);
        }
        JSONArray rules = bindRules.optJSONArray(ruleType);
        if (rules == null) {
            rules = new JSONArray();
            bindRules.put(ruleType, rules);
        }
        return rules;
    }

    /**
     * 获取当前Cart 里面的某种bindRule
     *
     * @param cart
     * @param ruleType
     * @return
     * @throws Exception
     */
    public static JSONArray getCartRulesByType(JSONObject cart, String ruleType) throws Exception {
        // Works exactly like getItemRulesByType, under the same bindRules key, applied to the cart
        // object.
        JSONObject bindRules = cart.optJSONObject("bindRules");
        if (bindRules == null) {
            bindRules = new JSONObject();
            cart.put("bindRules", bindRules);
        }
        JSONArray rules = bindRules.optJSONArray(ruleType);
        if (rules == null) {
            rules = new JSONArray();
            bindRules.put(ruleType, rules);
        }
        return rules;
    }

    /**
     * 将符合的返利规则 保存到 Cart item里，已有相同ruleId时只更新price
     *
     * @param cartItem     Cart item
     * @param ruleType     保存到Cart item 中的规则（参照 BusinessRuleType）
     * @param businessRule 规则对象{ruleId,price}
     * @throws Exception
     */
    public static void putRebateRulesToCartItme(JSONObject cartItem, String ruleType, JSONObject businessRule) throws Exception {
        // Entries are kept unique by ruleId, compared ignoring case. A matching entry only gets
        // its price replaced, read with getString, which throws when businessRule has no price. An
        // unseen id, or an empty array, appends businessRule itself. For example, stored
        // [{ruleId:R1,price:5}] plus {ruleId:r1,price:8} leaves one entry, with price 8.
        JSONArray bussinessRules = getItemRulesByType(cartItem, ruleType);
        int size = bussinessRules.length();
        if (size != 0) {
            boolean flag = true;
            for (int i = 0; i < size; i++) {
                JSONObject rule = bussinessRules.getJSONObject(i);
                String tempRuleid = rule.optString("ruleId");
                String ruleid = businessRule.optString("ruleId");
                if (tempRuleid.equalsIgnoreCase(ruleid)) {
                    rule.put("price", businessRule.getString("price"));
                    flag = false;
                    break;
                }
            }
            if (flag) {
                bussinessRules.put(businessRule);
            }

        } else {
            bussinessRules.put(businessRule);
        }
    }

    /**
     * 将符合的返利规则 保存到 cart里，已有相同ruleId时只更新price
     *
     * @param cart          Cart
     * @param ruleType      保存到Cart 中的规则（参照 BusinessRuleType）
     * @param businessRule  规则对象 {ruleId,price}
     * @throws Exception
     */
    public static void putRebateRulesToCart(JSONObject cart, String ruleType, JSONObject businessRule) throws Exception {
        // Fetches the array through getItemRulesByType, which reads and creates the same bindRules
        // structure as getCartRulesByType. The behaviour is otherwise the same as
        // putRebateRulesToCartItme.
        JSONArray bussinessRules = getItemRulesByType(cart, ruleType);
        int size = bussinessRules.length();
        if (size != 0) {
            boolean flag = true;
            for (int i = 0; i < size; i++) {
                JSONObject rule = bussinessRules.getJSONObject(i);
                String tempRuleid = rule.optString("ruleId");
                String ruleid = businessRule.optString("ruleId");
                if (tempRuleid.equalsIgnoreCase(ruleid)) {
                    rule.put("price", businessRule.getString("price"));
                    flag = false;
                    break;
                }
            }
            if (flag) {
                bussinessRules.put(businessRule);
            }

        } else {
            bussinessRules.put(businessRule);
        }
    }

    /**
     * 计算Cart item里面的直接减免金额
     *
     * @param cartItem  cart 里的商品 item
     * @param ruleType  规则类型（参照 BusinessRuleType）
     * @return
     * @throws Exception
     */
    public static BigDecimal getCartItemRebateByType(JSONObject cartItem, String ruleType) throws Exception {
        // Reading creates an empty array for the type when none existed, which then sums to 0.
        JSONArray rebateRules = getItemRulesByType(cartItem, ruleType);
        return computRebate(rebateRules);
    }

    /**
     * 获取Cart item里面的所有返利金额
     *
     * @param cartItem  cart 里的商品 item
     * @return
     * @throws Exception
     */
    public static BigDecimal getCartItemRebateTotal(JSONObject cartItem) throws Exception {
        // Adds the productRebate and categoryRebate totals stored on the item. Order-level
        // orderReBate rules sit on the cart and are summed by getCartRebateTotal.
        BigDecimal productRebatePrice = getCartItemRebateByType(cartItem, BusinessRuleType.productRebate.name());
        BigDecimal categoryRebatePrice = getCartItemRebateByType(cartItem, BusinessRuleType.categoryRebate.name());
        productRebatePrice = productRebatePrice.add(categoryRebatePrice);
        return productRebatePrice;
    }

    /**
     * 获取Cart里面的所有返利
     *
     * @param cart  cart
     * @return
     * @throws Exception
     */
    public static BigDecimal getCartRebateTotal(JSONObject cart) throws Exception {
        JSONArray orderReBateRules = getCartRulesByType(cart, BusinessRuleType.orderReBate.name());
        return computRebate(orderReBateRules);
    }

    /**
     * 获取Cart的总物流金额
     * @param cart  cart
     * @return
     * @throws Exception
     */
    public static BigDecimal getCartDeliveryTotal(JSONObject cart) throws Exception {
        // Adds the productDelivery and categoryDelivery prices stored on the cart. Both go through
        // computRebate, so the same price-string rules apply.
        JSONArray productDeliveryRules = getCartRulesByType(cart, BusinessRuleType.productDelivery.name());
        BigDecimal productDeliveryPrice = computRebate(productDeliveryRules);
        JSONArray categoryDeliveryRules = getCartRulesByType(cart, BusinessRuleType.categoryDelivery.name());
        BigDecimal categoryDeliveryPrice = computRebate(categoryDeliveryRules);
        categoryDeliveryPrice = categoryDeliveryPrice.add(productDeliveryPrice);
        return categoryDeliveryPrice;
    }

    /**
     * 计算JSONArray 所有规则的折扣金额总和
     * @param rules JSONArray rule规则
     * @return
     * @throws Exception
     */
    public static BigDecimal computRebate(JSONArray rules) throws Exception {
        // Each rule's price string is parsed into a BigDecimal and added, so "2.50" and "1.5" give
        // 4.00 with no rounding. A rule without a price gives an empty string, which new
        // BigDecimal rejects with NumberFormatException, as it does any non-numeric text. An empty
        // array returns 0.
        BigDecimal priceBigDecimal = new BigDecimal("0");
        int size = rules.length();
        for (int i = 0; i < size; i++) {
            JSONObject rule = rules.getJSONObject(i);
            String price = rule.optString("price");
            priceBigDecimal = priceBigDecimal.add(new BigDecimal(price));
        }
        return priceBigDecimal;
    }

    /**
     * 将赠卡规则 保存到 Cart item里，已有相同ruleId时不重复添加
     *
     * @param cartItem     Cart item
     * @param ruleType     保存到Cart item 中的规则（参照 BusinessRuleType）
     * @param businessRule 规则对象{ruleId}
     * @throws Exception
     */
    public static void putGiftCardRulesToCartItme(JSONObject cartItem, String ruleType, JSONObject businessRule) throws Exception {
        // Uses the same ruleId search as the rebate version, but a match leaves the stored rule
        // untouched. The first entry for a ruleId therefore stays, and later ones are dropped.
        JSONArray bussinessRules = getItemRulesByType(cartItem, ruleType);
        int size = bussinessRules.length();
        if (size != 0) {
            boolean flag = true;
            for (int i = 0; i < size; i++) {
                JSONObject rule = bussinessRules.getJSONObject(i);
                String tempRuleid = rule.optString("ruleId");
                String ruleid = businessRule.optString("ruleId");
                if (tempRuleid.equalsIgnoreCase(ruleid)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                bussinessRules.put(businessRule);
            }

        } else {
            bussinessRules.put(businessRule);
        }
    }

    /**
     * 将赠卡规则 保存到 cart里，已有相同ruleId时不重复添加
     *
     * @param cart          Cart
     * @param ruleType      保存到Cart 中的规则（参照 BusinessRuleType）
     * @param businessRule  规则对象 {ruleId}
     * @throws Exception
     */
    public static void putGiftCardRulesToCart(JSONObject cart, String ruleType, JSONObject businessRule) throws Exception {
        // The cart-level counterpart of putGiftCardRulesToCartItme, reading the array through
        // getCartRulesByType.
        JSONArray bussinessRules = getCartRulesByType(cart, ruleType);
        int size = bussinessRules.length();
        if (size != 0) {
            boolean flag = true;
            for (int i = 0; i < size; i++) {
                JSONObject rule = bussinessRules.getJSONObject(i);
                String tempRuleid = rule.optString("ruleId");
                String ruleid = businessRule.optString("ruleId");
                if (tempRuleid.equalsIgnoreCase(ruleid)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                bussinessRules.put(businessRule);
            }

        } else {
            bussinessRules.put(businessRule);
        }
    }

    /**
     * 根据规则的 businessType 执行对应的业务规则
     * @param rule 业务规则
     * @param merchantId 商家ID
     * @param userId 用户ID
     * @param orderPrice 订单金额
     * @throws Exception
     */
    public static void applyBusinessRule(JSONObject rule, String merchantId, String userId, long orderPrice) throws Exception {
        // valueOf throws IllegalArgumentException when businessType is missing or names no
        // BusinessRuleType constant. Any other constant reaches the default branch and does
        // nothing.
        String businessType = rule.optString("businessType");
        BusinessRuleType businessRuleType = BusinessRuleType.valueOf(businessType);
        switch (businessRuleType) {
            case registerIntegral: { //注册积分
                // Both integral cases build an IntegralRuleApply and pass the resolved type along
                // with orderPrice. The card case takes only the rule, so orderPrice is not used
                // there.
                IntegralRuleApply registerIntegral = new IntegralRuleApply(merchantId, userId);
                registerIntegral.apply(rule, orderPrice, businessRuleType);
                break;
            }
            case recommendIntegral: { //推荐人添加积分
                IntegralRuleApply cardRuleApply = new IntegralRuleApply(merchantId, userId);
                cardRuleApply.apply(rule, orderPrice, businessRuleType);
                break;
            }
            case registerCard: {//注册赠送卡
                CardRuleApply registerCard = new CardRuleApply(merchantId, userId);
                registerCard.apply(rule);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按比例计算数量：满足比例时返回 amount 乘以整除后的商，否则返回0
     *
     * @param dividend  被除数
     * @param divisor   除数
     * @param amount    每满一个比例对应的数量
     * @return 商品数量
     */
    public static int ratioCalculate(double dividend, double divisor, int amount) {
        int result = 0;
        // 满足比例时才计算
        if (dividend >= divisor) {
            // Both numbers go through Double.toString, so BigDecimal works on their decimal text,
            // and the quotient is truncated toward zero. For example, dividend 250, divisor 100
            // and amount 2 give quotient 2 and result 4, while dividend 99 gives 0. A zero divisor
            // with a non-negative dividend reaches divide and throws ArithmeticException.
            int quotient = new BigDecimal(Double.toString(dividend)).divide(new BigDecimal(Double.toString(divisor)), 0, BigDecimal.ROUND_DOWN).intValue();
            result = new BigDecimal(Integer.toString(amount)).multiply(new BigDecimal(Integer.toString(quotient))).intValue();
        }
        return result;
    }

    /**
     * 去除购物车中某一种业务规则
     * @param cart
     * @param ruleType
     * @return
     * @throws Exception
     */
    public static boolean removeCartRulesByType(JSONObject cart, String ruleType) throws Exception {
        // Returns true only when an array was stored under ruleType, even an empty one, and that
        // entry is then removed. A missing bindRules, or a value that is not an array, leaves the
        // cart unchanged and returns false.
        boolean isRemove = false;
        JSONObject bindRules = cart.optJSONObject("bindRules");
        if (bindRules == null) {
            return isRemove;
        }
        JSONArray rules = bindRules.optJSONArray(ruleType);
        if (rules == null) {
            return isRemove;
        }
        bindRules.remove(ruleType);
        isRemove = true;
        return isRemove;
    }

    /**
     * 去除购物车Item中某一种业务规则
     * @param cartItem
     * @param ruleType
     * @return
     * @throws Exception
     */
    public static boolean removeItemRulesByType(JSONObject cartItem, String ruleType) throws Exception {
        // Applies the same rules as removeCartRulesByType to a cart item.
        boolean isRemove = false;
        JSONObject bindRules = cartItem.optJSONObject("bindRules");
        if (bindRules == null) {
            return isRemove;
        }
        JSONArray rules = bindRules.optJSONArray(ruleType);
        if (rules == null) {
            return isRemove;
        }
        bindRules.remove(ruleType);
        isRemove = true;
        return isRemove;
    }

    /**
     * json Array String 转换程JSONArray
     * @param arrayStr
     * @return
     */
    public static JSONArray stringToJSONArray(String arrayStr) {
        // Blank or unparsable input yields an empty array. A parse error is only printed, never
        // rethrown.
        JSONArray retrunJsonArray = new JSONArray();
        if (StringUtils.isNotBlank(arrayStr)) {
            try {
                retrunJsonArray = new JSONArray(arrayStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retrunJsonArray;
    }

    /**
     * 将Map转换成List 然后根据pos排序
     * @param ruleMap
     * @return
     */
    public static List<JSONObject> convert2List(Map<String, List<JSONObject>> ruleMap) {
        // A null or empty map gives null rather than an empty list. Every list in the map is
        // appended in the map's key order, then sorted by pos. The sort is stable, so rules with
        // equal pos keep that appended order.
        List<JSONObject> result = null;
        if (ruleMap == null || ruleMap.size() == 0) {
            return result;
        }
        result = new ArrayList<JSONObject>();
        Collection it = ruleMap.keySet();
        for (Iterator iterator = it.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            List<JSONObject> tempList = ruleMap.get(key);
            result.addAll(tempList);
        }
        if (result != null && result.size() != 0) {
            Collections.sort(result, new PosComparator());
        }
        return result;
    }

    /**
     * 规则键值对 比较类
     */
    static class PosComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            JSONObject r1 = (JSONObject) o1;
            JSONObject r2 = (JSONObject) o2;
            // Orders by the integer pos, ascending. A missing or non-numeric pos reads as 0
            // through optInt, so such rules sort as position 0.
            Integer pos1 = r1.optInt("pos");
            Integer pos2 = r2.optInt("pos");
            return (pos1).compareTo(pos2);
        }
    }

    /**
     * 获取Condition 中包含key的所有JSONObject
     * @param key 关键字
     * @param object 待查找的Object  一般是Condition 的JSONObject
     * @param result 查找后结果集合
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getNotDoRules(String key, JSONObject object, List<JSONObject> result) throws Exception {
        // Depth-first search for key that fills and returns the caller's result list, stopping
        // this level at the first match. A null or empty object returns result unchanged. Values
        // that are not strings, objects or arrays, such as numbers, are skipped even when their
        // key matches.
        if (object == null || object.length() == 0) {
            return result;
        }
        Iterator it = object.keys();
        while (it.hasNext()) {
            String tempKey = (String) it.next();
            Object value = object.get(tempKey);
            if (value instanceof String) {
                if (tempKey.equals(key)) {
                    // The match is rebuilt as {key: value}, and the string value is copied as is.
                    JSONObject resultObj = new JSONObject();//找到用户不符合的情况
                    resultObj.put(key, value);
                    result.add(resultObj);
                    break;
                }
            } else if (value instanceof JSONObject) {
                if (tempKey.equals(key)) {
                    result.add((JSONObject) value);
                    break;
                }
                // Once a nested object yields a match the search returns, so later keys at this
                // level are examined only while nothing has been found. Which nested object comes
                // first follows the object's key order.
                result = getNotDoRules(key, (JSONObject) value, result);
                // The test is on the list's total size, so a list passed in non-empty makes the
                // search return right after the first nested object it examines.
                if (result != null && result.size() > 0) {
                    return result;
                }
            } else if (value instanceof JSONArray) {
                if (tempKey.equals(key)) {
                    JSONArray objArray = (JSONArray) value;
                    // When key holds an array, each element is added through optJSONObject, so
                    // elements that are not objects are added as null.
                    for (int i = 0; i < objArray.length(); i++) {
                        result.add(objArray.optJSONObject(i));
                    }
                    break;
                } else {
                    // Array elements that are not objects come back as null, and the recursive
                    // call returns result unchanged for them.
                    JSONArray objArray = (JSONArray) value;
                    for (int i = 0; i < objArray.length(); i++) {
                        JSONObject subObj = objArray.optJSONObject(i);
                        result = getNotDoRules(key, subObj, result);
                        if (result != null && result.size() > 0) {
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }
}
