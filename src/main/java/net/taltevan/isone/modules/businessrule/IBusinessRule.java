package net.taltevan.isone.modules.businessrule;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * Business rules are listed per merchant and rule type. getAllList returns the sort list itself,
 * while the other list methods return loaded JSON objects. getUseingList still returns a List, so
 * callers take the record from it. updateObject takes the id separately from jObject.
 */
public interface IBusinessRule {
    /**
     * 得到一个新的id.
     *
     * @return 新的id.
     * @throws Exception
     */
    public String getNewId() throws Exception;

    /**
     * 获取全部业务规则(businessrule)
     *
     * @param merId
     * @return
     * @throws Exception
     */
    public ISortList getAllList(String merId, String ruleType) throws Exception;

    /**
     * 获得活动“没过期”且 “使用中/计划中” 的记录
     *
     * @param merId
     * @return
     * @throws Exception
     */
    public List<JSONObject> getNotOutTimeUseingList(String merId, String ruleType) throws Exception;

    /**
     * 获得“使用中”的记录(只有一条)
     *
     * @param merId
     * @param ruleType
     * @return
     * @throws Exception
     */
    public List<JSONObject> getUseingList(String merId, String ruleType) throws Exception;

    /**
     * 通过ids 获取BusinessRule
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public List<JSONObject> getListByIDS(List<String> ids) throws Exception;

    /**
     * 获取businessrule
     *
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getObjectByID(String id) throws Exception;

    /**
     * 新加businessrule
     *
     * @param jObject
     * @param ruleType
     * @return
     * @throws Exception
     */
    public String addObject(JSONObject jObject, String ruleType) throws Exception;

    /**
     * 修改businessrule
     *
     * @param jObject
     * @param id
     * @throws Exception
     */
    public void updateObject(JSONObject jObject, String id) throws Exception;

    /**
     * 删除businessrule
     *
     * @param id
     * @throws Exception
     */
    public void deleteObject(String id) throws Exception;

}
