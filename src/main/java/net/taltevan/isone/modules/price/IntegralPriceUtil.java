/*
 * Looks up point values and point-redemption rules for products. Both getIntegralValue overloads
 * build a pricing context for the integral money type. The context carries a direction flag and
 * either an attribute object or a SKU id. It is passed to PricePolicyHelper's "normalPricePolicy",
 * and only the first returned price entry is kept. The Give and Get wrappers only fix the
 * direction to "1" or "0". The rule path reads a JSON rule stored under integralRule_ plus the
 * product id, and the integral, cash and freight getters each read one field from it, giving an
 * empty string when no rule is found.
 */
package net.taltevan.isone.modules.price;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegralPriceUtil {
    /**
     * Key prefix in the flex object store; the full key is this prefix plus the product id, so
     * product "p1" is read from "integralRule_p1".
     */
    public final static String INTEGRAL_RULE_PREFIX = "integralRule_";

    /**
     * 获得商品积分值
     *
     * @param productId
     * @param buyerUserId
     * @param pMerchantId
     * @param amount
     * @param direction
     * @param attrs
     * @return
     * @throws Exception
     */
    public static JSONObject getIntegralValue(String productId, String buyerUserId, String pMerchantId, int amount,
                                              String direction, JSONObject attrs) throws Exception {
        // The context starts from a fixed template that selects the integral money type and one
        // price factory; callers cannot change either.
        String priceContext = "{moneyTypeId:moneytype_INTEGRAL,factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        // The attrs object is placed as a nested value under "attrs"; only direction and attrs
        // vary between calls of this overload.
        jContext.put("attrs", attrs);
        jContext.put("direction", direction);
        // The policy helper takes a plain Map, so the JSON context is converted before the call.
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, pMerchantId, amount, cxt,
                "normalPricePolicy");
        // Only the first price entry is used; a null or empty list yields null, so callers must
        // handle a missing value.
        if (prices != null && prices.size() > 0)
            return prices.get(0);
        return null;
    }

    public static JSONObject getIntegralValue(String productId, String buyerUserId, String pMerchantId, int amount,
                                              String direction, String skuId) throws Exception {
        String priceContext = "{moneyTypeId:moneytype_INTEGRAL,factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        // Same template as the attrs overload, but the caller identifies the variant by SKU id
        // instead of by an attribute object.
        jContext.put("skuId", skuId);
        jContext.put("direction", direction);
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, pMerchantId, amount, cxt,
                "normalPricePolicy");
        if (prices != null && prices.size() > 0)
            return prices.get(0);
        return null;
    }

    /**
     * 获得积分(赠送)
     *
     * @param productId 商品ID
     * @param amount    销售数量
     * @return
     * @throws Exception
     */
    public static JSONObject getIntegralValueGive(String productId, String buyerUserId, String pMerchantId, int amount,
                                                  JSONObject attrs) throws Exception {
        // Direction "1" marks points that are given to the buyer.
        return getIntegralValue(productId, buyerUserId, pMerchantId, amount, "1", attrs);
    }

    public static JSONObject getIntegralValueGive(String productId, String buyerUserId, String pMerchantId, int amount,
                                                  String skuId) throws Exception {
        return getIntegralValue(productId, buyerUserId, pMerchantId, amount, "1", skuId);
    }

    /**
     * 获得积分(获取)
     *
     * @param productId 商品ID
     * @param amount    销售数量
     * @return
     * @throws Exception
     */
    public static JSONObject getIntegralValueGet(String productId, String buyerUserId, String pMerchantId, int amount,
                                                 JSONObject attrs) throws Exception {
        // Direction "0" marks points for the get direction; apart from this flag it is identical
        // to the Give variant.
        return getIntegralValue(productId, buyerUserId, pMerchantId, amount, "0", attrs);
    }

    public static JSONObject getIntegralValueGet(String productId, String buyerUserId, String pMerchantId, int amount,
                                                 String skuId) throws Exception {
        return getIntegralValue(productId, buyerUserId, pMerchantId, amount, "0", skuId);
    }

    /**
     * 获得积分使用规则
     *
     * @param productId 商品ID
     * @return
     * @throws Exception
     */
    public static JSONObject getIntegralUseRule(String productId) throws Exception {
        // The rule is stored as a JSON string under the prefixed product id.
        String integralRuleStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
                INTEGRAL_RULE_PREFIX + productId);
        if (StringUtils.isBlank(integralRuleStr))
            return null;

        // A stored literal "null" is treated the same as a missing rule.
        if (StringUtils.isBlank(integralRuleStr) || StringUtils.equals("null", integralRuleStr))
            return null;

        JSONObject jRule = null;
        // A parse failure is printed and then yields null instead of propagating.
        try {
            jRule = new JSONObject(integralRuleStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jRule == null)
            return null;

        JSONObject integralRule = new JSONObject(integralRuleStr);
        // The stored rule must name the same product it was looked up for. If it names another
        // product or has no productId, no rule is returned.
        String objId = integralRule.optString("productId");
        // 规则中的商品ID与查询的商品ID不一致, 查询跳过
        if (!productId.equals(objId))
            return null;

        return integralRule;
    }

    /**
     * 积分价格
     *
     * @param productId
     * @return
     * @throws Exception
     */
    public static String getIntegralPrice(String productId) throws Exception {
        // Any miss in the rule lookup becomes an empty string in the overload below.
        JSONObject integralRule = getIntegralUseRule(productId);
        return getIntegralPrice(integralRule);
    }

    /**
     * 现金价格
     *
     * @param productId
     * @return
     * @throws Exception
     */
    public static String getCashPrice(String productId) throws Exception {
        JSONObject integralRule = getIntegralUseRule(productId);
        return getCashPrice(integralRule);
    }

    /**
     * 运费价格
     *
     * @param productId
     * @return
     * @throws Exception
     */
    public static String getFreight(String productId) throws Exception {
        JSONObject integralRule = getIntegralUseRule(productId);
        return getFreight(integralRule);
    }

    /**
     * 积分价格
     *
     * @return
     * @throws Exception
     */
    public static String getIntegralPrice(JSONObject integralRule) throws Exception {
        // "jifen" holds the point price, "money" the cash part and "freight" the shipping charge;
        // each getter returns "" for a null rule.
        return (integralRule == null) ? "" : integralRule.optString("jifen");
    }

    /**
     * 现金价格
     *
     * @return
     * @throws Exception
     */
    public static String getCashPrice(JSONObject integralRule) throws Exception {
        return (integralRule == null) ? "" : integralRule.optString("money");
    }

    /**
     * 运费价格
     *
     * @return
     * @throws Exception
     */
    public static String getFreight(JSONObject integralRule) throws Exception {
        return (integralRule == null) ? "" : integralRule.optString("freight");
    }
}
