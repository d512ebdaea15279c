/*
 * Resolves short links. It ignores the base class include/exclude checks. A request without a
 * query string whose path, with all slashes removed, is 5 to 7 letters or digits is looked up as
 * "ShortURLMgtObj_" plus that code in the Pigeon engine registered as "shortUrl", and the response
 * is redirected to the stored "oriUrl". Unknown codes, lookup failures and entries whose state is
 * "1" pass through as normal requests.
 */
package net.taltevan.isone.filter;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeonAdapter.PigeonEngines;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 短链接过滤器
 */
public class ShortUrlFilter extends AbstractExcludeUrlFilter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse= (HttpServletResponse)response;
        try {
            httpRequest.getServerName();
            String uri = httpRequest.getRequestURI();
            String queryStr = httpRequest.getQueryString();
            // Any query string means the request is treated as a normal page, not a short link.
            if(StringUtils.isNotBlank(queryStr)){
                chain.doFilter(request, response);
                return;
            }
            // Every slash is removed, not only the leading one, so "/ab/cde" becomes "abcde" and
            // also matches.
            uri = uri.replace("/","");
            if(!Pattern.matches("^[0-9A-Za-z]{5,7}$",uri)){
                //路径为:"/"或"/abc/"等
                chain.doFilter(request, response);
                return;
            }
            JSONObject jUrl = null;
            try {
                // A failed lookup is printed and treated like an unknown code.
                jUrl = getURL(uri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if(jUrl==null){
                chain.doFilter(request, response);
                return;
            }
            String state = jUrl.optString("state");
            // Entries with state "1" are not redirected; the request goes on as a normal page.
            if(state.equals("1")){
                chain.doFilter(request, response);
                return;
            }
            String toUrl = jUrl.optString("oriUrl");
            httpResponse.sendRedirect(toUrl);

        } catch (RuntimeException ex) {
            // Failures are printed and passed on to the container.
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Returns null when no "shortUrl" engine is registered or the stored content is blank; content
     * that is not valid JSON throws.
     */
    private JSONObject getURL(String shortUrl) throws Exception{
        IPigeonEngine pigeon = (IPigeonEngine)PigeonEngines.pigeons.get("shortUrl");
        if(pigeon==null) return null;
        String id = "ShortURLMgtObj_"+shortUrl;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if(StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }
}
