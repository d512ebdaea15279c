/*
 * Sends visitors of unrecognised hosts to the main site. The first label of the Host header is
 * read as a user number, e.g. "123.site.com" gives user "u_123". If that user has no related
 * domain, the host is not the main web host and no merchant is bound to it, the same path and
 * query are redirected to the configured webUrl. Localhost requests and requests that fail the
 * base class include/exclude checks pass through.
 */
package net.taltevan.isone.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.appmarket.service.impl.NormalPageExecutor;
import net.taltevan.isone.modules.domainU.UserDomainUtils;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 客户分同域名访问逻辑处理(非独立域名客户则跳转到主站)
 */
public class UserDispatchFilter extends AbstractExcludeUrlFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        ServletContext servletContext = filterConfig.getServletContext();
        // Set before the include checks, so every request through this filter refreshes the shared
        // static context.
        NormalPageExecutor.servletContext = servletContext;
        System.currentTimeMillis();
        //未包含
        if(!doInclude(request, response, chain)){
            //不需要执行任何权限操作
            chain.doFilter(request, response);
            return;
        }
        //已排除
        if(doExclude(request, response, chain)){
            //不需要执行任何权限操作
            chain.doFilter(request, response);
            return;
        }
        try{
            HttpServletRequest httpRequest = request;
            HttpServletResponse httpResponse = response;
            String uri = httpRequest.getRequestURI();
            String hosts = request.getHeader("HOST");
            if(hosts.indexOf("localhost")>-1 || hosts.indexOf("127.0.0.1")>-1){
                //本地地址，默认不重定向
                chain.doFilter(request, response);
                return;
            }
            String webUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "webUrl");
            String webHost = webUrl.replace("http://","");
            String uidNumber = hosts.split("\\.")[0];
            String userId = "u_" + uidNumber;
            JSONObject relationDomain = UserDomainUtils.getRelationDomain(userId);
            String queryString = httpRequest.getQueryString();
            // A non-empty related domain for the derived user lets the request through without
            // checking the host further.
            if(relationDomain == null || relationDomain.length() == 0){
                //独立域名功能绑定商家ID
                String _merchantId_ =IsoneModulesEngine.merchantDomainService.getMerchantByDomain(hosts);
                if(!StringUtils.equals(webHost,hosts)&&StringUtils.isBlank(_merchantId_)) {
                    //不是主域名且不是独立域名访问主站,直接跳转至主站
                    String url = webUrl + uri + (StringUtils.isBlank(queryString) ? "" : ("?" + queryString));
                    httpResponse.sendRedirect(url);
                    return;
                }
            }
            chain.doFilter(request, response);
            return;
        }catch (Exception e){
            e.printStackTrace();
            // Any failure, including a missing Host header, is printed and rethrown as a
            // ServletException.
            throw new ServletException(e);

        }
    }

    @Override
        public void destroy() {
    }
}
