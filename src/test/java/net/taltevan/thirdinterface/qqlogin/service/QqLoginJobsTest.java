package net.taltevan.thirdinterface.qqlogin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.thirdinterface.PartnerJobsTest;
import net.taltevan.thirdinterface.PartnerStandIns;
import net.taltevan.thirdinterface.qqlogin.utils.ConnectUtils;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** QQ login against the QQ stand-in (stubs/partners), started here on the port of the seeded qqApiUrl. */
public class QqLoginJobsTest {

    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    @BeforeClass
    public static void start() throws Exception {
        PartnerJobsTest.call("/qq/apps", "{\"appid\":\"isone-local\",\"appkey\":\"qq-local-key\"}");
        PartnerJobsTest.call("/qq/users", "{\"openid\":\"qq-1\",\"nickname\":\"小明\",\"gender\":\"男\"}");
    }

    /** The access token reply, as the login page gets it: request token, the user's consent, access token. */
    private static String login() throws Exception {
        Map<String, String> temp = ConnectUtils.parseTokenResult(new TempToken().temp());
        Map<String, String> consent = ConnectUtils.parseTokenResult(
                PartnerJobsTest.call("/qq/oauth/qzoneoauth_authorize?openid=qq-1&oauth_token=" + temp.get("oauth_token"), null));
        return new AccessToken().access(temp.get("oauth_token"), temp.get("oauth_token_secret"), consent.get("oauth_vericode"));
    }

    @Test
    public void loginGivesTheUsersInfo() throws Exception {
        Map<String, Object> user = new UserToken().user(login());
        assertEquals("小明", user.get("nickname"));
        assertEquals("男", user.get("gender"));
    }

    // a wrong app key signs wrongly: no request token, and the user info call answers no user
    @Test
    public void wrongAppKeyIsRefused() throws Exception {
        String access = login();
        SysArgumentFunction.modifyArgumentValue("head_merchant", "col_sysargument_loginservice", "qqAppKey", "wrong-key");
        try {
            assertNull(ConnectUtils.parseTokenResult(new TempToken().temp()).get("oauth_token"));
            assertNull(new UserToken().user(access));
        } finally {
            SysArgumentFunction.modifyArgumentValue("head_merchant", "col_sysargument_loginservice", "qqAppKey", "qq-local-key");
        }
    }
}
