/*
 * Reads and writes the nested JSON form of an order. Getters return children such as buyerInfo,
 * items, payRecs or the states map, and many of them create and attach an empty child when it is
 * absent so callers can fill it in place. The info and remark setters stamp lastModifyUserId and
 * lastModifyTime before attaching. The process, pay and refund state setters also file a timestamp
 * object under the current state's name, and the time getters read it back. Alias and verification
 * codes, ERP or local sign-off, refund and return status and a recycle bin are built on these
 * accessors, and changes made by the plain accessors stay in memory until a caller saves the
 * order.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneCreditEngine;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessrule.BusinessRuleType;
import net.taltevan.isone.modules.exchangeapi.client.BaseHttpHandler;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.bean.MerchantType;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.order.afterservice.tools.ReturnOrderValueUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.bean.RefOrderType;
import net.taltevan.isone.modules.order.orderrule.OrderStateAutoDealHelper;
import net.taltevan.isone.modules.orderVerificationCode.VerificationCodeUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.price.SkuConfigUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.modules.shoppingcart.bean.CartType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The ERP sign-off path calls execute, encSign and getSysArgumentValue
 * unqualified, so they resolve in this class or in the BaseHttpHandler superclass.
 */
public class OrderUtil extends BaseHttpHandler {

    /**
     * Shared generator whose only use here is the two random digits in getNewOrderAliasCode. The
     * verification code helpers build their own SecureRandom instead.
     */
    private static Random random = new Random();

    /**
     * optString yields an empty string, not null, when the id key is absent. Null comes back only
     * for a null order.
     */
    public static String getOrderId(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return jOrder.optString("id");
    }

    public static String getNewOrderAliasCode(String createTime) throws Exception {
        // createTime must be exactly 14 characters, and any other length returns an empty string.
        // Every code produced therefore starts with those 14 characters and totals 19 (14 + 2
        // random + 3 counter), which matches the builder's capacity. A null createTime throws
        // here.
        if (createTime.length() != 14) {
            return "";
        }
        String aliasCode;
        int i = 0;
        do {
            i++;
            StringBuilder sb = new StringBuilder(19);
            sb.append(createTime);
            // The id generator's counter supplies the tail, and only its last three digits are
            // kept; for example 48213 gives 213.
            aliasCode = "" + StaticPigeonEngine.pigeon.getIdGenerator().getId("aliasCode");
            aliasCode = aliasCode.substring(aliasCode.length() - 3, aliasCode.length());
            // Two characters at positions 5 and 6 of a random long's decimal text go between the
            // time and the counter tail. Position 0 may hold a minus sign, which these positions
            // skip. With time T, random text -8421937… and counter tail 213, the code is T
            // followed by 93 and 213.
            sb.append(String.valueOf(random.nextLong()).substring(5, 7)).append(aliasCode);
            aliasCode = sb.toString();
            // A code is accepted only when no stored order already uses it as alias code.
            // Otherwise the loop draws again with a new random part and a new counter value.
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(aliasCode);
            // Retries are capped. The 10001st attempt returns an empty string before its lookup
            // result is considered, so callers must treat an empty result as failure.
            if (i > 10000) {
                return "";
            }
            if (jOrder == null) {
                break;
            }
        } while (true);

        return aliasCode;
    }

    public static String getOrderAliasCode(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return jOrder.optString("aliasCode");
    }

    public static String getOrderPayType(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return jOrder.optString("payType");
    }

    public static void setOrderPayType(JSONObject jOrder, String orderPayType) throws Exception {
        if (jOrder == null) {
            return;
        }
        jOrder.put("payType", orderPayType);
    }

    /**
     * Precondition: the order has a sellerInfo object. getSellerInfo returns null when it is
     * absent, and this call dereferences the result. The merId field serves as the seller id.
     */
    public static String getSellerId(JSONObject jOrder) throws Exception {
        JSONObject jSellerInfo = getSellerInfo(jOrder);
        return jSellerInfo.optString("merId");
    }

