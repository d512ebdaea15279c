/*
 * Exercises Kaixin OAuth2 login through KaixinLoginUtil against the Kaixin paths of the partner
 * server on port 9090. A seeded user gets an authorize code, the code is exchanged for a token,
 * and the token is used on users/me.json. The tests also check that a reused code and an unknown
 * token are both refused. JUnit runs the class rule, which starts the server, before the
 * @BeforeClass method that seeds the user.
 */
package net.taltevan.thirdinterface.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import net.taltevan.thirdinterface.PartnerJobsTest;
import net.taltevan.thirdinterface.PartnerStandIns;
import net.taltevan.thirdinterface.kaixin.http.KxException;
import net.taltevan.thirdinterface.kaixin.http.PostParameter;
import net.taltevan.thirdinterface.kaixin.http.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Kaixin login against the Kaixin stand-in (stubs/partners), at the URLs a caller gives. */
public class KaixinLoginJobsTest {

    /**
     * Base URL of the Kaixin paths; the util methods take full URLs, so each call appends a path
     * to it.
     */
    private static final String KAIXIN = "http://127.0.0.1:9090/kaixin";
    @ClassRule
    public static final PartnerStandIns STAND_INS = new PartnerStandIns();

    @BeforeClass
    public static void start() throws Exception {
        // Registers user kx-1 once for the whole class; the login test authorizes as this uid.
        PartnerJobsTest.call("/kaixin/users", "{\"uid\":\"kx-1\",\"name\":\"小红\"}");
    }

    @Test
    public void usersMeAnswersTheTokensUser() throws Exception {
        // The authorize path answers a code for the given uid at once, with no consent step.
        String code = new JSONObject(PartnerJobsTest.call("/kaixin/oauth2/authorize?uid=kx-1", null)).getString("code");
        JSONObject token = KaixinLoginUtil.getOAuthObject(KAIXIN + "/oauth2/access_token?grant_type=authorization_code&code=" + code);
        Response me = KaixinLoginUtil.get(KAIXIN + "/users/me.json", new ArrayList<PostParameter>(), token.getString("access_token"));
        // parseForUsersMe must not throw on a good answer; the name itself is then read from the
        // raw body.
        KaixinLoginUtil.parseForUsersMe(me);
        assertEquals("小红", new JSONObject(me.asString()).getString("name"));
        // a code serves once: the second answer is the error
        assertEquals(40002, KaixinLoginUtil.getOAuthObject(KAIXIN + "/oauth2/access_token?code=" + code).getInt("error_code"));
    }

    @Test
    public void unknownTokenIsKxExceptionOfTheError() throws Exception {
        try {
            KaixinLoginUtil.get(KAIXIN + "/users/me.json", new ArrayList<PostParameter>(), "no-such-token");
            // Reaching this line means the unknown token produced no KxException, which fails the
            // test.
            fail();
        } catch (KxException e) {
            // The expected message combines the server's error text with its error code.
            assertEquals("error:invalid access_token error_code:40003", e.getMessage());
        }
    }
}
