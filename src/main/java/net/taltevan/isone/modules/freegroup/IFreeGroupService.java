package net.taltevan.isone.modules.freegroup;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 *
 * 团品服务接口
 */
public interface IFreeGroupService {
    /**
     * 加入建立索引的队列
     *
     * @param freeGroupId
     * @throws Exception
     */
    public void addIndexingQue(String freeGroupId) throws Exception;

    /**
     * 添加团品（对应head的第一版本）
     *
     * @param jFreeGroup
     * @param operatorId
     * @return 团品ID
     * @throws Exception
     */
    public String addFreeGroup(JSONObject jFreeGroup, String operatorId) throws Exception;

	/**
	 * 获取团品详细信息
	 *
	 * @param freeGroupId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getFreeGroup(String freeGroupId) throws Exception;

    /**
     * 获取团品详细信息
     *
     * @param freeGroupId
     * @param checkDeleteState 是否需要校验团品的删除状态，即需要团品未删除
     * @return
     * @throws Exception
     */
    public JSONObject getFreeGroup(String freeGroupId, boolean checkDeleteState) throws Exception;

    /**
     * 获取团品详细信息
     *
     * @param productId
     * @param version
     * @return
     * @throws Exception
     */
    public JSONObject getFreeGroup(String productId, String version)
            throws Exception;

    /**
     * 更新团品（变更其head）
     *
     * @param freeGroupId
     * @param freeGroupData
     * @param operatorId
     * @throws Exception
     */
    public void updateFreeGroup(String freeGroupId, JSONObject freeGroupData, String operatorId)
            throws Exception;

    /**
     * 逻辑删除团品
     *
     * @param freeGroupId
     * @param operatorId
     * @throws Exception
     */
    public void deleteFreeGroup(String freeGroupId, String operatorId) throws Exception;

    /**
     * 更新团品在列表中的位置
     *
     * @param freeGroupId
     * @param pos
     * @param columnId
     * @param publisherId
     * @throws Exception
     */
    public void updatePos(String freeGroupId, int pos, String columnId, String publisherId)
            throws Exception;

    /**
     * 加团品到列表，按其当前排序值设置位置
     * @param freeGroupId
     * @param columnId
     * @param publisherId
     */
    public void add2List(String freeGroupId, String columnId, String publisherId);

    /**
     * 从列表删除团品
     *
     * @param freeGroupId
     * @param columnId
     * @param publisherId
     * @throws Exception
     */
    public void deleteFromList(String freeGroupId, String columnId, String publisherId)
            throws Exception;

    /**
     * 获取团品列表
     *
     * @param publisherId
     * @param columnId
     * @return
     * @throws Exception
     */
    public ISortList getFreeGroupList(String publisherId, String columnId) throws Exception;

    /**
     * 获取团品所有的版本
     *
     * @param freeGroupId
     * @return
     * @throws Exception
     */
    public ISortList getAllVersions(String freeGroupId) throws Exception;

    /**
     * 获取团品所属的栏目列表
     *
     * @param freeGroupId
     * @return
     * @throws Exception
     */
    public ISortList getMultiColumnList(String freeGroupId) throws Exception;

    /**
     * 根据团品ID,列栏ID,商家ID获取列表排序值
     *
     * @param freeGroupId
     * @param columnId
     * @param publisherId
     * @return
     * @throws Exception
     */
    public int getPos(String freeGroupId, String columnId, String publisherId) throws Exception;

    /**
     * 获取团品分部的新ID
     *
     * @return
     * @throws Exception
     */
    public String getNewPartId() throws Exception ;

    /**
     * 获取团品的新SKU ID
     *
     * @param freeGroupId 团品ID
     * @return 团品的SKU ID
     * @throws Exception
     */
    public String getFreeGroupSkuId(String freeGroupId) throws Exception;

    /**
     * 根据团品的IDs获取团品数据
     *
     * @param filterProductIds
     * @param keepNull 对获取不到数据的id,在列表中等于null(true),或者不返回对应位置的数据(false)
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListDataByIds(List<String> filterProductIds, boolean keepNull) throws Exception;
}
