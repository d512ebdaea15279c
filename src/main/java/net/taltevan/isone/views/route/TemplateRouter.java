/*
 * Routes each page request to a JSP inside a template folder chosen for the merchant, shop,
 * organization or platform that the request belongs to, and forwards to that JSP. doFilter picks
 * the template owner from several inputs: the subdomain record, the multi-merchant and
 * organization settings, the m and ogid parameters, and the area cookie. It then resolves that
 * owner's template and style folders, finds the target path in the shared RouteTable or discovers
 * it on disk and caches it, and publishes path variables as request and context attributes before
 * forwarding. A request attribute marks the forward so the re-entering request passes straight
 * through. init must run first, since it fills servletContext, contextPath and routeTable.
 */
package net.taltevan.isone.views.route;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.functions.organization.OrganizationFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.domain.DomainUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.views.filter.AbstractExcludeUrlFilter;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.web.util.HtmlUtils;

public class TemplateRouter extends AbstractExcludeUrlFilter {

    /**
     * Set in init and used to probe for template files, obtain dispatchers and publish
     * context-wide attributes.
     */
    private ServletContext servletContext;
    /**
     * Shared route cache; its tables are keyed by template type, then template name, then servlet
     * path, and the value is the route URL under /templates.
     */
    private RouteTable routeTable;
    /**
     * Replaced on every routed request by the current RouteTable tables, so it holds no state of
     * its own between requests.
     */
    private Map<String, Map> pathsMap = new ConcurrentHashMap<String, Map>();
    /**
     * Prefix for the browser-facing paths built in makeVar and for the global_handle and global_js
     * entries.
     */
    private String contextPath;

