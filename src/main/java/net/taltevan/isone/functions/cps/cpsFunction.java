/*
 * Static helpers for CPS member pages: they read a member record or its state, page through a
 * member's link logs with visit statistics, page through the visits of one link log, search the
 * member's CPS orders in the full-text index, and build a promotion URL from a configured
 * template. The paged methods follow one shape: a sorted list or search gives the total, the ids
 * for the requested page are loaded as JSON, and a map with lists, count, page and pageCount is
 * returned. Page numbers start at 1.
 */
package net.taltevan.isone.functions.cps;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.pagemanager.PageManagerFunction;
import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class cpsFunction {
    /**
     * 获取推客信息
     *
     * @param tuikeId
     * @return
     * @throws Exception
     */
    public static String getCpsMemberByKey(String tuikeId
    ) throws Exception {
        // "-1" is returned both when no member matches and when the lookup throws.
        String state = "-1";
        try {
            JSONObject cpsMenber = IsoneModulesEngine.iCpsService.getCpsMemberByKey(tuikeId);
            if (cpsMenber == null) {
                return state;
            } else {
                // optString gives an empty string when the member has no "state" field.
                state = cpsMenber.optString("state");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return state;
    }

    /**
     * 获取推客信息
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public static JSONObject getCpsMember(String userId
    ) throws Exception {
        // If the lookup throws, null is returned, as when no member matches.
        JSONObject cpsMenber = null;
        try {
            cpsMenber = IsoneModulesEngine.iCpsService.getCpsMemberByKey(userId);
            if (cpsMenber == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cpsMenber;
    }

    /**
     * 功能：查询链接统计
     */
    public static ConcurrentHashMapExt getCpsStatisticsListDataByIds(String tuikeId, String objType,
                                                                     int page, int number)
            throws Exception {
        ConcurrentHashMapExt hashMapExt = new ConcurrentHashMapExt();
        List<String> ids = new Vector<String>();
        // Logs are kept per member and object type under the key "<tuikeId>_<objType>".
        ISortList slist = IsoneModulesEngine.iCpsService.getCpsLogsList(tuikeId + "_" + objType);
        int count = (int) slist.getSize();
        // Ceiling division: count 23 with number 10 gives (23 + 9) / 10 = 3 pages; number must be
        // positive, as 0 throws ArithmeticException here.
        int pageCount = (count + number - 1) / number;
        int start = (page - 1) * number;
        long last;
        // The end index is clamped to the list size: page 3, number 10, count 23 gives start 20
        // and last 23.
        if (start + number > count) {
            last = count;
        } else {
            last = start + number;
        }
        List<SortListObject> list = slist.getRange(start, (int) last);
        ids = Util.getIds(list);
        List<JSONObject> result = IsoneModulesEngine.iCpsService.getCpsLogsListDataByIds(ids, false);
        for (JSONObject jCpsLog : result) {
            // Each log has its own statistics list keyed by the log id, and every entry of it is
            // loaded.
            ISortList statisticsSortList = IsoneModulesEngine.iCpsService.getCpsStatisticsList(jCpsLog.optString("id"));
            // "total" is the size of the sorted list, while "visitCount" below counts the records
            // actually loaded from it.
            jCpsLog.put("total", statisticsSortList.getSize());
            List<SortListObject> statisticsEntries = statisticsSortList.getRange(0, -1);
            List statisticsIds = Util.getIds(statisticsEntries);
            List<JSONObject> statisticsRecords = IsoneModulesEngine.iCpsService.getCpsStatisticsListDataByIds(statisticsIds, false);
            // distinct visitor IPs
            Set set = new HashSet();
            for (JSONObject staticstics : statisticsRecords) {
                set.add(staticstics.optString("visitIp"));
            }
            // The target URL is taken from the first visit record only, and it stays unset when
            // the log has no visits.
            if (statisticsRecords.size() > 0) {
                JSONObject oneObject = statisticsRecords.get(0);
                if (oneObject != null) {
                    jCpsLog.put("toUrl", oneObject.optString("toUrl"));
                }
            }
            jCpsLog.put("visitIpCount", set.size());
            jCpsLog.put("visitCount", statisticsRecords.size());
        }
        // The same log objects that were enriched in place are returned under "lists".
        hashMapExt.put("lists", result);
        hashMapExt.put("count", count);
        hashMapExt.put("page", page);
        hashMapExt.put("pageCount", pageCount);
        return hashMapExt;
    }

    /**
     * 功能：查询访问客户列表
     *
     * @param cpsLogId
     * @return
     * @throws Exception
     */
    public static ConcurrentHashMapExt getCpsVisitedStateListBycpsLogId(String cpsLogId, int page, int number)
            throws Exception {
        ConcurrentHashMapExt hashMapExt = new ConcurrentHashMapExt();
        JSONArray jrecords = new JSONArray();
        List<String> ids = new Vector<String>();

        // Visits are paged the same way as the logs above, with the same ceiling division and
        // clamped end index.
        ISortList slist = IsoneModulesEngine.iCpsService.getCpsStatisticsList(cpsLogId);
        int count = (int) slist.getSize();
        int pageCount = (count + number - 1) / number;
        //注意pageNo从1开始
        int start = (page - 1) * number;
        long last;
        //条目不足时的处理方式
        if (start + number > count) {
            last = count;
        } else {
            last = start + number;
        }
        List<SortListObject> list = slist.getRange(start, (int) last);
        ids = Util.getIds(list);
        List<JSONObject> result = IsoneModulesEngine.iCpsService.getCpsStatisticsListDataByIds(ids, false);
        for (JSONObject jCpsStatistics : result) {
            // The visit time is rewritten as its string form, so callers read it as text.
            jCpsStatistics.put("visitTime", jCpsStatistics.optString("visitTime"));
            jrecords.put(jCpsStatistics);
        }
        // The result list is returned directly and holds the same objects as the array built
        // above.
        hashMapExt.put("lists", result);
        hashMapExt.put("count", count);
        hashMapExt.put("page", page);
        hashMapExt.put("pageCount", pageCount);
        return hashMapExt;
    }

    /**
     * 获取订单分享
     *
     * @param tid         推客id
     * @param columnId    渠道id
     * @param listType    订单列表分类
     * @param currentPage 当前页
     * @param number      每页数量
     * @param startTime   开始时间
     * @param endTime     截止时间
     * @return
     */
    public static ConcurrentHashMapExt getCpsOrderListSec(String tid, String columnId, String listType, int currentPage, int number,
                                                          String startTime, String endTime, JSONObject jKeyWord, String isOld
    ) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            int rowCount = 0;
			/*获取数据的参数*/
            String aliasCode = "";  //订单号查询字段
            String keyWord = "";    //移动终端及收货人名(手机号)
            long endSecond = 86399000L;
            if (jKeyWord != null) {
                // Keys read are "aliascode" for the order number and "keyword" for the free-text
                // search; a null jKeyWord leaves both empty and neither filter is set.
                aliasCode = jKeyWord.optString("aliascode");
                keyWord = jKeyWord.optString("keyword");
            }
            OrderSearchArgs searchArgs = new OrderSearchArgs();
            searchArgs.setTuiKId(tid);
            // Only orders of this member that are flagged as CPS are searched.
            searchArgs.setCps("Y");
            if (StringUtils.isNotBlank(keyWord)) {
                //移动终端及收货人名(手机号)
                searchArgs.setKeyword(keyWord);
            }
            if (StringUtils.isNotBlank(aliasCode)) {
                searchArgs.setAliasCodeAnalyzed(aliasCode);
            }
            // The order column is addressed as "<columnId>_<listType>".
            searchArgs.setOrderColumnId(columnId + "_" + listType);
            if (StringUtils.isNotBlank(startTime)) {
                // Timestamp.valueOf needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text
                // throws IllegalArgumentException, which the catch below turns into an empty
                // model.
                Timestamp ts = Timestamp.valueOf(startTime);
                long startLongTime = ts.getTime();
                searchArgs.setBeginCreateTime(startLongTime);
            }
            if (StringUtils.isNotBlank(endTime)) {
                Timestamp ts2 = Timestamp.valueOf(endTime);
                long endlongTime = ts2.getTime();
                searchArgs.setEndCreateTime(endlongTime);
            }
            // The result offset for the search: page 2 with number 20 starts at 20.
            int start = (currentPage - 1) * number;
            searchArgs.setFetchCount(number);
            searchArgs.setFromPath(start);
            boolean reverse = true;
            SortField[] sortFields = new SortField[1];
            // The third argument to SortField is true here, which orders hits by the aliasCode
            // string in reverse.
            sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, reverse);
            searchArgs.setSortFields(sortFields);
            SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            rowCount = searchResult.getTotal();
            List<String> ids = searchResult.getLists();
            List<JSONObject> result = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
            // The page count is derived from the search total; number 0 throws here, before
            // anything is put into the model.
            int pageCount = (rowCount + number - 1) / number;
            model.put("lists", result);
            model.put("count", rowCount);
            model.put("page", currentPage);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            // Every put comes after the search and load, so any failure returns an empty map.
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 获取推广链接
     */
    public static String getRewriteUrl(int objType, String objId, String defaultUrl) throws Exception {
        // The default URL is kept when objType is not 1, 2 or 3, or when the referenced object is
        // not found.
        String toUrl = defaultUrl;
        if (objType == 1) {
            //商品链接
            JSONObject pruduct = ProductFunction.getProduct(objId);//查询商品
            if (pruduct != null) {
                // The template comes from the head_merchant system arguments; if it is empty, that
                // empty value is returned instead of the default.
                toUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
                        "col_sysargument", "RewriteUrlProduct");
                if (StringUtils.isNotEmpty(toUrl)) {
                    // replaceAll swaps every "xxxxxx" placeholder in the template for the object
                    // id.
                    toUrl = toUrl.replaceAll("xxxxxx", String.valueOf(objId));
                }
            }

        } else if (objType == 2) {
            //专题链接
            JSONObject topicObject = PageManagerFunction.getPageManagerDetail(objId);//查询页面
            if (topicObject != null) {
                toUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
                        "col_sysargument", "RewriteUrlTopic");
                if (StringUtils.isNotEmpty(toUrl)) {
                    toUrl = toUrl.replaceAll("xxxxxx", String.valueOf(objId));
                }
            }
        } else if (objType == 3) {
            //频道链接
            JSONObject channelObject = PageManagerFunction.getPageManagerDetail(objId);//查询页面
            if (channelObject != null) {
                toUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
                        "col_sysargument", "RewriteUrlChannel");
                if (StringUtils.isNotEmpty(toUrl)) {
                    toUrl = toUrl.replaceAll("xxxxxx", String.valueOf(objId));
                }
            }
        }
        return toUrl;
    }


}
