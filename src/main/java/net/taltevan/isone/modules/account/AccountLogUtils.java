/*
 * Builds paged JSON views of account transaction logs: a plain listing from a sorted id list, a
 * filtered full-text search, a monthly report listing, and a per-user period statement. The log
 * paths load records by id and reshape each through buildLog, which turns stored amounts and type
 * ids into display values. The period statement runs an aggregate query first, then calls
 * getSearchLogList twice per user row to read opening and closing balances. Public methods print
 * and swallow exceptions and return the JSON built so far, usually without resultList or total.
 */
package net.taltevan.isone.modules.account;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.accountlogreport.LogReportSearchArgs;
import net.taltevan.isone.lucene.search.accountlogs.AccountLogsSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.account.logreport.LogReportService;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountLogUtils {
    /**
     * Pages through the account's sorted log id list rather than the search index, so no
     * transaction filters apply.
     */
    public static JSONObject getLogList(String merchantId, String accountTypeId, String objTypeId, int start,
                                        int limit) {
        JSONObject jResult = new JSONObject();
        try {
            // In single-merchant mode any given merchantId is replaced by head_merchant, so logs
            // are always read from that list.
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }
            ISortList iSortList = IsoneModulesEngine.accountLogsService.getAccountLogsList(merchantId, accountTypeId,
                    objTypeId);
            long rowCount = iSortList.getSize();
            long last = 0;
            // Clamps the page end to the row count, then turns it into a length: with 25 rows,
            // start 20 and limit 10, last becomes 25 and then 5, so getRange gets (20, 5).
            if ((start + limit) > rowCount) {
                last = rowCount;
            } else {
                last = start + limit;
            }
            last = last - start;
            List<SortListObject> lists = iSortList.getRange(start, (int) last);
            List<String> ids = Util.getIds(lists);
            List<JSONObject> logList = IsoneModulesEngine.accountLogsService.getListDataByIds(ids, false);
            JSONArray resultList = new JSONArray();
            for (JSONObject log : logList) {
                resultList.put(buildLog(log));
            }
            jResult.put("resultList", resultList);
            // total is the full list size, not the page size.
            jResult.put("total", (int) rowCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Searches the log index with the optional filters in searchArg and returns one page of
     * reshaped logs plus the full hit count. buildStatisticsRecord also calls it with limit 1 to
     * read a single balance entry before a cut-off time.
     */
    public static JSONObject getSearchLogList(JSONObject searchArg, int start, int limit) {
        JSONObject jResult = new JSONObject();
        try {
            String objId = searchArg.optString("objId");
            String beginDate = searchArg.optString("beginTransTime");
            String endDate = searchArg.optString("endTransTime");
            String transactionType = searchArg.optString("transactionType");
            String orderId = searchArg.optString("orderId");
            String objTypeId = searchArg.optString("objTypeId");
            String accountTypeId = searchArg.optString("accountTypeId");
            String merchantId = searchArg.optString("merchantId");
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }
            AccountLogsSearchArgs searchArgs = new AccountLogsSearchArgs();
            searchArgs.setObjTypeId(objTypeId);
            // A merchant filter is set only in multi-merchant mode and only for a merchant other
            // than head_merchant; otherwise no merchant restriction is added.
            if (multi_merchant && !"head_merchant".equals(merchantId)) {
                searchArgs.setMerchantId(merchantId);
            }
            searchArgs.setAccountTypeId(accountTypeId);
            // Blank optional filters are skipped, so an empty string never narrows the search;
            // objTypeId and accountTypeId are set even when blank.
            if (StringUtils.isNotBlank(objId)) {
                searchArgs.setObjId(objId);
            }
            if (StringUtils.isNotBlank(transactionType)) {
                searchArgs.setTransactionType(transactionType);
            }
            // Times are millisecond values sent as strings; a non-numeric one throws
            // NumberFormatException, which the catch turns into an empty result.
            if (StringUtils.isNotBlank(beginDate)) {
                searchArgs.setBeginTime(Long.parseLong(beginDate));
            }
            if (StringUtils.isNotBlank(endDate)) {
                searchArgs.setEndTime(Long.parseLong(endDate));
            }
            if (StringUtils.isNotBlank(orderId)) {
                searchArgs.setOrderId(orderId);
            }
            searchArgs.setFetchCount(limit);
            searchArgs.setFromPath(start);
            // Hits are ordered by transactionTime with the reverse flag set; buildStatisticsRecord
            // takes the first hit of this order as a balance, so changing the direction changes
            // its opening and closing amounts.
            boolean reverse = true;
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("transactionTime", SortField.Type.STRING, reverse);
            searchArgs.setSortFields(sortFields);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int total = searchResult.getTotal();
            List<String> ids = searchResult.getLists();
            List<JSONObject> logList = IsoneModulesEngine.accountLogsService.getListDataByIds(ids, false);
            JSONArray resultList = new JSONArray();
            for (JSONObject log : logList) {
                resultList.put(buildLog(log));
            }
            jResult.put("resultList", resultList);
            jResult.put("total", total);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Maps one stored log to its display shape: amounts go through PriceUtil.divide100, since
     * AccountUtils stores them after multiply100, missing amounts count as 0, type ids become
     * names or "未知", and transactionTime becomes a formatted date.
     */
    private static JSONObject buildLog(JSONObject log) throws Exception {
        JSONObject jAccountLog = new JSONObject();
        jAccountLog.put("id", log.optString("id"));
        jAccountLog.put("objId", log.optString("objId"));
        jAccountLog.put("loginId", log.optString("loginId"));
        jAccountLog.put("beforeAmount", PriceUtil.divide100(log.optLong("beforeAmount", 0)));
        jAccountLog.put("transactionAmount", PriceUtil.divide100(log.optLong("transactionAmount", 0)));
        jAccountLog.put("afterAmount", PriceUtil.divide100(log.optLong("afterAmount", 0)));
        jAccountLog.put("accountType", AccountTypeUtil.getAccountTypeName(log.optString("accountTypeId")));
        jAccountLog.put("transactionReason", log.optString("transactionReason"));
        jAccountLog.put("transactionTime", DateUtil.getLongDate(log.optLong("transactionTime")));
        jAccountLog.put("direction", log.optString("direction"));
        jAccountLog.put("transactionUser", log.optString("transactionUser"));
        jAccountLog.put("merchantId", log.optString("merchantId"));
        jAccountLog.put("transactionType", AccountTypeUtil.getTransactionTypeName(log.optString("transactionType")));
        // orderId is copied only when the log carries an otherInfo object, so the key is absent
        // otherwise.
        JSONObject jOtherInfo = log.optJSONObject("otherInfo");
        if (jOtherInfo != null) {
            jAccountLog.put("orderId", jOtherInfo.optString("orderId"));
        }
        return jAccountLog;
    }

    /**
     * Lists the stored monthly report records for theMonth, sorted by periodEndTransAmount with
     * the reverse flag set; records are returned as loaded, without buildLog.
     */
    public static JSONObject getTheMonthLogReport(String theMonth, int start, int limit) {
        JSONObject jResult = new JSONObject();
        try {
            LogReportSearchArgs searchArgs = new LogReportSearchArgs();
            searchArgs.setTheMonth(theMonth);
            searchArgs.setFetchCount(limit);
            searchArgs.setFromPath(start);
            SortField[] sortFields = new SortField[1];
            sortFields[0] = new SortField("periodEndTransAmount", SortField.Type.STRING, true);
            searchArgs.setSortFields(sortFields);

            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            int total = searchResult.getTotal();
            List<String> ids = searchResult.getLists();

            List<JSONObject> reportList = LogReportService.getListDataByIds(ids, false);
            JSONArray jRecordArray = Util.toJSONArray(reportList);

            jResult.put("resultList", jRecordArray);
            jResult.put("total", total);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }

    /**
     * Builds a period statement: the same filters as getSearchLogList, plus the dql from searchArg
     * run as an insight query, whose rows buildStatisticsRecord expands per user. That call
     * changes the searchArg object passed in.
     */
    public static JSONObject getSearchMonthLog(JSONObject searchArg, int start, int limit) {
        JSONObject jResult = new JSONObject();
        try {
            String objId = searchArg.optString("objId");
            String beginDate = searchArg.optString("beginTransTime");
            String endDate = searchArg.optString("endTransTime");
            String transactionType = searchArg.optString("transactionType");
            String orderId = searchArg.optString("orderId");
            String objTypeId = searchArg.optString("objTypeId");
            String accountTypeId = searchArg.optString("accountTypeId");
            String merchantId = searchArg.optString("merchantId");
            String dql = searchArg.optString("dql");
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }
            AccountLogsSearchArgs searchArgs = new AccountLogsSearchArgs();
            searchArgs.setObjTypeId(objTypeId);
            if (multi_merchant && !"head_merchant".equals(merchantId)) {
                searchArgs.setMerchantId(merchantId);
            }
            searchArgs.setAccountTypeId(accountTypeId);
            if (StringUtils.isNotBlank(objId)) {
                searchArgs.setObjId(objId);
            }
            if (StringUtils.isNotBlank(transactionType)) {
                searchArgs.setTransactionType(transactionType);
            }
            if (StringUtils.isNotBlank(beginDate)) {
                searchArgs.setBeginTime(Long.parseLong(beginDate));
            }
            if (StringUtils.isNotBlank(endDate)) {
                searchArgs.setEndTime(Long.parseLong(endDate));
            }
            if (StringUtils.isNotBlank(orderId)) {
                searchArgs.setOrderId(orderId);
            }

            // Paging goes to the insight query fields here, not to setFetchCount and setFromPath
            // as in getSearchLogList.
            searchArgs.setInsight_dql(dql);
            searchArgs.setInsigit_dql_offset(start);
            searchArgs.setInsight_dql_limit(limit);

            SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            JSONObject jSearchRecord = searchResults.getInsight();
            // The original searchArg is passed so buildStatisticsRecord can reuse its filters for
            // the per-user balance searches.
            jResult = buildStatisticsRecord(jSearchRecord, searchArg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }

    /********************************************
     * <p/>
     * objId 用户帐号 periodBeginTransAmount 当期初交易金额 periodEndTransAmount 末期交易金额 theMonth
     * 期次，几月为一期
     *******************************************/
    private static JSONObject buildStatisticsRecord(JSONObject jSearchRecord, JSONObject jSearchArg) throws Exception {
        // The begin and end times are saved first because the loop overwrites both keys in the
        // caller's object; after the loop objId holds the last row's user, beginTransTime is blank
        // and endTransTime is the period end.
        jSearchArg.remove("dql");
        String beginTransTime = jSearchArg.optString("beginTransTime");
        String endTransTime = jSearchArg.optString("endTransTime");
        // Calendar.MONTH counts from zero, hence the +1: a beginTransTime in March gives 2 + 1 = 3
        // and the label 3月, in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(jSearchArg.optLong("beginTransTime"));
        int month = cal.get(Calendar.MONTH) + 1;
        String objId = "";
        // Caches user lookups by objId within this call, so a user needed for several rows is
        // fetched once.
        Map<String, JSONObject> userMap = new HashMap<String, JSONObject>();
        JSONObject jResult = new JSONObject();
        try {
            JSONArray jRecordArray = new JSONArray();
            JSONArray jRowsArray = jSearchRecord.optJSONArray("rows");
            // A missing rows array throws here and the catch returns an empty object.
            int length = jRowsArray.length();
            {
                for (int i = 0; i < length; i++) {
                    JSONObject jRow = jRowsArray.optJSONObject(i);
                    objId = jRow.optString("objId");
                    // Opening balance: with no begin time and the end set to the period's begin,
                    // the first hit's afterAmount, already divided by 100 in buildLog, becomes
                    // periodBeginTransAmount.
                    jSearchArg.put("objId", objId);
                    jSearchArg.put("beginTransTime", "");
                    jSearchArg.put("endTransTime", beginTransTime);
                    JSONObject jSearchLog = getSearchLogList(jSearchArg, 0, 1);
                    JSONArray resultList = jSearchLog.optJSONArray("resultList");
                    // getSearchLogList signals failure only by omitting resultList; throwing
                    // abandons the whole statement, since nothing is put into jResult before the
                    // loop ends.
                    if (resultList == null) {
                        throw new Exception("opening balance search failed for " + objId);
                    }
                    String loginId = "";
                    // A user with no log before the cut-off gets "0" and no loginId from this
                    // search.
                    String periodBeginTransAmount = "0";
                    if (resultList != null && resultList.length() > 0) {
                        JSONObject jRecord = resultList.optJSONObject(0);
                        if (jRecord != null) {
                            loginId = jRecord.optString("loginId");
                            periodBeginTransAmount = jRecord.optString("afterAmount");
                        }
                    }
                    jRow.put("periodBeginTransAmount", periodBeginTransAmount);
                    // Closing balance: the same one-hit search with the end moved to the period's
                    // end and the begin blanked again.
                    jSearchArg.put("beginTransTime", "");
                    jSearchArg.put("endTransTime", endTransTime);
                    jSearchLog = getSearchLogList(jSearchArg, 0, 1);
                    resultList = jSearchLog.optJSONArray("resultList");
                    if (resultList == null) {
                        throw new Exception("closing balance search failed for " + objId);
                    }
                    String periodEndTransAmount = "0";
                    if (resultList != null && resultList.length() > 0) {
                        JSONObject jRecord = resultList.optJSONObject(0);
                        if (jRecord != null) {
                            periodEndTransAmount = jRecord.optString("afterAmount");
                        }
                    }
                    jRow.put("periodEndTransAmount", periodEndTransAmount);
                    jRow.put("theMonth", month + "月");
                    // 记录中没有loginId时，从用户信息中取
                    if (StringUtils.isBlank(loginId)) {
                        JSONObject jUser = userMap.get(objId);
                        if (jUser == null) {
                            // A null user leaves loginId blank; a user without loginId shows its
                            // id instead.
                            jUser = IsoneModulesEngine.userService.getUser(objId);
                            userMap.put(objId, jUser);
                        }
                        if (jUser != null) {
                            loginId = jUser.optString("loginId");
                            if (StringUtils.isBlank(loginId)) {
                                loginId = jUser.optString("id");
                            }
                        }
                    }
                    // Each input row is returned with periodBeginTransAmount,
                    // periodEndTransAmount, theMonth and loginId added.
                    jRow.put("loginId", loginId);
                    jRecordArray.put(jRow);
                }
            }
            jResult.put("resultList", jRecordArray);
            jResult.put("total", jSearchRecord.optInt("total"));
            userMap = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jResult;
    }
}
