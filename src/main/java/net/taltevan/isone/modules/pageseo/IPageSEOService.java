package net.taltevan.isone.modules.pageseo;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Implementations look records up by the exact url text they were saved under. A record saved
 * under a full URL is not found by a domain-less key, or by the same page with its query
 * parameters in a different order.
 */
public interface IPageSEOService {
	/**
	 * 增加SEO信息
	 * @param url SEO信息的URL，如http://localhost/index
	 * @param jPageSEO	SEO信息
	 * @throws Exception
	 */
	public void addPageSEO(String url, JSONObject jPageSEO, String merchantUserId) throws Exception;
	
	/**
	 * 修改SEO信息
	 * @param url SEO信息的URL，如http://localhost/index
	 * @param jPageSEO SEO信息
	 * @throws Exception
	 */
	public void updatePageSEO(String url, JSONObject jPageSEO, String merchantUserId) throws Exception;
	
	/**
	 * 获取SEO信息
	 * @param url SEO信息的URL，如http://localhost/index
	 * @return
	 * @throws Exception
	 */
	public JSONObject getPageSEO(String url) throws Exception;
	
	/**
	 * 删除SEO信息
	 * @param url SEO信息的URL，如http://localhost/index
	 * @return
	 * @throws Exception
	 */
	public boolean deletePageSEO(String url) throws Exception;
	
	/**
	 * 获取所有SEO信息内容
	 * @return pageSEO列表
	 * @throws Exception
	 */
	public ISortList getList() throws Exception;
	
	/**
	 * 获取所有SEO信息内容
	 * @return pageSEO列表
	 * @throws Exception
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList) throws Exception;
	
	/**
	 * 获取所有SEO信息内容
	 * @return pageSEO列表
	 * @throws Exception
	 */
	public List<JSONObject> getListDataByIds(List<SortListObject> sortList, List<String> ids) throws Exception;
	
	/**
	 * 获取所有SEO信息内容
	 * @return pageSEO列表
	 * @throws Exception
	 */
	public List<JSONObject> getListDataByIds(List<String> ids) throws Exception;
}
