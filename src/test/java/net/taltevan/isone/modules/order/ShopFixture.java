package net.taltevan.isone.modules.order;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.UpOrDownGradeRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OneStepUserUpOrDownGradeRule;
import net.taltevan.isone.open.merchant.MerchantAdd;
import net.taltevan.isone.open.order.OrderAdd;
import net.taltevan.isone.open.product.ProductAdd;
import net.taltevan.isone.open.user.UserAdd;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shop data the shopping, order and delivery tests need, written through the program's own open
 * APIs and services as the back office would: a merchant, a buyer, a published product with one
 * priced SKU, a delivery rule and the platform settings an order reads (money type, order source).
 */
public final class ShopFixture {

    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1000000);
    private static boolean ready;
    private static final String STATE_RULE_KEY = "OrderStateModifyRule_common_common";
    private static final String STATE_RULE = "{\"values\":[{\"rule\":\"states.processState.state==p100\",\"toStates\":{\"processState_p101\":{\"allow\":true},\"processState_p111\":{\"allow\":true}}},{\"rule\":\"states.processState.state==p101\",\"toStates\":{\"processState_p102\":{\"allow\":true},\"processState_p111\":{\"allow\":true}}},{\"rule\":\"states.processState.state==p102\",\"toStates\":{\"processState_p112\":{\"allow\":true}}},{\"rule\":\"states.payState.state==p200\",\"toStates\":{\"payState_p201\":{\"allow\":true}}}]}";

    public String merchantId;
    public String buyerId;
    public String productId;
    public String realSkuId;
    public String skuId;
    public String deliveryRuleId;

    private ShopFixture() {
    }

    public static String unique(String prefix) {
        return prefix + SEQ.incrementAndGet();
    }

    public static synchronized void start() throws Exception {
        ProgramContext.get();
        if (ready) {
            return;
        }
        // The platform settings an order reads, as the back office saves them, until the seed holds them.
        if (IsoneModulesEngine.priceService.getProductPriceScale("head_merchant") == null) {
            JSONObject scale = new JSONObject().put("defaultMoneyType", new JSONObject().put("id", "moneytype_RMB").put("code", "RMB"));
            IsoneModulesEngine.priceService.saveProductPriceScale(scale, "u_sys", "head_merchant");
        }
        if (OrderUtil.getOrderSource("erp") == null) {
            JSONObject sources = IsoneOrderEngine.orderService.getOrderSourceConfig();
            if (sources == null) {
                sources = new JSONObject().put("values", new JSONArray());
            }
            sources.getJSONArray("values").put(new JSONObject().put("value", "erp").put("name", "ERP"));
            IsoneOrderEngine.orderService.updateOrderSourceConfig(sources);
        }
        // The order state rules for common orders of common merchants.
        if (StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(STATE_RULE_KEY) == null) {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(STATE_RULE_KEY, STATE_RULE);
        }
        ready = true;
    }

    /** A merchant with one published product (member price 12.50) and a delivery rule "freight = 6". */
    public static ShopFixture shop() throws Exception {
        return shop(null);
    }

    /** As above, for the merchant of the given id (made when it is not there yet), or a new one. */
    public static ShopFixture shop(String merchantId) throws Exception {
        start();
        ShopFixture f = new ShopFixture();
        String column = IsoneBaseEngine.columnService.addToColumn("col_root", new JSONObject().put("name", unique("cat")));
        if (merchantId == null) {
            JSONObject merchant = MerchantAdd.addMerchant(new JSONObject().put("name_cn", unique("shop")).put("mainColumnId", column), null);
            assertEquals(merchant.toString(), "0", merchant.optString("code"));
            merchantId = merchant.optString("merchantId");
        } else if (IsoneModulesEngine.merchantService.getMerchant(merchantId) == null) {
            IsoneModulesEngine.merchantService.addMerchant(new JSONObject().put("id", merchantId).put("name_cn", unique("shop")), column, "u_sys");
        }
        f.merchantId = merchantId;
        f.buyerId = newBuyer();
        f.realSkuId = unique("SKU");
        JSONObject product = new JSONObject().put("merchantId", f.merchantId).put("name", unique("product")).put("columnId", column)
                .put("publishState", "1").put("skus", new JSONArray().put(new JSONObject().put("isHead", true)
                        .put("memberPrice", "12.50").put("marketPrice", "15").put("outerId", f.realSkuId).put("sellableCount", "10")));
        JSONObject added = ProductAdd.addProduct(product);
        assertEquals(added.toString(), "0", added.optString("code"));
        f.productId = added.optString("productId");
        JSONObject skus = IsoneModulesEngine.pskuService.getProductSku(f.productId).optJSONObject("skus");
        f.skuId = (String) skus.keys().next();
        f.deliveryRuleId = f.addDeliveryRule("var freight=6; bsfCart.setTotalPrice(freight);", "col_region");
        return f;
    }

    /** The same merchant, buyer and delivery rule with another published product of the merchant (member price 12.50). */
    public ShopFixture anotherProduct() throws Exception {
        ShopFixture f = new ShopFixture();
        f.merchantId = merchantId;
        f.buyerId = buyerId;
        f.deliveryRuleId = deliveryRuleId;
        f.realSkuId = unique("SKU");
        JSONObject added = ProductAdd.addProduct(new JSONObject().put("merchantId", merchantId).put("name", unique("product"))
                .put("columnId", IsoneModulesEngine.productService.getProduct(productId).optString("columnId")).put("publishState", "1")
                .put("skus", new JSONArray().put(new JSONObject().put("isHead", true).put("memberPrice", "12.50").put("outerId", f.realSkuId).put("sellableCount", "10"))));
        assertEquals(added.toString(), "0", added.optString("code"));
        f.productId = added.optString("productId");
        return f;
    }

    public static String newBuyer() throws Exception {
        JSONObject user = new JSONObject().put("appMerchantId", "head_merchant").put("loginId", unique("buyer")).put("password", "pw12345");
        JSONObject added = new UserAdd().exec(user);
        assertEquals(added.toString(), "0", added.optString("code"));
        return added.optString("userId");
    }

    public String addDeliveryRule(String feeEquation, String regionId) throws Exception {
        JSONObject way = new JSONObject().put("name", unique("express"));
        String wayId = IsoneModulesEngine.deliveryService.addDeliveryWay(way);
        JSONObject rule = new JSONObject().put("name", unique("rule")).put("deliveryWayId", wayId).put("enableState", "1")
                .put("merchantId", merchantId).put("feeEquation", feeEquation)
                .put("includedRegions", new JSONArray().put(new JSONArray().put(new JSONObject().put("id", regionId))));
        return IsoneModulesEngine.deliveryService.addDeliveryRule(rule, merchantId);
    }

    /** Sellable count of the product's SKU. */
    public long sellable() throws Exception {
        JSONObject productSku = IsoneModulesEngine.pskuService.getProductSku(productId);
        return IsoneModulesEngine.pskuService.getSellableCount(productId, IsoneModulesEngine.pskuService.getSku(productSku, skuId));
    }

    /** A courier of the platform, taken on by this merchant through the open API; returns its id. */
    public String addCourier() throws Exception {
        return addCourier(new JSONObject().put("deliveryMerchantName", unique("Express")));
    }

    /** As above, from the given platform courier record. */
    public String addCourier(JSONObject platformCourier) throws Exception {
        String platformId = IsoneModulesEngine.flatformDelMerchantService.addDeliveryMerchant(platformCourier);
        JSONObject added = new net.taltevan.isone.open.logistics.DelMerchantAdd().exec(new JSONObject().put("appMerchantId", "head_merchant")
                .put("merchantId", merchantId).put("deliveryMerchantId", platformId).put("delMerchantName", unique("courier")));
        assertEquals(added.toString(), "0", added.optString("code"));
        return added.optString("newId");
    }

    /** A pay interface of the platform that this merchant has taken on; returns its id. */
    public String addPayInterface() throws Exception {
        String payInterfaceId = IsoneModulesEngine.payInterfaceService.addPayInterface(
                new JSONObject().put("payInterfaceName", unique("gateway")));
        IsoneModulesEngine.merchantPaymentService.addMerchantPayment(new JSONObject().put("payInterfaceId", payInterfaceId),
                merchantId, payInterfaceId);
        return payInterfaceId;
    }

    /** Order parameters as the open API OrderAdd takes them: one line of the product. */
    public JSONObject orderParams(int amount) throws Exception {
        return new JSONObject().put("appMerchantId", "head_merchant").put("merchantId", merchantId).put("buyer", buyerId)
                .put("payType", "300").put("orderType", "common").put("orderSource", "erp").put("processState", "p100").put("payRecs", new JSONArray())
                .put("items", new JSONArray().put(new JSONObject().put("skuId", realSkuId).put("amount", amount).put("price", "12.50")))
                .put("deliveryInfo", new JSONObject().put("deliveryRuleId", deliveryRuleId).put("userName", "Li Lei")
                        .put("mobile", "13800000000").put("address", "1 Long Road"));
    }

    /** Places an order of the product through the open API and returns the stored order. */
    public JSONObject placeOrder(int amount) throws Exception {
        JSONObject result = new OrderAdd().exec(orderParams(amount));
        assertEquals(result.toString(), "0", result.optString("code"));
        return IsoneOrderEngine.orderService.getOrder(result.optString("orderId"));
    }

    /** An empty buy-flow plan of the merchant, effective from yesterday to tomorrow; returns its id. */
    public static String addEffectiveBuyFlowPlan(String merchantId) throws Exception {
        BuyFlowPlan plan = new BuyFlowPlan();
        plan.setName("plan");
        plan.setEnabled(true);
        plan.setBeginDate(new Date(System.currentTimeMillis() - 86400000L));
        plan.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
        plan.setProductRules(new ArrayList<GeneralObject>());
        plan.setOrderRules(new ArrayList<GeneralObject>());
        String planId = IsoneBusinessRuleEngineEx.buyFlowPlanService.addPlan(merchantId, plan);
        IsoneBusinessRuleEngineEx.buyFlowPlanService.setEffectiveBusinessPlanNow(merchantId, planId, EnumExecutionPoint.BUY_FLOW);
        return planId;
    }

    /**
     * Puts in force for the platform a one-step grade plan of one rule: a member whose buyBehavior (buy_amount,
     * buy_point) reaches amount within a month goes up to the group for a year. Returns the plan in force before it.
     */
    public static IBusinessPlanService.EffectivePlan gradePlanInForce(String buyBehavior, String amount, String upToGroupId) throws Exception {
        long now = System.currentTimeMillis();
        OneStepUserUpOrDownGradeRule rule = new OneStepUserUpOrDownGradeRule();
        rule.setName("grade rule");
        rule.setEnabled(true);
        rule.setBeginDate(new Date(now - 86400000L));
        rule.setEndDate(new Date(now + 86400000L));
        rule.setUpToUserGroupId(upToGroupId);
        rule.setBuyBehavior(buyBehavior);
        rule.setAmount(new BigDecimal(amount));
        rule.setPeriod("month");
        rule.setPeriodNumber(1);
        rule.setValidity("year");
        rule.setValidityNumber(1);
        GeneralObject ruleRef = new GeneralObject();
        ruleRef.setId(IsoneBusinessRuleEngineEx.ruleService.addRule(rule));
        UpOrDownGradeRulePlan plan = new UpOrDownGradeRulePlan();
        plan.setName("grade plan");
        plan.setEnabled(true);
        plan.setBeginDate(new Date(now - 86400000L));
        plan.setEndDate(new Date(now + 86400000L));
        plan.setUpGradeType(UpOrDownGradeRulePlan.UpGradeType_One_Step);
        plan.setRules(new ArrayList<GeneralObject>(Arrays.asList(ruleRef)));
        IBusinessPlanService plans = IsoneBusinessRuleEngineEx.userUpOrDownGradePlanService;
        IBusinessPlanService.EffectivePlan before = plans.getEffectiveBusinessPlan("head_merchant");
        plans.setEffectiveBusinessPlanNow("head_merchant", plans.addPlan("head_merchant", plan), EnumExecutionPoint.USER_UP_OR_DOWN_GRADE);
        return before;
    }

    /** Puts back the grade plan that was in force before gradePlanInForce. */
    public static void restoreGradePlan(IBusinessPlanService.EffectivePlan before) throws Exception {
        IBusinessPlanService plans = IsoneBusinessRuleEngineEx.userUpOrDownGradePlanService;
        if (before == null) {
            plans.cancelEffectiveBusinessPlanNow("head_merchant", EnumExecutionPoint.USER_UP_OR_DOWN_GRADE);
        } else {
            plans.setEffectiveBusinessPlanNow("head_merchant", before.getPlanId(), EnumExecutionPoint.USER_UP_OR_DOWN_GRADE);
        }
    }
}
