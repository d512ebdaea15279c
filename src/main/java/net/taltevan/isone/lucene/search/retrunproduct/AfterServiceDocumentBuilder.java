/*
 * Turns after-sale orders into JSON documents for the AFTERSERVICE search index. The builder keeps
 * the ids it was created with, and getKeys returns them unchanged. getDoc loads each order through
 * IsoneOrderEngine.afterService and copies its identifiers, party names and states into named
 * fields. buildOrganization then adds the merchant's organization path. A blank id, a missing
 * order or an order flagged deleted gives no document, so the result can be shorter than the key
 * list. AfterServiceQueryBuilder searches and filters on the field names written here.
 */
package net.taltevan.isone.lucene.search.retrunproduct;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.BarterOrderValueUtil;
import net.taltevan.isone.modules.order.afterservice.tools.CommonValueUtil;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AfterServiceDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Order ids to index, also returned as the keys, so an id that yields no document is still
     * listed as a key.
     */
    private Collection<String> ids;

    public AfterServiceDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.AFTERSERVICE;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        // Null documents are dropped; an exception for any one id ends the whole batch, because
        // getDocument rethrows it.
        List<JSONObject> docs = new ArrayList();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (null != doc) {
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null for ids that should have no document, otherwise the filled document; a failure
     * is printed and then rethrown.
     */
    private JSONObject getDocument(String id) throws Exception {
        System.out.println("indexing returnOrder or barterOrder...id=" + id);
        JSONObject doc = null;

        try {
            if (StringUtils.isBlank(id)) {
                return null;
            }

            JSONObject jAfterSaleOrder = IsoneOrderEngine.afterService.getOrder(id);

            if (jAfterSaleOrder == null) {
                return null;
            }

            if (CommonValueUtil.isDeleted(jAfterSaleOrder)) {
                return null;
            }

            doc = new JSONObject();

            StringBuilder keyword = new StringBuilder();

            // optString gives an empty string for a missing key, so these values are never null
            // and the keyword below still gets their separators.
            String aliasCode = jAfterSaleOrder.optString("aliasCode");
            String merchantId = jAfterSaleOrder.optString("merchantId");
            String orderId = jAfterSaleOrder.optString("orderId");
            String orderAliasCode = jAfterSaleOrder.optString("orderAliasCode");

            doc.put("id", id);
            doc.put("aliasCode_text", aliasCode);
            doc.put("orderAliasCode_text", orderAliasCode);
            doc.put("merchantId_multiValued", merchantId);

            // Searchable text joined with "|". For id A1, aliasCode R1, merchantId m1, orderId o1
            // and no orderAliasCode it starts "A1|R1|m1|o1|". Buyer id, buyer name, merchant name
            // and delivery number are appended only when non-blank.
            keyword.append(id);
            keyword.append("|").append(aliasCode);
            keyword.append("|").append(merchantId);
            keyword.append("|").append(orderId);
            keyword.append("|").append(orderAliasCode);

            JSONObject jBuyerInfo = jAfterSaleOrder.optJSONObject("buyerInfo");
            if (null != jBuyerInfo) {
                String userId = jBuyerInfo.optString("userId");
                String userName = jBuyerInfo.optString("realName");
                if (StringUtils.isNotBlank(userId)) {
                    keyword.append("|").append(userId);
                    doc.put("buyerUserId", userId);
                }
                if (StringUtils.isNotBlank(userName)) {
                    keyword.append("|").append(userName);
                }
            }

            JSONObject jSellerInfo = jAfterSaleOrder.optJSONObject("sellerInfo");
            if (null != jSellerInfo) {
                String merName = jSellerInfo.optString("merName");
                if (StringUtils.isNotBlank(merName)) {
                    keyword.append("|").append(merName);
                }
            }

            JSONObject returnDeliveryInfo = jAfterSaleOrder.optJSONObject("returnDeliveryInfo");
            if (null != returnDeliveryInfo) {
                String deliveryNo = returnDeliveryInfo.optString("deliveryNo");
                if (StringUtils.isNotBlank(deliveryNo)) {
                    keyword.append("|").append(deliveryNo);
                }
            }

            doc.put("keyword_text", keyword.toString());

            // A missing orderType becomes an empty string, so the equals below cannot throw and
            // such orders take the BarterOrderValueUtil branch.
            String orderType = jAfterSaleOrder.optString("orderType");
            doc.put("orderType", orderType);

            // optLong yields 0 when createTime is absent, which is indexed as the epoch instead of
            // being left out; the range filters format their bounds with the same DateUtil call.
            long createTime = jAfterSaleOrder.optLong("createTime");
            doc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));

            // Only returnProduct orders get warehousing, ERP and isGenerated fields; every order
            // gets an approveState, with a default state name when the util returns blank.
            if (orderType.equals("returnProduct")) {
                String approveState = ReturnOrderValueUtil.getApproveStateValue(jAfterSaleOrder);
                if (StringUtils.isNotBlank(approveState)) {
                    doc.put("approveState", approveState);
                } else {
                    doc.put("approveState", AfterSaleState.state_0.name());
                }

                String warehousingState = ReturnOrderValueUtil.getWarehousingStateValue(jAfterSaleOrder);
                if (StringUtils.isNotBlank(warehousingState)) {
                    doc.put("warehousingState", warehousingState);
                } else {
                    doc.put("warehousingState", AfterSaleState.Warehousing_N.name());
                }

                // Written only when positive, so barter orders and return orders with no
                // warehousing time fall outside any warehousingTime range filter.
                long warehousingTime = ReturnOrderValueUtil.getWarehousingTime(jAfterSaleOrder);
                if (warehousingTime > 0) {
                    doc.put("warehousingTime", DateUtil.getLongDate(new Timestamp(warehousingTime)));
                }

                String erpApproveState = ReturnOrderValueUtil.getErpApproveStateValue(jAfterSaleOrder);
                if (StringUtils.isNotBlank(erpApproveState)) {
                    doc.put("erpApproveState", erpApproveState);
                } else {
                    doc.put("erpApproveState", AfterSaleState.ERP_state_0.name());
                }

                // Looked up by the after-sale aliasCode with type "return"; a blank answer is
                // stored as "0".
                String isGenerated = IsoneModulesEngine.refundService.getIsGenerated(aliasCode, "return");
                if (StringUtils.isNotBlank(isGenerated)) {
                    doc.put("isGenerated", isGenerated);
                } else {
                    doc.put("isGenerated", "0");
                }
            } else {
                String approveState = BarterOrderValueUtil.getApproveStateValue(jAfterSaleOrder);
                if (StringUtils.isNotBlank(approveState)) {
                    doc.put("approveState", approveState);
                } else {
                    doc.put("approveState", AfterSaleState.state_0.name());
                }
            }

            // One entry per item in item order, duplicates kept; with no items the field is not
            // written.
            JSONArray jItems = OrderUtil.getItems(jAfterSaleOrder);
            if ((jItems != null) && (jItems.length() > 0)) {
                JSONArray jRealSkuIdArray = new JSONArray();
                int length = jItems.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jItem = jItems.optJSONObject(i);
                    String realSkuId = OrderItemUtil.getRealSkuId(jItem);
                    jRealSkuIdArray.put(realSkuId);
                }
                doc.put("realSkuId_multiValued", jRealSkuIdArray);
            }

            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            buildOrganization(doc, jMerchant);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return doc;
    }

    /**
     * Looks up the merchant's column id path under "col_merchant_all" with "|" as the separator
     * and splits it into organization_multiValued. The split pattern is bracketed because a bare |
     * is a regex alternation, so "c1|c2" becomes ["c1","c2"]. With no merchant or a blank columnId
     * the field is omitted.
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
}
