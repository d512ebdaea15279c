/*
 * Serves an open-platform card search by scoping the request to the calling app, turning request
 * parameters into full-text search filters, running a paged search and returning trimmed card
 * records. exec rewrites merchantId or organizationId from the app's merchant id before calling
 * getCards. getCards validates paging and copies each non-blank filter into CardSearchArgs. It
 * then fetches one page of matching ids from the search engine and loads those cards through
 * cardService. Each card is reduced with the inherited getReturnColumns and getSmallCard helpers.
 */
package net.taltevan.isone.open.card;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.card.card.CardSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 该接口用于开放平台API调用，查询卡的接口
 *
 */
public class CardSearch extends AbstractCardGet implements IOpenService {

    /**
     * Scoping rule: a head_merchant app keeps whatever merchantId it asks for. An app id starting
     * with "og_" is set as organizationId while the requested merchantId is kept. Any other app id
     * replaces merchantId with the app's own id.
     */
    @Override
    public JSONObject exec(JSONObject params) throws Exception {
        String appMerchantId = params.optString("appMerchantId");
        String merchantId = params.optString("merchantId");

        if (!appMerchantId.equals("head_merchant")) {
            if (appMerchantId.startsWith("og_")) {
                params.put("organizationId", appMerchantId);
            } else {
                merchantId = appMerchantId;
            }
        }
        
        // Written back so getCards reads the scoped value; an absent merchantId stays an empty
        // string.
        params.put("merchantId", merchantId);

        // 获取卡列表
        return getCards(params);
    }

    /**
     * 查询卡列表
     *
     * @param jSearchArgs
     * @return
     * @throws Exception
     */
    public static JSONObject getCards(JSONObject jSearchArgs) throws Exception {

        // Returns code "0" with a cards list and the total hit count, or an error message when
        // paging parameters fail validation.
        JSONObject jResult = new JSONObject();
        jSearchArgs.optString("columnId");
        String organizationId = jSearchArgs.optString("organizationId");
        String merchantId = jSearchArgs.optString("merchantId");
        String page = jSearchArgs.optString("page");//当前页
        String page_size = jSearchArgs.optString("page_size");//每页条数
        String fields = jSearchArgs.optString("fields");
        // Only the coupon inner type is searched; the request cannot change it.
        String innerTypeId = "cardType_coupons";
        String cardId = jSearchArgs.optString("cardId");
        String cardTypeId = jSearchArgs.optString("cardTypeId");
        String cardBatchId = jSearchArgs.optString("cardBatchId");
        String isVirtual = jSearchArgs.optString("isVirtual");
        String activated = jSearchArgs.optString("activated");
        String effectedBegin_start = jSearchArgs.optString("effectedBegin_start");
        String effectedBegin_stop = jSearchArgs.optString("effectedBegin_stop");
        String effectedEnd_start = jSearchArgs.optString("effectedEnd_start");
        String effectedEnd_stop = jSearchArgs.optString("effectedEnd_stop");
        String frozen = jSearchArgs.optString("frozen");
        String amount = jSearchArgs.optString("amount");
        String canceled = jSearchArgs.optString("canceled");
        String cardNumber = jSearchArgs.optString("cardNumber");
        String orderAliasCode = jSearchArgs.optString("orderAliasCode");
        String bound = jSearchArgs.optString("bound");
        String isMultipleUse = jSearchArgs.optString("isMultipleUse");
        String saleStatus = jSearchArgs.optString("saleStatus");
        // The bound-user filter is read from the request key userId.
        String boundUserId = jSearchArgs.optString("userId");
        String useStatus = jSearchArgs.optString("useStatus");

        //分页参数不合法时直接返回错误信息
        if (!RequestParamsUtil.checkNumber(page, 1, Integer.MAX_VALUE)) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }

        // page_size must pass RequestParamsUtil.checkNumber with bounds 1 to 10,000,000, otherwise
        // code 102 is returned.
        if (!RequestParamsUtil.checkNumber(page_size, 1, 10000000)) {
            return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
        }

        int intPage = Integer.parseInt(page);
        int intLimit = Integer.parseInt(page_size);

        if (intPage == 0)
            intPage = 1;

        if (intLimit == 0)
            intLimit = 10;

