/*
 * Restricts the tools folder to the single backend user "u_0": for included requests, any other or
 * missing backend login gets the plain text "no privilege" and the chain stops. Only the "u_0"
 * user's requests continue.
 */
package net.taltevan.isone.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.user.LoginSessionUtils;

import org.apache.commons.lang.StringUtils;

/**
 * toolsfolder控制过滤器,只允许系统管理员u_0访问,以路由形式控制,在页面加载前校验权限,无权限则不让访问
 */
public class ToolsFolderFilter extends AbstractExcludeUrlFilter {

    public static List<String> whiteListURL = null;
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
            HttpServletRequest httprequest = (HttpServletRequest) request;
            HttpServletResponse httpresponse = (HttpServletResponse) response;
            String userId = LoginSessionUtils.getBackendLoginUserId((HttpServletRequest) request);
            // Blank ids are rejected first, and the exact match is case-sensitive; no redirect is
            // sent, only the text.
            if(StringUtils.isBlank(userId)||!userId.equals("u_0")){
                    httpresponse.getWriter().print("no privilege");
                    return;
                }
            //处理权限后的下一步处理
            filterChain.doFilter(request, response);
        } catch (ServletException sx) {
            // Failures from later filters are caught here, logged and rethrown.
            filterConfig.getServletContext().log(sx.getMessage());
            throw sx;
        } catch (IOException iox) {
            filterConfig.getServletContext().log(iox.getMessage());
            throw iox;
        }catch ( Exception e){
            e.printStackTrace();
            // Any other exception is printed and swallowed; the filter returns without calling the
            // chain or writing a response.
            return ;
        }

    }

    @Override
    public void destroy() {

    }


}
