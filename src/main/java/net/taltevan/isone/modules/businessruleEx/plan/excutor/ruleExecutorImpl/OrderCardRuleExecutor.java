/*
 * Works out which coupon cards an order-level card-giving rule hands out, and then reserves them.
 * It does this in two ways. During the buy flow, getRuleResults and applyRuleResult work on
 * BuyOrderOrCart and BuyItem beans: they derive an effective total, pass it with the rule's card
 * ranges to getCardRecords, and merge the resulting non-recommended CardRecords into the order's
 * give list. The static execute does a separate pass over a finished order's JSON for both "OGC"
 * order rules and "pgc" item rules. It freezes local cards or queues third-party batch requests,
 * then writes the card ids, the total given value in cents and the batch requests back onto the
 * order. The static check helpers decide which items a rule covers.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.functions.card.CardUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.GiveCardResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductCardRule;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderThirdCardUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executor for order-wide card-giving rules; it works on the whole item list, never on one item
 * alone.
 */
public class OrderCardRuleExecutor extends GeneralCardRuleExecutor implements IRuleExecutor {

    /**
     * Returns null when checkMinCost rejects the items; otherwise it returns an unapplied result.
     * Example: items worth 100, 20 paid by card and 5 by points, with both include flags off,
     * gives an effective total of 75 for getCardRecords.
     */
    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        // The cast throws if the caller passes a rule that is not an OrderCardRule; the next check
        // also needs it to be a GeneralOrderBuyFlowRule.
        OrderCardRule r = (OrderCardRule) rule;

        if (!checkMinCost(items, (GeneralOrderBuyFlowRule) rule))
            return null;

        GiveCardResult result = new GiveCardResult();
        result.setType(rule.getType());
        result.setRuleId(rule.getId());

        // 计算总体商品金额
        BigDecimal effectiveTotalPrice = getEffectiveTotalPrice(items, r);
        // 再进一步减去使用卡券部分的金额（如果指定了不算入的话）
        if (!r.isIncludeUsedCardPrice() && oc != null) {
            // Both deductions are skipped when oc is null, so the total then counts card and point
            // payments whatever the flags say.
            effectiveTotalPrice = effectiveTotalPrice.subtract(oc.getAllUsedCardMoney());
        }
        // 再进一步减去使用积分部分的金额（如果指定了不算入的话）
        if (!r.isIncludeUsedPointPrice() && oc != null) {
            effectiveTotalPrice = effectiveTotalPrice.subtract(oc.getUsePointAmount());
        }

        List<CardRecord> cardRecords = getCardRecords(oc, plan, merchantId, userId, r.getCardRanges(), effectiveTotalPrice);

