/*
 * Contract for bloc user accounts kept as JSON objects: adding returns a string, lookup by id,
 * member id or a unique field name and value, update, delete, one sorted list of all accounts, and
 * batch loading by ids.
 */
package net.taltevan.thirdinterface.user;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IThirdBlocUserAccountService {

    public String getId(String uniqueFiledName, String uniqueFieldValue) throws Exception;

    public String addBlocUserAccount(JSONObject blocUser) throws Exception;

    public JSONObject getBlocUserAccount(String id) throws Exception;

    public JSONObject getBlocUserByMemberId(String memberId) throws Exception;

    public void deleteBlocUserAccount(String id) throws Exception;

    public void updateBlocUserAccount(JSONObject blocUser) throws Exception;

    public ISortList getBlocUserAccountList() throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

}
