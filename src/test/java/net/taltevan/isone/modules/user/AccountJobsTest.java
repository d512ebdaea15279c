package net.taltevan.isone.modules.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.user.UserAdd;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs A.1-A.17: accounts, identity and access, through the running program's engines. */
public class AccountJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    static String uniq(String prefix) {
        return prefix + System.nanoTime();
    }

    /** A.1: the open API registers a member; the login key then finds it and logs it in. */
    @Test
    public void openApiAddsMemberThatCanLogIn() throws Exception {
        String loginId = uniq("reg");
        JSONObject p = new JSONObject();
        p.put("appMerchantId", "head_merchant");
        p.put("loginId", loginId);
        p.put("password", "secret1");
        JSONObject r = new UserAdd().exec(p);
        assertEquals(r.toString(), "0", r.optString("code"));
        String id = r.getString("userId");
        assertEquals(id, IsoneModulesEngine.memberService.judgeMemberField(loginId.toUpperCase()));
        assertEquals(100, IsoneModulesEngine.memberService.loginByKey(loginId, "secret1", "2"));
        assertEquals(103, IsoneModulesEngine.memberService.loginByKey(loginId, "secret2", "2"));
        assertNotNull(IsoneModulesEngine.memberService.getUser(id).optJSONObject("memberGroups").optJSONObject("c_101_group"));
    }
}
