package net.taltevan.isone.modules.businessrule;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * BusinessRuleHelper relies on this contract. It treats a null getList result as no configuration,
 * uses only the first element of getUseingControlRule, and reads condition.listGrid from the
 * object returned by getControlRuleByID.
 */
public interface IControlRule {
    /**
     * 得到一个新的id.
     *
     * @return 新的id.
     * @throws Exception
     */
    public String getNewId() throws Exception;

    /**
     * 获得控制规则列表
     *
     * @param merId    商家id
     * @param columnId 栏目id
     * @return 当不存在商家栏目配置时，返回null，否则至少返回一个元素的list
     * @throws Exception
     */
    public ISortList getList(String merId, String columnId) throws Exception;

    /**
     * 修改规则信息
     *
     * @param jControlRule
     * @param userId
     * @throws Exception
     */
    public void updateControlRule(JSONObject jControlRule, String userId) throws Exception;

    /**
     * 添加规则信息
     *
     * @param jControlRule
     * @param userId
     * @return
     * @throws Exception
     */
    public String addControlRule(JSONObject jControlRule, String userId) throws Exception;

    /**
     * 删除规则信息
     *
     * @param id
     * @throws Exception
     */
    public void deleteControlRule(String id) throws Exception;

    /**
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getControlRuleByID(String id) throws Exception;

    /**
     * 获取控制规则，并确认是否是当前规则。
     *
     * @param ids
     * @return
     * @throws Exception
     */
    public List<JSONObject> getControlRuleByIDS(List<String> ids) throws Exception;

    /**
     * 获取当前规则
     *
     * @param merId
     * @param columnId
     * @return
     * @throws Exception
     */
    public List<JSONObject> getUseingControlRule(String merId, String columnId) throws Exception;

    /**
     * 修改控制规则的位置信息。
     *
     * @param id       控制规则id。
     * @param pos      位置信息，当为0时，为“使用中”记录。
     * @param columnId 商家栏目id
     * @throws Exception
     */
    public void updatePos(String id, int pos, String columnId) throws Exception;
}
