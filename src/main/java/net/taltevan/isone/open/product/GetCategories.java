/*
 * Serves a merchant's category tree under c_10000 as a flat list for the open API.
 * getMerchantAllCategories walks the tree depth first, filters it by the merchant's business
 * range, and keeps the result in a shared cache for one hour behind a lock. exec then optionally
 * narrows each entry to the requested fields. Every cached entry is built with the same seven
 * fields, so one cached list can serve any field selection among them.
 */
package net.taltevan.isone.open.product;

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

public class GetCategories extends AbstractCategoryGet implements IOpenService {

    /**
     * A single lock id is shared by all merchants, so concurrent cache rebuilds for different
     * merchants run one after another.
     */
    private static String lockId = "OpenGetCategories_MerchantAllProductCategoriesCache";

    /**
     * With blank fields, the cached entries are returned as stored, with all seven fields.
     * Otherwise each entry is copied through the two-argument getSmallColumn.
     */
    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String columnId = "c_10000";

        JSONArray columnList = getMerchantAllCategories(appMerchantId, columnId);

        if (StringUtils.isNotBlank(fields)) {
            columnList = getFilterColumnList(columnList, fields);
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("cats", columnList);

        return jResult;
    }

    //缓存起来，一小时内有效
    public static JSONArray getMerchantAllCategories(String merchantId, String columnId) throws Exception {

        String cacheId = merchantId + "_MerchantAllProductCategoriesCache100";
        JSONObject jMerchantAllCategories = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());

        if (jMerchantAllCategories != null) {
            long createTime = jMerchantAllCategories.optLong("createTime");
            // Age is measured from createTime. For example, with createTime 1,000,000 ms and now
            // 4,500,000 ms, the age is 3,500,000 ms, which is below the 3,600,000 ms hour, so the
            // cached cats are returned.
            if (System.currentTimeMillis() - createTime < 3600000L) {
                return jMerchantAllCategories.optJSONArray("cats");
            }
        }

        // The lock is taken only after a miss or a stale entry. The cache is read again inside the
        // lock because another thread may have rebuilt it while this one waited; without that
        // second check, every waiting thread would repeat the full tree walk.
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);

        try {

            jMerchantAllCategories = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());

            if (jMerchantAllCategories != null) {
                long createTime = jMerchantAllCategories.optLong("createTime");
                if (System.currentTimeMillis() - createTime < 3600000L) {
                    return jMerchantAllCategories.optJSONArray("cats");
                }
            }

            String fields = "id,name,parentId,pos,isParent,lev,attrTemplateId";
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("id", cacheId);
            // createTime is taken before the walk starts, so the one-hour window counts from the
            // start of the rebuild.
            cacheObj.put("createTime", System.currentTimeMillis());

            List<JSONObject> jCats = getCategories(merchantId, columnId, fields);

            cacheObj.put("cats", jCats);

            //保存至缓存
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(cacheId, cacheObj.toString());
            // The returned array is read from the in-memory object just saved, not reloaded from
            // the cache.
            return cacheObj.optJSONArray("cats");

        } finally {
            // Unlock sits in finally, so the lock is released both on the early return inside try
            // and when the rebuild throws.
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    private static JSONArray getFilterColumnList(JSONArray columnList, String fields) throws Exception {

        JSONArray jResult = new JSONArray();
        JSONObject jReturnColumns = getReturnColumns(fields);

        for (int i = 0; i < columnList.length(); i++) {
            JSONObject jColumn = columnList.optJSONObject(i);
            jResult.put(getSmallColumn(jColumn, jReturnColumns));
        }

        return jResult;
    }

    /**
     * Recursion starts at level 1, so direct children of columnId get lev 1, their children lev 2,
     * and so on.
     */
    private static List<JSONObject> getCategories(String merchantId, String columnId, String fields) throws Exception {
        JSONObject jReturnColumns = getReturnColumns(fields);
        List<JSONObject> columnList = new ArrayList<JSONObject>();
        int lev = 1;
        //递归获取分类
        getChildren(columnList, merchantId, columnId, jReturnColumns, lev);
        return columnList;
    }


    /**
     * Appends in pre-order, so each child comes before its descendants. For c_10000 with child A,
     * whose child is B, the list is A (lev 1, isParent true) then B (lev 2).
     */
    private static void getChildren(List<JSONObject> result, String merchantId, String parentId, JSONObject jReturnColumns, int lev) throws Exception {
        //获取子分类
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(parentId);
        //按业务范围过滤
        children = BusinessRangeHelper.filterByBusinessRange(merchantId, children, "mp_tree");

        for (JSONObject jColumn : children) {

            String columnId = jColumn.optString("id");

            //判断分类是否有子节点
            ISortList hasChildren = IsoneBaseEngine.columnService.getChildren(columnId);
            boolean isParent = false;
            if (hasChildren.getSize() > 0) {
                isParent = true;
            }

            JSONObject jSmallColumn = getSmallColumn(jColumn, jReturnColumns, isParent, lev);
            result.add(jSmallColumn);

            //如果有子节点
            if (isParent) {
                int newLev = lev + 1;
                //递归
                getChildren(result, merchantId, columnId, jReturnColumns, newLev);
            }
        }

    }


    /**
     * Used while building the tree, so isParent and lev come from the walk rather than the column.
     * Each field is added only when its key is present and non-null in returnColumns. Null or
     * empty inputs give an empty object, which is still added to the list.
     */
    private static JSONObject getSmallColumn(JSONObject jColumn, JSONObject returnColumns, boolean isParent, int lev) throws Exception {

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
        if (!returnColumns.isNull("attrTemplateId")) {
            smallColumn.put("attrTemplateId", jColumn.optString("attrTemplateId"));
        }

        return smallColumn;
    }

    /**
     * Used for field selection on cached entries, so isParent and lev are read from the stored
     * entry. A key missing from the entry comes out as an empty string, 0 or false through the opt
     * getters.
     */
    private static JSONObject getSmallColumn(JSONObject jColumn, JSONObject returnColumns) throws Exception {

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
        if (!returnColumns.isNull("attrTemplateId")) {
            smallColumn.put("attrTemplateId", jColumn.optString("attrTemplateId"));
        }

        return smallColumn;
    }
}
