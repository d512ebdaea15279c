/*
 * Builds a shoppingIntegral account report for every member and stores it through
 * LogReportService. Each report holds the opening and closing balance of the previous month and
 * the sums of increases and reductions in that month. addToReportTask parses the "date" (yyyy-MM)
 * param and submits a task with that month's time. exec takes the first day of the param month as
 * the period end and the day one month earlier as the start. It deletes the reports already stored
 * for the start month, pauses 20 seconds, then pages through members 1000 at a time. A run that
 * reaches the end of exec submits another task for the month after the current clock.
 */
package net.taltevan.isone.modules.account.logreport.task;

import java.util.Calendar;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogreport.LogReportSearchArgs;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.AccountLogUtils;
import net.taltevan.isone.modules.account.logreport.LogReportService;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLogReportTask  implements ITask {

    private static Log log = LogFactory.getLog(AddLogReportTask.class);
    private static final String YYYYMM = "yyyy-MM";

    /**
     * JSON text with a "date" key, set by init before exec. When it is blank, exec returns at once
     * and schedules no next run.
     */
    private String params;

    public void init(String params) throws Exception {
        this.params = params;
    }

    public String getParams() throws Exception {
        return params;
    }

    /**
     * Exceptions are only printed, including those from blank or unparsable params. So a failed
     * resubmission leaves no pending run.
     */
    public static void addToReportTask(String params) {
        try {
            if (StringUtils.isBlank(params)) {
                return;
            }
            JSONObject jParams = new JSONObject(params);
            String date = jParams.optString("date");
            // "2024-05" is parsed with the yyyy-MM pattern, and that time is passed to submit.
            long yyyymm = DateUtil.getLongTime(date, YYYYMM);
            AddLogReportTask task = new AddLogReportTask();
            task.init(params);
            IsoneJobsEngine.taskRunner.submit(task, yyyymm);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void exec() throws Exception {
        if(StringUtils.isBlank(params)){
            return;
        }
        try {
            JSONObject jParams = new JSONObject(params);
            String date = jParams.optString("date");
            // "2024-05" becomes "2024-05-01 00:00:00", the end bound of the period.
            date += "-01 00:00:00";
            long longEndDate = DateUtil.getLongTime(date);
            // A result of 0 is treated as a parse failure.
            if(longEndDate == 0){
                log.error("积分计提报表统计时间错误");
                return ;
            }
            Calendar cal =  Calendar.getInstance();
            cal.setTimeInMillis(longEndDate);
            // One month back gives the begin bound, e.g. 2024-04-01 for an end of 2024-05-01.
            cal.add(Calendar.MONTH, -1);
            long longBeginDate = cal.getTimeInMillis();
            String beginDate = DateUtil.getLongDate(longBeginDate);
            // The first seven characters, e.g. "2024-04", name the month whose existing reports
            // are deleted before rebuilding.
            beginDate = StringUtils.substring(beginDate, 0, 7);
            // 移除日志索引
            removeLogReportIndex(beginDate);
            Thread.sleep(20000);
            ISortList iSortList = IsoneModulesEngine.memberService.getList();
            int size = (int)iSortList.getSize();
            // The return for a bad date skips addToLastTask, so no next run is scheduled. An
            // empty member list and a failure caught below still reschedule.
            if(size ==0){
                addToLastTask();
                return ;
            }
            int start = 0;
            int limit = 1000;
            // start advances by the number of rows actually returned. An empty or null page ends
            // the loop even if size has not been reached.
            while (start < size){
                List<SortListObject> lists = iSortList.getRange(start, limit);
                if(lists == null || lists.size() == 0){
                    break;
                }
                start += lists.size();
                List<JSONObject> memberList = IsoneModulesEngine.userService.getListData(lists,false);
                for(JSONObject jUser : memberList){
                    try {
                        // A failure for one member is logged and skipped, so the rest of the batch
                        // still runs.
                        searchAccountLog(jUser,longBeginDate, longEndDate);
                    } catch (Exception e) {
                        log.error("添加积分计提报表统计错误,用户:" + jUser.optString("id") + ",原因为:"+e.getMessage());
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            log.error("添加积分计提报表统计错误,原因为:"+e.getMessage());
        }
        // 添加任务
        addToLastTask();

    }

    /**
     * The next run's month comes from the current clock, not from params. A run executing on
     * 2024-05-01 submits "2024-06". Only JSONException is caught here, and addToReportTask
     * swallows the rest.
     */
    private void addToLastTask(){
        // 自己再添加一份
        try {
            long currTime = System.currentTimeMillis();
            Calendar cal =  Calendar.getInstance();
            cal.setTimeInMillis(currTime);
            cal.add(Calendar.MONTH, 1);
            long lastTime = cal.getTimeInMillis();
            String lastDate = DateUtil.getLongDate(lastTime);
            lastDate = StringUtils.substring(lastDate,0,7);
            JSONObject jParam = new JSONObject();
            jParam.put("date", lastDate);
            addToReportTask(jParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void searchAccountLog(JSONObject jUser, long beginDate, long endDate) throws Exception{
        String objTypeId = "objType_user";
        String accountTypeId = "shoppingIntegral";
        // Aggregates the count and the sums of increaseTransAmount and reduceTransAmount over the
        // matching logs. One row is fetched.
        String dql = "field objId,increaseTransAmount,reduceTransAmount,Count | stat count(objId) as Count, sum(increaseTransAmount) as increaseTransAmount, sum(reduceTransAmount) as reduceTransAmount";
        String objId = jUser.optString("id");
        AccountLogsSearchArgs searchArgs = new AccountLogsSearchArgs();
        searchArgs.setObjTypeId(objTypeId);
        searchArgs.setAccountTypeId(accountTypeId);
        searchArgs.setObjId(objId);
        searchArgs.setBeginTime(beginDate);
        searchArgs.setEndTime(endDate);
        searchArgs.setInsight_dql(dql);
        searchArgs.setInsigit_dql_offset(0);
        searchArgs.setInsight_dql_limit(1);
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        JSONObject jResult = searchResults.getInsight();
        JSONObject jReport;
        // When there are no logs in the window, opening and closing both use the balance the month
        // closed with, with zero increase and reduction.
        if(jResult == null || jResult.optInt("total") <= 0){
            jReport = buildDefaultReportRecord(jUser, accountTypeId, beginDate);
        }else {
            JSONObject jSearchArg = new JSONObject();
            jSearchArg.put("objId", objId);
            jSearchArg.put("objTypeId", objTypeId);
            jSearchArg.put("accountTypeId", accountTypeId);
            jSearchArg.put("beginTransTime", beginDate);
            jSearchArg.put("endTransTime", endDate);
            jReport = buildReportRecord(jResult, jSearchArg, jUser);
        }
        LogReportService.addLogReport(jReport);

    }

    /**
     * Reads the increase and reduction sums from the first aggregated row. Each balance is the
     * afterAmount of result index 0 of a search with no lower bound. That search ends at the
     * period begin for the opening balance and at the period end for the closing balance.
     */
    private JSONObject buildReportRecord(JSONObject jResult,JSONObject jSearchArg,JSONObject jUser) throws Exception{
        JSONArray jRowsArray = jResult.optJSONArray("rows");
        JSONObject jRow = jRowsArray.optJSONObject(0);
        String beginTransTime = jSearchArg.optString("beginTransTime");
        // The original end bound is saved before jSearchArg is mutated, because the second search
        // restores it.
        String endTransTime = jSearchArg.optString("endTransTime");
        JSONObject jReport = new JSONObject();
        jSearchArg.put("beginTransTime", "");
        jSearchArg.put("endTransTime", beginTransTime);
        JSONObject jSearchLog = AccountLogUtils.getSearchLogList(jSearchArg, 0, 1);
        JSONArray resultList = jSearchLog.optJSONArray("resultList");
        if(resultList == null){
            throw new Exception("opening balance search failed for " + jSearchArg.optString("objId"));
        }
        String periodBeginTransAmount = "0";
        // The balance stays "0" when no log exists before the bound.
        if(resultList != null && resultList.length() > 0){
            JSONObject jRecord = resultList.optJSONObject(0);
            if(jRecord != null){
                periodBeginTransAmount = jRecord.optString("afterAmount");
            }
        }
        jReport.put("periodBeginTransAmount", periodBeginTransAmount);
        jSearchArg.put("beginTransTime", "");
        jSearchArg.put("endTransTime", endTransTime);
        jSearchLog = AccountLogUtils.getSearchLogList(jSearchArg, 0, 1);
        resultList = jSearchLog.optJSONArray("resultList");
        if(resultList == null){
            throw new Exception("closing balance search failed for " + jSearchArg.optString("objId"));
        }
        String periodEndTransAmount = "0";
        if(resultList != null && resultList.length() > 0){
            JSONObject jRecord = resultList.optJSONObject(0);
            if(jRecord != null){
                periodEndTransAmount = jRecord.optString("afterAmount");
            }
        }
        jReport.put("periodEndTransAmount", periodEndTransAmount);
        jReport.put("increaseTransAmount",jRow.optString("increaseTransAmount"));
        jReport.put("reduceTransAmount", jRow.optString("reduceTransAmount"));
        // beginTransTime holds millis as text, put as a long earlier. theMonth is its year and
        // month, e.g. "2024-04".
        String shortDate = DateUtil.getShortDate(Long.parseLong(beginTransTime));
        jReport.put("theMonth", shortDate.substring(0,7));
        String loginId = jUser.optString("loginId");
        // Falls back to the user id when the member has no loginId.
        if(StringUtils.isBlank(loginId)){
            loginId = jUser.optString("id");
        }
        jReport.put("loginId", loginId);
        return jReport;
    }

    /**
     * The balance is read first but used only when the member has no log at any time.
     */
    private JSONObject buildDefaultReportRecord(JSONObject jUser, String accountTypeId,long beginDate) throws Exception{
        String objId = jUser.optString("id");
        String accountId = IsoneModulesEngine.accountServiceExt.getId(objId, "head_merchant", accountTypeId);
        long balance =  IsoneModulesEngine.accountServiceExt.getAccountBalance(accountId);
        JSONObject jSearchArg = new JSONObject();
        jSearchArg.put("objId", objId);
        jSearchArg.put("objTypeId", "objType_user");
        jSearchArg.put("accountTypeId", accountTypeId);
        jSearchArg.put("beginTransTime", "");
        jSearchArg.put("endTransTime", String.valueOf(beginDate));
        JSONObject jSearchLog = AccountLogUtils.getSearchLogList(jSearchArg, 0, 1);
        JSONArray resultList = jSearchLog.optJSONArray("resultList");
        if(resultList == null){
            throw new Exception("opening balance search failed for " + objId);
        }
        JSONObject jRecord = resultList.optJSONObject(0);
        JSONObject jReport = new JSONObject();
        // A log before the period start exists and none fall inside the period, so its afterAmount
        // is both the opening and the closing balance.
        if(jRecord != null){
            jReport.put("periodBeginTransAmount", jRecord.optString("afterAmount"));
            jReport.put("periodEndTransAmount", jRecord.optString("afterAmount"));
        }else{
            // With no earlier log, any log came after the month, so the oldest one's beforeAmount
            // is the balance the month closed with. With no log at all it is the balance read now.
            jSearchArg.put("endTransTime", "");
            jSearchLog = AccountLogUtils.getSearchLogList(jSearchArg, 0, 1);
            // The first query only yields the total. Fetching at offset total-1 takes the last
            // row; with 5 logs that is offset 4.
            int total = jSearchLog.optInt("total");
            if(total > 0){
                jSearchLog = AccountLogUtils.getSearchLogList(jSearchArg, total - 1, 1);
            }
            resultList = jSearchLog.optJSONArray("resultList");
            if(resultList == null){
                throw new Exception("closing balance search failed for " + objId);
            }
            jRecord = resultList.optJSONObject(0);
            // Uses the current balance via PriceUtil.getMoneyValue when the log search returned no
            // row.
            String amount = jRecord == null ? PriceUtil.getMoneyValue(balance) : jRecord.optString("beforeAmount");
            jReport.put("periodBeginTransAmount", amount);
            jReport.put("periodEndTransAmount", amount);
        }
        jReport.put("increaseTransAmount", "0");
        jReport.put("reduceTransAmount","0");
        String shortDate = DateUtil.getShortDate(beginDate);
        jReport.put("theMonth", shortDate.substring(0,7));
        String loginId = jUser.optString("loginId");
        if(StringUtils.isBlank(loginId)){
            loginId = jUser.optString("id");
        }
        jReport.put("loginId", loginId);
        return jReport;
    }

    /**
     * 移除日志索引
     * @param theMonth
     * @throws Exception
     */
    public void removeLogReportIndex(String theMonth) throws Exception{
        // The first search fetches one row just to read the total. The second fetches all matching
        // ids.
        LogReportSearchArgs searchArgs = new LogReportSearchArgs();
        searchArgs.setTheMonth(theMonth);
        searchArgs.setFetchCount(1);
        searchArgs.setFromPath(0);
        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int total = searchResult.getTotal();
        if(total == 0){
            return;
        }
        searchArgs.setFetchCount(total);
        searchArgs.setFromPath(0);
        searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();
        // Each delete blanks the content, removes the list entry and queues reindexing. A false
        // result for an id without content is ignored.
        for(String id : ids){
            LogReportService.delFromLogReportAllList(id);
        }
    }

}
