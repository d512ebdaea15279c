/*
 * Contract for third-party bloc users kept as JSON. Its list, card-list and batch-loading
 * signatures match AbstractThirdUserService's public methods. ThirdLoginHandler finds users by
 * mobile number through it. It also binds cards through its checkIsExist and addToUserCardList,
 * and it does so in both login flows.
 */
package net.taltevan.thirdinterface.user;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IThirdBlocUserService {

    public String getBlocId(String blocUserId) throws Exception;

    public String addThirdBlocUser(JSONObject thirdUser) throws Exception;

    public JSONObject getThirdBlocUser(String id) throws Exception;

    public JSONObject getThirdBlocUserByMobileNO(String mobileNO) throws Exception;

    public void deleteThirdBlocUser(String id) throws Exception;

    public void updateThirdBlocUser(JSONObject thirdUser) throws Exception;

    public ISortList thirdUserList(String type) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    public void addToUserCardList(String userId, String userCardId) throws Exception;

    public ISortList getUserCardList(String userId) throws Exception;

    public boolean checkIsExist(String userId, String thirdUserId) throws Exception ;
}
