/*
 * String constants shared by the view layer: template type keys, root directory paths and file
 * names, default merchant ids, and comma-separated lists of file extensions.
 */
package net.taltevan.isone.views;

/**
 * @class Common
 * 服务，路由相关常量
 */
public class Common {

	

	/**
	 * These values match the literal map keys that ReloadTemplateServlet uses in the route table.
	 */
	public static final String TEMPLATE_TYPE_PLATFORM = "platform";
	
	public static final String TEMPLATE_TYPE_SHOP = "shop";
	
	public static final String TEMPLATE_TYPE_MERCHANT = "merchant";
	
	public static final String TEMPLATE_TYPE_CITY = "city";
		
	/**
	 * Each path fragment starts with a slash and has none at the end, so joining two by
	 * concatenation works cleanly, e.g. TEMPLATES_ROOT + CITY_ROOT gives /templates/city.
	 */
	public static final String TEMPLATES_ROOT = "/templates"; 
	
	public static final String PUBLIC_ROOT = "/public"; 
	
	public static final String PLATFORM_ROOT = "/platform"; 
	
	public static final String MERCHANT_ROOT = "/merchant"; 
	
	public static final String SHOP_ROOT = "/shop"; 
	
	public static final String CITY_ROOT = "/city";
	
	public static final String TEMPLATE_INFO_FILE = "/template.xml";
	
	public static final String SLASH = "/";
	
	public static final String GLOBAL_HANDLE_ROOT = "/global_handle";
	
	public static final String GLOBAL_JS_ROOT = "/global_js";
	
	public static final String COMMON_HANDLE_ROOT = "/common_handle";
	
	public static final String COMMON_JS_ROOT = "/common_js";
	
	public static final String ONE_MERCHANT_DEFAULT_MID = "m_100";
	
	public static final String PLATFORM_MERCHANT_DEFAULT_MID = "head_merchant";
	
	
	/**
	 * The list has no spaces, so splitting on "," gives exactly jsp and html.
	 */
	public static final String SCAN_FILE_TYPES = "jsp,html";
	
	public static final String ROUTE_FILE_TYPES = "jsp,html";
	
	
		
}
