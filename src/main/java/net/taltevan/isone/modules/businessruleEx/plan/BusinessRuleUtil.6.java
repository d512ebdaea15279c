package net.taltevan.isone.modules.businessruleEx.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardBatch;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessRuleUtil {

    // 检查定金、积分和卡的使用金额，超出可用上限时清零并标记
    static void statDepositPoints(BuyOrderOrCart oc, boolean pointsCanPlayDeliveryPrice) throws Exception {
        BigDecimal d_totalPayPrice = oc.getTotalPayPrice();
        BigDecimal finalSendFullPrice = oc.getFinalDeliveryFee();      // finalSendFullPrice就是运费拉
        BigDecimal saveDeliveryPriceFinalPrice = d_totalPayPrice.add(finalSendFullPrice);
        BigDecimal useLimitAmount = null;
        BigDecimal d_useDepositAmount = oc.getUseDepositAmount();
        BigDecimal d_usePointAmount = oc.getUsePointAmount();
        if (pointsCanPlayDeliveryPrice) {
            useLimitAmount = saveDeliveryPriceFinalPrice;
        } else {
            useLimitAmount = d_totalPayPrice;
        }
        // The deposit is always checked against pay price plus delivery fee, whatever
        // pointsCanPlayDeliveryPrice says; only points and cards use useLimitAmount.
        if (null != d_useDepositAmount && d_useDepositAmount.compareTo(BigDecimal.ZERO) > 0 && d_useDepositAmount.compareTo(saveDeliveryPriceFinalPrice) > 0) {
            oc.setUseDepositAmount(BigDecimal.ZERO);
            oc.setDepositPoints("1");
        }
        if (null != d_usePointAmount && d_usePointAmount.compareTo(BigDecimal.ZERO) > 0) {
            //积分占比限制
            BigDecimal tempIntegralPaymentProportion = null;
            if (oc.getIntegralProportion() != null) {
                // The points cap is the limit times the proportion, rounded half-even to cents.
                // For example, a limit of 200.00 at 0.3 gives 60.00. With no proportion set, the
                // whole limit is the cap.
                String strintegralProportion = useLimitAmount.multiply(oc.getIntegralProportion()).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
                tempIntegralPaymentProportion = new BigDecimal(strintegralProportion);
            }
            if (null == tempIntegralPaymentProportion) {
                tempIntegralPaymentProportion = (useLimitAmount);
            }
            if (d_usePointAmount.compareTo(tempIntegralPaymentProportion) > 0) {
                oc.setUsePointAmount(BigDecimal.ZERO);
                oc.setDepositPoints("1");
            }

        }
        BigDecimal cardMoney = oc.getAllUsedCardMoney();
        if (oc.getAllUsedCardMoney().compareTo(oc.getTotalPayPrice()) > 0) {
            cardMoney = oc.getTotalPayPrice();
        }
        // These sums use the point and deposit amounts read on entry, not the zeros written above.
        // Card money counts only up to the total pay price, so cards of 500 on a 300 order count
        // as 300.
        if (d_usePointAmount.add(cardMoney).compareTo(useLimitAmount) > 0) {
            oc.setUsePointAmount(BigDecimal.ZERO);
            oc.setDepositPoints("1");
        } else if (d_usePointAmount.add(d_useDepositAmount).add(cardMoney).compareTo(oc.getFinalPayAmount()) > 0) {
            oc.setUsePointAmount(BigDecimal.ZERO);
            oc.setUseDepositAmount(BigDecimal.ZERO);
            oc.setBarcodePayAmount(BigDecimal.ZERO);
            oc.setDepositPoints("1");
        }
    }

    static void statUsedCard(BuyOrderOrCart oc) throws Exception {
        // The batches are copied, so dropping non-effected batches below does not change the list
        // held by oc.
        List<CardBatch> userOwnedCardBatches = new ArrayList<>(oc.getAllCardBatches());
        if (userOwnedCardBatches == null || userOwnedCardBatches.size() == 0) {
            return;
        }

        Iterator<CardBatch> it = userOwnedCardBatches.iterator();
        while (it.hasNext()) {
            CardBatch userOwnedCardBatch = it.next();
            if (userOwnedCardBatch.isEffected() == false) {
                it.remove();
            }
        }

        JSONObject jCardBatchUsedAmount = oc.getSelectedCardBatchUseAmount();
        // jCardBatchUsedAmount 是一个对象，key是card 批次号，value是选中的张数。
        if (jCardBatchUsedAmount == null || jCardBatchUsedAmount.length() == 0) {
            return;
        }

        BigDecimal canUseAmount = oc.getCanUseCardAmount();

        // 每个批次按顺序取前 selectedCount 张卡
        for (it = userOwnedCardBatches.iterator(); it.hasNext(); ) {
            CardBatch userOwnedCardBatch = it.next();
            // optInt gives 0 for a batch id that is missing from the selection, so unselected
            // batches are skipped.
            int selectedCount = jCardBatchUsedAmount.optInt(userOwnedCardBatch.getId());
            if (selectedCount <= 0)
                continue;

            int userOwnedCount = userOwnedCardBatch.getAllCards().size();
            if (selectedCount > userOwnedCount)
                selectedCount = userOwnedCount;
            // For example, selecting 3 cards of face value 50 uses 150. This must fit both the
            // batch's maximum and what is still allowed for the order.
            BigDecimal usedAmount = userOwnedCardBatch.getFaceValue().multiply(new BigDecimal(selectedCount));
            if (usedAmount.compareTo(userOwnedCardBatch.getMaxUseAmount()) > 0 ||
                usedAmount.compareTo(canUseAmount) > 0) {
                // The throw ends the whole selection, but cards taken from earlier batches are
                // already in oc's used cards.
                throw new RuntimeException("\u60a8\u9009\u62e9\u4f7f\u7528\u7684\u5361\u6570\u989d\u5927\u4e8e\u672c\u8ba2\u5355\u5141\u8bb8\u4f7f\u7528\u7684\u6570\u989d\uff01");
            }
            List<Card> currUsedCards = new ArrayList<Card>();
            for (int i = 0; i < selectedCount; i++) {
                // Cards are always taken from the front of the batch list.
                currUsedCards.add(userOwnedCardBatch.getAllCards().get(i));
            }

            if (oc.getUsedCards() == null) {
                oc.setUsedCards(currUsedCards);
            } else {
                oc.getUsedCards().addAll(currUsedCards);
            }

            // The allowance shrinks batch by batch, so a batch that comes later can fail a check
            // that it would pass on its own.
            canUseAmount = canUseAmount.subtract(usedAmount);

            userOwnedCardBatch.setUsedCount(selectedCount);
        }
    }

    /**
     * Like statUsedCard, but no batch is filtered out for not being in effect and no amount limit
     * is checked. The counts are only clamped to the cards owned.
     */
    static void setUsedCardBySelected(BuyOrderOrCart oc) throws Exception {
        List<CardBatch> userOwnedCardBatches = oc.getAllCardBatches();
        if (userOwnedCardBatches == null || userOwnedCardBatches.size() == 0) {
            return;
        }

        JSONObject jCardBatchUsedAmount = oc.getSelectedCardBatchUseAmount();
        // jCardBatchUsedAmount 是一个对象，key是card 批次号，value是选中的张数。
        if (jCardBatchUsedAmount == null || jCardBatchUsedAmount.length() == 0) {
            return;
        }

        for (Iterator<CardBatch> it = userOwnedCardBatches.iterator(); it.hasNext(); ) {
            CardBatch userOwnedCardBatch = it.next();

            int usedCount = jCardBatchUsedAmount.optInt(userOwnedCardBatch.getId());
            if (usedCount <= 0)
                continue;
            int currBatchAllCardLength = userOwnedCardBatch.getAllCards().size();
            // 用完为止
            if (usedCount > currBatchAllCardLength) {
                usedCount = currBatchAllCardLength;
            }
            List<Card> currUsedCards = new ArrayList<Card>();
            for (int i = 0; i < usedCount; i++) {
                currUsedCards.add(userOwnedCardBatch.getAllCards().get(i));
            }
            if (oc.getUsedCards() == null) {
                oc.setUsedCards(currUsedCards);
            } else {
                oc.getUsedCards().addAll(currUsedCards);
            }
            userOwnedCardBatch.setUsedCount(usedCount);
        }

    }

    /**
     * StringUtils.equals treats two nulls as equal, so a null id matches an object whose id is
     * null.
     */
    public static boolean contains(List<? extends GeneralObject> objects, String id) {
        for (GeneralObject r : objects) {
            if (StringUtils.equals(r.getId(), id)) {
                return true;
            }
        }
        return false;
    }

    public static BigDecimal roundDownToInt(BigDecimal d) {
        // DOWN truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return d.setScale(0, RoundingMode.DOWN);
    }

    public static BigDecimal roundUpToInt(BigDecimal d) {
        // UP rounds away from zero: 2.1 gives 3 and -2.1 gives -3.
        return d.setScale(0, RoundingMode.UP);
    }

    /**
     * The four source flags are written as 0 or 1. Each present gets a fresh cart item id and
     * hangs under parentId.
     */
    static JSONObject getOrderItemObject(PresentRecord p, String parentId, String moneyTypeId, String moneyTypeName, int isProductPresent, int isCategoryPresent, int isOrderPresent, int isLowPrice) throws Exception {
        JSONObject jItem = new JSONObject();
        jItem.put("name", p.getName());
        jItem.put("title", p.getName());
        jItem.put("moneyTypeId", moneyTypeId);
        jItem.put("moneyTypeName", moneyTypeName);
        jItem.put("amount", p.getNumber());
        jItem.put("productId", p.getId());
        jItem.put("productVersionId", p.getProductVersionId());
        jItem.put("skuId", p.getSkuId());
        jItem.put("realSkuId", p.getRealSkuId());
        jItem.put("itemId", IsoneOrderEngine.shoppingCart.getNewCartItemId());
        OrderItemUtil.setItemBrand(jItem, p.getBrandId());
        OrderItemUtil.setItemCategory(jItem, p.getColumnId());
        jItem.put("sellUnitName", p.getSellUnitName());

        JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
        jOrderItemPriceInfo.put("priceId", p.getPriceId());
        jOrderItemPriceInfo.put("priceVersionId", p.getPriceVersionId());
        jOrderItemPriceInfo.put("entityTypeId", p.getPriceEntityTypeId());
        jOrderItemPriceInfo.put("entityId", p.getPriceEntityId());
        if(p.isCombiProduct()) {
            OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.combine);
			OrderItemUtil.setItemVirtualFlag(jItem, Boolean.TRUE);
        } else {
            OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.common);
        }

        // Prices are stored as long cents. longValue drops anything past two decimals, so 12.345
        // becomes 1234.
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.originalUnitPrice, p.getOriginUnitPrice().multiply(new BigDecimal(100)).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,OrderItemPriceKey.unitPrice, p.getUnitDealPrice().multiply(new BigDecimal(100)).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,OrderItemPriceKey.totalPrice, p.getTotalDealPrice().multiply(new BigDecimal(100)).longValue());
        jItem.put("isPresent", 1);
        jItem.put("attrs", p.getAttrs());
        jItem.put("attrsValue",p.getAttrString());

        //赠品的组合结构，用商品itemId作为父itemId
        jItem.put("parentItemId",parentId);
        //赠品的来源：商品赠送（0，1），商品分类赠送（0，1），订单赠送（0，1），低价赠送（0,1）
        jItem.put("isProductPresent", isProductPresent);
        jItem.put("isCategoryPresent", isCategoryPresent);
        jItem.put("isOrderPresent", isOrderPresent);
        jItem.put("isLowPrice", isLowPrice);
        return jItem;
    }

    /**
     * Returns the item's own line followed by its present lines. A combination with sub items
     * returns the sub item lines plus presents instead of its own line.
     */
    private static List<JSONObject> getOrderItemsFromBuyItem(BuyItem item, String moneyTypeId, String moneyTypeName, String combiKey) throws Exception {
        List<JSONObject> items = new ArrayList<JSONObject>();

        JSONObject jItem = new JSONObject();
        jItem.put("name", item.getProductName());
        jItem.put("title", item.getProductName());
        // The item's own money type wins. The arguments are only a fallback when it is null.
        jItem.put("moneyTypeId", item.getMoneyTypeId() == null ? moneyTypeId : item.getMoneyTypeId());
        jItem.put("moneyTypeName", item.getMoneyTypeName() == null ? moneyTypeName : item.getMoneyTypeName());
        jItem.put("amount", item.getNumber());
        jItem.put("attrs", item.getAttrs());
        jItem.put("attrsValue", item.getAttrsString());
        jItem.put("productId", item.getProductId());
        jItem.put("productVersionId", item.getProductVersionId());
        jItem.put("skuId", item.getSkuId());
        jItem.put("realSkuId", item.getRealSkuId());
        jItem.put("resellerId", item.getResellerId());
        if(item.getAvailableRules() != null) {
            jItem.put("availableRules", new JSONArray(Util.bean2String(item.getAvailableRules())));
        }

        String itemId = item.getItemId();
        // A blank item id falls back to the item key, and presents then use that value as their
        // parent id.
        if(StringUtils.isBlank(itemId)) itemId = item.getItemKey();
        jItem.put("itemId", itemId);
        OrderItemUtil.setItemBrand(jItem,item.getBrandId());
        OrderItemUtil.setItemCategory(jItem,item.getColumnId());
        jItem.put("sellUnitName", item.getSellUnitName());
        OrderItemUtil.setItemCardBatchId(jItem, item.getCardBatchId());
        OrderItemUtil.setItemNeedDelivery(jItem,item.isNeedDelivery());

        JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
        jOrderItemPriceInfo.put("priceId", item.getPriceId());
        jOrderItemPriceInfo.put("priceVersionId", item.getPriceVersionId());
        jOrderItemPriceInfo.put("priceValueId", item.getPriceValueId());
        jOrderItemPriceInfo.put("entityTypeId", item.getPriceEntityTypeId());
        jOrderItemPriceInfo.put("entityId", item.getPriceEntityId());

        if(item.isCombiProduct()) {
            // A combination with no sub items falls through and is written like an ordinary line.
            if (item.getCombiItems() != null && item.getCombiItems().size() > 0) {
            	String key = item.getItemKey();
                for (BuyItem subItem : item.getCombiItems()) {
                    // This changes the sub item itself: 2 per set in an order of 3 sets becomes 6.
                    // A second pass over the same item would multiply again.
                    subItem.setNumber(subItem.getNumber().multiply(item.getNumber()));
                    // The parent's item key is passed as combiKey, which ties each sub line to its
                    // combination.
                    List<JSONObject>subOrderItems = getOrderItemsFromBuyItem(subItem, moneyTypeId, moneyTypeName, key);
					items.addAll(subOrderItems);
                }

                for (PresentRecord p : item.getFreePresents()) {
                    if(p.getNumber().compareTo(BigDecimal.ONE) >= 0) {
                        // jItem is replaced by each present. The next present takes its money type
                        // from the previous line, which carries the same value.
                        jItem = getOrderItemObject(p, itemId, jItem.optString("moneyTypeId"), jItem.optString("moneyTypeName"), 1, 0, 0, 0);
                        items.add(jItem);
                    }
                }

                for (PresentRecord p : item.getLowPricePresents()) {
                    if(p.getNumber().compareTo(BigDecimal.ONE) >= 0) {
                        jItem = getOrderItemObject(p, itemId, jItem.optString("moneyTypeId"), jItem.optString("moneyTypeName"), 1, 0, 0, 1);
                        items.add(jItem);
                    }
                }

                return items;
            }
        } else if(item.isFreeGroupProduct()) {
			OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.freeGroup);
			OrderItemUtil.setItemVirtualFlag(jItem, Boolean.TRUE);
			OrderItemUtil.setCombiProducts(jItem, getFreeGroupSubProducts(item.getCombiItems()));
		} else {
            if(StringUtils.isNotBlank(item.getObjType())){
                jItem.put("objType", item.getObjType());
            }
            if(StringUtils.isNotBlank(item.getObjId())){
                jItem.put("objId", item.getObjId());
            }
            if(StringUtils.isNotBlank(item.getObjName())){
                jItem.put("objName", item.getObjName());
            }
			// Only ordinary items get the minimum purchase count from the sku service.
			OrderItemUtil.setItemObjectAmount(jItem, IsoneModulesEngine.pskuService.getOnceMustBuyCount(item.getProductId(), item.getSkuId()));
		}

        // Set only for sub items of a combination. The obj fields are copied here too, because
        // that branch above does not run for a sub item that is itself a combination.
        if (StringUtils.isNotBlank(combiKey)) {
            if(StringUtils.isNotBlank(item.getObjType())){
                jItem.put("objType", item.getObjType());
            }
            if(StringUtils.isNotBlank(item.getObjId())){
                jItem.put("objId", item.getObjId());
            }
            if(StringUtils.isNotBlank(item.getObjName())){
                jItem.put("objName", item.getObjName());
            }
            jItem.put("combiProductId", item.getCombiProductId());
            jItem.put("combiNumber", item.getCombiNumber());
			jItem.put("combiKey", combiKey);
        }

        BigDecimal d100 = new BigDecimal(100);
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,OrderItemPriceKey.originalUnitPrice, item.getUnitPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, item.getUnitDealPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, item.getTotalDealPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.integralPrice, item.getIntegralPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.integralRMBPrice,
				OrderAddHelper.getIntegral2RMBAmount(item.getIntegralPrice()));
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalIntegralPrice, item.getTotalIntegralPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalIntegralRMBPrice,
				OrderAddHelper.getIntegral2RMBAmount(item.getTotalIntegralPrice()));
        if(item.getMarketUnitPrice() != null && item.getMarketUnitPrice().compareTo(BigDecimal.ZERO) > 0) {
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, item.getMarketUnitPrice().multiply(d100).longValue());
        }
        if(item.getTotalPoints() != null && item.getTotalPoints().compareTo(BigDecimal.ZERO) > 0) {
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, item.getUnitPoints().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, item.getTotalPoints().multiply(d100).longValue());
        }
        long unitPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice);
        long totalPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice);
        // Any cents that do not split evenly across the amount are kept as unEqualPrice. For
        // example, 3 at 3.33 with a total of 10.00 gives 1000 − 999 = 1. optInt truncates a
        // fractional amount.
        if (totalPrice - unitPrice * jItem.optInt("amount") != 0) {
            // 不能整除的部分，也就是多出来或缺失的钱合并计算
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unEqualPrice, totalPrice - unitPrice * jItem.optInt("amount"));
        }
        // Deposit and balance prices are written only for pre-sale lines.
        if(StringUtils.equals(item.getObjType(), OrderItemObjectType.preSale.name())) {
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.depositPrice, item.getDepositPrice().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalDepositPrice, item.getTotalDepositPrice().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.balancePrice, item.getBalancePrice().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalBalancePrice, item.getTotalBalancePrice().multiply(d100).longValue());
        }
        if(item.getTaxRate() != null) {
            jItem.put("taxRate", item.getTaxRate());
            jItem.put("taxPrice", item.getTaxPrice());
            jItem.put("totalTaxPrice", item.getTotalTaxPrice());
        }

        items.add(jItem);
        // 赠品的组合结构，用商品itemId作为父itemId
        for (PresentRecord p : item.getFreePresents()) {
            // Presents with a number below 1 are skipped.
            if(p.getNumber().compareTo(BigDecimal.ONE) >= 0) {
                jItem = getOrderItemObject(p, itemId, item.getMoneyTypeId(), item.getMoneyTypeName(), 1, 0, 0, 0);
                items.add(jItem);
            }
        }

        for (PresentRecord p : item.getLowPricePresents()) {
            if(p.getNumber().compareTo(BigDecimal.ONE) >= 0) {
                jItem = getOrderItemObject(p, itemId, item.getMoneyTypeId(), item.getMoneyTypeName(), 1, 0, 0, 1);
                items.add(jItem);
            }
        }

        return items;
    }

}
