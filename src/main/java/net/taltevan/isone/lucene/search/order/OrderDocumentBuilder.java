/*
 * Turns order records, looked up by id, into flat JSON search documents for the order search type,
 * one per id that qualifies. getDoc walks the id collection and calls getDocument. getDocument
 * loads the order and skips ids that are blank, lack the "o_" prefix, cannot be loaded, are
 * deleted or are pack orders; otherwise it fills plain fields, multi-valued JSON arrays, "_text"
 * fields and one pipe-separated keyword string. The private helpers each add one group of fields
 * to the shared document, and several also append to the shared keyword buffer, so the order in
 * which they are called sets the order of the keyword text. Buyer, creator, merchant, column,
 * refund and standard-value details are fetched from engine services while the document is built.
 */
package net.taltevan.isone.lucene.search.order;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderRefundRecUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PackOrderUtil;
import net.taltevan.isone.modules.order.afterservice.AfterBarterOrderHelper;
import net.taltevan.isone.modules.order.afterservice.AfterReturnOrderHelper;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.modules.order.orderrule.OrderRelatedListUtils;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds order search documents for a fixed set of ids handed in at construction; getSearchType
 * ties every document it produces to SearchTypes.ORDER.
 */
public class OrderDocumentBuilder extends AbstractDocumentBuilder {

    /**
     * Order ids to index. getKeys returns this same collection, so keys and documents come from
     * one source, but getDoc can return fewer documents than there are keys.
     */
    private Collection<String> ids;
    /**
     * Used once, to log the finished keyword string of each order at info level.
     */
    private Log log = LogFactory.getLog(OrderDocumentBuilder.class);

    public SearchType getSearchType() {
        return SearchTypes.ORDER;
    }


