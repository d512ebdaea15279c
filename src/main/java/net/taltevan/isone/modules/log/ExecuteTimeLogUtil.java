/*
 * Builds one page of operation log records for a merchant and log type. It reads the log list from
 * executeTimeLogService, loads the page's log objects, resolves each operator's real name through
 * userService, and returns slim records with paging totals.
 */
package net.taltevan.isone.modules.log;

import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecuteTimeLogUtil {

    /**
     * 获取导入操作记录
     *
     * @param jSearchArgs
     *         查询请求参数
     * @return
     * @throws Exception
     */
    public static JSONObject getLogs(JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();
        String merchantId = jSearchArgs.optString("merchantId");
        String logType = jSearchArgs.optString("logType");
        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");
        // Zero or missing page and limit default to 1 and 10. Worked example: page 3 with limit 10
        // gives start 20, and with 25 logs pageCount is (25 + 9) / 10 = 3.
        page = page == 0 ? 1 : page;
        limit = limit == 0 ? 10 : limit;
        int start = (page - 1) * limit;
        ISortList iList = IsoneModulesEngine.executeTimeLogService.getLogList(merchantId, logType);
        long totalCount = iList.getSize();
        List<SortListObject> sortList = iList.getRange(start, limit);
        // Ceiling division, so a partial last page still counts as a page.
        long pageCount = (totalCount + limit - 1) / limit;
        JSONArray recordList = new JSONArray();
        List<JSONObject> logList = IsoneModulesEngine.executeTimeLogService.getListData(sortList, false);
        for (int i = 0; i < logList.size(); i++) {
            JSONObject jLog = logList.get(i);
            // Fixed placeholder name, kept when the user id does not resolve to a user.
            String operatorUserName = "未知";
            String operatorUserId = jLog.optString("userId");
            JSONObject jOperatorUser = IsoneModulesEngine.userService.getUser(operatorUserId, false);
            if (jOperatorUser != null) {
                operatorUserName = UserUtil.getRealName(jOperatorUser);
            }
            JSONObject jSmallRecord = new JSONObject();
            jSmallRecord.put("id", jLog.optString("id"));
            // The stored executeTime is a long, which is formatted by DateUtil.getLongDate before
            // being returned.
            jSmallRecord.put("executeTime", DateUtil.getLongDate(jLog.optLong("executeTime")));
            jSmallRecord.put("operatorUserName", operatorUserName);
            recordList.put(jSmallRecord);
        }
        jResult.put("recordList", recordList);
        jResult.put("pageCount", pageCount);
        jResult.put("curPage", page);
        jResult.put("totalCount", totalCount);
        return jResult;
    }
}
