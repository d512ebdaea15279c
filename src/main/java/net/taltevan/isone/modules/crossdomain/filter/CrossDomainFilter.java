/*
 * Shares one login session across host names through a chain of redirects. A host not under the
 * main domain first sets a random syncState cookie. It then sends the browser to the main domain
 * with syncAction=req. The main domain flags its session isMaster, encrypts the session id with
 * the configured key, and redirects back with syncAction=res. The other host checks syncState
 * against its cookie, decrypts the id into an isid cookie and returns the user to the page first
 * asked for. Requests with isMaster set, or outside the include/exclude rules, pass through
 * unchanged.
 */
package net.taltevan.isone.modules.crossdomain.filter;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.filter.AbstractExcludeUrlFilter;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.cookie.CookieService;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.thirdinterface.sina.weibo4j.util.URLEncodeUtils;

import org.apache.commons.lang.StringUtils;

public class CrossDomainFilter extends AbstractExcludeUrlFilter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        if (!doInclude(request, response, chain)) {
            chain.doFilter(request, response);
            return;
        }

        if (doExclude(request, response, chain)) {
            chain.doFilter(request, response);
            return;
        }

        // The Host header can carry a port; only its ending is compared with mainDomain, so any
        // sub-host of the main domain takes the master branch.
        String domain = req.getHeader("HOST");
        String mainDomain = filterConfig.getInitParameter("mainDomain");
        if (StringUtils.endsWith(domain, mainDomain)) {
            String syncAction = req.getParameter("syncAction");
            if (StringUtils.isBlank(syncAction)) {
                chain.doFilter(request, response);
                return;
            }

            // Any syncAction other than req or blank returns without calling the chain or writing
            // a response.
            if (!StringUtils.equals(syncAction, "req")) {
                return;
            }

            try {
                String isid = IsoneBaseEngine.sessionService.getSessionId(req);
                // Marks this session as the master copy; the other branch lets requests through
                // once it finds this flag.
                IsoneBaseEngine.sessionService.addSessionValue("isMaster", "true", req, res);
                String returnDomain = req.getParameter("returnDomain");
                String returnUrl = req.getParameter("returnUrl");
                // The session id goes only to this machine's own host names (which UserDispatchFilter
                // lets in as local) or to a domain that a merchant has bound on this platform.
                String returnHost = StringUtils.substringBefore(returnDomain, ":");
                if (StringUtils.isBlank(returnDomain) || !StringUtils.equals(returnHost, "localhost") && !StringUtils.equals(returnHost, "127.0.0.1")
                        && StringUtils.isBlank(IsoneModulesEngine.merchantDomainService.getMerchantByDomain(returnDomain))) {
                    res.sendRedirect("/");
                    return;
                }

                String key = filterConfig.getInitParameter("key");

                // Encrypted with the same key init parameter that the res branch uses to decrypt,
                // so both hosts must be configured with the same key.
                isid = Md5Service.encString(isid, key);
                String redirectUrl = "http://" + returnDomain + "?syncAction=res&isid=" + isid + "&returnUrl=" + URLEncodeUtils.encodeURL(returnUrl)
                        + "&syncState=" + URLEncodeUtils.encodeURL(req.getParameter("syncState"));

                res.sendRedirect(redirectUrl);
            } catch (Exception e) {
                e.printStackTrace();
                if (!res.isCommitted()) {
                    res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } else {

            String isMaster = IsoneBaseEngine.sessionService.getSessionValue("isMaster", req);
            if (StringUtils.isNotBlank(isMaster)) {
                chain.doFilter(request, response);
                return;
            }

            String syncAction = req.getParameter("syncAction");
            if (StringUtils.equals(syncAction, "res")) {
                String isid = req.getParameter("isid");
                String returnUrl = request.getParameter("returnUrl");
                String key = filterConfig.getInitParameter("key");
                String syncState = req.getParameter("syncState");
                // Only the answer to a sync that this browser started here sets the session.
                if (StringUtils.isNotBlank(syncState) && syncState.equals(CookieService.getCookieValueByName(req, "syncState"))) {
                    isid = Md5Service.decString(isid, key);
                    Cookie cookie = new Cookie("isid", isid);
                    cookie.setPath("/");
                    res.addCookie(cookie);
                }
                if (!StringUtils.startsWith(returnUrl, "http://" + domain + "/")) {
                    returnUrl = "/";
                }
                res.sendRedirect(returnUrl);
                return;
            }

            String protocol = "http";
            // Include path first, then forward path, then this request's own servlet path, taking
            // the first that is not blank.
            String path = (String) request.getAttribute("javax.servlet.include.servlet_path");
            if (StringUtils.isBlank(path)) {
                path = (String) request.getAttribute("javax.servlet.forward.servlet_path");
                if (StringUtils.isBlank(path)) {
                    path = req.getServletPath();
                }
            }

            String returnUrl = protocol + "://" + domain + path;
            String query = req.getQueryString();
            if (StringUtils.isNotBlank(query)) {
                returnUrl += "?" + query;
            }
            String fullMainDomain = filterConfig.getInitParameter("fullMainDomain");
            // A fresh random value per trip to the main domain, echoed back in syncState and
            // checked in the res branch above.
            String syncState = UUID.randomUUID().toString();
            Cookie stateCookie = new Cookie("syncState", syncState);
            stateCookie.setPath("/");
            res.addCookie(stateCookie);
            // syncState is not URL-encoded; a UUID string holds only hex digits and hyphens.
            String redirectUrl = "http://" + fullMainDomain + "/?syncAction=req&returnUrl=" + URLEncodeUtils.encodeURL(returnUrl) + "&returnDomain=" + URLEncodeUtils.encodeURL(domain)
                    + "&syncState=" + syncState;

            res.sendRedirect(redirectUrl);
        }

    }

}
