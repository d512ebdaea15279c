/*
 * Wraps IsoneBaseEngine's column and module services for page code. Column lookups use the
 * merchant-scoped service overloads when merchantId is non-blank, and the global ones otherwise.
 * getBatchColumnChildrenList reads the children of many columns in one batch and splits the result
 * per parent. getModule either returns a stored module or, for ids containing helper_, builds a
 * helper module whose actions come from getActions. getActions filters the actions of the helper's
 * child modules and removes duplicates.
 */
package net.taltevan.isone.functions.column;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessrange.BusinessRangeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnFunction {

    public static List<JSONObject> getColumnChildrenList(String columnId, String merchantId) throws Exception {
        // A blank columnId gets an empty list without reaching the service.
        if (StringUtils.isNotBlank(columnId)) {
            List<JSONObject> list = new Vector<>();
            if (StringUtils.isBlank(merchantId)) {
                list = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
            } else {
                list = IsoneBaseEngine.columnService.getAllColumnChildren(merchantId, columnId);
            }
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    public static List<JSONObject> getFilterColumnChildrenList(String columnId, String merchantId, String rangeType) throws Exception {
        if (StringUtils.isNotBlank(columnId)) {
            List<JSONObject> children;
            if (StringUtils.isBlank(merchantId)) {
                children = IsoneBaseEngine.columnService.getAllColumnChildren(columnId);
            } else {
                children = IsoneBaseEngine.columnService.getAllColumnChildren(merchantId, columnId);
            }

            // merchantId is passed to the filter even when blank, in which case the children came
            // from the global service.
            return BusinessRangeHelper.filterByBusinessRange(merchantId, children, rangeType);
        } else {
            return new ArrayList<>();
        }
    }

    public static ConcurrentHashMapExt getBatchColumnChildrenList(List<JSONObject> columnList, String merchantId) {
        // Maps each parent column id to the list of its child column objects; parents without
        // children get no key.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            if (columnList != null && columnList.size() > 0) {
                List<String> childIds = new Vector<>();
                // parents records, in order, each non-empty parent's id and child count, so the
                // single batch result can be cut back into per-parent slices.
                List<JSONObject> parents = new Vector<>();
                for (JSONObject jColumn : columnList) {
                    String id = jColumn.optString("id");
                    ISortList iSortList = null;
                    if (StringUtils.isBlank(merchantId)) {
                        iSortList = IsoneBaseEngine.columnService.getChildren(id);
                    } else {
                        iSortList = IsoneBaseEngine.columnService.getChildren(merchantId, id);
                    }
                    List<SortListObject> list = iSortList.getRange(0, -1);
                    if (list.size() == 0) {
                        continue;
                    }
                    List<String> objIds = Util.getIds(list);
                    JSONObject size2column = new JSONObject();
                    size2column.put("objId", id);
                    size2column.put("size", objIds.size());
                    parents.add(size2column);
                    childIds.addAll(objIds);
                }
                // One batch read fetches all the children. The slicing below relies on it
                // returning one object per id, in the same order.
                List<JSONObject> result = IsoneBaseEngine.columnService.getListDataByIds(childIds, false);

                // i is the running offset into result. If column A has 2 children, B none and C 3,
                // then A gets result[0..2) and C gets result[2..5).
                int i = 0;
                for (int j = 0; j < parents.size(); j++) {
                    JSONObject jSize2Column = parents.get(j);
                    String objId = jSize2Column.optString("objId");
                    int size = jSize2Column.optInt("size");
                    // subList returns a view of result, so all stored lists share the one batch
                    // list.
                    List<JSONObject> tempResult = result.subList(i, i + size);
                    model.put(objId, tempResult);
                    i = size + i;
                }
            }
        } catch (Exception e) {
            // If the batch returns fewer objects than ids, subList throws and the map keeps only
            // the slices put before that.
            e.printStackTrace();
        }
        return model;
    }

    public static JSONObject getColumn(String columnId) throws Exception {
        return IsoneBaseEngine.columnService.getColumn(columnId);
    }

    public static List getColumnPath(String columnId, String fromId, boolean first) {
        List result = new Vector();
        try {
            result = IsoneBaseEngine.columnService.getColumnPath(columnId, fromId, first);
        } catch (Exception e) {
            // Unlike the batch method, this one rethrows failures as unchecked exceptions instead
            // of swallowing them.
            throw new RuntimeException(e);
        }
        return result;
    }

    public static String getColumnNamePath(String columnId, String fromId, String px) throws Exception {
        // A blank columnId returns an empty string without calling the service; px is passed
        // through unchanged.
        if (StringUtils.isNotBlank(columnId)) {
            return IsoneBaseEngine.columnService.getColumnNamePath(columnId, fromId, px);
        }
        return "";
    }

    public static String getColumnNamePathWithoutFirst(String columnId, String fromId, String px) throws Exception {
        if (StringUtils.isNotBlank(columnId)) {
            return IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(columnId, fromId, px);
        }
        return "";
    }

    public static JSONObject getModule(String moduleId) throws Exception {
        JSONObject jsonObject = null;
        // Any id containing helper_ anywhere is treated as a helper; a null moduleId makes
        // contains throw.
        if (moduleId.contains("helper_")) {
            // The helper's parts are read, in stored order, from the list named moduleId_children.
            ISortList list = StaticPigeonEngine.pigeon.getListFactory().getList(moduleId + "_children", true);
            List<SortListObject> sortList = list.getRange(0, (int) list.getSize());
            List<String> moduleIds = new ArrayList<>();
            jsonObject = new JSONObject();
            jsonObject.put("id", moduleId);
            String showaction = "";
            String notshowaction = "";
            JSONArray jsonArrayAction = new JSONArray();
            for (SortListObject s : sortList) {
                String content = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(s.getObjid());
                JSONObject jModules = StringUtils.isNotBlank(content) ? new JSONObject(content) : null;
                if (jModules != null) {
                    moduleIds.add(jModules.optString("id"));
                    // Every child record overwrites name, even with an empty value. showaction,
                    // notshowaction and addaction change only when a record has a non-blank or
                    // present value. In each case the last such record wins.
                    jsonObject.put("name", jModules.optString("helpermodulename"));
                    if (StringUtils.isNotBlank(jModules.optString("showaction")))
                        showaction = jModules.optString("showaction");
                    if (StringUtils.isNotBlank(jModules.optString("notshowaction")))
                        notshowaction = jModules.optString("notshowaction");
                    if (jModules.optJSONArray("addaction") != null) {
                        jsonArrayAction = jModules.optJSONArray("addaction");
                    }
                }
            }
            // The actions of all child modules are filtered by the collected show and hide lists,
            // and then the addaction objects are appended without filtering.
            List<JSONObject> actions = getActions(moduleIds, showaction, notshowaction);
            if (jsonArrayAction.length() > 0) {
                for (int i = 0; i < jsonArrayAction.length(); i++) {
                    JSONObject jAction = jsonArrayAction.optJSONObject(i);
                    if (jAction != null)
                        actions.add(jAction);
                }
            }
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(actions);
            jsonObject.put("actions", actions);
        } else {
            // Ids that are not helpers are returned as the module service stores them.
            jsonObject = IsoneBaseEngine.moduleService.getModule(moduleId);
        }
        return jsonObject;
    }

    //过滤掉但showaction与notshowaction有值时
    public static List<JSONObject> getActions(List<String> moduleIds, String showaction, String notshowaction) throws Exception {
        // moduleSet holds the actionIds already taken. An action shared by several modules is kept
        // once, tagged with the first module in the order the service returns the modules.
        Set<String> moduleSet = new HashSet<String>();
        List<JSONObject> result = new Vector();
        List<JSONObject> modules = IsoneBaseEngine.moduleService.getListDataByIds(moduleIds, false);
        for (JSONObject jModule : modules) {
            JSONArray jActions = jModule.optJSONArray("actions");
            if (jActions != null) {
                for (int i = 0; i < jActions.length(); i++) {
                    JSONObject jAction = jActions.optJSONObject(i);
                    if (jAction != null) {
                        // Both lists are matched as actionId followed by a comma, so a list such
                        // as a1,a3, must end each id with a comma. An id in notshowaction is
                        // dropped, and a non-blank showaction keeps only the ids it names.
                        // notshowaction must not be null.
                        if (!notshowaction.contains(jAction.optString("actionId") + ",")) {
                            if (StringUtils.isNotBlank(showaction)) {
                                if (showaction.contains(jAction.optString("actionId") + ",")) { //包含在show中
                                    if (moduleSet.add(jAction.optString("actionId"))) {
                                        // Writing moduleId changes the action object taken from
                                        // the module data itself.
                                        jAction.put("moduleId", jModule.optString("id"));
                                        result.add(jAction);
                                    }
                                }
                            } else if (moduleSet.add(jAction.optString("actionId"))) { //同一actionId只加入一次
                                jAction.put("moduleId", jModule.optString("id"));
                                result.add(jAction);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
