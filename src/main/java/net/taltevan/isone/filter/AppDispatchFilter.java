/*
 * Dispatches each included request to script-rendered pages, collecting request metrics along the
 * way. It first resolves a merchant id and stores it as a request attribute. It then tries three
 * routes in order: an app-editor page, an app bound to the path's first segment (after a privilege
 * check), and finally the rest of the filter chain, after recording whether any URL mapping grants
 * privilege. A registry shared by the whole class holds a concurrency counter, a per-path timer
 * and an overall timer, and init can start a Graphite reporter on it. Slow requests are logged in
 * a finally block.
 */
package net.taltevan.isone.filter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.codahale.metrics.jvm.CachedThreadStatesGaugeSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.appEditor.IsoneAppEditorEngine;
import net.taltevan.isone.modules.appEditor.bean.Page;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.appmarket.bean.Url2PageMapping;
import net.taltevan.isone.modules.appmarket.service.impl.NormalPageExecutor;
import net.taltevan.isone.modules.merchant.impl.NormalMerchantRightsService;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AppDispatchFilter extends AbstractExcludeUrlFilter {

	/**
	 * Slow-request loggers: logger20 takes requests of 20 s or more, logger10 takes 5 to 20 s, and
	 * errorLog takes exceptions caught during dispatch.
	 */
	Logger logger20 = Logger.getLogger("appDispatchLog20");
	Logger logger10 = Logger.getLogger("appDispatchLog10");
	Logger errorLog = Logger.getLogger("appErrorLog");

    /**
     * Static, so every instance of this filter in the class loader writes into one registry,
     * including the JVM gauge sets registered by initMetricsReporter.
     */
    static final MetricRegistry metrics = new MetricRegistry();

    private final Counter concurrentConnections = metrics.counter(MetricRegistry.name("concurrentConnections"));
    private final Timer apiTimer = metrics.timer("apiTimer");

    GraphiteReporter reporter = null;
    boolean metricsReporterInitialized = false;

    /**
     * Runs at most once per filter instance, because the flag is per instance. A Graphite reporter
     * is built only when both GRAPHITE_HOST and GRAPHITE_PORT are set. A port that is not a number
     * makes Integer.parseInt throw out of init. With APP_SERVERNAME=web1, metrics are reported
     * under names such as "web1.visits.apiTimer".
     */
    void initMetricsReporter() {
        if (metricsReporterInitialized) {
            return;
        }
        metricsReporterInitialized = true;
        String appServerName = System.getenv("APP_SERVERNAME");
        String graphiteHost = System.getenv("GRAPHITE_HOST");
        String graphitePort = System.getenv("GRAPHITE_PORT");
        String prefix = "visits";
        if (appServerName == null) {
            appServerName = "UnnamedServer";
        }

        // 注册JVM指标
        metrics.register("gc", new GarbageCollectorMetricSet());
        // Thread states are sampled at most once every 10 seconds and served from cache between
        // samples.
        metrics.register("threads", new CachedThreadStatesGaugeSet(10, TimeUnit.SECONDS));
        metrics.register("memory", new MemoryUsageGaugeSet());

        prefix = appServerName + ".visits";
        if (graphiteHost != null && graphitePort != null) {
            int port = Integer.parseInt(graphitePort);
            Graphite graphite = new Graphite(new InetSocketAddress(graphiteHost, port));
            reporter = GraphiteReporter.forRegistry(metrics)
                    .prefixedWith(prefix)
                    .convertRatesTo(TimeUnit.SECONDS)
                    .convertDurationsTo(TimeUnit.MILLISECONDS)
                    .filter(MetricFilter.ALL)
                    .build(graphite);
            // Pushes every minute, with rates converted to per second and durations to
            // milliseconds.
            reporter.start(1, TimeUnit.MINUTES);
        }
    }

    /**
     * Turned off only when the init parameter is exactly "0". When off, only the per-app privilege
     * script in the context route is skipped; the URL-mapping check near the end still runs.
     */
    boolean enableAppPrivilege = true;

    @Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
        String s = filterConfig.getInitParameter("enableAppPrivilege");
        if (StringUtils.equals("0", s)) {
            enableAppPrivilege = false;
        }
        initMetricsReporter();
	}

    /**
     * Reads the content key "sslConfig_" plus the app id. Blank content yields false, and so does
     * JSON without an "isSSL" key, since optBoolean defaults to false. Malformed JSON throws, and
     * doFilter's catch block handles that.
     */
    private boolean isRequireSSL(String appId) throws Exception {
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("sslConfig_" + appId);
        if (StringUtils.isBlank(s)) {
            return false;
        }
        JSONObject jsonObject = new JSONObject(s);
        boolean isSSL =  jsonObject.optBoolean("isSSL");
        return isSSL;
    }

	/**
	 * Timers and the connection counter are released in the outer finally block, so they are
	 * balanced even when a ServletException escapes from the merchant domain lookup, which sits
	 * outside the inner try.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        Timer responsesTimer = null;
        Timer.Context timerContext = null;
        // Started before the outer try so that the outer finally can always stop it.
        Timer.Context apiTimerContext = apiTimer.time();
		try {
            long begin = System.currentTimeMillis();

			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;

			String host = request.getHeader("Host");
            //取到当前请求路径
            String path = (String)request.getAttribute("javax.servlet.include.servlet_path");
            //如果上面没有取到path（即javax.servlet.include.servlet_path一下为空）
            if (StringUtils.isBlank(path)) {
                //就取forward方式的path
                path = (String)request.getAttribute("javax.servlet.forward.servlet_path");
                //如果上面还取不到，就取request中的path
                if (StringUtils.isBlank(path)) {
                    path = request.getServletPath();
                }
            }

            // Every distinct path gets its own timer. MetricRegistry.name joins the parts with a
            // dot, so "/shop/a.html" is timed as "responseTime./shop/a.html".
            concurrentConnections.inc();
            responsesTimer = metrics.timer(MetricRegistry.name("responseTime", path));
            timerContext = responsesTimer.time();

            ServletContext servletContext = filterConfig.getServletContext();
            // The servlet context is stored in a static field of the page executor on every
            // request, before the include/exclude checks.
            NormalPageExecutor.servletContext = servletContext;

			// Requests that are skipped here still pass through the metrics block above and the
			// logging in the outer finally.
			if (!doInclude(request, response, chain)) {
				chain.doFilter(request, response);
				return;
			}
			//排除的路径就如doExclude(***)这些
			if (doExclude(request, response, chain)) {
				chain.doFilter(request, response);
				return;
			}

			//获取请求地址
			String domain = request.getHeader("Host");
			// The first non-blank source wins, in this order: parameters am, mId, m and
			// merchantId, then the request attribute merchantId, then a lookup by Host header,
			// then the system type.
			String _merchantId_ = null;

			if (StringUtils.isBlank(_merchantId_)) {
				_merchantId_ = request.getParameter("am");
			}
			if (StringUtils.isBlank(_merchantId_)) {
				_merchantId_ = request.getParameter("mId");
			}
			if (StringUtils.isBlank(_merchantId_)) {
				_merchantId_ = request.getParameter("m");
			}
			if (StringUtils.isBlank(_merchantId_)) {
				_merchantId_ = request.getParameter("merchantId");
			}
			if (StringUtils.isBlank(_merchantId_)) {
				_merchantId_ = (String) request.getAttribute("merchantId");
			}

			if (StringUtils.isBlank(_merchantId_) && domain != null) {
				try {
					_merchantId_ = IsoneModulesEngine.merchantDomainService
							.getMerchantByDomain(domain);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}

			// A sysType of "single" maps to m_100; every other value, including null, maps to
			// head_merchant. If reading the type throws, the merchant id stays blank and is stored
			// as is.
			if (StringUtils.isBlank(_merchantId_)) {
				try {
					String sysType = StaticPigeonEngine.pigeon
							.getFlexObjectFactory().getContent("_sysType_");
					if (StringUtils.equals(sysType, "community")) {
						_merchantId_ = "head_merchant";
					} else if (StringUtils.equals(sysType, "single")) {
						_merchantId_ = "m_100";
					} else if (StringUtils.equals(sysType, "platform")) {
						_merchantId_ = "head_merchant";
					} else {
						_merchantId_ = "head_merchant";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			request.setAttribute("_merchantId_", _merchantId_);

			// Set only when absent, so a request that passes through again keeps the merchant id
			// it had first.
			String origMerchantId = (String) request.getAttribute("_origMerchantId");
			if (StringUtils.isBlank(origMerchantId)) {
				request.setAttribute("_origMerchantId", _merchantId_);
			}

			//以下变量用于记录日志
			String appId = "";
			String pageId = "";
			//fullPath = domain+path
			String fullPath = "";
			try{
				fullPath = host + path;
				// The page is looked up first by host plus path, then by the bare path, then by
				// the /viewPage/ pattern below, each against the resolved merchant.
				Page page = IsoneAppEditorEngine.appEditorService.getPage(_merchantId_, fullPath);
				if (page == null) {
					page = IsoneAppEditorEngine.appEditorService.getPage(_merchantId_, path);
				}

				// /viewPage/app_138/page_2348
				// /viewPage/app_110/page_1835
				if (page == null) {
					//如果取到的page页面地址为空且path是以/viewPage/作为前缀，
					if (path.startsWith("/viewPage/")) {
						//直接取出pagePartsString
						String pagePartsString = path.substring("/viewPage/".length());
						String[] pageParts = pagePartsString.split("/");
						// A path such as "/viewPage/app_138" splits into one part only, so no id
						// lookup is tried and page stays null.
						if (pageParts.length > 1) {
							//即appId/pageId
							appId = pageParts[0];
							pageId = pageParts[1];
							//根据这些参数来获取page
							page = IsoneAppEditorEngine.appEditorService.getPageByPageId(_merchantId_, appId, pageId);
						}
					}
				}

				// When the page's app is not found, the code falls through to context routing
				// instead of returning.
				if (page != null) {
					//取页面所属的app和app编辑器(appEditor)
					App app = Is1AppMarketEngine.appPages.getApp(page.getAppId());
					App appEditor = Is1AppMarketEngine.appPages.getApp("appEditor");
					//如果app存在
					if (app != null) {

						String type = request.getParameter("type");
						String content = null;

						Map extra = new HashMap();
						appId = page.getAppId();
						pageId = page.getPageId();
						extra.put("rappId", page.getAppId());
						extra.put("rappMd5", app.getMd5());
						extra.put("rpageId", page.getPageId());
						extra.put("appId", "appEditor");
						extra.put("appMd5", appEditor.getMd5());
						extra.put("dataProcessorPage", page.getDataProcessor());
						extra.put("templateId", page.getTemplate());
						extra.put("m", _merchantId_);
                        extra.put("isSSL", isRequireSSL(page.getAppId()));

						// type=json runs runPageData.jsx and any other value runs runPage.jsx. The
						// method returns whatever the script does, so the chain is not continued.
						if (StringUtils.equals(type, "json")) {
							Is1AppMarketEngine.pageExecutor.doScriptUrl("appEditor",
									"runPageData.jsx", request, response, chain, servletContext,
									extra);
						} else {
							Is1AppMarketEngine.pageExecutor.doScriptUrl("appEditor",
									"runPage.jsx", request, response, chain, servletContext, extra);
						}
						return;
					}
				}

				String ctx;
				String url;

				// /context/log.html ==> ctx="context", url="log.html"
				// /context/ ==> ctx="context", url="index.html"
				// /context1/ ==> ctx="context1", url="index.html"
				// / ==> ctx="/", url="index.html"
				// /index.htm ==> ctx="/", url="index.htm"
				// /index.html ==> ctx="/", url="index.html"
				// /index.jsp ==> ctx="/", url="index.jsp"
				// /index ==> ctx="index", url="index.html"
				// /index/something.html ==> ctx="index", url="something.html"
				// /somepage.htm ==> ctx="/", url="somepage.htm"

				int pos = StringUtils.indexOf(path, "/", 1);//从第1个字符开始,搜索"/"第一次出现的位置
				// pos is the second slash, searched from index 1. For "/shop/a/b.html", pos is 5,
				// ctx becomes "shop" and url keeps the deeper segments, giving "a/b.html".
				if (pos != -1) {
					ctx = path.substring(1, pos);//第0位是开头的"/",所以取索引范围为1到pos的字符串(pos是"/"第一次出现的位置)
					if (pos == path.length() - 1) {
						url = "index.html";
					} else {
						url = path.substring(pos + 1);//取pos之后的字符串
					}
				} else if (path.endsWith("/")) {
					ctx = "/";
					url = "index.html";
				} else {
					ctx = path.substring(1);
					if (StringUtils.containsAny(ctx, ".")) {
						url = ctx;
						ctx = "/";//既然已经含有".",说明这个访问路径是个html或者其它文件,比如说index.html之类的,就不需要取context为"/"下的index.html
					} else {
						url = "index.html";
					}
				}

				// A path such as "//x" gives pos 1 and an empty ctx, which is reset here to the
				// root index page and discards "x".
				if (StringUtils.isBlank(ctx)) {
					ctx = "/";
					url = "index.html";
				}

				//根据merchant和context获取对应的context是哪个app的
				appId = Is1AppMarketEngine.appContextService.getAppIdOfContext(
						_merchantId_, ctx);
				// 如果没有找到，就到 公共 这个商家去找
				if (appId == null && !StringUtils.equals(_merchantId_, "head_merchant")) {
					// The head_merchant binding is borrowed only when that merchant's rights allow
					// the app.
					String headAppId = Is1AppMarketEngine.appContextService.getAppIdOfContext("head_merchant", ctx);
					if (headAppId != null) {
						if (NormalMerchantRightsService.isAppAvailable(_merchantId_, headAppId)) {
							appId = headAppId;
						}
					}
				}

				//如果找到对应的appId
				if (appId != null) {
					// 权限检查
					App app = Is1AppMarketEngine.appPages.getApp(appId);
					String userId = LoginSessionUtils.getBackendLoginUserId(request);
					if (StringUtils.isBlank(userId)) {
						userId = "anonymous";
					}
					// Login pages skip the privilege check when the path matches exactly or
					// continues with "/" or "."; for example "/erp/pages/login/step2" is skipped.
					String[] ignoreUrls = { "/shell/login.jsx", "/shell20/login.jsx",
							"/shell20/qrLogin.jsx", "/shell20/qrLoginCheck.jsx",
							"/shell20/server/loginHandler.jsx", "/shell/server/loginHandler.jsx",
							"/erp/shopLogin.jsx", "/erp/warehouseLogin.jsx" ,"/erp/pages/login"};
					boolean bCheckPrivilege = true;
					for (String ignoreUrl : ignoreUrls) {
						if (StringUtils.equals(path, ignoreUrl) || StringUtils.startsWithAny(path, new String[] { ignoreUrl + "/", ignoreUrl + "." })) {
							bCheckPrivilege = false;
						}
					}
					if (bCheckPrivilege) {
						// Users u_0 and u_1 bypass the privilege script entirely.
						if (!StringUtils.equals(userId, "u_0")
								&& !StringUtils.equals(userId, "u_1")) {
							Url2PageMapping mapping = Is1AppMarketEngine.appPages
									.getUrl2PageMappingOfApp(path, appId);
							if (enableAppPrivilege) {
								// "all" always comes first, so a mapping with actions [edit] sends
								// the action group "all,edit".
								List<String> actions = new ArrayList<String>();
								actions.add("all");
								if (mapping != null && mapping.getActions() != null) {
									actions.addAll(mapping.getActions());
								}
								Map args = new HashMap();
								args.put("userId", userId);
								args.put("appId", appId);
								args.put("appMd5", app.getMd5());
								args.put("merchantId", _merchantId_);
								args.put("actionGroupId", StringUtils.join(actions, ","));
								Is1AppMarketEngine.pageExecutor.doScriptUrl("appPrivilege",
										"server/handlers/checkPrivilege.jsx", request, response,
										chain, servletContext, args);
								// The privilege script reports its result through the request
								// attribute "_return". Null counts as denied, and a JSON error
								// body is written without an explicit status code.
								Boolean hasPrivilege = (Boolean) request.getAttribute("_return");
								if (hasPrivilege == null || !hasPrivilege) {
									JSONObject errMsg = new JSONObject();
									errMsg.put("state", "err");
									errMsg.put("msg", "没有权限");
									errMsg.put("code", "no-privilege");
									response.getWriter().print(errMsg.toString());
									return;
								}
							}
						}
					}

					Map extra = new HashMap();
					extra.put("appId", appId);
					extra.put("app", app);
					extra.put("appMd5", app.getMd5());
					// The page id passed on is the url part derived from the path, such as
					// "index.html".
					extra.put("pageId", url);
                    extra.put("isSSL", isRequireSSL(appId));

					//第一次执行处理,如果此时执行成功,说明找到了参与对应的Page
					if (Is1AppMarketEngine.pageExecutor.doScriptUrl(appId, url, request, response,
							chain, servletContext, extra)) {
						return;
					}
				}

				List<Url2PageMapping> mappings = Is1AppMarketEngine.appPages
						.getUrl2PageMappings(path);
				String userId = LoginSessionUtils.getBackendLoginUserId(request);
				if (StringUtils.isBlank(userId)) {
					userId = "anonymous";
				}
				//按url映射逐个检查权限,有一个通过就标记为已验证
				for (Url2PageMapping mapping : mappings) {
					Map args = new HashMap();
					args.put("userId", userId);
					args.put("appId", mapping.getPageAppId());
					args.put("merchantId", _merchantId_);
					args.put("actionGroupId", StringUtils.join(mapping.getActions(), ","));
					Is1AppMarketEngine.pageExecutor.doScriptUrl("appPrivilege",
							"server/handlers/checkPrivilege.jsx", request, response, chain,
							servletContext, args);
					Boolean hasPrivilege = (Boolean) request.getAttribute("_return");
					if (hasPrivilege != null && hasPrivilege) {
						request.setAttribute("_privilegeVerified_", true);
						break;
					}
				}
				
				System.currentTimeMillis();
				chain.doFilter(request, response);

				return;
			} catch (Exception e) {
				e.printStackTrace();
				String queryString = getQueryString(request);
        errorLog.error("appId=" + appId + "....pageId="+pageId+".....url="+fullPath+"?"+queryString+"\n"+
        		ExceptionUtil.getStackMsg(e).replaceAll("<BR/>", "\n"));
				if (!response.isCommitted()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}finally{
				// Thresholds are checked from highest to lowest, so each request gets at most one
				// of these levels. For example, 12000 ms logs a warn on logger10 and also prints
				// to stdout, because it exceeds 1000 ms.
				long end = System.currentTimeMillis();
				long ellapsedTime = end - begin;
				String queryString = getQueryString(request);
                if (StringUtils.length(queryString) > 4096) {
                    queryString = StringUtils.substring(queryString, 0, 4096) + "......";
                }

				if (ellapsedTime >= 20000) {
					//超过20s记录fatal级别日志
					logger20.fatal("appId=" + appId + ".....url="+fullPath+"?"+queryString+"......time ellapsed:"+ellapsedTime+"(ms)");
				} else if (ellapsedTime >= 10000) {
					//超过10s记录warn级别日志
					logger10.warn("appId=" + appId + ".....url="+fullPath+"?"+queryString+"......time ellapsed:"+ellapsedTime+"(ms)");
				} else if (ellapsedTime >= 5000) {
					//超过5s记录error级别日志
					logger10.error("appId=" + appId + ".....url="+fullPath+"?"+queryString+"......time ellapsed:"+ellapsedTime+"(ms)");
				}
                if (ellapsedTime > 1000) {
                    System.out.println("appId=" + appId + ".....url="+fullPath+"?"+queryString+"......time ellapsed:"+ellapsedTime+"(ms)");
                }
			}
		}finally
        {
            // Null when a failure happened before the per-path timer was started.
            if (timerContext != null) {
                timerContext.stop();
            }

            apiTimerContext.stop();

            concurrentConnections.dec();
        }
	}
	
	/**
	 * Rebuilds the query from the parsed parameters rather than the raw query string. Only
	 * single-valued, non-empty parameters are kept, so a=1, b="" and c=[x,y] give "a=1". Results
	 * over 2048 characters are cut to 2040 characters followed by "......".
	 */
	@SuppressWarnings("rawtypes")
	public String getQueryString(HttpServletRequest request) { 
	    StringBuilder queryString = new StringBuilder(); 
	    Enumeration paramNames = request.getParameterNames(); 
	    while (paramNames.hasMoreElements()) { 
	        String paramName = (String) paramNames.nextElement(); 
	 
	        String[] paramValues = request.getParameterValues(paramName); 
	        if (paramValues.length == 1) { 
	            String paramValue = paramValues[0]; 
	            if (paramValue.length() != 0) { 
	                queryString.append(paramName).append("=").append(paramValue).append("&"); 
	            } 
	        } 
	    } 
	    String ret = "";
	    // A first "&" at index 0 is impossible once anything is appended, so this strips only the
	    // trailing separator and leaves "" when nothing was kept.
	    if(queryString.indexOf("&") >0)
	    	ret = queryString.substring(0, queryString.lastIndexOf("&"));
	    
	    if (StringUtils.length(ret) > 2048) {
            ret = ret.substring(0, 2040) + "......";
        }
	    return ret; 
	}

	/**
	 * Stops the Graphite reporter only if initMetricsReporter built one.
	 */
	public void destroy() {
		if (reporter != null) {
			reporter.stop();
		}
	}
}
