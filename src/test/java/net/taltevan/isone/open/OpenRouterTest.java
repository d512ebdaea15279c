/*
 * Drives the open API gateway in two ways: through OpenRouter.router with mock HTTP requests, and
 * through a published WSRouter SOAP endpoint. App registers a partner app, fetches its access
 * token, and builds requests whose sign is an uppercase MD5 over the secret-wrapped parameters in
 * name order; OpenApiJobsTest reuses it. The tests check that a good call succeeds and that a
 * changed sign is refused. They also check that isv2 apps reach only merchants of their child
 * organisations, and that the SOAP contract carries the JSON in params_json.
 */
package net.taltevan.isone.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.ws.Endpoint;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.webservice.impl.WSRouter;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.openapi.app.tools.AuthAppUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The open API as /openapi/router.jsp calls it: a signed request through OpenRouter to a service. */
public class OpenRouterTest {

    /** A partner app with its access token; its calls are signed as the README shows. */
    static final class App {
        /**
         * Read from the app record after addApp, because the service generates the key and secret.
         */
        final String key;
        final String secret;
        /**
         * The access token value, which is both sent as access_token and included in every sign.
         */
        final String token;

        App(String appType, String merchantId) throws Exception {
            // Starts or fetches the program context, so the engines' services are ready before any
            // of them is used.
            ProgramContext.get();
            JSONObject jApp = new JSONObject();
            jApp.put("appType", appType);
            jApp.put("authAppType", appType);
            jApp.put("merchantId", merchantId);
            // enableState 0 is the value checkAppState accepts; a value of 1 is refused.
            jApp.put("enableState", "0");
            jApp.put("max_call", -1);
            jApp.put("defaultExpiresIn", 3600);
            String appId = IsoneOpenApiEngine.authAppService.addApp(appType, jApp, "u_0");
            // Re-read by id so that the generated appKey and appSecret are present.
            jApp = IsoneOpenApiEngine.authAppService.getAppById(appId);
            // Issues the token for this merchant and app, or returns the one already issued; the
            // result is a token record id, and that record holds the access_token string.
            String tokenId = AuthAppUtil.authRefreshAccessToken(merchantId, jApp);
            token = IsoneOpenApiEngine.accessTokenService.getAccessToken(tokenId).optString("access_token");
            key = jApp.optString("appKey");
            secret = jApp.optString("appSecret");
        }

        /** The request parameters of a signed call. */
        JSONObject signed(String method, String paramJson) throws Exception {
            // Local time to the second; the same string is both signed and sent, so they cannot
            // differ.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // The sign is the uppercase MD5 hex of the secret, then each name and value in
            // alphabetical name order (access_token, app_key, format, method, param_json,
            // timestamp, v), then the secret again; changing any sent value without re-signing
            // makes it fail.
            String sign = DigestUtils.md5Hex(secret + "access_token" + token + "app_key" + key + "format" + "json"
                    + "method" + method + "param_json" + paramJson + "timestamp" + timestamp + "v" + "1.0" + secret)
                    .toUpperCase();
            // Format json and v 1.0 are fixed here and must match the values signed above.
            return new JSONObject().put("app_key", key).put("access_token", token).put("timestamp", timestamp)
                    .put("format", "json").put("v", "1.0").put("method", method).put("param_json", paramJson).put("sign", sign);
        }

        /**
         * A POST to /openapi/router.jsp with each signed parameter as a form parameter, as the JSP
         * would receive it.
         */
        MockHttpServletRequest request(String method, String paramJson) throws Exception {
            JSONObject params = signed(method, paramJson);
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/openapi/router.jsp");
            for (String name : JSONObject.getNames(params)) {
                request.addParameter(name, params.getString(name));
            }
            return request;
        }

        JSONObject call(String method, JSONObject params) throws Exception {
            // params is serialised once into param_json, so the string that is signed is exactly
            // the string that is sent.
            return OpenRouter.router(request(method, params.toString()));
        }
    }

