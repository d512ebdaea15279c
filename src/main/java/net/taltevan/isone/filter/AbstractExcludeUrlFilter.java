package net.taltevan.isone.filter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Base of the filters that work on some URLs only. Two init-params, each a list of URL patterns
 * separated by commas, semicolons or white space, matched against the request URI without the
 * context path. A pattern is an exact path ("/login.jsp"), a folder ("/admin/*", which also
 * matches "/admin" itself; "/*" matches all) or an extension ("*.do").
 * <ul>
 * <li>includeUrls: doInclude is true for these only; blank or absent means every URL.</li>
 * <li>excludeUrls: doExclude is true for these; blank or absent means none.</li>
 * </ul>
 * The params are read from filterConfig on each call, so subclasses that set filterConfig in
 * their own init without calling super.init work alike.
 */
public abstract class AbstractExcludeUrlFilter implements Filter {

    public static final String INCLUDE_URLS = "includeUrls";
    public static final String EXCLUDE_URLS = "excludeUrls";

    protected FilterConfig filterConfig;

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    public void destroy() {
    }

    public String getInitParameter(String name) {
        return filterConfig == null ? null : filterConfig.getInitParameter(name);
    }

    /** True when the request's URL is one the filter works on. */
    public boolean doInclude(ServletRequest request, ServletResponse response, FilterChain chain) {
        String includes = getInitParameter(INCLUDE_URLS);
        return StringUtils.isBlank(includes) || matches(getPath(request), includes);
    }

    /** True when the request's URL is one the filter lets through untouched. */
    public boolean doExclude(ServletRequest request, ServletResponse response, FilterChain chain) {
        String excludes = getInitParameter(EXCLUDE_URLS);
        return StringUtils.isNotBlank(excludes) && matches(getPath(request), excludes);
    }

    static String getPath(ServletRequest request) {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String uri = httpRequest.getRequestURI();
        String contextPath = httpRequest.getContextPath();
        if (contextPath != null && contextPath.length() > 0 && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return uri.length() == 0 ? "/" : uri;
    }

    static boolean matches(String path, String patterns) {
        for (String pattern : patterns.split("[,;\\s]+")) {
            if (pattern.length() == 0) {
                continue;
            }
            if (pattern.startsWith("*.")) {
                if (path.endsWith(pattern.substring(1))) {
                    return true;
                }
            } else if (pattern.endsWith("/*")) {
                String folder = pattern.substring(0, pattern.length() - 2);
                if (folder.length() == 0 || path.equals(folder) || path.startsWith(folder + "/")) {
                    return true;
                }
            } else if (path.equals(pattern)) {
                return true;
            }
        }
        return false;
    }
}
