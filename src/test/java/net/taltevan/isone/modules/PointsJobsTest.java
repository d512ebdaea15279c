/*
 * Runs the points, wallet, online recharge, review and telecom-swap code end to end against the
 * static engines that ProgramContext sets up before the first test. Each test creates its own
 * members, rules, orders or merchants under names made unique with a nanosecond suffix, so the
 * tests can share one store without reading each other's records. Background work is run by
 * calling the job processes directly, and where an index is involved the test polls until the
 * results appear. Two tests start a local HTTP server as the charge endpoint, and one swaps the
 * merchant credit service for a failing one and restores it afterwards.
 */
package net.taltevan.isone.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsSearchArgs;
import net.taltevan.isone.modules.account.IAccountServiceExt;
import net.taltevan.isone.modules.account.logreport.LogReportService;
import net.taltevan.isone.modules.account.logreport.task.AddLogReportTask;
import net.taltevan.isone.modules.credit.AppraiseUtil;
import net.taltevan.isone.modules.credit.appraise.IProductAppraiseService;
import net.taltevan.isone.modules.credit.appraise.task.CreditAppraiseEffectTask;
import net.taltevan.isone.modules.credit.credit.IMerchantCreditService;
import net.taltevan.isone.modules.credit.credit.impl.NormalMerchantCreditService;
import net.taltevan.isone.modules.integralrule.IntegralRuleHelper;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.user.IUserService;
import net.taltevan.isone.modules.user.LoginUtil;
import net.taltevan.isone.open.user.UserAdd;
import net.taltevan.isonepayclient.bean.Config;
import net.taltevan.isonepayclient.bean.OnlineChargeOrderEx;
import net.taltevan.isonepayclient.process.DoOnlineChargeProcess;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.thirdinterface.IsoneThirdInterfacesEngine;
import net.taltevan.thirdinterface.jfshare.service.MD5;
import net.taltevan.thirdinterface.jfshare.service.impl.TelecomIntegralSwapImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The points, wallet and credit jobs, through the engines the program wires. */
public class PointsJobsTest {

    /**
     * Runs once before any test so the static engine fields that every test reads are filled in.
     */
    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    /**
     * The nanosecond suffix gives ids that differ from one call to the next, so a rerun or another
     * test does not find a record already stored under the same key.
     */
    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    /**
     * Registers a member of the head merchant through the open user API and returns its user id.
     * If the reply code is not "0", the whole reply becomes the failure message, so the test stops
     * here instead of failing later on a missing user.
     */
    static String newMember() throws Exception {
        JSONObject p = new JSONObject().put("appMerchantId", "head_merchant").put("loginId", uniq("pts")).put("password", "secret1");
        JSONObject r = new UserAdd().exec(p);
        assertEquals(r.toString(), "0", r.optString("code"));
        return r.getString("userId");
    }

