/*
 * Decides which buy-flow promotion rules apply to a shopping order or cart and computes their
 * results, on two data forms: BuyOrderOrCart beans (executePlan, setAfterAddOrderRules,
 * executeRulesForItem) and a JSON big cart of per-merchant small carts (populateRules, then
 * executePlans). Candidate rules come from the merchant's effective plan plus dispatched plans,
 * either preloaded on the plan or found by full-text search. They are then filtered by enabled
 * flag, date window, product and category lists, combined-product and special-price flags, user
 * membership and, on the bean path, device scope. Product rules stay on each item, and order rules
 * are grouped per rule id with the items they cover. Plan-defined mutual exclusion decides which
 * item results run and which exclusive order rule each item selects.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.planExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.BusinessRuleUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.planResults.BuyFlowPlanResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IBuyFlowPlanExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.RuleExecutorRepository;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.GeneralCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralOrderBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.lucene.impl.GeneralBuyFlowRuleSearchArgs;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no instance fields; the working state of each call lives in the BuyOrderOrCart and
 * BuyItem beans or in the JSON cart passed in, and the methods change these in place.
 */
public class NormalBuyFlowPlanExecutor extends AbstractPlanExecutor implements IBuyFlowPlanExecutor {
    @Override
    IBusinessPlanService getBusinessPlanService() {
        // Supplies the plan service that getAvailableBuyFlowPlans uses to load each plan by id; it
        // reads a static field of IsoneBusinessRuleEngineEx, so that engine must be initialised
        // before plans are loaded.
        return IsoneBusinessRuleEngineEx.buyFlowPlanService;
    }

    @Override
    public List<BusinessRule> getApplicableRules(BuyOrderOrCart oc, BuyFlowPlan plan, String merchantId, String userId) {
        return null;
    }

    @Override
    public List<BusinessRule> getRulesNotApplied(BuyOrderOrCart oc, BuyFlowPlan plan, String merchantId, String userId) {
        return null;
    }

    /**
     * 检查规则的日期限制
     */
    boolean checkForDate(BusinessRule r) {
        // Both bounds are inclusive: with begin 1000, end 2000 and now 2000, the rule still counts
        // as current. A null begin or end date throws NullPointerException. getRulesForItem and
        // getRulesForProductFast catch that per rule and drop the rule; in getPossibleRules it
        // propagates.
        long now = System.currentTimeMillis();
        if (r.getBeginDate().getTime() <= now && r.getEndDate().getTime() >= now) {
            return true;
        }
        return false;
    }

