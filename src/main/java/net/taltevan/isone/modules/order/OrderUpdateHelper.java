package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.delivery.impl.kuaiDi100.KuaiDi100Util;
import net.taltevan.isone.modules.interaction.rollback.InventoryRollbackHelper;
import net.taltevan.isone.modules.interaction.rollback.exception.ERPSocketTimeoutException;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderRefundPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and made only of static methods, so callers use it without an instance; the
 * order JSON passed in is the state every method reads and, for most of them, changes in place.
 */
public abstract class OrderUpdateHelper {

    /**
     * Only its toString() is ever used, as the attrs text for a new item whose sku has no attrs;
     * it is one shared mutable object, so anything put into it would show up in every later item
     * built that way.
     */
    private static JSONObject EMPTY_JSONOBJECT = new JSONObject();

    /**
     * Copies consignee, region, delivery rule, delivery point and delivery time from the update
     * JSON onto the order. Each field is read with optString, so a key missing from the update
     * becomes an empty string and overwrites the stored value instead of keeping it.
     */
    public static void setNewOrderDeliveryInfo(final JSONObject jUpdateDeliveryInfo, final JSONObject jOrder, final String userId) throws Exception {
        String delRegionId = jUpdateDeliveryInfo.optString("delRegionId");
        String delAddress = jUpdateDeliveryInfo.optString("delAddress");
        String delUserName = jUpdateDeliveryInfo.optString("delUserName");
        String delIdentityType = jUpdateDeliveryInfo.optString("delIdentityType");
        String delIdentityNumber = jUpdateDeliveryInfo.optString("delIdentityNumber");
        String delIdentityRemark = jUpdateDeliveryInfo.optString("delIdentityRemark");
        String delPostalCode = jUpdateDeliveryInfo.optString("delPostalCode");
        String delMobile = jUpdateDeliveryInfo.optString("delMobile");
        String delPhone = jUpdateDeliveryInfo.optString("delPhone");
        String deliveryTime = jUpdateDeliveryInfo.optString("deliveryTime");
        String delPrice = jUpdateDeliveryInfo.optString("delPrice");
        String delRuleId = jUpdateDeliveryInfo.optString("delRuleId");
        String delPointId = jUpdateDeliveryInfo.optString("delPointId");
        // The region path is looked up through the column service before the delivery block is
        // checked, so the lookup runs even when the result is thrown away below.
        String regionPath = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(delRegionId, "col_region", "-");
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        // An order with no delivery-info object is left untouched: neither isDeliveryPoint nor the
        // deliveryTime in the ext block is written in that case.
        if (jDeliveryInfo == null) {
            return;
        }
        jDeliveryInfo.put("userName", delUserName);
        jDeliveryInfo.put("identityType", delIdentityType);
        jDeliveryInfo.put("identityNumber", delIdentityNumber);
        jDeliveryInfo.put("identityRemark", delIdentityRemark);
        jDeliveryInfo.put("regionId", delRegionId);
        jDeliveryInfo.put("regionPath", regionPath);
        jDeliveryInfo.put("mobile", delMobile);
        jDeliveryInfo.put("phone", delPhone);
        jDeliveryInfo.put("postalCode", delPostalCode);
        jDeliveryInfo.put("address", delAddress);
        OrderType orderType=OrderUtil.getOrderType(jOrder);

        // A rule is applied only when delRuleId is non-empty, and for reserve orders it must also
        // be non-blank. Traced: a normal order with delRuleId " " passes (not reserve, non-null,
        // not ""), while a reserve order with " " fails the isNotBlank test and keeps its old rule
        // fields.
        if((orderType != OrderType.reserve || StringUtils.isNotBlank(delRuleId)) && delRuleId != null && !delRuleId.equals("")){
            // The whole rule object is stored under "deliveryRule" next to its id, way id, names
            // and calculation description, so the stored block carries the rule as it was when the
            // order was edited.
            JSONObject jDeliveryRule = IsoneModulesEngine.deliveryService.getDeliveryRule(delRuleId);
            jDeliveryInfo.put("deliveryRuleId", delRuleId);
            jDeliveryInfo.put("deliveryWayId", jDeliveryRule.optString("deliveryWayId"));
            jDeliveryInfo.put("deliveryRuleName", jDeliveryRule.optString("name"));
            jDeliveryInfo.put("deliveryWayName", jDeliveryRule.optString("deliveryWayName"));
            jDeliveryInfo.put("deliveryRuleDescription", jDeliveryRule.optString("calculateDescription"));
            jDeliveryInfo.put("deliveryRule", jDeliveryRule);
        }

        // A non-blank point id loads the delivery point and writes it onto the order through
        // OrderUtil.setDeliveryPointInfo. isDeliveryPoint is rewritten as "1" or "0" on each call,
        // so it always follows the current update.
        if (StringUtils.isNotBlank(delPointId)) {
            JSONObject jDeliveryPointInfo = IsoneModulesEngine.deliveryPointService.getDeliveryPoint(delPointId);
            OrderUtil.setDeliveryPointInfo(jOrder, jDeliveryPointInfo, userId);
            jOrder.put("isDeliveryPoint", "1");
        } else {
            jOrder.put("isDeliveryPoint", "0");
        }
        // The delivery price is stored as the raw update text here; the hundredths value used for
        // order totals is set separately in reCalculateOrderPriceInfo.
        jDeliveryInfo.put("totalDeliveryPrice", delPrice);
        // deliveryTime is kept in the separate delivery-info ext block, not in the main delivery
        // info written above.
        JSONObject deliveryInfoExt = OrderUtil.getDeliveryInfoExt(jOrder);
        deliveryInfoExt.put("deliveryTime", deliveryTime);
    }


    /**
     * Rebuilds the order's item map from the update rows. Each non-null row goes through
     * setNewOneOrderItemInfo and the collected rows replace the map through
     * OrderUtil.setOrderItems, so an existing item that the update does not list is dropped from
     * the order.
     */
    public static void setNewOrderItemsInfo(final JSONArray jUpdateItemArrayInfo, final JSONObject jOrder, final String userId, boolean isWorkWithERP, boolean addNewId) throws Exception {
        // A null or empty update leaves the current items as they are rather than clearing them.
        if (jUpdateItemArrayInfo == null || jUpdateItemArrayInfo.length() == 0) {
            return;
        }
        JSONObject newItems = new JSONObject();
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        // The old key set is captured before the per-row calls, because those calls insert new
        // rows (and combine sub rows) into this same map and the keys added there are found by
        // comparing with this list.
        JSONArray jOldItemIds = jOrderItems.names();
        List<String> oldItemIdList = new Vector<String>();
        for (int i = 0; jOldItemIds != null && i < jOldItemIds.length(); i++) {
            oldItemIdList.add(jOldItemIds.optString(i));
        }
        JSONObject jUpdateOneItemInfo = null;
        int length = jUpdateItemArrayInfo.length();
        for (int i = 0; i < length; i++) {
            jUpdateOneItemInfo = jUpdateItemArrayInfo.optJSONObject(i);
            if (jUpdateOneItemInfo != null) {
                JSONObject jItem = setNewOneOrderItemInfo(jUpdateOneItemInfo, jOrder, userId, isWorkWithERP, addNewId);
                // Rows are keyed by the id they carry after the call; a new row built without
                // addNewId carries the temp id assigned inside setNewOneOrderItemInfo.
                newItems.put(jItem.optString("itemId"), jItem);
            }
        }
        // Rows added to the item map during the calls, such as sub-items of new combine rows, are
        // kept as well.
        JSONArray jItemIds = jOrderItems.names();
        for (int i = 0; jItemIds != null && i < jItemIds.length(); i++) {
            String addedItemId = jItemIds.optString(i);
            // Traced: old keys {a, b}, the update lists b and a new combine c whose sub rows d and
            // e were put into the map during the call. The loop above gave b and c, this pass adds
            // d and e, and a is dropped.
            if (!oldItemIdList.contains(addedItemId) && !newItems.has(addedItemId)) {
                newItems.put(addedItemId, jOrderItems.optJSONObject(addedItemId));
            }
        }
        OrderUtil.setOrderItems(jOrder, newItems);
    }

