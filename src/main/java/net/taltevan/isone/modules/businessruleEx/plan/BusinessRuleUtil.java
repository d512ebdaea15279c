package net.taltevan.isone.modules.businessruleEx.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardBatch;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BusinessRuleUtil {

    /**
     * Returns the first object with a matching id, or null. The elements are assumed to be
     * GeneralObject.
     */
    public static GeneralObject getObjectById(List objs, String id) {
        for (GeneralObject r : (List<GeneralObject>) objs) {
            if (StringUtils.equals(r.getId(), id))
                return r;
        }
        return null;
    }


    /**
     * 判断两个互斥规则是否同时选中
     */
    public static boolean isExclude(String ruleId1, String ruleId2, BusinessRulePlan plan) {
        // A rule never excludes itself, and without a plan nothing is exclusive.
        if (ruleId1.equals(ruleId2)) {
            return false;
        }
        if (plan == null) {
            return false;
        }
        for (List<GeneralObject> exGroup : plan.getMutuallyExclusiveRules()) {
            // Two rules exclude each other only when both appear in the same group.
            if (getObjectById(exGroup, ruleId1) != null && getObjectById(exGroup, ruleId2) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the cart has no items or no item has this key.
     */
    public static JSONObject getCartItem(JSONObject jCart, String itemId) {
        JSONObject jsonItems = jCart.optJSONObject("items");
        if (jsonItems != null) {
            Map itemsMap = jsonItems.getObjectMap();
            Iterator it = itemsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                JSONObject jsonItem = (JSONObject) entry.getValue();
                if (StringUtils.equals(itemId, key)) {
                    return jsonItem;
                }
            }
        }
        return null;
    }

    private static long getInventory(String productId, String skuId) throws Exception {
        long sellCount = 0;
        // With no sku, the product-level inventory is used.
        if (skuId == null) {
            sellCount = OrderItemHelper.getProductInventoryAmount(productId);
        } else {
            sellCount = OrderItemHelper.getSkuInventoryAmount(productId, skuId);
        }
        return sellCount;
    }

    private static long getAmount(String productId, String skuId, String itemProductId, String itemSkuId, long itemAmount) {
        if (skuId == null) {
            if (StringUtils.equals(itemProductId, productId)) {
                return itemAmount;
            }
            return 0;
        } else {
            // A buy line with no sku counts against every sku of the product. With no skuId, any
            // sku of the product matches.
            if (StringUtils.equals(itemProductId, productId) &&
                    (StringUtils.equals(skuId, itemSkuId) || itemSkuId == null)) {
                return itemAmount;
            }
            return 0;
        }
    }

    private static long getPrAmount(PresentRecord pr, String productId, String skuId) {
        long ocAmount = 0;
        if (pr.isCombiProduct()) {
            for (BuyItem item : pr.getCombiItems()) {
                // A combination's component quantity is multiplied by the number of sets. Example:
                // 2 per set times 3 sets is 6 units.
                ocAmount += getAmount(productId, skuId, item.getProductId(), item.getSkuId(),
                        item.getNumber().longValue() * pr.getNumber().longValue());
            }
        } else {
            ocAmount += getAmount(productId, skuId, pr.getProductId(), pr.getSkuId(), pr.getNumber().longValue());
        }
        return ocAmount;
    }

    /**
     * 计算oc中占用这个产品或者Sku的数量
     */
    private static long getOcAmount(BuyOrderOrCart oc, String productId, String skuId) throws Exception {
        long ocAmount = 0;
        for (PresentRecord pr : oc.getFreePresents()) {
            ocAmount += getPrAmount(pr, productId, skuId);
        }

        for (PresentRecord pr : oc.getLowPricePresents()) {
            ocAmount += getPrAmount(pr, productId, skuId);
        }

        for (BuyItem item : oc.getBuyItems()) {
            if (item.isCombiProduct()) {
                for (BuyItem subItem : item.getCombiItems()) {
                    ocAmount += getAmount(productId, skuId, subItem.getProductId(), subItem.getSkuId(),
                            item.getNumber().longValue() * subItem.getNumber().longValue());
                }
            } else {
                ocAmount += getAmount(productId, skuId, item.getProductId(), item.getSkuId(), item.getNumber().longValue());
            }

            for (PresentRecord pr : item.getFreePresents()) {
                ocAmount += getPrAmount(pr, productId, skuId);
            }

            for (PresentRecord pr : item.getLowPricePresents()) {
                ocAmount += getPrAmount(pr, productId, skuId);
            }
        }

        return ocAmount;
    }

    /**
     * 获取赠品数量，如果库存达不到赠品数量，则需要调整赠品的数量
     */
    static long getAvailableAmount(PresentRecord pr, BuyOrderOrCart oc) throws Exception {
        if (!pr.isCombiProduct()) {
            long inventory = getInventory(pr.getProductId(), pr.getSkuId());
            long ocAmount = getOcAmount(oc, pr.getProductId(), pr.getSkuId());
            if (inventory >= ocAmount) {
                pr.setEnoughInventory(true);
                return pr.getNumber().longValue();
            } else {
                pr.setEnoughInventory(false);
                // ocAmount already includes this record's own number when called from the adjust
                // methods, so the whole shortfall comes off this present. Example: inventory 7,
                // bought 6, present 2 gives ocAmount 8, shortfall 1, result 1. With inventory 5
                // the shortfall is 3, more than 2, so the result is 0.
                long adjustAmount = ocAmount - inventory;
                if (adjustAmount > pr.getNumber().longValue()) {
                    return 0;
                }
                return pr.getNumber().longValue() - adjustAmount;
            }
        } else {
            //需循环套餐中的每个SkuId去计算调整后的数量
            long adjustAmount = 0;
            long maxAdjustAmount = 0;
            for (BuyItem item : pr.getCombiItems()) {
                long inventory = getInventory(item.getProductId(), item.getSkuId());
                long ocAmount = getOcAmount(oc, item.getProductId(), item.getSkuId());
                if (inventory >= ocAmount) {
                    pr.setEnoughInventory(true);
                    adjustAmount = 0;
                } else {
                    pr.setEnoughInventory(false);
                    // The shortfall in units is turned into whole sets, rounding up. Example:
                    // short by 5 units with 2 per set takes 3 sets off. The largest cut over all
                    // components wins.
                    adjustAmount = new BigDecimal(ocAmount - inventory).divide(item.getNumber(), 0, RoundingMode.UP).longValue();
                }
                if (maxAdjustAmount < adjustAmount) {
                    maxAdjustAmount = adjustAmount;
                }
            }
            // The result is never negative: a cut larger than the set count yields 0.
            if (maxAdjustAmount > pr.getNumber().longValue()) {
                return 0;
            }
            return pr.getNumber().longValue() - maxAdjustAmount;
        }
    }

    static void adjustLowPricePresents(BuyOrderOrCart oc) throws Exception {
        for (PresentRecord pr : oc.getLowPricePresents()) {
            pr.setNumber(new BigDecimal(getAvailableAmount(pr, oc)));
        }
        // Same order as adjustFreePresents: order-level records first, then items from the end of
        // the list backwards. Earlier records take the cut, and later ones see the already reduced
        // totals.
        for (int i = oc.getBuyItems().size() - 1; i >= 0; i--) {
            BuyItem item = oc.getBuyItems().get(i);
            for (PresentRecord pr : item.getLowPricePresents()) {
                pr.setNumber(new BigDecimal(getAvailableAmount(pr, oc)));
            }
        }
    }

    static void adjustFreePresents(BuyOrderOrCart oc) throws Exception {
        for (PresentRecord pr : oc.getFreePresents()) {
            pr.setNumber(new BigDecimal(getAvailableAmount(pr, oc)));
        }
        // Order-level presents are adjusted first, then item presents from the last item back to
        // the first. Each setNumber lowers what later getOcAmount calls count, so the records
        // adjusted first absorb the shortfall. Example: inventory 5, buy 3, two presents of 2
        // each: the first drops to 0, and the second keeps 2 because the total is then 5.
        for (int i = oc.getBuyItems().size() - 1; i >= 0; i--) {
            BuyItem item = oc.getBuyItems().get(i);
            for (PresentRecord pr : item.getFreePresents()) {
                pr.setNumber(new BigDecimal(getAvailableAmount(pr, oc)));
            }
        }
    }

    public static List<BuyOrderOrCart> getBuyOrderOrCarts(JSONObject jBigCart, String buyerUserId) throws Exception {
        return getBuyOrderOrCarts(jBigCart, buyerUserId, false);
    }

    public static List<BuyOrderOrCart> getBuyOrderOrCarts(JSONObject jBigCart, String buyerUserId, boolean checkedOnly) throws Exception {
        //查询出该用户所有或者部分购物车
        JSONObject carts = jBigCart.optJSONObject("carts");
        String spec = jBigCart.optString("spec");

        List<BuyOrderOrCart> ocs = new Vector<BuyOrderOrCart>();

        String buyingDevice = jBigCart.optString("buyingDevice");
        if (StringUtils.isBlank(buyingDevice)) {
            buyingDevice = "pc";
        }
        boolean isGift = jBigCart.optBoolean("isGift");
        String giftRegionId = jBigCart.optString("giftRegionId");
        if (carts != null) {
            Map cartsMap = carts.getObjectMap();
            Iterator cartsIt = cartsMap.entrySet().iterator();
            List<JSONObject> cartList = new ArrayList<JSONObject>();
            while (cartsIt.hasNext()) {
                Map.Entry cartsEntry = (Map.Entry) cartsIt.next();
                String key = (String) cartsEntry.getKey();
                JSONObject cart = (JSONObject) cartsEntry.getValue();
                JSONObject jItems = cart.optJSONObject("items");
                if (jItems != null && jItems.getObjectMap().size() != 0) {
                    // These writes change the cart objects inside jBigCart. Carts without items
                    // are left out entirely.
                    cart.put("key", key);
                    cart.put("buyingDevice", buyingDevice);
                    cart.put("spec", spec);
                    cart.put("subSpec", jBigCart.optString("subSpec"));
                    cart.put("isGift", isGift);
                    cart.put("giftRegionId", giftRegionId);
                    cartList.add(cart);
                }
            }
            ShoppingCartUtil.sortCarts(cartList);
            // Card batches are loaded once and shared by every cart built below.
            List<CardBatch> userCardBatches = getUserCardBatches(buyerUserId);
            for (JSONObject jCart : cartList) {
                // 将每一个采购单的信息转换成 oc 加入到 ocs 中
                try {
                    BuyOrderOrCart oc = getBuyOrderOrCartFast(jCart, buyerUserId, checkedOnly, userCardBatches);
                    // Carts that end up with no buy items, for example when none are checked, are
                    // not returned.
                    if (oc != null && oc.getBuyItems().size() > 0) {
                        ocs.add(oc);
                    }
                } catch (Exception e) {
                    // 数据错误的时候跳过
                    e.printStackTrace();
                    System.out.println(jCart.toString());
                }
            }
            // This runs after all carts are built, so batches that are not in effect are removed
            // only once every cart has been converted.
            if (userCardBatches != null) {
                Iterator<CardBatch> it = userCardBatches.iterator();
                while (it.hasNext()) {
                    CardBatch batch = it.next();
                    if (!batch.isEffected()) {
                        it.remove();
                    }
                }
            }
        }


        // Fired even when there are no carts, with an empty list.
        HashMap ctx = new HashMap();
        ctx.put("ocs", ocs);
        ctx.put("userId", buyerUserId);
        AdvancedEventBus.fire("afterGetOcs", ctx);

        return ocs;
    }

    /**
     * 产生订单展示页面的规则计算对象buyOrderOrCart
     */
    @Deprecated
    public static BuyOrderOrCart getBuyOrderOrCartForOrderForm(JSONObject jCart, String buyerUserId) throws Exception {
        BuyOrderOrCart oc = getBuyOrderOrCart(jCart, buyerUserId, true);
        // With nothing checked, the cart is built again from all items.
        if (oc.getBuyItems().size() == 0) {
            return getBuyOrderOrCart(jCart, buyerUserId, false);
        }
        return oc;
    }

    @Deprecated
    public static BuyOrderOrCart getBuyOrderOrCart(JSONObject jCart, String buyerUserId) throws Exception {
        return getBuyOrderOrCart(jCart, buyerUserId, false);
    }

    @Deprecated
    public static BuyOrderOrCart getBuyOrderOrCart(JSONObject jCart, String buyerUserId, boolean checkedOnly) throws Exception {
        List<CardBatch> cardBatches = getUserCardBatches(buyerUserId);
        return getBuyOrderOrCartFast(jCart, buyerUserId, checkedOnly, cardBatches);
    }

    public static BuyOrderOrCart getBuyOrderOrCartSimple(JSONObject jCart, String buyerUserId, boolean checkedOnly, List<CardBatch> userCardBatches) throws Exception {
        BuyOrderOrCart oc = new BuyOrderOrCart();

        // A null cart gives a bare oc with none of the fields below set.
        if (jCart == null) {
            return oc;
        }

        oc.setSpec(jCart.optString("spec"));

        String buyingDevice = jCart.optString("buyingDevice");
        if (StringUtils.isBlank(buyingDevice)) {
            buyingDevice = "pc";
        }
        oc.setBuyingDevice(buyingDevice);

        List<BuyItem> items = new Vector<BuyItem>();
        oc.setCartType(jCart.optString("cartType"));
        // OrderType.valueOf throws when cartType is not the name of an enum constant.
        oc.setOrderType(OrderType.valueOf(oc.getCartType()));
        oc.setMerchantId(jCart.optString("merchantId"));
        oc.setCartKey(jCart.optString("key"));
        oc.setBuyerId(buyerUserId);
        oc.setAutoUseCard(jCart.optBoolean("autoUseCard"));
        oc.setIsCrossBorder(jCart.optBoolean("isCrossBorder"));
        oc.setIsCrossDirectMail(jCart.optBoolean("isCrossDirectMail"));
        oc.setIsB2BOrder(jCart.optBoolean("isB2BOrder"));
        // Tax collection is on unless the cart turns it off.
        oc.setCollectTax(jCart.optBoolean("isCollectTax", true));
        oc.setIsGift(jCart.optBoolean("isGift"));
        oc.setGiftRegionId(jCart.optString("giftRegionId"));
        JSONObject jsonItems = jCart.optJSONObject("items");

        if (jsonItems != null) {
            Map itemsMap = jsonItems.getObjectMap();

            Iterator it = itemsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String itemKey = (String) entry.getKey();
                JSONObject jsonItem = (JSONObject) entry.getValue();
                if (checkedOnly) {
                    String checked = jsonItem.optString("checked");
                    // Only an explicit "false" (any case) drops an item; a missing flag counts as
                    // checked.
                    if (StringUtils.equalsIgnoreCase(checked, "false")) {
                        continue;
                    }
                }
                // The cart-level fields are written into the item JSON itself before getBuyItem
                // reads it.
                jsonItem.put("spec", jCart.optString("spec"));
                jsonItem.put("subSpec", jCart.optString("subSpec"));
                jsonItem.put("cartId", oc.getCartKey());
                jsonItem.put("buyUserId", oc.getBuyerId());
                jsonItem.put("merchantId", oc.getMerchantId());
                BuyItem item = getBuyItem(jsonItem);
                item.setItemKey(itemKey);
                items.add(item);
            }

            Collections.sort(items, new Comparator<BuyItem>() {
                @Override
                public int compare(BuyItem o1, BuyItem o2) {
                    // Newest addTime first.
                    return (int) (o2.getAddTime() - o1.getAddTime());
                }
            });

            oc.setBuyItems(items);
        } else {
            oc.setBuyItems(items);
        }

        // Runs after the buy items are set on oc.
        restoreUserSelection(jCart, oc);

        String useDepositAmount = jCart.optString("useDepositAmount");
        // Non-numeric or blank amounts become zero. Points and barcode amounts instead pass
        // through parseDouble, and values of zero or below become zero.
        if (StringUtils.isNotBlank(useDepositAmount) && Util.isNumb(useDepositAmount)) {
            oc.setUseDepositAmount(new BigDecimal(useDepositAmount));
        } else {
            oc.setUseDepositAmount(BigDecimal.ZERO);
        }
        String useMyWalletAmount = jCart.optString("useMyWalletAmount");
        if (StringUtils.isNotBlank(useMyWalletAmount) && Util.isNumb(useMyWalletAmount)) {
            oc.setUseMyWalletAmount(new BigDecimal(useMyWalletAmount));
        } else {
            oc.setUseMyWalletAmount(BigDecimal.ZERO);
        }
        String usePointAmount = jCart.optString("usePointAmount");
        if (StringUtils.isNotBlank(usePointAmount) && Double.parseDouble(usePointAmount) > 0) {
            oc.setUsePointAmount(new BigDecimal(usePointAmount));
        } else {
            oc.setUsePointAmount(BigDecimal.ZERO);
        }
        String barcodePayAmount = jCart.optString("barcodePayAmount");
        if (StringUtils.isNotBlank(barcodePayAmount) && Double.parseDouble(barcodePayAmount) > 0) {
            oc.setBarcodePayAmount(new BigDecimal(barcodePayAmount));
        } else {
            oc.setBarcodePayAmount(BigDecimal.ZERO);
        }
        String storedCardType = jCart.optString("storedCardType");
        oc.setStoredCardType(storedCardType);
        getAllStoredCards(jCart, oc);
        oc.setSelectedCardBatchUseAmount(jCart.optJSONObject("selectedCardBatchUseAmount"));

        oc.setAllCardBatches(userCardBatches);
        return oc;
    }
}
