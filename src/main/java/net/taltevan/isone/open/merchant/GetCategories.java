/*
 * Serves the merchant category tree for an app merchant under the fixed root "col_merchant_sort".
 * exec asks getMerchantAllCategories for the whole tree, which is a per-merchant copy kept in the
 * flex object store for up to one hour and otherwise rebuilt under a lock. Rebuilding walks the
 * column tree depth first through getChildren. It drops columns outside the merchant's business
 * range and tags each node with isParent and its depth lev. When the caller passes fields, each
 * cached node is then cut down to those keys.
 */
package net.taltevan.isone.open.merchant;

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

public class GetCategories implements IOpenService {
    /**
     * One lock name is shared by every merchant, so rebuilds for different merchants also wait on
     * each other.
     */
    private static String lockId = "OpenGetCategories_PlatformAllMerchantCategoriesCache";
    /**
     * With empty fields the cached nodes are returned as stored, carrying all six default keys;
     * the response always has code "0".
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");

        //获取商家类目的根ID
        String columnId = "col_merchant_sort";

        //获取所有商家类目
        JSONArray columnList = getMerchantAllCategories(appMerchantId,columnId);

        if(StringUtils.isNotBlank(fields)){
            columnList = getFilterColumnList(columnList,fields);
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code","0");
        jResult.put("cats",columnList);
        return jResult;
    }
    /**
     * Double-checked caching: the cache is read once without the lock and again after taking it.
     * Callers that waited while another thread rebuilt therefore reuse the fresh copy instead of
     * rebuilding again.
     */
    public static JSONArray getMerchantAllCategories(String merchantId,String columnId)throws Exception{

        String cacheId =  merchantId+"_PlatformAllMerchantCategoriesCache100";
        JSONObject jMerchantAllCategories= CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
        if(jMerchantAllCategories!=null) {
            long createTime = jMerchantAllCategories.optLong("createTime");
            // 60*60*1000 is 3,600,000 ms; a copy created 59 minutes ago is returned, one created
            // 61 minutes ago is rebuilt.
            if(System.currentTimeMillis() - createTime < 60*60*1000) {
                //1小时以内的商家分类缓存直接返回
                return jMerchantAllCategories.optJSONArray("cats");
            }
        }
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        try {
            jMerchantAllCategories= CommonTools.getObject(cacheId, StaticPigeonEngine.pigeon.getFlexObjectFactory());
            if(jMerchantAllCategories!=null){
                long createTime = jMerchantAllCategories.optLong("createTime");
                if(System.currentTimeMillis()-createTime<60*60*1000){
                    //1小时以内的商家分类缓存直接返回
                    return jMerchantAllCategories.optJSONArray("cats");
                }
            }
            JSONObject cacheObj=new JSONObject();
            cacheObj.put("id", cacheId);
            cacheObj.put("createTime", System.currentTimeMillis());

            // Passing "" for fields makes the cached nodes carry the full default key set, so any
            // later field filter can still be applied to them.
            List<JSONObject> jCats=getCategories(merchantId,columnId,"");
            cacheObj.put("cats",jCats);
            // The content is saved as JSON text, while the returned array is read from the
            // in-memory object rather than back from the store.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(cacheId, cacheObj.toString());
            return cacheObj.optJSONArray("cats");
        }finally {
            // The unlock sits in finally so an exception while building or saving does not leave
            // the shared lock held.
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }
    /**
     * Re-projects each cached node with the two-argument getSmallColumn, which reads isParent and
     * lev from the node itself; fields "id,lev" turn each node into {id, lev}.
     */
    private static JSONArray getFilterColumnList(JSONArray columnList,String fields) throws Exception{
        JSONArray jResult = new JSONArray();
        JSONObject jReturnColumns = getReturnColumns(fields);
        for (int i = 0; i < columnList.length(); i++) {
            JSONObject jColumn = columnList.optJSONObject(i);
            jResult.put(getSmallColumn(jColumn,jReturnColumns));
        }
        return jResult;
    }

    private static List<JSONObject> getCategories(String merchantId,String columnId,String fields) throws Exception{

        JSONObject jReturnColumns = getReturnColumns(fields);
        List<JSONObject> columnList = new ArrayList<JSONObject>();

        //起始层级
        int lev = 1;
        getChildren(columnList, merchantId, columnId, jReturnColumns,lev);
        return columnList;
    }

    /**
     * Appends nodes to result in pre-order: a column is added just before its own descendants, and
     * siblings keep the service's order, so the flat list reads as an indented tree.
     */
    private static void getChildren(List<JSONObject> result,String merchantId,String parentId,JSONObject jReturnColumns,int lev)throws Exception{
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(parentId);

        // Filtering happens at every level before recursion, so a removed column's whole subtree
        // is skipped too.
        children= BusinessRangeHelper.filterByBusinessRange(merchantId, children, "mp_tree");

        for(JSONObject jColumn:children){
            String columnId = jColumn.optString("id");
            // The parent flag comes from columnService.getChildren on this column and decides
            // whether to recurse.
            ISortList hasChildren = IsoneBaseEngine.columnService.getChildren(columnId);
            boolean isParent = false;
            if(hasChildren.getSize()>0){
                isParent = true;
            }
            JSONObject jSmallColumn = getSmallColumn(jColumn,jReturnColumns,isParent,lev);
            result.add(jSmallColumn);
           if(isParent){
                int newLev = lev + 1;
                // Depth grows by one per level: children of the root get lev 1, their children lev
                // 2.
                getChildren(result,merchantId,columnId,jReturnColumns,newLev);
            }
        }

    }

    /**
     * Builds the node from the live column record plus the computed isParent and lev, whereas the
     * overload below copies those two from an already built node.
     */
    private static JSONObject getSmallColumn(JSONObject jColumn,JSONObject returnColumns,boolean isParent,int lev)throws Exception{
        JSONObject smallColumn = new JSONObject();
        if(jColumn==null||returnColumns==null||returnColumns.length()==0){
            return smallColumn;
        }
        if (returnColumns.isNull("id") == false) {
            smallColumn.put("id", jColumn.optString("id"));
        }
        if (returnColumns.isNull("name") == false) {
            smallColumn.put("name", jColumn.optString("name"));
        }
        if (returnColumns.isNull("parentId") == false) {
            smallColumn.put("parentId", jColumn.optString("parentId"));
        }
        if (returnColumns.isNull("pos") == false) {
            smallColumn.put("pos", jColumn.optInt("pos"));
        }
        if (returnColumns.isNull("isParent") == false) {
            smallColumn.put("isParent", isParent);
        }
        if (returnColumns.isNull("lev") == false) {
            smallColumn.put("lev", lev);
        }

        return smallColumn;
    }

    private static JSONObject  getSmallColumn(JSONObject jColumn,JSONObject returnColumns)throws Exception{
        JSONObject smallColumn = new JSONObject();
        if(jColumn==null||returnColumns==null||returnColumns.length()==0){
            return smallColumn;
        }
        if (returnColumns.isNull("id") == false) {
            smallColumn.put("id", jColumn.optString("id"));
        }
        if (returnColumns.isNull("name") == false) {
            smallColumn.put("name", jColumn.optString("name"));
        }
        if (returnColumns.isNull("parentId") == false) {
            smallColumn.put("parentId", jColumn.optString("parentId"));
        }
        if (returnColumns.isNull("pos") == false) {
            smallColumn.put("pos", jColumn.optInt("pos"));
        }
        if (returnColumns.isNull("isParent") == false) {
            smallColumn.put("isParent", jColumn.optBoolean("isParent"));
        }
        if (returnColumns.isNull("lev") == false) {
            smallColumn.put("lev", jColumn.optInt("lev"));
        }

        return smallColumn;
    }

    /**
     * Same parsing as the merchant version, with a default naming every key the getSmallColumn
     * methods know, so a blank request keeps all of them.
     */
    static JSONObject getReturnColumns(String fields) throws Exception {
        JSONObject returnColumns = new JSONObject();
        if(StringUtils.isBlank(fields)){
            fields= "id,name,parentId,pos,isParent,lev";
        }
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList) {
            if(StringUtils.isBlank(field)){
                continue;
            }
            returnColumns.put(field, "1");
        }
        return returnColumns;
    }

}
