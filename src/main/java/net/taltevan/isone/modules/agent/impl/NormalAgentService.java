/*
 * Stores agent applications between users and merchants as JSON content in the pigeon engine and
 * indexes them in named sorted lists: per sender, per receiver, per merchant's agents and per
 * agent's merchants, plus global lists. A save checks those lists for an existing link or a
 * pending application, then either reopens an earlier record or creates a new one. The accept and
 * refuse methods set the record's certifyState and take it off a receiver's list, and on
 * acceptance they add it to the link lists. Applications are read back by id through the engine's
 * message service, and the listing methods drop list entries whose content no longer loads.
 */
package net.taltevan.isone.modules.agent.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.agent.IAgentService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.json.JSONObject;

public class NormalAgentService implements IAgentService {
    /**
     * Storage backend for application content, ids and lists; every service method reaches it, so
     * it must be set first.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * A user asks to become an agent of a merchant; the checks run in order, so an existing link
     * is reported before a pending merchant invitation, and that before an earlier own
     * application.
     */
    public String saveUserApply(JSONObject newApply) throws Exception {//0：非系统代理只能申请总商家，1：商家或用户为空，2：已经是代理或申请已通过，3：已收到该商家的申请

        String mid = newApply.optString("merchantId");
        String userId = newApply.optString("userId");
        JSONObject user=IsoneModulesEngine.memberService.getUser(userId);
        // optString yields "" for a missing key, so a missing id is caught by the trim check and
        // fails with code "1".
        if (mid == null || mid.trim().length() == 0 || userId == null || userId.trim().length() == 0) {
            throw new Exception("1");
        }
        // Only the merchant id "head_merchant" is open to every user; for any other merchant the
        // user must already carry isSystemAgent "Y", which systemCertifyAccept sets.
        if(!mid.equals("head_merchant")&& !user.optString("isSystemAgent").equals("Y")){//非系统代理只能申请总商家
            throw new Exception("0");
        }
        // The agent's merchant list holds ids of accepted applications, so a stored application
        // naming this merchant means the link already exists.
        ISortList merchantOfAgent = this.getMerchantOfAgent(userId);
        List<SortListObject> merchantList = merchantOfAgent.getRange(0, -1);
        for (SortListObject obj : merchantList) {
            JSONObject app=IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (app!=null && app.optString("merchantId").equals(mid)) {
                throw new Exception("2");
            }
        }


        // The user's received list holds invitations made by saveApplyOfMerchant; one from this
        // merchant blocks a separate request.
        ISortList recvdApplies = getReceivedApply(userId);
        List<SortListObject> merchantAppList = recvdApplies.getRange(0, -1);
        for (SortListObject obj : merchantAppList) {
            JSONObject app=IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (app!=null && app.optString("merchantId").equals(mid)) {
                throw new Exception("3");
            }
        }

        //验证已经申请
        ISortList sentAappList = getSentApplies(userId);
        // Entries whose content no longer loads are removed from the sent list here and skipped.
        List<SortListObject> list = sentAappList.getRange(0, -1);
        for (SortListObject obj : list) {
            JSONObject oldApply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (oldApply == null) {
                sentAappList.delete(obj);
                continue;
            }
            if (oldApply.optString("merchantId").equals(mid)) {
                // A state without "1", pending "0" or refused "2", lets the old record be reused
                // instead of creating a second one for the same merchant; an accepted one fails
                // with "2".
                if (!oldApply.optString("certifyState").contains("1")) {
                    oldApply.put("description",newApply.optString("description"));
                    oldApply.put("dynaAttrs", newApply.optString("dynaAttrs"));
                    oldApply.put("certifyState", "0");
                    oldApply.put("read", "0");
                    // The record keeps its id and list key, so the same SortListObject can be put
                    // back into a list.
                    pigeon.getFlexObjectFactory().saveContent(obj.getObjid(), oldApply.toString());

                    // Accepting or refusing takes the entry off the merchant's received list, so a
                    // reopened request must be added again to show up there.
                    this.getReceivedApply(mid).add(obj);

                    return obj.getObjid();
                } else {
                    throw new Exception("2");
                }
            }
        }


        String applyId = newUserApplyId();
        newApply.put("id", applyId);

        SortListObject obj = new SortListObject();
        obj.setObjid(applyId);
        // The key is createTime in whole seconds, for example 5000 ms gives "5"; a missing
        // createTime gives "0".
        obj.setKey("" + (newApply.optLong("createTime") / 1000));

        getReceivedApply(mid).add(obj);

        getSentApplies(userId).add(obj);

        // A user application goes into the global agentApplies list but not into the userApplies
        // list.
        this.getAllApplies().add(obj);

        // For any other merchant, the new application takes dynaAttrs from an earlier application
        // of this user to a merchant id containing "head_merchant"; with several matches the last
        // one in list order wins.
        if(!mid.contains("head_merchant")){
            ISortList sentOfUser = this.getSentApplies(userId);
            for(SortListObject merchantIdObj:sentOfUser.getRange(0,-1)){
                JSONObject sysApply=IsoneModulesEngine.messageService.getJSONObject(merchantIdObj.getObjid());
                if(sysApply!=null && sysApply.optString("merchantId").contains("head_merchant")){
                    newApply.put("dynaAttrs",sysApply.optString("dynaAttrs"));
                }
            }
        }

        // Content is written only after that copy, so the stored record carries the inherited
        // dynaAttrs.
        pigeon.getFlexObjectFactory().saveContent(applyId, newApply.toString());


        return applyId;
    }

