/*
 * Runs the storefront filter TemplateRouter the way a deployed web app would. The class setup runs
 * TemplateScanner's context listener once on the ProgramContext servlet context, and each test
 * builds a new filter whose init-params are copied from the real web.xml. Tests first store
 * flex-object settings through the Pigeon engine, such as the multi-merchant switch and a template
 * record, and bind that template to head_merchant. They then pass mock requests through doFilter
 * and check the forward URL, the redirect, request attributes or the response body. These settings
 * are global and shared across tests, so the class teardown and one test's finally block store
 * null over the keys they set.
 */
package net.taltevan.isone.views.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ShopFixture;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Storefront routing as web.xml sets it up: TemplateScanner at start, then TemplateRouter per request. */
public class TemplateRouterTest {

    /**
     * Shared by the setup and every router() call, so the scanner and each filter work against the
     * same servlet context.
     */
    private static ServletContext context;

    @BeforeClass
    public static void start() throws Exception {
        // Runs the scanner's startup once, as the container would on deployment, before any test
        // builds a router.
        context = ProgramContext.get().getServletContext();
        new TemplateScanner().contextInitialized(new ServletContextEvent(context));
    }

    @AfterClass
    public static void stop() {
        // Stores null over the multi-merchant switch that three tests turn on, so the switch does
        // not carry over into later test classes.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_isAppMulMerchant", null);
    }

