/*
 * Stores order verification codes as JSON documents in the Pigeon content store. Each code also
 * gets a relation record keyed by alias code, product id and code value, so a code can be found
 * from those three values alone. addVerificationCode fills in defaults, saves the code and its
 * relation, queues the id for indexing and files it in four sorted lists. Reads go through
 * getData, and updates rewrite the whole document and queue it for indexing again. setPigeon must
 * run before any method that reaches the store.
 */
package net.taltevan.isone.modules.orderVerificationCode.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.VerificationCodeIndexingTask;
import net.taltevan.isone.modules.orderVerificationCode.IVerificationCodeService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalVerificationCode implements IVerificationCodeService {

    IPigeonEngine pigeon;


    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        VerificationCodeIndexingTask.addTaskQueue(objId);
    }

    @Override
    public String addVerificationCode(JSONObject jVerificationCode, String userId, String type) throws Exception {
        // Missing input gives an empty string instead of an id, and nothing is stored.
        if(null == jVerificationCode ||
           StringUtils.isBlank(userId)||
           StringUtils.isBlank(type)){
            return "";
        }
        String validateCodeValueStr = jVerificationCode.optString("validateCodeValue");
        String aliasCodeStr = jVerificationCode.optString("aliasCode");
        String productId = jVerificationCode.optString("productId");
        String merchantId = jVerificationCode.optString("merchantId");
        // merchantId is not required; when it is absent, optString gives an empty string, so the
        // list name ends in "_", for example "verificationCode_all_".
        if(StringUtils.isBlank(validateCodeValueStr)||
                StringUtils.isBlank(aliasCodeStr)||
                    StringUtils.isBlank(productId)){
            return "";
        }
        // The result is "ovc_" followed by the next value from the generator's
        // "orderVerificationCode" sequence.
        String id =  getNewId();
        jVerificationCode.put("id",id);
        jVerificationCode.put("type",type);
        // Values the caller already set are kept, and only blank fields get defaults; a new code
        // starts with whetherHaveUsed "0".
        String whetherHaveUsed = jVerificationCode.optString("whetherHaveUsed");
        if(StringUtils.isBlank(whetherHaveUsed)){
            jVerificationCode.put("whetherHaveUsed","0");
        }
        //创建及更新时间
        Long currentTime = System.currentTimeMillis();
        String createTime = jVerificationCode.optString("createTime");
        if(StringUtils.isBlank(createTime)){
            jVerificationCode.put("createTime",currentTime);
        }
        String lastModifyTime = jVerificationCode.optString("lastModifyTime");
        if(StringUtils.isBlank(lastModifyTime)){
            jVerificationCode.put("lastModifyTime",currentTime);
        }
        //创建及修改者
        String createUser = jVerificationCode.optString("createUser");
        if(StringUtils.isBlank(createUser)){
            jVerificationCode.put("createUser",userId);
        }
        String lastModifyUser = jVerificationCode.optString("lastModifyUser");
        if(StringUtils.isBlank(lastModifyUser)){
            jVerificationCode.put("lastModifyUser",userId);
        }
        //存入验证码
        pigeon.getFlexObjectFactory().saveContent(id, jVerificationCode.toString());
        //创建关联验证码
        String relationId = getRelationId(aliasCodeStr, productId, validateCodeValueStr);
        // The relation record holds only the code id; getVerificationCode with three arguments
        // reads it to reach the full code.
        JSONObject jRelation = new JSONObject();
        jRelation.put("validateCodeId",id);
        jRelation.put("id",relationId);
        pigeon.getFlexObjectFactory().saveContent(relationId, jRelation.toString());
        //扔到索引
        addIndexingQue(id);
        //扔到list
        add2List(id, aliasCodeStr, merchantId, type);
        // The code goes into four lists: its merchant and the head_merchant list, each under its
        // own type and under "all". Merchant "m1" with type "t" gives verificationCode_t_m1,
        // verificationCode_t_head_merchant, verificationCode_all_m1 and
        // verificationCode_all_head_merchant.
        add2List(id, aliasCodeStr, "head_merchant", type);
        add2List(id, aliasCodeStr, merchantId, "all");
        add2List(id, aliasCodeStr, "head_merchant", "all");
        return id;
    }
    public String getNewId() throws Exception {
        String id = "ovc_" +
                pigeon.getIdGenerator().getId("orderVerificationCode");
        return id;
    }
    @Override
    public void add2List(String objId,String aliasCodeStr,String merchantId, String listType){
        // An existing key and id pair is skipped, so repeat calls add no duplicates. Any exception
        // is printed and swallowed, so a list failure does not fail the add.
        try {
            String key = getKey(aliasCodeStr);
            ISortList isList = getList(listType, merchantId);
            if(isList.isExists(key,objId)){
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(key);
            isList.add(sobj);
            return;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getKey(String aliasCodeStr){
        // The sort key is the decimal string of Long.MAX_VALUE plus the number CommonTools derives
        // from the alias code. Codes with the same alias code share a key.
        long keyLong = CommonTools.getRevertedNum(aliasCodeStr, 11);
        return String.valueOf(Long.MAX_VALUE + keyLong);
    }

    @Override
    public ISortList getList(String listType, String merchantId) throws Exception {
        // The name joins type and merchant, so listType "all" with merchantId "m1" gives
        // "verificationCode_all_m1".
        String listName = "verificationCode_"+listType+"_"+merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public JSONObject getVerificationCode(String id) throws Exception {
        return getData(id);
    }
    /**
     * Returns null for a blank id or for blank or absent stored content. Otherwise the content is
     * parsed as JSON, and content that is not valid JSON makes the JSONObject constructor throw.
     */
    public JSONObject getData(String id) throws Exception {
        if(StringUtils.isBlank(id)){
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if(StringUtils.isBlank(s)){
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public JSONObject getVerificationCode(String aliasCode, String productId, String validateCodeValue) throws Exception {
        if(StringUtils.isBlank(aliasCode)||
                StringUtils.isBlank(productId)||
                    StringUtils.isBlank(validateCodeValue)){
            return null;
        }
        // Takes two reads: the relation record, then the code it names. Null comes back if any
        // argument is blank or either record is missing.
        String relationId = getRelationId(aliasCode, productId, validateCodeValue);
        JSONObject jRelation = getData(relationId);
        if(null != jRelation){
            String validateCodeId = jRelation.optString("validateCodeId");
            if(StringUtils.isNotBlank(validateCodeId)){
                return getData(validateCodeId);
            }
        }
        return null;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    @Override
    public boolean updateVerificationCode(JSONObject jVerificationCode, String id, String userId) throws Exception {
        boolean isSuccess = false;
        try{
            // The stored document is replaced whole by the one passed in, so the caller must
            // supply every field. lastModifyTime is stored here as a string of milliseconds.
            jVerificationCode.put("lastModifyUserId", userId);
            jVerificationCode.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
            pigeon.getFlexObjectFactory().saveContent(id, jVerificationCode.toString());
            isSuccess = true;
            //扔到索引
            addIndexingQue(id);
            return isSuccess;
        }catch (Exception e){
            e.printStackTrace();
            return isSuccess;
        }
    }

    @Override
    public boolean updateWhetherHaveUsed(String id, String whetherHaveUsed, String currentTime, String userId) throws Exception {
        boolean isSuccess = false;
        try{
            // Blank arguments give false without touching the store.
            if(StringUtils.isBlank(id)||
                    StringUtils.isBlank(whetherHaveUsed)||
                        StringUtils.isBlank(currentTime)||
                            StringUtils.isBlank(userId)){
                return false;
            }
            JSONObject jVerificationCode = getVerificationCode(id);
            // An id with no stored code still returns true, and the id is still queued for
            // indexing.
            if(null != jVerificationCode){
                String oldWhetherHaveUsed = jVerificationCode.optString("whetherHaveUsed");
                // An unchanged value returns true at once: no save and no reindex.
                if(oldWhetherHaveUsed.equals(whetherHaveUsed)){
                    return true;
                }
                jVerificationCode.put("lastModifyUserId",userId);
                jVerificationCode.put("lastModifyTime",currentTime);
                jVerificationCode.put("whetherHaveUsed",whetherHaveUsed);
                pigeon.getFlexObjectFactory().saveContent(id,jVerificationCode.toString());
            }
            isSuccess = true;
            //扔到索引
            addIndexingQue(id);
            return isSuccess;
        }catch (Exception e){
            e.printStackTrace();
            return isSuccess;
        }
    }

    /**
     * The id joins the three parts with underscores: alias "A1", product "p9" and value "1234"
     * give "ri_vc_A1_p9_1234".
     */
    public String getRelationId(String aliasCode,String productId,String validateCodeValue){
        return "ri_vc_" + aliasCode+ "_"+productId+"_"+validateCodeValue;
    }
}
