/*
 * Derives display titles for page-manager JSON objects. Each title slot (title1, or another slot
 * named by titleType) is an object with a value and an optional style.color. getTitle returns the
 * plain value, and getHtmlTitle returns the HTML-escaped value, wrapped in a coloured span when a
 * colour exists. setPageManagerTitle writes both results back as title and htmltitle. The typed
 * variants fall back to title1 when the requested slot is missing or blank, unless keepNone is
 * true.
 */
package net.taltevan.isone.modules.pagemanager;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PageManagerUtil {

	/**
	 * 为页面管理对象增加两个title属性
	 * @param jObj
	 * @return
	 */
	public static JSONObject setPageManagerTitle(JSONObject jObj) throws Exception {
		// A null object is returned as it is. The title and htmltitle keys are only overwritten
		// when the derived value is not blank, so a blank title1 leaves any earlier value in
		// place.
		if(jObj == null){
			return jObj;
		}
		String title = getTitle(jObj);
		String htmlTitle = getHtmlTitle(jObj);
		if(StringUtils.isNotBlank(title)){
			jObj.put("title", title);
		}
		if(StringUtils.isNotBlank(htmlTitle)){
			jObj.put("htmltitle", htmlTitle);
		}
		return jObj;
	}

	/**
	 * 为页面管理对象增加两个title属性
	 * @param jObj
	 * @param titleType
	 * @param keepNone false：意味着如果处于编辑模式的时候，即使用户没有输入内容，也使用默认的内容，直到用户真正输入内容；true：意味着既使是处于编辑模式，如果用户没有输入内容，也将空内容写入
	 * 可能在前台获取的时候，并不希望获取到的内容是空内容，而是获取到title1的内容
	 * @return
	 */
	public static JSONObject setPageManagerTitle(JSONObject jObj, String titleType, boolean keepNone) throws Exception {
		if(jObj == null){
			return jObj;
		}
		// Both fields are derived with the same titleType and keepNone, so their fallbacks to
		// title1 agree.
		String title = getTitle(jObj, titleType, keepNone);
		String htmlTitle = getHtmlTitle(jObj, titleType, keepNone);
		if(StringUtils.isNotBlank(title)){
			jObj.put("title", title);
		}
		if(StringUtils.isNotBlank(htmlTitle)){
			jObj.put("htmltitle", htmlTitle);
		}
		return jObj;
	}

	/**
	 * 获得页面管理对象的title
	 * @param jObj
	 * @return
	 */
	public static String getTitle(JSONObject jObj) throws Exception {
		String result = "";
		if(jObj == null){
			return result;
		}
		// Reads only title1, and returns "" when the object, the title1 slot or its value is
		// missing.
		JSONObject jTitle = jObj.optJSONObject("title1");
		if(jTitle != null){
			result = jTitle.optString("value");
		}
		return result;
	}

	/**
	 * 获得页面管理对象的title
	 * @param jObj
	 * @param titleType
	 * @param keepNone false:意味着如果处于编辑模式的时候，即使用户没有输入内容，也使用默认的内容，直到用户真正输入内容，将原来的内容覆盖；true：意味着既使是处于编辑模式，如果用户没有输入内容，也将空内容写入
	 * 可能在前台获取的时候，我们只是显示用户已经输入的，则keepNone为true；而也可能在显示给用户看到，由用户输入的时候，我们则在用户没有输入内容的时候
	 * 返回默认的title,则keepNone为false
	 * @return
	 */
	public static String getTitle(JSONObject jObj, String titleType, boolean keepNone) throws Exception {
		String result = "";
		if(jObj == null){
			return result;
		}
		JSONObject jTitle = jObj.optJSONObject(titleType);
		if(jTitle != null){
			result = jTitle.optString("value");
			// Example: for {title1:{value:"News"}, title2:{value:""}}, titleType title2 gives
			// "News" when keepNone is false and "" when it is true; title1 itself never falls
			// back.
			if(StringUtils.isBlank(result)){
				if((!keepNone) && (!titleType.equals("title1"))){
					JSONObject jTitle1 = jObj.optJSONObject("title1");
					if(jTitle1 != null){
						result = jTitle1.optString("value");
					}
				}
			}
		}else{
			// A missing slot falls back to title1 in the same way as a slot with a blank value.
			if((!keepNone) && (!titleType.equals("title1"))){
				JSONObject jTitle1 = jObj.optJSONObject("title1");
				if(jTitle1 != null){
					result = jTitle1.optString("value");
				}
			}
		}
		return result;
	}


	public static String getHtmlTitle(JSONObject jObj, String titleType, boolean keepNone) throws Exception {
		String result  = "";
		String color = "";
		// Unlike getTitle, a blank titleType means title1 here.
		if(StringUtils.isBlank(titleType)){
			titleType = "title1";
		}
		if(jObj == null){
			return result;
		}
		JSONObject jTitle = jObj.optJSONObject(titleType);
		if(jTitle != null){
			result = jTitle.optString("value");
			JSONObject jStyle = jTitle.optJSONObject("style");
			if(jStyle != null){
				color = jStyle.optString("color");
			}
			if(StringUtils.isBlank(result)){
				// When the text falls back to title1, the colour is replaced only if title1 has a
				// style object; otherwise the requested slot's colour stays paired with title1's
				// text.
				if((!keepNone) && (!titleType.equals("title1"))){
					JSONObject jTitle1 = jObj.optJSONObject("title1");
					if(jTitle1 != null){
						result = jTitle1.optString("value");
					    JSONObject jStyle1 = jTitle1.optJSONObject("style");
					    if(jStyle1 != null){
					    	color = jStyle1.optString("color");
					    }
					}
				}
			}
		}else{
			if((!keepNone) && (!titleType.equals("title1"))){
				JSONObject jTitle1 = jObj.optJSONObject("title1");
				if(jTitle1 != null){
					result = jTitle1.optString("value");
					JSONObject jStyle1 = jTitle1.optJSONObject("style");
					if(jStyle1 != null){
						color = jStyle1.optString("color");
					}
				}
			}
		}
		// A span is built only when both the text and the colour are non-blank, and both are
		// escaped. For example, value A&B with colour red gives <span
		// style='color:red;'>A&amp;B</span>; without a colour the result is just A&amp;B.
		if(StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)){
            StringBuffer htmlTitle = new StringBuffer();
            htmlTitle.append("<span style='color:");
			htmlTitle.append(escapeHtml(color));
			htmlTitle.append(";'>");
			htmlTitle.append(escapeHtml(result));
			htmlTitle.append("</span>");
			result = htmlTitle.toString();
		}else{
			result = escapeHtml(result);
		}
		return result;
	}

	private static String escapeHtml(String s) {
		if(s == null){
			return s;
		}
		// commons-lang escapeHtml leaves single quotes alone. They are encoded as &#39; because
		// the generated style attribute is single-quoted. Null passes through.
		return StringEscapeUtils.escapeHtml(s).replace("'", "&#39;");
	}

	/**
	 * 获得页面管理的html属性的title
	 * @param jInfo
	 * @return
	 */
	public static String getHtmlTitle(JSONObject jInfo) throws Exception {
		// Gives the same output as the typed variant called with title1, since only title1 is
		// read.
		String result  = "";
		String color = "";
		if(jInfo != null){
			JSONObject jTitle = jInfo.optJSONObject("title1");
			if(jTitle != null){
				result = jTitle.optString("value");
				JSONObject jStyle = jTitle.optJSONObject("style");
				if(jStyle != null){
					color = jStyle.optString("color");
				}
			}
		}
		if(StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)){
            StringBuffer htmlTitle = new StringBuffer();
            htmlTitle .append("<span style='color:");
            htmlTitle.append(escapeHtml(color));
            htmlTitle.append(";'>");
            htmlTitle.append(escapeHtml(result));
            htmlTitle.append("</span>");
			result = htmlTitle.toString();
		}else{
			result = escapeHtml(result);
		}
		return result;
	}


}
