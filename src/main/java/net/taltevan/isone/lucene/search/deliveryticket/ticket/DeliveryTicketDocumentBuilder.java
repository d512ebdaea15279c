/*
 * Turns a set of delivery-ticket ids into JSON documents for the DELIVERYTICKET search type.
 * getDoc walks the ids given to the constructor, asks getDocument for each one and keeps only
 * non-null results, while getKeys hands back the same id collection unchanged. getDocument loads
 * the ticket and its merchant through IsoneModulesEngine services. It copies identifiers,
 * non-blank status flags and non-null times into the document, and adds site path arrays built
 * from the sales info. The field names written here are the ones DeliveryTicketQueryBuilder
 * matches on, so a rename on one side must be repeated on the other.
 */
package net.taltevan.isone.lucene.search.deliveryticket.ticket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.deliveryticket.bean.DeliveryTicket;
import net.taltevan.isone.modules.deliveryticket.bean.SalesInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryTicketDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Ids to index, held by reference from the constructor; both getDoc and getKeys read it, so it
     * must not be null when either runs.
     */
    private Collection<String> ids;

    public DeliveryTicketDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.DELIVERYTICKET;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        // Ids that yield no document are dropped, so the returned list can be shorter than ids;
        // that happens on a bad prefix, an unknown ticket or merchant, or an exception.
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null)
                docs.add(doc);
        }
        return docs;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        // Returns the ids unfiltered, so it can include ids for which getDoc produced no document.
        return ids;
    }

    /**
     * 获取票据对应的文档
     */
    private JSONObject getDocument(String id) {
        // Every rejecting check and any exception end in null, which getDoc treats as skip this
        // id.
        JSONObject doc = null;
        try {
            // 票据ID检查
            if (StringUtils.isBlank(id) || !id.startsWith("ticket_")) {
                return null;
            }
            // 查询票据
            DeliveryTicket deliveryTicket = IsoneModulesEngine.deliveryTicketService.getDeliveryTicket(id);
            if (deliveryTicket == null) {
                return null;
            }
            // 票据所属商户检查
            String merchantId = deliveryTicket.getMerchantId();
            // The merchant record is only checked for existence; none of its contents go into the
            // document.
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if (jMerchant == null) {
                return null;
            }

            // 生成文档
            doc = new JSONObject();
            doc.put("id", id);
            doc.put("merchantId", merchantId);

            doc.put("ticketBatchId", deliveryTicket.getTicketBatchId());
            doc.put("ticketTypeId", deliveryTicket.getTicketTypeId());
            doc.put("ticketNumber", deliveryTicket.getTicketNumber());
            // Each status flag is written only when non-blank, so a document lacks the field
            // rather than holding an empty value; bind, invalid, delivery and exchange are stored
            // under is-prefixed names that the query side filters on.
            if (StringUtils.isNotBlank(deliveryTicket.getFrozen())) {
                doc.put("frozen", deliveryTicket.getFrozen());
            }
            if (StringUtils.isNotBlank(deliveryTicket.getReturnStatus())) {
                doc.put("returnStatus", deliveryTicket.getReturnStatus());
            }
            if (StringUtils.isNotBlank(deliveryTicket.getBind())) {
                doc.put("isBind", deliveryTicket.getBind());
            }
            if (StringUtils.isNotBlank(deliveryTicket.getInvalid())) {
                doc.put("isInvalid", deliveryTicket.getInvalid());
            }
            if (StringUtils.isNotBlank(deliveryTicket.getActivated())) {
                doc.put("activated", deliveryTicket.getActivated());
            }
            if (StringUtils.isNotBlank(deliveryTicket.getDelivery())) {
                doc.put("isDelivery", deliveryTicket.getDelivery());
            }
            if (StringUtils.isNotBlank(deliveryTicket.getExchange())) {
                doc.put("isExchange", deliveryTicket.getExchange());
            }
            if (StringUtils.isNotBlank(deliveryTicket.getDistribution())) {
                doc.put("distribution", deliveryTicket.getDistribution());
            }

            // 时间
            doc.put("createTime", DateUtil.getLongDate(deliveryTicket.getCreateTime()));
            if (deliveryTicket.getActivatedTime() != null) {
                doc.put("activatedTime", DateUtil.getLongDate(deliveryTicket.getActivatedTime()));
            }
            if (deliveryTicket.getEffectiveBegin() != null) {
                doc.put("effectiveTimeBegin", DateUtil.getLongDate(deliveryTicket.getEffectiveBegin()));
            }
            if (deliveryTicket.getEffectiveEnd() != null) {
                doc.put("effectiveTimeEnd", DateUtil.getLongDate(deliveryTicket.getEffectiveEnd()));
            }
            if (deliveryTicket.getExchangeTime() != null) {
                doc.put("exchangeTime", DateUtil.getLongDate(deliveryTicket.getExchangeTime()));
            }
            if (deliveryTicket.getReturnStatusTime() != null) {
                doc.put("returnStatusTime", DateUtil.getLongDate(deliveryTicket.getReturnStatusTime()));
            }

            SalesInfo salesInfo = deliveryTicket.getSalesInfo();
            // Without sales info the document has no path or customer fields at all.
            if (salesInfo != null) {
                JSONArray jSellPath = new JSONArray();
                JSONArray jTakePath = new JSONArray();

                // Fallback roots used when the sales info gives no root id; the query builder uses
                // these same fixed roots when building its path terms.
                String rootBankId = "RootBank_0";
                String rootShopId = "RootShop_0";
                if (StringUtils.isNotBlank(salesInfo.getRootBankId())) {
                    rootBankId = salesInfo.getRootBankId();
                }
                if (StringUtils.isNotBlank(salesInfo.getRootShopId())) {
                    rootShopId = salesInfo.getRootShopId();
                }

                if (StringUtils.isNotBlank(salesInfo.getSellSiteId())) {
                    // A site equal to its root is stored as the bare root, otherwise as root/site;
                    // e.g. root B1 with site S12 gives B1/S12, while site B1 gives just B1.
                    if (rootBankId.equals(salesInfo.getSellSiteId())) {
                        jSellPath.put(rootBankId);
                    } else {
                        jSellPath.put(rootBankId + "/" + salesInfo.getSellSiteId());
                    }
                }
                if (StringUtils.isNotBlank(salesInfo.getTakeSiteId())) {
                    if (rootShopId.equals(salesInfo.getTakeSiteId())) {
                        jTakePath.put(rootShopId);
                    } else {
                        jTakePath.put(rootShopId + "/" + salesInfo.getTakeSiteId());
                    }
                }
                if (StringUtils.isNotBlank(salesInfo.getCustomerId())) {
                    doc.put("customerId", salesInfo.getCustomerId());
                }
                // Both path arrays are written even when empty, and each holds at most one entry.
                doc.put("sellSiteId_path", jSellPath);
                doc.put("takeSiteId_path", jTakePath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return doc;
    }
}
