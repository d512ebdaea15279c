/*
 * Builds navigation data for a UI: the workspaces a user may open, and columns or organizations
 * annotated with the actions they may run. Workspace JSON comes from the pigeon flex-object store
 * and carries a comma-separated module list, while each column's type supplies its own modules.
 * For a column, the type's modules minus the column's hideModules are intersected with the
 * workspace modules. Their actions are then fetched, kept only if they are menu or navigation
 * entries, filtered by permission, and joined into parallel comma-separated strings stored on the
 * column. Collaborators are injected through setters, which must run before any public method; a
 * few lookups go through static engine fields instead.
 */
package net.taltevan.userinterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.base.column.bean.ColumnType;
import net.taltevan.isone.base.columntype.IColumnTypeService;
import net.taltevan.isone.base.module.IModuleService;
import net.taltevan.isone.base.multilang.LangTools;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessrange.BusinessRangeHelper;
import net.taltevan.isone.modules.businessrange.WorkspaceRangeUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.organization.OrganizationUtil;
import net.taltevan.isone.modules.privilege.actionfilter.ActionFilterHelper;
import net.taltevan.isone.modules.privilege.columnfilter.ChildrenFilterHelper;
import net.taltevan.isone.modules.role.RoleUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class WorkSpaceService implements IWorkspaceService {

    IPigeonEngine pigeon;
    IModuleService moduleService;
    IColumnService columnService;
    IColumnTypeService columnTypeService;
    /**
     * Only the exact string "true" turns on range filtering in getWorkspaces; null or any other
     * value leaves every listed workspace visible.
     */
    String checkWorkspace;

    public void setColumnService(IColumnService columnService) {
        this.columnService = columnService;
    }

    public void setColumnTypeService(IColumnTypeService columnTypeService) {
        this.columnTypeService = columnTypeService;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setModuleService(IModuleService moduleService) {
        this.moduleService = moduleService;
    }

    public void setCheckWorkspace(String checkWorkspace) {
        this.checkWorkspace = checkWorkspace;
    }

    /**
     * Keeps the actions flagged as menu or navigation-button entries and drops all others. The
     * survivors then go through the permission filter for this user, merchant and column, and the
     * filtered list is returned.
     */
    private List<JSONObject> getFilterActions(List<JSONObject> allActions,
                                              String userId, String merchantId, String columnId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        for (JSONObject jAction : allActions) {
            Boolean ismenu = jAction.optBoolean("ismenu");
            Boolean isnavibutton = jAction.optBoolean("isnavibutton");
            if (ismenu == null) {
                ismenu = false;
            }
            if (isnavibutton == null) {
                isnavibutton = false;
            }
            if (ismenu || isnavibutton) {
                result.add(jAction);
            }
        }
        // Permission filtering runs after the flag filter, so the helper only ever sees menu or
        // navigation actions.
        result = ActionFilterHelper.getFilterChildren(result, userId, merchantId,
                columnId);
        return result;
    }

    /**
     * Returns six comma-joined StringBuilders whose i-th entries describe the same action.
     * Example: action A (menu, icon "i1") then B (navigation button, no icon) gives actionIds
     * "A,B", actionNavi "n,y", actionMenus "y,n" and actionIcons "i1,".
     */
    private Map getActions(List<String> moduleIds, String userId, String merchantId, String columnId)
            throws Exception {
        List<JSONObject> allActions = moduleService.getActions(moduleIds);
        allActions = getFilterActions(allActions, userId, merchantId,columnId);
        StringBuilder actionIds = new StringBuilder();
        StringBuilder actionNames = new StringBuilder();
        StringBuilder actionIcons = new StringBuilder();
        StringBuilder actionDatas = new StringBuilder();

        StringBuilder actionNavi = new StringBuilder();
        StringBuilder actionMenu = new StringBuilder();

        // The first kept action is appended without a leading comma; every later one is preceded
        // by a comma in all six builders, so the builders stay aligned.
        boolean first = true;
        for (JSONObject jaction : allActions) {
            String icon = jaction.optString("icon");
            String naviFlag;
            String menuFlag = "n";
            Boolean ismenu = jaction.optBoolean("ismenu");
            Boolean isnavibutton = jaction.optBoolean("isnavibutton");
            if (ismenu == null) {
                ismenu = false;
            }
            if (isnavibutton == null) {
                isnavibutton = false;
            }
            if (!ismenu && !isnavibutton) {
                continue;
            }
            if (isnavibutton) {
                naviFlag = "y";
            } else {
                naviFlag = "n";
            }
            if (ismenu) {
                menuFlag = "y";
            }
            if (first) {
                // getString throws when actionId, name or actionData is absent, which aborts the
                // whole call instead of skipping that action.
                actionIds.append(jaction.getString("actionId"));
                actionNames.append(jaction.getString("name"));
                actionDatas.append(jaction.getString("actionData"));
                actionNavi.append(naviFlag);
                actionMenu.append(menuFlag);
                if (icon != null) {
                    actionIcons.append(icon);
                }
                first = false;
            } else {
                actionIds.append(",");
                actionNames.append(",");
                // The comma is added to the icons builder even when the icon is empty, so icon
                // slots keep the same positions as ids.
                actionIcons.append(",");
                actionDatas.append(",");
                actionNavi.append(",");
                actionMenu.append(",");

                actionIds.append(jaction.getString("actionId"));
                actionNames.append(jaction.getString("name"));
                actionDatas.append(jaction.getString("actionData"));
                actionNavi.append(naviFlag);
                actionMenu.append(menuFlag);

                if (icon != null) {
                    actionIcons.append(icon);
                }
            }
        }
        // The menu flags are stored under the key "actionMenus", the name every caller reads back.
        HashMap ret = new HashMap();
        ret.put("actionIds", actionIds);
        ret.put("actionNames", actionNames);
        ret.put("actionIcons", actionIcons);
        ret.put("actionDatas", actionDatas);
        ret.put("actionNavi", actionNavi);
        ret.put("actionMenus", actionMenu);

        return ret;
    }


    /**
     * Returns null when the type is missing or has no modules; callers treat null as "this column
     * gets no action fields".
     */
    private String[] getColumnModules(JSONObject jColumnType) throws Exception {
        if (jColumnType == null){
            return null;
        }
        String modules = jColumnType.optString("modules");
        if (StringUtils.isBlank(modules)) {
            return null;
        }
        return modules.split(",");
    }


    /**
     * Null only for a missing type; a type without the key yields an empty string, and callers
     * copy the value only when it is not blank.
     */
    String getDefaultActionId(JSONObject jColumnType) throws Exception{
        if (jColumnType == null) {
            return null;
        }
        return jColumnType.optString("defaultAction");
    }

    String getDefaultActionModuleId(JSONObject jColumnType) throws Exception{
        if (jColumnType == null) {
            return null;
        }
        return jColumnType.optString("defaultActionModule");
    }

    /**
     * Keeps the entries of modules1 that also occur in modules2, in modules1's order. Example:
     * workspace [a,b,c] and column [c,a] give [a,c]. A value repeated in modules1 is added once
     * per repeat.
     */
    List<String> intersec(String[] modules1, String[] modules2){
        ArrayList result = new ArrayList();
        for(int i=0; i<modules1.length; i++){
            String m1 = modules1[i];
            for(int j=0; j < modules2.length; j++){
                String m2 = modules2[j];
                if(m1.equals(m2)){
                    result.add(m1);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Drops every source module named in the comma-separated hide list and rebuilds the array from
     * a joined string. Example: [a,b,c] with "b" gives "a,c" and then [a,c]. If every module is
     * hidden, splitting the empty string yields a single empty entry.
     */
    String[] filterHideModules(String[] srcModules, String hideModules) {
        if (StringUtils.isBlank(hideModules)) {
            return srcModules;
        }
        String[] hModules = hideModules.split(",");
        String result = "";
        for (int i=0; i<srcModules.length; i++) {
            String m1 = srcModules[i];
            boolean isHide = false;
            for (int j=0; j<hModules.length; j++) {
                String m2 = hModules[j];
                if (m1.equals(m2)) {
                    isHide = true;
                    break;
                }
            }
            if (!isHide) {
                if (result.length() > 0) {
                    result += "," + m1;
                } else {
                    result += m1;
                }
            }
        }
        return result.split(",");
    }

    /**
     * Annotates one column with the actions available to it inside the given workspace and returns
     * the same JSON object, now modified.
     */
    @Override
    public JSONObject getColumnAndActions(String columnId, String workspace, String lang, String merchantId, String userId) throws Exception {

        JSONObject jcolumn = columnService.getColumn(columnId);
        if (jcolumn == null) {
            throw new Exception("column does not exists:" + columnId);
        }
        boolean hideAction = jcolumn.optBoolean("hideAction");
        // A column that hides its actions is returned before the workspace is read and before its
        // name is localized.
        if (hideAction) {
            return jcolumn;
        }
        // The workspace content must parse as JSON and hold "modules"; getString throws otherwise.
        JSONObject jwks = new JSONObject(pigeon.getFlexObjectFactory().getContent(workspace));
        String[] workspaceModules = jwks.getString("modules").split(",");
        if (lang != null) {
            String name = LangTools.getStringX(jcolumn, "name", lang);
            jcolumn.put("name", name);
        }
        JSONObject jColumnType = columnTypeService.getColumnType(jcolumn.optString("columntype"));
        String[] columnModules = getColumnModules(jColumnType);
        // A column whose type supplies no modules is returned with its localized name but without
        // any action fields.
        if (columnModules == null) {
            return jcolumn;
        }
        String defaultAction = getDefaultActionId(jColumnType);
        String defaultActionModule = getDefaultActionModuleId(jColumnType);
        String hideModules = jcolumn.optString("hideModules");
        columnModules = filterHideModules(columnModules, hideModules);
        List<String> effectiveModules = intersec(workspaceModules, columnModules);
        // The column id is passed down so that permission filtering is scoped to this column.
        Map actions = getActions(effectiveModules, userId, merchantId, columnId);
        jcolumn.put("actionIds", actions.get("actionIds"));
        jcolumn.put("actionNames", actions.get("actionNames"));
        jcolumn.put("actionIcons", actions.get("actionIcons"));
        jcolumn.put("actionDatas", actions.get("actionDatas"));
        jcolumn.put("actionNavi", actions.get("actionNavi"));
        jcolumn.put("actionMenus", actions.get("actionMenus"));

        if (StringUtils.isNotBlank(defaultAction)) {
            jcolumn.put("defaultAction", defaultAction);
        }
        if (StringUtils.isNotBlank(defaultActionModule)) {
            jcolumn.put("defaultActionModule", defaultActionModule);
        }
        return jcolumn;
    }

    /**
     * Loads all children of a column, or of the workspace's defaultRoot when columnId is null. It
     * then narrows them by business range and permission, annotates each visible child with
     * actions, and appends search counts. The returned list holds the same objects, now modified,
     * and may contain null entries, which are skipped.
     */
    @Override
    public List getColumnsAndActions(String workspace, String columnId, String lang, String userId, String merchantId) throws Exception {
        JSONObject jwks = new JSONObject(pigeon.getFlexObjectFactory().getContent(workspace));
        if (columnId == null) {
            columnId = jwks.getString("defaultRoot");
        }
        // The root lookup uses the static engine column service, while the children come from the
        // injected one.
        JSONObject jcol = IsoneBaseEngine.columnService.getColumn(columnId);
        if (jcol == null) {
            throw new Exception("column does not exists:" + columnId);
        }

        Boolean isPerMerchant = jcol.optBoolean("isPerMerchant");
        String[] workspaceModules = jwks.getString("modules").split(",");
        List<JSONObject> children = null;
        // Columns flagged isPerMerchant load the children belonging to this merchant; other
        // columns load children shared by all merchants.
        if (isPerMerchant != null && isPerMerchant) {

            children = columnService.getAllColumnChildren(merchantId, columnId);
        } else {
            children = columnService.getAllColumnChildren(columnId);
        }
        String columnType = jcol.optString("columntype");
        // Merchants other than head_merchant see only children inside their business range, and
        // only under these two column types, each checked against its own tree name.
        if (!merchantId.equals("head_merchant")) {
            if(columnType.equals("coltype_standardProduct")){
                children = BusinessRangeHelper.filterByBusinessRange(merchantId, children, "mp_tree");
            }
            else if(columnType.equals("coltype_InfoMgt")){
                children = BusinessRangeHelper.filterByBusinessRange(merchantId, children, "mInfo_tree");
            }
        }
        // This permission filter runs after the business-range filter and may return null, which
        // makes the method return null.
        children = ChildrenFilterHelper.getFilterChildren(children, userId, merchantId);
        // Shared across the loop: once one search-count lookup fails, the remaining children get a
        // count of 0 without further lookups.
        boolean flag = true;
        if (children != null) {
            for (JSONObject jcolumn : children) {
                if (jcolumn == null) {
                    continue;
                }
                // The workspace id is stamped before the hideAction check, so hidden children
                // carry it too; hidden children also skip the search count.
                jcolumn.put("workspace", workspace);
                boolean hideAction = jcolumn.optBoolean("hideAction");
                if (hideAction) {
                    continue;
                }
                JSONObject jColumnType = columnTypeService.getColumnType(jcolumn.getString("columntype"));
                String[] columnModules = getColumnModules(jColumnType);
                String defaultAction = getDefaultActionId(jColumnType);
                String defaultActionModule = getDefaultActionModuleId(jColumnType);
                // Name localization and the action fields apply only when the column type supplies
                // modules.
                if (columnModules != null) {
                    String hideModules = jcolumn.optString("hideModules");
                    columnModules = filterHideModules(columnModules, hideModules);
                    List<String> effectiveModules = intersec(workspaceModules, columnModules);
                    if (lang != null) {
                        String name = LangTools.getStringX(jcolumn, "name", lang);
                        jcolumn.put("name", name);
                    }
                    Map actions = getActions(effectiveModules, userId, merchantId, jcolumn.optString("id"));
                    jcolumn.put("actionIds", actions.get("actionIds"));
                    jcolumn.put("actionNames", actions.get("actionNames"));
                    jcolumn.put("actionIcons", actions.get("actionIcons"));
                    jcolumn.put("actionDatas", actions.get("actionDatas"));
                    jcolumn.put("actionNavi", actions.get("actionNavi"));
                    jcolumn.put("actionMenus", actions.get("actionMenus"));

                    if (StringUtils.isNotBlank(defaultAction)) {
                        jcolumn.put("defaultAction", defaultAction);
                    }
                    if (StringUtils.isNotBlank(defaultActionModule)) {
                        jcolumn.put("defaultActionModule", defaultActionModule);
                    }
                }
                // Runs for every non-hidden child, including those whose type has no modules.
                flag = reclColumnName(jcolumn, merchantId, userId, flag);
            }
        }
        return children;
    }

    /**
     * Works like getColumnsAndActions but over an organization's children. The organization is
     * only checked for existence. Children pass through the organization filter and then the
     * general permission filter, and no search counts are added. Each child must carry
     * "columntype", since getString throws without it.
     */
    @Override
    public List getOrganizationsAndActions(String workspace, String organizationId, String lang, String userId, String merchantId) throws Exception {
        JSONObject jwks = new JSONObject(pigeon.getFlexObjectFactory().getContent(workspace));
        JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(organizationId);
        if (jOrganization == null) {
            throw new Exception("organization does not exists:" + organizationId);
        }

        String[] workspaceModules = jwks.getString("modules").split(",");
        List<JSONObject> children = IsoneModulesEngine.organizationService.getAllOrganizationChildren(organizationId);
        //过滤组织
        children = ChildrenFilterHelper.getFilterOrganizationChildren(children, userId, merchantId);
        // Both filters run in sequence; a null result from them makes the method return null.
        children = ChildrenFilterHelper.getFilterChildren(children, userId, merchantId);
        if (children != null) {
            for (JSONObject jcolumn : children) {
                if (jcolumn == null) {
                    continue;
                }
                jcolumn.put("workspace", workspace);
                boolean hideAction = jcolumn.optBoolean("hideAction");
                if (hideAction) {
                    continue;
                }
                JSONObject jColumnType = columnTypeService.getColumnType(jcolumn.getString("columntype"));
                String[] columnModules = getColumnModules(jColumnType);
                String defaultAction = getDefaultActionId(jColumnType);
                String defaultActionModule = getDefaultActionModuleId(jColumnType);
                if (columnModules != null) {
                    String hideModules = jcolumn.optString("hideModules");
                    columnModules = filterHideModules(columnModules, hideModules);
                    List<String> effectiveModules = intersec(workspaceModules, columnModules);
                    if (lang != null) {
                        String name = LangTools.getStringX(jcolumn, "name", lang);
                        jcolumn.put("name", name);
                    }
                    Map actions = getActions(effectiveModules, userId, merchantId, jcolumn.optString("id"));
                    jcolumn.put("actionIds", actions.get("actionIds"));
                    jcolumn.put("actionNames", actions.get("actionNames"));
                    jcolumn.put("actionIcons", actions.get("actionIcons"));
                    jcolumn.put("actionDatas", actions.get("actionDatas"));
                    jcolumn.put("actionNavi", actions.get("actionNavi"));
                    jcolumn.put("actionMenus", actions.get("actionMenus"));

                    if (StringUtils.isNotBlank(defaultAction)) {
                        jcolumn.put("defaultAction", defaultAction);
                    }
                    if (StringUtils.isNotBlank(defaultActionModule)) {
                        jcolumn.put("defaultActionModule", defaultActionModule);
                    }
                }
            }
        }
        return children;
    }

    /**
     * Lists workspaces from a sorted list chosen by merchant kind. When range checking applies, it
     * keeps only the workspaces the user's range marks "Y". Each returned workspace JSON gets
     * empty action strings.
     */
    @Override
    public List<JSONObject> getWorkspaces(String userId, String merchantId)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        String listName = "workspaces";
        JSONObject jRange = null;
        boolean needCheckWorkspace = false;
        // Merchant ids other than head_merchant read "merchant_workspaces", or
        // "organization_workspaces" when they start with "og_"; head_merchant reads "workspaces".
        if (!StringUtils.equals(merchantId, "head_merchant")) {//当前是商家模式
            listName = "merchant_workspaces";
            if (merchantId.startsWith("og_")) {
                listName = "organization_workspaces";
            }
            // Range checking is skipped for super merchant admins here and for super admins in the
            // head_merchant branch.
            if (checkWorkspace != null && checkWorkspace.equals("true")) {
                if (!isSuperMerchantAdmin(merchantId, userId)) {
                    jRange = getWorkspaceRange(merchantId, userId);
                    needCheckWorkspace = true;
                }
            }
        } else {
            if (checkWorkspace != null && checkWorkspace.equals("true")) {
                if (!isSuperAdmin(merchantId, userId)) {
                    jRange = getWorkspaceRange(merchantId, userId);
                    needCheckWorkspace = true;
                }
            }
        }
        // The list is read from index 0 to -1, and every entry's objid is the id of a workspace
        // flex object.
        ISortList iworkspaces = pigeon.getListFactory().getList(listName, true);
        List<SortListObject> lsWorkspaces = iworkspaces.getRange(0, -1);
        for (SortListObject sobj : lsWorkspaces) {
            String wid = sobj.getObjid();
            if (needCheckWorkspace) {
                // A null range (owner not found) fails this check for every workspace, so the
                // result is empty.
                boolean ok = checkWorkspace(jRange, wid);
                if (!ok) {
                    continue;
                }
            }
            JSONObject jwks = new JSONObject(pigeon.getFlexObjectFactory().getContent(wid));
            String modules = jwks.getString("modules");
            String[] moduleIds = modules.split(",");
            List<JSONObject> allActions = new Vector<JSONObject>();
            for (String moduleId : moduleIds) {
                List<JSONObject> actions = moduleService.getActions(moduleId);
                allActions.addAll(actions);
            }
            StringBuilder actionIds = new StringBuilder();
            StringBuilder actionNames = new StringBuilder();
            StringBuilder actionIcons = new StringBuilder();
            StringBuilder actionDatas = new StringBuilder();
            StringBuilder actionMenus = new StringBuilder();
            // the workspace is returned with empty action lists
            jwks.put("actionIds", actionIds.toString());
            jwks.put("actionNames", actionNames.toString());
            jwks.put("actionDatas", actionDatas.toString());
            jwks.put("actionIcons", actionIcons.toString());
            jwks.put("actionMenus", actionMenus.toString());
            result.add(jwks);
        }
        return result;
    }


    /**
     * A workspace is allowed only when the range maps its id to exactly "Y"; a missing key yields
     * an empty string and is rejected.
     */
    private boolean checkWorkspace(JSONObject jRange, String workspaceId) throws Exception {
        if (jRange != null) {
            String ok = jRange.optString(workspaceId);
            if (ok.equals("Y")) {
                return true;
            }
        }
        return false;
    }

    /**
     * User u_0 always counts as super admin; any other user does so only when RoleUtil judges
     * their system roles in this merchant to contain a super-admin role.
     */
    private boolean isSuperAdmin(String merchantId, String userId) throws Exception {
        if (userId.equals("u_0")) {
            return true;
        } else {
            List<String> roleIds = RoleUtil.getSystemRoles(userId, merchantId);
            if (RoleUtil.isSuperAdminRole(roleIds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decided only by fixed ids, with no role lookup: user u_0 anywhere, or user u_1 in merchant
     * m_100.
     */
    private boolean isSuperMerchantAdmin(String merchantId, String userId) throws Exception {
        if (userId.equals("u_0")) {
            return true;
        }
        if (merchantId.equals("m_100") && userId.equals("u_1")) {
            return true;
        }
        return false;
    }

    /**
     * Chooses where the workspace range set id comes from. For head_merchant it is the user
     * record. For "og_" ids it is the organization. For m_100, when the app is not multi-merchant,
     * it is the user record again; otherwise it is the merchant record. A missing organization or
     * merchant returns null; a missing user passes a null set id on.
     */
    private JSONObject getWorkspaceRange(String merchantId, String userId) throws Exception {
        String businessSetId = null;
        if (merchantId.equals("head_merchant")) {
            JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId);
            if (jUser != null) {
                businessSetId = jUser.optString("workspaceRangeSetId");
            }
        } else if (merchantId.startsWith("og_")) {
            JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(merchantId);
            if (jOrganization == null) {
                return null;
            }
            businessSetId = OrganizationUtil.getOrganizationWorkspaceRange(jOrganization);
        } else if ((!MerchantSysArgumentUtil.isAppMulMerchant()) && merchantId.equals("m_100")) {
            JSONObject jUser = IsoneModulesEngine.adminService.getUser(userId);
            if (jUser != null) {
                businessSetId = jUser.optString("workspaceRangeSetId");
            }
        } else {
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            }
            businessSetId = MerchantValueUtil.getMerchantWorkspaceRange(jMerchant);
        }
        // WorkspaceRangeUtil turns the set id into a JSON object that maps workspace ids to flags.
        return WorkspaceRangeUtil.getRange(businessSetId);
    }

    /**
     * Appends a red count span to a column's name when its type string resolves through
     * ColumnType.valueOf. It keeps the plain name in jName and the number in jCount. Returns the
     * updated flag for the next column.
     */
    private boolean reclColumnName(JSONObject jcolumn, String merchantId, String userId, boolean flag) {
        String columnTypeStr = jcolumn.optString("columntype");
        String searchId = jcolumn.optString("id");
        long count = 0;
        if (StringUtils.isNotBlank(columnTypeStr) &&
                StringUtils.isNotBlank(searchId)) {
            try {
                ColumnType columnGenre = ColumnType.valueOf(columnTypeStr);
                // While flag is true, the merchant is replaced by the first merchant listed for
                // this admin, if any, before counting.
                if (flag) {
                    try {
                        ISortList adminList = IsoneModulesEngine.supplierAdminService.getMerchantByAdmin(userId);
                        List<SortListObject> lst = adminList.getRange(0, (int) adminList.getSize());
                        if (lst.size() > 0) {
                            SortListObject sortlstobject = lst.get(0);
                            if (sortlstobject != null) {
                                merchantId = sortlstobject.getObjid();
                            }
                        }
                        count = columnGenre.getCount(merchantId, searchId);
                    } catch (Exception e) {
                        flag = false;
                    }
                }
                jcolumn.put("isSearchCount", "yes");
                jcolumn.put("jName", jcolumn.optString("name"));
                // Example: name "Shoes", id "c1" and count 3 give "Shoes<span
                // style='color:#f00;display:inline-block' name=c1_searchId>(3)</span>".
                jcolumn.put("name", jcolumn.optString("name") + "<span style='color:#f00;display:inline-block' name=" +
                        searchId + "_searchId" +
                        ">" + "(" + count + ")" + "</span>");
                jcolumn.put("jCount", count);
            } catch (Exception e) {
            }
        }
        return flag;
    }
}