    /**
     * Stores the reference directly, so getDoc and getKeys see whatever the collection holds when
     * they are called.
     */
    public OrderDocumentBuilder(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * Builds documents in the iteration order of ids and drops each id whose getDocument returns
     * null. For example, ids of a normal order, a pack order and a deleted order yield one
     * document. Positions in the result do not line up with positions in ids.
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

    /**
     * Returns the constructor's collection itself, including ids that getDoc skipped.
     */
    public Collection<String> getKeys() throws Exception {
        return ids;
    }

    /**
     * Builds one order document or returns null. Filtered ids and orders return null before jDoc
     * is created. After jDoc is created, an exception is printed and the partly filled document is
     * still returned, so every field from the failing step onward is missing from it.
     */
    private JSONObject getDocument(String id) {

        System.out.println("indexing order : " + id);
        IColumnService columnService = IsoneBaseEngine.columnService;
        JSONObject jDoc = null;

        try {
            // Only ids beginning with "o_" are treated as orders; "o_123" passes, while "123" or a
            // blank id returns null without any lookup.
            if (StringUtils.isBlank(id) || !id.startsWith("o_")) {
                return null;
            }

            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(id);
            if (jOrder == null) {
                return null;
            }

            if (OrderUtil.isDeleted(jOrder)) {
                return null;
            }

            OrderType type = OrderUtil.getOrderType(jOrder);
            // Pack orders get no document of their own. addOrderLogisticsInfo later adds their
            // waybill numbers to the keyword of the order they belong to.
            if (type == OrderType.pack) {
                return null;
            }

            doBuildOrderFinancialIndexing(jOrder);

            jDoc = new JSONObject();

            // Collects searchable values, each followed by "|", and is written as keyword_text at
            // the very end. The sections below and several helpers append to it in the order they
            // run.
            StringBuffer keyword = new StringBuffer();

            String aliasCode = OrderUtil.getOrderAliasCode(jOrder);

            jDoc.put("id", id);
            jDoc.put("aliasCode", aliasCode);
            // The alias code is stored twice: once as the exact value and once as an analyzed
            // "_text" copy for partial matching.
            jDoc.put("aliasCodeAnalyzed_text", aliasCode);

            keyword.append(id).append("|");
            keyword.append(aliasCode).append("|");

            String orderType = jOrder.optString("orderType");
            if (StringUtils.isNotBlank(orderType)) {
                jDoc.put("orderType", orderType);
            }

            // 订单来源
            String orderSource = jOrder.optString("orderSource");
            if (StringUtils.isNotBlank(orderSource)) {
                jDoc.put("orderSource", orderSource);
            }

            // 买家信息
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            // Starts as an empty object and becomes null only when the member lookup returns null.
            // The dynamic-attribute and promotion steps near the end read it, so they also run on
            // this empty object when the order has no buyer info.
            JSONObject jBuyerUser = new JSONObject();
            if (jBuyerInfo != null && jBuyerInfo.length() > 0) {

                String buyerId = jBuyerInfo.optString("userId");

                String buyerName = jBuyerInfo.optString("realName");
                String buyerLoginId = jBuyerInfo.optString("loginId");
                String buyerPhone = jBuyerInfo.optString("phone");
                String buyerMobilePhone = null;

                // buyerName_text takes the name from the order's buyer info. The local name, phone
                // and mobile are then replaced from the member record when one is found, so
                // keyword can hold the member's current values while buyerName_text keeps the
                // order's copy.
                if (StringUtils.isNotBlank(buyerId)) {
                    jDoc.put("buyerId", buyerId);
                    jDoc.put("buyerName_text", buyerName);
                    jDoc.put("loginId", buyerLoginId);

                    jBuyerUser = IsoneModulesEngine.memberService.getUser(buyerId);
                    if (jBuyerUser != null) {
                        buyerMobilePhone = jBuyerUser.optString("mobilPhone");
                        buyerName = jBuyerUser.optString("realName");
                        buyerPhone = jBuyerUser.optString("phone");
                    }
                }

                // Written whenever buyer info is non-empty, even without a buyer id. It holds the
                // member's phone when the member lookup succeeded, and otherwise the phone stored
                // in the order's buyer info.
                jDoc.put("createPhone", buyerPhone);// 订单下单电话

                keyword.append(buyerName).append("|");
                keyword.append(buyerLoginId).append("|");
                keyword.append(buyerPhone).append("|");
                // With no buyer id or no member record buyerMobilePhone stays null, and
                // StringBuffer appends it as the text "null".
                keyword.append(buyerMobilePhone).append("|");

            }

            //订单从属的订单
            String fromOrderId = OrderUtil.getFromOrderId(jOrder);
            if (StringUtils.isNotBlank(fromOrderId)) {
                keyword.append(fromOrderId).append("|");
            }

            // 卖家信息
            JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
            if (jSellerInfo != null && jSellerInfo.length() > 0) {
                String sellerMid = jSellerInfo.optString("merId");
                String sellerName = jSellerInfo.optString("merName");
                if (StringUtils.isNotBlank(sellerMid)) {
                    // sellerId is written whenever merId is non-blank, even when this merchant
                    // lookup returns null. The channel, category and seller-name fields need the
                    // merchant record.
                    JSONObject jSellMerchant = IsoneModulesEngine.merchantService.getMerchant(sellerMid);
                    if (jSellMerchant != null) {
                        buildOrganization(jDoc, jSellMerchant);  //添加销售商渠道属性
                        buildMainColumn(jDoc, jSellMerchant);//添加主营类目属性
                        buildOtherColumn(jDoc, jSellMerchant);//添加其他类目属性

                        // The merchant's name_cn replaces the merName read from the order. If
                        // name_cn is blank, no seller name is indexed at all.
                        sellerName = jSellMerchant.optString("name_cn");
                        if (StringUtils.isNotBlank(sellerName)) {
                            jDoc.put("sellerName_text", sellerName);
                            keyword.append(sellerName).append("|");
                        }
                    }
                    jDoc.put("sellerId", sellerMid);
                }
            }

            JSONObject jCreatorInfo = OrderUtil.getCreatorInfo(jOrder);

            //索引processName
            JSONObject disposeInfo = jOrder.optJSONObject("disposeInfo");
            if (disposeInfo != null) {
                String processName = disposeInfo.optString("loginId");
                if (StringUtils.isNotBlank(processName)) {
                    jDoc.put("processName_text", processName);
                }
            }

            // createUserId is written whenever creator info has a userId. createUserName_text and
            // the creator's mobile, login and real name in keyword all need the member record.
            if (jCreatorInfo != null && jCreatorInfo.length() > 0) {
                String creatorId = jCreatorInfo.optString("userId");
                if (StringUtils.isNotBlank(creatorId)) {
                    JSONObject jCreatorUser = IsoneModulesEngine.memberService.getUser(creatorId);
                    if (jCreatorUser != null) {
                        String creatorName = jCreatorUser.optString("loginId");
                        if (StringUtils.isNotBlank(creatorName)) {
                            jDoc.put("createUserName_text", creatorName);
                        }
                        keyword.append(jCreatorUser.optString("mobilPhone")).append("|");
                        keyword.append(jCreatorUser.optString("loginId")).append("|");
                        keyword.append(jCreatorUser.optString("realName")).append("|");
                    }
                    jDoc.put("createUserId", creatorId);
                }
            }

            String isDeliveryPoint = jOrder.optString("isDeliveryPoint");
            // A missing or blank flag is stored as "0", so isDeliveryPoint is present on every
            // document that gets this far.
            if (StringUtils.isBlank(isDeliveryPoint)) {
                isDeliveryPoint = "0";
            }
            jDoc.put("isDeliveryPoint", isDeliveryPoint);

            JSONObject deliveryPointInfo = OrderUtil.getDeliveryPointInfo(jOrder);
            // Stays empty unless a delivery point exists; after the item loop it is appended as
            // the last validate code.
            String signCode = "";
            if (deliveryPointInfo != null) {
                // 取货点信息
                String deliveryPointId = deliveryPointInfo.optString("id");
                String deliveryPointCode = deliveryPointInfo.optString("code");
                String deliveryPointRegionId = deliveryPointInfo.optString("regionId");

                signCode = deliveryPointInfo.optString("validate");
                jDoc.put("deliveryRegionId", deliveryPointRegionId);
                jDoc.put("deliveryPointId", deliveryPointId);
                jDoc.put("deliveryPointCode", deliveryPointCode);
                // Puts "|" before each value, so together with the previous "|"-terminated entry
                // the keyword gets "||id|code|".
                keyword.append("|").append(deliveryPointId);
                keyword.append("|").append(deliveryPointCode).append("|");
            }

            // 商品信息
            boolean isRejected = false;
            // Shortage is decided once for the whole order by OrderItemHelper, while rejection is
            // worked out per item inside the loop below.
            boolean isShorted = OrderItemHelper.hasOrderItemShort(jOrder);// 订单是否缺货
            JSONArray jValidateCodeArray = new JSONArray();
            JSONArray jItems = OrderUtil.getItems(jOrder);
            // The item fields are written only when the order has at least one item; otherwise
            // none of the product fields appear.
            if (jItems != null && jItems.length() > 0) {
                StringBuffer productInfo = new StringBuffer();
                int length = jItems.length();
                JSONObject jItem = null;
                String name = null, attrValue = null, skuId = null, realSkuId = null;
                JSONArray productIdArray = new JSONArray();
                JSONArray jAmountArray = new JSONArray();
                JSONArray jSkuIdArray = new JSONArray();
                JSONArray jRealSkuIdArray = new JSONArray();
                JSONArray jIsGiftArray = new JSONArray();
                JSONArray jObjIdArray = new JSONArray();
                JSONArray columnIdArray = new JSONArray();
                // Collects item names with no separator for productName_text; items named "Tea"
                // and "Cup" give "TeaCup".
                StringBuilder sb = new StringBuilder(256);
                List<String> columnIds = new ArrayList<String>();

                JSONArray jResellerIds = new JSONArray();// 分销商渠道属性
                // The product id, amount, sku, real sku and gift arrays each get one entry per
                // item, so their positions line up with item order. objId skips nulls and column
                // ids are merged, so those two arrays do not line up with items.
                for (int i = 0; i < length; i++) {

                    jItem = jItems.optJSONObject(i);

                    name = OrderItemUtil.getItemName(jItem);
                    String productId = OrderItemUtil.getProductId(jItem);
                    String objId = OrderItemUtil.getItemObjectId(jItem);

                    attrValue = OrderItemUtil.getItemAttrValues(jItem);
                    skuId = OrderItemUtil.getSkuId(jItem);
                    realSkuId = OrderItemUtil.getRealSkuId(jItem);
                    //添加商品核销码
                    JSONObject validateCodeJson = jItem.optJSONObject("validateCode");
                    if (null != validateCodeJson) {
                        // An exception while reading one item's codes is swallowed. Codes already
                        // appended for that item stay, and the loop carries on with the item's
                        // attributes.
                        try {
                            JSONArray vcNamesArray = validateCodeJson.names();
                            String vcKey = null;
                            for (int m = 0; m < vcNamesArray.length(); m++) {
                                vcKey = vcNamesArray.optString(m);
                                JSONObject oneVC = validateCodeJson.optJSONObject(vcKey);
                                // Each code goes both into the item text block for keyword and
                                // into the validate-code array.
                                String validateCodeStr = oneVC.optString("validateCodeValue");
                                productInfo.append(validateCodeStr).append("|");
                                jValidateCodeArray.put(validateCodeStr);
                            }
                        } catch (Exception e) {
                        }
                    }
                    productInfo.append(attrValue).append("|");
                    productInfo.append(name).append("|");
                    productInfo.append(skuId).append("|");
                    productInfo.append(realSkuId).append("|");

                    // One item with a rejected amount above zero marks the whole order as
                    // rejected.
                    if (OrderItemUtil.getItemRejectedAmount(jItem) > 0) {
                        isRejected = true;
                    }

                    // 分销商渠道属性
                    String resellerId = jItem.optString("resellerId");
                    if (StringUtils.isNotBlank(resellerId)) {
                        jResellerIds.put(resellerId);
                    }

                    sb.append(name);
                    productIdArray.put(productId);
                    // Amounts pass through FullIndexUtils.padInteger before storing, the same
                    // treatment the price totals get below.
                    jAmountArray.put(FullIndexUtils.padInteger(OrderItemUtil.getItemAmount(jItem)));
                    jSkuIdArray.put(skuId);
                    jRealSkuIdArray.put(realSkuId);
                    if (objId != null)
                        jObjIdArray.put(objId);
                    // Gift status is stored as "1" or "0" per item, in the same position as the
                    // item's product id.
                    jIsGiftArray.put(OrderItemUtil.checkItemIsPresent(jItem) ? "1" : "0");

                    // Column ids are merged across items with no duplicates, in first-seen order.
                    // Items with [c1, c2] and [c2, c3] give [c1, c2, c3].
                    List<String> productColumnIds = ProductUtil.getColumnIds(productId);
                    if (productColumnIds != null && productColumnIds.size() > 0) {
                        for (String columnId : productColumnIds) {
                            if (!columnIds.contains(columnId)) {
                                columnIds.add(columnId);
                            }
                        }

                    }

                }

                for (String columnId : columnIds) {
                    columnIdArray.put(columnId);
                }

                jDoc.put("productName_text", sb.toString());
                jDoc.put("productId_multiValued", productIdArray);
                jDoc.put("objId_multiValued", jObjIdArray);
                jDoc.put("productAmount_multiValued", jAmountArray);
                jDoc.put("productSkuId_multiValued", jSkuIdArray);
                jDoc.put("productRealSkuId_multiValued", jRealSkuIdArray);
                jDoc.put("productIsGift_multiValued", jIsGiftArray);
                jDoc.put("productColumnId_multiValued", columnIdArray);
                // The item text is appended to keyword as one block after all items, so it follows
                // the buyer, seller, creator and delivery-point entries.
                if (StringUtils.isNotBlank(productInfo.toString())) {
                    keyword.append(productInfo).append("|");
                }

                // 分销商渠道属性
                jDoc.put("resellerId_multiValued", jResellerIds);

            }
            // signCode always ends the validate-code array, even for an order with no items, so
            // validateCode_multiValued is written for every order that gets this far.
            jValidateCodeArray.put(signCode);
            jDoc.put("validateCode_multiValued", jValidateCodeArray);

            // 订单留言
            JSONObject jDesc = jOrder.optJSONObject("description");
            // The order description's info text goes to keyword only when it is non-empty; it gets
            // no field of its own.
            if (jDesc != null && !jDesc.optString("info").equals(""))
                keyword.append(jDesc.optString("info")).append("|");

            // 订单是否驳回
            if (isRejected) {
                jDoc.put("isRejected", "0");
            } else {
                jDoc.put("isRejected", "1");
            }

            // 订单是否缺货
            if (isShorted) {
                jDoc.put("isShorted", "0");
            } else {
                jDoc.put("isShorted", "1");
            }

            // The raw reject and short states are copied as stored, with "0" when blank.
            jDoc.put("hasRejected", StringUtils.isBlank(jOrder.optString("rejectState")) ? "0" : jOrder.optString("rejectState"));
            jDoc.put("hasShorted", StringUtils.isBlank(jOrder.optString("shortState")) ? "0" : jOrder.optString("shortState"));

            /*
            买家、卖家及平台留言
             */
            JSONObject jRemarks = OrderUtil.getRemarks(jOrder);
            // Buyer, seller and head-merchant remarks each get their own text field and a keyword
            // entry, but only when their info is non-blank.
            if (jRemarks != null) {
                JSONObject jBuyerRemarks = OrderUtil.getBuyerRemarks(jRemarks);
                if (jBuyerRemarks != null) {
                    String info = jBuyerRemarks.optString("info");
                    if (StringUtils.isNotBlank(info)) {
                        keyword.append(info).append("|");
                        jDoc.put("buyerRemarks_text", info);
                    }
                }

                JSONObject jSellerRemarks = OrderUtil.getSellerRemarks(jRemarks);
                if (jSellerRemarks != null) {
                    String info = jSellerRemarks.optString("info");
                    if (StringUtils.isNotBlank(info)) {
                        keyword.append(info).append("|");
                        jDoc.put("sellerRemarks_text", info);
                    }
                }

                JSONObject jHeadMerchantRemarks = OrderUtil.getHeadMerchantRemarks(jRemarks);
                if (jHeadMerchantRemarks != null) {
                    String info = jHeadMerchantRemarks.optString("info");
                    if (StringUtils.isNotBlank(info)) {
                        keyword.append(info).append("|");
                        jDoc.put("platformRemarks_text", info);
                    }
                }
            }

            // 发票需求, 是否需要发票|发票类型|发票抬头Tag|发票内容|发票备注|发票邮寄地址
            JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
            // invoiceNeed defaults to "no" and becomes "yes" only when needInvoice is "yes" or
            // "需要". Any other value, including blank, leaves all invoice fields unset.
            String isNeedInvoice = "no";
            if (jInvoiceInfo != null && jInvoiceInfo.length() > 0) {
                String needInvoice = jInvoiceInfo.optString("needInvoice");// 是否需要发票
                if (StringUtils.isNotBlank(needInvoice) && (needInvoice.equals("yes") || needInvoice.equals("需要"))) {
                    String invoiceTypeKey = jInvoiceInfo.optString("invoiceTypeKey");// 发票类型key
                    String invoiceTitle = jInvoiceInfo.optString("invoiceTitle");// 发票抬头
                    String invoiceContent = jInvoiceInfo.optString("invoiceContent");// 发票内容
                    String invoiceDescription = jInvoiceInfo.optString("invoiceDescription");// 发票备注
                    String invoicePostAddress = jInvoiceInfo.optString("invoicePostAddress");// 发票邮寄地址

                    // Title, content, description and postal address are searchable through
                    // keyword. The type key goes only into invoiceType, and the title is also
                    // stored in invoiceHeader_text.
                    keyword.append(invoiceTitle).append("|");
                    keyword.append(invoiceContent).append("|");
                    keyword.append(invoiceDescription).append("|");
                    keyword.append(invoicePostAddress).append("|");

                    jDoc.put("invoiceType", invoiceTypeKey);
                    jDoc.put("invoiceHeader_text", invoiceTitle);
                    isNeedInvoice = "yes";
                }
            }

            jDoc.put("invoiceNeed", isNeedInvoice);

            // 配送信息
            JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
            if (jDeliveryInfo != null && jDeliveryInfo.length() > 0) {
                String userName = jDeliveryInfo.optString("userName");

                String regionId = jDeliveryInfo.optString("regionId");

                String mobile = jDeliveryInfo.optString("mobile");
                String phone = jDeliveryInfo.optString("phone");

                String postCode = jDeliveryInfo.optString("postalCode");
                String deliveryRuleName = jDeliveryInfo.optString("deliveryRuleName");
                String deliveryWayName = jDeliveryInfo.optString("deliveryWayName");
                String deliveryWayId = jDeliveryInfo.optString("deliveryWayId");
                // When the delivery info has no deliveryWayId of its own, the id nested under
                // deliveryRule is used instead.
                if (StringUtils.isBlank(deliveryWayId)) {
                    JSONObject jDeliveryRuleInfo = jDeliveryInfo.optJSONObject("deliveryRule");
                    if (jDeliveryRuleInfo != null && jDeliveryRuleInfo.length() > 0) {
                        deliveryWayId = jDeliveryRuleInfo.optString("deliveryWayId");
                    }
                }

                if (StringUtils.isNotBlank(regionId)) {
                    // The region path comes from "col_region" with "," as separator. addPathField
                    // splits it into deliveryRegionId_multiValued and also sets
                    // deliveryRegionIdItself, while the whole path string goes into keyword.
                    String path = columnService.getColumnIdPath(regionId, "col_region", ",");
                    addPathField(jDoc, "deliveryRegionId_multiValued", path, regionId);

                    jDoc.put("deliveryRegionId_text", regionId);
                    keyword.append(path).append("|");
                }

                if (StringUtils.isNotBlank(userName)) {
                    jDoc.put("deliveryUserName_text", userName);
                    keyword.append(userName).append("|");
                }

                if (StringUtils.isNotBlank(mobile)) {
                    jDoc.put("deliveryPhone", mobile);
                    keyword.append(mobile).append("|");
                }

                // Mobile and phone both write deliveryPhone, so when both are set the phone value
                // is what remains; both still reach keyword.
                if (StringUtils.isNotBlank(phone)) {
                    jDoc.put("deliveryPhone", phone);
                    keyword.append(phone).append("|");
                }

                if (StringUtils.isNotBlank(postCode)) {
                    jDoc.put("deliveryPostCode", postCode);
                }

                if (StringUtils.isNotBlank(deliveryRuleName)) {
                    jDoc.put("deliveryRuleName_text", deliveryRuleName);
                }

                if (StringUtils.isNotBlank(deliveryWayName)) {
                    jDoc.put("deliveryWayName_text", deliveryWayName);
                    keyword.append(deliveryWayName).append("|");
                }
                if (StringUtils.isNotBlank(deliveryWayId)) {
                    jDoc.put("deliveryWayId", deliveryWayId);
                }
            }

            // Extended delivery details are copied only when non-blank. Delivery time, receipt
            // words and description also go to keyword, while the time key, call flag and
            // show-price flag are fields only.
            JSONObject jDeliveryExtInfo = OrderUtil.getDeliveryInfoExt(jOrder);
            if (jDeliveryExtInfo != null && jDeliveryExtInfo.length() > 0) {
                String deliveryTime = jDeliveryExtInfo.optString("deliveryTime");
                String deliveryTimeKey = jDeliveryExtInfo.optString("deliveryTimeKey");
                String needCall = jDeliveryExtInfo.optString("needCall");
                String showPrice = jDeliveryExtInfo.optString("showPrice");
                String receiptWords = jDeliveryExtInfo.optString("receiptWords");
                String description = jDeliveryExtInfo.optString("description");

                if (StringUtils.isNotBlank(deliveryTime)) {
                    jDoc.put("deliveryExtDelTime_text", deliveryTime);
                    keyword.append(deliveryTime).append("|");
                }

                if (StringUtils.isNotBlank(deliveryTimeKey)) {
                    jDoc.put("deliveryExtDelTimeKey", deliveryTimeKey);
                }

                if (StringUtils.isNotBlank(needCall)) {
                    jDoc.put("deliveryExtNeedCall", needCall);
                }

                if (StringUtils.isNotBlank(showPrice)) {
                    jDoc.put("deliveryExtShowPrice", showPrice);
                }

                if (StringUtils.isNotBlank(receiptWords)) {
                    jDoc.put("deliveryExtReceiptWords", receiptWords);
                    keyword.append(receiptWords).append("|");
                }

                if (StringUtils.isNotBlank(description)) {
                    jDoc.put("deliveryExtDescription", description);
                    keyword.append(description).append("|");
                }
            }

            // 物流信息
            addOrderLogisticsInfo(jOrder, keyword, jDoc);

            // Every scalar CPS value, whatever its key, goes into keyword in the order names()
            // returns them; nested objects and arrays are skipped. The order is flagged as CPS
            // only when userId is non-blank: {userId: "u1", rate: 5} adds "u1|" and "5|", and sets
            // tuiKeId "u1" and isCps "Y".
            JSONObject jCPSInfo = OrderUtil.getCPSInfo(jOrder);
            if (null != jCPSInfo && jCPSInfo.length() > 0) {
                JSONArray jCPSKeyArray = jCPSInfo.names();
                Object value = null;
                int length = jCPSKeyArray.length();
                for (int i = 0; i < length; i++) {
                    value = jCPSInfo.opt((String) jCPSKeyArray.get(i));
                    if (null != value && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                        keyword.append(String.valueOf(value)).append("|");
                    }
                }
                if (StringUtils.isNotBlank(jCPSInfo.optString("userId"))) {
                    jDoc.put("tuiKeId", jCPSInfo.optString("userId"));
                    jDoc.put("isCps", "Y");
                }
            }


            List<String> orderColumns = OrderUtil.getOrderColumns(jOrder);
            // Written whenever getOrderColumns returns a list, even an empty one.
            if (orderColumns != null) {
                jDoc.put("orderColumnId_multiValued", Helper.changeList2JSONArray(orderColumns));
            }

            // 价格信息
            JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // The four totals are read as longs from the price info and padded by
            // FullIndexUtils.padInteger. When there is no price info, none of them is written.
            if (jPriceInfo != null && jPriceInfo.length() > 0) {

                long orderTotalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalOrderRealPrice);

                long productTotalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalProductPrice);

                long orderSavedTotalPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
                        OrderPriceKey.totalOrderSavedPrice);

                long orderDeliveryPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalDeliveryPrice);

