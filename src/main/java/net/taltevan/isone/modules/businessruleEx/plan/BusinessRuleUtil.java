/*
 * Builds priced BuyOrderOrCart objects (called oc below) from shopping-cart JSON, runs the
 * business-rule plan on them, and turns a finished oc into an order JSON. getBuyOrderOrCarts calls
 * getBuyOrderOrCartFast for each cart. That method chains several steps: getBuyOrderOrCartSimple
 * (which calls getBuyItem for each line), statCartOrOrder for product data, weight and prices,
 * then delivery selection, the rule plan, inventory trimming of presents, present and card
 * statistics, and statDepositPoints. Every member is static, and the only shared state is the oc
 * and the JSON objects passed in, which most steps change in place, so the order of these calls
 * matters. getOrderFrom expects an oc that has been through that chain.
 */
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
import net.taltevan.isone.modules.order.CombineProductSplitHelper;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import java.io.IOException;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.ColumnUtil;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.functions.card.CardFunction;
import net.taltevan.isone.functions.merchant.MerchantFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.Address;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.Area;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.SelectedSku;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.StoredCard;
import net.taltevan.isone.modules.invoice.bean.Invoice;
import net.taltevan.isone.modules.merchant.MerchantUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import org.json.JSONArray;
import org.json.JSONException;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.DeliveryPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.DeliveryRuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.DeliveryTime;
import net.taltevan.isone.modules.delivery.DeliveryUtil;
import net.taltevan.isone.modules.deliveryPoint.DeliveryPointUtil;
import net.taltevan.isone.modules.filemanagement.ImageRelatedFileUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ReadableAttribute;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResultKeeper;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupUtil;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupValueUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.functions.panicbuy.PanicBuyFunction;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.LowPriceBuytResult;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.bean.OrderItemPriceKey;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderCardUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.payment.PaymentHelper;
import net.taltevan.isone.modules.user.DeliveryAddressUtil;
import net.taltevan.isone.modules.user.UserUtil;
import org.apache.commons.lang.ArrayUtils;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.CardRange;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseRandomCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Present;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductUseCardRule;

/**
 * The class has no fields. Every product, price, card, address and merchant value is read through
 * the engine services on each call, and results pass between methods only through the
 * BuyOrderOrCart, BuyItem and JSON arguments.
 */
public class BusinessRuleUtil {

    /**
     * Scans the list in order and returns the first element whose id equals the given id, or null
     * when none does. StringUtils.equals treats two nulls as equal, so a null id matches an
     * element whose id is null. Each element is cast to GeneralObject as the loop reads it, so a
     * list holding other types throws ClassCastException.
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
        // Two rules conflict only when some group in the plan's mutually exclusive list contains
        // both ids. For example, with groups [A,B] and [C], A with B gives true and A with C gives
        // false. The same id twice, or a null plan, always gives false. ruleId1 must not be null
        // because equals is called on it.
        if (ruleId1.equals(ruleId2)) {
            return false;
        }
        if (plan == null) {
            return false;
        }
        for (List<GeneralObject> exGroup : plan.getMutuallyExclusiveRules()) {
            if (getObjectById(exGroup, ruleId1) != null && getObjectById(exGroup, ruleId2) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the line up by its key in the cart's "items" object, not by an "itemId" field inside
     * the line. It returns null when the cart has no "items" object or no key matches.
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

    /**
     * A null skuId asks for the stock of the whole product; otherwise it asks for the stock of
     * that one SKU of the product.
     */
    private static long getInventory(String productId, String skuId) throws Exception {
        long sellCount = 0;
        if (skuId == null) {
            sellCount = OrderItemHelper.getProductInventoryAmount(productId);
        } else {
            sellCount = OrderItemHelper.getSkuInventoryAmount(productId, skuId);
        }
        return sellCount;
    }

    /**
     * Returns how many units of the target a single line takes. For example, with target product P
     * and no SKU, lines P/S1 and P/null both count in full. With target P/S1, line P/S1 counts,
     * line P/null also counts because it has no SKU, and line P/S2 counts 0.
     */
    private static long getAmount(String productId, String skuId, String itemProductId, String itemSkuId, long itemAmount) {
        if (skuId == null) {
            if (StringUtils.equals(itemProductId, productId)) {
                return itemAmount;
            }
            return 0;
        } else {
            // A line with no SKU is counted against every SKU of its product, so product-level
            // lines lower the available amount of each SKU.
            if (StringUtils.equals(itemProductId, productId) &&
                    (StringUtils.equals(skuId, itemSkuId) || itemSkuId == null)) {
                return itemAmount;
            }
            return 0;
        }
    }

