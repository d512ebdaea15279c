package net.taltevan.isone.modules.businessruleEx.plan;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.CardRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseRandomCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Present;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductUseCardRule;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessRuleUtil {

    /**
     * The engine takes the merchant id before the product id, the reverse of this method's
     * parameter order.
     */
    public static List<BusinessRule> getPossibleRules(String productId, String merchantId, String userId) throws Exception {
        return IsoneBusinessRuleEngineEx.buyFlowPlanExecutor.getRulesForProduct(merchantId, productId, userId);
    }

    /**
     * 按分类获取使用规则
     */
    public static ConcurrentHashMapExt getClassifiedPossibleRules(
            String productId, String merchantId, String userId) throws Exception {
        // A blank product or merchant gives null, not an empty map. A null user id is allowed.
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(merchantId)) {
            return null;
        }
        ConcurrentHashMapExt<String, List> model = new ConcurrentHashMapExt<String, List>();
        List<BusinessRule> couponList = new ArrayList<BusinessRule>();
        List<BusinessRule> moreCouponList = new ArrayList<BusinessRule>();
        List<BusinessRule> giftList = new ArrayList<BusinessRule>();
        List<BusinessRule> exchangeList = new ArrayList<BusinessRule>();
        List<BusinessRule> ruleList = getPossibleRules(productId, merchantId, userId);
        if (ruleList != null && ruleList.size() > 0) {
            List<Card> userCards = null;
            // A user id of "-1" is treated like no user. Cards stay null, so every card rule lands
            // in "moreCoupon".
            if (userId != null && !userId.equals("-1")) {
                userCards = getUserCards(userId);
            }
            for (BusinessRule businessRule : ruleList) {
                if (businessRule == null) {
                    continue;
                }
                // The instanceof order decides the bucket. Rule types not listed here fall through
                // to "coupon" without a card check.
                if (businessRule instanceof ProductPresentRule) {
                    giftList.add(businessRule);
                } else if (businessRule instanceof OrderPresentRule) {
                    giftList.add(businessRule);
                } else if (businessRule instanceof ProductLowPriceBuyRule) {
                    exchangeList.add(businessRule);
                } else if (businessRule instanceof OrderLowPriceBuyRule) {
                    exchangeList.add(businessRule);
                } else if ((businessRule instanceof ProductUseCardRule)
                        || (businessRule instanceof OrderUseCardRule)
                        || (businessRule instanceof OrderUseRandomCardRule)) {
                    // A card rule counts as usable only if the user holds a card from one of its
                    // batches.
                    if (isAvailableRule(businessRule, userCards)) {
                        couponList.add(businessRule);
                    } else {
                        moreCouponList.add(businessRule);
                    }
                } else {
                    couponList.add(businessRule);
                }
            }
        }
        // All four keys are always present, with empty lists when no rule matched, so callers need
        // not check for missing keys.
        model.put("coupon", couponList);
        model.put("moreCoupon", moreCouponList);
        model.put("gift", giftList);
        model.put("exchange", exchangeList);
        return model;
    }

    /**
     * Returns true at the first card whose batch id equals a batch in any of the rule's card
     * ranges. Null or empty cards, null ranges or other rule types give false.
     */
    private static boolean isAvailableRule(BusinessRule businessRule, List<Card> userCards) throws
            Exception {
        if (userCards != null && userCards.size() > 0) {
            List<CardRange> cardRanges = null;
            if (businessRule instanceof ProductUseCardRule) {
                ProductUseCardRule rule = (ProductUseCardRule) businessRule;
                cardRanges = rule.getCardRanges();
            } else if (businessRule instanceof OrderUseCardRule) {
                OrderUseCardRule rule = (OrderUseCardRule) businessRule;
                cardRanges = rule.getCardRanges();
            } else if (businessRule instanceof OrderUseRandomCardRule) {
                OrderUseRandomCardRule rule = (OrderUseRandomCardRule) businessRule;
                cardRanges = rule.getCardRanges();
            }
            if (cardRanges != null) {
                for (CardRange range : cardRanges) {
                    for (GeneralObject batch : range.getCardBatches()) {
                        for (Card card : userCards) {
                            if (batch.getId().equals(card.getBatchId())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取规则中的赠品信息
     */
    public static List<JSONObject> getGiftProductByRule(BusinessRule businessRule, String imageSize, String defaultPath) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (businessRule == null) {
            return result;
        }
        List<String> ids = new Vector<String>();
        String type = businessRule.getType();
        // The cast relies on the type code matching the rule's class. A mismatch throws
        // ClassCastException.
        if ("ppr".equals(type)) {
            ProductPresentRule rule = (ProductPresentRule) businessRule;
            List<Present> presents = rule.getPresentProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        } else if ("opr".equals(type)) {
            OrderPresentRule rule = (OrderPresentRule) businessRule;
            List<Present> presents = rule.getPresentProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        }
        // The lookup result replaces the empty list. That empty list is returned only when the
        // rule is null.
        result = IsoneModulesEngine.productService.getListDataByIds(ids, false);
        result = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(result, imageSize, defaultPath);
        return result;
    }

    /**
     * 获取规则中的换购信息
     */
    public static List<JSONObject> getExchangeProductByRule(BusinessRule businessRule, String imageSize, String defaultPath) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (businessRule == null) {
            return result;
        }
        List<String> ids = new Vector<String>();
        String type = businessRule.getType();
        if ("plpbr".equals(type)) {
            ProductLowPriceBuyRule rule = (ProductLowPriceBuyRule) businessRule;
            List<Present> presents = rule.getLowPriceBuyProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        } else if ("olpbr".equals(type)) {
            OrderLowPriceBuyRule rule = (OrderLowPriceBuyRule) businessRule;
            List<Present> presents = rule.getLowPriceBuyProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        }
        result = IsoneModulesEngine.productService.getListDataByIds(ids, false);
        result = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(result, imageSize, defaultPath);
        return result;
    }

    /**
     * A null list gives an empty array. Each amount is stored as a long, so a fractional number is
     * cut off.
     */
    private static JSONArray getFreeGroupSubProducts(List<BuyItem> subItems) throws Exception {
        JSONArray subProducts = new JSONArray();
        if (subItems != null) {
            for (BuyItem item : subItems) {
                JSONObject subProduct = new JSONObject();
                subProduct.put("productId", item.getProductId());
                subProduct.put("skuId", item.getSkuId());
                subProduct.put("amount", item.getNumber().longValue());
                subProducts.put(subProduct);
            }
        }
        return subProducts;
    }

    /**
     * Picks the price factory chain by cart item type. A blank or unrecognised type returns the
     * caller's default.
     */
    public static String getPriceContext(String cartItemType, String defaultValue) throws Exception {
        if (StringUtils.isBlank(cartItemType)) {
            return defaultValue;
        }
        if (OrderItemObjectType.integral.name().equals(cartItemType)) {
            return "{factories:[{factory:INPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}]}";
        }
        if (OrderItemObjectType.preSale.name().equals(cartItemType)) {
            // Pre-sale differs from the integral chain only in its first factory.
            return "{factories:[{factory:PRES},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}]}";
        }
        return defaultValue;
    }
}
