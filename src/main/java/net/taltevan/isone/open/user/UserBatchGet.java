/*
 * Serves the open API call that returns several users at once. exec allows only head_merchant, and
 * getUsers turns the userIds string into an id list, then loads the records in one call. The
 * identity-type list, the user-source config and the field selection are built once and shared by
 * every getSmallUser call in the batch.
 */
package net.taltevan.isone.open.user;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.modules.user.tools.UserValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.CommonUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 批量获取用户信息
 */
public class UserBatchGet extends AbstractUserGet implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String userIds = jParamInfo.optString("userIds");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }
        // total is the size of the returned list, so it counts the users found rather than the ids
        // requested.
        List<JSONObject> users = getUsers(userIds, fields);

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("users", users);
        jResult.put("total", users.size());
        return jResult;
    }


    public static List<JSONObject> getUsers(String userIds, String fields) throws Exception {


        List<JSONObject> result = new ArrayList<JSONObject>();
        List<String> ids = CommonUtil.id2List(userIds);
        // An empty id list returns early, before any lookup data is loaded.
        if (ids.size() == 0) {
            return result;
        }

        // Loaded once per batch instead of once per user.
        JSONArray jIdentityTypes = UserUtil.getIdentityTypes();
        JSONObject userSourceConfig = IsoneModulesEngine.memberService.getUserSourceConfig();
        JSONObject jReturnColumns = getReturnColumns(fields);

        List<JSONObject> userLists = IsoneModulesEngine.memberService.getListDataByIds(ids, false);
        for (JSONObject jUser : userLists) {
            // The id is read from each loaded record, so the order and count of results follow
            // what getListDataByIds returns.
            String userId = UserValueUtil.getUserId(jUser);
            result.add(getSmallUser(userId, jUser, jReturnColumns, jIdentityTypes, userSourceConfig));
        }

        return result;
    }
}
