/*
 * Builds and compares the JSON records used for after-service bookkeeping. A responsibility key
 * maps to a display name and a numbered id. Log entries get a timestamp, the operator and the
 * operator's real name, looked up through the user service. objHasChange compares two flat state
 * objects key by key. addLog writes its entry through the order log service under type OLT107,
 * keyed by the return order id.
 */
package net.taltevan.isone.modules.order.afterservice;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AfterOrderHelper {
    /**
     * 根据键值获取响应的描述信息
     * @param responsibilityKey
     * @return
     * @throws JSONException
     */
    public static JSONObject getResponsibilityDesc(String responsibilityKey) throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put("value",responsibilityKey);

        // Keys match case-insensitively and must not be null; ids follow the key suffix, for
        // example re_50000 gives "01" and re_50011 gives "12".
        if(responsibilityKey.equalsIgnoreCase("re_50000")){
            jObject.put("name", "多次联系不上客户");
			jObject.put("id", "01");
		}else if(responsibilityKey.equalsIgnoreCase("re_50001")){
			jObject.put("name", "客户误购、多购");
			jObject.put("id", "02");
		}else if(responsibilityKey.equalsIgnoreCase("re_50002")){
			jObject.put("name", "非质量方面不满意");
			jObject.put("id", "03");
            jObject.put("value",responsibilityKey);
		}else if(responsibilityKey.equalsIgnoreCase("re_50003")){
			jObject.put("name", "生产商问题");
			jObject.put("id", "04");
		}else if(responsibilityKey.equalsIgnoreCase("re_50004")){
			jObject.put("name", "物流商/自提点问题，如服务态度，配送延误、包装损坏等");
			jObject.put("id", "05");
		}else if(responsibilityKey.equalsIgnoreCase("re_50005")){
			jObject.put("name", "库管问题，如备货出错");
			jObject.put("id", "06");
		}else if(responsibilityKey.equalsIgnoreCase("re_50006")){
			jObject.put("name", "质量问题");
			jObject.put("id", "07");
		}else if(responsibilityKey.equalsIgnoreCase("re_50007")){
			jObject.put("name","物流遗失");
			jObject.put("id", "08");
		}else if(responsibilityKey.equalsIgnoreCase("re_50009")){
			jObject.put("name", "仓库少发货");
			jObject.put("id", "10");
		}else if(responsibilityKey.equalsIgnoreCase("re_50010")){
			jObject.put("name", "物流破损");
			jObject.put("id", "11");
		}else if(responsibilityKey.equalsIgnoreCase("re_50011")){
			jObject.put("name", "实物与网站描述不符");
			jObject.put("id", "12");
		}else{
			// Every unmatched key falls here, including re_50008 and re_50012, and its value is
			// rewritten to re_50013, so callers see a normalised key.
			jObject.put("name", "其他原因");
			jObject.put("id", "13");
            jObject.put("value", "re_50013");
		}
        return jObject;
    }

    /**
     * 构建log信息
     * @param oldInfo
     * @param newInfo
     * @param desc
     * @return
     * @throws Exception
     */
    public static JSONObject buildLogInfo(String oldInfo, String newInfo, String desc, String userId , String ip) throws Exception {
        JSONObject jLog = new JSONObject();

        // A single timestamp feeds both createTime and time, so the two always match.
        String curTime	 	= String.valueOf(System.currentTimeMillis());
        jLog.put("createTime", curTime);
        jLog.put("time", curTime);
        jLog.put("oldState", oldInfo);
        jLog.put("newState",newInfo);
        jLog.put("description", desc == null ? "" : desc);
        String realName	 	= "";
        // The name is looked up only for a non-blank userId, and any exception from the lookup
        // propagates to the caller, unlike in addLog.
        if(StringUtils.isNotBlank(userId)){
            JSONObject jUser 		= IsoneModulesEngine.userService.getUser(userId);
            if(jUser != null){
                realName= UserUtil.getRealName(jUser);
            }
        }
        jLog.put("userId",userId);
        jLog.put("realName", realName);
        jLog.put("ip", ip);
        return jLog;
    }

    /**
     * 判断请求参和数据库相应值是否有变化
     * @param jOldState
     * @param jNewState
     * @return
     */
    public static boolean objHasChange(JSONObject jOldState, JSONObject jNewState)  throws  Exception{
        if(null == jOldState && null != jNewState  && jNewState.length() > 0){
            return Boolean.TRUE;
        }

        if(null == jNewState && null != jOldState && jOldState.length() > 0){
            return Boolean.TRUE;
        }

        // Null and empty count as the same, so null against an empty object is no change; past
        // this check both objects are non-null and at least one is non-empty.
        if((null == jOldState || jOldState.length() == 0 ) && (null == jNewState || jNewState.length() == 0)){
            return Boolean.FALSE ;
        }

        // Equal key counts plus every old key being present in the new object means the two key
        // sets are identical.
        if(jOldState.length() != jNewState.length()){
            return Boolean.TRUE;
        }

        JSONArray jOldKeyArray = jOldState.names();
        String stateKey = null , oldState = null, newState = null;
        for(int i = 0, length = jOldKeyArray.length() ; i < length; i++){
            stateKey = jOldKeyArray.optString(i);
            if(!jNewState.has(stateKey)){
                return Boolean.TRUE;
            }

            // Values are compared through optString, so 1 and "1" are equal, and nested values are
            // compared by their string form.
            oldState = jOldState.optString(stateKey);
            newState = jNewState.optString(stateKey);
            if(!StringUtils.equals(oldState, newState)){
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * 添加log信息
     *
     * @param returnOrderId
     * @param oldState
     * @param newState
     * @param description
     * @throws Exception
     */
    public static void addLog(String returnOrderId, String oldState, String newState, String operatorId, String description) throws Exception {
        JSONObject jLog = new JSONObject();

        String realName = "";
        if (StringUtils.isNotBlank(operatorId)) {
            // A failed user lookup is swallowed, so the log is still written with an empty
            // realName.
            try {
                JSONObject jUser = IsoneModulesEngine.userService.getUser(operatorId);
                if (jUser != null) {
                    realName = UserUtil.getRealName(jUser);
                }
            } catch (Exception e) {
            }
        }
        jLog.put("userId", operatorId);
        jLog.put("realName", realName);
        jLog.put("createTime", String.valueOf(System.currentTimeMillis()));
        // A blank description is replaced by a default text saying the return order state was
        // changed in the back office.
        jLog.put("description", StringUtils.isBlank(description) ? "后台修改退货单状态" : description);
        jLog.put("oldState", oldState);
        jLog.put("newState", newState);
        IsoneOrderEngine.orderLogService.addLog(returnOrderId, OrderLogType.OLT107, jLog);
    }
}
