/*
 * Turns a JSON order-search request into an OrderSearchArgs, runs it on the fulltext search
 * service and returns a JSON object with "total", "ids", and optionally the full order "records"
 * and an "insight" block. Each request key is read with optString or optInt, so a missing key
 * becomes an empty string or 0, and only non-blank values are copied into the search arguments.
 * State filters, sort fields, paging and reseller ids are then added before the first search. The
 * search may run up to three times: once for the page, again to fetch every hit when limit is -1,
 * and again for statistics when "dql" is given.
 */
package net.taltevan.isone.modules.order;

import java.util.ArrayList;
import java.util.Arrays;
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

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; each call builds its own OrderSearchArgs and result object, so calls do not
 * affect one another.
 */
public class OrderSearchUtil {

    /**
     * A null request returns an empty JSON object with no search. Malformed values are not caught:
     * a non-numeric time, an unknown enum name or bad sortFields JSON throws out of this method to
     * the caller.
     */
    public static JSONObject searchOrder(JSONObject jpar) throws Exception {
        if (jpar == null) {
            return new JSONObject();
        }

        String keyword = jpar.optString("keyword");
        jpar.optString("id");
        String aliasCode = jpar.optString("aliasCode");
        String beginCreateTime = jpar.optString("beginCreateTime");
        String endCreateTime = jpar.optString("endCreateTime");
        String sellerId = jpar.optString("sellerId");
        String sellerIds = jpar.optString("sellerIds");
        String sellerName = jpar.optString("sellerName");
        String buyerId = jpar.optString("buyerId");
        String buyerIds = jpar.optString("buyerIds");
        String createIP = jpar.optString("createIP");//下单IP
        String promotionUserPhone = jpar.optString("promotionUserPhone");//分销商用户电话
        String isPromotionOrder = jpar.optString("isPromotionOrder");//是否为分销订单
        String merchantId = jpar.optString("merchantId");
        String beginShippedTime = jpar.optString("beginShippedTime");
        String endShippedTime = jpar.optString("endShippedTime");
        String beginSignedTime = jpar.optString("beginSignedTime");
        String endSignedTime = jpar.optString("endSignedTime");
        String beginPaidTime = jpar.optString("beginPaidTime");    //订单付款时间
        String endPaidTime = jpar.optString("endPaidTime");

        String beginLastModifyTime = jpar.optString("beginLastModifyTime");
        String endLastModifyTime = jpar.optString("endLastModifyTime");


        String productId = jpar.optString("productId");
        String productIds = jpar.optString("productIds");
        String processState = jpar.optString("processState");
        String payState = jpar.optString("payState");
        String approvalState = jpar.optString("approvalState");
        String loadData = jpar.optString("loadData");

        JSONArray noHasOrderStates = jpar.optJSONArray("noHasOrderStates");
        JSONArray orHasOrderStates = jpar.optJSONArray("orHasOrderStates");

        String regionId = jpar.optString("regionId");
        String appointedServiceId = jpar.optString("appointedServiceId");
        String isAppointedService = jpar.optString("isAppointedService");
        String dql = jpar.optString("dql");
        String productColumnId = jpar.optString("productColumnId");
        String productColumnIds = jpar.optString("productColumnIds");
        String orderType = jpar.optString("orderType");
        String fastDeliveryTimeStart = jpar.optString("fastDeliveryTimeStart");
        String fastDeliveryTimeEnd = jpar.optString("fastDeliveryTimeEnd");
        String isDeliveryPoint = jpar.optString("isDeliveryPoint");
        String needSend = jpar.optString("needSend");
        String organizationId = jpar.optString("organizationId");
        String mainColumnId = jpar.optString("mainColumnId");
        String otherColumnId = jpar.optString("otherColumnId");
        String mainColumns = jpar.optString("mainColumns");
        String otherColumns = jpar.optString("otherColumns");
        String orderSource = jpar.optString("orderSource");
        String exOrderSource = jpar.optString("exOrderSource");
        //订单冲销条件
        String settlementId = jpar.optString("settlementId");
        String createSettlement = jpar.optString("createSettlement");
        String buyerReviewState = jpar.optString("buyerReviewState");

        JSONObject jOtherParams = jpar.optJSONObject("otherParams");

        // Both default to 0 when absent. A limit of -1 is a request for every matching record and
        // is handled after the first search.
        int from = jpar.optInt("from");//起始位置
        int limit = jpar.optInt("limit");//返回数量

        OrderSearchArgs searchArgs = new OrderSearchArgs();

        // The value "head_merchant" counts the same as no merchant, so the search gets no merchant
        // filter.
        if (StringUtils.isNotBlank(merchantId) && !merchantId.equals("head_merchant")) {
            searchArgs.setMerchantId(merchantId);
        }

        if (StringUtils.isNotBlank(createIP)) {
            searchArgs.setCreateIP(createIP);//下单IP
        }
        if (StringUtils.isNotBlank(promotionUserPhone)) {
            searchArgs.setPromotionUserPhone(promotionUserPhone);//分销商用户电话
        }
        if (StringUtils.isNotBlank(isPromotionOrder)) {
            searchArgs.setIsPromotionOrder(isPromotionOrder);//是否为分销订单
        }
        if (StringUtils.isNotBlank(buyerId)) {
            searchArgs.setBuyerId(buyerId);
        }
        if (StringUtils.isNotBlank(buyerIds)) {
            // The comma list is kept as written with no trimming, so "u1,u2" becomes ["u1","u2"]
            // but "u1, u2" keeps the leading space in " u2".
            String[] arr = buyerIds.split(",");
            List<String> buyerIdList = Arrays.asList(arr);
            searchArgs.setBuyerIds(buyerIdList);
        }
        if (StringUtils.isNotBlank(sellerId)) {
            searchArgs.setSellerId(sellerId);
        }
        if (StringUtils.isNotBlank(sellerIds)) {
            String[] arr = sellerIds.split(",");
            List<String> sellerIdList = Arrays.asList(arr);
            searchArgs.setSellerIds(sellerIdList);
        }
        if (StringUtils.isNotBlank(sellerName)) {
            searchArgs.setSellerName(sellerName);
        }
        if (StringUtils.isNotBlank(keyword)) {
            searchArgs.setKeyword(keyword);
        }
        if (StringUtils.isNotBlank(aliasCode)) {
            searchArgs.setAliasCode(aliasCode);
        }
        if (StringUtils.isNotBlank(beginCreateTime)) {
            // Create-time bounds must already be numeric longs, and "abc" throws
            // NumberFormatException. The shipped, signed, modified and paid bounds below go
            // through DateUtil.getLongTime instead.
            searchArgs.setBeginCreateTime(Long.parseLong(beginCreateTime));
        }
        if (StringUtils.isNotBlank(endCreateTime)) {
            searchArgs.setEndCreateTime(Long.parseLong(endCreateTime));
        }
        if (StringUtils.isNotBlank(beginShippedTime)) {//开始发货时间
            searchArgs.setBeginShippedTime(DateUtil.getLongTime(beginShippedTime));
        }
        if (StringUtils.isNotBlank(endShippedTime)) { //结束发货时间
            searchArgs.setEndShippedTime(DateUtil.getLongTime(endShippedTime));
        }
        if (StringUtils.isNotBlank(beginSignedTime)) {//开始签收时间
            // The signed-time bounds from the request are stored as the finish-time bounds of the
            // search.
            searchArgs.setBeginFinishTime(DateUtil.getLongTime(beginSignedTime));
        }
        if (StringUtils.isNotBlank(endSignedTime)) {//结束签收时间
            searchArgs.setEndFinishTime(DateUtil.getLongTime(endSignedTime));
        }

        if (StringUtils.isNotBlank(beginLastModifyTime)) { //最后修改时间
            searchArgs.setBeginLastModifyTime(DateUtil.getLongTime(beginLastModifyTime));
        }
        if (StringUtils.isNotBlank(endLastModifyTime)) {//最后修改时间
            searchArgs.setEndLastModifyTime(DateUtil.getLongTime(endLastModifyTime));
        }
        if (StringUtils.isNotBlank(beginPaidTime)) {//订单付款时间
            searchArgs.setBeginPayTime(DateUtil.getLongTime(beginPaidTime));
        }
        if (StringUtils.isNotBlank(endPaidTime)) {//订单付款时间
            searchArgs.setEndPayTime(DateUtil.getLongTime(endPaidTime));
        }

        if (StringUtils.isNotBlank(productId)) {
            searchArgs.setProductId(productId);
        }
        if (StringUtils.isNotBlank(regionId)) {
            searchArgs.setRegionId(regionId);
        }
        if (StringUtils.isNotBlank(appointedServiceId)) {
            searchArgs.setAppointedServiceId(appointedServiceId);
        }
        if (StringUtils.isNotBlank(isAppointedService)) {
            searchArgs.setIsAppointedService(isAppointedService);
        }

        if (StringUtils.isNotBlank(productIds)) {
            String[] pProductId = productIds.split(",");
            // The length check matters because String.split drops trailing empty strings: a
            // non-blank input of "," splits to a zero-length array, so no product-id filter is
            // set.
            if (pProductId.length > 0) {
                List<String> pIds = Arrays.asList(pProductId);
                searchArgs.setProductIds(pIds);
            }
        }

        if (StringUtils.isNotBlank(productColumnId)) {
            searchArgs.setProductColumnId(productColumnId);
        }

        if (StringUtils.isNotBlank(orderType)) {
            // OrderType.valueOf needs the exact constant name and throws IllegalArgumentException
            // for any other non-blank value.
            searchArgs.setOrderType(OrderType.valueOf(orderType));
        }

        if (StringUtils.isNotBlank(productColumnIds)) {
            String[] pColumnId = productColumnIds.split(",");
            // As with product ids, an input of only commas yields no entries, and the column
            // filter is skipped.
            if (pColumnId.length > 0) {
                List<String> pIds = Arrays.asList(pColumnId);
                searchArgs.setProductColumnIds(pIds);
            }
        }

        // Each of the four single-state parameters adds one type/state pair. The value "-1" is
        // treated like blank and adds nothing. The list is set on the arguments even when it stays
        // empty.
        List<OrderStateType2OrderState> ost2osList = new Vector<>();
        if (StringUtils.isNotBlank(processState) && !processState.equals("-1")) {
            OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.processState);
            // OrderState.valueOf throws for a name that is not a defined state, so an unknown
            // processState fails the whole search.
            orderStateType2OrderState.setOrderState(OrderState.valueOf(processState));
            ost2osList.add(orderStateType2OrderState);
        }
        if (StringUtils.isNotBlank(payState) && !payState.equals("-1")) {
            OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.payState);
            orderStateType2OrderState.setOrderState(OrderState.valueOf(payState));
            ost2osList.add(orderStateType2OrderState);
        }
        if (StringUtils.isNotBlank(approvalState) && !approvalState.equals("-1")) {
            OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.approvalState);
            orderStateType2OrderState.setOrderState(OrderState.valueOf(approvalState));
            ost2osList.add(orderStateType2OrderState);
        }
        // 买家审核状态
        if (StringUtils.isNotBlank(buyerReviewState) && !buyerReviewState.equals("-1")) {
            OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
            orderStateType2OrderState.setOrderStateType(OrderStateType.buyerReviewState);
            orderStateType2OrderState.setOrderState(OrderState.valueOf(buyerReviewState));
            ost2osList.add(orderStateType2OrderState);
        }

        // If processState and payState are both given, this list holds two pairs in that order.
        searchArgs.setOrderStateType2states(ost2osList);

        /**
         * 不包含某类订单状态的订单
         */
        if (noHasOrderStates != null && noHasOrderStates.length() > 0) {
            // Each array element is expected to be a JSON object with "orderStateType" and
            // "orderState" keys. The resulting list is set as the excluded states.
            List<OrderStateType2OrderState> orderStateList = new Vector<OrderStateType2OrderState>();
            int length = noHasOrderStates.length();
            for (int i = 0; i < length; i++) {
                JSONObject jState = noHasOrderStates.optJSONObject(i);
                // A missing type falls back to processState and a missing state falls back to the
                // p111 state, so an empty object {} still adds an exclusion.
                String orderStateType = jState.optString("orderStateType", "processState");
                String orderState = jState.optString("orderState", "p111");
                OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
                orderStateType2OrderState.setOrderStateType(OrderStateType.valueOf(orderStateType));
                orderStateType2OrderState.setOrderState(OrderState.valueOf(orderState));
                orderStateList.add(orderStateType2OrderState);
            }
            searchArgs.setNotHasOrderStateType2states(orderStateList);
        }

        /**
         * 或条件--拥有某一个orderstateType orderState
         */
        if (orHasOrderStates != null && orHasOrderStates.length() > 0) {
            // Built like the exclusion list, but the pairs are set as the alternatives of which an
            // order may match any one.
            List<OrderStateType2OrderState> orderStateList = new Vector<OrderStateType2OrderState>();
            int length = orHasOrderStates.length();
            for (int i = 0; i < length; i++) {
                JSONObject jState = orHasOrderStates.optJSONObject(i);
                // Unlike the exclusion list there are no defaults here: a missing key gives "" and
                // valueOf("") throws IllegalArgumentException.
                String orderStateType = jState.optString("orderStateType");
                String orderState = jState.optString("orderState");
                OrderStateType2OrderState orderStateType2OrderState = new OrderStateType2OrderState();
                orderStateType2OrderState.setOrderStateType(OrderStateType.valueOf(orderStateType));
                orderStateType2OrderState.setOrderState(OrderState.valueOf(orderState));
                orderStateList.add(orderStateType2OrderState);
            }
            searchArgs.setOrHasOrderStateType2states(orderStateList);
        }

        if (StringUtils.isNotBlank(fastDeliveryTimeStart)) {
            // The fast-delivery bounds are parsed as raw longs, like the create-time bounds.
            searchArgs.setFastDeliveryTimeBegin(Long.parseLong(fastDeliveryTimeStart));
        }

        if (StringUtils.isNotBlank(fastDeliveryTimeEnd)) {
            searchArgs.setFastDeliveryTimeEnd(Long.parseLong(fastDeliveryTimeEnd));
        }

        if (StringUtils.isNotBlank(isDeliveryPoint)) {
            searchArgs.setIsDeliveryPoint(isDeliveryPoint);
        }

        if (StringUtils.isNotBlank(needSend)) {
            searchArgs.setNeedSend(needSend);
        }

        if (StringUtils.isNotBlank(organizationId)) {
            searchArgs.setOrganization(organizationId);
        }
        if (StringUtils.isNotBlank(mainColumnId)) {
            searchArgs.setMainColumn(mainColumnId);
        }
        if (StringUtils.isNotBlank(otherColumnId)) {
            searchArgs.setOtherColumn(otherColumnId);
        }

        if (StringUtils.isNotBlank(orderSource)) {
            searchArgs.setOrderSource(orderSource);
        }

        if (StringUtils.isNotBlank(exOrderSource)) {
            searchArgs.setExOrderSource(exOrderSource);
        }

        if (StringUtils.isNotBlank(settlementId)) {
            searchArgs.setSettlementId(settlementId);
        }

        if (StringUtils.isNotBlank(createSettlement)) {
            searchArgs.setCreateSettlement(createSettlement);
        }

        if (StringUtils.isNotBlank(mainColumns)) {
            String[] mainColumnArray = mainColumns.split(",");
            List<String> mainColumnList = Arrays.asList(mainColumnArray);
            searchArgs.setMainColumns(mainColumnList);
        }

        if (StringUtils.isNotBlank(otherColumns)) {
            String[] otherColumnArray = otherColumns.split(",");
            List<String> otherColumnList = Arrays.asList(otherColumnArray);
            searchArgs.setOtherColumns(otherColumnList);
        }

        if (jOtherParams != null && jOtherParams.length() > 0) {
            // The whole otherParams object is passed on as a map only when it has at least one
            // key.
            searchArgs.setOtherParams(jOtherParams.getObjectMap());
        }

        // Exactly one base sort field is always set. "deliveryTime" sorts on fastDeliveryTimeStart
        // with reverse=true, and "createTime_asc" sorts aliasCode with reverse=false. Any other
        // value, including a missing one, sorts aliasCode with reverse=true.
        SortField[] sortFields = new SortField[1];
        if (StringUtils.equals("deliveryTime", jpar.optString("sortField"))) {
            sortFields[0] = new SortField("fastDeliveryTimeStart", SortField.Type.LONG, true);//按照配送时间排序
            searchArgs.setSortFields(sortFields);
        } else if (StringUtils.equals("createTime_asc", jpar.optString("sortField"))) {//按照创建时间升序排序
            sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, false);
            searchArgs.setSortFields(sortFields);
        } else {
            sortFields[0] = new SortField("aliasCode", SortField.Type.STRING, true);//默认按照创建时间排序
            searchArgs.setSortFields(sortFields);
        }

        // Advanced sorting takes a JSON array of {field, type, reverse} objects, and optString
        // returns its JSON text for re-parsing. Because a base field was always set above, the
        // extra fields are appended after it. For example, two entries give a new array of length
        // 3, with the base field at index 0 and the entries at 1 and 2.
        if (!jpar.isNull("sortFields")) {
            String sortFieldStr = jpar.optString("sortFields");//高级搜索
            int startIndex = 0;
            JSONArray sortFieldArray = new JSONArray(sortFieldStr);
            if (searchArgs.getSortFields() != null && searchArgs.getSortFields().length > 0) {
                startIndex = searchArgs.getSortFields().length;
                // The new array is sized for the existing fields plus the requested ones, and
                // startIndex points at the first free slot.
                SortField[] newSortFields = new SortField[sortFieldArray.length() + searchArgs.getSortFields().length];
                int i = 0;
                // The local sortFields is the same array just set on searchArgs, so copying it
                // preserves the base sort as the primary key.
                for (SortField sortField : sortFields) {
                    newSortFields[i++] = sortField;
                }
                sortFields = newSortFields;
            } else {
                sortFields = new SortField[sortFieldArray.length()];
            }
            for (int i = 0; i < sortFieldArray.length(); i++) {
                JSONObject jSortField = sortFieldArray.optJSONObject(i);
                // The type must be an exact SortField.Type constant name, otherwise valueOf
                // throws. A missing "reverse" reads as false.
                sortFields[startIndex++] = new SortField(jSortField.optString("field"), SortField.Type.valueOf(jSortField.optString("type")), jSortField.optBoolean("reverse"));
            }
            searchArgs.setSortFields(sortFields);
        }

        // from is the zero-based start offset passed straight through.
        searchArgs.setFromPath(from);
        searchArgs.setFetchCount(limit);
        // For limit -1 the first search fetches only one hit. Its purpose is to learn the total
        // before the full fetch below.
        if (limit == -1) {
            searchArgs.setFetchCount(1);
        }

        // 供应商账号查询分销订单
        JSONArray jResellerIds = jpar.optJSONArray("resellerIds");
        // Each array element is read as a string and collected in order; an empty array adds no
        // reseller filter.
        if (jResellerIds != null && jResellerIds.length() > 0) {
            List<String> resellerIds = new ArrayList<String>();
            for (int i = 0; i < jResellerIds.length(); i++) {
                String resellerId = jResellerIds.getString(i);
                resellerIds.add(resellerId);
            }
            searchArgs.setResellerIds(resellerIds);
        }

        // The first search supplies the total and, unless limit is -1, the page of ids returned.
        SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResults.getLists();

        JSONObject result = new JSONObject();
        // The total is taken from the first search and is not updated by the later searches.
        result.put("total", searchResults.getTotal());
        // limit 为 -1 时按总记录数重新查询全部记录
        if (limit == -1) {
            searchArgs.setFetchCount(searchResults.getTotal());
            searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            ids = searchResults.getLists();
        }
        result.put("ids", ids);
        // Full order data is loaded only when loadData is absent, blank or "1"; any other value
        // returns ids and total alone. The records follow the order of the ids list.
        if (StringUtils.isBlank(loadData) || "1".equals(loadData)) {
            List<JSONObject> orders = IsoneOrderEngine.orderService.getListDataByIds(ids, false);
            result.put("records", orders);
        }
        // 统计
        if (StringUtils.isNotBlank(dql)) {
            searchArgs.setInsight_dql(dql);
            searchArgs.setFromPath(from);
            searchArgs.setFetchCount(limit);
            searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
            JSONObject insight = searchResults.getInsight();
            result.put("insight", insight);
        }

        // The result always has "total" and "ids". "records" and "insight" appear only when their
        // conditions above held.
        return result;
    }


}
