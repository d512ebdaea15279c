package net.taltevan.isone.open;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.openapi.app.tools.AuthAppUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The open API as /openapi/router.jsp calls it: a signed request through OpenRouter to a service. */
public class OpenRouterTest {

    @Test
    public void signedCallReachesServiceAndBadSignIsRefused() throws Exception {
        ProgramContext.get();
        JSONObject jApp = new JSONObject();
        jApp.put("appType", "isv1");
        jApp.put("authAppType", "isv1");
        jApp.put("merchantId", "head_merchant");
        jApp.put("enableState", "0");
        jApp.put("max_call", -1);
        jApp.put("defaultExpiresIn", 3600);
        String appId = IsoneOpenApiEngine.authAppService.addApp("isv1", jApp, "u_0");
        jApp = IsoneOpenApiEngine.authAppService.getAppById(appId);
        String tokenId = AuthAppUtil.authRefreshAccessToken("head_merchant", jApp);
        String token = IsoneOpenApiEngine.accessTokenService.getAccessToken(tokenId).optString("access_token");

        String key = jApp.optString("appKey");
        String secret = jApp.optString("appSecret");
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String method = "merchant.merchantGet";
        String paramJson = "{\"merchantId\":\"head_merchant\"}";
        String sign = DigestUtils.md5Hex(secret + "access_token" + token + "app_key" + key + "format" + "json"
                + "method" + method + "param_json" + paramJson + "timestamp" + timestamp + "v" + "1.0" + secret)
                .toUpperCase();

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/openapi/router.jsp");
        request.addParameter("app_key", key);
        request.addParameter("access_token", token);
        request.addParameter("timestamp", timestamp);
        request.addParameter("format", "json");
        request.addParameter("v", "1.0");
        request.addParameter("method", method);
        request.addParameter("param_json", paramJson);
        request.addParameter("sign", sign);
        JSONObject reply = OpenRouter.router(request);
        assertEquals(reply.toString(), "0", reply.optString("code"));
        assertEquals("平台", reply.getJSONObject("merchant").optString("name_cn"));

        request.setParameter("sign", sign.toLowerCase());
        assertEquals("16", OpenRouter.router(request).optString("code"));
    }
}