    /** A wallet is recharged and spent, an overdraft is refused, and each movement is logged. */
    @Test
    public void walletRechargeSpendAndRefusedOverdraft() throws Exception {
        String user = newMember();
        // This eight-argument overload credits 500 and creates the wallet account, which the later
        // debits and the lookup by user depend on.
        assertTrue(IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "eWallet", 500, "top up", "u_sys",
                "objType_user", "transationType_recharge"));
        // The ten-argument overload with a null last-but-one argument and false debits 200, which
        // leaves 300.
        assertTrue(IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "eWallet", -200, "buy", "u_sys",
                "objType_user", "transationType_order", null, false));
        // Debiting 1000 from 300 would go negative, so the call is expected to return false and
        // leave the balance unchanged.
        assertFalse(IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "eWallet", -1000, "buy", "u_sys",
                "objType_user", "transationType_order", null, false));

        JSONObject account = AccountFunction.getUserAccount(user, "eWallet");
        String accountId = account.getString("id");
        // 500 - 200 = 300. The refused debit must not have touched the balance.
        assertEquals(300, AccountFunction.getObjAmount(accountId));
        // Only the two accepted movements are logged; the refused overdraft adds no log entry.
        assertEquals(2, IsoneModulesEngine.accountLogsService.getAccountLogsByObjId(accountId).getSize());
    }

    /** A first spend without an account is refused as an overdraft; a balance back at zero clears its real value. */
    @Test
    public void walletFirstOverdraftRefusedAndZeroBalanceClearsRealValue() throws Exception {
        String user = newMember();
        // The member has no wallet account yet, so a first debit counts as an overdraft and is
        // refused rather than opening an account with a negative balance.
        assertFalse(IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "eWallet", -200, "buy", "u_sys",
                "objType_user", "transationType_order", null, false));

        IAccountServiceExt ext = IsoneModulesEngine.accountServiceExt;
        // Each call passes two amounts: the balance change and a separate real-value change, here
        // 1000 and 800.
        assertTrue(ext.updateUserAccount(user, "head_merchant", "myWallet", "transationType_recharge", 1000, 800, "top up", "u_sys", null, "").optBoolean("status"));
        // Takes the balance back to 0 (1000 - 1000), while the real values alone would leave 800 -
        // 500 = 300.
        assertTrue(ext.updateUserAccount(user, "head_merchant", "myWallet", "transationType_order", -1000, -500, "buy", "u_sys", null, "").optBoolean("status"));
        // The real value is kept under the account id with "_real" appended. The test expects 0,
        // not 300, because the balance itself has reached zero.
        assertEquals(0, ext.getAccountBalance(ext.getId(user, "head_merchant", "myWallet") + "_real"));
    }

    /** An earning rule gives a share of the payment as points, once a day as it says. */
    @Test
    public void integralRuleAwardsPercentOncePerDay() throws Exception {
        String user = newMember();
        String ruleId = uniq("r");
        // perPercent "Y" makes value "5" a percentage of the amount passed to executeRule. Cycle
        // "day" with totalTimes 1 allows one run a day.
        IsoneModulesEngine.integralRuleService.updateIntegralRule(ruleId, new JSONObject().put("id", ruleId).put("name", "buy")
                .put("enabled", "Y").put("cycle", "day").put("totalTimes", 1).put("ruleType", "award")
                .put("perPercent", "Y").put("value", "5"));

        // With a payment of 1999, 5 percent is 99.95, which the test expects to be booked as 100
        // points.
        assertTrue(IntegralRuleHelper.executeRule("head_merchant", user, ruleId, 1999));
        JSONObject account = AccountFunction.getUserAccount(user, "activitiesIntegral");
        // The award goes to the member's activitiesIntegral account, which this first run creates.
        assertEquals(100, AccountFunction.getObjAmount(account.getString("id")));

        // A second run on the same day goes past totalTimes 1, so it is refused and the balance
        // stays at 100.
        assertFalse(IntegralRuleHelper.executeRule("head_merchant", user, ruleId, 1999));
        assertEquals(100, AccountFunction.getObjAmount(account.getString("id")));
    }

    /**
     * Builds a fixed-value rule that awards "10" per run, with the given cycle, a run quota and an
     * interval (timeSpace) between runs, and returns its unique id.
     */
    static String fixedRule(String cycle, int totalTimes, long timeSpace) throws Exception {
        String ruleId = uniq("r");
        IsoneModulesEngine.integralRuleService.updateIntegralRule(ruleId, new JSONObject().put("id", ruleId).put("name", "sign in")
                .put("enabled", "Y").put("cycle", cycle).put("totalTimes", totalTimes).put("timeSpace", timeSpace)
                .put("ruleType", "award").put("value", "10"));
        return ruleId;
    }

    /** A rule with an interval waits it out after its first run too. */
    @Test
    public void integralRuleWaitsItsIntervalAfterFirstRun() throws Exception {
        String user = newMember();
        // The quota of 5 a day would allow a second run, so only the 3600 interval can explain why
        // the next call is refused.
        String ruleId = fixedRule("day", 5, 3600);
        assertTrue(IntegralRuleHelper.executeRule("head_merchant", user, ruleId, 0));
        // This run comes straight after the first, well inside the interval, so it is refused even
        // though the rule has no earlier log.
        assertFalse(IntegralRuleHelper.executeRule("head_merchant", user, ruleId, 0));
        // A single run with a payment of 0 books the fixed value of 10.
        assertEquals(10, AccountFunction.getObjAmount(AccountFunction.getUserAccount(user, "activitiesIntegral").getString("id")));
    }

    /** A monthly quota used up in this month a year ago is a new cycle now. */
    @Test
    public void integralRuleMonthOfEarlierYearIsNewCycle() throws Exception {
        String user = newMember();
        String ruleId = fixedRule("month", 1, 0);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        String then = String.valueOf(lastYear.getTimeInMillis());
        // Seeds the member's rule log as if the monthly quota had been used once in the same
        // calendar month one year earlier.
        IsoneModulesEngine.integralRuleService.updateNearestRuleLog(user, new JSONObject().put("userId", user)
                .put(ruleId, new JSONObject().put("firstDoTime", then).put("lastDoTime", then).put("doCount", "1")));
        // Comparing only the month number would treat the log as this month and refuse the run, so
        // success shows that the year is compared too.
        assertTrue(IntegralRuleHelper.executeRule("head_merchant", user, ruleId, 0));
        // doCount goes back to 1 for the new cycle instead of rising to 2 from the seeded log.
        assertEquals(1, IsoneModulesEngine.integralRuleService.getNearestRuleLog(user).getJSONObject(ruleId).optInt("doCount"));
    }

    /** A rule whose points could not be booked is not reported as run. */
    @Test
    public void integralRuleFailsWhenNoPointsMove() throws Exception {
        // The user id was never registered, so there is no account for the points to go into, and
        // the rule must report failure rather than success.
        assertFalse(IntegralRuleHelper.executeRule("head_merchant", uniq("u_"), fixedRule("day", 5, 0), 0));
    }

    /**
     * The reply body for the local charge endpoint. The handler reads it on every request, so each
     * test phase sets it before running the process.
     */
    static String chargeAnswer;

    /**
     * Searches for the order in a window from one day back to one day ahead, reading the first
     * 1000 paid orders and then the first 1000 failed ones. An order found in neither list is
     * reported as "waiting".
     */
    static String stateOf(String orderId) throws Exception {
        Date from = new Date(System.currentTimeMillis() - 86400000L);
        Date to = new Date(System.currentTimeMillis() + 86400000L);
        for (OnlineChargeOrderEx o : IsoneModulesEngine.isonePayService.getPaidChargeOrder(from, to, 0, 1000).getList()) {
            if (o.getMerchantOrderNo().equals(orderId)) {
                return "paid";
            }
        }
        for (OnlineChargeOrderEx o : IsoneModulesEngine.isonePayService.getFailedChargeOrder(from, to, 0, 1000).getList()) {
            if (o.getMerchantOrderNo().equals(orderId)) {
                return "failed";
            }
        }
        return "waiting";
    }

    /**
     * Waiting recharge orders are sent to the is1pay charge URL (a server among the tests,
     * on this machine) and filed as paid or failed by its answer.
     */
    @Test
    public void onlineRechargeFiledByChargeAnswer() throws Exception {
        // Port 0 lets the operating system pick a free port, which the test reads back from
        // getAddress() to build the charge URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with the current chargeAnswer as a 200 reply whose length matches
        // the body bytes.
        server.createContext("/charge", exchange -> {
            byte[] body = chargeAnswer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String mid = uniq("m_");
            Config config = new Config();
            config.setIs1MerchantId("is1_" + mid);
            config.setAppId("app1");
            config.setAppKey("0123456789abcdef01234567");
            config.setMerchantAccountNo("acc1");
            config.setChargeUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/charge");
            // Stores the is1pay settings for a new merchant id, so the process sends this
            // merchant's orders to the local server.
            IsoneModulesEngine.isonepayConfigService.saveConfig(mid, config);

            String refused = uniq("pay_");
            IsoneModulesEngine.isonePayService.addChargeOrder(mid, "u_1", refused, "10.00");
            // A reply with success false is expected to file the order as failed.
            chargeAnswer = "{\"success\":false,\"errorCode\":5,\"msg\":\"no money\"}";
            // Processes the waiting charge orders once, in the calling thread, so the order's
            // state can be read straight afterwards.
            DoOnlineChargeProcess.run(new String[0]);
            assertEquals("failed", stateOf(refused));

            String charged = uniq("pay_");
            IsoneModulesEngine.isonePayService.addChargeOrder(mid, "u_1", charged, "10.00");
            // The same merchant settings with a success reply should now file the second order as
            // paid.
            chargeAnswer = "{\"success\":true,\"errorCode\":0}";
            DoOnlineChargeProcess.run(new String[0]);
            assertEquals("paid", stateOf(charged));
        } finally {
            // Stopping with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** A charge call that throws (its URL answers no charge result) leaves that order waiting; the others are still charged. */
    @Test
    public void onlineRechargeGoesOnPastFailedCall() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/charge", exchange -> {
            // The server only ever answers with success, so the later order can fail only because
            // of its URL.
            byte[] body = "{\"success\":true,\"errorCode\":0}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String[] orders = new String[2];
            for (int i = 0; i < 2; i++) {
                String mid = uniq("m_");
                Config config = new Config();
                config.setIs1MerchantId("is1_" + mid);
                config.setAppId("app1");
                config.setAppKey("0123456789abcdef01234567");
                config.setMerchantAccountNo("acc1");
                // the later order, read first, goes to a URL with no charge service
                config.setChargeUrl("http://127.0.0.1:" + server.getAddress().getPort() + (i == 0 ? "/charge" : "/none"));
                IsoneModulesEngine.isonepayConfigService.saveConfig(mid, config);
                orders[i] = uniq("pay_");
                IsoneModulesEngine.isonePayService.addChargeOrder(mid, "u_1", orders[i], "10.00");
                // The short pause gives the two orders different creation times, so the order in
                // which they are read is fixed.
                Thread.sleep(5);
            }
            DoOnlineChargeProcess.run(new String[0]);
            assertEquals("paid", stateOf(orders[0]));
            // The order whose call threw stays waiting, neither paid nor failed, while the other
            // order in the same run is still paid.
            assertEquals("waiting", stateOf(orders[1]));
        } finally {
            server.stop(0);
        }
    }

    /** A buyer rates the product of a placed order; the review is stored and the seller told. */
    @Test
    public void buyerReviewsOrderedProduct() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // Places an order for one unit, which gives a real order id for the review to refer to.
        JSONObject order = shop.placeOrder(1);
        String orderId = order.getString("id");
        JSONArray review = new JSONArray().put(new JSONObject().put("apprType", "U2P").put("star", "5").put("comment", "fine tea")
                .put("productInfo", new JSONObject().put("productId", shop.productId).put("logo", "")));

        assertEquals("ok", IsoneModulesEngine.creditService.creatingAppraise(orderId, shop.buyerId, shop.merchantId, review));
        // A product review is stored under "appr_" + order id + "_" + product id, and its rating
        // sits under its apprType key.
        JSONObject appraise = IsoneModulesEngine.creditService.getAppraise("appr_" + orderId + "_" + shop.productId);
        assertEquals("5", appraise.getJSONObject("U2P").getString("star"));
        assertEquals(shop.buyerId, appraise.getJSONObject("buyerInfo").getString("userId"));

        // An order id that was never placed is refused with this message string instead of "ok".
        assertEquals("the order is not exist.", IsoneModulesEngine.creditService.creatingAppraise(uniq("o_"), shop.buyerId, shop.merchantId, review));
    }

    /** Each review item keeps only its own seller message; a shop rating with a bad star is refused. */
    @Test
    public void reviewItemsKeepOwnMessageAndRefuseBadStars() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject order = shop.placeOrder(1);
        String orderId = order.getString("id");
        // The seller id is taken from the order, because a shop review is keyed by that id.
        String sellerId = order.getString("merchantId");
        JSONArray review = new JSONArray().put(new JSONObject().put("apprType", "U2P").put("star", "5").put("comment", "fine tea")
                .put("productInfo", new JSONObject().put("productId", shop.productId).put("logo", "")))
                .put(new JSONObject().put("apprType", "U2M").put("descStar", "5").put("servStar", "4").put("rateStar", "5"));
        assertEquals("ok", IsoneModulesEngine.creditService.creatingAppraise(orderId, shop.buyerId, shop.merchantId, review));
        // Only the product item carries a message id for the seller; the test expects the shop
        // rating not to be given one.
        assertTrue(IsoneModulesEngine.creditService.getAppraise("appr_" + orderId + "_" + shop.productId).has("msgId"));
        assertFalse(IsoneModulesEngine.creditService.getAppraise("appr_" + orderId + "_" + sellerId).has("msgId"));

        String otherId = shop.placeOrder(1).getString("id");
        // servStar 9 lies outside the star scale, and rateStar is left out.
        review = new JSONArray().put(new JSONObject().put("apprType", "U2M").put("descStar", "5").put("servStar", "9"));
        assertEquals("ok", IsoneModulesEngine.creditService.creatingAppraise(otherId, shop.buyerId, shop.merchantId, review));
        // The call as a whole still returns "ok", but the invalid shop rating is not stored.
        assertEquals(null, IsoneModulesEngine.creditService.getAppraise("appr_" + otherId + "_" + sellerId));
    }

    /** The telecom partner swaps its points into a member's shopping points, signed with the shared key. */
    @Test
    public void telecomPointsSwapIn() throws Exception {
        // Each partner setting is stored under a "value" key. A 1:1 ratio means 20 telecom points
        // give 20 shopping points.
        JSONObject values = new JSONObject().put("partnerID", new JSONObject().put("value", "tel"))
                .put("partnerPWD", new JSONObject().put("value", "pw")).put("Jsign", new JSONObject().put("value", "key"))
                .put("integralExchangeratio", new JSONObject().put("value", "1:1"));
        // Stores the partner settings that the swap reads when it checks the password and the
        // signature.
        IsoneModulesEngine.sysArgumentService.updateSysArgument(new JSONObject().put("values", values), "m_100", "c_m_sysargument_jfshareAbutemnt");
        String loginId = uniq("tel");
        new UserAdd().exec(new JSONObject().put("appMerchantId", "head_merchant").put("loginId", loginId).put("password", "secret1"));
        String time = "20260101120000";
        // The signature is the MD5 of the request name, partner id, partner password, login id,
        // time, client address and shared key, joined in that order.
        String sign = new MD5().getMD5ofStr("BonusPayRequest" + "tel" + "pw" + loginId + time + "127.0.0.1" + "key");
        TelecomIntegralSwapImpl swap = new TelecomIntegralSwapImpl();

        String paid = swap.BonusPay("tel", "pw", loginId, time, "127.0.0.1", "20", "T1", sign);
        // On failure the assertion message is the whole XML reply.
        assertTrue(paid, paid.contains("<result>0</result>") && paid.contains("<bonus>20</bonus>"));
        // A wrong signature is refused with result -1.
        assertTrue(swap.BonusPay("tel", "pw", loginId, time, "127.0.0.1", "20", "T2", "bad").contains("<result>-1</result>"));
        // The signature was made with the correct password, so a changed password alone must be
        // refused.
        assertTrue(swap.BonusPay("tel", "other", loginId, time, "127.0.0.1", "20", "T3", sign).contains("<result>-1</result>"));

        // A query is signed the same way, except that the request name at the front differs.
        String querySign = new MD5().getMD5ofStr("QueryBonusRequest" + "tel" + "pw" + loginId + time + "127.0.0.1" + "key");
        // The balance reported back includes the 20 points from the one accepted swap.
        assertTrue(swap.QueryBonus("tel", "pw", loginId, time, "127.0.0.1", querySign).contains("<bonus>20</bonus>"));
    }

    /** A member that the telecom channel adds is bound to its channel user id and gets a password of its own, not one written in the code. */
    @Test
    public void telecomChannelMemberAdded() throws Exception {
        String ctUserId = uniq("CT");
        // Adds a member for a new channel user id. The id is unique, so the call creates a member
        // rather than finding an existing one.
        JSONObject member = IsoneThirdInterfacesEngine.ctOrderService.addCTMember(new JSONObject().put("realName", "Zhang San").put("phone", "13800000000"), ctUserId);
        // The channel user id, looked up under the "ct_user" field, leads back to the new member.
        assertEquals(member.getString("id"), IsoneModulesEngine.memberService.judgeMemberField(ctUserId, "ct_user"));
        // A login with this fixed literal password must be refused with the wrong-password code.
        assertEquals(IUserService.INPUT_USER_PASSWORD_ERROR, IsoneModulesEngine.memberService.loginById(member.getString("id"), "UDB_pwd_2010", LoginUtil.TARGET_MEMBER));
    }

    /** The monthly points report sums each member's earned and spent points for the month. */
    @Test
    public void monthlyPointsReport() throws Exception {
        String user = newMember();
        String loginId = IsoneModulesEngine.memberService.getUser(user).getString("loginId");
        // Earns 500 and then spends 200 shopping points, which gives one positive and one negative
        // log entry.
        IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "shoppingIntegral", 500, "earn", "u_sys", "objType_user", "transationType_recharge");
        IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "shoppingIntegral", -200, "spend", "u_sys", "objType_user", "transationType_order");
        AccountLogsSearchArgs logs = new AccountLogsSearchArgs();
        logs.setObjId(user);
        logs.setAccountTypeId("shoppingIntegral");
        // Runs the slow task runner until both log entries are in the search index, at most 50
        // times with a 200 ms pause, about ten seconds in all.
        for (int i = 0; i < 50 && IsoneFulltextSearchEngine.searchServices.search(logs).getTotal() < 2; i++) {
            NormalTaskProcess.run(new String[] {"slow"});   // the log index task
            Thread.sleep(200);
        }

        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        AddLogReportTask task = new AddLogReportTask();
        // The task is given next month's year and month, and the test expects it to report the
        // current month, the one before the date it was given.
        task.init(new JSONObject().put("date", new SimpleDateFormat("yyyy-MM").format(nextMonth.getTime())).toString());
        task.exec();   // waits 20 s for the old month's index to clear, as it does when scheduled

        JSONObject report = null;
        // Scans up to 1000 reports and keeps the last one whose loginId matches this member.
        for (SortListObject o : LogReportService.getLogReportListAll().getRange(0, 1000)) {
            JSONObject r = LogReportService.getLogReport(o.getObjid());
            if (r != null && loginId.equals(r.optString("loginId"))) {
                report = r;
            }
        }
        // theMonth is written in the same yyyy-MM form as the date given to the task.
        assertEquals(new SimpleDateFormat("yyyy-MM").format(new Date()), report.getString("theMonth"));
        assertEquals(5.0, Double.parseDouble(report.getString("increaseTransAmount")), 0.001);   // in yuan
        // Spending is reported either as a negative or a positive value; taking the absolute value
        // accepts both. 200 points show as 2.0.
        assertEquals(2.0, Math.abs(Double.parseDouble(report.getString("reduceTransAmount"))), 0.001);
    }

    /** An account log added without a transaction time is stored with the time it was added. */
    @Test
    public void accountLogWithoutTimeStoredWithTimeAdded() throws Exception {
        // The log has no transactionTime set.
        JSONObject log = new JSONObject().put("objId", newMember()).put("accountTypeId", "eWallet").put("transactionAmount", "100");
        long before = System.currentTimeMillis();
        IsoneModulesEngine.accountLogsService.addAccountLog(log, "head_merchant", "objType_user");
        // addAccountLog writes the new id into the JSON object passed to it, which is why the id
        // can be read from log afterwards.
        long stored = IsoneModulesEngine.accountLogsService.getAccountLog(log.getString("id")).optLong("transactionTime");
        // The stored time must fall between the moment taken before the add and the moment after
        // it.
        assertTrue(String.valueOf(stored), stored >= before && stored <= System.currentTimeMillis());
    }

    /** A reply to a product review is deleted by its writer alone, for product and after-service reviews. */
    @Test
    public void reviewReplyDeletedOnlyByItsWriter() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(1).getString("id");
        String writer = newMember();
        JSONObject review = new JSONObject().put("star", "5").put("comment", "fine tea");
        // Runs the same checks against both review services, which share one interface.
        for (IProductAppraiseService appraisals : new IProductAppraiseService[] {IsoneCreditEngine.productAppraiseService, IsoneCreditEngine.afterServiceAppraiseService}) {
            JSONObject added = appraisals.addAppraise(orderId, shop.buyerId, shop.productId, shop.skuId, review);
            assertEquals(added.toString(), "0", added.getString("state"));
            String apprId = added.getString("id");
            assertEquals("0", appraisals.addAppraiseReply(apprId, writer, new JSONObject().put("comment", "thanks")).getString("state"));
            // The first reply in the "replies" array is the one just added.
            String replyId = appraisals.getAppraise(apprId).getJSONArray("replies").getJSONObject(0).getString("id");

            // The order's buyer did not write the reply, so the delete is refused with state "3"
            // and the reply stays.
            assertEquals("3", appraisals.deleteAppraiseReply(apprId, shop.buyerId, replyId).getString("state"));
            assertEquals(1, appraisals.getAppraise(apprId).getJSONArray("replies").length());
            // Only the reply's writer can delete it; afterwards the replies array is empty.
            assertEquals("0", appraisals.deleteAppraiseReply(apprId, writer, replyId).getString("state"));
            assertEquals(0, appraisals.getAppraise(apprId).getJSONArray("replies").length());
        }
    }

    /** A review whose merchant credit update fails counts once in the product's credit when it is run again. */
    @Test
    public void reviewRunAgainAfterFailedMerchantCreditCountsOnce() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        String orderId = shop.placeOrder(1).getString("id");
        JSONObject added = IsoneCreditEngine.productAppraiseService.addAppraise(orderId, shop.buyerId, shop.productId, shop.skuId,
                new JSONObject().put("star", "5").put("comment", "fine tea"));
        CreditAppraiseEffectTask task = new CreditAppraiseEffectTask();
        // The task is set up with the review id, and the same instance is run twice.
        task.init(added.getString("id"));

        IMerchantCreditService merchantCredit = IsoneCreditEngine.merchantCreditService;
        // Swaps the static merchant credit service for one whose update always throws. This makes
        // the task fail after it may already have booked the product credit.
        IsoneCreditEngine.merchantCreditService = new NormalMerchantCreditService() {
            @Override
            public boolean updateCredit(String merchantId, JSONObject jUpdateValues) throws Exception {
                throw new IOException("store unavailable");   // the task runner retries on this
            }
        };
        // The first run must end with the IOException; if it returned normally, fail() would
        // report it.
        try {
            task.exec();
            fail("the merchant credit update failed");
        } catch (IOException expected) {
        } finally {
            // Restoring the service in finally keeps the failing stub from leaking into later
            // tests.
            IsoneCreditEngine.merchantCreditService = merchantCredit;
        }
        // The rerun succeeds with the normal service.
        task.exec();
        JSONObject credit = IsoneCreditEngine.productCreditService.getCredit(shop.productId);
        // One positive review is counted once in positiveAmount, totalScore and the desc-score
        // amount. A count of 2 would mean the failed run had already booked the product credit.
        assertEquals(1, credit.optLong("positiveAmount"));
        assertEquals(1, credit.optLong("totalScore"));
        assertEquals(1, credit.getJSONObject("totalDescScore").optLong("amount"));
        // The review is marked as taken into account once the rerun has completed.
        assertTrue(AppraiseUtil.isEffect(IsoneCreditEngine.productAppraiseService.getAppraise(added.getString("id"))));
    }
}
