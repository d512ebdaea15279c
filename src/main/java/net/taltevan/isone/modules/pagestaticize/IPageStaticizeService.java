package net.taltevan.isone.modules.pagestaticize;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Serves pages rendered once and cached. Each cache entry is keyed by a configured page key plus
 * selected request parameters, and getAllStaticPageUrl lists the ids of all stored pages.
 */
public interface IPageStaticizeService {
	/***
	 * 为指定URI生成静态页面
	 * @param request  网页请求对象
	 * @param oriUrl   配置文件里面的key值
	 * @param suffix   URL后缀参数名字，如果没有，请留空
	 * @return
	 * @throws Exception
	 */
	public JSONObject getStaticPage(final HttpServletRequest request,String oriUrl,String suffix) throws Exception;

	/**
	 * 获取所有预生成静态页面
	 * @return
	 * @throws Exception
	 */
	public ISortList getAllStaticPageUrl() throws Exception;
	
	/**
	 * 获取所有静态页面
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList,boolean includingNull) throws Exception;
	
	/***
	 * 根据ID删除数据和key
	 * @param ids
	 * @throws Exception
	 */
	public void deleteByIds(List<String> ids) throws Exception;
}
