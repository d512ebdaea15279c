/*
 * Installs zip packages of app assets and scripts into the key-value store and file system reached
 * through publicPigeon, then serves lookups of apps, pages, page types, programs, libraries and
 * URL-to-page mappings. installZip reads the archive once, uploading assets and storing script
 * text under keys hashed from the package MD5 and the entry path. Only after every asset has a
 * stored file id does it rewrite CSS, JS and page sources through adjustUrl, and then it parses
 * pageTypes.jsx, pages.jsx and meta.json. installApp runs installZip and then registers the app
 * record and its meta.json URL routes. A lazily created soft-reference map caches both app records
 * and program text, and setProgramContent writes the store and the cache together so readers stay
 * consistent.
 */
package net.taltevan.isone.modules.appmarket.service.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.taltevan.is1.appmarket.bean.App;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.appmarket.bean.LibNameSpace;
import net.taltevan.isone.modules.appmarket.bean.Page;
import net.taltevan.isone.modules.appmarket.bean.PageAttrConfig;
import net.taltevan.isone.modules.appmarket.bean.PageType;
import net.taltevan.isone.modules.appmarket.bean.Url2PageMapping;
import net.taltevan.isone.modules.appmarket.service.IAppPages;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.pigeon.util.SoftHashMap;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalAppPagesService implements IAppPages {

	/**
	 * Set through setPublicPigeon before any other call; every read and write in this class goes
	 * through its object factory, file system, list factory or id generator.
	 */
	IPigeonEngine publicPigeon;

	// matches @{relative/path}@ placeholders in resource and program content
	Pattern pattern = Pattern.compile("@\\{([^}]+)\\}@");

	/**
	 * Key for a single URL-to-page mapping, e.g. templateId "abc" and url "/home" give
	 * "urlMapping_" plus md5Hex("abc_/home"); setPublicUrlMapping, removePublicUrlMapping and
	 * getPublicUrlMapping all pass the package MD5 as templateId.
	 */
	String getKey(String templateId, String url) {
		String md5 = DigestUtils.md5Hex(templateId + "_" + url);
		return "urlMapping_" + md5;
	}

	public IPigeonEngine getPublicPigeon() {
		return publicPigeon;
	}

	public void setPublicPigeon(IPigeonEngine publicPigeon) {
		this.publicPigeon = publicPigeon;
	}

	/**
	 * Both the page and its page type must already be stored under this package MD5, otherwise it
	 * throws and nothing is written; the mapping is saved first, then the page is rewritten with
	 * its url set.
	 */
	@Override
	public void setPublicUrlMapping(String md5, String url, String pageId) throws Exception {
		Page page = CommonTools
				.getObject(getPageKey(md5, pageId), Page.class, publicPigeon.getFlexObjectFactory());
		if (page == null) {
			throw new Exception("error, page not found.pageId=" + pageId);
		}
		Url2PageMapping mapping = new Url2PageMapping();
		mapping.setPageId(pageId);
		mapping.setPageTypeId(page.getPageTypeId());

		mapping.setAppMd5(md5);

		PageType pageType = CommonTools.getObject(getPageTypeKey(md5, page.getPageTypeId()), PageType.class,
				publicPigeon.getFlexObjectFactory());
		if (pageType == null) {
			throw new Exception("pageType不存在，pageTypeId=" + page.getPageTypeId());
		}
		mapping.setPageType(pageType);
		publicPigeon.getFlexObjectFactory().saveBytes(getKey(md5, url), CommonTools.beanToJson(mapping));

		page.setUrl(url);
		publicPigeon.getFlexObjectFactory().saveBytes(getPageKey(md5, pageId), CommonTools.beanToJson(page));
	}

	/**
	 * Clears the url on the mapped page before deleting the mapping; the delete runs even when no
	 * mapping was found.
	 */
	@Override
	public void removePublicUrlMapping(String md5, String url) throws Exception {
		Url2PageMapping mapping = getPublicUrlMapping(md5, url);
		if (mapping != null) {
			String pageKey = getPageKey(md5, mapping.getPageId());
			Page page = CommonTools.getObject(pageKey, Page.class, publicPigeon.getFlexObjectFactory());
			page.setUrl("");
			publicPigeon.getFlexObjectFactory().saveBytes(pageKey, CommonTools.beanToJson(page));
		}
		publicPigeon.getFlexObjectFactory().deleteContent(getKey(md5, url));
	}

	@Override
	public Url2PageMapping getPublicUrlMapping(String md5, String url) throws Exception {
		return CommonTools
				.getObject(getKey(md5, url), Url2PageMapping.class, publicPigeon.getFlexObjectFactory());
	}

	/**
	 * Resolves the app's package MD5 through getApp, so it depends on installApp having saved the
	 * app record.
	 */
	@Override
	public Url2PageMapping getUrlMapping(String appId, String url) throws Exception {
		App app = getApp(appId);
		return getPublicUrlMapping(app.getMd5(), url);
	}

	/**
	 * Shared list to which every installZip run appends one installation record id.
	 */
	ISortList getAllInstalledZipFilesList() throws Exception {
		return publicPigeon.getListFactory().getList("installedZipFiles", true);
	}

	/**
	 * Asset key: "res_" plus md5Hex(md5 + "/" + path); its stored value is the file-system id,
	 * which adjustUrl and getResFileId read back.
	 */
	String getResKey(String md5, String relativeUrl) {
		return "res_" + DigestUtils.md5Hex(md5 + "/" + relativeUrl);
	}

	/**
	 * getLibKey(ns, "") hashes ns + "/" and holds the namespace record, while a non-empty lib
	 * holds that library's source, so both share one key space.
	 */
	public String getLibKey(String nameSpace, String lib) {
		return "lib_" + DigestUtils.md5Hex(nameSpace + "/" + lib);
	}

	String getProgKey(String md5, String relativeUrl) {
		return "prog_" + DigestUtils.md5Hex(md5 + "/" + relativeUrl);
	}

	String getPageKey(String md5, String pageId) {
		return "page_" + DigestUtils.md5Hex(md5 + "_" + pageId);
	}

	String getPageTypeKey(String md5, String pageTypeId) {
		return "pageType_" + DigestUtils.md5Hex(md5 + "_" + pageTypeId);
	}

	String getPageTypesKey(String md5) {
		return "allPageTypes_" + md5;
	}

	String getPagesKey(String md5) {
		return "allPages_" + md5;
	}

	/**
	 * Holds a .css or .js entry in memory so it can be rewritten only after every image and font
	 * of the archive has its res_ key.
	 */
	class CssEntry {
		String name;
		byte[] bytes;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
		}
	}

	/**
	 * Replaces each @{path}@ placeholder with the URL of the stored asset at that path, e.g.
	 * "url(@{img/a.png}@)" becomes "url(" plus the file URL plus ")".
	 */
	String adjustUrl(String md5HexString, String content, boolean isInternal) throws Exception {
		Matcher m = pattern.matcher(content);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String url = m.group(1);
			// Looks up the res_ key written during installZip, so assets must be stored before
			// this runs.
			String fileId = getResFileId(md5HexString, url);

			// With no stored file id, nothing is appended here, so appendTail or the next
			// appendReplacement copies the placeholder text through unchanged.
			if (StringUtils.isBlank(fileId)) {
				System.out.println("adjustUrl,url=" + url);
				continue;
			}

			// isInternal picks the file system's internal URL instead of its public one;
			// installZip passes true only for .jsx programs.
			if (isInternal) {
				String fileUrl = getInternalUrlFromFileId(fileId, null);
				if (fileUrl != null) {
					m.appendReplacement(sb, fileUrl);
				}
			} else {
				String fileUrl = getUrlFromFileId(fileId, null);
				if (fileUrl != null) {
					m.appendReplacement(sb, fileUrl);
				}
			}

		}

		// Copies the text after the last replaced match, or the whole content when nothing
		// matched.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Downloads the whole archive only to compute its MD5, then installZip opens the same URL
	 * again to read the entries.
	 */
	public void installUrl(String url) throws Exception {
		InputStream stream = new URL(url).openStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte buffer[] = new byte[2048];
		int n;
		long total = 0;
		// 1024 * 1024 * 20 = 20971520 bytes; the check runs before each write, so an oversized
		// download throws after closing the stream and before installZip is reached.
		long maxSize = 1024 * 1024 * 20; // 20Mb
		while ((n = stream.read(buffer)) >= 0) {
			total += n;
			if (total > maxSize) {
				stream.close();
				throw new Exception("文件大小超出了最大限制:" + maxSize);
			}
			os.write(buffer, 0, n);
		}
		byte[] bytes = os.toByteArray();
		os.close();
		stream.close();
		String md5 = DigestUtils.md5Hex(bytes);
		installZip(url, md5);
	}

	@Override
	public void installZip(String url, String md5HexString) throws Exception {
		{
			String installTime = publicPigeon.getFlexObjectFactory().getContent("installed_" + md5HexString);
			if (!StringUtils.isBlank(installTime)) {
			}
		}
		// Everything is stored under md5HexString, so reinstalling the same package overwrites the
		// same keys.
		InputStream inputStream = new URL(url).openStream();

		List<String> resources = new ArrayList<String>();
		List<String> programs = new ArrayList<String>();

		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));

		ZipEntry entry = zis.getNextEntry();
		List<CssEntry> cssEntries = new ArrayList<CssEntry>();
		while (entry != null) {
			// Binary assets are uploaded immediately; .css and .js are held in cssEntries because
			// their placeholders can refer to assets later in the archive.
			if (StringUtils.endsWithAny(entry.getName(), new String[] { ".js", ".jpg", ".jpeg", ".png", ".gif", ".css",
					".swf", ".eot", ".svg", ".ttf", ".woff", ".xlsx" })) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int n = 0;
				while ((n = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, n);
				}
				String space = "  ";
				byte[] bytes = bos.toByteArray();
				// The res_ key maps the entry's path inside the zip to the uploaded file id, which
				// is what adjustUrl, icon lookups and getResFileId resolve.
				if (!StringUtils.endsWithAny(entry.getName(), new String[] { ".css", ".js" })) {
					String fileId = publicPigeon.getFileSystem().addBytes(bytes, entry.getName());
					resources.add(entry.getName());

					String key = getResKey(md5HexString, entry.getName()); // TODO
																			// 如果是覆盖安装，这个地方应该要把之前的项目也添加到这个列表中去。
					publicPigeon.getFlexObjectFactory().saveContent(key, fileId);

				} else {
					CssEntry cssEntry = new CssEntry();
					cssEntry.bytes = bytes;
					cssEntry.name = entry.getName();
					cssEntries.add(cssEntry);

				}
			}
			// These types are kept as text in the store, not the file system; their paths are
			// collected so the second pass can rewrite them.
			if (StringUtils.endsWithAny(entry.getName(), new String[] { ".jsx", ".jsxp", ".json", ".htm", ".html" })) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int n = 0;
				while ((n = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, n);
				}
				byte[] bytes = bos.toByteArray();
				String key = getProgKey(md5HexString, entry.getName());

				publicPigeon.getFlexObjectFactory().saveBytes(key, bytes);
				programs.add(entry.getName());
			}
			entry = zis.getNextEntry();
		}
		zis.close();

		// 提交上传脚本程序列表
		publicPigeon
				.getFlexObjectFactory().saveBytes("programs_" + DigestUtils.md5Hex(md5HexString + "/programs"),
						CommonTools.beanToJson(programs));

		// Stores the install time in milliseconds under the package MD5.
		publicPigeon.getFlexObjectFactory().saveContent("installed_" + md5HexString, "" + System.currentTimeMillis());

		{
			// 安装过zip包
			JSONObject jZipFile = new JSONObject();
			// Each run gets a fresh generated id, so installing the same archive twice records two
			// entries in the installed list.
			jZipFile.put("id", "zipFile_" + publicPigeon.getIdGenerator().getId("zipFile"));
			jZipFile.put("url", url);
			jZipFile.put("installTime", System.currentTimeMillis());
			publicPigeon.getFlexObjectFactory().saveContent(jZipFile.getString("id"), jZipFile.toString());

			getAllInstalledZipFilesList()
					.add(new SortListObject(jZipFile.optString("id"), jZipFile.optString("id")));
		}

		// 处理css文件
		for (CssEntry cssEntry : cssEntries) {
			// Runs after all entries are read, so every asset already has its res_ key for
			// adjustUrl.
			String cssContent = new String(cssEntry.bytes, "utf-8");
			cssContent = adjustUrl(md5HexString, cssContent, false);
			String fileId = publicPigeon.getFileSystem().addBytes(cssContent.getBytes("utf-8"), cssEntry.getName());
			resources.add(cssEntry.getName());

			String key = getResKey(md5HexString, cssEntry.getName()); // TODO
																		// 如果是覆盖安装，这个地方应该要把之前的项目也添加到这个列表中去。
			publicPigeon.getFlexObjectFactory().saveContent(key, fileId);
		}

		// 提交上传了什么资源的列表
		publicPigeon
				.getFlexObjectFactory().saveBytes("resources_" + DigestUtils.md5Hex(md5HexString + "/resources"),
						CommonTools.beanToJson(resources));

		for (String name : programs) {
			// The suffix "htm" does not match names ending "html", which is why both are listed;
			// these get public URLs.
			if (StringUtils.endsWithAny(name, new String[] { "jsxp", "htm", "html" })) {
				String content = getProgramContent(md5HexString, name);
				content = adjustUrl(md5HexString, content, false);
				setProgramContent(md5HexString, name, content);

			} else if (StringUtils.endsWithAny(name, new String[] { "jsx" })) {
				// .jsx programs get internal URLs; .json programs are left unrewritten.
				String content = getProgramContent(md5HexString, name);
				content = adjustUrl(md5HexString, content, true);
				setProgramContent(md5HexString, name, content);
			}
		}

		// Page types are stored before pages because setPublicUrlMapping, called per page, throws
		// when the page type is missing.
		String pageTypesString = getProgramContent(md5HexString, "pageTypes.jsx");
		if (StringUtils.isNotBlank(pageTypesString)) {
			List<PageType> pageTypes = new ArrayList<PageType>();
			JSONArray arrayPageTypes = new JSONArray(pageTypesString);
			for (int i = 0; i < arrayPageTypes.length(); i++) {
				JSONObject jsonObject = arrayPageTypes.getJSONObject(i);
				PageType pageType = CommonTools.bytesToBean(jsonObject.toString().getBytes("utf-8"),
						PageType.class);
				// iconUrl is a path inside the archive, translated to the uploaded file id via the
				// res_ key.
				if (StringUtils.isNotBlank(pageType.getIconUrl())) {
					String fileId = getResFileId(md5HexString, pageType.getIconUrl());
					pageType.setIconFileId(fileId);
				}
				pageTypes.add(pageType);
				publicPigeon.getFlexObjectFactory()
						.saveBytes(getPageTypeKey(md5HexString, pageType.getId()), CommonTools.beanToJson(pageType));
			}
			publicPigeon
					.getFlexObjectFactory().saveBytes(getPageTypesKey(md5HexString),
							CommonTools.beanToJson(pageTypes));
		}

		String pagesString = getProgramContent(md5HexString, "pages.jsx");
		if (StringUtils.isNotBlank(pagesString)) {
			List<Page> pages = new ArrayList<Page>();
			JSONArray arrayPages = new JSONArray(pagesString);
			for (int i = 0; i < arrayPages.length(); i++) {
				JSONObject jsonObject = arrayPages.getJSONObject(i);
				Page page = CommonTools.bytesToBean(jsonObject.toString().getBytes("utf-8"), Page.class);
				if (StringUtils.isNotBlank(page.getIconUrl())) {
					String fileId = getResFileId(md5HexString, page.getIconUrl());
					page.setIconFileId(fileId);
				}
				// The page must be saved before setPublicUrlMapping, which reloads it by key and
				// throws if absent.
				publicPigeon.getFlexObjectFactory().saveBytes(getPageKey(md5HexString, page.getId()),
						CommonTools.beanToJson(page));
				if (StringUtils.isNotBlank(page.getDefaultUrl())) {
					setPublicUrlMapping(md5HexString, page.getDefaultUrl(), page.getId());
				}
				pages.add(page);
			}
			publicPigeon.getFlexObjectFactory().saveBytes(getPagesKey(md5HexString), CommonTools.beanToJson(pages));
		}

		// 处理lib
		String metaString = getProgramContent(md5HexString, "meta.json");
		// meta.json may declare a library namespace; without a non-blank libs_namespace no library
		// keys are written.
		if (StringUtils.isNotBlank(metaString)) {
			JSONObject meta = new JSONObject(metaString);
			String libs_namespace = meta.optString("libs_namespace"); // 配置命名空间
			if (StringUtils.isNotBlank(libs_namespace)) { // 命名空间不能为空
				LibNameSpace nameSpace = new LibNameSpace();

				nameSpace.setAppMd5(md5HexString);
				nameSpace.setNameSpace(libs_namespace);

				JSONArray objPrefixes = meta.optJSONArray("obj_prefixes");// 配置自定义类型的前缀
				List<String> objPrefixList = new ArrayList();
				if (objPrefixes != null) {
					for (int i = 0; i < objPrefixes.length(); i++) {
						String prefix = objPrefixes.optString(i);
						objPrefixList.add(prefix);
					}
					nameSpace.setObjPrefixes(objPrefixList);
				}

				JSONArray listPrefixes = meta.optJSONArray("list_prefixes");// 配置自定义list名称列表
				if (listPrefixes != null) {
					List<String> listPrefixList = new ArrayList();
					for (int i = 0; i < listPrefixes.length(); i++) {
						String prefix = listPrefixes.optString(i);
						listPrefixList.add(prefix);
					}
					nameSpace.setListPrefixes(listPrefixList);
				}
				// The empty lib name keys the namespace record itself, which getLibNameSpace reads
				// back.
				publicPigeon.getFlexObjectFactory().saveBytes(getLibKey(libs_namespace, ""),
						CommonTools.beanToJson(nameSpace));

				JSONArray libs = meta.optJSONArray("libs");
				if (libs != null) {
					for (int i = 0; i < libs.length(); i++) {
						String lib = libs.optString(i);
						String libContent = getProgramContent(md5HexString, lib);
						// Each entry of libs is a program path in this package; entries with no
						// stored content are skipped.
						if (libContent != null && libContent.length() > 0) {
							publicPigeon
									.getFlexObjectFactory().saveBytes(getLibKey(libs_namespace, lib),
											libContent.getBytes("utf-8"));
						}
					}
				}
			}
		}
	}

	@Override
	public String getLibraryContent(String namespace, String lib) throws Exception {
		String libKey = getLibKey(namespace, lib);
		return publicPigeon.getFlexObjectFactory().getContent(libKey);
	}
	@Override
	public LibNameSpace getLibNameSpace(String name_space) throws Exception {
		// Returns null when no namespace record was stored under the empty-lib key.
		byte[] bytes = getPublicPigeon().getFlexObjectFactory().getBytes(getLibKey(name_space, ""));
		if (bytes == null) {
			return null;
		}
		return CommonTools.bytesToBean(bytes, LibNameSpace.class);
	}

	String getAppKey(String appId) {
		return "app_" + DigestUtils.md5Hex(appId);
	}

	@Override
	public List<Url2PageMapping> getUrl2PageMappings(String url) throws Exception {
		// These route records are keyed by the bare MD5 of the URL's UTF-8 bytes, without prefix
		// or package hash, so the list spans all apps.
		String theUrlMd5Hex = DigestUtils.md5Hex(url.getBytes("utf-8"));
		byte[] buf = publicPigeon.getFlexObjectFactory().getBytes(theUrlMd5Hex);
		List<Map> url2PageMappings = new ArrayList<Map>();
		// With nothing stored, the empty list is kept and an empty result is returned.
		if (buf != null && buf.length > 0) {
			url2PageMappings = (List<Map>) Util.bytesToBean(buf, url2PageMappings.getClass());
		}
		List<Url2PageMapping> result = new ArrayList<Url2PageMapping>();

		for (Map m : url2PageMappings) {
			Url2PageMapping bean = new Url2PageMapping();
			// The store holds plain maps; BeanUtils.populate copies them onto bean properties by
			// name.
			BeanUtils.populate(bean, m);
			result.add(bean);
		}
		return result;
	}

	@Override
	public Url2PageMapping getUrl2PageMappingOfApp(String url, String appId) throws Exception {
		List<Url2PageMapping> mappings = getUrl2PageMappings(url);
		if (mappings == null) {
			return null;
		}
		for (Url2PageMapping mapping : mappings) {
			// Returns the first mapping whose pageAppId equals appId, or null if none match.
			if (StringUtils.equals(mapping.getPageAppId(), appId)) {
				return mapping;
			}
		}

		return null;
	}

	@Override
	public void installApp(App app, String url) throws Exception {
		// Installs the archive under the app's MD5 first, so icons, initScript.jsx and meta.json
		// can be read from the store.
		installZip(url, app.getMd5());

		// Tries icon.png, then icon.jpg; the app keeps its previous icon file id if neither
		// exists.
		String iconFileId = getResFileId(app.getMd5(), "icon.png"); // icon后缀待定
		if (StringUtils.isBlank(iconFileId)) {
			iconFileId = getResFileId(app.getMd5(), "icon.jpg"); // icon后缀待定
		}
		if (StringUtils.isNotBlank(iconFileId)) {
			app.setIconFileId(iconFileId);
		}
		// Reads the init script straight from the store, not through the cache.
		String initScriptKey = getProgKey(app.getMd5(), "initScript.jsx");
		String initScript = publicPigeon.getFlexObjectFactory().getContent(initScriptKey);
		app.setInitScript(StringUtils.defaultIfBlank(initScript, ""));
		publicPigeon.getFlexObjectFactory().saveBytes(getAppKey(app.getId()), CommonTools.beanToJson(app));

		String metaString = getProgramContent(app.getMd5(), "meta.json");
		if (StringUtils.isNotBlank(metaString)) {
			JSONObject meta = new JSONObject(metaString);
			String context = meta.optString("context");
			if (StringUtils.isNotBlank(context)) {
				app.setCtx(context);
			}
			JSONArray urls = meta.optJSONArray("urls");
			if (urls != null) {
				for (int i = 0; i < urls.length(); i++) {

					// Each urls entry is an array: [url, optional actions array]; without actions
					// the route gets the single action "all".
					JSONArray mapping = urls.optJSONArray(i); // url, jsxpfile
																// and actions
																// for jsxpfile
					String theUrl = mapping.getString(0); // 定义url name

					JSONArray theActions = mapping.optJSONArray(1);
					if (theActions == null) {
						theActions = new JSONArray();
						theActions.put(0, "all");
					}

					Url2PageMapping mappingBean = new Url2PageMapping();
					mappingBean.setAppMd5(app.getMd5());
					mappingBean.setPageAppId(app.getId());
					for (int j = 0; j < theActions.length(); j++) {
						String action = theActions.getString(j);
						mappingBean.getActions().add(action);
					}

					String theUrlMd5Hex = DigestUtils.md5Hex(theUrl.getBytes("utf-8"));
					publicPigeon.getFlexObjectFactory().getBytes(theUrlMd5Hex);

					// Replaces any earlier route of this same app for the URL, keeping other apps'
					// routes, so each app holds at most one entry per URL.
					List<Url2PageMapping> url2PageMappings = getUrl2PageMappings(theUrl);
					Iterator<Url2PageMapping> it = url2PageMappings.iterator();

					while (it.hasNext()) { // 同一个应用，只能有一个url的配置
						Url2PageMapping oldMapping = it.next();
						if (StringUtils.equals(oldMapping.getPageAppId(), app.getId())) {
							it.remove();
						}
					}

					url2PageMappings.add(mappingBean);

					publicPigeon.getFlexObjectFactory().saveBytes(theUrlMd5Hex, Util.beanToJson(url2PageMappings));

				}
			}
		}

		// Saved again so the ctx value taken from meta.json is stored with the app.
		publicPigeon.getFlexObjectFactory().saveBytes(getAppKey(app.getId()), Util.beanToJson(app));
	}

	@Override
	public App getApp(String appId) throws Exception {
		String key = getAppKey(appId);
		// Keys start with "app_", separate from the "prog_" program keys in the same cache.
		App app = (App) getScriptCache().get(key);
		if (app == null) {
			app = CommonTools.getObject(getAppKey(appId), App.class, publicPigeon.getFlexObjectFactory());
			getScriptCache().put(key, app);
		}

		return app;
	}

	@Override
	public PageType getPageType(String appId, String pageTypeId) throws Exception {
		App app = getApp(appId);
		return CommonTools.getObject(getPageTypeKey(app.getMd5(), pageTypeId), PageType.class,
				publicPigeon.getFlexObjectFactory());
	}

	@Override
	public Page getPage(String appId, String pageId) throws Exception {
		App app = getApp(appId);
		return CommonTools.getObject(getPageKey(app.getMd5(), pageId), Page.class,
				publicPigeon.getFlexObjectFactory());
	}

	@Override
	public Page getMd5Page(String md5, String pageId) throws Exception {
		return CommonTools.getObject(getPageKey(md5, pageId), Page.class, publicPigeon.getFlexObjectFactory());
	}

	@Override
	public List<App> getApps(List<String> appIds) throws Exception {
		List<String> appKeys = new ArrayList<String>();
		for (String id : appIds) {
			appKeys.add(getAppKey(id));
		}

		return CommonTools.getObjects(appKeys, App.class, publicPigeon.getFlexObjectFactory());
	}

	/**
	 * Soft-reference cache shared by app records and program text; created on first use.
	 */
	@SuppressWarnings("unchecked")
	SoftHashMap scriptCache = null;

	/**
	 * Synchronized so concurrent first calls create only one map.
	 */
	@SuppressWarnings("unchecked")
	synchronized Map getScriptCache() {
		if (scriptCache == null) {
			scriptCache = new SoftHashMap();
		}
		return scriptCache;
	}

	public void clearCache() {
		getScriptCache().clear();
	}

	/**
	 * When true, getProgramContent reads the store on each call, so program edits made directly in
	 * the store show at once.
	 */
	boolean debugMode = false;

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	@Override
	public String getProgramContent(String md5, String url) throws Exception {
		String key = getProgKey(md5, url);
		String content = (String) getScriptCache().get(key);
		if (debugMode) {
			content = publicPigeon.getFlexObjectFactory().getContent(key);
		} else {
			// Outside debug mode the first store read is cached and later reads come from the
			// cache until it is cleared or set.
			if (content == null) {
				content = publicPigeon.getFlexObjectFactory().getContent(key);
				getScriptCache().put(key, content);
			}
		}
		return content;

	}

	/**
	 * A null content drops the cache entry; otherwise the cached text is replaced.
	 */
	private void setProgramContentToCache(String md5, String url, String content) {
		String key = getProgKey(md5, url);
		if (content == null) {
			getScriptCache().remove(key);
		} else {
			getScriptCache().put(key, content);
		}
	}

	@Override
	public String getAppProgramContent(String appId, String url) throws Exception {
		App app = getApp(appId);
		// A missing app yields null instead of throwing, unlike getUrlMapping.
		if (app == null) {
			return null;
		}
		return getProgramContent(app.getMd5(), url);

	}

	@Override
	public void setAppProgramContent(String appId, String url, String content) throws Exception {
		App app = getApp(appId);
		if (app == null) {
			return;
		}
		setProgramContent(app.getMd5(), url, content);

	}

	@Override
	public void setProgramContent(String appMd5, String url, String content) throws Exception {
		String key = getProgKey(appMd5, url);
		publicPigeon.getFlexObjectFactory().saveContent(key, content);
		// Updating the cache with the store keeps getProgramContent from returning the earlier
		// text.
		getScriptCache().put(key, content);
	}

	@Override
	public String getResFileId(String md5, String url) throws Exception {
		String key = getResKey(md5, url);
		return publicPigeon.getFlexObjectFactory().getContent(key);
	}

	@Override
	public List<Page> getPages(String md5) throws Exception {
		// Reads the JSON array saved under allPages_ by installZip, as a fixed-size list.
		byte[] pagesBytes = publicPigeon.getFlexObjectFactory().getBytes(getPagesKey(md5));
		return Arrays.asList(CommonTools.bytesToBean(pagesBytes, Page[].class));
	}

	@Override
	public List<PageType> getPageTypes(String md5) throws Exception {
		byte[] bytes = publicPigeon.getFlexObjectFactory().getBytes(getPageTypesKey(md5));
		return Arrays.asList(CommonTools.bytesToBean(bytes, PageType[].class));
	}

	@Override
	public List<String> getPrograms(String md5) throws Exception {
		// Reads the path list saved under programs_ by installZip.
		String[] programs = CommonTools.getObject(
				"programs_" + DigestUtils.md5Hex(md5 + "/programs"), String[].class,
				publicPigeon.getFlexObjectFactory());
		return Arrays.asList(programs);
	}

	@Override
	public String getUrlFromFileId(String fileId, String spec) throws Exception {
		try {
			// A non-blank spec asks the file system for a related URL of the file; otherwise its
			// public URL is returned.
			if (StringUtils.isNotBlank(spec)) {
				return publicPigeon.getFileSystem().getRelatedUrl(fileId, spec);
			} else {
				return publicPigeon.getFileSystem().getUrl(fileId);
			}
		} catch (Exception e) {
			// Failures are logged and turned into null, which makes adjustUrl leave the
			// placeholder in place.
			System.out.println("error when getUrlFromFileId,fileId=" + fileId);
			return null;
		}
	}

	public String getInternalUrlFromFileId(String fileId, String spec) {
		try {
			if (StringUtils.isNotBlank(spec)) {
				return publicPigeon.getFileSystem().getRelatedUrl(fileId, spec);
			} else {
				return publicPigeon.getFileSystem().getInternalUrl(fileId);
			}
		} catch (Exception e) {
			System.out.println("error when getUrlFromFileId,fileId=" + fileId);
			return null;
		}
	}

	/**
	 * Unlike the other keys, this one is not hashed and uses the app id rather than the package
	 * MD5.
	 */
	String getPageAttrConfigKey(String appId, String pageId) {
		return appId + "_" + pageId + "_attrConfig";
	}

	@Override
	public JSONObject getPageAttrConfig(String appId, String pageId) throws Exception {
		JSONObject jConfig = new JSONObject();
		// Blank ids or no stored config give an empty JSON object, never null.
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(pageId)) {
			return jConfig;
		}

		String key = getPageAttrConfigKey(appId, pageId);
		PageAttrConfig config = CommonTools.getObject(key, PageAttrConfig.class,
				publicPigeon.getFlexObjectFactory());
		if (config != null) {
			jConfig = config.toJson();
		}

		return jConfig;
	}

	@Override
	public void setPageAttrConfig(String appId, String pageId, JSONObject jPageAttrConfig) throws Exception {
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(pageId) || jPageAttrConfig == null) {
			return;
		}
		String key = getPageAttrConfigKey(appId, pageId);
		PageAttrConfig config = new PageAttrConfig();
		// Saves only when init reports success; otherwise any earlier stored config stays as it
		// was.
		boolean finish = config.init(jPageAttrConfig);
		if (finish) {
			publicPigeon.getFlexObjectFactory().saveBytes(key, CommonTools.beanToJson(config));
		}

	}

}
