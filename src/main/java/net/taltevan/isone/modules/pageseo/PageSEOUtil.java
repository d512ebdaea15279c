/*
 * Rebuilds a lookup key from an HTTP request and fetches the matching SEO record from the page SEO
 * service held by IsoneModulesEngine; a record is found only if it was saved under exactly the
 * same key string.
 */
package net.taltevan.isone.modules.pageseo;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PageSEOUtil {
	/**
	 * 从request中获取uri和当前请求的SEO信息
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getPageSEO(HttpServletRequest request) throws Exception {
		String serverName = request.getServerName();
		// The origin_request_uri attribute takes precedence, and the plain request URI is used
		// only when it is blank.
		String uri = (String) request.getAttribute("origin_request_uri");
		if (StringUtils.isBlank(uri)) {
			uri = request.getRequestURI();
		}
		String queryStr = request.getQueryString();
		
		String port = "";
		if (request.getServerPort() != 80) {
			port = ":" + request.getServerPort();
		}
		String url = "http://" + serverName + port;
		url += uri;
		if (StringUtils.isNotBlank(queryStr)) {
			url += "?" + queryStr;
		}
		
		return IsoneModulesEngine.pageSEOService.getPageSEO(url);
	}
	
	/**
	 * 直接获取SEO信息
	 * @param urlKey 页面访问URL
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getPageSEO(String urlKey) throws Exception {
		return IsoneModulesEngine.pageSEOService.getPageSEO(urlKey);
	}
	
	/**
	 * 从request中获取uri（url里没有domain）和当前请求的SEO信息
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getPageSEOByUri(HttpServletRequest request) throws Exception {
		// Same rules without scheme, host or port, so /index plus p=1 gives /index?p=1.
		String uri = (String) request.getAttribute("origin_request_uri");
		if (StringUtils.isBlank(uri)) {
			uri = request.getRequestURI();
		}
		String queryStr = request.getQueryString();
		
		if (StringUtils.isNotBlank(queryStr)) {
			uri += "?" + queryStr;
		}
		
		return IsoneModulesEngine.pageSEOService.getPageSEO(uri);
	}
}