    @Test
    public void signedCallReachesServiceAndBadSignIsRefused() throws Exception {
        App app = new App("isv1", "head_merchant");
        MockHttpServletRequest request = app.request("merchant.merchantGet", "{\"merchantId\":\"head_merchant\"}");
        JSONObject reply = OpenRouter.router(request);
        assertEquals(reply.toString(), "0", reply.optString("code"));
        assertEquals("平台", reply.getJSONObject("merchant").optString("name_cn"));

        // Lowercasing the hex sign changes only its letters, yet the router is expected to refuse
        // it with code 16, so the sign comparison is case-sensitive.
        request.setParameter("sign", request.getParameter("sign").toLowerCase());
        assertEquals("16", OpenRouter.router(request).optString("code"));
    }

    /** An isv2 app of an organisation reaches the merchants of its child organisations, not those of its parent. */
    @Test
    public void isv2AppReachesItsChildOrganisationsOnly() throws Exception {
        ProgramContext.get();
        // nanoTime suffixes keep the organisation ids unique across runs.
        String parentOrg = "og_p" + System.nanoTime();
        String childOrg = "og_c" + System.nanoTime();
        // The parent organisation goes under col_merchant_all and the child under the parent; each
        // merchant is then added in its own organisation.
        IsoneBaseEngine.columnService.addToColumn("col_merchant_all", new JSONObject().put("id", parentOrg).put("name", "parent"));
        IsoneBaseEngine.columnService.addToColumn(parentOrg, new JSONObject().put("id", childOrg).put("name", "child"));
        String parentMerchant = IsoneModulesEngine.merchantService.addMerchant(
                new JSONObject().put("name_cn", "p").put("columnId", parentOrg), parentOrg, "u_sys");
        String childMerchant = IsoneModulesEngine.merchantService.addMerchant(
                new JSONObject().put("name_cn", "c").put("columnId", childOrg), childOrg, "u_sys");

        JSONObject search = new JSONObject().put("page", "1").put("page_size", "10");
        // An isv2 app bound to the parent organisation asks for the child's merchant and expects
        // code 0.
        JSONObject reply = new App("isv2", parentOrg).call("salereport.saleReportSearch", search.put("merchantId", childMerchant));
        assertEquals(reply.toString(), "0", reply.optString("code"));
        // An app bound to the child organisation asks for the parent's merchant and expects code
        // 26.
        assertEquals("26", new App("isv2", childOrg).call("salereport.saleReportSearch",
                search.put("merchantId", parentMerchant)).optString("code"));
    }

    /** WSRouter is published with IWSRouter's contract: its part is params_json, and a call in it reaches the service. */
    @Test
    public void soapRouterTakesParamsJson() throws Exception {
        App app = new App("isv1", "head_merchant");
        int port;
        // Binding port 0 and then closing the socket picks a free port for the endpoint to publish
        // on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/services/WSRouter";
        Endpoint endpoint = Endpoint.publish(address, new WSRouter());
        try {
            String wsdl = IOUtils.toString(new URL(address + "?wsdl").openStream(), "UTF-8");
            // The WSDL must name the message part params_json, the element the request below wraps
            // the signed JSON in.
            assertTrue(wsdl, wsdl.contains("<part name=\"params_json\""));

            // The whole signed parameter set, as one JSON string, is the SOAP payload; it is
            // XML-escaped so its quotes and braces survive inside the element.
            String json = app.signed("businessrule.erpPromotionUseStateCheck", "{\"merchantId\":\"head_merchant\"}").toString();
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 over HTTP needs a text/xml content type and a SOAPAction header, which here
            // is an empty quoted action.
            c.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                        + "<ws:router xmlns:ws=\"http://ws.is1.com.cn/\"><params_json>" + StringEscapeUtils.escapeXml(json)
                        + "</params_json></ws:router></S:Body></S:Envelope>").getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                String answer = IOUtils.toString(in, "UTF-8");
                // The answer must contain the service's JSON reply, with code 0 and the msg text
                // the test expects.
                assertTrue(answer, answer.contains("{\"code\":\"0\",\"msg\":\"未应用\"}"));
            }
        } finally {
            // Stopped in finally so the published endpoint does not outlive the test, even when an
            // assertion fails.
            endpoint.stop();
        }
    }
}
