package net.taltevan.isone.openapi.app.tools;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于列表读取的封装
 */
public class AuthAppSearchUtil {

    /**
     * 获取app列表
     *
     * @param merchantId        商家id
     * @param jSearchArgs 搜索过滤字段:
     *                    searchIndex:是否走搜索索引
     *                    loadMerchantName:是否加载商家名字
     *                    page:第几页
     *                    limit:每页记录条数
     * @return
     */
    public static JSONObject getAppList(String merchantId, JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();

        boolean searchIndex = jSearchArgs.optBoolean("searchIndex");
        boolean loadMerchantName = jSearchArgs.optBoolean("loadMerchantName");
        int page = jSearchArgs.optInt("page");
        int limit = jSearchArgs.optInt("limit");

        /** 处理page和limit */
        if (page == 0) page = 1;//设置page为1
        // A zero or missing page or limit falls back to these defaults before the offset is
        // computed.
        if (limit == 0) limit = 10;//设置limit为10


        /** 通过page、limit获取指定数据的ID列表 */
        int start = (page - 1) * limit;
        List<String> ids;
        int totalCount;

        if (searchIndex) {
            ids = new ArrayList<String>();
            totalCount = 0;
        } else {
            // The offset is (page - 1) × limit: page 3 with limit 10 gives start 20, which is
            // passed to getRange with limit 10. totalCount is the full list size, not the page
            // size.
            ISortList iSortList = IsoneOpenApiEngine.authAppService.getAppList(merchantId, "common");
            totalCount = (int) iSortList.getSize();
            List<SortListObject> list = iSortList.getRange(start, limit);
            ids = Util.getIds(list);
        }

        // Ceiling division: 25 apps with limit 10 gives (25 + 9) / 10 = 3 pages, and 0 apps gives
        // 0 pages.
        int pageCount = (totalCount + limit - 1) / limit;

        /** 通过ID获取指定的数据列表 */
        JSONArray recordList = new JSONArray();
        List<JSONObject> listData = IsoneOpenApiEngine.authAppService.getListDataByIds(ids, false);
        for (
                JSONObject jApp : listData
                ) {
            String merchantName = "";
            String authAppType = jApp.optString("authAppType");
            String appType = jApp.optString("appType");
            String appMerchantId = jApp.optString("merchantId");

            // The merchantId field is read by app type. For isv0 and isv1 it is "all" or a
            // comma-separated merchant id list, for isv2 an organization id, and for any other
            // type a single merchant id. A record that is not found leaves the name empty.
            if (loadMerchantName) {//判断需要加载的商家名字

                if (appType.equals("isv0") || appType.equals("isv1")) {
                    if (appMerchantId.equals("all")) {
                        merchantName = "所有商家";
                    } else {
                        merchantName = getMerchantName(appMerchantId);
                    }

                } else {
                    if (appType.equals("isv2")) {//组织
                        JSONObject jOrganization = IsoneModulesEngine.organizationService.getOrganization(appMerchantId);
                        if (jOrganization != null) {
                            merchantName = jOrganization.optString("name");
                        }
                    } else {//商家
                        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(appMerchantId);
                        if (jMerchant != null) {
                            merchantName = MerchantValueUtil.getMerchantName_cn(jMerchant);
                        }
                    }
                }
            }
            /**小型app信息*/
            JSONObject jSmallApp = new JSONObject();
            jSmallApp.put("id", jApp.optString("id"));//id

            jSmallApp.put("authAppType", authAppType);//开放app模式
            jSmallApp.put("appType", appType);//app类型
            jSmallApp.put("merchantId", appMerchantId);//授权商家

            jSmallApp.put("merchantName", merchantName);//授权商家名字

            jSmallApp.put("name", jApp.optString("name"));//名称

            jSmallApp.put("appKey", jApp.optString("appKey"));//公钥
            jSmallApp.put("appSecret", jApp.optString("appSecret"));//私钥

            // createTime is held in milliseconds and formatted for display with
            // DateUtil.getLongDate.
            jSmallApp.put("createTime", DateUtil.getLongDate(jApp.optLong("createTime")));//创建时间

            jSmallApp.put("state", jApp.optString("state"));//审核状态, 0:开发测试中, 1:上线审核中, 2:上线中, 3:审核未通过
            jSmallApp.put("stateName", getStateName(jApp.optString("state")));//审核状态, 0:开发测试中, 1:上线审核中, 2:上线中, 3:审核未通过

            jSmallApp.put("enableState", jApp.optString("enableState"));//冻结状态
            jSmallApp.put("enableStateName", getEnableStateName(jApp.optString("enableState")));//冻结状态

            jSmallApp.put("createTime", DateUtil.getLongDate(jApp.optLong("createTime")));//创建时间

            jSmallApp.put("max_call", jApp.optString("max_call"));//最大调用接口次数

            recordList.put(jSmallApp);
        }


        jResult.put("recordList", recordList);
        jResult.put("pageCount", pageCount);
        jResult.put("curPage", page);
        jResult.put("totalCount", totalCount);
        return jResult;
    }

    /**
     * Splits a comma-separated id list, drops empty entries such as the middle one in "m1,,m2",
     * and loads the merchants in a single call. It joins the names from getMerchantName_cn with
     * commas in the order getListDataByIds returns them. When no ids remain, it returns an empty
     * string.
     */
    private static String getMerchantName(String merchantIds) throws Exception {
        StringBuilder result = new StringBuilder();
        String[] mids = merchantIds.split(",");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < mids.length; i++) {
            if (!mids[i].equals("")) ids.add(mids[i]);
        }
        if (ids.size() > 0) {
            List<JSONObject> merchants = IsoneModulesEngine.merchantService.getListDataByIds(ids, false);
            for (
                    JSONObject jMerchant : merchants
                    ) {
                if (result.length() > 0) {
                    result.append(",").append(MerchantValueUtil.getMerchantName_cn(jMerchant));
                } else {
                    result.append(MerchantValueUtil.getMerchantName_cn(jMerchant));
                }
            }
        }
        return result.toString();
    }

    /**
     * Maps review state codes 0 to 3 to their labels; any other value, including an empty one,
     * gives the unknown label.
     */
    private static String getStateName(String state) throws Exception {
        if (state.equals("0")) return "开发测试中";
        if (state.equals("1")) return "上线审核中";
        if (state.equals("2")) return "上线中";
        if (state.equals("3")) return "审核未通过";
        return "未知";
    }

    /**
     * Maps enable state 0 to the normal label, 1 to the frozen label and anything else to unknown.
     */
    private static String getEnableStateName(String enableState) throws Exception {
        if (enableState.equals("0")) return "正常";
        if (enableState.equals("1")) return "已冻结";
        return "未知";
    }

}
