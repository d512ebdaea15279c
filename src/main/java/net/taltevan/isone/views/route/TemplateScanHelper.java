/*
 * Scans the web app's /templates tree and builds, for each template, a map from a short URI to the
 * resource path of every jsp or html file that serves it. findAllTemplate visits each template_
 * directory of one type. getTemplatePaths fills the map in a fixed order: the parent template
 * named by extends, then public modules from include, then the template's own directory, then the
 * type's common_handle and the global global_handle. It then removes the URIs listed in exclude.
 * Later puts replace earlier ones with the same URI, so the template's own files win over its
 * parent's. The fields templateTypeRoot and templateRoot are set before each scan and read by
 * getURI and readTemplateInfoFile, so one instance must not run two scans at the same time.
 */
package net.taltevan.isone.views.route;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 模板扫描帮助类
 */
public class TemplateScanHelper {
	private ServletContext servletContext = null;
	/**
	 * Type segment with a leading slash, such as "/merchant"; empty between scans started by
	 * findAllTemplate.
	 */
	private String templateTypeRoot = "";
	private String templateRoot = "";

	public TemplateScanHelper(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Returns a map from directory name (for example "template_a") to that template's path map; if
	 * the type directory is absent, list() gives null and the result is empty.
	 */
	public Map<String, Map> findAllTemplate(String templateTypeRoot) throws Exception {
		Map oneKindTemplates = new ConcurrentHashMap();

		this.templateTypeRoot = templateTypeRoot;

		File file = new File(servletContext.getRealPath("/templates" + templateTypeRoot + "/"));

		String[] subDirs = file.list();
		if (subDirs != null && subDirs.length > 0) {
			for (String name : subDirs) {
				if (name.startsWith("template_")) {
					// templateRoot must be set before getTemplatePaths(), which reads it to locate
					// template.xml and to shorten URIs.
					this.templateRoot = "/" + name;
					oneKindTemplates.put(name, getTemplatePaths());
				}
			}
		}
		
		// Both fields are cleared after the loop, so nothing from this type leaks into a later
		// call.
		this.templateTypeRoot = "";
		this.templateRoot = "";
		return oneKindTemplates;
	}

	/**
	 * Scans a single template; unlike findAllTemplate, it leaves the two fields set to these
	 * values afterward.
	 */
	public Map<String, String> getTemplatePaths(String type, String templatePath) throws Exception {
		this.templateTypeRoot = type;
		this.templateRoot = templatePath;
		return getTemplatePaths();
	}

	private Map<String, String> getTemplatePaths() throws Exception {
		Map pathsMap = new ConcurrentHashMap();
		Map templateInfo = null;

		//读取模板描述文件
		if(!this.templateTypeRoot.equals("/shop")) {
			templateInfo = readTemplateInfoFile();
		}

		/*
		 * 把继承的模板路径加到玩法路径前面
		 */
		if (templateInfo != null) {
			String strExtends = (String) templateInfo.get("extends");
			// A template that names itself in extends is ignored.
			if (StringUtils.isNotBlank(strExtends) && !strExtends.equals(this.templateRoot)) {
				String parentTemplate = "/templates" + templateTypeRoot + strExtends;
				Map parentInfo = readTemplateInfoFile(parentTemplate + "/template.xml");
				if (parentInfo != null) {
					String tempExtends = (String) parentInfo.get("extends");
					// Only one level of inheritance is used: a parent that itself has an extends
					// value adds no paths.
					if (StringUtils.isBlank(tempExtends)) {
						makePathsList(parentTemplate, pathsMap);
					}
				}
			}
		}

		/*
		 * 把公共模块路径加到当前模板路径前面
		 */
		if (templateInfo != null) {
			Collection<Map> include = (Collection<Map>) templateInfo.get("include");
			if (include != null && include.size() > 0) {
				Map<String, Map> publicMap = new ConcurrentHashMap();
				for (Map m: include) {
					StringBuffer path = new StringBuffer("/templates");
					String moduleName = (String) m.get("name");
					String layoutName = (String) m.get("layout");
					// A layout value such as "layout_x,layout_y" scans
					// /templates/public/nav/layout_x and /templates/public/nav/layout_y, plus
					// /templates/public/nav/handle.
					String[] layoutSplit = layoutName.split(",");
					path.append("/public").append("/").append(moduleName);
					for(String layout : layoutSplit) {
						Map<String, String> tempMap = new ConcurrentHashMap<String, String>();
						tempMap.put("path", servletContext.getContextPath() + path.toString());
						tempMap.put("layout", layout);
						// The key is the module name, so each pass replaces the previous one and
						// only the last layout stays recorded for that module.
						publicMap.put(moduleName, tempMap);
					}

					path.append("/");
					for(String layout : layoutSplit) {
						this.makePathsList(path.toString() + layout, pathsMap);
					}
					this.makePathsList(path.toString() + "handle", pathsMap);
				}

				if(publicMap.size() > 0) {
					// This entry's value is a Map rather than a path string, so readers of the
					// result must not assume that every value is a String.
					pathsMap.put("include_module", publicMap);
				}
			}
		}

		//把对应模式和版本的路径加入
		makePathsList(new StringBuffer("/templates").append(this.templateTypeRoot).append(this.templateRoot).toString(), pathsMap);
		makePathsList(new StringBuffer("/templates").append(this.templateTypeRoot).append("/common_handle").toString(), pathsMap);
		makePathsList(new StringBuffer("/templates").append("/global_handle").toString(), pathsMap);

		/*
		 * 把忽略参数中配置的路径遗漏
		 */
		if (templateInfo != null) {
			// Exclusions match URI keys and run after every scan, so they remove entries from any
			// source.
			Collection<String> excludeUrl = (Collection<String>) templateInfo.get("exclude");
			if (excludeUrl != null && excludeUrl.size() > 0) {
				for (String url: excludeUrl) {
					pathsMap.remove(url);
				}
			}
		}

		return pathsMap;
	}


	/**
	 * 把目录下文件路径递归加到Map
	 * @param path 目标父目录
	 * @param pathsMap 需要加进文件路径的map
	 * @throws Exception
	 */
	private void makePathsList(String path, Map pathsMap) throws Exception {
		// A path with no children from getResourcePaths is treated as a single file and kept only
		// if it ends in .jsp or .html.
		if (StringUtils.isBlank(path)) return;
		// Evaluates to "template.xml"; the descriptor itself is never routed.
		String templateFileName = "/template.xml".replace("/", "");
		String[] scanFileTypes = "jsp,html".split(",");
		Set<String> pathSet = servletContext.getResourcePaths(path);
		if (pathSet == null || pathSet.isEmpty()) {
			for (String suffix : scanFileTypes) {
				if (path.endsWith("." + suffix)) {
					pathsMap.put(getURI(path), path);
					break;
				}
			}
		} else {
			for (String strPath : pathSet) {
				String tempPath = strPath;
				if (strPath.endsWith("/")) {
					tempPath = strPath.substring(0, strPath.length() - 1);
				}
				String[] pathSplit = tempPath.split("/");
				String fileName = pathSplit[pathSplit.length - 1];

				//扫描递归筛选
				if(strPath.endsWith("/")) {
					if (fileName.endsWith(".svn")) continue;
					// Entries ending in "/" are directories and are scanned recursively; .svn
					// directories are skipped.
					makePathsList(strPath, pathsMap);
				} else {
					if(fileName.endsWith(".svn-base") || fileName.equals(templateFileName)) {

					} else {
						for(String suffix : scanFileTypes) {
							if(fileName.endsWith("." + suffix)) {
								pathsMap.put(getURI(strPath), strPath);
								break;
							}
						}
					}
				}
			}
		}
		return;
	}

	/**
	 * 取得相对路径
	 * @param strPath
	 * @return
	 */
	private String getURI(String strPath) {
		// Public module paths drop the layout_ segment, for example
		// "/templates/public/nav/layout_x/menu.jsp" becomes "/nav/menu.jsp".
		if(strPath.startsWith("/templates/public")) {
			strPath = strPath.replace("/templates/public/","");
			String temp = "";
			String[] pathSplit = strPath.split("/");
			for(int i = 0; i < pathSplit.length; i++) {
				if(i == 1 && pathSplit[i].startsWith("layout_")) {

				} else {
					temp += "/" + pathSplit[i];
				}
			}
			return temp;
		} else if(strPath.startsWith("/templates/shop")) {
			strPath = strPath.replace("/templates/","");
			String temp = "";
			String[] pathSplit = strPath.split("/");
			for(int i = 0; i < pathSplit.length; i++) {
				if(i == 1 && pathSplit[i].startsWith("template_")) {

				} else {
					temp += "/" + pathSplit[i];
				}
			}
			return temp;
		} else if(strPath.startsWith("/templates/city")) {
			strPath = strPath.replace("/templates/","");
			String temp = "";
			String[] pathSplit = strPath.split("/");
			for(int i = 0; i < pathSplit.length; i++) {
				if(i == 1 && pathSplit[i].startsWith("template_")) {

				} else {
					temp += "/" + pathSplit[i];
				}
			}
			return temp;
		}

		// For example, "/templates/merchant/template_a/x/y.jsp" loses "/templates" and
		// "/merchant", leaving "/template_a/x/y.jsp". The next step cuts that to "/x/y.jsp". A
		// common_handle file becomes "/common_handle/a.jsp".
		String uri = strPath.replace("/templates","").replace(this.templateTypeRoot, "");
		if (uri.startsWith("/template_")) {
			int end = uri.indexOf('/', 1);
			uri = end < 0 ? "" : uri.substring(end);
		}
		return uri.replace(this.templateRoot, "");
	}

	/**
	 * 读取模版描述文件;
	 * @throws Exception
	 */
	private Map readTemplateInfoFile() throws Exception {
		// Builds the descriptor path from the current type and template fields.
		return this.readTemplateInfoFile("/templates" + templateTypeRoot + templateRoot + "/template.xml");
	}
	
	/**
	 * 读取模版描述文件;
	 * @throws Exception
	 */
	private Map readTemplateInfoFile(String filePath) throws Exception {
		InputStream inputStream = servletContext.getResourceAsStream(filePath);
		// A missing descriptor gives null, which callers treat as having no extends, include or
		// exclude.
		if(inputStream == null) return null;

		Map info = new ConcurrentHashMap();
		try {
			SAXReader saxReader = new SAXReader();
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxReader.read(inputStream);
			Element templates = document.getRootElement();
			for (@SuppressWarnings("unchecked")
					Iterator i = templates.elementIterator(); i.hasNext();) {
				Element node = (Element) i.next();

				String nodeName = node.getName();

				// If an element is repeated, the later one overwrites the earlier one in the info
				// map.
				if (nodeName.equals("extends"))
					info.put("extends", node.getTextTrim());
				if (nodeName.equals("include")) {
					Collection modules = new ArrayList();

					for (Iterator j = node.elementIterator(); j.hasNext(); ) {
						Element el = (Element) j.next();
						if (!el.getName().equals("module")) continue;
						Map module = new ConcurrentHashMap();
						module.put("name", el.attributeValue("name", ""));
						module.put("layout", el.attributeValue("layout", ""));
						modules.add(module);
					}
					info.put("include", modules);
				}
				if (nodeName.equals("exclude")) {
					Collection uris = new ArrayList();
					for (Iterator j = node.elementIterator(); j.hasNext(); ) {
						Element url = (Element) j.next();
						if (!url.getName().equals("url")) continue;
						uris.add(url.getTextTrim());
					}
					info.put("exclude", uris);
				}
			}
		 } catch (Exception ex) {
			// A parse failure also returns null, so a bad descriptor acts like a missing one.
			ex.printStackTrace();
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
		}
		return info;
	}
}
