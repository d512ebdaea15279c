package net.taltevan.isone.modules.appmarket.service.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.commons.AppData;
import net.taltevan.isone.commons.Includer;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.appmarket.bean.LibNameSpace;
import net.taltevan.isone.modules.appmarket.bean.Page;
import net.taltevan.isone.modules.appmarket.bean.PageType;
import net.taltevan.isone.modules.appmarket.bean.Url2PageMapping;
import net.taltevan.isone.modules.appmarket.bean.UrlTarget;
import net.taltevan.isone.modules.appmarket.service.IPageExecutor;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.util.ClientTools;
import net.taltevan.pigeon.util.SoftHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.wst.jsdt.debug.rhino.debugger.RhinoDebugger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class NormalPageExecutor implements IPageExecutor {
	/**
	 * Handed to every PigeonScript20 built by getPigeonScript20, so all scripts share this engine.
	 */
	IPigeonEngine pigeon;
	String serverLibs;

	/**
	 * Directory roots built by setServerLibs; includeFile searches them for relative imports, and
	 * isInServerLibs only allows imported files that lie under one of them.
	 */
	protected List<String> serverLibsArray;
	SoftHashMap scriptCache;
	// script的文件路径
	public static Map<String, String> runningScripts = new Hashtable<String, String>();

	/**
	 * Fixed by the constructor from rhino.debug and used to choose between re-reading source and
	 * using the compiled cache.
	 */
	boolean debug;
	Logger logger = Logger.getLogger("appDevLog");
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Clears compiled scripts and also the app pages service cache, so new source is read and
	 * re-expanded on the next run; the cast requires appPages to be a NormalAppPagesService.
	 */
	public void clearCache() {
		getScriptCache().clear();
		((NormalAppPagesService)Is1AppMarketEngine.appPages).clearCache();
	}

	public int getCacheSize() {
		return getScriptCache().size();
	}

	/**
	 * Used by importUrl, so it must be assigned before processImport runs.
	 */
	public static ServletContext servletContext = null;

	/**
	 * One instance shared by every script run, bound into each scope as "appData".
	 */
	static AppData appData = new AppData();
	/**
	 * Returns the rendered output of a server URL for the given request and response through
	 * Includer.
	 */
	public static String importUrl(String url, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return Includer.include(servletContext, request, response, url);
	}

	/**
	 * Static counter that gives each includeLib call a distinct variable name, across all executor
	 * instances.
	 */
	private static AtomicInteger pigeonNumber = new AtomicInteger(0);

	String sourceDir;

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	/**
	 * Any non-blank rhino.debug value turns on debug mode; rhino.sourceDir, when set, is created
	 * so debug runs can write expanded sources into it.
	 */
	public NormalPageExecutor() {
		String rhinoDebug = System.getProperty("rhino.debug");
		if (StringUtils.isNotBlank(rhinoDebug)) {
			System.out.println("rhino.debug=" + rhinoDebug);
			setDebug(true);
		} else {
			System.out.println("not debug mode.");
			setDebug(false);
		}

		sourceDir = System.getProperty("rhino.sourceDir");
		if (StringUtils.isNotBlank(sourceDir))
			new File(sourceDir).mkdirs();
	}

	/**
	 * Synchronized so two threads arriving first cannot each create their own cache.
	 */
	synchronized Map getScriptCache() {
		if (scriptCache == null)
			scriptCache = new SoftHashMap();

		return scriptCache;
	}

	public void setServerLibs(String serverLibs) {
		this.serverLibs = serverLibs;
		String[] parts = serverLibs.split(",");
		serverLibsArray = new ArrayList<String>();
		for (int i = 0; i < parts.length; i++) {
			String path = parts[i];
			if (StringUtils.isNotBlank(path)) {
				if (StringUtils.startsWith(path, "@")) {
					path = path.substring(1);
					URL url = this.getClass().getClassLoader()
							.getResource(path);
					path = url.getFile();
				}

				serverLibsArray.add(path);
			}

		}
	}

	public String getServerLibs() {
		return serverLibs;
	}

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * Records the thread's current script before running and removes it in finally, so the entry
	 * is gone even when the script throws.
	 */
	public void execScript(String scriptSource, Map<String, Object> extra,
			String name) throws Exception {
		//不区分用什么方法执行，都能收集到想要的信息
		String threadName = Thread.currentThread().getName();
		try {
			runningScripts.put(threadName, name);
			// In debug the name becomes a canonical path under sourceDir, which doRhinoDebug uses
			// as the file the expanded source is written to.
			if (debug) {
				String fullName = new File(sourceDir, name).getCanonicalPath();
				doRhinoDebug(scriptSource, extra, fullName);
			} else {
				doRhino(scriptSource, extra);
			}
		} finally {
			runningScripts.remove(threadName);
		}
	}

	/**
	 * 注意：已废弃
	 */
	@Deprecated
	public void doPage(Page page, HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws Exception {
		// Renders the front-end file of the page's type, looked up by the app's md5. The SSL
		// choice comes from a "sslConfig_<appId>" JSON entry with an isSSL field.
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html;charset=UTF-8");

		PageType pageType = Is1AppMarketEngine.appPages.getPageType(
				page.getAppId(), page.getPageTypeId());
		App app = Is1AppMarketEngine.appPages.getApp(page.getAppId());

		String content = Is1AppMarketEngine.appPages.getProgramContent(
				app.getMd5(), pageType.getFrontEndFile());

		PrintWriter out = response.getWriter();
		String sslConfig = pigeon.getFlexObjectFactory().getContent(
				"sslConfig_" + page.getAppId());
		boolean isSSL = false;
		if (StringUtils.isNotBlank(sslConfig)) {
			JSONObject jConfig = new JSONObject(sslConfig);
			isSSL = jConfig.optBoolean("isSSL");
		}
		StringWriter scriptOut = null;
		Map extra = new HashMap();
		// With SSL on, the script writes into a buffer that is rewritten and copied to the real
		// writer after execution.
		if (isSSL) {
			scriptOut = new StringWriter();
			extra.put("out", new PrintWriter(scriptOut));
		} else
			extra.put("out", out);
		extra.put("request", request);
		extra.put("response", response);
		extra.put("appId", page.getAppId());
		extra.put("pageId", page.getId());
		extra.put("appMd5", app.getMd5());
		extra.put("$params", getParameterJson(request));
		extra.put("$body", getPostBody(request));

		// Page parameters are merged last, so a parameter named like appId or out replaces the
		// value set above.
		if (page.getParameterMaps() != null)
			extra.putAll(page.getParameterMaps());

		List<String> messages = new ArrayList<String>();
		String name = page.getAppId() + "_" + page.getUrl();

		execScript(content, extra, name);
		if (isSSL) {
			String output = scriptOut.toString();
			output = output.replace("http://", "https://");
			out.print(output);
		}
	}

	@Override
	public void doTarget(UrlTarget target, HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws Exception {

	}

	@Override
	public void doPrivatePage(Url2PageMapping mapping,
			HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws Exception {

	}

	/**
	 * Uses getParameter, which takes the first value of each name, so "?a=1&a=2&b=x" becomes
	 * {"a":"1","b":"x"}; a null request gives "{}".
	 */
	String getParameterJson(HttpServletRequest request) throws JSONException {
		if (request == null)
			return "{}";
		Map map = request.getParameterMap();
		JSONObject json = new JSONObject();
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			String v = request.getParameter((String) e.getKey());
			json.put(e.getKey().toString(), v);
		}

		return json.toString();
	}

	/**
	 * The body is stored in the "$body" request attribute because the reader can only be consumed
	 * once; later calls in the same request get the stored copy. Multipart bodies are never read
	 * and give "". A blank stored value is not treated as a hit.
	 */
	String getPostBody(HttpServletRequest request) throws IOException {
		if (request == null)
			return "";
		String $body = (String) request.getAttribute("$body");
		if (StringUtils.isNotBlank($body))
			return $body;

		if (request.getContentType() != null
				&& request.getContentType().startsWith("multipart/")) {
			return "";
		}

		$body = IOUtils.toString(request.getReader());
		request.setAttribute("$body", $body);
		return $body;
	}

	/**
	 * Runs a page and returns its output as a string instead of writing it to the response. Debug
	 * reads content by app md5 and runs it through execScript; otherwise doScriptUrl looks the
	 * script up by appId and uses its compiled cache. Because "out" is already in extra,
	 * doScriptUrl writes into this buffer.
	 */
	@Override
	public String doInclude(String appMd5, String appId, String pageId, Page page,
			String pageUrl, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		StringWriter includeWriter = new StringWriter();
		PrintWriter out = new PrintWriter(includeWriter);

		Map extra = new HashMap();
		extra.put("out", out);
		extra.put("request", request);
		extra.put("response", response);
		extra.put("appId", appId);
		extra.put("pageId", pageId);
		extra.put("appMd5", appMd5);
		extra.put("$params", getParameterJson(request));
		extra.put("$body", getPostBody(request));

		if (page != null && page.getParameterMaps() != null)
			extra.putAll(page.getParameterMaps());

		List<String> messages = new ArrayList<String>();
		String name = appId + "_" + pageUrl;

		if (debug) {
			String content = Is1AppMarketEngine.appPages.getProgramContent(
					appMd5, pageUrl);
			execScript(content, extra, name);
		} else
			doScriptUrl(appId, pageUrl, request, response, null, null, extra);

		String html = includeWriter.toString();

		return html;
	}

	/**
	 * The writer is chosen in order: the response writer, then any "out" already in extra, then an
	 * SSL buffer. extra is dereferenced without a null check, so callers must pass a map.
	 */
	public void doScript(String script, HttpServletRequest request,
			HttpServletResponse response, FilterChain chain,
			ServletContext servletContext, Map extra) throws Exception {
		if (response != null) {
			response.setCharacterEncoding("utf-8");
			response.setContentType("text/html;charset=UTF-8");
		}
		Boolean isSSL = Boolean.FALSE;

		if (extra != null) {
			isSSL = (Boolean) extra.get("isSSL");
			if (isSSL == null)
				isSSL = Boolean.FALSE;
		}

		PrintWriter out = null;
		if (response != null)
			out = response.getWriter();
		StringWriter stringWriter = null;
		if (extra.containsKey("out"))
			out = (PrintWriter) extra.get("out");

		if (isSSL) {
			stringWriter = new StringWriter();
			PrintWriter scriptOut = new PrintWriter(stringWriter);
			extra.put("out", scriptOut);
		} else
			extra.put("out", out);

		extra.put("request", request);
		extra.put("response", response);
		extra.put("$params", getParameterJson(request));
		extra.put("$body", getPostBody(request));

		List<String> messages = new ArrayList<String>();
		// A request for "/app/page" gets the name "/app/page.js", which in debug becomes the file
		// under sourceDir; without a request the name is "sysScript".
		String name = "sysScript";
		if (request != null)
			name = request.getRequestURI() + ".js";

		execScript(script, extra, name);

		if (isSSL) {
			String html = stringWriter.toString();
			html = html.replace("http://", "https://");
			if (out != null)
				out.print(html);
		}
	}

	/**
	 * @param appId
	 *            应用ID
	 * @param scriptUrl
	 *            脚本url
	 * @param request
	 *            请求对象
	 * @param response
	 *            响应对象
	 * @param chain
	 *            过滤器
	 * @param servletContext
	 *            servlet上下文
	 * @param extra
	 *            额外参数
	 * @return 是否执行成功
	 * @throws Exception
	 *             其他异常
	 * */
	public boolean doScriptUrl(String appId, String scriptUrl,
			HttpServletRequest request, HttpServletResponse response,
			FilterChain chain, ServletContext servletContext,
			Map<String, Object> extra) throws Exception {
		// Debug reads fresh source every call and hands it to doScript, so the compiled cache is
		// not used on this path.
		if (debug) {
			String script = Is1AppMarketEngine.appPages.getAppProgramContent(
					appId, scriptUrl);
			if (StringUtils.isBlank(script))
				return false;
			;
			doScript(script, request, response, chain, servletContext, extra);
			return true;
		}

		PrintWriter out = null;
		if (response != null) {
			response.setCharacterEncoding("utf-8");
			response.setContentType("text/html;charset=UTF-8");
			out = response.getWriter();
		} else
			out = new PrintWriter(new StringWriter());

		Boolean isSSL = Boolean.FALSE;

		if (extra != null) {
			isSSL = (Boolean) extra.get("isSSL");
			if (isSSL == null)
				isSSL = Boolean.FALSE;
		}

		// A caller-supplied "out" in extra replaces the response writer, which is how doInclude
		// captures output.
		StringWriter stringWriter = null;
		if (extra.containsKey("out"))
			out = (PrintWriter) extra.get("out");

		if (isSSL) {
			stringWriter = new StringWriter();
			PrintWriter scriptOut = new PrintWriter(stringWriter);
			extra.put("out", scriptOut);
		} else
			extra.put("out", out);

		extra.put("request", request);
		extra.put("response", response);
		extra.put("$params", getParameterJson(request));
		extra.put("$body", getPostBody(request));

		List<String> messages = new ArrayList<String>();

		initRhino();
		if (extra == null)
			extra = new HashMap();

		try {
			// 将控制权交给线程的意思。
			Context cx = Context.enter();
			// Level 9 makes Rhino compile the script to JVM bytecode at the highest optimization
			// instead of interpreting it.
			cx.setOptimizationLevel(9);

			// The per-call scope inherits the standard objects through its prototype and has no
			// parent, so globals the script defines stay in this call and never reach the shared
			// scope.
			Scriptable scope = cx.newObject(sealedStandardScope);
			scope.setPrototype(sealedStandardScope);
			scope.setParentScope(null);
			extra.put("ps20", getPigeonScript20());

			PS20Factory ps20Factory = new PS20Factory();
			extra.put("ps20Factory", ps20Factory);

			IncludeEngine includeEngine = new IncludeEngine(cx, scope, null,
					false, this);
			extra.put("includeEngine", includeEngine);
			extra.put("appData", appData);
			// Each non-null entry becomes a global with the key as its name; null values are
			// skipped, so the name stays undefined in the script.
			for (String k : extra.keySet()) {
				Object value = extra.get(k);
				if (value != null) {
					Object wrapped = Context.javaToJS(value, scope);
					ScriptableObject.putProperty(scope, k, wrapped);
				}
			}
			// Imports are expanded only when compiling, so edits to imported libraries take effect
			// only after clearCache.
			Script oScript = (Script) getScriptCache().get(
					appId + "@@" + scriptUrl);
			if (oScript == null) {
				String script = Is1AppMarketEngine.appPages
						.getAppProgramContent(appId, scriptUrl);
				if (StringUtils.isBlank(script)) {
					return false;
				}

				// appMd5 from extra is what includePage uses to resolve "@page" imports in this
				// script.
				String appMd5 = (String) extra.get("appMd5");

				String fullScript = doImport(script, serverLibsArray, appId,
						appMd5);
				oScript = cx.compileString(fullScript, appId + "/" + scriptUrl,
						1, null);
				getScriptCache().put(appId + "@@" + scriptUrl, oScript);
			}

			oScript.exec(cx, scope);
		} finally {
			// Always pairs the Context.enter above, including the early return when the script is
			// blank.
			Context.exit();
		}

		if (isSSL) {
			String html = stringWriter.toString();
			html = html.replace("http://", "https://");
			out.print(html);
		}
		return true;
	}

	/**
	 * 执行内部页面。
	 */
	public void execInternalPage(String appId, String pageId, String name,
			Map input, Map output) throws Exception {
		// Runs a page with an input map and returns results through the output map, bound as
		// "output". Debug names the run "appId:pageId" unless a name is given. A missing page
		// throws instead of returning false.
		if (debug) {
			String script = Is1AppMarketEngine.appPages.getAppProgramContent(
					appId, pageId);
			if (StringUtils.isBlank(script)) {
				throw new Exception("no such page." + appId + ":" + pageId);
			}
			if (name == null)
				name = appId + ":" + pageId;
			execInternalScript(script, name, input, output);
		} else {
			initRhino();

			try {
				// 将控制权交给线程的意思。
				Context cx = Context.enter();
				cx.setOptimizationLevel(9);

				Scriptable scope = cx.newObject(sealedStandardScope);
				scope.setPrototype(sealedStandardScope);
				scope.setParentScope(null);
				// The caller's input map is filled with output and the helper objects before they
				// are bound, so the caller sees these entries afterwards.
				input.put("output", output);
				input.put("ps20", getPigeonScript20());

				PS20Factory ps20Factory = new PS20Factory();
				input.put("ps20Factory", ps20Factory);

				IncludeEngine includeEngine = new IncludeEngine(cx, scope,
						null, false, this);
				input.put("includeEngine", includeEngine);
				input.put("appData", appData);
				for (Object k : input.keySet()) {
					Object value = input.get(k);
					if (value != null) {
						Object wrapped = Context.javaToJS(value, scope);
						ScriptableObject
								.putProperty(scope, (String) k, wrapped);
					}
				}
				// 如果本地缓存中已经有了。
				Script oScript = (Script) getScriptCache().get(
						appId + "@@" + pageId);
				if (oScript == null) {
					// 如果没有，就取出来编译，然后放入缓存中。
					String script = Is1AppMarketEngine.appPages
							.getAppProgramContent(appId, pageId);
					if (StringUtils.isBlank(script)) {
						throw new Exception(appId + ":" + pageId
								+ " not found!");
					}
					String appMd5 = (String) input.get("appMd5");

					// When the caller gave no appMd5, the app's current md5 is fetched so "@page"
					// imports still resolve.
					if (appMd5 == null) {
						App app = Is1AppMarketEngine.appPages.getApp(appId);
						if (app != null)
							appMd5 = app.getMd5();
					}

					String fullScript = doImport(script, serverLibsArray,
							appId, appMd5);
					oScript = cx.compileString(fullScript, appId + "/" + pageId,
							1, null);
					getScriptCache().put(appId + "@@" + pageId, oScript);
				}

				oScript.exec(cx, scope);
			} finally {
				Context.exit();
			}
		}
	}

	/**
	 * Binds output into input and runs the given source with the normal execScript flow.
	 */
	public void execInternalScript(String script, String name, Map input,
			Map output) throws Exception {
		input.put("output", output);
		execScript(script, input, name);
	}

	RhinoDebugger debugger = null;

	/**
	 * Created once by initRhino and shared as the prototype of every per-call scope.
	 */
	ScriptableObject sealedStandardScope = null;

	/**
	 * Builds the standard JavaScript objects only on the first call; later calls reuse them.
	 */
	private void initRhino() {
		// 初始化整个环境
		String rhino = System.getProperty("rhino.debug");
		if (sealedStandardScope == null)
			// 对rhino进行初始化。
			try {
				Context cx = Context.enter();
				sealedStandardScope = cx.initStandardObjects();
			} finally {
				Context.exit();
			}
	}

	/**
	 * Each run gets its own instance with fresh out and error message lists, so messages from
	 * different runs do not mix.
	 */
	private ClientTools.PigeonScript20 getPigeonScript20() {
		ClientTools.PigeonScript20 pigeonScript20 = new ClientTools.PigeonScript20();
		pigeonScript20.setPigeon(pigeon);
		ArrayList<String> out = new ArrayList<String>();
		ArrayList<String> errs = new ArrayList<String>();
		pigeonScript20.setOutMsgs(out);
		pigeonScript20.setErrMsgs(errs);
		return pigeonScript20;
	}

	/**
	 * "/lib/a.js" and "C:\lib\a.js" count as absolute; "C:" does not, because the drive check
	 * needs more than two characters; "lib/a.js" does not.
	 */
	static boolean isAbsolute(String path) {
		if (path.startsWith("/"))
			return true;
		if (path.length() > 2) {
			String s = path.substring(1, 2);
			if (s.equals(":"))
				return true;
		}
		return false;
	}

	/**
	 * Resolves an import in order: an absolute path as is, then relative to the importing file's
	 * folder, then each server lib in turn, taking the first existing file. If none matches,
	 * nothing is appended.
	 */
	protected void includeFile(StringBuilder builder, List<String> serverLibs,
			String fileName, File currentFile, Map<String, String> import_files,
			String appId, String appMd5) throws Exception {
		File f = null;
		if (isAbsolute(fileName)) {
			f = new File(fileName);
		} else {
			if (currentFile != null) {
				f = new File(currentFile.getParent(), fileName);
			}
			if (f == null || !f.exists() || !f.isFile()) {
				for (String serverLib : serverLibs) {
					f = new File(serverLib, fileName);
					if (f.exists() && f.isFile()) {
						break;
					}
				}
			}
		}

		// The canonical path must lie under a server lib, otherwise the import throws.
		// import_files then lets each file in at most once per doImport, which also stops import
		// cycles.
		if (f.exists() && f.isFile()) {
			String file_path = f.getCanonicalPath();
			if (!isInServerLibs(file_path, serverLibs)) {
				throw new Exception("can not import :" + fileName + ",appId="
						+ appId);
			}
			if (import_files.get(file_path) != null) {
				return;
			}
			import_files.put(file_path, file_path);

			FileInputStream fin = new FileInputStream(f);
			InputStreamReader ir = new InputStreamReader(fin, "utf-8");
			BufferedReader reader = new BufferedReader(ir);
			try {
				// The file itself is passed as the current file, so its own relative imports
				// resolve next to it.
				importFromReader(builder, reader, serverLibs, f, appId, appMd5,
						import_files);
			} finally {
				reader.close();
			}
		}
	}

	/**
	 * A separator is appended to each root, so root "/libs" accepts "/libs/a.js" but not
	 * "/libs2/a.js".
	 */
	private static boolean isInServerLibs(String canonicalPath,
			List<String> serverLibs) throws IOException {
		for (String serverLib : serverLibs) {
			String base = new File(serverLib).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			if (canonicalPath.startsWith(base))
				return true;
		}
		return false;
	}

	/**
	 * 引入页面
	 */
	private void includePage(StringBuilder builder, List<String> serverLibs,
			String filePath, File f, Map<String, String> import_files,
			String appId, String appMd5) throws Exception {
		// "@page" uses the current app's md5; "@other:page" switches appId and appMd5 to app
		// "other" for this page and its nested imports. Missing content throws. Pages are not
		// recorded in import_files, so a page can be inlined more than once.
		assert (filePath.startsWith("@"));
		int pos = filePath.indexOf(":");
		String pageId = null;
		if (pos > -1) {
			appId = filePath.substring(1, pos);
			pageId = filePath.substring(pos + 1);
			App app = Is1AppMarketEngine.appPages.getApp(appId);
			appMd5 = app.getMd5();
		} else {
			pageId = filePath.substring(1);
		}

		String content = Is1AppMarketEngine.appPages.getProgramContent(appMd5,
				pageId);
		if (content == null) {
			throw new Exception("can not import :" + filePath + ",appId="
					+ appId);
		}

		StringReader stringReader = new StringReader(content);
		BufferedReader reader = new BufferedReader(stringReader);
		importFromReader(builder, reader, serverLibs, f, appId, appMd5,
				import_files);

		reader.close();
	}

	/**
	 * 引入lib
	 */
	private void includeLib(StringBuilder builder, List<String> serverLibs,
			String filePath, File f, Map<String, String> import_files,
			String appId, String appMd5) throws Exception {
		// Expects "$ns:lib"; without a colon it throws. An unknown namespace or empty library
		// content also throws.
		assert (filePath.startsWith("$"));

		int pos = filePath.indexOf(":");
		if (pos > -1) {

			String nameSpace = filePath.substring(1, pos);

			LibNameSpace libNameSpace = Is1AppMarketEngine.appPages
					.getLibNameSpace(nameSpace);

			if (libNameSpace == null) {
				throw new Exception("nameSpace:" + nameSpace + " not found.");
			}

			String lib = filePath.substring(pos + 1);

			String libContent = Is1AppMarketEngine.appPages
					.getLibraryContent(nameSpace, lib);

			if (StringUtils.isBlank(libContent)) {
				throw new Exception("error include lib.appId:" + appId
						+ ",nameSpace:" + nameSpace + ",lib:" + lib);
			}

			StringBuilder sb = new StringBuilder();
			// Each inclusion gets a new variable such as pigeon_7, declared as a Pigeon built from
			// the namespace's list and object prefixes. Every "$S" in the library text is replaced
			// by that name, so two included libraries never share one variable.
			String pigeonName = "pigeon_"
					+ pigeonNumber.addAndGet(1);
			// 将多个前缀抽取出来
			JSONArray jlistPrefixes = new JSONArray(
					libNameSpace.getListPrefixes());
			JSONArray jobjPrefixes = new JSONArray(libNameSpace.getObjPrefixes());
			sb.append("var " + pigeonName + " = new Pigeon("
					+ jlistPrefixes.toString() + "," + jobjPrefixes.toString()
					+ ");\n");
			libContent = libContent.replace("$S", pigeonName);
			sb.append(libContent);

			StringReader stringReader = new StringReader(sb.toString());
			BufferedReader reader = new BufferedReader(stringReader);
			// The generated text is expanded again, so imports inside the library are resolved
			// too.
			importFromReader(builder, reader, serverLibs, f, appId, appMd5,
					import_files);

			reader.close();
			return;
		}

		throw new Exception("error include lib. syntax error,no ':' found!");
	}

	/**
	 * Only lines that begin exactly with "//#import", with no leading whitespace, are directives;
	 * the rest of the line is trimmed, so "//#import  util.js" imports "util.js". Directive lines
	 * are dropped and all other lines are copied with "\n".
	 */
	void importFromReader(StringBuilder out, BufferedReader reader,
			List<String> serverLibs, File currentFile, String appId,
			String appMd5, Map import_files) throws Exception {
		String line;
		while ((line = reader.readLine()) != null) {

			if (StringUtils.startsWith(line, "//#import")) {
				String filePath = StringUtils.substring(line,
						"//#import".length());
				filePath = StringUtils.trim(filePath);

				if (filePath.startsWith("@")) {
					includePage(out, serverLibs, filePath, currentFile,
							import_files, appId, appMd5);
				} else {
					if (filePath.startsWith("$")) {
						// A failing "$" library import is logged and skipped so the remaining
						// script still builds; "@" and file import errors propagate.
						try {
							includeLib(out, serverLibs, filePath, currentFile,
									import_files, appId, appMd5);
						} catch (Exception e) {
							logger.info(e.getMessage(), e);
						}
					} else {
						includeFile(out, serverLibs, filePath, currentFile,
								import_files, appId, appMd5);
					}
				}
			} else {
				out.append(line).append("\n");
			}
		}
	}

	/**
	 * Starts a fresh import_files map for each top-level expansion. The current file is null, so
	 * relative imports in the top script are found only through the server libs.
	 */
	protected String doImport(String script, List<String> serverLibs,
			String appId, String appMd5) throws Exception {
		Map<String, String> import_files = new HashMap<String, String>();
		StringBuilder out = new StringBuilder();

		BufferedReader reader = new BufferedReader(new StringReader(script));
		importFromReader(out, reader, serverLibs, null, appId, appMd5,
				import_files);
		reader.close();
		return out.toString();
	}

	/**
	 * Md5 hashes of expanded debug sources already written to disk, so the same text is written
	 * only once.
	 */
	HashMap debugScriptCache = new HashMap();

	/**
	 * Binds the same helper objects as doRhino, but the IncludeEngine gets the source name and
	 * debug=true so nested runs also write and name their files. A missing appMd5 is looked up
	 * from the app.
	 */
	private void doRhinoDebug(String script, Map<String, Object> extra,
			String name) throws Exception {
		initRhino();
		if (extra == null)
			extra = new HashMap();

		try {
			Context cx = Context.enter();
			// 设置优化级别。
			cx.setOptimizationLevel(9);
			Scriptable scope = cx.newObject(sealedStandardScope);
			scope.setPrototype(sealedStandardScope);
			scope.setParentScope(null);
			extra.put("ps20", getPigeonScript20());
			extra.put("appData", appData);

			PS20Factory ps20Factory = new PS20Factory();
			extra.put("ps20Factory", ps20Factory);

			IncludeEngine includeEngine = new IncludeEngine(cx, scope, name,
					true, this);
			extra.put("includeEngine", includeEngine);

			for (String k : extra.keySet()) {
				Object value = extra.get(k);
				if (value != null) {
					Object wrapped = Context.javaToJS(value, scope);
					ScriptableObject.putProperty(scope, k, wrapped);
				}
			}

			String appId = (String) extra.get("appId");
			String appMd5 = (String) extra.get("appMd5");
			if (appMd5 == null && appId != null) {
				App app = Is1AppMarketEngine.appPages.getApp(appId);
				appMd5 = app.getMd5();
			}
			runScript(script, scope, cx, true, name, appId, appMd5);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Non-debug counterpart of doRhinoDebug: same bindings, and runScript picks up the compiled
	 * cache.
	 */
	private void doRhino(String script, Map<String, Object> extra)
			throws Exception {
		initRhino();

		if (extra == null)
			extra = new HashMap();

		try {
			// 将控制权交给线程的意思。
			Context cx = Context.enter();
			cx.setOptimizationLevel(9);

			Scriptable scope = cx.newObject(sealedStandardScope);

			scope.setPrototype(sealedStandardScope);
			scope.setParentScope(null);
			extra.put("ps20", getPigeonScript20());

			PS20Factory ps20Factory = new PS20Factory();
			extra.put("ps20Factory", ps20Factory);

			IncludeEngine includeEngine = new IncludeEngine(cx, scope, null,
					false, this);
			extra.put("includeEngine", includeEngine);
			extra.put("appData", appData);
			for (String k : extra.keySet()) {
				Object value = extra.get(k);
				if (value != null) {
					Object wrapped = Context.javaToJS(value, scope);
					ScriptableObject.putProperty(scope, k, wrapped);
				}
			}
			String appId = (String) extra.get("appId");
			String appMd5 = (String) extra.get("appMd5");
			runScript(script, scope, cx, false, null, appId, appMd5);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Debug expands imports on every call, writes the text to sourceName once per distinct content
	 * and evaluates it under that name. Otherwise the cache key is md5Hex(appId + "_" + raw
	 * script), so identical text in one app reuses one compiled script, and imports are expanded
	 * only on a cache miss.
	 */
	void runScript(String script, Scriptable scope, Context cx, boolean debug,
			String sourceName, String appId, String appMd5) throws Exception {

		if (debug) {
			String fullScript = doImport(script, serverLibsArray, appId, appMd5);
			String md5 = DigestUtils.md5Hex(fullScript);
			// Locking the set keeps two threads with the same content from both writing the file.
			synchronized (debugScriptCache) {
			if (!debugScriptCache.containsKey(md5)) {
				debugScriptCache.put(md5, md5);
				File f = new File(sourceName);
				if (!f.getParentFile().isDirectory())
					f.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(f);
				os.write(fullScript.getBytes("utf-8"));
				os.close();
			}
			}
			cx.evaluateString(scope, fullScript, sourceName, 1, null);
		} else {
			String md5 = DigestUtils.md5Hex(appId + "_" + script);
			Script oScript = (Script) getScriptCache().get(md5);

			if (oScript == null) {
				String fullScript = doImport(script, serverLibsArray, appId,
						appMd5);
				oScript = cx
						.compileString(fullScript, "<cmd>", 1, null);
				getScriptCache().put(md5, oScript);
			}

			oScript.exec(cx, scope);
		}
	}

	/**
	 * Matches markers like {{=$.importUrl("/header")}}, capturing the quoted URL.
	 */
	static Pattern importUrlPattern = Pattern
			.compile("\\{\\{=\\$\\.importUrl\\(\"([^\"]+)\"\\)}}");
	/**
	 * Matches markers like <%=#importUrl("/header")%>, capturing the quoted URL.
	 */
	static Pattern importUrlPatternForArtTemplate = Pattern
			.compile("\\<\\%\\=\\#importUrl\\(\"([^\"]+)\"\\)%>");

	/**
	 * pattern,replacement是成对用的。
	 */
	public static String processImport(String html,
			HttpServletRequest request, HttpServletResponse response,
			String pattern, String replacement) throws Exception {
		//定义一个字符串缓冲区。
		StringBuffer sb = new StringBuffer();
		//对正则表达式进行抽取。
		Matcher m = importUrlPattern.matcher(html);
		Matcher mArtTemplate = importUrlPatternForArtTemplate.matcher(html);
		int start = 0;
		int end = 0;
		// First pass: each {{=$.importUrl}} marker is replaced by that URL's output, e.g.
		// "a{{=$.importUrl("/h")}}b" with "/h" rendering "X" becomes "aXb". pattern is a regular
		// expression applied with replaceAll to each included text.
		while (m.find()) {
			String url = m.group(1);
			String content = importUrl(url, request, response);
			//pattern,replacement是成对用的。
			if (pattern != null && replacement != null) {
				content = content.replaceAll(pattern, replacement);
			}

			try {
				sb.append(html.substring(start, m.start()));
				sb.append(content);
				start = m.end();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		sb.append(html.substring(start));
		html = sb.toString();
		sb = new StringBuffer();
		start = 0;
		// The second pass scans the result of the first, so art-template markers that arrived
		// inside included content are expanded as well.
		mArtTemplate = importUrlPatternForArtTemplate.matcher(html);
		while (mArtTemplate.find()) {
			String url = mArtTemplate.group(1);
			String content = importUrl(url, request, response);
			if (pattern != null && replacement != null) {
				content = content.replaceAll(pattern, replacement);
			}

			try {
				sb.append(html.substring(start, mArtTemplate.start()));
				sb.append(content);
				start = mArtTemplate.end();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sb.append(html.substring(start));

		return sb.toString();
	}

	/**
	 * Exposed to scripts as "includeEngine"; it keeps the Context and scope of the run that
	 * created it, so nested runs share that run's globals. Calls belong inside that run, because
	 * the Context is the one entered for it.
	 */
	public static class IncludeEngine {
		Context cx;
		Scriptable scope;
		String source;
		boolean debug;

		public IncludeEngine(Context cx, Scriptable scope, String source,
				boolean debug, NormalPageExecutor executor) {
			this.cx = cx;
			this.scope = scope;
			this.source = source;
			this.debug = debug;
			this.executor = executor;

		}

		NormalPageExecutor executor;

		public Scriptable getScope() {
			return scope;
		}

		public void setScope(Scriptable scope) {
			this.scope = scope;
		}

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public int getInvokeCount() {
			return invokeCount;
		}

		public void setInvokeCount(int invokeCount) {
			this.invokeCount = invokeCount;
		}

		public Context getCx() {
			return cx;
		}

		public void setCx(Context cx) {
			this.cx = cx;
		}

		public boolean isDebug() {
			return debug;
		}

		/**
		 * Also switches debug mode on the app pages service, which is shared by every executor.
		 */
		public void setDebug(boolean debug) {
			this.debug = debug;
			((NormalAppPagesService)Is1AppMarketEngine.appPages).setDebugMode(debug);
		}

		int invokeCount;

		/**
		 * Without a sourceName, names are numbered per engine, e.g. source "/d/p.js" on the third
		 * call gives "/d/p.js_3.js". Debug makes the name canonical under sourceDir; non-debug
		 * runScript compiles as "<cmd>", so the name matters only in debug.
		 */
		public void run(String script, String appId, String appMd5,
				String sourceName) throws Exception {
			invokeCount++;
			if (sourceName == null) {
				sourceName = source + "_" + invokeCount + ".js";
			}
			if (debug) {
				String fullName = new File(executor.sourceDir, sourceName)
						.getCanonicalPath();
				sourceName = fullName;
			}
			executor.runScript(script, scope, cx, debug, sourceName, appId,
					appMd5);
			;
		}
/**
 * 通过appId,appMd5,pageId执行Rhino脚本
 */
		public boolean runUrl(String appId, String appMd5, String pageId,
				String sourceName) throws Exception {
			if (debug) {
				String script = "//#import " + pageId;
				run(script, appId, appMd5, sourceName);
				return true;
			}
			Script oScript = (Script) executor.getScriptCache().get(
					appId + "@@" + pageId);

			if (oScript == null) {
				String script = "//#import " + pageId;

				if (StringUtils.isBlank(script))
					return false;

				String fullScript = executor.doImport(script,
						executor.serverLibsArray, appId, appMd5);
				oScript = cx
						.compileString(fullScript, sourceName, 1, null);
				executor.getScriptCache().put(appId + "@@" + pageId, oScript);
			}

			oScript.exec(cx, scope);
			return true;
		}

		/**
		 * Runs doT inside the scope to compile the template fetched by $.getProgram, and prints
		 * the compiled function's source into _out1; it returns that JavaScript text. It relies on
		 * a $ object with getProgram being available in the scope.
		 */
		private String getDoTCompiledSource(String appId, String appMd5,
				String pageId) throws Exception {
			StringWriter includeWriter = new StringWriter();
			PrintWriter out = new PrintWriter(includeWriter);
			Object wrapped = Context.javaToJS(out, scope);
			ScriptableObject.putProperty(scope, "_out1", wrapped);

			StringBuffer script = new StringBuffer();
			script.append("//#import doT.min.js\n");
			script.append("var template = $.getProgram('" + appMd5 + "','"
					+ pageId + "');");
			script.append("var renderFn = doT.template(template);");
			script.append("_out1.print(renderFn.toString())");
			String sourceName = appId + "/" + pageId;
			run(script.toString(), appId, appMd5, sourceName);
			return includeWriter.toString();
		}

		private String getArtTemplateCompiledSource(String appId,
				String appMd5, String pageId) throws Exception {
			StringWriter includeWriter = new StringWriter();
			PrintWriter out = new PrintWriter(includeWriter);
			Object wrapped = Context.javaToJS(out, scope);
			ScriptableObject.putProperty(scope, "_out1", wrapped);

			StringBuffer script = new StringBuffer();
			script.append("//#import artTemplate.js\n");
			script.append("var content = $.getProgram('" + appMd5 + "','"
					+ pageId + "');");
			script.append("var renderFn = template.compile(content);");
			script.append("_out1.print(renderFn.toString())");
			String sourceName = appId + "/" + pageId;
			run(script.toString(), appId, appMd5, sourceName);
			String s = includeWriter.toString();
			return s.trim();
		}

		/**
		 * Renders a doT template with the scope's doTPageData and returns the HTML. Debug compiles
		 * the template on every call; otherwise the cached script holds the already compiled
		 * render function, so doT itself runs only on a cache miss.
		 */
		public String runDoT(String appId, String appMd5, String pageId)
				throws Exception {
			StringWriter includeWriter = new StringWriter();
			PrintWriter out = new PrintWriter(includeWriter);
			Object wrapped = Context.javaToJS(out, scope);
			ScriptableObject.putProperty(scope, "_out", wrapped);

			if (debug) {
				StringBuffer script = new StringBuffer();
				script.append("//#import doT.min.js\n");
				script.append("var template = $.getProgram('" + appMd5 + "','"
						+ pageId + "');");
				script.append("var renderFn = doT.template(template);");
				script.append("var html = renderFn(doTPageData);");
				script.append("_out.print(html)");
				String sourceName = appId + "/" + pageId;
				run(script.toString(), appId, appMd5, sourceName);
				return includeWriter.toString();
			}

			Script oScript = (Script) executor.getScriptCache().get(
					"doT_" + appId + "@@" + pageId);

			if (oScript == null) {
				String script = getDoTCompiledSource(appId, appMd5, pageId);
				StringBuffer fullScript = new StringBuffer();
				fullScript.append("var renderFn=" + script);
				fullScript.append("\n");
				fullScript.append("var html=renderFn(doTPageData);");
				fullScript.append("_out.print(html)");

				String sourceName = appId + "/" + pageId;
				oScript = cx.compileString(fullScript
						.toString(), sourceName, 1, null);
				executor.getScriptCache().put("doT_" + appId + "@@" + pageId,
						oScript);
			}

			oScript.exec(cx, scope);
			return includeWriter.toString();
		}

		/**
		 * Same flow as runDoT for art templates: data comes from artTemplatePageData, and the
		 * compiled function text is trimmed before it is embedded after "var renderFn=".
		 */
		public String runArtTemplate(String appId, String appMd5, String pageId)
				throws Exception {
			StringWriter includeWriter = new StringWriter();
			PrintWriter out = new PrintWriter(includeWriter);
			Object wrapped = Context.javaToJS(out, scope);
			ScriptableObject.putProperty(scope, "_out", wrapped);

			if (debug) {
				StringBuffer script = new StringBuffer();
				script.append("//#import artTemplate.js\n");
				script.append("var content = $.getProgram('" + appMd5 + "','"
						+ pageId + "');");
				script.append("var renderFn = template.compile(content);");
				script.append("var html = renderFn(artTemplatePageData);");
				script.append("_out.print(html);");
				String sourceName = appId + "/" + pageId;
				run(script.toString(), appId, appMd5, sourceName);
				return includeWriter.toString();
			}

			Script oScript = (Script) executor.getScriptCache().get(
					"artTemplate_" + appId + "@@" + pageId);

			if (oScript == null) {
				String script = getArtTemplateCompiledSource(appId, appMd5,
						pageId);
				StringBuffer fullScript = new StringBuffer();
				fullScript.append("var renderFn=" + script);
				fullScript.append("\n");
				fullScript.append("var html=renderFn(artTemplatePageData);");
				fullScript.append("_out.print(html)");

				String sourceName = appId + "/" + pageId;
				oScript = cx.compileString(fullScript
						.toString(), sourceName, 0, null);
				executor.getScriptCache().put(
						"artTemplate_" + appId + "@@" + pageId, oScript);
			}

			oScript.exec(cx, scope);
			return includeWriter.toString();
		}
	}
	@SuppressWarnings("unchecked")
	private void doV8(String script, HttpServletRequest request,
			HttpServletResponse response, FilterChain chain, Map extra) {

	}
	/**
	 * Bound as "ps20Factory" so scripts can create extra PigeonScript20 objects; unlike
	 * getPigeonScript20, these get no pigeon engine and no message lists.
	 */
	public static class PS20Factory {

		public ClientTools.PigeonScript20 newInstance() {
			return new ClientTools.PigeonScript20();
		}
	}

}