    /**
     * A merchant invites a user to become its agent; the checks mirror saveUserApply with the
     * merchant as sender and the user as receiver.
     */
    public String saveApplyOfMerchant(JSONObject apply) throws Exception {//0:该商家的代理商，1：商家等待代理商加入中（申请尚未通过），2 ：申请已通过
        String mid = apply.optString("merchantId");
        String userId = apply.optString("userId");

        // Goes through the engine's registered agent service rather than this instance.
        ISortList slist = IsoneModulesEngine.agentService.getAgentsOfMerchant(mid);
        List<SortListObject> objList = slist.getRange(0, -1);
        for (SortListObject obj : objList) {
            JSONObject app = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (app != null && app.optString("userId").equals(userId)) {
                throw new Exception("0");
            }
        }

        // A request from this user already sits in the merchant's received list, so a second
        // invitation fails with "1".
        ISortList recvdApplies = getReceivedApply(mid);
        List<SortListObject> userAppList = recvdApplies.getRange(0, -1);
        for (SortListObject obj : userAppList) {
            JSONObject app = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (app != null && app.optString("userId").equals(userId)) {
                throw new Exception("1");
            }
        }
//验证已经申请
        ISortList sentApplies = getSentApplies(mid);
        List<SortListObject> sentObjs = sentApplies.getRange(0, -1);
        for (SortListObject obj : sentObjs) {
            JSONObject app = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (app != null && app.optString("userId").equals(userId)) {
                // Same reuse rule as for user applications: a pending or refused invitation is
                // reset and sent to the user again, an accepted one fails with "2".
                if (!app.optString("certifyState").contains("1")) {
                    app.put("description",apply.optString("description"));
                    app.put("dynaAttrs", apply.optString("dynaAttrs"));
                    app.put("certifyState", "0");
                    app.put("read", "0");
                    pigeon.getFlexObjectFactory().saveContent(obj.getObjid(), app.toString());

                    this.getReceivedApply(userId).add(obj);
                    return obj.getObjid();
                } else {
                    throw new Exception("2");
                }
            }
        }


        String applyId = newMerchantApplyId();
        apply.put("id", applyId);
        // Unlike saveUserApply, content is saved before the list entries are added.
        pigeon.getFlexObjectFactory().saveContent(applyId, apply.toString());

        SortListObject obj = new SortListObject();

        // Same whole-seconds key as in saveUserApply.
        obj.setKey("" + (apply.optLong("createTime") / 1000));
        obj.setObjid(applyId);
        this.getSentApplies(mid).add(obj);
        this.getAllApplies().add(obj);
        this.getReceivedApply(userId).add(obj);
        this.getAllMerchantApplies().add(obj);
        return applyId;
    }