    /**
     * Besides caching the context, context path and route table, this keeps filterConfig in the
     * inherited field.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.servletContext = filterConfig.getServletContext();
        contextPath = servletContext.getContextPath();
        routeTable = RouteTable.getInstance();
        this.filterConfig = filterConfig;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        // The forward at the end of doFilter sets this marker, so a forwarded request that enters
        // this filter again has the marker removed and goes on down the chain. Without it the
        // request would be routed a second time.
        Boolean isMeForward = (Boolean) servletRequest.getAttribute("router.dispatcher.forward");
        if (isMeForward != null && isMeForward) {
            servletRequest.removeAttribute("router.dispatcher.forward");
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // On an error dispatch for a 404 on an image, icon, stylesheet or script, the chain runs
        // unchanged, so a missing static file is never turned into a template page.
        Integer errorCode = (Integer) servletRequest.getAttribute("javax.servlet.error.status_code");
        if (errorCode != null && errorCode.intValue() == 404) {
            String error_uri = (String) servletRequest.getAttribute("javax.servlet.error.request_uri");
            if (error_uri.endsWith(".jpg") || error_uri.endsWith(".gif") || error_uri.endsWith(".png") || error_uri.endsWith(".ico") || error_uri.endsWith(".css") || error_uri.endsWith(".js")) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
        }

        //判断是否过滤该请求
        boolean doFilter = doInclude(servletRequest, servletResponse, filterChain);
        if (!doFilter) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        //排除指定请求
        boolean excludeRst = doExclude(servletRequest, servletResponse, filterChain);
        if (excludeRst) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Read once here; it decides between the single-merchant branches and the multi-merchant
        // branches below.
        boolean isMultiMerchant = MerchantSysArgumentUtil.isAppMulMerchant();

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        //xss过滤
        this.filterXSS(request);
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        String path = request.getServletPath();
        String uri = request.getRequestURI();


        // Paths already under /templates/ are the targets this filter forwards to, so direct
        // requests for them are not rewritten again.
        if (path.startsWith("/templates/")) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        StringBuffer originUrl = new StringBuffer();
        String host = request.getHeader("x-forwarded-host");

        // The host comes from x-forwarded-host, or from x-forwarded-server when the first header
        // is missing, empty or "unknown". Only the first comma-separated entry is kept, e.g.
        // "a.example.com, b" becomes "a.example.com".
        if (host == null || host.length() == 0 || "unknown".equalsIgnoreCase(host)) {
            host = request.getHeader("x-forwarded-server");
        }

        if (StringUtils.isNotBlank(host)) {
            host = host.split(",")[0];
        }

        if (StringUtils.isNotBlank(host)) {
            originUrl.append(request.getScheme()).append("://").append(host).append(request.getRequestURI());
        } else {
            originUrl.append(request.getRequestURL());
        }


        String queryString = request.getQueryString();

        if (StringUtils.isNotBlank(queryString)) {
            originUrl.append("?").append(queryString);
        }

        request.setAttribute("originurl", uri);
        request.setAttribute("origin_url", originUrl.toString());
        // origin_servlet_path is overwritten after the path rewrites below, so templates end up
        // seeing the rewritten path.
        request.setAttribute("origin_servlet_path", path);
        request.setAttribute("origin_request_url", uri);

        // realMid names the template owner ("m_100", "head_merchant", a merchant id or an
        // organization id). templateType is the first-level key in the route table, and
        // templateTypeRoot is the matching folder under /templates.
        String realMid = "";
        String routeUrl = "";
        String templateType = "";
        String templateTypeRoot = "";

        JSONObject jAllDomain = DomainUtil.getAllDomain();
        // Non-null only when the host is a subdomain of the configured web domain and the domain
        // service returns a record for it.
        JSONObject jDomain = this.getDomain(servletRequest, jAllDomain);

        if (jDomain != null) {

            String domainType = jDomain.optString("domainType");
            String toFolder = jDomain.optString("toFolder");
            String merchantId = jDomain.optString("merchantId");
            String indexFile = jDomain.optString("indexFile");

            // In single-merchant mode every request uses the fixed "m_100" owner and the merchant
            // templates. On a common domain, the site root is sent to the domain's folder and
            // index file.
            if (!isMultiMerchant) {

                if (domainType.equals("common") && uri.equals("/")) {
                    path = "/" + toFolder + "/" + indexFile;
                }

                realMid = "m_100";
                templateType = "merchant";
                templateTypeRoot = "/merchant";

                //兼容
                if (path.startsWith("/shop/")) {
                    // Drops the "/shop" prefix, so "/shop/goods.jsp" resolves as "/goods.jsp"
                    // among the merchant templates.
                    path = path.replace("/shop", "");
                }

            } else {

                boolean isOrganization = MerchantSysArgumentUtil.isEnableOrganization();

                if (!isOrganization) {

                    // A merchant subdomain serves that merchant's shop templates. The merchant
                    // record is attached only when the lookup succeeds, because getMerchant
                    // returns null on failure.
                    if (domainType.equals("merchant")) {

                        realMid = merchantId;
                        templateType = "shop";
                        templateTypeRoot = "/shop";

                        JSONObject jMerchant = this.getMerchant(realMid);
                        if (jMerchant != null) {
                            request.setAttribute("request_Merchant", jMerchant);
                        }

                    } else {

                        // On any other domain type the root is mapped to the domain's index file,
                        // and the platform templates of "head_merchant" are used.
                        if (uri.equals("/")) {
                            path = "/" + toFolder + "/" + indexFile;
                        }

                        realMid = "head_merchant";
                        templateType = "platform";
                        templateTypeRoot = "/platform";
                    }

                } else {

                    // Takes the ogid parameter, or the area cookie when the parameter is blank,
                    // and may write the cookie as a side effect.
                    String curOrganizationId = this.getCurOrganizationId(request, response);

                    if (domainType.equals("merchant")) {

                        realMid = merchantId;
                        templateType = "shop";
                        templateTypeRoot = "/shop";

                        JSONObject jMerchant = this.getMerchant(realMid);
                        if (jMerchant != null) {

                            // When neither the parameter nor the cookie names an organization, the
                            // merchant's columnId is used as the current organization.
                            if (StringUtils.isBlank(curOrganizationId)) {
                                curOrganizationId = jMerchant.optString("columnId");
                            }

                            request.setAttribute("request_Merchant", jMerchant);
                        }

                    } else if (domainType.equals("organization")) {

                        // An organization subdomain uses the domain's merchantId both as the
                        // template owner and as the current organization, with the city templates.
                        realMid = merchantId;
                        curOrganizationId = merchantId;
                        templateType = "city";
                        templateTypeRoot = "/city";

                    } else {

                        boolean isVirtualOrganization = MerchantSysArgumentUtil.isEnableVirtualOrganization();
                        // The home page may come forwarded from "/" (DomainFilter), so that counts as "/" too.
                        if (StringUtils.isBlank(curOrganizationId) && !isVirtualOrganization && !uri.equals("/")
                                && !"/".equals(request.getAttribute("javax.servlet.forward.request_uri"))) {
                            // Sends the visitor back to the home page to choose an organization,
                            // and ends processing without calling the chain.
                            response.sendRedirect("/");
                            return;
                        }

                        if (uri.equals("/")) {
                            path = "/" + toFolder + "/" + indexFile;
                        }

                        realMid = "head_merchant";
                        templateType = "platform";
                        templateTypeRoot = "/platform";
                    }

                    // Exposes the current organization as a raw value and as ready-made query
                    // fragments, one starting with "?" and one with "&", for templates to append
                    // to links.
                    request.setAttribute("request_ogid", curOrganizationId);
                    request.setAttribute("request_ogidSingle", "?ogid=" + curOrganizationId);
                    request.setAttribute("request_ogidMore", "&ogid=" + curOrganizationId);
                }
            }

        } else {

            // No domain record applies: ownership comes from the settings and request parameters
            // alone.
            if (!isMultiMerchant) {

                realMid = "m_100";
                templateType = "merchant";
                templateTypeRoot = "/merchant";

                //兼容
                if (path.startsWith("/shop/")) {
                    path = path.replace("/shop", "");
                }

            } else {

                boolean isOrganization = MerchantSysArgumentUtil.isEnableOrganization();

                if (!isOrganization) {

                    // The m parameter selects a shop only on /shop/ paths. "/shop/index.jsp?m=12"
                    // uses merchant 12's shop templates, while "/index.jsp?m=12" stays on the
                    // platform.
                    String strMid = request.getParameter("m");

                    boolean isShopRequest = StringUtils.isNotBlank(strMid) && path.startsWith("/shop/");

                    if (isShopRequest) {

                        realMid = strMid;
                        templateType = "shop";
                        templateTypeRoot = "/shop";

                        JSONObject jMerchant = this.getMerchant(realMid);
                        if (jMerchant != null) {
                            request.setAttribute("request_Merchant", jMerchant);
                        }

                    } else {
                        realMid = "head_merchant";
                        templateType = "platform";
                        templateTypeRoot = "/platform";
                    }

                } else {

                    String strMid = request.getParameter("m");

                    // Every path except the site root needs a current organization, taken from
                    // ogid or else the cookie. Without either, and with virtual organizations off,
                    // the visitor is redirected to "/".
                    if (!uri.equals("/") && isOrganization) {

                        realMid = request.getParameter("ogid");

                        if (StringUtils.isBlank(realMid)) {

                            boolean isVirtualOrganization = MerchantSysArgumentUtil.isEnableVirtualOrganization();
                            realMid = OrganizationFunction.getCookieAreaId(request);
                            if (StringUtils.isBlank(realMid) && !isVirtualOrganization) {
                                response.sendRedirect("/");
                                return;
                            }

                        } else {

                            String tempRealMid = OrganizationFunction.getCookieAreaId(request);

                            if (StringUtils.isBlank(tempRealMid)) {
                                // A given ogid is stored in the cookie only when no cookie exists
                                // yet, so an existing cookie is not replaced here.
                                OrganizationFunction.setCurAreaId(realMid, request, response);
                            }
                        }

                        request.setAttribute("request_ogid", realMid);
                        request.setAttribute("request_ogidSingle", "?ogid=" + realMid);
                        request.setAttribute("request_ogidMore", "&ogid=" + realMid);
                    }


                    // The shop case overrides realMid with m. The /city/ case keeps the
                    // organization id set above, and any other path falls back to the platform
                    // owner.
                    boolean isShopRequest = StringUtils.isNotBlank(strMid) && path.startsWith("/shop/");

                    if (isShopRequest) {

                        realMid = strMid;
                        templateType = "shop";
                        templateTypeRoot = "/shop";

                        JSONObject jMerchant = this.getMerchant(realMid);
                        if (jMerchant != null) {
                            request.setAttribute("request_Merchant", jMerchant);
                        }

                    } else if (path.startsWith("/city/")) {

                        templateType = "city";
                        templateTypeRoot = "/city";

                    } else {

                        realMid = "head_merchant";
                        templateType = "platform";
                        templateTypeRoot = "/platform";
                    }
                }

            }
        }

        if (path.equals("/")) {
            // The root maps to index.jsp, so the route table and file lookup always see a concrete
            // page path.
            path = "/index.jsp";
        }

        request.setAttribute("origin_servlet_path", path);

        // Yields the template folder and style folder for the owner, or null when the owner has no
        // template or the lookup fails. The null case writes a notice and ends the response.
        String[] templateInfo = this.getTemplateNameByMerchantId(realMid);

        if (templateInfo == null) {
            this.printNotChooseTemplate(servletResponse, templateType);
            return;
        }


        String templateName = templateInfo[0];
        String styleName = templateInfo[1];

        // Fetched fresh from RouteTable so entries cached by other requests are visible.
        pathsMap = routeTable.getTables();

        Map<String, Map> typeMap = pathsMap.get(templateType);
        Map templateMap = typeMap.get(templateName);

        // A cached mapping from an earlier request; "" or null means the path has not been
        // resolved yet.
        routeUrl = this.realPath(path, templateMap);

        if (StringUtils.isBlank(routeUrl)) {

            // Builds the on-disk candidate. For example, root "/platform", template "default" and
            // path "/index.jsp" give "/templates/platform/default/index.jsp".
            routeUrl = new StringBuffer("/templates").append(templateTypeRoot).append("/").append(templateName).append(path).toString();

            URL resource = servletContext.getResource(routeUrl);
            // Only paths that exist are cached and pushed back through updateTables, so later
            // requests skip the resource probe. A missing path is probed again each time and falls
            // through to the chain below.
            if (resource == null) {
                routeUrl = null;
            } else {
                //有这个文件，记入路由映射
                if (templateMap == null) {
                    templateMap = new ConcurrentHashMap();
                    typeMap.put(templateName, templateMap);
                }
                templateMap.put(path, routeUrl);
                //更新路由表
                RouteTable table = RouteTable.getInstance();
                Map allTemplate = new ConcurrentHashMap();
                allTemplate.put(templateType, typeMap);
                table.updateTables(allTemplate);
            }
        }

        if (StringUtils.isNotBlank(routeUrl)) {

            String globalHandlePath = new StringBuffer(contextPath).append("/templates").append("/global_handle").toString();
            String globalJsPath = new StringBuffer(contextPath).append("/templates").append("/global_js").toString();

            // Shop pages get their own variable map; every other type gets its map extended with
            // the global paths.
            if (!templateType.equals("shop")) {

                Map<String, String> varMap = this.makeVar(templateTypeRoot, templateName, styleName);
                varMap.put("global_handle", globalHandlePath);
                varMap.put("global_js", globalJsPath);

                // Modules listed under include_module are copied into servlet context attributes,
                // making them visible to every request in the application.
                Map<String, Map> modulePath = (Map) templateMap.get("include_module");

                if (modulePath != null) {
                    for (Map.Entry<String, Map> module : modulePath.entrySet()) {
                        servletContext.setAttribute(module.getKey(), module.getValue());
                    }
                }

                request.setAttribute("template", varMap);
                // The context attribute is overwritten by each non-shop request that reaches this
                // point, so it holds the variables of the most recent such request.
                servletContext.setAttribute("template", varMap);

            } else {

                // Shop pages also need the platform's template variables, carried under
                // under_template. A missing head_merchant template produces the platform notice
                // instead.
                Map varMap = makeVar(templateTypeRoot, templateName, styleName);

                String[] tempTemplateInfo = this.getTemplateNameByMerchantId("head_merchant");

                if (tempTemplateInfo == null) {
                    this.printNotChooseTemplate(servletResponse, "platform");
                    return;
                }

                Map<String, String> platformVarMap = this.makeVar("/platform", tempTemplateInfo[0], tempTemplateInfo[1]);
                platformVarMap.put("global_handle", globalHandlePath);
                platformVarMap.put("global_js", globalJsPath);

                varMap.put("under_template", platformVarMap);
                request.setAttribute("template", varMap);
            }

            request.setAttribute("real_mid", realMid);
            request.setAttribute("allDomain", jAllDomain);

            servletRequest.setAttribute("origin_request_uri", request.getRequestURI());

            RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher(routeUrl);
            // The marker is set just before forwarding so the dispatched request is recognized at
            // the top of doFilter.
            servletRequest.setAttribute("router.dispatcher.forward", true);
            requestDispatcher.forward(servletRequest, servletResponse);

        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Returns the ogid parameter when present, otherwise the cookie value, which may be blank. A
     * parameter value is written to the cookie only when no cookie is set.
     */
    private String getCurOrganizationId(HttpServletRequest request, HttpServletResponse response) {

        String ogid = request.getParameter("ogid");

        if (StringUtils.isBlank(ogid)) {
            ogid = OrganizationFunction.getCookieAreaId(request);
        } else {

            String tempOgid = OrganizationFunction.getCookieAreaId(request);

            if (StringUtils.isBlank(tempOgid)) {
                OrganizationFunction.setCurAreaId(ogid, request, response);
            }
        }

        return ogid;
    }


