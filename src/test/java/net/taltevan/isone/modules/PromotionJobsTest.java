/*
 * Drives the promotion and marketing services end to end through the static engines that
 * ProgramContext sets up: business rules and plans, presents, lotteries, group buys, trials,
 * adverts, keywords, affiliates, surveys, QR campaigns, flash sales, auctions, paid ads and
 * stored-value cards. Most tests create their own merchant, user or object ids with a nanosecond
 * suffix, so they can share one store. The tests that add registration control rules, change the
 * referral plan or add a task queue definition undo that in a finally block. Queue and index work
 * is started by calling the job processes directly, and the contains helper checks whether a
 * sorted list holds an id. Several point and money checks show amounts stored at a hundred times
 * the configured value, for example 5 points stored as 500.
 */
package net.taltevan.isone.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.functions.adv.AdvFunction;
import net.taltevan.isone.functions.businessrule.BusinessruleFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.trialon.TrialOnSearchArgs;
import net.taltevan.isone.modules.alipayqrcode.bean.QRCodeArgBean;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.BusinessRuleUtil;
import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.DeliveryRuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.UseCardResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductDeliveryFeeExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDeliveryFeeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberGivePointRule;
import net.taltevan.isone.modules.filemanagement.ReportFileJobsTest;
import net.taltevan.isone.modules.groupon.process.GroupOnAdvQueueProcess;
import net.taltevan.isone.modules.groupon.process.GroupOnTodayQueueProcess;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.lottery.LotteryUtil;
import net.taltevan.isone.modules.lottery.bean.Award;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.panicbuy.UserPanicBuyHelper;
import net.taltevan.isone.modules.present.PresentUtil;
import net.taltevan.isone.modules.storedcard.bean.StoredCard;
import net.taltevan.isone.modules.storedcard.bean.StoredCardBatch;
import net.taltevan.isone.modules.storedcard.bean.StoredCardState;
import net.taltevan.isone.modules.storedcard.service.runnable.AsynGenerateStoredCard;
import net.taltevan.isone.modules.task.bean.TaskQueDefinition;
import net.taltevan.isone.modules.task.service.TaskQueFactory;
import net.taltevan.isone.modules.task.service.impl.DefaultTaskQue;
import net.taltevan.isone.modules.trialon.process.TrialOnAdvQueueProcess;
import net.taltevan.isone.modules.trialon.process.TrialOnTodayQueueProcess;
import net.taltevan.isone.open.businessrule.BusinessRuleAdd;
import net.taltevan.isone.open.user.UserAdd;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The promotion and marketing jobs, through the engines the program wires. */
public class PromotionJobsTest {

    /**
     * Runs once so the static engine fields are filled in before any test reads them.
     */
    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    /**
     * Adds a nanosecond suffix, so ids from separate calls differ and tests do not collide over
     * stored records.
     */
    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * A discount rule added through the open API joins the merchant's effective buy-flow
     * plan; once the plan's index task has run, the storefront finds it for the product.
     */
    @Test
    public void promotionRuleJoinsEffectivePlan() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String mid = shop.merchantId;
        // Makes a buy-flow plan the merchant's effective one; the new rule has to join this plan.
        String planId = ShopFixture.addEffectiveBuyFlowPlan(mid);

        // The JSON uses unquoted keys and single quotes, which org.json's parser accepts. The rule
        // runs from a day ago to a day ahead and covers only the shop's product, taking 10 off
        // from an amount of 100.
        JSONObject params = new JSONObject("{ruleType:'pds',merchantId:'" + mid + "',rule:{name:'10 off',enabled:true,"
                + "beginDate:" + (System.currentTimeMillis() - 86400000L) + ",endDate:" + (System.currentTimeMillis() + 86400000L) + ","
                + "specialPricedProductOk:true,combinedProductOk:true,includedProducts:[{id:'" + shop.productId + "'}],includedCategories:[],excludedProducts:[],excludedCategories:[],"
                + "discounts:[{beginAmount:100,amount:10}]}}");
        // Code "0" means the rule was added.
        assertEquals("0", BusinessRuleAdd.addRule(params).optString("code"));

