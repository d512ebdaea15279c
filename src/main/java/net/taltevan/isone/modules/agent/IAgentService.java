/*
 * Declares the agent application service: users and merchants send each other applications, a
 * merchant, a user or the system accepts or refuses them, accepted applications link an agent to a
 * merchant, and each link can later be closed or reopened.
 */
package net.taltevan.isone.modules.agent;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IAgentService {
    /**
     * Returns the id of the stored application, either new or a reused earlier one for the same
     * merchant; failure codes are carried as the exception message.
     */
    public String saveUserApply(JSONObject newApply) throws Exception;  //0：非系统代理只能申请总商家，1：商家或用户为空，2：已经是代理或申请已通过，3：已收到该商家的申请
    public String saveApplyOfMerchant(JSONObject apply) throws Exception;  //0:该商家的代理商，1：商家等待代理商加入中（申请尚未通过），2 ：申请已通过

    /**
     * Each get method returns a stored sorted list of application ids, and its list counterpart
     * loads the application objects for a start and limit range.
     */
    public ISortList getAllApplies() throws Exception;
    public ISortList getAllUserApplies() throws Exception;
    public List<JSONObject> listAllUserApplies(int start, int limit) throws Exception;
    public List<JSONObject> listAllApplies(int start, int limit) throws Exception;
    public ISortList getAllMerchantApplies() throws Exception;
    public List<JSONObject> listAllMerchantApplies(int start, int limit) throws Exception;

    public ISortList getSentApplies(String uid) throws Exception;
    public List<JSONObject> listSentApplies(String id, int start, int limit) throws Exception;

    public ISortList getReceivedApply(String uid) throws Exception;
    public List<JSONObject> listReceivedApplies(String id, int start, int limit) throws Exception;

    public void systemCertifyAccept(JSONObject apply) throws Exception; // 成为系统代理后的处理
    public void merchantCertifyAccept(JSONObject apply) throws Exception;  // 商家同意后成为商家的代理的处理
    public void certifyRefuse(JSONObject apply) throws Exception;   //拒绝成为代理
    public void userCertifyAccept(JSONObject apply) throws Exception; // 用户通过认证加入商家时调用


    //已经是代理的用户
    public ISortList getAgentsOfMerchant(String mid) throws Exception;
    public List<JSONObject> listAgentsOfMerchant(String mid, int start, int limit) throws Exception;

    public ISortList getMerchantOfAgent(String uid) throws Exception;
    public List<JSONObject> listMerchantOfAgent(String uid, int start, int limit) throws Exception;

    /**
     * Takes an application id, because an agent's link to a merchant is kept as the accepted
     * application itself.
     */
    public void closeAgent(String applyId) throws Exception;
    public void openAgent(String applyId) throws Exception;

}
