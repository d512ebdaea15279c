/*
 * Serves a paged merchant search for the open API. exec admits only apps whose appMerchantId is
 * head_merchant, then hands the request to getMerchants. getMerchants validates paging, copies
 * each non-blank filter into a MerchantSearchArgs, runs the full-text search and loads the
 * matching merchants by id. Each merchant is trimmed to the requested fields through
 * getReturnColumns and getSmallMerchant, inherited from AbstractMerchantGet. The reply carries
 * code 0, the page of merchants and the total match count.
 */
package net.taltevan.isone.open.merchant;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.merchant.MerchantSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MerchantSearch extends AbstractMerchantGet implements IOpenService {


    /**
     * Any other appMerchantId gets code 100, including an absent one, since optString then gives
     * an empty string. The check lives only here: getMerchants is public and static and does no
     * permission check of its own.
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if (!appMerchantId.equals("head_merchant")) {
            return MessageHelper.getMessage("100", "当前应用无此API接口权限");
        }
        return getMerchants(jParamInfo);
    }


    /**
     * Every argument is read with optString, so a missing key behaves like a blank value. Blank
     * filters are simply not applied, while a blank page or page_size fails validation with code
     * 101 or 102.
     */
    public static JSONObject getMerchants(JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();

        // 可选搜索参数
        String columnId = jSearchArgs.optString("columnId"); // 栏目ID
        String mainColumnId = jSearchArgs.optString("mainColumnId"); //商户主栏目
        String otherColumnId = jSearchArgs.optString("otherColumnId"); //商户扩展栏目
        String certifyState = jSearchArgs.optString("certifyState"); // 认证状态
        String enableState = jSearchArgs.optString("enableState"); // 可用状态
        String publishState = jSearchArgs.optString("publishState"); // 发布状态
        String isInheritPlatformPay = jSearchArgs.optString("isInheritPlatformPay"); // 是否继承平台在线支付
        String canPublish = jSearchArgs.optString("canPublish"); //是否可以发布商品
        String merchantGradeId = jSearchArgs.optString("merchantGradeId"); //商户等级ID
        String loginId = jSearchArgs.optString("loginId"); // 管理员账号
        String regionId = jSearchArgs.optString("regionId"); //商户地区
        String beginCreateTime = jSearchArgs.optString("beginCreateTime"); // 注册时间(开始)
        String endCreateTime = jSearchArgs.optString("endCreateTime"); // 注册时间(结束)
        // 分页参数
        String page = jSearchArgs.optString("page");
        String page_size = jSearchArgs.optString("page_size");
        // 搜索关键字
        String keyword = jSearchArgs.optString("keyword");
        // 需要返回的字段
        String fields = jSearchArgs.optString("fields");

        // 验证参数
        if (!RequestParamsUtil.checkNumber(page, 1, 10000)) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }
        if (!RequestParamsUtil.checkNumber(page_size, 1, 100)) {
            return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
        }
        int intPage = Integer.parseInt(page);
        int intLimit = Integer.parseInt(page_size);
        if (intPage == 0) {
            intPage = 1;
        }
        if (intLimit == 0) {
            intLimit = 10;
        }
        // Zero-based offset of the first hit: page 3 with page_size 20 gives (3 - 1) * 20 = 40, so
        // hits 40 to 59 are requested.
        int start = (intPage - 1) * intLimit;

        MerchantSearchArgs searchArgs = new MerchantSearchArgs();
        // columnId is set as the path filter and also chooses the primary sort key further down.
        if (StringUtils.isNotBlank(columnId)) {
            searchArgs.setPath(columnId);
        }
        if (StringUtils.isNotBlank(mainColumnId)) {
            searchArgs.setMainColumnId(mainColumnId);
        }
        if (StringUtils.isNotBlank(otherColumnId)) {
            searchArgs.setOtherColumn(otherColumnId);
        }
        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword);
        }
        if (StringUtils.isNotBlank(certifyState)) {
            searchArgs.setCertifyState(certifyState);
        }
        if (StringUtils.isNotBlank(enableState)) {
            searchArgs.setEnableState(enableState);
        }
        if (StringUtils.isNotBlank(publishState)) {
            searchArgs.setPublishState(publishState);
        }
        if (StringUtils.isNotBlank(canPublish)) {
            searchArgs.setCanPublish(canPublish);
        }
        if (StringUtils.isNotBlank(merchantGradeId)) {
            searchArgs.setMerchantGradeId(merchantGradeId);
        }
        if (StringUtils.isNotBlank(loginId)) {
            searchArgs.setRootAdminLoginId(loginId);
        }
        if (StringUtils.isNotBlank(regionId)) {
            searchArgs.setRegion(regionId);
        }
        // Create-time bounds arrive as strings and are converted by DateUtil.getLongTime before
        // being set; either bound may be given without the other.
        if (StringUtils.isNotBlank(beginCreateTime)) {
            searchArgs.setCreateBeginTime(DateUtil.getLongTime(beginCreateTime));
        }
        if (StringUtils.isNotBlank(endCreateTime)) {
            searchArgs.setCreateEndTime(DateUtil.getLongTime(endCreateTime));
        }
        if (StringUtils.isNotBlank(isInheritPlatformPay)) {
            searchArgs.setIsInheritPlatformPay(isInheritPlatformPay);
        }


        //根据默认栏目排序
        String orderKey;
        // Primary sort uses a per-column position field: columnId abc sorts on abc_PosOrder, and
        // with no column the head_merchant_PosOrder field is used. createTime is the tie-breaker
        // and is built with the opposite third argument to the position sort.
        if (StringUtils.isNotBlank(columnId)) {
            orderKey = columnId + "_PosOrder";
        } else {
            orderKey = "head_merchant_PosOrder";
        }
        SortField sortField = new SortField(orderKey, SortField.Type.LONG, false);
        SortField sortFieldCreateTime = new SortField("createTime", SortField.Type.STRING, true);
        searchArgs.setSortFields(new SortField[]{sortField, sortFieldCreateTime});

        // The offset and page size computed above bound the window of hits the search returns.
        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(intLimit);

        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        // total counts all matches, while ids holds only the ids in the requested window, so total
        // can exceed the size of the merchants list.
        int totalCount = results.getTotal();
        List<String> ids = results.getLists();
        JSONObject jReturnColumns = getReturnColumns(fields);

        // Merchant data is loaded for this page's ids, and the output follows the order of the
        // list this call returns.
        List<JSONObject> merchantLists = IsoneModulesEngine.merchantService.getListDataByIds(ids, false);
        List<JSONObject> recordList = new ArrayList<JSONObject>();
        for (JSONObject jMerchant : merchantLists) {
            String merchantId = MerchantValueUtil.getMerchantId(jMerchant);
            recordList.add(getSmallMerchant(merchantId, jMerchant, jReturnColumns));
        }

        jResult.put("code", "0");
        jResult.put("merchants", recordList);
        jResult.put("total", totalCount);
        return jResult;
    }


}