    public ISortList getAllApplies() throws Exception {
        String listName = "agentApplies";
        // "agentApplies" receives both user and merchant applications; every list lookup in this
        // class passes true as the second argument.
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Reads a range of the list, loads each application, and deletes entries whose content no
     * longer loads, so the result can be shorter than the range asked for; the other list methods
     * follow the same pattern.
     */
    public List<JSONObject> listAllApplies(int start, int limit) throws Exception {
        ISortList userApplies = this.getAllApplies();
        List<SortListObject> objList = userApplies.getRange(start, limit);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (SortListObject obj : objList) {
            JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (apply == null) {
                userApplies.delete(obj);
                continue;
            }
            result.add(apply);
        }
        return result;
    }

    public ISortList getAllUserApplies() throws Exception {
        String listName = "userApplies";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Same load and prune loop as listAllApplies, over the userApplies list.
     */
    public List<JSONObject> listAllUserApplies(int start, int limit) throws Exception {
        ISortList userApplies = this.getAllUserApplies();
        List<SortListObject> objList = userApplies.getRange(start, limit);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (SortListObject obj : objList) {
            JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (apply == null) {
                userApplies.delete(obj);
                continue;
            }
            result.add(apply);
        }
        return result;
    }

    public ISortList getAllMerchantApplies() throws Exception {
        String listName = "merchantApplies";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Same loop over merchantApplies, which saveApplyOfMerchant fills.
     */
    public List<JSONObject> listAllMerchantApplies(int start, int limit) throws Exception {
        ISortList userApplies = this.getAllMerchantApplies();
        List<SortListObject> objList = userApplies.getRange(start, limit);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (SortListObject obj : objList) {
            JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (apply == null) {
                userApplies.delete(obj);
                continue;
            }
            result.add(apply);
        }
        return result;
    }



    /**
     * One list per sender id; the id is a user id for requests and a merchant id for invitations,
     * since both save methods use it.
     */
    public ISortList getSentApplies(String id) throws Exception {
        String listName = "sentAgentApplies_" + id;
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<JSONObject> listSentApplies(String id, int start, int limit) throws Exception {
        ISortList userApplies = this.getSentApplies(id);
        List<SortListObject> objList = userApplies.getRange(start, limit);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (SortListObject obj : objList) {
            JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (apply == null) {
                userApplies.delete(obj);
                continue;
            }
            result.add(apply);
        }
        return result;
    }

    /**
     * One list per receiver id: merchants receive user requests, users receive merchant
     * invitations.
     */
    public ISortList getReceivedApply(String id) throws Exception {
        String listName = "receivedAgentApplies_" + id;
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<JSONObject> listReceivedApplies(String id, int start, int limit) throws Exception {
        ISortList userApplies = this.getReceivedApply(id);
        List<SortListObject> objList = userApplies.getRange(start, limit);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (SortListObject obj : objList) {
            JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (apply == null) {
                userApplies.delete(obj);
                continue;
            }
            result.add(apply);
        }
        return result;
    }

    /**
     * Accepting a request to the head merchant marks it accepted, enabled and read, then flags the
     * user isSystemAgent "Y", which lets later requests from that user go to any merchant.
     */
    public void systemCertifyAccept(JSONObject apply) throws Exception {
        apply.put("certifyState", "1");
        apply.put("enableState", "1");
        apply.put("read", "1");
        String applyId = apply.optString("id");
        pigeon.getFlexObjectFactory().saveContent(applyId, apply.toString());
        String userId = apply.optString("userId");
        String mid = apply.optString("merchantId");

        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
        jUser.put("isSystemAgent", "Y");
        IsoneModulesEngine.memberService.updateUser(jUser, userId);


        //添加系统，所有代理商

        SortListObject obj = new SortListObject();
        obj.setObjid(applyId);
        obj.setKey("" + (apply.optLong("createTime") / 1000));

        // The entry is rebuilt with the id and seconds key used when it was added, to drop it from
        // the merchant's pending list.
        this.getReceivedApply(mid).delete(obj);
        SortListObject obj_2 = new SortListObject();
        obj_2.setObjid(apply.optString("id"));
        obj_2.setKey(CommonTools.getRevertComparableString(100, 10));
        // The accepted application is added to the head merchant's agent list, keyed by a
        // CommonTools value rather than the creation time.
        this.getAgentsOfMerchant("head_merchant").add(obj_2);


    }

    /**
     * A merchant accepts a user's request: same state changes as systemCertifyAccept plus
     * merAgreeTime in epoch milliseconds, and the user gets isMerchantAgent "Y".
     */
    public void merchantCertifyAccept(JSONObject apply) throws Exception {
        apply.put("certifyState", "1");
        apply.put("enableState","1");
        apply.put("read", "1");
        String applyId = apply.optString("id");
        apply.put("merAgreeTime", new Date().getTime());
        pigeon.getFlexObjectFactory().saveContent(applyId, apply.toString());
        String userId = apply.optString("userId");
        String mid = apply.optString("merchantId");

        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
        jUser.put("isMerchantAgent", "Y");
        IsoneModulesEngine.memberService.updateUser(jUser, userId);

        SortListObject obj_1 = new SortListObject();
        obj_1.setObjid(applyId);
        obj_1.setKey("" + (apply.optLong("createTime") / 1000));
        this.getReceivedApply(mid).delete(obj_1);


        SortListObject obj_2 = new SortListObject();
        obj_2.setObjid(apply.optString("id"));
        obj_2.setKey(CommonTools.getRevertComparableString(100, 10));
        // The same entry goes into both link lists, so afterwards saveUserApply finds the link and
        // saveApplyOfMerchant finds the user among the merchant's agents.
        this.getAgentsOfMerchant(mid).add(obj_2);
        this.getMerchantOfAgent(userId).add(obj_2);


    }

    /**
     * certifyState "2" contains no "1", so a later save for the same pair reopens this record
     * instead of failing.
     */
    public void certifyRefuse(JSONObject apply) throws Exception {
        apply.put("certifyState", "2");
        apply.put("read", "1");
        String applyId = apply.optString("id");
        pigeon.getFlexObjectFactory().saveContent(applyId, apply.toString());
        SortListObject obj_1 = new SortListObject();
        obj_1.setObjid(applyId);
        obj_1.setKey("" + (apply.optLong("createTime") / 1000));
        // Only the received list named after merchantId is updated.
        this.getReceivedApply(apply.optString("merchantId")).delete(obj_1);
    }

    /**
     * A user accepts a merchant's invitation; the state changes match merchantCertifyAccept, but
     * the pending entry is removed from the user's received list.
     */
    public void userCertifyAccept(JSONObject apply) throws Exception {
        apply.put("certifyState", "1");
        apply.put("enableState","1");
        apply.put("read", "1");
        String applyId = apply.optString("id");
        apply.put("merAgreeTime", new Date().getTime());
        pigeon.getFlexObjectFactory().saveContent(applyId, apply.toString());
        String userId = apply.optString("userId");
        String mid = apply.optString("merchantId");
        JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
        jUser.put("isMerchantAgent", "Y");
        IsoneModulesEngine.memberService.updateUser(jUser, userId);

        SortListObject obj_1 = new SortListObject();
        obj_1.setObjid(applyId);
        obj_1.setKey("" + (apply.optLong("createTime") / 1000));

        SortListObject obj_2 = new SortListObject();
        obj_2.setObjid(apply.optString("id"));
        // Link entries here use the fixed key "100".
        obj_2.setKey("" + 100);
        this.getAgentsOfMerchant(mid).add(obj_2);
        this.getMerchantOfAgent(userId).add(obj_2);
        this.getReceivedApply(userId).delete(obj_1);
    }

    /**
     * Holds application ids, not user ids; listing loads each accepted application, whose userId
     * names the agent.
     */
    public ISortList getAgentsOfMerchant(String merchantId) throws Exception {
        String listName = "agents2merchant_" + merchantId;
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<JSONObject> listAgentsOfMerchant(String mid, int start, int limit) throws Exception {
        ISortList srtList = getAgentsOfMerchant(mid);
        List<SortListObject> objList = srtList.getRange(start, limit);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (SortListObject obj : objList) {
            JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (apply == null) {
                srtList.delete(obj);
                continue;
            }
            result.add(apply);
        }
        return result;
    }


    /**
     * Mirror index keyed by the agent's user id; saveUserApply scans it for an existing link.
     */
    public ISortList getMerchantOfAgent(String userId) throws Exception {
        String listName = "merchants2agent_" + userId;
        return pigeon.getListFactory().getList(listName, true);
    }

    public List<JSONObject> listMerchantOfAgent(String id, int start, int limit) throws Exception {
        ISortList srtList = getMerchantOfAgent(id);
        List<SortListObject> objList = srtList.getRange(start, limit);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (SortListObject obj : objList) {
            JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(obj.getObjid());
            if (apply == null) {
                srtList.delete(obj);
                continue;
            }
            result.add(apply);
        }
        return result;
    }
    /**
     * Only sets enableState to "0" on the stored application; both link lists keep their entries,
     * so the link still counts in the save checks.
     */
    public void closeAgent(String applyId) throws Exception{
        JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(applyId);
        apply.put("enableState","0");
        pigeon.getFlexObjectFactory().saveContent(applyId, apply.toString());
    }

    /**
     * Reverses closeAgent by setting enableState back to "1" without touching any list.
     */
    public void openAgent(String applyId) throws Exception{
        JSONObject apply = IsoneModulesEngine.messageService.getJSONObject(applyId);
        apply.put("enableState","1");
        pigeon.getFlexObjectFactory().saveContent(applyId, apply.toString());
    }

    /**
     * Merchant and user application ids come from separate generator counters and carry different
     * prefixes, so the two kinds never share an id.
     */
    private String newMerchantApplyId() throws Exception {
        return "merchantApply_"
                + pigeon.getIdGenerator().getId("merchantApply");
    }

    private String newUserApplyId() throws Exception {
        return "userApply_"
                + pigeon.getIdGenerator().getId("userApply");
    }
}
