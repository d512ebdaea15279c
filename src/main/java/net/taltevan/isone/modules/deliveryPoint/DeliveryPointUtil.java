/*
 * Looks up delivery points for a merchant's column and keeps them in step with an external ERP
 * feed, all through IsoneModulesEngine.deliveryPointService. getDeliveryPointByRegionId loads the
 * whole stored list, then filters it by region, using the region's column path and its descendants
 * from IsoneBaseEngine.columnService. synchronousErpDeliveryPoint reads the endpoint and key from
 * system arguments, pages through the remote feed, and hands each page to savePointFromErp, which
 * creates or updates stored points matched by code. The sync reports its outcome in a JSON object
 * with state and msg rather than by throwing.
 */
package net.taltevan.isone.modules.deliveryPoint;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.TelecomPay;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryPointUtil {
    /**
     * 根据region获取相应的deliveryPoint(找最近一级含有配送地址的地区信息)
     * 如果region相同，则不用找父地区
     * 找不到，则不要配送
     */
    public static List<JSONObject> getDeliveryPointByRegionId(String columnId, String merchantId, String regionId) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        ISortList iSortList = IsoneModulesEngine.deliveryPointService.getDeliveryPointList(columnId, merchantId);
        // Takes range 0 to -1 of the sorted list and loads the stored JSON of those entries;
        // because keepNull is false, entries with blank content are dropped.
        java.util.List<SortListObject> ilist = iSortList.getRange(0, -1);
        List<JSONObject> dpList = IsoneModulesEngine.deliveryPointService.getListData(ilist, false);
        // A blank region skips all filtering, including the available check, so unavailable points
        // are returned too.
        if (StringUtils.isBlank(regionId)) {
            return dpList;
        }

        List<JSONObject> regionParents = IsoneBaseEngine.columnService.getColumnPath(regionId, "col_region");
        List<String> regionIds = IsoneBaseEngine.columnService.getAllColumnChildrens(regionId);

        // Limits the walk to the last three path entries. With 5 entries regionSize is 2 and i
        // visits 4, 3 and 2; with 3 or fewer entries i runs down to 0.
        int regionSize = 0;
        if (regionParents.size() > 3) {
            regionSize = regionParents.size() - 3;
        }
        // Walks backward from the last path entry. The descendant test against regionIds does not
        // depend on i, so any available point under the selected region already matches on the
        // first pass.
        for (int i = regionParents.size() - 1; i > regionSize - 1; i--) {
            String tRegionId;
            JSONObject jRegion = regionParents.get(i);
            tRegionId = jRegion.optString("id");
            String objRegionIdid;
            for (JSONObject jDeliveryPoint : dpList) {
                String available = jDeliveryPoint.optString("available");
                if (!StringUtils.isBlank(available) && available.equals("1")) {
                    objRegionIdid = jDeliveryPoint.optString("regionId");
                    // 地址ID相等或者配送点地区属于所选地区的下级地区，算是能找到地址了
                    if ((!StringUtils.isBlank(objRegionIdid) && objRegionIdid.equals(tRegionId)) || regionIds.contains(objRegionIdid)) {
                        result.add(jDeliveryPoint);
                    }
                }
            }
            // 找到一个后即不往上再找
            if (result.size() > 0) {
                break;
            }
        }
        // Returns an empty list, not null, when nothing in the checked window matches.
        return result;
    }

    /**
     * Passes the same column id that IDeliveryPointService.COLUMN_ID_ROOT holds.
     */
    public static List<JSONObject> getDeliveryPointByRegionId(String merchantId,String regionId) throws Exception {
        return getDeliveryPointByRegionId("c_9965",merchantId,regionId);
    }

    /**
     * Returns state "fail" when either system argument is missing or anything throws, and "succ"
     * only after the paging loop ends. Pages saved before a failure stay stored.
     */
    public static JSONObject synchronousErpDeliveryPoint(String merchantId, String columnId, String userId) {
        JSONObject jResult = new JSONObject();
        try {
            JSONObject jUrl = SysArgumentUtil.getSysArgument(merchantId, "col_m_sysargument_interaction", "erpUrlSynErpDeliveryPoint");
            if (jUrl == null) {
                jResult.put("state", "fail");
                jResult.put("msg", "获取对接地址失败!");
                return jResult;
            }
            JSONObject jKey = SysArgumentUtil.getSysArgument(merchantId, "col_m_sysargument_interaction", "EDCodeKey");
            if (jKey == null) {
                jResult.put("state", "fail");
                jResult.put("msg", "获取对接密钥失败!");
                return jResult;
            }
            String url = jUrl.optString("value");
            String key = jKey.optString("value");
            String res;
            JSONObject jCode;
            // start is the offset sent to the feed, limit is the page size, total is the count the
            // feed reports, and depth caps the number of requests.
            int start = 0;
            int limit = 50;
            int total = 0;
            int depth = 0;
            // One client and one post method serve every page, and the connection is released once
            // in the finally block.
            HttpClient client = new HttpClient();
            UTF8PostMethod post = new UTF8PostMethod(url);
            try {
            do {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                NameValuePair pair = new NameValuePair();
                pair.setName("start");
                pair.setValue(String.valueOf(start));
                params.add(pair);
                pair = new NameValuePair();
                pair.setName("limit");
                pair.setValue(String.valueOf(limit));
                params.add(pair);
                NameValuePair[] a = new NameValuePair[0];
                post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
                post.setRequestBody(params.toArray(a));
                client.executeMethod(post);
                res = post.getResponseBodyAsString();
                // The body goes through TelecomPay.NewDecryptAsDoNet with the configured key
                // before JSON parsing. Any decrypt or parse exception ends the whole sync as fail.
                res = TelecomPay.NewDecryptAsDoNet(res, key);
                jCode = new JSONObject(res);
                // A missing total reads as 0, which stops the loop after this first page.
                total = jCode.optInt("total");
                JSONArray jPoints = jCode.optJSONArray("result");
                savePointFromErp(jPoints, merchantId, columnId, userId);
                // With total 120 and limit 50, requests use start 0, 50 and 100; start then
                // becomes 150 and the loop ends. Whatever total says, depth allows at most 3001
                // requests.
                start += limit;
            } while (++depth <= 3000 && start < total);
            } finally {
                post.releaseConnection();
            }
            jResult.put("state", "succ");
            jResult.put("msg", "获取成功!");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                jResult.put("state", "fail");
                jResult.put("msg", "获取出现异常!");
            } catch (Exception e1) {
            }
        }
        return jResult;
    }

    /**
     * Synchronized on the class, so concurrent syncs in this JVM save pages one at a time. A
     * service exception, such as the NullPointerException addDeliveryPoint throws for a blank
     * code, aborts the rest of the page and the sync.
     */
    private static synchronized void savePointFromErp(JSONArray jPoints, String merchantId, String columnId, String userId) throws Exception {
        if (jPoints == null) return;
        int length = jPoints.length();
        for (int i = 0; i < length; i++) {
            JSONObject erpPoint = jPoints.optJSONObject(i);
            if (erpPoint == null) continue;
            // Entries flagged isDeleted are skipped, so deletions in the feed never remove or
            // change stored points.
            boolean isDeleted = erpPoint.optBoolean("isDeleted");
            if (isDeleted) continue;
            String code = erpPoint.optString("code");
            // The lookup returns null for soft-deleted points, so a code whose stored point was
            // deleted is created again as a new point.
            JSONObject jPoint = IsoneModulesEngine.deliveryPointService.getDeliveryPointByCode(merchantId, code);
            if (jPoint == null) {//不存在create
                // A blank id makes addDeliveryPoint generate one; every other field of the feed
                // entry is stored as received.
                erpPoint.put("id", "");
                erpPoint.put("isCompany", "0");
                erpPoint.put("isCanPayOnDelivery", "0");
                IsoneModulesEngine.deliveryPointService.addDeliveryPoint(columnId, merchantId, userId, erpPoint);
            } else {
                // Only the fields listed below are copied onto the stored point; pos, createTime
                // and the flags set at creation keep their stored values.
                jPoint.put("code", code);
                jPoint.put("phone", erpPoint.optString("phone"));
                jPoint.put("enable", erpPoint.optString("enable"));
                jPoint.put("regionName", erpPoint.optString("regionName"));
                jPoint.put("available", erpPoint.optString("available"));
                jPoint.put("postcode", erpPoint.optString("postcode"));
                jPoint.put("contact", erpPoint.optString("contact"));
                jPoint.put("address", erpPoint.optString("address"));
                jPoint.put("name", erpPoint.optString("name"));
                jPoint.put("regionId", erpPoint.optString("regionId"));
                jPoint.put("freight", erpPoint.optString("freight"));
                IsoneModulesEngine.deliveryPointService.updateDeliveryPoint(jPoint.optString("id"), userId, jPoint);
            }
        }
    }

    /**
     * Returns false for null without calling the service.
     */
    public static boolean repair_deliveryPointFormErpToMall(JSONObject jDeliveryPoint)throws Exception{
    	if(null==jDeliveryPoint){
    		return false;
    	}
    	return IsoneModulesEngine.deliveryPointService.repair_deliveryPointFormErpToMall(jDeliveryPoint);
    }

}
