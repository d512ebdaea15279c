/*
 * Checks the SOAP user management service and the member functions against the user centre reached
 * over HTTP, which the PartnerStandIns class rule provides. The first test seeds point balances in
 * the user centre and reads them back through getUserIntegralByUserId, including how wrong signs
 * are refused. The second test turns the user centre setting on, registers a member, credits
 * points and reads the balance back. It switches the setting off again in finally.
 */
package net.taltevan.isone.openwebservice.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.PartnerStandIns;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;

/** The SOAP user management service against the user centre stand-in (stubs/partners), at the seeded URLs. */
public class UserCentreJobsTest {

    /**
     * A class rule, so it wraps the whole class once rather than each test.
     */
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    private static JSONObject integral(String userId, String sign) throws Exception {
        // The reply maps the user id to an array of results; the first entry holds state, result
        // and message.
        return new JSONObject(new UserManagementImpl().getUserIntegralByUserId(userId, sign)).getJSONArray(userId).getJSONObject(0);
    }

    // getUserIntegralByUserId answers each member's balance from the user centre's accounts; a wrong sign is refused first
    @Test
    public void integralFromUserCentre() throws Exception {
        String[] members = {ShopFixture.unique("u_"), ShopFixture.unique("u_")};
        // Two members with different balances show that each lookup returns its own member's
        // value.
        long[] balances = {1200, 35};
        for (int i = 0; i < 2; i++) {
            // Each account is posted to the user centre's accounts endpoint as a shoppingIntegral
            // balance for head_merchant.
            String account = new JSONObject().put("objId", members[i]).put("merchantId", "head_merchant").put("accountType", "shoppingIntegral")
                    .put("balance", balances[i]).toString();
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9090/usercentre/accounts"))
                    .POST(HttpRequest.BodyPublishers.ofString(account)).build(), HttpResponse.BodyHandlers.ofString());
        }
        for (int i = 0; i < 2; i++) {
            // The expected sign is the uppercase MD5 hex of the user id.
            JSONObject answer = integral(members[i], DigestUtils.md5Hex(members[i]).toUpperCase());
            assertEquals(answer.toString(), "success", answer.optString("state"));
            assertEquals(balances[i], answer.getLong("result"));
        }
        // Using the other member's sign expects message -2.
        assertEquals("-2", integral(members[0], DigestUtils.md5Hex(members[1]).toUpperCase()).optString("message"));
        // With no user id and no sign, the test expects message -1, read from the reply under the
        // empty-string key.
        assertEquals("-1", new JSONObject(new UserManagementImpl().getUserIntegralByUserId(null, null)).getJSONArray("").getJSONObject(0)
                .optString("message"));
    }

    // with the user centre on, a member registers there (its ucOpenId) and points credited to it are booked on its
    // account there through the sealed calls, read back by the account id the user centre gives
    @Test
    public void memberAndPointsAtUserCentre() throws Exception {
        // Turns EnableUCenterSys on through the flex object store; the finally block turns it off,
        // so later tests run with the user centre off.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(MerchantSysArgumentUtil.EnableUCenterSys, "{\"value\":true}");
        try {
            JSONObject registered = MemberFunction.registerMember(new JSONObject().put("loginId", ShopFixture.unique("uc")).put("password", "pw"));
            JSONObject user = registered.getJSONObject("userObj");
            // With the user centre on, registration must give the member a ucOpenId with the
            // prefix uc_.
            assertTrue(user.toString(), user.optString("ucOpenId").startsWith("uc_"));
            String userId = user.getString("id");
            // Credits 500 shoppingIntegral points through the extended updateAccount; success is
            // read from the returned status.
            JSONObject credited = IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant", "shoppingIntegral", 500, "test", userId,
                    "objType_user", "transationType_recharge", "", true, 500, "1");
            assertTrue(credited.toString(), credited.optBoolean("status"));
            // The uca_ prefix marks the account id the user centre assigned, and reading the
            // balance by that id must give 500.
            String accountId = IsoneModulesEngine.accountService.getId(userId, "head_merchant", "shoppingIntegral");
            assertTrue(accountId, accountId.startsWith("uca_"));
            assertEquals(500, IsoneModulesEngine.accountService.getObjAccount(accountId));
        } finally {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(MerchantSysArgumentUtil.EnableUCenterSys, "{\"value\":false}");
        }
    }
}
