/*
 * A servlet context listener that builds the route table at startup. It scans the merchant,
 * platform, shop and city template types with one TemplateScanHelper and passes the combined map
 * to the RouteTable singleton. Any scan failure is rethrown, which fails contextInitialized.
 * setUrlRule separately reads url_rule.xml, resolved relative to this class's package, into a
 * url_rule entry.
 */
package net.taltevan.isone.views.route;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 自动扫描模版目录模版表的类;
 */
public class TemplateScanner implements ServletContextListener {
	ServletContext context;
	boolean isMultiMerchant;

	public void contextInitialized(ServletContextEvent sce) {
		System.out.println("初始化路由表...");
		context = sce.getServletContext();
		TemplateScanHelper scanHelper = new TemplateScanHelper(context);
		// Keys are the type names; each value maps template directory names to path maps.
		Map<String, Map> allTemplate = new ConcurrentHashMap();

		try {
			//商家模板扫描
			Map merchant = scanHelper.findAllTemplate("/merchant");
			allTemplate.put("merchant",merchant);
			//平台模板扫描
			Map platform = scanHelper.findAllTemplate("/platform");
			//商店模板扫描
			Map shop = scanHelper.findAllTemplate("/shop");
			allTemplate.put("platform",platform);
			allTemplate.put("shop",shop);
			//商城首页模板扫描
			Map city = scanHelper.findAllTemplate("/city");
			allTemplate.put("city", city);

			RouteTable table = RouteTable.getInstance();
			table.updateTables(allTemplate);

			System.out.println("初始化路由表成功！");
		} catch (Exception ex) {
			System.out.println("初始化路由表出错");
			context.log(ex.getMessage());
			// Wraps the exception so it propagates out of contextInitialized instead of leaving an
			// empty route table.
			throw new RuntimeException(ex);
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}


	/**
	 * 读取xml定义的要立即更新缓存的Url
	 * @param table url_rule表的修改
	 * @throws Exception
	 */
	public void setUrlRule(Map table) throws Exception {
		InputStream ruleStream = this.getClass().getResourceAsStream("url_rule.xml");
		if(ruleStream == null) return;

		// When isMultiMerchant is false, only <mode name="one-merchant"> is read.
		String modeName = !isMultiMerchant ? "one-merchant" : "multi-merchant";
		Collection<String> urls = new ArrayList<String>();
		SAXReader saxReader = new SAXReader();
		try {
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxReader.read(ruleStream);
			Element templates = document.getRootElement();
			for (@SuppressWarnings("unchecked")
					Iterator it = templates.elementIterator(); it.hasNext();) {
				Element el = (Element) it.next();

				String nodeName = el.getName();
				String attrValue_name = el.attributeValue("name", "");

				if (nodeName.equals("mode")) {
					if(!attrValue_name.equals(modeName)) {
						continue;
					}
					this.addurlToList(el, urls);
				}
				if (nodeName.equals("common")) {
					this.addurlToList(el, urls);
				}
			}
			table.put("url_rule", urls);
		 } catch (Exception ex) {
			throw ex;
		} finally {
			// The stream is closed whether parsing succeeds or throws.
			ruleStream.close();
		}
	}

	/**
	 * 把<url>中的url值加入到Collection
	 * @param el 需要遍历的节点（这里是mode或common）
	 * @param urls 加入的Collection
	 * @throws Exception
	 */
	private void addurlToList(Element el, Collection urls) throws Exception {
		// Only <url> children with a non-blank value attribute are collected.
		for(Iterator it = el.elementIterator();it.hasNext();) {
			Element url  = (Element) it.next();
			if (!url.getName().equals("url")) continue;
			String value = url.attributeValue("value");
			if(StringUtils.isNotBlank(value)) {
				urls.add(value);
			}
		}
	}
}
