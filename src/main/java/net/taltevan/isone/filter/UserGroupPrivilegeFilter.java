/*
 * Limits pages to members of one user group. Every request gets a UTF-8 HTML content type, even
 * ones the include/exclude checks then pass through. With a non-empty "ownerGroupId" init
 * parameter, a visitor without a frontend login is redirected to "loginUrl". A logged-in user
 * outside the group gets either a JSON error or a redirect to "errorUrl", chosen by
 * isJsonResponseUrl. All failures are wrapped in a ServletException.
 */
package net.taltevan.isone.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.isone.modules.user.MemberGradeUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 客户软件组权限限制过滤
 *
 */
public class UserGroupPrivilegeFilter extends AbstractExcludeUrlFilter{
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            httpResponse.setCharacterEncoding("UTF-8");
            httpResponse.setContentType("text/html;charset=UTF-8");
            //未包含
            if (!doInclude(request, response, chain)) {
                //不需要执行任何权限操作
                chain.doFilter(request, response);
                return;
            }
            //已排除
            if (doExclude(request, response, chain)) {
                //不需要执行任何权限操作
                chain.doFilter(request, response);
                return;
            }
            String ownerGroupId = getInitParameter("ownerGroupId");
            // A missing or empty group id turns the restriction off for all requests.
            if(ownerGroupId == null || ownerGroupId.length() == 0){
                chain.doFilter(request, response);
                return ;
            }
            String loginUrl = getInitParameter("loginUrl");
            //验证登录
            String userId = LoginSessionUtils.getFrontendLoginUserId(httpRequest);
            if(StringUtils.isBlank(userId)){
                httpResponse.sendRedirect(loginUrl);
                return;
            }
            // Only membership of the configured group is checked; a user with any other group is
            // refused.
            boolean isOwnerUser  = MemberGradeUtil.checkMemberGroup(userId, ownerGroupId);
            if(!isOwnerUser){
                //无本页面的查看权限
                if(isJsonResponseUrl(request)){
                    // JSON callers get code "911" and a message instead of a redirect they could
                    // not follow.
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("code","911");
                    errorResult.put("msg","您无此页面访问权限");
                    httpResponse.getWriter().print(errorResult.toString());
                    return;
                }

                String errorUrl = getInitParameter("errorUrl");
                httpResponse.sendRedirect(errorUrl);
                return;

            }
            chain.doFilter(request, response);

        }catch (Exception e){
            // Failures are printed and passed on to the container.
            e.printStackTrace();
            throw new ServletException(e);

        }
    }

    @Override
    public void destroy() {

    }

    /** 询问用户访问的地址是否属于需要返回JSON的链接地址 */
    public boolean isJsonResponseUrl(ServletRequest request) throws ServletException, IOException {
        //获得初始化参数
        String jsonResponseUrl = getInitParameter("jsonResponseUrl");
        //若为null或空串
        if(jsonResponseUrl==null || jsonResponseUrl.length()==0){
            // With no configuration, every URL counts as a JSON URL, so refused users always get
            // the JSON error.
            return Boolean.TRUE;
        }
        //“;”分割
        String[] urls=jsonResponseUrl.split(";");
        //用户链接
        HttpServletRequest httprequest = (HttpServletRequest) request;
        String path = httprequest.getServletPath();
        //匹配
        String regx = null;
        for(int i=0, length=urls.length; i<length; i++){
            regx = urls[i].replaceAll("\\.","\\\\.");
            regx = regx.replaceAll("\\*","\\.\\*");
            if(urls[i].endsWith("/")){
                //如果含有目录
                regx = regx + ".*";
            }
            if(path.matches(regx)){
                return true;
            }
        }
        //不属于需要返回JSON的链接地址
        return Boolean.FALSE;
    }

}
