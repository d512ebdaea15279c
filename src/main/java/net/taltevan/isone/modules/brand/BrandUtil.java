/*
 * Collects the brands of a column tree and caches them, and searches brands by column and name.
 * getColumnAllBrands walks the column's children recursively down to leaf columns and gathers
 * their head_merchant brand lists, keeping one record per brand id. The result is stored as a JSON
 * cache object with a creation time and is reused for one hour. Rebuilds run under one shared
 * pigeon lock and recheck the cache after locking. getBrandList instead asks the full-text search
 * service for ids and loads those brands through the brand service.
 */
package net.taltevan.isone.modules.brand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.brand.BrandSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrandUtil {
    /**
     * A single lock name shared by every column, so cache rebuilds for different columns run one
     * at a time.
     */
    private static String lockId = "BrandUtil_ColumnAllBrandsCache";

    private static void getAllChildrenBrands(Map<String, JSONObject> allBrandsMap, final JSONObject jColumn) throws Exception {

        JSONArray children = jColumn.optJSONArray("children");
        // A column with a children array only recurses, so an empty array contributes no brands;
        // brands are read only from columns without one.
        if (children != null) {
            for (int i = 0; i < children.length(); ++i) {
                JSONObject jC = children.optJSONObject(i);
                getAllChildrenBrands(allBrandsMap, jC);
            }
        } else {
            ISortList iSortList = IsoneModulesEngine.brandService.getBrandList(jColumn.optString("id"), "head_merchant");
            List<SortListObject> sList = iSortList.getRange(0, -1);
            List<JSONObject> brands = IsoneModulesEngine.brandService.getListData(sList, false);
            //按品牌id去重记录品牌信息
            for (JSONObject brand : brands) {
                String brandId = brand.optString("id");
                JSONObject tb = allBrandsMap.get(brandId);
                // The first record seen for a brand id wins, and later duplicates from other leaf
                // columns are ignored.
                if (tb == null) {
                    allBrandsMap.put(brandId, brand);
                }
            }
        }
    }

    public static JSONArray getColumnAllBrands(final JSONObject jColumn) throws Exception {
        if (jColumn == null)
            return null;
        // A column with id c1 uses the cache key c1_ColumnAllBrandsCache1.
        String cacheId = jColumn.optString("id") + "_ColumnAllBrandsCache1";
        JSONObject jColumnAllBrands = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
        if (jColumnAllBrands != null) {
            long createTime = jColumnAllBrands.optLong("createTime");
            // A cache created at time t is returned up to t plus 3,599,999 ms; at t plus 3,600,000
            // ms it is rebuilt.
            if (System.currentTimeMillis() - createTime < 1000 * 60 * 60L) {    //1个小时
                return jColumnAllBrands.optJSONArray("brands");
            }
        }
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            // Reads the cache again under the lock, so a thread that waited while another rebuilt
            // it returns the fresh copy instead of walking the tree again.
            jColumnAllBrands = CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
            if (jColumnAllBrands != null) {
                long createTime = jColumnAllBrands.optLong("createTime");
                if (System.currentTimeMillis() - createTime < 1000 * 60 * 60L) {//1个小时
                    return jColumnAllBrands.optJSONArray("brands");
                }
            }
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("id", cacheId);
            // The creation time is taken before the tree walk, so a slow walk shortens the hour
            // the result stays fresh.
            cacheObj.put("createTime", System.currentTimeMillis());
            Map<String, JSONObject> allBrandsMap = new HashMap<String, JSONObject>();
            getAllChildrenBrands(allBrandsMap, jColumn);
            JSONArray brands = new JSONArray();
            // Brand order follows HashMap iteration, not column or list order.
            for (Iterator it = allBrandsMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                brands.put(entry.getValue());
            }
            cacheObj.put("brands", brands);
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(cacheId, cacheObj.toString());
            return brands;
        } finally {
            // Unlocking in finally releases the lock even when the tree walk or the save throws.
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    public static List<JSONObject> getColumnAllBrandList(final JSONObject jColumn) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray brands = getColumnAllBrands(jColumn);
        // A null column yields an empty list here rather than null.
        if (brands != null) {
            for (int i = 0, length = brands.length(); i < length; ++i) {
                result.add(brands.optJSONObject(i));
            }
        }
        return result;
    }

    public static JSONObject getBrand(final  String brandId) throws Exception{
        return IsoneModulesEngine.brandService.getBrand(brandId);
    }

    public static List<JSONObject> getBrandList(final String brandColumnId, final String keyword) throws Exception{
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            BrandSearchArgs searchArgs = new BrandSearchArgs();
            searchArgs.setColumnSortId(brandColumnId);
            if (StringUtils.isNotBlank(keyword)) {
                searchArgs.setName(keyword);
            }

            // At most 1000 hits are fetched, so a column with more brands returns only the first
            // 1000 in sort order.
            searchArgs.setFetchCount(1000);
            searchArgs.setFromPath(0);

            SortField[] sortFields = new SortField[1];
            // Sorting uses the per-column long field named after the column id, for example
            // c1_PosOrder.
            sortFields[0] = new SortField(brandColumnId + "_PosOrder", SortField.Type.LONG, false);
            searchArgs.setSortFields(sortFields);

            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);// 使用searchServices接口来获取搜索结果集
            List<String> ids = searchResult.getLists();
            // No hits leave the empty list and skip loading brands.
            if (ids.size() > 0) {
                result = IsoneModulesEngine.brandService.getListDataByIds(ids, false);
            }
        } catch (Exception e) {
          // Search and load errors are printed and then rethrown to the caller.
          e.printStackTrace();
          throw e;
        }

        return result;
    }

}
