/*
 * Caches rendered HTML pages as JSON records in the pigeon flex object store and tracks their ids
 * in the sort list webPageStaticList. getStaticPage maps a configured key through staticPageConfig
 * to a path, appends selected request parameters, and returns the cached record. It rebuilds the
 * record when it is missing or older than the staticPageMinute system argument. Rebuilding fetches
 * the page by HTTP GET from the webUrl system argument plus the context path, then saves the body
 * under an id derived from the key and parameters. deleteByIds clears both the content and the
 * list entry.
 */
package net.taltevan.isone.modules.pagestaticize.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.pagestaticize.IPageStaticizeService;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NormalPageStaticizeImpl  implements IPageStaticizeService{
	IPigeonEngine pigeon;
	/**
	 * Maps configuration keys (oriUrl) to page paths relative to the context path; a key without a
	 * mapping is never built or returned.
	 */
	public Map<String, String> staticPageConfig;
	public static final String SUFFIX_URL = "ps_";
	public Map<String, String> getStaticPageConfig() {
		return staticPageConfig;
	}

	public void setStaticPageConfig(Map staticPageConfig) {
		this.staticPageConfig = staticPageConfig;
	}

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	

	/**
	 * oriParameters names the request parameters to carry over, not their values. Returns false
	 * for an unknown key or when saving fails, while HTTP and read errors propagate.
	 */
	private boolean buildStaticPage(HttpServletRequest request,String oriUrl,String oriParameters) throws Exception{
		String contextPath = request.getContextPath();
		boolean returnFlag = false;
		if (StringUtils.isBlank(oriUrl)) {
			return returnFlag;
		}
		String url = getStaticPageConfig().get(oriUrl);
		if (StringUtils.isBlank(url)) {
			return returnFlag;
		}
		
		String parameters = getParameterString(request, oriParameters);
		String domain = 
			SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument", "webUrl").optString("value");
		url = domain + contextPath + url + parameters;
		HttpClient httpclient = new DefaultHttpClient();
		try {
		HttpGet httpget = new HttpGet(url);
		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			BufferedReader reader = null;
			InputStream instream = entity.getContent();
			try {
				// The body is decoded as UTF-8 line by line, and every line, the last included,
				// ends with a newline.
				reader = new BufferedReader(new InputStreamReader(instream,"UTF-8"));
				StringBuffer staticContent = new StringBuffer();
				String readLine = null;
				
			    
			    while ((readLine=reader.readLine())!=null) {
			    	staticContent.append(readLine);
			    	staticContent.append("\n");
			    }
			    
			    // Saved under the configuration key plus parameters, the same string getStaticPage
			    // looks up, not under the fetched URL.
			    returnFlag = saveURI2StaticContent(oriUrl + parameters, staticContent.toString());
			    instream.close();
			    reader.close();

			}catch (IOException ex) {
			    throw ex;
			} catch (RuntimeException ex) {
			    // A runtime failure aborts the request before the exception is rethrown.
			    httpget.abort();
			    throw ex;
			} finally {
			    if (instream != null) {
			    	instream.close();
			    }

				if (reader != null) {
					reader.close();
				}
			}
		}
		} finally {
			// A new client is created for each build, so its connection manager is shut down every
			// time, even after an exception.
			httpclient.getConnectionManager().shutdown();
		}
		
		return returnFlag;
		
	}
	
	private String buildURIStaticId(String uri) throws Exception{
		// The id is ps_ followed by Md5Encrypt.md5 of the key string, so one key string maps to
		// one record id.
		String uriCode = Md5Encrypt.md5(uri, "utf-8");
		StringBuffer sb = new StringBuffer();
		sb.append(SUFFIX_URL);
		sb.append(uriCode);
		
		return sb.toString();
	}
	

	/**
	 * 保存静态化页面内容
	 * @param oriUrl   静态化页面的原始URL
	 * @param staticContent  静态化内容
	 * @return
	 * @throws Exception
	 */
	public boolean saveStaticContent(String oriUrl,String staticContent) throws Exception{
		return saveURI2StaticContent(oriUrl,staticContent);
	}
	
	private boolean saveURI2StaticContent(String oriUrl,String staticContent) throws Exception{
		try {
			JSONObject jObject = new JSONObject();
			String id = buildURIStaticId(oriUrl);
			String curTime = String.valueOf(System.currentTimeMillis());
			jObject.put("id", id);
			jObject.put("lastModifyTime", curTime);
			jObject.put("oriUrl", oriUrl);
			jObject.put("content", staticContent);
			pigeon.getFlexObjectFactory().saveContent(id, jObject.toString());
			
			//Maintain StaticPageUrl list
			SortListObject sortListObject = new SortListObject();
			sortListObject.setObjid(id);
			// Key and objid are both the id, matching the entry deleteByIds builds to remove it.
			sortListObject.setKey(id);
			ISortList isortList = getAllStaticPageUrl();
			// The existence check keeps a rebuild of the same page from adding a second list
			// entry.
			if(isortList!=null&&!isortList.isExists(id, id)){
				isortList.add(sortListObject);
			}
			
			return Boolean.TRUE;
		} catch (Exception ex) {
			ex.printStackTrace();
			return Boolean.FALSE;
		}
	}
	
	
	public JSONObject getStaticPage(final HttpServletRequest request,String oriUrl,String suffixParameters) throws Exception{

		if (StringUtils.isBlank(oriUrl)) {
			return null;
		}
		String url = getStaticPageConfig().get(oriUrl);
		if (StringUtils.isBlank(url)) {
			return null;
		}
		String parameters = getParameterString(request, suffixParameters);

		
		
		//Get the file content from database for oriUrl + suffix
		//If exists, return the content, else call build.
		JSONObject jURIStaticObject = getStaticPageObj(oriUrl + parameters);
		// For a missing record, build it and then read it back under the same key.
		if(jURIStaticObject == null){
			boolean buildResult = buildStaticPage(request, oriUrl, suffixParameters);
			if(!buildResult){
				System.out.println("ERROR::::::NormalPageStaticizeImpl.java buildStaticPage() return false");
				return null;
			} else {
				jURIStaticObject = getStaticPageObj(oriUrl + parameters);
			}
		} else {
			//First, get minute config
			int minute = 30;
			try{
				minute = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument", "staticPageMinute").optInt("value", minute);
			}catch(Exception e)
			{
				System.out.println("col_sysargument staticPageMinute is null..use default 30 minute");
			}
			//Second, if lastModifyTime + minute < current Time
			//then rebuild the static page, else return the jURIStaticObject
			long lastModifyTime = jURIStaticObject.optLong("lastModifyTime");
			long now = System.currentTimeMillis();
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastModifyTime);
			cal.add(Calendar.MINUTE, minute);
			long postTimeLong = cal.getTimeInMillis();
			
			if(postTimeLong < now){
				boolean buildResult = buildStaticPage(request, oriUrl, suffixParameters);
				// A failed rebuild returns null rather than the older cached record.
				if(!buildResult){
					System.out.println("ERROR::::::NormalPageStaticizeImpl.java buildStaticPage() return false");
					return null;
				} else {
					jURIStaticObject = getStaticPageObj(oriUrl + parameters);
				}
			}
		}
		
		return jURIStaticObject;
	}
	
	/**
	 * suffixParameters is a comma-separated list of names and must not be null. Blank names and
	 * absent values are skipped, and values are appended URL-encoded. For "id,page" with only id=5
	 * present, the result is "?id=5". With nothing present, the result is "".
	 */
	private String getParameterString(HttpServletRequest request,String suffixParameters) {

		StringBuffer queryString = new StringBuffer();

		List<String> suffixList = new ArrayList<String>();
		final String[] suffixArray = suffixParameters.split(",");
		Collections.addAll(suffixList, suffixArray);

		for (String suffix : suffixList) {
			if (StringUtils.isBlank(suffix)) {
				continue;
			}
			String value = request.getParameter(suffix);
			if (StringUtils.isBlank(value)) {
				continue;
			}
			queryString.append(suffix).append("=").append(encodeValue(value)).append("&");
		}

		// Drops the trailing ampersand left by the loop.
		return queryString.length() == 0 ? "" : "?"
				+ queryString.substring(0, queryString.length() - 1);
	}
	
	/**
	 * UTF-8 is a charset every JVM must support, so the checked exception is rethrown unchecked.
	 */
	private static String encodeValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns null for a blank url, a missing record, or a read or parse failure, which is
	 * printed.
	 */
	public JSONObject getStaticPageObj(String url) throws Exception{
		JSONObject jURIStaticObject = null;
		if (StringUtils.isBlank(url)) {
			return jURIStaticObject;
		}
		
		try{
			String id = buildURIStaticId(url);
			String pageStaticStr = pigeon.getFlexObjectFactory().getContent(id);
			if(StringUtils.isBlank(pageStaticStr)){
				return jURIStaticObject;
			}else{
				jURIStaticObject = new JSONObject(pageStaticStr);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return jURIStaticObject;
	}
	
	private String getAllListName(){
		return "webPageStaticList";
	}
	
	/**
	 * Get all static page list.
	 */
	public ISortList getAllStaticPageUrl() throws Exception {
		final String listName = getAllListName();
		
		if(listName == null){
			return null;
		}
		
		return pigeon.getListFactory().getList(listName, true);
	}
	
	/**
	 * keepNull decides whether blank contents become null placeholders or are dropped.
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList,boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if(sortList.size() == 0){
			return result;
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}
	
	/**
	 * For each id, clears the stored content and removes the list entry whose key and objid are
	 * both the id, going through the static page service registered on IsoneModulesEngine rather
	 * than this instance.
	 */
	public void deleteByIds(List<String> ids) throws Exception{
		for(String id : ids){
			SortListObject sortListObject = new SortListObject();
			sortListObject.setObjid(id);
			sortListObject.setKey(id);
			pigeon.getFlexObjectFactory().saveContent(id, null);
			IsoneModulesEngine.pageStaticService.getAllStaticPageUrl().delete(sortListObject);
		}
	}
	
	public List<JSONObject> getListDataByIds(List<String> ids,boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0){
			return result;
		}
		// With keepNull the result lines up with ids by position; without it, positions shift
		// after each dropped entry.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for(String s : lists){
			if(StringUtils.isBlank(s)){
				if(keepNull) {
					result.add(null);
				}
			}else{
				JSONObject jObj = new JSONObject(s);
				result.add(jObj);
			}
		}
		return result;
	}

}