        // Adding the rule placed it in the effective plan as that plan's only product rule.
        BuyFlowPlan stored = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(mid, planId);
        assertEquals(1, stored.getProductRules().size());
        String ruleId = stored.getProductRules().get(0).getId();
        // Rule type "pds" is stored as a ProductDiscountRule.
        assertTrue(IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId) instanceof ProductDiscountRule);

        List<BusinessRule> rules = new ArrayList<BusinessRule>();
        // Up to 50 rounds with a 200 ms pause, about ten seconds, before the assertions below
        // decide.
        for (int i = 0; i < 50 && rules.isEmpty(); i++) {   // the index task runs on the runner's pool
            NormalTaskProcess.run(new String[] {"tasks"});
            Thread.sleep(200);
            rules = BusinessRuleUtil.getPossibleRules(shop.productId, mid, shop.buyerId);
        }
        // The storefront lookup must return this one rule for the product, merchant and buyer.
        assertEquals(1, rules.size());
        assertEquals(ruleId, rules.get(0).getId());

        // A discount amount of -1 turns the same request into an invalid one.
        params.getJSONObject("rule").put("discounts", new org.json.JSONArray("[{beginAmount:100,amount:-1}]"));
        // An invalid discount is refused with code "11".
        assertEquals("11", BusinessRuleAdd.addRule(params).optString("code"));
        params.put("ruleType", "x");
        // An unknown ruleType is refused with code "100" before the rule is read.
        assertEquals("100", BusinessRuleAdd.addRule(params).optString("code"));
    }

    /**
     * An order card rule gives the card of the range the paid amount has passed, when
     * the amount lies above the top range or between two ranges; a line with no pay records adds nothing.
     */
    @Test
    public void orderCardRuleGivesCardOfRangePassed() throws Exception {
        long now = System.currentTimeMillis();
        // Holds the part both rules share, left open after the first range of 0 to 100 worth 1
        // card. Each rule below appends its own second range and its id.
        String rule = "{type:'OGC',enabled:true,beginDate:" + (now - 86400000L) + ",endDate:" + (now + 86400000L)
                + ",specialPricedProductOk:true,combinedProductOk:true,includedProducts:[{id:'p1'}],excludedProducts:[],"
                + "cardRanges:[{beginAmount:0,endAmount:100,amount:1,cardBatches:[]},";
        // Item i1 has one pay record of 250. Item i2 has no payRecs, so it adds nothing to the
        // paid amount.
        JSONObject order = new JSONObject().put("merchantId", uniq("m_")).put("buyerInfo", new JSONObject().put("userId", uniq("u_")))
                .put("priceInfo", new JSONObject())
                .put("items", new JSONObject().put("i1", new JSONObject().put("itemId", "i1").put("productId", "p1")
                        .put("payRecs", new JSONObject().put("payi_1", "250")))
                        .put("i2", new JSONObject().put("itemId", "i2").put("productId", "p1")))   // nothing paid on it
                .put("availableRules", new org.json.JSONArray()
                        .put(new JSONObject(rule + "{beginAmount:100,endAmount:200,amount:2,cardBatches:[]}],id:'top'}"))
                        .put(new JSONObject(rule + "{beginAmount:300,endAmount:400,amount:2,cardBatches:[]}],id:'gap'}")));

        // The executor reads availableRules and the items' pay records and writes its results into
        // the order's "ruleResults" array.
        OrderCardRuleExecutor.execute(order);

        org.json.JSONArray given = order.getJSONArray("ruleResults");
        // Each rule gives one result, in the same order as availableRules. Neither rule is dropped
        // because the amount falls outside all of its ranges.
        assertEquals(2, given.length());
        assertEquals("top", given.getJSONObject(0).getString("ruleId"));
        assertEquals("gap", given.getJSONObject(1).getString("ruleId"));
    }

    /**
     * A null list counts as not containing the id.
     */
    static boolean contains(ISortList list, String id) throws Exception {
        if (list == null) {
            return false;
        }
        // Reads the whole list in one range and compares each object id with the one searched for.
        for (SortListObject o : list.getRange(0, (int) list.getSize())) {
            if (id.equals(o.getObjid())) {
                return true;
            }
        }
        return false;
    }

    /** A present is listed for its merchant and column, and one without stock is not offered. */
    @Test
    public void presentListedButNotOfferedWithoutStock() throws Exception {
        String mid = uniq("m_");
        // The product id is new, so there is no stock behind it.
        JSONObject present = new JSONObject().put("merchantId", mid).put("columnId", "c1").put("productId", uniq("p_"));
        String id = IsoneModulesEngine.presentService.addObject(present);
        // The new present is the first and only entry in its merchant and column list.
        assertEquals(id, IsoneModulesEngine.presentService.getSortListObject(mid, "c1").get(0).getObjid());
        assertEquals(present.optString("productId"), IsoneModulesEngine.presentService.getObjectByID(id).optString("productId"));
        // The storefront list leaves out a present without stock, although the present is stored
        // and listed.
        assertTrue(PresentUtil.getPresentList(mid, "c1").isEmpty());
    }

    /** A deleted present leaves its list and the store; deleting an unknown one does nothing. */
    @Test
    public void presentDeletedFromListAndStore() throws Exception {
        String mid = uniq("m_");
        // Adds a second present to the same column, so the test can show that the delete removes
        // only its own entry.
        String kept = IsoneModulesEngine.presentService.addObject(new JSONObject().put("merchantId", mid).put("columnId", "c1"));
        String id = IsoneModulesEngine.presentService.addObject(new JSONObject().put("merchantId", mid).put("columnId", "c1"));
        IsoneModulesEngine.presentService.deleteObject(id);
        // Deleting an id that was never stored must neither throw nor change the list.
        IsoneModulesEngine.presentService.deleteObject(uniq("Present_"));
        assertNull(IsoneModulesEngine.presentService.getObjectByID(id));
        List<SortListObject> listed = IsoneModulesEngine.presentService.getSortListObject(mid, "c1");
        // Only the kept present is left in the column list.
        assertEquals(1, listed.size());
        assertEquals(kept, listed.get(0).getObjid());
    }

    /** An update that leaves out merchant and column keeps the present in its list, so a delete still removes it. */
    @Test
    public void presentUpdatedThenDeletedLeavesItsList() throws Exception {
        String mid = uniq("m_");
        String id = IsoneModulesEngine.presentService.addObject(new JSONObject().put("merchantId", mid).put("columnId", "c1"));
        // The update carries only the id and a name. If it cleared the merchant and column, the
        // delete could no longer find the list entry to remove.
        IsoneModulesEngine.presentService.updateObject(new JSONObject().put("id", id).put("name", "mug"), "u_sys");
        IsoneModulesEngine.presentService.deleteObject(id);
        // Both the sorted list and the storefront list are empty after the delete.
        assertTrue(IsoneModulesEngine.presentService.getSortListObject(mid, "c1").isEmpty());
        assertTrue(PresentUtil.getPresentList(mid, "c1").isEmpty());
    }

    /** A lottery draw gives the award once, records the hit, and a used-up award is not drawn again. */
    @Test
    public void lotteryDrawGivesAwardOnce() throws Exception {
        // One award with a hit chance of 100 and a prize amount of 1, so the first win uses up the
        // stock.
        JSONObject lottery = new JSONObject("{name:'draw',ruleType:'NormalLotteryRule',amount:100,"
                + "awards:[{id:'a1',name:'mug',type:'other',hitPercent:100,prizeAmount:1}]}");
        // addLotteryInfo writes the generated id into the JSON object passed to it.
        IsoneModulesEngine.lotteryService.addLotteryInfo(lottery, uniq("m_"));
        String lotteryId = lottery.getString("id");
        String user = uniq("u_");
        Award award = null;
        // Draws up to 20 times until a draw wins.
        for (int i = 0; i < 20 && award == null; i++) {
            award = LotteryUtil.doAward(lotteryId, user);   // a draw of 0 wins nothing
        }
        assertNotNull(award);
        assertEquals("a1", award.getId());
        // The award count goes from 1 to 0 after the single win.
        assertEquals(0, IsoneModulesEngine.lotteryService.getAwardCount(lotteryId, "a1"));
        // The last hit for this user in this lottery names the award that was won.
        assertEquals("a1", LotteryUtil.getLastHitAwardByLotteryId(lotteryId, user).getHitAwardId());
        assertFalse(LotteryUtil.isMatchLotteryRule(lotteryId, user));   // one draw a day
        assertNull(LotteryUtil.doAward(lotteryId, uniq("u_")));        // stock is used up
    }

    /** The group-buy queue process files an ended group buy into its merchant's expired list. */
    @Test
    public void groupOnQueueFilesExpiredGroupBuy() throws Exception {
        String mid = uniq("m_");
        long now = System.currentTimeMillis();
        // Its buy time ran from five days ago to three days ago, with both ends in milliseconds
        // joined by a hyphen.
        JSONObject ended = new JSONObject().put("merchantId", mid).put("columnId", "c1")
                .put("buyTime", (now - 5 * 86400000L) + "-" + (now - 3 * 86400000L));
        String endedId = IsoneModulesEngine.groupOnService.addGroupOn(ended, "u_1", mid);
        // Its buy time runs from a day ago to three days ahead, so it is still running.
        JSONObject running = new JSONObject().put("merchantId", mid).put("columnId", "c1")
                .put("buyTime", (now - 86400000L) + "-" + (now + 3 * 86400000L));
        String runningId = IsoneModulesEngine.groupOnService.addGroupOn(running, "u_1", mid);

        // Runs the daily queue once, in the calling thread.
        GroupOnTodayQueueProcess.run(new String[0]);

        ISortList expired = IsoneModulesEngine.groupOnService.getMerchantExpiredList(mid);
        // Only the ended group buy is moved into the merchant's expired list.
        assertTrue(contains(expired, endedId));
        assertFalse(contains(expired, runningId));
    }

    /** A group buy leaves the platform's unexpired list once it has ended or is deleted. */
    @Test
    public void groupBuyLeavesUnexpiredListWhenEndedOrDeleted() throws Exception {
        String mid = uniq("m_");
        long now = System.currentTimeMillis();
        // Both group buys start running, from a day ago to three days ahead.
        String running = (now - 86400000L) + "-" + (now + 3 * 86400000L);
        JSONObject ended = new JSONObject().put("merchantId", mid).put("columnId", "c1").put("buyTime", running);
        String endedId = IsoneModulesEngine.groupOnService.addGroupOn(ended, "u_1", mid);
        JSONObject deleted = new JSONObject().put("merchantId", mid).put("columnId", "c1").put("buyTime", running);
        String deletedId = IsoneModulesEngine.groupOnService.addGroupOn(deleted, "u_1", mid);
        // The platform-wide list is read from the head merchant, although both group buys belong
        // to a new merchant.
        ISortList unexpired = IsoneModulesEngine.groupOnService.getUnExpiredList("head_merchant");
        // Both group buys are listed while they are running.
        assertTrue(contains(unexpired, endedId));
        assertTrue(contains(unexpired, deletedId));

        // Moving the buy time into the past through an update must take the group buy off the
        // unexpired list straight away, without a queue run.
        ended.put("buyTime", (now - 5 * 86400000L) + "-" + (now - 3 * 86400000L));
        IsoneModulesEngine.groupOnService.updateGroupOn(ended, "u_1", mid);
        IsoneModulesEngine.groupOnService.deleteGroupOn(deletedId, mid);

        // The list object was fetched before the changes, so the test relies on it reading the
        // current contents each time.
        assertFalse(contains(unexpired, endedId));
        assertFalse(contains(unexpired, deletedId));
    }

    /** The storefront shows a slot's ads in position order, only those switched on. */
    @Test
    public void advertisingSlotShowsActiveAdsInOrder() throws Exception {
        String mid = uniq("m_");
        // The place id returned here ties the ads below to this slot.
        String placeId = IsoneModulesEngine.advService.addAdvPlace(new JSONObject().put("name", "top").put("columnId", "c1"), "c1");
        // The ad at position 2 is added first, so the expected order can only come from the
        // positions.
        String second = IsoneModulesEngine.advService.addAdvertising(new JSONObject().put("pos", "2").put("showtype", "0").put("isShow", "1"), placeId, "N", mid);
        String first = IsoneModulesEngine.advService.addAdvertising(new JSONObject().put("pos", "1").put("showtype", "0").put("isShow", "1"), placeId, "N", mid);
        // isShow "0" switches this ad off, so it must not be shown.
        IsoneModulesEngine.advService.addAdvertising(new JSONObject().put("pos", "3").put("showtype", "0").put("isShow", "0"), placeId, "N", mid);

        List<JSONObject> shown = AdvFunction.getAdvertisingList(placeId, mid);
        assertEquals(2, shown.size());
        // The ad at position 1 comes first, although it was added second.
        assertEquals(first, shown.get(0).getString("id"));
        assertEquals(second, shown.get(1).getString("id"));

        // Deleting an ad removes it from the shown list, which leaves the ad at position 2.
        IsoneModulesEngine.advService.deleteAdvertising(first, placeId, mid);
        assertEquals(1, AdvFunction.getAdvertisingList(placeId, mid).size());
    }

    /** A hot keyword is found by name, moved, and gone once deleted. */
    @Test
    public void hotKeywordLifecycle() throws Exception {
        String name = uniq("kw");
        JSONObject kw = new JSONObject().put("name", name).put("pos", 1);
        // addKeyword writes the generated id into kw.
        IsoneModulesEngine.keywordService.addKeyword(kw);
        String id = kw.getString("id");
        // checkKeyword finds the keyword by its name.
        assertEquals(id, IsoneModulesEngine.keywordService.checkKeyword(name).getString("id"));

        // The update sends the whole record again, with the same name and position 2.
        IsoneModulesEngine.keywordService.updateKeyword(new JSONObject().put("id", id).put("name", name).put("pos", 2));
        assertEquals(2, IsoneModulesEngine.keywordService.getKeyword(id).getInt("pos"));

        IsoneModulesEngine.keywordService.deleteKeyword(id);
        // After the delete a name lookup returns null.
        assertNull(IsoneModulesEngine.keywordService.checkKeyword(name));
    }

    /** A CPS affiliate is found by user, and one order is logged for it only once. */
    @Test
    public void cpsAffiliateLogsEachOrderOnce() throws Exception {
        String user = uniq("u_");
        // The affiliate is stored with its own id but can be found by its user id.
        String memberId = IsoneModulesEngine.iCpsService.addCpsMember(new JSONObject().put("userId", user));
        assertEquals(memberId, IsoneModulesEngine.iCpsService.getCpsMemberByKey(user).getString("id"));

        String order = uniq("o_");
        // The first check for this order creates a log and returns its id.
        String logId = IsoneModulesEngine.iCpsService.checkCpsLog(memberId, "order", order);
        assertNotNull(logId);
        // Checking the same order again returns the existing log id instead of adding a second
        // log.
        assertEquals(logId, IsoneModulesEngine.iCpsService.checkCpsLog(memberId, "order", order));
        // Logs are listed under the affiliate id with "_order" appended.
        assertTrue(contains(IsoneModulesEngine.iCpsService.getCpsLogsList(memberId + "_order"), logId));
    }

    /** A merchant's survey takes questions and answer sheets, and deleting it leaves the platform list too. */
    @Test
    public void surveyCollectsAnswers() throws Exception {
        String mid = uniq("m_");
        JSONObject survey = new JSONObject().put("title", "how was it");
        // addSurvey writes the new id into the survey object.
        IsoneModulesEngine.surveyService.addSurvey(survey, mid);
        String surveyId = survey.getString("id");
        IsoneModulesEngine.surveyService.addQuestion(new JSONObject().put("title", "q1"), mid, surveyId);
        assertEquals(1, IsoneModulesEngine.surveyService.getQuestionList(mid, surveyId).getSize());
        // An answer sheet is keyed by question title, here q1.
        IsoneModulesEngine.surveyService.addAnswerSheet(new JSONObject().put("q1", "good"), surveyId);
        assertEquals(1, IsoneModulesEngine.surveyService.getAnswerSheetList(surveyId).getSize());
        // A merchant's survey is also listed for the head merchant.
        assertTrue(contains(IsoneModulesEngine.surveyService.getSurveyList("head_merchant"), surveyId));

        IsoneModulesEngine.surveyService.deleteSurvey(surveyId, mid);
        // Deleting the survey must clear the merchant list, the head merchant list and the stored
        // survey.
        assertFalse(contains(IsoneModulesEngine.surveyService.getSurveyList(mid), surveyId));
        assertFalse(contains(IsoneModulesEngine.surveyService.getSurveyList("head_merchant"), surveyId));
        assertNull(IsoneModulesEngine.surveyService.getSurvey(surveyId));
    }

    /** A merchant's storeroom entry is copied to the platform's storeroom, not to its surveys, and deleted from both. */
    @Test
    public void storeroomEntryListedForPlatformStoreroom() throws Exception {
        String mid = uniq("m_");
        JSONObject entry = new JSONObject().put("title", "question bank");
        // addSurveyStoreroom writes the new id into entry.
        IsoneModulesEngine.surveyStoreroomService.addSurveyStoreroom(entry, mid);
        String id = entry.getString("id");
        // The copy goes only to the platform's storeroom list, never to its survey list.
        assertFalse(contains(IsoneModulesEngine.surveyService.getSurveyList("head_merchant"), id));
        assertTrue(contains(IsoneModulesEngine.surveyStoreroomService.getSurveyStoreroomList("head_merchant"), id));

        // Deleting the entry for its merchant also removes the platform's copy.
        IsoneModulesEngine.surveyStoreroomService.deleteSurveyStoreroom(id, mid);
        assertFalse(contains(IsoneModulesEngine.surveyStoreroomService.getSurveyStoreroomList("head_merchant"), id));
    }

    /** A QR-code campaign is stored under a qrc_ id, listed for its merchant and removed again. */
    @Test
    public void qrCodeCampaignLifecycle() throws Exception {
        String mid = uniq("m_");
        QRCodeArgBean bean = new QRCodeArgBean();
        bean.setMerchantId(mid);
        bean.setProductTitle("tea");
        String id = IsoneModulesEngine.qrCodeService.addQRCodeInfo(bean);
        // Ids are generated with the "qrc_" prefix, which the delete below relies on.
        assertTrue(id.startsWith("qrc_"));
        assertEquals("tea", IsoneModulesEngine.qrCodeService.getQRCodeArg(id).getProductTitle());
        // The campaign appears in its merchant's list.
        assertTrue(contains(IsoneModulesEngine.qrCodeService.getQRCodeArgList(mid), id));

        // An id without the prefix is refused with "-2", and nothing is deleted.
        assertEquals("-2", IsoneModulesEngine.qrCodeService.deleteQRCodeInfo("x_" + id));
        // "0" means the delete succeeded; the campaign then leaves the store and the list.
        assertEquals("0", IsoneModulesEngine.qrCodeService.deleteQRCodeInfo(id));
        assertNull(IsoneModulesEngine.qrCodeService.getQRCodeArg(id));
        assertFalse(contains(IsoneModulesEngine.qrCodeService.getQRCodeArgList(mid), id));
    }

    /** A flash sale holds to its per-purchase limit, its purchase count and its stock. */
    @Test
    public void flashSaleLimitsPurchases() throws Exception {
        String mid = uniq("m_");
        long now = System.currentTimeMillis();
        // limitBuyCount 1 allows one purchase per user, and limitBuyNumber 2 caps the quantity of
        // one purchase at 2 units.
        JSONObject sale = new JSONObject().put("columnId", "c1").put("limitBuyCount", 1).put("limitBuyNumber", 2)
                .put("buyTime", (now - 3600000L) + "-" + (now + 3600000L));
        String saleId = IsoneModulesEngine.panicBuyService.addPanicBuy(sale, "u_sys", mid);
        // Stock is set to 3.
        IsoneModulesEngine.sellCountService.setSellCount(mid, saleId, "all", "panicbuyCount", 3);
        String user = uniq("u_");

        // Three units is more than the 2 allowed per purchase, so the purchase is refused with 603
        // and no stock is taken.
        assertEquals(603, UserPanicBuyHelper.addUserMovementInfo(user, mid, 3, sale));
        // Two units are accepted and return 1.
        assertEquals(1, UserPanicBuyHelper.addUserMovementInfo(user, mid, 2, sale));
        // Stock falls from 3 to 1.
        assertEquals(1, IsoneModulesEngine.sellCountService.getSellCount(mid, saleId, "all", "panicbuyCount"));
        // The same user's second purchase goes past limitBuyCount 1 and is refused with 606.
        assertEquals(606, UserPanicBuyHelper.addUserMovementInfo(user, mid, 1, sale));
        // Another user asks for 2 units with 1 left and is refused with 9.
        assertEquals(9, UserPanicBuyHelper.addUserMovementInfo(uniq("u_"), mid, 2, sale));
        // Only the accepted purchase is counted against the user.
        assertEquals(1, UserPanicBuyHelper.getBuyTimes(user, saleId));
    }

    /** The trial queue process files an ended free trial into its merchant's expired list. */
    @Test
    public void trialQueueFilesExpiredTrial() throws Exception {
        String mid = uniq("m_");
        long now = System.currentTimeMillis();
        JSONObject ended = new JSONObject().put("merchantId", mid).put("columnId", "c1")
                .put("buyTime", (now - 5 * 86400000L) + "-" + (now - 3 * 86400000L));
        String endedId = IsoneModulesEngine.trialOnService.addTrialOn(ended, "u_1", mid);
        JSONObject running = new JSONObject().put("merchantId", mid).put("columnId", "c1")
                .put("buyTime", (now - 86400000L) + "-" + (now + 3 * 86400000L));
        // Its buy time runs from a day ago to three days ahead, so it has not ended.
        String runningId = IsoneModulesEngine.trialOnService.addTrialOn(running, "u_1", mid);

        // Runs the trial daily queue once, in the calling thread.
        TrialOnTodayQueueProcess.run(new String[0]);

        ISortList expired = IsoneModulesEngine.trialOnService.getMerchantExpiredList(mid);
        assertTrue(contains(expired, endedId));
        // Only the trial that has ended is filed as expired; the running one stays out.
        assertFalse(contains(expired, runningId));
    }

    /** The advert processes drop an ended slot from the seeded advert settings and fall back to the default image. */
    @Test
    public void advertProcessesDropEndedSlots() throws Exception {
        String ended = "2020-01-01 00:00:00,2020-01-02 00:00:00";
        // Adds a slot whose time range ended in the past to the seeded group-buy advert settings
        // and saves them.
        IsoneModulesEngine.groupOnService.setGrouponAdv(IsoneModulesEngine.groupOnService.getGrouponAdv().put("Adv1", new JSONObject().put("time", ended)));
        // Does the same for the trial advert settings, under a different slot key.
        IsoneModulesEngine.trialOnService.setTrialonAdv(IsoneModulesEngine.trialOnService.getTrialonAdv().put("Adv2", new JSONObject().put("time", ended)));
        // Each process checks its own advert settings once, in the calling thread.
        GroupOnAdvQueueProcess.run(new String[0]);
        TrialOnAdvQueueProcess.run(new String[0]);
        JSONObject groupOn = IsoneModulesEngine.groupOnService.getGrouponAdv();
        assertFalse(groupOn.has("Adv1"));
        // With the slot gone, the setting under this key is set to "Y" so the default image is
        // shown.
        assertEquals("Y", groupOn.getString("300isUseDefault"));
        JSONObject trialOn = IsoneModulesEngine.trialOnService.getTrialonAdv();
        assertFalse(trialOn.has("Adv2"));
        assertEquals("Y", trialOn.getString("728isUseDefault"));
    }

    /** A signed-up bidder raises the high price; others and late low bids are refused. */
    @Test
    public void auctionBidRaisesHighPrice() throws Exception {
        String mid = uniq("m_");
        long now = System.currentTimeMillis();
        // safePrice is 10000, and the auction ends 30 seconds from now.
        JSONObject auction = new JSONObject().put("merchantId", mid).put("safePrice", 10000)
                .put("buyTime", (now - 3600000L) + "-" + (now + 30000L));
        String auctionId = IsoneModulesEngine.auctionService.addAuction(auction, "u_sys", mid);
        String bidder = uniq("u_");
        // Only a bidder who has signed up, here with a phone number and a real name, may bid.
        assertTrue(IsoneModulesEngine.auctionBuyService.auctionSignUp(mid, bidder, auctionId, "127.0.0.1",
                new JSONObject().put("phone", "13800000000").put("userRealName", "Li")));

        // A bid of 20000, above the safe price, is accepted and returns a non-empty result.
        assertFalse(IsoneModulesEngine.auctionBuyService.addAuctionBids(mid, bidder, auctionId, new JSONObject().put("auctionPrice", "20000")).isEmpty());
        // The auction's highPrice takes the accepted bid.
        assertEquals(20000, IsoneModulesEngine.auctionService.getAuction(auctionId).optLong("highPrice"));

        // below the safe price in the last minute, not signed up, not a number
        assertEquals("", IsoneModulesEngine.auctionBuyService.addAuctionBids(mid, bidder, auctionId, new JSONObject().put("auctionPrice", "5000")));
        // A user who never signed up is refused with an empty string, even when offering more than
        // the high price.
        assertEquals("", IsoneModulesEngine.auctionBuyService.addAuctionBids(mid, uniq("u_"), auctionId, new JSONObject().put("auctionPrice", "30000")));
        // A price that is not a whole number is refused the same way.
        assertEquals("", IsoneModulesEngine.auctionBuyService.addAuctionBids(mid, bidder, auctionId, new JSONObject().put("auctionPrice", "3.5")));
        // None of the refused bids changed the high price.
        assertEquals(20000, IsoneModulesEngine.auctionService.getAuction(auctionId).optLong("highPrice"));
    }

    /** A sold auction refuses later updates, and a deleted one leaves the unfinished list. */
    @Test
    public void soldAuctionKeptAndDeletedAuctionUnlisted() throws Exception {
        String mid = uniq("m_");
        long now = System.currentTimeMillis();
        String auctionId = IsoneModulesEngine.auctionService.addAuction(new JSONObject().put("merchantId", mid)
                .put("buyTime", (now - 3600000L) + "-" + (now + 3600000L)), "u_sys", mid);
        // Marks the auction as sold through a full update of the stored record.
        assertTrue(IsoneModulesEngine.auctionService.updateAuction(IsoneModulesEngine.auctionService.getAuction(auctionId).put("isSuccess", "1"), "u_sys", mid));
        // Once the auction is sold, any further update is refused and returns false.
        assertFalse(IsoneModulesEngine.auctionService.updateAuction(new JSONObject().put("id", auctionId).put("merchantId", mid), "u_sys", mid));
        assertEquals("1", IsoneModulesEngine.auctionService.getAuction(auctionId).getString("isSuccess"));

        // The auction still counts among the merchant's unexpired ones until it is deleted.
        assertEquals(1, IsoneModulesEngine.auctionService.getNoExpiredListNameSort(mid).getSize());
        assertTrue(IsoneModulesEngine.auctionService.deleteAuction(auctionId, mid));
        assertEquals(0, IsoneModulesEngine.auctionService.getNoExpiredListNameSort(mid).getSize());
    }

    /** A paid-ad click counts once per visitor address and product. */
    @Test
    public void paidAdClickCountedOncePerVisitor() throws Exception {
        String product = uniq("p_");
        // The first click from an address on a product counts and returns ADDED.
        assertEquals("ADDED", IsoneModulesEngine.keyCtgrAdvService.clickManager("10.0.0.1", product, "c1").getString("status"));
        // A repeat click from the same address on the same product is reported as EXISTED and is
        // not counted again.
        assertEquals("EXISTED", IsoneModulesEngine.keyCtgrAdvService.clickManager("10.0.0.1", product, "c1").getString("status"));
        assertEquals("ADDED", IsoneModulesEngine.keyCtgrAdvService.clickManager("10.0.0.2", product, "c1").getString("status"));
        // An empty address returns ERROR.
        assertEquals("ERROR", IsoneModulesEngine.keyCtgrAdvService.clickManager("", product, "c1").getString("status"));
        // These last two addresses differ only by a leading digit, so the second must be
        // recognised as a new visitor and not as a repeat of the first.
        assertEquals("ADDED", IsoneModulesEngine.keyCtgrAdvService.clickManager("11.0.0.3", product, "c1").getString("status"));
        assertEquals("ADDED", IsoneModulesEngine.keyCtgrAdvService.clickManager("1.0.0.3", product, "c1").getString("status"));
    }

    /** Deleting one merchant's paid ad keeps its category listed while another merchant's ad remains there. */
    @Test
    public void paidAdCategoryStaysWhileAnotherAdUsesIt() throws Exception {
        String category = uniq("pc_");
        // Two different merchants place ads in the same product category.
        JSONObject first = IsoneModulesEngine.keyCtgrAdvService.addKeyCtgrAdv(new JSONObject().put("merchantId", uniq("m_"))
                .put("productCtgrId", category).put("selfDefPrice", "10").put("udcStatus", "DC"), new JSONObject());
        JSONObject second = IsoneModulesEngine.keyCtgrAdvService.addKeyCtgrAdv(new JSONObject().put("merchantId", uniq("m_"))
                .put("productCtgrId", category).put("selfDefPrice", "20").put("udcStatus", "DC"), new JSONObject());
        // "SC" means the delete of the first ad succeeded.
        assertEquals("SC", IsoneModulesEngine.keyCtgrAdvService.deleteKeyCtgrAdv(first.getString("targetId")).getString("operationState"));
        // The category stays in the list of all paid-ad categories because the second ad still
        // uses it.
        assertNotNull(IsoneModulesEngine.keyCtgrAdvService.getAllKCAPC().getSortListObject(category));
        IsoneModulesEngine.keyCtgrAdvService.deleteKeyCtgrAdv(second.getString("targetId"));
        // The category leaves the list once its last ad is deleted.
        assertNull(IsoneModulesEngine.keyCtgrAdvService.getAllKCAPC().getSortListObject(category));
    }

    /** A legacy registration rule gives its points once, however often registration is replayed. */
    @Test
    public void legacyRegistrationRuleGivesPointsOnce() throws Exception {
        long now = System.currentTimeMillis();
        // A registration rule in the head merchant's registration column that gives 5 points and
        // applies to registerAction 1, running from a day ago to a day ahead.
        JSONObject rule = new JSONObject().put("merchantId", "head_merchant").put("columnId", "col_memberRegistration")
                .put("title", "welcome").put("businessType", "registerIntegral").put("isEffected", 1)
                .put("beginTime", now - 86400000L).put("endTime", now + 86400000L)
                .put("condition", new JSONObject().put("registerAction", 1)).put("operation", new JSONObject().put("integral", "5"));
        String ruleId = IsoneModulesEngine.businessRuleService.addObject(rule, "u_sys");
        // A control rule that lists the rule at position 1 with no excluded rules. Without it the
        // rule does not take part in registration.
        JSONObject control = new JSONObject().put("merchantId", "head_merchant").put("columnId", "col_memberRegistration_ComtrolRule")
                .put("isEffected", 1).put("beginTime", now - 86400000L).put("endTime", now + 86400000L)
                .put("condition", new JSONObject().put("listGrid", "[{id:'" + ruleId + "',pos:'1',notDoRules:'[]'}]"));
        String controlId = IsoneModulesEngine.controlRuleService.addControlRule(control, "u_sys");
        try {
            String user = newMember();

            BusinessruleFunction.memberRegistration(user, 1);
            // Registration is replayed for the same member.
            BusinessruleFunction.memberRegistration(user, 1);

            JSONObject account = AccountFunction.getUserAccount(user, "shoppingIntegral");
            // 5 points are stored as 500, so one award and no second one.
            assertEquals(500, AccountFunction.getObjAmount(account.getString("id")));
        } finally {
            // Removing the control rule keeps this rule from giving points at later registrations
            // in other tests.
            IsoneModulesEngine.controlRuleService.deleteControlRule(controlId);
        }
    }

    /** Two registration rules listed without a position both give their points. */
    @Test
    public void registrationRulesWithoutPositionBothApply() throws Exception {
        long now = System.currentTimeMillis();
        String[] ruleIds = new String[2];
        for (int i = 0; i < 2; i++) {
            // Two rules for registerAction 0, giving 5 and 7 points.
            JSONObject rule = new JSONObject().put("merchantId", "head_merchant").put("columnId", "col_memberRegistration")
                    .put("title", "welcome" + i).put("businessType", "registerIntegral").put("isEffected", 1)
                    .put("beginTime", now - 86400000L).put("endTime", now + 86400000L)
                    .put("condition", new JSONObject().put("registerAction", 0)).put("operation", new JSONObject().put("integral", i == 0 ? "5" : "7"));
            ruleIds[i] = IsoneModulesEngine.businessRuleService.addObject(rule, "u_sys");
        }
        // The rules are listed without a pos field, which must not make either one be skipped.
        JSONObject control = new JSONObject().put("merchantId", "head_merchant").put("columnId", "col_memberRegistration_ComtrolRule")
                .put("isEffected", 1).put("beginTime", now - 86400000L).put("endTime", now + 86400000L)
                .put("condition", new JSONObject().put("listGrid", "[{id:'" + ruleIds[0] + "',notDoRules:'[]'},{id:'" + ruleIds[1] + "',notDoRules:'[]'}]"));
        String controlId = IsoneModulesEngine.controlRuleService.addControlRule(control, "u_sys");
        try {
            String user = newMember();
            // Both rules apply to one registration.
            BusinessruleFunction.memberRegistration(user, 0);
            // 5 + 7 = 12 points, stored as 1200.
            assertEquals(1200, points(user));
        } finally {
            IsoneModulesEngine.controlRuleService.deleteControlRule(controlId);
        }
    }

    /** A cash product rebate for every two bought is given for each two in the cart line. */
    @Test
    public void cashRebateCountsEachMultiple() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        long now = System.currentTimeMillis();
        // A cash rebate of 5 for every 2 units of the shop's product, with discountType 1.
        JSONObject rule = new JSONObject().put("merchantId", shop.merchantId).put("title", "two for 5").put("businessType", "productRebate")
                .put("isEffected", 1).put("beginTime", now - 86400000L).put("endTime", now + 86400000L)
                .put("condition", new JSONObject().put("userGroup", "c_101").put("consumeNumber", 2)
                        .put("consumeProduct", "[{id:'" + shop.productId + "'}]"))
                .put("operation", new JSONObject().put("discountType", 1).put("discountPrice", 5));
        String ruleId = IsoneModulesEngine.businessRuleService.addObject(rule, "u_sys");
        // Lists the rebate rule at position 1 in a control rule for the shop's merchant.
        JSONObject control = new JSONObject().put("merchantId", shop.merchantId).put("columnId", "c_m_1229")
                .put("isEffected", 1).put("beginTime", now - 86400000L).put("endTime", now + 86400000L)
                .put("condition", new JSONObject().put("listGrid", "[{id:'" + ruleId + "',pos:'1',notDoRules:'[]'}]"));
        IsoneModulesEngine.controlRuleService.addControlRule(control, "u_sys");
        // A cart line of 4 units, which is two multiples of 2.
        JSONObject item = new JSONObject().put("productId", shop.productId).put("skuId", shop.skuId).put("amount", 4).put("attrs", new JSONObject());
        JSONObject cart = new JSONObject().put("merchantId", shop.merchantId).put("cartType", "common")
                .put("items", new JSONObject().put("i1", item));

        // Binds the rebates to the cart items by writing into the cart object itself.
        IsoneModulesEngine.applyRuleService.orderRebateByCart(shop.buyerId, cart);

        // 2 × 5.00 off 4 units is 2.50 a unit.
        JSONObject bound = cart.getJSONObject("items").getJSONObject("i1").getJSONObject("bindRules").getJSONArray("productRebate").getJSONObject(0);
        // 2.50 a unit, stored as 250.
        assertEquals(250, bound.getLong("price"));
    }

    /** A stored-value card keeps its balance and moves through activation and freezing once each. */
    @Test
    public void storedCardActivationAndFreeze() throws Exception {
        StoredCard card = new StoredCard();
        card.setCardNumber(uniq("SC"));
        card.setObjType("sc");
        card.setBatchId(uniq("b_"));
        // A face value of 10000, stored as given.
        card.setMoney(10000L);
        card.setActivated(0);
        card.setFrozen(0);
        card.setInvalid(0);
        card.setDistribution(0);
        String id = IsoneModulesEngine.storedCardService.addStoredCard(card);
        List<String> ids = new ArrayList<String>();
        ids.add(id);

        // The balance reads back the stored face value of 10000.
        assertEquals(10000, IsoneModulesEngine.storedCardService.getStoredCardBalance(id));
        // Status "0" means the card was activated.
        assertEquals("0", IsoneModulesEngine.storedCardService.activatedStoredCard(ids, "u_sys", "ok").optString("status"));
        // Activating an already activated card is refused with "-2".
        assertEquals("-2", IsoneModulesEngine.storedCardService.activatedStoredCard(ids, "u_sys", "again").optString("status"));
        assertEquals("0", IsoneModulesEngine.storedCardService.freezeStoredCard(ids, "u_sys", "lost").optString("status"));
        StoredCard stored = IsoneModulesEngine.storedCardService.getStoredCard(id);
        assertEquals(StoredCardState.ACTIVATED.YES.key, stored.getActivated().intValue());
        // Both flags are set to their YES keys, so the freeze did not undo the activation.
        assertEquals(StoredCardState.FROZEN.YES.key, stored.getFrozen().intValue());
    }

    /** A card stored without a face value takes a top-up. */
    @Test
    public void storedCardWithoutFaceValueTakesTopUp() throws Exception {
        // This card gets no setMoney call, so it has no face value, and it is already activated.
        StoredCard card = new StoredCard();
        card.setCardNumber(uniq("SC"));
        card.setObjType("sc");
        card.setBatchId(uniq("b_"));
        card.setActivated(1);
        card.setFrozen(0);
        card.setInvalid(0);
        card.setDistribution(0);
        String id = IsoneModulesEngine.storedCardService.addStoredCard(card);

        // A recharge of 20 as a float.
        JSONObject result = IsoneModulesEngine.storedCardService.updateStoredCardBalance(id, "recharge", 20f, "u_sys", "top-up", "", "head_merchant");
        assertEquals(result.toString(), "0", result.optString("status"));
        // The 20 is stored as 2000, added to a balance that starts from nothing.
        assertEquals(2000, IsoneModulesEngine.storedCardService.getStoredCardBalance(id));
    }

    /** A batch of the seeded stored-value card type gets its cards, numbered by the type's rule; a second run adds none. */
    @Test
    public void storedCardBatchGeneratesCards() throws Exception {
        // A batch of 2 cards worth 5000 each, with random 6-digit passwords, of the seeded
        // stored-card type.
        StoredCardBatch batch = new StoredCardBatch();
        batch.setCode(uniq("scb"));
        batch.setObjType(StoredCardState.TYPE.objType_storedCard.name());
        batch.setScTypeId(uniq("sct_"));
        batch.setQuantity(2L);
        batch.setMoney(5000L);
        batch.setRandomPwd("true");
        batch.setPwdLength("6");
        batch.setMerchantId("head_merchant");
        String batchId = IsoneModulesEngine.storedCardBatchService.addStoredCardBatch(batch);
        AsynGenerateStoredCard generate = new AsynGenerateStoredCard();
        generate.setBatchId(batchId);
        generate.setMerchantId("head_merchant");
        generate.setUserId("u_0");
        // Runs the card generation twice, in the calling thread; the second run must not add cards
        // to the batch.
        generate.run();
        generate.run();
        List<SortListObject> cards = IsoneModulesEngine.storedCardService.getStoredCardList(batchId).getRange(0, -1);
        // Only the 2 cards in the batch quantity exist.
        assertEquals(2, cards.size());
        StoredCard card = IsoneModulesEngine.storedCardService.getStoredCard(cards.get(0).getObjid());
        // The card number follows the type's numbering rule, which this test checks only through
        // the leading "8".
        assertTrue(card.getCardNumber(), card.getCardNumber().startsWith("8"));
        assertEquals(5000L, card.getMoney().longValue());
    }

    /**
     * Same as the member helper in the points test, with a different login prefix; it fails on any
     * reply code other than "0".
     */
    static String newMember() throws Exception {
        JSONObject added = new UserAdd().exec(new JSONObject().put("appMerchantId", "head_merchant")
                .put("loginId", uniq("rf")).put("password", "secret1"));
        assertEquals(added.toString(), "0", added.optString("code"));
        return added.getString("userId");
    }

    /**
     * A member without a shoppingIntegral account has 0 points, so the result can be compared
     * before any points are booked.
     */
    static long points(String user) throws Exception {
        JSONObject account = AccountFunction.getUserAccount(user, "shoppingIntegral");
        return account == null ? 0 : AccountFunction.getObjAmount(account.getString("id"));
    }

    /** Under the platform's referral plan a registration rewards both the referrer and the new member. */
    @Test
    public void referralPlanRewardsBothMembers() throws Exception {
        long now = System.currentTimeMillis();
        RecommendMemberGivePointRule rule = new RecommendMemberGivePointRule();
        rule.setName("refer a friend");
        rule.setEnabled(true);
        rule.setBeginDate(new Date(now - 86400000L));
        rule.setEndDate(new Date(now + 86400000L));
        rule.setBehavior(Behavior.register);
        // The referrer gets 3 points and the new member 1, both only for the register behaviour.
        rule.setRecommenderPoint(new BigDecimal("3"));
        rule.setRecommendedPoint(new BigDecimal("1"));
        GeneralObject ruleRef = new GeneralObject();
        // The plan refers to the stored rule by its id only.
        ruleRef.setId(IsoneBusinessRuleEngineEx.ruleService.addRule(rule));
        GeneralRulePlan plan = new GeneralRulePlan();
        plan.setName("referral");
        plan.setEnabled(true);
        plan.setBeginDate(new Date(now - 86400000L));
        plan.setEndDate(new Date(now + 86400000L));
        plan.setRules(new ArrayList<GeneralObject>());
        plan.getRules().add(ruleRef);

        IBusinessPlanService plans = IsoneBusinessRuleEngineEx.recommendMemberPlanService;
        // Keeps the head merchant's current effective referral plan, which may be null, so it can
        // be put back afterwards.
        IBusinessPlanService.EffectivePlan before = plans.getEffectiveBusinessPlan("head_merchant");
        // Adds the plan and makes it effective at once for the referral execution point.
        plans.setEffectiveBusinessPlanNow("head_merchant", plans.addPlan("head_merchant", plan), EnumExecutionPoint.RECOMMEND_MEMBER);
        try {
            String referrer = newMember();
            String friend = newMember();
            // A shopping behaviour matches no rule in the plan, so no points are given.
            IsoneBusinessRuleEngineEx.recommendMemberPlanExecutor.executePlan("head_merchant", referrer, friend, Behavior.shopping);
            assertEquals(0, points(referrer));

            IsoneBusinessRuleEngineEx.recommendMemberPlanExecutor.executePlan("head_merchant", referrer, friend, Behavior.register);
            // 3 points are stored as 300 for the referrer, and 1 point as 100 for the new member.
            assertEquals(300, points(referrer));
            assertEquals(100, points(friend));
        } finally {
            // With no earlier plan, the referral point is left with none; otherwise the earlier
            // plan becomes effective again.
            if (before == null) {
                plans.cancelEffectiveBusinessPlanNow("head_merchant", EnumExecutionPoint.RECOMMEND_MEMBER);
            } else {
                plans.setEffectiveBusinessPlanNow("head_merchant", before.getPlanId(), EnumExecutionPoint.RECOMMEND_MEMBER);
            }
        }
    }

    /** A card record with a chosen batch is totalled into the use-card messages under that batch's name. */
    @Test
    public void useCardMessagesTotalTheChosenBatch() throws Exception {
        // Only the batch name is set; the message takes it from here.
        GeneralObject batch = new GeneralObject();
        batch.setName("B");
        CardRecord record = new CardRecord();
        record.setSelectedBatch(batch);
        record.setAmount(3);
        OrderUseCardRule rule = new OrderUseCardRule();
        rule.setName("coupons");
        UseCardResult result = new UseCardResult();
        result.setRule(rule);
        // One card record, for batch B and an amount of 3.
        result.setAvailableCardRules(java.util.Collections.singletonList(record));
        result.setRecommendStrings(new ArrayList<String>());
        // Expects one message combining the rule name, the batch name in brackets and the amount
        // of 3, in the program's own wording.
        assertEquals("[coupons：可使用（B）3元]", result.calculateUserFriendlyMessages().toString());
    }

    /** An item below a delivery-fee rule's minimum cost gets no delivery discount. */
    @Test
    public void productDeliveryFeeRuleKeepsItsMinimumCost() throws Exception {
        // A single range from 0 to 1000 that would give 5 off.
        Range range = new Range();
        range.setBeginAmount(BigDecimal.ZERO);
        range.setEndAmount(new BigDecimal(1000));
        range.setAmount(new BigDecimal(5));
        ProductDeliveryFeeRule rule = new ProductDeliveryFeeRule();
        // The rule needs an item cost of at least 100; this item's total price of 50 is below it.
        rule.setMinCost(new BigDecimal(100));
        rule.setDiscounts(java.util.Collections.singletonList(range));
        DeliveryRuleResult delivery = new DeliveryRuleResult();
        delivery.setRuleId("d1");
        delivery.setTotalPrice(new BigDecimal(10));
        BuyOrderOrCart oc = new BuyOrderOrCart();
        oc.setAvailableDeliveryRuleResults(java.util.Collections.singletonList(delivery));
        oc.setSelectedDeliveryRuleId("d1");
        BuyItem item = new BuyItem();
        item.setTotalPrice(new BigDecimal(50));

        // No promotion context is given, which leaves the minimum cost as the only reason to
        // refuse.
        RuleResult result = new ProductDeliveryFeeExecutor().applyRuleResult(oc, item, null, "head_merchant", "u_0", rule);
        assertFalse(result.isApplied());
        // The order's total delivery fee discount stays at zero.
        assertEquals(0, oc.getTotalDeliveryFeeDiscount().signum());
    }

    /** A task queue definition added to the repository is kept: a second add of its name is refused. */
    @Test
    public void addedTaskQueDefinitionIsKept() throws Exception {
        // Saves the raw bytes of the task repository, so the definition added here can be removed
        // afterwards.
        byte[] before = StaticPigeonEngine.pigeon.getFlexObjectFactory().getBytes("_taskrepos");
        TaskQueDefinition def = new TaskQueDefinition();
        def.setName(uniq("que_"));
        def.setClassName(DefaultTaskQue.class.getName());
        try {
            // The first add of a new name succeeds.
            assertTrue(TaskQueFactory.addTaskQueDefinition(def));
            // A second add under the same name is refused, which shows the first one was kept.
            assertFalse(TaskQueFactory.addTaskQueDefinition(def));
        } finally {
            // Writes the saved bytes back, leaving the repository as it was before the test for
            // the other tests.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveBytes("_taskrepos", before);
        }
    }

    /** A trial search by price range finds the merchant's trial of 12.50 between 10 and 15, and not from 15 up. */
    @Test
    public void trialIsFoundByPriceRange() throws Exception {
        String mid = ShopFixture.shop().merchantId;
        long now = System.currentTimeMillis();
        // A trial priced at 12.50 that runs from a day ago to a day ahead.
        JSONObject trial = new JSONObject().put("merchantId", mid).put("price", "12.50").put("buyTime", (now - 86400000L) + "-" + (now + 86400000L));
        String id = IsoneModulesEngine.trialOnService.addTrialOnByColumn(trial, "u_1", "c1", mid);
        TrialOnSearchArgs args = new TrialOnSearchArgs();
        args.setMerchantId(mid);
        // The first search filters by merchant only and must return this trial's id alone, which
        // also shows that it has been indexed before the price bounds are set.
        assertEquals(java.util.Collections.singletonList(id), ReportFileJobsTest.searchUntilFound(args, "slow"));
        // Price bounds are given in hundredths, so 1000 to 1500 is 10 to 15, and 1250 lies inside.
        args.setLowTotalPrice(1000);
        args.setHighTotalPrice(1500);
        assertEquals(java.util.Collections.singletonList(id), IsoneFulltextSearchEngine.searchServices.search(args).getLists());
        args.setLowTotalPrice(1500);
        // With 1500 as the lower bound, the trial at 1250 falls below it, so the search returns no
        // results.
        args.setHighTotalPrice(-1);
        assertEquals(0, IsoneFulltextSearchEngine.searchServices.search(args).getTotal());
    }
}
