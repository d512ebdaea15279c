/*
 * Before each request goes on down the chain, sets one fixed merchant id, taken from the filter's
 * init parameter, as the current merchant of the shared static engine.
 */
package net.taltevan.saas.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.apache.commons.lang.StringUtils;

public class SaasSimpleFilter implements Filter {
	String defaultSaasId;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// A missing or blank defaultSaasId init parameter falls back to saas_50000.
		defaultSaasId= filterConfig.getInitParameter("defaultSaasId");
		if(StringUtils.isBlank(defaultSaasId)){
			defaultSaasId="saas_50000";
		}
	}

	/**
	 * Every request gets the same merchant id. The cast needs StaticPigeonEngine.pigeon to be a
	 * SaasPigeonEngine, or it throws ClassCastException.
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		((SaasPigeonEngine) StaticPigeonEngine.pigeon).setCurrentMerchantId(defaultSaasId);
		filterChain.doFilter(servletRequest, servletResponse);
	}

	@Override
	public void destroy() {
	}
}
