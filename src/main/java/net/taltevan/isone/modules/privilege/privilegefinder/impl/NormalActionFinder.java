/*
 * Finds the action definition a request targets. The action id and column come from the finder
 * config, not the request; the column's type gives a list of module ids, and each module's actions
 * array is scanned for a matching actionId.
 */
package net.taltevan.isone.modules.privilege.privilegefinder.impl;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.privilege.actionfilter.ActionUtil;
import net.taltevan.isone.modules.privilege.privilegefinder.IFinder;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalActionFinder implements IFinder {

    @Override
    public Object getObject(ServletRequest request, ServletResponse response, JSONObject actionFinder) throws Exception {
        String actionId = actionFinder.optString("actionId");
        JSONObject column = actionFinder.optJSONObject("column");

        // baseAction is answered before the column is examined, so it resolves even when the
        // config has no column.
        if (actionId.equals("baseAction"))
            return ActionUtil.getBaseAction();

        String[] moduleIds = getModuleIds(column);
        if (moduleIds == null)
            return null;
        // Modules are searched in the order the column type returns them, and the first match
        // wins; modules and entries that are missing or not objects are skipped.
        for (int i = 0; i < moduleIds.length; i++) {
            JSONObject jModule = IsoneBaseEngine.moduleService.getModule(moduleIds[i]);
            if (jModule == null)
                continue;
            String moduleId = jModule.optString("id");
            JSONArray jActions = jModule.optJSONArray("actions");
            if (jActions == null)
                continue;
            for (int j = 0; j < jActions.length(); j++) {
                JSONObject action = jActions.optJSONObject(j);
                if (action == null)
                    continue;
                if (action.optString("actionId").equals(actionId)) {
                    // The returned action carries the id of the module it was found in, read from
                    // that module's own id field.
                    action.put("moduleId", moduleId);
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * 根据栏目获取子模块信息
     *
     * @param column 栏目对象
     * @return 子模块Id数组
     * @throws Exception
     */
    private String[] getModuleIds(JSONObject column) throws Exception {
        if (column == null)
            return null;
        String columnTypeId = column.optString("columntype");
        // A column without a columntype is logged to standard output and yields null, so the whole
        // lookup returns null.
        if (StringUtils.isBlank(columnTypeId)) {
            System.out.println(".....................columnId=" + column.optString("id") + " columntype is not config");
            return null;
        }
        String[] moduleIds = IsoneBaseEngine.columnTypeService.getModules(columnTypeId);
        return moduleIds;
    }
}