    /** The filter with the init-params that web.xml declares for it. */
    private static TemplateRouter router() throws Exception {
        // The config's filter name matches the filter-name looked up below; if web.xml has no such
        // filter, the router is initialized with no init-params.
        MockFilterConfig config = new MockFilterConfig(context, "TemplateRouter");
        // The path is relative to the working directory, so these tests must run from the project
        // root.
        NodeList filters = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            if (filter.getElementsByTagName("filter-name").item(0).getTextContent().equals("TemplateRouter")) {
                NodeList params = filter.getElementsByTagName("init-param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element p = (Element) params.item(j);
                    // Each init-param's first param-name and param-value are copied as they stand.
                    config.addInitParameter(p.getElementsByTagName("param-name").item(0).getTextContent(),
                            p.getElementsByTagName("param-value").item(0).getTextContent());
                }
            }
        }
        // A new filter per call, so init runs against whatever settings the test has just stored.
        TemplateRouter router = new TemplateRouter();
        router.init(config);
        return router;
    }

    @Test
    public void homePageGoesToChosenPlatformTemplateAndApiPassesBy() throws Exception {
        // The multi-merchant switch is stored on, and a template record with folder
        // template_default and one style folder, default, is bound to head_merchant.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_isAppMulMerchant", "{\"value\":true}");
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("tmpl_routeTest",
                "{\"id\":\"tmpl_routeTest\",\"folder\":\"template_default\",\"styles\":[{\"folder\":\"default\"}]}");
        IsoneModulesEngine.merchantService.setTemplate2Merchant("head_merchant", "tmpl_routeTest", "default");
        TemplateRouter router = router();

        MockHttpServletRequest home = new MockHttpServletRequest(context, "GET", "/");
        // MockHttpServletRequest does not derive the servlet path from the URI, so each test sets
        // it to match the path the router inspects.
        home.setServletPath("/");
        MockHttpServletResponse response = new MockHttpServletResponse();
        router.doFilter(home, response, new MockFilterChain());
        // The forward URL is built from /templates/platform, the template's folder and index.jsp,
        // and the filter puts the same path into the template attribute.
        assertEquals("/templates/platform/template_default/index.jsp", response.getForwardedUrl());
        assertEquals("head_merchant", home.getAttribute("real_mid"));
        assertEquals("/templates/platform/template_default", ((Map) home.getAttribute("template")).get("path"));

        MockHttpServletRequest api = new MockHttpServletRequest(context, "POST", "/openapi/router.jsp");
        api.setServletPath("/openapi/router.jsp");
        MockFilterChain chain = new MockFilterChain();
        router.doFilter(api, new MockHttpServletResponse(), chain);
        // A non-null request on the chain shows that the filter passed the API call on instead of
        // forwarding it.
        assertNotNull(chain.getRequest());
        // No origin_url attribute is set on a request that passes through.
        assertNull(api.getAttribute("origin_url"));
    }

    @Test
    public void shopWithoutTemplateShowsNoTemplatePage() throws Exception {
        // A fresh fixture shop whose merchant has no template bound.
        String merchantId = ShopFixture.shop().merchantId;
        MockHttpServletRequest shop = new MockHttpServletRequest(context, "GET", "/shop/index.jsp");
        shop.setServletPath("/shop/index.jsp");
        // The m parameter names the shop's merchant, so the router looks up that merchant's
        // template instead of the platform's.
        shop.setParameter("m", merchantId);
        MockHttpServletResponse response = new MockHttpServletResponse();
        router().doFilter(shop, response, new MockFilterChain());
        // The filter answers the request itself with status 200 and a fixed message body, and it
        // does not forward.
        assertEquals(200, response.getStatus());
        assertEquals("没有应用店铺模板，请先选择应用一个模板！", response.getContentAsString());
    }

    @Test
    public void platformSubDomainHomeWithoutOrganizationIsNotSentBackToItself() throws Exception {
        // With both switches on and the platform's webDomain set to localhost, a host of the form
        // sub.localhost is read as a subdomain of the platform.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_isAppMulMerchant", "{\"value\":true}");
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_isAppOrganization", "{\"value\":true}");
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("head_merchant_col_domain_argument_sysargument",
                "{\"values\":{\"webDomain\":{\"value\":\"localhost\"}}}");
        // The nanoTime suffix gives each run a new subdomain, so addDomain never meets a name from
        // an earlier run.
        String sub = "p" + System.nanoTime();
        // A common domain whose target is the platform folder's index.jsp.
        IsoneModulesEngine.domainService.addDomain(sub, new JSONObject().put("domainType", "common")
                .put("toFolder", "platform").put("indexFile", "index.jsp"), "u_sys");
        MockHttpServletRequest home = new MockHttpServletRequest(context, "GET", "/");
        home.setServletPath("/");
        home.setServerName(sub + ".localhost");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // the same home page as DomainFilter forwards it
        MockHttpServletRequest forwarded = new MockHttpServletRequest(context, "GET", "/platform/index.jsp");
        forwarded.setServletPath("/platform/index.jsp");
        forwarded.setServerName(sub + ".localhost");
        // Marks the request as a forward of "/", the attribute a servlet container sets on a
        // forwarded request.
        forwarded.setAttribute("javax.servlet.forward.request_uri", "/");
        MockHttpServletResponse forwardedResponse = new MockHttpServletResponse();
        try {
            // Each pass gets its own router, and the finally block stores null over the two added
            // keys even when doFilter throws.
            router().doFilter(home, response, new MockFilterChain());
            router().doFilter(forwarded, forwardedResponse, new MockFilterChain());
        } finally {
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_isAppOrganization", null);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("head_merchant_col_domain_argument_sysargument", null);
        }
        // Neither the home page nor its forwarded copy is redirected, so the request does not loop
        // back to itself.
        assertNull(response.getRedirectedUrl());
        assertNull(forwardedResponse.getRedirectedUrl());
    }

    @Test
    public void templateMissingFromRouteTableIsRoutedFromItsFile() throws Exception {
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("_isAppMulMerchant", "{\"value\":true}");
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("tmpl_routeTest",
                "{\"id\":\"tmpl_routeTest\",\"folder\":\"template_default\",\"styles\":[{\"folder\":\"default\"}]}");
        IsoneModulesEngine.merchantService.setTemplate2Merchant("head_merchant", "tmpl_routeTest", "default");
        ((Map) RouteTable.getInstance().getTables().get("platform")).remove("template_default");
        // /index.jsp is expected to reach the same forward URL that the first test gets for "/".
        MockHttpServletRequest home = new MockHttpServletRequest(context, "GET", "/index.jsp");
        home.setServletPath("/index.jsp");
        MockHttpServletResponse response = new MockHttpServletResponse();
        router().doFilter(home, response, new MockFilterChain());
        assertEquals("/templates/platform/template_default/index.jsp", response.getForwardedUrl());
    }
}
