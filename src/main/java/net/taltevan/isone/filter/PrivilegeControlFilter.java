/*
 * Guards backend pages by route: for requests that pass the base class include/exclude checks, it
 * needs a backend login, maps the path to a column and then an action through FinderService,
 * checks the merchant-level login right and then PermissionCheckerHelper, and writes a refusal
 * text when any step fails. When every check passes, or the request already carries a true
 * "_privilegeVerified_" attribute, it stores the user id in the "userId" request attribute and
 * continues the chain. A separate static helper lazily loads a URL white list from Pigeon flex
 * content and keeps it for the life of the class.
 */
package net.taltevan.isone.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.privilege.PermissionCheckerHelper;
import net.taltevan.isone.modules.privilege.privilegefinder.FinderService;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.isone.modules.user.LoginUtil;
import net.taltevan.isone.session.CookieHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 权限控制过滤器,以路由形式控制,校验通过后在请求中放入userId属性,在页面加载前校验权限,无权限则不让访问
 */
public class PrivilegeControlFilter extends AbstractExcludeUrlFilter {

    /**
     * Static cache shared by every instance; it stays null until the first getWhiteListURL call,
     * then holds the loaded list, which may be empty.
     */
    public static List<String> whiteListURL = null;
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        //未包含
        if(!doInclude(request, response, filterChain)){
            //不需要执行任何权限操作
            filterChain.doFilter(request, response);
            // Returning here keeps the chain from being run a second time further down.
            return;
        }
        //已排除
        if(doExclude(request, response, filterChain)){
            //不需要执行任何权限操作
            filterChain.doFilter(request, response);
            return;
        }
        try {
            HttpServletRequest httprequest = (HttpServletRequest) request;
            HttpServletResponse httpresponse = (HttpServletResponse) response;
            // Encoding and content type are set before any refusal text is printed, so the Chinese
            // messages reach the browser as UTF-8.
            httpresponse.setCharacterEncoding("UTF-8");
            response.setContentType("text/html;charset=UTF-8");
            // When an earlier component has already set this attribute to true, the whole lookup
            // is skipped, but the session user id is still read and stored below, even if it is
            // null.
            Boolean verified = (Boolean)request.getAttribute("_privilegeVerified_");
            String userId = LoginSessionUtils.getBackendLoginUserId((HttpServletRequest) request);
            if(null==verified||!verified){
                if(userId==null)  {
                    (httpresponse).sendRedirect("/OurHome");
                    return;
                }
                String uri = httprequest.getRequestURI();
                String contextPath = httprequest.getContextPath();
                // Strips the context path so finder lookups see an app-relative path, e.g.
                // "/app/admin/list.jsp" with context "/app" becomes "/admin/list.jsp"; with the
                // root context "" the URI is unchanged.
                String path = uri.replaceFirst(contextPath,"");
                // One shared message is printed for all four lookup failures below, so the
                // response does not show which stage failed.
                String msg = "此页面权限控制未启用,不能访问.";
                JSONObject columnFinder = FinderService.getColumnFinder(path);
                if(columnFinder==null){
                    httpresponse.getWriter().print(msg);
                    return;
                }
                JSONObject column = FinderService.getColumn(request,response,columnFinder);
                if(column==null){
                    httpresponse.getWriter().print(msg);
                    return;
                }
                JSONObject actionFinder = FinderService.getActionFinder(path);
                if(actionFinder==null){
                    httpresponse.getWriter().print(msg);
                    return;
                }
                // The action lookup depends on the resolved column, so the column must be placed
                // into the finder before getAction is called.
                actionFinder.put("column",column);
                JSONObject action = FinderService.getAction(request, response, actionFinder);

                if(action==null){
                    httpresponse.getWriter().print(msg);
                    return;
                }
                String merchantId = httprequest.getParameter("merchantId");
                // Requests without a merchantId parameter are checked against the head merchant.
                if(merchantId == null){
                    merchantId = "head_merchant";
                }
                JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId);
                // The merchant-level login right is checked first; only then is the fine-grained
                // column/module/action check run.
                boolean isCanLogin = LoginUtil.isCanLogin(merchantId, jUser);
                if(!isCanLogin){
                    httpresponse.getWriter().print("抱歉，您无此功能权限");
                    return ;
                }
                try{
                    // The column id and the action's moduleId and actionId are passed as strings;
                    // optString gives "" for any missing key.
                    if(!PermissionCheckerHelper.check(userId, merchantId, column.optString("id"), action.optString("moduleId"), action.optString("actionId")))
                    {
                        httpresponse.getWriter().print("抱歉，您无此功能权限");
                        return;
                    }
                }catch(Exception ex) {
                    ex.printStackTrace();
                    httpresponse.getWriter().print("抱歉，您无此功能权限");
                    return;
                }


            }
            // Later filters and pages read the user id from this attribute.
            request.setAttribute("userId", userId);
            //处理权限后的下一步处理
            filterChain.doFilter(request, response);
        } catch (ServletException sx) {
            // Failures from later filters are also caught here, logged and rethrown.
            filterConfig.getServletContext().log(sx.getMessage());
            throw sx;
        } catch (IOException iox) {
            filterConfig.getServletContext().log(iox.getMessage());
            throw iox;
        }catch ( Exception e){
            // Any other exception is printed and wrapped, so the container still sees the request
            // as failed.
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {

    }

    /** 白名单中的页面不刷新登录有效期,其他页面都刷新 **/
    private void checkAndRefreshLoginValidateTime(String path, HttpServletRequest request, HttpServletResponse response){
        List<String> whiteListURL = getWhiteListURL();
        if(whiteListURL.contains(path)){
            return;
        }
        int maxAge = 30*60;//30分钟
        CookieHelper.updateLoginCookieValidateTime("isid", maxAge, request, response);
    }

    /**
     * Returns the cached list when present; otherwise it fills it from the flex content
     * "WhiteList_SystemAutoExecuteURL_100", expected as JSON with a "urls" array, skipping blank
     * entries, e.g. {"urls":["/a.jsp","","/b.jsp"]} gives ["/a.jsp","/b.jsp"].
     */
    public static List<String> getWhiteListURL(){
        if (whiteListURL != null) {
            return whiteListURL;
        } else {
            // The list is assigned before loading, so if the content is blank or loading fails,
            // the empty list stays cached and later calls do not retry.
            whiteListURL = new ArrayList<String>();
        }
        try {
            String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("WhiteList_SystemAutoExecuteURL_100");
            if (StringUtils.isNotBlank(s)) {
                JSONObject jObject = new JSONObject(s);
                JSONArray urls = jObject.optJSONArray("urls");
                if (urls != null) {
                    for (int i = 0; i < urls.length(); i++) {
                        String url = urls.optString(i);
                        if(StringUtils.isBlank(url)){
                            continue;
                        }
                        whiteListURL.add(url);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return whiteListURL;
    }

}
