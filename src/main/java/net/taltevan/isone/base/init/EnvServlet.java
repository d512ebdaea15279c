package net.taltevan.isone.base.init;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 
 * 系统环境上下文，在Web模式下，这个环境的设置应该在web.xml中添加一个servlet，就象pigeon的那样
 * 
 */
public class EnvServlet extends HttpServlet implements ServletContextListener {
	/**
	 * Attribute string for caches in page scope.
	 */
	private static final String CACHE_PAGE = "org.apache.taglibs.cache.page";
	/**
	 * Attribute string for caches in request scope.
	 */
	private static final String CACHE_REQUEST = "org.apache.taglibs.cache.request";
	/**
	 * Attribute string for caches in session scope.
	 */
	private static final String CACHE_SESSION = "org.apache.taglibs.cache.session";
	/**
	 * Attribute string for caches in application scope.
	 */
	private static final String CACHE_APPLICATION = "org.apache.taglibs.cache.application";
	/**
	 * Attribute prefix string for cache specs within the caching system.
	 */
	private static final String CACHES_PREFIX = "caches.";

	/**
	 * The configuration key for specifying the default cache lifetime.
	 */
	private static final String LIFETIME = "lifetime";

	/**
	 * The configuration key for specifying the default cache size.
	 */
	private static final String SIZE = "size";
	/**
	 * Default cache size.
	 */
	private static final int DEFAULT_SIZE = 65536;

	/**
	 * Default cache lifetime.
	 */
	private static final int DEFAULT_LIFETIME = 300;

	/**
	 * Fills the Environment singleton from context attributes, then context init parameters, then
	 * servlet init parameters. A later source overwrites the same name, so servlet parameters win.
	 * Any exception is only printed, so the servlet still starts with a partial environment.
	 */
	public void init() throws ServletException {

		ServletConfig config = getServletConfig();

		try {
			ServletContext context = getServletContext();
			// This is null when no Spring root context is registered. Environment.getBean then
			// returns null for every name.
			WebApplicationContext appCtx = WebApplicationContextUtils.getWebApplicationContext(context);
			Environment env = Environment.createInstance();
			env.setAppCtx(appCtx);

			for (@SuppressWarnings("unchecked")
			Enumeration<String> attributeEnumeration = context.getAttributeNames(); attributeEnumeration.hasMoreElements();) {
				String attrName = attributeEnumeration.nextElement();
				env.setAttribute(attrName, context.getAttribute(attrName));
			}

			for (@SuppressWarnings("unchecked")
			Enumeration<String> contextEnumeration = context.getInitParameterNames(); contextEnumeration.hasMoreElements();) {
				String attrName = contextEnumeration.nextElement();
				env.setAttribute(attrName, context.getInitParameter(attrName));
			}
			for (@SuppressWarnings("unchecked")
			Enumeration<String> configEnumeration = config.getInitParameterNames(); configEnumeration.hasMoreElements();) {
				String attrName = configEnumeration.nextElement();
				env.setAttribute(attrName, config.getInitParameter(attrName));
			}
			// getRealPath can return null, for example for an unexpanded archive. WebAppPath is
			// then removed instead of set.
			String realPath = this.getServletConfig().getServletContext().getRealPath("/");

			env.setAttribute("WebAppPath", realPath);

			System.out.println("Env Initialized.");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Build an attribute name for the appropriate scope.
	 * 
	 * @param scope
	 *            the scope of the attribute
	 * @param variable
	 *            the variable name to be associated with the cache
	 * @return a String suitable as a key for a java.util.Map
	 */
	private String getAttributeName(int scope, String variable) {
		return getAttributePrefixForScope(scope) + variable;
	}

	/**
	 * For a given scope, return the appropriate attribute prefix.
	 * 
	 * @param scope
	 *            the scope from which the attribute is drawn
	 * @return the attribute prefix for the given scope
	 */
	private String getAttributePrefixForScope(int scope) {
		switch (scope) {
		case 1: // page scope
			return CACHE_PAGE + ".";
		case 2: // request scope
			return CACHE_REQUEST + ".";
		case 3: // session scope
			return CACHE_SESSION + ".";
		case 4: // application scope
			return CACHE_APPLICATION + ".";
		default:
			// Only scopes 1 to 4 are accepted.
			throw new IllegalArgumentException("unknown scope");
		}
	}

	public void destroy() {
		// Only removes the "Env" context attribute. The static Environment.env stays set.
		getServletContext().removeAttribute("Env");
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
	}
}
