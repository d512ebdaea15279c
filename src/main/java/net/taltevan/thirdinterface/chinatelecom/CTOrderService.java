/*
 * Stores JSON objects in the pigeon flex-object store, indexes each one in a sorted list chosen by
 * its "t" field, reads them back by code, and creates a member account for an outside user id.
 * saveCTObject and getCTObject both derive the storage id through getId, so the two must keep the
 * same id scheme. setPigeon must run before any list or content method, because pigeon is used
 * without a null check. addCTMember does not touch pigeon; it works only through the static
 * IsoneModulesEngine.memberService.
 */
package net.taltevan.thirdinterface.chinatelecom;

import java.util.UUID;

import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CTOrderService {

    //系统内部用户的类型：1、使用手机号码注册，2、其他
    public static final String CT_USER_TYPE_PHONE = "1";
    public static final String CT_USER_TYPE_OTHER = "2";

    /**
     * Injected through setPigeon and null until then, so getList, saveCTObject and getCTObject
     * throw NullPointerException if called first.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * Adds a fixed prefix, e.g. code "abc" becomes "T00002_abc"; this id is the content key for
     * both saving and reading.
     */
    public  String getId(String codeId) throws Exception {
        return "T00002_"+codeId;
    }


    //第三方渠道名称
    public String getListName(String thirdId) throws Exception {
        return thirdId+"_FromThirdOrders";
    }

    public ISortList getList(String thirdId) throws Exception {
        // Each distinct "t" value gets its own list, e.g. "x" maps to "x_FromThirdOrders".
        String listName = getListName(thirdId);
        return pigeon.getListFactory().getList(listName, true);
    }

    //保存数据
    public String saveCTObject(JSONObject jCTObject, String codeId) throws Exception {
        String id = getId(codeId);
        // Writes the id into the caller's object before serializing, so the stored content carries
        // its own id and the passed JSONObject is changed.
        jCTObject.put("id", id);
        // A missing "t" gives an empty value here, which still produces a list name, so the object
        // is indexed rather than rejected.
        String thirdId = jCTObject.optString("t");
        // Content is saved before the list entry; if adding to the list fails, the content stays
        // stored and the exception reaches the caller.
        pigeon.getFlexObjectFactory().saveContent(id, jCTObject.toString());

        try{
            SortListObject sobj = new SortListObject();
            sobj.setObjid(id);
            // Every entry gets the same sort key "10000", so this key does not order entries
            // relative to each other.
            sobj.setKey("10000");
            getList(thirdId).add(sobj);
        }catch(Exception e){
            throw e;
        }
        return id;
    }

    public JSONObject getCTObject(String codeId) throws Exception {

        // A blank code returns null without reading storage; blank stored content also returns
        // null, so callers must check for null.
        if (StringUtils.isBlank(codeId)) {
            return null;
        }

        String id = getId(codeId);
        String s = pigeon.getFlexObjectFactory().getContent(id);

        if (StringUtils.isBlank(s)) {
            return null;
        }

        // Stored text that is not valid JSON makes the constructor throw, and that exception
        // propagates.
        return new JSONObject(s);
    }

    /**
     * Creates a user with a new id, a random hashed password, the name and phone from jCTObject
     * and group "c_101", then links ct_UserId to that id as "ct_user"; returns the user JSON that
     * was passed to addUser.
     */
    public JSONObject addCTMember(JSONObject jCTObject, String ct_UserId) throws Exception{

        String realName = jCTObject.optString("realName");
        String phone = jCTObject.optString("phone");
        String newUserId =IsoneModulesEngine.memberService.getNewId();

        // The random UUID password is only used to build the hash; the plain value is neither
        // stored nor returned.
        String password = UUID.randomUUID().toString();//用户网站登录密码，第三方渠道不提供此信息
        String ran ="";
        String passran ="";
        String passwordsha ="";


        // The salt is the decimal text of Math.random(), appended to the password before the SHA
        // digest and stored as "random" next to the hash; e.g. password "p" and salt "0.5" hash
        // the text "p0.5".
        ran = String.valueOf(Math.random());
        passran = password + ran;
        passwordsha = DigestUtil.digestString(passran, "SHA");

        JSONObject jUser = new JSONObject();
        jUser.put("id", newUserId);
        jUser.put("ct_UserId", ct_UserId);
        jUser.put("passwordhash", passwordsha);
        jUser.put("random", ran);
        jUser.put("isAdmin", "0");
        jUser.put("isEnable", "1");

        jUser.put("mobilPhone", phone);
        jUser.put("realName", realName);
        jUser.put("isUdbUpdate", true);

        JSONArray memberGroups = new JSONArray();
        JSONObject memberGroup = new JSONObject();
        memberGroup.put("groupId", "c_101");
        // createTime is the current epoch milliseconds stored as text.
        memberGroup.put("createTime", String.valueOf(System.currentTimeMillis()));
        memberGroups.put(memberGroup);
        jUser.put("memberGroups",memberGroups);
        //添加一个三方登录用户
        IsoneModulesEngine.memberService.addUser(jUser, null);

        //更新用户表
        IsoneModulesEngine.memberService.addMemberField(ct_UserId, newUserId, "ct_user");


        return jUser;
    }
}