    BigDecimal getEffectiveTotalPrice(List<BuyItem> items, GeneralOrderBuyFlowRule r) {
        // Sums what an order rule may count toward its minimum cost: the pay price of each checked
        // item that passes the rule's three product filters, plus, when the rule counts present
        // prices, price times number of that item's low-price presents. Example: checked items
        // paying 100 and 50, where the second is a combined product and the rule rejects combined
        // products, give 100. If the first item also carries a low-price present at 5 times 2 and
        // present prices count, the total becomes 110. Unchecked items never count.
        BigDecimal effectivePrice = BigDecimal.ZERO;

        for (BuyItem item : items) {
            if (!item.isChecked()) {
                continue;
            }
            // An item with any free or low-price presents counts only when the rule accepts
            // products that have presents; an item without presents always passes this filter.
            if ((r.isIncludeProductWithPresent())
                    || (!((item.getFreePresents() != null && item.getFreePresents().size() > 0)
                    || (item.getLowPricePresents() != null && item.getLowPricePresents().size() > 0)))) {

                if ((r.isCombinedProductOk())
                        || (!item.isCombiProduct())) {

                    if ((r.isSpecialPricedProductOk())
                            || (!item.isSpecialPrice())) {
                        // A null pay price adds nothing, yet the item can still add its low-price
                        // presents below.
                        if (item.getTotalPayPrice() != null) {
                            effectivePrice = effectivePrice.add(item.getTotalPayPrice());
                        }
                        ;

                        // 加上低价购买的赠品的费用,如果满足条件的话
                        if (r.isIncludePresentPrice()) {
                            if (item.getLowPricePresents() != null) {
                                for (PresentRecord p : item.getLowPricePresents()) {
                                    // Each present adds price multiplied by number; a null price
                                    // or number on a present throws NullPointerException out of
                                    // the whole calculation.
                                    effectivePrice = effectivePrice.add(p.getPrice().multiply(p.getNumber()));
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!r.isIncludeUsedCardPrice()) {

        }

        return effectivePrice;
    }

    boolean checkMinCost(List<BuyItem> items, GeneralOrderBuyFlowRule r) {
        // A null, zero or negative minimum means no threshold, so the rule passes without summing
        // anything. Otherwise the effective total must reach the minimum: with a minimum of 200, a
        // total of 199.99 fails and exactly 200 passes, because only a strictly smaller total is
        // rejected.
        if ((r.getMinCost() == null) || (r.getMinCost().compareTo(BigDecimal.ZERO) <= 0)) {
            return true;
        }
        BigDecimal effectiveTotalPrice = getEffectiveTotalPrice(items, r);

        if ((effectiveTotalPrice == null) || (effectiveTotalPrice.compareTo(r.getMinCost()) < 0)) {
            return false;
        }
        return true;
    }

    @Override
    public List<BusinessRule> getRulesForProduct(String merchantId, String productId, String userId) throws Exception {
        // Lists rules for a single product outside any cart. Plan ids are the effective plan plus
        // the dispatched ones. Matching uses the search-based path, which checks the product, its
        // categories, combined and special-price status and the user, but not the buying device.
        List<String> validPlanIds = getValidPlanIds(merchantId);
        return getRulesForProductFast(productId, merchantId, validPlanIds, userId);
    }

    List<BusinessRule> searchForPossibleCombiProductRules(BuyItem item, String planId) throws Exception {
        // Finds candidate rules for a combined product by plan and categories only, without the
        // product id; a null plan id returns null. Each entry of the item's comma-separated column
        // string is expanded through getColumnPath up to the root column, and every node id on
        // those paths becomes an included category, so a rule tied to any ancestor category can be
        // hit. At most 500 hits, starting from the first, are fetched.
        if (planId == null) return null;

        GeneralBuyFlowRuleSearchArgs searchArgs = new GeneralBuyFlowRuleSearchArgs();
        searchArgs.setPlanId(planId);
        searchArgs.setFromPath(0);
        searchArgs.setFetchCount(500);
        List<String> includeCategories = new ArrayList<String>();
        //组合品先根据类目找规则

        String columnIdsString = item.getColumnId();
        // A blank string or the literal "[]" means the item has no columns, so the search runs
        // with an empty category list.
        if (StringUtils.isNotBlank(columnIdsString)
                && !StringUtils.equals("[]", columnIdsString)
                ) {
            // Parts are used exactly as split, without trimming, so "c1, c2" passes " c2" with its
            // leading space to the column service.
            String[] columnIdsArr = columnIdsString.split(",");
            for (String columnId : columnIdsArr) {
                List<JSONObject> cols = IsoneBaseEngine.columnService.getColumnPath(columnId, "rootcolumn");
                if (cols != null) {
                    for (JSONObject json : cols) {
                        String id = json.optString("id");
                        if (id != null) {
                            includeCategories.add(id);
                        }
                    }
                }
            }
        }
        if (null != includeCategories)
            searchArgs.setIncludedCategories(includeCategories);

        // The search yields rule ids only; the rule beans are loaded by those ids in a second
        // step.
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ruleIds = results.getLists();

        //根据规则id，查询规则

        return IsoneBusinessRuleEngineEx.ruleService.getRulesByIds(ruleIds);
    }

    /**
     * 根据商品，查询可适用的规则
     *
     * @param oc        订单
     * @param item      商品项
     * @param userId    买家
     */
    public List<GeneralBuyFlowRule> getRulesForItem(BuyOrderOrCart oc, BuyItem item, String merchantId, String userId, List<BuyFlowPlan> validPlans) throws Exception {
        // Candidate-and-filter variant used by executePlan, taking plans already loaded by
        // getAvailableBuyFlowPlans. For each plan, a combined product gets candidates from the
        // category search, and any other item gets the plan's preloaded product and order rules.
        // Each candidate must then pass the enabled flag, date window, include and exclude lists,
        // combined-product and special-price flags, user check and device scope. Combined products
        // skip the product and category lists and the special-price test, but they still need a
        // rule that accepts combined products.
        List<GeneralBuyFlowRule> okRules = new ArrayList<GeneralBuyFlowRule>();

        // The item's column ids are parsed once and reused for every plan and rule, so category
        // checks here read the cart item's own columns instead of looking the product up, as the
        // other overload does.
        List<String> columnIds = ProductUtil.stringToList(item.getColumnIds(), ",");

        for (BuyFlowPlan buyFlowPlan : validPlans) {

            // 1.查询可能的规则

            List<BusinessRule> possibleRules = null;
            if (item.isCombiProduct()) {
                possibleRules = searchForPossibleCombiProductRules(item, buyFlowPlan.getId());
            } else {
                // This returns every enabled, in-date product and order rule on the plan
                // regardless of the product; the include and exclude checks below do the real
                // matching.
                possibleRules = getProductPossibleRules(item.getProductId(), columnIds, buyFlowPlan);
            }

            //2.对可能的规则加以检查，进一步筛选
            for (BusinessRule r : possibleRules) {
                // The try block covers one rule. A failed cast, a missing date, or the exception
                // isSpecialPrice throws when a product has no payable price drops only that rule
                // after printing the stack trace, and the loop moves on.
                try {
                    GeneralBuyFlowRule rule = (GeneralBuyFlowRule) r;
                    if (!rule.isEnabled()) {
                        continue;
                    }
                    if (checkForDate(rule)) {
                        // A rule matches a normal item when the product is listed by id, or when
                        // every category of one included category group is among the item's
                        // columns; an empty included list matches nothing.
                        if (item.isCombiProduct()
                                || checkForIncludedProducts(item.getProductId(), rule)
                                || checkForIncludedCategories(columnIds, rule)
                                ) {

                            // An excluded product id or a fully matched excluded category group
                            // rejects the item even when it was included above.
                            if (item.isCombiProduct()
                                    || !(checkForExcludedProducts(item.getProductId(), rule)
                                    || checkForExcludedCategories(columnIds, rule))) {

                                // For a normal item this test always passes; it only rejects
                                // combined products under rules that do not accept them.
                                if ((rule.isCombinedProductOk())
                                        || (!item.isCombiProduct())) {

                                    // The price policy is queried only for a normal item under a
                                    // rule that rejects special-priced products, for a quantity of
                                    // one with the order's buyer and merchant, so other rules
                                    // avoid the price lookup.
                                    if (item.isCombiProduct()
                                            || (rule.isSpecialPricedProductOk())
                                            || (!isSpecialPrice(item.getProductId(), oc.getBuyerId(), oc.getMerchantId(), 1))
                                            ) {

                                        // The user check takes the userId argument, while the
                                        // price check above uses the order's buyer id; scope is
                                        // checked against the order's buying device.
                                        if (checkUser(userId, rule)) {
                                            if (checkScope(r, oc.getBuyingDevice())) {
                                                okRules.add(rule);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return okRules;
    }

    /**
     * 根据商品，查询可适用的规则
     *
     * @param oc        订单
     * @param item      商品项
     * @param userId    买家
     */
    @Override
    public List<GeneralBuyFlowRule> getRulesForItem(BuyOrderOrCart oc, BuyItem item, String merchantId, String userId, BuyFlowPlan plan) throws Exception {
        // Single-plan overload used by executeRulesForItem and setAfterAddOrderRules. The given
        // plan's id, when the plan is not null, is joined by the merchant's dispatched plan ids; a
        // failure in the dispatch lookup is swallowed, leaving only the given plan. Candidates
        // always come from the full-text search for each plan id, and category checks look up the
        // product's columns by product id instead of using the item's column string.
        List<String> validPlanIds = new ArrayList<String>();

        if (plan != null) {
            validPlanIds.add(plan.getId());
        }

        // 如果有分配的规划，也需要加上这些规划上的规则
        try {
            List<String> dispatchedRuleIds = getDispatchedBusinessPlanIds(merchantId);
            if (dispatchedRuleIds != null) {
                validPlanIds.addAll(dispatchedRuleIds);
            }
        } catch (Exception e) {

        }


        List<GeneralBuyFlowRule> okRules = new ArrayList<GeneralBuyFlowRule>();

        for (String validPlanId : validPlanIds) {

            // 1.全文检索查询可能的规则

            List<BusinessRule> possibleRules = null;
            if (item.isCombiProduct()) {
                possibleRules = searchForPossibleCombiProductRules(item, validPlanId);
            } else {
                possibleRules = searchForPossibleRules(item.getProductId(), validPlanId);
            }

            //2.对可能的规则加以检查，进一步筛选
            for (BusinessRule r : possibleRules) {
                try {
                    GeneralBuyFlowRule rule = (GeneralBuyFlowRule) r;
                    if (!rule.isEnabled()) {
                        continue;
                    }
                    if (checkForDate(rule)) {
                        if (item.isCombiProduct()
                                || checkForIncludedProducts(item.getProductId(), rule)
                                || checkForIncludedCategories(item.getProductId(), rule)
                                ) {

                            if (item.isCombiProduct()
                                    || !(checkForExcludedProducts(item.getProductId(), rule)
                                    || checkForExcludedCategories(item.getProductId(), rule))) {

                                if ((rule.isCombinedProductOk())
                                        || (!item.isCombiProduct())) {

                                    if (item.isCombiProduct()
                                            || (rule.isSpecialPricedProductOk())
                                            || (!isSpecialPrice(item.getProductId(), oc.getBuyerId(), oc.getMerchantId(), 1))
                                            ) {

                                        if (checkUser(userId, rule)) {
                                            if (checkScope(r, oc.getBuyingDevice())) {

                                                // The same rule can be returned for more than one
                                                // plan id, so an id already in okRules is not added
                                                // again; the first copy accepted is the one kept.
                                                boolean found = false;
                                                for (BusinessRule okr : okRules) {
                                                    if (okr.getId().equals(rule.getId())) {
                                                        found = true;
                                                    }
                                                }
                                                if (!found) {
                                                    okRules.add(rule);
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return okRules;
    }

    @Override
    public List<List<RuleResult>> executeRulesForItem(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId) throws Exception {
        // Each candidate rule is evaluated by the executor registered for its type. Types with no
        // executor, null results and exceptions from one executor are skipped without stopping the
        // others. The results are then grouped so that each inner list holds a result together
        // with the results that share a plan exclusion set with it.
        List<GeneralBuyFlowRule> rules = getRulesForItem(oc, item, merchantId, userId, plan);
        List<RuleResult> results = new ArrayList<RuleResult>();
        for (BusinessRule rule : rules) {
            try {
                IRuleExecutor executor = RuleExecutorRepository.getExecutor(rule.getType());
                if (executor != null) {
                    RuleResult rr = executor.getRuleResults(oc, item, plan, merchantId, userId, rule);
                    if (rr != null) {
                        results.add(rr);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getExcludedRuleResultGroups(results, plan);
    }


    /**
     * Type codes of the rules that run only after an order is placed; matching is exact and
     * case-sensitive, so "ogc" is not treated as one of them.
     */
    final static String[] afterAddOrderRuleTypes = {
            "OGC", //订单送积分及优惠券
            "pgc"  //商品送积分及优惠券
    };

    /**
     * 有些规则，是在下单完成后的某一时刻根据规则送出现金券、积分等，
     * 如果针对订单的“送现金券规则”要在交易完成时才开始考虑，不能影响“使用现金券规则”
     */
    private boolean isAfterAddOrderRule(BusinessRule r) {
        for (String t : afterAddOrderRuleTypes) {
            if (StringUtils.equals(t, r.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 只收集下单后才执行的规则（送券、送积分），设置为可用规则，但是不计算执行结果
     */
    @Override
    public BuyFlowPlanResult setAfterAddOrderRules(BuyOrderOrCart oc, String merchantId, String userId) throws Exception {
        // Does the reverse of the filter in executePlan: only rules whose type is in
        // afterAddOrderRuleTypes are kept, and nothing is evaluated. Product rules of that kind
        // replace each item's available rules, and an item with none gets an empty list. Order
        // rules are collected per rule id, each given the ids of the items that matched it, and
        // set as the order's available rules in HashMap iteration order. The returned bean is new
        // and stays empty; the output is what is set on oc and its items.
        BuyFlowPlanResult result = new BuyFlowPlanResult();

        // A null plan is passed on as is; the single-plan getRulesForItem then works only from
        // dispatched plans.
        BuyFlowPlan plan = (BuyFlowPlan) getEffectiveBusinessPlan(merchantId);

        //key规则id，value规则执行的buyitem
        Map<String, List<BuyItem>> rules2ItemsMap = new HashMap<String, List<BuyItem>>();
        Map<String, BusinessRule> orderRules = new HashMap<String, BusinessRule>();


        for (BuyItem item : oc.getBuyItems()) {
            List<GeneralBuyFlowRule> rules = getRulesForItem(oc, item, merchantId, userId, plan);
            List<BusinessRule> itemRules = new ArrayList<BusinessRule>();
            for (GeneralBuyFlowRule rule : rules) {
                if(!isAfterAddOrderRule(rule)){
                    continue;
                }
                if (!rule.isProductRule()) {
                    if(!isAfterAddOrderRule(rule)){
                        continue;
                    }
                    List<BuyItem> items = rules2ItemsMap.get(rule.getId());
                    if (items == null) {
                        items = new ArrayList<BuyItem>();
                        rules2ItemsMap.put(rule.getId(), items);
                    }
                    items.add(item);
                } else {
                    itemRules.add(rule);
                }
                // Keyed by id so that each map entry below finds one rule object; when several
                // items return the same rule, the last object seen is kept.
                orderRules.put(rule.getId(), rule);

            }
            item.setAvailableRules(itemRules);
        }

        List<BusinessRule> orderRuleList = new ArrayList<BusinessRule>();
        for (Map.Entry<String, List<BuyItem>> entry : rules2ItemsMap.entrySet()) {
            String ruleId = entry.getKey();
            BusinessRule rule = orderRules.get(ruleId);
            if (rule != null) {
                orderRuleList.add(rule);
            }
            List<BuyItem> buyItems = entry.getValue();
            List<String> itemIds = new ArrayList<String>();
            for (BuyItem buyItem : buyItems) {
                itemIds.add(buyItem.getItemId());
            }
            // The item ids are written onto the rule object itself, in the order the items were
            // visited.
            rule.setItemIds(itemIds);
        }
        oc.setAvailableRules(orderRuleList);
        return result;

    }

    /**
     * 计算满足当前条件的所有规则中哪些可以应用
     */
    @Override
    public BuyFlowPlanResult executePlan(BuyOrderOrCart oc, String merchantId, String userId) throws Exception {
        // Main bean-based run. Each item's candidate rules come from all available plans, and
        // rules that run after ordering are skipped. Product rules become the item's available
        // rules. Order rules are tracked per rule id with their items, and are also kept on the
        // item when the cart-wide minimum cost is met. After sorting, the order rules that pass
        // the threshold become the cart's available rules, and applyRuleResult computes and
        // applies the first round of results. The returned bean stays empty.
        BuyFlowPlanResult result = new BuyFlowPlanResult();

        BuyFlowPlan plan = (BuyFlowPlan) getEffectiveBusinessPlan(merchantId);
        // Plans and their rule lists are loaded once here and shared by every item instead of
        // being reloaded per item.
        List<BuyFlowPlan> buyFlowPlans = getAvailableBuyFlowPlans(merchantId);

        //key规则id，value规则执行的buyitem
        Map<String, List<BuyItem>> rules2ItemsMap = new HashMap<String, List<BuyItem>>();
        Map<String, BusinessRule> orderRules = new HashMap<String, BusinessRule>();

        for (BuyItem item : oc.getBuyItems()) {
            List<GeneralBuyFlowRule> rules = getRulesForItem(oc, item, merchantId, userId, buyFlowPlans);
            List<BusinessRule> itemRules = new ArrayList<BusinessRule>();
            List<BusinessRule> itemOrderRules = new ArrayList<BusinessRule>();
            //根据商品查询规则
            for (GeneralBuyFlowRule rule : rules) {
                //送券送积分规则在下单后才执行，这里跳过
                if(isAfterAddOrderRule(rule)){
                    continue;
                }
                //订单规则
                if (!rule.isProductRule()) {
                    // The item is recorded against the rule before the threshold check, so the map
                    // also holds rules that fail it; those never reach orderRules and are dropped
                    // when the map is read below.
                    List<BuyItem> items = rules2ItemsMap.get(rule.getId());
                    if (items == null) {
                        items = new ArrayList<BuyItem>();
                        rules2ItemsMap.put(rule.getId(), items);
                    }
                    items.add(item);
                    // The threshold is computed over all items of the cart, not just this one, so
                    // it gives the same answer for every item. The cast assumes each non-product
                    // rule is a GeneralOrderBuyFlowRule; any other type ends executePlan with a
                    // ClassCastException, since this loop has no try block.
                    boolean satisfied = checkMinCost(oc.getBuyItems(), (GeneralOrderBuyFlowRule) rule);
                    if (!satisfied) {
                        continue;
                    }
                    itemOrderRules.add(rule);//购物车订单规则
                } else {
                    itemRules.add(rule); //商品规则
                }
                orderRules.put(rule.getId(), rule);
            }
            // The sort order matters: calculateSelectedOrderRule picks the first exclusive rule in
            // each item's order list, so this order decides which rule an item selects by default.
            sortRules(itemRules);
            sortRules(itemOrderRules);
            item.setAvailableRules(itemRules); //可用的商品规则
            item.setOrderAvailableRules(itemOrderRules);//可用的订单规则

        }

        List<BusinessRule> orderRuleList = new ArrayList<BusinessRule>();
        for (Map.Entry<String, List<BuyItem>> entry : rules2ItemsMap.entrySet()) {
            String ruleId = entry.getKey();
            BusinessRule rule = orderRules.get(ruleId);
            if (rule == null) {
                continue;
            }
            if (rule instanceof GeneralOrderBuyFlowRule) {
                boolean satisfied = checkMinCost(oc.getBuyItems(), (GeneralOrderBuyFlowRule) rule);
                if (!satisfied) {
                    continue;
                }
            }
            orderRuleList.add(rule);  //最小金额门槛
        }
        sortRules(orderRuleList);
        // The item lists and the cart's list must both be set before applyRuleResult, which reads
        // the item available rules, the item order available rules and the cart's available rules.
        oc.setAvailableRules(orderRuleList);

        // 给出了每个商品项的可用规则，购物车的可用规则，
        // 下面继续自动算出第一次执行那些规则的结果

        applyRuleResult(oc, plan, rules2ItemsMap);


        //规则执行完之后清空商品项的可用规则
        for (BuyItem item : oc.getBuyItems()) {
            // Only the product rule lists are cleared; the order rule lists, selections and result
            // lists set during the run stay on the items.
            item.setAvailableRules(null);
        }
        return result;
    }

    /**
     * 从给出的规则结果列表中挑选出一组可执行的多个规则
     */
    List<String> getExecutableRuleResults(
            List<RuleResult> all,
            List<String> failedRuleIds,
            List<String> selectedIds,
            List<String> deniedIds,
            List<String> executable,
            BusinessRulePlan plan) {

        // Null selected or denied lists become empty ones. failedRuleIds and executable must be
        // non-null and are filled in place, and executable is also what is returned. With no
        // results, a new empty list is returned instead, and executable is left untouched.
        if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }
        if (deniedIds == null) {
            deniedIds = new ArrayList<String>();
        }

        if ((all == null) || (all.size() == 0)) {
            return new ArrayList<String>();
        }

        // 重复处理结果
        List<RuleResult> uncertain = new ArrayList<RuleResult>();
        // Results are decided from a working copy. Each one is removed once it is denied,
        // impossible, failed or executable, and whatever is left when a pass removes nothing stays
        // undecided, in neither output list.
        uncertain.addAll(all);

        // Every place that sets this flag also removes an element, so each extra pass follows a
        // removal and the loop ends after at most one pass per result plus one.
        boolean shouldDoOnceMore = true;

        while (shouldDoOnceMore) {
            shouldDoOnceMore = false;
            Iterator<RuleResult> itUncertain = uncertain.iterator();
            while (itUncertain.hasNext()) {
                RuleResult r = itUncertain.next();

                // A denied rule leaves the working set without being counted as failed.
                if (deniedIds.contains(r.getRuleId())) {
                    itUncertain.remove();
                    shouldDoOnceMore = true;
                    continue;
                }

                // Impossible results are recorded as failed, so rivals ignore them from then on.
                if (r.isImpossible()) {
                    failedRuleIds.add(r.getRuleId());
                    itUncertain.remove();
                    shouldDoOnceMore = true;
                    continue;
                }

                // Starts as executable and is switched off only by an exclusive rival; a result
                // with no exclusive rival at all becomes executable on the first pass.
                boolean isExecutable = true;

                // Rules for each exclusive pair r and r1, checked in this order. If r1 is already
                // executable, r fails. Otherwise, if the user selected r, r wins this comparison.
                // Otherwise, if the user selected r1, r fails. Otherwise r must have a strictly
                // higher priority than r1, or an equal priority and a smaller rule id, or it stays
                // undecided. Example: priorities 5 and 3. Say
                // the 3 is seen first: it is not higher, so it waits. The 5 then becomes
                // executable in the same pass. On the next pass the 3 fails because its rival is
                // executable. With equal priorities the rule with the smaller id wins in the same
                // way. Rivals that are impossible, denied or failed are skipped. The
                // comparison runs over all results, so rivals decided earlier are still seen here.
                for (int j = 0; j < all.size(); j++) {
                    RuleResult r1 = all.get(j);

                    if (r1.isImpossible() || deniedIds.contains(r1.getRuleId()) || failedRuleIds.contains(r1.getRuleId())) {
                        continue;
                    }

                    // 如果r和r1互斥
                    if (BusinessRuleUtil.isExclude(r1.getRuleId(), r.getRuleId(), plan)) {
                        // 如果r1已经可执行，则r不可执行
                        if (executable.contains(r1.getRuleId())) {
                            failedRuleIds.add(r.getRuleId());
                            itUncertain.remove();
                            shouldDoOnceMore = true;
                            isExecutable = false;
                            // 跳出循环
                            break;
                        }

                        // 用户手动选择的规则
                        if (selectedIds.contains(r.getRuleId())) {
                            // 如果是用户选中的规则，则r可执行
                            break;
                        } else if (selectedIds.contains(r1.getRuleId())) {
                            // 如果r1是人为选择，则r不可执行
                            failedRuleIds.add(r.getRuleId());
                            itUncertain.remove();
                            shouldDoOnceMore = true;
                            isExecutable = false;
                            // 跳出循环
                            break;
                        } else {

                            // 如果r的优先级高于r1，则r是可用的
                            if (r.getRule().getPriority() > r1.getRule().getPriority()) {

                            } else if (!(r.getRule().getPriority() < r1.getRule().getPriority())
                                    && r.getRuleId().compareTo(r1.getRuleId()) < 0) {

                            } else {
                                // 如果r的优先级不高于r1，则r是不可用的
                                isExecutable = false;
                                // 跳出循环
                                break;
                            }
                        }
                    }
                }

                // Reached with the flag still set when no exclusive rival blocked r, or when r is
                // user-selected and the first exclusive rival examined was not already executable.
                if (isExecutable) {
                    executable.add(r.getRuleId());
                    shouldDoOnceMore = true;
                    itUncertain.remove();
                }

            }
        }

        return executable;
    }

    private List<BuyItem> getValidItemsForOrderRule(GeneralBuyFlowRule r, BuyOrderOrCart oc) {
        // Lists the items an order rule is applied to. A rule that excludes other order rules gets
        // only the items whose selected order rule is this one; any other rule gets every item
        // that lists it among its order available rules. Example: exclusive rule A with items 1, 2
        // and 3 selecting A, B and A gives items 1 and 3.
        List<BuyItem> result = new ArrayList<BuyItem>();
        if (r.isExcludeOtherOrderRule()) {
            //如果是排斥所有订单规则
            for (BuyItem item : oc.getBuyItems()) {
                if (StringUtils.equals(item.getSelectedOrderRuleId(), r.getId())) {
                    result.add(item);
                }
            }
        } else {
            for (BuyItem item : oc.getBuyItems()) {
                for (BusinessRule ar : item.getOrderAvailableRules()) {
                    if (StringUtils.equals(r.getId(), ar.getId())) {
                        result.add(item);
                        break;
                    }
                }
            }
        }
        return result;
    }

    private List<BuyItem> getPossibleItemsForOrderRule(GeneralBuyFlowRule r, BuyOrderOrCart oc) {
        // Lists every item that has the rule among its order available rules, whatever the item
        // has selected; used to test whether an exclusive rule could work on all the items that
        // might take it.
        List<BuyItem> result = new ArrayList<BuyItem>();
        for (BuyItem item : oc.getBuyItems()) {
            for (BusinessRule ar : item.getOrderAvailableRules()) {
                if (StringUtils.equals(r.getId(), ar.getId())) {
                    result.add(item);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 计算每个商品项当前适用的排他的订单规则
     */
    private void calculateSelectedOrderRule(BuyOrderOrCart oc, BusinessRulePlan plan, int tryTimes) throws Exception {

        // The pass count is capped: calls with tryTimes 0 to 10 run, so there are at most eleven
        // passes, after which selections stay as the last pass set them.
        if (tryTimes > 10) {
            return;
        }

        // 1. 为每个商品项计算当前的selectedOrderRuleId
        for (BuyItem item : oc.getBuyItems()) {
            // Step 1 keeps an item's current order rule only if it clashes with none of the item's
            // executed product rule results, is still in the item's order available list, and is
            // marked as excluding other order rules; otherwise the selection is cleared and chosen
            // afresh.
            String selectedOrderRuleId = item.getSelectedOrderRuleId();
            // 如果当前已经指定了订单执行规则，则先判断是否有效

            // 检查当前设置是否有效
            if (StringUtils.isNotBlank(selectedOrderRuleId)) {
                // 如果商品级别的规则中有和当前规则排他的规则
                for (RuleResult executedResult : item.getExecutedRuleResults()) {
                    if (BusinessRuleUtil.isExclude(selectedOrderRuleId, executedResult.getRuleId(), plan)) {
                        // 则当前设置失效
                        selectedOrderRuleId = null;
                        break;
                    }
                }

                // 如果当前规则在可用列表中
                boolean found = false;
                for (BusinessRule rule : item.getOrderAvailableRules()) {
                    if (!StringUtils.equals(rule.getId(), selectedOrderRuleId)) {
                        continue;
                    }
                    GeneralBuyFlowRule gr = (GeneralBuyFlowRule) rule;
                    found = true;
                    // 如果当前的规则没有排他,则取消选择
                    if (!gr.isExcludeOtherOrderRule()) {
                        selectedOrderRuleId = null;
                    }
                    break;
                }

                if (!found) {
                    // 如果当前规则找不到,则取消选择
                    selectedOrderRuleId = null;
                }
            }

            // A new selection is the first exclusive rule in the item's order available list that
            // clashes with none of the item's executed results; if none qualifies, the item keeps
            // no selection.
            if (StringUtils.isBlank(selectedOrderRuleId)) {
                // 如果当前没有指定订单执行规则,选择第一个没有冲突的规则
                for (BusinessRule rule : item.getOrderAvailableRules()) {
                    GeneralBuyFlowRule gr = (GeneralBuyFlowRule) rule;
                    if (!gr.isExcludeOtherOrderRule()) {
                        continue;
                    }

                    // 如果商品级别的规则中有和当前规则排他的规则
                    boolean conflict = false;
                    for (RuleResult executedResult : item.getExecutedRuleResults()) {
                        if (BusinessRuleUtil.isExclude(rule.getId(), executedResult.getRuleId(), plan)) {
                            // 则当前设置失效
                            conflict = true;
                            break;
                        }
                    }

                    // 如果和商品级别的自动执行的规则没有冲突
                    if (!conflict) {
                        // 则选择这个规则
                        selectedOrderRuleId = rule.getId();
                        break;
                    }
                }
            }

            // 设置当前商品项选中的订单规则
            item.setSelectedOrderRuleId(selectedOrderRuleId);
        }

        // Step 2 evaluates each exclusive order rule of the cart over all items that could take
        // it. A rule whose result is impossible is unselected on those items and removed from
        // every item's order available list, and step 1 runs again so the affected items fall back
        // to the next exclusive rule. Example: exclusive rules A then B, with A impossible: pass 0
        // selects A, finds it impossible and removes it, and pass 1 selects B.
        boolean shouldTryAgain = false;

        // 2. 找出当前肯定不适用的订单排他规则
        for (BusinessRule r : oc.getAvailableRules()) {
            // The cast assumes every cart-level available rule is a GeneralBuyFlowRule; rules that
            // do not exclude other order rules are not tested in this step.
            GeneralBuyFlowRule gr = (GeneralBuyFlowRule) r;
            if (!gr.isExcludeOtherOrderRule()) {
                continue;
            }
            IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());

            List<BuyItem> validItems = getPossibleItemsForOrderRule((GeneralBuyFlowRule) r, oc);

            if (executor != null) {
                RuleResult ruleResult = executor.getRuleResults(oc, validItems, (BuyFlowPlan) plan, oc.getMerchantId(), oc.getBuyerId(), r);
                // 如果结果不可执行
                if (ruleResult != null && ruleResult.isImpossible()) {
                    // 则从可用订单规则中删除这个规则
                    for (BuyItem item : validItems) {
                        if (r.getId().equals(item.getSelectedOrderRuleId())) {
                            item.setSelectedOrderRuleId(null);
                        }
                        Iterator<BusinessRule> it = item.getOrderAvailableRules().iterator();
                        while (it.hasNext()) {
                            BusinessRule r1 = it.next();
                            if (StringUtils.equals(r1.getId(), r.getId())) {
                                it.remove();
                                shouldTryAgain = true;
                                break;
                            }
                        }
                    }
                    for (BuyItem item : oc.getBuyItems()) {
                        Iterator<BusinessRule> it = item.getOrderAvailableRules().iterator();
                        while (it.hasNext()) {
                            BusinessRule r1 = it.next();
                            if (StringUtils.equals(r1.getId(), r.getId())) {
                                it.remove();
                                shouldTryAgain = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A retry happens only after at least one rule was removed from some item's list, and the
        // lists only shrink, so retries stop on their own even before the cap.
        if (shouldTryAgain) {
            calculateSelectedOrderRule(oc, plan, tryTimes + 1);
        }
    }

    /**
     * 计算并执行商品规则和订单规则的结果
     */
    void applyRuleResult(BuyOrderOrCart oc, BusinessRulePlan plan, Map orderRules2ValidItems) throws Exception {
        // Works in three stages. First, each checked item's product rules are evaluated, the
        // executable ones are chosen and applied, and exclusion lists are recorded. Second, each
        // item's exclusive order rule is chosen. Third, the cart's order rules that are not
        // cross-merchant are applied to their items and stored on the cart. Unchecked items are
        // skipped in the first stage, so their result lists keep whatever they held.
        for (BuyItem item : oc.getBuyItems()) {
            if (!item.isChecked()) {
                continue;
            }
            List<String> executableRuleIds = new ArrayList<String>();
            List<String> failedRuleIds = new ArrayList<String>();
            List<RuleResult> availableRuleResults = new ArrayList<RuleResult>();
            for (BusinessRule r : item.getAvailableRules()) {
                // Every available rule type must have a registered executor here; a missing one
                // throws NullPointerException, which ends the whole run because there is no try
                // block.
                IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());

                RuleResult ruleResult = executor.getRuleResults(oc, item, (BuyFlowPlan) plan, oc.getMerchantId(), oc.getBuyerId(), r);
                if (ruleResult != null) {
                    // A product rule result covers exactly this item, identified by its item id.
                    List<String> itemIds = new ArrayList<String>();
                    itemIds.add(item.getItemId());
                    ruleResult.setItemIds(itemIds);


                    availableRuleResults.add(ruleResult);
                }


            }
            //选出涉及排他的最后可执行规则
            List<String> executableIds = getExecutableRuleResults(availableRuleResults, failedRuleIds, item.getUserSelectedRuleIds(), item.getUserDeniedRuleIds(), executableRuleIds, plan);

            // executableIds is the same list object as executableRuleIds, while failedRuleIds now
            // holds the results that lost to a rival or were impossible.
            List<RuleResult> executedResults = new ArrayList<RuleResult>();

            // 执行所有可以执行的规则，并记录每个规则排斥的规则
            for (int i = 0; i < availableRuleResults.size(); i++) {
                // Results are visited in evaluation order. Applying an executable rule replaces
                // its entry with the applied result, so exclusion ids and later reads see that
                // newer object. An applied result that turns out impossible still replaces the
                // entry but is neither counted as executed nor marked applied, and a null applied
                // result leaves the entry unchanged.
                RuleResult result = availableRuleResults.get(i);
                ArrayList<String> excludedList = new ArrayList<String>();

                //执行可以执行的规则
                if (executableIds.contains(result.getRuleId())) {
                    IRuleExecutor executor = RuleExecutorRepository.getExecutor(result.getRule().getType());

                    RuleResult ruleResult = executor.applyRuleResult(oc, item, (BuyFlowPlan) plan, oc.getMerchantId(), oc.getBuyerId(), result.getRule());

                    if (ruleResult != null) {
                        if (!ruleResult.isImpossible()) {
                            List<String> itemIds = new ArrayList<String>();
                            itemIds.add(item.getItemId());
                            ruleResult.setItemIds(itemIds);

                            executedResults.add(ruleResult); //商品已执行的规则
                            ruleResult.setApplied(true);
                            availableRuleResults.set(i, ruleResult);
                        } else {
                            availableRuleResults.set(i, ruleResult);
                        }
                    }
                } else if (failedRuleIds.contains(result.getRuleId())) {
                }

                //规则的最新值
                result = availableRuleResults.get(i);

                // Collects the id of every result on this item that the plan marks as exclusive
                // with this one; setExcludedRuleIds is called only when at least one id was found.
                for (int j = 0; j < availableRuleResults.size(); j++) {
                    RuleResult r1 = availableRuleResults.get(j);
                    //记录与该规则互斥的其他规则
                    if (BusinessRuleUtil.isExclude(result.getRuleId(), r1.getRuleId(), plan)) {
                        excludedList.add(r1.getRuleId());
                    }
                }
                if (excludedList.size() > 0) {
                    result.setExcludedRuleIds(excludedList);
                }
            }
            // Executed results are the applied ones only; available results hold every non-null
            // evaluated rule, each as its latest object.
            item.setExecutedRuleResults(executedResults);
            item.setAvailableRuleResults(availableRuleResults);

        }

        // 计算每个商品项当前适用的排他的订单规则
        calculateSelectedOrderRule(oc, plan, 0);

        // Selections are computed after the item stage because they depend on each item's executed
        // results. The cart-level lists start empty on each run, so earlier cart results are
        // replaced.
        List<RuleResult> availableRuleResults = new ArrayList<RuleResult>();
        List<RuleResult> executedResults = new ArrayList<RuleResult>();

        //执行购物车的订单规则，跨商家的规则不在这里执行
        for (BusinessRule r : oc.getAvailableRules()) {
            // 如果规则包括跨商家的，则此规则不由购物车执行
            GeneralOrderBuyFlowRule orderRule = (GeneralOrderBuyFlowRule) r;
            // Cross-merchant rules are left out here. The cast assumes every cart-level available
            // rule is a GeneralOrderBuyFlowRule.
            if (orderRule.isCrossMerchant()) {
                continue;
            }

            IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());

            // Exclusive rules apply only to the items that selected them; other order rules apply
            // to every item that lists them.
            List<BuyItem> validItems = getValidItemsForOrderRule((GeneralBuyFlowRule) r, oc);

            if (executor != null) {
                // Only possible results are kept: each gets the covering items' keys, is marked
                // applied, and is stored in both cart lists. Impossible and null results, and
                // rules with no executor, leave nothing on the cart.
                RuleResult ruleResult = executor.applyRuleResult(oc, validItems, (BuyFlowPlan) plan, oc.getMerchantId(), oc.getBuyerId(), r);
                if (ruleResult != null && !ruleResult.isImpossible()) {
                    ArrayList<String> itemIds = new ArrayList<String>();

                    for (BuyItem item : validItems) {
                        // Order rule results identify items by item key, while the product rule
                        // results above use the item id.
                        itemIds.add(item.getItemKey());
                    }
                    //设置每个结果参与的商品
                    ruleResult.setItemIds(itemIds);

                    if (!ruleResult.isImpossible()) {
                        executedResults.add(ruleResult);
                        ruleResult.setApplied(true);
                    } else {
                        ruleResult.setApplied(false);
                    }
                    availableRuleResults.add(ruleResult);
                }
            }
        }

        oc.setExecutedRuleResults(executedResults);
        oc.setAvailableRuleResults(availableRuleResults);

    }

    /**
     * 判断g1是否包含g2指定的所有规则
     */
    boolean contains(List<RuleResult> g1, List<RuleResult> g2) {
        // True when every rule id in g2 has a result in g1, so an empty g2 is contained in any
        // list.
        for (RuleResult r : g2) {
            if (getResultByRuleId(g1, r.getRuleId()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first result with that rule id, or null. The comparison uses StringUtils.equals,
     * so a null id matches a result whose rule id is null.
     */
    RuleResult getResultByRuleId(List<RuleResult> results, String ruleId) {
        for (RuleResult r : results) {
            if (StringUtils.equals(r.getRuleId(), ruleId)) {
                return r;
            }
        }
        return null;
    }

    private List<List<RuleResult>> getExcludedRuleResultGroups(List<RuleResult> results, BusinessRulePlan plan) {

        // Each result starts a group holding itself plus every other result that shares one of the
        // plan's mutually exclusive rule sets with it; results in no set form a group of one.
        // Example: results A, B and C with one set {A, B} give the groups [A, B], [B, A] and [C].
        List<List<RuleResult>> groups = new Vector<List<RuleResult>>();
        for (RuleResult r : results) {
            List<RuleResult> group = new Vector<RuleResult>();
            groups.add(group);
            group.add(r);
            for (List<GeneralObject> exRules : plan.getMutuallyExclusiveRules()) {
                if (BusinessRuleUtil.contains(exRules, r.getRuleId())) {
                    for (GeneralObject exRule : exRules) {
                        if (!StringUtils.equals(exRule.getId(), r.getRuleId())) {
                            RuleResult rr = getResultByRuleId(results, exRule.getId());
                            if (rr != null) {
                                group.add(rr);
                            }
                        }
                    }
                }
            }
        }

        List<List<RuleResult>> finalResult = new ArrayList<List<RuleResult>>();
        // Groups are taken from the front. Any later group that the current one contains is
        // removed, and the current group is dropped if a later group contains it. Continuing the
        // example, [A, B] removes [B, A] and is kept, then [C] is kept, giving [[A, B], [C]]. Of
        // two groups with the same members, the earlier one survives.
        while (groups.size() > 0) {
            List<RuleResult> g = groups.remove(0);
            Iterator<List<RuleResult>> it = groups.iterator();
            boolean shouldKeep = true;
            while (it.hasNext()) {
                List<RuleResult> g1 = it.next();
                if (contains(g, g1)) {
                    it.remove();
                } else if (contains(g1, g)) {
                    shouldKeep = false;
                }
            }
            if (shouldKeep) {
                finalResult.add(g);
            }
        }

        return finalResult;
    }

    @Override
    public List<BusinessRule> getRulesNotAppliedForItem(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId) throws Exception {
        return null;
    }

    /**
     * A rule with neither included user groups nor included member lists is open to every user;
     * otherwise the user must pass the group check or the member list check.
     */
    boolean checkUser(String userId, GeneralBuyFlowRule rule) throws Exception {
        if (((rule.getIncludedUserGroups() == null) || rule.getIncludedUserGroups().size() == 0)
                && ((rule.getIncludedUserCollections() == null) || (rule.getIncludedUserCollections().size() == 0))
                ) {
            return true;
        }

        // 用户在包含的用户分组中
        if (checkForIncludedUserGroup(userId, rule)) {
            return true;
        }

        // 用户在包含的名单中
        if (checkForIncludedMemberList(userId, rule)) {
            return true;
        }

        return false;
    }

    boolean checkForIncludedUserGroup(String userId, GeneralBuyFlowRule rule) throws Exception {
        if (((rule.getIncludedUserGroups() == null) || rule.getIncludedUserGroups().size() == 0)) {
            return true;
        }

        // User id "-1" is never counted as belonging to a group, so it fails whenever the rule
        // lists groups, and the member service is not called.
        if (StringUtils.equals(userId, "-1")) {
            return false;
        }

        // 找出用户所属的所有用户分组

        Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
        // Passes on the first match between the rule's group ids and any group the member service
        // reports for the user, comparing every pair with the rule's groups in the outer loop.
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
     * 检查用户是否在用户名单之中
     */
    boolean checkForIncludedMemberList(String userId, GeneralBuyFlowRule rule) throws Exception {
        // Unlike the group check, an empty or missing member list here means no match.
        if (((rule.getIncludedUserCollections() == null) || (rule.getIncludedUserCollections().size() == 0))) {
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

    private boolean checkForIncludedProducts(String productId, GeneralBuyFlowRule rule) {
        // The included products list must not be null, because it is iterated without a check; ids
        // are compared with StringUtils.equals.
        List<GeneralObject> includedProducts = rule.getIncludedProducts();
        for (GeneralObject po : includedProducts) {
            if (StringUtils.equals(po.getId(), productId)) {
                return true;
            }
        }
        return false;
    }

    boolean isSpecialPrice(String productId, String buyerUserId, String pMerchantId, int amount) throws Exception {
        // Asks the normal price policy for the product at the given quantity, buyer and merchant,
        // with the factory context built from this JSON string, and lets PriceUtil judge the first
        // returned price value. No prices, or an empty first value, throws; callers that run
        // inside per-rule try blocks then drop the rule.
        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        Map cxt = jContext.getObjectMap();

        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, pMerchantId, amount, cxt, "normalPricePolicy");

        if ((prices != null) && (prices.size() != 0)) {
            JSONObject jRealPayPriceValue = prices.get(0);
            if ((jRealPayPriceValue == null) || (jRealPayPriceValue.length() == 0)) {
                throw new Exception("错误，商品没有可支付价格！");
            }
            return PriceUtil.isSpecial(jRealPayPriceValue);
        }
        throw new Exception("错误，商品没有可支付价格！");
    }

    private boolean checkForExcludedProducts(String productId, GeneralBuyFlowRule rule) {
        // The excluded products list must not be null; any id equal to the product's id excludes
        // the product.
        List<GeneralObject> products = rule.getExcludedProducts();
        for (GeneralObject po : products) {
            if (StringUtils.equals(po.getId(), productId)) {
                return true;
            }
        }
        return false;
    }

    private boolean checkForIncludedCategories(List<String> columnIds, GeneralBuyFlowRule rule) throws Exception {
        // Included categories are groups: a group matches when every one of its category ids is
        // among the item's columns, and one matching group is enough. Example: groups [[c1, c2],
        // [c3]] with columns [c2, c3] fail the first group at c1 and match the second, so the
        // result is true. An empty group matches every item, because nothing sets isOk to false.
        List<List<GeneralObject>> includedCategories = rule.getIncludedCategories();
        if ((includedCategories == null) || (includedCategories.size() == 0)) {
            return false;
        }
        for (List<GeneralObject> cols : includedCategories) {
            boolean isOk = true;
            for (GeneralObject c : cols) {
                if (!columnIds.contains(c.getId())) {
                    // 如果有规则不在商品所在行列当中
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

    private boolean checkForIncludedCategories(String productId, GeneralBuyFlowRule rule) throws Exception {
        // Uses the same group matching as the list overload, but fetches the product's columns by
        // product id, once per call and only when the rule has included categories.
        List<List<GeneralObject>> includedCategories = rule.getIncludedCategories();
        if ((includedCategories == null) || (includedCategories.size() == 0)) {
            return false;
        }

        //找出商品所在的所有的列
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

    private boolean checkForExcludedCategories(List<String> columnIds, GeneralBuyFlowRule rule) throws Exception {
        // Excluded categories use the same group rule: one group whose ids are all among the
        // item's columns excludes the item. Here an empty group never matches, because isMatch
        // becomes true only after an id is found. Example: groups [[c1], [c2, c4]] with columns
        // [c2, c3] fail both groups, so the item is not excluded.
        List<List<GeneralObject>> excludedCategories = rule.getExcludedCategories();
        if ((excludedCategories == null) || (excludedCategories.size() == 0)) {
            return false;
        }

        for (List<GeneralObject> cols : excludedCategories) {

            boolean isMatch = false;
            for (GeneralObject c : cols) {
                if (!columnIds.contains(c.getId())) {
                    // 如果有任何行列没有对上，则认为整体不匹配
                    isMatch = false;
                    break;
                }
                isMatch = true;
                // 如果所有的行列都匹配上，则认为整体匹配
            }
            if (isMatch) {
                return true;
            }
        }
        return false;
    }

    private boolean checkForExcludedCategories(String productId, GeneralBuyFlowRule rule) throws Exception {
        // Product-id variant of the excluded category check; it fetches the product's columns only
        // when the rule has excluded categories.
        List<List<GeneralObject>> excludedCategories = rule.getExcludedCategories();
        if ((excludedCategories == null) || (excludedCategories.size() == 0)) {
            return false;
        }

        //找出商品所在的所有的列
        List<String> colIds = ProductUtil.getColumnIds(productId);
        for (List<GeneralObject> cols : excludedCategories) {

            boolean isMatch = false;
            for (GeneralObject c : cols) {
                if (!colIds.contains(c.getId())) {
                    isMatch = false;
                    break;
                }
                isMatch = true;
            }
            if (isMatch) {
                return true;
            }
        }
        return false;
    }

    public List<BusinessRule> searchForPossibleRules(String productId, String planId) throws Exception {
        // Search-based candidates for one product in one plan. The search arguments carry the
        // product id and all of the product's column ids, and up to 500 hits from the first are
        // loaded as rules by id. A null plan id returns null. The hits are only candidates; the
        // caller still applies every filter.
        if (planId == null) return null;

        // 1.根据商品id，全文检索查询可能的规则

        GeneralBuyFlowRuleSearchArgs searchArgs = new GeneralBuyFlowRuleSearchArgs();
        searchArgs.setPlanId(planId);
        List<String> includedProductIds = new ArrayList<String>();
        includedProductIds.add(productId);
        searchArgs.setIncludedProducts(includedProductIds);
        searchArgs.setFromPath(0);
        searchArgs.setFetchCount(500);
        List<String> includeCategories = ProductUtil.getColumnIds(productId);
        if (null != includeCategories)
            searchArgs.setIncludedCategories(includeCategories);

        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ruleIds = results.getLists();

        //2. 根据规则id，查询规则

        return IsoneBusinessRuleEngineEx.ruleService.getRulesByIds(ruleIds);
    }

    public List<BusinessRule> getProductPossibleRules(String productId, List<String> includeCategories, BuyFlowPlan buyFlowPlan) throws Exception {
        // Ignores productId and includeCategories: the result is a new list of the plan's product
        // available rules followed by its order available rules. getAvailableBuyFlowPlans fills
        // those lists; a null list would make addAll throw NullPointerException. A null plan
        // returns null.
        if (buyFlowPlan == null) return null;

        // 取规划上已筛选出的可用商品规则和订单规则

        List<BusinessRule> rules = new ArrayList<BusinessRule>();
        rules.addAll(buyFlowPlan.getProductAvailableRules());
        rules.addAll(buyFlowPlan.getOrderAvailableRules());
        return rules;
    }

    private List<BusinessRule> getPossibleRules(List<GeneralObject> generalObjects) throws Exception {
        // Loads the listed rules by id and keeps only enabled rules inside their date window. A
        // null list yields an empty result, and a rule with a null begin or end date throws out of
        // this method.
        List<BusinessRule> result = new ArrayList<BusinessRule>();
        if (generalObjects == null) return result;

        List<String> ruleIds = new ArrayList<String>();
        for (GeneralObject obj : generalObjects) {
            ruleIds.add(obj.getId());
        }
        List<BusinessRule> rules = IsoneBusinessRuleEngineEx.ruleService.getRulesByIds(ruleIds);

        //根据规则id，查询规则，并判断有效性
        for (BusinessRule rule : rules) {
            if (!rule.isEnabled()) {
                continue;
            }
            if (checkForDate(rule)) {
                result.add(rule);
            }
        }
        return result;
    }

    public List<BuyFlowPlan> getAvailableBuyFlowPlans(String merchantId) throws Exception {
        // Loads every plan that applies to the merchant: the effective plan plus the dispatched
        // plans, each fetched by id from the plan service with an empty first argument. Ids with
        // no stored plan are skipped. Each loaded plan is given its enabled, in-date product and
        // order rules, which getProductPossibleRules later returns.
        List<String> validPlanIds = new ArrayList<String>();

        BuyFlowPlan plan = (BuyFlowPlan) getEffectiveBusinessPlan(merchantId);
        if (plan != null) {
            validPlanIds.add(plan.getId());
        }
        // 如果有分配的规划，也需要加上这些规划上的规则
        try {
            // A failure to read dispatched plans is ignored, so the merchant still gets its
            // effective plan.
            List<String> dispatchedRuleIds = getDispatchedBusinessPlanIds(merchantId);
            if (dispatchedRuleIds != null) {
                validPlanIds.addAll(dispatchedRuleIds);
            }
        } catch (Exception e) {

        }
        List<BuyFlowPlan> validPlans = new ArrayList<BuyFlowPlan>();
        for (String validPlanId : validPlanIds) {
            BuyFlowPlan buyFlowPlan = (BuyFlowPlan) getBusinessPlanService().getPlan("", validPlanId); //获取plan的规则
            if(buyFlowPlan==null){
                continue;
            }
            buyFlowPlan.setProductAvailableRules(getPossibleRules(buyFlowPlan.getProductRules()));
            buyFlowPlan.setOrderAvailableRules(getPossibleRules(buyFlowPlan.getOrderRules()));
            validPlans.add(buyFlowPlan);
        }
        return validPlans;
    }

    private List<String> getValidPlanIds(String merchantId) throws Exception {
        // Gathers the same ids as getAvailableBuyFlowPlans without loading the plans; the list is
        // empty when there is neither an effective plan nor a dispatched plan.
        List<String> validPlanIds = new ArrayList<String>();

        BuyFlowPlan plan = (BuyFlowPlan) getEffectiveBusinessPlan(merchantId);
        if (plan != null) {
            validPlanIds.add(plan.getId());
        }

        // 如果有分配的规划，也需要加上这些规划上的规则
        try {
            List<String> dispatchedPlanIds = getDispatchedBusinessPlanIds(merchantId);
            if (dispatchedPlanIds != null) {
                validPlanIds.addAll(dispatchedPlanIds);
            }
        } catch (Exception e) {

        }

        return validPlanIds;
    }

    private List<BusinessRule> getRulesForProductFast(String productId, String merchantId, List<String> validPlanIds, String userId) throws Exception {
        // Search-based rule list for one product, used by getRulesForProduct and populateRules. A
        // rule is rejected, in this order, for being disabled, out of date, not including the
        // product, excluding it, rejecting combined products when this is one, rejecting special
        // prices when this has one, or failing the user check; there is no device scope check.
        // Accepted rules are unique by id across plans.
        List<BusinessRule> okRules = new ArrayList<BusinessRule>();
        for (String validPlanId : validPlanIds) {

            // 1.根据商品id，全文检索查询可能的规则
            List<BusinessRule> possibleRules = searchForPossibleRules(productId, validPlanId);

            //2.对可能的规则加以检查，进一步筛选
            for (BusinessRule r : possibleRules) {
                try {
                    GeneralBuyFlowRule rule = (GeneralBuyFlowRule) r;
                    if (!rule.isEnabled()) {
                        continue;
                    }
                    if (checkForDate(rule)) {
                        if (checkForIncludedProducts(productId, rule) || checkForIncludedCategories(productId, rule)) {
                            if (checkForExcludedProducts(productId, rule) || checkForExcludedCategories(productId, rule)) {
                                continue;
                            }
                            // Combined-product status comes from BomUtil by product id and is
                            // looked up only for rules that reject combined products.
                            if ((!rule.isCombinedProductOk()) && BomUtil.isCombiProduct(productId)) {
                                continue;
                            }
                            // The price is checked for one unit with the given user as buyer; the
                            // exception raised when no price exists is caught below and skips just
                            // this rule.
                            if ((!rule.isSpecialPricedProductOk()) && isSpecialPrice(productId, userId, merchantId, 1)) {
                                continue;
                            }
                            if (checkUser(userId, rule)) {
                                boolean found = false;
                                for (BusinessRule okr : okRules) {
                                    if (okr.getId().equals(rule.getId())) {
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    okRules.add(rule);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return okRules;
    }


    private JSONObject getCacheFromBigCart(JSONObject jBigCart) throws Exception {
        // The "_cache" object is created on first use and put into the cart under that key, so
        // later calls find the same object there.
        JSONObject cache = (JSONObject) jBigCart.opt("_cache");
        //如果这次这个点是空的说明没有执行过populaterule，那么就new一个进行populaterule操作
        if (cache == null) {
            cache = new JSONObject();
            jBigCart.put("_cache", cache);
        }
        return cache;
    }

    private JSONArray getSmallCarts(JSONObject jbigCart) {
        // Returns the small carts in the order the "carts" map yields them, skipping carts whose
        // type is movie, panic or preSale. A cart without a type gets an empty string from
        // optString and is kept. A missing "carts" object gives an empty array.
        JSONArray smallCarts = new JSONArray();
        JSONObject cartsObject = jbigCart.optJSONObject("carts");
        if (cartsObject == null) {
            return smallCarts;
        }
        for (Object cart : cartsObject.getObjectMap().entrySet()) {
            Map.Entry cartEntry = (Map.Entry) cart;
            String cartId = (String) cartEntry.getKey();
            JSONObject jCart = (JSONObject) cartEntry.getValue();
            String cartType = jCart.optString("cartType");
            if (cartType.equals(OrderType.movie.name()) || cartType.equals(OrderType.panic.name()) || cartType.equals(OrderType.preSale.name())) {
                continue;
            }
            smallCarts.put(jCart);
        }

        return smallCarts;
    }

    private BusinessRule getBusinessRule(JSONObject jrule) throws Exception {
        // Rebuilds a typed rule bean from its JSON by writing the JSON as UTF-8 bytes and mapping
        // them onto the class named for the type code. Codes are matched exactly, so case matters,
        // and an unknown or missing type throws.
        String type = jrule.optString("type");
        switch (type) {
            case "puc":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductUseCardRule"));
            case "pgc":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductGiveCardRule"));
            case "pnds":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductNDiscountRule"));
            case "pfnds":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductFullNDiscountRule"));
            case "php":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.HighPointRule"));
            case "ppr":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductPresentRule"));
            case "plpbr":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductLowPriceBuyRule"));
            case "olpbr":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderLowPriceBuyRule"));
            case "opr":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderPresentRule"));
            case "ods":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDiscountRule"));
            case "ofnds":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderFullNDiscountRule"));
            case "OGC":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderGiveCardRule"));
            case "OUC":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseCardRule"));
            case "OURC":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseRandomCardRule"));
            case "odf":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDeliveryFeeRule"));
            case "pds":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule"));
            case "pdf":
                return (BusinessRule) Util.bytesToBean(jrule.toString().getBytes("utf-8"), Class.forName("net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDeliveryFeeRule"));
            default:
                throw new Exception("unknow rule.type:" + type);
        }
    }

    private boolean isProductRule(JSONObject jrule) {
        // Only the type codes listed here count as product rules; every other code, including
        // unknown ones, is handled as an order rule by populateRules.
        String type = jrule.optString("type");
        String[] PRODUCT_RULE_TYPES = {"puc", "pgc", "pnds", "php", "ppr", "plpbr", "pds", "pdf"};
        for (String ptype : PRODUCT_RULE_TYPES) {
            if (ptype.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private void addAvailableItems(JSONArray itemKeys, String itemKey) throws Exception {
        // Appends the key only when it is not already present, so repeated calls keep each item
        // key once, in the order first seen.
        for (int i = 0; i < itemKeys.length(); i++) {
            String key = itemKeys.optString(i);
            if (StringUtils.equals(itemKey, key)) {
                return;
            }
        }
        itemKeys.put(itemKey);
    }

    @Override
    public void populateRules(JSONObject jbigCart, String userId) throws Exception {
        // Attaches rule JSON to the big cart for executePlans to run. For each small cart, the
        // merchant's plan ids are gathered once, and each item not marked unchecked gets its
        // product rules under "productRules", keyed by rule id. Order rules carry an "items" array
        // of the item keys that matched them. Rules limited to one merchant go under the small
        // cart's "orderRules", and cross-merchant rules go under the big cart's "orderRules".
        // Finally the cache is marked dirty and stamped with the population time.
        JSONArray jcarts = getSmallCarts(jbigCart);
        JSONObject jsonOrderRules = new JSONObject();
        for (int i = 0; i < jcarts.length(); i++) {

            //拿取购物车
            JSONObject jcart = jcarts.optJSONObject(i);

            JSONObject jsonOrderRulesPerMerchant = new JSONObject();

            //获取每个购物车的商家
            String merchantId = jcart.optString("merchantId");
            List<String> validPlanIds = getValidPlanIds(merchantId);
            //获取每个购物车里面的物品{items:{"itemKey":{item}}}
            JSONObject jsonItems = jcart.optJSONObject("items");
            if (jsonItems != null) {
                Map itemsMap = jsonItems.getObjectMap();
                Iterator it = itemsMap.entrySet().iterator();
                //罗列购物车里面的每个商品
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String itemKey = (String) entry.getKey();
                    JSONObject jsonItem = (JSONObject) entry.getValue();

                    // Only the string "false", in any letter case, marks an item as unchecked; a
                    // missing flag counts as checked.
                    String checked = jsonItem.optString("checked");
                    //如果没有被checked就跳过
                    if (StringUtils.equalsIgnoreCase(checked, "false")) {
                        continue;
                    }

                    //商品ID
                    String productId = jsonItem.optString("productId");

                    List<BusinessRule> rules = getRulesForProductFast(productId, merchantId, validPlanIds, userId);
                    // Rules are serialized and parsed back, so each item gets its own JSON copies.
                    // The first item that hits an order rule stores its copy, and later items only
                    // add their keys to that copy's items array. Example: items k1 and k2 in one
                    // cart both matching order rule R give that cart orderRules {R: {..., items:
                    // [k1, k2]}}.
                    String s = Util.bean2String(rules);
                    JSONArray jRules = new JSONArray(s);
                    JSONObject productRules = new JSONObject();

                    for (int j = 0; j < jRules.length(); j++) {
                        JSONObject jRule = jRules.optJSONObject(j);
                        if (isProductRule(jRule)) {
                            //根据商品检索到的商品规则设置进购物车的商品项
                            String ruleId = jRule.optString("id");
                            productRules.put(ruleId, jRule);
                        } else {
                            boolean crossMerchant = jRule.optBoolean("crossMerchant");
                            String ruleId = jRule.optString("id");
                            JSONObject jOldRule = null;
                            if (!crossMerchant) {
                                jOldRule = jsonOrderRulesPerMerchant.optJSONObject(ruleId);
                                if (jOldRule == null) {
                                    jsonOrderRulesPerMerchant.put(ruleId, jRule);
                                    JSONArray jItems = new JSONArray();
                                    addAvailableItems(jItems, itemKey);
                                    jRule.put("items", jItems);
                                } else {
                                    JSONArray jItems = jOldRule.optJSONArray("items");
                                    addAvailableItems(jItems, itemKey);
                                }
                            } else {
                                // Cross-merchant rules are collected across all small carts in one
                                // object, so item keys from different carts can join the same
                                // rule's items array.
                                jOldRule = jsonOrderRules.optJSONObject(ruleId);
                                if (jOldRule == null) {
                                    //跨商家的订单规则设置进大购物车的订单规则
                                    jsonOrderRules.put(ruleId, jRule);
                                    JSONArray jItems = new JSONArray();
                                    addAvailableItems(jItems, itemKey);
                                    jRule.put("items", jItems);
                                } else {
                                    JSONArray jItems = jOldRule.optJSONArray("items");
                                    addAvailableItems(jItems, itemKey);
                                }
                            }
                        }
                    }
                    jsonItem.put("productRules", productRules);
                }
            }
            // Each cart's orderRules object is built fresh on every call and replaces what an
            // earlier population stored; the same holds for the big cart's object below.
            jcart.put("orderRules", jsonOrderRulesPerMerchant);
        }
        jbigCart.put("orderRules", jsonOrderRules);
        //把大购物车的缓存标记成dirty
        JSONObject cache = getCacheFromBigCart(jbigCart);
        cache.put("dirty", true);
        cache.put("populateRulesTime", System.currentTimeMillis());
    }

    private List<BuyItem> getItems(JSONObject jItems, JSONArray itemKeys, HashMap<String, BuyItem> cache) throws Exception {
        // Maps one cart's item keys to beans through the shared cache, so order rules see the same
        // bean objects the product rules already changed. Keys with no item in this cart are
        // skipped.
        List<BuyItem> result = new ArrayList<BuyItem>();
        for (int i = 0; i < itemKeys.length(); i++) {
            String itemKey = itemKeys.optString(i);
            JSONObject jsonItem = jItems.optJSONObject(itemKey);
            if (jsonItem != null) {
                BuyItem buyItem = getBuyItem(cache, itemKey, jsonItem);
                result.add(buyItem);
            }
        }
        return result;
    }

    private List<BuyItem> getItemsCrossCarts(JSONArray smallCarts, JSONArray itemKeys) throws Exception {
        // Each key is looked up in the small carts in order, and the first cart holding it wins,
        // so a key present in two carts resolves to the first. These beans are built fresh from
        // the JSON and are neither taken from nor added to the item cache; each carries its cart
        // id and item key.
        List<BuyItem> result = new ArrayList<BuyItem>();
        for (int i = 0; i < itemKeys.length(); i++) {
            String itemKey = itemKeys.optString(i);
            finish:
            for (int j = 0; j < smallCarts.length(); j++) {
                JSONObject jCart = smallCarts.optJSONObject(j);
                JSONObject jItems = jCart.optJSONObject("items");
                JSONObject jsonItem = jItems.optJSONObject(itemKey);
                String cartId = jCart.optString("cartId");
                if (jsonItem != null) {
                    BuyItem buyItem = BusinessRuleUtil.getBuyItem(jsonItem);
                    buyItem.setCartId(cartId);
                    buyItem.setItemId(itemKey);
                    result.add(buyItem);
                    break finish;
                }
            }
        }
        return result;
    }

    //在购物车中查找商品项
    private JSONObject findJSONItem(JSONArray smallCarts, String cartId, String itemId) {
        // Returns the item under itemId in the small cart whose cartId matches, or null when no
        // small cart has that id.
        for (int j = 0; j < smallCarts.length(); j++) {
            JSONObject jCart = smallCarts.optJSONObject(j);
            String oCartId = jCart.optString("cartId");
            if (StringUtils.equals(oCartId, cartId)) {
                JSONObject jItems = jCart.optJSONObject("items");
                return jItems.optJSONObject(itemId);
            }
        }
        return null;
    }

    private void trimRule(JSONObject jRule) {
        // Keeps only the listed keys on the rule JSON and removes every other key in place; the
        // names array is taken before the loop, so removing keys during the loop does not disturb
        // it.
        final String[] fields = new String[]{
                "description",
                "tips",
                "id",
                "type",
                "id",
                "recommend",
                "result",
                "name",
                "excludeOtherOrderRule",
                "items"};
        JSONObject newJRule = new JSONObject();
        String[] names = JSONObject.getNames(jRule);
        for (String name : names) {
            boolean keep = false;
            for (String field : fields) {
                if (field.equals(name)) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                jRule.remove(name);
            }
        }
    }

    void trimItem(JSONObject jItem) {
        // Removes these fields from the item JSON in place; executePlans builds the item bean
        // before calling this, so the bean still has them.
        jItem.remove("cardBatchId");
        jItem.remove("moneyTypeName");
        jItem.remove("moneyTypeId");
        jItem.remove("priceValueId");
        jItem.remove("cartType");
    }

    void trimRuleResult(JSONObject jRuleResult) {
        // Removes these fields from the serialized rule result in place, after the result has been
        // attached to its rule JSON.
        final String[] removeFields = new String[]{
                "recommendStrings",//前台显示的文字
                "excludedRuleIds", //与其排斥的规则
                "productId", //商品id
                "skuId", //商品skuid
                "extraInfo",
                "ruleName",
                "buyMoreAmount"
        };
        for (int i = 0; i < removeFields.length; i++) {
            String f = removeFields[i];
            jRuleResult.remove(f);
        }
    }

    private BuyItem getBuyItem(Map<String, BuyItem> cache, String itemKey, JSONObject jsonItem) throws Exception {
        // Builds at most one bean per item key, so every later lookup, from any cart, gets the
        // same object and sees the changes made by rules already run.
        BuyItem buyItem = cache.get(itemKey);
        if (buyItem == null) {
            buyItem = BusinessRuleUtil.getBuyItem(jsonItem);
            cache.put(itemKey, buyItem);
        }
        return buyItem;
    }

    /**
     * 在populateRules的基础上执行规则
     */
    @Override
    public boolean executePlans(JSONObject jbigCart, String userId, long checkRulesInterval, boolean force) throws Exception {
        //拿到所有的购物车
        JSONArray smallCarts = getSmallCarts(jbigCart);

        // Runs the rules that populateRules attached to the JSON big cart and writes the results
        // back into it. The four phases share one item bean cache: product rules per checked item,
        // each small cart's order rules, cross-merchant order rules, and the items' final pay
        // prices. Returns false, and changes nothing, when the rules are recent and force is off.
        long now = System.currentTimeMillis();

        //缓存
        JSONObject cache = getCacheFromBigCart(jbigCart);

        long populateRulesTime = cache.optLong("populateRulesTime");

        //执行populateRules的前提条件：上一次没有执行 或 距上次执行超过checkRulesInterval 或 force显示执行
        boolean shouldRecalculate = false;

        // Population runs when it never ran, when more than checkRulesInterval milliseconds have
        // passed since it did, or when forced, and shouldRecalculate is true exactly then.
        // Example: an interval of 60000 and a population 30000 ms ago without force return false
        // below.
        if (populateRulesTime == 0L || now - populateRulesTime > checkRulesInterval || force) {
            populateRules(jbigCart, userId);
            shouldRecalculate = true;
        }

        if (!force && !shouldRecalculate) {
            return false;
        }

        //refresh 优惠券
        CardFunction.getUserAvailableCardsWithCache(userId, "cardType_coupons", -1L);
        // One bean per item key for the whole call, so the order rules and the final price
        // write-back see what the product rules did to each item.
        HashMap<String, BuyItem> itemCache = new HashMap<String, BuyItem>();
        for (int i = 0; i < smallCarts.length(); i++) {
            JSONObject cart = smallCarts.optJSONObject(i);
            //商家ID
            String merchantId = cart.optString("merchantId");
            //先获取每个购物车里面的所有商品
            JSONObject jsonItems = cart.optJSONObject("items");
            if (jsonItems != null) {
                Map itemsMap = jsonItems.getObjectMap();
                Iterator it = itemsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String itemKey = (String) entry.getKey();
                    JSONObject jsonItem = (JSONObject) entry.getValue();
                    String checked = jsonItem.optString("checked");
                    if (StringUtils.equalsIgnoreCase(checked, "false")) {
                        continue;
                    }
                    //把每个购物车里面的items转化bean
                    BuyItem buyItem = getBuyItem(itemCache, itemKey, jsonItem);

                    //去掉商品项上不需要的字段
                    trimItem(jsonItem);
                    // The bean is built before trimItem removes fields from the JSON, so the
                    // removed fields still reach the bean. An item with no product rules stops
                    // here but keeps its cached bean, so it still gets a pay price at the end.
                    JSONObject productRules = jsonItem.optJSONObject("productRules");
                    // getNames yields null for an empty or missing productRules object.
                    String[] ruleIds = JSONObject.getNames(productRules);
                    if (ruleIds == null) {
                        continue;
                    }
                    //执行商品规则
                    for (int j = 0; j < ruleIds.length; j++) {
                        String ruleId = ruleIds[j];
                        JSONObject jrule = productRules.optJSONObject(ruleId);
                        //从JSON还原规则对象
                        BusinessRule r = getBusinessRule(jrule);
                        IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());
                        // Product rules run with no order and no plan. An executable result is
                        // marked applied; the result is then serialized, its nested "rule" key is
                        // dropped, the rule JSON is cut down to its kept fields, and the result is
                        // stored under "result".
                        RuleResult ruleResult = executor.applyRuleResult(null, buyItem, (BuyFlowPlan) null, merchantId, userId, r);
                        if (ruleResult != null) {
                            if (ruleResult.isExecutable()) {
                                ruleResult.setApplied(true);
                            }
                            JSONObject jRuleResult = new JSONObject(Util.bean2String(ruleResult));
                            jRuleResult.remove("rule");
                            trimRule(jrule);
                            jrule.put("result", jRuleResult);

                            trimRuleResult(jRuleResult);

                            // A product discount result adds its "discount" to the item's total
                            // discount: a total of 5 and "3.5" give 8.5. A missing value reads as
                            // "0"; an unparseable one is printed and leaves the total unchanged,
                            // although a null total still becomes zero.
                            if (StringUtils.equals(r.getType(), "pds")) {

                                BigDecimal totalDiscount = buyItem.getTotalDiscount();
                                if (totalDiscount == null) {
                                    totalDiscount = BigDecimal.ZERO;
                                }
                                BigDecimal discount = null;
                                try {
                                    discount = new BigDecimal(jRuleResult.optString("discount", "0"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (discount != null) {
                                    totalDiscount = totalDiscount.add(discount);
                                }
                                buyItem.setTotalDiscount(totalDiscount);
                            }
                        }
                    }
                }
            }
        }

        //执行每个购物车的订单规则
        for (int i = 0; i < smallCarts.length(); i++) {
            JSONObject cart = smallCarts.optJSONObject(i);

            JSONObject orderRules = cart.optJSONObject("orderRules");
            JSONObject jsonItems = cart.optJSONObject("items");
            String merchantId = cart.optString("merchantId");

            // A cart with no order rules, or an empty orderRules object, is skipped.
            String[] orderRuleIds = JSONObject.getNames(orderRules);
            if (orderRuleIds == null) {
                continue;
            }

            for (int j = 0; j < orderRuleIds.length; j++) {
                String ruleId = orderRuleIds[j];
                JSONObject jRule = orderRules.optJSONObject(ruleId);
                boolean excludeOtherOrderRule = jRule.optBoolean("excludeOtherOrderRule");

                // Rules that do not exclude other order rules are always available and are
                // evaluated, not applied, over every item recorded in their items array, which
                // populateRules always sets.
                if (!excludeOtherOrderRule) {
                    jRule.put("available", true);
                    //订单规则里面查询订单对应的items
                    JSONArray jItemKeys = jRule.optJSONArray("items");
                    List<BuyItem> buyItems = getItems(jsonItems, jItemKeys, itemCache);


                    BusinessRule r = getBusinessRule(jRule);

                    IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());
                    RuleResult ruleResult = executor.getRuleResults(null, buyItems, (BuyFlowPlan) null, merchantId, userId, r);
                    if (ruleResult != null) {
                        if (ruleResult.isExecutable()) {
                            ruleResult.setApplied(true);
                        }
                        JSONObject jRuleResult = new JSONObject(Util.bean2String(ruleResult));
                        jRuleResult.remove("rule");
                        trimRule(jRule);
                        jRule.put("result", jRuleResult);
                        trimRuleResult(jRuleResult);
                    }
                } else {
                    //订单规则里面查询订单对应的items
                    JSONArray jItemKeys = jRule.optJSONArray("items");
                    List<BuyItem> buyItems = getItems(jsonItems, jItemKeys, itemCache);

                    BusinessRule r = getBusinessRule(jRule);

                    //使用优惠券规则：用户没有可用的券则不可用
                    if (r.getType().equals("OUC")) {
                        // A coupon-use rule is available only when the user holds a card within
                        // its card ranges; the cast requires its executor to be a
                        // GeneralCardRuleExecutor.
                        GeneralCardRuleExecutor executor = (GeneralCardRuleExecutor) RuleExecutorRepository.getExecutor(r.getType());
                        if (!executor.userHasCards(null, userId, ((OrderCardRule) r).getCardRanges())) {
                            jRule.put("available", false);
                        } else {
                            jRule.put("available", true);
                        }
                    } else {
                        jRule.put("available", true);
                    }

                    boolean available = jRule.optBoolean("available");
                    //如果这个排他的规则有效则
                    if (available) {
                        // An exclusive rule takes the items that already selected it plus every
                        // item with no selection yet, and records itself as the latter's selection
                        // in both bean and JSON. Rules are visited in getNames order, so the first
                        // exclusive rule claims all free items: with items k1 and k2 free and
                        // exclusive rules A then B, A gets both and B gets none.
                        List<BuyItem> selectedItems = new ArrayList<BuyItem>();
                        for (BuyItem item : buyItems) {
                            if (StringUtils.equals(item.getSelectedOrderRuleId(), r.getId())) {
                                selectedItems.add(item);
                            }
                            if (StringUtils.isBlank(item.getSelectedOrderRuleId())) {
                                selectedItems.add(item);
                                item.setSelectedOrderRuleId(ruleId);
                                //在商品项JSON里记录选中的规则
                                JSONObject jItem = jsonItems.optJSONObject(item.getItemId());
                                if (jItem != null) {
                                    jItem.put("selectedOrderRuleId", ruleId);
                                }
                            }
                        }
                        // The exclusive rule's result is computed only over the items it claimed,
                        // which can be an empty list.
                        IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());
                        RuleResult ruleResult = executor.getRuleResults(null, selectedItems, (BuyFlowPlan) null, merchantId, userId, r);
                        if (ruleResult != null) {
                            if (ruleResult.isExecutable()) {
                                ruleResult.setApplied(true);
                            }
                            JSONObject jRuleResult = new JSONObject(Util.bean2String(ruleResult));
                            jRuleResult.remove("rule");
                            trimRule(jRule);
                            jRule.put("result", jRuleResult);
                            trimRuleResult(jRuleResult);
                        }
                    }
                }
            }
        }


        //执行跨商家的订单规则
        JSONObject orderRules = jbigCart.optJSONObject("orderRules");
        // Cross-merchant rules run once for the whole big cart under the fixed merchant id
        // "head_merchant", with their items gathered across the small carts.
        String merchantId = "head_merchant";
        String[] orderRuleIds = JSONObject.getNames(orderRules);
        if (orderRuleIds != null) {
            for (int j = 0; j < orderRuleIds.length; j++) {
                String ruleId = orderRuleIds[j];
                JSONObject jRule = orderRules.optJSONObject(ruleId);
                boolean excludeOtherOrderRule = jRule.optBoolean("excludeOtherOrderRule");

                if (!excludeOtherOrderRule) {
                    jRule.put("available", true);
                    //获取规则中的商品
                    JSONArray jItemKeys = jRule.optJSONArray("items");
                    List<BuyItem> buyItems = getItemsCrossCarts(smallCarts, jItemKeys);

                    BusinessRule r = getBusinessRule(jRule);

                    IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());
                    // An executable result is marked applied, and the result lists the ids of
                    // every item the rule was evaluated over.
                    RuleResult ruleResult = executor.getRuleResults(null, buyItems, (BuyFlowPlan) null, merchantId, userId, r);
                    //为了前台购物车显示没有达到门槛的规则
                    if (ruleResult != null) {
                        if (ruleResult.isExecutable()) {
                            ruleResult.setApplied(true);
                        }
                        ArrayList<String> itemIds = new ArrayList<String>();
                        for (BuyItem item : buyItems) {
                            itemIds.add(item.getItemId());
                        }
                        ruleResult.setItemIds(itemIds);
                        JSONObject jRuleResult = new JSONObject(Util.bean2String(ruleResult));
                        trimRule(jRule);
                        jRule.put("result", jRuleResult);
                        trimRuleResult(jRuleResult);
                    }
                } else {
                    //获取规则中的商品
                    JSONArray jItemKeys = jRule.optJSONArray("items");
                    // Beans from getItemsCrossCarts are fresh, so a claimed item's selection is
                    // written into its JSON through findJSONItem, located by the bean's cart id
                    // and item key.
                    List<BuyItem> buyItems = getItemsCrossCarts(smallCarts, jItemKeys);

                    BusinessRule r = getBusinessRule(jRule);

                    //使用优惠券规则：用户没有可用的券则不可用
                    if (r.getType().equals("OUC")) {
                        GeneralCardRuleExecutor executor = (GeneralCardRuleExecutor) RuleExecutorRepository.getExecutor(r.getType());
                        if (!executor.userHasCards(null, userId, ((OrderCardRule) r).getCardRanges())) {
                            jRule.put("available", false);
                        } else {
                            jRule.put("available", true);
                        }
                    } else {
                        jRule.put("available", true);
                    }

                    boolean available = jRule.optBoolean("available");
                    //排他规则获取优惠券选择商品
                    if (available) {
                        // Claims free items for this exclusive rule just as the per-cart loop
                        // does, and the result lists only the claimed item ids.
                        List<BuyItem> selectedItems = new ArrayList<BuyItem>();
                        for (BuyItem item : buyItems) {
                            if (StringUtils.equals(item.getSelectedOrderRuleId(), r.getId())) {
                                selectedItems.add(item);
                            }
                            if (StringUtils.isBlank(item.getSelectedOrderRuleId())) {
                                selectedItems.add(item);
                                item.setSelectedOrderRuleId(ruleId);
                                //在商品项JSON里记录选中的规则
                                JSONObject jItem = findJSONItem(smallCarts, item.getCartId(), item.getItemId());
                                if (jItem != null) {
                                    jItem.put("selectedOrderRuleId", ruleId);
                                }
                            }
                        }
                        IRuleExecutor executor = RuleExecutorRepository.getExecutor(r.getType());
                        RuleResult ruleResult = executor.getRuleResults(null, selectedItems, (BuyFlowPlan) null, merchantId, userId, r);
                        if (ruleResult != null) {
                            if (ruleResult.isExecutable()) {
                                ruleResult.setApplied(true);
                            }
                            ArrayList<String> itemIds = new ArrayList<String>();
                            for (BuyItem item : selectedItems) {
                                itemIds.add(item.getItemId());
                            }
                            ruleResult.setItemIds(itemIds);
                            JSONObject jRuleResult = new JSONObject(Util.bean2String(ruleResult));
                            trimRule(jRule);
                            jRule.put("result", jRuleResult);
                            trimRuleResult(jRuleResult);
                        }
                    }
                }
            }
        }

        // Writes each cached bean's pay price back into its item JSON; items without a cached
        // bean, such as unchecked ones, keep their JSON value. A cached bean with a null pay price
        // throws NullPointerException here.
        for (int i = 0; i < smallCarts.length(); i++) {
            JSONObject cart = smallCarts.optJSONObject(i);
            //商家ID
            merchantId = cart.optString("merchantId");
            //先获取每个购物车里面的所有商品
            JSONObject jsonItems = cart.optJSONObject("items");
            if (jsonItems != null) {
                Map itemsMap = jsonItems.getObjectMap();
                Iterator it = itemsMap.entrySet().iterator();
                //遍历每个购物车中物品
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String itemKey = (String) entry.getKey();
                    JSONObject jsonItem = (JSONObject) entry.getValue();
                    BuyItem buyItem = itemCache.get(itemKey);
                    if (buyItem != null) {
                        BigDecimal totalPayPrice = buyItem.getTotalPayPrice(); //规则执行后商品项的总支付价格
                        jsonItem.put("totalPayPrice", totalPayPrice.toString());
                    }
                }
            }
        }
        // True signals that the rules were repopulated and all phases ran.
        return true;
    }

}
