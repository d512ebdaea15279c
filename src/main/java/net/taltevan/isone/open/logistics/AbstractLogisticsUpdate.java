/*
 * Shared helpers for the order-level and item-level logistics updates. One merges an incoming list
 * of tracking entries with the list already stored for an order or for one of its items. The other
 * checks that each incoming entry carries a time or a description. ItemLogisticsUpdate calls
 * checkLogList before getNewLogList, while OrderLogisticsUpdate calls only getNewLogList.
 */
package net.taltevan.isone.open.logistics;

import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [物流编辑]
 * 
 */
public class AbstractLogisticsUpdate {

    /**
     * Any action other than exactly "cover" means append: the stored list is looked up and the new
     * entries are put after the existing ones, so stored [a,b] plus new [c] returns [a,b,c]. With
     * no stored logistics record or no stored list, the new list is returned as is.
     */
    public static JSONArray getNewLogList(String action, String orderId,
            String itemId, JSONArray newLogList) throws Exception {
        if (action.equals("cover"))
            return newLogList;
        JSONObject jLogistics = IsoneOrderEngine.orderLogisticsService
                .getLogistics(orderId);
        if (jLogistics == null)
            return newLogList;

        JSONArray logList = null;
        // A null itemId selects the order-level list; otherwise the list sits under a key equal to
        // the item id.
        if (itemId == null) {
            logList = jLogistics.optJSONArray("logList");
        } else {
            JSONObject jItemLog = jLogistics.optJSONObject(itemId);
            if (jItemLog != null) {
                logList = jItemLog.optJSONArray("logList");
            }
        }
        if (logList == null) {
            return newLogList;
        }

        for (int i = 0; i < newLogList.length(); i++) {
            logList.put(newLogList.optJSONObject(i));
        }
        return logList;
    }

    /**
     * Stops at the first entry whose logisticsTime and logisticsInfo are both blank and returns
     * code 101 naming it; a non-object entry is treated as empty and so fails. An empty array
     * passes with code 0.
     */
    public static JSONObject checkLogList(JSONArray newLogList)
            throws Exception {
        JSONObject jResult = new JSONObject();
        for (int i = 0; i < newLogList.length(); i++) {
            JSONObject jLogDetail = newLogList.optJSONObject(i);
            if (jLogDetail == null)
                jLogDetail = new JSONObject();
            String logisticsTime = jLogDetail.optString("logisticsTime");
            String logisticsInfo = jLogDetail.optString("logisticsInfo");
            if (StringUtils.isBlank(logisticsTime)
                    && StringUtils.isBlank(logisticsInfo)) {
                jResult.put("code", "101");
                jResult.put("msg", "物流信息为【" + newLogList.opt(i)
                        + "】验证不通过，字段格式必须为【时间：logisticsTime，描述：logisticsInfo】");
                return jResult;
            }
        }
        jResult.put("code", "0");
        jResult.put("msg", "验证通过");
        return jResult;
    }

}
