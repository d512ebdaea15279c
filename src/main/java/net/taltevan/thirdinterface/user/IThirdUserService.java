/*
 * Contract for card-based third users kept as JSON, with lookup by card number. Its list,
 * card-list and batch-loading signatures match AbstractThirdUserService. ThirdLoginHandler calls
 * only getThirdUserByCardNo on it and binds cards through the bloc user service instead.
 */
package net.taltevan.thirdinterface.user;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IThirdUserService {

    public String getLFId(String cardNo) throws Exception;

    public String addThirdUser(JSONObject thirdUser) throws Exception;

    public void deleteThirdUser(String id) throws Exception;

    public void updateThirdUser(JSONObject thirdUser) throws Exception;

    public JSONObject getThirdUser(String id) throws Exception;

    public ISortList thirdUserList(String type) throws Exception;

    public JSONObject getThirdUserByCardNo(String cardNo) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    public void addToUserCardList(String userId, String userCardId) throws Exception;

    public ISortList getUserCardList(String userId) throws Exception;

    public boolean checkIsExist(String userId, String thirdUserId) throws Exception ;
}
