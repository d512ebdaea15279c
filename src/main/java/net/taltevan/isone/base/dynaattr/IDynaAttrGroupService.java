package net.taltevan.isone.base.dynaattr;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * Attribute groups and their links to objects such as a column or product. Includes per-object
 * group configs and exclusions, which per the comments below also apply to child objects.
 */
public interface IDynaAttrGroupService {
    String getNewAttrGroupId() throws Exception;

    /**
     * Takes the group as a JSON object, unlike linkGroupsToObject, which works from ids.
     */
    public void newAttrGroup(JSONObject attrGroup) throws Exception;

    public void saveAttrGroup(JSONObject groupContent) throws Exception;

    /**
     * 将一个AttrGroup和一个已存在的Object(比如一个Column或者一个Product)进行链接。
     * groupConfig是一个JSONObject。
     * groupConfig.excludeAttrs是一个JSONArray，被阻止出现的动态属性。
     * 例如{"excludeAttrs": ["attr_1", "attr_2"]}
     *
     * @param objId
     * @param groupId
     * @param groupConfig
     * @throws Exception
     */
    public void addAttrGroupToColumn(String objId, String groupId, JSONObject groupConfig) throws Exception;

    /**
     * 将一个AttrGroup和一个已存在的Object(比如一个Column或者一个Product)的链接删除。
     *
     * @param objId
     * @param groupId
     * @throws Exception .
     */
    public void removeAttrGroupFromObject(String objId, String groupId) throws Exception;

    public ISortList getObjectGroups(String objId) throws Exception;

    public void updateGroupConfig(String objId, String groupId, JSONObject groupConfig) throws Exception;

    public void setShouldInheritGroups(String objId, boolean flag) throws Exception;

    public boolean getShouldInheritGroups(String objId) throws Exception;

    /**
     * 将一个阻止id排除在指定的对象之外(objId)，该阻止点在本对象及其子对象内均有效。
     *
     * @param objId
     * @param groupId
     * @throws Exception
     */
    public void addExcludeGroupToObject(String objId, String groupId) throws Exception;

    /**
     * 删除groupId在指定对象及其子对象上的阻止指令
     *
     * @param objId
     * @param groupId
     * @throws Exception
     */
    public void removeExcludeGroupFromObject(String objId, String groupId) throws Exception;

    public ISortList getObjectExcludeGroups(String objId) throws Exception;

    public List<JSONObject> getEffectiveGroups(String objId) throws Exception;

    public ISortList getAllAttrGroups() throws Exception;

    /**
     * 将一个AttrGroup和一个已存在的Object(比如一个Column或者一个Product)链接，
     * 如果groupConfig不为空，那么在建立链接的同时，配置groupConfig中所指定的属性
     *
     * @param objId
     * @param groupId
     * @param config
     * @throws Exception
     */
    public void linkGroupsToObject(String objId, String groupId, JSONObject config) throws Exception;

    /**
     * 由唯一标识读取一个属性组
     *
     * @param attrGroupId 属性组id
     * @return 属性组对象，null：不存在
     */
    public JSONObject getAttrGroup(String attrGroupId);

    /**
     * 为属性组数据设置标志已经被删除
     *
     * @param groupId 属性组id
     */
    public void deleteAttrGroup(String groupId);

}
