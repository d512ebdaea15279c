/*
 * Stores open-platform parameter records as JSON strings in the pigeon flex-object store and
 * indexes them per flag in a sorted list keyed by creation time. addPlatformParam assigns an id,
 * stamps flag, time and user, adds the index entry, then saves the content. deletePlatformParam
 * rebuilds the same index key from the stored createTime and removes only the index entry. Lookups
 * fetch contents by id, singly or in batches, and parse them into JSONObject.
 */
package net.taltevan.isone.modules.openapi.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.openapi.IOpenPlatformParamsService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalOpenPlatformParamsService implements IOpenPlatformParamsService{

    IPigeonEngine pigeon;
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getNewId() throws Exception {
        // Ids are "openplatformparam_" followed by the generator's id for "OpenPlatformParam";
        // updatePlatformParam depends on this prefix.
        return "openplatformparam_"+pigeon.getIdGenerator().getId("OpenPlatformParam");
    }

    @Override
    public String addPlatformParam(String flag,JSONObject jPlatformParam,String createUserId) throws Exception{
        String   id = jPlatformParam.optString("id");
        // A non-blank caller-supplied id is kept, so adding again with an existing id overwrites
        // that record's content.
        if (StringUtils.isBlank(id)) {
           id = getNewId();
        }
        jPlatformParam.put("id",id);
        jPlatformParam.put("flag",flag);
        long   curTime = System.currentTimeMillis();
        jPlatformParam.put("createTime",String.valueOf(curTime));
        jPlatformParam.put("createUserId",createUserId);
        SortListObject sobj =new SortListObject();
        sobj.setObjid(id);
        // The index key comes from the same curTime stored as createTime, which lets
        // deletePlatformParam rebuild an identical key later.
        sobj.setKey(getPosKey(curTime));
        getAllPlatformParams(flag).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jPlatformParam.toString());

        return id;
    }

    @Override
    public void updatePlatformParam(JSONObject jPlatformParam)throws Exception{
        String   id = jPlatformParam.getString("id");
        // getString throws if "id" is missing; ids without the generated prefix are ignored
        // without saving.
        if(!id.startsWith("openplatformparam_")) return;
        pigeon.getFlexObjectFactory().saveContent(id, jPlatformParam.toString());
    }



    @Override
    public void deletePlatformParam(String flag,String id)throws Exception{
        JSONObject  jPlatformParam = getPlatformParam(id);
        if(jPlatformParam==null) return;
        // createTime was stored as a millisecond string; optLong parses it back and yields 0 when
        // the field is absent.
        long  createTime = jPlatformParam.optLong("createTime");
        SortListObject sobj =new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKey(createTime));
        getAllPlatformParams(flag).delete(sobj);
    }

    @Override
    public JSONObject getPlatformParam(String id)throws Exception{
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String  s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public ISortList getAllPlatformParams(String flag) throws Exception{
        // For flag "shop" the list is named "shop_AllPlatfromParams".
        String   listName = flag+"_AllPlatfromParams" ;
        return pigeon.getListFactory().getList(listName,true);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids,boolean keepNull) throws Exception{
        List<JSONObject>  result = new Vector<JSONObject>();
        // An empty id list returns at once without a store call.
        if(ids.size()==0) return result;
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, blank contents become null entries so results stay aligned with
                // ids; otherwise they are skipped and later positions shift.
                if(keepNull){
                    result.add(null);
                }
            } else {
                JSONObject jObj = new JSONObject(s);
                result.add(jObj);
            }
        }
        return result;
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList,boolean keepNull)throws Exception{
         if (sortList.size() ==0){
             return new Vector<JSONObject>();
         }
         List<String> objIds = Util.getIds(sortList);
         return getListDataByIds(objIds,keepNull);
    }

    @Override
    public List<JSONObject> getInitPlatformParamAllColumns(String flag) throws Exception {
        List<JSONObject>  result = new ArrayList<JSONObject>();
        // Column definitions come from the "values" array of the object "<flag>_shop_params_demo";
        // a missing object or array gives an empty list.
        String  objId = flag + "_shop_params_demo";
        String  s = pigeon.getFlexObjectFactory().getContent(objId);
        if (StringUtils.isNotBlank(s)) {
           JSONObject  jParams = new JSONObject(s);
           JSONArray   jValues = jParams.optJSONArray("values");
           if (jValues != null) {
            for (int i=0;i< jValues.length();i++) {
                result.add(jValues.optJSONObject(i));
            }
           }
        }
        return result;
    }

    private String getPosKey(long dateTime) throws Exception {
        // Milliseconds are truncated to seconds, e.g. 1700000000123 becomes 1700000000, formatted
        // to width 11; records added in the same second share a key.
        return CommonTools.getRevertComparableString(dateTime / 1000, 11);
    }
}
