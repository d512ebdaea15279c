/*
 * Serves an order-list query. exec decides which merchant or organization the calling app may
 * search. getOrders then validates paging and turns each non-blank request parameter into a filter
 * on an OrderSearchArgs. It runs the full-text search for one page of order ids, then loads each
 * order and trims it into the response. Paging, state and type errors come back as a MessageHelper
 * message, and the search is not run. A successful reply holds code "0", the trimmed orders of the
 * requested page, and total, which is the full hit count rather than the page length.
 */
package net.taltevan.isone.open.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.order.OrderSearchArgs;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.RequestParamsUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 获取订单列表
 */
public class OrderSearch extends AbstractOrderGet implements IOpenService {

    /**
     * Rewrites the search scope before running it. An appMerchantId of head_merchant keeps the
     * merchantId sent by the caller. One starting with og_ is stored as organizationId, and
     * merchantId stays as sent. Any other value replaces merchantId, so the caller's own
     * merchantId is ignored: appMerchantId m1 with merchantId m2 searches m1.
     */
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String merchantId = jParamInfo.optString("merchantId");
        if (!appMerchantId.equals("head_merchant")) {
            if (appMerchantId.startsWith("og_")) {
                jParamInfo.put("organizationId", appMerchantId);
            } else {
                merchantId = appMerchantId;
            }
        }
        jParamInfo.put("merchantId", merchantId);
        return getOrders(jParamInfo);
    }

    /**
     * Public and static, so it can be called with a prepared argument object as well as through
     * exec. Every filter is optional and is applied only when its string is not blank; a blank or
     * absent key leaves that field unrestricted. Validation runs in the order page, page_size,
     * processState, payState, orderType, and the first failure returns its message before anything
     * is searched.
     */
    public static JSONObject getOrders(JSONObject jSearchArgs) throws Exception {
        JSONObject jResult = new JSONObject();
        boolean enableGetAll = jSearchArgs.optBoolean("enableGetAll");
        String organizationId = jSearchArgs.optString("organizationId");
        String mainColumnId = jSearchArgs.optString("mainColumnId");
        String otherColumnId = jSearchArgs.optString("otherColumnId");
        String merchantId = jSearchArgs.optString("merchantId");
        String sellerName = jSearchArgs.optString("sellerName");
        String payState = jSearchArgs.optString("payState");
        String processState = jSearchArgs.optString("processState");
        String userDeleteState = jSearchArgs.optString("userDeleteState");
        String buyerReviewState = jSearchArgs.optString("buyerReviewState");
        String orderType = jSearchArgs.optString("orderType");

        String beginCreateTime = jSearchArgs.optString("beginCreateTime");
        String endCreateTime = jSearchArgs.optString("endCreateTime");
        String beginConfirmTime = jSearchArgs.optString("beginConfirmTime");
        String endConfirmTime = jSearchArgs.optString("endConfirmTime");
        String beginShippedTime = jSearchArgs.optString("beginShippedTime");
        String endShippedTime = jSearchArgs.optString("endShippedTime");
        String beginSignedTime = jSearchArgs.optString("beginSignedTime");
        String endSignedTime = jSearchArgs.optString("endSignedTime");

        String beginLastModifyTime = jSearchArgs.optString("beginLastModifyTime");
        String endLastModifyTime = jSearchArgs.optString("endLastModifyTime");
        String beginPayTime = jSearchArgs.optString("beginPayTime");
        String endPayTime = jSearchArgs.optString("endPayTime");

        String beginFinishTime = jSearchArgs.optString("beginFinishTime");
        String endFinishTime = jSearchArgs.optString("endFinishTime");

        String keyword = jSearchArgs.optString("keyword");
        JSONObject jOtherParams = jSearchArgs.optJSONObject("otherParams");
        String buyerOrReceiverUserId = jSearchArgs.optString("buyerOrReceiverUserId");
        String buyerUserId = jSearchArgs.optString("buyerUserId");
        String buyerMobile = jSearchArgs.optString("buyerMobile");
        String bShopId = jSearchArgs.optString("bShopId");
        String fields = jSearchArgs.optString("fields");
        String page = jSearchArgs.optString("page");
        String page_size = jSearchArgs.optString("page_size");
        String orderBy = jSearchArgs.optString("orderBy");
        String isDeliveryPoint = jSearchArgs.optString("isDeliveryPoint");
        String orderSource = jSearchArgs.optString("orderSource");

        String orderSources = jSearchArgs.optString("orderSources");
        String withoutOrderSources = jSearchArgs.optString("withoutOrderSources");

        // page must pass checkNumber within 1 to 1000000, otherwise code 101 is returned.
        if (!RequestParamsUtil.checkNumber(page, 1, 1000000)) {
            return MessageHelper.getMessage("101", "page参数为空或者不合法");
        }

        // page_size is checked against 1 to 100. enableGetAll is handed to checkNumber as a fourth
        // argument, so how it affects that limit is decided inside RequestParamsUtil.
        if (!RequestParamsUtil.checkNumber(page_size, 1, 100, enableGetAll)) {
            return MessageHelper.getMessage("102", "page_size参数为空或者不合法");
        }
        int intPage = Integer.parseInt(page);
        int intLimit = Integer.parseInt(page_size);
        // A zero page falls back to the first page and a zero size to 10 rows, so the offset
        // computed below never goes negative from a zero page.
        if (intPage == 0) {
            intPage = 1;
        }
        if (intLimit == 0) {
            intLimit = 10;
        }
        // Offset of the first hit: page 3 with page_size 20 gives (3-1)*20 = 40, so hits 40 to 59
        // are fetched.
        int start = (intPage - 1) * intLimit;
        OrderSearchArgs searchArgs = new OrderSearchArgs();
        // head_merchant, as exec leaves it for head apps, means no merchant filter is set, so
        // orders of every merchant match.
        if (StringUtils.isNotBlank(merchantId) && !merchantId.equals("head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }
        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword);
        }
        if (StringUtils.isNotBlank(processState)) {
            // -1 means no process-state filter. Otherwise a comma list such as "a,b" yields one
            // processState entry per token, and all are passed together to
            // setOrHasOrderStateType2states. A token that is not an OrderState name aborts the
            // whole request with code 103.
            if (!processState.equals("-1")) {
                String[] psIds = processState.split(",");
                List<OrderStateType2OrderState> processStateList = new Vector<OrderStateType2OrderState>();
                for (int i = 0; i < psIds.length; i++) {
                    OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
                    orderStateType2OrderState.setOrderStateType(OrderStateType.processState);
                    try {
                        orderStateType2OrderState.setOrderState(OrderState.valueOf(psIds[i]));
                    } catch (IllegalArgumentException e) {
                        return MessageHelper.getMessage("103", "processState参数不合法");
                    }
                    processStateList.add(orderStateType2OrderState);
                }
                searchArgs.setOrHasOrderStateType2states(processStateList);
            }
        }
        // payState takes a single state name, not a list, and -1 skips it. The list is set on the
        // search only when an entry was added.
        List<OrderStateType2OrderState> ost2osList = new ArrayList<OrderStateType2OrderState>();
        if (StringUtils.isNotBlank(payState)) {
            if (!payState.equals("-1")) {
                OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
                orderStateType2OrderState.setOrderStateType(OrderStateType.payState);
                try {
                    orderStateType2OrderState.setOrderState(OrderState.valueOf(payState));
                } catch (IllegalArgumentException e) {
                    return MessageHelper.getMessage("103", "payState参数不合法");
                }
                ost2osList.add(orderStateType2OrderState);
            }
        }

        if (ost2osList.size() > 0) {
            searchArgs.setOrderStateType2states(ost2osList);
        }
        // orderType must be an OrderType name, with -1 meaning any type. An unknown name returns
        // code 103, as the state errors do.
        if (StringUtils.isNotBlank(orderType)) {
            if (!orderType.equals("-1")) {
                try {
                    searchArgs.setOrderType(OrderType.valueOf(orderType));
                } catch (IllegalArgumentException e) {
                    return MessageHelper.getMessage("103", "orderType参数不合法");
                }
            }
        }
        // Each begin or end bound is converted with DateUtil.getLongTime and set on its own, so a
        // range may be left open on either side.
        if (StringUtils.isNotBlank(beginCreateTime)) {
            searchArgs.setBeginCreateTime(DateUtil.getLongTime(beginCreateTime));
        }
        if (StringUtils.isNotBlank(endCreateTime)) {
            searchArgs.setEndCreateTime(DateUtil.getLongTime(endCreateTime));
        }

        if (StringUtils.isNotBlank(beginConfirmTime)) {
            searchArgs.setBeginConfirmTime(DateUtil.getLongTime(beginConfirmTime));
        }
        if (StringUtils.isNotBlank(endConfirmTime)) {
            searchArgs.setEndConfirmTime(DateUtil.getLongTime(endConfirmTime));
        }

        if (StringUtils.isNotBlank(beginShippedTime)) {
            searchArgs.setBeginShippedTime(DateUtil.getLongTime(beginShippedTime));
        }
        if (StringUtils.isNotBlank(endShippedTime)) {
            searchArgs.setEndShippedTime(DateUtil.getLongTime(endShippedTime));
        }

        if (StringUtils.isNotBlank(beginSignedTime)) {
            searchArgs.setBeginSignedTime(DateUtil.getLongTime(beginSignedTime));
        }
        if (StringUtils.isNotBlank(endSignedTime)) {
            searchArgs.setEndSignedTime(DateUtil.getLongTime(endSignedTime));
        }

        if (StringUtils.isNotBlank(beginLastModifyTime)) {
            searchArgs.setBeginLastModifyTime(DateUtil.getLongTime(beginLastModifyTime));
        }
        if (StringUtils.isNotBlank(endLastModifyTime)) {
            searchArgs.setEndLastModifyTime(DateUtil.getLongTime(endLastModifyTime));
        }

        if (StringUtils.isNotBlank(beginFinishTime)) {
            searchArgs.setBeginFinishTime(DateUtil.getLongTime(beginFinishTime));
        }
        if (StringUtils.isNotBlank(endFinishTime)) {
            searchArgs.setEndFinishTime(DateUtil.getLongTime(endFinishTime));
        }
        if (StringUtils.isNotBlank(buyerUserId)) {
            searchArgs.setBuyerId(buyerUserId);
        }

        if (StringUtils.isNotBlank(buyerOrReceiverUserId)) {
            searchArgs.setBuyerOrReceiverUserId(buyerOrReceiverUserId);
        }
        if (StringUtils.isNotBlank(buyerMobile)) {
            searchArgs.setBuyerMobile(buyerMobile);
        }

        if (StringUtils.isNotBlank(bShopId)) {
            searchArgs.setbShopId(bShopId);
        }

        // organizationId comes either from the request or from exec for og_ apps, and it is
        // applied alongside any merchantId.
        if (StringUtils.isNotBlank(organizationId)) {
            searchArgs.setOrganization(organizationId);
        }

        if (StringUtils.isNotBlank(mainColumnId)) {
            searchArgs.setMainColumn(mainColumnId);
        }

        if (StringUtils.isNotBlank(otherColumnId)) {
            searchArgs.setOtherColumn(otherColumnId);
        }
        if (StringUtils.isNotBlank(isDeliveryPoint)) {
            searchArgs.setIsDeliveryPoint(isDeliveryPoint);
        }

        // The value all means no single-source filter.
        if (StringUtils.isNotBlank(orderSource)) {
            if (!orderSource.equals("all")) {
                searchArgs.setOrderSource(orderSource);
            }
        }

        // Comma list of sources to include. Tokens are kept as given, so "a,,b" adds an empty
        // source between a and b, while trailing empty tokens are dropped by split.
        if (StringUtils.isNotBlank(orderSources)) {
            List<String> orderSourcesList = new ArrayList<String>();
            String[] osIds = orderSources.split(",");
            for (int i = 0; i < osIds.length; i++) {
                orderSourcesList.add(osIds[i]);
            }
            searchArgs.setOrderSources(orderSourcesList);
        }

        // Sources to exclude are split the same way, and both lists can be set at once.
        if (StringUtils.isNotBlank(withoutOrderSources)) {
            List<String> withoutOrderSourcesList = new ArrayList<String>();
            String[] osIds = withoutOrderSources.split(",");
            for (int i = 0; i < osIds.length; i++) {
                withoutOrderSourcesList.add(osIds[i]);
            }
            searchArgs.setWithoutOrderSources(withoutOrderSourcesList);
        }

        if (StringUtils.isNotBlank(sellerName)) {
            searchArgs.setSellerName(sellerName);
        }
        if (StringUtils.isNotBlank(userDeleteState)) {
            searchArgs.setUserDeleteState(userDeleteState);
        }
        if (StringUtils.isNotBlank(buyerReviewState)) {
            searchArgs.setBuyerReviewState(buyerReviewState);
        }
        // otherParams is passed on only when it has at least one key.
        if (jOtherParams != null && jOtherParams.length() > 0) {
            searchArgs.setOtherParams(jOtherParams.getObjectMap());
        }
        if (StringUtils.isNotBlank(beginPayTime)) {
            searchArgs.setBeginPayTime(DateUtil.getLongTime(beginPayTime));
        }
        if (StringUtils.isNotBlank(endPayTime)) {
            searchArgs.setEndPayTime(DateUtil.getLongTime(endPayTime));
        }

        // Only the exact lowercase value asc sorts ascending; ASC or any other value keeps the
        // descending order. The sort is a string comparison of aliasCode.
        boolean reverse = true;
        //orderBy 默认为desc
        if (orderBy != null && orderBy.equals("asc")) {
            reverse = false;
        }
        searchArgs.setSortFields(new SortField[]{new SortField("aliasCode", SortField.Type.STRING, reverse)});

        // The search returns the total hit count but only the ids of this page, starting at start
        // and taking intLimit rows.
        searchArgs.setFromPath(start);
        searchArgs.setFetchCount(intLimit);
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        int totalCount = results.getTotal();
        List<String> ids = results.getLists();
        // The returned columns come from the caller's fields list. The default filter, and the
        // building-region arguments derived from it, are shared by every order trimmed below.
        JSONObject jReturnColumns = getReturnColumns(fields);
        JSONObject jReturnColumnFilter = getOrderDefaultReturnFilter();
        JSONObject jBuildingRegion = getBuildingRegionArgs(jReturnColumnFilter);
        // Full order data is loaded by id for this page only, and each order is reduced by
        // getSmallOrder before being added.
        List<JSONObject> orderLists = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
        List<JSONObject> recordList = new ArrayList<JSONObject>();
        for (JSONObject jOrder : orderLists) {
            recordList.add(getSmallOrder(jOrder, jReturnColumns, jReturnColumnFilter, jBuildingRegion));
        }
        jResult.put("code", "0");
        jResult.put("orders", recordList);
        jResult.put("total", totalCount);
        return jResult;
    }
}
