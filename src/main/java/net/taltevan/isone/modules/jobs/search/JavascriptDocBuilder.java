/*
 * Adapts JSON text supplied through setters into the DocumentBuilder form used by the search
 * client for indexing. getDoc parses docs as a JSON array of objects, and getKeys splits ids into
 * the matching unique keys.
 */
package net.taltevan.isone.modules.jobs.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 建索引工具
 * 
 */
public class JavascriptDocBuilder implements DocumentBuilder {

	String docs;
	
	String ids;

	String searchType;

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public String getDocs() {
		return docs;
	}

	public void setDocs(String docs) {
		this.docs = docs;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}

	/**
	 * 这里将 searchType 写成固定值
	 */
	@Override
	public SearchType getSearchType() {
		// Always returns GENERAL, whatever setSearchType received; only getSearchTypeString
		// reflects that field.
		return SearchTypes.GENERAL;
	}

	@Override
	public String getSearchTypeString() {
		// A null, empty or whitespace-only searchType falls back to the name "GENERAL".
		if (StringUtils.isNotBlank(searchType)) {
			return searchType;
		} else {
			return "GENERAL";
		}
	}
	
	
	@Override
	public Collection<JSONObject> getDoc() throws Exception {
		// docs must hold a JSON array, or the JSONArray constructor throws a JSONException;
		// entries that are not objects are added as null by optJSONObject.
		JSONArray jarray = new JSONArray(docs);
		ArrayList<JSONObject> lst = new ArrayList<JSONObject>();
		for (int i = 0; i < jarray.length(); i++) {
			JSONObject jobj = jarray.optJSONObject(i);
			lst.add(jobj);
		}
		return lst;
	}

	/**
	 * 这里必须返回一个可以在搜索索引中标示文档唯一标识的 key
	 */
	@Override
	public Collection<String> getKeys() throws Exception {
		// ids must be set before this is called. The split keeps order, does no trimming and drops
		// trailing empty parts, so "a, b," yields the keys "a" and " b".
		return Arrays.asList(ids.split(",")); 
	}

}
