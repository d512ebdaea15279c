/*
 * Serves the open API call that lists user groups, which are the columns under the fixed root
 * "c_100", as a flat list in tree order. getAllUserGroups keeps each merchant's full list in a
 * Pigeon flex-object cache for one hour. It rebuilds the list under a lock by recursing through
 * the column service, with children filtered by the merchant's business range. Each node records
 * its depth (lev) and whether it has children (isParent). When the caller passes fields, exec
 * trims the cached full records afterwards, so the cache always holds every default field.
 */
package net.taltevan.isone.open.user;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.businessrange.BusinessRangeHelper;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取前台的用户分组列表
 * <p/>
 * 分组信息做了缓存，缓存时间为一小时
 */

public class GetUserGroups implements IOpenService {

    /**
     * A single lock key shared by all merchants, so rebuilds for different merchants also wait for
     * one another.
     */
    private static String lockId = "OpenGetUserGroups_PlatformAllUserGroupsCache";


    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String fields = jParamInfo.optString("fields");

        String appMerchantId = jParamInfo.optString("appMerchantId");
        // Groups always start from this root column, whatever the caller sends.
        String columnId = "c_100";
        JSONArray columnList = getAllUserGroups(appMerchantId, columnId);
        if (StringUtils.isNotBlank(fields)) {

            columnList = getFilterColumnList(columnList, fields);
        }
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("groups", columnList);

