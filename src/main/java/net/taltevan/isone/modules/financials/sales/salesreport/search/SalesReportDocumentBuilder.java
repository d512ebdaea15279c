/*
 * Builds flat JSON search documents for sales reports, one for each id given to the constructor.
 * getDoc goes through the ids and calls getDocument for each one. getDocument loads a report
 * through the sales report service and copies its order, delivery, invoice, item, seller, buyer,
 * price, payment and logistics data into single-valued fields and into JSON arrays under
 * "_multiValued" names. Money figures are negated for any report whose raw reportType is not
 * "sale". A static map, shared by every builder, makes the order product total count only once per
 * order id; only getDoc clears it, so getDocument calls made outside getDoc leave their order ids
 * in it until some getDoc call finishes.
 */
package net.taltevan.isone.modules.financials.sales.salesreport.search;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.search.order.OrderStateType2OrderState;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.financials.sales.salesreport.utils.SalesReportHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderrule.OrderRelatedListUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document source for the SALESREPORT search type; the keys it reports are the same ids it
 * indexes.
 */
public class SalesReportDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Report ids supplied by the caller; getKeys returns them and getDoc iterates them in their
     * own order.
     */
    private Collection<String> ids;
    
    /**
     * Static, so it is shared by every instance; it holds each order id that has already received
     * a non-zero orderProductTotalPrice in the current getDoc run, with the id stored as both key
     * and value.
     */
    private static Map<String, String> map = new ConcurrentHashMapExt<String, String>();

    /**
     * Keeps the given collection as it is; every later call reads from this same collection.
     */
    public SalesReportDocumentBuilder(Collection<String> ids) {

        this.ids = ids;

    }

    /**
     * Tags every document from this builder as a sales report search document.
     */
    public SearchType getSearchType() {

        return SearchTypes.SALESREPORT;

    }

    /**
     * Returns the constructor's id collection unchanged, including any ids that getDocument later
     * rejects.
     */
    public Collection<String> getKeys() throws Exception {

        return ids;

    }

    /**
     * Returns null when the id is blank, lacks the "srp_" prefix, or names no stored report;
     * otherwise returns a new document built from that one report. Any failure while building is
     * printed and rethrown to the caller.
     */
    public JSONObject getDocument(String id) throws Exception {
    	System.out.println("indexing SalesReport : "+id);
        // Used further down to expand the delivery region id into its comma-separated column path.
        IColumnService columnService = IsoneBaseEngine.columnService;

        JSONObject doc = null;
        try {

            // 获取销售报表信息
            if (StringUtils.isBlank(id) || !id.startsWith("srp_")) {
                // getDoc treats this null as "skip this id", so foreign or blank ids produce no
                // document and raise no error.
                return null;
            }

            // A missing report also yields null rather than an exception.
            JSONObject jSalesReport = IsoneOrderEngine.salesReportService.getSalesReportById(id);
            if (null == jSalesReport) {
            	return null;
            }

            doc = new JSONObject();
            StringBuffer keyword = new StringBuffer();
            doc.put("id", jSalesReport.optString("id"));
            
            long createTime = jSalesReport.optLong("createTime");
            // optLong gives 0 when the field is absent, so a missing createTime is still formatted
            // and indexed as the zero instant; the same holds for orderCreateTime below.
            doc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));
            
            long orderCreateTime = jSalesReport.optLong("orderCreateTime");
            doc.put("orderCreateTime", DateUtil.getLongDate(new Timestamp(orderCreateTime)));
            
            doc.put("payType", jSalesReport.optString("paymentType"));
            
            // This order id later serves as the dedup key for orderProductTotalPrice, so several
            // reports of one order in a batch share it.
            String orderId = SalesReportHelper.getOrderId(jSalesReport);
            doc.put("orderId", orderId);

            /**
             * 订单别名
             */
            doc.put("orderAliasCode", SalesReportHelper.getOrderAliasCode(jSalesReport));
            // The same alias is stored under two names, one plain and one with the _text suffix,
            // so it can be matched both ways.
            doc.put("orderAliasCode_text", SalesReportHelper.getOrderAliasCode(jSalesReport));
            
            doc.put("reportType", SalesReportHelper.getReportType(jSalesReport));
            
            /**
             * 包含项
             */
            if (StringUtils.isNotBlank(jSalesReport.optString("includeItems"))) {
                // Written only when non-blank, so documents without include items simply lack the
                // field.
                doc.put("includeItems", jSalesReport.optString("includeItems"));
            }

            /*
             * 订单类型
             */
            String orderType = jSalesReport.optString("orderType");
            if (StringUtils.isNotBlank(orderType)) {
                // Enum.valueOf throws IllegalArgumentException for a name that OrderType does not
                // define; the catch below prints and rethrows it, so one unknown type ends the
                // whole getDoc batch.
                OrderType orderTypeEnum = Enum.valueOf(OrderType.class, orderType);
                doc.put("orderType", orderType);
                // Adds the column ids configured for this seller and order type, if any.
                addColumnId(doc, jSalesReport, orderTypeEnum);
            }

            /*
             * 配送信息
             */
            {
                JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jSalesReport);
                if (jDeliveryInfo != null && jDeliveryInfo.length() > 0) {
                    // Prefers the delivery info's own deliveryWayId and falls back to the one
                    // nested under deliveryRule only when the first is blank.
                    String deliveryWayId = jDeliveryInfo.optString("deliveryWayId");
                    if (StringUtils.isBlank(deliveryWayId)) {
                        JSONObject jDeliveryRuleInfo = jDeliveryInfo.optJSONObject("deliveryRule");
                        if (jDeliveryRuleInfo != null && jDeliveryRuleInfo.length() > 0) {
                            deliveryWayId = jDeliveryRuleInfo.optString("deliveryWayId");
                        }
                    }
                    if (StringUtils.isNotBlank(deliveryWayId)) {
                        doc.put("deliveryWayId", deliveryWayId);
                    }

                    String regionId = jDeliveryInfo.optString("regionId");
                    if (StringUtils.isNotBlank(regionId)) {
                        // Asks for the region's column path joined with commas so that the helper
                        // below can split it back into separate ids.
                        String path = columnService.getColumnIdPath(regionId, "col_region", ",");
                        // For a path "a,b,c" this writes ["a","b","c"] to
                        // deliveryRegionId_multiValued and the bare regionId to
                        // deliveryRegionIdItself.
                        addPathField(doc, "deliveryRegionId_multiValued", path, regionId);
                        doc.put("deliveryRegionId_text", regionId);
                        keyword.append(path).append("|");
                    }
                }
            }

            /*
             * 发票信息
             */
            {
                JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jSalesReport);
                if (jInvoiceInfo != null && jInvoiceInfo.length() > 0) {
                    String needInvoice = jInvoiceInfo.optString("needInvoice");
                    if (StringUtils.isNotBlank(needInvoice)) {
                        // Invoice type and title are indexed only for the two accepted "needed"
                        // values; any other non-blank value still sets invoiceNeed below.
                        if (needInvoice.equals("yes") || needInvoice.equals("需要")) {
                            String invoiceTypeKey = jInvoiceInfo.optString("invoiceTypeKey");
                            String invoiceTitle = jInvoiceInfo.optString("invoiceTitle");
                            jInvoiceInfo.optString("invoiceContent");
                            jInvoiceInfo.optString("invoiceDescription");
                            jInvoiceInfo.optString("invoicePostAddress");
                            doc.put("invoiceType", invoiceTypeKey);
                            doc.put("invoiceHeader_text", invoiceTitle);
                        }

                        // 发票要求
                        doc.put("invoiceNeed", needInvoice);
                    }
                }
            }

            /*
             * 配送方式拓展信息
             */
            {
                JSONObject jDeliveryExtInfo = OrderUtil.getDeliveryInfoExt(jSalesReport);
                if (jDeliveryExtInfo != null && jDeliveryExtInfo.length() > 0) {
                    // Each of the two extension values is written only when it is non-blank.
                    String deliveryTime = jDeliveryExtInfo.optString("deliveryTime");
                    String description = jDeliveryExtInfo.optString("description");
                    if (StringUtils.isNotBlank(deliveryTime)) {
                        doc.put("deliveryExtDelTime_text", deliveryTime);
                    }
                    if (StringUtils.isNotBlank(description)) {
                        doc.put("deliveryExtDescription", description);
                    }
                }
            }

            /*
             * 订单各个状态信息
             */
            {
                JSONObject states = OrderUtil.getStates(jSalesReport);
                JSONObject processState = OrderUtil.getProcessState(states);
                if (processState != null) {
                    // Looks up the p102 entry inside the process state object; if either that
                    // entry or the process state is missing, no orderShippingTime is written.
                    JSONObject jPaidState = processState.optJSONObject(OrderState.p102.name());
                    if (jPaidState != null) {
                        // Only a positive lastModifyTime is indexed, so a missing time, which
                        // optLong reads as 0, leaves the field out.
                        long shippingTime = jPaidState.optLong("lastModifyTime");
                        if (shippingTime > 0) {
                            doc.put("orderShippingTime", DateUtil.getLongDate(new Timestamp(shippingTime)));
                        }
                    }
                }

                JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jSalesReport);
                if (jFinishInfo != null) {
                    // Unlike most time fields here, this one is written for any non-zero value,
                    // negative values included.
                    long finishTime = jFinishInfo.optLong("finishTime");
                    if (finishTime != 0) {
                        doc.put("finishTime", DateUtil.getLongDate(new Timestamp(finishTime)));
                    }
                }
            }

            /*
             * 商品信息
             */
            {
                boolean isRejected = false;
                // Every item total and per-item array below is written only when the report has at
                // least one item; without items none of these fields appear.
                JSONArray jItems = OrderUtil.getItems(jSalesReport);
                if (jItems != null && jItems.length() > 0) {
                    StringBuffer productInfo = new StringBuffer();
                    int length = jItems.length();
                    // Running totals in long, summed over all items before the reportType sign
                    // rule is applied.
                    long amount = 0;
                    long totalPrice = 0;
                    long totalVirtualPrice = 0;
                    long totalNotVirtualPrice = 0;
                    long factorage = 0;
                    long balance = 0;
                    long totalSupplyPrice = 0;
                    long totalSupplementaryPrice = 0;
                    long totalBalance = 0;

                    JSONObject jItem = null;
                    JSONObject itemPriceInfo = null;
                    String name = null;
                    String attrValue = null;
                    String skuId = null;
                    String realSkuId = null;

                    JSONArray jAmountArray = new JSONArray();
                    JSONArray jSkuIdArray = new JSONArray();
                    JSONArray jRealSkuIdArray = new JSONArray();
                    JSONArray jIsGiftArray = new JSONArray();
                    JSONArray jObjIdArray = new JSONArray();

                    // Names and product ids are concatenated with no separator, so items "A" and
                    // "B" give productName_text "AB".
                    StringBuilder sb = new StringBuilder(256);
                    StringBuilder sbID = new StringBuilder(256);
                    for (int i = 0; i < length; i++) {
                        jItem = jItems.optJSONObject(i);

                        itemPriceInfo = OrderUtil.getPriceInfo(jItem);
                        name = OrderItemUtil.getItemName(jItem);
                        String productId = OrderItemUtil.getProductId(jItem);
                        String objId = OrderItemUtil.getItemObjectId(jItem);
                        attrValue = OrderItemUtil.getItemAttrValues(jItem);
                        skuId = OrderItemUtil.getSkuId(jItem);
                        realSkuId = OrderItemUtil.getRealSkuId(jItem);
                        long itemAmount = OrderItemUtil.getItemAmount(jItem);
                        amount += itemAmount;
                        productInfo.append(attrValue).append("|");
                        productInfo.append(name).append("|");
                        productInfo.append(skuId).append("|");
                        productInfo.append(realSkuId).append("|");
                        if (OrderItemUtil.getItemRejectedAmount(jItem) > 0) {
                            isRejected = true;
                        }
                        sb.append(name);
                        sbID.append(productId);

                        // The sku, real sku, gift and amount arrays get one entry per item, so
                        // their positions line up with item order.
                        jSkuIdArray.put(skuId);
                        jRealSkuIdArray.put(realSkuId);
                        // objId is added only when non-null, so this array can be shorter than the
                        // others; items with objIds x, null, y give ["x","y"] next to three sku
                        // entries.
                        if (objId != null) {
                            jObjIdArray.put(objId);
                        }
                        // Gift flag stored as the string "1" or "0" for each item.
                        jIsGiftArray.put(OrderItemUtil.checkItemIsPresent(jItem) ? "1" : "0");
                        jAmountArray.put(FullIndexUtils.padInteger(itemAmount));

                        // Each item price key is read from that item's price info and added to the
                        // matching total.
                        totalPrice += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalPrice);
                        totalVirtualPrice += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalVirtualPrice);
                        totalNotVirtualPrice += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalNotVirtualPrice);
                        factorage += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.factorage);
                        balance += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.balance);
                        totalSupplyPrice += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplyPrice);
                        totalSupplementaryPrice += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalSupplementaryPrice);
                        totalBalance += OrderPriceUtil.getPriceLongValue(itemPriceInfo, OrderItemPriceKey.totalBalance);
                    }
                        
                        // Any reportType other than exactly "sale", including a missing one,
                        // negates every summed item figure. For example, totalPrice 1500 becomes -1500.
                        // This reads the raw field, not SalesReportHelper.getReportType, which
                        // supplies the indexed reportType.
                        if(!StringUtils.equals(jSalesReport.optString("reportType"), "sale"))
                        {
                        	amount = -amount ;
                        	totalPrice = -totalPrice ;
                        	totalVirtualPrice = -totalVirtualPrice ;
                        	totalNotVirtualPrice = -totalNotVirtualPrice ;
                        	factorage = -factorage ;
                        	balance = -balance ;
                        	totalSupplyPrice = -totalSupplyPrice ;
                        	totalSupplementaryPrice = -totalSupplementaryPrice ;
                        	totalBalance = -totalBalance ;
                        }
                        
                        // Totals are padded only after the sign rule above, so a return report
                        // indexes negative sums.
                        doc.put("amount", FullIndexUtils.padInteger(amount));
                        doc.put("totalPrice", FullIndexUtils.padInteger(totalPrice));
                        doc.put("totalVirtualPrice", FullIndexUtils.padInteger(totalVirtualPrice));
                        doc.put("totalNotVirtualPrice", FullIndexUtils.padInteger(totalNotVirtualPrice));
                        doc.put("factorage", FullIndexUtils.padInteger(factorage));
                        doc.put("balance", FullIndexUtils.padInteger(balance));
                        doc.put("totalSupplyPrice", FullIndexUtils.padInteger(totalSupplyPrice));
                        doc.put("totalSupplementaryPrice", FullIndexUtils.padInteger(totalSupplementaryPrice));
                        doc.put("totalBalance", FullIndexUtils.padInteger(totalBalance));

                    // Concatenated item names; with this builder the product-name field matches
                    // text across all items of the report at once.
                    doc.put("productName_text", sb.toString());

                    doc.put("productId_text", sbID.toString());

                    // 存放 item 产品对象ID
                    doc.put("objId_multiValued", jObjIdArray);
                    // 存放 item 商品数量的对应
                    doc.put("productAmount_multiValued", jAmountArray);
                    // 存放 item skuId 的对应
                    doc.put("productSkuId_multiValued", jSkuIdArray);
                    // 存放 item realSkuId 的对应
                    doc.put("productRealSkuId_multiValued", jRealSkuIdArray);
                    // 存放 item 是否是赠品的对应
                    doc.put("productIsGift_multiValued", jIsGiftArray);

                    if (StringUtils.isNotBlank(productInfo.toString())) {
                        keyword.append(productInfo).append("|");
                    }
                }
            }

            /*
             * 订单来源
             */
            String orderSource = jSalesReport.optString("orderSource");
            if (StringUtils.isNotBlank(orderSource)) {
                doc.put("orderSource", orderSource);
            }

            /*
             * 卖家信息
             */
            {
                JSONObject jSellerInfo = OrderUtil.getSellerInfo(jSalesReport);
                if (jSellerInfo != null && jSellerInfo.length() > 0) {
                    // merName is only a fallback; if the merchant record is found, its name_cn
                    // replaces it.
                    String sellerMid = jSellerInfo.optString("merId");
                    String sellerName = jSellerInfo.optString("merName");
                    if (StringUtils.isNotBlank(sellerMid)) {
                    	// The merchant record supplies both the organization path and the seller
                    	// name; when it is missing neither is written, but sellerId still is.
                    	JSONObject jSellMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMid);
                        if (jSellMerchant != null) {
                        	buildOrganization(doc, jSellMerchant);
                        	// A blank name_cn leaves sellerName_text out rather than falling back
                        	// to merName.
                        	sellerName = jSellMerchant.optString("name_cn");
                            if (StringUtils.isNotBlank(sellerName)) {
                                doc.put("sellerName_text", sellerName);
                                keyword.append(sellerName).append("|");
                            }
                        }
                        // Written whenever merId is non-blank, independent of whether the merchant
                        // lookup succeeded.
                        doc.put("sellerId", sellerMid);
                    }
                }
            }

            /*
             * 买家信息
             */
            {
                JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jSalesReport);

                if (jBuyerInfo != null && jBuyerInfo.length() > 0) {
                    // Each buyer value is copied only when it is non-blank; parentId is stored as
                    // buyerReferences.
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
            }

            // Written unconditionally; optString yields an empty string when the report has no
            // organization.
            doc.put("organization", jSalesReport.optString("organization"));
            /**
             * 订单渠道
             */
            {
            	JSONObject orderChannelInfo = SalesReportHelper.getOrderChannelInfo(jSalesReport);
                if (orderChannelInfo != null && orderChannelInfo.length() > 0) {
                    {
                        // Only the channel's id is indexed, and only when the channel info is
                        // non-empty.
                        doc.put("orderChannel", orderChannelInfo.optString("id"));
                    }
                }
            }

            // Both virtual and non-virtual amounts are taken as raw strings from the report and
            // passed to padInteger without the reportType sign rule.
            doc.put("notVirtualAmount", FullIndexUtils.padInteger(jSalesReport.optString("notVirtualAmount")));
            doc.put("virtualAmount", FullIndexUtils.padInteger(jSalesReport.optString("virtualAmount")));
            /**
             * 订单是否使用了自提地址
             */
            String isDeliveryPoint = jSalesReport.optString("isDeliveryPoint");
            // A blank or missing flag is indexed as "0", so every document carries
            // isDeliveryPoint.
            if (StringUtils.isBlank(isDeliveryPoint)) {
                isDeliveryPoint = "0";
            }
            doc.put("isDeliveryPoint", isDeliveryPoint);

            /**
             * 自提地址
             */
            {
                JSONObject deliveryPointInfo = OrderUtil.getDeliveryPointInfo(jSalesReport);
                // deliveryRegionId comes from the delivery point, separate from the
                // deliveryRegionId_multiValued path built from the delivery info; it is written
                // even when its regionId is blank.
                if (deliveryPointInfo != null) {
                    String deliveryRegionId = deliveryPointInfo.optString("regionId");
                    doc.put("deliveryRegionId", deliveryRegionId);
                }
            }
            
            /**
             * 订单价格信息
             */
            {
                JSONObject jPriceInfo = OrderUtil.getPriceInfo(jSalesReport);
                if (jPriceInfo != null && jPriceInfo.length() > 0) {
                	// Order-level price keys are read once from the report's own price info, not
                	// summed over items.
                	long orderTotalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderRealPrice);
                	long productTotalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalProductPrice);
                	long orderSavedTotalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderSavedPrice);
                	long orderDeliveryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalDeliveryPrice);
                	long totalOrderSupplyPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderSupplyPrice);
                	long totalOrderSupplementaryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderSupplementaryPrice);
                	long totalOrderVirtualPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderVirtualPrice);
                	long totalOrderNotVirtualPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderNotVirtualPrice);
                	long totalOrderFactorage = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderFactorage);
                	long totalOrderBalance = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderBalance);
                	long totalDeliveryRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalDeliveryRealPrice);
                	long totalDeliveryFactorage = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalDeliveryFactorage);
                	long totalDeliveryBalance = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalDeliveryBalance);
                	long totalOrderReturnProductPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderReturnProductPrice);
                	long totalOrderReturnRealPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,OrderPriceKey.totalOrderReturnRealPrice);
                	
                	// Same sign rule as the item totals: a report whose raw reportType is not
                	// "sale" negates every order-level figure, so 2000 becomes -2000.
                	if(!StringUtils.equals(jSalesReport.optString("reportType"), "sale"))
                	{
                		orderTotalPrice = -orderTotalPrice;
                		productTotalPrice = -productTotalPrice;
                		orderSavedTotalPrice = -orderSavedTotalPrice;
                		orderDeliveryPrice = -orderDeliveryPrice;
                		totalOrderSupplyPrice = -totalOrderSupplyPrice;
                		totalOrderSupplementaryPrice = -totalOrderSupplementaryPrice;
                		totalOrderVirtualPrice = -totalOrderVirtualPrice;
                		totalOrderNotVirtualPrice = -totalOrderNotVirtualPrice;
                		totalOrderFactorage = -totalOrderFactorage;
                		totalOrderBalance = -totalOrderBalance;
                		totalDeliveryRealPrice = -totalDeliveryRealPrice;
                		totalDeliveryFactorage = -totalDeliveryFactorage;
                		totalDeliveryBalance = -totalDeliveryBalance;
                		totalOrderReturnProductPrice = -totalOrderReturnProductPrice;
                		totalOrderReturnRealPrice = -totalOrderReturnRealPrice;
                	}
                	
                    // orderTotalPrice is written for every report of an order; only the product
                    // total below is deduplicated.
                    doc.put("orderTotalPrice", FullIndexUtils.padInteger(orderTotalPrice));
                    // 同一订单的商品总价只计入一次
                    if(map.get(orderId) == null)
                    {
                    	// The first report of an order seen in this getDoc run gets the real
                    	// product total and records the order id; for order o1 with reports r1
                    	// then r2, r1 gets the figure and r2 gets 0, so a sum over the batch
                    	// counts it once.
                    	doc.put("orderProductTotalPrice", FullIndexUtils.padInteger(productTotalPrice));
                    	map.put(orderId, orderId) ;
                    }else{
                    	// Later reports of an already-recorded order index a padded zero instead
                    	// of the product total.
                    	doc.put("orderProductTotalPrice", FullIndexUtils.padInteger(0L));
                    }
                    doc.put("orderSavedTotalPrice", FullIndexUtils.padInteger(orderSavedTotalPrice));
                    doc.put("orderDeliveryPrice", FullIndexUtils.padInteger(orderDeliveryPrice));
                    doc.put("totalOrderSupplyPrice", FullIndexUtils.padInteger(totalOrderSupplyPrice));
                    doc.put("totalOrderSupplementaryPrice", FullIndexUtils.padInteger(totalOrderSupplementaryPrice));
                    doc.put("totalOrderVirtualPrice", FullIndexUtils.padInteger(totalOrderVirtualPrice));
                    doc.put("totalOrderNotVirtualPrice", FullIndexUtils.padInteger(totalOrderNotVirtualPrice));
                    doc.put("totalOrderFactorage", FullIndexUtils.padInteger(totalOrderFactorage));
                    doc.put("totalOrderBalance", FullIndexUtils.padInteger(totalOrderBalance));
                    doc.put("totalDeliveryRealPrice", FullIndexUtils.padInteger(totalDeliveryRealPrice));
                    doc.put("totalDeliveryFactorage", FullIndexUtils.padInteger(totalDeliveryFactorage));
                    doc.put("totalDeliveryBalance", FullIndexUtils.padInteger(totalDeliveryBalance));
                    doc.put("totalOrderReturnProductPrice", FullIndexUtils.padInteger(totalOrderReturnProductPrice));
                    doc.put("totalOrderReturnRealPrice", FullIndexUtils.padInteger(totalOrderReturnRealPrice));
                }
            }

            /*
             * 支付信息
             */
            {

                 {
                    JSONArray jPayArray = OrderUtil.getPayRecArrayInfo(jSalesReport);
                    // A null pay record array writes no payment fields at all; an empty one writes
                    // only what the helpers produce from nothing, which is none of the arrays
                    // below.
                    if (jPayArray != null) {

                        JSONObject jPayment = null;
                        String paymentId = null;
                        String payInterfaceId = null;
                        String payRecId = null;
                        String state = null;
                        String payMoneyAmount = null;
                        String deliveryAmount = null;

                        // Each array collects only non-blank values, so positions across the
                        // payment arrays need not match; a record without payRecId shifts every
                        // later payRecId one place.
                        final int length = jPayArray.length();
                        long payTime = 0;

                        JSONArray jDeliveryAmountArray = new JSONArray();
                        JSONArray jPayMoneyAmountArray = new JSONArray();
                        JSONArray jPayRecIdArray = new JSONArray();
                        JSONArray jPayStateArray = new JSONArray();
                        JSONArray jPaymentIdArray = new JSONArray();
                        JSONArray jPayInterfaceIdArray = new JSONArray();
                        JSONArray jPayTimeArray = new JSONArray();
                        for (int i = 0; i < length; i++) {
                            jPayment = jPayArray.optJSONObject(i);
                            if (jPayment != null) {
                                deliveryAmount = jPayment.optString("deliveryAmount");
                                // Amounts are parsed with BigDecimal, and a non-numeric string
                                // throws NumberFormatException, which the outer catch rethrows.
                                if (StringUtils.isNotBlank(deliveryAmount)) {

                                    // longValue drops the fraction, so "1999.9" is indexed as
                                    // 1999.
                                    deliveryAmount = FullIndexUtils.padInteger((new BigDecimal(deliveryAmount).longValue()));
                                    jDeliveryAmountArray.put(deliveryAmount);
                                }
                                payMoneyAmount = jPayment.optString("payMoneyAmount");
                                if (StringUtils.isNotBlank(payMoneyAmount)) {
                                    payMoneyAmount = FullIndexUtils.padInteger((new BigDecimal(payMoneyAmount).longValue()));
                                    jPayMoneyAmountArray.put(payMoneyAmount);
                                }
                                payRecId = jPayment.optString("payRecId");
                                // Record ids, states, payment ids and interface ids are each kept
                                // only when non-blank.
                                if (StringUtils.isNotBlank(payRecId)) {
                                    jPayRecIdArray.put(payRecId);
                                }
                                state = jPayment.optString("state");
                                if (StringUtils.isNotBlank(state)) {
                                    jPayStateArray.put(state);
                                }
                                paymentId = jPayment.optString("paymentId");
                                if (StringUtils.isNotBlank(paymentId)) {
                                    jPaymentIdArray.put(paymentId);
                                }
                                payInterfaceId = jPayment.optString("payInterfaceId");
                                if (StringUtils.isNotBlank(payInterfaceId)) {
                                    jPayInterfaceIdArray.put(payInterfaceId);
                                }

                                // Non-positive pay times are left out of payTime_multiValued.
                                payTime = jPayment.optLong("payTime");
                                if (payTime > 0)
                                    jPayTimeArray.put(DateUtil.getLongDate(new Timestamp(payTime)));

                                if(payInterfaceId.equals("payi_9")){
                                	keyword.append(jPayment.optString("vouchersNumb")).append("|") ;
                                }
                            }
                        }
                        // Each multi-valued payment field is written only when it collected at
                        // least one value.
                        if (jDeliveryAmountArray.length() > 0) {
                            doc.put("deliveryAmount_multiValued", jDeliveryAmountArray);
                        }
                        if (jPayMoneyAmountArray.length() > 0) {
                            doc.put("payMoneyAmount_multiValued", jPayMoneyAmountArray);
                        }
                        if (jPayRecIdArray.length() > 0) {
                            doc.put("payRecId_multiValued", jPayRecIdArray);
                        }
                        if (jPayStateArray.length() > 0) {
                            doc.put("state_multiValued", jPayStateArray);
                        }
                        if (jPaymentIdArray.length() > 0) {
                            doc.put("payment_multiValued", jPaymentIdArray);
                        }
                        if (jPayInterfaceIdArray.length() > 0) {
                            doc.put("payInterfaceId_multiValued", jPayInterfaceIdArray);
                        }
                        if (jPayTimeArray.length() > 0) {
                            doc.put("payTime_multiValued", jPayTimeArray);
                        }
                        
                        
                        // The single payTime field is derived from all positive pay times in the
                        // array; when none exist it is left out.
                        long maxPayTime = getMaxPayTime(jPayArray);
                        if (maxPayTime > 0) {
                            doc.put("payTime", DateUtil.getLongDate(new Timestamp(maxPayTime)));
                        }
                    }
                }
            }

            /*
             * 物流信息
             */
            {
                // delMerchantName_text is written whenever logistics info is non-empty, even if
                // delMerchantName itself is blank.
                JSONObject logisticsInfo = OrderUtil.getLogisticsInfo(jSalesReport);
                if (logisticsInfo != null && logisticsInfo.length() > 0) {
                    doc.put("delMerchantName_text", logisticsInfo.optString("delMerchantName"));
                }
            }

        } catch (Exception e) {
            // The stack trace is printed here and the same exception is passed on, so getDoc stops
            // at the first failing id.
            e.printStackTrace();
            throw e;
        }

        // Reached only for an srp_ id whose report was found; holds every field gathered above.
        return doc;

    }

    /**
     * Collects every positive payTime, sorts them ascending and returns the first one, which is
     * the smallest; for times 300, 0 and 100 it returns 100. It returns 0 when the array is null,
     * empty or has no positive time.
     */
    private long getMaxPayTime(JSONArray payRecs) throws Exception {
        if (payRecs == null || payRecs.length() == 0) {
            return 0;
        }

        JSONObject jPayment = null;
        long payTime = 0;
        // Null records and non-positive times are skipped before sorting, so they can never be
        // returned.
        List<Long> payTimes = new LinkedList<Long>();
        for (int i = 0; i < payRecs.length(); i++) {
            jPayment = payRecs.optJSONObject(i);
            if (jPayment != null) {
                payTime = jPayment.optLong("payTime");
                if (payTime > 0) {
                    payTimes.add(payTime);
                }
            }
        }

        if (payTimes.size() > 0) {
            // Long values sort numerically, so after this call index 0 holds the smallest time.
            Collections.sort(payTimes);
            // 升序排序后取第一个
            return payTimes.get(0);
        }
        return 0;
    }

    /**
     * Stores the full path plus every prefix that ends before a "/", so a search on any ancestor
     * level matches. For "a/b/c" the array is ["a/b/c","a","a/b"].
     */
    private void addPathField(JSONObject doc, String fieldName, String path) throws JSONException {

        JSONArray jsonArray = new JSONArray();

        jsonArray.put(path);

        // 依次加入每一级父路径
        for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
            // indexOf finds the next slash from fromIndex; the loop's increment then steps past
            // it, and a result of -1 ends the loop.
            fromIndex = path.indexOf("/", fromIndex);

            if (fromIndex < 0)

                break;

            // The prefix stops just before the slash, so no stored prefix has a trailing "/".
            String subpath = path.substring(0, fromIndex);

            jsonArray.put(subpath);

        }

        // Replaces any earlier value of this field on the document.
        doc.put(fieldName, jsonArray);

    }

    /**
     * Unlike the three-argument version, this one splits a comma-joined path into separate ids and
     * also records the region id itself under a fixed field name.
     */
    private void addPathField(JSONObject jDoc, String fieldName, String path, String regionId) throws JSONException {
        // The field name is fixed here, whatever fieldName is passed.
        jDoc.put("deliveryRegionIdItself", regionId);

        String withParent = fieldName;
        // Each comma-separated element becomes its own array entry; for "r1,r2" the array is
        // ["r1","r2"].
        String[] withParentRegionIds = path.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String regionIdTemp : withParentRegionIds) {
            jsonArray.put(regionIdTemp);
        }
        jDoc.put(withParent, jsonArray);

    }

    /**
     * Looks up the order-related list for the report's seller and the given order type and indexes
     * its columns.
     */
    private void addColumnId(JSONObject doc, JSONObject jSalesReport, OrderType orderType) throws Exception {
    	// The seller id is read from the report itself, not from the seller info block handled
    	// later in getDocument.
    	JSONObject jOrderRelatedList = IsoneOrderEngine.orderRule.getOrderRelatedListPerOrderType(OrderUtil.getSellerId(jSalesReport), orderType);
        JSONArray columnIds = OrderRelatedListUtils.getOrderColumns(jOrderRelatedList);

        // Nothing is written when there are no columns, so documents without columns lack
        // columnId_multiValued.
        if (columnIds == null || columnIds.length() == 0) {

            return;

        } else {

            doc.put("columnId_multiValued", columnIds);

        }

    }

    /**
     * Asks every OrderStateType for this report's current state and indexes the state names and
     * the type-to-state pairs as two arrays.
     */
    private void addOrderStatesFiled(JSONObject doc, JSONObject jSalesReport) throws Exception {
        // values() returns a new array on each call, so this check and the null check on each
        // element never trigger.
        OrderStateType[] orderStateTypes = OrderStateType.values();
        if (orderStateTypes == null) {
            return;
        }

        OrderState orderState = null;
        JSONArray jOrderStateNameArray = new JSONArray();
        JSONArray jOrderType2StateArray = new JSONArray();
        // Types for which getState returns null add nothing, so the two arrays stay the same
        // length and in the same order.
        for (OrderStateType orderStateType : orderStateTypes) {
            if (orderStateType == null) {
                continue;
            }
            // The state is resolved by the enum itself from the whole report.
            orderState = orderStateType.getState(jSalesReport);
            if (orderState != null) {
                OrderStateType2OrderState type2OrderState = new OrderStateType2OrderState();
                type2OrderState.setOrderStateType(orderStateType);
                type2OrderState.setOrderState(orderState);

                // Each pair is stored in the string form produced by
                // OrderStateType2OrderState.toString.
                jOrderType2StateArray.put(type2OrderState.toString());
                jOrderStateNameArray.put(orderState.name());
            }
        }

        if (jOrderStateNameArray.length() > 0) {
            doc.put("orderState_multiValued", jOrderStateNameArray);
        }

        if (jOrderType2StateArray.length() > 0) {
            doc.put("orderStateType2state_multiValued", jOrderType2StateArray);
        }
    }

    /**
     * For each state type named in the states object, writes one time field for each of that
     * type's states that has a non-empty entry there. A type named X with state p102 produces the
     * field Xp102Time.
     */
    private void addOrderAllStatesFiled(JSONObject states, JSONObject doc) throws Exception {
        if (states == null) {
            return;
        }
        // Keys are the state type names as stored in the report.
        JSONArray statesNames = states.names();
        for (int i = 0; i < statesNames.length(); i++) {
            String stateTypeName = statesNames.getString(i);
            JSONObject state = states.optJSONObject(stateTypeName);
            OrderStateType orderStateType = null;
            try {
                // A key that is not an OrderStateType name throws here; the exception is printed
                // and that key is skipped.
                orderStateType = OrderStateType.valueOf(stateTypeName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (orderStateType != null) {
                // Every state of the type is checked, so one type can add several time fields.
                List<OrderState> orderStates = orderStateType.getAllOrderStates();
                for (OrderState orderState : orderStates) {
                    String orderStateName = orderState.name();
                    JSONObject stateInfo = state.optJSONObject(orderStateName);
                    // States with a missing or empty entry are skipped and produce no field.
                    if (stateInfo == null || stateInfo.length() == 0) {
                        continue;
                    }
                    long lastModifyTime = state.optLong("lastModifyTime");
                    if (lastModifyTime > 0) {
                        // Only positive times are written; the field name joins the type name, the
                        // state name and "Time".
                        doc.put(stateTypeName + orderStateName + "Time", DateUtil.getLongDate(new Timestamp(lastModifyTime)));
                    }
                }
            }
        }
    }
    
    /**
     * Indexes the merchant's column path, joined with "/" from rootcolumn, together with every
     * ancestor prefix under organization_multiValued.
     */
    private void buildOrganization(JSONObject doc, JSONObject jMerchant) throws Exception {
    	String columnId = jMerchant.optString("columnId");
    	if (StringUtils.isNotBlank(columnId)) {
    		// A blank columnId writes no organization path.
    		addPathField(doc, "organization_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/"));
        }
    }

    /**
     * Builds documents for every stored id, in iteration order. Ids for which getDocument returns
     * null are dropped, and an exception from any id ends the run with no list returned.
     */
    public Collection<JSONObject> getDoc() throws Exception {

        List<JSONObject> docs = new ArrayList<JSONObject>();

        try {
        // All ids are processed in one pass so that the shared order-id map dedups product totals
        // across this whole batch.
        for (String id : ids) {

            JSONObject doc = getDocument(id);

            // Null means a non-srp_ id or a missing report; such ids are skipped without an error.
            if (doc == null) {
                continue;
            }

            docs.add(doc);

        }
        
        } finally {
        // Reset only after every id is indexed, so reports of one order anywhere in this batch
        // share the dedup state. It also runs when getDocument throws.
        map.clear();
        }

        // The list may be shorter than the id collection, or empty if no id produced a document.
        return docs;

    }

}
