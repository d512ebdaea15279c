/*
 * Pushes catalogue reference data to a DSS service in three steps, in this order: the category
 * tree under c_10000 with attribute summaries, the leaf brand names under c_20000, and all
 * merchants. Each step is one form-encoded POST carrying a JSON array in a single field. The base
 * URL comes from the dssUrl system property, with a fixed default. run uses the same static
 * running-flag guard as the other processes, and the three posts share one static HttpClient. The
 * recursive walkers swallow their own exceptions, so a failure partway through a tree still posts
 * whatever was gathered.
 */
package net.taltevan.isone.statistics.process;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class OtherStatisticsProcess {
	
	/**
	 * Shared by all three posts; the constructor replaces it, so creating an instance swaps the
	 * client that later static calls use.
	 */
	static HttpClient client = new HttpClient();
	public OtherStatisticsProcess(){
	    client = new HttpClient();
	}
	
    public static boolean isRunning = false;

    public static final String LOCK_KEY = "OtherStatisticsProcess";

    private static Log log = LogFactory.getLog(OtherStatisticsProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning == true) {
                return;
            } else {
                isRunning = true;
            }
        }
        // Steps run in sequence and the first exception skips the rest: a failed category post
        // means brands and merchants are not sent.
        try {
        	postProductColumn();
            System.out.println("column");
            postBrand();
            	System.out.println("brand");
            postMerchant();
            	System.out.println("merchant");
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // Cleared in finally so an exception does not leave the guard set and block every
            // later run.
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }

    }
    
    private static void postMerchant() throws Exception{
		ISortList sortLists = IsoneModulesEngine.merchantService.getList("col_merchant_all");	
		List<SortListObject> list = sortLists.getRange(0, -1);
		List<String> ids = Util.getIds(list);
		// The merchant ids are resolved to copies, and each copy is sent as an object with id from
		// objId and name from name_cn.
		List<JSONObject> result = IsoneModulesEngine.merchantService.getCheckoutOrHeadCopies(ids);
		JSONArray array = new JSONArray();
		for (JSONObject json :result) {
			JSONObject tempJSON = new JSONObject();
			tempJSON.put("id", json.optString("objId"));
			tempJSON.put("name", json.optString("name_cn"));
			array.put(tempJSON);
		}
			String url = System.getProperty("dssUrl", "http://203.0.113.10") + "/DSS/dss/merchant/add";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			NameValuePair	pair = new NameValuePair();
			pair.setName("merchants");
			pair.setValue(array.toString());
			params.add(pair);
			UTF8PostMethod post = new UTF8PostMethod(url);
			post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
			post.setRequestBody(params.toArray(new NameValuePair[0]));
			try {
				client.executeMethod(post);
			} finally {
				post.releaseConnection();
			}
    }
    
    private static void postProductColumn() throws Exception{
		JSONArray array = new JSONArray();
    	// The root is added first with parentID "0" and hasChildren true regardless of its real
    	// children; the walker then appends the descendants.
    	String rootId = "c_10000";
    	JSONObject jobj = IsoneBaseEngine.columnService.getColumn(rootId);
		JSONObject jColumn = new JSONObject();
		jColumn.put("id", rootId);
		jColumn.put("columnName", jobj.optString("name"));
		jColumn.put("parentID","0");
		jColumn.put("hasChildren", true);
		array.put(jColumn);
    	ISortList isList = IsoneBaseEngine.columnService.getChildren(rootId);
    	getNotesWithAttr(isList, array);
    	String url = System.getProperty("dssUrl", "http://203.0.113.10") + "/DSS/dss/category/add";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair	pair = new NameValuePair();
		pair.setName("categorys");
		pair.setValue(array.toString());
		params.add(pair);
		
		UTF8PostMethod post = new UTF8PostMethod(url);
		post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
		post.setRequestBody(params.toArray(new NameValuePair[0]));
		try {
			client.executeMethod(post);
		} finally {
			post.releaseConnection();
		}
	}
    
    private static void postBrand() throws Exception{
    	JSONArray array = new JSONArray();
    	String rootId = "c_20000";
    	ISortList isList = IsoneBaseEngine.columnService.getChildren(rootId);
    	// Only leaf names are collected here, so a brand node that has children contributes
    	// nothing but its leaves.
    	getNotesOnlyName(isList, array);
    	String url = System.getProperty("dssUrl", "http://203.0.113.10") + "/DSS/dss/brand/add";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair	pair = new NameValuePair();
		pair.setName("brands");
		pair.setValue(array.toString());
		params.add(pair);
		
		UTF8PostMethod post = new UTF8PostMethod(url);
		post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
		post.setRequestBody(params.toArray(new NameValuePair[0]));
		try {
			client.executeMethod(post);
		} finally {
			post.releaseConnection();
		}
	}
    
    @SuppressWarnings("unchecked")
	private static void getNotesWithAttr(ISortList isList, JSONArray array){
		try {
		if(isList == null)
			return;
		List<SortListObject> children = isList.getRange(0,-1);
		if (children == null)
			return;
		for (int i = 0; i < children.size(); i++) {
			JSONObject jobj = IsoneBaseEngine.columnService.getColumn(children.get(i).getObjid());
			if (jobj != null){
				String id = jobj.optString("id");
				if (!StringUtils.isBlank(id)) {					
					//attrs
					String attrTemplateId = jobj.optString("attrTemplateId");
					JSONObject tempObj = new JSONObject();
					tempObj.put("id", id);
					tempObj.put("columnName", jobj.optString("name"));
					tempObj.put("parentID", jobj.optString("parentId"));
					JSONArray jAttrs = new JSONArray();
		
					// Without an attribute template the node gets no attrs key at all, rather than
					// an empty array.
					if (StringUtils.isNotBlank(attrTemplateId)) {
						List groups =  IsoneBaseEngine.attrTemplateService.getAttrGroups(attrTemplateId);
						for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
							JSONObject group = (JSONObject) groups.get(groupIndex);
							String groupId = group.getString("id");
							List attrs =  IsoneBaseEngine.dynaAttrService.getGroupAttrs(groupId);
							for (int attrIndex = 0; attrIndex < attrs.size(); attrIndex++) {
								JSONObject jattr = (JSONObject) attrs.get(attrIndex);
								String attrId = jattr.optString("id");
								String attrName = jattr.optString("name");
								String type = jattr.optString("type");
								JSONObject jconfig = IsoneBaseEngine.standardValueService.getInheritedConfig(groupId,jattr.getString("id"));
								// Picture and picture-list attributes are left out. An attribute
								// with an inherited config becomes "name:v1,v2": Color with
								// standard values Red and Blue gives "Color:Red,Blue", and with no
								// values just "Color:". An attribute without a config is sent as
								// its bare name.
								if (!type.equals("attrtype_pic") && !type.equals("attrtype_piclist")){
									if (jconfig != null ) {									
										String value = attrName + ":";
										boolean isFirst = true;
										List<JSONObject> slValues = 
											IsoneBaseEngine.standardValueService.getInheritedStandardValues(groupId, attrId);
										for (JSONObject jslValue : slValues) {										
											if (!isFirst)
												value +=",";
											isFirst = false;
											value +=  jslValue.optString("name"); 
										}
										jAttrs.put(value);
									}
									else
										jAttrs.put(attrName);
								}	
							}
						}
						tempObj.put("attrs",jAttrs);
					}
					//attrs
					ISortList childrenIsList = IsoneBaseEngine.columnService.getChildren(id);
					// A size of zero or less marks a leaf; any other node recurses first, so its
					// children land in the array before it.
					if(childrenIsList.getSize() <= 0){ //没有子节点
						tempObj.put("hasChildren", false);
					}
					else{
						tempObj.put("hasChildren", true);
						getNotesWithAttr(childrenIsList,array);
					}
					array.put(tempObj);
				}
				}
			}	
		} catch (Exception e) {
			// Any failure ends the walk at that point but leaves the entries already added, which
			// postProductColumn still posts.
			e.printStackTrace();
		}	
	}
    
    @SuppressWarnings("unchecked")
	private static void getNotesOnlyName(ISortList isList, JSONArray array){
    	try {
    		if(isList == null)
    			return;
    		List<SortListObject> children = isList.getRange(0,-1);
			if (children == null)
				return;
			for (int i = 0; i < children.size(); i++) {
				JSONObject jobj = IsoneBaseEngine.columnService.getColumn(children.get(i).getObjid());
				if (jobj != null){					
					String id = jobj.optString("id");
					if (!StringUtils.isBlank(id)) {
						JSONArray jAttrs = new JSONArray();
						ISortList childrenIsList = IsoneBaseEngine.columnService.getChildren(id);
						if(childrenIsList.getSize() <= 0){ //没有子节点
							array.put(jobj.optString("name"));
						}
						else{
							getNotesOnlyName(childrenIsList,array);
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