        // The offset is computed as a long so that large pages cannot overflow int. For example,
        // page 3 with page_size 20 gives start 40. Page 300,000 with page_size 10,000 gives
        // 2,999,990,000, which exceeds Integer.MAX_VALUE and is rejected with code 101.
        long longStart = (long) (intPage - 1) * intLimit;
        if (longStart > Integer.MAX_VALUE) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }

        int start = (int) longStart;

        CardSearchArgs searchArgs = new CardSearchArgs();
        searchArgs.setMerchantId(merchantId);
        searchArgs.setInnerTypeId(innerTypeId);

        // Each filter is set only when its parameter is non-blank, so an omitted parameter means
        // no restriction rather than a match on an empty value.
        if (StringUtils.isNotBlank(useStatus)) {
            searchArgs.setUseStatus(useStatus);
        }

        if (StringUtils.isNotBlank(organizationId)) {
            searchArgs.setOrganizationId(organizationId);
        }

        if (StringUtils.isNotBlank(cardId)) {
            searchArgs.setId(cardId);
        }

        if (StringUtils.isNotBlank(cardTypeId)) {
            searchArgs.setCardTypeId(cardTypeId);
        }

        if (StringUtils.isNotBlank(cardBatchId)) {
            searchArgs.setCardBatchId(cardBatchId);
        }

        if (StringUtils.isNotBlank(isVirtual)) {
            searchArgs.setVirtual(isVirtual);
        }

        if (StringUtils.isNotBlank(activated)) {
            searchArgs.setActivated(activated);
        }

        if (StringUtils.isNotBlank(effectedBegin_start)) {
            // Date bounds arrive as strings and are converted with DateUtil.getLongTime before
            // being set.
            searchArgs.setEffectedBegin_start(DateUtil.getLongTime(effectedBegin_start));
        }

        if (StringUtils.isNotBlank(effectedEnd_start)) {
            searchArgs.setEffectedEnd_start(DateUtil.getLongTime(effectedEnd_start));
        }

        if (StringUtils.isNotBlank(frozen)) {
            searchArgs.setFrozen(frozen);
        }

        if (StringUtils.isNotBlank(effectedBegin_stop)) {
            searchArgs.setEffectedBegin_stop(DateUtil.getLongTime(effectedBegin_stop));
        }

        if (StringUtils.isNotBlank(effectedEnd_stop)) {
            searchArgs.setEffectedEnd_stop(DateUtil.getLongTime(effectedEnd_stop));
        }

        if (StringUtils.isNotBlank(amount)) {
            searchArgs.setAmount(amount);
        }

        if (StringUtils.isNotBlank(canceled)) {
            searchArgs.setCanceled(canceled);
        }

        if (StringUtils.isNotBlank(cardNumber)) {
            searchArgs.setCardNumber(cardNumber);
        }

        if (StringUtils.isNotBlank(orderAliasCode)) {
            searchArgs.setOrderAliasCode(orderAliasCode);
        }

        if (StringUtils.isNotBlank(bound)) {
            searchArgs.setBound(bound);
        }

        if (StringUtils.isNotBlank(isMultipleUse)) {
            searchArgs.setMultipleUse(isMultipleUse);
        }

        if (StringUtils.isNotBlank(saleStatus)) {
            searchArgs.setSaleStatus(saleStatus);
        }

        if (StringUtils.isNotBlank(boundUserId)) {
            searchArgs.setUserId(boundUserId);
        }

        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(intLimit);

        // The search returns one page of card ids plus the total number of matches across all
        // pages.
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);

        // total is the full match count, not the size of this page, so a client can derive the
        // page count from it and page_size.
        int totalCount = results.getTotal();
        List<String> ids = results.getLists();
        // Built once and reused for every card; a blank fields parameter returns only cardNumber
        // and amount.
        JSONObject jReturnColumns = getReturnColumns(fields);
        List<JSONObject> productLists = IsoneModulesEngine.cardService.getListDataByIds(ids, false);
        List<JSONObject> recordList = new ArrayList<>();

        for (JSONObject jCard : productLists) {
            // Each loaded card record yields one trimmed object holding just the requested fields.
            recordList.add(getSmallCard(jCard, jReturnColumns));
        }

        jResult.put("code", "0");
        jResult.put("cards", recordList);
        jResult.put("total", totalCount);
        return jResult;
    }
}
