package net.taltevan.isone.modules.script;

import java.util.List;

import net.taltevan.isone.modules.script.bean.Script;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

/**
 * Storage service for scripts. State codes are strings matched exactly in
 * ScriptUtils.filterScriptState, and only scripts whose state equals ENABLE_STATE are run. The
 * type constants are the objType values passed to getScriptList; getServerTypeName names only
 * these two and reports any other type as unknown.
 */
public interface IScriptServer {
	//默认
	public final static String DEFAULT_STATE = "0";
	//启用
	public final static String ENABLE_STATE = "1";
	//禁用
	public final static String DISABLE_STATE = "2";
    //订单脚本
    public final static String ORDER_SERVER_TYPE = "order";
    //订单页面显示信息
    public final static String ORDER_SERVER_TYPE_SHOW = "orderShow";

	/**
	 * 添加脚本对象
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public boolean addScript(Script script) throws Exception;

	/**
	 * 删除脚本对象
	 * @param objId
	 * @return
	 * @throws Exception
	 */
	public boolean deleteScript(String objId) throws Exception;

	/**
	 * 更新脚本
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public boolean updateScript(Script script) throws Exception;

	/**
	 * 通过id获取脚本对象
	 * @param scriptId
	 * @return
	 * @throws Exception
	 */
	public Script getScript(String scriptId) throws Exception;

	/**
	 * 获取排序对象
	 * @param merId
     * @param objType
	 * @return
	 * @throws Exception
	 */
	public ISortList getScriptList(String merId, String objType) throws Exception;

    /**
     * 获取排序对象
     * @param objType
     * @return
     * @throws Exception
     */
    public ISortList getScriptList(String objType) throws Exception;

    /**
     * 全量返回所有脚本对象
     * @return
     * @throws Exception
     */
    public ISortList getAllScriptList() throws Exception;

	/**
	 * 批量获取脚本对象
	 * @param sortListObjects
	 * @return
	 * @throws Exception
	 */
	public List<Script> getScriptObjList(List<SortListObject> sortListObjects) throws Exception;

	/**
	 * 批量获取脚本对象
	 * @param scriptIds
	 * @return
	 * @throws Exception
	 */
	public List<Script> getScriptObjListByIds(List<String> scriptIds) throws Exception;

}
