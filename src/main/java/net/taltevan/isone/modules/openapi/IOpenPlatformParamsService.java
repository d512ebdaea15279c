package net.taltevan.isone.modules.openapi;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * 开放平台基本参数
 */
public interface IOpenPlatformParamsService {
	/**
	 * 新增授权轨迹
	 * @param platformFlag
	 * @param jParam
	 * @param createUserId
	 * @return
	 * @throws Exception
	 */
	public String addPlatformParam(String platformFlag,JSONObject jParam,String createUserId) throws Exception;

	/**
	 * 更新授权轨迹
	 * @param jParam
	 * @throws Exception
	 */
	public void updatePlatformParam(JSONObject jParam) throws Exception;

	/**
	 * 删除授权轨迹
	 * @param platformFlag
	 * @param paramId
	 * @throws Exception
	 */
	public void deletePlatformParam(String platformFlag,String paramId) throws Exception;

	/**
	 * 获取授权轨迹
	 * @param paramId
	 * @return
	 * @throws Exception
	 */
    public JSONObject getPlatformParam(String paramId) throws Exception;


	/**
	 * 获取所有授权轨迹
	 * @param platformFlag
	 * @return
	 * @throws Exception
	 */
	public ISortList getAllPlatformParams(String platformFlag) throws Exception;

	/**
	 * 根据id数组列表查找授权轨迹对象
	 * @param applicationIds
	 * @param keepNull
	 * @return
	 * @throws Exception
	 */
    public List<JSONObject> getListDataByIds(List<String> applicationIds, boolean keepNull) throws Exception;

	/**
	 * 根据排序列表，返回对象数组
	 * @param sortList
	 * @param keepNull
	 * @return
	 * @throws Exception
	 */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    /**
     * 外部平台创建应用操作面板列表配置数据
     *
     * @param platform
     * @return
     */
    public List<JSONObject> getInitPlatformParamAllColumns(String platform) throws Exception;
}
