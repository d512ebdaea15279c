/*
 * Declares the role dispatch store. It assigns a role to a user, user group or merchant grade
 * within one merchant, reads or deletes single assignments, lists them per object and merchant,
 * and lists per role the objects that hold it. The overloads taking mainColumnId and gradeId
 * address a merchant-grade object by those two ids.
 */
package net.taltevan.isone.modules.role;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 角色派发接口
 * -------------------------------------------
 * @Title:        角色派发接口
 * @Description:  角色派发接口
 */
public interface IRoleDispatchService {
    /**
     * Object type codes passed as objType; the implementation builds stored list names from them,
     * so changing a value leaves existing lists unreachable.
     */
    public static final String OBJTYPE_USER = "u";
    public static final String OBJTYPE_USERGROUP = "ug";
    public static final String OBJTYPE_MERCHANTGROUP = "mg";

    public String addRoleDispatch(JSONObject jRoleDispatch, String objType, String objId, String merId) throws Exception;

    public String addRoleDispatch(JSONObject jRoleDispatch, String objType, String mainColumnId, String gradeId, String merId) throws Exception;

    public void deleteRoleDispatch(String id) throws Exception;

    public JSONObject getRoleDispatch(String id) throws Exception;

    public ISortList getList(String objType, String objId, String merId) throws Exception;

    public ISortList getList(String objType, String mainColumnId, String gradeId, String merId) throws Exception;

    public List<JSONObject> getRoleDispatchList(String objType, String objId, String merId) throws Exception;

    public List<JSONObject> getRoleDispatchList(String objType, String mainColumnId, String gradeId, String merId) throws Exception;

    /**
     * 获得一个角色对应所有商户对象列表(商户对应的会员等级)
     */
    public ISortList getRole2ObjectList(String roleId, String objType) throws Exception;

}
