/*
 * Static checks and lookups over the JSON objects that describe a shop's dynamic template:
 * columns, pages and page types, versions, themes, global config keys, layouts and recommended
 * products. Every method reads its input with the lenient opt* getters, so a missing key gives an
 * empty string or null instead of an exception, and most methods return false, null or an empty
 * result on null input. getLayoutType builds on validateLayoutType, and compareLayout and
 * validatePageLayout build on getLayoutType, so a change to the layout-type rule changes all
 * three. copyFixColumn is the only method that writes into its arguments.
 */
package net.taltevan.isone.modules.dynatmpl;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShopUtil {

    /**
     * A column is valid only when both "id" and "columntype" are non-blank; a null object is
     * invalid.
     */
    public static boolean validateColumn(JSONObject jColumn){
        if(jColumn == null)
            return false;
        String columnId = jColumn.optString("id");
        String columnType   =  jColumn.optString("columntype");              // 模块类型
        if( StringUtils.isBlank( columnId) || StringUtils.isBlank( columnType) ){
            return  false;
        }
        return true;
    }//end method

    //获得页面类型
    public static String getPageType(JSONObject jPage){
        if(jPage == null){
            return null;
        }
        // Here pageType is read as a nested object holding "type" and "subType"; when the object
        // exists but lacks the key, the result is an empty string rather than null.
        JSONObject jPageType = jPage.optJSONObject("pageType");
        if(jPageType == null){
            return null;
        }
        return jPageType.optString("type");
    }

    //获得页面二级类型
    public static String getPageSubType(JSONObject jPage){
        if(jPage == null){
            return null;
        }
        JSONObject jPageType = jPage.optJSONObject("pageType");
        if(jPageType == null){
            return null;
        }
        return jPageType.optString("subType");
    }

    //获得页面组合类型
    public static String getPageFullType(JSONObject jPage){
        if(jPage == null){
            return null;
        }
        JSONObject jPageType = jPage.optJSONObject("pageType");
        if(jPageType == null){
            return null;
        }
        // The two parts are joined as "type_subType", so type "list" with subType "hot" gives
        // "list_hot"; a blank subType leaves just "list", and a blank type gives null.
        String type = jPageType.optString("type");
        if(StringUtils.isBlank(type)){
            return null;
        }
        String subType = jPageType.optString("subType");
        if(StringUtils.isNotBlank(subType)){
           type = type + "_" + subType;
        }
        return type;
    }

    /**
     * Valid only when both "id" and "pageType" are non-blank; validatePageType below checks
     * pageType alone.
     */
    public static boolean validatePage(JSONObject jPage){
        if(jPage == null)
            return false;
        String pageId = jPage.optString("id");
        String pageType   =  jPage.optString("pageType");              // 页面类型
        if( StringUtils.isBlank( pageId) || StringUtils.isBlank( pageType) ){
            return  false;
        }
        return true;
    }

    public static boolean validatePageType( JSONObject jPage ){
        if( jPage == null ){
            return false;
        }
        String pageType = jPage.optString("pageType");
        return  StringUtils.isNotBlank( pageType);
    }//end method

    /**
     * Only the two sort keys "basePage" and "productDetailPage" are accepted; the comparison is
     * case-sensitive and null gives false.
     */
    public static boolean validatePageSortKey(String sortType){
        return  "basePage".equals(sortType)||"productDetailPage".equals(sortType);
    }

    /**
     * Returns "" rather than null when the sort map or key is missing, and otherwise the string
     * stored under sortType, which is also "" when that key is absent.
     */
    public static String getPageSortByType(JSONObject jShopPageSort, String sortType){
        if(jShopPageSort == null || StringUtils.isBlank(sortType)){
            return "";
        }
        return jShopPageSort.optString(sortType);
    }

    //验证版本
    public static boolean validateShopModel(JSONObject jModel, boolean isValidateId) {
        // Checks run in order and the first failure returns false: the "sm_" id prefix only when
        // isValidateId is set, then "pos" and "dateTime" must both consist only of digits, so "12"
        // passes while "-1" or "1.5" fails.
        boolean isOK = false;
        if(jModel == null){
            return isOK;
        }
        if(isValidateId){
            String id = jModel.optString("id");
            if(StringUtils.isBlank(id)){
                return isOK;
            }
            if(!id.startsWith("sm_")){
                return isOK;
            }
        }
        String pos = jModel.optString("pos");
        if(StringUtils.isBlank(pos) || !StringUtils.isNumeric(pos)){
            return isOK;
        }
        String dateTime = jModel.optString("dateTime");
        if(StringUtils.isBlank(dateTime) || !StringUtils.isNumeric(dateTime)){
            return isOK;
        }
        isOK = true;
        return isOK;
    }//end method

    /**
     * 复制固定商品
     * @param form 固定商品对象
     * @param to 模板对象
     * @return
     */
    public static JSONArray copyFixColumn(JSONArray form, JSONArray to){
        // For each layout in form, every layout in to with the same layoutType gets the
        // fix_top_columns and fix_bot_columns strings from the form row at the same index. Rows
        // are paired by position over the length of the target items, so a target row with no
        // counterpart in form is skipped. Any exception ends the copy and returns to with whatever
        // was already written.
        try {
            if(form == null || to == null)
                return to;
            //列表模块
            for(int i=0; i<form.length(); i++){
                JSONObject jFixLayout = form.optJSONObject(i);
                if(jFixLayout == null)
                    continue;
                String fixLayoutType = jFixLayout.optString("layoutType");
                String fixMatching = jFixLayout.optString("matching");//匹配方式 once: 对应一次， times：重复
                int fixTimes = jFixLayout.optInt("times", 0);//当多次匹配时，以为次数单位
                //在模板中查找相同的类型
                for(int j=0; j<to.length(); j++){
                    JSONObject jLayout = to.optJSONObject(j);
                    if(jLayout == null)
                        continue;
                    String layoutType = jLayout.optString("layoutType");
                    if(StringUtils.isBlank(layoutType))
                        continue;
                    // One layout type in form can match several layouts in to, and each match
                    // receives the same row values.
                    if(layoutType.equals(fixLayoutType)){//找到相同的模块类型
                        JSONArray jFixItems = jFixLayout.optJSONArray("items");
                        JSONArray jItems = jLayout.optJSONArray("items");
                        if(jFixItems == null || jItems == null)
                            continue;
                        //行
                        for(int k=0; k<jItems.length(); k++){
                            JSONObject jFixItem = jFixItems.optJSONObject(k);
                            JSONObject jItem = jItems.optJSONObject(k);
                            if(jFixItem == null || jItem == null)
                                continue;
                            // optString gives "" when the source row lacks the key, so the target
                            // value is overwritten with an empty string rather than kept.
                            jItem.put("fix_top_columns", jFixItem.optString("fix_top_columns"));
                            jItem.put("fix_bot_columns", jFixItem.optString("fix_bot_columns"));
                        }//end for items
                    }//end if find layout
                }//end for to layout
            }//end for layouts
        } catch (Exception e) {
            return to;
        }
        return to;
    }//end method

    /**
     * matches() requires the whole key to be exactly background, theme or floatColumn, so
     * "themeColor" fails even though it contains "theme".
     */
    public static boolean validateShopGlobalConfigKey(String key){
        if(StringUtils.isBlank(key))
            return false;
        Pattern pattern = Pattern.compile("(background|theme|floatColumn)");
        Matcher matcher = pattern.matcher(key);
        return matcher.matches();
    }//end mehtod

    /**
     * A theme id is accepted only when it starts with "st_"; blank or null ids are rejected.
     */
    public static boolean validateShopThemeId(String id){
        if(StringUtils.isBlank(id))
            return false;
        return id.startsWith("st_");
    }//end mehtod

    /**
     * Collects each entry's "id" in array order; entries that are not objects are skipped, but an
     * entry without an id adds an empty string.
     */
    public static List<String> getProductIdFromHandleCommend(JSONArray jCommendProducts){
        List<String> result = new Vector<String>();
        try {
            if(jCommendProducts == null)
                return result;
            for(int i=0; i<jCommendProducts.length(); i++){
                JSONObject json = jCommendProducts.optJSONObject(i);
                if(json == null)
                    continue;
                String pid = json.optString("id");
                result.add(pid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The comma-separated "sort" string fixes the output order: sort "p2,p1" with commendProducts
     * holding p1 and p2 yields [p2, p1]. Ids missing from commendProducts are dropped, and ids are
     * not trimmed, so "p1, p2" looks up " p2".
     */
    public static JSONArray getColumnHandleCommendProducts(JSONObject jColumnRelation){
        if(jColumnRelation == null)
            return null;
        String sort = jColumnRelation.optString("sort");
        if(StringUtils.isBlank(sort))
            return null;
        JSONObject jCommendProducts = jColumnRelation.optJSONObject("commendProducts");
        if(jCommendProducts == null)
            return null;

        JSONArray jResult = new JSONArray();
        String[] productIds = sort.split(",");
        for(String productId : productIds){
            JSONObject jCommend = jCommendProducts.optJSONObject(productId);
            if(jCommend != null){
                jResult.put(jCommend);
            }
        }//end for
        return jResult;
    }//end method

    /**
     * Follows the same ordering rule as getColumnHandleCommendProducts over groupSort, but returns
     * an empty list, not null, when the input is missing.
     */
    public static List<JSONObject> getColumnCommendInfoGroup(JSONObject jCommendGroup, String groupSort){
        List<JSONObject> result = new Vector<JSONObject>();
        if(jCommendGroup == null || StringUtils.isBlank(groupSort)){
            return result;
        }
        String[] groupIds = groupSort.split(",");
        for(String groupId : groupIds){
            JSONObject jGroupItem = jCommendGroup.optJSONObject(groupId);
            if(jGroupItem != null){
                result.add(jGroupItem);
            }
        }
        return result;
    }

    /**
     * A layout type must start with "layout_v2_" and be at most 20 characters, so
     * "layout_v2_banner" (16) passes and "layout_v2_productlist" (21) fails.
     */
    public static boolean validateLayoutType(JSONObject jLayout){
        boolean isOk = false;
        if(jLayout == null)
            return isOk;
        String layoutType = jLayout.optString("layoutType");
        if(StringUtils.isBlank(layoutType))
            return isOk;
        //对模块的约束
        //模块类型必须以 layout_v2_ 开始， 否则跳出
        if(!layoutType.startsWith("layout_v2_"))
            return isOk;
        //模块类型的最大长度
        if(layoutType.length() > 20)
            return isOk;
        isOk = true;
        return isOk;
    }//end method

    /**
     * Returns the layout type only when validateLayoutType accepts it, otherwise null.
     */
    public static String getLayoutType(JSONObject jLayout){
        if(!validateLayoutType(jLayout)){
            return null;
        }
        return jLayout.optString("layoutType");
    }

    /**
     * Two layouts count as matching when both have valid layout types and non-empty items arrays
     * of equal length; the types themselves are not compared with each other, so different types
     * with the same row count pass.
     */
    public static boolean compareLayout(JSONObject from, JSONObject to){
        boolean isOk = false;
        if(from == null || to == null)
            return isOk;
        String fromLayoutType = getLayoutType(from);
        if(StringUtils.isBlank(fromLayoutType))
            return  isOk;
        String toLayoutType = getLayoutType(to);
        if(StringUtils.isBlank(toLayoutType))
            return  isOk;
        JSONArray fromItems = from.optJSONArray("items");
        if(fromItems == null || fromItems.length() == 0)
            return isOk;
        JSONArray toItems = to.optJSONArray("items");
        if(toItems == null || toItems.length() == 0)
            return  isOk;

        if(fromItems.length() != toItems.length())
            return isOk;
        isOk = true;
        return isOk;
    }

    /**
     * Walks every layout and its rows and stops at the first problem, leaving isOk false with a
     * code under "error": 0 for a null or empty array, 1 for a non-object layout, 2 for an invalid
     * layout type, 3 for missing items, 4 for a non-object row. A bad column id stops it with
     * "error_code" 4. On success it adds the counts and sets isOk true.
     */
    public static JSONObject validatePageLayout(JSONArray jLayoutArray)throws Exception{
        JSONObject jResult = new JSONObject();
        jResult.put("isOk", false);
        if(jLayoutArray == null || jLayoutArray.length() == 0){
            jResult.put("error", "0");
            return jResult;
        }
        int length = jLayoutArray.length();

        //页面模块
        int headLayoutCount = 0;
        int footLayoutCount = 0;
        //页面商品
        int columnCount = 0;
        int headColumnCount = 0;
        int footColumnCount = 0;
        String tempColumns = "";
        for(int i=0; i<length; i++){
            JSONObject jLayout = jLayoutArray.optJSONObject(i);
            if(jLayout == null){
                jResult.put("error", "1");
                return jResult;
            }
            String layoutType = getLayoutType(jLayout);
            if(StringUtils.isBlank(layoutType)){
                jResult.put("error", "2");
                return jResult;
            }
            boolean isHead = jLayout.optBoolean("isHead", false);
            if(isHead){
                headLayoutCount++;
            }
            boolean isFoot = jLayout.optBoolean("isFoot", false);
            if(isFoot){
                footLayoutCount++;
            }
            JSONArray jItemArray = jLayout.optJSONArray("items");
            if(jItemArray == null){
                jResult.put("error", "3");
                return jResult;
            }
            int itemLength = jItemArray.length();
            for(int j=0; j<itemLength; j++){
                JSONObject jColumn = jItemArray.optJSONObject(j);
                if(jColumn == null){
                    jResult.put("error", "4");
                    return jResult;
                }
                // columns is a comma-separated id list; each id must start with colTemp_ or sc_
                // and be shorter than 50 characters. Each id adds one to columnCount, and also to
                // the head and foot counts when its layout carries those flags, so a layout
                // flagged both head and foot adds to both.
                String columns = jColumn.optString("columns");
                if(StringUtils.isNotBlank(columns)){
                    String[] columnArray = columns.split(",");
                    for(String s : columnArray){
                        boolean isColTemp = s.startsWith("colTemp_");
                        if((!isColTemp && !s.startsWith("sc_")) || s.length()>=50){
                            jResult.put("error_code", "4");
                            return jResult;
                        }
                        columnCount++;
                        if(isHead){
                            headColumnCount++;
                        }
                        if(isFoot){
                            footColumnCount++;
                        }
                        if(isColTemp){
                            // Template ids are appended with a trailing comma, so colTemp_a and
                            // colTemp_b give "colTemp_a,colTemp_b,".
                            tempColumns = tempColumns + s +",";
                        }
                    }//end for col
                }
            }//end for items
        }//end for layout
        // layoutCount equals the array length, because any layout that fails a check has already
        // returned.
        jResult.put("layoutCount", length);
        jResult.put("headLayoutCount", headLayoutCount);
        jResult.put("footLayoutCount", footLayoutCount);
        jResult.put("columnCount", columnCount);
        jResult.put("headColumnCount", headColumnCount);
        jResult.put("footColumnCount", footColumnCount);
        jResult.put("tempColumns", tempColumns);
        jResult.put("isOk", true);
        return jResult;
    }//end method

}//end class
