/*
 * Collects role ids for a user by gathering role dispatches from two sources: the user's own, and
 * those of each admin group on the user record. It then keeps only the dispatches whose stored mid
 * matches the merchant scope. Merchant roles look only at the given merchant, while system roles
 * also accept group dispatches made at any merchant on the path returned by getAllMerchantParents.
 * Both methods map head_merchant to the col_merchant_all scope before querying. The remaining
 * helpers resolve column paths and test a list of role ids for the super roles.
 */
package net.taltevan.isone.modules.role;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专门独立出来用来放依赖多个Manager的方法
 */
public class RoleUtil {

    /**
     * 获得一个栏目的逆向路径(直到rootcolumn)
     */
    public static List<JSONObject> getAllColumnParents(String columnId, String merchantId) throws Exception {
        // The head merchant's column path ends at rootcolumn, every other merchant's at
        // m_rootcolumn.
        if (merchantId.equals("head_merchant")) {
            return IsoneBaseEngine.columnService.getColumnPath(columnId, "rootcolumn");
        } else
            return IsoneBaseEngine.columnService.getColumnPath(columnId, "m_rootcolumn");
    }

    /**
     * 取所有的商户父节点(包含自身),找到一个商户的逆向路径
     * 注意：此方法仅用于获取某个用户系统权限时使用,不可用于其他模块
     */
    public static List<JSONObject> getAllMerchantParents(String merchantId) throws Exception {
        return IsoneBaseEngine.columnService.getColumnPath(merchantId, "col_merchant_all");
    }

    /**
     * 取一个用户在商户下的功能角色，包括他的用户组的角色
     */
    public static List<String> getMerchantRoles(String userId, String merchantId) throws Exception {
        // Role ids are gathered in a HashMap keyed by id, so a role reached through both the user
        // and a group appears once, and the result order is not the dispatch order.
        List<String> result = new Vector<String>();
        //角色编号做key,防止重复角色
        Map<String, String> roles = new HashMap<String, String>();

        /**
         * 如果是head_merchant则查询所有商户作用域
         */
        Vector<JSONObject> allDispatchers = new Vector<JSONObject>();
        // Head merchant dispatches live under the col_merchant_all scope, so the id is swapped
        // before both the lookups and the mid check below.
        if(merchantId.equals("head_merchant")) {
            merchantId = "col_merchant_all";
        }
        List<JSONObject> dispatchers = IsoneModulesEngine.roleDispatchService.getRoleDispatchList(IRoleDispatchService.OBJTYPE_USER, userId, merchantId);

        allDispatchers.addAll(dispatchers);

        JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId);
        JSONArray adminGroups = jUser.optJSONArray("adminGroups");
        if (adminGroups != null) {
            for (int i = 0; i < adminGroups.length(); i++) {
                JSONObject group = adminGroups.optJSONObject(i);
                String groupId = group.optString("groupId");

                List<JSONObject> groupDispatchers = IsoneModulesEngine.roleDispatchService.getRoleDispatchList(IRoleDispatchService.OBJTYPE_USERGROUP, groupId, merchantId);
                allDispatchers.addAll(groupDispatchers);
            }
        }
        Iterator<JSONObject> it = allDispatchers.iterator();
        while (it.hasNext()) {
            JSONObject dispatcher = it.next();
            // getRoleDispatchList puts null in place of dispatches with no stored content; those
            // are skipped here.
            if (dispatcher == null) continue;
            // Compares the mid field stored inside the dispatch, not the list it was read from, so
            // a dispatch saved without a matching mid is dropped.
            if (!dispatcher.optString("mid").equals(merchantId))	{
                it.remove();
                continue;
            }
            roles.put(dispatcher.optString("roleId"), dispatcher.optString("roleId"));
        }

        result.addAll(roles.values());
        return result;
    }

    /**
     * 取一个用户的系统权限
     */
    public static List<String> getSystemRoles(String userId, String merchantId) throws Exception {
        if (merchantId.equals("head_merchant"))
            merchantId = "col_merchant_all";
        Map<String, String> roles = new HashMap<String, String>();

        // The path is fetched once and reused both to query group dispatches and to test mids
        // below.
        List<JSONObject> parents = getAllMerchantParents(merchantId);

        Vector<JSONObject> allDispatchers = new Vector<JSONObject>();
        // The user's own dispatches are read only at merchantId itself; only group dispatches are
        // read at every merchant on the path.
        List<JSONObject> dispatchers = IsoneModulesEngine.roleDispatchService.getRoleDispatchList(IRoleDispatchService.OBJTYPE_USER, userId, merchantId);

        allDispatchers.addAll(dispatchers);

        JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId);
        JSONArray adminGroups = jUser.optJSONArray("adminGroups");
        if (adminGroups != null) {
            for (int i = 0; i < adminGroups.length(); i++) {
                JSONObject group = adminGroups.optJSONObject(i);
                String groupId = group.optString("groupId");

                for (JSONObject c : parents) {
                    String mid = c.optString("id");
                    // One lookup per group and per path merchant: two groups on a three-merchant
                    // path make six list reads.
                    dispatchers = IsoneModulesEngine.roleDispatchService.getRoleDispatchList(IRoleDispatchService.OBJTYPE_USERGROUP, groupId, mid);
                    allDispatchers.addAll(dispatchers);
                }
            }
        }

        Iterator<JSONObject> it = allDispatchers.iterator();
        while (it.hasNext()) {
            JSONObject dispatcher = it.next();
            if (dispatcher == null) continue;
            // A dispatch counts when its stored "mid" equals merchantId or one of the merchants on
            // its parent path.
            if (!dispatcher.optString("mid").equals(merchantId) && !isMerchantInPath(parents, dispatcher.optString("mid")))	{
                it.remove();
                continue;
            }
            roles.put(dispatcher.optString("roleId"), dispatcher.optString("roleId"));
        }
        List<String> result = new Vector<String>();
        result.addAll(roles.values());
        return result;
    }

    /**
     * Linear scan comparing mid to the id field of each path entry; an empty path gives false.
     */
    private static boolean isMerchantInPath(List<JSONObject> path, String mid) {
        for (JSONObject c : path) {
            if (c.optString("id").equals(mid)) return true;
        }
        return false;
    }


    /**
     * 检测角色列表中是否有超级管理员角色
     */
    public static boolean isSuperAdminRole(List<String> roleIds) {
        // A null list counts as holding no super role; the two methods below follow the same
        // pattern with their own role id.
        if (roleIds == null) return false;
        for (String roleId : roleIds) {
            if (roleId.equals(IRoleService.ROLE_SUPER_ADMIN))
                return true;
        }
        return false;
    }

    /**
     * 检测角色列表中是否有超级平台商户角色
     */
    public static boolean isSuperMerchantRole(List<String> roleIds) {
        if (roleIds == null) return false;
        for (String roleId : roleIds) {
            if (roleId.equals(IRoleService.ROLE_SUPER_MERCHANT))
                return true;
        }
        return false;
    }

    /**
     * 检测角色列表中是否有超级组织机构角色
     */
    public static boolean isSuperOrganizationRole(List<String> roleIds) {
        if (roleIds == null) return false;
        for (String roleId : roleIds) {
            if (roleId.equals(IRoleService.ROLE_SUPER_ORGANIZATION))
                return true;
        }
        return false;
    }

}
