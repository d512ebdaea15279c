package net.taltevan.isone.modules.businessruleEx.plan;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.ColumnUtil;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.Address;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.Area;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardBatch;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.SelectedSku;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.StoredCard;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.invoice.bean.Invoice;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.order.bean.OrderType;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessRuleUtil {

    public static BuyOrderOrCart getBuyOrderOrCartFast(JSONObject jCart, String buyerUserId, boolean checkedOnly, List<CardBatch> userCardBatches) throws Exception {
        // The simple build comes first, and statCartOrOrder fills in the totals on it. Everything
        // below works on that object, whose merchant and buyer ids come from the build.
        BuyOrderOrCart oc = getBuyOrderOrCartSimple(jCart, buyerUserId, checkedOnly, userCardBatches);
        statCartOrOrder(oc, oc.getBuyerId(), checkedOnly);

        JSONObject defaultAddress = IsoneModulesEngine.deliveryAddressService.getDefaultAddress(buyerUserId);
        if (defaultAddress != null) {
            String regionId = defaultAddress.optString("regionId");
            List<JSONObject> regionPath = null;
            try {
                regionPath = ColumnUtil.getColumnPath(null, regionId, "col_region", false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The address is used only when its region resolves to a non-empty column path. A
            // lookup failure is printed and treated as no path, so the order has no region and no
            // delivery address.
            if (regionPath != null && regionPath.size() > 0) {
                oc.setRegionId(regionId);
                oc.setDeliveryPointRegionId(regionId);

                Address deliveryAddress = new Address();
                deliveryAddress.setArea(new Area());
                List<GeneralObject> regions = new ArrayList<GeneralObject>();
                if (regionPath != null && regionPath.size() > 0) {
                    for (JSONObject jregion : regionPath) {
                        String id = jregion.optString("id");
                        String name = jregion.optString("name");
                        GeneralObject oregion = new GeneralObject();
                        oregion.setId(id);
                        oregion.setName(name);
                        regions.add(oregion);
                    }
                }
                deliveryAddress.setStreetAndBuilding(defaultAddress.optString("address"));
                deliveryAddress.getArea().setArea(regions);
                oc.setDeliveryAddress(deliveryAddress);
            }
        }

        oc.setNotDelivery(jCart.optBoolean("notDelivery"));
        oc.setSelectedDeliveryRuleId(jCart.optString("selectedDeliveryRuleId"));
        // When the cart names no delivery rule, the default address supplies one from its
        // per-merchant map, keyed by this order's merchant id.
        if (StringUtils.isBlank(oc.getSelectedDeliveryRuleId()) && defaultAddress != null) {
            JSONObject selectedDeliveryRuleIds = defaultAddress.optJSONObject("selectedDeliveryRuleIds");
            if (selectedDeliveryRuleIds != null && selectedDeliveryRuleIds.length() > 0) {
                oc.setSelectedDeliveryRuleId(selectedDeliveryRuleIds.optString(oc.getMerchantId()));
            }
        }
        String selectedDeliveryPointId=jCart.optString("selectedDeliveryPointId");
        if(StringUtils.isNotBlank(selectedDeliveryPointId)&&defaultAddress != null){
            JSONObject selectedDeliveryPointIds = defaultAddress.optJSONObject("selectedDeliveryPointIds");
            if(selectedDeliveryPointIds != null && selectedDeliveryPointIds.length() > 0){
                oc.setSelectedDeliveryPointId(selectedDeliveryPointIds.optString(oc.getMerchantId()));
            }
        }

        String selectedDeliveryTime = jCart.optString("selectedDeliveryTime");
        if (StringUtils.isBlank(selectedDeliveryTime) && defaultAddress != null) {
            selectedDeliveryTime = defaultAddress.optString("selectedDeliveryTime");
        }
        oc.setSelectedDeliveryTime(selectedDeliveryTime);

        // A delivery point region sent with the cart overrides the region taken from the default
        // address.
        String selectDeliveryPointRegionId = jCart.optString("selectedDeliveryPointRegionId");
        if(StringUtils.isNotBlank(selectDeliveryPointRegionId)){
            oc.setDeliveryPointRegionId(selectDeliveryPointRegionId);
        }

        // The delivery steps run in order: compute the applicable rules, pick one, then pick a
        // time. Selection relies on the computed rules. Orders marked notDelivery skip all three.
        if (!oc.isNotDelivery()) {
            calculateDeliveryRules(oc);

            selectDeliveryRule(oc);

            selectDeliveryTime(oc);
        }

        // 获取发票
        JSONObject invoiceInfo = jCart.optJSONObject("invoiceInfo");
        if (invoiceInfo != null) {
            String invoiceTitleType = invoiceInfo.optString("invoiceTitleType");
            // Only the title type "个人" is treated as personal. The user name falls back to the
            // default address's userName, or "" when there is no address. Any other or missing
            // type gets title and certificate keys instead.
            if (StringUtils.isNotBlank(invoiceTitleType) && invoiceTitleType.equals("个人")) {
                if (StringUtils.isBlank(invoiceInfo.optString("invoiceUserName"))) {
                    invoiceInfo.put("invoiceUserName", defaultAddress != null ? defaultAddress.optString("userName") : "");
                } else {
                    invoiceInfo.put("invoiceUserName", invoiceInfo.optString("invoiceUserName"));
                }
                invoiceInfo.put("invoicePhone", invoiceInfo.optString("invoicePhone"));

            } else {
                invoiceInfo.put("invoiceTitle", invoiceInfo.optString("invoiceTitle"));
                invoiceInfo.put("invoiceCertificate", invoiceInfo.optString("invoiceCertificate"));
            }

            // Missing fields are written back as "" through optString, so the map always holds
            // these keys. A missing invoiceTitleType becomes "".
            invoiceInfo.put("invoiceTitleType", invoiceTitleType);
            oc.setInvoiceInfo(invoiceInfo.getObjectMap());
        } else {
            // When the cart has no invoiceInfo and the buyer id is blank, invoice info is left
            // unset. With a buyer, it is the default invoice, or needInvoiceKey "no" when there is
            // none.
            if (StringUtils.isNotBlank(buyerUserId)) {
                Invoice invoice = IsoneBaseEngine.invoiceService.getDefaultInvoice(buyerUserId);
                if (invoice != null) {
                    Map invoiceInfoMap = new HashMap();
                    invoiceInfoMap.put("invoiceTitle", invoice.getInvoiceTitle());
                    invoiceInfoMap.put("invoiceContent", invoice.getInvoiceContent());
                    invoiceInfoMap.put("invoiceId", invoice.getId());
                    oc.setInvoiceInfo(invoiceInfoMap);
                } else {
                    Map invoiceInfoMap = new HashMap();
                    invoiceInfoMap.put("needInvoiceKey", "no");
                    oc.setInvoiceInfo(invoiceInfoMap);
                }
            }
        }

        JSONObject merchant = MerchantFunction.getMerchant(oc.getMerchantId());
        if (merchant != null) {
            oc.setMerchantName(MerchantValueUtil.getMerchantShowName(merchant));
            oc.setIsCrossBorder(MerchantUtil.isCrossBorder(merchant));//判断是否是-跨境的商户
            oc.setIsCrossDirectMail(MerchantUtil.isCrossDirectMail(merchant));//判断是否直邮的商户
            oc.setIsFastDelivery(MerchantUtil.isFastDelivery(merchant));//判断是否开启极速达
            oc.setIsB2BOrder(MerchantUtil.isB2bMerchant(merchant));
        }

        // Only common orders run the rule plan. setUsedCardBySelected must come before
        // executePlan. The present adjustments must finish before statPresents and
        // statLowPriceBuys total them. Used cards are cleared so that statUsedCard rebuilds them
        // from the plan result.
        if (oc.getOrderType().equals(OrderType.common)) {
            setUsedCardBySelected(oc);

            IsoneBusinessRuleEngineEx.buyFlowPlanExecutor.executePlan(oc, oc.getMerchantId(), oc.getBuyerId());

            adjustLowPricePresents(oc);

            adjustFreePresents(oc);

            statPresents(oc);

            statLowPriceBuys(oc);

            oc.setUsedCards(null);
            statUsedCard(oc);
        }

        String integralProportion = jCart.optString("integralProportion");
        if (StringUtils.isNotBlank(integralProportion)) {
            // A value that is not numeric makes the BigDecimal constructor throw, and this method
            // fails.
            oc.setIntegralProportion(new BigDecimal(integralProportion));
        }
        boolean pointsCanPlayDeliveryPrice = jCart.optBoolean("pointsCanPlayDeliveryPrice");

        statDepositPoints(oc, pointsCanPlayDeliveryPrice);

        JSONObject jUser = MemberFunction.getUser(oc.getBuyerId());
        // The mobile from the user record wins. The cart value is used only when the record has
        // none.
        if (jUser != null) {
            oc.setPreSaleMobile(jUser.optString("preSaleMobile"));
        }
        if (StringUtils.isBlank(oc.getPreSaleMobile())) {
            String preSaleMobile = jCart.optString("preSaleMobile");
            if (StringUtils.isNotBlank(preSaleMobile)) {
                oc.setPreSaleMobile(preSaleMobile);
            }
        }
        // The flag is set only when the key is present, so an absent key leaves the current value
        // alone instead of forcing false.
        if (jCart.opt("isPayDeposit") != null) {
            oc.setIsPayDeposit(jCart.optBoolean("isPayDeposit"));
        }

        // 只用勾选的元素计算订单总额
        List<BuyItem> buyItems = oc.getBuyItems();
        List<BuyItem> selectBuyItems = new ArrayList<>();

        for (BuyItem buyItem : buyItems) {
            if (buyItem.isChecked()) {
                selectBuyItems.add(buyItem);
            }
        }
        oc.setBuyItems(selectBuyItems);

        oc.calculateDealPrice();

        // 恢复全部元素
        oc.setBuyItems(buyItems);

        return oc;
    }

    /**
     * 根据元素id，获得订单或购物车中的元素
     *
     * @param itemId itemId
     * @param oc     订单或购物车
     * @return 订单元素
     */
    public static BuyItem getBuyItemById(String itemId, BuyOrderOrCart oc) {
        // Linear scan that returns the first item with an equal id, or null. A null itemId matches
        // only an item whose id is also null.
        for (BuyItem item : oc.getBuyItems()) {
            if (StringUtils.equals(itemId, item.getItemId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 根据元素key，获得订单或购物车中的元素
     *
     * @param itemId itemKey
     * @param oc     订单或购物车
     * @return 订单元素
     */
    public static BuyItem getBuyItemByKey(String itemId, BuyOrderOrCart oc) {
        // The parameter is compared with the item key, not the item id. Returns the first match or
        // null.
        for (BuyItem item : oc.getBuyItems()) {
            if (StringUtils.equals(itemId, item.getItemKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Writes userSelectedSku into each cart item JSON and onto the cart itself. Free presents come
     * first, then low-price presents. Presents without a sku id are left out.
     */
    public static void calculateUserSelectedSkus(JSONObject jCart, BuyOrderOrCart oc)
            throws IOException, JSONException {
        JSONObject jsonItems = jCart.optJSONObject("items");
        if (jsonItems != null)
            for (Iterator it = jsonItems.getObjectMap().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject jsonItem = (JSONObject) entry.getValue();
                String itemId = jsonItem.optString("itemId");
                BuyItem item = getBuyItemById(itemId, oc);
                // Cart entries whose itemId has no matching BuyItem are left unchanged.
                if (item == null) {
                    continue;
                }
                List<SelectedSku> selectedSkuList = new ArrayList<SelectedSku>();
                if (item.getFreePresents() != null) {
                    for (PresentRecord pr : item.getFreePresents()) {
                        if (pr.getSkuId() != null) {
                            SelectedSku sku = new SelectedSku();
                            sku.setRuleId(pr.getRuleId());
                            sku.setNumber(pr.getNumber().longValue());
                            sku.setSkuId(pr.getSkuId());
                            sku.setProductId(pr.getProductId());
                            selectedSkuList.add(sku);
                        }
                    }
                }
                if (item.getLowPricePresents() != null) {
                    for (PresentRecord pr : item.getLowPricePresents()) {
                        if (pr.getSkuId() != null) {
                            SelectedSku sku = new SelectedSku();
                            sku.setRuleId(pr.getRuleId());
                            sku.setNumber(pr.getNumber().longValue());
                            sku.setSkuId(pr.getSkuId());
                            sku.setProductId(pr.getProductId());
                            selectedSkuList.add(sku);
                        }
                    }
                }
                // The array is written only when serialization yields bytes. Otherwise any
                // existing userSelectedSku stays.
                byte[] bytes = Util.beanToJson(selectedSkuList);
                if (bytes != null && bytes.length > 0) {
                    String jsonString = new String(bytes, "utf-8");
                    JSONArray jUserSelectedSku = new JSONArray(jsonString);
                    jsonItem.put("userSelectedSku", jUserSelectedSku);
                }
            }

        List<SelectedSku> selectedSkuList = new ArrayList<SelectedSku>();
        if (oc.getFreePresents() != null) {
            for (PresentRecord pr : oc.getFreePresents()) {
                if (pr.getSkuId() != null) {
                    SelectedSku sku = new SelectedSku();
                    sku.setRuleId(pr.getRuleId());
                    sku.setNumber(pr.getNumber().longValue());
                    sku.setSkuId(pr.getSkuId());
                    sku.setProductId(pr.getProductId());
                    selectedSkuList.add(sku);
                }
            }
        }
        if (oc.getLowPricePresents() != null) {
            for (PresentRecord pr : oc.getLowPricePresents()) {
                if (pr.getSkuId() != null) {
                    SelectedSku sku = new SelectedSku();
                    sku.setRuleId(pr.getRuleId());
                    sku.setNumber(pr.getNumber().longValue());
                    sku.setSkuId(pr.getSkuId());
                    sku.setProductId(pr.getProductId());
                    selectedSkuList.add(sku);
                }
            }
        }
        byte[] bytes = Util.beanToJson(selectedSkuList);
        if (bytes != null && bytes.length > 0) {
            String jsonString = new String(bytes, "utf-8");
            JSONArray jUserSelectedSku = new JSONArray(jsonString);
            jCart.put("userSelectedSku", jUserSelectedSku);
        }
    }

    public static void getAllCardBatches(BuyOrderOrCart oc) throws Exception {
        // A buyer id of "-1" skips the lookup and leaves allCardBatches as it was.
        if (!StringUtils.equals(oc.getBuyerId(), "-1")) {
            List<CardBatch> cardBatches = getUserCardBatches(oc.getBuyerId());
            oc.setAllCardBatches(cardBatches);
        }
    }

    public static List<Card> getUserCards(String userId) throws Exception {
        List<Card> allCards = new ArrayList<Card>();
        List<CardBatch> cardBatches = getUserCardBatches(userId);
        if (cardBatches != null && cardBatches.size() > 0) {
            for (CardBatch cardBatch : cardBatches) {
                allCards.addAll(cardBatch.getAllCards());
            }
        }
        return allCards;
    }

    /**
     * Groups the user's available coupon cards by batch id. The first card seen for a batch sets
     * the batch's dates, name and face value. Face value comes from that card's remainAmount, not
     * from a batch record.
     */
    public static List<CardBatch> getUserCardBatches(String userId) throws Exception {
        List<JSONObject> jCards = CardFunction.getUserAvailableCards(userId, "cardType_coupons");
        Map<String, CardBatch> allCardBatches = new ConcurrentHashMapExt<String, CardBatch>();
        for (JSONObject jCard : jCards) {
            Card card = new Card();
            // A missing or non-numeric remainAmount throws here and aborts the whole lookup.
            card.setAmount(new BigDecimal(jCard.optString("remainAmount")));
            card.setAmountString(TextUtil.getMoneyString(card.getAmount()));
            card.setBatchId(jCard.optString("cardBatchId"));
            card.setBatchName(jCard.optString("batchName"));
            card.setCardNumber(jCard.optString("cardNumber"));
            card.setEffectedBegin(jCard.optLong("effectedBegin"));
            card.setEffectedEnd(jCard.optLong("effectedEnd"));
            card.setCardId(jCard.optString("id"));
            if (!allCardBatches.containsKey(card.getBatchId())) {
                CardBatch cardBatch = new CardBatch();
                cardBatch.setId(card.getBatchId());
                cardBatch.setEffectedBegin(card.getEffectedBegin());
                cardBatch.setEffectedEnd(card.getEffectedEnd());
                cardBatch.setName(card.getBatchName());
                cardBatch.setFaceValue(card.getAmount());
                cardBatch.setFaceValueString(card.getAmountString());
                List<Card> allCards = new ArrayList<Card>();
                allCards.add(card);
                cardBatch.setAllCards(allCards);
                allCardBatches.put(cardBatch.getId(), cardBatch);
            } else {
                CardBatch cardBatch = allCardBatches.get(card.getBatchId());
                cardBatch.getAllCards().add(card);
            }
        }
        // Batch order is whatever the map's values() yields and need not follow the card order.
        List<CardBatch> cardBatches = new ArrayList<CardBatch>();
        cardBatches.addAll(allCardBatches.values());
        return cardBatches;
    }

    /**
     * Rebuilds the used stored cards from the cart on every call. The result is an empty list when
     * nothing qualifies.
     */
    public static void getAllStoredCards(JSONObject jCart, BuyOrderOrCart oc) throws Exception {
        List<StoredCard> usedStoredCards = new ArrayList<StoredCard>();
        try {
            JSONArray jStoredCards = jCart.optJSONArray("selectedStoredCards");
            if (jStoredCards != null) {
                for (int i = 0; i < jStoredCards.length(); i++) {
                    JSONObject jCard = jStoredCards.optJSONObject(i);
                    // 判断使用的时间，超过10分钟的不再被购物车使用
                    long cartUsedTime = jCard.optLong("cartUsedTime");      //购物车__已使用__储值卡
                    // A zero or missing cartUsedTime means the card was never attached and is
                    // ignored.
                    if (cartUsedTime != 0) {
                        // A card stays usable for 10 * 60 * 1000 = 600000 ms after cartUsedTime.
                        // Example: 1000000 expires at 1600000, and at exactly that time it is
                        // dropped.
                        long endUsedTime = cartUsedTime + 10 * 60 * 1000;
                        if (endUsedTime > System.currentTimeMillis()) {
                            StoredCard card = new StoredCard();
                            card.setAmount(new BigDecimal(jCard.optString("remainAmount")));
                            card.setAmountString(TextUtil.getMoneyString(card.getAmount()));
                            card.setBatchId(jCard.optString("cardBatchId"));
                            card.setBatchName(jCard.optString("batchName"));
                            card.setCardNumber(jCard.optString("cardNumber"));
                            card.setEffectedBegin(jCard.optLong("effectedBegin"));
                            card.setEffectedEnd(jCard.optLong("effectedEnd"));
                            card.setCardId(jCard.optString("id"));

                            card.setUsedAmount(new BigDecimal(jCard.optString("usedAmount")));
                            card.setUsedAmountString(TextUtil.getMoneyString(card.getUsedAmount()));
                            boolean isExist = false;
                            // Cards are de-duplicated by card number, and the first occurrence is
                            // kept.
                            for (StoredCard storedCard : usedStoredCards) {
                                if (StringUtils.equals(storedCard.getCardNumber(), card.getCardNumber())) {
                                    isExist = true;
                                }
                            }
                            if (!isExist)
                                usedStoredCards.add(card);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        oc.setUsedStoredCards(usedStoredCards);
    }
}