        // Each record gets the rule id so that applyRuleResult can later find and replace this
        // rule's earlier records in the order's give list.
        if (cardRecords != null && !cardRecords.isEmpty()) {
            for (CardRecord cardRecord : cardRecords) {
                cardRecord.setRuleId(rule.getId());                
            }
        }
        // Whatever getCardRecords returned, null included, is stored as is; needUserAction false
        // means the cards are given without a user choice.
        result.setGiveCards(cardRecords);
        result.setNeedUserAction(false);
        result.setRule(rule);
        return result;

    }

    /**
     * The per-item overload gives nothing, because this rule is judged on the order as a whole
     * (the existing note calls it a ticket rule).
     */
    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        return null;  // ticket rule是针对订单的
    }

    /**
     * Reuses getRuleResults and passes its null on, then keeps only the non-recommended records.
     * Unlike getRuleResults, this method reads oc's give list, so oc must not be null here.
     */
    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        RuleResult ruleResult = getRuleResults(oc, items, plan, merchantId, userId, rule);
        if (ruleResult == null)
            return null;
        // 清理掉原来的推荐下发的此优惠券
        // 只有非推荐的，才是本次收银台真正要下发的

        GiveCardResult result = (GiveCardResult) ruleResult;

        List<CardRecord> giveCards = new ArrayList<CardRecord>();
        // The ids of all items passed in are joined with commas into each kept record, to show
        // which items earned the card.
        ArrayList<String> itemIds = new ArrayList<String>();
        for (BuyItem item : items) {
            itemIds.add(item.getItemId());
        }

        for (CardRecord rec : result.getGiveCards()) {
            // Recommended records are left out of the order's list, but they stay in the returned
            // result's own give-card list.
            if (!rec.isRecommend()) {
                giveCards.add(rec);
                rec.setRuleType(rule.getType());
                rec.setErpPromotionId(rule.getErpPromotionId());
                rec.setItemIds(StringUtils.join(itemIds, ","));
            }
        }

        // The first time through, the new list simply becomes the order's list; there is nothing
        // to merge.
        if (oc.getGiveCards() == null)
            oc.setGiveCards(giveCards);
        else {
            // Records from an earlier run of the same rule id are removed, so running the rule
            // again replaces its cards instead of adding duplicates. Every existing record must
            // carry a non-null rule id for this equals call.
            Iterator it = oc.getGiveCards().iterator();
            while (it.hasNext()) {
                CardRecord cardRecord = (CardRecord) it.next();
                if (cardRecord.getRuleId().equals(result.getRuleId()))
                    it.remove();
            }
            // The new records come first and the surviving records from other rules follow, then
            // the combined list replaces the order's list.
            giveCards.addAll(oc.getGiveCards());
            oc.setGiveCards(giveCards);
        }

        return result;
    }

    /**
     * Collects every item whose itemId or combiKey equals the given id, so that all lines sharing
     * a combination key are picked up; it returns an empty array when nothing matches.
     */
    private static JSONArray findItems(JSONArray items, String itemId) {
        JSONArray findItems = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            if (StringUtils.equals(jItem.optString("itemId"), itemId) || StringUtils.equals(jItem.optString("combiKey"), itemId)) {
                findItems.put(jItem);
            }
        }
        return findItems;
    }

    /**
     * Runs on a whole order in JSON form. Order rules come first, then each item's own rules, and
     * each record given adds one entry to ruleResults. Frozen card ids and third-party batch
     * requests are gathered across all rules and written onto the order at the end.
     */
    public static void execute(JSONObject jOrder) throws Exception {
        JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
        String userId = jBuyerInfo.optString("userId");

        JSONArray items = OrderUtil.getItems(jOrder);
        List<JSONObject> giveThirdCards = new ArrayList<JSONObject>();
        List<String> giveCards = new ArrayList<String>();

        JSONArray jRuleResults = jOrder.optJSONArray("ruleResults");
        // Creates the array and attaches it to the order first, so the entries put into it later
        // land on the order itself.
        if (jRuleResults == null) {
            jRuleResults = new JSONArray();
            jOrder.put("ruleResults", jRuleResults);
        }

        JSONArray orderAvailableRules = jOrder.optJSONArray("availableRules");
        if (orderAvailableRules != null) {
            for (int i = 0; i < orderAvailableRules.length(); i++) {
                JSONObject jRule = orderAvailableRules.optJSONObject(i);
                if (jRule != null) {
                    String merchantId = jOrder.optString("merchantId");
                    String type = jRule.optString("type");
                    // The type match is exact and case-sensitive: order rules use "OGC" here,
                    // while item rules further down use "pgc".
                    if (StringUtils.equals(type, "OGC")) {
                        // Turns the rule JSON into an OrderCardRule by way of its UTF-8 bytes.
                        OrderCardRule r = (OrderCardRule) Util.bytesToBean(jRule.toString().getBytes("utf-8"), OrderCardRule.class);
                        // 符合规则的商品
                        List<String> itemIds = getRuleItemIds(items, r, userId, merchantId);
                        // A rule that covers no items gives nothing, and the loop moves on to the
                        // next rule.
                        if (itemIds == null || itemIds.size() == 0) {
                            continue;
                        }
                        // 计算总体商品金额
                        BigDecimal effectiveTotalPrice = BigDecimal.ZERO;
                        // Sums the payRecs amounts of every matched item line. The payi_2 key
                        // counts only when used-card price is included, and payi_4 only when
                        // used-point price is included. Example: {payi_1:"80", payi_2:"20",
                        // payi_4:"5"} with both flags off gives 80; with the card flag on it gives
                        // 100.
                        for (String itemId : itemIds) {
                            JSONArray findItems = findItems(items, itemId);
                            for (int x = 0; x < findItems.length(); x++) {
                                JSONObject jItem = findItems.optJSONObject(x);
                                JSONObject payRecs = jItem.optJSONObject("payRecs");
                                if (payRecs == null || payRecs.length() == 0) {
                                    continue;
                                }
                                String payInterfaces[] = JSONObject.getNames(payRecs);
                                for (String payInterface : payInterfaces) {
                                    if (r.isIncludeUsedCardPrice() || !StringUtils.equals(payInterface, "payi_2")) {
                                        if (r.isIncludeUsedPointPrice() || !StringUtils.equals(payInterface, "payi_4")) {
                                            String payPrice = payRecs.optString(payInterface);
                                            // Blank amounts are skipped; any other value must
                                            // parse as a decimal, or the BigDecimal constructor
                                            // throws.
                                            if (StringUtils.isNotBlank(payPrice)) {
                                                effectiveTotalPrice = effectiveTotalPrice.add(new BigDecimal(payPrice));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // There is no cart or plan in this pass, so both are passed as null and
                        // only the merchant, user, ranges and total are used.
                        List<CardRecord> cardRecords = getCardRecords(null, null, merchantId, userId, r.getCardRanges(), effectiveTotalPrice);
                        for (CardRecord rec : cardRecords) {
                            if (!rec.isRecommend()) {
                                rec.setRuleType(r.getType());
                                rec.setErpPromotionId(r.getErpPromotionId());
                                rec.setItemIds(StringUtils.join(itemIds, ","));

                                List<JSONObject> thirdResult = new ArrayList<JSONObject>();
                                List<String> result = new ArrayList<String>();
                                // Fills rec.getAmount() across the available batches in order.
                                // Local batches freeze random cards for the count still missing.
                                // The first third-party batch met while cards are still missing
                                // takes the whole remainder as one request, and the loop stops
                                // there. Example: amount 3 and a local batch giving 2 ids, then a
                                // third-party batch, gives a request for 1.
                                for (GeneralObject objBatch : rec.getAvailableBatches()) {
                                    if (CardUtils.isThirdBatch(objBatch.getId()) && (rec.getAmount() - result.size()) != 0) {
                                        JSONObject thirdBatch = new JSONObject();
                                        thirdBatch.put("batchId", objBatch.getId());
                                        thirdBatch.put("amount", rec.getAmount() - result.size());
                                        thirdResult.add(thirdBatch);
                                        break;
                                    } else {
                                        List<String> cardIds = CardFunction.getRandomFreezeCard(objBatch.getId(), rec.getAmount() - result.size());
                                        result.addAll(cardIds);
                                    }
                                }
                                // Third-party requests are kept apart from the frozen card ids,
                                // and only the frozen ids appear in the ruleResults entry's
                                // cardIds.
                                giveThirdCards.addAll(thirdResult);
                                giveCards.addAll(result);

                                // One ruleResults entry is written for each non-recommended
                                // record; it carries the rule id, the joined item ids and the card
                                // ids frozen for it.
                                JSONObject jRuleResult = new JSONObject();
                                jRuleResult.put("ruleType", rec.getRuleType());
                                jRuleResult.put("ruleId", r.getId());
                                jRuleResult.put("itemIds", rec.getItemIds());
                                jRuleResult.put("erpPromotionId", r.getErpPromotionId());
                                jRuleResult.put("cardIds", result);
                                jRuleResults.put(jRuleResult);
                            }
                        }
                    }
                }
            }
        }

        // Second pass: each item's own "pgc" rules are judged on that item alone, with the same
        // batch and reporting logic as the order rules above.
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            if (jItem != null) {
                JSONArray availableRules = jItem.optJSONArray("availableRules");
                if (availableRules != null) {
                    for (int j = 0; j < availableRules.length(); j++) {
                        JSONObject jRule = availableRules.optJSONObject(j);
                        if (jRule != null) {
                            String merchantId = jOrder.optString("merchantId");
                            String type = jRule.optString("type");
                            if (StringUtils.equals(type, "pgc")) {
                                ProductCardRule r = (ProductCardRule) Util.bytesToBean(jRule.toString().getBytes("utf-8"), ProductCardRule.class);
                                // Only this item's payRecs count. payi_2 and payi_4 are always
                                // left out here, whatever the rule's include settings.
                                BigDecimal effectiveTotalPrice = BigDecimal.ZERO;
                                JSONObject payRecs = jItem.optJSONObject("payRecs");
                                if (payRecs != null && payRecs.length() > 0) {
                                    String payInterfaces[] = JSONObject.getNames(payRecs);
                                    for (String payInterface : payInterfaces) {
                                        if (!StringUtils.equals(payInterface, "payi_2") && !StringUtils.equals(payInterface, "payi_4")) {
                                            String payPrice = payRecs.optString(payInterface);
                                            if (StringUtils.isNotBlank(payPrice)) {
                                                effectiveTotalPrice = effectiveTotalPrice.add(new BigDecimal(payPrice));
                                            }
                                        }
                                    }
                                }
                                List<CardRecord> cardRecords = getCardRecords(null, null, merchantId, userId, r.getCardRanges(), effectiveTotalPrice);
                                for (CardRecord rec : cardRecords) {
                                    if (!rec.isRecommend()) {
                                        rec.setRuleType(r.getType());
                                        rec.setErpPromotionId(r.getErpPromotionId());
                                        // The record names only this item, unlike order rules,
                                        // which join all the matched item ids.
                                        rec.setItemIds(jItem.optString("itemId"));

                                        List<JSONObject> thirdResult = new ArrayList<JSONObject>();
                                        List<String> result = new ArrayList<String>();
                                        for (GeneralObject objBatch : rec.getAvailableBatches()) {
                                            if (CardUtils.isThirdBatch(objBatch.getId()) && (rec.getAmount() - result.size()) != 0) {
                                                JSONObject thirdBatch = new JSONObject();
                                                thirdBatch.put("batchId", objBatch.getId());
                                                thirdBatch.put("amount", rec.getAmount() - result.size());
                                                thirdResult.add(thirdBatch);
                                                break;
                                            } else {
                                                List<String> cardIds = CardFunction.getRandomFreezeCard(objBatch.getId(), rec.getAmount() - result.size());
                                                result.addAll(cardIds);
                                            }
                                        }
                                        giveThirdCards.addAll(thirdResult);
                                        giveCards.addAll(result);

                                        JSONObject jRuleResult = new JSONObject();
                                        jRuleResult.put("ruleType", rec.getRuleType());
                                        jRuleResult.put("ruleId", r.getId());
                                        jRuleResult.put("itemIds", rec.getItemIds());
                                        jRuleResult.put("erpPromotionId", r.getErpPromotionId());
                                        jRuleResult.put("cardIds", result);
                                        jRuleResults.put(jRuleResult);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Writes all the frozen card ids from both passes onto the order as its given coupons.
        OrderCardUtil.setGiveCouponsCardInfo(jOrder, Helper.changeList2JSONArray(giveCards));
        BigDecimal totalGiveCardAmount = BigDecimal.ZERO;
        // The given value is read back from each card's remainAmount through the card service, so
        // each card must exist and hold a numeric amount. Third-party batch requests add nothing
        // to this total.
        for (String cardId : giveCards) {
            JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
            BigDecimal cardAmount = new BigDecimal(jCard.optString("remainAmount"));
            totalGiveCardAmount = totalGiveCardAmount.add(cardAmount);
        }

        JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
        // Stored as a long in hundredths. Example: cards of 10.50 and 5 give 15.50, which is
        // stored as 1550.
        OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketGivePrice,
                PriceUtil.multiply100(totalGiveCardAmount).longValue());
        OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);
        OrderThirdCardUtil.setThirdBatchInfo(jOrder, Helper.changeList2JSONArray(giveThirdCards));
    }

    /**
     * Returns null for a null rule or for no items. It returns an empty list when the rule is
     * disabled, out of its date window, or the user does not qualify. Each item must be included
     * by product or by category, and then pass every exclusion. The price lookup for special
     * prices comes after the cheaper in-memory checks.
     */
    private static List<String> getRuleItemIds(JSONArray jItems, OrderCardRule rule, String userId, String merchantId) throws Exception {
        if (jItems == null || jItems.length() == 0 || rule == null)
            return null;
        List<String> result = new ArrayList<String>();
        if (!rule.isEnabled())
            return result;

        if (!checkForDate(rule))
            return result;

        if (!checkUser(userId, rule))
            return result;

        for (int i = 0; i < jItems.length(); i++) {
            // A failure while checking one item is printed and that item is dropped. For example,
            // an item with no payable price is left out, and the other items are still checked.
            try {
                JSONObject jItem = jItems.optJSONObject(i);
                String isPresent = jItem.optString("isPresent");
                String productId = jItem.optString("productId");
                // An item is kept if it is listed directly or matches an included category group;
                // it is then dropped if it is listed or categorised as excluded.
                if (!((checkForIncludedProducts(productId, rule) || checkForIncludedCategories(productId, rule)))) {
                    continue;
                }

                if (checkForExcludedProducts(productId, rule) || checkForExcludedCategories(productId, rule))
                    continue;

                if (!rule.isCombinedProductOk() && BomUtil.isCombiProduct(productId))
                    continue; // 不优惠组合商品

                // The special-price test is run for a quantity of 1, whatever the item's real
                // quantity.
                if (!rule.isSpecialPricedProductOk() && isSpecialPrice(productId, userId, merchantId, 1))
                    continue; // 不优惠特价商品

                // Items whose isPresent flag equals "1" are dropped unless the rule allows present
                // prices.
                if (!rule.isIncludePresentPrice() && StringUtils.equals(isPresent, "1")) // 不优惠赠品
                    continue;
                result.add(jItem.optString("itemId"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Both ends of the window count, so a rule whose end time equals the current millisecond still
     * applies.
     */
    static boolean checkForDate(BusinessRule r) {
        long now = System.currentTimeMillis();
        if (r.getBeginDate().getTime() <= now && r.getEndDate().getTime() >= now)
            return true;
        else
            return false;
    }

    /**
     * A rule with neither user groups nor member lists applies to everyone. Otherwise a match in
     * either one is enough.
     */
    static boolean checkUser(String userId, GeneralBuyFlowRule rule) throws Exception {
        if ((rule.getIncludedUserGroups() == null || rule.getIncludedUserGroups().size() == 0)
                && (rule.getIncludedUserCollections() == null || rule.getIncludedUserCollections().size() == 0)) {
            return true;
        }

        if (rule.getIncludedUserGroups() != null && rule.getIncludedUserGroups().size() != 0
                && checkForIncludedUserGroup(userId, rule)) { // 检查包含的用户组
            return true;
        }

        if (checkForIncludedMemberList(userId, rule)) { // 检查包含的用户群
            return true;
        }
        return false;
    }

    /**
     * Returns true when no groups are set, but checkUser only calls it when groups exist. A userId
     * of "-1" marks a user who is not logged in and never matches.
     */
    static boolean checkForIncludedUserGroup(String userId, GeneralBuyFlowRule rule) throws Exception {
        if (rule.getIncludedUserGroups() == null || rule.getIncludedUserGroups().size() == 0) {
            return true;
        }

        if (StringUtils.equals(userId, "-1")) {  // 用户为未登录用户
            return false;
        }

        // Matches when any effective group id of the user equals any group id on the rule.
        Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
        for (GeneralObject ug : rule.getIncludedUserGroups()) {
            for (String groupId : groupIds) {
                if (groupId.equals(ug.getId())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Unlike the group check, an empty list returns false here, because checkUser has already
     * handled the case where the rule has no user restriction.
     */
    static boolean checkForIncludedMemberList(String userId, GeneralBuyFlowRule rule) throws Exception {
        if (rule.getIncludedUserCollections() == null || rule.getIncludedUserCollections().size() == 0) {
            return false;
        }
        List<GeneralObject> includedMemberList = rule.getIncludedUserCollections();
        for (GeneralObject obj : includedMemberList) {
            if (MemberListService.isUserInMemberList(obj.getId(), userId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判定是否在包含的商品中
     */
    private static boolean checkForIncludedProducts(String productId, GeneralBuyFlowRule rule) {
        // The list is walked without a null check, so the rule must supply a list here, even an
        // empty one.
        List<GeneralObject> includedProducts = rule.getIncludedProducts();

        for (GeneralObject po : includedProducts) {
            if (StringUtils.equals(po.getId(), productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判定是否是特价商品
     */
    static boolean isSpecialPrice(String productId, String buyerUserId, String pMerchantId, int amount) throws Exception {
        //取真实购买价
        String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
        // The context asks the price policy for a base price first and then a second factory's
        // price.
        JSONObject jContext = new JSONObject(priceContext);
        Map cxt = jContext.getObjectMap();

        // An empty or missing list throws. The second entry, index 1, is read as the real pay
        // price, and PriceUtil.isSpecial decides from it.
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, pMerchantId, amount, cxt, "normalPricePolicy");

        if (prices == null || prices.size() == 0) {
            throw new Exception("错误，商品没有可支付价格！");
        }

        //获取实际购买价格
        JSONObject jRealPayPriceValue = prices.get(1);

        if (jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) {
            throw new Exception("错误，商品没有可支付价格！");
        }

        return PriceUtil.isSpecial(jRealPayPriceValue);
    }

    /**
     * 查找当前商品是不是被排除的商品
     */
    private static boolean checkForExcludedProducts(String productId, GeneralBuyFlowRule rule) {
        // Same plain id scan as the included products, and it likewise needs a non-null list.
        List<GeneralObject> products = rule.getExcludedProducts();

        for (GeneralObject po : products) {
            if (StringUtils.equals(po.getId(), productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判定包含的分类
     */
    private static boolean checkForIncludedCategories(String productId, GeneralBuyFlowRule rule) throws Exception {
        // Each inner list is a group of category ids that must all be among the product's columns,
        // and matching any one group is enough. Example: groups [[A,B],[C]] match a product in A
        // and C through [C], but not one in A only. An empty inner group keeps isOk true and so
        // matches any product.
        List<List<GeneralObject>> includedCategories = rule.getIncludedCategories();
        if (includedCategories == null || includedCategories.size() == 0) {
            return false;
        }
        List<String> colIds = ProductUtil.getColumnIds(productId);

        for (List<GeneralObject> cols : includedCategories) {
            boolean isOk = true;
            for (GeneralObject c : cols) {
                if (!colIds.contains(c.getId())) {
                    isOk = false;
                    break;
                }
            }
            if (isOk) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判定是否在排除的分类中
     */
    private static boolean checkForExcludedCategories(String productId, GeneralBuyFlowRule rule) throws Exception {
        // Same rule as the included categories: every id in a group must match, and any group that
        // matches is enough. Here, though, an empty inner group leaves isMatch false, so it never
        // excludes a product.
        List<List<GeneralObject>> excludedCategories = rule.getExcludedCategories();
        if (excludedCategories == null || excludedCategories.size() == 0) {
            return false;
        }
        List<String> colIds = ProductUtil.getColumnIds(productId);

        for (List<GeneralObject> cols : excludedCategories) {
            boolean isMatch = false;
            for (GeneralObject c : cols) {
                if (!colIds.contains(c.getId())) {
                    isMatch = false;
                    break;
                } else {
                    isMatch = true;
                }
            }
            if (isMatch) {
                return true;
            }
        }
        return false;
    }
}
