/*
 * Exercises open API methods end to end as a partner app would call them. start() builds one
 * signed App, and code() reduces each router reply to its code field. Each test builds its own
 * data with ShopFixture or the engine services, makes the successful call, and checks the stored
 * result through the services directly. It then sends bad parameters and checks the error code.
 * Tests that read search indexes first run the report or task processes, so the index holds the
 * new data before the query is made.
 */
package net.taltevan.isone.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.financials.sales.salesreport.process.SalesReportIndexingProcess;
import net.taltevan.isone.modules.financials.sales.salesreport.process.SalesReportProcess;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportUtil;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.order.OrderUpdateToPayed;
import net.taltevan.isone.open.product.ProductAdd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Open API jobs called as a partner calls them: signed, through OpenRouter, by the seeded method map. */
public class OpenApiJobsTest {

    private static OpenRouterTest.App app;

    @BeforeClass
    public static void start() throws Exception {
        // Created once, so all tests share one app key, secret and access token bound to
        // head_merchant; each call names its own merchant in the param JSON.
        app = new OpenRouterTest.App("isv1", "head_merchant");
    }

    /**
     * Returns only the reply's code string, or null when the router gives no reply; optString
     * yields an empty string when the reply has no code field.
     */
    static String code(String method, JSONObject params) throws Exception {
        JSONObject reply = app.call(method, params);
        return reply == null ? null : reply.optString("code");
    }

    /** businessrule.*: a rule of an ERP promotion joins the effective plan, is reported as used for its product, and is removed again. */
    @Test
    public void erpPromotionRuleAddCheckDelete() throws Exception {
        // A fresh shop supplies the merchant and product ids that the rule is built around.
        ShopFixture shop = ShopFixture.shop();
        String mid = shop.merchantId;
        JSONObject add = new JSONObject().put("merchantId", mid).put("ruleType", "pds");
        assertEquals("110", code("businessrule.businessRuleAdd", add));   // no effective plan yet
        // Only once an effective buy flow plan exists does the call get past the plan check; the
        // plan id is kept so the plan can be read back after the delete.
        String planId = ShopFixture.addEffectiveBuyFlowPlan(mid);
        assertEquals("110", code("businessrule.businessRuleAdd", add));   // no rule

        // The rule runs from one day before now to one day after (86400000 ms on each side), so it
        // is in force when checked. It is stored with erpPromotionId 'P1|7', while the check and
        // delete below pass only 'P1', and the test expects that lookup to find it.
        add.put("rule", new JSONObject("{name:'10 off',enabled:true,erpPromotionId:'P1|7',includedProducts:[{id:'" + shop.productId + "'}],"
                + "beginDate:" + (System.currentTimeMillis() - 86400000L) + ",endDate:" + (System.currentTimeMillis() + 86400000L) + ","
                + "includedCategories:[],excludedProducts:[],excludedCategories:[],discounts:[{beginAmount:100,amount:10}]}"));
        assertEquals("0", code("businessrule.businessRuleAdd", add));
        JSONObject check = new JSONObject().put("merchantId", mid).put("erpPromotionId", "P1");
        // put changes check in place, so each call replaces productId: the rule's own product
        // expects 1, and a product not in includedProducts expects 0.
        assertEquals("1", code("businessrule.erpPromotionUseStateCheck", check.put("productId", shop.productId)));
        assertEquals("0", code("businessrule.erpPromotionUseStateCheck", check.put("productId", "p_other")));

        // Deletes by promotion id and product; the plan is then read back through the service to
        // confirm that it has no product rules left.
        JSONObject delete = new JSONObject().put("merchantId", mid).put("erpPromotionId", "P1").put("productId", shop.productId);
        JSONObject reply = app.call("businessrule.businessRuleDelete", delete);
        assertEquals("操作成功", reply.optString("msg"));
        assertEquals(0, ((BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(mid, planId)).getProductRules().size());
        // After the delete, the same product reports 0 again, as it did before the rule was added.
        assertEquals("0", code("businessrule.erpPromotionUseStateCheck", check.put("productId", shop.productId)));
    }

    /** product.skuRatioUpdate: one SKU counts as a multiple of another by their ERP codes; only one level deep. */
    @Test
    public void skuRatioLinksTwoSkusOneLevelDeep() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // The new box product goes into the same column as the shop's product, taken from its
        // stored product record.
        String columnId = ProductValueUtil.getColumnId(IsoneModulesEngine.productService.getProduct(shop.productId));
        String box = ShopFixture.unique("BOX");
        // A one-SKU product whose outerId is the unique box code, so that skuRatioUpdate can find
        // it by that ERP code.
        JSONObject added = ProductAdd.addProduct(new JSONObject().put("merchantId", shop.merchantId).put("name", box).put("columnId", columnId)
                .put("skus", new JSONArray().put(new JSONObject().put("isHead", true).put("memberPrice", "60").put("marketPrice", "70")
                        .put("outerId", box).put("sellableCount", "1"))));
        assertEquals(added.toString(), "0", added.optString("code"));
        // The box has a single SKU, so the first key of its skus object is its SKU id.
        String boxSkuId = (String) IsoneModulesEngine.pskuService.getProductSku(added.optString("productId")).optJSONObject("skus").keys().next();

        // Links the box (outerId) to the shop's real SKU (baseOuterId) with ratio 6, so one box
        // counts as six of the base SKU.
        JSONObject params = new JSONObject().put("merchantId", shop.merchantId).put("outerId", box).put("baseOuterId", shop.realSkuId).put("ratio", "6");
        assertEquals("0", code("product.skuRatioUpdate", params));
        JSONObject ratio = IsoneModulesEngine.pskuService.getSkuRatio(boxSkuId);
        // The stored ratio refers to its base by SKU id (shop.skuId), not by the ERP code used in
        // the call.
        assertEquals(shop.skuId, ratio.optString("baseSkuId"));
        assertEquals("6", ratio.optString("ratio"));

        // A copy of params is used so that params keeps the box link; chaining X onto the box,
        // which already has a base, expects code 101.
        assertEquals("101", code("product.skuRatioUpdate", new JSONObject(params.toString()).put("outerId", "X").put("baseOuterId", box)));
        // An empty baseOuterId expects code 100; params is changed in place here because it is not
        // used again.
        assertEquals("100", code("product.skuRatioUpdate", params.put("baseOuterId", "")));
    }

