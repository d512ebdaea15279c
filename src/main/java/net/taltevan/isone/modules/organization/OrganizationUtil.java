/*
 * Static helpers that read fields from organization JSON records and answer simple checks on them.
 * A null record counts as deleted and reads as empty for every field. Two helpers call the shared
 * services: one compares a new name against a parent's children, and the other walks a column path
 * toward the organization root to pick the organization used at login.
 */
package net.taltevan.isone.modules.organization;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

public class OrganizationUtil {
    /**
     * A null record counts as deleted, and a record without the flag reads as not deleted.
     */
    public static boolean isDeleted(JSONObject jOrganization) throws Exception {
        if (jOrganization == null) return true;
        return jOrganization.optBoolean("isDeleted");
    }

    /**
     * Login is refused only for a null or deleted record.
     */
    public static boolean isCanLogin(JSONObject jOrganization) throws Exception {
        if (isDeleted(jOrganization)) return false;
        return true;
    }

    /**
     * 判断商家空间是否重名
     */
    public static boolean isExistOrganization(String parentOrganizationId, String newOrganizationName) throws Exception {
        // Only entries in the parent's child list are checked, and the match is exact and
        // case-sensitive, so "Shop" and "shop" are not duplicates.
        List<JSONObject> allList = IsoneModulesEngine.organizationService.getAllOrganizationChildren(parentOrganizationId);
        for (JSONObject jOrganization : allList) {
            String name = jOrganization.optString("name");
            if (name.equals(newOrganizationName)) {
                return true;
            }
        }
        return false;
    }

    public static String getRootAdmin(JSONObject jOrganization) throws Exception {
        if (jOrganization == null) return "";
        return jOrganization.optString("rootAdmin");
    }

    /**
     * 获取用户登录时指定要访问的商家空间的id
     *
     * @param loginOrganizationId    用户登录时指定的所属商家空间id
     * @param selectedOrganizationId 用户登录时选择的要访问的商家空间id
     * @return String 若选择的商家空间是所属商家空间的上级，返回所属商家空间id，否则返回选择的商家空间id
     */
    public static String getAvailableOrganizationIdByLogin(String loginOrganizationId, String selectedOrganizationId)
            throws Exception {
        // If the selected id appears anywhere on the login organization's path to the root, the
        // login id is returned; an id not on that path is returned unchanged.
        List<JSONObject> beforeColumnParents = IsoneBaseEngine.columnService.getColumnPath(loginOrganizationId,
                OrganizationGlobal.ORGANIZATION_ROOT);
        for (JSONObject jTempOrg : beforeColumnParents) {
            String orgId = jTempOrg.optString("id");
            if (selectedOrganizationId.equals(orgId)) {
                return loginOrganizationId;
            }
        }
        return selectedOrganizationId;
    }

    /**
     * As with the other getters here, a null record or an absent field yields an empty string.
     */
    public static String getOrganizationWorkspaceRange(JSONObject jOrganization) throws Exception {
        if (jOrganization == null) return "";
        return jOrganization.optString("workspaceRangeSetId");
    }

    public static String getOrganizationInfoBusinessRange(JSONObject jOrganization) throws Exception {
        if (jOrganization == null) return "";
        return jOrganization.optString("infoBusinessRangeSetId");
    }

    public static String getDomain(JSONObject jOrganization) throws Exception {
        if (jOrganization == null) {
            return "";
        }
        return jOrganization.optString("subDomain");
    }

}