    /**
     * Wraps the merchant service so any exception is printed and reported as null, which callers
     * treat as "no merchant record".
     */
    private JSONObject getMerchant(String merchantId) {
        try {
            return IsoneModulesEngine.merchantService.getMerchant(merchantId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same wrapper for the organization service: any exception is printed and gives null.
     */
    private JSONObject getOrganization(String organizationId) {
        try {
            return IsoneModulesEngine.organizationService.getOrganization(organizationId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Extracts the subdomain from the host and looks up its domain record. With web domain
     * "example.com" and host "shop1.example.com", indexOf gives 6, minus one is 5, so the
     * subdomain is "shop1". The www host, the bare domain (index -1 becomes -2) and hosts without
     * the domain all give null.
     */
    private JSONObject getDomain(ServletRequest request, JSONObject jAllDomain) throws IOException {

        try {

            String webDomain = DomainUtil.getWebDomain(jAllDomain);
            if (StringUtils.isBlank(webDomain)) {
                return null;
            }

            HttpServletRequest httpRequest = (HttpServletRequest) request;
            // The forwarded host header is used as is here, without the comma splitting done in
            // doFilter.
            String serverName = httpRequest.getHeader("x-forwarded-host");

            if (serverName == null) {
                serverName = httpRequest.getServerName();
            }


            if (!StringUtils.isNotBlank(webDomain) || serverName == null || serverName.equals("www." + webDomain)) {
                return null;
            }

            int intIndex = serverName.indexOf(webDomain) - 1;
            if (intIndex <= -1) {
                return null;
            }

            String subDomain = serverName.substring(0, intIndex);

            return IsoneModulesEngine.domainService.getDomain(subDomain);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    //查不到合适的模板就提示类型(平台,商家或是店铺)
    private void printNotChooseTemplate(ServletResponse response, String notChooseTemplateType) throws IOException {

        if (StringUtils.isNotBlank(notChooseTemplateType)) {

            String html = "";

            if (notChooseTemplateType.equals("platform")) {
                html = "没有应用平台模板，请先选择应用一个模板！";
            } else if (notChooseTemplateType.equals("shop")) {
                html = "没有应用店铺模板，请先选择应用一个模板！";
            } else {
                html = "没有应用商家模板，请先选择应用一个模板！";
            }

            response.setContentType("text/html;charset=UTF-8");

            PrintWriter out = response.getWriter();
            out.print(html);
            out.close();
        }
    }

    /**
     * Returns "" when no map exists for the template and the map's value otherwise, which may be
     * null. The caller treats both as unresolved.
     */
    private String realPath(String path, Map<String, String> template) {

        if (template == null || template.isEmpty()) {
            return "";
        }


        return template.get(path);
    }

    /**
     * Ids starting with "og_" are looked up as organizations and all others as merchants. The
     * result is the template folder and its style folder. A template without a style object throws
     * inside the try, so it also ends in null.
     */
    private String[] getTemplateNameByMerchantId(String merchantId) {

        String[] info = {"", ""};

        try {

            JSONObject template;

            if (merchantId.startsWith("og_")) {
                template = IsoneModulesEngine.organizationService.getTemplateByOrganizationId(merchantId);
            } else {
                template = IsoneModulesEngine.merchantService.getTemplateByMerchantId(merchantId);
            }

            if (template == null) {
                return null;
            }
            info[0] = template.optString("folder");
            info[1] = template.optJSONObject("style").optString("folder");

            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Builds the path variables for one template. With context "/app", root "/platform", template
     * "default" and style "blue": path is "/app/templates/platform/default", no_context_path is
     * "/templates/platform/default", common_handle and common_js sit under
     * "/app/templates/platform/", and style is "/app/templates/platform/default/styles/blue". The
     * map stays mutable so callers can add the global entries.
     */
    private Map makeVar(String templateTypeRoot, String templateName, String styleName) {
        StringBuffer templateTypePath = new StringBuffer(contextPath).append("/templates").append(templateTypeRoot);
        StringBuffer templateTypePath_noContext = new StringBuffer("/templates").append(templateTypeRoot);
        String currTemplatePath = new StringBuffer(templateTypePath).append("/").append(templateName).toString();
        String templateHandlePath = new StringBuffer(templateTypePath).append("/common_handle").toString();
        String templateJsPath = new StringBuffer(templateTypePath).append("/common_js").toString();
        String stylePath = new StringBuffer(currTemplatePath).append("/styles/").append(styleName).toString();


        Map<String, String> varMap = new ConcurrentHashMap<String, String>();
        varMap.put("path", currTemplatePath);
        varMap.put("no_context_path", templateTypePath_noContext.append("/").append(templateName).toString());
        varMap.put("common_handle", templateHandlePath);
        varMap.put("common_js", templateJsPath);
        varMap.put("style", stylePath);
        return varMap;
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void destroy() {
    }


    //xss过滤
    static final Pattern pattern;

    static {

        // Three alternatives, matched case-insensitively. The first is a tag-like run between a
        // literal or %-encoded "<" and ">". The others are style= or src= (also with %3d) followed
        // by an optional quote and a character. With COMMENTS set, bare whitespace in the pattern
        // is ignored, so whitespace is matched through the \s escape.
        String normal = "((\\%3C)|<)((\\%2F)|\\/)*[a-z0-9\\%\\s\\=\\'\\\"\\;\\:\\,\\.\\(\\)\\[\\]\\{\\}]+((\\%2F)|\\/)*((\\%3E)|>)";

        String style = "style(=|%3d)(\\\"|')*(.)(\\\"|')*";
        String src = "src(=|%3d)(\\\"|')*(.)(\\\"|')*";

        StringBuilder allRule = new StringBuilder();
        allRule.append("(").append(normal).append(")|(").append(style).append(")|(").append(src).append(")");

        pattern = Pattern.compile(allRule.toString(), Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);
    }

    /**
     * Tests each value by comparing it with its stripped form. When any part matches, the whole
     * original value is HTML-escaped, e.g. "<b>" becomes "&lt;b&gt;", and written back into the
     * array from getParameterMap. "a<b" has no closing ">" and is left unchanged.
     */
    private void filterXSS(HttpServletRequest hsRequest) {

        Map<String, String[]> params = hsRequest.getParameterMap();

        for (Map.Entry<String, String[]> entry : params.entrySet()) {

            String[] values = entry.getValue();
            for (int i = 0; i < values.length; i++) {

                String afterReplace = pattern.matcher(values[i]).replaceAll("");

                if (!afterReplace.equals(values[i])) {
                    try {
                        values[i] = HtmlUtils.htmlEscape(values[i]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

        }
    }
}