    /**
     * Applies one update row to the item with the same itemId, or builds a new item when the order
     * has no such id, then writes object type, counts and prices and returns the row. Prices and
     * integral arrive as decimal strings and are held as hundredths through PriceUtil.multiply100.
     */
    public static JSONObject setNewOneOrderItemInfo(final JSONObject jUpdateItemInfo, final JSONObject jOrder, final String userId, boolean isWorkWithERP, boolean addNewId) throws Exception {
        String itemId = jUpdateItemInfo.optString("itemId");
        String realSkuId = jUpdateItemInfo.optString("realSkuId");
        String skuId = jUpdateItemInfo.optString("skuId");
        String productId = jUpdateItemInfo.optString("productId");
        String productVersionId = jUpdateItemInfo.optString("productVersionId");

        String fMarketPrice = jUpdateItemInfo.optString("fMarketPrice");
        String fUnitPrice = jUpdateItemInfo.optString("fUnitPrice");
        String fOriginalUnitPrice = jUpdateItemInfo.optString("fOriginalUnitPrice");

        String fGiveIntegral = jUpdateItemInfo.optString("fGiveIntegral");
        String isPresent = jUpdateItemInfo.optString("isPresent");
        String isVirtual = jUpdateItemInfo.optString("isVirtual");
        String objectType = jUpdateItemInfo.optString("objectType");

        String sAmount = jUpdateItemInfo.optString("amount");
        String sSignedAmount = jUpdateItemInfo.optString("signedAmount");
        String sRejectedAmount = jUpdateItemInfo.optString("rejectedAmount");
        String sShippingAmount = jUpdateItemInfo.optString("shippingAmount");

        String inputOnlyAttrs = jUpdateItemInfo.optString("inputOnlyAttrs");
        String inputOnlyAttrsValue = jUpdateItemInfo.optString("inputOnlyAttrsValue");

        String buyerUserId = OrderUtil.getBuyerId(jOrder);
        // new BigDecimal throws NumberFormatException on an empty or non-numeric string, so each
        // row must carry amount, signedAmount, rejectedAmount and shippingAmount even where they
        // are not applied. longValue drops any fraction, so "2.7" becomes 2.
        long amount = new BigDecimal(sAmount).longValue();
        long signedAmount = new BigDecimal(sSignedAmount).longValue();
        long rejectedAmount = new BigDecimal(sRejectedAmount).longValue();
        long shippingAmount = new BigDecimal(sShippingAmount).longValue();

        long marketPrice = PriceUtil.multiply100(fMarketPrice);
        long unitPrice = PriceUtil.multiply100(fUnitPrice);
        long originalUnitPrice = PriceUtil.multiply100(fOriginalUnitPrice);
        long giveIntegral = PriceUtil.multiply100(fGiveIntegral);
        // Saving per unit is market price minus deal price, floored at zero: market 12.00 and unit
        // 9.50 give 1200 - 950 = 250, while a unit price above the market price gives 0.
        long savedPrice = marketPrice - unitPrice;
        savedPrice = (savedPrice < 0) ? 0 : savedPrice;
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        // The lookup uses the live item map of jOrder, so new rows added by earlier calls for the
        // same order are visible here too.
        JSONObject jOrderItem = jOrderItems.optJSONObject(itemId);

        //只有当jOrderItem的值为null时（新商品行）才进行下面的数据设置
        if (jOrderItem == null) {
            // Nulling itemId marks the row as new for the id handling further down; the new item
            // is first given a null id and gets a real or temp id later.
            itemId = null;
            jOrderItem = new JSONObject();
            // Each flag is true only for the exact text "1"; any other value, including an empty
            // or missing field, gives false.
            OrderItemUtil.setItemVirtualFlag(jOrderItem, isVirtual.equals("1") ? Boolean.TRUE : Boolean.FALSE);
            OrderItemUtil.setItemPresentFlag(jOrderItem, isPresent.equals("1") ? Boolean.TRUE : Boolean.FALSE);
            OrderItemUtil.setOrderItemId(jOrderItem, itemId);
            OrderItemUtil.setSkuId(jOrderItem, skuId);
            OrderItemUtil.setRealSkuId(jOrderItem, realSkuId);
            OrderItemUtil.setProductId(jOrderItem, productId);
            // Product, sku and product data are read from their services only for a new row, so
            // the name, title and attribute text copied into the item are those current at
            // creation and are not refreshed on later edits.
            JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
            JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
            JSONObject jProduct = null;
            // A blank productVersionId reads the product without a version; otherwise the given
            // version is read.
            if (StringUtils.isNotBlank(productVersionId)) {
                jProduct = IsoneModulesEngine.productService.getProduct(productId, productVersionId);
            } else {
                jProduct = IsoneModulesEngine.productService.getProduct(productId);
            }
            String productName = jProduct.optString("name");
            String productTitle = jProduct.optString("title");
            JSONObject jAttrs = jSku.optJSONObject("attrs");
            // The product is put onto the sku object before SkuUtil.getAttrsValueBySku builds the
            // attribute text from that sku object.
            jSku.put("jProduct", jProduct);
            String attrValues = SkuUtil.getAttrsValueBySku(jSku);
            jOrderItem.put("name", productName);
            jOrderItem.put("title", productTitle);
            jOrderItem.put("productVersionId", productVersionId);
            jOrderItem.put("moneyTypeId", jOrder.optString("moneyTypeId"));
            jOrderItem.put("moneyTypeName", jOrder.optString("moneyTypeName"));
            // attrs is stored as JSON text; a sku with no attrs object stores the text of an empty
            // object.
            jOrderItem.put("attrs", (jAttrs == null) ? EMPTY_JSONOBJECT.toString() : jAttrs.toString());
            jOrderItem.put("attrsValue", attrValues);
            jOrderItem.put("inputOnlyAttrs", inputOnlyAttrs);
            jOrderItem.put("inputOnlyAttrsValue", inputOnlyAttrsValue);
        }


        OrderItemObjectType orderItemObjectType = null;
        // A blank objectType is derived from the virtual flag: virtual rows become combine and all
        // others common. A non-blank value must match an OrderItemObjectType constant name
        // exactly, since valueOf throws IllegalArgumentException otherwise.
        if (StringUtils.isBlank(objectType)) {
            if (OrderItemUtil.checkItemIsVirtual(jOrderItem)) {
                orderItemObjectType = OrderItemObjectType.combine;
            } else {
                orderItemObjectType = OrderItemObjectType.common;
            }
        } else {
            orderItemObjectType = OrderItemObjectType.valueOf(objectType);

        }
        OrderItemUtil.setItemObjectType(jOrderItem, orderItemObjectType);

        // Signed, shipping and rejected counts from the update are applied only when the order is
        // not worked with the ERP; with the ERP they keep their stored values.
        if (!isWorkWithERP) {
            OrderItemUtil.setItemSignedAmount(jOrderItem, signedAmount);
            OrderItemUtil.setItemShippingAmount(jOrderItem, shippingAmount);
            OrderItemUtil.setItemRejectedAmount(jOrderItem, rejectedAmount);
            // Any rejected count above zero sets rejectState "1" on both the item and the order; a
            // zero count never clears a flag set earlier.
            if (rejectedAmount > 0) {
                jOrderItem.put("rejectState", "1");
                jOrder.put("rejectState", "1");
            }
        }

        JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.originalUnitPrice, originalUnitPrice);
        // unEqualPrice is reset to 0 when either the unit price or the amount differs from the
        // stored item, so a stored adjustment survives only an edit that keeps both. The stored
        // amount here is still the old one, because the new amount is written only at the end.
        if (OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.unitPrice) != unitPrice || OrderItemUtil.getItemAmount(jOrderItem) != amount) {
            OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.unEqualPrice, 0);
        }
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.unitPrice, unitPrice);
        // totalPrice = unitPrice * amount + unEqualPrice. Traced: unit 950, amount 3 and a kept
        // unEqualPrice of -50 give 2850 - 50 = 2800.
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalPrice, unitPrice * amount + OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.unEqualPrice));
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.giveProductIntegral, giveIntegral);
        // Integral and saving totals are the per-unit value times amount, with no adjustment term:
        // integral 100 per unit times 3 gives 300.
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, giveIntegral * amount);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.marketPrice, marketPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.savedPrice, savedPrice);
        OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalSavedPrice, savedPrice * amount);
        if (itemId == null) {
            // 给临时ID赋值
            if (!addNewId) {
                // Without addNewId a temp id is set so the row has a key now;
                // reSetOrderItemIdForNewItem later swaps it for a service id. With addNewId no id
                // is set here.
                itemId = getTempIdWithoutDB();
                OrderItemUtil.setOrderItemId(jOrderItem, itemId);
            }
            // The new row goes into the live item map, which is why setNewOrderItemsInfo re-reads
            // the map keys after its loop.
            OrderUtil.addItemInfo(jOrderItems, jOrderItem, OrderUtil.getOrderType(jOrder), userId);
            String parentItemId = OrderItemUtil.getOrderItemId(jOrderItem);
            // Only a virtual combine row gets sub rows. They come from the product's combinations
            // through BomUtil.getCombilations and OrderItemHelper.doBuildCombineItems, each gets a
            // temp id unless addNewId is set, is linked to the parent id read just above, and is
            // put into the same map.
            if (orderItemObjectType == OrderItemObjectType.combine && OrderItemUtil.checkItemIsVirtual(jOrderItem)) {
                List<JSONObject> subCombineItemList = OrderItemHelper.doBuildCombineItems(buyerUserId, null, jOrderItem, BomUtil.getCombilations(productId));
                for (JSONObject jCombineItem : subCombineItemList) {
                    // 给临时ID赋值
                    if (! addNewId) {
                        OrderItemUtil.setOrderItemId(jCombineItem, getTempIdWithoutDB());
                    }
                    OrderItemUtil.setOrderParentItemId(jCombineItem, parentItemId);
                    OrderUtil.addItemInfo(jOrderItems, jCombineItem, OrderUtil.getOrderType(jOrder), userId);
                }
            }
        } else {
            // An existing virtual combine row keeps its sub rows; they are found on the order and
            // rescaled to the parent's new values.
            if (orderItemObjectType == OrderItemObjectType.combine && OrderItemUtil.checkItemIsVirtual(jOrderItem)) {
                List<JSONObject> subItemList = OrderHelper.getSubItems(jOrder, jOrderItem);
                if (!isWorkWithERP) {
                    for (JSONObject jSubItem : subItemList) {
                        // Each sub row's signed, shipping and rejected counts are the parent's
                        // count times the sub row's share per parent unit, from PriceUtil.div of
                        // sub amount by parent amount. Traced: sub amount 6 under parent amount 3
                        // with 2 signed gives 2 * 2 = 4. The parent counts were just set from the
                        // update, while the parent amount is still the old one.
                        OrderItemUtil.setItemSignedAmount(jSubItem, PriceUtil.div(OrderItemUtil.getItemAmount(jSubItem), OrderItemUtil.getItemAmount(jOrderItem)) * OrderItemUtil.getItemSignedAmount(jOrderItem));
                        OrderItemUtil.setItemShippingAmount(jSubItem, PriceUtil.div(OrderItemUtil.getItemAmount(jSubItem), OrderItemUtil.getItemAmount(jOrderItem)) * OrderItemUtil.getItemShippingAmount(jOrderItem));
                        OrderItemUtil.setItemRejectedAmount(jSubItem, PriceUtil.div(OrderItemUtil.getItemAmount(jSubItem), OrderItemUtil.getItemAmount(jOrderItem)) * OrderItemUtil.getItemRejectedAmount(jOrderItem));
                    }
                }
                // Sub rows' prices, integral and amounts are then spread from the parent's total
                // (unitPrice * amount + unEqualPrice), its total integral and the new amount
                // through OrderItemHelper.reCalculateCombineSubItemsInfo.
                OrderItemHelper.reCalculateCombineSubItemsInfo(unitPrice*amount+OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.unEqualPrice),giveIntegral* amount, amount, subItemList);
            }
        }

        // The amount is written last, after the comparison, the sub row scaling and the totals
        // above have all used the previous stored amount.
        OrderItemUtil.setItemAmount(jOrderItem, amount);
        return jOrderItem;
    }

    /**
     * Rebuilds the order's payment records. All current records are deleted, then each update row
     * is applied against the records of jOldOrder; a null update list is treated as empty.
     */
    public static void setNewOrderPayRecsInfo(final JSONArray jUpdatePayRecsInfo, final JSONObject jOldOrder, final JSONObject jOrder, final String userId, boolean addNewId) throws Exception {
        JSONArray jUpdatePayRecsInfoTemp = jUpdatePayRecsInfo;
        if (jUpdatePayRecsInfoTemp == null) {
            jUpdatePayRecsInfoTemp = new JSONArray();
        }

        // Deletion comes first so that records left out of the update stay out; the originals used
        // below are read from jOldOrder, not from jOrder.
        OrderUtil.deleteAllPayRecInfo(jOrder);
        JSONObject jOldOrderPayRecsInfo = OrderUtil.getPayRecsInfo(jOldOrder);

        JSONObject jUpdatePayRecInfo = null;
        int length = jUpdatePayRecsInfoTemp.length();
        List<String> newPayRecIdList = null;
        // With addNewId one generated id is fetched per update row up front and matched to rows by
        // position, so a null row at some position leaves its id unused.
        if (addNewId) {
            newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForAddOrder(jOrder, length);
        }
        for (int i = 0; i < length; i++) {
            jUpdatePayRecInfo = jUpdatePayRecsInfoTemp.optJSONObject(i);
            if (jUpdatePayRecInfo != null) {
                setNewOneOrderPayRecInfo(jUpdatePayRecInfo, jOrder, jOldOrderPayRecsInfo, userId, addNewId, addNewId ? newPayRecIdList.get(i) : null);
            }
        }
    }

    /**
     * Applies one payment row. A record that was paid (state "1") in the old order is copied back
     * unchanged and the update row's values are ignored; any other row is built from the update
     * fields and added back to the order.
     */
    public static void setNewOneOrderPayRecInfo(final JSONObject jUpdatePayRecInfo, final JSONObject jOrder, final JSONObject jOldPayRecsInfo, final String userId, boolean addNewId, String newPayRecId) throws Exception {
        String payRecId = jUpdatePayRecInfo.optString("payRecId");
        JSONObject jPayRecsInfo = OrderUtil.getPayRecsInfo(jOrder);
        JSONObject jOldPayRecInfo = jOldPayRecsInfo.optJSONObject(payRecId);
        boolean needAddNew = Boolean.TRUE;
        if (jOldPayRecInfo != null) {
            String oldState = jOldPayRecInfo.optString("state");
            // Only an old paid record is protected; an old unpaid record with the same id can be
            // edited freely below.
            if (oldState.equals("1")) {
                OrderUtil.copyPayRecInfo(jOrder, jPayRecsInfo, jOldPayRecInfo);
                needAddNew = Boolean.FALSE;
            }
        }
        if (needAddNew) {
            String paymentId = jUpdatePayRecInfo.optString("paymentId");
            String paymentName = jUpdatePayRecInfo.optString("paymentName");
            String fMoneyAmount = jUpdatePayRecInfo.optString("fMoneyAmount");
            String fPayMoneyAmount = jUpdatePayRecInfo.optString("fPayMoneyAmount");
            String payInterfaceId = jUpdatePayRecInfo.optString("payInterfaceId");
            String state = jUpdatePayRecInfo.optString("state");
            String cardIds = jUpdatePayRecInfo.optString("cardIds"); // 购物券的ID
            String tranSerialNo = jUpdatePayRecInfo.optString("tranSerialNo"); // 交易流水号
            long moneyAmount = PriceUtil.multiply100(fMoneyAmount);
            long payMoneyAmount = PriceUtil.multiply100(fPayMoneyAmount);
            // The caller has just emptied the records, so this lookup normally finds nothing. An
            // old unpaid record then serves as the base, copied through its JSON text so edits to
            // it do not reach the old order, and its payRecId is kept.
            JSONObject jPayRecInfo = jPayRecsInfo.optJSONObject(payRecId);
            if (jPayRecInfo == null) {
                if (jOldPayRecInfo == null) {
                    // An id that matches no old record marks the row as new; the id is cleared so
                    // it is given a temp or generated id below.
                    payRecId = null;
                    jPayRecInfo = new JSONObject();
                } else {
                    jPayRecInfo = new JSONObject(jOldPayRecInfo.toString());
                }
            }
            jPayRecInfo.put("payInterfaceId", payInterfaceId);
            jPayRecInfo.put("paymentId", paymentId);
            jPayRecInfo.put("paymentName", paymentName);
            OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.moneyAmount, moneyAmount);
            OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
            // Outstanding amount is money minus paid: 100.00 due with 30.00 paid gives 10000 -
            // 3000 = 7000.
            OrderPriceUtil.setPriceLongValue(jPayRecInfo, OrderPayPriceKey.needPayMoneyAmount, moneyAmount - payMoneyAmount);
            jPayRecInfo.put("state", state);
            jPayRecInfo.put("stateName", OrderHelper.getPayRecStateName(state));
            jPayRecInfo.put("tranSerialNo", tranSerialNo);
            // With no paymentId the payment name is replaced by the pay interface's name,
            // overriding the paymentName written just above.
            if (StringUtils.isBlank(paymentId)) {
                JSONObject jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
                jPayRecInfo.put("paymentName", jPayInterface.optString("payInterfaceName"));
            }
            // cardIds is written only when the update has some, so a base copied from an old
            // record keeps its own cardIds when the update row carries none.
            if (StringUtils.isNotBlank(cardIds)) {
                jPayRecInfo.put("cardIds", cardIds);
            }

            // 临时ID处理
            if (payRecId == null) {
                // 给临时ID赋值
                if (! addNewId) {
                    payRecId = getTempIdWithoutDB();
                    OrderUtil.setOrderPayRecId(jPayRecInfo, payRecId);
                } else {
                    // With addNewId the id generated by the caller for this row's position is used
                    // instead of a temp id.
                    OrderUtil.setOrderPayRecId(jPayRecInfo, newPayRecId);
                }
            }
            // New and edited unpaid records are added through addPayRecInfo; paid records were
            // already put back by copyPayRecInfo above and skip this call.
            OrderUtil.addPayRecInfo(jOrder, jPayRecsInfo, jPayRecInfo, OrderUtil.getOrderType(jOrder), userId);
        }
    }

    /**
     * For each paid record (state "1") that has no pay details yet, writes one detail that marks
     * the record's amount as received, with the operator's real name and login id in the remark
     * and updateTime as create and pay time. Records that already have details are left alone, so
     * calling again adds no further details.
     */
    public static void setOrderPaidPayRecsDetailInfo (final JSONObject jOrder, final String userId, final String realName, final String loginId, final String updateTime) throws Exception {

        JSONObject jOrderPayRecsInfo = OrderUtil.getPayRecsInfo(jOrder);
        JSONObject jPayRecInfo = null;
        String payRecId = null;
        JSONArray jPayRecIdArray = jOrderPayRecsInfo.names();
        // An empty records object returns null from names(), which ends the method with nothing
        // written.
        if (jPayRecIdArray == null) {
            return;
        }
        int length = jPayRecIdArray.length();
        for (int i = 0; i < length; i ++) {
            payRecId = jPayRecIdArray.getString(i);
            if (StringUtils.isBlank(payRecId)) {
                continue;
            }
            jPayRecInfo = jOrderPayRecsInfo.optJSONObject(payRecId);
            if (jPayRecInfo != null) {
                if (jPayRecInfo.optString("state").equals("1")) {

                    JSONArray jPayDetailArray = OrderUtil.getPayDetails(jPayRecInfo);
                    // A detail is created only when the details are missing or empty; the record's
                    // modifier fields are updated in the same step.
                    if (jPayDetailArray == null || jPayDetailArray.length() <= 0) {
                        JSONObject jPayDetail = new JSONObject();
                        jPayDetail.put("payRecId", jPayRecInfo.optString("payRecId"));
                        jPayDetail.put("payInterfaceId", jPayRecInfo.optString("payInterfaceId"));
                        jPayDetail.put("paymentId", jPayRecInfo.optString("paymentId"));
                        jPayDetail.put("paymentName", jPayRecInfo.optString("paymentName"));
                        jPayDetail.put("tranSerialNo", jPayRecInfo.optString("tranSerialNo"));

                        jPayDetail.put("remark", "商家" + realName + "(" + loginId + ")" + "已确认收款。");
                        jPayDetail.put("state", "1");
                        jPayDetail.put("stateName", OrderHelper.getPayRecStateName("1"));
                        jPayDetail.put("createTime", updateTime);
                        jPayDetail.put("payTime", updateTime);

                        //pay Info
                        jPayRecInfo.put("lastModifyUserId", userId);
                        jPayRecInfo.put("lastModifyTime", updateTime);

                        // The detail's paid amount is the record's moneyAmount, not its
                        // payMoneyAmount, so the detail states the full amount of the record.
                        OrderPriceUtil.setPriceLongValue(jPayDetail, OrderPayPriceKey.payMoneyAmount, OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.moneyAmount));

                        OrderUtil.setPayDetails(jPayRecInfo, jPayDetail, userId);
                    }
                }
            }
        }
    }


    /**
     * 不访问数据库生成临时ID："temp_" + 纳秒时间后5位 + 随机数中的5位
     */
    private static String getTempIdWithoutDB() throws Exception {
        // The id is "temp_", the last five digits of System.nanoTime and characters 5 to 9 of a
        // random long's decimal text. Traced: nanoTime text ending in 48213 and random text
        // -8123456789012 give "temp_48213" + "45678". Only the "temp_" prefix is relied on, by
        // checkIsTempId.
        String curTime = String.valueOf(System.nanoTime());
        Random random = new Random();
        String randomStr = String.valueOf(random.nextLong());
        StringBuffer sb = new StringBuffer();
        sb.append("temp_");
        sb.append(curTime.substring(curTime.length() - 5, curTime.length()));
        sb.append(randomStr.substring(5, 10));
        return sb.toString();
    }

    /**
     * Blank ids are never temp; otherwise only the "temp_" prefix is tested. The
     * reSet*IdForNewItem methods and validityOrderPayRecInfoWithBuyerInfo use this to pick out
     * rows created in the current edit.
     */
    public static boolean checkIsTempId(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return Boolean.FALSE;
        }
        return id.startsWith("temp_");
    }

    /**
     * Collects the non-blank "id" of each update row into an array and hands it to
     * OrderCardUtil.setGiveCouponsCardInfo. A null update leaves the order untouched, while an
     * empty array still passes an empty list on.
     */
    public static void setNewOrderGiveCardInfo(final JSONArray jUpdateGiveCardInfo, final JSONObject jOrder, final String userId) throws Exception {
        if (jUpdateGiveCardInfo == null) {
            return;
        }
        JSONArray jGiveCardArray = new JSONArray();
        JSONObject jGiveCardInfo = null;
        String cardId = null;
        int length = jUpdateGiveCardInfo.length();
        for (int i = 0; i < length; i++) {
            jGiveCardInfo = jUpdateGiveCardInfo.optJSONObject(i);
            if (jGiveCardInfo != null) {
                cardId = jGiveCardInfo.optString("id");
                if (StringUtils.isNotBlank(cardId)) {
                    jGiveCardArray.put(cardId);
                }
            }
        }
        OrderCardUtil.setGiveCouponsCardInfo(jOrder, jGiveCardArray);
    }

    public static void setNewOrderInvoiceInfo(final JSONObject jUpdateInvoiceInfo, final JSONObject jOrder, final String userId) throws Exception {
        // A null or empty update leaves the invoice block untouched.
        if (jUpdateInvoiceInfo == null || jUpdateInvoiceInfo.length() == 0) {
            return;
        }
        String needInvoice = jUpdateInvoiceInfo.optString("needInvoice");
        String needInvoiceKey = jUpdateInvoiceInfo.optString("needInvoiceKey");
        String invoiceDescription = jUpdateInvoiceInfo.optString("invoiceDescription");

        JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
        jInvoiceInfo.put("needInvoice", needInvoice);
        jInvoiceInfo.put("needInvoiceKey", needInvoiceKey);
        jInvoiceInfo.put("invoiceDescription", (invoiceDescription == null) ? "" : invoiceDescription);

        // needInvoiceKey "no" blanks every invoice detail field; any other value, including an
        // empty one, takes the detailed branch.
        if (needInvoiceKey.equals("no")) {
            jInvoiceInfo.put("invoiceType", "");
            jInvoiceInfo.put("invoiceTypeKey", "");
            jInvoiceInfo.put("invoiceTitle", "");
            jInvoiceInfo.put("invoiceContent", "");
            jInvoiceInfo.put("invoiceTitleType", "");
            jInvoiceInfo.put("invoiceUserName", "");
            jInvoiceInfo.put("invoicePhone", "");
            jInvoiceInfo.put("invoiceCertificate", "");
            jInvoiceInfo.put("certificate", "");
        } else {
            String invoiceType = jUpdateInvoiceInfo.optString("invoiceType");
            String invoiceTypeKey = jUpdateInvoiceInfo.optString("invoiceTypeKey");
            String invoiceTitle = jUpdateInvoiceInfo.optString("invoiceTitle");
            String invoiceContent = jUpdateInvoiceInfo.optString("invoiceContent");
            String invoiceTitleType = jUpdateInvoiceInfo.optString("invoiceTitleType");
            jInvoiceInfo.put("invoiceType", invoiceType);
            jInvoiceInfo.put("invoiceTypeKey", invoiceTypeKey);
            jInvoiceInfo.put("invoiceContent", invoiceContent);
            jInvoiceInfo.put("invoiceTitleType", invoiceTitleType);
            // A title type of "个人" stores the personal name, phone and certificate and blanks the
            // title and invoiceCertificate; every other type stores title and invoiceCertificate
            // and blanks the personal fields, so the two sets never both hold values.
            if ("个人".equals(invoiceTitleType)) {
                jInvoiceInfo.put("invoiceUserName", jUpdateInvoiceInfo.optString("invoiceUserName"));
                jInvoiceInfo.put("invoicePhone", jUpdateInvoiceInfo.optString("invoicePhone"));
                jInvoiceInfo.put("certificate", jUpdateInvoiceInfo.optString("certificate"));
                jInvoiceInfo.put("invoiceTitle", "");
                jInvoiceInfo.put("invoiceCertificate", "");
            } else {
                jInvoiceInfo.put("invoiceTitle", invoiceTitle);
                jInvoiceInfo.put("invoiceCertificate", jUpdateInvoiceInfo.optString("invoiceCertificate"));
                jInvoiceInfo.put("invoiceUserName", "");
                jInvoiceInfo.put("invoicePhone", "");
                jInvoiceInfo.put("certificate", "");
            }
        }
    }


    /**
     * Stores waybill number, carrier column id and carrier name on the order's logistics info.
     * When the bill number or carrier id differs from the stored one, KuaiDi100Util.send is called
     * with the order id before the values are overwritten.
     */
    public static void setNewLogisticsInfo(JSONObject jLogisticsUpdateInfo, JSONObject jOrder, String userId) throws Exception {
        String waybillID = jLogisticsUpdateInfo.optString("billNo");
        String delMerchantColumnId = jLogisticsUpdateInfo.optString("delMerchantColumnId");
        String delMerchantName = jLogisticsUpdateInfo.optString("delMerchantName");
        JSONObject jLogisticsInfo = OrderUtil.getLogisticsInfo(jOrder);
        // A failure of send is printed and swallowed, so the new logistics values are stored
        // whether or not the send succeeded.
        try {
            if (!StringUtils.equals(jLogisticsInfo.optString("billNo"), waybillID) || !StringUtils.equals(jLogisticsInfo.optString("delMerchantColumnId"), delMerchantColumnId)) {
                KuaiDi100Util.send(OrderUtil.getOrderId(jOrder), waybillID, delMerchantColumnId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        jLogisticsInfo.put("billNo", (waybillID == null) ? "" : waybillID);
        jLogisticsInfo.put("delMerchantColumnId", (delMerchantColumnId == null) ? "" : delMerchantColumnId);
        jLogisticsInfo.put("delMerchantName", (delMerchantName == null) ? "" : delMerchantName);

    }

    /**
     * Replaces the order description text; null becomes an empty string.
     */
    public static void setNewOrderDescriptionInfo(final String newOrderDesc, final JSONObject jOrder, final String userId) throws Exception {
        JSONObject jOrderDesc = OrderUtil.getOrderDescription(jOrder);
        jOrderDesc.put("info", (newOrderDesc == null) ? "" : newOrderDesc);
    }

    /**
     * All refund records are deleted first, so a null update list leaves the order with none; then
     * each non-null row is applied in turn.
     */
    public static void setNewOrderRefundRecInfo(final JSONArray jUpdateRefundRecArrayInfo, final JSONObject jOrder, final String userId, boolean addNewId) throws Exception {
        OrderRefundRecUtil.deleteAllRefundRecInfo(jOrder);
        if (jUpdateRefundRecArrayInfo == null) {
            return;
        }
        JSONObject jUpdateRefundRec = null;
        int length = jUpdateRefundRecArrayInfo.length();
        for (int i = 0; i < length; i++) {
            jUpdateRefundRec = jUpdateRefundRecArrayInfo.optJSONObject(i);
            if (jUpdateRefundRec != null) {
                setNewOneOrderRefundRecInfo(jUpdateRefundRec, jOrder, userId, addNewId);
            }
        }
    }

    /**
     * Applies one refund row to the refund record with the same id, or builds and adds a new
     * record. Money arrives as a decimal string and is stored in hundredths.
     */
    public static void setNewOneOrderRefundRecInfo(JSONObject jUpdateRefundInfo, JSONObject jOrder, String userId, boolean addNewId) throws Exception {
        String refundRecId = jUpdateRefundInfo.optString("refundRecId");
        String fMoney = jUpdateRefundInfo.optString("fMoney");
        String refundWay = jUpdateRefundInfo.optString("refundWay");
        String refundWayId = jUpdateRefundInfo.optString("refundWayId");
        String refundInterfaceId = jUpdateRefundInfo.optString("refundInterfaceId");
        String bankAccountId = jUpdateRefundInfo.optString("bankAccountId");
        String bankAccount = jUpdateRefundInfo.optString("bankAccount");
        String accountName = jUpdateRefundInfo.optString("accountName");
        String openBank = jUpdateRefundInfo.optString("openBank");
        String remarks = jUpdateRefundInfo.optString("remarks");
        String paymentId = jUpdateRefundInfo.optString("paymentId");
        String operator = jUpdateRefundInfo.optString("operator");
        String operatorId = jUpdateRefundInfo.optString("operatorId");
        String payRecId = jUpdateRefundInfo.optString("payRecId");
        String realPayRecId = jUpdateRefundInfo.optString("realPayRecId");
        long moneyAmount = PriceUtil.multiply100(fMoney);
        JSONObject jRefundRecsInfo = OrderRefundRecUtil.getOrderRefundRecs(jOrder);
        JSONObject jOneRefundRecInfo = jRefundRecsInfo.optJSONObject(refundRecId);
        // An unmatched id marks the record as new; the id is cleared so it is given a temp id
        // below unless addNewId is set.
        if (jOneRefundRecInfo == null) {
            refundRecId = null;
            jOneRefundRecInfo = new JSONObject();
        }

        // 退款接口为payi_2时记录bankAccountId，未填写bankAccount时按卡ID取卡号
        if (refundInterfaceId.equals("payi_2")) {
            jOneRefundRecInfo.put("bankAccountId", bankAccountId);
            // The card number lookup runs only for payi_2 with a blank bankAccount; for other
            // interfaces bankAccount is stored as given and no bankAccountId is written.
            if (StringUtils.isBlank(bankAccount)) {
                bankAccount = OrderCardHelper.getCardNumByCardId(bankAccountId);
            }
        }
        jOneRefundRecInfo.put("refundWay", refundWay);
        jOneRefundRecInfo.put("refundWayId", refundWayId);
        jOneRefundRecInfo.put("refundInterfaceId", refundInterfaceId);
        jOneRefundRecInfo.put("bankAccount", bankAccount);
        jOneRefundRecInfo.put("accountName", accountName);
        jOneRefundRecInfo.put("openBank", openBank);
        jOneRefundRecInfo.put("remarks", remarks);
        jOneRefundRecInfo.put("paymentId", paymentId);
        jOneRefundRecInfo.put("operator", operator);
        jOneRefundRecInfo.put("operatorId", operatorId);
        jOneRefundRecInfo.put("payRecId", payRecId);
        jOneRefundRecInfo.put("realPayRecId", realPayRecId);
        OrderPriceUtil.setPriceLongValue(jOneRefundRecInfo, OrderRefundPriceKey.money, moneyAmount);

        // 临时ID处理
        if (refundRecId == null) {
            // 给临时ID赋值
            if (! addNewId) {
                refundRecId = getTempIdWithoutDB();
                OrderRefundRecUtil.setOrderRefundRecId(jOneRefundRecInfo, refundRecId);
            }
            // Only a new record is added; an existing one was edited in place through the
            // reference taken from the refund map.
            OrderRefundRecUtil.addOneRefundRecInfo(jOrder, jOneRefundRecInfo);
        }
    }


    /**
     * Recomputes order price totals after items and payment records have been applied. If the item
     * rows differ from jOldOrder in count, id, unit price or amount, every total is rebuilt from
     * the rows; otherwise only the integral total, the delivery-driven totals and the paid and
     * outstanding figures are adjusted from the old order's prices.
     */
    public static void reCalculateOrderPriceInfo(JSONObject jOrder, JSONObject jUpdatePriceInfo, JSONObject jOldOrder) throws Exception {
        if (jOrder == null) {
            return;
        }
        String delPrice = jUpdatePriceInfo.optString("delPrice");
        String sDeliveryProductPreferPrice = jUpdatePriceInfo.optString("deliveryProductPreferPrice");
        long deliveryPrice = 0;
        if (StringUtils.isNotBlank(delPrice)) {
            deliveryPrice = PriceUtil.multiply100(delPrice);
        }
        // The delivery discount parsed here is then capped at the delivery price: delivery 10.00
        // with a discount of 15.00 keeps 1000, while a discount of 8.00 keeps 800. Blank inputs
        // count as 0.
        long deliveryProductPreferPrice = 0;
        if (StringUtils.isNotBlank(sDeliveryProductPreferPrice)) {
            deliveryProductPreferPrice = PriceUtil.multiply100(sDeliveryProductPreferPrice);
        }

        //对比自身的运费
        deliveryProductPreferPrice = (deliveryPrice >= deliveryProductPreferPrice) ? deliveryProductPreferPrice : deliveryPrice;

        //判断订单的购买的商品是否修改（数量和单价的改变）
        JSONObject jOldItems = OrderUtil.getOrderItems(jOldOrder);
        // A change is found by row count first, then per row by whether its id exists among the
        // old items and whether unit price or amount differ; the first difference ends the scan.
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        boolean orderItemHasChange = Boolean.FALSE;
        int orderItemLength = jOrderItemArray.length();
        // A different count alone is a change, for example a removed row or sub rows added under a
        // new combine.
        if (jOldItems.length() != jOrderItemArray.length()) {
            orderItemHasChange = Boolean.TRUE;
        } else {
            JSONObject jOrderItem = null;
            JSONObject jOldOrderItem = null;
            for (int i = 0; i < orderItemLength; i++) {
                jOrderItem = jOrderItemArray.optJSONObject(i);
                if (jOrderItem != null) {
                    String itemId = OrderItemUtil.getOrderItemId(jOrderItem);
                    jOldOrderItem = jOldItems.optJSONObject(itemId);
                    if (jOldOrderItem == null) {
                        orderItemHasChange = true;
                        break;
                    }
                    JSONObject jOldPriceInfo = OrderItemUtil.getItemPriceInfo(jOldOrderItem);
                    JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
                    if (OrderPriceUtil.getPriceLongValue(jOldPriceInfo, OrderItemPriceKey.unitPrice) != OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderItemPriceKey.unitPrice)
                            || OrderItemUtil.getItemAmount(jOrderItem) != OrderItemUtil.getItemAmount(jOldOrderItem)) {
                        orderItemHasChange = true;
                        break;
                    }
                }
            }
        }

        // Full rebuild: product totals are summed from the rows, payments are summed from the
        // records, and every order-level price is written again.
        if (orderItemHasChange) {
            long productTotalPrice = 0;             //订单商品的成交金额的总价（单价*数量）
            long productTotalOriginalPrice = 0;     //订单商品的原价（单价*数量）
            long productTotalGivePrice = 0;         //订单商品赠送的积分总数
            long productTotalMarketPrice = 0;
            long productTotalPreferPrice = 0;
            JSONObject jOrderItem = null;
            JSONObject jOrderItemPrice = null;
            long oneProductTotalPrice = 0;
            long oneProductTotalGivePrice = 0;
            long oneProductMarketPrice = 0;
            long oneProductOriginalPrice = 0;
            long amount = 0;
            for (int i = 0; i < orderItemLength; i++) {
                jOrderItem = jOrderItemArray.optJSONObject(i);
                // Virtual rows are skipped, so totals and tax come only from non-virtual rows.
                if (jOrderItem != null && !OrderItemUtil.checkItemIsVirtual(jOrderItem)) {
                    amount = OrderItemUtil.getItemAmount(jOrderItem);
                    jOrderItemPrice = OrderItemUtil.getItemPriceInfo(jOrderItem);
                    oneProductTotalPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPrice, OrderItemPriceKey.totalPrice);
                    oneProductTotalGivePrice = OrderPriceUtil.getPriceLongValue(jOrderItemPrice, OrderItemPriceKey.totalGiveProductIntegral);
                    oneProductMarketPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPrice, OrderItemPriceKey.marketPrice);
                    oneProductOriginalPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPrice, OrderItemPriceKey.originalUnitPrice);

                    jOrderItem.put("fUnitPrice", OrderPriceUtil.getPriceFormatValue(jOrderItemPrice, OrderItemPriceKey.unitPrice));
                    // fUnitPrice is put on the row just before the tax call and removed right
                    // after, so the saved row does not keep it. Unit tax and total tax (unit tax
                    // times the row's "amount" as an int) are stored in hundredths.
                    BigDecimal taxPrice = CrossBorderUtil.getItemTaxPrice(jOrderItem);
                    //商品单条税费价钱,单位 分,下同
                    OrderPriceUtil.setPriceLongValue(jOrderItemPrice, OrderItemPriceKey.taxPrice, PriceUtil.multiply100(taxPrice).longValue());
                    //商品购买总税费
                    OrderPriceUtil.setPriceLongValue(jOrderItemPrice, OrderItemPriceKey.totalTaxPrice, PriceUtil.multiply100(taxPrice).multiply(new BigDecimal(jOrderItem.optInt("amount"))).longValue());
                    jOrderItem.remove("fUnitPrice");

                    productTotalPrice += oneProductTotalPrice;
                    productTotalGivePrice += oneProductTotalGivePrice;
                    // Market and original totals multiply per-unit values by amount, while
                    // productTotalPrice adds each row's stored totalPrice, which already includes
                    // unEqualPrice.
                    productTotalMarketPrice += (oneProductMarketPrice * amount);
                    productTotalOriginalPrice += (oneProductOriginalPrice * amount);
                }
            }
            // Product discount is original total minus deal total: original 20000 and deal 18500
            // give 1500.
            productTotalPreferPrice = productTotalOriginalPrice - productTotalPrice;


            long totalOrderPayPrice = 0;//订单支付的总价（所有支付的钱数）
            // The paid total adds payMoneyAmount over all records, whatever their state.
            JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
            JSONObject jPayRec = null;
            long payRecPayPrice = 0;
            int payRecLength = jPayRecArray.length();
            for (int i = 0; i < payRecLength; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                if (jPayRec != null) {
                    payRecPayPrice = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
                    totalOrderPayPrice += payRecPayPrice;
                }
            }
            // Order tax is computed after the per-row tax fields above have been written.
            long totalTaxPrice = CrossBorderUtil.calculateOrderTaxPrice(jOrder);
            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
            // Gross order price is the original product total plus delivery, before any discount;
            // tax is not added into it.
            long totalOrderPrice = productTotalOriginalPrice + deliveryPrice;
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.categorySufRebatePreferPrice, productTotalPreferPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, productTotalPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, deliveryPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, productTotalGivePrice);

            // Real price is gross minus product and delivery discounts, floored at 0, and
            // outstanding is real minus paid, which can go negative. Traced: gross 21000 with
            // discounts 1500 + 1000 gives 18500; with 20000 paid, outstanding is -1500.
            long totalOrderPreferPrice = productTotalPreferPrice + deliveryProductPreferPrice;
            long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;
            totalOrderRealPrice = (totalOrderRealPrice < 0) ? 0 : totalOrderRealPrice;
            long totalOrderNeedPayPrice = totalOrderRealPrice - totalOrderPayPrice;
            // Saving is market total minus deal total, floored at 0, so deal prices above market
            // never give a negative saving.
            long totalOrderSavedPrice = productTotalMarketPrice - productTotalPrice;
            totalOrderSavedPrice = (totalOrderSavedPrice < 0) ? 0 : totalOrderSavedPrice;

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderSavedPrice, totalOrderSavedPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, totalOrderPreferPrice);

            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalTaxPrice, totalTaxPrice);
        } else {
            // Without item changes the product totals keep their stored values; only the integral
            // total is rebuilt from the non-virtual rows.
            long oneProductTotalGivePrice = 0;
            long productTotalGivePrice = 0;
            JSONObject jOrderItem = null;
            JSONObject jOrderItemPrice = null;
            for (int i = 0; i < orderItemLength; i++) {
                jOrderItem = jOrderItemArray.optJSONObject(i);
                if (jOrderItem != null && !OrderItemUtil.checkItemIsVirtual(jOrderItem)) {
                    jOrderItemPrice = OrderItemUtil.getItemPriceInfo(jOrderItem);
                    oneProductTotalGivePrice = OrderPriceUtil.getPriceLongValue(jOrderItemPrice, OrderItemPriceKey.totalGiveProductIntegral);
                    productTotalGivePrice += oneProductTotalGivePrice;
                }
            }
            JSONObject jOldPriceInfo = OrderUtil.getPriceInfo(jOldOrder);
            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, productTotalGivePrice);

            long oldDeliveryPrice = OrderPriceUtil.getPriceLongValue(jOldPriceInfo, OrderPriceKey.totalDeliveryPrice);
            long oldDeliveryProductPreferPrice = OrderPriceUtil.getPriceLongValue(jOldPriceInfo, OrderPriceKey.deliveryProductPreferPrice);
            // Delivery figures are re-derived only when delivery price or delivery discount differ
            // from the old order, by swapping the old values out of the old gross and discount
            // totals.
            if (oldDeliveryPrice != deliveryPrice || oldDeliveryProductPreferPrice != deliveryProductPreferPrice) {
                long oldTotalOrderPreferPrice = OrderPriceUtil.getPriceLongValue(jOldPriceInfo, OrderPriceKey.totalOrderPreferPrice);
                long oldTotalOrderPrice = OrderPriceUtil.getPriceLongValue(jOldPriceInfo, OrderPriceKey.totalOrderPrice);
                // Traced: old gross 21000 with old delivery 1000 and new delivery 1500 gives 21000
                // - 1000 + 1500 = 21500; the discount total is swapped the same way and the real
                // price is again floored at 0.
                long totalOrderPrice = oldTotalOrderPrice - oldDeliveryPrice + deliveryPrice;
                long totalOrderPreferPrice = oldTotalOrderPreferPrice - oldDeliveryProductPreferPrice + deliveryProductPreferPrice;
                long totalOrderRealPrice = totalOrderPrice - totalOrderPreferPrice;
                totalOrderRealPrice = (totalOrderRealPrice < 0) ? 0 : totalOrderRealPrice;
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, deliveryPrice);
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, deliveryProductPreferPrice);
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, totalOrderPrice);
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, totalOrderRealPrice);
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, totalOrderPreferPrice);

            }

            long totalOrderPayPrice = 0;//订单支付的总价（所有支付的钱数）
            // Payments are re-summed in either case, because the records may have changed even
            // when the items did not.
            JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
            JSONObject jPayRec = null;
            long payRecPayPrice = 0;
            int payRecLength = jPayRecArray.length();
            for (int i = 0; i < payRecLength; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                if (jPayRec != null) {
                    payRecPayPrice = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
                    totalOrderPayPrice += payRecPayPrice;
                }
            }
            // Outstanding uses the real price now on jOrder, which is the recomputed one when
            // delivery changed and otherwise the value jOrder already held.
            long totalOrderRealPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice);
            long totalOrderNeedPayPrice = totalOrderRealPrice - totalOrderPayPrice;
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
        }
    }

    /**
     * The two steps run in this order so a combine whose sub rows all had amount 0 is left with no
     * sub rows and is then removed too.
     */
    public static void removeInvalidOrderItemInfo(JSONObject jOrder) throws Exception {
        //先删除数量为0的商品信息
        removeZeroAmountItemInfo(jOrder);
        //再删除没有子商品的组合
        removeInvalidCombineItemInfo(jOrder);
    }

    /**
     * Removes virtual combine rows that no non-virtual combine row names as its parent. Candidates
     * are gathered first, struck off by each sub row's parent id, and the rest are deleted from
     * the item map. Traced: combines A and B with sub rows pointing only at A leaves B to be
     * removed.
     */
    public static void removeInvalidCombineItemInfo(JSONObject jOrder) throws Exception {
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        List<String> itemIdList = new Vector<String>();
        JSONObject jOrderItem = null;
        String itemId = null;
        int length = jOrderItemArray.length();
        //先收集组合商品ID
        for (int i = 0; i < length; i++) {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem != null && OrderItemUtil.checkItemIsVirtual(jOrderItem) && OrderItemUtil.getItemObjectType(jOrderItem) == OrderItemObjectType.combine) {
                itemId = OrderItemUtil.getOrderItemId(jOrderItem);
                itemIdList.add(itemId);
            }
        }

        String parentItemId = null;
        for (int i = 0; i < length; i++) {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem != null && !OrderItemUtil.checkItemIsVirtual(jOrderItem) && OrderItemUtil.getItemObjectType(jOrderItem) == OrderItemObjectType.combine) {
                parentItemId = OrderItemUtil.getOrderParentItemId(jOrderItem);
                // A parent named by several sub rows is struck off once; later matches find it
                // already gone.
                if (itemIdList.contains(parentItemId)) {
                    itemIdList.remove(parentItemId);
                }
            }
        }
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        for (String itemIdTemp : itemIdList) {
            jOrderItems.remove(itemIdTemp);
        }
    }

    /**
     * Deletes every row, virtual or not, whose amount is exactly 0; negative amounts are kept, and
     * checkOrderItemCanBeDoneZeroAmount is where they are rejected.
     */
    public static void removeZeroAmountItemInfo(JSONObject jOrder) throws Exception {
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        List<String> itemIdList = new Vector<String>();
        JSONObject jOrderItem = null;
        String itemId = null;
        long amount = 0;
        int length = jOrderItemArray.length();
        for (int i = 0; i < length; i++) {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem != null) {
                amount = OrderItemUtil.getItemAmount(jOrderItem);
                if (amount == 0) {
                    itemId = OrderItemUtil.getOrderItemId(jOrderItem);
                    itemIdList.add(itemId);
                }
            }
        }
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        for (String itemIdTemp : itemIdList) {
            jOrderItems.remove(itemIdTemp);
        }
    }

    /**
     * Deletes payment records whose moneyAmount is zero or negative, whatever their state. Ids are
     * collected first and removed after the scan.
     */
    public static void removeInvalidPayRecInfo(JSONObject jOrder) throws Exception {
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        JSONArray jPayRecIdArray = jPayRecs.names();
        if (jPayRecIdArray == null) {
            return;
        }
        List<String> delPayRecIdList = new Vector<String>();
        JSONObject jPayRec = null;
        String payRecId = null;
        long moneyAmount = 0;
        int length = jPayRecIdArray.length();
        for (int i = 0; i < length; i++) {
            payRecId = jPayRecIdArray.optString(i);
            jPayRec = jPayRecs.optJSONObject(payRecId);
            if (jPayRec != null) {
                moneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
                if (moneyAmount <= 0) {
                    delPayRecIdList.add(payRecId);
                }
            }
        }
        for (String payRecTempId : delPayRecIdList) {
            jPayRecs.remove(payRecTempId);
        }
    }

    public static void removeInvalidRefundRecInfo(JSONObject jOrder) throws Exception {
        JSONObject jRefundRecs = OrderRefundRecUtil.getOrderRefundRecs(jOrder);
        // A missing or empty refund map returns before names() is read.
        if (jRefundRecs == null || jRefundRecs.length() == 0) {
            return;
        }
        JSONArray jRefundRecIdArray = jRefundRecs.names();
        List<String> delRefundRecIdList = new Vector<String>();
        JSONObject jRefundRec = null;
        String refundRecId = null;
        long moneyAmount = 0;
        int length = jRefundRecIdArray.length();
        for (int i = 0; i < length; i++) {
            refundRecId = jRefundRecIdArray.optString(i);
            jRefundRec = jRefundRecs.optJSONObject(refundRecId);
            if (jRefundRec != null) {
                moneyAmount = OrderPriceUtil.getPriceLongValue(jRefundRec, OrderRefundPriceKey.money);
                if (moneyAmount <= 0) {
                    delRefundRecIdList.add(refundRecId);
                }
            }
        }
        for (String payRecTempId : delRefundRecIdList) {
            jRefundRecs.remove(payRecTempId);
        }
    }

    /**
     * Maps the order's process state to a result: p111 and p112 give 0 with a message refusing the
     * edit, and every other state gives 1.
     */
    public static JSONObject checkOrderUpdateWithProcessState(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONObject jStates = OrderUtil.getStates(jOrder);
        OrderState processState = OrderUtil.getProcessStateValue(jStates);
        switch (processState) {
            case p111:
                jResult.put("result", 0);
                jResult.put("info", "当前订单已取消，不允许修改。");
                break;
            case p112:
                jResult.put("result", 0);
                jResult.put("info", "当前订单已签收，不允许修改。");
                break;
            default:
                jResult.put("result", 1);
                jResult.put("info", "当前订单允许修改。");
        }
        return jResult;
    }

    /**
     * Checks that stock covers what the edit adds. Rows are matched to jOldOrder by item id: an
     * unchanged or reduced row puts its freed quantity into a pool for its product and sku, a new
     * row needs its full amount and an increased row needs only the increase. A need beyond the
     * sku's stock may be met from the pool; otherwise the row's name and stock go into the failure
     * text.
     */
    public static JSONObject checkOrderItemInventory(JSONObject jOrder, JSONObject jOldOrder) throws Exception{
        JSONObject jResult = new JSONObject();
        boolean checkResult = Boolean.TRUE;
        StringBuffer sbInfo = new StringBuffer();
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOldOrderItems = OrderUtil.getOrderItems(jOldOrder);
        List<JSONObject> orderItemList = new Vector<JSONObject>();
        int length = jOrderItemArray.length();
        for (int i = 0; i < length; i++) {
            orderItemList.add(jOrderItemArray.optJSONObject(i));
        }
        // Rows are ordered by the first character of the item id only. The pool helps only rows
        // handled after the row that filled it, so this order decides which rows can draw on freed
        // quantity; rows whose ids share a first character keep their array order.
        Collections.sort(orderItemList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    char itemId1 = OrderItemUtil.getOrderItemId(o1).charAt(0);
                    char itemId2 = OrderItemUtil.getOrderItemId(o2).charAt(0);
                    if (itemId1 > itemId2) {
                        return 1;
                    } else if (itemId1 < itemId2) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return 0;
            }
        });
        JSONObject jOldOrderItem = null;
        String productId = null;
        String skuId = null;
        long amount = 0;
        long oldAmount = 0;
        long maxInventoryAmount = 0;
        long totalChangeAmount = 0;
        long totalNewAmount = 0;
        String productId_skuId_key = null;
        long leftAmount = 0;
        //此列表用于保存减少的购买数量，以供需要增加的数量使用
        Map<String, Long> productId_skuId2leftAmount = new ConcurrentHashMapExt<String, Long>();
        for (JSONObject jOrderItem : orderItemList) {
            if (jOrderItem != null && !OrderItemUtil.checkItemIsVirtual(jOrderItem)) {
                amount = OrderItemUtil.getItemAmount(jOrderItem);
                // Zero-amount rows are skipped entirely: they add nothing to totalNewAmount and
                // put nothing into the pool, even when the old row had a quantity.
                if (amount == 0) {
                    continue;
                }
                productId = OrderItemUtil.getProductId(jOrderItem);
                skuId = OrderItemUtil.getSkuId(jOrderItem);
                // Pool key joins product and sku ids, so reductions on one row can cover increases
                // on another row of the same sku.
                productId_skuId_key = productId + "_" + skuId;
                totalNewAmount += amount;
                oldAmount = 0;
                jOldOrderItem = jOldOrderItems.optJSONObject(OrderItemUtil.getOrderItemId(jOrderItem));
                //判断订单商品项是否已存在
                if (jOldOrderItem != null) {
                    oldAmount = OrderItemUtil.getItemAmount(jOldOrderItem);
                    // Traced: old 5 and new 3 add 2 to the pool for that product and sku, and the
                    // row is not checked against stock.
                    if (amount == oldAmount || (amount < oldAmount)) {
                        //此处需要记录原来有这么多删除记录，以供增加的数量使用
                        if (productId_skuId2leftAmount.containsKey(productId_skuId_key)) {
                            leftAmount = productId_skuId2leftAmount.get(productId_skuId_key);
                            leftAmount += oldAmount - amount;
                        } else {
                            leftAmount = oldAmount - amount;
                        }
                        productId_skuId2leftAmount.put(productId_skuId_key, leftAmount);
                        //只做一个判断而已，没有下一步的操作
                        continue;
                    }
                    //此时比原来的还增
                    amount = amount - oldAmount;
                }
                // For an increase the amount is now only the difference, for example old 2 and new
                // 5 need 3; stock is read per row through OrderItemHelper.getSkuInventoryAmount.
                maxInventoryAmount = OrderItemHelper.getSkuInventoryAmount(productId, skuId);

                //判断前面的商品行是否留有可用的减少数量
                if (productId_skuId2leftAmount.containsKey(productId_skuId_key)) {
                    // The pool is used only when stock falls short: the shortfall is taken from it
                    // and the row passes if the pool stays non-negative. Traced: need 3, stock 1,
                    // pool 2 gives 2 - (3 - 1) = 0, so the row passes and the pool drops to 0; a
                    // result below zero is not written back and the row goes on to the failure
                    // check.
                    leftAmount = productId_skuId2leftAmount.get(productId_skuId_key);
                    if (maxInventoryAmount < amount) {
                        leftAmount = leftAmount - (amount - maxInventoryAmount);
                        if (leftAmount >= 0) {
                            productId_skuId2leftAmount.put(productId_skuId_key, leftAmount);
                            continue;
                        }
                    }
                }

                if (maxInventoryAmount < amount) {
                    checkResult = Boolean.FALSE;
                    sbInfo.append(OrderItemUtil.getItemName(jOrderItem));
                    sbInfo.append(" 的当前可用库存量为 ");
                    sbInfo.append(maxInventoryAmount);
                    if (oldAmount > 0) {
                        sbInfo.append("（不能满足当前订单需要增加的订购数量 ");
                        sbInfo.append(amount);
                        sbInfo.append(" ）");
                    }
                    sbInfo.append(" <BR/>");
                }
                // Every row that reaches here adds its needed quantity, including one covered by
                // the pool.
                totalChangeAmount += amount;
            }
        }
        // Rows that are all zero or virtual reject the order before stock is considered.
        if (totalNewAmount == 0) {
            jResult.put("result", 0);
            jResult.put("info", "订单商品总订购量不允许为零。");
            return jResult;
        }
        // When no row needed extra quantity the check passes without looking at checkResult.
        if (totalChangeAmount == 0) {
            jResult.put("result", 1);
            jResult.put("info", "订单商品行订购数量不变，检查通过。");
            return jResult;
        }
        if (checkResult) {
            jResult.put("result", 1);
            jResult.put("info", "商城库存满足当前订单商品订购量。");
        } else {
            jResult.put("result", 0);
            jResult.put("info", sbInfo.toString());
        }
        return jResult;
    }

    /**
     * Reserves stock for the edited items. The per-sku list comes from
     * buildOrderUpdateInventoryInfo and an empty list throws. In states p102, p111 and p112 no
     * lock call is made and success is assumed; otherwise interactionService.modifyOrderLedger is
     * called with the list, user, time, seller merId and order. result is 1 on success, else 0
     * with the lock's msg.
     */
    public static JSONObject lockOrderItemsForUpdateOrder(JSONObject jOrder, String userId, String modifyTime) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONArray jBuySkuInfoArray = buildOrderUpdateInventoryInfo(jOrder);
        if (jBuySkuInfoArray.length() == 0) {
            throw new Exception("订单商品行信息出现空信息。");
        }
        JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
        String merId = jSellerInfo.optString("merId");
        JSONObject jLockResult = null;
        try {
            OrderState processState = OrderUtil.getProcessStateValue(OrderUtil.getStates(jOrder));
            if (OrderState.p102.equals(processState)||
                    OrderState.p112.equals(processState) ||
                    OrderState.p111.equals(processState)) {
                //这些状态下不需要锁库存
                jLockResult = new JSONObject();
                jLockResult.put("success", Boolean.TRUE);
            } else {
                jLockResult = IsoneInteractionEngine.interactionService.modifyOrderLedger(jBuySkuInfoArray, userId, modifyTime, merId, jOrder);
            }
        } catch (ERPSocketTimeoutException erpSTE) {
            // On an ERP socket timeout the lock counts as failed, the caller gets a retry message
            // and a rollback entry is registered through InventoryRollbackHelper; other exceptions
            // propagate to the caller.
            jLockResult = new JSONObject();
            jLockResult.put("success", Boolean.FALSE);
            jLockResult.put("msg", "锁定商品库存超时，请稍等再试。");
            //超时时登记库存回滚
            InventoryRollbackHelper.addRollbackByModifyOrderInvTimeout(jBuySkuInfoArray, merId, OrderUtil.getOrderAliasCode(jOrder), userId, modifyTime);
        }
        boolean success = jLockResult.optBoolean("success");
        if (success) {
            jResult.put("result", 1);
        } else {
            jResult.put("result", 0);
            jResult.put("info", jLockResult.optString("msg"));
        }
        return jResult;
    }

    /**
     * Chooses the builder by the order's inventory mode: "erp" and "erp_angjie" have their own
     * builders and any other value uses the local builder.
     */
    public static JSONArray buildOrderUpdateInventoryInfo(JSONObject jOrder) throws Exception {
        String inventoryMode = OrderUtil.getInventoryMode(jOrder);
        if (inventoryMode.equals("erp")) { // 正式ERP
            return buildOrderUpdateInventoryInfoForNormalERP(jOrder);

        } else if (inventoryMode.equals("erp_angjie")) { // 昂杰ERP
            return buildOrderUpdateInventoryInfoForAngJieERP(jOrder);

        }else{     // 本地库存
            return buildOrderUpdateInventoryInfoForLocal(jOrder);
        }
    }

    /**
     * Builds one stock entry per non-virtual row, converting to the base sku when a sku ratio
     * exists, with the order item id, product id and the root warehouse.
     */
    public static JSONArray buildOrderUpdateInventoryInfoForLocal(JSONObject jOrder) throws Exception {
        JSONArray jBuySkuInfoArray = new JSONArray();
        JSONArray jItems = OrderUtil.getItems(jOrder);
        JSONObject jItem = null;
        JSONObject jBuySkuInfo = null;
        int length = jItems.length();
        for (int i = 0; i < length; i++) {
            jItem = jItems.optJSONObject(i);
            // A null row ends the loop, so rows after it get no entry.
            if (jItem == null) {
                break;
            }
            if (!OrderItemUtil.checkItemIsVirtual(jItem)) {

                long amount = OrderItemUtil.getItemAmount(jItem);
                String realSkuId = OrderItemUtil.getRealSkuId(jItem);
                String skuId = OrderItemUtil.getSkuId(jItem);
                String productId = OrderItemUtil.getProductId(jItem);
                //有换算比例时按基础SKU折算数量
                int ratio = 1;
                JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);

                // With a ratio the amount is scaled to the base sku and the product id is looked
                // up for that sku; 3 units with ratio 6 become 18 of the base sku. A ratio of 0 is
                // treated as 1.
                if (jRatio != null && jRatio.length() > 0) {
                    skuId = jRatio.optString("baseSkuId");
                    ratio = jRatio.optInt("ratio") == 0 ? 1 : jRatio.optInt("ratio");
                    amount = amount * ratio;
                    productId = IsoneModulesEngine.pskuService.getProductId(skuId);
                }

                // sId carries the sku id after any base-sku conversion, while skuId carries the
                // row's real sku id, which the ratio never changes.
                jBuySkuInfo = new JSONObject();
                jBuySkuInfo.put("itemId", OrderItemUtil.getOrderItemId(jItem));
                jBuySkuInfo.put("productId", productId);
                jBuySkuInfo.put("sId", skuId);
                jBuySkuInfo.put("skuId", realSkuId);
                jBuySkuInfo.put("quantity", amount);
                jBuySkuInfo.put("whId", "c_warehouse_root");
                jBuySkuInfoArray.put(jBuySkuInfo);

            }
        }
        return jBuySkuInfoArray;
    }

    /**
     * Builds entries with only the real sku id, the row amount and the root warehouse, with no
     * ratio conversion; a null row ends the loop as in the local builder.
     */
    public static JSONArray buildOrderUpdateInventoryInfoForNormalERP(JSONObject jOrder) throws Exception {
        JSONArray jBuySkuInfoArray = new JSONArray();
        JSONArray jItems = OrderUtil.getItems(jOrder);
        JSONObject jItem = null;
        JSONObject jBuySkuInfo = null;
        int length = jItems.length();
        for (int i = 0; i < length; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null) {
                break;
            }
            if (!OrderItemUtil.checkItemIsVirtual(jItem)) {
                jBuySkuInfo = new JSONObject();
                jBuySkuInfo.put("skuId", OrderItemUtil.getRealSkuId(jItem));
                jBuySkuInfo.put("quantity", OrderItemUtil.getItemAmount(jItem));
                jBuySkuInfo.put("whId", "c_warehouse_root");
                jBuySkuInfoArray.put(jBuySkuInfo);
            }
        }
        return jBuySkuInfoArray;
    }

    /**
     * Produces entries of the same shape as the normal ERP builder: real sku id, row amount and
     * root warehouse, stopping at the first null row.
     */
    public static JSONArray buildOrderUpdateInventoryInfoForAngJieERP(JSONObject jOrder) throws Exception {
        JSONArray jBuySkuInfoArray = new JSONArray();
        JSONArray jItems = OrderUtil.getItems(jOrder);
        JSONObject jItem = null;
        JSONObject jBuySkuInfo = null;
        int length = jItems.length();
        for (int i = 0; i < length; i++) {
            jItem = jItems.optJSONObject(i);
            if (jItem == null) {
                break;
            }
            if (!OrderItemUtil.checkItemIsVirtual(jItem)) {
                jBuySkuInfo = new JSONObject();
                jBuySkuInfo.put("skuId", OrderItemUtil.getRealSkuId(jItem));
                jBuySkuInfo.put("quantity", OrderItemUtil.getItemAmount(jItem));
                jBuySkuInfo.put("whId", "c_warehouse_root");
                jBuySkuInfoArray.put(jBuySkuInfo);
            }
        }
        return jBuySkuInfoArray;
    }


    /**
     * Rejects an order that has a positive real price but no payment records, and one with more
     * than one unpaid (state "0") record; otherwise result is 1.
     */
    public static JSONObject validityOrderPayRecInfo(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONObject jOrderPrice = OrderUtil.getPriceInfo(jOrder);
        long orderRealPrice = OrderPriceUtil.getPriceLongValue(jOrderPrice, OrderPriceKey.totalOrderRealPrice);
        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        if (jPayRecArray == null) {
            jPayRecArray = new JSONArray();
        }
        if (orderRealPrice > 0 && jPayRecArray.length() == 0) {
            jResult.put("result", 0);
            jResult.put("info", "订单支付记录信息不允许为空。");
            return jResult;
        }
        JSONObject jPayRec = null;
        String state = null;
        String paymentName = null;           //支付方式名称
        long moneyAmount = 0;                  //支付金额
        long paidMoneyAmount = 0;
        long totalMoneyAmount = 0;
        int unPayTimes = 0;                //未支付的次数

        int length = jPayRecArray.length();
        for (int i = 0; i < length; i++) {
            jPayRec = jPayRecArray.optJSONObject(i);
            if (jPayRec != null) {
                state = jPayRec.optString("state");
                if (state.equals("0")) {
                    unPayTimes += 1;
                }
                moneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
                paidMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
                if (state.equals("1")) {}

                totalMoneyAmount += moneyAmount;
            }
        }
        // Traced: two state "0" records fail, while one unpaid record with any number of paid ones
        // passes.
        if (unPayTimes > 1) {
            jResult.put("result", 0);
            jResult.put("info", "订单存在多个待支付记录信息，不允许修改。（一个订单只能存在一条待支付记录信息）");
            return jResult;
        }

        jResult.put("result", 1);
        return jResult;
    }

    /**
     * Every record paid in jOldOrder must still be in jOrder under the same id and still be paid;
     * otherwise result 0 asks the user to refresh. Records new in jOrder are not examined.
     */
    public static JSONObject validityOrderPayRecInfo(JSONObject jOldOrder, JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONArray jOldPayRecArray = OrderUtil.getPayRecArrayInfo(jOldOrder);
        JSONObject jPayRec = null;
        String state = null;
        List<String> paidPayRecList = new Vector<String>();
        int length = jOldPayRecArray.length();
        for (int i = 0; i < length; i++) {
            jPayRec = jOldPayRecArray.optJSONObject(i);
            if (jPayRec != null) {
                state = jPayRec.optString("state");
                if (state.equals("1")) {
                    paidPayRecList.add(jPayRec.optString("payRecId"));
                }
            }
        }

        boolean paidPayRecPass = Boolean.TRUE;
        JSONObject jNewPayRecInfo = OrderUtil.getPayRecsInfo(jOrder);
        for (String payRecId : paidPayRecList) {
            jPayRec = jNewPayRecInfo.optJSONObject(payRecId);
            if (jPayRec == null) {
                paidPayRecPass = Boolean.FALSE;
                break;
            }
            state = jPayRec.optString("state");
            if (!state.equals("1")) {
                paidPayRecPass = Boolean.FALSE;
                break;
            }
        }
        if (!paidPayRecPass) {
            jResult.put("result", 0);
            jResult.put("info", "修改订单的支付信息不正确，请检查订单是否已被调整过，请刷新订单信息再进行修改。");
            return jResult;
        }
        jResult.put("result", 1);
        return jResult;
    }

    /**
     * Counts payi_9 records in the edited and the old order; any difference in count gives result
     * 0, so the edit can neither add nor drop such records. Only the counts are compared, not
     * amounts or ids.
     */
    public static JSONObject validityOrderVouchersPayRecInfo (JSONObject jOldOrder, JSONObject jOrder) throws Exception{
        JSONObject jResult = new JSONObject();
        int oldDelVouchersTotal = 0;
        int delVouchersTotal = 0;

        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        JSONObject jPayRec = null;

        int length = jPayRecArray.length();

        for (int i = 0; i < length; i++) {
            jPayRec = jPayRecArray.optJSONObject(i);
            if (jPayRec != null) {
                if (jPayRec.optString("payInterfaceId").equals("payi_9")) {
                    delVouchersTotal ++;
                }
            }
        }

        JSONArray jOldPayRecArray = OrderUtil.getPayRecArrayInfo(jOldOrder);

        int length1 = jOldPayRecArray.length();

        for (int i = 0; i < length1; i++) {
            jPayRec = jOldPayRecArray.optJSONObject(i);
            if (jPayRec != null) {
                if (jPayRec.optString("payInterfaceId").equals("payi_9")) {
                    oldDelVouchersTotal ++;
                }
            }
        }

        if (oldDelVouchersTotal != delVouchersTotal) {
            jResult.put("result", 0);
            jResult.put("info", "订单的支付信息不正确，修改订单不允许将支付记录调整为提货券支付方式。");
            return jResult;
        }

        jResult.put("result", 1);
        return jResult;
    }





    /**
     * Checks each record's pay interface against its state: a payi_1 record may not be paid, and
     * payi_2, payi_4 and payi_5 records may not be unpaid. The first record breaking either rule
     * returns 0 with its payment name, read with getString, which throws JSONException when
     * paymentName is missing.
     */
    public static JSONObject validityOrderOnlinePayPayRecInfo(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONObject jOrderPrice = OrderUtil.getPriceInfo(jOrder);
        long orderRealPrice = OrderPriceUtil.getPriceLongValue(jOrderPrice, OrderPriceKey.totalOrderRealPrice);

        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        if (jPayRecArray == null) {
            jPayRecArray = new JSONArray();
        }
        if (orderRealPrice > 0 && jPayRecArray.length() == 0) {
            jResult.put("result", 0);
            jResult.put("info", "订单支付记录信息不允许为空。");
            return jResult;
        }
        JSONObject jPayRec = null;
        String state = null;
        String paymentName = null;           //支付方式名称

        String payItfId = null;
        int length = jPayRecArray.length();
        for (int i = 0; i < length; i++) {
            jPayRec = jPayRecArray.optJSONObject(i);
            if (jPayRec != null) {
                payItfId = jPayRec.optString("payInterfaceId");
                state = jPayRec.optString("state");
                if ((payItfId.equals("payi_1") && state.equals("1"))) {
                    paymentName = jPayRec.getString("paymentName");
                    jResult.put("result", 0);
                    jResult.put("info", "订单支付记录\"" + paymentName + "\"信息的不允许直接调整为已支付，请选择具体的支付方式。");
                    return jResult;
                }
                if (((payItfId.equals("payi_2")) || (payItfId.equals("payi_4")) || (payItfId.equals("payi_5"))) && state.equals("0")) {
                    paymentName = jPayRec.getString("paymentName");
                    jResult.put("result", 0);
                    jResult.put("info", "订单支付记录\"" + paymentName + "\"信息的支付状态不允许为未支付。。");
                    return jResult;
                }
            }
        }

        jResult.put("result", 1);
        return jResult;
    }

    /**
     * Checks buyer balances only for paid records created in this edit, which are those still
     * holding a temp id, so it has to run before reSetPayRecIdForNewItem replaces those ids.
     */
    public static JSONObject validityOrderPayRecInfoWithBuyerInfo(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        List<JSONObject> integralPayRecList = new Vector<JSONObject>();
        List<JSONObject> eWalletPayRecList = new Vector<JSONObject>();
        List<JSONObject> ticketPayRecList = new Vector<JSONObject>();
        JSONObject jPayRec = null;
        String payInterfaceId = null;
        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        int length = jPayRecArray.length();
        for (int i = 0; i < length; i++) {
            jPayRec = jPayRecArray.optJSONObject(i);
            if (jPayRec == null) {
                continue;
            }
            if (!checkIsTempId(jPayRec.optString("payRecId"))) {
                continue;
            }
            payInterfaceId = jPayRec.optString("payInterfaceId");
            // Paid new records are grouped by interface: payi_4, payi_5 and payi_2 each have their
            // own check, and records of other interfaces are not checked.
            if (jPayRec.optString("state").equals("1")) {
                if (payInterfaceId.equals("payi_4")) {
                    integralPayRecList.add(jPayRec);
                } else if (payInterfaceId.equals("payi_5")) {
                    eWalletPayRecList.add(jPayRec);
                } else if (payInterfaceId.equals("payi_2")) {
                    ticketPayRecList.add(jPayRec);
                }
            }
        }
        // Groups are checked in the order payi_4, payi_5, payi_2 and the first result 0 is
        // returned. When all pass, result 1 is put on the last group's result object or on a fresh
        // one, so that group's info text is kept.
        long result = 0;
        if (integralPayRecList.size() > 0) {
            jResult = validityIntegralPayRecInfo(jOrder, integralPayRecList);
            result = jResult.optLong("result");
            if (result == 0) {
                return jResult;
            }
        }
        if (eWalletPayRecList.size() > 0) {
            jResult = validityEWalletPayRecInfo(jOrder, eWalletPayRecList);
            result = jResult.optLong("result");
            if (result == 0) {
                return jResult;
            }
        }
        if (ticketPayRecList.size() > 0) {
            jResult = validityTicketPayRecInfo(jOrder, ticketPayRecList);
            result = jResult.optLong("result");
            if (result == 0) {
                return jResult;
            }
        }
        jResult.put("result", 1);
        return jResult;
    }

    /**
     * Sums the records' payMoneyAmount and compares it with the buyer's integral balance after
     * conversion by OrderHelper.changeRMB2INTEGRAL; an equal sum passes. Any exception while
     * reading the balance becomes result 0 with the stack message instead of propagating.
     */
    public static JSONObject validityIntegralPayRecInfo(JSONObject jOrder, List<JSONObject> payRecList) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            long userIntegralMoneyAmount = OrderCardHelper.getUserIntegralMoneyAmount(OrderUtil.getBuyerId(jOrder));
            long userMoneyAmount = OrderHelper.changeRMB2INTEGRAL(jOrder, userIntegralMoneyAmount);
            long totalNeedPayMoneyAmount = 0;
            for (JSONObject jPayRecInfo : payRecList) {
                totalNeedPayMoneyAmount += OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount);
            }
            if (totalNeedPayMoneyAmount <= userMoneyAmount) {
                jResult.put("result", 1);
                jResult.put("info", "用户的购物积分账户满足支付积分记录的金额。");
            } else {
                jResult.put("result", 0);
                jResult.put("info", "用户的购物积分账户不满足支付积分记录的金额。");
                return jResult;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            jResult.put("result", 0);
            jResult.put("info", "无法正常获取用户购物积分账户信息，原因：" + ExceptionUtil.getStackMsg(ex));
        }
        return jResult;
    }


    /**
     * Same check against the buyer's e-wallet balance, without a conversion step: equal or lower
     * totals pass, and failures to read the balance become result 0 with the stack message.
     */
    public static JSONObject validityEWalletPayRecInfo(JSONObject jOrder, List<JSONObject> payRecList) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            long userEWalletMoneyAmount = OrderCardHelper.getUserEWalletMoneyAmount(OrderUtil.getBuyerId(jOrder));
            long totalNeedPayMoneyAmount = 0;
            for (JSONObject jPayRecInfo : payRecList) {
                totalNeedPayMoneyAmount += OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount);
            }
            if (totalNeedPayMoneyAmount <= userEWalletMoneyAmount) {
                jResult.put("result", 1);
                jResult.put("info", "用户的预存款账户满足支付预存款记录的金额。");
            } else {
                jResult.put("result", 0);
                jResult.put("info", "用户的预存款账户不满足支付预存款记录的金额。");
                return jResult;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            jResult.put("result", 0);
            jResult.put("info", "无法正常获取用户预存款账户信息，原因：" + ExceptionUtil.getStackMsg(ex));
        }
        return jResult;
    }

    /**
     * Checks paid coupon records against the buyer's coupon cards. Records with blank cardIds are
     * ignored; the comma-separated ids of the rest must all be among the buyer's cards, and the
     * sum of those cards' amounts must equal the sum of those records' payMoneyAmount exactly.
     */
    public static JSONObject validityTicketPayRecInfo(JSONObject jOrder, List<JSONObject> payRecList) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            List<String> cardIdList = new Vector<String>();
            String cardIds = null;
            long totalCardPayMoneyAmount = 0;
            for (JSONObject jPayRecInfo : payRecList) {
                cardIds = jPayRecInfo.optString("cardIds");
                if (StringUtils.isBlank(cardIds)) {
                    continue;
                }
                totalCardPayMoneyAmount += OrderPriceUtil.getPriceLongValue(jPayRecInfo, OrderPayPriceKey.payMoneyAmount);
                // cardIds is split on commas through Helper, and an id listed twice is counted
                // twice in the card sum below.
                cardIdList.addAll(Helper.changeArrToCollection(Helper.getCommaCompose(cardIds)));
            }
            if (cardIdList.size() == 0) {
                jResult.put("result", 0);
                jResult.put("info", "用户的购物券支付记录没有指定购物券。");
                return jResult;
            }

            JSONArray jUserCardArray = CardFunction.getUserCardList(OrderUtil.getBuyerId(jOrder), "cardType_coupons");
            int length = jUserCardArray.length();
            if (length == 0) {
                jResult.put("result", 0);
                jResult.put("info", "当前用户没有有效的购物券用于支付订单。");
                return jResult;
            }
            JSONObject jCardInfo = null;
            long moneyAmount = 0;
            // Maps each card id to its amount in hundredths; a card repeated in the user list
            // keeps the last amount read.
            Map<String, Long> validCardId2Amount = new ConcurrentHashMapExt<String, Long>();
            for (int i = 0; i < length; i++) {
                jCardInfo = jUserCardArray.optJSONObject(i);
                if (jCardInfo != null) {
                    moneyAmount = PriceUtil.multiply100(jCardInfo.optString("amount"));
                    validCardId2Amount.put(jCardInfo.optString("id"), moneyAmount);
                }
            }
            long validTotalCardMoneyAmount = 0;
            for (String cardIdTemp : cardIdList) {
                if (!validCardId2Amount.containsKey(cardIdTemp)) {
                    jResult.put("result", 0);
                    jResult.put("info", "当前用户支付的购物券信息存在无效的购物券信息。");
                    return jResult;
                }
                validTotalCardMoneyAmount += validCardId2Amount.get(cardIdTemp);
            }
            // Traced: cards worth 50.00 and 30.00 need records paying 8000 in total; records
            // paying 7000 fail even though the cards cover them.
            if (totalCardPayMoneyAmount != validTotalCardMoneyAmount) {
                jResult.put("result", 0);
                jResult.put("info", "用户购物券金额与购物券支付记录的金额不匹配。");
                return jResult;
            }

            jResult.put("result", 1);
            jResult.put("info", "用户的购物券满足支付购物券记录的金额。");
            return jResult;
        } catch (Exception ex) {
            ex.printStackTrace();
            jResult.put("result", 0);
            jResult.put("info", "无法正常获取用户购物券信息，原因：" + ExceptionUtil.getStackMsg(ex));
        }
        return jResult;
    }

    /**
     * Each non-blank bankAccountId on a payi_2 refund record must be among the coupon cards the
     * order used. result is 11 when the refund array is null, 1 on pass and 0 when a card from
     * outside the order appears.
     */
    public static JSONObject validityRefundTicketInfo(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONArray jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder);
        if (jRefundRecArray == null) {
            jResult.put("result", 11);
            jResult.put("info", "订单没有退款意向信息，无需检查。");
            return jResult;
        }
        int length = jRefundRecArray.length();
        JSONObject jRefundRec = null;
        String refundInterfaceId = null;
        String cardId = null;
        List<String> cardIdList = new Vector<String>();
        for (int i = 0; i < length; i++) {
            jRefundRec = jRefundRecArray.optJSONObject(i);
            if (jRefundRec != null) {
                refundInterfaceId = jRefundRec.optString("refundInterfaceId");
                if (refundInterfaceId.equals("payi_2")) {
                    cardId = jRefundRec.optString("bankAccountId");
                    if (StringUtils.isNotBlank(cardId)) {
                        cardIdList.add(cardId);
                    }
                }
            }
        }


        //退款意向中的购物券必须是本订单使用过的购物券
        JSONArray jUseTicketInfo = OrderCardUtil.getCouponsCardInfo(jOrder);
        List<String> useTicketList = Helper.changeJSONArray2List(jUseTicketInfo);

        for (String cardIdTemp : cardIdList) {
            if (!useTicketList.contains(cardIdTemp)) {
                jResult.put("result", 0);
                jResult.put("info", "非此订单使用的购物券不允许出现在退款意向信息中。");
                return jResult;
            }
        }
        jResult.put("result", 1);
        jResult.put("info", "成功。");
        return jResult;
    }


    /**
     * 通过订单的信息来进行判断支付总额是否等于订单总额，
     * 此方法主要判断订单使用是否正常
     *
     * @return result 0表示支付记录需要调整；
     * 1表示订单修改信息可以保存；
     * 2表示退款意向信息需要调整；
     * operate add表示支付金额需要进行增加；
     * del表示支付金额需要进行减少;
     * upd表示支付金额需要进行调整
     * @throws Exception
     */
    public static JSONObject checkOrderPayRecFullFitOrderPrice(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        // Two totals are kept: payRecTotalMoneyAmount counts what the records will cover (paid
        // amount for paid records, full money amount for others), and payRecPayTotalMoneyAmount
        // counts only what was paid. Traced: a paid record 100.00 of 100.00 plus an unpaid 50.00
        // give 15000 and 10000.
        long payRecTotalMoneyAmount = 0; //实际需要支付的总费
        long moneyAmount = 0;            //支付的总费
        long payMoneyAmount = 0;            //已经实际支付的总费
        long payRecPayTotalMoneyAmount = 0; //已经支付的总额
        long unPayPayRecMoneyAmount = 0;
        String sUnPayPayRecMoneyAmount = null;
        String unPayPayRecName = null;
        JSONObject jPayRec = null;
        JSONObject jUnPayRec = null;
        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        if (jPayRecArray != null) {
            int length = jPayRecArray.length();
            for (int i = 0; i < length; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                if (jPayRec != null) {
                    moneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
                    payMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
                    payRecPayTotalMoneyAmount += payMoneyAmount;
                    if (jPayRec.optString("state").equals("1")) {
                        payRecTotalMoneyAmount += payMoneyAmount;
                    } else {
                        payRecTotalMoneyAmount += moneyAmount;
                    }
                    // The last record with nothing paid becomes the unpaid record named in the
                    // messages; a later one overwrites an earlier one.
                    if (payMoneyAmount == 0) {
                        jUnPayRec = jPayRec;
                        unPayPayRecName = jUnPayRec.optString("paymentName");
                        unPayPayRecMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
                        sUnPayPayRecMoneyAmount = OrderPriceUtil.getPriceFormatValue(jPayRec, OrderPayPriceKey.moneyAmount);
                    }
                }
            }
        }

        JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderRealPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice);

        long refundRecTotalMoneyAmount = 0;                  //退款意向总金额
        long onePayRecMoneyAmount = 0;
        JSONArray jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder);
        if (jRefundRecArray != null) {
            JSONObject jRefundRecInfo = null;
            int refundRecLength = jRefundRecArray.length();
            for (int i = 0; i < refundRecLength; i++) {
                jRefundRecInfo = jRefundRecArray.optJSONObject(i);
                if (jRefundRecInfo != null) {
                    onePayRecMoneyAmount = OrderPriceUtil.getPriceLongValue(jRefundRecInfo, OrderRefundPriceKey.money);
                    refundRecTotalMoneyAmount += onePayRecMoneyAmount;
                }
            }
        }

        StringBuffer showInfo = new StringBuffer();
        // Covered total equal to the real price gives 1 when there are no refund records and 2
        // when refunds exist; a covered total above the real price goes on to the overpayment
        // cases.
        if (payRecTotalMoneyAmount >= orderRealPrice) {
            if (payRecTotalMoneyAmount == orderRealPrice) {
                if (refundRecTotalMoneyAmount > 0) {
                    showInfo.append("请移除订单退款意向信息。");
                    jResult.put("result", 2);
                } else {
                    showInfo.append("订单修改信息可以保存。");
                    jResult.put("result", 1);
                }
            } else { // payRecTotalMoneyAmount > orderRealPrice
                //存在未支付完的支付记录（需支付总额大于已支付总额）
                if (payRecTotalMoneyAmount > payRecPayTotalMoneyAmount) {
                    //支付的金额小于（RealPrice），符合时只能减少“未支付记录”金额
                    if (payRecPayTotalMoneyAmount < orderRealPrice) {
                        // Some records are unpaid and the paid money is below the real price, so
                        // the unpaid record is to be cut to the gap. Traced: real 12000, paid
                        // 10000, unpaid 5000 gives operate upd with optPrice from 2000.
                        showInfo.append("订单支付记录的总额大于订单总额，请调整订单支付记录 \"");
                        showInfo.append(unPayPayRecName);
                        showInfo.append("\" 的支付金额。");
                        jResult.put("result", 0);
                        jResult.put("operate", "upd");
                        jResult.put("optPrice", PriceUtil.divide100(orderRealPrice - payRecPayTotalMoneyAmount));
                    } else {
                        //已支付金额已满足订单金额，未支付记录需要删除
                        showInfo.append("订单已支付金额已满足订单金额，无需再应用\" ");
                        // The paid money already reaches the real price, so the unpaid record is
                        // to be deleted; optPrice is the whole excess of the covered total.
                        // Traced: real 10000, paid 10000, unpaid 5000 gives operate del with
                        // optPrice from 5000.
                        showInfo.append(unPayPayRecName);
                        showInfo.append("\" 支付 \"");
                        showInfo.append(sUnPayPayRecMoneyAmount);
                        showInfo.append("\"。");
                        jResult.put("result", 0);
                        jResult.put("operate", "del");
                        jResult.put("optPrice", PriceUtil.divide100(payRecTotalMoneyAmount - orderRealPrice));
                    }
                } else {  //所有支付记录均已支付完
                    //进一步判断前台退款列表总金额与多余额是否匹配
                    //差额等于支付的总额 - 订单实际需要的总额
                    if (refundRecTotalMoneyAmount != (payRecPayTotalMoneyAmount - orderRealPrice)) {
                        // Everything is paid and over the real price, so refund records must total
                        // exactly paid minus real price. Traced: paid 12000, real 10000 needs
                        // refunds of 2000; any other total gives result 2.
                        showInfo.append("请调整订单退款意向信息。");
                        jResult.put("optPrice", PriceUtil.divide100(payRecTotalMoneyAmount - orderRealPrice));
                        jResult.put("result", 2);
                    } else {
                        showInfo.append("订单修改信息可以保存。");
                        jResult.put("result", 1);
                    }
                }
            }
        } else {
            //支付记录的总金额处于： payRecTotalMoneyAmount < orderRealPrice，也就是不够
            //可以进行增加和修改金额两种操作
            if (unPayPayRecMoneyAmount > 0) {
                // Records fall short. An unpaid record with a positive amount is to be raised to
                // real minus paid; otherwise a new record for real minus covered total is asked
                // for with operate add.
                showInfo.append("订单支付记录的总额不满足支付订单总额，请调整订单支付记录 \"");
                showInfo.append(unPayPayRecName);
                showInfo.append("\" 的支付金额。");
                jResult.put("result", 0);
                jResult.put("operate", "upd");
                jResult.put("optPrice", PriceUtil.divide100(orderRealPrice - payRecPayTotalMoneyAmount));//修改金额，这里存的是差值
            } else {
                showInfo.append("订单支付记录的总额不满足支付订单总额，请增加支付记录。");
                jResult.put("result", 0);
                jResult.put("operate", "add");
                jResult.put("optPrice", PriceUtil.divide100(orderRealPrice - payRecTotalMoneyAmount));
            }
        }

        // The summary appended here is HTML text, and each figure shown is also returned under its
        // own j-prefixed key.
        String moneyTypeName = OrderUtil.getMoneyTypeName(jOrder);
        showInfo.append("<BR/>");
        showInfo.append("<BR/>");
        showInfo.append("<B>订单共需支付金额</B>：");
        showInfo.append(moneyTypeName);
        showInfo.append(PriceUtil.divide100(orderRealPrice));
        //send
        jResult.put("jOrderRealPrice", PriceUtil.divide100(orderRealPrice));

        showInfo.append("<BR/>");
        showInfo.append("<B>顾客已支付记录总金额</B>：");
        showInfo.append(moneyTypeName);
        showInfo.append(PriceUtil.divide100(payRecPayTotalMoneyAmount));
        //send
        jResult.put("jPayRecPayTotalMoneyAmount", PriceUtil.divide100(payRecPayTotalMoneyAmount));

        showInfo.append("<BR/>");
        // Outstanding is shown floored at 0; its negative part is reported as the pending refund
        // below.
        long needPayPrice = orderRealPrice - payRecPayTotalMoneyAmount;
        showInfo.append("<B>顾客待支付金额</B>：");
        showInfo.append(moneyTypeName);
        showInfo.append(PriceUtil.divide100(needPayPrice >= 0 ? needPayPrice : 0));
        jResult.put("jNeedPayPrice", PriceUtil.divide100(needPayPrice >= 0 ? needPayPrice : 0));

        if (StringUtils.isNotBlank(unPayPayRecName)) {
            showInfo.append("(");
            showInfo.append(unPayPayRecName);
            showInfo.append(")");
        }
        showInfo.append("<BR/>");

        showInfo.append("<B>订单已退款意向总金额</B>：");
        showInfo.append(moneyTypeName);
        showInfo.append(PriceUtil.divide100(refundRecTotalMoneyAmount));
        //send
        jResult.put("jRefundRecTotalMoneyAmount", PriceUtil.divide100(refundRecTotalMoneyAmount));

        showInfo.append("<BR/>");
        showInfo.append("<B>订单待退款意向金额</B>：");
        showInfo.append(moneyTypeName);
        // Pending refund is the overpayment not yet covered by refund records. Traced: overpaid
        // 2000 (needPayPrice -2000) with refunds 500 gives -(500 - 2000) = 1500. With no
        // overpayment, any refund total is shown as its negative.
        long showNeedRefundPrice = 0;
        if (needPayPrice < 0) {
            if (refundRecTotalMoneyAmount > 0) {
                if (refundRecTotalMoneyAmount != -needPayPrice) {
                    showNeedRefundPrice = -(refundRecTotalMoneyAmount + needPayPrice);
                } else {
                    showNeedRefundPrice = 0;
                }
            } else if (refundRecTotalMoneyAmount == 0) {
                showNeedRefundPrice = -needPayPrice;
            }
        } else { //needPayPrice >= 0
            if (refundRecTotalMoneyAmount > 0) {
                showNeedRefundPrice = -refundRecTotalMoneyAmount;
            } else if (refundRecTotalMoneyAmount == 0) {
                showNeedRefundPrice = 0;
            }
        }
        showInfo.append(PriceUtil.divide100(showNeedRefundPrice));
        //send
        jResult.put("jShowNeedRefundPrice", PriceUtil.divide100(showNeedRefundPrice));

        jResult.put("info", showInfo);
        return jResult;
    }

    /**
     * 主要是针对取消订单时候的退款计算
     * 也要判断是否可以保存
     *
     * @return result 1表示已支付金额等于退款意向金额；
     * 2表示已支付金额与退款意向金额不等，需要调整退款意向
     * @throws Exception
     */

    public static JSONObject checkOrderPayRecFullFitOrderPriceForCancelOrder(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();

        // Only payMoneyAmount is summed; moneyAmount keeps the value of the last non-null record
        // and is reported as jMoneyAmount when the totals differ.
        long moneyAmount = 0;            //支付的总费
        long payMoneyAmount = 0;            //已经实际支付的总费
        long payRecPayTotalMoneyAmount = 0; //已经支付的总额
        JSONObject jPayRec = null;
        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        if (jPayRecArray != null) {
            int length = jPayRecArray.length();
            for (int i = 0; i < length; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                if (jPayRec != null) {
                    moneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
                    payMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
                    payRecPayTotalMoneyAmount += payMoneyAmount;
                }
            }
        }

        //取消订单时订单需支付金额按0计
        long orderRealPrice = 0;

        long refundRecTotalMoneyAmount = 0;                  //退款意向总金额
        long onePayRecMoneyAmount = 0;
        JSONArray jRefundRecArray = OrderRefundRecUtil.getOrderRefundRecArray(jOrder);
        if (jRefundRecArray != null) {
            JSONObject jRefundRecInfo = null;
            int refundRecLength = jRefundRecArray.length();
            for (int i = 0; i < refundRecLength; i++) {
                jRefundRecInfo = jRefundRecArray.optJSONObject(i);
                if (jRefundRecInfo != null) {
                    onePayRecMoneyAmount = OrderPriceUtil.getPriceLongValue(jRefundRecInfo, OrderRefundPriceKey.money);
                    refundRecTotalMoneyAmount += onePayRecMoneyAmount;
                }
            }
        }

        StringBuffer showInfo = new StringBuffer();
        // Paid total must equal refund total exactly. Traced: paid 10000 with refunds 8000 gives
        // result 2, a message asking for 2000 more and RefundIntention from 2000.
        if (payRecPayTotalMoneyAmount == refundRecTotalMoneyAmount) {
            jResult.put("result", 1);
        } else {
            if (payRecPayTotalMoneyAmount > refundRecTotalMoneyAmount) {
                showInfo.append("已支付金额大于退款意向金额，请增加退款意向金额:");
                showInfo.append(OrderUtil.getMoneyTypeName(jOrder));
                showInfo.append(PriceUtil.divide100(payRecPayTotalMoneyAmount - refundRecTotalMoneyAmount));
                jResult.put("RefundIntention", PriceUtil.divide100(payRecPayTotalMoneyAmount - refundRecTotalMoneyAmount));
                jResult.put("result", 2);
            } else {
                showInfo.append("已支付金额小于退款意向金额，请减少退款意向金额:");
                showInfo.append(OrderUtil.getMoneyTypeName(jOrder));
                showInfo.append(PriceUtil.divide100(refundRecTotalMoneyAmount - payRecPayTotalMoneyAmount));
                // When refunds exceed payments, RefundIntention holds paid minus refund, a
                // negative value, while the message shows the positive difference.
                jResult.put("RefundIntention", PriceUtil.divide100(payRecPayTotalMoneyAmount - refundRecTotalMoneyAmount));
                jResult.put("result", 2);
            }
            jResult.put("jMoneyAmount", moneyAmount);
        }

        // The summary always shows a required amount of 0 for a cancelled order, next to the paid
        // and refund totals.
        String moneyTypeName = OrderUtil.getMoneyTypeName(jOrder);
        showInfo.append("<BR/>");
        showInfo.append("<BR/>");
        showInfo.append("<B>订单共需支付金额</B>：");
        showInfo.append(moneyTypeName);
        showInfo.append(PriceUtil.divide100(orderRealPrice));
        showInfo.append("<BR/>");
        jResult.put("jOrderRealPrice", PriceUtil.divide100(orderRealPrice));
        showInfo.append("<B>顾客已支付总金额</B>：");
        showInfo.append(moneyTypeName);
        showInfo.append(PriceUtil.divide100(payRecPayTotalMoneyAmount));
        showInfo.append("<BR/>");
        jResult.put("jPayRecPayTotalMoneyAmount", PriceUtil.divide100(payRecPayTotalMoneyAmount));

        showInfo.append("<B>订单退款意向总金额</B>：");
        showInfo.append(moneyTypeName);
        showInfo.append(PriceUtil.divide100(refundRecTotalMoneyAmount));
        jResult.put("jRefundRecTotalMoneyAmount", PriceUtil.divide100(refundRecTotalMoneyAmount));

        jResult.put("info", showInfo);
        return jResult;
    }

    /**
     * Passes only when no row has a negative amount, a positive shipping count or a positive
     * signed count; the first offending row, virtual rows included, is named in the result 0
     * message.
     */
    public static JSONObject checkOrderItemCanBeDoneZeroAmount(JSONObject jOrder) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOrderItem = null;
        String name = null;
        long signedAmount = 0;
        long shippingAmount = 0;
        long amount = 0;
        int length = jOrderItemArray.length();
        for (int i = 0; i < length; i++) {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem != null) {
                name = OrderItemUtil.getItemName(jOrderItem);
                amount = OrderItemUtil.getItemAmount(jOrderItem);
                signedAmount = OrderItemUtil.getItemSignedAmount(jOrderItem);
                shippingAmount = OrderItemUtil.getItemShippingAmount(jOrderItem);

                if (amount < 0) {
                    jResult.put("result", 0);
                    jResult.put("info", "商品 \"" + name + "\" 的购买数量小于零。");
                    return jResult;
                }
                if (shippingAmount > 0) {
                    jResult.put("result", 0);
                    jResult.put("info", "商品 \"" + name + "\" 的配送中数量大于零。");
                    return jResult;
                }
                if (signedAmount > 0) {
                    jResult.put("result", 0);
                    jResult.put("info", "商品 \"" + name + "\" 的已签收数量大于零。");
                    return jResult;
                }
            }
        }
        jResult.put("result", 1);
        jResult.put("info", "检查通过");
        return jResult;
    }

    /**
     * Replaces temp item ids with ids from the order service, combine parents first so their new
     * ids are known when sub rows are renamed. Traced: parent temp_A becomes X, then sub row
     * temp_B with parent temp_A is given parent X and its own new id.
     */
    public static void reSetOrderItemIdForNewItem(JSONObject jOrder) throws Exception {
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        if (jOrderItems == null || jOrderItems.length() == 0) {
            return;
        }
        // Keys are snapshotted before renaming, because each rename removes and adds keys in the
        // same map.
        JSONArray jOrderItemArray = jOrderItems.names();
        List<String> needReSetItemIds = new Vector<String>();
        Map<String, String> tempItemId2NewItemId = new ConcurrentHashMapExt<String, String>();
        String orderItemId = null;
        int length = jOrderItemArray.length();
        for (int i = 0; i < length; i++) {
            orderItemId = jOrderItemArray.optString(i);
            if (checkIsTempId(orderItemId)) {
                needReSetItemIds.add(orderItemId);
            }
        }

        JSONObject jOrderItem = null;
        OrderType orderType = OrderUtil.getOrderType(jOrder);
        //先给组合赋值
        for (String itemTempId : needReSetItemIds) {
            jOrderItem = jOrderItems.optJSONObject(itemTempId);
            if (OrderItemUtil.checkItemIsVirtual(jOrderItem) && OrderItemUtil.getItemObjectType(jOrderItem) == OrderItemObjectType.combine) {
                reSetItemIdWithDB(jOrderItems, jOrderItem, orderType, itemTempId);
                tempItemId2NewItemId.put(itemTempId, OrderItemUtil.getOrderItemId(jOrderItem));
            }
        }

        //再给其他商品赋值，并更新其父组合ID
        String parentItemId = null;
        for (String itemTempId : needReSetItemIds) {
            jOrderItem = jOrderItems.optJSONObject(itemTempId);
            // Ids already moved in the first pass are no longer in the map and are skipped here.
            if (jOrderItem == null) {
                continue;
            }
            if (OrderItemUtil.checkItemIsVirtual(jOrderItem) && OrderItemUtil.getItemObjectType(jOrderItem) == OrderItemObjectType.combine) {
                continue;
            }
            parentItemId = OrderItemUtil.getOrderParentItemId(jOrderItem);
            if (StringUtils.isNotBlank(parentItemId)) {
                // Only parents renamed in this call are mapped; a sub row whose parent already had
                // a real id keeps that id.
                if (tempItemId2NewItemId.containsKey(parentItemId)) {
                    OrderItemUtil.setOrderParentItemId(jOrderItem, tempItemId2NewItemId.get(parentItemId));
                }
            }
            reSetItemIdWithDB(jOrderItems, jOrderItem, orderType, itemTempId);
        }
    }

    /**
     * Collects temp payment record ids and, when there are any, gets as many new keys from
     * PayRecKeyGeneratorUtil and hands both lists to
     * OrderPayRecHelper.resetPayRecIdForUpdateOrder.
     */
    public static void reSetPayRecIdForNewItem (JSONObject jOrder) throws Exception {
        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
        if (jPayRecs == null || jPayRecs.length() == 0) {
            return;
        }
        JSONArray jPayRecArray = jPayRecs.names();
        List<String> needReSetItemIds = new Vector<String>();
        String payRecId = null;
        int length = jPayRecArray.length();
        for (int i = 0; i < length; i++) {
            payRecId = jPayRecArray.optString(i);
            if (checkIsTempId(payRecId)) {
                needReSetItemIds.add(payRecId);
            }
        }
        if (needReSetItemIds.size() > 0) {
            OrderPayRecHelper.resetPayRecIdForUpdateOrder(jOrder, jPayRecs, needReSetItemIds, PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, needReSetItemIds.size()));
        }
    }

    /**
     * Gives each temp refund record a new id from the order service and rekeys it in the refund
     * map; keys are snapshotted first because the renaming changes the map.
     */
    public static void reSetRefundRecIdForNewItem(JSONObject jOrder) throws Exception {
        JSONObject jRefundRecs = OrderRefundRecUtil.getOrderRefundRecs(jOrder);
        if (jRefundRecs == null || jRefundRecs.length() == 0) {
            return;
        }
        JSONArray jRefundRecArray = jRefundRecs.names();
        List<String> needReSetItemIds = new Vector<String>();
        String refundRecId = null;
        int length = jRefundRecArray.length();
        for (int i = 0; i < length; i++) {
            refundRecId = jRefundRecArray.optString(i);
            if (checkIsTempId(refundRecId)) {
                needReSetItemIds.add(refundRecId);
            }
        }

        JSONObject jRefundRecItem = null;
        OrderType orderType = OrderUtil.getOrderType(jOrder);
        for (String itemTempId : needReSetItemIds) {
            jRefundRecItem = jRefundRecs.optJSONObject(itemTempId);
            reSetRefundRecItemIdWithDB(jRefundRecs, jRefundRecItem, orderType, itemTempId);
        }
    }

    /**
     * Sets the new id on the record, then removes the old key and puts the record under the new
     * one, so the map keeps one entry per record.
     */
    private static void reSetRefundRecItemIdWithDB(JSONObject jRefundRecs, JSONObject jRefundRec, OrderType orderType, String oldItemId) throws Exception {
        String refundRecId = IsoneOrderEngine.orderService.getNewRefundRecId(orderType);
        OrderRefundRecUtil.setOrderRefundRecId(jRefundRec, refundRecId);
        jRefundRecs.remove(oldItemId);
        jRefundRecs.put(refundRecId, jRefundRec);
    }

    /**
     * Same move for an item row, using OrderUtil.setOrderOrderItemId to write the new id before
     * rekeying.
     */
    private static void reSetItemIdWithDB(JSONObject jOrderItems, JSONObject jOrderItem, OrderType orderType, String oldItemId) throws Exception {
        String itemId = IsoneOrderEngine.orderService.getNewItemId(orderType);
        OrderUtil.setOrderOrderItemId(jOrderItem, itemId);
        jOrderItems.remove(oldItemId);
        jOrderItems.put(itemId, jOrderItem);
    }

    /**
     * Sets every row's amount, total price, total integral, total saving and profitTotalPrice to 0
     * while leaving unit prices, so removeZeroAmountItemInfo would then delete every row.
     */
    public static void setOrderItemZeroAmount(JSONObject jOrder) throws Exception {
        JSONObject jOrderItems = OrderUtil.getOrderItems(jOrder);
        JSONArray jOrderItemIdArray = jOrderItems.names();
        JSONObject jOrderItem = null;
        JSONObject jPriceInfo = null;
        int length = jOrderItemIdArray.length();
        for (int i = 0; i < length; i++) {
            jOrderItem = jOrderItems.optJSONObject(jOrderItemIdArray.optString(i));
            if (jOrderItem != null) {
                OrderItemUtil.setItemAmount(jOrderItem, 0);
                jPriceInfo = OrderItemUtil.getItemPriceInfo(jOrderItem);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalPrice, 0);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, 0);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.totalSavedPrice, 0);
                OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderItemPriceKey.profitTotalPrice, 0);
            }
        }
    }

    /**
     * Moves each row's positive shipping count into its rejected count and zeroes shipping. The
     * rejected count is overwritten, not added to: rejected 1 and shipping 4 end as rejected 4 and
     * shipping 0.
     */
    public static void setAllShoppingAmount2RejectedAmount(JSONObject jOrder) throws Exception {
        JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
        JSONObject jOrderItem = null;
        long amount = 0;
        int length = jOrderItemArray.length();
        for (int i = 0; i < length; i++) {
            jOrderItem = jOrderItemArray.optJSONObject(i);
            if (jOrderItem != null) {
                amount = OrderItemUtil.getItemShippingAmount(jOrderItem);
                if (amount > 0) {
                    OrderItemUtil.setItemRejectedAmount(jOrderItem, amount);
                    OrderItemUtil.setItemShippingAmount(jOrderItem, 0);
                }
            }
        }
    }

    /**
     * Appends a system record to the order's update-pay list when the payment records' money total
     * is above the real price. Records are summed by moneyAmount whatever their state, and the
     * method returns when the sum is not above the real price.
     */
    public static void addUpdatePayRecs (JSONObject jOrder) throws Exception {
        long payMoneyAmount = 0;                  //单条支付记录的金额
        long payRecPayTotalMoneyAmount = 0; //支付记录的总金额
        JSONObject jPayRec = null;
        JSONObject jUnPayRec = null;
        JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
        if (jPayRecArray != null) {
            int length = jPayRecArray.length();
            for (int i = 0; i < length; i++) {
                jPayRec = jPayRecArray.optJSONObject(i);
                if (jPayRec != null) {
                    payMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.moneyAmount);
                    payRecPayTotalMoneyAmount += payMoneyAmount;
                }
            }
        }
        JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
        long orderRealPrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice);
        if (payRecPayTotalMoneyAmount <= orderRealPrice) {
            return;
        }

        long updatePayRecTotalMoneyAmount = 0;                  //修改支付记录的总费
        long onePayRecMoneyAmount = 0;
        JSONArray jUpdatePayRecArray = OrderUtil.getUpdatePayRecArrayInfo(jOrder);
        if (jUpdatePayRecArray != null) {
            JSONObject jUpdatePayInfo = null;
            int refundRecLength = jUpdatePayRecArray.length();
            for (int i = 0; i < refundRecLength; i++) {
                jUpdatePayInfo = jUpdatePayRecArray.optJSONObject(i);
                if (jUpdatePayInfo != null) {
                    onePayRecMoneyAmount = OrderPriceUtil.getPriceLongValue(jUpdatePayInfo, OrderPayPriceKey.moneyAmount);
                    updatePayRecTotalMoneyAmount += onePayRecMoneyAmount;
                }
            }
        } else {
            jUpdatePayRecArray = new JSONArray();
        }

        // Gap is real price minus records minus update records already listed. Traced: real 10000,
        // records 12000, none listed gives -2000; a second call sees that record and gets 10000 -
        // 12000 - (-2000) = 0, so nothing more is added.
        long diffAmount = orderRealPrice - payRecPayTotalMoneyAmount - updatePayRecTotalMoneyAmount;
        if (diffAmount != 0) {
            JSONObject jUpdatePayRec = new JSONObject();
            jUpdatePayRec.put("paymentName", "修改订单待退款");
            jUpdatePayRec.put("paymentId", "payi_1000");
            jUpdatePayRec.put("state", "0");
            jUpdatePayRec.put("stateName", OrderHelper.getPayRecStateName("0"));
            jUpdatePayRec.put("orderAliasCode", OrderUtil.getOrderAliasCode(jOrder));
            // Raw hundredths go into moneyAmount and needPayMoneyAmount, and the f-prefixed fields
            // hold the divide100 text of the same values.
            jUpdatePayRec.put("moneyAmount", diffAmount);
            jUpdatePayRec.put("payMoneyAmount", 0);
            jUpdatePayRec.put("needPayMoneyAmount", diffAmount);
            jUpdatePayRec.put("fPayMoneyAmount", "0");
            jUpdatePayRec.put("fNeedPayMoneyAmount", PriceUtil.divide100(diffAmount));
            jUpdatePayRec.put("fMoneyAmount", PriceUtil.divide100(diffAmount));
            jUpdatePayRec.put("lastModifyUserId", "u_sys");
            jUpdatePayRec.put("payInterfaceId", "payi_1000");
            jUpdatePayRec.put("orderId", OrderUtil.getOrderId(jOrder));
            jUpdatePayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
            // payRecId is the record's position in the list, an integer, not a generated or temp
            // id.
            jUpdatePayRec.put("payRecId", jUpdatePayRecArray.length());
            jUpdatePayRecArray.put(jUpdatePayRecArray.length(), jUpdatePayRec);
            OrderUtil.setUpdatePayRecArrayInfo(jOrder, jUpdatePayRecArray);
        }

    }



}
