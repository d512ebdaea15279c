package net.taltevan.isone.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.open.businessrule.BusinessRuleAdd;

import java.util.List;

import net.taltevan.isone.functions.adv.AdvFunction;
import net.taltevan.isone.modules.alipayqrcode.bean.QRCodeArgBean;
import net.taltevan.isone.modules.groupon.process.GroupOnTodayQueueProcess;
import net.taltevan.isone.modules.lottery.LotteryUtil;
import net.taltevan.isone.modules.lottery.bean.Award;
import net.taltevan.isone.modules.present.PresentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of section F (promotions and marketing), through the engines the program wires. */
public class PromotionJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    /** Job 63: a rule added through the open API lands in the merchant's effective buy-flow plan. */
    @Test
    public void promotionRuleJoinsEffectivePlan() throws Exception {
        String mid = uniq("m_");
        BuyFlowPlan plan = new BuyFlowPlan();
        plan.setName("plan");
        plan.setProductRules(new ArrayList<GeneralObject>());
        plan.setOrderRules(new ArrayList<GeneralObject>());
        String planId = IsoneBusinessRuleEngineEx.buyFlowPlanService.addPlan(mid, plan);
        IsoneBusinessRuleEngineEx.buyFlowPlanService.setEffectiveBusinessPlanNow(mid, planId, EnumExecutionPoint.BUY_FLOW);

        JSONObject params = new JSONObject("{ruleType:'pds',merchantId:'" + mid + "',rule:{name:'10 off',enabled:true,"
                + "beginDate:" + (System.currentTimeMillis() - 86400000L) + ",endDate:" + (System.currentTimeMillis() + 86400000L) + ","
                + "discounts:[{beginAmount:100,amount:10}]}}");
        assertEquals("0", BusinessRuleAdd.addRule(params).optString("code"));

        BuyFlowPlan stored = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(mid, planId);
        assertEquals(1, stored.getProductRules().size());
        BusinessRule rule = IsoneBusinessRuleEngineEx.ruleService.getRule(stored.getProductRules().get(0).getId());
        assertTrue(rule instanceof ProductDiscountRule);
        assertEquals("10 off", rule.getName());

        params.getJSONObject("rule").put("discounts", new org.json.JSONArray("[{beginAmount:100,amount:-1}]"));
        assertEquals("11", BusinessRuleAdd.addRule(params).optString("code"));
        params.put("ruleType", "x");
        assertEquals("100", BusinessRuleAdd.addRule(params).optString("code"));
    }

    static boolean contains(ISortList list, String id) throws Exception {
        if (list == null) {
            return false;
        }
        for (SortListObject o : list.getRange(0, (int) list.getSize())) {
            if (id.equals(o.getObjid())) {
                return true;
            }
        }
        return false;
    }

    /** Job 65: a present is listed for its merchant and column, and one without stock is not offered. */
    @Test
    public void presentListedButNotOfferedWithoutStock() throws Exception {
        String mid = uniq("m_");
        JSONObject present = new JSONObject().put("merchantId", mid).put("columnId", "c1").put("productId", uniq("p_"));
        String id = IsoneModulesEngine.presentService.addObject(present);
        assertEquals(id, IsoneModulesEngine.presentService.getSortListObject(mid, "c1").get(0).getObjid());
        assertEquals(present.optString("productId"), IsoneModulesEngine.presentService.getObjectByID(id).optString("productId"));
        assertTrue(PresentUtil.getPresentList(mid, "c1").isEmpty());
    }

    /** Job 69: a lottery draw gives the award once, records the hit, and a used-up award is not drawn again. */
    @Test
    public void lotteryDrawGivesAwardOnce() throws Exception {
        JSONObject lottery = new JSONObject("{name:'draw',ruleType:'NormalLotteryRule',amount:100,"
                + "awards:[{id:'a1',name:'mug',type:'other',hitPercent:100,prizeAmount:1}]}");
        IsoneModulesEngine.lotteryService.addLotteryInfo(lottery, uniq("m_"));
        String lotteryId = lottery.getString("id");
        String user = uniq("u_");
        Award award = null;
        for (int i = 0; i < 20 && award == null; i++) {
            award = LotteryUtil.doAward(lotteryId, user);   // a draw of 0 wins nothing
        }
        assertNotNull(award);
        assertEquals("a1", award.getId());
        assertEquals(0, IsoneModulesEngine.lotteryService.getAwardCount(lotteryId, "a1"));
        assertEquals("a1", LotteryUtil.getLastHitAwardByLotteryId(lotteryId, user).getHitAwardId());
        assertFalse(LotteryUtil.isMatchLotteryRule(lotteryId, user));   // one draw a day
        assertNull(LotteryUtil.doAward(lotteryId, uniq("u_")));        // stock is used up
    }

    /** Job 70: the group-buy queue process files an ended group buy into its merchant's expired list. */
    @Test
    public void groupOnQueueFilesExpiredGroupBuy() throws Exception {
        String mid = uniq("m_");
        long now = System.currentTimeMillis();
        JSONObject ended = new JSONObject().put("merchantId", mid).put("columnId", "c1")
                .put("buyTime", (now - 5 * 86400000L) + "-" + (now - 3 * 86400000L));
        String endedId = IsoneModulesEngine.groupOnService.addGroupOn(ended, "u_1", mid);
        JSONObject running = new JSONObject().put("merchantId", mid).put("columnId", "c1")
                .put("buyTime", (now - 86400000L) + "-" + (now + 3 * 86400000L));
        String runningId = IsoneModulesEngine.groupOnService.addGroupOn(running, "u_1", mid);

        GroupOnTodayQueueProcess.run(new String[0]);

        ISortList expired = IsoneModulesEngine.groupOnService.getMerchantExpiredList(mid);
        assertTrue(contains(expired, endedId));
        assertFalse(contains(expired, runningId));
    }

    /** Job 74: the storefront shows a slot's ads in position order, only those switched on. */
    @Test
    public void advertisingSlotShowsActiveAdsInOrder() throws Exception {
        String mid = uniq("m_");
        String placeId = IsoneModulesEngine.advService.addAdvPlace(new JSONObject().put("name", "top").put("columnId", "c1"), "c1");
        String second = IsoneModulesEngine.advService.addAdvertising(new JSONObject().put("pos", "2").put("showtype", "0").put("isShow", "1"), placeId, "N", mid);
        String first = IsoneModulesEngine.advService.addAdvertising(new JSONObject().put("pos", "1").put("showtype", "0").put("isShow", "1"), placeId, "N", mid);
        IsoneModulesEngine.advService.addAdvertising(new JSONObject().put("pos", "3").put("showtype", "0").put("isShow", "0"), placeId, "N", mid);

        List<JSONObject> shown = AdvFunction.getAdvertisingList(placeId, mid);
        assertEquals(2, shown.size());
        assertEquals(first, shown.get(0).getString("id"));
        assertEquals(second, shown.get(1).getString("id"));

        IsoneModulesEngine.advService.deleteAdvertising(first, placeId, mid);
        assertEquals(1, AdvFunction.getAdvertisingList(placeId, mid).size());
    }

    /** Job 76: a hot keyword is found by name, moved, and gone once deleted. */
    @Test
    public void hotKeywordLifecycle() throws Exception {
        String name = uniq("kw");
        JSONObject kw = new JSONObject().put("name", name).put("pos", 1);
        IsoneModulesEngine.keywordService.addKeyword(kw);
        String id = kw.getString("id");
        assertEquals(id, IsoneModulesEngine.keywordService.checkKeyword(name).getString("id"));

        IsoneModulesEngine.keywordService.updateKeyword(new JSONObject().put("id", id).put("name", name).put("pos", 2));
        assertEquals(2, IsoneModulesEngine.keywordService.getKeyword(id).getInt("pos"));

        IsoneModulesEngine.keywordService.deleteKeyword(id);
        assertNull(IsoneModulesEngine.keywordService.checkKeyword(name));
    }

    /** Job 77: a CPS affiliate is found by user, and one order is logged for it only once. */
    @Test
    public void cpsAffiliateLogsEachOrderOnce() throws Exception {
        String user = uniq("u_");
        String memberId = IsoneModulesEngine.iCpsService.addCpsMember(new JSONObject().put("userId", user));
        assertEquals(memberId, IsoneModulesEngine.iCpsService.getCpsMemberByKey(user).getString("id"));

        String order = uniq("o_");
        String logId = IsoneModulesEngine.iCpsService.checkCpsLog(memberId, "order", order);
        assertNotNull(logId);
        assertEquals(logId, IsoneModulesEngine.iCpsService.checkCpsLog(memberId, "order", order));
        assertTrue(contains(IsoneModulesEngine.iCpsService.getCpsLogsList(memberId + "_order"), logId));
    }

    /** Job 79: a merchant's survey takes questions and answer sheets, and deleting it leaves the platform list too. */
    @Test
    public void surveyCollectsAnswers() throws Exception {
        String mid = uniq("m_");
        JSONObject survey = new JSONObject().put("title", "how was it");
        IsoneModulesEngine.surveyService.addSurvey(survey, mid);
        String surveyId = survey.getString("id");
        IsoneModulesEngine.surveyService.addQuestion(new JSONObject().put("title", "q1"), mid, surveyId);
        assertEquals(1, IsoneModulesEngine.surveyService.getQuestionList(mid, surveyId).getSize());
        IsoneModulesEngine.surveyService.addAnswerSheet(new JSONObject().put("q1", "good"), surveyId);
        assertEquals(1, IsoneModulesEngine.surveyService.getAnswerSheetList(surveyId).getSize());
        assertTrue(contains(IsoneModulesEngine.surveyService.getSurveyList("head_merchant"), surveyId));

        IsoneModulesEngine.surveyService.deleteSurvey(surveyId, mid);
        assertFalse(contains(IsoneModulesEngine.surveyService.getSurveyList(mid), surveyId));
        assertFalse(contains(IsoneModulesEngine.surveyService.getSurveyList("head_merchant"), surveyId));
        assertNull(IsoneModulesEngine.surveyService.getSurvey(surveyId));
    }

    /** Job 80: a QR-code campaign is stored under a qrc_ id, listed for its merchant and removed again. */
    @Test
    public void qrCodeCampaignLifecycle() throws Exception {
        String mid = uniq("m_");
        QRCodeArgBean bean = new QRCodeArgBean();
        bean.setMerchantId(mid);
        bean.setProductTitle("tea");
        String id = IsoneModulesEngine.qrCodeService.addQRCodeInfo(bean);
        assertTrue(id.startsWith("qrc_"));
        assertEquals("tea", IsoneModulesEngine.qrCodeService.getQRCodeArg(id).getProductTitle());
        assertTrue(contains(IsoneModulesEngine.qrCodeService.getQRCodeArgList(mid), id));

        assertEquals("-2", IsoneModulesEngine.qrCodeService.deleteQRCodeInfo("x_" + id));
        assertEquals("0", IsoneModulesEngine.qrCodeService.deleteQRCodeInfo(id));
        assertNull(IsoneModulesEngine.qrCodeService.getQRCodeArg(id));
        assertFalse(contains(IsoneModulesEngine.qrCodeService.getQRCodeArgList(mid), id));
    }
}
