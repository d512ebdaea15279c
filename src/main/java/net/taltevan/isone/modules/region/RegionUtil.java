/*
 * Reads region columns under a fixed root. Two lookups turn a region id into its name path below
 * that root and pick the province or city level from it. Another finds an id through the full-text
 * index by full path, one returns a region's first child, and one searches the tree by name
 * depth-first. Each call goes straight to the column or search service and keeps no state.
 */
package net.taltevan.isone.modules.region;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.column.ColumnSearchArgs;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RegionUtil {

    public static String getRegionCity(String regionId) throws Exception{

        if(StringUtils.isNotBlank(regionId)){
            String rootId = "c_region_1602";

            // The names below the root are joined by "/". A one-level path is returned as is;
            // otherwise the second name is the city, so "P/C/D" gives "C". The exception is when
            // the first name is one of the four listed, in which case that first name is returned.
            String namePath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, rootId, "/");
            if(StringUtils.isBlank(namePath)) return "";
            String[] names = namePath.split("/");
            int length = names.length;
            if (length == 1){
                return namePath;
            }else if(length>=2){
                String name1 = names[0];
                if(name1.equals("北京市") || name1.equals("台湾省") || name1.equals("香港特别行政区") || name1.equals("澳门特别行政区")){
                    return name1;
                }else{
                    return names[1];
                }
            }
        }

        return "";
    }

    public static String getRegionProvince(String regionId) throws Exception {
        if(StringUtils.isNotBlank(regionId)){
            String rootId = "c_region_1602";

            // This uses the same path as getRegionCity. The first name is the province, and a
            // one-level path is returned whole.
            String namePath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(regionId, rootId, "/");
            if(StringUtils.isBlank(namePath)) return "";
            String[] names = namePath.split("/");
            int length = names.length;
            if (length == 1){
                return namePath;
            }else if(length>=2){
                return names[0];
            }
        }

        return "";
    }

    public static String getRegionIdByFullPath(String fullPath) throws Exception{
        ColumnSearchArgs cs = new ColumnSearchArgs();
        cs.setColumnType("coltype_RegionMgt");

        // Only one hit is fetched, and an id is returned only when the total is exactly 1, so both
        // no match and several matches give "".
        cs.setFetchCount(1);
        cs.setFromPath(0);
        cs.setRegionFullPath(fullPath);
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(cs);
        if(searchResult.getTotal()==1){
            List<String> ids = searchResult.getLists();
            return ids.get(0);
        }else{
            return "";
        }
    }

    public static JSONObject getFirstChild(String regionId) throws Exception{
        if(StringUtils.isBlank(regionId)) return null;
        ISortList list = IsoneBaseEngine.columnService.getChildren(regionId);
        if(list==null || list.getSize()==0)
            return null;
        // Only the first entry of the sorted child list is loaded. The method returns null when
        // there are no children or when no data comes back for that id.
        List<String> ids = Util.getIds(list.getRange(0, 1));
        List<JSONObject> datas = IsoneBaseEngine.columnService.getListDataByIds(ids, false);
        if(datas==null || datas.size()==0){
            return null;
        }else{
            return datas.get(0);
        }
    }

    public static JSONObject getRegionByName(String rootId,String regionName) throws Exception {
        if(StringUtils.isBlank(regionName))return null;
        if(StringUtils.isBlank(rootId)){
            // This default root is used when none is given.
            rootId = "col_region";
        }
        JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(rootId);
        if(jColumn==null) return null;
        // The node itself is checked before its children, so a matching root is returned. The
        // search then recurses depth-first in child order and returns the first match, or null.
        // Every node visited is loaded through getColumn.
        if(StringUtils.equals(jColumn.optString("name"),regionName)){
            return jColumn;
        }
        List<JSONObject> children = IsoneBaseEngine.columnService.getAllColumnChildren(rootId);
        JSONObject jResult = null;
        for(JSONObject jChild:children){
            jResult = getRegionByName(jChild.optString("id"),regionName);
            if(jResult != null)
                return jResult;
        }
        return jResult;
    }

}