        return jResult;
    }

    public static JSONArray getAllUserGroups(String merchantId, String columnId) throws Exception {
        // Each merchant has its own cache entry, because the business-range filter makes the list
        // differ by merchant.
        String cacheId = merchantId + "_PlatformAllUserGroupsCache100";
        JSONObject jPlatformAllUserGroups = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
        if (jPlatformAllUserGroups != null) {
            long createTime = jPlatformAllUserGroups.optLong("createTime");
            // 1000 * 60 * 60 = 3,600,000 ms; an entry created 3,599,999 ms ago is still served,
            // while one created 3,600,000 ms ago is rebuilt.
            if (System.currentTimeMillis() - createTime < 1000 * 60 * 60) {
                return jPlatformAllUserGroups.optJSONArray("groups");
            }
        }

        // Only one thread rebuilds at a time; the finally block below releases the lock even when
        // the rebuild throws.
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            //重新再取一次缓存数据，因为可能在锁之前，已经有别的线程更新过了
            jPlatformAllUserGroups = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
            if (jPlatformAllUserGroups != null) {
                long createTime = jPlatformAllUserGroups.optLong("createTime");
                if (System.currentTimeMillis() - createTime < 1000 * 60 * 60) {
                    return jPlatformAllUserGroups.optJSONArray("groups");
                }
            }

            JSONObject cacheObj = new JSONObject();
            cacheObj.put("id", cacheId);
            cacheObj.put("createTime", System.currentTimeMillis());
            // Built with blank fields, so the cached records carry all six default fields and any
            // later field filter can be applied to them.
            List<JSONObject> jGroups = getUserGroups(merchantId, columnId, "");

            cacheObj.put("groups", jGroups);

            // Replaces the cached entry; its createTime starts the next one-hour window.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(cacheId, cacheObj.toString());
            return cacheObj.optJSONArray("groups");
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }


    /**
     * Keeps the tree order of the cached list and returns one trimmed object per group.
     */
    private static JSONArray getFilterColumnList(JSONArray columnList, String fields) throws Exception {
        JSONArray jResult = new JSONArray();
        JSONObject jReturnColumns = getReturnColumns(fields);
        for (int i = 0; i < columnList.length(); i++) {
            JSONObject jColumn = columnList.optJSONObject(i);
            jResult.put(getSmallColumn(jColumn, jReturnColumns));
        }
        return jResult;
    }

    private static List<JSONObject> getUserGroups(String merchantId, String columnId, String fields) throws Exception {
        JSONObject jReturnColumns = getReturnColumns(fields);
        List<JSONObject> columnList = new ArrayList<JSONObject>();
        // Direct children of the root are level 1, their children level 2, and so on.
        int lev = 1;
        getChildren(columnList, merchantId, columnId, jReturnColumns, lev);
        return columnList;
    }


    /**
     * 不设置字段，就返回所有字段
     */
    static JSONObject getReturnColumns(String fields) throws Exception {
        // Unlike AbstractUserGet.getReturnColumns, a blank list here selects all six group fields
        // rather than just one.
        JSONObject returnColumns = new JSONObject();
        if (StringUtils.isBlank(fields)) {
            fields = "id,name,parentId,pos,isParent,lev";
        }
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList) {
            if (!StringUtils.isBlank(field)) {
                returnColumns.put(field, "1");
            }
        }
        return returnColumns;
    }


    /**
     * Depth-first, pre-order: each group is added before its descendants. For root children A
     * (with child A1) and B, the output order is A at lev 1, then A1 at lev 2, then B at lev 1.
     */
    private static void getChildren(List<JSONObject> result, String merchantId, String parentId,
                                    JSONObject jReturnColumns, int lev) throws Exception {
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(parentId);

        // Children are filtered by business range under the "mp_tree" key before they are output
        // or recursed into.
        children = BusinessRangeHelper.filterByBusinessRange(merchantId, children, "mp_tree");


        for (JSONObject jColumn : children) {
            String columnId = jColumn.optString("id");

            // isParent comes from the unfiltered child count, so it can be true even when every
            // child is later removed by the business-range filter.
            ISortList hasChildren = IsoneBaseEngine.columnService.getChildren(columnId);
            boolean isParent = false;
            if (hasChildren.getSize() > 0) {
                isParent = true;
            }
            JSONObject jSmallColumn = getSmallColumn(jColumn, jReturnColumns, isParent, lev);
            result.add(jSmallColumn);
            if (isParent) {
                int newLev = lev + 1;
                getChildren(result, merchantId, columnId, jReturnColumns, newLev);
            }
        }
    }

    private static JSONObject getSmallColumn(JSONObject jColumn, JSONObject returnColumns, boolean isParent, int lev)
            throws Exception {

        // Copies only the requested keys; isParent and lev come from the traversal, not from the
        // column record.
        JSONObject smallColumn = new JSONObject();

        if (jColumn == null || returnColumns == null || returnColumns.length() == 0) {
            return smallColumn;
        }

        if (!returnColumns.isNull("id")) {
            smallColumn.put("id", jColumn.optString("id"));
        }
        if (!returnColumns.isNull("name")) {
            smallColumn.put("name", jColumn.optString("name"));
        }
        if (!returnColumns.isNull("parentId")) {
            smallColumn.put("parentId", jColumn.optString("parentId"));
        }
        if (!returnColumns.isNull("pos")) {
            smallColumn.put("pos", jColumn.optInt("pos"));
        }
        if (!returnColumns.isNull("isParent")) {
            smallColumn.put("isParent", isParent);
        }
        if (!returnColumns.isNull("lev")) {
            smallColumn.put("lev", lev);
        }
        return smallColumn;

    }


    /**
     * 从已带有isParent和lev的分组数据中按字段筛选
     */
    private static JSONObject getSmallColumn(JSONObject jColumn, JSONObject returnColumns) throws Exception {

        // Used on cached records, where isParent and lev are already stored fields, unlike the
        // overload above that takes them as arguments.
        JSONObject smallColumn = new JSONObject();

        if (jColumn == null || returnColumns == null || returnColumns.length() == 0) {
            return smallColumn;
        }

        if (!returnColumns.isNull("id")) {
            smallColumn.put("id", jColumn.optString("id"));
        }
        if (!returnColumns.isNull("name")) {
            smallColumn.put("name", jColumn.optString("name"));
        }
        if (!returnColumns.isNull("parentId")) {
            smallColumn.put("parentId", jColumn.optString("parentId"));
        }
        if (!returnColumns.isNull("pos")) {
            smallColumn.put("pos", jColumn.optInt("pos"));
        }
        if (!returnColumns.isNull("isParent")) {
            smallColumn.put("isParent", jColumn.optBoolean("isParent"));
        }
        if (!returnColumns.isNull("lev")) {
            smallColumn.put("lev", jColumn.optInt("lev"));
        }
        return smallColumn;

    }

}
