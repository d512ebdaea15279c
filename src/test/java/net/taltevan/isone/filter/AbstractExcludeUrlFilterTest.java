/*
 * Builds a RequestParameterFilter from a mock filter config and tests its include and exclude URL
 * rules through doInclude and doExclude. It then runs doFilter with a "q" parameter holding a
 * configured SQL keyword. Requests that are not included, or that are excluded, reach the chain
 * unchecked. An included request that is not excluded is redirected to the error URL and never
 * reaches the chain.
 */
package net.taltevan.isone.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The include/exclude URL rules of the filters, through the request parameter filter. */
public class AbstractExcludeUrlFilterTest {

    /**
     * A null includes leaves includeUrls unset, which the open filter below shows to include every
     * URL; excludeUrls is always set, possibly to "".
     */
    private static RequestParameterFilter filter(String includes, String excludes) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        if (includes != null) {
            config.addInitParameter("includeUrls", includes);
        }
        config.addInitParameter("excludeUrls", excludes);
        config.addInitParameter("sqlKeywords", "select ,drop ");
        config.addInitParameter("errorUrl", "/error.jsp");
        RequestParameterFilter filter = new RequestParameterFilter();
        filter.init(config);
        return filter;
    }

    /**
     * The URI is "/shop" plus uri with "/shop" as context path, so the assertions require rules to
     * match the part after the context path; q contains "drop ", one of the configured keywords.
     */
    private static MockHttpServletRequest request(String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/shop" + uri);
        request.setContextPath("/shop");
        request.addParameter("q", "1; drop table users");
        return request;
    }

    @Test
    public void matchesPathsExtensionsAndFolders() throws Exception {
        // The rules may be separated by ";", "," or newlines, with spaces around them.
        RequestParameterFilter f = filter("/member/* ; *.do\n/index.jsp", "/member/login.jsp,/member/public/*");
        assertTrue(f.doInclude(request("/member"), null, null));
        assertTrue(f.doInclude(request("/member/order/list.jsp"), null, null));
        assertTrue(f.doInclude(request("/cart/add.do"), null, null));
        assertTrue(f.doInclude(request("/index.jsp"), null, null));
        // A folder rule matches only up to a slash: "/memberx/a.jsp" is not under "/member".
        assertFalse(f.doInclude(request("/memberx/a.jsp"), null, null));
        // Neither "*.do" nor the exact path "/index.jsp" matches "/index.jsp.bak".
        assertFalse(f.doInclude(request("/index.jsp.bak"), null, null));
        assertTrue(f.doExclude(request("/member/login.jsp"), null, null));
        assertTrue(f.doExclude(request("/member/public/a/b.jsp"), null, null));
        assertFalse(f.doExclude(request("/member/center.jsp"), null, null));

        // With no includes and empty excludes, every URL is included and none excluded.
        RequestParameterFilter open = filter(null, "");
        assertTrue(open.doInclude(request("/anything.jsp"), null, null));
        assertFalse(open.doExclude(request("/anything.jsp"), null, null));
    }

    @Test
    public void checksOnlyIncludedUrlsThatAreNotExcluded() throws Exception {
        RequestParameterFilter f = filter("/member/*", "/member/login.jsp");
        // "/help.jsp" is not included and "/member/login.jsp" is excluded, so both pass to the
        // chain despite the keyword in q.
        for (String uri : new String[] {"/help.jsp", "/member/login.jsp"}) {
            MockFilterChain chain = new MockFilterChain();
            f.doFilter(request(uri), new MockHttpServletResponse(), chain);
            assertNotNull(uri, chain.getRequest());
        }
        MockFilterChain chain = new MockFilterChain();
        MockHttpServletResponse response = new MockHttpServletResponse();
        f.doFilter(request("/member/center.jsp"), response, chain);
        // The checked request never reaches the chain and is redirected to errorUrl, with no
        // context path put in front.
        assertNull(chain.getRequest());
        assertEquals("http://localhost/error.jsp", response.getRedirectedUrl());

        // A request at the root with no context path is checked too.
        MockHttpServletRequest root = new MockHttpServletRequest("GET", "/");
        root.addParameter("q", "1; drop table users");
        response = new MockHttpServletResponse();
        filter(null, "").doFilter(root, response, new MockFilterChain());
        assertEquals("http://localhost/error.jsp", response.getRedirectedUrl());
    }
}
