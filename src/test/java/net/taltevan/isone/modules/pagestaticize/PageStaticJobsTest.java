/*
 * Checks the static-page service against a throwaway local HTTP site that counts its fetches. The
 * test points the webUrl system argument at that site and asks twice for a page the page map
 * knows. It expects one fetch, with the second answer read from the store, and a null answer for a
 * name that is not mapped. The original webUrl is put back afterwards.
 */
package net.taltevan.isone.modules.pagestaticize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sun.net.httpserver.HttpServer;

/** Static pages: the wired page map's entry is fetched from the site (webUrl) once and served from the store. */
public class PageStaticJobsTest {

    @Test
    public void mappedPageBuiltOnceUnmappedRefused() throws Exception {
        // Called before anything else in the test touches the engine or the system arguments.
        ProgramContext.get();
        AtomicInteger fetched = new AtomicInteger();
        // Port 0 lets the OS choose a free port, and the test reads that port back when it builds
        // webUrl.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/index.jsp", exchange -> {
            // The body echoes the request's query string, so the stored content shows which page
            // was fetched.
            byte[] body = ("home " + exchange.getRequestURI().getQuery()).getBytes("UTF-8");
            fetched.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        // Keeps the current value so the finally block can restore it for later tests.
        String webUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "webUrl");
        try {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "webUrl", "http://localhost:" + site.getAddress().getPort());
            MockHttpServletRequest request = new MockHttpServletRequest();
            // A fresh page name each run, so no page stored by an earlier run can answer the first
            // request.
            String page = "p" + System.nanoTime();
            request.addParameter("page", page);
            JSONObject built = IsoneModulesEngine.pageStaticService.getStaticPage(request, "index", "page");
            assertEquals("home page=" + page + "\n", built.optString("content"));
            assertEquals("index?page=" + page, built.optString("oriUrl"));
            // The second request returns the same content, and the fetch counter below shows it
            // came from the store and not from the site.
            assertEquals(built.optString("content"), IsoneModulesEngine.pageStaticService.getStaticPage(request, "index", "page").optString("content"));
            assertEquals(1, fetched.get());
            // "nopage" is not in the page map, so the service returns null and makes no fetch.
            assertNull(IsoneModulesEngine.pageStaticService.getStaticPage(request, "nopage", "page"));
        } finally {
            SysArgumentUtil.setSystemArgumentStringValue("head_merchant", "col_sysargument", "webUrl", webUrl);
            site.stop(0);
        }
    }
}