                jDoc.put("orderTotalPrice", FullIndexUtils.padInteger(orderTotalPrice));
                jDoc.put("orderProductTotalPrice", FullIndexUtils.padInteger(productTotalPrice));
                jDoc.put("orderSavedTotalPrice", FullIndexUtils.padInteger(orderSavedTotalPrice));
                jDoc.put("orderDeliveryPrice", FullIndexUtils.padInteger(orderDeliveryPrice));

            }

            // Runs before the state fields and catches its own exceptions, so a failure there does
            // not stop the rest of the build.
            addOrderRefInfo(jOrder, jDoc);

            // 状态相关信息
            JSONObject states = OrderUtil.getStates(jOrder);

            // add order's state
            buildOrderStatesFiled(jDoc, jOrder);

            // Uses the states fetched just above, while buildOrderStatesFiled and buildOrderTime
            // fetch the states from the order themselves.
            addOrderAllStatesFiled(states, jDoc);

            buildOrderTime(jDoc, jOrder);

            jDoc.put("userDeleteState", OrderUtil.getUserDeleteState(states));

            // Payment records supply payment ids, interface ids and record ids. Each array is
            // written only when it collected at least one non-blank value.
            JSONArray jPayArray = OrderUtil.getPayRecArrayInfo(jOrder);// 支付信息

            if (jPayArray != null) {
                JSONObject jPayment = null;
                String paymentId = null, payInterfaceId = null, payRecId = null;
                int length = jPayArray.length();
                JSONArray jPaymentIdArray = new JSONArray();
                JSONArray jPayInterfaceIdArray = new JSONArray();
                JSONArray jPayRecIdArray = new JSONArray();
                for (int j = 0; j < length; j++) {
                    // Each entry is cast to JSONObject; an entry of another type throws, and the
                    // outer catch ends the build there.
                    jPayment = (JSONObject) jPayArray.get(j);
                    if (jPayment != null) {
                        paymentId = jPayment.optString("paymentId");
                        if (StringUtils.isNotBlank(paymentId)) {
                            jPaymentIdArray.put(paymentId);
                        }

                        payInterfaceId = jPayment.optString("payInterfaceId");
                        if (StringUtils.isNotBlank(payInterfaceId)) {
                            jPayInterfaceIdArray.put(payInterfaceId);
                        }

                        // For the interface id "payi_9" the payment's vouchersNumb is also added
                        // to keyword; other interfaces skip it.
                        if (payInterfaceId.equals("payi_9")) {
                            keyword.append(jPayment.optString("vouchersNumb")).append("|");
                        }

                        // Pay record ids go both into keyword and into payRecId_multiValued.
                        payRecId = jPayment.optString("payRecId");
                        if (StringUtils.isNotBlank(payRecId)) {
                            keyword.append(payRecId).append("|");
                            jPayRecIdArray.put(payRecId);
                        }

                    }
                }

                if (jPaymentIdArray.length() > 0) {
                    jDoc.put("payment_multiValued", jPaymentIdArray);
                }

                if (jPayInterfaceIdArray.length() > 0) {
                    jDoc.put("payInterfaceId_multiValued", jPayInterfaceIdArray);
                }

                if (jPayRecIdArray.length() > 0) {
                    jDoc.put("payRecId_multiValued", jPayRecIdArray);
                }
            }

            // Refund records supply refund way ids and refund interface ids. As with payments,
            // each array is written only when non-empty, and none of these values go to keyword.
            JSONArray jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder);
            if (jRefundRecArray != null) {
                JSONObject jRefundRec = null;
                JSONArray jRefundWayIdArray = new JSONArray();
                JSONArray jRefundInterfaceIdArray = new JSONArray();

                String refundWayId = null, refundInterfaceId = null;
                int length = jRefundRecArray.length();
                for (int j = 0; j < length; j++) {
                    jRefundRec = jRefundRecArray.optJSONObject(j);
                    if (jRefundRec != null) {
                        refundWayId = jRefundRec.optString("refundWayId");
                        if (StringUtils.isNotBlank(refundWayId)) {
                            jRefundWayIdArray.put(refundWayId);
                        }

                        refundInterfaceId = jRefundRec.optString("refundInterfaceId");
                        if (StringUtils.isNotBlank(refundInterfaceId)) {
                            jRefundInterfaceIdArray.put(refundInterfaceId);
                        }
                    }
                }

                if (jRefundWayIdArray.length() > 0) {
                    jDoc.put("refundment_multiValued", jRefundWayIdArray);
                }

                if (jRefundInterfaceIdArray.length() > 0) {
                    jDoc.put("refundInterfaceId_multiValued", jRefundInterfaceIdArray);
                }
            }

            JSONObject mergerInfo = OrderUtil.getMergerInfo(jOrder); //合并订单信息
            boolean isMerger = Boolean.FALSE;
            if (mergerInfo != null && mergerInfo.length() > 0) {
                isMerger = Boolean.TRUE;
            }
            // Stored as the string "true" or "false", depending on whether merger info has any
            // keys.
            jDoc.put("isMerger", String.valueOf(isMerger));

            // The refund flags are looked up by alias code, not by order id.
            addIsGeneratedRefund(jDoc, aliasCode);

            addIsApplyAfterService(jDoc, jOrder);


            // -------动态属性查询
            jOrder.put("columnId", "c_o_m_1000_all");
            // The order object was given columnId "c_o_m_1000_all" just before this call, and that
            // change stays on the loaded order.
            buildDynaAttrs(jDoc, jOrder);

            // 将动态属性的值放到查询
            JSONArray jAllAttrsValueIds = jOrder.optJSONArray("temp_allAttrValueIds");
            // Read only after buildDynaAttrs has run; if the array is absent, nothing is added.
            // Each standard value returned adds its value, then its name, to keyword, and null
            // entries are skipped.
            if (null != jAllAttrsValueIds) {
                String[] strArray = new String[0];
                List<JSONObject> allAttrValues = IsoneBaseEngine.standardValueService.getStandardValues((String[]) Helper
                        .changeJSONArray2List(jAllAttrsValueIds).toArray(strArray));
                if (null != allAttrValues) {
                    for (JSONObject jValue : allAttrValues) {
                        if (null == jValue) {
                            continue;
                        }

                        keyword.append(jValue.optString("value")).append("|");
                        keyword.append(jValue.optString("name")).append("|");
                    }
                }
            }

            // -------动态属性查询

            // 添加用户动态属性的索引
            // -------动态属性查询
            if (jBuyerUser != null) {
                // The member record gets columnId "col_user_001" before its dynamic attributes are
                // built. When buyer info was empty, this runs on the empty starting object.
                jBuyerUser.put("columnId", "col_user_001");
                buildDynaAttrs(jDoc, jBuyerUser);
            }
            // -------动态属性查询

            // add promotionId for order
            JSONObject jParent = UserUtil.getUserParent(jBuyerUser);
            // No parent means no promotion fields at all. A parent with userType "1" sets
            // isPromotion "1" and takes promotionApply from the order, or "not_apply" when it is
            // blank. Any other parent sets "N" and "0".
            if (jParent != null) {
                jDoc.put("promotionId", jParent.optString("id"));
                if ("1".equals(jParent.optString("userType"))) {
                    jDoc.put("isPromotion", "1");
                    if (StringUtils.isNotBlank(jOrder.optString("promotionApply"))) {
                        jDoc.put("promotionApply", jOrder.optString("promotionApply"));
                    } else {
                        jDoc.put("promotionApply", "not_apply");
                    }
                } else {
                    jDoc.put("promotionApply", "N");
                    jDoc.put("isPromotion", "0");
                }
            }

            // order's create IP
            jDoc.put("createIP", jOrder.optString("createIP"));

            // promotion order
            String promotionUserPhone = jOrder.optString("promotionUserPhone");
            // The literal "undefined" is treated like blank, so such orders are stored with
            // isPromotionOrder "N".
            if (StringUtils.isNotBlank(promotionUserPhone) && !promotionUserPhone.equals("undefined")) {
                keyword.append(promotionUserPhone).append("|");
                jDoc.put("promotionUserPhone", promotionUserPhone);
                jDoc.put("isPromotionOrder", "Y");
            } else {
                jDoc.put("isPromotionOrder", "N");
            }

            // buyer mobile
            String buyerMobile = jOrder.optString("buyerMobile");
            if (StringUtils.isNotBlank(buyerMobile)) {
                jDoc.put("buyerMobile", buyerMobile);
            }

            // bShopId
            String bShopId = jOrder.optString("bShopId");
            if (StringUtils.isNotBlank(bShopId)) {
                jDoc.put("bShopId", bShopId);
            }

            // fast delivery
            buildFastDeliveryTime(jDoc, jOrder);

            // exOrderSource
            String exOrderSource = jOrder.optString("exOrderSource");
            if (StringUtils.isNotBlank(exOrderSource)) {
                jDoc.put("exOrderSource", exOrderSource);
            }


            // 预约服务
            JSONObject appointedService = jOrder.optJSONObject("appointedService");
            // With a non-empty appointed service, the stored apply value is the order's
            // APPOINTED_SERVICE_APPLY object, or "not_apply" when there is none. Without one, both
            // flags are "N".
            if (null != appointedService && appointedService.length() > 0) {
                String appointedServiceId = appointedService.optString("id");
                jDoc.put("appointedServiceIds", appointedServiceId);
                jDoc.put("isAppointedService", "Y");
                if (jOrder.optJSONObject("APPOINTED_SERVICE_APPLY") != null) {
                    jDoc.put("appointedServiceApply", jOrder.optJSONObject("APPOINTED_SERVICE_APPLY"));
                } else {
                    jDoc.put("appointedServiceApply", "not_apply");
                }
            } else {
                jDoc.put("appointedServiceApply", "N");
                jDoc.put("isAppointedService", "N");
            }

            // The two booleans become "Y" or "N"; a missing key reads as false and gives "N".
            jDoc.put("isGift", jOrder.optBoolean("isGift") ? "Y" : "N");
            jDoc.put("receiverCompleted", jOrder.optBoolean("receiverCompleted") ? "Y" : "N");
            jDoc.put("receiverUserId", jOrder.optString("receiverUserId"));
            // Only the exact value "T" gives "Y"; any other value, including a missing key, gives
            // "N".
            jDoc.put("splitted", jOrder.optString("splitted").equals("T") ? "Y" : "N");

            // needSend
            buildNeedSend(jDoc, jOrder);

            // settlementInfo
            buildSettlementInfo(jDoc, jOrder);

            //relOrderIds
            buildRelOrderIds(jDoc, jOrder);

            //向可搜索对象填充数值
            buildExSearchAbleValue(jDoc, jOrder);


            // keywords
            log.info("keyword.toString()....=" + keyword.toString());
            // Written after every append, including those made inside the helpers, so a keyword
            // step moved below this line would not reach keyword_text.
            jDoc.put("keyword_text", keyword.toString());
        } catch (Exception e) {
            // The exception is printed, and the document built so far is still returned and
            // indexed by getDoc.
            e.printStackTrace();
        }

        return jDoc;
    }

    /**
     * Adds the order's own waybill and bill numbers, then the waybill number of every pack order
     * returned for this order. Only billNo gets a field of its own; waybill numbers reach keyword
     * only.
     */
    private void addOrderLogisticsInfo(JSONObject jOrder, StringBuffer keyword, JSONObject jDoc) throws Exception {
        JSONObject jLogistics = OrderUtil.getLogisticsInfo(jOrder);
        if (jLogistics != null && jLogistics.length() > 0) {
            String waybillID = jLogistics.optString("waybillID");
            if (StringUtils.isNotBlank(waybillID)) {
                keyword.append(waybillID).append("|");
            }

            String billNo = jLogistics.optString("billNo");
            if (StringUtils.isNotBlank(billNo)) {
                keyword.append(billNo).append("|");
                jDoc.put("billNo_text", billNo);

            }

        }

        // Pack orders are skipped by getDocument, so their waybill numbers appear here in the
        // keyword of the order they belong to.
        JSONArray jPackOrderArray = PackOrderUtil.getPackOrderListByOrder(jOrder);
        if (null == jPackOrderArray || jPackOrderArray.length() == 0) {
            return;
        }

        JSONObject jPackOrder = null;
        int length = jPackOrderArray.length();
        for (int i = 0; i < length; i++) {
            jPackOrder = jPackOrderArray.optJSONObject(i);
            if (null != jPackOrder) {
                jLogistics = OrderUtil.getLogisticsInfo(jPackOrder);
                if (jLogistics != null && jLogistics.length() > 0) {
                    String waybillID = jLogistics.optString("waybillID");
                    if (StringUtils.isNotBlank(waybillID))
                        keyword.append(waybillID).append("|");
                }
            }
        }
    }

    /*
     * 按状态类型和状态索引各状态的时间
     */
    private void addOrderAllStatesFiled(JSONObject states, JSONObject jDoc) throws Exception {

        // Walks every state-type key present in the order's states, not every OrderStateType, so
        // types the order has never entered add no time fields.
        JSONArray statesNames = states.names();
        for (int i = 0; i < statesNames.length(); i++) {
            String stateTypeName = statesNames.getString(i);

            JSONObject state = states.optJSONObject(stateTypeName);
            OrderStateType orderStateType = null;
            try {
                // A key that is not an OrderStateType name makes valueOf throw. The stack trace is
                // printed and the key is skipped.
                orderStateType = OrderStateType.valueOf(stateTypeName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (orderStateType == null) {
                continue;
            }

            // Checks each state the type defines; states with no recorded info, or with an empty
            // info object, are skipped.
            List<OrderState> orderStates = orderStateType.getAllOrderStates();
            for (OrderState orderState : orderStates) {
                String orderStateName = orderState.name();
                JSONObject stateInfo = state.optJSONObject(orderStateName);
                if (stateInfo == null || stateInfo.length() <= 0) {
                    continue;
                }

                // The field name joins the state-type key, the state name and "Time". A p201 entry
                // under key K is stored as K + "p201Time", and only when its lastModifyTime is
                // above zero.
                long lastModifyTime = stateInfo.optLong("lastModifyTime");
                if (lastModifyTime > 0)
                    jDoc.put(stateTypeName + orderStateName + "Time", DateUtil.getLongDate(new Timestamp(lastModifyTime)));
            }
        }
    }

    /**
     * 索引订单关联的订单
     */
    private void addOrderRefInfo(JSONObject jOrder, JSONObject jDoc) {

        try {
            // Collects the ids and alias codes of related orders across every RefOrderType into
            // three fields. An exception is printed, and fields not yet put are simply missing.
            RefOrderType[] orderTypes = RefOrderType.values();
            if (orderTypes == null) {
                return;
            }

            int length = 0;
            int i = 0;
            JSONArray jRefInfo = null;
            JSONObject jObj = null;
            String orderId = null, aliasCode = null;
            JSONArray jRefOrderIdArray = new JSONArray();
            JSONArray jRefOrderAliasCodeArray = new JSONArray();
            StringBuilder sb = new StringBuilder(128);

            for (RefOrderType orderTypeTemp : orderTypes) {

                jRefInfo = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, orderTypeTemp);
                if (null == jRefInfo || jRefInfo.length() == 0) {
                    continue;
                }

                length = jRefInfo.length();
                for (i = 0; i < length; i++) {
                    jObj = jRefInfo.optJSONObject(i);
                    if (null == jObj) {
                        continue;
                    }

                    orderId = jObj.optString("id");
                    aliasCode = jObj.optString("aliasCode");

                    if (StringUtils.isNotBlank(orderId)) {
                        jRefOrderIdArray.put(orderId);
                    }

                    if (StringUtils.isNotBlank(aliasCode)) {
                        jRefOrderAliasCodeArray.put(aliasCode);
                        // Alias codes are joined with no separator for the analyzed field, so "A1"
                        // and "B2" give "A1B2", while the multi-valued field keeps them apart.
                        sb.append(aliasCode);
                    }
                }
                length = 0;
            }

            if (jRefOrderIdArray.length() > 0)
                jDoc.put("refOrderId_multiValued", jRefOrderIdArray);

            if (jRefOrderAliasCodeArray.length() > 0)
                jDoc.put("refOrderAliasCode_multiValued", jRefOrderAliasCodeArray);

            if (sb.length() > 0)
                jDoc.put("refOrderAliasCodeAnalyzed_text", sb.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records, for each OrderStateType, the state the order is currently in, then adds the total
     * refund state and the buyer review state.
     */
    private void buildOrderStatesFiled(JSONObject jDoc, JSONObject jOrder) throws Exception {
        OrderStateType[] orderStateTypes = OrderStateType.values();
        if (orderStateTypes == null) {
            return;
        }

        JSONObject states = OrderUtil.getStates(jOrder);

        OrderState orderState = null;
        JSONArray jOrderStateNameArray = new JSONArray();// 订单状态数组
        JSONArray jOrderType2StateArray = new JSONArray();// 订单状态与状态类型关系数组

        for (OrderStateType orderStateType : orderStateTypes) {
            if (null == orderStateType) {
                continue;
            }

            // Types for which getState returns null add nothing, so the two arrays can hold fewer
            // entries than there are state types.
            orderState = orderStateType.getState(jOrder);
            if (null != orderState) {
                OrderStateType2OrderState type2OrderState = new OrderStateType2OrderState();
                type2OrderState.setOrderStateType(orderStateType);
                type2OrderState.setOrderState(orderState);

                // Stores the type-to-state pairing as the string OrderStateType2OrderState
                // produces, next to the plain state name.
                jOrderType2StateArray.put(type2OrderState.toString());
                jOrderStateNameArray.put(orderState.name());
            }
        }

        if (jOrderStateNameArray.length() > 0) {
            jDoc.put("orderState_multiValued", jOrderStateNameArray);
        }

        if (jOrderType2StateArray.length() > 0) {
            jDoc.put("orderStateType2state_multiValued", jOrderType2StateArray);
        }

        // The refund state is looked up by the order id rather than read from the loaded order.
        String refundState = OrderUtil.getOrderTotalRefundState(jOrder.optString("id"));// 订单退款状态
        jDoc.put("refundState", refundState);

        OrderState buyerReviewState = OrderUtil.getBuyerReviewStateValue(states);
        jDoc.put("buyerReviewState", buyerReviewState.name());
    }

    /**
     * Splits a comma-separated region path into a multi-valued field and always sets
     * deliveryRegionIdItself to regionId, whatever fieldName is. The path "r1,r2,r3" gives ["r1",
     * "r2", "r3"].
     */
    private void addPathField(JSONObject jDoc, String fieldName, String path, String regionId) throws JSONException {
        jDoc.put("deliveryRegionIdItself", regionId);
        String withParent = fieldName;
        String[] withParentRegionIds = path.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String regionIdTemp : withParentRegionIds) {
            jsonArray.put(regionIdTemp);
        }
        jDoc.put(withParent, jsonArray);

    }

    @SuppressWarnings("unused")
    private void addColumnId(JSONObject jDoc, JSONObject jOrder, OrderType orderType) throws Exception {

        JSONObject jOrderRelatedList = IsoneOrderEngine.orderRule.getOrderRelatedListPerOrderType(
                OrderUtil.getSellerId(jOrder), orderType);
        JSONArray columnIds = OrderRelatedListUtils.getOrderColumns(jOrderRelatedList);
        if (null == columnIds || columnIds.length() == 0) {
            return;
        }

        jDoc.put("columnId_multiValued", columnIds);

    }

    /**
     * Asks the refund service, by alias code, for the "change" flag and then for the "cancel"
     * flag, and stores "0" for each one that comes back blank.
     */
    private void addIsGeneratedRefund(JSONObject jDoc, String aliasCode) throws Exception {
        String isGeneratedChange = IsoneModulesEngine.refundService.getIsGenerated(aliasCode, "change");
        if (StringUtils.isNotBlank(isGeneratedChange)) {
            jDoc.put("generateChange", isGeneratedChange);
        } else {
            jDoc.put("generateChange", "0");
        }

        String isGeneratedCancel = IsoneModulesEngine.refundService.getIsGenerated(aliasCode, "cancel");
        if (StringUtils.isNotBlank(isGeneratedCancel)) {
            jDoc.put("generateCancel", isGeneratedCancel);
        } else {
            jDoc.put("generateCancel", "0");
        }

    }

    /**
     * Stores "1" when the order allows either a return or a barter, otherwise "0".
     */
    private void addIsApplyAfterService(JSONObject jDoc, JSONObject jOrder) throws Exception {
        boolean isCanReturn = AfterReturnOrderHelper.canDoReturn(jOrder);
        boolean isCanBarter = AfterBarterOrderHelper.canDoBarter(jOrder);
        if (isCanReturn || isCanBarter) {
            jDoc.put("isApplyAfterService", "1");
        } else {
            jDoc.put("isApplyAfterService", "0");
        }


    }

    /*
	 *
	 * 渠道属性
	 *
	 * */
    private void buildOrganization(JSONObject jDoc, JSONObject jMerchant) throws Exception {
        // Indexes the merchant's channel column as a "/"-separated path under "rootcolumn", plus
        // every parent prefix of it, through the three-argument addPathField.
        String columnId = jMerchant.optString("columnId");
        if (StringUtils.isNotBlank(columnId)) {
            addPathField(jDoc, "organization_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(columnId,
                    "rootcolumn", "/"));
        }

    }

    /**
     * 主营类目
     *
     * @param jDoc
     * @param jMerchant
     * @throws Exception
     */
    private void buildMainColumn(JSONObject jDoc, JSONObject jMerchant) throws Exception {
        // Same treatment as buildOrganization, but for the merchant's mainColumnId.
        String columnId = jMerchant.optString("mainColumnId");
        if (StringUtils.isNotBlank(columnId)) {
            addPathField(jDoc, "mainColumn_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(columnId,
                    "rootcolumn", "/"));
        }
    }

    /**
     * 其他类目
     */
    private void buildOtherColumn(JSONObject jDoc, JSONObject jMerchant) throws Exception {

        // otherColumn is a comma-separated id list; each id is resolved to its "/"-separated path.
        String otherColumn = jMerchant.optString("otherColumn");
        if (StringUtils.isNotBlank(otherColumn)) {
            String[] otherColumnIds = otherColumn.split(",");
            String pathId = null;
            JSONArray jPath = new JSONArray();
            for (String id : otherColumnIds) {
                if (!StringUtils.isNotBlank(id))//过滤null值
                    continue;

                // Only the full path is kept, without parent prefixes, unlike the main and channel
                // columns. Ids whose path comes back blank are left out.
                pathId = IsoneBaseEngine.columnService.getColumnIdPath(id, "rootcolumn", "/");
                if (StringUtils.isNotBlank(pathId))//过滤null值
                    jPath.put(pathId);
            }

            if (jPath.length() > 0) {
                jDoc.put("otherColumn_multiValued", jPath);
            }
        }
    }


    /**
     * 将路径本身及其按 "/" 截出的各级父路径放入字段
     *
     * @param jDoc
     * @param fieldName
     * @param path
     * @throws JSONException
     */
    private void addPathField(JSONObject jDoc, String fieldName,
                              String path) throws JSONException {
        // Stores the full path first, then every prefix that ends just before a "/".
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(path);
        // Each match moves fromIndex onto the slash and the loop's increment steps past it. For
        // "a/b/c": slash at 1 gives "a", the search from 2 finds 3 and gives "a/b", the search
        // from 4 finds none, so the field is ["a/b/c", "a", "a/b"].
        for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
            fromIndex = path.indexOf("/", fromIndex);
            if (fromIndex < 0) {
                break;
            }
            String subpath = path.substring(0, fromIndex);
            jsonArray.put(subpath);
        }
        jDoc.put(fieldName, jsonArray);
    }

    private void doBuildOrderFinancialIndexing(JSONObject jOrder) {
    }

    /**
     * Writes the order's timeline dates. createTime and lastModifyTime are always written, while
     * the pay, confirm, ship, sign, finish, estimated and delivered times each depend on their
     * source being present.
     */
    private void buildOrderTime(JSONObject jDoc, JSONObject jOrder) throws Exception {

        long createTime = jOrder.optLong("createTime");
        // A missing createTime reads as 0 and is still passed to DateUtil.getLongDate as
        // Timestamp(0).
        jDoc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));

        long lastModifyTime = jOrder.optLong("lastModifyTime");
        jDoc.put("lastModifyTime", DateUtil.getLongDate(new Timestamp(lastModifyTime)));

        JSONObject states = OrderUtil.getStates(jOrder);

        JSONObject jPayState = OrderUtil.getPayState(states);
        // With a pay state that has a p201 entry, payTime is that entry's time when it is above
        // zero. With a pay state but no p201 entry, payTime falls back to createTime. With no pay
        // state, payTime is not written.
        if (jPayState != null) {
            JSONObject jPaidState = jPayState.optJSONObject(OrderState.p201.name());
            if (jPaidState != null) {
                long payTime = jPaidState.optLong("lastModifyTime");
                if (payTime > 0)
                    jDoc.put("payTime", DateUtil.getLongDate(new Timestamp(payTime)));
            } else {
                jDoc.put("payTime", DateUtil.getLongDate(new Timestamp(jOrder.optLong("createTime"))));
            }
        }

        JSONObject jProcessState = OrderUtil.getProcessState(states);
        if (jProcessState != null) {
            // confirmTime comes from p101, falling back to createTime when p101 has no positive
            // time. Without a p101 entry, confirmTime is not written.
            JSONObject jP101 = jProcessState.optJSONObject(OrderState.p101.name());
            if (jP101 != null) {
                long longTime = jP101.optLong("lastModifyTime");
                if (longTime > 0)
                    jDoc.put("confirmTime", DateUtil.getLongDate(new Timestamp(longTime)));
                else {
                    jDoc.put("confirmTime", DateUtil.getLongDate(new Timestamp(createTime)));
                }
            }

            // shippedTime from p102 and signedTime from p112 are written only for positive times,
            // with no fallback.
            JSONObject jP102 = jProcessState.optJSONObject(OrderState.p102.name());
            if (jP102 != null) {
                long longTime = jP102.optLong("lastModifyTime");
                if (longTime > 0)
                    jDoc.put("shippedTime", DateUtil.getLongDate(new Timestamp(longTime)));
            }

            JSONObject jP112 = jProcessState.optJSONObject(OrderState.p112.name());
            if (jP112 != null) {
                long longTime = jP112.optLong("lastModifyTime");
                if (longTime > 0)
                    jDoc.put("signedTime", DateUtil.getLongDate(new Timestamp(longTime)));
            }
        }

        JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
        if (jFinishInfo != null) {
            long finishTime = jFinishInfo.optLong("finishTime");
            // finishTime is written for any non-zero value.
            if (finishTime != 0) {
                jDoc.put("finishTime", DateUtil.getLongDate(new Timestamp(finishTime)));
            }
        }
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        // The estimated and delivered times use the long overload of getLongDate directly, and
        // each is written only when above zero.
        long estimatedDeliveryTime = jDeliveryInfo != null ? jDeliveryInfo.optLong("estimatedDeliveryTime") : 0;
        if (estimatedDeliveryTime > 0) {
            jDoc.put("estimatedDeliveryTime", DateUtil.getLongDate(estimatedDeliveryTime));
        }
        long deliveredTime = jOrder.optLong("deliveredTime");
        if (deliveredTime > 0) {
            jDoc.put("deliveredTime", DateUtil.getLongDate(deliveredTime));
        }
    }

    /**
     * Order values of 0, the default for missing keys, leave the field unset. -1 means "derive
     * from the p101 time" and a positive value is used as given. Other negative values write
     * nothing.
     */
    private void buildFastDeliveryTime(JSONObject jDoc, JSONObject jOrder) throws Exception {

        long fastDeliveryTimeStart = jOrder.optLong("fastDeliveryTimeStart", 0);
        long fastDeliveryTimeEnd = jOrder.optLong("fastDeliveryTimeEnd", 0);
        JSONObject states = OrderUtil.getStates(jOrder);
        JSONObject jProcessState = OrderUtil.getProcessState(states);

        //set fastDeliveryTimeStart
        //值为-1时, 开始时间取p101状态时间, 结束时间取该时间+1小时
        if (fastDeliveryTimeStart != 0) {
            // For -1 the start is p101's lastModifyTime; if there is no process state, no p101
            // entry or no positive time, the field is not written.
            if (fastDeliveryTimeStart == -1) {
                if (jProcessState != null) {
                    JSONObject jP101 = jProcessState.optJSONObject(OrderState.p101.name());
                    if (jP101 != null) {
                        long longTime = jP101.optLong("lastModifyTime");
                        if (longTime > 0)
                            jDoc.put("fastDeliveryTimeStart", DateUtil.getLongDate(new Timestamp(
                                    longTime)));
                    }
                }
            } else if (fastDeliveryTimeStart > 0) {
                jDoc.put("fastDeliveryTimeStart", DateUtil.getLongDate(new Timestamp(
                        fastDeliveryTimeStart)));
            }
        }

        //set fastDeliveryTimeEnd
        if (fastDeliveryTimeEnd != 0) {
            if (fastDeliveryTimeEnd == -1) {
                if (jProcessState != null) {
                    JSONObject jP101 = jProcessState.optJSONObject(OrderState.p101.name());
                    if (jP101 != null) {
                        long longTime = jP101.optLong("lastModifyTime");
                        if (longTime > 0) {
                            // The end is the p101 time plus 3,600,000 ms; a p101 time of 1,000,000
                            // gives a window from 1,000,000 to 4,600,000 when both values are -1.
                            longTime = longTime + 1000 * 60 * 60; //+1小时
                            jDoc.put("fastDeliveryTimeEnd", DateUtil.getLongDate(new Timestamp(
                                    longTime)));
                        }
                    }
                }
            } else if (fastDeliveryTimeEnd > 0) {
                jDoc.put("fastDeliveryTimeEnd",
                        DateUtil.getLongDate(new Timestamp(fastDeliveryTimeEnd)));
            }
        }

    }

    /**
     * Written only when the key exists. The value is optBoolean's result as text, so a non-boolean
     * value becomes "false".
     */
    private void buildNeedSend(JSONObject jDoc, JSONObject jOrder) throws Exception {
        if (jOrder.opt("needSend") != null) {
            jDoc.put("needSend", jOrder.optBoolean("needSend") + "");
        }
    }

    /**
     * createSettlement is always written: "true" or "false" from the settlement info, or "false"
     * when it is missing. settlementId is written only when the info exists.
     */
    private void buildSettlementInfo(JSONObject jDoc, JSONObject jOrder) throws Exception {
        if (jOrder.optJSONObject("settlementInfo") != null) {
            JSONObject settlementInfo = jOrder.optJSONObject("settlementInfo");
            jDoc.put("createSettlement", settlementInfo.optBoolean("createSettlement") + "");
            jDoc.put("settlementId", settlementInfo.optString("settlementId"));
        } else {
            jDoc.put("createSettlement", "false");
        }
    }

    /**
     * 填充可搜索对象到索引中
     *
     * @param jDoc
     * @param jOrder
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void buildExSearchAbleValue(JSONObject jDoc, JSONObject jOrder) throws Exception {

        // Copies each String-valued entry of searchAbleValues to a top-level field with the same
        // key; values of other types are skipped.
        JSONObject jSearchAbleValues = jOrder.optJSONObject("searchAbleValues");
        if (null == jSearchAbleValues) {
            return;
        }

        Map valueMap = jSearchAbleValues.getObjectMap();
        Iterator it = valueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String valueId = (String) entry.getKey();
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                continue;
            }

            // This runs after almost every other field has been set, so a key matching an existing
            // field replaces it; only keyword_text is written later.
            jDoc.put(valueId, value);
        }

    }

    /**
     * 加入关联订单ID （主订单（针对合并订单）和子订单）
     *
     * @param jDoc
     * @param jOrder
     * @throws Exception
     */
    private void buildRelOrderIds(JSONObject jDoc, JSONObject jOrder) throws Exception {

        // Collects the group of related orders: the parent, or this order when it has no parent,
        // followed by the parent's or this order's sub-order ids.
        JSONArray orderIds = new JSONArray();
        JSONArray subOrderIds = null;
        String orderId = jOrder.optString("id");
        String parentOrderId = jOrder.optString("parentOrderId");
        // For a sub-order "o_2" with parent "o_1" whose subOrderIds are ["o_2", "o_3"], the field
        // is ["o_1", "o_2", "o_3"], and every member of the group gets the same list.
        if (StringUtils.isNotBlank(parentOrderId)) {
            JSONObject jParentOrder = IsoneOrderEngine.orderService.getOrder(parentOrderId);
            if (jParentOrder == null) {
                // When the parent order cannot be loaded, relOrderIds_multiValued is not written
                // at all.
                return;
            }

            subOrderIds = jParentOrder.optJSONArray("subOrderIds");
            orderIds.put(parentOrderId);
        } else {
            subOrderIds = jOrder.optJSONArray("subOrderIds");
            orderIds.put(orderId);
        }

        // Sub-order ids are added as optString returns them, without blank filtering or duplicate
        // checks.
        if (subOrderIds != null) {
            for (int i = 0; i < subOrderIds.length(); i++) {
                orderIds.put(subOrderIds.optString(i));
            }
        }
        jDoc.put("relOrderIds_multiValued", orderIds);

    }

}
