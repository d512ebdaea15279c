/*
 * Reads city and area data from the pigeon list and object stores and from the column service, and
 * returns it as JSON objects. getCityList loads all of page_city_list in stored order, fetches
 * each record's JSON content and groups runs of records by their pinyin letter. The other methods
 * are single lookups or conversions from string to JSON.
 */
package net.taltevan.isone.functions.city;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityFunction {

    /**
     * 首字母Pinxing索引
     */
    public static List<JSONObject> getCityList() throws Exception {
        List<JSONObject> jobjList = new ArrayList<JSONObject>();
        ISortList list = StaticPigeonEngine.pigeon.getListFactory().getList("page_city_list", Boolean.TRUE);
        List<SortListObject> sortList = list.getRange(0, (int) list.getSize());
        List<String> sList = new ArrayList<String>();

        for (SortListObject s : sortList) {
            sList.add(s.getObjid());
        }
        // The contents for all ids of the list are fetched in one batch call.
        List<String> objList = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContents(sList);
        // Groups are built from consecutive records only, so the list must already be ordered by
        // pinyin. For the letters A, A, B, A the result has three groups: A with two records, B
        // with one, and A with one.
        String index = "A";
        JSONArray pinyinList = new JSONArray();
        for (String s : objList) {
            if (StringUtils.isBlank(s)) {
                continue;
            }
            JSONObject jobj = new JSONObject(s);
            // getString throws when the pinyin key is absent, which ends the whole call. Records
            // whose pinyin is onDisPlay, in any letter case, are left out.
            String pinyin = jobj.getString("pinyin");
            if(null==pinyin||pinyin.equalsIgnoreCase("onDisPlay")){
                continue;
            }
            if (index.equals(pinyin)) {
                pinyinList.put(jobj);
            } else {
                // A group is emitted only when it holds records, so the initial index A produces
                // no empty group when the first record has another letter.
                if (pinyinList.length() > 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("pinyin", index);
                    obj.put("content", pinyinList);
                    jobjList.add(obj);
                    pinyinList = new JSONArray();
                }
                index = pinyin;
                pinyinList.put(jobj);
            }
        }

        // Flushes the last open group, which the loop itself never emits.
        if (pinyinList.length() > 0) {
            JSONObject obj = new JSONObject();
            obj.put("pinyin", index);
            obj.put("content", pinyinList);
            jobjList.add(obj);
        }
        return jobjList;
    }

    public static List<JSONObject> StringtoList(String content) throws JSONException {
        JSONArray list = new JSONArray(content);
        List<JSONObject> resullist = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            // Each element must be a JSON object; any other element makes the cast throw.
            JSONObject jobj = (JSONObject) list.get(i);
            resullist.add(jobj);
        }
        return resullist;
    }

    /**
     * 获取当地行业栏目
     */
    public static JSONObject getCityIndustry(String areaId, String industryId) throws Exception {
        // Industry records are keyed as areaId_industryId, so area 12 with industry 5 reads the
        // key 12_5. A missing or blank record yields null.
        String newId = areaId + "_" + industryId;
        String sobj = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(newId);
        if (StringUtils.isNotBlank(sobj)) {
            return new JSONObject(sobj);
        }else{
            return null;
        }

    }

    /**
     * 转换成Jsonobject
     */
    public static JSONObject stringtoJSONObject(String jString) throws Exception {
        // Blank input yields an empty object instead of null, so callers can read its fields
        // without a null check.
        if (StringUtils.isNotBlank(jString)) {
            return new JSONObject(jString);
        } else {
            return new JSONObject();
        }

    }

    public static List<JSONObject> getAllCity(String areaId) throws Exception {
        List<JSONObject> jsonObjs = IsoneBaseEngine.columnService.getAllColumnChildren(areaId);
        return jsonObjs;
    }

    /**
     * 获取地区更站点路径
     */
    public static List<JSONObject> getAreaUrl(String columnId, String areaId) throws Exception {
        // A null areaId returns null instead of an empty list; a blank areaId is still passed on
        // to the column service.
        if(null==areaId){
            return null;
        }
        List<JSONObject> jsonObjs = IsoneBaseEngine.columnService.getColumnPath(columnId, areaId);
        return jsonObjs;
    }

}
