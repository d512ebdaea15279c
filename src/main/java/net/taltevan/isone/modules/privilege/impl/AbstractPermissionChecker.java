/*
 * Looks up one role's permission state for a module action on a column by walking the column's
 * ancestor path, and is shared by the concrete checkers' check methods.
 */
package net.taltevan.isone.modules.privilege.impl;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.privilege.IPermissionChecker;

import org.json.JSONObject;

public abstract class AbstractPermissionChecker implements IPermissionChecker {

    /**
     * 从栏目路径末端向上查找该角色的权限配置
     *
     * @return 未找到可用的权限配置时返回-1，否则返回配置的state
     * @throws Exception
     */
    int getPrivilege(String columnId, String moduleId, String actionId, JSONObject rolePrivileges, List<JSONObject> columnParents) throws Exception {
        if (rolePrivileges == null)
            return -1;
        // Iterates from the path's last element backwards, so the first applicable entry found,
        // the nearest one, wins.
        for (int i = columnParents.size() - 1; i >= 0; i--) {
            JSONObject c = columnParents.get(i);
            String cid = c.optString("id");
            String privilegeId = IsoneModulesEngine.rolePrivilegeService.getPrivilegeId(cid, moduleId, actionId);
            JSONObject jPrivilege = rolePrivileges.optJSONObject(privilegeId);
            if (jPrivilege != null) {
                String pCid = jPrivilege.optString("columnId");
                String canBeInherited = jPrivilege.optString("inheriteState");
                String s = jPrivilege.optString("state");
                // An entry on the requested column applies regardless of inheriteState; an
                // ancestor's entry applies only if inheriteState is "1", otherwise the walk goes
                // on. A blank state makes parseInt throw NumberFormatException.
                if (pCid.equals(columnId)) {
                    return Integer.parseInt(s);
                } else if (canBeInherited.equals("1")) {
                    return Integer.parseInt(s);
                }
            }
        }
        return -1;
    }
}
