package net.taltevan.isone.filter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DomainFilter extends AbstractExcludeUrlFilter {
    //excludeDomains:域的黑名单,这里面的域都是被排除的域
	public boolean doExcludeDomain(ServletRequest request, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		String excludeDomains = getInitParameter("excludeDomains");
		if (StringUtils.isBlank(excludeDomains)) {
			return false;
		}
		String[] excludes = excludeDomains.split(";");
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String serverName = httpRequest.getServerName();
		for (int i = 0; i < excludes.length; i++) {
			if (serverName.equals(excludes[i])) {
				return true;
			}
		}
		return false;
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		//黑名单里面的域直接跳过过滤器
		if (doExcludeDomain(request, response, chain)) {
			chain.doFilter(request, response);
			return;
		}
		//不需要过滤的URL跳过过滤器
		if (!doInclude(request, response, chain)) {
			chain.doFilter(request, response);
			return;
		}
		//在排除URL里面的URL跳过过滤器
		if (doExclude(request, response, chain)) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		try {
			String serverName = httpRequest.getServerName();//获取请求服务器地址即自有域名(已经跳过黑名单过滤和URL过滤),比如说http://127.0.0.1/abc.do,那么serverName=127.0.0.1
			String uri = httpRequest.getRequestURI();//获取请求服务器的http地址(自由域名URL后面那一串),比如说http://127.0.0.1/abc.do,那么uri=/abc.do(如果url是http://127.0.0.1,那么uri=/)
			httpRequest.getQueryString();

			boolean isIndex = false;
            //首页？uri是具体域下面的具体URL地址
			if (uri.equals("/")) {
				isIndex = true;
			}
            //默认的跳转地址
			String nextUrl = "/error.jsp";
			// The full-domain mapping takes priority. A host mapped to "shopA" that requests
			// "/x.jsp" is forwarded to "/shopA/x.jsp", while a uri already under "/shopA/"
			// continues the chain, so the prefix is never added twice.
			Map fullDomain = IsoneModulesEngine.domainService.getFullDomainMapping();
            //判断fullDomain是否为空,fullDomain是完整域名到目录的映射
			if (fullDomain != null) {
                //判断serverName是否在映射容器中
				String thirdToFolder = (String)fullDomain.get(serverName);
				if (StringUtils.isNotBlank(thirdToFolder)) {
                    //如果uri不是以"/映射目录/"开头
					if (!uri.startsWith("/" + thirdToFolder + "/")) {
                        //那么请求的URI就再加层路径
						uri = "/" + thirdToFolder + uri;
                        //下一步请求地址就是再加一层地址
						nextUrl = uri;
                        //调用底层请求派发器作跳转
						RequestDispatcher rd = httpRequest.getRequestDispatcher(nextUrl);
						rd.forward(httpRequest, httpResponse);
						return;
					} else {
                        //如果uri已经带有映射目录
						chain.doFilter(request, response);//直接进入处理连中的下一个过滤器
						return;
					}
				}
			}

            //主域名
			String webDomain = IsoneModulesEngine.domainService.getWebDomain();
            //如果主域名为空或者请求的就是www.主域名
			if (StringUtils.isBlank(webDomain) || serverName.equals("www." + webDomain)) {
				chain.doFilter(request, response);
				return;
			}
			//截取主域名前面的子域名部分,例如地址是http://shop.site.example,主域名是site.example,fstSubDomain就等于shop
			int intIndex = serverName.indexOf(webDomain) - 1;//减1去掉主域名前面的"."
			if (intIndex < 0) {
				chain.doFilter(request, response);
				return;
			}
            //第一级别截取后的域名
			String fstSubDomain = serverName.substring(0, intIndex);

			if (fstSubDomain.equals("www")) {
				chain.doFilter(request, response);
				return;
			}

            //第一级别截取后域名下的domain对象,这是一个JSONObject
			JSONObject jDomain = IsoneModulesEngine.domainService.getDomain(fstSubDomain);
			if (jDomain == null) {
				// nextUrl is still "/error.jsp" here, because only the full-domain branch changes
				// it and that branch always returns.
				httpResponse.sendRedirect("http://www." + webDomain + nextUrl);//如果没找到重定向到主域名www,比如说请求域名是12345.site.example,走到这里发现找不到这个域,于是重定向到www.site.example
				return;
			}

            Map domainMapping = IsoneModulesEngine.domainService.getDomainFolderMapping();
            String domainType = jDomain.optString("domainType");//域名类型
            String toFolder = jDomain.optString("toFolder");
            String merchantId = jDomain.optString("merchantId");
            String indexFile = jDomain.optString("indexFile");

            // optString returns "" for missing keys, so the equals calls cannot hit null. A
            // "common" record targets toFolder plus indexFile, defaulting to index.jsp. A
            // "merchant" record targets the folder for its type, with the merchant id passed as m.
            // Any other type keeps "/error.jsp".
            String mappingFolder = (String)domainMapping.get(domainType);
            if(domainType.equals("common"))
            {
            	if(StringUtils.isBlank(indexFile))
            		indexFile = "index.jsp";
            	nextUrl = "/"+toFolder+"/" + indexFile;
            }
            else if(domainType.equals("merchant"))
            {
            	nextUrl = "/" + mappingFolder + "/index.jsp?m="+merchantId;
            }

			// Only root requests are forwarded to the computed page; every other path on a known
			// subdomain continues the chain unchanged.
			if (isIndex) {
				RequestDispatcher rd = httpRequest.getRequestDispatcher(nextUrl);
				rd.forward(httpRequest, httpResponse);
				return;
			} else {
				chain.doFilter(request, response);
				return;
			}
			
		} catch (Exception ex) {
			// Any failure, including one raised by forward or sendRedirect, is rethrown wrapped in
			// a ServletException.
			ex.printStackTrace();
			throw new ServletException(ex);
		}
	}

}
