/*
 * Turns sales-report pay records into JSON search documents, one for each id whose record can be
 * loaded. getDoc walks the ids handed to the constructor and calls getDocument for each, dropping
 * nulls. getDocument reads the pay record, looks up the seller merchant and the parent sales
 * report (through the record's reportId) for seller and buyer fields, and flattens the card split
 * entries into multi-valued amount and merchant arrays. Times are written with
 * DateUtil.getLongDate and split amounts with FullIndexUtils.padInteger.
 * SalesReportPayRecsQueryBuilder converts its range bounds the same way before comparing them with
 * these stored strings.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Document source for the SALESREPORTPAYRECS search type; it holds no per-document state, so
 * getDocument can be called for any id independently of getDoc.
 */
public class SalesReportPayRecsDocumentBuilder extends AbstractDocumentBuilder {
    /**
     * Keys to index, kept as the caller's collection reference; getKeys returns it and getDoc
     * iterates it.
     */
    private Collection<String> ids;
    private List           docs = new ArrayList();
    private SearchTypes    searchType;

    public SalesReportPayRecsDocumentBuilder(Collection<String> ids, SearchTypes searchType) {
        this.ids = ids;
        this.searchType=searchType;
    }

    @Override
    public SearchType getSearchType() {
        return searchType;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Returns null for a blank id, an id without the "srp_" prefix, or an id with no stored
     * record, for example "abc" gives null while "srp_1" is looked up; otherwise returns a filled
     * document.
     */
    public JSONObject getDocument(String id) throws Exception {
        JSONObject doc = null;
        try {
        	if (StringUtils.isBlank(id) || !id.startsWith("srp_")) {
                return doc;
            }
            System.out.println("indexing SalesReportPayRecs : " + id);
            // 销售单支付流水对象 
            JSONObject payRec = IsoneOrderEngine.salesReportService.getSalesReportById(id);

            if (null == payRec) {
                return doc;
            }
            // 获取销售单编号
            String reportId = payRec.optString("reportId");
            doc = new JSONObject();

            // 支付流水编号
            doc.put("id", payRec.optString("id"));
            
            // 订单别名
            doc.put("orderAliasCode",SalesReportHelper.getOrderAliasCode(payRec));
         
            // 订单渠道
            JSONObject orderChannelInfo = SalesReportHelper.getOrderChannelInfo(payRec);
            if (orderChannelInfo != null && orderChannelInfo.length() > 0) {
                doc.put("orderChannel", orderChannelInfo.optString("id"));
            }
            
            // Only the merchant's name_cn is indexed as the seller name; sellerId is written
            // whenever merId is non-blank, even if the merchant lookup returns null.
            JSONObject jSellerInfo = OrderUtil.getSellerInfo(payRec);
            if (jSellerInfo != null && jSellerInfo.length() > 0) {
                // 卖家mid
                String sellerMid = jSellerInfo.optString("merId");
                // 卖家name
                String sellerName = jSellerInfo.optString("merName");
                if (StringUtils.isNotBlank(sellerMid)) {
                    JSONObject jSellMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMid);
                    // 商家中文名称
                    if (jSellMerchant != null) {
                        sellerName = jSellMerchant.optString("name_cn");
                        if (StringUtils.isNotBlank(sellerName)) {
                            doc.put("sellerName_text", sellerName);
                        }
                    }
                    // 商家编号
                    doc.put("sellerId", sellerMid);
                }
            }
            // Buyer fields come from the parent sales report, not from the pay record itself.
            JSONObject salesReport = IsoneOrderEngine.salesReportService.getSalesReportById(reportId);
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(salesReport);
            if(jBuyerInfo != null && jBuyerInfo.length()>0){
                String userId = jBuyerInfo.optString("userId");
                String loginId = jBuyerInfo.optString("loginId");
                String parentId = jBuyerInfo.optString("parentId");
                if (StringUtils.isNotBlank(userId)) {
                    doc.put("buyerId", userId);
                }
                if (StringUtils.isNotBlank(loginId)) {
                    doc.put("loginId", loginId);
                }
                if (StringUtils.isNotBlank(parentId)) {
                    doc.put("buyerReferences", parentId);
                }
            }
            
            // 订单创建时间 
            long orderCreateTime = payRec.optLong("orderCreateTime");
            // 订单配送时间
            long orderShippingTime = payRec.optLong("orderShippingTime");
            // The shipping time is only indexed when positive, so records never shipped carry no
            // orderShippingTime term and cannot satisfy a shipping-time range filter.
            if(orderShippingTime >0){
                doc.put("orderShippingTime", DateUtil.getLongDate(new Timestamp(orderShippingTime)));
            }
            
            // ==========分账信息
            JSONArray cards = SalesReportHelper.getCardsByPayRec(payRec);
            JSONArray cardAmounts = new JSONArray();
            JSONArray cardMerchants = new JSONArray();
            if (cards != null && cards.length() > 0) {
                for (int j = 0; j < cards.length(); j++) {
                    JSONObject card = cards.optJSONObject(j);
                    if (card != null && card.length() != 0) {
                        // An amount is added only when present, but the merchant id is added for
                        // every non-empty card, so the two arrays can differ in length and do not
                        // line up by position.
                        if (StringUtils.isNotBlank(card.optString("amount"))) {
                        	// Padded so that string order matches numeric order for the inclusive
                        	// TermRangeQuery that filterByMerchantAmount builds with the same
                        	// padding.
                        	cardAmounts.put(FullIndexUtils.padInteger(card.optLong("amount")));
                        }
                        cardMerchants.put(card.optString("merchantId"));
                    }
                }
            }
            if(cardMerchants.length() >0){
                doc.put("cardMerchantId_multiValued", cardMerchants);
            }
            if(cardAmounts.length() >0){
                doc.put("cardAmount_multiValued", cardAmounts);
            }
            // 完成时间
            JSONObject finishInfo = OrderUtil.getOrderFinishInfo(payRec);
            // Stays 0 when there is no finish info, so finishTime is then indexed as the formatted
            // epoch-0 timestamp rather than left out.
            long finishTime = 0L;
            if(finishInfo != null && finishInfo.length()>0){
                finishTime = finishInfo.optLong("finishTime");
            }
            // 获取物流信息
            JSONObject logisticsInfo = OrderUtil.getLogisticsInfo(payRec);
            if(logisticsInfo != null && logisticsInfo.length()>0){
                doc.put("delMerchantName_text", logisticsInfo.optString("delMerchantName"));
            }
            
            // 订单创建时间
            doc.put("orderCreateTime", DateUtil.getLongDate(new Timestamp(orderCreateTime)));
            // 销售单编号
            doc.put("srpId", reportId);
            // 支付时间
            doc.put("payTime", DateUtil.getLongDate(new Timestamp(payRec.optLong("payTime"))));
            // 完成时间
            doc.put("finishTime", DateUtil.getLongDate(new Timestamp(finishTime)));
            // 状态
            doc.put("state", payRec.optString("state"));
            // 支付方式
            doc.put("payInterfaceId", payRec.optString("payInterfaceId"));
            // 订单编号
            doc.put("orderId", payRec.optString("orderId"));
            // 支付流水单号
            doc.put("payRecId", payRec.optString("payRecId"));
            // 支付金额
            BigDecimal price = PriceUtil.divide100(new BigDecimal(payRec.optLong("payMoneyAmount")));
            doc.put("payMoneyAmount", price.doubleValue());
            // 商品总价格
            price = PriceUtil.divide100(new BigDecimal(payRec.optLong("productAmount")));
            doc.put("productAmount", price.doubleValue());
            // 配送总价格
            price = PriceUtil.divide100(new BigDecimal(payRec.optLong("deliveryAmount")));
            doc.put("deliveryAmount", price.doubleValue());
            //支付流水对象名称
			doc.put(SearchTypes.SALESREPORTPAYRECS.name(),SearchTypes.SALESREPORTPAYRECS.name());
        } catch (Exception e) {
            // The stack trace is printed and the exception rethrown, so one failing id stops
            // getDoc for all remaining ids.
            e.printStackTrace();
            throw e;
        }
        return doc;
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        // Builds a fresh list on every call; ids that give null documents are skipped, so the
        // result can hold fewer entries than ids.
        List docs = new ArrayList();
        for (String id : ids) {
            JSONObject doc = getDocument(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }
}
