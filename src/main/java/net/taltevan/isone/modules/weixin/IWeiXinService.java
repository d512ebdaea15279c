package net.taltevan.isone.modules.weixin;

import java.util.List;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微信 服务接口
 */
public interface IWeiXinService {
	/**
	 * 增加发送微信
	 * @param jweiXin 微信实体
	 * @return
	 * @throws Exception
	 */
	public String addWeiXin(JSONObject jweiXin) throws Exception;

	/**
	 * 删除发送微信
	 * @param id
	 * @throws Exception
	 */
	public void deleteWeiXin(String id) throws Exception;

	/**
	 * 获取微信详情
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public JSONObject getWeiXin(String id) throws Exception;

	/**
	 * 获取微信列表
	 * @return
	 * @throws Exception
	 */
	public ISortList getWeiXinList() throws Exception;

	/**
	 * 通过id 获取列表对象
	 * @param sortList
	 * @param keepNull
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

	/**
	 * 通过ID获取列表对象
	 * @param ids
	 * @param keepNull
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

	/**
	 * 更新微信
	 * @param jEmail
	 * @throws Exception
	 */
	public void updateWeiXin(JSONObject jEmail) throws Exception;

	/**
	 * 将微信放入微信发送队列
	 * @param jEmail
	 * @throws Exception
	 */
	public void sendWeiXinQue(JSONObject jEmail) throws Exception;

	/**
	 * 删除队列
	 * @param id
	 * @throws Exception
	 */
	public void deleteSendQue(String id) throws Exception;

	/**
	 * 获取微信队列实体
	 * @param id 微信ID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getSendQue(String id) throws Exception;

	/**
	 * 获取微信队列列表
	 * @return
	 * @throws Exception
	 */
	public List<JSONObject> getSendQueList() throws Exception;

	/**
	 * 发送微信 日志记录
	 * @param jEmail
	 * @throws Exception
	 */
	public void sendWeiXinLog(JSONObject jEmail) throws Exception;

	/**
	 * 获取微信记录
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public JSONObject getWeiXinLog(String id) throws Exception;

	/**
	 * 获取微信 发送日志列表
	 * @return
	 * @throws Exception
	 */
	public ISortList getWeiXinLogPigeonList() throws Exception;

	/**
	 *  添加微信接口
	 * @param jEmailInterface
	 * @return
	 * @throws Exception
	 */
	public String addWeiXinInterface(JSONObject jEmailInterface) throws Exception;

	/**
	 * 更新微信接口
	 * @param jEmailInterface
	 * @throws Exception
	 */
	public void updateWeiXinInterface(JSONObject jEmailInterface) throws Exception;

	/**
	 * 删除微信接口
	 * @param id
	 * @throws Exception
	 */
	public void deleteWeiXinInterface(String id) throws Exception;

	/**
	 * 获取微信接口
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public JSONObject getWeiXinInterface(String id) throws Exception;

	/**
	 * 获取微信接口列表
	 * @return
	 * @throws Exception
	 */
	public ISortList getWeiXinInterfacePigeonList() throws Exception;

	/**
	 * 增加微信接口参数
	 * @param weiXinInterfaceId
	 * @param parameters
	 * @throws Exception
	 */
	public void addWeiXinInterfaceParams(String weiXinInterfaceId, JSONArray parameters) throws Exception;

	/**
	 * 删除微信接口参数
	 * @param weiXinInterfaceId
	 * @param innerName
	 * @throws Exception
	 */
	public void deleteWeiXinInterfaceParams(String weiXinInterfaceId, String innerName) throws Exception;

	/**
	 * @return the pigeon
	 */
	public IPigeonEngine getPigeon();

	/**
	 * @param pigeon the pigeon to set
	 */
	public void setPigeon(IPigeonEngine pigeon);

}