    /** salereport.saleReportSearch: aliasCode narrows the sale report lines to that order's. */
    @Test
    public void saleReportSearchByAliasCode() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // The payment records below reference this pay interface, so it must exist on the shop
        // first.
        String payInterfaceId = shop.addPayInterface();
        String[] aliasCodes = new String[2];
        // Two orders are placed and paid, so the search by one alias code has another order's
        // lines to exclude.
        for (int i = 0; i < 2; i++) {
            JSONObject order = shop.placeOrder(1);
            // Marks each order as paid with 12.50 through the same job the open API uses, with a
            // distinct trade number for each order.
            JSONObject paid = new OrderUpdateToPayed().exec(new JSONObject().put("appMerchantId", "head_merchant").put("orderId", order.optString("id"))
                    .put("payRecs", new JSONArray().put(new JSONObject().put("payInterfaceId", payInterfaceId).put("amount", "12.50").put("tradeNo", "T" + i))));
            assertEquals(paid.toString(), "0", paid.optString("code"));
            // Queues the order for the sales report; after the loop, the report process builds the
            // lines and then the indexing process indexes them, in that order.
            SalesReportUtil.addSalesReportQueByOrderId(order.optString("id"));
            aliasCodes[i] = order.optString("aliasCode");
        }
        SalesReportProcess.run(new String[0]);
        SalesReportIndexingProcess.run(new String[0]);