    /**
     * For a combo present, each component's quantity is multiplied by the number of presents. For
     * example, 2 combo presents that each contain 3 of product X take 6 of X; a plain present
     * takes its own number.
     */
    private static long getPrAmount(PresentRecord pr, String productId, String skuId) {
        long ocAmount = 0;
        if (pr.isCombiProduct()) {
            for (BuyItem item : pr.getCombiItems()) {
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
        // Adds up every unit of the product or SKU the oc takes: order-level free and low-price
        // presents, every buy line (combo lines expanded into components), and the presents
        // attached to each line. Checked state is not looked at. The present being checked by
        // getAvailableAmount is itself in one of these lists, so its own number is part of the
        // sum.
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
                    // A combo buy line takes (line number × component number) of each component.
                    // For example, 2 combos that each hold 3 of X take 6 of X.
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
        // Returns how many of the present can still be given once the whole oc's demand is
        // compared with stock, and sets pr's enoughInventory flag. For a plain present, when stock
        // covers demand the full number is kept; otherwise the shortfall is taken off the present,
        // with 0 as the floor.
        if (!pr.isCombiProduct()) {
            long inventory = getInventory(pr.getProductId(), pr.getSkuId());
            // The demand includes pr's own number, which is why the shortfall below is subtracted
            // from pr's number rather than compared with it.
            long ocAmount = getOcAmount(oc, pr.getProductId(), pr.getSkuId());
            if (inventory >= ocAmount) {
                pr.setEnoughInventory(true);
                return pr.getNumber().longValue();
            } else {
                pr.setEnoughInventory(false);
                // Example: stock 10 and demand 13 give a shortfall of 3, so a present of 5 becomes
                // 2. A shortfall of 7 exceeds 5, so the present becomes 0.
                long adjustAmount = ocAmount - inventory;
                if (adjustAmount > pr.getNumber().longValue()) {
                    return 0;
                }
                return pr.getNumber().longValue() - adjustAmount;
            }
        } else {
            //需循环套餐中的每个SkuId去计算调整后的数量
            long adjustAmount = 0;
            // For a combo, each short component needs ceil(shortfall / units per combo) whole
            // combos removed. The largest such count over all components is what is taken off pr's
            // number.
            long maxAdjustAmount = 0;
            // Once any component is short, this stays false. Later components that have enough
            // stock then write false back into pr, so one shortage marks the whole combo.
            boolean enoughInventory = true;
            for (BuyItem item : pr.getCombiItems()) {
                long inventory = getInventory(item.getProductId(), item.getSkuId());
                long ocAmount = getOcAmount(oc, item.getProductId(), item.getSkuId());
                if (inventory >= ocAmount) {
                    pr.setEnoughInventory(enoughInventory);
                    adjustAmount = 0;
                } else {
                    enoughInventory = false;
                    pr.setEnoughInventory(false);
                    // Rounds up so the combos left never need more than the stock. For example, a
                    // shortfall of 4 with 3 units per combo removes ceil(4/3) = 2 combos. A
                    // component number of 0 makes this division throw ArithmeticException.
                    adjustAmount = new BigDecimal(ocAmount - inventory).divide(item.getNumber(), 0, RoundingMode.UP).longValue();
                }
                if (maxAdjustAmount < adjustAmount) {
                    maxAdjustAmount = adjustAmount;
                }
            }
            // Example: a combo present of 3 whose worst component needs 2 combos removed becomes
            // 1; if that component needs 5 removed, the present becomes 0.
            if (maxAdjustAmount > pr.getNumber().longValue()) {
                return 0;
            }
            return pr.getNumber().longValue() - maxAdjustAmount;
        }
    }

    /**
     * Trims low-price presents to fit stock: order-level presents first, then line presents
     * walking the buy list from its end. Each call re-sums demand using numbers already lowered,
     * so whichever present is handled first absorbs the shortfall. For example, with stock 10, 6
     * bought, an order present of 4 and a line present of 4 (demand 14), the order present drops
     * to 0 and the line present then keeps all 4.
     */
    static void adjustLowPricePresents(BuyOrderOrCart oc) throws Exception {
        for (PresentRecord pr : oc.getLowPricePresents()) {
            pr.setNumber(new BigDecimal(getAvailableAmount(pr, oc)));
        }
        // getBuyOrderOrCartSimple sorts lines newest first, so walking from the end trims presents
        // of the earliest-added lines first.
        for (int i = oc.getBuyItems().size() - 1; i >= 0; i--) {
            BuyItem item = oc.getBuyItems().get(i);
            for (PresentRecord pr : item.getLowPricePresents()) {
                pr.setNumber(new BigDecimal(getAvailableAmount(pr, oc)));
            }
        }
    }

    /**
     * Same trimming as adjustLowPricePresents, applied to free presents. getBuyOrderOrCartFast
     * calls it after the low-price pass, so low-price presents are reduced before free ones when
     * both compete for the same stock.
     */
    static void adjustFreePresents(BuyOrderOrCart oc) throws Exception {
        for (PresentRecord pr : oc.getFreePresents()) {
            pr.setNumber(new BigDecimal(getAvailableAmount(pr, oc)));
        }
        // Walks from the end of the list for the same reason as the low-price pass: the
        // earliest-added lines are trimmed first.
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

    /**
     * Builds one oc per non-empty cart in jBigCart's "carts" object and returns them in the order
     * set by ShoppingCartUtil.sortCarts. When checkedOnly is true, lines whose "checked" is
     * "false" are dropped. A cart that throws while being built is logged and skipped, and so is a
     * cart that ends with no buy lines. The "afterGetOcs" event fires with the list and the user
     * id even when "carts" is missing, in which case the list is empty.
     */
    public static List<BuyOrderOrCart> getBuyOrderOrCarts(JSONObject jBigCart, String buyerUserId, boolean checkedOnly) throws Exception {
        //查询出该用户所有或者部分购物车
        JSONObject carts = jBigCart.optJSONObject("carts");
        // spec, buyingDevice, subSpec, isGift and giftRegionId are top-level values. They are
        // copied into each cart below because getBuyOrderOrCartFast and getBuyItem only read them
        // from the cart and its lines.
        String spec = jBigCart.optString("spec");

        // A Vector rather than an ArrayList; handlers of the "afterGetOcs" event receive this same
        // list object and may change it.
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
                // Carts whose "items" object is missing or empty never reach
                // getBuyOrderOrCartFast. The copied keys are written into the caller's JSON, so
                // jBigCart is changed as a side effect.
                if (jItems != null && jItems.getObjectMap().size() != 0) {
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
            // The user's coupon batches are loaded once and the same list is handed to every cart,
            // instead of querying once per cart.
            List<CardBatch> userCardBatches = getUserCardBatches(buyerUserId);
            for (JSONObject jCart : cartList) {
                // 将每一个采购单的信息转换成 oc 加入到 ocs 中
                try {
                    // Any exception from building this cart, including the RuntimeException from
                    // statUsedCard when selected coupons exceed the limits, skips only this cart.
                    BuyOrderOrCart oc = getBuyOrderOrCartFast(jCart, buyerUserId, checkedOnly, userCardBatches);
                    if (oc != null && oc.getBuyItems().size() > 0) {
                        ocs.add(oc);
                    }
                } catch (Exception e) {
                    // 数据错误的时候跳过
                    e.printStackTrace();
                    System.out.println(jCart.toString());
                }
            }
            // Batches that are not in effect are removed after all carts are built, so during the
            // rule plan each cart was still given the full list that getUserCardBatches returned.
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


        // The event context is a plain map with keys "ocs" and "userId"; handlers registered for
        // "afterGetOcs" see the finished list before it is returned.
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
        // Tries the checked lines first. If none are checked, it rebuilds the whole cart with
        // every line, so the order form never comes back empty just because nothing is ticked.
        BuyOrderOrCart oc = getBuyOrderOrCart(jCart, buyerUserId, true);
        if (oc.getBuyItems().size() == 0) {
            return getBuyOrderOrCart(jCart, buyerUserId, false);
        }
        return oc;
    }

    /**
     * Loads the user's coupon batches again on every call; getBuyOrderOrCarts loads them once and
     * shares them across carts.
     */
    @Deprecated
    public static BuyOrderOrCart getBuyOrderOrCart(JSONObject jCart, String buyerUserId) throws Exception {
        return getBuyOrderOrCart(jCart, buyerUserId, false);
    }

    @Deprecated
    public static BuyOrderOrCart getBuyOrderOrCart(JSONObject jCart, String buyerUserId, boolean checkedOnly) throws Exception {
        // The same as getBuyOrderOrCartFast, except that the batch list is fetched here for this
        // single cart.
        List<CardBatch> cardBatches = getUserCardBatches(buyerUserId);
        return getBuyOrderOrCartFast(jCart, buyerUserId, checkedOnly, cardBatches);
    }

    /**
     * Builds an oc from cart JSON without running rules or prices: header flags, buy lines, user
     * selections, payment amounts and stored cards. A null jCart returns a new empty oc with none
     * of these set.
     */
    public static BuyOrderOrCart getBuyOrderOrCartSimple(JSONObject jCart, String buyerUserId, boolean checkedOnly, List<CardBatch> userCardBatches) throws Exception {
        BuyOrderOrCart oc = new BuyOrderOrCart();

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
        // cartType must be the exact name of an OrderType constant; any other value makes valueOf
        // throw IllegalArgumentException, which getBuyOrderOrCarts catches and then skips this
        // cart.
        oc.setOrderType(OrderType.valueOf(oc.getCartType()));
        oc.setMerchantId(jCart.optString("merchantId"));
        oc.setCartKey(jCart.optString("key"));
        oc.setBuyerId(buyerUserId);
        oc.setAutoUseCard(jCart.optBoolean("autoUseCard"));
        oc.setIsCrossBorder(jCart.optBoolean("isCrossBorder"));
        oc.setIsCrossDirectMail(jCart.optBoolean("isCrossDirectMail"));
        oc.setIsB2BOrder(jCart.optBoolean("isB2BOrder"));
        // isCollectTax is the only flag that defaults to true when the key is missing; every other
        // boolean flag here defaults to false.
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
                // Only an explicit "false" (in any letter case) drops a line. A line with no
                // "checked" key stays in the list, but getBuyItem still marks it unchecked because
                // optBoolean gives false.
                if (checkedOnly) {
                    String checked = jsonItem.optString("checked");
                    if (StringUtils.equalsIgnoreCase(checked, "false")) {
                        continue;
                    }
                }
                // getBuyItem reads these keys from the line itself, and the free-group and combo
                // loaders use spec and subSpec to choose image sizes. They must be copied in
                // before the call, and this changes the caller's JSON.
                jsonItem.put("spec", jCart.optString("spec"));
                jsonItem.put("subSpec", jCart.optString("subSpec"));
                jsonItem.put("cartId", oc.getCartKey());
                jsonItem.put("buyUserId", oc.getBuyerId());
                jsonItem.put("merchantId", oc.getMerchantId());
                BuyItem item = getBuyItem(jsonItem);
                item.setItemKey(itemKey);
                items.add(item);
            }

            // Newest addTime first. adjustLowPricePresents and adjustFreePresents depend on this
            // order when they walk the list backwards.
            Collections.sort(items, new Comparator<BuyItem>() {
                @Override
                public int compare(BuyItem o1, BuyItem o2) {
                    return Long.compare(o2.getAddTime(), o1.getAddTime());
                }
            });

            oc.setBuyItems(items);
        } else {
            oc.setBuyItems(items);
        }

        // Restores the order-level present choices and rule choices; getBuyItem has already
        // restored the same kinds of choices for each line.
        restoreUserSelection(jCart, oc);

        // Deposit and wallet amounts are used only when Util.isNumb accepts the text; anything
        // else becomes zero.
        String useDepositAmount = jCart.optString("useDepositAmount");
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
        // Points and barcode amounts are used only when they parse to more than 0. Text that is
        // not a number makes parseDouble throw NumberFormatException and the whole cart fails.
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
        // getAllStoredCards drops any selected stored card whose cartUsedTime is more than ten
        // minutes old.
        String storedCardType = jCart.optString("storedCardType");
        oc.setStoredCardType(storedCardType);
        getAllStoredCards(jCart, oc);
        oc.setSelectedCardBatchUseAmount(jCart.optJSONObject("selectedCardBatchUseAmount"));

        // The coupon batches are attached here, but the cards chosen from them are applied later
        // by setUsedCardBySelected and statUsedCard inside getBuyOrderOrCartFast.
        oc.setAllCardBatches(userCardBatches);
        return oc;
    }

    public static BuyOrderOrCart getBuyOrderOrCartFast(JSONObject jCart, String buyerUserId, boolean checkedOnly, List<CardBatch> userCardBatches) throws Exception {
        // statCartOrOrder must run before the delivery steps below, because calculateDeliveryRules
        // reads the product total, weight and volume that it fills in.
        BuyOrderOrCart oc = getBuyOrderOrCartSimple(jCart, buyerUserId, checkedOnly, userCardBatches);
        statCartOrOrder(oc, oc.getBuyerId(), checkedOnly);

        // The buyer's default address supplies the region used to find delivery rules. Without it,
        // regionId stays unset and calculateDeliveryRules returns without results, unless the cart
        // is a gift with its own region.
        JSONObject defaultAddress = IsoneModulesEngine.deliveryAddressService.getDefaultAddress(buyerUserId);
        if (defaultAddress != null) {
            String regionId = defaultAddress.optString("regionId");
            List<JSONObject> regionPath = null;
            try {
                // A failed region lookup is only logged; the path stays null and the oc gets no
                // region or delivery address.
                regionPath = ColumnUtil.getColumnPath(null, regionId, "col_region", false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The region path turns into the address's area list, one GeneralObject per level in
            // the order ColumnUtil returns them. The default address region also becomes the
            // delivery-point region, unless the cart supplies its own later.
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

        // With notDelivery set, the delivery rule, point and time steps below are all skipped.
        oc.setNotDelivery(jCart.optBoolean("notDelivery"));
        oc.setSelectedDeliveryRuleId(jCart.optString("selectedDeliveryRuleId"));
        // If the cart has no chosen delivery rule, the default address's "selectedDeliveryRuleIds"
        // map is read using this cart's merchant id as the key.
        if (StringUtils.isBlank(oc.getSelectedDeliveryRuleId()) && defaultAddress != null) {
            JSONObject selectedDeliveryRuleIds = defaultAddress.optJSONObject("selectedDeliveryRuleIds");
            if (selectedDeliveryRuleIds != null && selectedDeliveryRuleIds.length() > 0) {
                oc.setSelectedDeliveryRuleId(selectedDeliveryRuleIds.optString(oc.getMerchantId()));
            }
        }
        // The delivery point falls back the same way, through the default address's
        // "selectedDeliveryPointIds" map keyed by merchant id.
        String selectedDeliveryPointId=jCart.optString("selectedDeliveryPointId");
        oc.setSelectedDeliveryPointId(selectedDeliveryPointId);
        if(StringUtils.isBlank(selectedDeliveryPointId)&&defaultAddress != null){
            JSONObject selectedDeliveryPointIds = defaultAddress.optJSONObject("selectedDeliveryPointIds");
            if(selectedDeliveryPointIds != null && selectedDeliveryPointIds.length() > 0){
                oc.setSelectedDeliveryPointId(selectedDeliveryPointIds.optString(oc.getMerchantId()));
            }
        }

        // The delivery time falls back to the default address's own "selectedDeliveryTime".
        String selectedDeliveryTime = jCart.optString("selectedDeliveryTime");
        if (StringUtils.isBlank(selectedDeliveryTime) && defaultAddress != null) {
            selectedDeliveryTime = defaultAddress.optString("selectedDeliveryTime");
        }
        oc.setSelectedDeliveryTime(selectedDeliveryTime);

        // A point region sent with the cart replaces the default address region when delivery
        // points are looked up.
        String selectDeliveryPointRegionId = jCart.optString("selectedDeliveryPointRegionId");
        if(StringUtils.isNotBlank(selectDeliveryPointRegionId)){
            oc.setDeliveryPointRegionId(selectDeliveryPointRegionId);
        }

        // Order matters here: calculateDeliveryRules builds the list, selectDeliveryRule picks one
        // rule and its point, and selectDeliveryTime checks the chosen time against the list of
        // available times.
        if (!oc.isNotDelivery()) {
            calculateDeliveryRules(oc);

            selectDeliveryRule(oc);

            selectDeliveryTime(oc);
        }

        // 获取发票
        JSONObject invoiceInfo = jCart.optJSONObject("invoiceInfo");
        // Uses invoice data sent with the cart. When invoiceTitleType is '个人', the name falls back
        // to the default address's userName and the phone is kept. Any other type keeps the title
        // and certificate instead.
        if (invoiceInfo != null) {
            String invoiceTitleType = invoiceInfo.optString("invoiceTitleType");
            // invoiceTitleType is written back as read. getOrderFrom later reads these keys from
            // the map stored on the oc.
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

            invoiceInfo.put("invoiceTitleType", invoiceTitleType);
            oc.setInvoiceInfo(invoiceInfo.getObjectMap());
        } else {
            // With no invoice data in the cart, the buyer's default invoice is used if there is
            // one; otherwise needInvoiceKey "no" is stored. A blank buyer id leaves the invoice
            // info unset. The default-invoice map has no invoiceAddress or needInvoiceKey, so
            // getOrderFrom adds an invoice block for it only when other keys ask for one.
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

        // Merchant settings replace the cross-border, direct-mail and B2B flags read from the cart
        // in getBuyOrderOrCartSimple; the cart values stay only when the merchant is not found.
        JSONObject merchant = MerchantFunction.getMerchant(oc.getMerchantId());
        if (merchant != null) {
            oc.setMerchantName(MerchantValueUtil.getMerchantShowName(merchant));
            oc.setIsCrossBorder(MerchantUtil.isCrossBorder(merchant));//判断是否是-跨境的商户
            oc.setIsCrossDirectMail(MerchantUtil.isCrossDirectMail(merchant));//判断是否直邮的商户
            oc.setIsFastDelivery(MerchantUtil.isFastDelivery(merchant));//判断是否开启极速达
            oc.setIsB2BOrder(MerchantUtil.isB2bMerchant(merchant));
        }

        // Only common orders run the rule plan. setUsedCardBySelected marks the chosen coupons so
        // the plan can see them. After the plan, the used cards are cleared and statUsedCard picks
        // them again with the amount limits applied.
        if (oc.getOrderType().equals(OrderType.common)) {
            setUsedCardBySelected(oc);

            // The rule plan fills in the presents, low-price offers and rule results. The
            // inventory trimming and statistics below depend on these.
            IsoneBusinessRuleEngineEx.buyFlowPlanExecutor.executePlan(oc, oc.getMerchantId(), oc.getBuyerId());

            // Low-price presents are trimmed before free presents so both passes share the same
            // demand totals; see adjustLowPricePresents.
            adjustLowPricePresents(oc);

            adjustFreePresents(oc);

            // statPresents adds the weight of line presents to the totals set by statCartOrOrder,
            // so it must run after that and after trimming.
            statPresents(oc);

            statLowPriceBuys(oc);

            // Clears the cards that setUsedCardBySelected picked, so statUsedCard builds the final
            // list from scratch rather than adding to it.
            oc.setUsedCards(null);
            statUsedCard(oc);
        }

        // A non-numeric integralProportion makes the BigDecimal constructor throw, which fails the
        // whole cart.
        String integralProportion = jCart.optString("integralProportion");
        if (StringUtils.isNotBlank(integralProportion)) {
            oc.setIntegralProportion(new BigDecimal(integralProportion));
        }
        boolean pointsCanPlayDeliveryPrice = jCart.optBoolean("pointsCanPlayDeliveryPrice");

        // Checks the deposit, points and card amounts against this cart's totals and resets any
        // that exceed them; see statDepositPoints.
        statDepositPoints(oc, pointsCanPlayDeliveryPrice);

        // A preSaleMobile stored on the user record wins over the one sent with the cart.
        JSONObject jUser = MemberFunction.getUser(oc.getBuyerId());
        if (jUser != null) {
            oc.setPreSaleMobile(jUser.optString("preSaleMobile"));
        }
        if (StringUtils.isBlank(oc.getPreSaleMobile())) {
            String preSaleMobile = jCart.optString("preSaleMobile");
            if (StringUtils.isNotBlank(preSaleMobile)) {
                oc.setPreSaleMobile(preSaleMobile);
            }
        }
        // isPayDeposit changes only when the key is present, so an absent key keeps whatever value
        // the BuyOrderOrCart starts with.
        if (jCart.opt("isPayDeposit") != null) {
            oc.setIsPayDeposit(jCart.optBoolean("isPayDeposit"));
        }

        // 只用勾选的元素计算订单总额
        List<BuyItem> buyItems = oc.getBuyItems();
        // calculateDealPrice works on the oc's current buy list, so the list is swapped for the
        // checked lines only and then swapped back. Callers still see every line, but the totals
        // count only checked lines.
        List<BuyItem> selectBuyItems = new ArrayList<>();

        for (BuyItem buyItem : buyItems) {
            if (buyItem.isChecked()) {
                selectBuyItems.add(buyItem);
            }
        }
        oc.setBuyItems(selectBuyItems);

        // If calculateDealPrice throws, the buy list stays reduced to the checked lines, since the
        // restore below is skipped.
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
        // Matches on the line's itemId field. That value comes from the cart line's "itemId" key,
        // which can differ from the key the line is stored under; getBuyItemByKey matches that
        // key.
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
        // Matches on itemKey, the key the line had in the cart's "items" object. The parameter
        // name itemId is kept as it stands.
        for (BuyItem item : oc.getBuyItems()) {
            if (StringUtils.equals(itemId, item.getItemKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Writes the SKU-level present choices back into the cart JSON so they can be restored later.
     * Each line gets a "userSelectedSku" array built from its free and low-price presents, and the
     * cart gets one built from the order-level presents. Presents without a SKU are left out.
     */
    public static void calculateUserSelectedSkus(JSONObject jCart, BuyOrderOrCart oc)
            throws IOException, JSONException {
        // Cart lines are matched to buy lines through the "itemId" field stored in each line;
        // lines with no matching buy line are skipped and keep any older array.
        JSONObject jsonItems = jCart.optJSONObject("items");
        if (jsonItems != null)
            for (Iterator it = jsonItems.getObjectMap().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject jsonItem = (JSONObject) entry.getValue();
                String itemId = jsonItem.optString("itemId");
                BuyItem item = getBuyItemById(itemId, oc);
                if (item == null) {
                    continue;
                }
                List<SelectedSku> selectedSkuList = new ArrayList<SelectedSku>();
                // Each SelectedSku keeps the rule id, product, SKU and current number, so it
                // reflects any lowering done by the inventory trimming.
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
                // The list is turned into JSON bytes, decoded as UTF-8 and parsed into a
                // JSONArray. The key is written only when serialization returns bytes, so an empty
                // list can still write an empty array.
                byte[] bytes = Util.beanToJson(selectedSkuList);
                if (bytes != null && bytes.length > 0) {
                    String jsonString = new String(bytes, "utf-8");
                    JSONArray jUserSelectedSku = new JSONArray(jsonString);
                    jsonItem.put("userSelectedSku", jUserSelectedSku);
                }
            }

        // The same collection at cart level, from the oc's own free and low-price presents.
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

    /**
     * The buyer id "-1" gets no batches and leaves the oc's batch list as it was;
     * getClassifiedPossibleRules skips the same id.
     */
    public static void getAllCardBatches(BuyOrderOrCart oc) throws Exception {
        if (!StringUtils.equals(oc.getBuyerId(), "-1")) {
            List<CardBatch> cardBatches = getUserCardBatches(oc.getBuyerId());
            oc.setAllCardBatches(cardBatches);
        }
    }

    /**
     * Flattens every batch's cards into one list; batch order follows getUserCardBatches.
     */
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
     * Groups the user's available coupons ("cardType_coupons") by cardBatchId. The first card seen
     * in a batch sets the batch's validity window, name and face value.
     */
    public static List<CardBatch> getUserCardBatches(String userId) throws Exception {
        // Each card's amount is its remainAmount; a missing or non-numeric remainAmount makes the
        // BigDecimal constructor throw and fails the whole call.
        List<JSONObject> jCards = CardFunction.getUserAvailableCards(userId, "cardType_coupons");
        Map<String, CardBatch> allCardBatches = new ConcurrentHashMapExt<String, CardBatch>();
        for (JSONObject jCard : jCards) {
            Card card = new Card();
            card.setAmount(new BigDecimal(jCard.optString("remainAmount")));
            card.setAmountString(TextUtil.getMoneyString(card.getAmount()));
            card.setBatchId(jCard.optString("cardBatchId"));
            card.setBatchName(jCard.optString("batchName"));
            card.setCardNumber(jCard.optString("cardNumber"));
            card.setEffectedBegin(jCard.optLong("effectedBegin"));
            card.setEffectedEnd(jCard.optLong("effectedEnd"));
            card.setCardId(jCard.optString("id"));
            // Example: cards A (batch B1, remaining 10) and C (batch B1, remaining 5) give one
            // batch B1 with face value 10 holding both cards; C's 5 only shows on the card.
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
        // The batches come out in the map's iteration order; no sorting is applied.
        List<CardBatch> cardBatches = new ArrayList<CardBatch>();
        cardBatches.addAll(allCardBatches.values());
        return cardBatches;
    }

    /**
     * Rebuilds the stored cards the cart has claimed from "selectedStoredCards" and always sets
     * the oc's list, which may be empty. A card that fails to parse, for example because of a
     * non-numeric amount, is logged and skipped; other cards are still read.
     */
    public static void getAllStoredCards(JSONObject jCart, BuyOrderOrCart oc) throws Exception {
        List<StoredCard> usedStoredCards = new ArrayList<StoredCard>();
        try {
            JSONArray jStoredCards = jCart.optJSONArray("selectedStoredCards");
            if (jStoredCards != null) {
                for (int i = 0; i < jStoredCards.length(); i++) {
                    try {
                    JSONObject jCard = jStoredCards.optJSONObject(i);
                    // 判断使用的时间，超过10分钟的不再被购物车使用
                    long cartUsedTime = jCard.optLong("cartUsedTime");      //购物车__已使用__储值卡
                    // A card with no cartUsedTime (0) is never used again.
                    if (cartUsedTime != 0) {
                        // Ten minutes is 600000 ms. A card claimed at T stays usable until
                        // T+599999 and is dropped from T+600000 on, because the comparison is
                        // strict.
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

                            // usedAmount is what the cart plans to take from the card.
                            // getOrderFrom builds one unpaid payment record for each card whose
                            // usedAmount is above zero.
                            card.setUsedAmount(new BigDecimal(jCard.optString("usedAmount")));
                            card.setUsedAmountString(TextUtil.getMoneyString(card.getUsedAmount()));
                            // Duplicate card numbers keep only the first entry, so one card is
                            // never charged twice.
                            boolean isExist = false;
                            for (StoredCard storedCard : usedStoredCards) {
                                if (StringUtils.equals(storedCard.getCardNumber(), card.getCardNumber())) {
                                    isExist = true;
                                }
                            }
                            if (!isExist)
                                usedStoredCards.add(card);
                        }
                    }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        oc.setUsedStoredCards(usedStoredCards);
    }

    /**
     * Builds the delivery options for the cart's region. Rules from DeliveryUtil are narrowed by
     * each product's own delivery-rule settings and turned into DeliveryRuleResult objects with
     * prices and, where supported, delivery points. A blank region returns early and leaves the
     * available list as it was.
     */
    static void calculateDeliveryRules(BuyOrderOrCart oc) throws Exception {
        // The filter context carries the product total in cents (multiply100) plus the weights and
        // volumes that statCartOrOrder set.
        JSONObject cxt = new JSONObject();
        cxt.put("totalProductPrice", PriceUtil.multiply100(oc.getTotalOrderProductPrice()));
        cxt.put("totalWeight", oc.getTotalWeight());
        cxt.put("totalVolume", oc.getTotalVolume());

        String moneyTypeName = "&yen;";
        //1. filter delivery rules
        String regionId = oc.getRegionId();
        // A gift order uses the gift region instead of the buyer's default address region.
        if (oc.isGift()) {
            regionId = oc.getGiftRegionId();
        }
        if (StringUtils.isBlank(regionId)) {
            return;
        }
        List<JSONObject> deliveryRules = DeliveryUtil.getAllValidDeliveryRuleByOrderType(oc.getMerchantId(), regionId, oc, cxt);

        // See filterAvailableRuleByItemCustomRule: when products set their own delivery rules,
        // only rules that all of them allow are kept.
        deliveryRules = filterAvailableRuleByItemCustomRule(oc, deliveryRules);

        //2. construct DeliveryRuleResult
        List<DeliveryRuleResult> availableRuleResults = new ArrayList<DeliveryRuleResult>();
        for (JSONObject rule : deliveryRules) {
            DeliveryRuleResult ruleResult = new DeliveryRuleResult();
            ruleResult.setName(rule.optString("name"));
            ruleResult.setRuleId(rule.optString("id"));
            ruleResult.setDescription(rule.optString("calculateDescription"));
            ruleResult.setRemark(rule.optString("remark"));

            // The rule's totalPrice comes in cents and is divided by 100. For example, 1200
            // becomes 12.00.
            ruleResult.setTotalPrice(PriceUtil.divide100(new BigDecimal(rule.optLong("totalPrice"))));

            ruleResult.setTotalPriceString(PriceUtil.getMoneyValue(rule.optLong("totalPrice")));
            ruleResult.setMoneyTypeName(moneyTypeName);

            ruleResult.setDeliveryWayId(rule.optString("deliveryWayId"));

            ruleResult.setDeliveryWayDescription(rule.optString("deliveryWayDescription"));

            ruleResult.setAccording(rule.optString("according"));

            // Each flag is true only for the exact string "1"; a missing flag is false.
            if (rule.optString("isGroupon") != null && StringUtils.equals("1", rule.optString("isGroupon"))) {
                ruleResult.setGroupon(true);
            } else {
                ruleResult.setGroupon(false);
            }

            if (rule.optString("isSupportDP") != null && StringUtils.equals("1", rule.optString("isSupportDP"))) {
                ruleResult.setSupportDP(true);
            } else {
                ruleResult.setSupportDP(false);
            }

            if (rule.optString("enableCOD") != null && StringUtils.equals("1", rule.optString("enableCOD"))) {
                ruleResult.setEnableCOD(true);
            } else {
                ruleResult.setEnableCOD(false);
            }

            // Delivery points are built only for rules that support them. The selected point id is
            // copied only onto the rule the cart has already chosen, so other rules show no
            // selected point.
            if (ruleResult.isSupportDP()) {
                if (StringUtils.equals(oc.getSelectedDeliveryRuleId(), ruleResult.getRuleId())) {
                    ruleResult.setSelectedDeliveryPointId(oc.getSelectedDeliveryPointId());
                }
                // construct deliveryPoints;
                List<DeliveryPoint> availableDeliveryPoints = new ArrayList<DeliveryPoint>();
                // Points are looked up by the delivery-point region, which can differ from the
                // address region when the cart sent selectedDeliveryPointRegionId.
                List<JSONObject> deliveryPoints = DeliveryPointUtil.getDeliveryPointByRegionId(oc.getMerchantId(), oc.getDeliveryPointRegionId());
                for (JSONObject jp : deliveryPoints) {
                    DeliveryPoint dp = new DeliveryPoint();
                    dp.setAddress(jp.optString("address"));
                    dp.setId(jp.optString("id"));
                    dp.setPhone(jp.optString("phone"));
                    dp.setName(jp.optString("name"));
                    dp.setFee(BigDecimal.ZERO);
                    dp.setDeliveryRuleId(ruleResult.getRuleId());

                    // The fee stays zero unless freight is numeric. It is rounded to two places
                    // with HALF_EVEN; for example, "8.5" becomes 8.50.
                    String freight = jp.optString("freight");
                    if (StringUtils.isNotBlank(freight) && Util.isNumb(freight)) {
                        try {
                            dp.setFee(new BigDecimal(freight).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // For the chosen point, the rule's price is replaced by the point's fee only
                    // when the point's "enable" is "1"; otherwise the point is just marked
                    // selected.
                    if (StringUtils.equals(dp.getId(), ruleResult.getSelectedDeliveryPointId())) {
                        dp.setSelected(true);
                        if(jp.optString("enable").equals("1")){
                            ruleResult.setTotalPrice(dp.getFee());
                            ruleResult.setTotalPriceString(dp.getFee().toString());
                        }
                    }

                    availableDeliveryPoints.add(dp);
                    // The same list object is set again after each point. A rule that supports
                    // points but gets none from the lookup never has the list set, and
                    // selectDeliveryPoint then does nothing for it.
                    ruleResult.setAvailableDeliveryPoints(availableDeliveryPoints);
                }
            }

            availableRuleResults.add(ruleResult);
        }
        // Replaces the whole list, even when no rule survived the filter.
        oc.setAvailableDeliveryRuleResults(availableRuleResults);
    }

    /**
     * Picks one delivery rule. With none available it returns. With exactly one, that rule is
     * forced and its point is chosen or cleared. A current choice that is still available is kept
     * along with its point. Otherwise the first rule is chosen, and only the rule id changes, so
     * the point id is left as it was.
     */
    static void selectDeliveryRule(BuyOrderOrCart oc) throws Exception {
        List<DeliveryRuleResult> availableRuleResults = oc.getAvailableDeliveryRuleResults();
        if (availableRuleResults == null || availableRuleResults.size() == 0) {
            return;
        }
        // A single rule is chosen whatever the cart asked for. Its point is handled by
        // selectDeliveryPoint, or cleared when the rule has no delivery points.
        if (availableRuleResults.size() == 1) {
            oc.setSelectedDeliveryRuleId(availableRuleResults.get(0).getRuleId());
            if (availableRuleResults.get(0).isSupportDP()) {
                selectDeliveryPoint(oc, availableRuleResults.get(0));
            } else {
                oc.setSelectedDeliveryPointId("");
            }
            return;
        }
        // A kept rule re-checks its point; a rule without delivery points clears the point id so
        // getOrderFrom does not attach a point.
        String selectedDeliveryRuleId = oc.getSelectedDeliveryRuleId();
        if (StringUtils.isNotBlank(selectedDeliveryRuleId)) {
            for (DeliveryRuleResult rule : availableRuleResults) {
                if (StringUtils.equals(rule.getRuleId(), selectedDeliveryRuleId)) {
                    if (rule.isSupportDP()) {
                        selectDeliveryPoint(oc, rule);
                    } else {
                        oc.setSelectedDeliveryPointId("");
                    }
                    return;
                }
            }
        }
        //如果选定的运输工具没有在可用的列表中,自动选定第一个
        oc.setSelectedDeliveryRuleId(availableRuleResults.get(0).getRuleId());
    }

    /**
     * With one point, that point is forced. With several, a current choice that belongs to this
     * rule is kept and copied onto the rule; any other choice is cleared. With no current choice,
     * nothing changes.
     */
    static void selectDeliveryPoint(BuyOrderOrCart oc, DeliveryRuleResult rule) throws Exception {
        if (rule == null || oc == null) {
            return;
        }
        List<DeliveryPoint> availableDeliveryPoints = rule.getAvailableDeliveryPoints();
        if (availableDeliveryPoints == null || availableDeliveryPoints.size() == 0) {
            return;
        }
        if (availableDeliveryPoints.size() == 1) {
            oc.setSelectedDeliveryPointId(availableDeliveryPoints.get(0).getId());
            return;
        }

        String selectedDeliveryPointId = oc.getSelectedDeliveryPointId();
        if (StringUtils.isNotBlank(selectedDeliveryPointId)) {
            for (DeliveryPoint point : availableDeliveryPoints) {
                // The rule-id check matters because a point id can come from the default address's
                // map without matching the chosen rule.
                if (StringUtils.equals(rule.getRuleId(), point.getDeliveryRuleId()) && StringUtils.equals(point.getId(), selectedDeliveryPointId)) {
                    rule.setSelectedDeliveryPointId(selectedDeliveryPointId);
                    return;
                }
            }

            oc.setSelectedDeliveryPointId("");
        }
    }

    /**
     * Same pattern for delivery times. A single time is forced, an available choice is kept, and
     * an unavailable choice is cleared. A blank choice stays blank when there are several times.
     */
    static void selectDeliveryTime(BuyOrderOrCart oc) throws Exception {
        List<DeliveryTime> availableDeliveryTimes = oc.getAvailableDeliveryTimes();
        if (availableDeliveryTimes == null || availableDeliveryTimes.size() == 0) {
            return;
        }
        if (availableDeliveryTimes.size() == 1) {
            oc.setSelectedDeliveryTime(availableDeliveryTimes.get(0).getId());
            return;
        }
        String selectedDeliveryTimeId = oc.getSelectedDeliveryTime();
        if (StringUtils.isNotBlank(selectedDeliveryTimeId)) {
            for (DeliveryTime rule : availableDeliveryTimes) {
                if (StringUtils.equals(rule.getId(), selectedDeliveryTimeId)) {
                    return;
                }
            }
            oc.setSelectedDeliveryTime("");
        }
    }


    /**
     * Keeps a delivery rule only if every plain line's category ids pass DeliveryUtil's
     * included-category check and fail its excluded-category check. Combo and free-group lines are
     * not checked, and the first failing line rejects the rule.
     */
    private static List<JSONObject> filterAvailableRuleByItemCategories(BuyOrderOrCart oc, List<JSONObject> deliveryRules) throws Exception {
        List<JSONObject> finalAvailableRuleResults = new ArrayList<JSONObject>();
        HashMap<String, List<String>> cacheColumnIds = new HashMap<String, List<String>>();

        for (BuyItem item : oc.getBuyItems()) {
            cacheColumnIds.put(item.getProductId(), ProductUtil.stringToList(item.getColumnIds(), ","));
        }
        for (JSONObject rule : deliveryRules) {
            boolean isGoodRule = true;
            for (BuyItem item : oc.getBuyItems()) {
                if (item.isCombiProduct() || item.isFreeGroupProduct()) {
                    continue;
                }
                List<String> columnIds = cacheColumnIds.get(item.getProductId());
                boolean isIncluded = DeliveryUtil.checkForIncludedCategories(columnIds, rule);
                if (!isIncluded) {
                    isGoodRule = false;
                    break;
                }
                boolean isExcluded = DeliveryUtil.checkForExcludedCategories(columnIds, rule);
                if (isExcluded) {
                    isGoodRule = false;
                    break;
                }
            }
            if (isGoodRule) {
                finalAvailableRuleResults.add(rule);
            }
        }
        return finalAvailableRuleResults;
    }


    /**
     * Intersects the delivery rules allowed by each product. A product with no delivery-rule
     * setting allows every available rule. A product whose settings match some available rules
     * allows only those. A product whose settings match none of them is left out and does not
     * restrict the result. If no product ends up restricting, the input is returned unchanged.
     */
    private static List<JSONObject> filterAvailableRuleByItemCustomRule(BuyOrderOrCart oc, List<JSONObject> availableRuleResults) throws Exception {
        List<JSONObject> finalAvailableRuleResults = new ArrayList<JSONObject>();
        List<List<JSONObject>> executeTimeRules = new ArrayList<List<JSONObject>>();
        boolean isExistItemConfig = false;
        for (BuyItem item : oc.getBuyItems()) {
            // get item config rule
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(item.getProductId());
            // The product is loaded for every buy line, checked or not, so unchecked lines can
            // still narrow the delivery options.
            JSONArray productDeliveryRules = ProductValueUtil.getDeliveryRules(jProduct);
            if (productDeliveryRules != null && productDeliveryRules.length() != 0) {
                List<JSONObject> availableProductRules = getProductDeliveryRules(availableRuleResults, productDeliveryRules);
                // At least one restricting entry exists whenever isExistItemConfig is true, so
                // executeTimeRules.get(0) below always has a list.
                if (availableProductRules.size() > 0) {
                    executeTimeRules.add(availableProductRules);
                    isExistItemConfig = true;
                }
            } else {
                // The unchanged list is added so this line does not restrict the intersection.
                executeTimeRules.add(availableRuleResults);
            }
        }

        if (!isExistItemConfig) {
            return availableRuleResults;
        }
        List<JSONObject> firstItemRules = executeTimeRules.get(0);
        // eachDeliveryRule
        for (JSONObject deliveryRule : firstItemRules) {
            String ruleId = deliveryRule.optString("id");
            boolean isOK = true;
            // A rule must appear, by id, in every other line's list; one missing list rejects it.
            for (int i = 1; i < executeTimeRules.size(); i++) {
                List<JSONObject> itemRules = executeTimeRules.get(i);
                boolean isExist = false;
                for (JSONObject dRuleResult : itemRules) {
                    String rId = dRuleResult.optString("id");
                    if (rId.equals(ruleId)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    isOK = false;
                }
            }
            if (isOK) {
                finalAvailableRuleResults.add(deliveryRule);
            }
        }
        return finalAvailableRuleResults;
    }

    /**
     * Keeps the available rules whose id appears in the product's settings, in available order. A
     * product that lists the same id twice adds that rule twice.
     */
    private static List<JSONObject> getProductDeliveryRules(List<JSONObject> availableRuleResults, JSONArray productDeliveryRules) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0 ; i < availableRuleResults.size(); i++) {
            JSONObject deliveryRule = availableRuleResults.get(i);
            for (int j = 0 ; j < productDeliveryRules.length(); j++) {
                JSONObject jTempRule = productDeliveryRules.optJSONObject(j);
                if (deliveryRule.optString("id").equals(jTempRule.optString("id"))) {
                    result.add(deliveryRule);
                }
            }
        }
        return result;
    }

    /**
     * Fills in display data, weight and price for every present the oc holds. Products are fetched
     * in one batch and paired with presents by list position, so the lookup must return one entry
     * per id in the same order. Combo presents also get their BOM components.
     */
    static void statPresents(BuyOrderOrCart oc) throws Exception {
        List<PresentRecord> allPresents = new ArrayList<PresentRecord>();
        // The new list on the previous line is replaced straight away; the work is done on the
        // oc's own present list.
        allPresents = oc.getAllPresents();

        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < allPresents.size(); i++) {
            PresentRecord p = allPresents.get(i);
            ids.add(p.getProductId());
        }

        // Image lookups below are for icons only; a failure there is ignored so presents still get
        // names and prices.
        List<JSONObject> jProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
        try {
            ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jProducts, "40X40", "/upload/nopic_40.gif");
        } catch (Exception e) {
        }

        for (int i = 0; i < allPresents.size(); i++) {
            PresentRecord record = allPresents.get(i);
            JSONObject jProduct = jProducts.get(i);
            boolean isCombiProduct = false;
            // Whether a present is a combo is decided here from the product's combiType ("1"),
            // which overrides what the rule plan set.
            if (StringUtils.equals(jProduct.optString("combiType"), "1")) {
                isCombiProduct = true;
                record.setCombiProduct(true);
            }
            record.setName(jProduct.optString("name"));
            record.setIcon(jProduct.optString("image0"));
            record.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jProduct));
            // For a plain present the total weight is unitWeight × number. For example, 250 × 2 =
            // 500.
            record.setTotalWeight(record.getUnitWeight() * record.getNumber().longValue());
            // For a combo present the total weight is replaced by the sum over its components of
            // unitWeight × BOM amount.
            if (record.isCombiProduct()) {
                long subTotalWeight = 0L;
                // BOM entries and component products are paired by position in the same way as the
                // presents themselves.
                List<JSONObject> jSubBoms = BomUtil.getListByObjid(record.getProductId());
                ids = new ArrayList<String>();
                for (int j = 0; j < jSubBoms.size(); j++) {
                    JSONObject jSubBom = jSubBoms.get(j);
                    ids.add(jSubBom.optString("relObjId"));
                }
                List<JSONObject> jSubProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
                ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, "40X40", "/upload/nopic_40.gif");

                List<BuyItem> subItems = new ArrayList<BuyItem>();
                for (int j = 0; j < jSubBoms.size(); j++) {
                    JSONObject jSubBom = jSubBoms.get(j);
                    JSONObject jSubProduct = jSubProducts.get(j);
                    BuyItem subItem = new BuyItem();
                    subItem.setProductName(jSubProduct.optString("name"));
                    subItem.setProductVersionId(jSubProduct.optString("_v"));
                    subItem.setBrandId(jSubProduct.optString("brandColumnId"));
                    subItem.setColumnId(jSubProduct.optString("columnId"));

                    subItem.setProductId(jSubBom.optString("relObjId"));
                    subItem.setSkuId(jSubBom.optString("relSkuId"));
                    subItem.setRealSkuId(jSubBom.optString("relRealSkuId"));
                    subItem.setIcon(jSubProduct.optString("image0"));
                    subItem.setNumber(new BigDecimal(jSubBom.optLong("amount")));

                    subItems.add(subItem);
                    subItem.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jSubProduct));
                    subItem.setTotalWeight(subItem.getUnitWeight() * subItem.getNumber().longValue());
                    subTotalWeight += subItem.getTotalWeight();
                    subItem.setColumnIds(ProductUtil.getStringColumnIds(subItem.getProductId()));
                }
                record.setCombiItems(subItems);
                record.setTotalWeight(subTotalWeight);
                record.setBrandId(jProduct.optString("brandColumnId"));
                record.setColumnId(jProduct.optString("columnId"));
                record.setSellUnitName(jProduct.optString("sellUnitName"));
                jProduct.put("price_skuId", record.getSkuId());
                record.setProductVersionId(jProduct.optString("_v"));
            }
        }

        // Only presents on checked lines add weight. Order-level presents are not added here.
        long totalWeight = 0L;
        for (BuyItem item : oc.getBuyItems()) {
            if (!item.isChecked()) {
                continue;
            }
            if (item.getFreePresents() != null) {
                for (PresentRecord record : item.getFreePresents()) {
                    totalWeight += record.getTotalWeight();
                }
            }
            if (item.getLowPricePresents() != null) {
                for (PresentRecord record : item.getLowPricePresents()) {
                    totalWeight += record.getTotalWeight();
                }
            }
        }
        // Adds to the weight statCartOrOrder stored, so this must run after it.
        oc.setTotalWeight(oc.getTotalWeight().add(new BigDecimal(totalWeight)));

        // Presents are priced with a context holding only the RPF factory, so only priceValues[0]
        // is read.
        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        Map ctx = jContext.getObjectMap();
        PricePolicyHelper.getPriceValueList(jProducts, oc.getBuyerId(), oc.getMerchantId(), ctx, "normalPricePolicy");
        for (int i = 0; i < allPresents.size(); i++) {
            PresentRecord item = allPresents.get(i);
            JSONObject jProduct = jProducts.get(i);
            JSONArray jPriceValues = jProduct.optJSONArray("priceValues");
            if (jPriceValues != null && jPriceValues.length() != 0) {
                // itemPrice
                item.setName(jProduct.optString("name"));
                JSONObject jPrice = jPriceValues.optJSONObject(0);
                item.setOriginTotalPrice(BigDecimal.ZERO);
                item.setOriginUnitPrice(BigDecimal.ZERO);
                if (jPrice != null) {
                    // totalPrice is per unit in cents and is multiplied by the present's number
                    // before dividing by 100. For example, 1250 × 2 = 2500, which gives 25.00.
                    long totalProductPrice = jPrice.optLong("totalPrice");
                    totalProductPrice *= item.getNumber().longValue();
                    item.setOriginTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
                    item.setOriginUnitPrice(PriceUtil.divide100(new BigDecimal(jPrice.optLong("unitPrice"))));
                    item.setPriceId(jPrice.optString("priceId"));
                    item.setPriceVersionId(jPrice.optString("priceVersionId"));
                    item.setPriceEntityId(jPrice.optString("entityId"));
                    item.setPriceEntityTypeId(jPrice.optString("entityTypeId"));
                    item.setMoneyTypeId(jPrice.optString("moneyTypeId"));
                    item.setMoneyTypeName(jPrice.optString("moneyTypeName"));
                    item.setLimitCount(jPrice.optInt("limitCount"));
                }
            } else {
                item.setOriginTotalPrice(BigDecimal.ZERO);
            }
        }
    }

    /**
     * Copies the choices stored in cart or line JSON into a RuleResultKeeper (an oc or a BuyItem):
     * chosen free and low-price presents, selected and denied rule ids, and the chosen order rule.
     * A list is replaced only when its array is present; selectedOrderRuleId is always set, even
     * to an empty value.
     */
    private static void restoreUserSelection(JSONObject jCartOrItem, RuleResultKeeper keeper) throws JSONException {
        JSONArray jPresents = jCartOrItem.optJSONArray("userSelectedPresents");
        if (jPresents != null) {
            List<PresentRecord> userSelectedPresents = new ArrayList<PresentRecord>();
            for (int i = 0; i < jPresents.length(); i++) {
                JSONObject jPresent = jPresents.optJSONObject(i);
                if (jPresent != null) {
                    PresentRecord presentRecord = new PresentRecord();
                    presentRecord.setProductId(jPresent.optString("productId"));
                    presentRecord.setRuleId(jPresent.optString("ruleId"));
                    presentRecord.setSkuId(jPresent.optString("skuId"));
                    // A missing or zero number becomes 1, so a stored choice always asks for at
                    // least one present.
                    long number = jPresent.optLong("number");
                    if (number == 0) {
                        number = 1;
                    }
                    presentRecord.setNumber(new BigDecimal(number));
                    userSelectedPresents.add(presentRecord);
                }
            }
            keeper.setUserSelectedPresents(userSelectedPresents);
        }

        jPresents = jCartOrItem.optJSONArray("userSelectedLowPricePresents");
        if (jPresents != null) {
            List<PresentRecord> userSelectedLowPricePresents = new ArrayList<PresentRecord>();
            for (int i = 0; i < jPresents.length(); i++) {
                JSONObject jPresent = jPresents.optJSONObject(i);
                if (jPresent != null) {
                    PresentRecord presentRecord = new PresentRecord();
                    presentRecord.setProductId(jPresent.optString("productId"));
                    presentRecord.setRuleId(jPresent.optString("ruleId"));
                    presentRecord.setSkuId(jPresent.optString("skuId"));
                    long number = jPresent.optLong("number");
                    if (number == 0) {
                        number = 1;
                    }
                    presentRecord.setNumber(new BigDecimal(number));
                    userSelectedLowPricePresents.add(presentRecord);
                }
            }
            keeper.setUserSelectedLowPricePresents(userSelectedLowPricePresents);
        }

        // Rule ids are read by position; non-string entries are turned into text by optString.
        JSONArray jUserSelectedRuleIds = jCartOrItem.optJSONArray("userSelectedRules");
        if (jUserSelectedRuleIds != null) {
            List<String> ruleIds = new ArrayList<String>(jUserSelectedRuleIds.length());
            for (int i = 0; i < jUserSelectedRuleIds.length(); i++) {
                String ruleId = jUserSelectedRuleIds.optString(i);
                ruleIds.add(ruleId);
            }
            keeper.setUserSelectedRuleIds(ruleIds);
        }

        JSONArray jUserDeniedRuleIds = jCartOrItem.optJSONArray("userDeniedRules");
        if (jUserDeniedRuleIds != null) {
            List<String> ruleIds = new ArrayList<String>(jUserDeniedRuleIds.length());
            for (int i = 0; i < jUserDeniedRuleIds.length(); i++) {
                String ruleId = jUserDeniedRuleIds.optString(i);
                ruleIds.add(ruleId);
            }
            keeper.setUserDeniedRuleIds(ruleIds);
        }

        String selectedOrderRuleId = jCartOrItem.optString("selectedOrderRuleId");
        keeper.setSelectedOrderRuleId(selectedOrderRuleId);
    }

    /**
     * Builds the component lines of a combo from its BOM, with the combo's real pay price split
     * across the components. Non-combo lines return at once.
     */
    private static void loadCombiSubProducts(BuyItem item) throws Exception {
        if (!item.isCombiProduct()) {
            return;
        }
        List<JSONObject> jSubBoms = BomUtil.getListByObjid(item.getProductId());

        List<String> ids = new ArrayList<String>();
        for (int j = 0; j < jSubBoms.size(); j++) {
            JSONObject jSubBom = jSubBoms.get(j);
            ids.add(jSubBom.optString("relObjId"));
        }

        // The real pay price is given to CombineProductSplitHelper, which writes a unitPrice on
        // each BOM entry; the loop below reads that value.
        long bomRealPayPrice = ProductPriceUtil.getRealPayPrice(item.getBuyUserId(), item.getMerchantId(), item.getProductId(), item.getSkuId());
        CombineProductSplitHelper.calcAndSetBomItemsUnitPrice(item.getBuyUserId(), jSubBoms, bomRealPayPrice);

        // Component products are paired with BOM entries by position.
        List<JSONObject> jSubProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
        ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, "40X40", "/upload/nopic_40.gif");

        List<BuyItem> subItems = new ArrayList<BuyItem>();
        for (int j = 0; j < jSubBoms.size(); j++) {
            JSONObject jSubBom = jSubBoms.get(j);
            JSONObject jSubProduct = jSubProducts.get(j);

            BuyItem subItem = new BuyItem();

            subItem.setProductName(jSubProduct.optString("name"));
            subItem.setProductVersionId(jSubProduct.optString("_v"));
            subItem.setBrandId(jSubProduct.optString("brandColumnId"));
            subItem.setColumnId(jSubProduct.optString("columnId"));
            subItem.setProductId(jSubBom.optString("relObjId"));
            subItem.setSkuId(jSubBom.optString("relSkuId"));
            subItem.setRealSkuId(jSubBom.optString("relRealSkuId"));
            subItem.setIcon(jSubProduct.optString("image0"));
            subItem.setNumber(new BigDecimal(jSubBom.optLong("amount")));
            subItem.setColumnIds(ProductUtil.getStringColumnIds(subItem.getProductId()));

            // The split price is read as the component's whole price and also as its unit price,
            // both converted from cents.
            long totalProductPrice = jSubBom.optLong("unitPrice");
            subItem.setTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
            subItem.setUnitPrice(subItem.getTotalPrice());
            subItem.setPriceEntityId(jSubBom.optString("entityId"));

            subItem.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jSubProduct));
            // Weight and volume here are scaled by both the BOM amount and the combo's number. For
            // example, 200 × 2 per combo × 3 combos = 1200.
            subItem.setTotalWeight(subItem.getUnitWeight() * subItem.getNumber().longValue() * item.getNumber().longValue());
            subItem.setUnitVolume(ShoppingCartUtil.getOneProductVolume(jSubProduct));
            subItem.setTotalVolume(subItem.getUnitVolume() * subItem.getNumber().longValue() * item.getNumber().longValue());

            // Component attributes come from the line's bomsAttrs, keyed by component product id.
            // The attribute string is set only when a matching SKU is found.
            JSONObject jBomsAttrs = item.getBomsAttrs();
            if (jBomsAttrs != null) {
                JSONObject jAttrs = jBomsAttrs.optJSONObject(subItem.getProductId());
                if (jAttrs != null) {
                    subItem.setAttrs(jAttrs);
                    List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(subItem.getProductId());
                    JSONObject sku = SkuUtil.getSku(skus, subItem.getAttrs());
                    if(sku!= null) {
                        JSONArray jAttrsConfigs = DynaAttrUtil.getProductInventoryPropertyAttrs(jSubProduct);
                        String attrString = DynaAttrUtil.getAttrStringAndFillSku(jSubProduct, jAttrsConfigs, sku);
                        subItem.setAttrsString(attrString);
                    }
                }
            }
            subItems.add(subItem);
        }
        item.setCombiItems(subItems);
    }

    /**
     * 获取自由组合中的子商品
     *
     * @param jCartOrItem
     * @param item
     */
    private static void loadFreeGroupSubProducts(JSONObject jCartOrItem, BuyItem item) throws Exception {
        // Builds the parts of a free-group line from the line's "freeGroupSubProducts" array and
        // resets the parent line's name, icon and prices from the free-group setup. A line that is
        // not a free group, or has no parts array, is left unchanged.
        if (!item.isFreeGroupProduct()) {
            return;
        }
        JSONArray smallSubProducts = jCartOrItem.optJSONArray("freeGroupSubProducts");
        if (smallSubProducts == null) {
            return;
        }
        // The group's unit price (in cents) is split across the parts by FreeGroupUtil, which
        // writes each part's unitPrice read below.
        JSONObject jFreeGroup = IsoneProductEngine.normalFreeGroupService.getFreeGroup(item.getProductId());
        long unitPrice = FreeGroupValueUtil.getUnitPrice(jFreeGroup);
        List<JSONObject> jSubItems = Util.toJSONObjectList(smallSubProducts);
        FreeGroupUtil.calcAndSetFreeGroupItemsUnitPrice(item.getBuyUserId(), jSubItems, unitPrice);

        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < jSubItems.size(); i++) {
            JSONObject jSubItem = jSubItems.get(i);
            ids.add(jSubItem.optString("id"));
        }
        long totalMarketPrice = 0;
        List<JSONObject> jProducts = IsoneModulesEngine.productService.getListDataByIds(ids, true);
        // The image size is subSpec, or spec when subSpec is blank. Its first two characters name
        // the placeholder; for example, "60X60" gives "/upload/nopic_60.gif". A spec shorter than
        // two characters makes substring throw.
        String spec = jCartOrItem.optString("subSpec");
        spec = StringUtils.isBlank(spec) ? jCartOrItem.optString("spec") : spec;
        if (StringUtils.isBlank(spec)) {
            ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jProducts, "40X40", "/upload/nopic_40.gif");
        } else {
            String iSpec = spec.substring(0, 2);
            ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jProducts, spec, "/upload/nopic_" + iSpec + ".gif");
        }
        List<BuyItem> subItems = new ArrayList<BuyItem>();
        for (int i = 0; i < jSubItems.size(); i++) {
            JSONObject jSubItem = jSubItems.get(i);
            JSONObject jSubProduct = jProducts.get(i);
            BuyItem subItem = new BuyItem();
            subItem.setProductName(jSubProduct.optString("name"));
            subItem.setProductVersionId(jSubProduct.optString("_v"));
            subItem.setBrandId(jSubProduct.optString("brandColumnId"));
            subItem.setColumnId(jSubProduct.optString("columnId"));
            subItem.setProductId(jSubItem.optString("id"));
            subItem.setSkuId(jSubItem.optString("skuId"));
            subItem.setRealSkuId(jSubItem.optString("realSkuId"));
            subItem.setIcon(jSubProduct.optString("image0"));
            // Parts and fetched products are paired by position.
            subItem.setNumber(new BigDecimal(jSubItem.optInt("amount")));
            subItem.setColumnIds(ProductUtil.getStringColumnIds(subItem.getProductId()));

            // marketPrice is added once per part, as given, without multiplying by the part's
            // amount.
            totalMarketPrice += jSubItem.optLong("marketPrice");
            long totalProductPrice = jSubItem.optLong("unitPrice");
            subItem.setTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
            subItem.setUnitPrice(subItem.getTotalPrice());

            subItem.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jSubProduct));
            // Part weight and volume are scaled by the part's amount and by the group's number.
            // statCartOrOrder adds these for checked lines.
            subItem.setTotalWeight(subItem.getUnitWeight() * subItem.getNumber().longValue() * item.getNumber().longValue());
            subItem.setUnitVolume(ShoppingCartUtil.getOneProductVolume(jSubProduct));
            subItem.setTotalVolume(subItem.getUnitVolume() * subItem.getNumber().longValue() * item.getNumber().longValue());


            // Readable attributes are joined as "name:value" with no separator between pairs.
            subItem.setReadableAttributes(SkuUtil.getReadableAttributes(subItem.getProductId(), subItem.getSkuId()));
            List<ReadableAttribute> readableAttrs = subItem.getReadableAttributes();
            String attrsValue = "";
            if (readableAttrs != null) {
                for (ReadableAttribute ra : readableAttrs) {
                    attrsValue += ra.getAttrName() + ":" + ra.getValueName();
                }
            }
            subItem.setAttrs(jSubItem.optJSONObject("attrs"));
            subItem.setAttrsString(attrsValue);
            subItems.add(subItem);
        }
        //重新设置自由组合的值
        item.setIcon("/upload/freegroup.png");
        // publishState is only ever set to true here; a group whose state is not "1" keeps the
        // line's existing value.
        if (StringUtils.equals(FreeGroupValueUtil.getPublishState(jFreeGroup), "1")) {
            item.setPublishState(true);
        }
        // Example: a unit price of 9900 cents and a number of 2 give 19800, stored as 198.00; the
        // unit price is stored as 99.00.
        long totalProductPrice = unitPrice * item.getNumber().longValue();
        item.setProductName(FreeGroupValueUtil.getFreeGroupName(jFreeGroup));
        item.setUnitPrice(PriceUtil.divide100(new BigDecimal(unitPrice)));
        item.setTotalPrice(PriceUtil.divide100(new BigDecimal(totalProductPrice)));
        // The summed part market prices are converted from cents and become the parent's market
        // unit price.
        item.setMarketUnitPrice(PriceUtil.divide100(new BigDecimal(totalMarketPrice)));
        //自由组合商品不支持生成下单后兑换的积分
        item.setTotalPoints(null);
        // Clearing the points means getOrderItemsFromBuyItem writes no given-points keys for a
        // free-group line.
        item.setUnitPoints(null);
        //自由组合商品当前省略该特卖属性
        item.setSpecialPrice(false);
        // The parts are stored as combiItems, the same field combo lines use; statCartOrOrder and
        // getOrderItemsFromBuyItem read parts from it.
        item.setCombiItems(subItems);
    }

    /**
     * Unit weight and volume come from the cart line, and totals are number × unit. For example, 3
     * × 150 = 450. statCartOrOrder later replaces these with product data for plain lines.
     */
    private static void restoreWeightAndVolume(BuyItem item, JSONObject jsonItem) {
        item.setUnitWeight(jsonItem.optLong("unitWeight"));
        item.setTotalWeight(item.getNumber().longValue() * item.getUnitWeight());
        item.setUnitVolume(jsonItem.optLong("unitVolume"));
        item.setTotalVolume(item.getNumber().longValue() * item.getUnitVolume());

    }


    /**
     * Turns one cart line JSON into a BuyItem. Combo and free-group lines load their parts; every
     * other line takes its prices, weight and points straight from the JSON. The line must already
     * carry the cart context (buyUserId, merchantId, cartId, spec) that getBuyOrderOrCartSimple
     * copies in.
     */
    public static BuyItem getBuyItem(JSONObject jsonItem) throws Exception {
        BuyItem item = new BuyItem();
        // Must be set first, since the combo price lines and the part loading below depend on it.
        item.setCombiProduct(jsonItem.optBoolean("isCombiProduct"));
        //判断是否是积分商品
        item.setIntegralProduct(jsonItem.optString("objType").equals("integral"));
        // The buyer, merchant and cart ids come from values copied in by getBuyOrderOrCartSimple.
        item.setBuyUserId(jsonItem.optString("buyUserId"));
        item.setMerchantId(jsonItem.optString("merchantId"));
        item.setProductId(jsonItem.optString("productId"));
        item.setSkuId(jsonItem.optString("skuId"));
        // The amount is parsed into a BigDecimal; a value that is not a number throws and fails
        // the cart.
        if (jsonItem.optString("amount") != null) {
            item.setNumber(new BigDecimal(jsonItem.optString("amount")));
        }
        // For combos the total is number × the cart's unitPrice. For example, 2 × 59.90 = 119.80.
        if (item.isCombiProduct()) {
            item.setUnitPrice(new BigDecimal(jsonItem.optString("unitPrice")));
            item.setTotalPrice(item.getNumber().multiply(item.getUnitPrice()));
        }
        item.setRealSkuId(jsonItem.optString("realSkuId"));
        item.setProductVersionId(jsonItem.optString("productVersionId"));
        item.setCartId(jsonItem.optString("cartId"));
        item.setResellerId(jsonItem.optString("resellerId"));
        item.setItemId(jsonItem.optString("itemId"));
        // isNull is false for any value that is present, so "isPresent": 0 or false still marks
        // the line as a present; only a missing key or JSON null leaves it unset.
        item.setPresent(!jsonItem.isNull("isPresent"));
        // The SKU's attributes are looked up from product and SKU ids on every call.
        item.setReadableAttributes(SkuUtil.getReadableAttributes(item.getProductId(), item.getSkuId()));
        List<ReadableAttribute> readableAttrs = item.getReadableAttributes();
        // This "name:value" string is replaced below whenever the readable attributes are not
        // null, so it survives only when they are null, in which case it is empty.
        String attrsValue = "";
        if (readableAttrs != null) {
            for (ReadableAttribute ra : readableAttrs) {
                attrsValue += ra.getAttrName() + ":" + ra.getValueName();
            }
        }
        item.setAttrs(jsonItem.optJSONObject("attrs"));
        item.setAttrsString(attrsValue);
        item.setColumnIds(ProductUtil.getStringColumnIds(item.getProductId()));

        // The final attribute string lists only the value names joined by commas; for example,
        // colour red and size L give "red,L".
        if (item.getReadableAttributes() != null) {
            String attrsString = "";
            for (int i = 0; i < item.getReadableAttributes().size(); i++) {
                ReadableAttribute ra = item.getReadableAttributes().get(i);
                if (i == 0) {
                    attrsString = ra.getValueName();
                } else {
                    attrsString += ("," + ra.getValueName());
                }
            }
            item.setAttrsString(attrsString);
        }
        item.setIcon(jsonItem.optString("icon"));
        item.setProductName(jsonItem.optString("productName"));
        // A missing "checked" key makes the line unchecked.
        item.setChecked(jsonItem.optBoolean("checked"));
        //判断是否为自由组合商品
        item.setFreeGroupProduct(jsonItem.optBoolean("isFreeGroup"));
        // Free-group parts are loaded before the combo check, so a line flagged as both gets
        // free-group parts that the combo loader then replaces.
        if (item.isFreeGroupProduct()) {
            //是自由组合商品则加载自由组合商品的子商品
            loadFreeGroupSubProducts(jsonItem, item);
        }


        // Combo parts come from the line's own "subItems" array; loadCombiSubProducts, which reads
        // the BOM, is not used here.
        if (item.isCombiProduct()) {
            loadCombiProductSubItems(jsonItem, item);
        }

        // Restores this line's chosen presents and rules; the cart-level choices are restored
        // separately in getBuyOrderOrCartSimple.
        restoreUserSelection(jsonItem, item);
        item.setBomsAttrs(jsonItem.optJSONObject("bomsAttrs"));

        item.setObjType(jsonItem.optString("objType"));
        item.setObjId(jsonItem.optString("objId"));
        item.setObjName(jsonItem.optString("objName"));
        item.setCardBatchId(jsonItem.optString("cardBatchId"));
        //isVirtual为0或不存在时，是需要派送的商品
        item.setNeedDelivery(jsonItem.optInt("isVirtual") == 0);

        // addTime sets the newest-first order of lines.
        item.setAddTime(jsonItem.optLong("addTime"));
        // addPrice defaults to "0" when the key is missing.
        item.setAddPrice(new BigDecimal(jsonItem.optString("addPrice", "0")));

        //设置税率
        if (StringUtils.isNotBlank(jsonItem.optString("taxRate")) && Util.isNumb(jsonItem.optString("taxRate"))) {
            // The tax rate is set only when the text is numeric; a null rate later stops
            // statCartOrOrder from working out tax for the line.
            item.setTaxRate(new BigDecimal(jsonItem.optString("taxRate")));
        }

        // Plain lines keep the prices stored in the cart for now; statCartOrOrder replaces most of
        // them with fresh price-policy values for order types that use the price policy.
        if (!item.isFreeGroupProduct() && !item.isCombiProduct()) {
            restoreWeightAndVolume(item, jsonItem);

            // Every money field defaults to "0", so a missing key gives zero rather than null.
            item.setTotalPrice(new BigDecimal(jsonItem.optString("totalPrice", "0")));
            item.setUnitPrice(new BigDecimal(jsonItem.optString("unitPrice", "0")));//实际价格

            item.setPriceId(jsonItem.optString("priceId"));
            item.setPriceVersionId(jsonItem.optString("priceVersionId"));
            item.setPriceValueId(jsonItem.optString("priceValueId"));
            item.setPriceEntityId(jsonItem.optString("entityId"));
            item.setPriceEntityTypeId(jsonItem.optString("entityTypeId"));
            item.setMoneyTypeId(jsonItem.optString("moneyTypeId"));
            item.setMoneyTypeName(jsonItem.optString("moneyTypeName"));
            item.setLimitCount(jsonItem.optInt("limitCount"));

            item.setIntegralPrice(new BigDecimal(jsonItem.optString("integralPrice", "0")));
            item.setTotalIntegralPrice(new BigDecimal(jsonItem.optString("totalIntegralPrice", "0")));
            item.setDepositPrice(new BigDecimal(jsonItem.optString("depositPrice", "0")));
            item.setTotalDepositPrice(new BigDecimal(jsonItem.optString("totalDepositPrice", "0")));
            item.setBalancePrice(new BigDecimal(jsonItem.optString("balancePrice", "0")));
            item.setTotalBalancePrice(new BigDecimal(jsonItem.optString("totalBalancePrice", "0")));

            //设置商品可以兑换的总积分和单个商品兑换积分
            item.setTotalPoints(new BigDecimal(jsonItem.optString("totalPoints", "0")));
            item.setUnitPoints(new BigDecimal(jsonItem.optString("unitPoints", "0")));

            item.setMarketUnitPrice(new BigDecimal(jsonItem.optString("marketUnitPrice", "0")));

        }

        return item;
    }

	/**
	 * Builds combo parts from the cart line's "subItems" array, paired by position with the
	 * product records fetched for their product ids. It sets the combo's unit and total weight and
	 * volume from the parts. Without a "subItems" array it returns after setting columnId, leaving
	 * the combo with no parts and no weight.
	 */
	private static void loadCombiProductSubItems(JSONObject jsonItem, BuyItem item)
			throws Exception {
		// The comma-joined column ids string is stored as columnId for the combo line.
		String columnIds = jsonItem.optString("columnIds");
		item.setColumnId(columnIds);

		JSONArray subItems = jsonItem.optJSONArray("subItems");


		ArrayList<String> ids = new ArrayList<String>();
		if (subItems == null) return;

		for (int i = 0; i < subItems.length(); i++) {
			JSONObject subItem = subItems.optJSONObject(i);

			ids.add(subItem.optString("productId"));
		}

		// Products are fetched in subItems order, so products[j] must match subItems[j].
		List<JSONObject> jSubProducts = IsoneModulesEngine.productService
				.getListDataByIds(ids, true);

		// The image size rule is the same as in loadFreeGroupSubProducts: subSpec, then spec, with
		// the first two characters naming the placeholder.
		String spec = jsonItem.optString("subSpec");
		spec = StringUtils.isBlank(spec) ? jsonItem.optString("spec") : spec;
		if (StringUtils.isBlank(spec)) {
			ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, "40X40", "/upload/nopic_40.gif");
		} else {
			String iSpec = spec.substring(0, 2);
			ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(jSubProducts, spec,"/upload/nopic_" + iSpec + ".gif");
		}
		List<BuyItem> combiItems = new ArrayList<BuyItem>();
		long totalWeight = 0;
		long totalVolume = 0;
		for (int j = 0; j < jSubProducts.size(); j++) {
			JSONObject jSubProduct = jSubProducts.get(j);
			JSONObject jsonSubItem = subItems.optJSONObject(j);

			BuyItem subItem = new BuyItem();
			subItem.setProductName(jSubProduct.optString("name"));
			subItem.setProductVersionId(jSubProduct.optString("_v"));
			subItem.setBrandId(jSubProduct.optString("brandColumnId"));
			subItem.setColumnId(jSubProduct.optString("columnId"));
			// The part's product id is taken from the fetched product's objId, not from the
			// subItems entry.
			subItem.setProductId(jSubProduct.optString("objId"));
			subItem.setSkuId(jsonSubItem.optString("skuId"));
			subItem.setRealSkuId(jsonSubItem.optString("realSkuId"));//设定真实skuId
			subItem.setIcon(jSubProduct.optString("image0"));
			subItem.setNumber(new BigDecimal(jsonSubItem.optLong("amount")));
			subItem.setColumnIds(ProductUtil
					.getStringColumnIds(subItem.getProductId()));
			subItem.setTotalPrice(new BigDecimal(jsonSubItem
					.optString("totalPrice")));
			subItem.setUnitPrice(new BigDecimal(jsonSubItem
					.optString("unitPrice")));
			subItem.setUnitWeight(ShoppingCartUtil
					.getOneProductWeight(jSubProduct));
			// A part's weight and volume cover one combo (unitWeight × amount). The combo's own
			// totals multiply the summed values by the combo number below.
			subItem.setTotalWeight(subItem.getUnitWeight()
					* subItem.getNumber().longValue());
			subItem.setUnitVolume(ShoppingCartUtil
					.getOneProductVolume(jSubProduct));
			subItem.setTotalVolume(subItem.getUnitVolume()
					* subItem.getNumber().longValue());

			// These sums give the weight and volume of a single combo.
			totalWeight += subItem.getTotalWeight();
			totalVolume += subItem.getTotalVolume();

			// 设置subItem的完整属性名称描述
			List<JSONObject> skus = IsoneModulesEngine.pskuService
					.getAllList(subItem.getProductId());
			// The full attribute string is filled only when the part's SKU is found among the
			// product's SKUs.
			JSONObject sku = SkuUtil.getSkuBySkuId(skus, subItem.getSkuId());
			if (sku != null) {
				JSONArray jAttrsConfigs = DynaAttrUtil
						.getProductInventoryPropertyAttrs(jSubProduct);
				String attrString = DynaAttrUtil.getAttrStringAndFillSku(
						jSubProduct, jAttrsConfigs, sku);
				subItem.setAttrsString(attrString);
			}

			// Each part records its parent combo and how many combos were bought;
			// getOrderItemsFromBuyItem writes these into the part's order item.
			subItem.setCombiProductId(item.getProductId());
			subItem.setCombiNumber(item.getNumber());

			combiItems.add(subItem);
		}
		// Example: parts weighing 300 and 200 give a unit weight of 500; 2 combos give a total
		// weight of 1000.
		if (item.isCombiProduct()) {
			item.setUnitWeight(totalWeight);
			item.setUnitVolume(totalVolume);
			item.setTotalVolume(totalVolume * item.getNumber().longValue());
			item.setTotalWeight(totalWeight * item.getNumber().longValue());
			item.setCombiItems(combiItems);
		}
	}

	/**
	 * Fills plain lines with product data (publish state, SKU count, brand, category, icon,
	 * weight, volume) and prices, and stores the oc's total weight, volume and tax. Combo and
	 * free-group lines are priced from their own parts and are skipped when prices are fetched.
	 * With checkedOnly, unpublished plain lines are removed; otherwise they are unchecked.
	 */
	public static void statCartOrOrder(BuyOrderOrCart oc, String userId,
			boolean checkedOnly) throws Exception {

		// Only checked lines, and for plain lines only published ones, add to these totals.
		long totalWeight = 0;
		long totalVolume = 0;

		// Only plain lines are fetched. tempCount below tracks the position in jProducts, so it
		// stays in step only while combo and free-group lines are skipped in each loop.
		List<String> productIds = new ArrayList<String>();

		if (oc.getBuyItems() != null) {
			for (BuyItem item : oc.getBuyItems()) {
				if (item.isFreeGroupProduct()) {
					continue;
				}
				if (item.isCombiProduct()) {
					continue;
				}
				productIds.add(item.getProductId());
			}
		}

		// The lookup must return one record per id in the same order, since every later loop pairs
		// records with lines by position.
		List<JSONObject> jProducts = IsoneModulesEngine.productService
				.getListDataByIds(productIds, true);

		// Image lookup failure is only logged; lines then keep whatever icon the records carry.
		try {
			if (StringUtils.isBlank(oc.getSpec()))
				ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(
						jProducts, "60X60", "/upload/nopic_60.gif");
			else
				ImageRelatedFileUtil
						.getProductsFirstRelatedSizeImageFullPath(jProducts,
								oc.getSpec(), "/upload/nopic_60.gif");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Position in jProducts, moved forward only for plain lines.
		int tempCount = 0;
		Iterator<BuyItem> itItem = oc.getBuyItems().iterator();
		while (itItem.hasNext()) {
			BuyItem item = itItem.next();

			// Checked combo lines add the stored weight and volume of their parts. A combo without
			// parts adds nothing.
			if (item.isCombiProduct()) {

				if (item.isChecked() && item.getCombiItems() != null) {
					for (BuyItem subItem : item.getCombiItems()) {
						totalWeight = totalWeight + subItem.getTotalWeight();
						totalVolume = totalVolume + subItem.getTotalVolume();
					}
				}
				continue;
			}

			// Free-group lines add their parts' totals when checked; getBuyItem always loads parts
			// for them when the JSON has them.
			if (item.isFreeGroupProduct()) {
				// 重量，体积
				if (item.isChecked()) {
					for (BuyItem subItem : item.getCombiItems()) {
						totalWeight = totalWeight + subItem.getTotalWeight();
						totalVolume = totalVolume + subItem.getTotalVolume();
					}
				}
				continue;
			}

			// Takes this line's product record and moves the position on.
			JSONObject jProduct = jProducts.get(tempCount++);

			// Any publish state other than "0" counts as published.
			if (!ProductUtil.getPublishState(jProduct).equals("0")) {
				// 已上架
				item.setPublishState(true);
			} else {
				// With checkedOnly, the line and its product record are both removed, and the
				// position steps back, so the next line still pairs with the right record. The
				// rest of this pass still runs on the removed objects, but they no longer reach
				// the price loops below.
				if (checkedOnly) {
					itItem.remove();
					jProducts.remove(--tempCount);
				} else {
					item.setChecked(false);
					item.setPublishState(false);
				}
			}
			// 是否多属性
			List<JSONObject> skus = IsoneModulesEngine.pskuService
					.getAllList(jProduct.getString("objId"));
			// More than one SKU marks the line as multi-SKU, so it can offer a SKU choice.
			if (skus.size() > 1) {
				item.setHasMultiSkus(true);
			} else {
				item.setHasMultiSkus(false);
			}
			// 商品版本号
			item.setProductVersionId(jProduct.optString("_v"));
			// 品牌ID
			item.setBrandId(jProduct.optString("brandColumnId"));
			// 商品分类ID
			item.setColumnId(jProduct.optString("columnId"));
			// 商品单位名称
			item.setSellUnitName(jProduct.optString("sellUnitName"));
			// 图标
			item.setIcon(jProduct.optString("image0"));
			// 重量
			item.setUnitWeight(ShoppingCartUtil.getOneProductWeight(jProduct));
			item.setTotalWeight(item.getNumber().longValue()
					* item.getUnitWeight());
			// 体积
			item.setUnitVolume(ShoppingCartUtil.getOneProductVolume(jProduct));
			item.setTotalVolume(item.getNumber().longValue()
					* item.getUnitVolume());
			// 总重量和总体积
			if (item.isChecked() && item.isPublishState()) {
				// Example: 2 units of weight 300 add 600, but only when the line is both checked
				// and published.
				totalWeight = totalWeight + item.getTotalWeight();
				totalVolume = totalVolume + item.getTotalVolume();
			}

			// The SKU and SKU list are attached to the product record for PricePolicyHelper, which
			// is also told below not to look the SKUs up again.
			jProduct.put("price_skuId", item.getSkuId());
			jProduct.put("price_skus", skus);
		}

		BigDecimal orderTotalTaxPrice = BigDecimal.ZERO;
		// 价格
		if (!oc.getOrderType().equals(OrderType.group)
				&& !oc.getOrderType().equals(OrderType.panic)
				&& !oc.getOrderType().equals(OrderType.tryuse)) {
			// Group, panic and tryuse orders skip the price policy and use the else branch. For
			// the others the factories are RPF, RPF with the integral money type, and MF, so
			// priceValues[0], [1] and [2] are read as price, points and market price. Mobile adds
			// scope '2'. Reserve orders use BPF and MF, so priceValues[1] is their market price.
			String priceContext = "{factories:["
					+ "{factory:RPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}"
					+ "]}";
			if ("mobile".equals(oc.getBuyingDevice())) {
				priceContext = "{scope:'2',factories:["
						+ "{factory:RPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}"
						+ "]}";
			}

			if (oc.getOrderType().equals(OrderType.reserve)) {
				priceContext = "{factories:[{factory:BPF},{factory:MF}]}";
			}
			tempCount = 0;
			// Attaches each plain line's factory list to its product record. integral and preSale
			// lines get their own first factory from getPriceContext.
			for (int i = 0; i < oc.getBuyItems().size(); i++) {
				BuyItem item = oc.getBuyItems().get(i);
				if (item.isFreeGroupProduct()) {
					continue;
				}
				if (item.isCombiProduct()) {
					continue;
				}
				JSONObject jProduct = jProducts.get(tempCount++);
				if (jProduct == null)
					continue;
				// 针对购物车设定priceContext
				String currPriceContext = getPriceContext(item.getObjType(),
						priceContext);
				// Only the factory array of this per-line context is used; the shared ctx below is
				// still built from the default context.
				JSONObject jContext = new JSONObject(currPriceContext);
				jProduct.put("price_factories", jContext.optJSONArray("factories"));
			}

			// notNeed_getSkus stops the price policy from fetching SKUs again, since price_skus is
			// already on each record.
			JSONObject jContext = new JSONObject(priceContext);
			Map ctx = jContext.getObjectMap();
			ctx.put("notNeed_getSkus", "true");

			// 预先查询用户及其有效分组，供价格策略使用
			JSONObject jUser = IsoneModulesEngine.memberService.getUser(userId);
			// The user and their effective group ids are put into the context once so group-based
			// price policies do not each load the user.
			if (jUser != null) {
				JSONArray groupIds = IsoneModulesEngine.memberService
						.getAllEffectiveGroupIdsByCache(jUser);
				jUser.put("effectiveGroupIds", groupIds);

				ctx.put("jUser", jUser);
			}
			// Writes a "priceValues" array onto each product record; the loop below reads it back
			// by position.
			PricePolicyHelper.getPriceValueList(jProducts, oc.getBuyerId(),
					oc.getMerchantId(), ctx, "normalPricePolicy");

			tempCount = 0;
			for (int i = 0; i < oc.getBuyItems().size(); i++) {
				BuyItem item = oc.getBuyItems().get(i);
				if (item.isFreeGroupProduct()) {
					continue;
				}
				if (item.isCombiProduct()) {
					continue;
				}
				JSONObject jProduct = jProducts.get(tempCount++);
				if (jProduct == null) {
					continue;
				}
				// A line with no price values ends up with a null total price and keeps its
				// earlier unit price.
				JSONArray jPriceValues = jProduct.optJSONArray("priceValues");
				if (jPriceValues == null || jPriceValues.length() == 0) {
					item.setTotalPrice(null);
					continue;
				}

				// Empty entries stay as nulls, so positions 0, 1 and 2 still line up with the
				// factory order.
				List<JSONObject> prices = new ArrayList<JSONObject>();
				for (int k = 0; k < jPriceValues.length(); k++) {
					JSONObject object = jPriceValues.optJSONObject(k);
					if (object == null || object.length() == 0) {
						prices.add(null);
					} else {
						prices.add(object);
					}

				}

				item.setProductName(jProduct.optString("name"));
				JSONObject jPrice = prices.get(0);
				item.setTotalPrice(null);
				item.setUnitPrice(null);
				item.setTotalPoints(null);
				item.setUnitPoints(null);
				item.setSpecialPrice(false);
				// The total, unit, points and special-price fields are cleared first so stale cart
				// values never remain. Without a main price they stay null and false.
				if (jPrice != null) {
					String isSpecialPrice = jPrice.optString("isSpecialPrice");
					if (StringUtils.equals(isSpecialPrice, "Y")) {
						item.setSpecialPrice(true);
					}
					// Per-unit cent values are multiplied by the quantity before being converted.
					// For example, a totalPrice of 1999 with 3 units gives 5997, stored as 59.97.
					long totalProductPrice = jPrice.optLong("totalPrice");
					long totalIntegralPrice = jPrice
							.optLong("totalIntegralPrice");
					totalProductPrice = totalProductPrice
							* item.getNumber().longValue();
					totalIntegralPrice = totalIntegralPrice
							* item.getNumber().longValue();

					long totalDepositPrice = jPrice.optLong("totalDepositPrice");
					long totalBalancePrice = jPrice.optLong("totalBalancePrice");
					totalDepositPrice = totalDepositPrice * item.getNumber().longValue();
					totalBalancePrice = totalBalancePrice * item.getNumber().longValue();

					item.setTotalPrice(PriceUtil.divide100(new BigDecimal(
							totalProductPrice)));
					item.setUnitPrice(PriceUtil.divide100(new BigDecimal(jPrice
							.optLong("unitPrice"))));
					item.setPriceId(jPrice.optString("priceId"));
					item.setPriceVersionId(jPrice.optString("priceVersionId"));
					item.setPriceValueId(jPrice.optString("priceValueId"));
					item.setPriceEntityId(jPrice.optString("entityId"));
					item.setPriceEntityTypeId(jPrice
							.optString("entityTypeId"));
					item.setMoneyTypeId(jPrice.optString("moneyTypeId"));
					item.setMoneyTypeName(jPrice.optString("moneyTypeName"));
					item.setLimitCount(jPrice.optInt("limitCount"));
					item.setIntegralPrice(new BigDecimal(jPrice
							.optLong("integralPrice")));
					item.setTotalIntegralPrice(new BigDecimal(
							totalIntegralPrice));

					item.setDepositPrice(PriceUtil.divide100(new BigDecimal(jPrice
							.optLong("depositPrice"))));
					item.setTotalDepositPrice(PriceUtil.divide100(new BigDecimal(
							totalDepositPrice)));
					item.setBalancePrice(PriceUtil.divide100(new BigDecimal(jPrice
							.optLong("balancePrice"))));
					item.setTotalBalancePrice(PriceUtil.divide100(new BigDecimal(
							totalBalancePrice)));

					// 税率可能为空，为空时不计算税额
					if (item.getTaxRate() != null) {
						// Tax is unit price × rate, times the quantity. For example, 100.00 × 0.10
						// = 10.00 per unit, and 3 units add 30.00 to the order's tax.
						BigDecimal taxPrice, totalTaxPrice;//单品税额，订单税额
						taxPrice = item.getUnitPrice().multiply(item.getTaxRate());//计算单品税额
						totalTaxPrice = taxPrice.multiply(item.getNumber());//计算各单品税额
						orderTotalTaxPrice = orderTotalTaxPrice.add(totalTaxPrice);//计算各单品税额之和为订单税额
						item.setTaxPrice(taxPrice);//设置单品税额
						item.setTotalTaxPrice(totalTaxPrice);//设置单品总税额
					}
				}
				// Reserve orders have no points factory, so their market price sits at position 1
				// instead of 2.
				if (oc.getOrderType().equals(OrderType.reserve)) {
					JSONObject jMarketPrice = prices.get(1);
					if (jMarketPrice != null) {
						item.setMarketUnitPrice(PriceUtil
								.divide100(new BigDecimal(jMarketPrice
										.optLong("unitPrice"))));
					}
				} else {
					// 积分
					JSONObject jPoints = prices.get(1);

					// The merchant is loaded again for every line. Points are given only when its
					// canGiveIntegralState is "1", and the default is "0" when the merchant is
					// missing.
					String merchantId = item.getMerchantId();
					JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
					String canGiveIntegralState = "0";
					if (jMerchant != null) {
						canGiveIntegralState = MerchantValueUtil.getCanGiveIntegralState(jMerchant);
					}
					// Points use the points factory's unitPrice. For example, 500 × 2 units =
					// 1000, stored as 10.00 total and 5.00 per unit.
					if (jPoints != null && StringUtils.equals(canGiveIntegralState, "1")) {

						long totalPoints = jPoints.optLong("unitPrice");
						totalPoints = totalPoints * item.getNumber().longValue();
						item.setTotalPoints(PriceUtil.divide100(new BigDecimal(
								totalPoints)));
						item.setUnitPoints(PriceUtil
								.divide100(new BigDecimal(jPoints
										.optLong("unitPrice"))));
					}
					JSONObject jMarketPrice = prices.get(2);
					if (jMarketPrice != null) {
						item.setMarketUnitPrice(PriceUtil
								.divide100(new BigDecimal(jMarketPrice
										.optLong("unitPrice"))));
					}
				}
			}
		} else {
			// Group, panic and tryuse orders take the unit price from the panic-buy record named
			// by the line's objId, and use the head merchant's default money type.
			JSONObject moneyTypes = PriceUtil.getDefaultMoneyType("head_merchant");

			for (int i = 0; i < oc.getBuyItems().size(); i++) {
				BuyItem item = oc.getBuyItems().get(i);
				JSONObject jMovement = null;
				BigDecimal movementPrice = null;
				String movementId = item.getObjId();

				// Group and panic lines both read their price through PanicBuyUtil.getPrice; the
				// value is in cents and is divided by 100 below.
				if (item.getObjType().equals(OrderItemObjectType.group.name())) {
					jMovement = PanicBuyFunction.getPanicBuy(movementId);
					String tempPrice = PanicBuyUtil.getPrice(jMovement);
					movementPrice = new BigDecimal(tempPrice);

				} else if (item.getObjType().equals(OrderItemObjectType.panic.name())) {
					jMovement = PanicBuyFunction.getPanicBuy(movementId);
					String tempPrice = PanicBuyUtil.getPrice(jMovement);
					movementPrice = new BigDecimal(tempPrice);

				}

				String moneyTypeName = moneyTypes.optString("code");
				String moneyTypeId = moneyTypes.optString("id");

				// The total is unit price × quantity; the price id, version and entity fields are
				// cleared, and there are no points or integral prices.
				item.setUnitPrice(PriceUtil.divide100(movementPrice));
				item.setTotalPrice(item.getUnitPrice().multiply(item.getNumber()));

				item.setPriceId(null);
				item.setPriceVersionId(null);
				item.setPriceEntityId(null);
				item.setPriceEntityTypeId(null);
				item.setMoneyTypeId(moneyTypeId);
				item.setMoneyTypeName(moneyTypeName);
				item.setLimitCount(0);
				item.setTotalPoints(null);
				item.setUnitPoints(null);
				item.setIntegralPrice(BigDecimal.ZERO);
				item.setTotalIntegralPrice(BigDecimal.ZERO);

				// Here the product record is taken by the line's list index rather than by
				// tempCount.
				JSONObject jProduct = jProducts.get(i);
				item.setProductName(jProduct.optString("name"));
			}
		}

		// Replaces the oc's totals; statPresents later adds present weight on top, so it must run
		// after this.
		oc.setTotalWeight(new BigDecimal(totalWeight));
		oc.setTotalVolume(new BigDecimal(totalVolume));
		oc.setTotalTaxPrice(orderTotalTaxPrice);//订单税额计算结果存于订单中
	}

	/**
	 * Fills in icons for the low-price offers available in rule results, at line level and order
	 * level. Names and prices are not changed. With no offers it returns before any product
	 * lookup.
	 */
	static void statLowPriceBuys(BuyOrderOrCart oc) throws Exception {
		List<PresentRecord> allLowPrice = new ArrayList();
		List<RuleResult> ruleResults = new ArrayList();
		// Only LowPriceBuytResult entries are used; all other result types are ignored.
		for (BuyItem item : oc.getBuyItems()) {
			if (item.getAvailableRuleResults() != null) {
				ruleResults.addAll(item.getAvailableRuleResults());
			}
		}
		if (oc.getAvailableRuleResults() != null) {
			ruleResults.addAll(oc.getAvailableRuleResults());
		}
		// Offers are gathered from line results first, then order results, and products are paired
		// with them by position.
		for (RuleResult ruleResult : ruleResults) {
			if (ruleResult instanceof LowPriceBuytResult) {
				LowPriceBuytResult lowPriceBuytResult = (LowPriceBuytResult) ruleResult;
				if (lowPriceBuytResult.getAvailablePresents() != null) {
					allLowPrice.addAll(lowPriceBuytResult.getAvailablePresents());
				}
			}
		}
		// Skipping the lookup when the list is empty avoids a product query with no ids.
		if (allLowPrice.isEmpty()) {
			return;
		}
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < allLowPrice.size(); i++) {
			PresentRecord p = allLowPrice.get(i);
			ids.add(p.getProductId());
		}
		// Image lookup failure is ignored; records keep whatever image0 the products carry.
		List<JSONObject> jProducts = IsoneModulesEngine.productService.getListDataByIds(
				ids, true);
		try {
			ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(
					jProducts, "40X40", "/upload/nopic_40.gif");
		} catch (Exception e) {
		}
		// Products and offers line up only because the id list was built in the same order as
		// allLowPrice.
		for (int i = 0; i < allLowPrice.size(); i++) {
			PresentRecord record = allLowPrice.get(i);
			JSONObject jProduct = jProducts.get(i);
			record.setIcon(jProduct.optString("image0"));
		}
	}

    // 检查定金、积分和卡的使用金额，超出可用上限时清零并标记
    static void statDepositPoints(BuyOrderOrCart oc, boolean pointsCanPlayDeliveryPrice) throws Exception {
        // Resets deposit, points and barcode amounts that the cart's totals cannot cover, and sets
        // depositPoints to "1" so the caller can see something was reset. The later checks still
        // use the amounts read at the start, so a value already reset above can still trigger the
        // next reset.
        BigDecimal d_totalPayPrice = oc.getTotalPayPrice();
        BigDecimal finalSendFullPrice = oc.getFinalDeliveryFee();      // finalSendFullPrice就是运费拉
        // Pay price plus delivery fee is the ceiling for the deposit amount. Example: pay 100 and
        // delivery 10 give a ceiling of 110.
        BigDecimal saveDeliveryPriceFinalPrice = d_totalPayPrice.add(finalSendFullPrice);
        BigDecimal useLimitAmount = null;
        BigDecimal d_useDepositAmount = oc.getUseDepositAmount();
        BigDecimal d_usePointAmount = oc.getUsePointAmount();
        // When points may cover delivery, the points ceiling is 110 in that example; otherwise it
        // is the pay price, 100.
        if (pointsCanPlayDeliveryPrice) {
            useLimitAmount = saveDeliveryPriceFinalPrice;
        } else {
            useLimitAmount = d_totalPayPrice;
        }
        // A deposit above pay price plus delivery is reset to zero rather than cut down.
        if (null != d_useDepositAmount && d_useDepositAmount.compareTo(BigDecimal.ZERO) > 0 && d_useDepositAmount.compareTo(saveDeliveryPriceFinalPrice) > 0) {
            oc.setUseDepositAmount(BigDecimal.ZERO);
            oc.setDepositPoints("1");
        }
        // Points must not exceed the ceiling times the integral proportion, rounded to two places.
        // Example: ceiling 100 and proportion 0.3 give 30.00, so 40 points are reset to zero.
        // Without a proportion, the ceiling itself is the limit.
        if (null != d_usePointAmount && d_usePointAmount.compareTo(BigDecimal.ZERO) > 0) {
            //积分占比限制
            BigDecimal tempIntegralPaymentProportion = null;
            if (oc.getIntegralProportion() != null) {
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
        // Coupon money counts only up to the pay price. For example, 120 of coupons on a 100 order
        // counts as 100.
        BigDecimal cardMoney = oc.getAllUsedCardMoney();
        if (oc.getAllUsedCardMoney().compareTo(oc.getTotalPayPrice()) > 0) {
            cardMoney = oc.getTotalPayPrice();
        }
        // Points plus coupon money above the ceiling resets only the points. Example: ceiling 100,
        // coupons 80 and points 30 give 110 > 100, so points become 0.
        if (d_usePointAmount.add(cardMoney).compareTo(useLimitAmount) > 0) {
            oc.setUsePointAmount(BigDecimal.ZERO);
            oc.setDepositPoints("1");
        } else if (d_usePointAmount.add(d_useDepositAmount).add(cardMoney).compareTo(oc.getFinalPayAmount()) > 0) {
            // Otherwise, if points, deposit and coupons together exceed the final pay amount, the
            // points, deposit and barcode amounts are all reset.
            oc.setUsePointAmount(BigDecimal.ZERO);
            oc.setUseDepositAmount(BigDecimal.ZERO);
            oc.setBarcodePayAmount(BigDecimal.ZERO);
            oc.setDepositPoints("1");
        }
    }

    /**
     * Applies the coupon counts chosen for each batch, with limits. Batches not in effect are
     * skipped. A chosen count is capped at the cards held, and the first cards of each batch are
     * used. A RuntimeException is thrown when a batch's value exceeds its own maximum or the
     * amount still allowed for the order.
     */
    static void statUsedCard(BuyOrderOrCart oc) throws Exception {
        // Works on a copy so removing batches that are not in effect does not change the oc's own
        // list.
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

        // The keys are batch ids and the values are how many cards of that batch the buyer chose.
        JSONObject jCardBatchUsedAmount = oc.getSelectedCardBatchUseAmount();
        // jCardBatchUsedAmount 是一个对象，key是card 批次号，value是选中的张数。
        if (jCardBatchUsedAmount == null || jCardBatchUsedAmount.length() == 0) {
            return;
        }

        // The order's coupon allowance, which goes down as each batch is applied.
        BigDecimal canUseAmount = oc.getCanUseCardAmount();

        // 每个批次按顺序取前 selectedCount 张卡
        for (it = userOwnedCardBatches.iterator(); it.hasNext(); ) {
            CardBatch userOwnedCardBatch = it.next();
            // A batch missing from the selection gives 0 and is skipped; a negative count is
            // skipped too.
            int selectedCount = jCardBatchUsedAmount.optInt(userOwnedCardBatch.getId());
            if (selectedCount <= 0)
                continue;

            // Choosing more cards than the buyer holds uses all of them. For example, 5 chosen
            // from 3 held uses 3.
            int userOwnedCount = userOwnedCardBatch.getAllCards().size();
            if (selectedCount > userOwnedCount)
                selectedCount = userOwnedCount;
            // Value = face value × count. Example: allowance 50; batch A at 20 × 2 = 40 fits and
            // leaves 10; batch B at 10 × 2 = 20 is over 10 and throws.
            BigDecimal usedAmount = userOwnedCardBatch.getFaceValue().multiply(new BigDecimal(selectedCount));
            if (usedAmount.compareTo(userOwnedCardBatch.getMaxUseAmount()) > 0 ||
                usedAmount.compareTo(canUseAmount) > 0) {
                // Inside getBuyOrderOrCarts this exception drops the whole cart from the result.
                throw new RuntimeException("\u60a8\u9009\u62e9\u4f7f\u7528\u7684\u5361\u6570\u989d\u5927\u4e8e\u672c\u8ba2\u5355\u5141\u8bb8\u4f7f\u7528\u7684\u6570\u989d\uff01");
            }
            // Takes cards from the start of the batch list, so which cards are used depends on the
            // order getUserCardBatches added them.
            List<Card> currUsedCards = new ArrayList<Card>();
            for (int i = 0; i < selectedCount; i++) {
                currUsedCards.add(userOwnedCardBatch.getAllCards().get(i));
            }

            // Adds to any cards already applied by an earlier batch in this same call;
            // getBuyOrderOrCartFast clears the list before calling.
            if (oc.getUsedCards() == null) {
                oc.setUsedCards(currUsedCards);
            } else {
                oc.getUsedCards().addAll(currUsedCards);
            }

            // Batches are charged in list order, so an earlier batch can use up the allowance and
            // make a later one throw.
            canUseAmount = canUseAmount.subtract(usedAmount);

            // usedCount records how many cards of the batch are applied.
            userOwnedCardBatch.setUsedCount(selectedCount);
        }
    }

    /**
     * Marks the chosen coupon cards before the rule plan runs, without any amount limits and
     * including batches that are not in effect. It works on the oc's own batch list and adds to
     * any cards already used. getBuyOrderOrCartFast throws these choices away afterwards and calls
     * statUsedCard.
     */
    static void setUsedCardBySelected(BuyOrderOrCart oc) throws Exception {
        List<CardBatch> userOwnedCardBatches = oc.getAllCardBatches();
        if (userOwnedCardBatches == null || userOwnedCardBatches.size() == 0) {
            return;
        }

        // The keys are batch ids and the values are how many cards of that batch were chosen.
        JSONObject jCardBatchUsedAmount = oc.getSelectedCardBatchUseAmount();
        // jCardBatchUsedAmount 是一个对象，key是card 批次号，value是选中的张数。
        if (jCardBatchUsedAmount == null || jCardBatchUsedAmount.length() == 0) {
            return;
        }

        for (Iterator<CardBatch> it = userOwnedCardBatches.iterator(); it.hasNext(); ) {
            CardBatch userOwnedCardBatch = it.next();

            // A batch that was not chosen gives 0 and is skipped.
            int usedCount = jCardBatchUsedAmount.optInt(userOwnedCardBatch.getId());
            if (usedCount <= 0)
                continue;
            int currBatchAllCardLength = userOwnedCardBatch.getAllCards().size();
            // 用完为止
            if (usedCount > currBatchAllCardLength) {
                // The count is capped at the cards held, the same rule statUsedCard applies.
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
            // This usedCount stays on the batch until statUsedCard sets it again for batches that
            // are in effect.
            userOwnedCardBatch.setUsedCount(usedCount);
        }

    }

    /**
     * Same id match as getObjectById, returning true or false; StringUtils.equals lets a null id
     * match a null id.
     */
    public static boolean contains(List<? extends GeneralObject> objects, String id) {
        for (GeneralObject r : objects) {
            if (StringUtils.equals(r.getId(), id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts off the fraction toward zero: 3.7 becomes 3 and -3.7 becomes -3.
     */
    public static BigDecimal roundDownToInt(BigDecimal d) {
        return d.setScale(0, RoundingMode.DOWN);
    }

    /**
     * RoundingMode.UP rounds away from zero: 3.2 becomes 4 and -3.2 becomes -4; whole numbers stay
     * the same.
     */
    public static BigDecimal roundUpToInt(BigDecimal d) {
        return d.setScale(0, RoundingMode.UP);
    }

    /**
     * Builds the order item JSON for a present. It gets a fresh item id, is marked isPresent 1,
     * and is linked to its parent through parentItemId. The four int flags record where it came
     * from: product, category, order, or low-price. Prices are turned into whole cents.
     */
    static JSONObject getOrderItemObject(PresentRecord p, String parentId, String moneyTypeId, String moneyTypeName, int isProductPresent, int isCategoryPresent, int isOrderPresent, int isLowPrice) throws Exception {
        JSONObject jItem = new JSONObject();
        jItem.put("name", p.getName());
        jItem.put("title", p.getName());
        jItem.put("moneyTypeId", moneyTypeId);
        jItem.put("moneyTypeName", moneyTypeName);
        jItem.put("amount", p.getNumber());
        // productId is taken from p.getId(), not from getProductId.
        jItem.put("productId", p.getId());
        jItem.put("productVersionId", p.getProductVersionId());
        jItem.put("skuId", p.getSkuId());
        jItem.put("realSkuId", p.getRealSkuId());
        // Each call asks the cart for a new item id, so building the same present twice gives two
        // different ids.
        jItem.put("itemId", IsoneOrderEngine.shoppingCart.getNewCartItemId());
        OrderItemUtil.setItemBrand(jItem, p.getBrandId());
        OrderItemUtil.setItemCategory(jItem, p.getColumnId());
        jItem.put("sellUnitName", p.getSellUnitName());

        // The price info object is obtained from jItem, and the keys put on it below end up under
        // this item.
        JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
        jOrderItemPriceInfo.put("priceId", p.getPriceId());
        jOrderItemPriceInfo.put("priceVersionId", p.getPriceVersionId());
        jOrderItemPriceInfo.put("entityTypeId", p.getPriceEntityTypeId());
        jOrderItemPriceInfo.put("entityId", p.getPriceEntityId());
        // A combo present is written with the combine object type and the virtual flag.
        if(p.isCombiProduct()) {
            OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.combine);
			OrderItemUtil.setItemVirtualFlag(jItem, Boolean.TRUE);
        } else {
            OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.common);
        }

        // Multiplying by 100 and calling longValue drops the fraction instead of rounding; for
        // example, 12.345 gives 1234.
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
        // Line presents pass 1 for the product flag; order presents from getOrderFrom pass 1 for
        // the order flag. The category flag is 0 in every call in this class.
        jItem.put("isCategoryPresent", isCategoryPresent);
        jItem.put("isOrderPresent", isOrderPresent);
        jItem.put("isLowPrice", isLowPrice);
        return jItem;
    }

    /**
     * Turns one buy line into its order items: the line itself (or its parts, for a combo with
     * parts) followed by its free and low-price presents. Presents with a number below 1 are left
     * out. combiKey is non-blank only in the recursive call for a combo's parts.
     */
    private static List<JSONObject> getOrderItemsFromBuyItem(BuyItem item, String moneyTypeId, String moneyTypeName, String combiKey) throws Exception {
        List<JSONObject> items = new ArrayList<JSONObject>();

        JSONObject jItem = new JSONObject();
        jItem.put("name", item.getProductName());
        jItem.put("title", item.getProductName());
        // The money type falls back to the order's default when the line has none, such as parts
        // built without a price lookup.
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
        // The available rules are stored as a JSON array built from their serialized string.
        if(item.getAvailableRules() != null) {
            jItem.put("availableRules", new JSONArray(Util.bean2String(item.getAvailableRules())));
        }

        // Lines without an itemId use their cart key, so every order item has an id for presents
        // to point to.
        String itemId = item.getItemId();
        if(StringUtils.isBlank(itemId)) itemId = item.getItemKey();
        jItem.put("itemId", itemId);
        OrderItemUtil.setItemBrand(jItem,item.getBrandId());
        OrderItemUtil.setItemCategory(jItem,item.getColumnId());
        jItem.put("sellUnitName", item.getSellUnitName());
        OrderItemUtil.setItemCardBatchId(jItem, item.getCardBatchId());
        OrderItemUtil.setItemNeedDelivery(jItem,item.isNeedDelivery());

        // The price info is filled in two stages, ids here and amounts further down.
        JSONObject jOrderItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
        jOrderItemPriceInfo.put("priceId", item.getPriceId());
        jOrderItemPriceInfo.put("priceVersionId", item.getPriceVersionId());
        jOrderItemPriceInfo.put("priceValueId", item.getPriceValueId());
        jOrderItemPriceInfo.put("entityTypeId", item.getPriceEntityTypeId());
        jOrderItemPriceInfo.put("entityId", item.getPriceEntityId());

        // A combo with parts writes only its parts and its presents, not a line for the combo
        // itself. A combo with no parts falls through and is written as one ordinary line.
        if(item.isCombiProduct()) {
            if (item.getCombiItems() != null && item.getCombiItems().size() > 0) {
            	// The parent's cart key becomes each part's combiKey, linking the parts together
            	// in the order.
            	String key = item.getItemKey();
                for (BuyItem subItem : item.getCombiItems()) {
                    // The part's number is changed in place to part amount × combo number. For
                    // example, 3 per combo × 2 combos = 6. Running this twice on the same oc
                    // multiplies again, so it must run only once per oc.
                    subItem.setNumber(subItem.getNumber().multiply(item.getNumber()));
                    // The recursive call goes down the general path with combiKey set, so each
                    // part gets its own price info and combo links.
                    List<JSONObject>subOrderItems = getOrderItemsFromBuyItem(subItem, moneyTypeId, moneyTypeName, key);
					items.addAll(subOrderItems);
                }

                // Presents of a combo link to the combo's itemId even though no order item is
                // written for the combo itself.
                for (PresentRecord p : item.getFreePresents()) {
                    if(p.getNumber().compareTo(BigDecimal.ONE) >= 0) {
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

                // Returns early so the combo's own line and the trailing present loops below are
                // never added.
                return items;
            }
        } else if(item.isFreeGroupProduct()) {
			// Free-group lines become one virtual line whose parts are listed through
			// setCombiProducts.
			OrderItemUtil.setItemObjectType(jItem, OrderItemObjectType.freeGroup);
			OrderItemUtil.setItemVirtualFlag(jItem, Boolean.TRUE);
			// Parts are written only as product, SKU and whole-number amount.
			OrderItemUtil.setCombiProducts(jItem, getFreeGroupSubProducts(item.getCombiItems()));
		} else {
            // Plain lines carry their objType, objId and objName only when they are set, plus the
            // product's minimum purchase count.
            if(StringUtils.isNotBlank(item.getObjType())){
                jItem.put("objType", item.getObjType());
            }
            if(StringUtils.isNotBlank(item.getObjId())){
                jItem.put("objId", item.getObjId());
            }
            if(StringUtils.isNotBlank(item.getObjName())){
                jItem.put("objName", item.getObjName());
            }
			// The minimum purchase count is looked up from the product and SKU for each plain
			// line.
			OrderItemUtil.setItemObjectAmount(jItem, IsoneModulesEngine.pskuService.getOnceMustBuyCount(item.getProductId(), item.getSkuId()));
		}

        // A combo part also records its object fields, its parent combo id, the combo number, and
        // the shared combiKey.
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

        // Every money value is multiplied by 100 and has its fraction dropped to give whole cents.
        BigDecimal d100 = new BigDecimal(100);
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo,OrderItemPriceKey.originalUnitPrice, item.getUnitPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice, item.getUnitDealPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice, item.getTotalDealPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.integralPrice, item.getIntegralPrice().multiply(d100).longValue());
        // The integral prices are also converted to money through OrderAddHelper and stored as RMB
        // values.
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.integralRMBPrice,
				OrderAddHelper.getIntegral2RMBAmount(item.getIntegralPrice()));
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalIntegralPrice, item.getTotalIntegralPrice().multiply(d100).longValue());
        OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalIntegralRMBPrice,
				OrderAddHelper.getIntegral2RMBAmount(item.getTotalIntegralPrice()));
        // Market price is written only when it is above zero.
        if(item.getMarketUnitPrice() != null && item.getMarketUnitPrice().compareTo(BigDecimal.ZERO) > 0) {
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.marketPrice, item.getMarketUnitPrice().multiply(d100).longValue());
        }
        // Given points are written only when the total is above zero; the unit points are read
        // then, so they must be set whenever the total is.
        if(item.getTotalPoints() != null && item.getTotalPoints().compareTo(BigDecimal.ZERO) > 0) {
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.giveProductIntegral, item.getUnitPoints().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalGiveProductIntegral, item.getTotalPoints().multiply(d100).longValue());
        }
        // These read back the cent values just written, so the check below works on exactly what
        // the order stores.
        long unitPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unitPrice);
        long totalPrice = OrderPriceUtil.getPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalPrice);
        // Any gap between the total and unit × amount is stored as unEqualPrice. Example: unit
        // 333, amount 3 and total 1000 store 1000 − 999 = 1. optInt drops any fraction of the
        // amount.
        if (totalPrice - unitPrice * jItem.optInt("amount") != 0) {
            // 不能整除的部分，也就是多出来或缺失的钱合并计算
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.unEqualPrice, totalPrice - unitPrice * jItem.optInt("amount"));
        }
        // Only preSale lines carry deposit and balance prices.
        if(StringUtils.equals(item.getObjType(), OrderItemObjectType.preSale.name())) {
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.depositPrice, item.getDepositPrice().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalDepositPrice, item.getTotalDepositPrice().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.balancePrice, item.getBalancePrice().multiply(d100).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderItemPriceInfo, OrderItemPriceKey.totalBalancePrice, item.getTotalBalancePrice().multiply(d100).longValue());
        }
        // Tax fields are written only for lines with a tax rate, which statCartOrOrder also used
        // to work out the tax amounts.
        if(item.getTaxRate() != null) {
            jItem.put("taxRate", item.getTaxRate());
            jItem.put("taxPrice", item.getTaxPrice());
            jItem.put("totalTaxPrice", item.getTotalTaxPrice());
        }

        // The line goes in before its presents, so each present follows its parent in the list.
        items.add(jItem);
        // 赠品的组合结构，用商品itemId作为父itemId
        for (PresentRecord p : item.getFreePresents()) {
            // Presents with a number below 1 are left out, which covers presents trimmed to 0 by
            // the inventory check.
            if(p.getNumber().compareTo(BigDecimal.ONE) >= 0) {
                jItem = getOrderItemObject(p, itemId, item.getMoneyTypeId(), item.getMoneyTypeName(), 1, 0, 0, 0);
                items.add(jItem);
            }
        }

        // Low-price presents get the same parent link and the low-price flag 1.
        for (PresentRecord p : item.getLowPricePresents()) {
            if(p.getNumber().compareTo(BigDecimal.ONE) >= 0) {
                jItem = getOrderItemObject(p, itemId, item.getMoneyTypeId(), item.getMoneyTypeName(), 1, 0, 0, 1);
                items.add(jItem);
            }
        }

        return items;
    }

    /**
     * 依据 购物车生产 一个新订单
     */
    public static JSONObject getOrderFrom(BuyOrderOrCart oc) throws Exception {
        // Converts a prepared oc into an order JSON. It first recomputes deal prices and applies
        // after-order rules. It then writes items, delivery, price info, coupon and stored-card
        // data, payment records, seller, buyer, creator, invoice and rule results. It throws with
        // a message when there is no checked line, no delivery rule, no chosen payment, or a
        // needed payment method is not set up. Errors are logged and thrown again.
        try {
            // Deal prices are recomputed here over all lines, not just the checked ones.
            oc.calculateDealPrice();
            // Applies the after-order rules before any amounts are read from the oc below.
            IsoneBusinessRuleEngineEx.buyFlowPlanExecutor.setAfterAddOrderRules(oc, oc.getMerchantId(), oc.getBuyerId());
            JSONObject jOrder = new JSONObject();


            JSONArray items = new JSONArray();
            // The head merchant's default money type is used as both the order's currency and its
            // target currency.
            JSONObject moneyTypes =PriceUtil.getDefaultMoneyType("head_merchant");

            String targetMoneyTypeName = moneyTypes.optString("code");
            String targetMoneyTypeId = moneyTypes.optString("id");
            String moneyTypeName=targetMoneyTypeName;
            String moneyTypeId=targetMoneyTypeId;

            jOrder.put("moneyTypeId", moneyTypeId);
            jOrder.put("moneyTypeName", moneyTypeName);

            jOrder.put("targetMoneyTypeId",targetMoneyTypeId);
            jOrder.put("targetMoneyTypeName",targetMoneyTypeName);

            // Order-level available rules are stored in the same serialized form used for lines.
            if (oc.getAvailableRules() != null) {
                jOrder.put("availableRules", new JSONArray(Util.bean2String(oc.getAvailableRules())));
            }
            // The exchange rate between money and points is saved with the order.
            String sRate = OrderHelper.getRateOfRMB2INTEGRAL();
            OrderUtil.setRMB2INTEGRALRateInfo(jOrder, sRate);

            //先判断订单item是否有需要结算的
            if (!oc.hasCheckedItem()) {
                // At least one line must be checked. All lines are then written without a checked
                // filter.
                throw new Exception("生成订单失败,没有要结算的商品行!");
            }


            // Each buy line adds its own order items, or its parts, followed by its presents.
            for (BuyItem item : oc.getBuyItems()) {
                List<JSONObject> itemsList = getOrderItemsFromBuyItem(item, moneyTypeId, moneyTypeName, null);
                for (JSONObject jItem : itemsList) {
                    items.put(jItem);
                }

            }
            // Order-level presents use "0" as their parent id and flag 1 for order source. These
            // loops have no number-below-1 filter.
            for (PresentRecord p : oc.getFreePresents()) {
                JSONObject jItem = getOrderItemObject(p, "0", moneyTypeId, moneyTypeName, 0, 0, 1, 0);
                items.put(jItem);
            }

            // Order-level low-price presents also get the low-price flag.
            for (PresentRecord p : oc.getLowPricePresents()) {
                JSONObject jItem = getOrderItemObject(p, "0", moneyTypeId, moneyTypeName, 0, 0, 1, 1);
                items.put(jItem);
            }
            // Items are set before any price data. The delivery, payment and rule sections below
            // do not change them.
            OrderUtil.setItemsInfo(jOrder, items);
            // The order's price info collects totals and is attached through
            // OrderUtil.setPriceInfo after the payment records are built.
            JSONObject jOrderPriceInfo = new JSONObject();
            /**
             * 配送方式
             */

            if (!oc.isNotDelivery()) {


                //取选择的配送规则
                String selectedDeliveryRuleId = oc.getSelectedDeliveryRuleId();

                //取deliveryInfo
                JSONObject jDeliveryAddress = IsoneModulesEngine.deliveryAddressService.getDeliveryAddress(oc.getBuyerId());//客户所有地址
                // The buyer's full address record is fetched once; its default address gives
                // delivery time and notes, except for gift orders.
                JSONObject jAddress = null;
                // Gift orders get no address here, so the delivery-time block below is skipped for
                // them.
                if (oc.isGift()) {
                    jAddress = null;
                } else {
                    jAddress = DeliveryAddressUtil.getDefaultAddress(jDeliveryAddress);//默认地址
                }

                // A delivery rule is required; without one the order is refused.
                if (StringUtils.isNotBlank(selectedDeliveryRuleId)) {

                    // Delivery details are written from the chosen rule and the default address. A
                    // chosen delivery point adds its details too.
                    OrderAddHelper.setOrderDeliveryInfo(jOrder, jAddress, selectedDeliveryRuleId, oc.getBuyerId());
                    // 如果选择了门店配送，则设置门店信息 到订单
                    String selectedDeliveryPointId = oc.getSelectedDeliveryPointId();
                    if (StringUtils.isNotBlank(selectedDeliveryPointId)) {
                        JSONObject jDeliveryPointInfo = IsoneModulesEngine.deliveryPointService.getDeliveryPoint(selectedDeliveryPointId);
                        OrderAddHelper.setOrderDeliveryPointInfo(jOrder, jDeliveryPointInfo, oc.getBuyerId());
                    }
                } else {
                    // Happens when selectDeliveryRule had no rules to choose from, for example
                    // because no region was found.
                    throw new Exception("请选择配送方式。");
                }




                /**
                 * 设置配送时间
                 */
                if (jAddress != null) {
                    // Delivery time comes from the default address, not from the oc's selected
                    // time.
                    String deliveryTime = jAddress.optString("selectedDeliveryTime");
                    // deliveryTimeToHourYes wins over deliveryTimeToHour; when either is present
                    // it is added after the time description.
                    String deliveryTimeToHour = jAddress.optString("deliveryTimeToHourYes");
                    if (StringUtils.isBlank(deliveryTimeToHour)) {
                        deliveryTimeToHour = jAddress.optString("deliveryTimeToHour");
                    }
                    // deliveryTimeKey keeps the raw time value; deliveryTime holds the readable
                    // description from OrderHelper.
                    JSONObject deliveryInfoExt = new JSONObject();
                    deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime));
                    if (StringUtils.isNotBlank(deliveryTimeToHour)) {
                        deliveryInfoExt.put("deliveryTime", OrderHelper.getDeliveryTimeDesc(deliveryTime) + " " + deliveryTimeToHour);
                    }
                    deliveryInfoExt.put("deliveryTimeKey", deliveryTime);
                    //设置订单备注
                    String description = jDeliveryAddress.optString("description");

                    // The note comes from the buyer's address record, then the oc's description,
                    // then an empty string.
                    if (StringUtils.isBlank(description)) {
                        description = oc.getDescription();
                    }

                    if (StringUtils.isBlank(description)) {
                        description = "";
                    }
                    deliveryInfoExt.put("description", description);
                    OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, oc.getBuyerId());
                }

                // The delivery fee is the chosen rule's total, which may have been replaced by a
                // delivery point's fee. It is zero when no rule result is chosen.
                BigDecimal totalDeliveryPrice = BigDecimal.ZERO;
                if (oc.getSelectedDeliveryRuleResult() != null) {
                    totalDeliveryPrice = oc.getSelectedDeliveryRuleResult().getTotalPrice();
                }

                // The fee discount is clamped to the fee. Example: fee 10 and discount 15 give 10.
                // A negative discount is also set to the full fee, so -2 gives 10.
                BigDecimal totalDeliveryFeeDiscount = oc.getTotalDeliveryFeeDiscount();
                if (totalDeliveryFeeDiscount == null) {
                    totalDeliveryFeeDiscount = BigDecimal.ZERO;
                }
                if (totalDeliveryFeeDiscount.compareTo(totalDeliveryPrice) > 0) {
                    totalDeliveryFeeDiscount = totalDeliveryPrice;
                }
                if (totalDeliveryFeeDiscount.compareTo(BigDecimal.ZERO) < 0) {
                    totalDeliveryFeeDiscount = totalDeliveryPrice;
                }

                // Delivery values are stored in cents.
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDeliveryPrice, PriceUtil.multiply100(totalDeliveryPrice).longValue());
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.deliveryProductPreferPrice, PriceUtil.multiply100(totalDeliveryFeeDiscount).longValue());
            } else {
                // 对于 预定类型的订单 ，填充下虚拟收货人信息
                if (oc.getOrderType().equals(OrderType.reserve)) {
                    // Reserve orders without delivery get a filled-in receiver made from the
                    // reserve name, phones and time window, with the fixed region id
                    // "c_region_1602" and the address "中国".
                    JSONObject deliveryInfo = new JSONObject();
                    deliveryInfo.put("addressId", "");
                    deliveryInfo.put("userName", oc.getReserveName());
                    deliveryInfo.put("regionId", "c_region_1602");
                    deliveryInfo.put("regionPath", "中国");
                    deliveryInfo.put("mobile", oc.getReserveMobile());
                    deliveryInfo.put("phone", oc.getReservePhone());
                    deliveryInfo.put("postalCode", "");
                    deliveryInfo.put("address", "中国");
                    deliveryInfo.put("reserveStartTime", oc.getReserveBeginTime());
                    deliveryInfo.put("reserveEndTime", oc.getReserveEndTime());
                    OrderUtil.setDeliveryInfo(jOrder, deliveryInfo, oc.getBuyerId());
                }

                //设置订单备注
                if (StringUtils.isNotBlank(oc.getDescription())) {
                    // Without delivery, the order note is written only when the oc has a
                    // description.
                    JSONObject deliveryInfoExt = new JSONObject();
                    deliveryInfoExt.put("description", oc.getDescription());
                    OrderUtil.setDeliveryInfoExt(jOrder, deliveryInfoExt, oc.getBuyerId());
                }
            }

            // Integral purchase price is turned into a money value for the integral-buy records.
            BigDecimal productIntegralPrice = oc.getTotalIntegralPrice();
            long integralPayRMB = OrderAddHelper.getIntegral2RMBAmount(productIntegralPrice);
            // Points used for payment are converted to a money amount by OrderAddHelper before
            // being stored as integralPayPrice.
            long integralPayMoneyAmount = OrderAddHelper.getIntegralMoneyAmount(PriceUtil.multiply100(oc.getUsePointAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.cardPayPrice, PriceUtil.multiply100(oc.getUseDepositAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.myWalletPayPrice, PriceUtil.multiply100(oc.getUseMyWalletAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralPayPrice, integralPayMoneyAmount);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralBuyPrice, PriceUtil.multiply100(productIntegralPrice.doubleValue()));
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralBuyRMBPrice, integralPayRMB);
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice, PriceUtil.multiply100(oc.getTotalGivePoints()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.barcodePayPrice, PriceUtil.multiply100(oc.getBarcodePayAmount()).longValue());
            // The product total includes the integral amount, as does totalOrderRealPrice on the
            // next line.
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalProductPrice, oc.getTotalPayPrice().add(oc.getTotalIntegralAmount()).multiply(new BigDecimal(100)).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderRealPrice, PriceUtil.multiply100(oc.getFinalPayAmount().add(oc.getTotalIntegralAmount())).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, PriceUtil.multiply100(oc.getFinalNeedPayAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPayPrice, PriceUtil.multiply100(oc.getAlreadyPaidAmount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPrice, PriceUtil.multiply100(oc.getTotalOrderPriceWithoutDiscount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalOrderPreferPrice, PriceUtil.multiply100(oc.getTotalDiscountIncludeDeliveryFeeDiscount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.orderPreferPrice, PriceUtil.multiply100(oc.getTotalProductDiscount()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalDepositPrice, PriceUtil.multiply100(oc.getTotalDepositPrice()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.totalBalancePrice, PriceUtil.multiply100(oc.getTotalBalancePrice()).longValue());
            OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderItemPriceKey.totalTaxPrice, PriceUtil.multiply100(oc.getTotalTaxPrice()).longValue());

            // 处理使用的优惠券费用
            List<String> cardIdLists = new Vector<String>();

            // Used coupons add both their ids and their numbers. Only the ids go into the coupon
            // info; the numbers go into the ticket payment record below.
            List<Card> allUsedCards = oc.getAllUsedCards();

            List<String> cardNumberLists = new Vector<String>();
            List<String> crossMerchantCardIdLists = new Vector<String>();
            List<String> crossMerchantCardNumberLists = new Vector<String>();
            // Cross-merchant coupons are stored in their own lists and their own card info.
            for (Card card : allUsedCards) {
                cardIdLists.add(card.getCardId());
                cardNumberLists.add(card.getCardNumber());
            }

            OrderCardUtil.setCouponsCardInfo(jOrder, Helper.changeList2JSONArray(cardIdLists));
            // Cross-merchant card info is written only when that list exists.
            if (oc.getCrossMerchantUsedCards() != null) {
                for (Card card : oc.getCrossMerchantUsedCards()) {
                    crossMerchantCardIdLists.add(card.getCardId());
                    crossMerchantCardNumberLists.add(card.getCardNumber());
                }
                OrderCardUtil.setCrossMerchantCouponsCardInfo(jOrder, Helper.changeList2JSONArray(crossMerchantCardIdLists));
            }

            //处理付款
            String currentTime = String.valueOf(System.currentTimeMillis());
            // Payment methods come from the paying merchant when set, otherwise from the selling
            // merchant.
            String effectiveMerchantId = oc.getPayMerchantId();
            if (StringUtils.isBlank(effectiveMerchantId)) {
                effectiveMerchantId = oc.getMerchantId();
            }
            // Methods are filtered by order type, so a method turned off for this type counts as
            // missing.
            List<JSONObject> payments = PaymentHelper.getMerchantAllPaymentsByOrderType(effectiveMerchantId, oc.getOrderType());
            // The initial payType "300" is later reworked by OrderHelper.redoOrderPayType from the
            // payment records.
            jOrder.put("payType", "300");
            JSONArray jsonArray = new JSONArray();
            JSONObject jUser = MemberFunction.getUser(oc.getBuyerId());
            String creatorRealName = UserUtil.getRealName(jUser);
            // Each non-zero internal payment adds a paid record in cents. For points, deposit,
            // wallet, coupons and barcode, the order is refused if the merchant has no matching
            // method.
            if (oc.getUsePointAmount().doubleValue() > 0) {
                JSONObject jIntegralPayment = OrderHelper.getIntegralPayment(payments);
                if (jIntegralPayment == null) {
                    throw new Exception("商家没有配置支持积分支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jIntegralPayment, PriceUtil.multiply100(oc.getUsePointAmount()).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            // Integral purchases need their own integral-buy method, separate from paying with
            // points.
            if (productIntegralPrice.compareTo(BigDecimal.ZERO) > 0) {
                JSONObject jIntegralPayment = OrderHelper.getIntegralBuyPayment(payments);
                if (jIntegralPayment == null) {
                    throw new Exception("商家没有配置支持积分换购支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jIntegralPayment, integralPayRMB,targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            if (oc.getUseDepositAmount().doubleValue() > 0) {
                JSONObject jEWalletPayment = OrderHelper.getEWalletPayment(payments);
                if (jEWalletPayment == null) {
                    throw new Exception("商家没有配置支持预存款的支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jEWalletPayment, PriceUtil.multiply100(oc.getUseDepositAmount()).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            if (oc.getUseMyWalletAmount().doubleValue() > 0) {
                JSONObject jEWalletPayment = OrderHelper.getMyWalletPayment(payments);
                if (jEWalletPayment == null) {
                    throw new Exception("商家没有配置支持我的钱包支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jEWalletPayment, PriceUtil.multiply100(oc.getUseMyWalletAmount()).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }
            // Stored cards add one unpaid record per card with a positive usedAmount. The card id
            // stands in when the record has no serial number.
            if (oc.getUsedStoredCardAmount().doubleValue() > 0) {
                JSONObject jStoredCardPayment = OrderHelper.getStoredCardPayment(payments);
                if (jStoredCardPayment == null) {
                    throw new Exception("商家没有配置支持储值卡的支付方式！");
                }
                List<JSONObject> storedCardIdLists = new ArrayList<JSONObject>();
                for (StoredCard storedCard : oc.getUsedStoredCards()) {
                    // Cards with a missing, zero or negative usedAmount add no record and no card
                    // info.
                    if (storedCard.getUsedAmount() == null || storedCard.getUsedAmount().compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    long longUsedAmount = PriceUtil.multiply100(storedCard.getUsedAmount()).longValue();
                    JSONObject jSCInfo = new JSONObject();
                    jSCInfo.put("cardNumber", storedCard.getCardNumber());
                    jSCInfo.put("cardId", storedCard.getCardId());
                    jSCInfo.put("usedAmount", longUsedAmount);
                    storedCardIdLists.add(jSCInfo);
                    // Stored-card records are built unpaid, so their amounts count as unpaid in
                    // OrderPayRecHelper.getUnPayMoneyAmount below.
                    JSONObject jPayInfo_one = OrderAddHelper.buildOrderUnPaidPayRecInfo(jStoredCardPayment, longUsedAmount,targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), storedCard.getCardNumber(), currentTime);
                    // The serial number falls back to the card id only when the builder left it
                    // blank.
                    if (StringUtils.isBlank(jPayInfo_one.optString("tranSerialNo"))) {
                        jPayInfo_one.put("tranSerialNo", storedCard.getCardId());
                    }
                    jsonArray.put(jPayInfo_one);
                    jPayInfo_one.put("cardNumber", storedCard.getCardNumber());
                }
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.storedCardPayPrice, PriceUtil.multiply100(oc.getUsedStoredCardAmount()).longValue());
                OrderCardUtil.setStoredCardInfo(jOrder, Helper.changeList2JSONArray(storedCardIdLists));
                OrderAddHelper.setApplyStoredCards(jOrder, storedCardIdLists);
            }
            // 设置 购物券/满赠券payPrice
            BigDecimal cardTotalAmount = oc.getCardTotalAmount();
            // When the coupon total is missing or zero, the total coupon use amount is used
            // instead.
            if (cardTotalAmount == null || cardTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                cardTotalAmount = oc.getTotalUseCardAmount();
            }
            // All coupons, same-merchant and cross-merchant, share one ticket payment record whose
            // amount is the whole coupon total.
            if (cardTotalAmount.doubleValue() > 0) {
                JSONObject jTicketPayment = OrderHelper.getTicketPayment(payments);
                if (jTicketPayment == null) {
                    throw new Exception("商家没有配置支持购物券的支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jTicketPayment, PriceUtil.multiply100(cardTotalAmount).longValue(),targetMoneyTypeId,targetMoneyTypeName, oc.getBuyerId(), "", creatorRealName + "下单支付", currentTime);
                // The record lists both the same-merchant and the cross-merchant card ids and
                // numbers.
                OrderAddHelper.decorateOrderTicketPayRecInfo(jPayInfo_one, cardIdLists, cardNumberLists);
                OrderAddHelper.decorateOrderTicketPayRecInfo(jPayInfo_one, crossMerchantCardIdLists, crossMerchantCardNumberLists);
                jsonArray.put(jPayInfo_one);
                OrderPriceUtil.setPriceLongValue(jOrderPriceInfo, OrderPriceKey.ticketPayPrice, PriceUtil.multiply100(cardTotalAmount).longValue());
            }
            if (oc.getBarcodePayAmount().doubleValue() > 0) {
                JSONObject jBarcodePayment = OrderHelper.getBarcodePayment(payments);
                if (jBarcodePayment == null) {
                    throw new Exception("商家没有配置支持条形码支付方式！");
                }
                JSONObject jPayInfo_one = OrderAddHelper.buildOrderPaidPayRecInfo(jBarcodePayment,  PriceUtil.multiply100(oc.getBarcodePayAmount()).longValue(), targetMoneyTypeId,targetMoneyTypeName,oc.getBuyerId(), creatorRealName + "下单支付", currentTime);
                jsonArray.put(jPayInfo_one);
            }

            // The payment method for the remaining amount is the oc's choice, or else the one
            // saved in the buyer's trade info.
            String selectedPaymentId = "";
            // The trade info is read only when the oc has no choice.
            if (StringUtils.isBlank(oc.getSelectedPaymentId())) {
                JSONObject jUserTradeInfo = MemberFunction.getTradeInfoByUserId(oc.getBuyerId());
                if (jUserTradeInfo != null) {
                    selectedPaymentId = jUserTradeInfo.optString("selectedPaymentId");
                }
            } else {
                selectedPaymentId = oc.getSelectedPaymentId();
            }
            // No payment choice at all refuses the order, even when internal payments cover it
            // fully.
            if (StringUtils.isBlank(selectedPaymentId)) {
                throw new Exception("还没有选择支付方式.");
            }
            // The chosen payment id must exist as a merchant payment, or the order is refused.
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(selectedPaymentId);

            if (jPayment == null) {
                throw new Exception("商家没有配置ID为" + selectedPaymentId + "的支付方式");
            }
            String payInterface_Id = jPayment.optString("payInterfaceId");

            // The final amount to pay is replaced for preSale orders by the rules that follow.
            BigDecimal finalNeedPayAmount = oc.getFinalNeedPayAmount();
            // PreSale orders pay just the deposit when paying deposit. Otherwise, when there is a
            // balance, they pay deposit + balance + delivery fee.
            if (oc.getOrderType().equals(OrderType.preSale)) {
                if (oc.isPayDeposit()) {
                    //预售订单支付定金
                    if (oc.getTotalDepositPrice().compareTo(BigDecimal.ZERO) > 0) {
                        // Only a positive deposit replaces the amount; otherwise the normal final
                        // amount stays.
                        finalNeedPayAmount = oc.getTotalDepositPrice();
                    }
                } else {
                    // Only a positive balance switches to the full sum.
                    if (oc.getTotalBalancePrice().compareTo(BigDecimal.ZERO) > 0) {
                        // Example: deposit 20, balance 80 and delivery 10 give an amount of 110.
                        finalNeedPayAmount = oc.getTotalDepositPrice().add(oc.getTotalBalancePrice()).add(oc.getTotalDeliveryFee());
                    }
                }
            }

            // Adds up the unpaid amounts already in the records, such as stored cards, in cents,
            // and converts them to money.
            long unPayMoneyAmount = OrderPayRecHelper.getUnPayMoneyAmount(jsonArray);
            // The cent total is divided by 100 before comparing with the amount to pay.
            BigDecimal unPayAmount = new BigDecimal(PriceUtil.divide100(unPayMoneyAmount));

            // A record for the chosen method is added only for what is still owed beyond the
            // unpaid records. Example: 100 owed with 30 on stored cards adds a record for 70. When
            // the two amounts are equal, or nothing is owed, no record is added.
            if (finalNeedPayAmount.compareTo(BigDecimal.ZERO) > 0 && finalNeedPayAmount.compareTo(unPayAmount) != 0) {

                // What remains after the unpaid records is the amount this record asks for.
                finalNeedPayAmount = finalNeedPayAmount.subtract(unPayAmount);

                JSONObject jPayInfo_two = new JSONObject();
                jPayInfo_two.put("paymentId", selectedPaymentId);
                jPayInfo_two.put("paymentName", jPayment.optString("paymentName"));
                jPayInfo_two.put("payInterfaceId", payInterface_Id);
                jPayInfo_two.put("lastModifyTime", currentTime);
                jPayInfo_two.put("lastModifyUserId", oc.getBuyerId());
                OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.moneyAmount, PriceUtil.multiply100(finalNeedPayAmount).longValue());
                OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.payMoneyAmount, 0L);
                OrderPriceUtil.setPriceLongValue(jPayInfo_two, OrderPayPriceKey.needPayMoneyAmount, PriceUtil.multiply100(finalNeedPayAmount).longValue());
                // The record starts unpaid (state "0"), with nothing paid and the full amount
                // owed.
                jPayInfo_two.put("state", "0");
                jPayInfo_two.put("stateName", OrderHelper.getPayRecStateName("0"));

                jsonArray.put(jPayInfo_two);
            }
            // Payment records are stored before the pay type is worked out again from them.
            OrderUtil.setPayRecArrayInfo(jOrder, jsonArray);
            // Reworks payType from the records just stored, replacing the initial "300".
            OrderHelper.redoOrderPayType(jOrder);


            // 在整个过程中都把 selectedPaymentId 记住 ，通过redoPayType 来负责处理 payType.
            oc.setSelectedPaymentId(selectedPaymentId);
            // The oc keeps the chosen payment id and name so later steps use the same method.
            oc.setSelectedPaymentName(jPayment.optString("paymentName"));

            // Filled from the executed rule results near the end and stored under "ruleResults".
            JSONArray jRuleResults = new JSONArray();
            OrderUtil.setPriceInfo(jOrder, jOrderPriceInfo);

            JSONObject jSellerInfo = new JSONObject();

            // The seller's name is taken from the merchant's name_cn.
            JSONObject sellerMerchant=IsoneModulesEngine.merchantService.getMerchant(oc.getMerchantId());
            jSellerInfo.put("merId", oc.getMerchantId());
            jSellerInfo.put("merName",sellerMerchant.opt("name_cn"));
            OrderUtil.setSellerInfo(jOrder, jSellerInfo, oc.getBuyerId());

            JSONObject buyerInfo = new JSONObject();
            buyerInfo.put("userId", oc.getBuyerId());
            buyerInfo.put("realName", creatorRealName);
            buyerInfo.put("loginId", jUser.optString("loginId"));
            OrderUtil.setBuyerInfo(jOrder, buyerInfo, oc.getBuyerId());
            String creatorLoginId = jUser.optString("loginId");
            // The order id is drawn by order type; orderType itself is written from the cart type
            // string.
            String orderId = IsoneOrderEngine.orderService.getNewId(oc.getOrderType());
            jOrder.put("id", orderId);
            jOrder.put("merchantId", oc.getMerchantId());
            jOrder.put("orderType", oc.getCartType());
            jOrder.put("orderSource", OrderSource.front.name());
            JSONObject jCreateUserInfo = new JSONObject();
            jCreateUserInfo.put("userId", oc.getBuyerId());
            jCreateUserInfo.put("loginId", creatorLoginId);
            jCreateUserInfo.put("realName", creatorRealName);
            OrderUtil.setCreatorInfo(jOrder, jCreateUserInfo, oc.getBuyerId());


            // 设置发票信息
            Map<String, String> invoiceParams = oc.getInvoiceInfo();
            // An invoice block is written only when some key asks for one. A map from the buyer's
            // default invoice has no invoiceAddress and no needInvoiceKey, so on its own it
            // produces no block.
            if (invoiceParams != null) {
                String invoice = invoiceParams.get("invoice");
                String invoiceKey = invoiceParams.get("invoiceKey");
                String invoiceTitle = invoiceParams.get("invoiceTitle");
                String invoiceContent = invoiceParams.get("invoiceContent");
                String invoiceAddress = invoiceParams.get("invoiceAddress");
                String invoiceType = invoiceParams.get("invoiceType");                             //纸质发票 普通发票 、增值税专用发票
                String invoiceUserName = invoiceParams.get("invoiceUserName");
                String invoicePhone = invoiceParams.get("invoicePhone");
                String invoiceCertificate = invoiceParams.get("invoiceCertificate");             //企业/个人
                String invoiceTitleType = invoiceParams.get("invoiceTitleType");               //个人or单位名称
                String certificate = invoiceParams.get("certificate");
                // needInvoice defaults to '不需要' and changes to '需要' only under the conditions
                // below.
                String needInvoice = "不需要";
                String needInvoiceKey = invoiceParams.get("needInvoiceKey");

                // A title, content and address together mark the invoice as needed.
                if (!StringUtils.isBlank(invoiceTitle) && !StringUtils.isBlank(invoiceContent)
                        && !StringUtils.isBlank(invoiceAddress)) {
                    needInvoice = "需要";
                    needInvoiceKey = "yes";
                }
                // invoiceKey "yes" marks the invoice as needed even without the other fields.
                if (!StringUtils.isBlank(invoiceKey) && invoiceKey.equals("yes")) {
                    needInvoice = "需要";
                    needInvoiceKey = "yes";
                }
                // A block is written when "invoice" is set, when invoiceKey is "yes", or when
                // needInvoiceKey ends up "yes".
                if (StringUtils.isNotBlank(invoice)
                        || (!StringUtils.isBlank(invoiceKey) && invoiceKey
                        .equals("yes")) || (StringUtils.isNotBlank(needInvoiceKey)
                        && "yes".equals(needInvoiceKey))) {
                    JSONObject invoiceInfo = new JSONObject();
                    invoiceInfo.put("invoiceType", invoiceType);
                    // Only the exact literal '普通发票' maps to "com"; every other type, including a
                    // missing one, maps to "vat".
                    if ("普通发票".equals(invoiceType)) {
                        invoiceInfo.put("invoiceTypeKey", "com");
                    } else {
                        invoiceInfo.put("invoiceTypeKey", "vat");
                    }
                    invoiceInfo.put("invoiceTitleType", invoiceTitleType);
                    invoiceInfo.put("invoiceUserName", invoiceUserName);
                    invoiceInfo.put("invoicePhone", invoicePhone);
                    invoiceInfo.put("invoiceCertificate", invoiceCertificate);

                    invoiceInfo.put("needInvoice", needInvoice);
                    invoiceInfo.put("needInvoiceKey", needInvoiceKey);
                    invoiceInfo.put("invoiceTitle", invoiceTitle);
                    invoiceInfo.put("invoiceContent", invoiceContent);
                    invoiceInfo.put("invoicePostAddress", invoiceAddress);
                    invoiceInfo.put("certificate", certificate);
                    OrderUtil.setInvoiceInfo(jOrder, invoiceInfo, oc.getBuyerId());
                }
            }

            //这里取 buyItem 里面的执行的 item类的规则 的信息
            for (BuyItem buyItem : oc.getBuyItems()) {
                // Executed line-level results are copied into the order; results without a rule
                // are skipped.
                List<RuleResult> executedResults = buyItem.getExecutedRuleResults();
                for (RuleResult ruleResult : executedResults) {
                    // Skipping results without a rule avoids reading type or id from a null rule.
                    if (ruleResult.getRule() == null) {//有部分RuleResult 的Rule 为null
                        continue;
                    }
                    // The rule's type decides whether a discount is recorded and whether the
                    // result is ignored.
                    String ruleType = ruleResult.getRule().getType();
                    // At line level, types ods, pds, pfnds and ofnds carry their extraInfo as
                    // "discount" and are written without ruleVid.
                    if (StringUtils.equals(ruleType, "ods") || StringUtils.equals(ruleType, "pds") || StringUtils.equals(ruleType, "pfnds") || StringUtils.equals(ruleType, "ofnds")) {
                        JSONObject jRuleResult = new JSONObject();
                        jRuleResult.put("ruleType", ruleResult.getRule().getType());
                        jRuleResult.put("ruleId", ruleResult.getRule().getId());
                        jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                        jRuleResult.put("discount", ruleResult.getExtraInfo());
                        jRuleResult.put("erpPromotionId",ruleResult.getRule().getErpPromotionId());
                        jRuleResults.put(jRuleResult);
                    } else {
                        // Rule types OCR, PCR, OUC and pgc are never written; every other type is
                        // written without a discount.
                        String[] ignoreRuleTypes = {
                                "OCR",
                                "PCR",
                                "OUC",
                                "pgc"

                        };
                        // ArrayUtils.contains compares exact strings, so letter case matters in
                        // these rule type names.
                        if (!ArrayUtils.contains(ignoreRuleTypes, ruleResult.getRule().getType())) {
                            JSONObject jRuleResult = new JSONObject();
                            jRuleResult.put("ruleType", ruleResult.getRule().getType());
                            jRuleResult.put("ruleId", ruleResult.getRule().getId());
                            jRuleResult.put("ruleVid", ruleResult.getRule().getVid());
                            jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                            jRuleResult.put("erpPromotionId", ruleResult.getRule().getErpPromotionId());
                            jRuleResults.put(jRuleResult);
                        }
                    }
                }
            }


            //这里取 oc 里面的执行的 order类的规则 的信息
            List<RuleResult> executedResults = oc.getExecutedRuleResults();
            // Order-level results follow the same pattern, but the discount types here are ods,
            // pds, pnds and onds, and all entries include ruleVid.
            for (RuleResult ruleResult : executedResults) {
                if (ruleResult.getRule() == null) {//有部分RuleResult 的Rule 为null
                    continue;
                }
                String ruleType = ruleResult.getRule().getType();
                // This list differs from the line-level one: pnds and onds here, pfnds and ofnds
                // there.
                if (StringUtils.equals(ruleType, "ods") || StringUtils.equals(ruleType, "pds") || StringUtils.equals(ruleType, "pnds") || StringUtils.equals(ruleType, "onds")) {
                    JSONObject jRuleResult = new JSONObject();
                    jRuleResult.put("ruleType", ruleResult.getRule().getType());
                    jRuleResult.put("ruleId", ruleResult.getRule().getId());
                    jRuleResult.put("ruleVid", ruleResult.getRule().getVid());
                    jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                    jRuleResult.put("discount", ruleResult.getExtraInfo());
                    jRuleResult.put("erpPromotionId", ruleResult.getRule().getErpPromotionId());
                    jRuleResults.put(jRuleResult);
                } else {
                    String[] ignoreRuleTypes = {
                            "OCR",
                            "PCR",
                            "OUC",
                            "pgc"

                    };
                    if (!ArrayUtils.contains(ignoreRuleTypes, ruleResult.getRule().getType())) {
                        JSONObject jRuleResult = new JSONObject();
                        jRuleResult.put("ruleType", ruleResult.getRule().getType());
                        jRuleResult.put("ruleId", ruleResult.getRule().getId());
                        jRuleResult.put("ruleVid", ruleResult.getRule().getVid());
                        jRuleResult.put("itemIds", StringUtils.join(ruleResult.getItemIds(), ","));
                        jRuleResult.put("erpPromotionId", ruleResult.getRule().getErpPromotionId());
                        jRuleResults.put(jRuleResult);
                    }
                }
            }

            // Line-level results come first, then order-level results.
            jOrder.put("ruleResults", jRuleResults);

            //如果是预售订单，记录定金支付信息
            if (oc.getOrderType().equals(OrderType.preSale)) {
                // PreSale orders record the buyer's mobile only when paying the deposit.
                if (oc.isPayDeposit()) {
                    jOrder.put("preSaleMobile", oc.getPreSaleMobile());
                }
                // isPayDeposit is recorded for every preSale order, true or false.
                jOrder.put("isPayDeposit", oc.isPayDeposit());
            }
            // The JSON is only returned; nothing here saves the order.
            return jOrder;
        }
        catch (Exception e){
            // The exception is logged and thrown again unchanged.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Delegates to the rule executor; the argument order changes to merchant, product, user.
     */
    public static List<BusinessRule> getPossibleRules(String productId, String merchantId, String userId) throws Exception {
        return IsoneBusinessRuleEngineEx.buyFlowPlanExecutor.getRulesForProduct(merchantId, productId, userId);
    }

    /**
     * 按分类获取使用规则
     */
    public static ConcurrentHashMapExt getClassifiedPossibleRules(
            String productId, String merchantId, String userId) throws Exception {
        // Sorts the rules that can apply to a product into four lists: "coupon", "moreCoupon",
        // "gift" and "exchange". A blank product or merchant id returns null; otherwise all four
        // keys are always present, even when empty.
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(merchantId)) {
            return null;
        }
        // Only the keys put below are used; each value is a list of BusinessRule.
        ConcurrentHashMapExt<String, List> model = new ConcurrentHashMapExt<String, List>();
        List<BusinessRule> couponList = new ArrayList<BusinessRule>();
        List<BusinessRule> moreCouponList = new ArrayList<BusinessRule>();
        List<BusinessRule> giftList = new ArrayList<BusinessRule>();
        List<BusinessRule> exchangeList = new ArrayList<BusinessRule>();
        // Null rules in the list are skipped below.
        List<BusinessRule> ruleList = getPossibleRules(productId, merchantId, userId);
        if (ruleList != null && ruleList.size() > 0) {
            List<Card> userCards = null;
            // Cards are loaded only for a real user. A null id or "-1" leaves userCards null, so
            // every card-use rule goes to "moreCoupon".
            if (userId != null && !userId.equals("-1")) {
                userCards = getUserCards(userId);
            }
            for (BusinessRule businessRule : ruleList) {
                if (businessRule == null) {
                    continue;
                }
                // Present rules, product or order, go to "gift"; low-price rules go to "exchange".
                if (businessRule instanceof ProductPresentRule) {
                    giftList.add(businessRule);
                } else if (businessRule instanceof OrderPresentRule) {
                    giftList.add(businessRule);
                } else if (businessRule instanceof ProductLowPriceBuyRule) {
                    exchangeList.add(businessRule);
                } else if (businessRule instanceof OrderLowPriceBuyRule) {
                    exchangeList.add(businessRule);
                } else if ((businessRule instanceof ProductUseCardRule)
                        || (businessRule instanceof OrderUseCardRule)
                        || (businessRule instanceof OrderUseRandomCardRule)) {
                    // Card-use rules go to "coupon" only when the user holds a card from one of
                    // their batches; otherwise they go to "moreCoupon".
                    if (isAvailableRule(businessRule, userCards)) {
                        couponList.add(businessRule);
                    } else {
                        moreCouponList.add(businessRule);
                    }
                } else {
                    // Any other rule type also goes to "coupon".
                    couponList.add(businessRule);
                }
            }
        }
        model.put("coupon", couponList);
        model.put("moreCoupon", moreCouponList);
        model.put("gift", giftList);
        model.put("exchange", exchangeList);
        return model;
    }

    /**
     * Returns true as soon as any batch in any of the rule's card ranges matches the batch id of
     * one of the user's cards. A user with no cards, or a rule with no ranges, gives false.
     */
    private static boolean isAvailableRule(BusinessRule businessRule, List<Card> userCards) throws
            Exception {
        // Only the three card-use rule types have card ranges; any other type gives false.
        if (userCards != null && userCards.size() > 0) {
            List<CardRange> cardRanges = null;
            if (businessRule instanceof ProductUseCardRule) {
                ProductUseCardRule rule = (ProductUseCardRule) businessRule;
                cardRanges = rule.getCardRanges();
            } else if (businessRule instanceof OrderUseCardRule) {
                OrderUseCardRule rule = (OrderUseCardRule) businessRule;
                cardRanges = rule.getCardRanges();
            } else if (businessRule instanceof OrderUseRandomCardRule) {
                OrderUseRandomCardRule rule = (OrderUseRandomCardRule) businessRule;
                cardRanges = rule.getCardRanges();
            }
            // Checks every range, every batch and every card, returning on the first match.
            if (cardRanges != null) {
                for (CardRange range : cardRanges) {
                    for (GeneralObject batch : range.getCardBatches()) {
                        for (Card card : userCards) {
                            if (batch.getId().equals(card.getBatchId())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取规则中的赠品信息
     */
    public static List<JSONObject> getGiftProductByRule(BusinessRule businessRule, String imageSize, String defaultPath) throws Exception {
        // Type "ppr" is read as a product present rule and "opr" as an order present rule. Any
        // other type gives an empty id list, so the lookup runs with no ids.
        List<JSONObject> result = new Vector<JSONObject>();
        if (businessRule == null) {
            return result;
        }
        List<String> ids = new Vector<String>();
        // The type string must match the rule's class, since the cast below relies on it.
        String type = businessRule.getType();
        if ("ppr".equals(type)) {
            ProductPresentRule rule = (ProductPresentRule) businessRule;
            List<Present> presents = rule.getPresentProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        } else if ("opr".equals(type)) {
            OrderPresentRule rule = (OrderPresentRule) businessRule;
            List<Present> presents = rule.getPresentProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        }
        // The product list replaces the empty result, and the image step then supplies the list
        // that is returned.
        result = IsoneModulesEngine.productService.getListDataByIds(ids, false);
        // Image paths use the size and fallback path passed in by the caller.
        result = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(result, imageSize, defaultPath);
        return result;
    }

    /**
     * 获取规则中的换购信息
     */
    public static List<JSONObject> getExchangeProductByRule(BusinessRule businessRule, String imageSize, String defaultPath) throws Exception {
        // Same pattern as getGiftProductByRule, for low-price rules: "plpbr" is the product type
        // and "olpbr" the order type.
        List<JSONObject> result = new Vector<JSONObject>();
        if (businessRule == null) {
            return result;
        }
        List<String> ids = new Vector<String>();
        String type = businessRule.getType();
        // The type string must match the rule's class for the cast to succeed.
        if ("plpbr".equals(type)) {
            ProductLowPriceBuyRule rule = (ProductLowPriceBuyRule) businessRule;
            List<Present> presents = rule.getLowPriceBuyProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        } else if ("olpbr".equals(type)) {
            OrderLowPriceBuyRule rule = (OrderLowPriceBuyRule) businessRule;
            List<Present> presents = rule.getLowPriceBuyProducts();
            for (Present present : presents) {
                ids.add(present.getId());
            }
        }
        result = IsoneModulesEngine.productService.getListDataByIds(ids, false);
        result = ImageRelatedFileUtil.getProductsFirstRelatedSizeImageFullPath(result, imageSize, defaultPath);
        return result;
    }

    /**
     * Lists each free-group part as product, SKU and amount. A null list gives an empty array.
     */
    private static JSONArray getFreeGroupSubProducts(List<BuyItem> subItems) throws Exception {
        JSONArray subProducts = new JSONArray();
        if (subItems != null) {
            for (BuyItem item : subItems) {
                JSONObject subProduct = new JSONObject();
                subProduct.put("productId", item.getProductId());
                subProduct.put("skuId", item.getSkuId());
                // longValue drops any fraction of the amount.
                subProduct.put("amount", item.getNumber().longValue());
                subProducts.put(subProduct);
            }
        }
        return subProducts;
    }

    /**
     * Chooses the price factory context for a cart line's object type. Blank and unknown types get
     * the default. integral lines get INPF first and preSale lines get PRES first, both followed
     * by the integral RPF and MF. These two fixed strings have no scope, so a mobile scope in the
     * default is not carried over.
     */
    public static String getPriceContext(String cartItemType, String defaultValue) throws Exception {
        if (StringUtils.isBlank(cartItemType)) {
            return defaultValue;
        }
        // The three factories keep the same positions as the default context, so statCartOrOrder
        // can still read points at position 1 and market price at position 2.
        if (OrderItemObjectType.integral.name().equals(cartItemType)) {
            return "{factories:[{factory:INPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}]}";
        }
        // preSale lines get PRES first, and statCartOrOrder reads their deposit and balance from
        // that first price value.
        if (OrderItemObjectType.preSale.name().equals(cartItemType)) {
            return "{factories:[{factory:PRES},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}]}";
        }
        return defaultValue;
    }
}
