package net.taltevan.isone.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.functions.account.AccountFunction;
import net.taltevan.isone.modules.integralrule.IntegralRuleHelper;
import net.taltevan.isone.open.user.UserAdd;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of section G (points, wallets, credit), through the engines the program wires. */
public class PointsJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    static String newMember() throws Exception {
        JSONObject p = new JSONObject().put("appMerchantId", "head_merchant").put("loginId", uniq("pts")).put("password", "secret1");
        JSONObject r = new UserAdd().exec(p);
        assertEquals(r.toString(), "0", r.optString("code"));
        return r.getString("userId");
    }

    /** Job 81: a wallet is recharged and spent, an overdraft is refused, and each movement is logged. */
    @Test
    public void walletRechargeSpendAndRefusedOverdraft() throws Exception {
        String user = newMember();
        assertTrue(IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "eWallet", 500, "top up", "u_sys",
                "objType_user", "transationType_recharge"));
        assertTrue(IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "eWallet", -200, "buy", "u_sys",
                "objType_user", "transationType_order", null, false));
        assertFalse(IsoneModulesEngine.accountService.updateAccount(user, "head_merchant", "eWallet", -1000, "buy", "u_sys",
                "objType_user", "transationType_order", null, false));

        JSONObject account = AccountFunction.getUserAccount(user, "eWallet");
        String accountId = account.getString("id");
        assertEquals(300, AccountFunction.getObjAmount(accountId));
        assertEquals(2, IsoneModulesEngine.accountLogsService.getAccountLogsByObjId(accountId).getSize());
    }

    /** Job 82: an earning rule gives a share of the payment as points, once a day as it says. */
    @Test
    public void integralRuleAwardsPercentOncePerDay() throws Exception {
        String user = newMember();
        String ruleId = uniq("r");
        IsoneModulesEngine.integralRuleService.updateIntegralRule(ruleId, new JSONObject().put("id", ruleId).put("name", "buy")
                .put("enabled", "Y").put("cycle", "day").put("totalTimes", 1).put("ruleType", "award")
                .put("perPercent", "Y").put("value", "5"));

        assertTrue(IntegralRuleHelper.executeRule("head_merchant", user, ruleId, 1999));
        JSONObject account = AccountFunction.getUserAccount(user, "activitiesIntegral");
        assertEquals(100, AccountFunction.getObjAmount(account.getString("id")));

        assertFalse(IntegralRuleHelper.executeRule("head_merchant", user, ruleId, 1999));
        assertEquals(100, AccountFunction.getObjAmount(account.getString("id")));
    }
}