        JSONObject search = new JSONObject().put("page", "1").put("page_size", "10").put("merchantId", "head_merchant").put("sellerId", shop.merchantId);
        // The total over all of the seller's lines is the baseline that the filtered search must
        // come in under.
        long all = app.call("salereport.saleReportSearch", search).optLong("total");
        // put changes search in place, so the filtered call reuses the paging and seller; fields
        // asks for orderAliasCode so that each line can be checked.
        JSONObject reply = app.call("salereport.saleReportSearch", search.put("aliasCode", aliasCodes[1]).put("fields", "orderAliasCode"));
        JSONArray lines = reply.getJSONArray("recordList");
        // The filtered total must equal the number of returned lines and be smaller than the
        // unfiltered total, because the first order's lines are left out.
        assertTrue(reply.toString(), lines.length() > 0 && reply.optLong("total") == lines.length() && lines.length() < all);
        for (int i = 0; i < lines.length(); i++) {
            assertEquals(aliasCodes[1], lines.getJSONObject(i).optString("orderAliasCode"));
        }
        // An empty page expects code 101.
        assertEquals("101", code("salereport.saleReportSearch", search.put("page", "")));
    }

    /** user.userGroupUpdate: a membership of n days ends n days after it begins; -1 means no end. */
    @Test
    public void userGroupMembershipEndsDaysAfterItBegins() throws Exception {
        // Adds a group type under column c_101 and a group under that type; userGroupUpdate takes
        // these column ids as groupType and groupId.
        String groupType = IsoneBaseEngine.columnService.addToColumn("c_101", new JSONObject().put("name", "grade"));
        String groupId = IsoneBaseEngine.columnService.addToColumn(groupType, new JSONObject().put("name", "gold"));
        String userId = ShopFixture.newBuyer();
        JSONObject params = new JSONObject().put("userId", userId).put("groupType", groupType).put("groupId", groupId).put("effectiveTime", "30");
        assertEquals("0", code("user.userGroupUpdate", params));
        // The membership is stored on the user under memberGroups, keyed by the group type id plus
        // '_group'.
        JSONObject group = IsoneModulesEngine.memberService.getUser(userId).getJSONObject("memberGroups").getJSONObject(groupType + "_group");
        // 30 days is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms between beginTime and endTime.
        assertEquals(30L * 24 * 3600 * 1000, group.getLong("endTime") - group.getLong("beginTime"));

        // With effectiveTime -1, the test expects the end date to be 2099-12-31.
        assertEquals("0", code("user.userGroupUpdate", params.put("effectiveTime", "-1")));
        group = IsoneModulesEngine.memberService.getUser(userId).getJSONObject("memberGroups").getJSONObject(groupType + "_group");
        assertEquals("2099-12-31", DateUtil.getShortDate(group.getLong("endTime")));
        // An empty groupId expects code 103.
        assertEquals("103", code("user.userGroupUpdate", params.put("groupId", "")));
    }

    /** account.accountLogSearch: a member's account movements come back with their times, newest first. */
    @Test
    public void accountLogSearchGivesMovementsWithTimes() throws Exception {
        String userId = ShopFixture.newBuyer();
        // A credit of 500 and a debit of 200 on the eWallet account give two log entries.
        IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant", "eWallet", 500, "top up", "u_sys", "objType_user", "transationType_recharge");
        IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant", "eWallet", -200, "buy", "u_sys", "objType_user", "transationType_order");
        AccountLogsSearchArgs logs = new AccountLogsSearchArgs();
        logs.setObjId(userId);
        // The log index is filled by a task, so the slow task queue is run and polled every 200
        // ms, up to 50 times (about 10 s), until the search sees both entries.
        for (int i = 0; i < 50 && IsoneFulltextSearchEngine.searchServices.search(logs).getTotal() < 2; i++) {
            NormalTaskProcess.run(new String[] {"slow"});   // the log index task
            Thread.sleep(200);
        }

        JSONObject params = new JSONObject().put("page", "1").put("page_size", "10").put("objId", userId);
        JSONObject reply = app.call("account.accountLogSearch", params);
        assertEquals(reply.toString(), "0", reply.optString("code"));
        JSONArray accounts = reply.getJSONArray("accounts");
        assertEquals(2, accounts.length());
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form; the first entry must lie within
        // 600000 ms (10 minutes) of now.
        Timestamp time = Timestamp.valueOf(accounts.getJSONObject(0).getString("transactionTime"));
        assertTrue(Math.abs(System.currentTimeMillis() - time.getTime()) < 600000);
        // A page_size of 0 expects code 102.
        assertEquals("102", code("account.accountLogSearch", params.put("page_size", "0")));
    }
}
