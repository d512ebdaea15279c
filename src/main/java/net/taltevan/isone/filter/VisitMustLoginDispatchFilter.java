/*
 * Makes the shop login-only when the head merchant's "visit_must_login" system argument is true.
 * For included requests, a visitor without a frontend login is then redirected to the login URL
 * taken from the "loginUrl" init parameter, or to "/login.html" when that is blank. In every other
 * case the request continues down the chain.
 */
package net.taltevan.isone.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.LoginSessionUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商城必须登录控制(必须包含在包含请求和排除请求之外)
 */
public class VisitMustLoginDispatchFilter extends AbstractExcludeUrlFilter {

    private String loginUrl = "";
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The stored config is what the catch blocks below use to reach the servlet context log.
        this.filterConfig = filterConfig;
        loginUrl = filterConfig.getInitParameter("loginUrl");
        if(StringUtils.isBlank(loginUrl)){
            loginUrl = "/login.html";
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        //未包含
        if(!doInclude(request, response, filterChain)){
            //不需要执行任何权限操作
            filterChain.doFilter(request, response);
            return;
        }
        //已排除
        if(doExclude(request, response, filterChain)){
            //不需要执行任何权限操作
            filterChain.doFilter(request, response);
            return;
        }
        try {
            boolean mustLogin = false;
            JSONObject jMustLogin = SysArgumentUtil.getSysArgument("head_merchant",
                    "col_sysargument", "visit_must_login");
            if(jMustLogin != null){
                // optBoolean gives false when the value is missing or not a boolean, so login is
                // required only when it is set to true.
                mustLogin = jMustLogin.optBoolean("value");
            }
            if(mustLogin){
                //验证登录
                HttpServletResponse hsResponse = (HttpServletResponse) response;
                HttpServletRequest hsRequest = (HttpServletRequest) request;
                String userId = LoginSessionUtils.getFrontendLoginUserId(hsRequest);
                if(StringUtils.isBlank(userId)){
                    hsResponse.sendRedirect(loginUrl);
                    return;
                }
            }
            filterChain.doFilter(request, response);

        }catch (ServletException sx) {
            // Failures from later filters are caught here, logged and rethrown.
            filterConfig.getServletContext().log(sx.getMessage());
            throw sx;
        }catch (IOException iox) {
            filterConfig.getServletContext().log(iox.getMessage());
            throw iox;
        }catch (Exception ex){
            // Other exceptions are printed and swallowed; the request then ends without the chain
            // being called.
            ex.printStackTrace();
        }
    }

    @Override
    public void destroy() {

    }

}