    /**
     * Prefers the merName cached on sellerInfo. When that is blank and merId is known, it loads
     * the merchant and uses its name_cn. If the merchant is not found, the blank name is returned.
     */
    public static String getSellerName(JSONObject jOrder) throws Exception {
        JSONObject jSellerInfo = getSellerInfo(jOrder);
        String merName = jSellerInfo.optString("merName");
        if (StringUtils.isBlank(merName)) {
            String merId = jSellerInfo.optString("merId");
            if (StringUtils.isNotBlank(merId)) {
                JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merId, false);
                if (jMerchant != null) {
                    merName = jMerchant.optString("name_cn");
                }
            }
        }
        return merName;
    }

    public static String getBuyerId(JSONObject jOrder) throws Exception {
        JSONObject jBuyerInfo = getBuyerInfo(jOrder);
        return jBuyerInfo.optString("userId");
    }

    /**
     * Buyer name, id and login id all come from buyerInfo and need it to be present, as the seller
     * getters need sellerInfo.
     */
    public static String getBuyerName(JSONObject jOrder) throws Exception {
        JSONObject jBuyerInfo = getBuyerInfo(jOrder);
        return jBuyerInfo.optString("realName");
    }

    public static String getBuyerLoginId(JSONObject jOrder) throws Exception {
        JSONObject jBuyerInfo = getBuyerInfo(jOrder);
        return jBuyerInfo.optString("loginId");
    }

    /**
     * Reads userId from creatorInfo, using the same field layout the buyer getters use on
     * buyerInfo.
     */
    public static String getCreatorId(JSONObject jOrder) throws Exception {
        JSONObject jBuyerInfo = getCreatorInfo(jOrder);
        return jBuyerInfo.optString("userId");
    }

    public static String getCreatorName(JSONObject jOrder) throws Exception {
        JSONObject jBuyerInfo = getCreatorInfo(jOrder);
        return jBuyerInfo.optString("realName");
    }

    /**
     * -1 marks a null order. A present order without createTime yields 0 from optLong.
     */
    public static long getOrderCreateTimeMilli(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return -1;
        }
        return jOrder.optLong("createTime");
    }

    /**
     * Only the null-order sentinel is filtered out. A missing createTime reads as 0 and is still
     * formatted by DateUtil.getLongDate.
     */
    public static String getOrderCreateTime(JSONObject jOrder) throws Exception {
        long timeMilli = getOrderCreateTimeMilli(jOrder);
        if (timeMilli < 0) {
            return "";
        }
        return DateUtil.getLongDate(timeMilli);
    }

    public static String getOrderCreateDate(JSONObject jOrder) throws Exception {
        long timeMilli = getOrderCreateTimeMilli(jOrder);
        if (timeMilli < 0) {
            return "";
        }
        return DateUtil.getShortDate(timeMilli);
    }

    /**
     * The pay-state object keeps one sub-object for each state it has been set to, written by
     * setPayState. The lastModifyTime of the p201 entry is the pay time. If that entry exists but
     * has no positive time, the order creation time is returned instead. Without the entry, the
     * result is an empty string.
     */
    public static String getOrderPayTime(JSONObject jOrder) throws Exception {
        JSONObject states = getStates(jOrder);
        JSONObject jPayState = getPayState(states);
        if (jPayState != null) {
            JSONObject jPaidState = jPayState.optJSONObject(OrderState.p201.name());
            if (jPaidState != null) {
                long longTime = jPaidState.optLong("lastModifyTime");
                if (longTime > 0) {
                    return DateUtil.getLongDate(longTime);
                } else {
                    return getOrderCreateTime(jOrder);
                }
            }
        }
        return "";
    }

    /**
     * Shipping time is the lastModifyTime that setProcessState files under p102. Elsewhere in this
     * class p102 is the state labelled 已出库. The result is empty when the order never reached p102
     * or the entry was not stamped.
     */
    public static String getOrderShippedTime(JSONObject jOrder) throws Exception {
        JSONObject states = getStates(jOrder);
        JSONObject jProcessState = getProcessState(states);
        if (jProcessState != null) {
            JSONObject jP102 = jProcessState.optJSONObject(OrderState.p102.name());
            if (jP102 != null) {
                long longTime = jP102.optLong("lastModifyTime");
                if (longTime > 0) {
                    return DateUtil.getLongDate(longTime);
                }
            }
        }
        return "";
    }

    /**
     * Same lookup for p112, the state that ordersSign moves an order into when it signs it
     * locally.
     */
    public static String getOrderSignedTime(JSONObject jOrder) throws Exception {
        JSONObject states = getStates(jOrder);
        JSONObject jProcessState = getProcessState(states);
        if (jProcessState != null) {
            JSONObject jP112 = jProcessState.optJSONObject(OrderState.p112.name());
            if (jP112 != null) {
                long longTime = jP112.optLong("lastModifyTime");
                if (longTime > 0) {
                    return DateUtil.getLongDate(longTime);
                }
            }
        }
        return "";
    }

    /**
     * A pay record's id is stored inside the record under payRecId and is also the record's key in
     * the payRecs map. addPayRecInfo and setPayRecArrayInfo keep the two in step.
     */
    public static void setOrderPayRecId(JSONObject jPayRecInfo, String payRecId) throws Exception {
        if (jPayRecInfo == null) {
            return;
        }
        jPayRecInfo.put("payRecId", payRecId);
    }

    public static String getOrderPayRecId(JSONObject jPayRecInfo) throws Exception {
        if (jPayRecInfo == null) {
            return null;
        }
        return jPayRecInfo.optString("payRecId");
    }

    /**
     * Returns an empty string rather than null for a null order, unlike most getters here.
     */
    public static String getOrderDealStep(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return "";
        }
        return jOrder.optString("dealStep");
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when orderType is absent (optString then gives
     * an empty string) or unknown. Unlike getOrderSource, nothing here catches it.
     */
    public static OrderType getOrderType(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return Enum.valueOf(OrderType.class, jOrder.optString("orderType"));
    }

    /**
     * Absent or unknown orderSource values are caught, the stack trace is printed, and null is
     * returned.
     */
    public static OrderSource getOrderSource(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        try {
            return Enum.valueOf(OrderSource.class, jOrder.optString("orderSource"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves a source id through the configured source list. Ids that are not listed, or a list
     * that cannot be loaded, fall back to the fixed label 未知来源.
     */
    public static String getOrderSourceName(String orderSourceId) throws Exception {
        JSONObject sources = getOrderSources();
        JSONObject jValue = getOrderSource(sources, orderSourceId);
        if (jValue != null) {
            return jValue.optString("name");
        }
        return "未知来源";
    }

    public static JSONObject getOrderSource(String orderSourceId) throws Exception {
        JSONObject sources = getOrderSources();
        return getOrderSource(sources, orderSourceId);
    }

    /**
     * Expects the configuration shape {values:[{value, name}, …]} and returns the first entry
     * whose value equals the id exactly. A missing values array or no match yields null.
     */
    public static JSONObject getOrderSource(JSONObject sources, String orderSourceId) throws Exception {
        if (sources == null || orderSourceId == null) {
            return null;
        }
        JSONArray values = sources.optJSONArray("values");
        if (values == null) {
            return null;
        }
        for (int i = 0; i < values.length(); i++) {
            JSONObject jValue = values.optJSONObject(i);
            if (jValue.optString("value").equals(orderSourceId)) {
                return jValue;
            }
        }
        return null;
    }

    /**
     * The source list is stored as JSON text under the OrderSource key of the flex object factory
     * and is parsed fresh on each call. Blank content gives null, and malformed text throws
     * JSONException.
     */
    public static JSONObject getOrderSources() throws Exception {
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("OrderSource");
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public static String getOrderSourceItemId(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return jOrder.optString("orderSourceItemId");
    }

    /**
     * For a null order this returns the order itself, that is null; the other getters that test
     * for a null order use the same idiom.
     */
    public static JSONObject getCreatorInfo(JSONObject order) throws Exception {
        if (order == null) {
            return order;
        }
        return order.optJSONObject("creatorInfo");
    }

    /**
     * The info setters share one pattern. They stamp lastModifyUserId and a millisecond
     * lastModifyTime, stored as a string, onto the child, then put the child on the order in place
     * of any previous one. A null order or a null child makes the call do nothing.
     */
    public static void setCreatorInfo(JSONObject order, JSONObject jCreatorInfo, String userId) throws Exception {
        if (order == null || jCreatorInfo == null) {
            return;
        }
        jCreatorInfo.put("lastModifyUserId", userId);
        jCreatorInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        order.put("creatorInfo", jCreatorInfo);
    }

    public static JSONObject getDisposeInfo(JSONObject order) throws Exception {
        if (order == null) {
            return order;
        }
        return order.optJSONObject("disposeInfo");
    }

    public static void setDisposeInfo(JSONObject order, JSONObject jDisposeInfo, String userId) throws Exception {
        if (order == null || jDisposeInfo == null) {
            return;
        }
        jDisposeInfo.put("lastModifyUserId", userId);
        jDisposeInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        order.put("disposeInfo", jDisposeInfo);
    }

    public static JSONObject getBuyerInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        return jOrder.optJSONObject("buyerInfo");
    }

    public static void setBuyerInfo(JSONObject jOrder, JSONObject jBuyerInfo, String modifyUserId) throws Exception {
        if (jOrder == null || jBuyerInfo == null) {
            return;
        }
        jBuyerInfo.put("lastModifyUserId", modifyUserId);
        jBuyerInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("buyerInfo", jBuyerInfo);
    }

    public static JSONObject getDeliveryInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        return jOrder.optJSONObject("deliveryInfo");
    }

    /**
     * Before storing, this derives deliveryWayCode from the delivery way. deliveryWayId is taken
     * from the info itself or, when blank, from its nested deliveryRule, and is then looked up
     * through deliveryService. Any existing deliveryWayCode is overwritten, with an empty string
     * when the id is blank or the way is not found.
     */
    public static void setDeliveryInfo(JSONObject jOrder, JSONObject jDeliveryInfo, String modifyUserId) throws Exception {
        if (jOrder == null || jDeliveryInfo == null) {
            return;
        }
        String deliveryWayId = jDeliveryInfo.optString("deliveryWayId");
        if (StringUtils.isBlank(deliveryWayId)) {
            JSONObject jDeliveryRule = jDeliveryInfo.optJSONObject("deliveryRule");
            if (null != jDeliveryRule) {
                deliveryWayId = jDeliveryRule.optString("deliveryWayId");
            }
        }
        String deliveryWayCode = "";
        if (StringUtils.isNotBlank(deliveryWayId)) {
            JSONObject delWay = IsoneModulesEngine.deliveryService.getDeliveryWay(deliveryWayId);
            if (null != delWay) {
                deliveryWayCode = delWay.optString("deliveryWayCode");
            }
        }
        jDeliveryInfo.put("deliveryWayCode", deliveryWayCode);
        jDeliveryInfo.put("lastModifyUserId", modifyUserId);
        jDeliveryInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("deliveryInfo", jDeliveryInfo);
    }

    /**
     * An absent or empty deliveryPoint is replaced by a fresh empty object attached to the order.
     * The result is therefore never null for a non-null order.
     */
    public static JSONObject getDeliveryPointInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        JSONObject jDeliveryPoint = jOrder.optJSONObject("deliveryPoint");
        if (jDeliveryPoint == null || jDeliveryPoint.length() == 0) {
            jDeliveryPoint = new JSONObject();
            jOrder.put("deliveryPoint", jDeliveryPoint);
        }
        return jDeliveryPoint;
    }

    /**
     * isDeliveryPoint is set to "1" only for a non-empty point. The check runs before the stamps
     * are added, because the stamps would make every object non-empty. This method never lowers
     * the flag, and isSinceMentionOrder reads it.
     */
    public static void setDeliveryPointInfo(JSONObject jOrder, JSONObject jDeliveryPointInfo, String modifyUserId) throws Exception {
        if (jOrder == null || jDeliveryPointInfo == null) {
            return;
        }
        if (jDeliveryPointInfo.length() > 0) {
            jOrder.put("isDeliveryPoint", "1");
        }
        jDeliveryPointInfo.put("lastModifyUserId", modifyUserId);
        jDeliveryPointInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("deliveryPoint", jDeliveryPointInfo);
    }

    /**
     * Creates and attaches an empty deliveryInfoExt when none exists, so later puts on the result
     * land in the order.
     */
    public static JSONObject getDeliveryInfoExt(JSONObject order) throws Exception {
        if (order == null) {
            return order;
        }
        JSONObject jDeliveryInfoExt = order.optJSONObject("deliveryInfoExt");
        if (jDeliveryInfoExt == null) {
            jDeliveryInfoExt = new JSONObject();
            order.put("deliveryInfoExt", jDeliveryInfoExt);
        }
        return jDeliveryInfoExt;
    }

    public static void setDeliveryInfoExt(JSONObject order, JSONObject deliveryInfoExt, String userId) throws Exception {
        if (order == null || deliveryInfoExt == null) {
            return;
        }
        deliveryInfoExt.put("lastModifyUserId", userId);
        deliveryInfoExt.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        order.put("deliveryInfoExt", deliveryInfoExt);
    }

    /**
     * Unlike the distributor and invoice getters, this creates no empty object. The seller getters
     * above therefore depend on sellerInfo having been set.
     */
    public static JSONObject getSellerInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return jOrder.optJSONObject("sellerInfo");
    }

    public static void setSellerInfo(JSONObject jOrder, JSONObject jSellerInfo, String modifyUserId) throws Exception {
        if (jOrder == null || jSellerInfo == null) {
            return;
        }

        jSellerInfo.put("lastModifyUserId", modifyUserId);
        jSellerInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("sellerInfo", jSellerInfo);
    }

    /**
     * Created empty and attached when absent, so the distributor info returned for a non-null
     * order is never null.
     */
    public static JSONObject getDistributorInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        JSONObject jDistObj = jOrder.optJSONObject("distributorInfo");
        if (jDistObj == null) {
            jDistObj = new JSONObject();
            jOrder.put("distributorInfo", jDistObj);
        }
        return jDistObj;
    }

    public static void setDistributorInfo(JSONObject jOrder, JSONObject jDistInfo, String modifyUserId) throws Exception {
        if (jOrder == null || jDistInfo == null) {
            return;
        }
        jDistInfo.put("lastModifyUserId", modifyUserId);
        jDistInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("distributorInfo", jDistInfo);
    }

    public static JSONObject getInvoiceInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        JSONObject jInvoiceInfo = jOrder.optJSONObject("invoiceInfo");
        if (jInvoiceInfo == null) {
            jInvoiceInfo = new JSONObject();
            jOrder.put("invoiceInfo", jInvoiceInfo);
        }
        return jInvoiceInfo;
    }

    public static void setInvoiceInfo(JSONObject jOrder, JSONObject jInvoiceInfo, String modifyUserId) throws Exception {
        if (jOrder == null || jInvoiceInfo == null) {
            return;
        }
        jInvoiceInfo.put("lastModifyUserId", modifyUserId);
        jInvoiceInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("invoiceInfo", jInvoiceInfo);
    }

    /**
     * Returns null when priceInfo is absent. setPriceInfo stores its argument as it is, without
     * modification stamps.
     */
    public static JSONObject getPriceInfo(JSONObject order) throws Exception {
        if (order == null) {
            return order;
        }
        return order.optJSONObject("priceInfo");
    }

    public static void setPriceInfo(JSONObject order, JSONObject jPriceInfo) throws Exception {
        if (order == null || jPriceInfo == null) {
            return;
        }
        order.put("priceInfo", jPriceInfo);
    }

    /**
     * The items child is a map from item id to item object. It is created empty when absent, so
     * the result is non-null for a non-null order.
     */
    public static JSONObject getOrderItems(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONObject jItemsInfo = jOrder.optJSONObject("items");
        if (jItemsInfo == null) {
            jItemsInfo = new JSONObject();
            jOrder.put("items", jItemsInfo);
        }
        return jItemsInfo;
    }

    /**
     * Flattens the items map into an array, with the elements in the key order that names()
     * reports.
     */
    public static JSONArray getItems(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONObject jItems = getOrderItems(jOrder);
        return (jItems.toJSONArray(jItems.names()));
    }

    /**
     * Linear search for the first item whose productId and skuId both equal the arguments. Blank
     * ids or a null array return null without searching.
     */
    public static JSONObject getItem(JSONArray orderItems, String productId, String skuId) throws Exception {
        if (orderItems == null || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId)) {
            return null;
        }
        for (int i = 0; i < orderItems.length(); i++) {
            JSONObject jItem = orderItems.optJSONObject(i);
            String pid = OrderItemUtil.getProductId(jItem);
            String sId = OrderItemUtil.getSkuId(jItem);
            if (productId.equals(pid) && skuId.equals(sId)) {
                return jItem;
            }
        }
        return null;
    }

    public static void setOrderItems(JSONObject jOrder, JSONObject items) throws Exception {
        if (jOrder == null || items == null) {
            return;
        }
        jOrder.put("items", items);
    }

    /**
     * Rebuilds the items map from an array. Items without an itemId get their array index as id,
     * and the id is written back into the item; for example, three items without ids become keys
     * "0", "1" and "2". Duplicate ids collapse to the last item put, and the previous items map is
     * replaced entirely.
     */
    public static void setItemsInfo(JSONObject jOrder, JSONArray items) throws Exception {
        if (jOrder == null || items == null) {
            return;
        }
        int length = items.length();
        JSONObject jItems = new JSONObject();
        JSONObject jItem = null;
        String itemId = null;
        for (int i = 0; i < length; i++) {
            jItem = items.optJSONObject(i);
            itemId = OrderItemUtil.getOrderItemId(jItem);
            if (StringUtils.isBlank(itemId)) {
                itemId = String.valueOf(i);
                OrderItemUtil.setOrderItemId(jItem, itemId);
            }
            jItems.put(itemId, jItem);
        }
        jOrder.put("items", jItems);
    }

    /**
     * Adds or replaces one item in an items map. A blank itemId gets a fresh id from
     * orderService.getNewItemId for the order type, and that id is written into the item so the
     * map key and the item's itemId field agree.
     */
    public static void addItemInfo(JSONObject jOrderItemsInfo, JSONObject jItem, OrderType orderType, String modifyUserId) throws Exception {
        if (jOrderItemsInfo == null || jItem == null || orderType == null) {
            return;
        }
        jItem.put("lastModifyUserId", modifyUserId);
        jItem.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        String itemId = OrderItemUtil.getOrderItemId(jItem);
        if (StringUtils.isBlank(itemId)) {
            itemId = IsoneOrderEngine.orderService.getNewItemId(orderType);
            setOrderOrderItemId(jItem, itemId);
        }
        jOrderItemsInfo.put(itemId, jItem);
    }

    public static void setOrderOrderItemId(JSONObject jOrderItemInfo, String itemId) throws Exception {
        if (jOrderItemInfo == null) {
            return;
        }
        jOrderItemInfo.put("itemId", itemId);
    }

    /**
     * Removes the item keyed by itemId. Removing an absent key changes nothing.
     */
    public static void deleteItemInfo(JSONObject jOrderItemsInfo, String itemId, String modifyUserId) throws Exception {
        if (jOrderItemsInfo == null || StringUtils.isBlank(itemId)) {
            return;
        }
        jOrderItemsInfo.remove(itemId);
    }

    /**
     * Pay records form a map from payRecId to record, created empty on first access.
     */
    public static JSONObject getPayRecsInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONObject jPayRecInfo = jOrder.optJSONObject("payRecs");
        if (jPayRecInfo == null) {
            jPayRecInfo = new JSONObject();
            jOrder.put("payRecs", jPayRecInfo);
        }

        return jPayRecInfo;
    }

    /**
     * An empty map is answered with a new empty array rather than being flattened, so callers can
     * loop over the result without a null check.
     */
    public static JSONArray getPayRecArrayInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONObject jPayRecInfo = getPayRecsInfo(jOrder);
        if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
            return (new JSONArray());
        }
        return (jPayRecInfo.toJSONArray(jPayRecInfo.names()));
    }

    /**
     * Stamps the record. When the record has no payRecId, one key is drawn from
     * PayRecKeyGeneratorUtil for this order, and the id-to-order mapping is registered through
     * OrderPayRecUtil before the record is keyed. jOrder itself is not null-checked and is needed
     * only on that id-generating path.
     */
    public static void addPayRecInfo(JSONObject jOrder, JSONObject jPayRecsInfo, JSONObject jPayRec, OrderType orderType, String modifyUserId) throws Exception {
        if (jPayRecsInfo == null || jPayRec == null || orderType == null) {
            return;
        }
        jPayRec.put("lastModifyUserId", modifyUserId);
        jPayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        String payRecId = getOrderPayRecId(jPayRec);
        if (StringUtils.isBlank(payRecId)) {

            payRecId = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1).get(0);
            OrderPayRecUtil.addOrderPayRecId2OrderId(payRecId, getOrderId(jOrder));
            setOrderPayRecId(jPayRec, payRecId);
        }
        jPayRecsInfo.put(payRecId, jPayRec);
    }

    /**
     * Uses the same keying as addPayRecInfo but adds no modification stamps, so copied records
     * keep their original lastModify fields.
     */
    public static void copyPayRecInfo(JSONObject jOrder, JSONObject jPayRecsInfo, JSONObject jPayRec) throws Exception {
        if (jPayRecsInfo == null || jPayRec == null) {
            return;
        }
        String payRecId = getOrderPayRecId(jPayRec);
        if (StringUtils.isBlank(payRecId)) {
            payRecId = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1).get(0);
            OrderPayRecUtil.addOrderPayRecId2OrderId(payRecId, getOrderId(jOrder));
            setOrderPayRecId(jPayRec, payRecId);
        }
        jPayRecsInfo.put(payRecId, jPayRec);
    }

    public static void deletePayRecInfo(JSONObject jPayRecsInfo, String payRecId, String modifyUserId) throws Exception {
        if (jPayRecsInfo == null || StringUtils.isBlank(payRecId)) {
            return;
        }
        jPayRecsInfo.remove(payRecId);
    }

    /**
     * Drops the whole payRecs map, and the next getPayRecsInfo call creates a fresh empty one. A
     * null order throws.
     */
    public static void deleteAllPayRecInfo(JSONObject jOrder) throws Exception {
        jOrder.remove("payRecs");
    }

    public static void setPayRecsInfo(JSONObject jOrder, JSONObject jPayRecsInfo) throws Exception {
        if (jOrder == null || jPayRecsInfo == null) {
            return;
        }
        jOrder.put("payRecs", jPayRecsInfo);
    }

    /**
     * Array counterpart of setPayRecsInfo. Records without a payRecId get their array index as id,
     * written back into the record. Unlike addPayRecInfo, no key is generated and no id-to-order
     * mapping is registered for them.
     */
    public static void setPayRecArrayInfo(JSONObject jOrder, JSONArray jPayRecArrayInfo) throws Exception {
        if (jOrder == null || jPayRecArrayInfo == null) {
            return;
        }
        int length = jPayRecArrayInfo.length();
        JSONObject jPayRecs = new JSONObject();
        JSONObject jPayRec = null;
        String payRecId = null;
        for (int i = 0; i < length; i++) {
            jPayRec = jPayRecArrayInfo.optJSONObject(i);
            payRecId = getOrderPayRecId(jPayRec);
            if (StringUtils.isBlank(payRecId)) {
                payRecId = String.valueOf(i);

                jPayRec.put("payRecId", payRecId);
            }
            jPayRecs.put(payRecId, jPayRec);
        }
        jOrder.put("payRecs", jPayRecs);
    }

    /**
     * A null pay info gets a detached empty array. Otherwise a missing payDetails array is created
     * and attached, so appends reach the pay info.
     */
    public static JSONArray getPayDetails(JSONObject jPayInfo) throws Exception {
        if (jPayInfo == null) {
            return new JSONArray();
        }
        JSONArray jPayDetails = jPayInfo.optJSONArray("payDetails");
        if (jPayDetails == null) {
            jPayDetails = new JSONArray();
            jPayInfo.put("payDetails", jPayDetails);
        }
        return jPayDetails;
    }

    /**
     * Appends one detail to the pay info's payDetails after filling the detail's lowerLimit and
     * expenseRation from the pay interface defaults where they are blank. The stamps go on the pay
     * info, not on the detail.
     */
    public static void setPayDetails(JSONObject jPayInfo, JSONObject jPayDetail, String modifyUserId) throws Exception {
        if (jPayInfo == null || jPayDetail == null) {
            return;
        }
        JSONArray jPayDetails = getPayDetails(jPayInfo);
        if (jPayDetails == null) {
            jPayDetails = new JSONArray();
            jPayInfo.put("payDetails", jPayDetails);
        }
        jPayInfo.put("lastModifyUserId", modifyUserId);
        jPayInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        String payInterfaceIdDetail = jPayDetail.optString("payInterfaceId");
        String lowerLimitDetailStr = jPayDetail.optString("lowerLimit");
        String expenseRationDetailStr = jPayDetail.optString("expenseRation");
        setVariable(jPayDetail, payInterfaceIdDetail, lowerLimitDetailStr, expenseRationDetailStr);
        jPayDetails.put(jPayDetail);
    }

    /**
     * Does nothing unless at least one of lowerLimit and expenseRation is blank and a
     * payInterfaceId is given. It then reads values.lowerLimit.defaultValue and
     * values.expenseRation.defaultValue from the pay interface and writes each one only where the
     * caller's value was blank, so a supplied value is never overwritten.
     */
    public static void setVariable(JSONObject jPay, String payInterfaceId, String lowerLimitStr, String expenseRationStr) throws Exception {
        if (StringUtils.isBlank(lowerLimitStr) || StringUtils.isBlank(expenseRationStr)) {
            if (StringUtils.isBlank(payInterfaceId)) {
                return;
            } else {
                JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
                if (null != jPayInterface) {
                    JSONObject valuesJson = jPayInterface.optJSONObject("values");
                    if (null != valuesJson) {
                        JSONObject lowerLimit = valuesJson.optJSONObject("lowerLimit");
                        JSONObject expenseRation = valuesJson.optJSONObject("expenseRation");
                        if (null != lowerLimit && StringUtils.isBlank(lowerLimitStr)) {
                            jPay.put("lowerLimit", lowerLimit.optString("defaultValue"));
                        }
                        if (null != expenseRation && StringUtils.isBlank(expenseRationStr)) {
                            jPay.put("expenseRation", expenseRation.optString("defaultValue"));
                        }
                    }
                }
            }

        }
    }

    public static JSONObject getStates(JSONObject order) throws Exception {
        if (order == null) {
            return order;
        }
        return order.optJSONObject("states");
    }

    /**
     * Produces one entry per non-null state type, holding stateType, stateTypeName, state (the
     * enum name) and name (its description), in the order of the array passed in. Each type reads
     * its own value from the order through getState.
     */
    public static JSONArray getOrderCurrentStates(JSONObject jOrder, OrderStateType[] orderStateTypes) throws Exception {
        JSONArray jArray = new JSONArray();
        OrderState stateValue = null;
        String stateValueDesc = "";
        JSONObject stateValueInfo = null;
        for (OrderStateType orderStateTypeTemp : orderStateTypes) {
            if (orderStateTypeTemp != null) {
                stateValue = orderStateTypeTemp.getState(jOrder);
                if (stateValue != null) {
                    stateValueDesc = stateValue.getDesc();
                }
                stateValueInfo = new JSONObject();
                stateValueInfo.put("stateType", orderStateTypeTemp.name());
                stateValueInfo.put("stateTypeName", orderStateTypeTemp.getDesc());
                stateValueInfo.put("state", stateValue.name());
                stateValueInfo.put("name", stateValueDesc);
                jArray.put(stateValueInfo);
            }
        }
        return jArray;
    }

    /**
     * Keyed variant: each non-null type with a non-null value becomes typeName -> {state, name}.
     * Types without a value are left out rather than reported.
     */
    public static JSONObject getOrderCurrentStatesObj(JSONObject jOrder, OrderStateType[] orderStateTypes) throws Exception {
        JSONObject jObj = new JSONObject();
        JSONObject stateValueInfo = null;
        OrderState stateValue;
        for (OrderStateType orderStateTypeTemp : orderStateTypes) {
            if (orderStateTypeTemp != null) {
                stateValue = orderStateTypeTemp.getState(jOrder);
                if (stateValue != null) {
                    stateValueInfo = new JSONObject();
                    stateValueInfo.put("state", stateValue.name());
                    stateValueInfo.put("name", stateValue.getDesc());
                    jObj.put(orderStateTypeTemp.name(), stateValueInfo);
                }
            }
        }
        return jObj;
    }

    /**
     * Looks up the raw state object stored under the type's enum name inside the states map.
     */
    public static JSONObject getOrderStateValueOfStateType(JSONObject jOrderStates, OrderStateType orderStateType) throws Exception {
        if (jOrderStates == null) {
            return jOrderStates;
        }
        return jOrderStates.optJSONObject(orderStateType.name());
    }

    /**
     * Creates the states map on first use, then lets the state type write the new value. The
     * return value only reports whether the order was null.
     */
    public static boolean updateStateValue(JSONObject jOrder, OrderStateType toStateType, OrderState toState, String userId) throws Exception {
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        JSONObject states = getStates(jOrder);
        if (states == null) {
            states = new JSONObject();
            jOrder.put("states", states);
        }
        toStateType.setState(states, toState, userId);
        return Boolean.TRUE;
    }

    /**
     * The process state defaults to p1 and is attached when absent, so reading through this getter
     * also changes the states map. Unlike the other state getters, this stores the enum constant
     * itself as the default rather than its name().
     */
    public static JSONObject getProcessState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("processState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.p1);
            states.put("processState", jState);
        }
        return jState;
    }

    /**
     * Besides stamping the state object, this files {lastModifyUserId, lastModifyTime} under the
     * current state's name; for example, state p102 gains a p102 entry. Entries for earlier states
     * remain, so the object builds up a timeline that the shipped, signed, confirm and cancel time
     * getters read. The state field must already hold the new value when this runs.
     */
    public static void setProcessState(JSONObject states, JSONObject processState, String userId) throws Exception {
        if (states == null || processState == null) {
            return;
        }
        String modifyTime = String.valueOf(System.currentTimeMillis());
        processState.put("lastModifyUserId", userId);
        processState.put("lastModifyTime", modifyTime);
        String nowState = processState.optString("state");
        if (StringUtils.isNotBlank(nowState)) {
            JSONObject stateJson = new JSONObject();
            stateJson.put("lastModifyUserId", userId);
            stateJson.put("lastModifyTime", modifyTime);
            processState.put(nowState, stateJson);
        }
        states.put("processState", processState);
    }

    /**
     * A null states map and a blank state both read as p1. OrderState.valueOf throws for a name
     * that is not an enum constant.
     */
    public static OrderState getProcessStateValue(JSONObject states) throws Exception {
        JSONObject state = getProcessState(states);
        if (state == null) {
            return OrderState.p1;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.p1;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * The pay state defaults to p1, stored as a name, and is attached on first read.
     */
    public static JSONObject getPayState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("payState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.p1.name());
            states.put("payState", jState);
        }
        return jState;
    }

    /**
     * Files per-state timestamps in the same way as setProcessState. The p201 entry written here
     * is what getOrderPayTime reports.
     */
    public static void setPayState(JSONObject states, JSONObject payState, String userId) throws Exception {
        if (states == null || payState == null) {
            return;
        }
        String modifyTime = String.valueOf(System.currentTimeMillis());
        payState.put("lastModifyUserId", userId);
        payState.put("lastModifyTime", modifyTime);
        String nowState = payState.optString("state");
        if (StringUtils.isNotBlank(nowState)) {
            JSONObject stateJson = new JSONObject();
            stateJson.put("lastModifyUserId", userId);
            stateJson.put("lastModifyTime", modifyTime);
            payState.put(nowState, stateJson);
        }
        states.put("payState", payState);
    }

    public static OrderState getPayStateValue(JSONObject states) throws Exception {
        JSONObject state = getPayState(states);
        if (state == null) {
            return OrderState.p1;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.p1;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * The refund state defaults to p1 on first read. This overload works on a states map, while
     * the String overload further down derives a state from refund orders instead.
     */
    public static JSONObject getRefundState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("refundState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.p1.name());
            states.put("refundState", jState);
        }
        return jState;
    }

    /**
     * Files a per-state timestamp entry in the same way as the process and pay setters.
     */
    public static void setRefundState(JSONObject states, JSONObject refundState, String userId) throws Exception {
        if (states == null || refundState == null) {
            return;
        }
        String modifyTime = String.valueOf(System.currentTimeMillis());
        refundState.put("lastModifyUserId", userId);
        refundState.put("lastModifyTime", modifyTime);
        String nowState = refundState.optString("state");
        if (StringUtils.isNotBlank(nowState)) {
            JSONObject stateJson = new JSONObject();
            stateJson.put("lastModifyUserId", userId);
            stateJson.put("lastModifyTime", modifyTime);
            refundState.put(nowState, stateJson);
        }
        states.put("refundState", refundState);
    }

    public static OrderState getRefundStateValue(JSONObject states) throws Exception {
        JSONObject state = getRefundState(states);
        if (state == null) {
            return OrderState.p1;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.p1;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * The approval state defaults to a100 rather than p1, and getApprovalStateValue falls back to
     * the same value.
     */
    public static JSONObject getApprovalState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("approvalState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.a100.name());
            states.put("approvalState", jState);
        }
        return jState;
    }

    /**
     * Unlike the process, pay and refund setters, this writes only the top-level stamps and keeps
     * no per-state timestamp entry; the account, pk, after-service and buyer-review setters work
     * the same way.
     */
    public static void setApprovalState(JSONObject states, JSONObject approvalStat, String userId) throws Exception {
        if (states == null || approvalStat == null) {
            return;
        }
        approvalStat.put("lastModifyUserId", userId);
        approvalStat.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("approvalState", approvalStat);
    }

    public static OrderState getApprovalStateValue(JSONObject states) throws Exception {
        JSONObject state = getApprovalState(states);
        if (state == null) {
            return OrderState.a100;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.a100;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * Overwrites any earlier delete mark with state Y, the deleting user and the time.
     * recoverFromMyOrderRecycle removes the whole object.
     */
    public static void setUserDeleteState(JSONObject states, String userId) throws Exception {
        if (states == null) {
            return;
        }
        JSONObject deleteState = new JSONObject();
        deleteState.put("state", "Y");
        deleteState.put("userId", userId);
        deleteState.put("time", String.valueOf(System.currentTimeMillis()));
        states.put("userDeleteState", deleteState);
    }

    /**
     * Reports Y only when the stored mark is exactly Y, and N when there is no mark or it holds
     * any other value. It needs a non-null states map.
     */
    public static String getUserDeleteState(JSONObject states) throws Exception {
        JSONObject state = states.optJSONObject("userDeleteState");
        if (state == null) {
            return "N";
        }
        String value = state.optString("state");
        return value.equals("Y") ? value : "N";
    }

    /**
     * The account state defaults to ac100 and is attached on first read.
     */
    public static JSONObject getAccountState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("accountState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.ac100.name());
            states.put("accountState", jState);
        }
        return jState;
    }

    public static void setAccountState(JSONObject states, JSONObject accountStat, String userId) throws Exception {
        if (states == null || accountStat == null) {
            return;
        }
        accountStat.put("lastModifyUserId", userId);
        accountStat.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("accountState", accountStat);
    }

    public static OrderState getAccountStateValue(JSONObject states) throws Exception {
        JSONObject state = getAccountState(states);
        if (state == null) {
            return OrderState.ac100;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.ac100;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * The four pk states are stored under their own keys in the same states map. Processing,
     * shipping and collecting default to p1, and refund defaults to pkr100.
     */
    public static JSONObject getPKProcessState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("pkProcessState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.p1.name());
            states.put("pkProcessState", jState);
        }
        return jState;
    }

    public static void setPKProcessState(JSONObject states, JSONObject receiptState, String userId) throws Exception {
        if (states == null || receiptState == null) {
            return;
        }
        receiptState.put("lastModifyUserId", userId);
        receiptState.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("pkProcessState", receiptState);
    }

    public static OrderState getPKProcessStateValue(JSONObject states) throws Exception {
        JSONObject state = getPKProcessState(states);
        if (state == null) {
            return OrderState.p1;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.p1;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * The shipping sub-state follows the same default-to-p1, stamp-only pattern as the other pk
     * states.
     */
    public static JSONObject getPKShipState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("pkShipState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.p1.name());
            states.put("pkShipState", jState);
        }
        return jState;
    }

    public static void setPKShipState(JSONObject states, JSONObject shipState, String userId) throws Exception {
        if (states == null || shipState == null) {
            return;
        }
        shipState.put("lastModifyUserId", userId);
        shipState.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("pkShipState", shipState);
    }

    public static OrderState getPKShipStateValue(JSONObject states) throws Exception {
        JSONObject state = getPKShipState(states);
        if (state == null) {
            return OrderState.p1;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.p1;
        }
        return OrderState.valueOf(stateValue);
    }

    public static JSONObject getPKCollectState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("pkCollectState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.p1.name());
            states.put("pkCollectState", jState);
        }
        return jState;
    }

    public static void setPKCollectState(JSONObject states, JSONObject collectState, String userId) throws Exception {
        if (states == null || collectState == null) {
            return;
        }
        collectState.put("lastModifyUserId", userId);
        collectState.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("pkCollectState", collectState);
    }

    public static OrderState getPKCollectStateValue(JSONObject states) throws Exception {
        JSONObject state = getPKCollectState(states);
        if (state == null) {
            return OrderState.p1;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.p1;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * Defaults to pkr100, the same value getPKRefundStateValue falls back to for a null states map
     * or a blank state.
     */
    public static JSONObject getPKRefundState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("pkRefundState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.pkr100.name());
            states.put("pkRefundState", jState);
        }
        return jState;
    }

    public static void setPKRefundState(JSONObject states, JSONObject refundState, String userId) throws Exception {
        if (states == null || refundState == null) {
            return;
        }
        refundState.put("lastModifyUserId", userId);
        refundState.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("pkRefundState", refundState);
    }

    public static OrderState getPKRefundStateValue(JSONObject states) throws Exception {
        JSONObject state = getPKRefundState(states);
        if (state == null) {
            return OrderState.pkr100;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.pkr100;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * Stores the after-service state; the getter pair below defaults it to p1.
     */
    public static void setAfterServiceState(JSONObject states, JSONObject collectState, String userId) throws Exception {
        if (states == null || collectState == null) {
            return;
        }
        collectState.put("lastModifyUserId", userId);
        collectState.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("afterServiceState", collectState);
    }

    /**
     * Reads through getAfterServiceState, which attaches the p1 default on first access, so a null
     * result happens only for a null states map.
     */
    public static OrderState getAfterServiceStateValue(JSONObject states) throws Exception {
        JSONObject state = getAfterServiceState(states);
        if (state == null) {
            return OrderState.p1;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.p1;
        }
        return OrderState.valueOf(stateValue);
    }

    public static JSONObject getAfterServiceState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("afterServiceState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.p1.name());
            states.put("afterServiceState", jState);
        }
        return jState;
    }

    /**
     * The buyer review state defaults to br100. updateOrderBuyerReviewState moves it to br101 once
     * every item has a product appraisal, and hasAppraised treats br101 as appraised.
     */
    public static JSONObject getBuyerReviewState(JSONObject states) throws Exception {
        if (states == null) {
            return states;
        }
        JSONObject jState = states.optJSONObject("buyerReviewState");
        if (jState == null) {
            jState = new JSONObject();
            jState.put("state", OrderState.br100.name());
            states.put("buyerReviewState", jState);
        }
        return jState;
    }

    public static void setBuyerReviewState(JSONObject states, JSONObject buyerReviewState, String userId) throws Exception {
        if (states == null || buyerReviewState == null) {
            return;
        }
        buyerReviewState.put("lastModifyUserId", userId);
        buyerReviewState.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        states.put("buyerReviewState", buyerReviewState);
    }

    public static OrderState getBuyerReviewStateValue(JSONObject states) throws Exception {
        JSONObject state = getBuyerReviewState(states);
        if (state == null) {
            return OrderState.br100;
        }
        String stateValue = state.optString("state");
        if (StringUtils.isBlank(stateValue)) {
            return OrderState.br100;
        }
        return OrderState.valueOf(stateValue);
    }

    /**
     * The remarks object groups buyer, seller, distributor and head-merchant remarks, and each
     * group is created empty on first read through its own getter.
     */
    public static JSONObject getRemarks(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        JSONObject jRemarks = jOrder.optJSONObject("remarks");
        if (jRemarks == null) {
            jRemarks = new JSONObject();
            jOrder.put("remarks", jRemarks);
        }
        return jRemarks;
    }

    public static void setRemarks(JSONObject jOrder, JSONObject remarks, String modifyUserId) throws Exception {
        if (jOrder == null || remarks == null) {
            return;
        }
        remarks.put("lastModifyUserId", modifyUserId);
        remarks.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("remarks", remarks);
    }

    /**
     * Takes the remarks object from getRemarks, not the order; the seller, distributor and
     * head-merchant variants do the same.
     */
    public static JSONObject getBuyerRemarks(JSONObject jRemarks) throws Exception {
        if (jRemarks == null) {
            return jRemarks;
        }
        JSONObject jBuyerRemarks = jRemarks.optJSONObject("buyerRemarks");
        if (jBuyerRemarks == null) {
            jBuyerRemarks = new JSONObject();
            jRemarks.put("buyerRemarks", jBuyerRemarks);
        }
        return jBuyerRemarks;
    }

    /**
     * Stamps only the buyer remark itself; the enclosing remarks object keeps its own stamps.
     */
    public static void setBuyerRemarks(JSONObject jRemarks, JSONObject buyerRemarks, String modifyUserId) throws Exception {
        if (jRemarks == null || buyerRemarks == null) {
            return;
        }
        buyerRemarks.put("lastModifyUserId", modifyUserId);
        buyerRemarks.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jRemarks.put("buyerRemarks", buyerRemarks);
    }

    public static JSONObject getSellerRemarks(JSONObject jRemarks) throws Exception {
        if (jRemarks == null) {
            return jRemarks;
        }
        JSONObject jSellerRemarks = jRemarks.optJSONObject("sellerRemarks");
        if (jSellerRemarks == null) {
            jSellerRemarks = new JSONObject();
            jRemarks.put("sellerRemarks", jSellerRemarks);
        }
        return jSellerRemarks;
    }

    public static void setSellerRemarks(JSONObject jRemarks, JSONObject sellerRemarks, String modifyUserId) throws Exception {
        if (jRemarks == null || sellerRemarks == null) {
            return;
        }
        sellerRemarks.put("lastModifyUserId", modifyUserId);
        sellerRemarks.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jRemarks.put("sellerRemarks", sellerRemarks);
    }

    public static JSONObject getDistributorRemarks(JSONObject jRemarks) throws Exception {
        if (jRemarks == null) {
            return jRemarks;
        }
        JSONObject jDistRemarks = jRemarks.optJSONObject("distributorRemarks");
        if (jDistRemarks == null) {
            jDistRemarks = new JSONObject();
            jRemarks.put("distributorRemarks", jDistRemarks);
        }
        return jDistRemarks;
    }

    public static void setDistributorRemarks(JSONObject jRemarks, JSONObject distributorRemarks, String modifyUserId) throws Exception {
        if (jRemarks == null || distributorRemarks == null) {
            return;
        }
        distributorRemarks.put("lastModifyUserId", modifyUserId);
        distributorRemarks.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jRemarks.put("distributorRemarks", distributorRemarks);
    }

    public static JSONObject getHeadMerchantRemarks(JSONObject jRemarks) throws Exception {
        if (jRemarks == null) {
            return jRemarks;
        }
        JSONObject jHeadMerchantRemarks = jRemarks.optJSONObject("headMerchantRemarks");
        if (jHeadMerchantRemarks == null) {
            jHeadMerchantRemarks = new JSONObject();
            jRemarks.put("headMerchantRemarks", jHeadMerchantRemarks);
        }
        return jHeadMerchantRemarks;
    }

    public static void setHeadMerchantRemarks(JSONObject jRemarks, JSONObject jHeadMerchantRemarks, String modifyUserId) throws Exception {
        if (jRemarks == null || jHeadMerchantRemarks == null) {
            return;
        }
        jHeadMerchantRemarks.put("lastModifyUserId", modifyUserId);
        jHeadMerchantRemarks.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jRemarks.put("headMerchantRemarks", jHeadMerchantRemarks);
    }

    /**
     * The description object is created empty and attached when absent, and setOrderDescription
     * stamps and replaces it.
     */
    public static JSONObject getOrderDescription(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        JSONObject jDescription = jOrder.optJSONObject("description");
        if (jDescription == null) {
            jDescription = new JSONObject();
            jOrder.put("description", jDescription);
        }
        return jDescription;
    }


    /**
     * Dynamic attributes live under the key DynaAttrs, with that capitalisation. getDynaAttrs
     * reads the same key without creating it.
     */
    public static JSONObject getOrderAttrs(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        JSONObject jDynaAttrs = jOrder.optJSONObject("DynaAttrs");
        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            jOrder.put("DynaAttrs", jDynaAttrs);
        }
        return jDynaAttrs;
    }

    public static void setOrderAttrs(JSONObject jOrder, JSONObject jDynaAttrs, String modifyUserId) throws Exception {
        if (jOrder == null || jDynaAttrs == null) {
            return;
        }
        jDynaAttrs.put("lastModifyUserId", modifyUserId);
        jDynaAttrs.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("DynaAttrs", jDynaAttrs);
    }

    /**
     * 功能说明：根据标准值获取该值的id、name等信息
     */
    public static JSONObject getChannelInfo(JSONObject jOrder) throws Exception {
        // Channel lookup: DynaAttrs.attr_order_001.valueId is resolved through the standard value
        // service, and its value and name become id and name. Any gap falls back to the default
        // channel: no DynaAttrs, no channel attribute, an unknown value id, or a blank value or
        // name. getDynaAttrs does not null-check the order.
        JSONObject jDynaAttr = getDynaAttrs(jOrder);
        if (jDynaAttr == null) {
            return getDefaultOrderChannelInfo();
        }
        JSONObject jChannelInfo = jDynaAttr.optJSONObject("attr_order_001");
        if (null == jChannelInfo){
            return getDefaultOrderChannelInfo();
        }
        String valueId = jChannelInfo.optString("valueId");
        JSONObject jStandardValueInfo = IsoneBaseEngine.standardValueService.getValue(valueId);
        if (null == jStandardValueInfo){
            return getDefaultOrderChannelInfo();
        }
        String value = jStandardValueInfo.optString("value");
        String name = jStandardValueInfo.optString("name");
        if (StringUtils.isBlank(value) || StringUtils.isBlank(name)) {
            return getDefaultOrderChannelInfo();
        }
        JSONObject jValueInfo = new JSONObject();
        jValueInfo.put("id", value);
        jValueInfo.put("name", name);
        return jValueInfo;
    }

    /**
     *  获取订单可以生成的渠道集合
     */
    public static List<JSONObject> getAllChannels() throws Exception {
        // Builds {id, name} pairs from the standard value list svconf_order_001, requesting the
        // range (0, -1). Entries whose value cannot be loaded, or whose value or name is blank,
        // are skipped.
        List<JSONObject> result = new ArrayList<JSONObject>();
        ISortList iSortList = IsoneBaseEngine.standardValueService.getStandardValues("svconf_order_001");
        List<SortListObject> list = iSortList.getRange(0, -1);
        for (SortListObject sobj : list) {
            JSONObject jStandardValueInfo = IsoneBaseEngine.standardValueService.getValue(sobj.getObjid());
            if(jStandardValueInfo == null){
                continue;
            }
            String value = jStandardValueInfo.optString("value");
            String name = jStandardValueInfo.optString("name");
            if (StringUtils.isBlank(value) || StringUtils.isBlank(name)) {
                continue;
            }
            JSONObject jValueInfo = new JSONObject();
            jValueInfo.put("id", value);
            jValueInfo.put("name", name);
            result.add(jValueInfo);
        }
        return result;
    }


    /**
     * 功能说明：订单渠道
     */
    public static String getAttrsName(JSONObject jOrder) throws Exception {
        // Walks every key of the passed object. The key valueId is resolved to a standard value
        // name, or to the default channel name when unknown, and any other key yields its raw
        // string. Each key overwrites the previous result, so the returned string belongs to the
        // last key visited.
        JSONArray jAttrsInfo = jOrder.names();
        List<String> oldAttrsValueIdList = Helper.changeJSONArray2List(jAttrsInfo);
        String value = null;
        JSONObject jStandardValueInfo = null;
        for (String valueId : oldAttrsValueIdList) {
            if (valueId.equals("valueId")) {
                String vId = jOrder.optString(valueId);
                jStandardValueInfo = IsoneBaseEngine.standardValueService.getValue(vId);
                if (null == jStandardValueInfo) {
                    jStandardValueInfo = getDefaultOrderChannelInfo();
                }
                value = jStandardValueInfo.optString("name");
            } else {
                value = jOrder.optString(valueId);
            }
        }
        return value;
    }

    /**
     * 功能说明:获取缺省订单生成渠道
     */
    private static JSONObject getDefaultOrderChannelInfo() throws Exception {
        // Fallback channel used by getChannelInfo and getAttrsName. Each call builds a new object,
        // so callers may modify the result.
        JSONObject jChannel = new JSONObject();
        jChannel.put("id", "emall");
        jChannel.put("name", "商城");
        return jChannel;
    }

    public static void setOrderDescription(JSONObject jOrder, JSONObject jDescription, String modifyUserId) throws Exception {
        if (jOrder == null || jDescription == null) {
            return;
        }
        jDescription.put("lastModifyUserId", modifyUserId);
        jDescription.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("description", jDescription);
    }

    public static JSONObject getLogisticsInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        JSONObject jLogisticsInfo = jOrder.optJSONObject("logisticsInfo");
        if (jLogisticsInfo == null) {
            jLogisticsInfo = new JSONObject();
            jOrder.put("logisticsInfo", jLogisticsInfo);
        }
        return jLogisticsInfo;
    }

    public static void setLogisticsInfo(JSONObject jOrder, JSONObject jLogisticsInfo, String modifyUserId) throws Exception {
        if (jOrder == null || jLogisticsInfo == null) {
            return;
        }
        jLogisticsInfo.put("lastModifyUserId", modifyUserId);
        jLogisticsInfo.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        jOrder.put("logisticsInfo", jLogisticsInfo);
    }


    /**
     * Reads the column list stored on the order. getOrderColumns instead asks
     * orderListDispatchForUpdateOrder to compute the list.
     */
    public static List<String> getOrderColumns_old(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONArray jOrderColumns = jOrder.optJSONArray("orderColumns");
        return Helper.changeJSONArray2List(jOrderColumns);
    }

    public static List<String> getOrderColumns(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        return IsoneOrderEngine.orderListDispatchForUpdateOrder.getOrderColumnList(jOrder);
    }

    /**
     * Stores the converted list. When Helper.changeList2JSONArray returns null, the order is left
     * unchanged.
     */
    public static void setOrderColumns(JSONObject jOrder, List<String> orderColumns) throws Exception {
        JSONArray jOrderColumns = Helper.changeList2JSONArray(orderColumns);
        if (jOrderColumns == null) {
            return;
        }
        jOrder.put("orderColumns", jOrderColumns);
    }

    public static List<String> getOrderOwners(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONArray jOrderColumns = jOrder.optJSONArray("orderOwners");
        return Helper.changeJSONArray2List(jOrderColumns);
    }

    /**
     * Same conversion and null rule as setOrderColumns, applied to the orderOwners key.
     */
    public static void setOrderOwners(JSONObject jOrder, List<String> orderOwners) throws Exception {
        JSONArray jOrderOwners = Helper.changeList2JSONArray(orderOwners);
        if (jOrderOwners == null) {
            return;
        }
        jOrder.put("orderOwners", jOrderOwners);
    }

    /**
     * 功能说明：判断当前订单是否已给过赠送积分
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean hasGiveUserIntegralOfOrder(JSONObject jOrder) throws Exception {
        // Only the exact string 1 counts as given; absent, blank or 0 mean not yet given.
        // doGiveUserIntegralOfOrder writes the flag.
        boolean isGiveUserIntegral = Boolean.FALSE;
        if (jOrder == null) {
            return isGiveUserIntegral;
        }
        String giveUserIntegral = jOrder.optString("giveUserIntegral");
        if (StringUtils.isNotBlank(giveUserIntegral) && giveUserIntegral.equals("1")) {
            isGiveUserIntegral = Boolean.TRUE;
        }
        return isGiveUserIntegral;
    }

    public static void doGiveUserIntegralOfOrder(JSONObject jOrder, boolean doneGive) throws Exception {
        if (jOrder == null) {
            return;
        }
        if (doneGive) {
            jOrder.put("giveUserIntegral", "1");
        } else {
            jOrder.put("giveUserIntegral", "0");
        }
    }

    /**
     * 功能说明：判断当前订单是否已经赠送过礼券
     *
     * @param jOrder
     * @return
     */
    public static boolean hasGiveUserTicketOfOrder(JSONObject jOrder) throws Exception {
        // Mirror of the integral flag, stored under giveUserTicket and written by
        // doGiveUserTicketOfOrder.
        boolean isGiveUserTicket = Boolean.FALSE;
        if (jOrder == null) {
            return isGiveUserTicket;
        }
        String giveUserTicket = jOrder.optString("giveUserTicket");
        if (StringUtils.isNotBlank(giveUserTicket) && giveUserTicket.equals("1")) {
            isGiveUserTicket = Boolean.TRUE;
        }
        return isGiveUserTicket;
    }

    /**
     * 功能说明：判断当前订单是否已经赠送过卡券
     *
     * @param jOrder
     * @return
     */
    public static boolean isExistGiveCardInfo(JSONObject jOrder) throws Exception {
        // True only when giveCardInfo.couponsInfo exists and has at least one element.
        if (jOrder != null) {
            JSONObject jGiveCardInfo = jOrder.optJSONObject("giveCardInfo");
            if (jGiveCardInfo != null) {
                JSONArray jCardInfo = jGiveCardInfo.optJSONArray("couponsInfo");
                if (jCardInfo != null && jCardInfo.length() > 0) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public static void doGiveUserTicketOfOrder(JSONObject jOrder, boolean doneGive) throws Exception {
        if (jOrder == null) {
            return;
        }
        jOrder.put("giveUserTicket", doneGive ? "1" : "0");
    }

    /**
     * getPayState attaches a default pay state, so 0 comes back only for a null states map or when
     * endPayTime is missing. The time is stored as text, and optLong reads it back as a number.
     */
    public static long getEndPayTime(JSONObject states) throws Exception {
        JSONObject state = getPayState(states);
        if (state == null) {
            return 0;
        }
        return state.optLong("endPayTime");
    }

    /**
     * Writes the deadline as a string into the pay state, which getPayState creates when absent.
     */
    public static void setEndPayTime(JSONObject states, long endPayTime) throws Exception {
        JSONObject state = getPayState(states);
        if (state == null) {
            state = new JSONObject();
            states.put("payState", state);
        }
        state.put("endPayTime", String.valueOf(endPayTime));
    }

    /**
     * Auto-sign deadline kept in the process state; 0 when it is absent.
     */
    public static long getEndSignTime(JSONObject states) throws Exception {
        JSONObject state = getProcessState(states);
        if (state == null) {
            return 0;
        }
        return state.optLong("endSignTime");
    }

    /**
     * 设置自动收货的时间
     *
     * @param states
     * @param endPayTime
     * @throws Exception
     */
    public static void setEndSignTime(JSONObject states, long endPayTime) throws Exception {
        // Stored as a string in the process state, which getProcessState creates when absent.
        JSONObject state = getProcessState(states);
        if (state == null) {
            state = new JSONObject();
            states.put("processState", state);
        }
        state.put("endSignTime", String.valueOf(endPayTime));
    }

    /**
     * 下一此的自动 关闭订单的时间
     *
     * @param jOrder 这个是订单当前的状态，没有任何的操作
     * @param time   当前的时间
     * @return
     * @throws Exception
     */
    public static long getNextAutoCloseTime(JSONObject jOrder, long time) throws Exception {
        // The configured auto-close value is multiplied by 1000 before it is added to the given
        // time. For example, time t with 1800 configured gives t + 1,800,000.
        long sysAutoCloseTime = OrderSystemArgusUtil.getOrderAutoCloseTime(jOrder);
        return time + (1000 * sysAutoCloseTime);
    }

    /**
     * Confirmation deadline, stored beside the sign deadline in the process state and read the
     * same way.
     */
    public static long getEndConfirmTime(JSONObject states) throws Exception {
        JSONObject state = getProcessState(states);
        if (state == null) {
            return 0;
        }
        return state.optLong("endConfirmTime");
    }

    public static void setEndConfirmTime(JSONObject states, long endConfirmTime) throws Exception {
        JSONObject state = getProcessState(states);
        if (state == null) {
            state = new JSONObject();
            states.put("processState", state);
        }
        state.put("endConfirmTime", String.valueOf(endConfirmTime));
    }

    public static JSONObject getDeliveryRulesHistoryInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        return jOrder.optJSONObject("deliveryRulesHistoryInfo");
    }

    /**
     * Keeps every delivery rule ever applied, keyed by the millisecond timestamp of the call, so
     * two calls in the same millisecond overwrite each other. The map's own lastModifyUserId and
     * lastModifyTime stamps sit beside those entries, so readers must skip those two keys.
     */
    public static void setDeliveryRulesHistoryInfo(JSONObject jOrder, JSONObject jDeliveryRule, String modifyUserId) throws Exception {
        if (jOrder == null || jDeliveryRule == null) {
            return;
        }
        JSONObject jDeliveryRules = getDeliveryRulesHistoryInfo(jOrder);
        if (jDeliveryRules == null) {
            jDeliveryRules = new JSONObject();
            jOrder.put("deliveryRulesHistoryInfo", jDeliveryRules);
        }
        String modifyTime = String.valueOf(System.currentTimeMillis());
        jDeliveryRules.put("lastModifyUserId", modifyUserId);
        jDeliveryRules.put("lastModifyTime", modifyTime);
        jDeliveryRules.put(modifyTime, jDeliveryRule);
    }

    /**
     * Business rule access is delegated to ObjUseBusinessRuleUtil, with the order as the holding
     * object.
     */
    public static JSONArray getUseBusinessRule(JSONObject jOrder, BusinessRuleType businessRuleType) throws Exception {
        return ObjUseBusinessRuleUtil.getUseBusinessRule(jOrder, businessRuleType);
    }

    public static void setUserBusinessRuleInfo(JSONObject jOrder, JSONArray jNewBusRules, BusinessRuleType busRuleType,
                                               String modifyUserId) throws Exception {
        ObjUseBusinessRuleUtil.setUserBusinessRuleInfo(jOrder, jNewBusRules, busRuleType, modifyUserId);
    }

    /**
     * A null order counts as deleted. Otherwise the result is the boolean isDeleted flag, false
     * when absent.
     */
    public static boolean isDeleted(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return true;
        }
        return jOrder.optBoolean("isDeleted");
    }

    /**
     * Stores a real boolean, unlike the 1/0 string flags used elsewhere in the order.
     */
    public static void setOrderDeleted(JSONObject jOrder, boolean isDeleted) throws Exception {
        jOrder.put("isDeleted", isDeleted);
    }

    /**
     * 功能说明：判断当前订单是否为自提点订单
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean isSinceMentionOrder(JSONObject jOrder) throws Exception {
        // True only when isDeliveryPoint is exactly 1, which setDeliveryPointInfo writes for a
        // non-empty delivery point.
        if (jOrder == null) {
            return Boolean.FALSE;
        }
        String isDeliveryPoint = jOrder.optString("isDeliveryPoint");
        if (StringUtils.isBlank(isDeliveryPoint)) {
            return Boolean.FALSE;
        }
        if (isDeliveryPoint.equals("1")) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    public static JSONObject getAllRateInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return jOrder;
        }
        return jOrder.optJSONObject("priceRateInfo");
    }

    public static void setAllRateInfo(JSONObject jOrder, JSONObject jOrderRateInfo) throws Exception {
        if (jOrder == null || jOrderRateInfo == null) {
            return;
        }
        jOrder.put("priceRateInfo", jOrderRateInfo);
    }

    /**
     * Returns the RMB2INTEGRALRate text. The result is null when the order or its priceRateInfo is
     * missing, and an empty string when only the rate key is absent.
     */
    public static String getRMB2INTEGRALRateInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONObject jAllRateInfo = getAllRateInfo(jOrder);
        if (jAllRateInfo == null) {
            return null;
        }

        return jAllRateInfo.optString("RMB2INTEGRALRate");
    }

    /**
     * Creates priceRateInfo on demand. A blank rate is ignored rather than stored.
     */
    public static void setRMB2INTEGRALRateInfo(JSONObject jOrder, String sRate) throws Exception {
        if (jOrder == null || StringUtils.isBlank(sRate)) {
            return;
        }
        JSONObject jAllRateInfo = getAllRateInfo(jOrder);
        if (jAllRateInfo == null) {
            jAllRateInfo = new JSONObject();
            setAllRateInfo(jOrder, jAllRateInfo);
        }
        jAllRateInfo.put("RMB2INTEGRALRate", sRate);
    }

    /**
     * Stored as the text 1 or 0, and isOrderHandOn treats only 1 as set.
     */
    public static void setOrderHandOn(JSONObject jOrder, boolean handOn) throws Exception {
        if (jOrder == null) {
            return;
        }
        jOrder.put("handOnOrder", handOn ? "1" : "0");
    }

    /**
     * 获得订单是否是手动生成的订单
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean isOrderHandOn(JSONObject jOrder) throws Exception {
        if (jOrder == null)
            return Boolean.FALSE;
        String handOnFlag = jOrder.optString("handOnOrder");
        if (StringUtils.isNotBlank(handOnFlag) && handOnFlag.equals("1")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Created empty and attached on first read, so checkOrderIsFinish sees an empty object rather
     * than null for an unfinished order.
     */
    public static JSONObject getOrderFinishInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return jOrder;
        JSONObject jsonObject = jOrder.optJSONObject("finishInfo");
        if (jsonObject == null) {
            jsonObject = new JSONObject();
            jOrder.put("finishInfo", jsonObject);
        }
        return jsonObject;
    }

    public static void setOrderFinishInfo(JSONObject jOrder, JSONObject jFinishInfo) throws Exception {
        if (jOrder == null) return;
        jOrder.put("finishInfo", jFinishInfo);
    }

    public static JSONObject getOrderCloseInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return jOrder;
        JSONObject jsonObject = jOrder.optJSONObject("closeInfo");
        if (jsonObject == null) {
            jsonObject = new JSONObject();
            jOrder.put("closeInfo", jsonObject);
        }
        return jsonObject;
    }

    public static void setOrderCloseInfo(JSONObject jOrder, JSONObject jCloseInfo) throws Exception {
        if (jOrder == null) return;
        jOrder.put("closeInfo", jCloseInfo);
    }

    /**
     * An order is closed when closeInfo.closeState reads as the integer 1; optInt also accepts the
     * text 1. Reading creates an empty closeInfo when absent.
     */
    public static boolean checkOrderIsClose(JSONObject jOrder) throws Exception {
        JSONObject jCloseInfo = getOrderCloseInfo(jOrder);
        if (jCloseInfo == null || jCloseInfo.length() == 0) {
            return Boolean.FALSE;
        }
        if (jCloseInfo.optInt("closeState") == 1) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Any non-empty finishInfo, whatever its fields, marks the order as finished.
     */
    public static boolean checkOrderIsFinish(JSONObject jOrder) throws Exception {
        JSONObject jFinishInfo = getOrderFinishInfo(jOrder);
        if (jFinishInfo == null || jFinishInfo.length() == 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * The money type accessors use the order directly and require it to be non-null.
     */
    public static String getMoneyTypeName(JSONObject jOrder) throws Exception {
        return jOrder.optString("moneyTypeName");
    }

    public static String getMoneyTypeId(JSONObject jOrder) throws Exception {
        return jOrder.optString("moneyTypeId");
    }

    public static void setMoneyTypeName(JSONObject jOrder, String moneyTypeName) throws Exception {
        jOrder.put("moneyTypeName", moneyTypeName);
    }

    public static void setMoneyTypeId(JSONObject jOrder, String moneyTypeId) throws Exception {
        jOrder.put("moneyTypeId", moneyTypeId);
    }

    /**
     * 记录订单的佣金比例
     *
     * @param jOrder
     * @param jOrderBrokerage
     */
    public static void setOrderBrokerage(JSONObject jOrder, JSONObject jOrderBrokerage) throws JSONException {
        jOrder.put("orderBrokerage", jOrderBrokerage);
    }

    /**
     * 获得订单的佣金比例
     *
     * @param jOrder
     * @return
     */
    public static JSONObject getOrderBrokerage(JSONObject jOrder) {
        return jOrder.optJSONObject("orderBrokerage");
    }

    /**
     * false when hasModify is absent; the order must be non-null.
     */
    public static boolean hasModify(JSONObject jOrder) throws Exception {
        return jOrder.optBoolean("hasModify");
    }


    /**
     * 0 when the order or its reserve object is missing.
     */
    public static long getOrderReserveStartTime(JSONObject jOrder) {
        JSONObject orderReserve = getOrderReserve(jOrder);
        if (orderReserve == null) return 0;
        return orderReserve.optLong("reserveStartTime");
    }

    public static long getOrderReserveEndTime(JSONObject jOrder) {
        JSONObject orderReserve = getOrderReserve(jOrder);
        if (orderReserve == null) return 0;
        return orderReserve.optLong("reserveEndTime");
    }

    public static JSONObject getOrderReserve(JSONObject jOrder) {
        if (jOrder == null) return null;
        return jOrder.optJSONObject("reserve");
    }

    /**
     * Reuses the existing reserve object when present, so other fields in it survive. The two
     * times are stored as numbers and the stamp as text.
     */
    public static void setOrderReserveTime(JSONObject jOrder, long reserveStartTime, long reserveEndTime, String modifyUserId) throws Exception {
        if (jOrder == null) return;

        JSONObject orderReserve = getOrderReserve(jOrder);
        if (orderReserve == null) orderReserve = new JSONObject();
        orderReserve.put("lastModifyUserId", modifyUserId);
        orderReserve.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        orderReserve.put("reserveStartTime", reserveStartTime);
        orderReserve.put("reserveEndTime", reserveEndTime);
        jOrder.put("reserve", orderReserve);
    }

    public static String getScriptFeedback(JSONObject jOrder) throws Exception {
        if (null == jOrder) {
            return null;
        }
        return jOrder.optString("scriptFeedback");
    }

    public static void setScriptFeedback(JSONObject jOrder, String scriptFeedback) throws Exception {
        if (null == jOrder) {
            return;
        }
        jOrder.put("scriptFeedback", scriptFeedback);
    }

    /**
     * Joins the values of cpxScriptFeedback in names() order, each followed by the delimiter, then
     * cuts off the last delimiter. With {a: x, b: y} and the default <BR/>, the result is x<BR/>y.
     * optString never yields null, so every key contributes, empty values included. A null order
     * gives null, and a missing or empty map gives an empty string.
     */
    public static String getCpxScriptFeedback(JSONObject jOrder, String delimiter) throws Exception {
        if (null == jOrder) {
            return null;
        }
        JSONObject jComplexInfo = jOrder.optJSONObject("cpxScriptFeedback");
        if (null == jComplexInfo || jComplexInfo.length() == 0) {
            return "";
        }
        if (null == delimiter) {
            delimiter = "<BR/>";
        }
        JSONArray jComplexKeyArray = jComplexInfo.names();
        StringBuilder sb = new StringBuilder(jComplexKeyArray.length() * 20);
        String subString = null;
        int length = jComplexKeyArray.length();
        for (int i = 0; i < length; i++) {
            subString = jComplexInfo.optString(jComplexKeyArray.optString(i));
            if (null != subString) {
                sb.append(subString);
                sb.append(delimiter);
            }
        }
        length = sb.length();
        if (length > 0) {
            sb.delete(length - delimiter.length(), length);
        }
        return sb.toString();
    }

    /**
     * Keyed feedback. Blank keys or texts are ignored, an empty map is replaced by a new attached
     * one, and an existing key is overwritten.
     */
    public static void setCpxScriptFeedback(JSONObject jOrder, String scriptFeedbackKey, String scriptFeedback) throws Exception {
        if (null == jOrder) {
            return;
        }
        if (StringUtils.isBlank(scriptFeedbackKey) || StringUtils.isBlank(scriptFeedback)) {
            return;
        }
        JSONObject jComplexInfo = jOrder.optJSONObject("cpxScriptFeedback");
        if (null == jComplexInfo || jComplexInfo.length() == 0) {
            jComplexInfo = new JSONObject();
            jOrder.put("cpxScriptFeedback", jComplexInfo);
        }
        jComplexInfo.put(scriptFeedbackKey, scriptFeedback);
    }

    /**
     * A blank key is returned unchanged (null or whitespace) instead of being looked up.
     */
    public static String getScriptFeedback(JSONObject jOrder, String scriptFeedbackKey) throws Exception {
        if (null == jOrder) {
            return null;
        }
        if (StringUtils.isBlank(scriptFeedbackKey)) {
            return scriptFeedbackKey;
        }
        JSONObject jComplexInfo = jOrder.optJSONObject("cpxScriptFeedback");
        if (null == jComplexInfo || jComplexInfo.length() == 0) {
            return "";
        }
        return jComplexInfo.optString(scriptFeedbackKey);
    }

    /**
     * No null check and no creation: the result is null when DynaAttrs is absent, unlike
     * getOrderAttrs.
     */
    public static JSONObject getDynaAttrs(JSONObject jOrder) throws Exception {
        return jOrder.optJSONObject("DynaAttrs");
    }

    public static void setDynaAttrs(JSONObject jOrder, JSONObject jDynaState) throws Exception {
        if (null == jOrder || null == jDynaState) {
            return;
        }
        jOrder.put("DynaAttrs", jDynaState);
    }

    public static void setCPSInfo(JSONObject jOrder, JSONObject jCPSInfo) throws Exception {
        if (null == jOrder || null == jCPSInfo) {
            return;
        }
        jOrder.put("cpsInfo", jCPSInfo);
    }

    /**
     * Returns the stored cpsInfo as it is; null when the order or the key is missing.
     */
    public static JSONObject getCPSInfo(JSONObject jOrder) throws Exception {
        if (null == jOrder) {
            return jOrder;
        }
        return jOrder.optJSONObject("cpsInfo");
    }


    public static void setMergerInfo(JSONObject jOrder, JSONObject mergerInfo) throws Exception {
        if (null == jOrder || null == mergerInfo) {
            return;
        }
        jOrder.put("mergerInfo", mergerInfo);
    }

    public static JSONObject getMergerInfo(JSONObject jOrder) throws Exception {
        if (null == jOrder) {
            return null;
        }
        return jOrder.optJSONObject("mergerInfo");
    }

    /**
     * Rewrites realSkuId on every item in place using OrderItemUtil.getNewestRealSkuId and returns
     * the same object. A null or empty map is returned untouched.
     */
    public static JSONObject getNewestRealSkuIdItems(JSONObject items) throws Exception {
        if (items == null || items.length() == 0) {
            return items;
        }
        JSONArray names = items.names();
        JSONObject item;
        int namesLength = names.length();
        for (int i = 0; i < namesLength; i++) {
            item = items.optJSONObject(names.optString(i));
            item.put("realSkuId", OrderItemUtil.getNewestRealSkuId(item));
        }
        return items;
    }

    public static void setFromPlatformInfo(JSONObject jOrder, JSONObject jFromPlatformInfo) throws Exception {
        if (null == jOrder || null == jFromPlatformInfo) {
            return;
        }
        jOrder.put("fromPlatformInfo", jFromPlatformInfo);
    }

    public static JSONObject getFromPlatformInfo(JSONObject jOrder) throws Exception {
        if (null == jOrder) {
            return jOrder;
        }
        return jOrder.optJSONObject("fromPlatformInfo");
    }

    /**
     * Returns an empty string for a null order, and also when fromOrderId is absent.
     */
    public static String getFromOrderId(JSONObject jOrder) throws Exception {
        if (null == jOrder) {
            return "";
        }
        return jOrder.optString("fromOrderId");
    }

    /**
     * 设置技术服务费率
     *
     * @param jOrder
     * @param technicalServiceFeeRate
     * @throws Exception
     */
    public static void setTechnicalServiceFeeRate(JSONObject jOrder, String technicalServiceFeeRate) throws Exception {
        // Stored as given. This throws on a null order, while the getter below answers a null
        // order with an empty string.
        jOrder.put("technicalServiceFeeRate", technicalServiceFeeRate);
    }

    /**
     * 获取技术服务费率
     *
     * @param jOrder
     * @return
     */
    public static String getTechnicalServiceFeeRate(JSONObject jOrder) throws Exception {
        if (jOrder != null) {
            return jOrder.optString("technicalServiceFeeRate");
        }
        return "";
    }

    /**
     * A buyer review state of br101 returns true without further lookups. Otherwise an appraisal
     * stored for this order and its seller also counts. A null order gives false.
     */
    public static boolean hasAppraised(JSONObject jOrder) throws Exception {
        if (jOrder != null) {
            JSONObject states = getStates(jOrder);
            OrderState buyerReviewState = getBuyerReviewStateValue(states);
            if (buyerReviewState.equals(OrderState.br101)) {
                return true;
            }
            String orderId = getOrderId(jOrder);
            String sellerId = OrderUtil.getSellerId(jOrder);
            JSONObject jAppraise = IsoneCreditEngine.merchantAppraiseService.getAppraise(orderId, sellerId);
            if (jAppraise != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first item that is not virtual decides the result. Its own sku inventory mode is used,
     * or, when that is blank, the product's mode for its real sku. Items after it are never
     * examined.
     */
    public static String getInventoryMode(JSONObject jOrder) throws Exception {
        JSONArray jItems = OrderUtil.getItems(jOrder);

        String merchantId = OrderUtil.getSellerId(jOrder);
        for (int i = 0, length = jItems.length(); i < length; i++) {
            JSONObject jItem = jItems.optJSONObject(i);
            if (jItem == null) {
                continue;
            }
            if (OrderItemUtil.checkItemIsVirtual(jItem)) {
                continue;
            }
            String inventoryMode = OrderItemUtil.getSkuInventoryMode(jItem);
            if (StringUtils.isBlank(inventoryMode)) {
                inventoryMode = ProductUtil.getInventoryMode(OrderItemUtil.getProductId(jItem), OrderItemUtil.getRealSkuId(jItem));

                // The value default is resolved per merchant: whether the merchant works with ERP,
                // together with the third-party ERP docking argument, picks the mode through
                // SkuConfigUtil.
                if (inventoryMode.equals("default")) {
                    boolean isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
                    String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
                    inventoryMode = SkuConfigUtil.getDefaultInventoryMode(isERP, thirdERP);
                }
            }
            return inventoryMode;
        }
        // Reached when every item is null or virtual, in which case the merchant-level default
        // applies.
        boolean isERP = InteractionSysArgumentUtils.getWorkWithERP(merchantId);
        String thirdERP = MerchantSysArgumentUtil.getThirdERPDocking();
        return SkuConfigUtil.getDefaultInventoryMode(isERP, thirdERP);
    }

    /**
     * Six independent digits from SecureRandom, leading zeros kept, for example 047192, giving
     * 10^6 possible codes.
     */
    public static String getValidateCode() throws Exception {
        String validateCode = "";
        Random random = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            String rand = String.valueOf(random.nextInt(10));
            validateCode = validateCode + rand;
        }
        return validateCode;
    }

    /**
     * Seven-digit variant with 10^7 possible codes, used by setNewJItemAndVC once the six-digit
     * space is crowded.
     */
    public static String getValidateCode7() throws Exception {
        String validateCode = "";
        Random random = new SecureRandom();
        for (int i = 0; i < 7; i++) {
            String rand = String.valueOf(random.nextInt(10));
            validateCode = validateCode + rand;
        }
        return validateCode;
    }

    /**
     * Registers a verification code on an item under the key vc_ followed by the code, redrawing
     * until that key is unused. The item's validateCode map is created if absent and attached to
     * the item. The item is returned together with the final code, and the result is null for a
     * null item or a blank code.
     */
    public static JSONObject setNewJItemAndVC(JSONObject jItem, String validateCode) throws Exception {
        if (null == jItem || StringUtils.isBlank(validateCode)) {
            return null;
        }
        JSONObject valCode = jItem.optJSONObject("validateCode");
        if (null == valCode) {
            valCode = new JSONObject();
        }
        int times = 0;
        int valCodeLength = valCode.length();
        // After 700000 redraws, or when the map already held more than 890000 codes on entry,
        // redraws switch to seven digits. valCodeLength is measured once before the loop, so the
        // second condition does not change while looping.
        while (null != valCode.optJSONObject("vc_" + validateCode)) {
            if (++times > 700000 || 890000 < valCodeLength) {
                validateCode = getValidateCode7();
            } else {
                validateCode = getValidateCode();
            }
        }
        // Each code starts unused (whetherHaveUsed 0) and is attributed to user u_0 for both
        // creation and last change.
        JSONObject oneValCode = new JSONObject();
        String currentTime = String.valueOf(System.currentTimeMillis());
        oneValCode.put("createTime", currentTime);
        oneValCode.put("whetherHaveUsed", "0");
        oneValCode.put("lastModifyTime", currentTime);
        oneValCode.put("createUser", "u_0");
        oneValCode.put("lastModifyUser", "u_0");
        oneValCode.put("validateCodeValue", validateCode);

        valCode.put("vc_" + validateCode, oneValCode);
        jItem.put("validateCode", valCode);
        JSONObject returnData = new JSONObject();
        returnData.put("jItem", jItem);
        returnData.put("validateCode", validateCode);
        return returnData;
    }

    /**
     * Replaces the order's items and saves the order as user u_0. If the save succeeds and any
     * item carries a validateCode map, it reloads the order and passes it with the items to
     * VerificationCodeUtil. Errors after the save are printed rather than thrown, while an
     * exception from the save itself propagates.
     */
    public static void updateJItem(JSONObject order, JSONObject jItems) throws Exception {
        if (null == order || null == jItems) {
            return;
        }
        order.put("items", jItems);
        String orderId = order.optString("id");
        if (StringUtils.isNotBlank(orderId)) {
            boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, order, "u_0");
            try {
                if (isOk) {
                    boolean isNeedDeal = false;
                    JSONArray keys = jItems.names();
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.optString(i);
                        JSONObject item = jItems.optJSONObject(key);
                        if (null != item) {
                            JSONObject validateCode = item.optJSONObject("validateCode");
                            if (null != validateCode) {
                                isNeedDeal = true;
                                break;
                            }
                        }
                    }
                    if (isNeedDeal) {
                        VerificationCodeUtil.addVerificationCodeUtil(IsoneOrderEngine.orderService.getOrder(orderId), jItems);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The same save without the verification code step. Returns false for null arguments, a blank
     * order id or a failed save.
     */
    public static boolean updateJItemOnly(JSONObject order, JSONObject jItems) throws Exception {
        boolean isOk = false;
        if (null == order || null == jItems) {
            return isOk;
        }
        order.put("items", jItems);
        String orderId = order.optString("id");
        if (StringUtils.isNotBlank(orderId)) {
            isOk = IsoneOrderEngine.orderService.updateOrder(orderId, order, "u_0");
        }
        return isOk;
    }

    /**
     * Reverses successful pay records of the kind named by rollBackType. A record is processed
     * only when its state is 1, its payInterfaceId is payi_4, payi_2 or payi_5 and equals
     * rollBackType, and its payMoneyAmount is positive. Each processed record and its details are
     * marked isCancelPay Y, its amount is subtracted from the matching priceInfo field pair, and a
     * negated copy with a new payRecId is added.
     */
    public static JSONObject filterPayRecsAndPriceInfoForOrderStateP111(JSONObject jOrder, String rollBackType) throws Exception {
        if (null == jOrder) {
            return jOrder;
        }
        // Deep copy made by serialising the order, and returned if anything below throws. By then
        // the passed order may already hold part of the changes, so the returned object, not the
        // argument, is the one to use afterwards.
        JSONObject oldOrder = new JSONObject(jOrder.toString());
        try {
            JSONObject payRecs = jOrder.optJSONObject("payRecs");
            JSONObject jPriceInfo = jOrder.optJSONObject("priceInfo");
            String aliasCode = jOrder.optString("aliasCode");
            if (null != payRecs) {
                JSONArray payArray = payRecs.names();
                BigDecimal fTotalRemovePayMoney = new BigDecimal(0);
                BigDecimal totalRemovePayMoney = new BigDecimal(0);

                //添加新的支付
                JSONArray createNewPayArray = new JSONArray();
                // Finds the highest numeric suffix among the existing record keys by parsing, from
                // each key, the characters from aliasCode.length()-3 up to aliasCode.length().
                // With a 19-character alias code, positions 16 to 18 of each key are read, so a
                // key ending in 017 gives 17. Reversal records then get maxKey+1, maxKey+2 and so
                // on.
                long maxKey = 0;
                for (int m = 0; m < payArray.length(); m++) {
                    payRecs.optJSONObject(payArray.optString(m));
                    long keyLong = Long.parseLong(payArray.optString(m).substring(
                            aliasCode.length() - 3, aliasCode.length()));
                    if (keyLong > maxKey) {
                        maxKey = keyLong;
                    }
                }
                for (int i = 0; i < payArray.length(); i++) {
                    String key = payArray.optString(i);
                    JSONObject payJson = payRecs.optJSONObject(key);
                    if (null != payJson) {
                        String payType = payJson.optString("payInterfaceId");
                        String payState = payJson.optString("state");
                        String fPayMoneyAmount = payJson.optString("fPayMoneyAmount");
                        String payMoneyAmount = payJson.optString("payMoneyAmount");
                        long payMoneyAmountLong = payJson.optLong("payMoneyAmount");

                        // payType and payState come from optString, so absent fields compare as
                        // empty strings and the record is skipped.
                        if (payState.equals("1") && (payType.equals("payi_4") || payType.equals("payi_2") || payType.equals("payi_5")) && payType.equals(rollBackType)) {
                            if (payMoneyAmountLong > 0) {
                                payJson.put("isCancelPay", "Y");
                                JSONArray jPayDetails = payJson.optJSONArray("payDetails");
                                if (null != jPayDetails) {
                                    for (int f = 0; f < jPayDetails.length(); f++) {
                                        JSONObject jPayDetail = jPayDetails.optJSONObject(f);
                                        jPayDetail.put("isCancelPay", "Y");
                                    }
                                }

                                BigDecimal fPayMoneyAmountBd = new BigDecimal(fPayMoneyAmount);
                                BigDecimal payMoneyAmountBd = new BigDecimal(payMoneyAmount);

                                fTotalRemovePayMoney = fTotalRemovePayMoney.add(fPayMoneyAmountBd);
                                totalRemovePayMoney = totalRemovePayMoney.add(payMoneyAmountBd);

                                // Interface to price-field mapping: payi_4 adjusts
                                // integralPayPrice and fIntegralPayPrice, payi_2 the ticket pair,
                                // and payi_5 the card pair.
                                if (payType.equals("payi_4")) {
                                    getNewPrice(jPriceInfo, payMoneyAmountBd, fPayMoneyAmountBd, "integralPayPrice", "fIntegralPayPrice");
                                } else if (payType.equals("payi_2")) {
                                    getNewPrice(jPriceInfo, payMoneyAmountBd, fPayMoneyAmountBd, "ticketPayPrice", "fTicketPayPrice");
                                } else if (payType.equals("payi_5")) {
                                    getNewPrice(jPriceInfo, payMoneyAmountBd, fPayMoneyAmountBd, "cardPayPrice", "fCardPayPrice");
                                }

                                maxKey = maxKey + 1;
                                addNewPay(createNewPayArray, payJson, aliasCode, maxKey);

                                // The totals move in opposite directions, each floored at 0: paid
                                // totals drop and need-to-pay totals rise by the reversed amount.
                                // For example, totalOrderPayPrice 5000, totalOrderNeedPayPrice 0,
                                // fTotalOrderPayPrice 50.00 and fTotalOrderNeedPayPrice 0.00 with
                                // a 2000 / 20.00 record become 3000, 2000, 30.0 and 20.0. A blank
                                // fTotalOrderPayPrice throws, and the copy taken before any change
                                // is returned.
                                String fTotalOrderPayPrice = jPriceInfo.optString("fTotalOrderPayPrice");
                                BigDecimal fTotalOrderPayPriceBd = new BigDecimal(fTotalOrderPayPrice);
                                BigDecimal newFTotalOrderPayPriceBd = fTotalOrderPayPriceBd.subtract(fPayMoneyAmountBd);
                                double newFTotalOrderPayPrice = newFTotalOrderPayPriceBd.doubleValue();

                                if (0 > newFTotalOrderPayPrice) {
                                    newFTotalOrderPayPrice = 0.00;
                                }

                                jPriceInfo.put("fTotalOrderPayPrice", newFTotalOrderPayPrice);
                                long totalOrderNeedPayPriceLong = jPriceInfo.optLong("totalOrderNeedPayPrice");
                                BigDecimal totalOrderNeedPayPriceBd = new BigDecimal(totalOrderNeedPayPriceLong);
                                BigDecimal newTotalOrderNeedPayPriceBd = totalOrderNeedPayPriceBd.add(payMoneyAmountBd);
                                long newTotalOrderNeedPayPriceLong = newTotalOrderNeedPayPriceBd.longValue();

                                if (0 > newTotalOrderNeedPayPriceLong) {
                                    newTotalOrderNeedPayPriceLong = 0;
                                }
                                jPriceInfo.put("totalOrderNeedPayPrice", newTotalOrderNeedPayPriceLong);

                                long totalOrderPayPriceLong = jPriceInfo.optLong("totalOrderPayPrice");
                                BigDecimal totalOrderPayPriceBd = new BigDecimal(totalOrderPayPriceLong);
                                BigDecimal newTotalOrderPayPriceBd = totalOrderPayPriceBd.subtract(payMoneyAmountBd);
                                long newTotalOrderPayPriceLong = newTotalOrderPayPriceBd.longValue();

                                if (0 > newTotalOrderPayPriceLong) {
                                    newTotalOrderPayPriceLong = 0;
                                }
                                jPriceInfo.put("totalOrderPayPrice", newTotalOrderPayPriceLong);
                                // Only this float total gets a 0.00 default when blank, so it can
                                // be parsed even when it was never set.
                                String fTotalOrderNeedPayPrice = jPriceInfo.optString("fTotalOrderNeedPayPrice");
                                if (StringUtils.isBlank(fTotalOrderNeedPayPrice)) {
                                    fTotalOrderNeedPayPrice = "0.00";
                                }
                                BigDecimal fTotalOrderNeedPayPriceBd = new BigDecimal(fTotalOrderNeedPayPrice);
                                BigDecimal newFTotalOrderNeedPayPriceBd = fTotalOrderNeedPayPriceBd.add(fPayMoneyAmountBd);
                                double newFTotalOrderNeedPayPrice = newFTotalOrderNeedPayPriceBd.doubleValue();
                                if (0 > newFTotalOrderNeedPayPrice) {
                                    newFTotalOrderNeedPayPrice = 0.00;
                                }
                                jPriceInfo.put("fTotalOrderNeedPayPrice", newFTotalOrderNeedPayPrice);
                            } else {
                                continue;
                            }
                        }
                    }
                }
                // Reversal records are put into payRecs only after the scan finishes, each keyed
                // by its new payRecId.
                for (int f = 0; f < createNewPayArray.length(); f++) {
                    JSONObject createNewPay = createNewPayArray.optJSONObject(f);
                    String payRecId = createNewPay.optString("payRecId");
                    payRecs.put(payRecId, createNewPay);
                }
            }
            return jOrder;
        } catch (Exception ex) {
            // On failure, the stack trace and a marker line are printed, and the copy taken before
            // any change is returned.
            ex.printStackTrace();
            System.out.print("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~先取消后支付过滤数据出现异常");
            return oldOrder;
        }
    }

    /**
     * Subtracts a reversed payment from one priceInfo field pair. The long field drops by
     * payMoneyAmountBd, and the string field, parsed as BigDecimal, drops by fPayMoneyAmountBd.
     * Both are floored at 0 and the second is stored as a double, so integralPayPrice 1500 minus
     * 2000 becomes 0. A blank field name skips that half, and a blank or non-numeric string value
     * throws NumberFormatException.
     */
    public static void getNewPrice(JSONObject jPriceInfo, BigDecimal payMoneyAmountBd, BigDecimal fPayMoneyAmountBd, String payPriceStr, String payPriceDou) throws Exception {
        if (StringUtils.isNotBlank(payPriceStr)) {
            long integralPayPriceLong = jPriceInfo.optLong(payPriceStr);
            BigDecimal integralPayPriceBd = new BigDecimal(integralPayPriceLong);
            BigDecimal newIntegralPayPriceBd = integralPayPriceBd.subtract(payMoneyAmountBd);
            long newIntegralPayPriceLong = newIntegralPayPriceBd.longValue();
            if (0 > newIntegralPayPriceLong) {
                newIntegralPayPriceLong = 0;
            }
            jPriceInfo.put(payPriceStr, newIntegralPayPriceLong);
        }

        if (StringUtils.isNotBlank(payPriceDou)) {
            String fIntegralPayPrice = jPriceInfo.optString(payPriceDou);
            BigDecimal fIntegralPayPriceBd = new BigDecimal(fIntegralPayPrice);
            BigDecimal newFIntegralPayPriceBd = fIntegralPayPriceBd.subtract(fPayMoneyAmountBd);
            double newFIntegralPayPrice = newFIntegralPayPriceBd.doubleValue();

            if (0 > newFIntegralPayPrice) {
                newFIntegralPayPrice = 0;
            }
            jPriceInfo.put(payPriceDou, newFIntegralPayPrice);
        }
    }

    /**
     * Builds the reversing record for oldPay as a deep copy. In the copy, moneyAmount and
     * payMoneyAmount are negated, and fMoneyAmount and fPayMoneyAmount get a leading minus, so
     * 20.00 becomes -20.00. Each payDetails entry of the copy is changed the same way, and the
     * original record is left untouched.
     */
    public static void addNewPay(JSONArray createNewPayArray, JSONObject oldPay, String aliasCode, long maxKey) throws Exception {
        //数值取反
        long moneyAmount = -oldPay.optLong("moneyAmount");
        long payMoneyAmount = -oldPay.optLong("payMoneyAmount");
        String fMoneyAmount = "-" + oldPay.optString("fMoneyAmount");
        String fPayMoneyAmount = "-" + oldPay.optString("fPayMoneyAmount");

        JSONObject createNewPay = new JSONObject(oldPay.toString());
        createNewPay.put("moneyAmount", moneyAmount);
        createNewPay.put("payMoneyAmount", payMoneyAmount);
        createNewPay.put("fMoneyAmount", fMoneyAmount);
        createNewPay.put("fPayMoneyAmount", fPayMoneyAmount);

        JSONArray jPayDetails = createNewPay.optJSONArray("payDetails");
        //最新的支付时间
        long currentTime = System.currentTimeMillis();

        // Every reversed detail takes the current time as pay and create time, and the record
        // takes it as lastModifyTime, all from one clock reading.
        for (int m = 0; jPayDetails != null && m < jPayDetails.length(); m++) {
            JSONObject jPD = jPayDetails.optJSONObject(m);
            //数值取反
            long payMoneyAmountPD = -jPD.optLong("payMoneyAmount");
            long moneyAmountPD = -jPD.optLong("moneyAmount");
            String fMoneyAmountPD = "-" + jPD.optString("fMoneyAmount");
            String fPayMoneyAmountPD = "-" + jPD.optString("fPayMoneyAmount");

            jPD.put("moneyAmount", moneyAmountPD);
            jPD.put("payMoneyAmount", payMoneyAmountPD);
            jPD.put("fMoneyAmount", fMoneyAmountPD);
            jPD.put("fPayMoneyAmount", fPayMoneyAmountPD);

            jPD.put("payTime", currentTime);
            jPD.put("createTime", currentTime);
        }

        createNewPay.put("lastModifyTime", currentTime);

        // The new id is the alias code without its first two characters. When maxKey is 0 or less,
        // 01 is appended; otherwise the last character is replaced by maxKey. With alias
        // 1234567890123456789 and maxKey 18, the trimmed code is 34567890123456789 and the id is
        // 3456789012345678 followed by 18.
        String payRecId = "";
        String aliasCodeSub = aliasCode.substring(2, aliasCode.length());
        if (maxKey <= 0) {
            payRecId = aliasCodeSub + "01";
        } else {
            payRecId = aliasCodeSub.substring(0, aliasCodeSub.length() - 1) + String.valueOf(maxKey);
        }

        createNewPay.put("payRecId", payRecId);
        createNewPayArray.put(createNewPay);
    }

    /**
     * Queues the order for ERP recording through interactionService.addRecordOrder when its
     * merchant works with ERP and at least one pay record has state 1 and a positive
     * payMoneyAmount. Every failure, including an order without payRecs, is printed and swallowed.
     */
    public static void orderRecord(String orderId) {
        try {
            if (StringUtils.isBlank(orderId)) {
                return;
            }
            //获得订单数据
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (null == jOrder) {
                return;
            }
            String merchantId = jOrder.optString("merchantId");
            if (StringUtils.isBlank(merchantId) || !InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
                return;
            }
            JSONObject jPayRecs = jOrder.optJSONObject("payRecs");
            JSONArray payRecsKeys = jPayRecs.names();
            boolean isDeal = false;
            for (int i = 0; i < payRecsKeys.length(); i++) {
                String key = payRecsKeys.getString(i);
                JSONObject jPay = jPayRecs.optJSONObject(key);
                String state = jPay.optString("state");
                long payMoneyAmount = jPay.optLong("payMoneyAmount");
                if ("1".equals(state) && 0 < payMoneyAmount) {
                    isDeal = true;
                    break;
                }
            }
            if (isDeal) {
                IsoneInteractionEngine.interactionService.addRecordOrder(orderId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 请求快递100发货数据，处理订单已签收状态
     *
     * @param orderId
     * @param request
     * @param jOther
     * @return
     */
    public static boolean orderStateUpdateForKD100(String orderId, String waybillNumber, HttpServletRequest request, JSONObject jOther) {
        // Confirms that the order exists, then signs it as user u_0 with a fixed description
        // naming the 快递100 source. The result is true only when ordersSign reports state ok, and
        // exceptions are printed and reported as false.
        try {
            JSONObject jOldOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (null == jOldOrder) {
                return false;
            }
            JSONObject jResult = ordersSign(orderId, waybillNumber, "u_0", "后台系统自动签收（由快递100返回）", request, jOther);
            if (null == jResult) {
                return false;
            }
            String state = jResult.optString("state");
            if (!"ok".equals(state)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 订单签收
     *
     * @param orderId      订单ID
     * @param waybillID    运单号
     * @param userId       操作人
     * @param description  全局状态变更原因
     * @param request
     * @param jOther       签收信息传参(物流接口返回必须的一些数据)
     * @throws
     */
    public static JSONObject ordersSign(String orderId, String waybillID, String userId, String description, HttpServletRequest request, JSONObject jOther) throws Exception {
        // Result codes: -1 blank order or user, -2 order not found, -3 no merchantId, -4 blank
        // description, -5 no states, -6 no processState, -7 not in p102, -15 exception, 0 success.
        // For an ERP merchant the call is forwarded and its result returned unchanged, by waybill
        // when one is given and otherwise for every pack order of this order.
        JSONObject jResult = new JSONObject();
        boolean isSuccess = false;
        try {
            if (StringUtils.isBlank(orderId) || StringUtils.isBlank(userId)) {
                jResult.put("state", "no");
                jResult.put("message", "-1");
                jResult.put("description", "传人参数不完整");
                return jResult;
            }
            JSONObject jOldOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            if (null == jOldOrder) {
                jResult.put("state", "no");
                jResult.put("message", "-2");
                jResult.put("description", "订单不存在");
                return jResult;
            }
            String merchantId = jOldOrder.optString("merchantId");
            if (StringUtils.isBlank(merchantId)) {
                jResult.put("state", "no");
                jResult.put("message", "-3");
                jResult.put("description", "订单不存在对应商家");
                return jResult;
            }
            //ERP逻辑处理
            boolean isErp = OrderHelper.checkWorkWithERP(merchantId);
            if (isErp) {
                if (StringUtils.isNotBlank(waybillID)) {
                    jResult = sendERPSignByWaybillID(merchantId, waybillID, jOther);
                } else {
                    jResult = sendErpSignByOrder(jOldOrder, jOther);
                    isSuccess = true;
                }
                return jResult;
            }

            //非ERP逻辑处理
            if (StringUtils.isBlank(description) || StringUtils.isBlank(userId)) {
                jResult.put("state", "no");
                jResult.put("message", "-4");
                jResult.put("description", "传入参数不完整");
                return jResult;
            }
            // The local path checks processState on the freshly loaded order, and only an order in
            // p102 may be signed.
            JSONObject jOldStates = jOldOrder.optJSONObject("states");
            if (null == jOldStates) {
                jResult.put("state", "no");
                jResult.put("message", "-5");
                jResult.put("description", "订单状态不完整");
                return jResult;
            }
            JSONObject jProcessState = jOldStates.optJSONObject("processState");
            if (null == jProcessState) {
                jResult.put("state", "no");
                jResult.put("message", "-6");
                jResult.put("description", "订单处理状态不完整");
                return jResult;
            }
            String oldState = jProcessState.optString("state");
            if (OrderState.p102.name().equals(oldState)) {
                Object OrderStateTypeObj = new Object();
                Object OrderStateObj = new Object();
                OrderStateTypeObj = OrderStateType.processState;
                OrderStateObj = OrderState.p112;
                // Local sign-off moves processState from p102 to p112 and writes an OLT107 log
                // entry in a single orderLogService call. Any other current state yields -7.
                IsoneOrderEngine.orderLogService.updateOrderStateAndAddLog(request, userId, orderId,
                        (OrderStateType) OrderStateTypeObj, (OrderState) OrderStateObj, OrderLogType.OLT107,
                        description, MerchantType.common);
                isSuccess = true;
                jResult.put("state", "ok");
                jResult.put("message", "0");
                jResult.put("description", "操作成功");
                return jResult;
            }
            jResult.put("state", "no");
            jResult.put("message", "-7");
            jResult.put("description", "订单不是已出库状态");
            return jResult;
        } catch (Exception ex) {
            ex.printStackTrace();
            jResult.put("state", "no");
            jResult.put("message", "-15");
            jResult.put("description", "操作异常");
            return jResult;
        }
    }

    /**
     * 运单签收操作
     *
     * @param merchantId 商家ID
     * @param waybillID  运单号
     * @param jOther     签收信息传参(物流接口返回必须的一些数据)
     * @return
     * @throws Exception
     */
    public static JSONObject sendERPSignByWaybillID(String merchantId, String waybillID, JSONObject jOther) throws Exception {
        // Result codes: -8 missing argument or merchant without ERP, -9 no orderSign2ERP URL
        // configured for the merchant, -10 blank reply, -11 reply without success (the description
        // comes from the matching error), -12 exception, 0 success.
        JSONObject jResult = new JSONObject();
        boolean isSuccess = false;
        try {
            if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(waybillID) || !OrderHelper.checkWorkWithERP(merchantId)) {
                jResult.put("state", "no");
                jResult.put("message", "-8");
                jResult.put("description", "数据参数不完整");
                return jResult;
            }
            //解析物流接口传入参数
            String collectedDate = "", deliveryTime = "", thePersonWhoSigned = "";
            // Courier data is optional and comes from jOther. Absent fields become empty strings
            // in the payload.
            if (null != jOther) {
                collectedDate = jOther.optString("collectedDate");//揽件日期
                deliveryTime = jOther.optString("deliveryTime");//签收日期
                thePersonWhoSigned = jOther.optString("thePersonWhoSigned");//签收人
            }
            // The payload is a one-element array that describes this waybill with status 0.
            JSONArray jCodeArray = new JSONArray();
            JSONObject jCode = new JSONObject();
            jCode.put("waybillNumber", waybillID);
            jCode.put("status", "0");
            jCode.put("collectedDate", collectedDate);
            jCode.put("deliveryTime", deliveryTime);
            jCode.put("thePersonWhoSigned", thePersonWhoSigned);
            jCodeArray.put(jCode);
            String ucAppId = OrderUtil.getSysArgumentValue("ucAppId");
            String ucAppKey = OrderUtil.getSysArgumentValue("ucAppKey");
            String sysArgumentKey = "orderSign2ERP";
            String url = InteractionSysArgumentUtils.getERPUrl(merchantId,sysArgumentKey);
            if (StringUtils.isBlank(url)) {
                System.out.println("........sysArgumentKey........." + sysArgumentKey + "...is not made");
                jResult.put("state", "no");
                jResult.put("message", "-9");
                jResult.put("description", "订单签收系统参数未配置");
                return jResult;
            }
            // A fresh 8-character alphanumeric iv is drawn on each call. It is passed to encSign
            // together with ucAppKey and is also sent as its own request parameter, alongside code
            // and ucAppId.
            String iv = RandomStringUtils.randomAlphanumeric(8);
            String code = encSign(ucAppKey, jCodeArray.toString(), iv);
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("code", code);
            paramMap.put("ucAppId", ucAppId);
            paramMap.put("iv", iv);
            String strResult = execute(paramMap, url);
            if (StringUtils.isBlank(strResult)) {
                jResult.put("state", "no");
                jResult.put("message", "-10");
                jResult.put("description", "对接返回数据失败");
                return jResult;
            }
            // The reply must be JSON, and its boolean success field decides the outcome. A reply
            // that is not JSON throws into the -12 branch.
            JSONObject jResultJson = new JSONObject(strResult);
            isSuccess = jResultJson.optBoolean("success");
            if (isSuccess) {
                jResult.put("state", "ok");
                jResult.put("message", "0");
                jResult.put("description", "操作成功");
            } else {
                JSONArray errorInfo = jResultJson.optJSONArray("errorArray");
                String msg = getErrorMessageByWaybillNumber(errorInfo, waybillID);
                jResult.put("state", "no");
                jResult.put("message", "-11");
                jResult.put("description", msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            jResult.put("state", "no");
            jResult.put("message", "-12");
            jResult.put("description", "操作异常");
        }
        return jResult;
    }

    /**
     * 获得运单出现的异常信息
     *
     * @param jErrorInfo   异常信息集合
     * @param waybillNumber 运单号
     * @return
     * @throws Exception
     */
    private static String getErrorMessageByWaybillNumber(JSONArray jErrorInfo, String waybillNumber) {
        // Scans the error array for entries whose id equals the waybill number, and when several
        // match, the last one's error text wins. No match, or no array, leaves 未知异常.
        String msg = "未知异常";
        if (jErrorInfo != null) {
            for (int i = 0; i < jErrorInfo.length(); i++) {
                JSONObject jError = jErrorInfo.optJSONObject(i);
                if (jError.optString("id").equals(waybillNumber)) {
                    msg = jError.optString("error");
                }
            }
        }
        return msg;
    }

    /**
     * 发送订单签收操作
     *
     * @param jOrder
     * @param jOther
     * @return
     * @throws Exception
     */
    public static JSONObject sendErpSignByOrder(JSONObject jOrder, JSONObject jOther) throws Exception {
        // Signs every pack order linked to this order through sendERPSignByWaybillID and counts
        // successes and failures. A pack fails when its reference is null or has no id, when it
        // has no logistics info or no waybillID, or when the ERP call fails or throws. Only ERP
        // failures and exceptions set the failure reason, and later ones overwrite earlier ones.
        String merchantId = jOrder.optString("merchantId");
        JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(merchantId) || !OrderHelper.checkWorkWithERP(merchantId)) {
            jResult.put("state", "no");
            jResult.put("message", "-13");
            jResult.put("description", "商家不存在或未开启ERP");
            return jResult;
        }

        // -13 is returned for a merchant without ERP, and -14 for an order without pack
        // references.
        JSONArray jOrderRefArrays = OrderRefInfoUtils.getOrderRefInfoArrayByOrderType(jOrder, RefOrderType.pack);
        if (null == jOrderRefArrays || jOrderRefArrays.length() == 0) {
            jResult.put("state", "no");
            jResult.put("message", "-14");
            jResult.put("description", "订单不存在包裹单");
            return jResult;
        }

        int length = jOrderRefArrays.length();
        JSONObject jId2aliasCode = null;

        String packOrderId = null;
        JSONObject packOrder = null;
        JSONObject packLogisticsInfo = null;
        String waybillID = null;

        int successCount = 0;
        int failCount = 0;
        String descriptionStr = "";

        for (int j = 0; j < jOrderRefArrays.length(); j++) {
            try {
                jId2aliasCode = jOrderRefArrays.optJSONObject(j);
                if (jId2aliasCode == null) {
                    failCount++;
                    continue;
                }

                packOrderId = jId2aliasCode.optString("id");
                if (StringUtils.isBlank(packOrderId)) {
                    failCount++;
                    continue;
                }
                packOrder = IsoneOrderEngine.orderService.getOrder(packOrderId);
                // getLogisticsInfo returns null for a pack order that cannot be loaded and
                // otherwise creates an empty logistics object. A missing pack is therefore caught
                // here, and an empty one by the waybill check.
                packLogisticsInfo = getLogisticsInfo(packOrder);
                if (packLogisticsInfo == null) {
                    failCount++;
                    continue;
                }
                waybillID = packLogisticsInfo.optString("waybillID");
                if (StringUtils.isBlank(waybillID)) {
                    failCount++;
                    continue;
                }
                JSONObject json = sendERPSignByWaybillID(merchantId, waybillID, jOther);
                String state = json.optString("state");
                if ("ok".equals(state)) {
                    successCount++;
                } else {
                    failCount++;
                    descriptionStr = json.optString("description");
                    continue;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                failCount++;
                descriptionStr = "操作异常";
                continue;
            }
        }

        // Every pack must succeed for state ok. For example, three packs with two signed and one
        // without a waybillID give message 1 and 签收包裹成功个数:2;失败个数:1;失败原因: with an empty reason,
        // because a missing waybill does not record one.
        if (failCount == 0) {
            jResult.put("state", "ok");
            jResult.put("message", "0");
            jResult.put("description", "操作成功");
        } else {
            jResult.put("state", "no");
            jResult.put("message", "1");
            jResult.put("description", "签收包裹成功个数:" + successCount + ";失败个数:" + failCount + ";失败原因:" + descriptionStr);
        }
        return jResult;
    }

    /**
     * 订单验证码商品自动出库以及自动签收
     *
     * @param jOrder
     * @param toState     修改状态
     * @param ip          操作ip
     * @param userId      操作人
     * @return
     * @throws Exception
     */
    public static JSONObject verificationCodeOrderAutoSign(JSONObject jOrder, String toState, String ip, String userId) throws Exception {
        JSONObject jResult = new JSONObject();
        if (null == jOrder) {
            jResult.put("state", "fail");
            jResult.put("message", "-1");
            jResult.put("description", "订单对象不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(toState)) {
            jResult.put("state", "fail");
            jResult.put("message", "-9");
            jResult.put("description", "修改状态不能为空");
            return jResult;
        }
        String merchantId = jOrder.optString("merchantId");
        if (InteractionSysArgumentUtils.getWorkWithERP(merchantId)) {
            jResult.put("state", "fail");
            jResult.put("message", "-2");
            jResult.put("description", "该商家启用了ERP不可自动出库/签收");
            return jResult;
        }
        if (StringUtils.isBlank(ip)) {
            ip = "127.0.0.1";
        }
        String orderId = jOrder.optString("id");
        JSONObject states = getStates(jOrder);
        OrderState payState = getPayStateValue(states);
        OrderState processState = getProcessStateValue(states);
        if (!OrderState.p201.equals(payState)) {
            jResult.put("state", "fail");
            jResult.put("message", "-3");
            jResult.put("description", "订单未支付");
            return jResult;
        }

        if (OrderState.p111.equals(processState)) {
            jResult.put("state", "fail");
            jResult.put("message", "-8");
            jResult.put("description", "订单已取消");
            return jResult;
        }

        JSONObject jItems = jOrder.optJSONObject("items");
        if (null == jItems) {
            jResult.put("state", "fail");
            jResult.put("message", "-4");
            jResult.put("description", "订单商品行为空");
            return jResult;
        }

        // Every item must carry a validateCode map whose entry count equals the item's amount, and
        // the first failing item stops the scan with -4, -5 or -6. An empty items map leaves
        // isNeedDeal false with an empty message and description, so that case also ends as fail.
        Iterator<String> it = jItems.keys();
        boolean isNeedDeal = false;
        String resultAmount = "";
        String resultDescription = "";
        while (it.hasNext()) {
            String key = it.next();
            JSONObject jItem = jItems.optJSONObject(key);
            if (null == jItem) {
                isNeedDeal = false;
                resultAmount = "-4";
                resultDescription = "订单商品行为空";
                break;
            }

            JSONObject jValidateCode = jItem.optJSONObject("validateCode");
            if (null == jValidateCode) {
                isNeedDeal = false;
                resultAmount = "-5";
                resultDescription = "订单存在非验证码消费商品";
                break;
            }

            JSONArray jValidateCodeArry = jValidateCode.names();
            if (null == jValidateCodeArry) {
                isNeedDeal = false;
                resultAmount = "-5";
                resultDescription = "订单存在非验证码消费商品";
                break;
            }
            // For example, an item with amount 3 and two codes fails; the number of code keys and
            // the amount must agree exactly.
            int vcCount = jValidateCodeArry.length();
            int amount = jItem.optInt("amount");
            if (amount != vcCount) {
                isNeedDeal = false;
                resultAmount = "-6";
                resultDescription = "订单商品行验证码数与实际购买数不相等";
                break;
            }
            isNeedDeal = true;
        }

        // The target state name must be an OrderState constant; an unknown name throws inside the
        // try and ends as -7. The log entry records ip, user, real name, time and the old value,
        // all taken before the update.
        if (isNeedDeal) {
            try {
                String toStateType = "processState";
                OrderStateType toOrderStateType = OrderStateType.valueOf(toStateType);
                OrderState toOrderState = OrderState.valueOf(toState);
                JSONObject jUpdateStateLog = new JSONObject();
                jUpdateStateLog.put("ip", ip);
                JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
                String realName = UserUtil.getRealName(jUser);
                jUpdateStateLog.put("userId", userId);
                jUpdateStateLog.put("realName", realName);
                jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
                jUpdateStateLog.put("description", "验证码使用后台自动调整订单状态为已签收(验证码消费商品)");
                OrderState oldOrderState = toOrderStateType.getState(jOrder);
                jUpdateStateLog.put("oldValue", oldOrderState.getDesc());
                jUpdateStateLog.put("oldValueId", oldOrderState.name());
                IsoneOrderEngine.orderService.updateOrderState(jOrder, toOrderStateType, toOrderState, userId, MerchantType.common, null);
                String newValue = "";
                String newValueId = "";
                // For p102 and p112 the new value is labelled directly. For any other target, the
                // order is reloaded, OrderStateAutoDealHelper runs on the passed order, and the
                // process state of the reloaded copy is reported.
                if (OrderState.p102.equals(toOrderState)) {
                    newValue = "已出库";
                    newValueId = toState;
                } else if (OrderState.p112.equals(toOrderState)) {
                    newValue = "已签收";
                    newValueId = toState;
                } else {
                    JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(orderId);
                    OrderStateAutoDealHelper.doOrderStateAutoDeal(null, jOrder, userId, "");
                    OrderState newOrderState = toOrderStateType.getState(jNewOrder);
                    newValue = newOrderState.getDesc();
                    newValueId = newOrderState.name();
                }
                jUpdateStateLog.put("newValue", newValue);
                jUpdateStateLog.put("newValueId", newValueId);
                IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT107, jUpdateStateLog);
                jResult.put("state", "ok");
                jResult.put("message", "0");
                jResult.put("description", "订单修改成功");
            } catch (Exception ex) {
                ex.printStackTrace();
                jResult.put("state", "fail");
                jResult.put("message", "-7");
                jResult.put("description", "订单自动状态修改出现异常");
            }
        } else {
            jResult.put("state", "fail");
            jResult.put("message", resultAmount);
            jResult.put("description", resultDescription);
        }
        return jResult;
    }

    /**
     * 判断所有的验证码是否都已使用
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean isAllValidateCodeHasUsed(JSONObject jOrder) throws Exception {
        // True when every code on every item has a whetherHaveUsed value ending in 1. Items
        // without codes are ignored, so an order with no codes at all reports true.
        JSONArray items = getItems(jOrder);
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            JSONObject jValidateCode = jItem.optJSONObject("validateCode");
            if (null == jValidateCode) {
                continue;
            }
            Map map = jValidateCode.getObjectMap();
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                JSONObject jCode = (JSONObject) entry.getValue();
                String whetherHaveUsed = jCode.optString("whetherHaveUsed");
                if (!whetherHaveUsed.endsWith("1")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * UCenter 获得用户未完成订单
     *
     * @param userId
     * @param invertOrderByCreateTime
     * @return
     * @throws Exception
     */
    public static List<JSONObject> getUserUnProcessOrders(String userId, String invertOrderByCreateTime) throws Exception {
        // Reads the user's c_o_u_1000 / all list in batches of five, keeps the orders for which
        // checkOrderIsUnProcess holds, and sorts them by createTime in ascending order. Returns
        // null when the list is empty, and an empty list when no order qualifies.
        List<JSONObject> result = null;
        ISortList isList = IsoneOrderEngine.orderService.getList(userId, "c_o_u_1000", "all");
        int count = (int) isList.getSize();
        if (count > 0) {
            result = new Vector<JSONObject>();
            int start = 0;
            // Batch trace for 12 entries: getRange is called with (0, 5), (5, 5) and (10, 2), and
            // the loop ends once start reaches 12.
            int index = 5;
            while (start < count) {
                if (count - start < index) {
                    index = count - start;
                }
                List<SortListObject> list = isList.getRange(start, index);
                List<JSONObject> allUnProcessOrders = IsoneOrderEngine.orderService.getListData(list, false);
                for (JSONObject jOrder : allUnProcessOrders) {//只保留当前订单是未完成了的订单
                    if (checkOrderIsUnProcess(jOrder)) {
                        result.add(jOrder);
                    }
                }
                start += index;
                if (!(start <= count)) {
                    break;
                }
            }
        }

        if (result != null && result.size() > 0) {//对当前获得到的订单依据创建时间进行排序
            // Sorted ascending by createTime; orders without a createTime read as 0 and sort
            // first.
            Collections.sort(result, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    JSONObject r1 = (JSONObject) o1;
                    JSONObject r2 = (JSONObject) o2;
                    //升序
                    Long createTime1 = r1.optLong("createTime");
                    Long createTime2 = r2.optLong("createTime");
                    return (createTime1.compareTo(createTime2));
                }
            });
        }

        return result;
    }

    /**
     * 判断订单是否是未完成订单
     *
     * @param jOrder
     * @return
     */
    public static boolean checkOrderIsUnProcess(JSONObject jOrder) {
        // An order is unprocessed when its process state is p100 and its pay state is p200.
        // Missing states, null orders and exceptions all give false.
        boolean result = false;
        try {
            if (jOrder == null) {//当前对象为空
                return result;
            }
            JSONObject states = jOrder.optJSONObject("states");
            if (states == null) {
                return result;
            }
            JSONObject processState = OrderUtil.getProcessState(states);
            JSONObject payState = OrderUtil.getPayState(states);
            if (StringUtils.equals(processState.optString("state"), OrderState.p100.name())
                    && StringUtils.equals(payState.optString("state"), OrderState.p200.name())) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 判断是否为首单
     *
     * @param jOrder
     * @return
     */
    public static boolean isFirstOrder(JSONObject jOrder) {
        if (jOrder != null) {
            return jOrder.optBoolean("isFirstOrder");
        }
        return false;
    }

    /**
     * 获取实际购买商品数（剔除虚拟转化的实物数量）
     *
     * @param jOrder
     * @return
     */
    public static int getProductAmount(JSONObject jOrder) throws Exception {
        // Sums item amounts, leaving out only items that are both virtual and of object type
        // combine. The sum is truncated to int after each addition.
        int totalAmount = 0;
        JSONArray items = getItems(jOrder);
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            if (!OrderItemUtil.checkItemIsVirtual(jItem)
                    || OrderItemUtil.getItemObjectType(jItem) != OrderItemObjectType.combine) {
                totalAmount = (int) (totalAmount + OrderItemUtil.getItemAmount(jItem));
            }
        }
        return totalAmount;
    }

    /**
     * A parallel pay-record map kept under updatePayRecs, with the same create-on-read and array
     * conversion as payRecs.
     */
    public static JSONObject getUpdatePayRecsInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONObject jPayRecInfo = jOrder.optJSONObject("updatePayRecs");
        if (jPayRecInfo == null) {
            jPayRecInfo = new JSONObject();
            jOrder.put("updatePayRecs", jPayRecInfo);
        }

        return jPayRecInfo;
    }

    public static JSONArray getUpdatePayRecArrayInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) {
            return null;
        }
        JSONObject jPayRecInfo = getUpdatePayRecsInfo(jOrder);
        if (jPayRecInfo == null || jPayRecInfo.length() == 0) {
            return (new JSONArray());
        }
        return (jPayRecInfo.toJSONArray(jPayRecInfo.names()));
    }

    public static void setUpdatePayRecsInfo(JSONObject jOrder, JSONObject jPayRecsInfo) throws Exception {
        if (jOrder == null || jPayRecsInfo == null) {
            return;
        }
        jOrder.put("updatePayRecs", jPayRecsInfo);
    }


    /**
     * Unlike setPayRecArrayInfo, an index-based id is used only as the map key and is not written
     * back into the record.
     */
    public static void setUpdatePayRecArrayInfo(JSONObject jOrder, JSONArray jPayRecArrayInfo) throws Exception {
        if (jOrder == null || jPayRecArrayInfo == null) {
            return;
        }
        int length = jPayRecArrayInfo.length();
        JSONObject jPayRecs = new JSONObject();
        JSONObject jPayRec = null;
        String payRecId = null;
        for (int i = 0; i < length; i++) {
            jPayRec = jPayRecArrayInfo.optJSONObject(i);
            payRecId = getOrderPayRecId(jPayRec);
            if (StringUtils.isBlank(payRecId)) {
                payRecId = String.valueOf(i);
            }
            jPayRecs.put(payRecId, jPayRec);
        }
        setUpdatePayRecsInfo(jOrder, jPayRecs);
    }

    /**
     * 生成PayRecId
     *
     * @param jOrder
     * @return
     */
    public static String generatorPayRecId(JSONObject jOrder) throws Exception {
        // Draws one pay record key for the order and registers the id-to-order mapping, the same
        // steps addPayRecInfo performs for a record without an id.
        if (jOrder == null) {
            return null;
        }
        String payRecId = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1).get(0);
        OrderPayRecUtil.addOrderPayRecId2OrderId(payRecId, getOrderId(jOrder));

        return payRecId;
    }

    /**
     * 获取订单的确认时间
     *
     * @param jOrder
     * @return
     */
    public static String getOrderConfirmDateTime(JSONObject jOrder) throws Exception {
        // The confirmation time is the p101 timestamp entry in processState; the result is empty
        // when that entry is absent or unstamped.
        if (jOrder == null) return "";
        JSONObject states = getStates(jOrder);
        JSONObject jProcessState = getProcessState(states);
        if (jProcessState != null) {
            JSONObject jP101 = jProcessState.optJSONObject(OrderState.p101.name());
            if (jP101 != null) {
                long longTime = jP101.optLong("lastModifyTime");
                if (longTime > 0) {
                    return DateUtil.getLongDate(longTime);
                }
            }
        }
        return "";
    }

    /**
     * 获取订单的取消时间
     *
     * @param jOrder
     * @return
     */
    public static String getOrderCancelDateTime(JSONObject jOrder) throws Exception {
        // The cancel time comes from the p111 entry, the process state that
        // verificationCodeOrderAutoSign reports as 订单已取消.
        if (jOrder == null) return "";
        JSONObject states = getStates(jOrder);
        JSONObject jProcessState = getProcessState(states);
        if (jProcessState != null) {
            JSONObject jP111 = jProcessState.optJSONObject(OrderState.p111.name());
            if (jP111 != null) {
                long longTime = jP111.optLong("lastModifyTime");
                if (longTime > 0) {
                    return DateUtil.getLongDate(longTime);
                }
            }
        }
        return "";
    }

    /**
     * 判断订单是否可以申请取消
     */
    public static boolean canCancel(JSONObject jOrder) throws Exception {
        // Only a cancelFlag equal to 1 blocks cancelling, and a null order counts as cancelable.
        if (jOrder != null) {
            String cancelFlag = jOrder.optString("cancelFlag");
            if (cancelFlag.equals("1")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ucenter  判断订单是否可以申请取消
     *
     * @param jOrder
     * @return
     */
    public static boolean canCancelForUCenter(JSONObject jOrder) throws Exception {
        // Cancelling is blocked when cancelFlag is 1, the order type is movie or preSale, the
        // order is cross-border, or the process state is p102, p112 or p111. It is also blocked
        // when any item has object type integral, a payi_5 or payi_136 pay record has state 1, or
        // the order is a verification code order. Checks run in that order, so merchants and
        // products are loaded only when earlier checks pass.
        if (jOrder != null) {
            String cancelFlag = jOrder.optString("cancelFlag");
            if (cancelFlag.equals("1")) {
                return false;
            }
            OrderType orderType = getOrderType(jOrder);
            if (OrderType.movie.equals(orderType) || OrderType.preSale.equals(orderType)) {
                return false;
            }
            if (isCrossBorderOrder(jOrder)) {
                return false;
            }
            JSONObject states = getStates(jOrder);
            OrderState processState = getProcessStateValue(states);
            if (processState.equals(OrderState.p102) || processState.equals(OrderState.p112) || processState.equals(OrderState.p111)) {
                return false;
            }
            JSONArray items = getItems(jOrder);
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    OrderItemObjectType itemObjectType = OrderItemUtil.getItemObjectType(items.optJSONObject(i));
                    if (OrderItemObjectType.integral.equals(itemObjectType)) {
                        return false;
                    }
                }
            }
            JSONArray jPayRecs = getPayRecArrayInfo(jOrder);
            if (jPayRecs != null && jPayRecs.length() > 0) {
                for (int i = 0; i < jPayRecs.length(); i++) {
                    JSONObject jPayRec = jPayRecs.optJSONObject(i);
                    String payInterface = jPayRec.optString("payInterfaceId");
                    String payState = jPayRec.optString("state");
                    if ("payi_5".equals(payInterface) && "1".equals(payState)) {
                        return Boolean.FALSE;
                    }

                    if ("payi_136".equals(payInterface) && "1".equals(payState)) {
                        return Boolean.FALSE;
                    }
                }
            }
            if (isValidateCodeOrder(jOrder)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用于判断该订单，是否为跨境商品的订单
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean isCrossBorderOrder(JSONObject jOrder) throws Exception {
        // The order's own isCrossBorder text true settles the question. Otherwise the seller
        // merchant is loaded and checked through MerchantUtil.
        if (jOrder == null) {
            return false;
        }
        String isCrossBorder = jOrder.optString("isCrossBorder");
        if (StringUtils.equals(isCrossBorder, "true")) {
            return Boolean.TRUE;
        }
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(OrderUtil.getSellerId(jOrder));
        return MerchantUtil.isCrossBorder(jMerchant);
    }

    /**
     * 获得订单是否有退款订单，并且退款订单未执行成功
     *
     * @param orderId
     * @return
     */
    public static OrderState getRefundState(String orderId) throws Exception {
        // Derives a refund status from all linked refund orders. Any refund in Refund_1 or
        // Refund_2 returns p303 at once. Otherwise any in Refund_0, Refund_4 or Refund_5 gives
        // p301, while Refund_3 entries, refunds that cannot be loaded and no refunds give p300.
        // For example, Refund_3 and Refund_0 give p301, and Refund_0 and Refund_2 give p303.
        JSONArray jRefunds = OrderRefInfoUtils.getAllRefRefundOrders(orderId);
        if (jRefunds != null && jRefunds.length() > 0) {
            boolean isRefunding = false;
            for (int i = 0; i < jRefunds.length(); i++) {
                JSONObject jObj = jRefunds.optJSONObject(i);
                if (jObj != null) {
                    String refundOrderId = jObj.optString("id");
                    JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
                    if (jRefundOrder != null) {
                        AfterSaleState refundState = RefundOrderValueUtil.getRefundState(jRefundOrder);
                        if (refundState.equals(AfterSaleState.Refund_3)) {
                            continue;
                        } else if (refundState.equals(AfterSaleState.Refund_1) || refundState.equals(AfterSaleState.Refund_2)) {
                            return OrderState.p303;
                        } else if (refundState.equals(AfterSaleState.Refund_0) || refundState.equals(AfterSaleState.Refund_4) || refundState.equals(AfterSaleState.Refund_5)) {
                            isRefunding = true;
                        }
                    }
                }
            }
            if (isRefunding) {
                return OrderState.p301;
            }
        }
        return OrderState.p300;//无退款订单
    }

    public static String getRefundStateValue(String orderId) throws Exception {
        OrderState refundState = getRefundState(orderId);
        return refundState.name();
    }

    /**
     * 用于标识当前订单的退货状态
     *
     * @param orderId
     * @return
     * @throws Exception
     */
    public static OrderState getReturnState(String orderId) throws Exception {
        // Derives a return status from the after_return references. Returns with approve state
        // state_2 or state_3 are skipped, and the first remaining one with warehousing state
        // Warehousing_Y returns p403. Any other remaining return makes the result p402, and no
        // remaining returns give p401.
        JSONObject jRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(orderId);
        JSONArray refunded_return = jRefInfo.optJSONArray(RefOrderType.after_return.name());
        if (refunded_return != null && refunded_return.length() > 0) {
            boolean isReturning = false;
            for (int i = 0; i < refunded_return.length(); i++) {
                JSONObject jObj = refunded_return.optJSONObject(i);
                if (jObj != null) {
                    String returnOrderId = jObj.optString("id");
                    JSONObject jReturnOrder = IsoneModulesEngine.afterService.getOrder(returnOrderId);
                    if (jReturnOrder != null) {
                        AfterSaleState approveState = ReturnOrderValueUtil.getApproveState(jReturnOrder);
                        if (approveState.equals(AfterSaleState.state_2) || approveState.equals(AfterSaleState.state_3)) {
                            continue;
                        }
                        AfterSaleState warehousingState = ReturnOrderValueUtil.getWarehousingState(jReturnOrder);
                        if (warehousingState.equals(AfterSaleState.Warehousing_Y)) {
                            return OrderState.p403;
                        }
                        isReturning = true;
                    }
                }
            }

            if (isReturning) {
                return OrderState.p402;
            }
        }
        return OrderState.p401;
    }

    public static String getReturnStateValue(String orderId) throws Exception {
        OrderState returnState = getReturnState(orderId);
        return returnState.name();
    }

    /**
     * Returns the objId of the first item whose cartType is preSale, or an empty string when there
     * is none.
     */
    public static String getPreSaleRuleIdByOrder(JSONObject jOrder) throws Exception {
        JSONArray items = OrderUtil.getItems(jOrder);
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.optJSONObject(i);
            String cartType = jItem.optString("cartType");
            if (CartType.preSale.name().equals(cartType)) {
                return jItem.optString("objId");
            }
        }
        return "";
    }

    /**
     * 获得是否是验证码商品订单
     *
     * @param jOrder
     * @return
     */
    public static boolean isValidateCodeOrder(JSONObject jOrder) throws Exception {
        // Items are checked in turn, and an item with a validateCode map returns true. Group and
        // panic items are decided by their group-on or panic-buy isVerificationCode being 1. Any
        // other item loads its product, and the first such product found decides the whole answer,
        // true or false, without looking at later items.
        JSONArray items = OrderUtil.getItems(jOrder);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject jItem = items.optJSONObject(i);
                JSONObject validateCode = jItem.optJSONObject("validateCode");
                if (validateCode != null) {
                    return true;
                }
                String objType = jItem.optString("objType");
                String objId = jItem.optString("objId");
                if ("group".equals(objType)) {
                    JSONObject jGroupOn = IsoneModulesEngine.groupOnService.getGroupOn(objId);
                    if (jGroupOn != null) {
                        String isVerificationCode = jGroupOn.optString("isVerificationCode");
                        if ("1".equals(isVerificationCode)) {
                            return true;
                        }
                    }
                } else if ("panic".equals(objType)) {
                    JSONObject jPanic = IsoneModulesEngine.panicBuyService.getPanicBuy(objId);
                    if (jPanic != null) {
                        String isVerificationCode = jPanic.optString("isVerificationCode");
                        if ("1".equals(isVerificationCode)) {
                            return true;
                        }
                    }
                } else {
                    String productId = jItem.optString("productId");
                    JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                    if (jProduct != null) {
                        return ProductValueUtil.isValidateCodeProduct(jProduct);
                    }
                }
            }
        }
        return false;
    }

    /**
     * 检验用户是否使用过现金支付
     *
     * @param jOrder
     * @return
     * @throws Exception
     */
    public static boolean checkHasCashPayBySysArgs(JSONObject jOrder) throws Exception {
        // Cash means any successful (state 1) pay record whose interface is not listed in the
        // head_merchant nonCashPayInterface argument. For example, argument payi_4 with records
        // payi_4 and payi_5, both in state 1, gives true through payi_5. A blank argument gives
        // false. Ids are compared exactly after splitting on commas, so spaces in the list prevent
        // a match.
        JSONArray jPayInfoArray = getPayRecArrayInfo(jOrder);
        if (jPayInfoArray == null) {
            return false;
        }
        String argValue = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
                "col_sysargument_order", "nonCashPayInterface");
        if (StringUtils.isBlank(argValue)) {
            return false;
        }
        String[] nonCashPayInterfaces = argValue.split(",");
        for (int i = 0; i < jPayInfoArray.length(); i++) {
            JSONObject jPayInfo = jPayInfoArray.optJSONObject(i);
            if (jPayInfo != null) {
                String payInterfaceId = jPayInfo.optString("payInterfaceId");
                String state = jPayInfo.optString("state");
                if (state.equals("1")) {
                    // 不在非现金支付列表中的即为现金支付
                    boolean isCashPay = true;
                    for (int k = 0; k < nonCashPayInterfaces.length; k++) {
                        String pid = nonCashPayInterfaces[k];
                        if (payInterfaceId.equals(pid)) {
                            isCashPay = false;
                            break;
                        }
                    }
                    if (isCashPay) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 返回订单的整体退款状态
     *
     * @param orderId
     * @return
     * @throws Exception
     */
    public static String getOrderTotalRefundState(String orderId) throws Exception {
        // Returns 0 when the reference info has no totalRefundState.
        JSONObject jOrderRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(orderId);
        return jOrderRefInfo.optString("totalRefundState", "0");
    }

    /**
     * 获得订单退款状态中文描述
     *
     * @param orderId
     * @param defaultValue 如果没有退款信息，返回的默认字符串
     * @return
     * @throws Exception
     */
    public static String getOrderTotalRefundStateDesc(String orderId, String defaultValue) throws Exception {
        // The default is returned only when the stored state is exactly 0. A missing state reads
        // as an empty string and returns the description, which may also be empty.
        JSONObject jOrderRefInfo = OrderRefInfoUtils.getOrderRefInfoByOrderId(orderId);
        String totalRefundState = jOrderRefInfo.optString("totalRefundState");
        String totalRefundStateDesc = jOrderRefInfo.optString("totalRefundStateDesc");
        if (totalRefundState.equals("0")) {
            return defaultValue;
        }
        return totalRefundStateDesc;
    }

    /**
     * 更新订单的评价状态，
     *
     * @param orderId
     * @param userId
     */
    public static void updateOrderBuyerReviewState(String orderId, String userId) throws Exception {
        // The review state is br101 only when every item has a product appraisal for this order,
        // product and sku, and the first missing one sets br100. The order is saved only when this
        // differs from the stored review state, and the existing state object is reused and
        // stamped.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        JSONObject items = jOrder.optJSONObject("items");
        JSONArray names = items.names();
        OrderState reviewState = OrderState.br101;
        for (int i = 0; i < names.length(); i++) {
            JSONObject item = items.optJSONObject(names.optString(i));
            String productId = item.optString("productId");
            String skuId = item.optString("skuId");
            JSONObject jAppraise = IsoneCreditEngine.productAppraiseService.getAppraise(orderId, productId, skuId);
            if (jAppraise == null) {
                reviewState = OrderState.br100;
                break;
            }
        }

        JSONObject states = getStates(jOrder);
        OrderState oldState = getBuyerReviewStateValue(states);
        if (oldState.equals(reviewState)) {
            return;
        }
        JSONObject jState = states.optJSONObject("buyerReviewState");
        if (jState == null) {
            jState = new JSONObject();
        }
        jState.put("state", reviewState.name());
        setBuyerReviewState(states, jState, userId);
        IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
    }

    public static boolean hasAfterServiceOrder(String orderId) throws Exception {
        JSONArray recordList = OrderRefInfoUtils.getAllRefAfterServiceOrders(orderId);
        if (recordList.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * After-service may be requested only for an order in p112 and p201 whose every item has a
     * positive chooseAmount, or a positive amount when chooseAmount is absent or null.
     */
    public static boolean isCanApplyAfterService(JSONObject jOrder) throws Exception {
        JSONObject states = getStates(jOrder);
        OrderState payState = getPayStateValue(states);
        OrderState processState = getProcessStateValue(states);

        if (processState.equals(OrderState.p112) && payState.equals(OrderState.p201)) {
            JSONArray items = getItems(jOrder);
            for (int i = 0; i < items.length(); i++) {
                JSONObject jItem = items.optJSONObject(i);
                long chooseAmount = 0;
                if (jItem.isNull("chooseAmount")) {
                    chooseAmount = jItem.optLong("amount");
                } else {
                    chooseAmount = jItem.optLong("chooseAmount");
                }
                if (chooseAmount <= 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * UCenter 用户删除订单，把订单转移到订单回收站中, 只是改变订单的状态。
     *
     * @param orderId
     * @param userId
     * @throws Exception
     */
    public static void deleteToMyOrderRecycle(String orderId, String userId, String ip) throws Exception {
        // Moves the order from the user's c_o_u_1000 all list to its recycle list, both keyed by
        // creation time, then marks userDeleteState and saves. Both outcomes are logged through
        // OrderUpdateLogHelper.addErrorLog with a success or failure text.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return;
        }
        long orderCreateTime = getOrderCreateTimeMilli(jOrder);
        IsoneOrderEngine.orderService.deleteFromList(orderId, orderCreateTime, userId, "c_o_u_1000", "all");
        IsoneOrderEngine.orderService.add2List(orderId, orderCreateTime, userId, "c_o_u_1000", "recycle");

        JSONObject states = getStates(jOrder);
        OrderUtil.setUserDeleteState(states, userId);
        boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
        if (isOk) {
            OrderUpdateLogHelper.addErrorLog(orderId, userId, ip, "会员删除订单到订单回收站成功");
        } else {
            OrderUpdateLogHelper.addErrorLog(orderId, userId, ip, "会员删除订单到订单回收站失败");
        }
    }

    /**
     * UCenter 用户从订单回收站中，恢复原有的订单
     *
     * @param orderId
     * @param userId
     * @throws Exception
     */
    public static void recoverFromMyOrderRecycle(String orderId, String userId, String ip) throws Exception {
        // Reverse of deleteToMyOrderRecycle: it adds the order back to all before removing it from
        // recycle, drops userDeleteState and saves, logging either outcome.
        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
        if (jOrder == null) {
            return;
        }
        long orderCreateTime = getOrderCreateTimeMilli(jOrder);
        IsoneOrderEngine.orderService.add2List(orderId, orderCreateTime, userId, "c_o_u_1000", "all");
        IsoneOrderEngine.orderService.deleteFromList(orderId, orderCreateTime, userId, "c_o_u_1000", "recycle");
        JSONObject states = getStates(jOrder);
        states.remove("userDeleteState");
        boolean isOk = IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
        if (isOk) {
            OrderUpdateLogHelper.addErrorLog(orderId, userId, ip, "把订单从回收站中恢复成功");
        } else {
            OrderUpdateLogHelper.addErrorLog(orderId, userId, ip, "把订单从回收站中恢复失败");
        }
    }

}
