/*
 * Builds one search-index JSON document per refund id given to the constructor. getDoc calls
 * getDocument for each id and drops the nulls. getDocument loads the refund through the refund
 * service and fills these fields: a "|"-joined keyword_text, state fields with fallback values,
 * formatted times, multi-valued SKU and refund-interface ids, the merchant's organization path
 * from buildOrganization, and the linked sales order's pay and process states from
 * buildSalesOrderStateIndex. Exceptions inside getDocument are printed and whatever document was
 * built so far is returned, so a partly filled document can still be indexed.
 */
package net.taltevan.isone.lucene.search.orderrefund;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RefundDocumentBuilder implements DocumentBuilder {

    /**
     * The ids to index. getKeys returns this same collection, while getDoc yields at most one
     * document per id.
     */
    private Collection<String> ids;

    public RefundDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    public SearchType getSearchType() {
        return SearchTypes.REFUND;
    }

    @Override
    public String getSearchTypeString() {
        return this.getSearchType().toString();
    }

    /**
     * Ids for which getDocument returns null are left out, so the result can be shorter than ids
     * and no longer lines up with getKeys by position.
     */
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    private JSONObject getDocument(String id) {
        System.out.println("indexing refundOrder...id=" + id);
        JSONObject doc = null;
        try {
            // Only ids starting with "r_" are indexed. Null, blank or other ids return null so
            // getDoc skips them, before any service call is made.
            if (StringUtils.isBlank(id) || (!id.startsWith("r_"))) {
                return null;
            }

            JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(id);
            if (jRefundOrder == null) {
                return null;
            }
            // A refund flagged as deleted gets no document, so reindexing its id leaves nothing
            // for it in this batch.
            if (RefundOrderValueUtil.isDeleted(jRefundOrder)) {
                return null;
            }
            doc = new JSONObject();
            // Collects the searchable identifiers and names into one "|"-separated text so a
            // single keyword query can hit any of them. Example: return alias "RA", id "r_1",
            // order "o_1", alias "A1" and merchant "m_1" give a text starting "RA|r_1|o_1|A1|m_1".
            StringBuilder keyword = new StringBuilder();
            doc.put("id", id);

            String returnOrderAliasCode = RefundOrderValueUtil.getReturnOrderAliasCode(jRefundOrder);
            String orderId = RefundOrderValueUtil.getOrderId(jRefundOrder);
            String orderAliasCode = RefundOrderValueUtil.getOrderAliasCode(jRefundOrder);
            String merchantId = RefundOrderValueUtil.getMerchantId(jRefundOrder);

            // The return alias code is prepended only when present, so the keyword otherwise
            // starts with the refund id.
            if (StringUtils.isNotBlank(returnOrderAliasCode)) {
                keyword.append(returnOrderAliasCode).append("|");
                doc.put("returnOrderAliasCode_text", returnOrderAliasCode);
            }

            doc.put("orderAliasCode_text", orderAliasCode);
            doc.put("merchantId", merchantId);

            // Unlike the buyer and seller names below, these four parts are appended without a
            // blank check.
            keyword.append(id);
            keyword.append("|").append(orderId);
            keyword.append("|").append(orderAliasCode);
            keyword.append("|").append(merchantId);

            JSONObject jBuyerInfo = RefundOrderValueUtil.getBuyerInfo(jRefundOrder);
            if (null != jBuyerInfo) {
                String userId = jBuyerInfo.optString("userId");
                String userName = jBuyerInfo.optString("realName");

                if (StringUtils.isNotBlank(userId)) {
                    keyword.append("|").append(userId);
                }
                if (StringUtils.isNotBlank(userName)) {
                    keyword.append("|").append(userName);
                }

            }

            JSONObject jSellerInfo = RefundOrderValueUtil.getSellerInfo(jRefundOrder);
            if (null != jSellerInfo) {
                String merName = jSellerInfo.optString("merName");

                if (StringUtils.isNotBlank(merName)) {
                    keyword.append("|").append(merName);
                }
            }

            keyword.append("|").append(RefundOrderValueUtil.getApplyUser(jRefundOrder));

            doc.put("keyword_text", keyword.toString());

            // Each of the three state fields falls back to the initial AfterSaleState name when
            // the refund has none. Every document therefore carries approveState, erpApproveState
            // and refundState, and a filter on the initial state also matches refunds whose state
            // was blank.
            String approveState = RefundOrderValueUtil.getApproveStateValue(jRefundOrder);
            if (StringUtils.isNotBlank(approveState)) {
                doc.put("approveState", approveState);
            } else {
                doc.put("approveState", AfterSaleState.state_0.name());
            }

            String erpApproveState = RefundOrderValueUtil.getErpApproveStateValue(jRefundOrder);
            if (StringUtils.isNotBlank(erpApproveState)) {
                doc.put("erpApproveState", erpApproveState);
            } else {
                doc.put("erpApproveState", AfterSaleState.ERP_state_0.name());
            }

            String refundState = RefundOrderValueUtil.getRefundStateValue(jRefundOrder);
            if (StringUtils.isNotBlank(refundState)) {
                doc.put("refundState", refundState);
            } else {
                doc.put("refundState", AfterSaleState.Refund_0.name());
            }

            String refundType = RefundOrderValueUtil.getRefundType(jRefundOrder);
            doc.put("refundType", refundType);

            // optLong yields 0 when createTime is absent, so such a refund is indexed with the
            // date formatted from 0 ms.
            long createTime = jRefundOrder.optLong("createTime");
            doc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));

            // Warehousing time is indexed only for refunds of type "return" and only when
            // positive. Other refunds have no warehousingTime term.
            if (refundType.equals("return")) {
                long warehousingTime = RefundOrderValueUtil.getWarehousingTime(jRefundOrder);
                if (warehousingTime > 0) {
                    doc.put("warehousingTime", DateUtil.getLongDate(new Timestamp(warehousingTime)));
                }
            }

            // A non-positive closed time leaves closedTime out of the document, so a closedTime
            // range filter cannot match that refund.
            long closedTime = RefundOrderValueUtil.getClosedTime(jRefundOrder);
            if (closedTime > 0) {
                doc.put("closedTime", DateUtil.getLongDate(new Timestamp(closedTime)));
            }

            doc.put("closeState", RefundOrderValueUtil.getCloseState(jRefundOrder));

            // Items are a JSON object keyed per item. Only the values are read, and every
            // non-blank real SKU id is collected. The field is written only when at least one was
            // found.
            JSONObject jItems = RefundUtil.getItems(jRefundOrder);
            if (jItems != null && jItems.length() > 0) {
                Map<String, JSONObject> itemsMap = (Map<String, JSONObject>) jItems.getObjectMap();
                Iterator<Map.Entry<String, JSONObject>> it = itemsMap.entrySet().iterator();
                JSONArray jRealSkuIdArray = new JSONArray();
                while (it.hasNext()) {
                    Map.Entry<String, JSONObject> entry = it.next();
                    JSONObject jItem = entry.getValue();
                    String realSkuId = OrderItemUtil.getRealSkuId(jItem);
                    if (StringUtils.isNotBlank(realSkuId)) {
                        jRealSkuIdArray.put(realSkuId);
                    }
                }
                if (jRealSkuIdArray.length() > 0) {
                    doc.put("realSkuId_multiValued", jRealSkuIdArray);
                }
            }

            JSONArray jRefundInterfaceIdArray = new JSONArray();
            JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundOrder);
            if (jRefundInfo != null && jRefundInfo.length() > 0) {
                int length = jRefundInfo.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jRefundRec = jRefundInfo.optJSONObject(i);
                    String refundInterfaceId = jRefundRec.optString("refundInterfaceId");
                    if (StringUtils.isNotBlank(refundInterfaceId)) {
                        jRefundInterfaceIdArray.put(refundInterfaceId);
                    }
                }
            }
            if (jRefundInterfaceIdArray.length() > 0) {
                doc.put("refundInterfaceId_multiValued", jRefundInterfaceIdArray);
            }
            // An exception from the merchant lookup or buildOrganization jumps to the catch below,
            // so the order states are then not added either. buildSalesOrderStateIndex catches its
            // own exceptions.
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            buildOrganization(doc, jMerchant);
            buildSalesOrderStateIndex(orderAliasCode, doc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * Writes each id on the merchant's column path as a separate organization_multiValued value,
     * so a term filter on any id in that path matches. Example: a path "a|b|c" gives
     * ["a","b","c"]. The regex "[|]" is needed because a bare "|" is regex alternation and would
     * split between every character. With no merchant or no columnId the field is not written.
     */
    private void buildOrganization(JSONObject jDoc, JSONObject jMerchant) throws Exception {
        JSONArray jsonArray = new JSONArray();
        if (jMerchant != null) {
            String columnId = jMerchant.optString("columnId");
            if (StringUtils.isNotBlank(columnId)) {
                String ids = IsoneBaseEngine.columnService.getColumnIdPath(columnId, "col_merchant_all", "|");
                String[] ogIds = ids.split("[|]");
                for (int i = 0; i < ogIds.length; i++) {
                    jsonArray.put(ogIds[i]);
                }
            }
        }
        if (jsonArray.length() > 0) {
            jDoc.put("organization_multiValued", jsonArray);
        }
    }

    /**
     * Adds orderPayState and orderProcessState from the sales order found by alias code. It
     * returns without changes when the alias is blank, the document is null, the order is missing
     * or it has no states. Exceptions are printed and swallowed, so getDocument still returns the
     * document.
     */
    private void buildSalesOrderStateIndex(String orderAliasCode, JSONObject jDoc) {
        try {
            if (StringUtils.isBlank(orderAliasCode)) {
                return;
            }
            if (jDoc == null) {
                return;
            }
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(orderAliasCode);
            if (jOrder == null) {
                return;
            }
            if (OrderUtil.getStates(jOrder) == null) {
                return;
            }
            JSONObject states = OrderUtil.getStates(jOrder);
            OrderState payState = OrderUtil.getPayStateValue(states);
            OrderState processState = OrderUtil.getProcessStateValue(states);
            jDoc.put("orderPayState", payState.name());
            jDoc.put("orderProcessState", processState.name());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
