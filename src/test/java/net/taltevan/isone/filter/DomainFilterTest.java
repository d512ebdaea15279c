package net.taltevan.isone.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Sub-domains of the web domain that the program wires (localhost), forwarded by DomainFilter. */
public class DomainFilterTest {

    private static DomainFilter filter;

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("excludeDomains", "localhost;127.0.0.1");
        config.addInitParameter("excludeUrls", "/openapi/*");
        filter = new DomainFilter();
        filter.init(config);
    }

    private static MockHttpServletResponse get(String host, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setServerName(host);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    /** A merchant's sub-domain home is forwarded to the merchant's shop folder. */
    @Test
    public void merchantSubDomainForwardedToShopFolder() throws Exception {
        String key = "shop" + System.nanoTime();
        IsoneModulesEngine.domainService.addDomain(key, new JSONObject().put("domainType", "merchant").put("merchantId", "m_7"), "u_0");
        MockFilterChain chain = new MockFilterChain();
        assertEquals("/shop/index.jsp?m=m_7", get(key + ".localhost", chain).getForwardedUrl());
        assertNull(chain.getRequest());
    }

    /** An unknown sub-domain goes to the main site's error page; the main host itself passes. */
    @Test
    public void unknownSubDomainRedirectedAndMainHostPasses() throws Exception {
        assertEquals("http://www.localhost/error.jsp", get("nobody" + System.nanoTime() + ".localhost", new MockFilterChain()).getRedirectedUrl());
        MockFilterChain chain = new MockFilterChain();
        get("localhost", chain);
        assertNotNull(chain.getRequest());
    }
}
