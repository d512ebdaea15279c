package net.taltevan.isone.views.filter;

/**
 * The include/exclude URL base of the storefront filters; the same rules and init-params
 * (includeUrls, excludeUrls) as net.taltevan.isone.filter.AbstractExcludeUrlFilter.
 */
public abstract class AbstractExcludeUrlFilter extends net.taltevan.isone.filter.AbstractExcludeUrlFilter {
}
