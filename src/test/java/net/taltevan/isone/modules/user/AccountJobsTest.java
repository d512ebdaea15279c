/*
 * Exercises accounts, sign-in, access control and related member features end to end against the
 * program's live engines, which are started once before the class. Members come from addMember or
 * newMember, which go through UserAddUtil with a given enable state, and all keys get a clock
 * suffix from uniq so that runs don't share records. Web behaviour is driven with Spring mock
 * requests and responses. A test copies cookies from one response into the next request, as a
 * browser would; followRedirect turns a redirect into the next request; and webXmlFilterConfig
 * gives a filter the init-params that web.xml declares. Background processes are run directly and
 * some results are polled for, while appPackage builds the zip that an app install reads.
 */
package net.taltevan.isone.modules.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.List;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.taltevan.isone.modules.memdisputes.IMemberDisputesService;
import net.taltevan.isone.modules.saasMerchant.bean.SaasMerchant;
import net.taltevan.saas.SaasPrivilegeEngine;
import net.taltevan.saas.privilege.bean.Role;
import net.taltevan.saas.usergroup.bean.SaasUserGroup;

import javax.servlet.http.Cookie;
import javax.xml.parsers.DocumentBuilderFactory;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.filter.AppDispatchFilter;
import net.taltevan.isone.filter.PrivilegeControlFilter;
import net.taltevan.isone.filter.ToolsFolderFilter;
import net.taltevan.isone.functions.member.FavoriteFunction;
import net.taltevan.isone.functions.member.MyDiyFunction;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.user.UserSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.appmarket.bean.Page;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.isone.modules.jobs.process.NormalTaskProcess;
import net.taltevan.isone.modules.crossdomain.filter.CrossDomainFilter;
import net.taltevan.isone.modules.domainU.UserDomainUtils;
import net.taltevan.isone.modules.invoice.bean.Invoice;
import net.taltevan.isone.modules.privilege.PermissionCheckerHelper;
import net.taltevan.isone.modules.user.helper.MemberRegisterHelper;
import net.taltevan.isone.modules.user.process.MemberAutoDeletedProcess;
import net.taltevan.isone.modules.user.process.MemberGroupUpdateByRuleProcess;
import net.taltevan.isone.modules.user.tools.UserAddUtil;
import net.taltevan.isone.open.user.UserAdd;
import net.taltevan.isone.open.user.UserGet;
import net.taltevan.isone.open.user.UserUpdate;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.openapi.app.process.NotifyClientProcess;
import net.taltevan.isone.session.process.AutoDeleteTempSessionProcess;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.thirdinterface.user.ThirdLoginHandler;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Jobs A.1-A.17: accounts, identity and access, through the engines the program sets. */
public class AccountJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the program context once, before any test reads the static engines.
        ProgramContext.get();
    }

    static String uniq(String prefix) {
        // Suffixes the prefix with the nanosecond clock, so each run makes fresh ids and login
        // ids.
        return prefix + System.nanoTime();
    }

    /** Registers a member through the open API, as a partner system does. */
    static JSONObject addMember(String loginId, String password, String enableState) throws Exception {
        JSONObject p = new JSONObject();
        p.put("loginId", loginId);
        p.put("password", password);
        JSONObject config = new JSONObject();
        // defaultEnableState sets the new member's state; the tests pass 1 for an active member
        // and 0 for one left unactivated.
        config.put("defaultEnableState", enableState);
        // The second argument is passed as null; the result carries a code and, on success, the
        // userId.
        return UserAddUtil.addUser(p, null, config);
    }

    static String newMember() throws Exception {
        // An active member with a fresh login id and a seven-character password; only its user id
        // is returned.
        return addMember(uniq("m"), "secret1", "1").getString("userId");
    }

    /** A.1: the open API registers a member in the default group; its login key finds and logs it in. */
    @Test
    public void openApiRegistersMemberThatCanLogIn() throws Exception {
        String loginId = uniq("reg");
        JSONObject p = new JSONObject();
        p.put("appMerchantId", "head_merchant");
        p.put("loginId", loginId);
        p.put("password", "secret1");
        JSONObject r = new UserAdd().exec(p);
        // Code 0 marks success; the whole reply is used as the failure message, so a refusal shows
        // its code.
        assertEquals(r.toString(), "0", r.optString("code"));
        String id = r.getString("userId");
        // The login id looked up in upper case still finds the member, so this lookup does not
        // depend on case.
        assertEquals(id, IsoneModulesEngine.memberService.judgeMemberField(loginId.toUpperCase()));
        // The stored password logs in, and any other password is reported as a password error
        // rather than a missing user.
        assertEquals(IUserService.LOGIN_SUCCESSFUL, LoginUtil.loginByKey(loginId, "secret1"));
        assertEquals(IUserService.INPUT_USER_PASSWORD_ERROR, LoginUtil.loginByKey(loginId, "secret2"));
        JSONObject groups = IsoneModulesEngine.memberService.getUser(id).optJSONObject("memberGroups");
        // A new member sits in group c_101, which memberGroups keeps under the key c_101_group.
        assertEquals("c_101", groups.getJSONObject("c_101_group").getString("groupId"));
    }

    /** A.1 rules: a taken or malformed login id, a short password and another app are refused. */
    @Test
    public void registrationRefusesBadInput() throws Exception {
        String loginId = uniq("dup");
        // The first registration succeeds, so the refusal on the next line is down to the id being
        // taken.
        assertEquals("0", addMember(loginId, "secret1", "1").optString("code"));
        // The same login id a second time is refused with code 103.
        assertEquals("103", addMember(loginId, "secret1", "1").optString("code"));
        // A login id that starts with a digit is refused with code 102.
        assertEquals("102", addMember("9" + loginId, "secret1", "1").optString("code"));
        // A five-character password is refused with 120, while secret1 (seven characters) passes
        // above.
        assertEquals("120", addMember(uniq("pw"), "12345", "1").optString("code"));
        JSONObject p = new JSONObject();
        p.put("appMerchantId", "m_other");
        p.put("loginId", uniq("app"));
        // A request for the app of another merchant, m_other, is refused with 100.
        assertEquals("100", new UserAdd().exec(p).optString("code"));
    }

    /** A.1: one IP may register five members a day, not a sixth. */
    @Test
    public void oneIpRegistersAtMostFivePerDay() throws Exception {
        // Builds a fresh address from two clock readings: the third octet is the first reading mod
        // 250 and the fourth is the second mod 199, so readings of 1234 and 1300 give
        // 10.0.234.106.
        String ip = "10.0." + (System.nanoTime() % 250) + "." + (System.nanoTime() % 199);
        for (int i = 0; i < 5; i++) {
            // Five checks in a row for the same address are allowed.
            assertTrue(MemberRegisterHelper.checkCanRegister(ip));
        }
        // The sixth check for the same address on the same day is refused.
        assertFalse(MemberRegisterHelper.checkCanRegister(ip));
        // An empty address is refused outright.
        assertFalse(MemberRegisterHelper.checkCanRegister(""));
    }

    /** A.1: the auto-delete process removes members still unactivated when their time is due, not active ones. */
    @Test
    public void autoDeleteRemovesOnlyUnactivatedMembers() throws Exception {
        String idle = addMember(uniq("idle"), "secret1", "0").getString("userId");
        String active = newMember();
        long now = System.currentTimeMillis();
        for (long t : new long[]{now, now + 60000}) {
            // Queue keys are per minute, in yyyyMMddHHmm form; both this minute and the next are
            // filled so the run below finds the entries even if it crosses a minute boundary.
            String minute = DateUtil.getStringDate(new Timestamp(t), "yyyyMMddHHmm");
            IsoneModulesEngine.dateQueueService.addQueue("MemberRegisterAutoDeleted", minute, idle);
            IsoneModulesEngine.dateQueueService.addQueue("MemberRegisterAutoDeleted", minute, active);
        }
        // The process is expected to delete the queued member that is still unactivated and leave
        // the active one, as checked next.
        MemberAutoDeletedProcess.run(null);
        assertNull(IsoneModulesEngine.memberService.getUser(idle));
        assertNotNull(IsoneModulesEngine.memberService.getUser(active));
    }

    /** A.2: a front-end login holds across requests through the session cookie until logout or clean-up. */
    @Test
    public void frontendLoginHoldsUntilLogoutOrCleanup() throws Exception {
        String userId = newMember();
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // The login sets a cookie on the response, and the next request carries that cookie as a
        // browser would.
        LoginSessionUtils.loginFrontend(new MockHttpServletRequest(), resp, userId);
        MockHttpServletRequest next = new MockHttpServletRequest();
        next.setCookies(resp.getCookies());
        assertEquals(userId, LoginSessionUtils.getFrontendLoginUserId(next));
        LoginSessionUtils.logoutFrontend(next);
        // After logout the lookup gives an empty string.
        assertEquals("", LoginSessionUtils.getFrontendLoginUserId(next));

        resp = new MockHttpServletResponse();
        LoginSessionUtils.loginFrontend(new MockHttpServletRequest(), resp, userId);
        next = new MockHttpServletRequest();
        next.setCookies(resp.getCookies());
        assertEquals(userId, LoginSessionUtils.getFrontendLoginUserId(next));
        // The temp-session clean-up removes the session, after which the lookup gives null, unlike
        // the empty string it gives after logout.
        AutoDeleteTempSessionProcess.run(null);
        assertNull(LoginSessionUtils.getFrontendLoginUserId(next));
    }

    /** A.2: a back-office login is read on every request (the filters read it each time) until logout. */
    @Test
    public void backendLoginHoldsAcrossReadsUntilLogout() throws Exception {
        // A back-office user, added by u_0 for head_merchant.
        String adminId = IsoneModulesEngine.adminService.addUser(new JSONObject().put("loginId", uniq("bo")), "head_merchant", "u_0");
        MockHttpServletRequest req = new MockHttpServletRequest();
        MockHttpServletResponse resp = new MockHttpServletResponse();
        LoginSessionUtils.loginBackend(req, resp, adminId);
        MockHttpServletRequest next = new MockHttpServletRequest();
        next.setCookies(resp.getCookies());
        // The next request gets the first request's session as well as its cookies, as the same
        // browser would have.
        next.setSession(req.getSession());
        assertEquals(adminId, LoginSessionUtils.getBackendLoginUserId(next));
        // A second read still returns the id, so reading the login does not use it up.
        assertEquals(adminId, LoginSessionUtils.getBackendLoginUserId(next));
        LoginSessionUtils.logoutBackend(next);
        // After back-office logout the lookup gives null.
        assertNull(LoginSessionUtils.getBackendLoginUserId(next));
    }

    /** A.3: a group ("bloc") card holder logs in by mobile and ID digits; the first login makes the member. */
    @Test
    public void blocCardLoginCreatesThenFindsMember() throws Exception {
        // A mobile number made of 139 and the clock reading mod 10^8, so it is unlikely to clash
        // with earlier runs.
        String mobile = "139" + (System.nanoTime() % 100000000L);
        JSONObject bloc = new JSONObject();
        bloc.put("memberId", uniq("bm"));
        bloc.put("mobileNO", mobile);
        bloc.put("IdNO", "440100199001011234");
        bloc.put("memberName", "Bloc");
        // Adding the card holder returns non-null and puts the record's id into bloc, which is
        // read below.
        assertNotNull(IsoneModulesEngine.thirdBlocUserService.addThirdBlocUser(bloc));

        // The second argument is the last six characters of the ID number 440100199001011234, that
        // is 011234.
        JSONObject first = ThirdLoginHandler.toLoginSignJT(mobile, "011234");
        assertEquals(first.toString(), "0", first.getString("status"));
        String userId = first.getJSONObject("user").getString("id");
        // The first login made a member and linked it to the card record.
        assertTrue(IsoneModulesEngine.thirdBlocUserService.checkIsExist(userId, bloc.getString("id")));
        // A second login finds the same member instead of making a new one.
        assertEquals(userId, ThirdLoginHandler.toLoginSignJT(mobile, "011234").getJSONObject("user").getString("id"));
        // One wrong digit gives status -5.
        assertEquals("-5", ThirdLoginHandler.toLoginSignJT(mobile, "011235").getString("status"));
        // A mobile number that has no card gives status -4.
        assertEquals("-4", ThirdLoginHandler.toLoginSignJT("1" + mobile, "011234").getString("status"));
    }

    /** A.3, A.15: a card holder whose ID number ends in the check letter X logs in by its last six characters. */
    @Test
    public void cardLoginWithIdEndingInX() throws Exception {
        String mobile = "137" + (System.nanoTime() % 100000000L);
        JSONObject bloc = new JSONObject().put("memberId", uniq("bm")).put("mobileNO", mobile).put("IdNO", "44010019900101123X");
        assertNotNull(IsoneModulesEngine.thirdBlocUserService.addThirdBlocUser(bloc));
        // With a trailing X, the six characters are 01123X, with the X kept as written.
        JSONObject r = ThirdLoginHandler.toLoginSignJT(mobile, "01123X");
        assertEquals(r.toString(), "0", r.getString("status"));

        String card = String.valueOf(System.nanoTime());
        // A store card whose ID number also ends in X.
        IsoneModulesEngine.thirdUserService.addThirdUser(new JSONObject().put("cardId", card).put("idNumber", "44010019900101567X")
                .put("mobilePhone", "136" + (System.nanoTime() % 100000000L)));
        // Store-card login takes the card number and the last six characters, 01567X.
        r = ThirdLoginHandler.toLoginSignLF(card, "01567X");
        assertEquals(r.toString(), "0", r.getString("status"));
    }

    /** A.15: a store card holder logs in by card number and ID digits. */
    @Test
    public void storeCardLoginCreatesMemberWithCard() throws Exception {
        String card = String.valueOf(System.nanoTime());
        JSONObject third = new JSONObject();
        third.put("cardId", card);
        third.put("idNumber", "440100199001015678");
        third.put("mobilePhone", "138" + (System.nanoTime() % 100000000L));
        // The record id is the card number prefixed with third_.
        assertEquals("third_" + card, IsoneModulesEngine.thirdUserService.addThirdUser(third));
        // A card number containing a letter, 12a, is refused with null.
        assertNull(IsoneModulesEngine.thirdUserService.addThirdUser(new JSONObject().put("cardId", "12a")));

        JSONObject r = ThirdLoginHandler.toLoginSignLF(card, "015678");
        assertEquals(r.toString(), "0", r.getString("status"));
        String userId = r.getJSONObject("user").getString("id");
        // The new member is linked to the store card under the same third_ id, checked through the
        // bloc-card link service.
        assertTrue(IsoneModulesEngine.thirdBlocUserService.checkIsExist(userId, "third_" + card));
        // A card number that is not on file gives status -2.
        assertEquals("-2", ThirdLoginHandler.toLoginSignLF(card + "x", "015678").getString("status"));
    }

    /** A.15: a card stored for a member is found again from the member, and the member by the card's name in the search. */
    @Test
    public void storedCardFoundAgainFromMember() throws Exception {
        String userId = newMember();
        String cardName = uniq("k");
        // The card record's id joins the card name and an ID number with an underscore, and the
        // record belongs to userId.
        IsoneModulesEngine.userService.addCardInfo(new JSONObject().put("id", cardName + "_440100199001019999")
                .put("idCard", cardName).put("cardCode", "cc1").put("userId", userId));
        // getCardInfoUser gives a member's card id, and getCardInfo gives the card itself with its
        // cardCode.
        assertEquals("cc1", IsoneModulesEngine.userService.getCardInfo(IsoneModulesEngine.userService.getCardInfoUser(userId)).optString("cardCode"));
        // A member without a card gives null.
        assertNull(IsoneModulesEngine.userService.getCardInfoUser(newMember()));

        UserSearchArgs args = new UserSearchArgs();
        args.setIdCard(cardName);
        List<String> found = null;
        // Up to 50 rounds of running the slow runner, waiting 200 ms and searching, which is at
        // most about 10 seconds of sleep; it stops as soon as the search finds something.
        for (int i = 0; i < 50 && (found == null || found.isEmpty()); i++) {
            NormalTaskProcess.run(new String[] {"slow"});
            Thread.sleep(200);
            found = IsoneFulltextSearchEngine.searchServices.search(args).getLists();
        }
        // Only the member who owns the card matches the unique card name.
        assertEquals(Arrays.asList(userId), found);
    }

    /** A.4: the passport hands a partner app the member's encrypted identity and notifies waiting apps. */
    @Test
    public void passportEncryptsIdentityAndNotifiesPendingApps() throws Exception {
        // An 11-digit number: 138 followed by the clock's last eight digits, zero-padded by %08d.
        String mobile = String.format("138%08d", System.nanoTime() % 100000000L);
        JSONObject p = new JSONObject().put("loginId", uniq("pp")).put("password", "secret1").put("mobile", mobile);
        String userId = UserAddUtil.addUser(p, null, new JSONObject().put("defaultEnableState", "1")).getString("userId");
        JSONObject app = new JSONObject();
        // Adding the app is expected to put an appKey into app, which is used below to decrypt.
        String appId = IsoneOpenApiEngine.is1LoginAppService.addApp(null, app, "u_sys");
        String url = IsoneOpenApiEngine.is1LoginAppService.generateCallBackUrl("http://localhost/cb", appId,
                IsoneModulesEngine.memberService.getUser(userId));
        // The callback URL carries the encrypted identity from code= up to &iv=, and the IV from
        // &iv= to the end.
        String code = url.substring(url.indexOf("code=") + 5, url.indexOf("&iv="));
        String iv = url.substring(url.indexOf("&iv=") + 4);
        // code is hex text, so it is decoded to bytes and then passed to EncryptUtils.decryptDes3
        // with the app key and the IV as UTF-8 bytes.
        byte[] plain = EncryptUtils.decryptDes3(app.getString("appKey").getBytes("utf-8"),
                Hex.decodeHex(code.toCharArray()), iv.getBytes("utf-8"));
        // The plain text is JSON whose openId is the member id and whose mobilePhone is the number
        // registered.
        JSONObject identity = new JSONObject(new String(plain, "utf-8"));
        assertEquals(userId, identity.getString("openId"));
        assertEquals(mobile, identity.getString("mobilePhone"));

        MockHttpServletRequest req = new MockHttpServletRequest();
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // Records one pending session for the app, along with a notify address.
        IsoneOpenApiEngine.is1LoginAppService.saveAppSessionId(appId, "sid1", "http://127.0.0.1:1/notify", false, req, resp);
        assertEquals(1, IsoneOpenApiEngine.is1LoginAppService.getPendingOpenLoginSessions(req).length());
        IsoneOpenApiEngine.is1LoginAppService.queNotifyPendingApps(req, false);
        NotifyClientProcess.run(null);
        // After the apps are queued and the notify process has run, no pending apps are left to
        // notify.
        assertEquals(0, IsoneOpenApiEngine.is1LoginAppService.doNotifyPendingApps());
    }

    /** A.4: a satellite domain takes over the main domain's session: req on the main domain, res back, then passes. */
    @Test
    public void crossDomainSharesMainSession() throws Exception {
        CrossDomainFilter filter = new CrossDomainFilter();
        // Initialised with the init-params that web.xml gives this filter, including its main
        // domain.
        filter.init(webXmlFilterConfig("CrossDomainFilter"));
        // Binds shop2.test to a fresh merchant so that the filter treats it as a satellite domain.
        IsoneModulesEngine.merchantDomainService.setDomains(uniq("m_"), "shop2.test");

        MockHttpServletRequest first = new MockHttpServletRequest("GET", "/item.jsp");
        first.addHeader("HOST", "shop2.test");
        first.setServletPath("/item.jsp");
        MockHttpServletResponse firstResp = new MockHttpServletResponse();
        // The first visit to the satellite, which has no session, is redirected to the main domain
        // with a sync request.
        filter.doFilter(first, firstResp, new MockFilterChain());
        MockHttpServletResponse mainResp = new MockHttpServletResponse();
        // When that redirect is followed, the main domain answers with a redirect back that
        // carries syncAction=res and the session id.
        filter.doFilter(followRedirect(firstResp), mainResp, new MockFilterChain());
        String back = mainResp.getRedirectedUrl();
        assertTrue(String.valueOf(back), back != null && back.startsWith("http://shop2.test?syncAction=res&isid="));

        MockHttpServletRequest onSatellite = followRedirect(mainResp);
        // The browser that started the sync still holds the syncState cookie set on the first
        // response, and sends it along with the answer.
        onSatellite.setCookies(firstResp.getCookie("syncState"));
        MockHttpServletResponse satResp = new MockHttpServletResponse();
        filter.doFilter(onSatellite, satResp, new MockFilterChain());
        // The satellite then returns the visitor to the page first asked for.
        assertEquals("http://shop2.test/item.jsp", satResp.getRedirectedUrl());
        // The satellite also sets an isid cookie holding the main domain's session id.
        assertEquals(mainResp.getCookie("isid").getValue(), satResp.getCookie("isid").getValue());

        MockHttpServletRequest later = new MockHttpServletRequest("GET", "/item.jsp");
        later.addHeader("HOST", "shop2.test");
        later.setCookies(satResp.getCookie("isid"));
        MockFilterChain chain = new MockFilterChain();
        // Later, with that cookie, the request goes on down the chain instead of being redirected.
        filter.doFilter(later, new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
    }

    /**
     * The main domain answers a sync only to a host that a merchant has bound, and a satellite takes
     * the answer only in the browser whose visit asked for it, not when the link is opened elsewhere.
     */
    @Test
    public void crossDomainSessionGoesOnlyToTheSyncThatAskedForIt() throws Exception {
        CrossDomainFilter filter = new CrossDomainFilter();
        filter.init(webXmlFilterConfig("CrossDomainFilter"));
        String unbound = uniq("shop") + ".test";
        MockHttpServletRequest toUnbound = new MockHttpServletRequest("GET", "/");
        // A sync request on the main domain that asks to return to a host no merchant has bound.
        toUnbound.addHeader("HOST", filter.getInitParameter("mainDomain"));
        toUnbound.setParameter("syncAction", "req");
        toUnbound.setParameter("returnDomain", unbound);
        toUnbound.setParameter("returnUrl", "http://" + unbound + "/item.jsp");
        MockHttpServletResponse unboundResp = new MockHttpServletResponse();
        filter.doFilter(toUnbound, unboundResp, new MockFilterChain());
        // It is sent to / instead of back to the unbound host.
        assertEquals("/", unboundResp.getRedirectedUrl());

        IsoneModulesEngine.merchantDomainService.setDomains(uniq("m_"), "shop3.test");
        MockHttpServletRequest first = new MockHttpServletRequest("GET", "/item.jsp");
        first.addHeader("HOST", "shop3.test");
        first.setServletPath("/item.jsp");
        MockHttpServletResponse firstResp = new MockHttpServletResponse();
        filter.doFilter(first, firstResp, new MockFilterChain());
        MockHttpServletResponse mainResp = new MockHttpServletResponse();
        filter.doFilter(followRedirect(firstResp), mainResp, new MockFilterChain());
        // The answer is followed without the syncState cookie from firstResp, as when the link is
        // opened in another browser.
        MockHttpServletRequest elsewhere = followRedirect(mainResp);
        MockHttpServletResponse elsewhereResp = new MockHttpServletResponse();
        filter.doFilter(elsewhere, elsewhereResp, new MockFilterChain());
        // The visitor is still sent back to the page asked for.
        assertEquals("http://shop3.test/item.jsp", elsewhereResp.getRedirectedUrl());
        // No isid cookie is set, however, so the main session is not taken over.
        assertNull(elsewhereResp.getCookie("isid"));
    }

    /** The request a browser makes when it follows the response's redirect. */
    static MockHttpServletRequest followRedirect(MockHttpServletResponse resp) throws Exception {
        URI uri = new URI(resp.getRedirectedUrl());
        // An empty path becomes /, which is what a browser requests for a bare host.
        MockHttpServletRequest req = new MockHttpServletRequest("GET", uri.getPath().isEmpty() ? "/" : uri.getPath());
        // The Host header is the URL's authority: the host, with its port if it has one.
        req.addHeader("HOST", uri.getAuthority());
        // Every query pair becomes a parameter; splitting with limit 2 keeps any = inside a value,
        // and each value is URL-decoded as UTF-8.
        for (String pair : uri.getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            req.setParameter(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return req;
    }

    /** A member's delete of DIY entries removes its own and leaves another member's, reporting it as failed. */
    @Test
    public void memberDeletesOnlyOwnDiyEntries() throws Exception {
        String owner = newMember();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Entry 0 belongs to owner and entry 1 to another new member.
            JSONObject jTravel = new JSONObject().put("UserId", i == 0 ? owner : newMember()).put("ColumnId", "col_diy_1")
                    .put("DepartureId", "r_1").put("DestinationId", "r_2").put("Publish", 1);
            ids[i] = IsoneModulesEngine.diyService.addDiyTravel(jTravel);
        }
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // Logged in as owner, the request asks to delete both ids.
        LoginSessionUtils.loginFrontend(new MockHttpServletRequest(), resp, owner);
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setCookies(resp.getCookies());
        req.setParameter("objids", ids);
        Map model = MyDiyFunction.deteleDiys(req);
        assertNull(IsoneModulesEngine.diyService.getDiyTravel(ids[0]));
        assertNotNull(IsoneModulesEngine.diyService.getDiyTravel(ids[1]));
        // Only the other member's id is reported under failed.
        assertEquals(Arrays.asList(ids[1]), model.get("failed"));
    }

    /** The init-params that web.xml gives a filter. */
    static MockFilterConfig webXmlFilterConfig(String filterName) throws Exception {
        MockFilterConfig config = new MockFilterConfig(filterName);
        // web.xml is read by a relative path, so the test must run from the project root.
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml"));
        NodeList filters = webXml.getElementsByTagName("filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element f = (Element) filters.item(i);
            // Every filter element whose trimmed name matches adds its init-params; if none
            // matches, the config is returned empty.
            if (filterName.equals(f.getElementsByTagName("filter-name").item(0).getTextContent().trim())) {
                NodeList params = f.getElementsByTagName("init-param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element p = (Element) params.item(j);
                    config.addInitParameter(p.getElementsByTagName("param-name").item(0).getTextContent().trim(),
                            p.getElementsByTagName("param-value").item(0).getTextContent().trim());
                }
            }
        }
        return config;
    }

    /** A.5: the open API updates a profile field by field, refusing a bad phone without saving anything. */
    @Test
    public void openApiUpdatesProfileAndPasswordChanges() throws Exception {
        String loginId = uniq("prof");
        String userId = addMember(loginId, "secret1", "1").getString("userId");
        JSONObject p = new JSONObject();
        p.put("appMerchantId", "head_merchant");
        p.put("userId", userId);
        p.put("nickName", "Neo");
        // A five-digit office phone is refused with code 104.
        p.put("officePhone", "12345");
        assertEquals("104", new UserUpdate().exec(p).optString("code"));
        // The nickname sent in the same call was not saved, so nothing is kept when one field is
        // refused.
        assertEquals("", IsoneModulesEngine.memberService.getUser(userId).optString("nickName"));
        p.put("officePhone", "020-12345678");
        p.put("birthday", "1965-03-15");
        // With a valid phone in area-code form, the whole update succeeds.
        assertEquals("0", new UserUpdate().exec(p).optString("code"));
        // The birthday is stored as the same number DateUtil.getStringTime gives for midnight of
        // that date.
        assertEquals(DateUtil.getStringTime("1965-03-15 00:00:00"),
                IsoneModulesEngine.memberService.getUser(userId).optLong("birthday"));

        JSONObject get = new JSONObject();
        get.put("appMerchantId", "head_merchant");
        get.put("loginId", loginId);
        // fields limits the reply to these keys.
        get.put("fields", "userId,nickName,officePhone");
        JSONObject r = new UserGet().exec(get);
        assertEquals(r.toString(), "0", r.optString("code"));
        assertEquals(userId, r.getJSONObject("user").getString("userId"));
        assertEquals("Neo", r.getJSONObject("user").getString("nickName"));
        assertEquals("020-12345678", r.getJSONObject("user").getString("officePhone"));
        // A request with no login id is refused with code 10.
        assertEquals("10", new UserGet().exec(new JSONObject().put("appMerchantId", "head_merchant")).optString("code"));

        IsoneModulesEngine.userService.setPassword(userId, "newpass");
        // After setPassword, only the new password logs in.
        assertEquals(IUserService.LOGIN_SUCCESSFUL, LoginUtil.loginByKey(loginId, "newpass"));
        assertEquals(IUserService.INPUT_USER_PASSWORD_ERROR, LoginUtil.loginByKey(loginId, "secret1"));
    }

    /** A.6: a member put in a grade belongs to it and its parents; removed, only the default group is left. */
    @Test
    public void memberGradeMembershipFollowsGroupTree() throws Exception {
        String userId = newMember();
        JSONObject parent = new JSONObject().put("name", uniq("type"));
        // The parent type is created under c_100 and the grade under it, making a two-level tree.
        String parentId = IsoneBaseEngine.columnService.addToColumn("c_100", parent);
        String gradeId = IsoneBaseEngine.columnService.addToColumn(parentId, new JSONObject().put("name", "gold"));

        // Joins the grade for a span from 0 to Long.MAX_VALUE, so the membership has no end.
        IsoneModulesEngine.memberService.addUserToGroup(userId, gradeId, 0, Long.MAX_VALUE);
        assertTrue(MemberGradeUtil.checkMemberGroup(userId, gradeId));
        // Being in the grade also counts as being in its parent.
        assertTrue(MemberGradeUtil.checkMemberGroup(userId, parentId));

        IsoneModulesEngine.memberService.removeUserFromGroup(userId, gradeId);
        assertFalse(MemberGradeUtil.checkMemberGroup(userId, gradeId));
        // After removal, the member is left in the default group c_101.
        assertTrue(MemberGradeUtil.checkMemberGroup(userId, "c_101"));
    }

    /**
     * A.6: under a one-step points grade plan, the scheduled grade process moves a member granted
     * the plan's points within the period into the target grade, and leaves one granted fewer
     * (points spent are not taken off; points granted before the period do not count).
     */
    @Test
    public void pointsGradePlanUpgradesOnlyMembersWithEnoughPoints() throws Exception {
        long now = System.currentTimeMillis();
        String goldId = IsoneBaseEngine.columnService.addToColumn("c_101", new JSONObject().put("name", uniq("gold")));
        // Puts in force a one-step buy_point plan whose target is the new grade, keeping the plan
        // it replaces for the finally block.
        IBusinessPlanService.EffectivePlan before = ShopFixture.gradePlanInForce("buy_point", "100", goldId);
        try {
            String rich = newMember();
            String poor = newMember();
            for (String userId : new String[] {rich, poor}) {
                // Both members are granted 6000 points and then spend 3000.
                IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant", "shoppingIntegral", 6000, "points", "u_sys", "objType_user", "transationType_user_login");
                IsoneModulesEngine.accountService.updateAccount(userId, "head_merchant", "shoppingIntegral", -3000, "spent", "u_sys", "objType_user", "transationType_order");
            }
            // Only rich gets a further 4000, so in the period rich was granted 10000 and poor
            // 6000.
            IsoneModulesEngine.accountService.updateAccount(rich, "head_merchant", "shoppingIntegral", 4000, "points", "u_sys", "objType_user", "transationType_user_login");
            // Poor's extra 4000 is logged 40 days back (86400000 ms is one day), outside the
            // period, so it must not count.
            JSONObject before40Days = new JSONObject().put("objId", poor).put("accountTypeId", "shoppingIntegral")
                    .put("transactionAmount", "4000").put("transactionTime", String.valueOf(now - 40 * 86400000L));
            IsoneModulesEngine.accountLogsService.addAccountLog(before40Days, "head_merchant", "objType_user");
            // Both members are queued for the rule process that runs next.
            IsoneModulesEngine.memberGroupUpdateByRuleQueueService.addQueue(rich);
            IsoneModulesEngine.memberGroupUpdateByRuleQueueService.addQueue(poor);
            MemberGroupUpdateByRuleProcess.run(null);
            assertTrue(MemberGradeUtil.checkMemberGroup(rich, goldId));
            // Rich, with 10000 granted, is upgraded; poor, with 6000 in the period, is not, and
            // the 3000 each spent is not subtracted.
            assertFalse(MemberGradeUtil.checkMemberGroup(poor, goldId));
        } finally {
            // Puts back the plan that was in force before, even if an assertion fails.
            ShopFixture.restoreGradePlan(before);
        }
    }

    /** A.7: the address book keeps addresses; the chosen default is returned, a deleted one is gone. */
    @Test
    public void addressBookKeepsDefault() throws Exception {
        // A fresh user id with no stored addresses.
        String userId = uniq("u_addr");
        IDeliveryAddressService book = IsoneModulesEngine.deliveryAddressService;
        String home = book.saveAddress(userId, new JSONObject().put("name", "home"));
        String work = book.saveAddress(userId, new JSONObject().put("name", "work"));
        assertTrue(book.setAsDefaultAddress(userId, work));
        assertEquals("work", book.getDefaultAddress(userId).getString("name"));
        // An unknown address id is refused and leaves the default unchanged.
        assertFalse(book.setAsDefaultAddress(userId, "nope"));
        assertEquals("work", book.getDefaultAddress(userId).getString("name"));
        // Another user cannot make this user's home address its own default.
        assertFalse(book.setAsDefaultAddress(uniq("u_addr"), home));
        assertTrue(book.deleteAddress(userId, work));
        // Deleting the same address twice fails the second time.
        assertFalse(book.deleteAddress(userId, work));
        // With the default work address gone, the remaining home address is returned as the
        // default.
        assertEquals(home, book.getDefaultAddress(userId).getString("id"));
    }

    /** A.8: a member's invoice titles are listed, the default one is read back, a deleted one is gone. */
    @Test
    public void invoiceTitlesWithDefault() throws Exception {
        String userId = uniq("u_inv");
        Invoice a = new Invoice();
        a.setInvoiceTitle("ACME Ltd");
        String idA = IsoneBaseEngine.invoiceService.addInvoice(userId, a);
        Invoice b = new Invoice();
        b.setInvoiceTitle("Self");
        String idB = IsoneBaseEngine.invoiceService.addInvoice(userId, b);
        // ACME is made the default although it was added first, and idB is then deleted.
        IsoneBaseEngine.invoiceService.setDefaultInvoice(userId, idA);
        assertEquals("ACME Ltd", IsoneBaseEngine.invoiceService.getDefaultInvoice(userId).getInvoiceTitle());
        IsoneBaseEngine.invoiceService.deleteInvoice(userId, idB);
        List<Invoice> left = IsoneBaseEngine.invoiceService.getUserInvoiceList(userId);
        assertEquals(1, left.size());
        assertEquals(idA, left.get(0).getId());
    }

    /** A.9: favourites are counted per member and per object, and paged for the member's page. */
    @Test
    public void favouritesCountedBothWays() throws Exception {
        String userId = uniq("u_fav");
        String diy1 = uniq("diy");
        String diy2 = uniq("diy");
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(diy1, new JSONObject().put("id", diy1).toString());
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(diy2, new JSONObject().put("id", diy2).toString());
        IsoneModulesEngine.favoriteService.addMemberFavorite(userId, "diy", diy1);
        IsoneModulesEngine.favoriteService.addMemberFavorite(userId, "diy", diy2);
        // A second user favours diy1 as well, so diy1 has two favourites in all.
        IsoneModulesEngine.favoriteService.addMemberFavorite(uniq("u_fav"), "diy", diy1);

        // Counted per object, diy1 has a favourite from each of the two users.
        assertEquals(2, FavoriteFunction.getFavoriteCount(diy1, "diy"));
        // Counted per member, page 1 of size 10 holds both of userId's favourites, and page 2 of
        // size 1 holds only the second.
        assertEquals(2, ((List<?>) FavoriteFunction.getMemberFavoriteListByPage(userId, "diy", 1, 10).get("lists")).size());
        assertEquals(1, ((List<?>) FavoriteFunction.getMemberFavoriteListByPage(userId, "diy", 2, 1).get("lists")).size());

        IsoneModulesEngine.favoriteService.deleteMemberFavorite(userId, "diy", diy1);
        assertEquals(1, IsoneModulesEngine.favoriteService.getMemberFavoriteToTalCount(userId, "diy"));
        // Removing userId's favourite leaves diy1 with the other user's one.
        assertEquals(1, FavoriteFunction.getFavoriteCount(diy1, "diy"));
    }

    /** A.10: a visitor's viewed products are kept newest first in the cookie, each once. */
    @Test
    public void visitorViewHistoryNewestFirstNoDuplicates() throws Exception {
        String cookie = null;
        // Visits p_1, p_2 and then p_1 again, passing the cookie from each response into the next
        // request.
        for (String id : new String[]{"p_1", "p_2", "p_1"}) {
            MockHttpServletRequest req = new MockHttpServletRequest();
            req.setParameter("id", id);
            if (cookie != null) {
                req.setCookies(new Cookie("product_viewhistorys", cookie));
            }
            MockHttpServletResponse resp = new MockHttpServletResponse();
            ProductFunction.AddProductAndHistoryView(req, resp);
            cookie = resp.getCookie("product_viewhistorys").getValue();
        }
        // Entries are separated by |, and each starts with the product id and a comma.
        String[] entries = cookie.split("[|]");
        // The repeat visit to p_1 moves it to the front instead of adding a third entry.
        assertEquals(2, entries.length);
        assertTrue(entries[0].startsWith("p_1,"));
        assertTrue(entries[1].startsWith("p_2,"));
    }

    /** A.11: a system administrator can log in to the back office only while listed, and not once deleted. */
    @Test
    public void systemAdminBackOfficeLogin() throws Exception {
        String loginId = uniq("adm");
        JSONObject admin = new JSONObject();
        admin.put("loginId", loginId);
        admin.put("isEnable", "1");
        admin.put("isAdminEnable", "1");
        String adminId = IsoneModulesEngine.adminService.addUser(admin, "head_merchant", "u_0");
        IsoneModulesEngine.userService.setPassword(adminId, "adminpw");
        // The admin is enabled but not yet on the system admin list, so the login is refused as
        // not a merchant admin.
        assertEquals(IUserService.NOT_MERCHANT_ADMIN, LoginUtil.loginByKey(loginId, "adminpw", LoginUtil.TARGET_BACKEND));

        IsoneModulesEngine.systemAdminService.addAdmin("head_merchant", adminId);
        assertEquals(IUserService.LOGIN_SUCCESSFUL, LoginUtil.loginByKey(loginId, "adminpw", LoginUtil.TARGET_BACKEND));
        // Once the admin is listed, isCanLogin agrees for head_merchant.
        assertTrue(LoginUtil.isCanLogin("head_merchant", IsoneModulesEngine.userService.getUser(adminId)));

        IsoneModulesEngine.adminService.deleteUser(adminId, "u_0");
        // After the delete, the login is refused as no such user.
        assertEquals(IUserService.NOT_USER, LoginUtil.loginByKey(loginId, "adminpw", LoginUtil.TARGET_BACKEND));
    }

    /** A.12: a role's privilege on a column reaches its child columns only when it is inheritable. */
    @Test
    public void rolePrivilegeInheritsDownColumns() throws Exception {
        // A back-office user whose privileges come only from the role dispatched below.
        String userId = IsoneModulesEngine.adminService.addUser(new JSONObject().put("isAdminEnable", "1"), "head_merchant", "u_0");
        String top = IsoneBaseEngine.columnService.addToColumn("rootcolumn", new JSONObject().put("name", "top"));
        String child = IsoneBaseEngine.columnService.addToColumn(top, new JSONObject().put("name", "child"));
        String roleId = uniq("role_");
        JSONObject rolePrivilege = new JSONObject();
        // view on top is inheritable (inheriteState 1).
        IsoneModulesEngine.rolePrivilegeService.addPrivilege(rolePrivilege, new JSONObject()
                .put("columnId", top).put("moduleId", "mod").put("actionId", "view").put("state", "1").put("inheriteState", "1"));
        // edit on top is not inheritable (inheriteState 0).
        IsoneModulesEngine.rolePrivilegeService.addPrivilege(rolePrivilege, new JSONObject()
                .put("columnId", top).put("moduleId", "mod").put("actionId", "edit").put("state", "1").put("inheriteState", "0"));
        IsoneModulesEngine.rolePrivilegeService.saveRolePrivilege(roleId, rolePrivilege);
        JSONObject dispatch = new JSONObject().put("roleId", roleId).put("objType", "u").put("mid", "col_merchant_all");
        // Gives the role to the user for col_merchant_all.
        IsoneModulesEngine.roleDispatchService.addRoleDispatch(dispatch, "u", userId, "col_merchant_all");

        // The inherited view privilege reaches the child column.
        assertTrue(PermissionCheckerHelper.check(userId, "head_merchant", child, "mod", "view"));
        assertTrue(PermissionCheckerHelper.check(userId, "head_merchant", top, "mod", "edit"));
        // edit holds on top but not on child.
        assertFalse(PermissionCheckerHelper.check(userId, "head_merchant", child, "mod", "edit"));
        // A module with no privilege is refused.
        assertFalse(PermissionCheckerHelper.check(userId, "head_merchant", child, "other", "view"));
    }

    /** A.12: a role added under a type is deleted again. */
    @Test
    public void roleAddedUnderTypeIsDeleted() throws Exception {
        String roleId = IsoneModulesEngine.roleService.addRole(new JSONObject().put("name", "clerk"), "sys");
        assertNotNull(IsoneModulesEngine.roleService.getRole(roleId));
        IsoneModulesEngine.roleService.deleteRole(roleId);
        assertNull(IsoneModulesEngine.roleService.getRole(roleId));
    }

    /** A.12: back-office pages send a visitor without a back-office login to the login page, and pass no one through unchecked. */
    @Test
    public void backOfficePagesNeedLoginAndControl() throws Exception {
        PrivilegeControlFilter filter = new PrivilegeControlFilter();
        filter.init(webXmlFilterConfig("PrivilegeControlFilter"));
        MockHttpServletRequest anonymous = new MockHttpServletRequest("GET", "/OurHome/products/list.jsp");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(anonymous, resp, chain);
        // Without a back-office login, the visitor is redirected to /OurHome and the chain is not
        // called.
        assertEquals("/OurHome", resp.getRedirectedUrl());
        assertNull(chain.getRequest());

        String adminId = IsoneModulesEngine.adminService.addUser(new JSONObject().put("loginId", uniq("pc")), "head_merchant", "u_0");
        MockHttpServletResponse loginResp = new MockHttpServletResponse();
        LoginSessionUtils.loginBackend(new MockHttpServletRequest(), loginResp, adminId);
        // A logged-in admin asks for a page that no one has a privilege record for.
        MockHttpServletRequest admin = new MockHttpServletRequest("GET", "/OurHome/" + uniq("p") + ".jsp");
        admin.setCookies(loginResp.getCookies());
        resp = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(admin, resp, chain);
        assertNull(resp.getRedirectedUrl());
        // There is no redirect, yet the chain is not called either, so a login alone does not pass
        // a page through.
        assertNull(chain.getRequest());
    }

    /**
     * A.12: the seeded platform administrator logs in to the back office with the README's password; the tools
     * folder and an installed app's pages then run for it, and for nobody without a back-office login.
     */
    @Test
    public void seededAdministratorOpensToolsAndAppPages() throws Exception {
        assertEquals(IUserService.INPUT_USER_PASSWORD_ERROR, LoginUtil.loginByKey("admin", "wrong", LoginUtil.TARGET_BACKEND));
        // The seeded admin's stored password logs in, while a wrong one gives a password error.
        assertEquals(IUserService.LOGIN_SUCCESSFUL, LoginUtil.loginByKey("admin", "isone-admin", LoginUtil.TARGET_BACKEND));
        MockHttpServletResponse loginResp = new MockHttpServletResponse();
        // Logs u_0 into the back office; the tools and app requests below carry its cookies.
        LoginSessionUtils.loginBackend(new MockHttpServletRequest(), loginResp, "u_0");

        ToolsFolderFilter tools = new ToolsFolderFilter();
        tools.init(webXmlFilterConfig("ToolsFolderFilter"));
        MockHttpServletRequest admin = new MockHttpServletRequest("GET", "/tools/reloadTemplate");
        admin.setCookies(loginResp.getCookies());
        MockFilterChain chain = new MockFilterChain();
        tools.doFilter(admin, new MockHttpServletResponse(), chain);
        // With the back-office cookie, the tools request goes down the chain.
        assertNotNull(chain.getRequest());
        MockHttpServletResponse refused = new MockHttpServletResponse();
        tools.doFilter(new MockHttpServletRequest("GET", "/tools/reloadTemplate"), refused, new MockFilterChain());
        // Without the cookie, the filter writes no privilege instead.
        assertEquals("no privilege", refused.getContentAsString());

        // An app whose page.jsx prints one line of text.
        File zip = appPackage("page.jsx", "out.print('hello from the app');");
        App app = new App();
        app.setId(uniq("app_"));
        app.setMd5(uniq("md5_"));
        // Installs the app from the zip's file URI.
        Is1AppMarketEngine.appPages.installApp(app, zip.toURI().toString());
        String ctx = uniq("ctx");
        // Maps the app to a fresh context path for head_merchant, so its pages live under that
        // path.
        Is1AppMarketEngine.appContextService.setAppContext("head_merchant", app.getId(), ctx);
        AppDispatchFilter apps = new AppDispatchFilter();
        apps.init(webXmlFilterConfig("AppDispatchFilter"));
        MockHttpServletRequest page = new MockHttpServletRequest("GET", "/" + ctx + "/page.jsx");
        page.setServletPath("/" + ctx + "/page.jsx");
        page.setCookies(loginResp.getCookies());
        MockHttpServletResponse shown = new MockHttpServletResponse();
        apps.doFilter(page, shown, new MockFilterChain());
        // The dispatched page's output becomes the response body.
        assertEquals("hello from the app", shown.getContentAsString());
        MockHttpServletRequest anonymous = new MockHttpServletRequest("GET", "/" + ctx + "/page.jsx");
        anonymous.setServletPath("/" + ctx + "/page.jsx");
        refused = new MockHttpServletResponse();
        apps.doFilter(anonymous, refused, new MockFilterChain());
        // An anonymous request gets a body that contains no-privilege.
        assertTrue(refused.getContentAsString(), refused.getContentAsString().contains("no-privilege"));
    }

    /** A.12: a merchant maps a private page of an installed app to a url, and a deleted app leaves its app list. */
    @Test
    public void installedAppPrivatePageMappedAndAppDeleted() throws Exception {
        // The package holds only pageTypes.jsx, which declares a page type pt whose front-end file
        // is page.jsx.
        File zip = appPackage("pageTypes.jsx", "[{\"id\":\"pt\",\"frontEndFile\":\"page.jsx\"}]");
        App app = new App();
        app.setId(uniq("app_"));
        app.setMd5(uniq("md5_"));
        app.setAppType(App.AppType.independentApp);
        Is1AppMarketEngine.appPages.installApp(app, zip.toURI().toString());
        String m = uniq("m_");
        // Adds the installed app to a fresh merchant's own apps.
        Is1AppMarketEngine.appMarketClientService.addMyApps(m, app);

        Page page = new Page();
        page.setAppId(app.getId());
        page.setMerchantId(m);
        page.setPageTypeId("pt");
        String pageId = Is1AppMarketEngine.privatePageService.createPrivatePage(m, page);
        // Maps /mine to the private page made from type pt.
        Is1AppMarketEngine.privatePageService.setPrivateUrlMapping(m, "/mine", pageId);
        // The mapping leads back to the page type and its front-end file.
        assertEquals("page.jsx", Is1AppMarketEngine.privatePageService.getPrivateUrlMapping(m, "/mine").getPageType().getFrontEndFile());

        assertEquals(1, Is1AppMarketEngine.appMarketClientService.getMyAppsSize(m));
        Is1AppMarketEngine.appMarketClientService.deleteMyApp(m, app.getId(), App.AppType.independentApp);
        // Deleting the app leaves the merchant's app list empty.
        assertEquals(0, Is1AppMarketEngine.appMarketClientService.getMyAppsSize(m));
    }

    /** A.13: a tenant's role reaches a user through the user's group and that group's ancestors. */
    @Test
    public void saasRoleReachesUserThroughGroupTree() throws Exception {
        String merchantId = uniq("saas_");
        SaasUserGroup root = new SaasUserGroup();
        root.setMerchantId(merchantId);
        // Adding a group is expected to give it an id, which is then used as team's parent.
        SaasPrivilegeEngine.saasUserGroupService.addUserGroup(root);
        SaasUserGroup team = new SaasUserGroup();
        team.setMerchantId(merchantId);
        team.setParentId(root.getId());
        SaasPrivilegeEngine.saasUserGroupService.addUserGroup(team);
        SaasPrivilegeEngine.saasUserGroupService.addUser2UserGroup("u_1", merchantId, team.getId());
        Collection<String> groups = SaasPrivilegeEngine.saasUserGroupService.getEffectiveUserGroupIdsOfUser("u_1", merchantId);
        // u_1, a member of team, is effectively in team and in its parent root.
        assertEquals(new HashSet<String>(Arrays.asList(root.getId(), team.getId())), new HashSet<String>(groups));

        Role role = new Role();
        role.setCreatorMerchantId(merchantId);
        String roleId = SaasPrivilegeEngine.roleService.addRole(role);
        SaasPrivilegeEngine.roleService.addActionGroupToRole(roleId, "ag_orders");
        // The role is given to root, so it reaches u_1 through team's ancestry.
        SaasPrivilegeEngine.roleAssignService.assignUserGroupToRole(merchantId, root.getId(), roleId);
        assertEquals(Arrays.asList(roleId), SaasPrivilegeEngine.roleAssignService.getRolesOfUserGroup(merchantId, root.getId()));
        assertEquals(Arrays.asList(roleId), SaasPrivilegeEngine.roleService.getRolesOfActionGroup("ag_orders"));
        // The role counts as private to the fresh merchant that created it.
        assertEquals(1, SaasPrivilegeEngine.roleService.getPrivateRolesCount(merchantId));
        try {
            // root still has team under it, so removing root must throw; the catch accepts any
            // exception.
            SaasPrivilegeEngine.saasUserGroupService.removeUserGroup(root);
            fail("a group with child groups is not removed");
        } catch (Exception expected) {
        }
    }

    /** A.14: tenant accounts are added, updated in place, deleted to the bin, restored and searched. */
    @Test
    public void saasTenantLifecycle() throws Exception {
        String mid = uniq("m_");
        SaasMerchant a = new SaasMerchant();
        a.setCompanyName("A");
        a.setCertifyState("1");
        String idA = IsoneModulesEngine.saasMerchantService.addSaasM(mid, a);
        SaasMerchant b = new SaasMerchant();
        b.setCompanyName("B");
        b.setCertifyState("0");
        String idB = IsoneModulesEngine.saasMerchantService.addSaasM(mid, b);

        a.setCompanyName("A2");
        // Updating a changes that record: the count stays 2 and the new name is read back.
        IsoneModulesEngine.saasMerchantService.updateSaasM(mid, a);
        assertEquals(2, IsoneModulesEngine.saasMerchantService.getSaasMCount(mid));
        assertEquals("A2", IsoneModulesEngine.saasMerchantService.getSaasM(mid, idA).getCompanyName());

        // Deleting moves B to the bin: it drops out of the count and appears among the deleted
        // ones.
        IsoneModulesEngine.saasMerchantService.deleteSaasM(mid, idB);
        assertEquals(1, IsoneModulesEngine.saasMerchantService.getSaasMCount(mid));
        assertEquals(idB, IsoneModulesEngine.saasMerchantService.getDeletedSaasMs(mid, 0, -1).get(0).getId());
        // Restoring brings B back and empties the bin.
        IsoneModulesEngine.saasMerchantService.restoreSaasM(mid, idB);
        assertEquals(2, IsoneModulesEngine.saasMerchantService.getSaasMCount(mid));
        assertTrue(IsoneModulesEngine.saasMerchantService.getDeletedSaasMs(mid, 0, -1).isEmpty());

        Map<String, String> search = new HashMap<String, String>();
        search.put("mid", mid);
        // Searching by merchant id and certifyState 0 finds only B.
        search.put("certifyState", "0");
        List<SaasMerchant> found = IsoneModulesEngine.saasMerchantService.searchSaasMByMap(search);
        assertEquals(1, found.size());
        assertEquals(idB, found.get(0).getId());
    }

    /** A.16: a member becomes a platform agent first, then may apply to a merchant, which accepts. */
    @Test
    public void agentAppliesToPlatformThenMerchant() throws Exception {
        String userId = newMember();
        String merchantId = uniq("m_");
        JSONObject toMerchant = new JSONObject().put("merchantId", merchantId).put("userId", userId)
                .put("createTime", System.currentTimeMillis());
        // Before becoming a platform agent, the member cannot apply to a merchant, and the refusal
        // gives the message 0.
        assertEquals("0", refusal(toMerchant));

        JSONObject toPlatform = new JSONObject().put("merchantId", "head_merchant").put("userId", userId)
                .put("createTime", System.currentTimeMillis());
        String applyId = IsoneModulesEngine.agentService.saveUserApply(toPlatform);
        // The platform accepts the stored application, which marks the member isSystemAgent Y.
        IsoneModulesEngine.agentService.systemCertifyAccept(IsoneModulesEngine.messageService.getJSONObject(applyId));
        assertEquals("Y", IsoneModulesEngine.memberService.getUser(userId).optString("isSystemAgent"));
        // A second platform application is refused with 2; the copy sent is built from the JSON
        // text.
        assertEquals("2", refusal(new JSONObject(toPlatform.toString())));

        String merchantApply = IsoneModulesEngine.agentService.saveUserApply(toMerchant);
        // The merchant's received list has the application first.
        assertEquals(merchantApply, IsoneModulesEngine.agentService.listReceivedApplies(merchantId, 0, -1).get(0).getString("id"));
        IsoneModulesEngine.agentService.merchantCertifyAccept(IsoneModulesEngine.messageService.getJSONObject(merchantApply));
        // Once accepted, the application leaves the received list, and the member is then listed
        // as the merchant's agent.
        assertTrue(IsoneModulesEngine.agentService.listReceivedApplies(merchantId, 0, -1).isEmpty());
        assertEquals(userId, IsoneModulesEngine.agentService.listAgentsOfMerchant(merchantId, 0, -1).get(0).getString("userId"));
        // Applying to the same merchant again is refused with 2.
        assertEquals("2", refusal(new JSONObject(toMerchant.toString())));
    }

    /**
     * Returns null when the save works and the exception message otherwise; the tests compare that
     * message to status codes.
     */
    static String refusal(JSONObject apply) {
        try {
            IsoneModulesEngine.agentService.saveUserApply(apply);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /** A.17: a member's dispute is filed, listed for the member, updated and deleted. */
    @Test
    public void memberDisputeLifecycle() throws Exception {
        String memberId = uniq("u_");
        IMemberDisputesService disputes = IsoneModulesEngine.memberDisputesService;
        // For a fresh member id, saving reports success and gives the new id as targetId.
        JSONObject r = disputes.saveMemberDispute(new JSONObject().put("memberId", memberId).put("reason", "late"));
        assertEquals(IMemberDisputesService.MD_STATUS_SUCCESS, r.getString("operationState"));
        String id = r.getString("targetId");
        // getMemAllMDList lists the member's disputes, and holds one after the save.
        assertEquals(1, disputes.getMemAllMDList(memberId).getSize());

        // Reads the stored dispute, changes its reason and saves the whole object.
        JSONObject d = disputes.getMemberDispute(id).put("reason", "broken");
        disputes.updateMemberDispute(d);
        assertEquals("broken", disputes.getMemberDispute(id).getString("reason"));

        // Deleting takes both the dispute id and the member id.
        disputes.deleteMemberDisputes(new JSONObject().put("id", id).put("memberId", memberId));
        assertNull(disputes.getMemberDispute(id));
        assertEquals(0, disputes.getMemAllMDList(memberId).getSize());
        // A dispute with no fields is not saved successfully.
        assertFalse(IMemberDisputesService.MD_STATUS_SUCCESS.equals(
                disputes.saveMemberDispute(new JSONObject()).getString("operationState")));
    }

    /** A member's bound domain is found again from the member: the domain record itself, not the link to it. */
    @Test
    public void memberRelationDomainIsTheBoundDomainRecord() throws Exception {
        String memberId = newMember();
        // Adds a domain record for the member.
        IsoneModulesEngine.userDomainService.addDomains(new JSONObject().put("userId", memberId).put("createTime", System.currentTimeMillis()));
        // The relation lookup returns that record itself, whose userId is the member.
        assertEquals(memberId, UserDomainUtils.getRelationDomain(memberId).optString("userId"));
    }

    /** A.12: an installed package lists each of its page types, one without an icon too, among all its page types. */
    @Test
    public void installedPackageListsPageTypeWithoutIcon() throws Exception {
        // A package whose only page type, plain, has no icon field.
        File zip = appPackage("pageTypes.jsx", "[{\"id\":\"plain\",\"frontEndFile\":\"page.jsx\"}]");
        App app = new App();
        app.setId(uniq("app_"));
        app.setMd5(uniq("md5_"));
        Is1AppMarketEngine.appPages.installApp(app, zip.toURI().toString());
        // The page type is found by app id.
        assertEquals("page.jsx", Is1AppMarketEngine.appPages.getPageType(app.getId(), "plain").getFrontEndFile());
        // It is also listed, as the only type, under the app's md5.
        assertEquals(1, Is1AppMarketEngine.appPages.getPageTypes(app.getMd5()).size());
        assertEquals("plain", Is1AppMarketEngine.appPages.getPageTypes(app.getMd5()).get(0).getId());
    }

    /** A.9: two members' favourites of one product are each their own record; one member's removal leaves the other's. */
    @Test
    public void favouriteRecordsKeptPerMember() throws Exception {
        String a = uniq("u_fav");
        String b = uniq("u_fav");
        String productId = uniq("p_fav");
        // Each member favours the same product with an empty detail object.
        IsoneModulesEngine.favoriteService.addFavorite(a, productId, "product", new JSONObject());
        IsoneModulesEngine.favoriteService.addFavorite(b, productId, "product", new JSONObject());
        // Takes a's favourite record id from a's list; that record stores a as its userId.
        String idA = IsoneModulesEngine.favoriteService.getMemberFavoritesList(a, "product").getRange(0, -1).get(0).getObjid();
        assertEquals(a, IsoneModulesEngine.favoriteService.getMemberProductFavorite(idA).optString("userId"));

        IsoneModulesEngine.favoriteService.deleteMemberProductFavorite(b, productId, "product");
        // b's removal leaves b with no favourites.
        assertEquals(0, IsoneModulesEngine.favoriteService.getFavoriteToTalCount(b, "product"));
        // a's record is still there afterwards.
        assertNotNull(IsoneModulesEngine.favoriteService.getMemberProductFavorite(idA));
    }

    /** An app package: a zip holding one file, entry, with the given text. */
    static File appPackage(String entry, String text) throws Exception {
        // A temp file; the caller installs the app from its URI.
        File zip = File.createTempFile("app", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // One entry with the given name holding the UTF-8 text; closing the stream finishes the
        // zip.
        out.putNextEntry(new ZipEntry(entry));
        out.write(text.getBytes("UTF-8"));
        out.close();
        return zip;
    }
}
