/*
 * Stores the client IP of each included request in Pigeon flex content under the
 * WebCacheGlobal.httpRequest_ip name while the factory's TLS mode is on, then passes the request
 * down the chain. A finally block switches TLS mode off again whenever the engine and factory
 * exist. A flag separates a failed save, which is printed before the chain continues anyway, from
 * failures thrown by later filters, which are passed on.
 */
package net.taltevan.isone.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.commons.WebCacheGlobal;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

/**
 * 下单IP
 */
public class SetCacheWebContextFilter extends AbstractExcludeUrlFilter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        //未包含
        if(!doInclude(request, response, filterChain)){
            //不需要执行任何操作
            filterChain.doFilter(request, response);
            return;
        }
        //已排除
        if(doExclude(request, response, filterChain)){
            //不需要执行任何操作
            filterChain.doFilter(request, response);
            return;
        }
        boolean saved = false;
        try {
            if(StaticPigeonEngine.pigeon==null){
                System.out.println("StaticPigeonEngine.pigeon==null");
                return;
            }
            if(StaticPigeonEngine.pigeon.getFlexObjectFactory()==null){
                System.out.println("StaticPigeonEngine.pigeon.getFlexObjectFactory()==null");
                return;
            }
            // Turning the mode off and then on means the save below always runs with the mode on,
            // whatever state the factory was in.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().setTlsMode(false);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().setTlsMode(true);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveTemporaryContent(WebCacheGlobal.httpRequest_ip.name(), OrderAddHelper.getRequestIP((HttpServletRequest)request));
            // The flag is set only after a successful save, so the catch block can tell save
            // failures from exceptions thrown later by the chain.
            saved = true;
            filterChain.doFilter(request, response);
        } catch (Exception ex) {
            // Failures from later filters are passed on; a failed save is printed and the request continues.
            if(saved){
                // Chain failures are rethrown with their own type; any other checked exception is
                // wrapped in a ServletException.
                if(ex instanceof IOException) throw (IOException) ex;
                if(ex instanceof ServletException) throw (ServletException) ex;
                if(ex instanceof RuntimeException) throw (RuntimeException) ex;
                throw new ServletException(ex);
            }
            ex.printStackTrace();
            System.err.print("数据无法设置缓存");
            // This fallback runs only when the save failed, so the chain is never invoked twice.
            filterChain.doFilter(request, response);
        }finally {
            // Runs on every exit path, including the early returns above, and leaves the factory
            // with TLS mode off.
            if(StaticPigeonEngine.pigeon!=null && StaticPigeonEngine.pigeon.getFlexObjectFactory()!=null){
                StaticPigeonEngine.pigeon.getFlexObjectFactory().setTlsMode(false);
            }
        }
    }
}
