/*
 * Fetches topic records through topicService and builds the JSP and stylesheet paths for a topic.
 * A blank id or an unknown topic yields null rather than an exception.
 */
package net.taltevan.isone.functions.topic;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TopicFunction {
	
	/**
	 * 根据TopicId得到Topic的Json对象
	 * @param topicId
	 * @return
	 */
	public static JSONObject getTopic(String topicId)throws Exception{
		
		if(StringUtils.isBlank(topicId)){
			return null;
		}
		JSONObject jTopic = IsoneModulesEngine.topicService.getTopic(topicId);
		return jTopic;
	}

	
	/**
	 * 根据商户ID和栏目ID获取专题列表
	 * @param merchantId 商户ID
	 * @param columnId 栏目ID
	 * @return
	 * @throws Exception 
	 */
	public static List<JSONObject> getTopicList(String merchantId,
			String columnId)throws Exception {
		
		// If either id is blank the result is null, not an empty list, so callers must check for
		// null.
		if(StringUtils.isBlank(columnId) || StringUtils.isBlank(merchantId)){
			return null;
		}
		List<JSONObject> result = new ArrayList<JSONObject>();
		List<JSONObject> list = IsoneModulesEngine.topicService.getTopicList(merchantId, columnId);
		for (JSONObject jTopic : list) {
			// Keeps only topics whose isShow field, once trimmed, equals "1". A missing or null
			// isShow is caught by the isNull check before getString is reached.
			if(!jTopic.isNull("isShow")&&jTopic.getString("isShow").trim().equals("1")){
				result.add(jTopic);
			}
		}
		return result;
	}
	
	/**
	 * 根据topicId生成 topic对应的 jsp 文件的路径，如果为null，则为各种错误
	 * @param contextPath
	 * @param topicId
	 * @return
	 * @throws Exception
	 */
	public static String getTopicLayoutPath(String contextPath,String topicId) throws Exception {
		
		if(StringUtils.isBlank(topicId)){
			return null;
		}
		JSONObject jTopic = IsoneModulesEngine.topicService.getTopic(topicId);
		if(jTopic == null){
			return null;
		}
	
		StringBuffer layoutPath = new StringBuffer();
		layoutPath.append(contextPath+"/sort/topic/");
		// optString lets a missing template give an empty segment, while layout and style use
		// getString and throw when absent. Example: "/ctx", template "t" and layout "main.jsp"
		// give "/ctx/sort/topic/t/layouts/main.jsp".
		layoutPath.append(jTopic.optString("template")+"/layouts/");
		layoutPath.append(jTopic.getString("layout"));
		return layoutPath.toString();
	}
	
	/**
	 * 生成 topic的 css 文件的路径，如果为各种错误，返回null
	 * @param contextPath
	 * @param topicId
	 * @return
	 * @throws Exception
	 */
	public static String getTopicStylePath(String contextPath, String topicId) throws Exception {
		
		if(StringUtils.isBlank(topicId)){
			return null;
		}
		JSONObject jTopic = IsoneModulesEngine.topicService.getTopic(topicId);
		if(jTopic == null){
			return null;
		}
		StringBuffer layoutPath = new StringBuffer();
		layoutPath.append(contextPath+"/sort/topic/");
		layoutPath.append(jTopic.optString("template")+"/layouts/");
		// The stylesheet lives in a styles folder under the layout segment, e.g.
		// "/ctx/sort/topic/t/layouts/main/styles/blue.css".
		layoutPath.append(jTopic.getString("layout")+"/styles/");
		layoutPath.append(jTopic.getString("style"));
		return layoutPath.toString();
	}
	
	

}
