/*
 * Declares how resolved requests are run inside a servlet filter: a page, a URL target or a
 * private page mapping, each given the FilterChain. It also declares includes rendered to a
 * string, scripts run against the request, the servlet context and a variable map, and internal
 * scripts or pages run with parameter maps and no request.
 */
package net.taltevan.isone.modules.appmarket.service;

import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.appmarket.bean.Page;
import net.taltevan.isone.modules.appmarket.bean.Url2PageMapping;
import net.taltevan.isone.modules.appmarket.bean.UrlTarget;

public interface IPageExecutor {

    void doPage(Page page, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception;

    void doTarget(UrlTarget target, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception;

    void doPrivatePage(Url2PageMapping url2s, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws Exception;

    String doInclude(String appId, String appType, String pageId, Page page, String includes, HttpServletRequest request, HttpServletResponse response) throws Exception;

    void doScript(String appId, HttpServletRequest request, HttpServletResponse response, FilterChain chain, ServletContext context, Map gvMap) throws Exception;

    /**
     * Unlike doScript, returns a boolean and takes a template id along with a typed parameter map.
     */
    boolean doScriptUrl(String templateId, String appId, HttpServletRequest request, HttpServletResponse response, FilterChain chain, ServletContext context, Map<String, Object> parameters) throws Exception;

    void execInternalScript(String appId, String name, Map params, Map extraParams) throws Exception;

    void execInternalPage(String appId, String pageId, String name, Map params, Map extraParams) throws Exception;

    void execScript(String script, Map<String, Object> gvMap, String templateId) throws Exception;

}
