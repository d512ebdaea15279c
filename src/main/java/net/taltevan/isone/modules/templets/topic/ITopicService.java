package net.taltevan.isone.modules.templets.topic;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 专题接口.
 */
public interface ITopicService {

	/**
	 * 获取一个专题.
	 * 
	 * @param topicId
	 *            专题id.
	 * @return 专题.
	 * @throws Exception
	 */
	public JSONObject getTopic(final String topicId) throws Exception;

	/**
	 * 添加一个专题到专题列表中.
	 * 
	 * @param jTopic
	 *            专题.
	 * @return 专题id.
	 * @throws Exception
	 */
	public String addTopic(final JSONObject jTopic) throws Exception;

	/**
	 * 获取列表中的数据.
	 * 
	 * @return 列表的数据.
	 * @throws Exception
	 */
	public List<JSONObject> getTopicList(String mid, String columnId)
			throws Exception;

	/**
	 * Uses the same mid_columnId_children list as the two-argument form, but passes only startIdx
	 * and cnt to getRange. Ids without stored content are dropped, so fewer than cnt topics can
	 * come back.
	 */
	public List<JSONObject> getTopicList(String mid, String columnId,
			int startIdx, int cnt) throws Exception;
	/**
	 * 获取列表中的排序对象
	 * @param mid
	 * @param columnId
	 * @return
	 * @throws Exception
	 */
    public ISortList getTopicSortList(String mid, String columnId) throws Exception;

	/**
	 * 修改专题.
	 * 
	 * @param t
	 *            专题.
	 * @throws Exception
	 */
	public void updateTopic(JSONObject t,String userId,String columnId,String merchantId)
			throws Exception;

	/**
	 * 修改专题位置.
	 * 
	 * @param nid
	 *            专题id.
	 * @param pos
	 *            位置.
	 * @throws Exception
	 */
	public void updatePosTopic(String nid, int pos,String userId,String columnId,String merchantId)
			throws Exception;
	/**
	 * 根据专题id列表得到专题列表
	 * @param ids
	 * @param keepNull
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception;
	/**
	 * 根据专题列表对象
	 * @param sortList
	 * @param keepNull
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception;
	/**
	 * 删除一级专题，二级栏目，三级模块
	 * @param topicId
	 * @throws Exception
	 */
	public void deleteTopic(String topicId)throws Exception;
	/**
	 * 该专题下,有没栏目有值
	 * @param topicId
	 * @throws Exception
	 */
	public Boolean hasChildrenColumn(String topicId)throws Exception;
}
