/*
 * Servlet filter built on the shared include/exclude URL base class, overriding only doFilter.
 */
package net.taltevan.isone.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class MerchantFilter extends AbstractExcludeUrlFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {

    }
}
