/*
 * Keeps a user's shopping cart as nested JSON. The big cart holds "carts", a map of small carts
 * keyed by merchantId + "_" + cartType, and each small cart holds an "items" map keyed by
 * generated item keys. Lines may carry "childrenItems" for presents and "subItems" for combination
 * products. Adding goes through addItem, which reorders carts, fires the before and after amount
 * events, and merges duplicates through addSkuItem and findCartItem. The other methods read the
 * same structure to check stock and purchase limits, total weight, volume and prices, drop lines
 * that can no longer be bought, refresh prices and choose delivery rules. Changes are made in
 * place on the passed JSON, and only setCartFailureResult saves the cart.
 */
package net.taltevan.isone.modules.shoppingcart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.account.CombiProductUtil;
import net.taltevan.isone.modules.bom.BomUtil;
import net.taltevan.isone.modules.delivery.DeliveryUtil;
import net.taltevan.isone.modules.freegroup.tools.FreeGroupUtil;
import net.taltevan.isone.modules.merchant.tools.MerchantValueUtil;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.ProductPriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartUtil {

    /**
     * Key under which the big cart keeps the latest settlement failure text; getCartFailureResult
     * reads it and setCartFailureResult writes it.
     */
    private static final String ORDER_FAILURE_RESULT_KEY = "OFR_INFO";

    /**
     * A null item gives null, while an item without the key gives whatever optString returns for a
     * missing key; callers such as setItemId therefore test the result with isBlank rather than
     * for null.
     */
    public static String getItemId(JSONObject jItem) throws Exception {
        if (jItem == null) {
            return null;
        }
        return jItem.optString("itemId");
    }

    public static String getParentItemId(JSONObject jItem) throws Exception {
        if (jItem == null) {
            return null;
        }
        return jItem.optString("parentItemId");
    }

    /**
     * Assigns an id only when the item has none, so repeated calls keep the first id.
     * getAllCartItemsBySmallCart relies on this to give each flattened line and present a stable
     * id that presents can then refer to as their parentItemId.
     */
    public static String setItemId(JSONObject jItem) throws Exception {
        if (jItem == null) {
            return null;
        }
        String itemId = getItemId(jItem);
        if (StringUtils.isBlank(itemId)) {
            itemId = IsoneOrderEngine.shoppingCart.getNewCartItemId();
            jItem.put("itemId", itemId);
        }
        return itemId;
    }

    public static void setParentItemId(JSONObject jItem, String parentItemId) throws Exception {
        if (jItem == null) {
            return;
        }
        jItem.put("parentItemId", parentItemId);
    }

    /**
     * Small cart keys join merchant and cart type with an underscore, so merchant "m1" and type
     * "common" give "m1_common". addItem, updateItem and getCart all build keys this way, so
     * changing the format leaves existing small carts unreachable.
     */
    public static String getSmallCartKey(String merchantId, String cartType) throws Exception {
        return merchantId + "_" + cartType;
    }

    public static JSONObject getAllCarts(JSONObject shoppingCart) throws Exception {
        if (shoppingCart == null) {
            return null;
        }
        return shoppingCart.optJSONObject("carts");
    }

    /**
     * Writes the key it looked up back into the stored small cart as "key", so callers holding
     * only the cart object can still find its map entry. This changes the stored cart itself.
     */
    public static JSONObject getCart(JSONObject carts, String merchantId, String cartType) throws Exception {
        if (carts == null) {
            return null;
        }
        String key = getSmallCartKey(merchantId, cartType);
        JSONObject cart = carts.optJSONObject(key);
        if (cart != null) {
            cart.put("key", key);
        }
        return cart;
    }

    /**
     * A blank merchantId or cartType acts as a wildcard. Both blank returns every small cart, one
     * blank filters on the other field, and both set require both to match. For example,
     * merchantId "m1" with a blank cartType returns every cart whose own "merchantId" is "m1",
     * whatever its type. Matching uses the fields inside each cart, not its map key.
     */
    public static JSONArray getSmallCarts(JSONObject carts, String merchantId, String cartType) throws Exception {
        if (carts == null) {
            return null;
        }
        JSONArray smallCarts = new JSONArray();
        Map<String, JSONObject> map = carts.getObjectMap();
        for (String cartId : map.keySet()) {
            JSONObject jCart = map.get(cartId);
            String cartMerchantId = jCart.optString("merchantId");
            String type = jCart.optString("cartType");
            if (StringUtils.isBlank(merchantId) && StringUtils.isBlank(cartType)) {
                smallCarts.put(jCart);
            } else if (StringUtils.isBlank(merchantId) &&
                StringUtils.equals(cartType, type)) {
                smallCarts.put(jCart);
            } else if (StringUtils.isBlank(cartType) &&
                StringUtils.equals(cartMerchantId, merchantId)) {
                smallCarts.put(jCart);
            } else if (StringUtils.equals(cartMerchantId, merchantId) &&
                StringUtils.equals(type, cartType)) {
                smallCarts.put(jCart);
            }
        }
        return smallCarts;
    }

    /**
     * Does the same as the other getCart overload but takes the full key, such as one from
     * getSmallCartKey. A missing key gives null and nothing is written.
     */
    public static JSONObject getCart(JSONObject carts, String key) throws Exception {
        if (carts == null) {
            return null;
        }
        JSONObject cart = carts.optJSONObject(key);
        if (cart != null) {
            cart.put("key", key);
        }
        return cart;
    }

    public static void removeSmallCart(JSONObject shoppingCart, String merchantId, String cartType) throws Exception {
        String key = getSmallCartKey(merchantId, cartType);
        removeCart(shoppingCart, key);
    }

    /**
     * After the removal, reSortCarts renumbers the remaining carts' "pos" so the positions stay
     * consecutive from 0. For example, carts at pos 0, 1 and 2 with the middle one removed end at
     * 0 and 1.
     */
    public static void removeCart(JSONObject shoppingCart, String cartId) throws Exception {
        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            return;
        }
        carts.remove(cartId);
        reSortCarts(shoppingCart);
    }

    /**
     * Only lines whose "checked" reads as "true", ignoring case, are removed, so both a boolean
     * true and the string "true" count.
     */
    public static void removeCheckedItems(JSONObject shoppingCart, String cartId) throws Exception {
        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            return;
        }
        JSONObject jCart = carts.optJSONObject(cartId);
        JSONObject jItems = jCart.optJSONObject("items");
        List<String> itemIds = new ArrayList<String>();
        for (Object item : jItems.getObjectMap().entrySet()) {
            Map.Entry itemEntry = (Map.Entry) item;
            JSONObject jItem = (JSONObject) itemEntry.getValue();
            String checked = jItem.optString("checked");
            if (StringUtils.equalsIgnoreCase("true", checked)) {
                itemIds.add(itemEntry.getKey().toString());
            }
        }
        // Keys are gathered first and removed in a second pass, so the item map is never changed
        // inside the loop over its entries.
        for (String key : itemIds) {
            jItems.remove(key);
        }
        //移除商品的同时，将积分抵用与预存款抵用恢复成0的原始状态
        jCart.put("useDepositAmount", "0");
        jCart.put("usePointAmount", "0");
    }

    public static JSONObject getCartItems(JSONObject cart) throws Exception {
        if (cart == null) {
            return null;
        }
        return cart.optJSONObject("items");
    }

    /**
     * The key is "cartItem_" followed by the id generator's next "cartItem" id, so each call
     * yields a new key. Whether a product merges with an existing line is decided by findCartItem,
     * not by this key.
     */
    public static String getCartItemKey(String productId, String skuId, String cartItemType) throws Exception {
        return "cartItem_" + StaticPigeonEngine.pigeon.getIdGenerator().getId("cartItem");
    }

    /**
     * With a non-blank key, returns that line or null. With a blank key, returns the whole items
     * object unchanged.
     */
    public static JSONObject getCartItem(JSONObject jItems, String itemKey) throws Exception {
        if (jItems != null && !StringUtils.isBlank(itemKey)) {
            return jItems.optJSONObject(itemKey);
        }
        return jItems;
    }

    /**
     * @param cart      里面可能已经存在商品项
     * @param item      要加入的商品项
     * @param productId 商品id
     * @param skuId     规格id
     * @return 新加入或已合并的商品项
     * @throws Exception
     */
    private static JSONObject addSkuItem(JSONObject cart, JSONObject item, String productId, String skuId) throws Exception {
        // Creates the "items" map on first use, so the lookup and put below always have a target.
        JSONObject items = getCartItems(cart);
        if (items == null) {
            items = new JSONObject();
            cart.put("items", items);
        }
        String key = getCartItemKey(productId, skuId, getObjType(item));
        // The lookup matches productId, skuId and objType together, so the same sku added as a
        // group or panic line stays separate from its common line.
        JSONObject tempItem = findCartItem(items, productId, skuId, getObjType(item));
        if (tempItem == null) {
            //加入购物车时保存当时的价格
            String merchantId = "head_merchant";
            // The price saved as "addPrice" is the head merchant's real pay price for the sku at
            // the moment of adding, read from "formatUnitPrice". When no price is found, the line
            // is stored without it.
            JSONObject jPriceValue = ProductPriceUtil.getRealPayPriceValue("", merchantId, productId, skuId, "");
            if (jPriceValue != null) {
                item.put("addPrice", jPriceValue.optString("formatUnitPrice"));
            }
            // The same generated key becomes the map key, "itemId" and "itemKey", so updateSkuItem
            // can later find the entry through "itemKey".
            item.put("itemId", key);
            item.put("itemKey", key);
            items.put(key, item);
            return item;
        } else {
            // Adding a line that already exists marks it checked again and adds the amounts; 2 in
            // the cart plus 3 added gives 5. The stored line is returned, not the passed item.
            tempItem.put("checked", true);

            int amount = tempItem.optInt("amount") + item.optInt("amount");
            //购物车中如果已经存在相同的商品，则叠加数量
            tempItem.put("amount", amount);
            return tempItem;
        }
    }

    /**
     * 根据目标商品id和规格id返回购物车中的item
     *
     * @param items     购物车中的商品项
     * @param productId 查找目标商品id
     * @param skuId     查找目标商品货品id
     * @param objType   商品项类型
     * @return
     * @throws Exception
     */
    private static JSONObject findCartItem(JSONObject items, String productId, String skuId, String objType) throws Exception {
        // getNames returns null for an empty object, which is why the null check comes before the
        // loop. The first match wins, so a new item merges with at most one existing line.
        String[] names = JSONObject.getNames(items);
        if (names == null) {
            return null;
        }
        for (String itemId : JSONObject.getNames(items)) {
            JSONObject jItem = items.optJSONObject(itemId);
            if (StringUtils.equals(productId, jItem.optString("productId"))
                && StringUtils.equals(skuId, jItem.optString("skuId")) && StringUtils.equals(getObjType(jItem), objType)) {
                return jItem;
            }
        }
        return null;
    }

    /**
     * @param cart
     * @param item
     * @param productId 商品id
     * @param skuId     规格id
     * @return
     * @throws Exception
     */
    private static boolean updateSkuItem(JSONObject cart, JSONObject item, String productId, String skuId) throws Exception {
        // Used by updateItem to replace a line as a whole: the passed item, including its new
        // amount, is written under its own "itemKey". Returns false only when the small cart has
        // no "items" map.
        JSONObject items = getCartItems(cart);
        if (items == null) {
            return false;
        }
        String key = item.optString("itemKey");
        JSONObject tempItem = findCartItem(items, productId, skuId, getObjType(item));
        // When no line matches the product, sku and type, the passed item is stored as a new line
        // and its "itemId" and "itemKey" are set to the key it carried.
        if (tempItem == null) {
            items.put(key, item);
            item.put("itemId", key);
            item.put("itemKey", key);
        } else {
            //如果相同，就覆盖
            items.put(key, item);
        }
        return true;
    }

    /**
     * 向购物车添加商品项
     *
     * @param shoppingCart
     * @param item
     * @return
     * @throws Exception
     */
    public static boolean addItem(JSONObject shoppingCart, JSONObject item) throws Exception {
        // Items missing productId, skuId, merchantId or cartType are rejected with false rather
        // than an exception. Exceptions come only from the lookups and from event handlers that
        // report an error.
        if (shoppingCart == null) {
            return false;
        }
        String productId = item.optString("productId");
        String skuId = item.optString("skuId");
        String merchantId = item.optString("merchantId");
        String cartType = item.optString("cartType");
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(merchantId)
            || StringUtils.isBlank(cartType)) {
            return false;
        }
        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            carts = new JSONObject();
            shoppingCart.put("carts", carts);
        }
        //查看购物车中是否有相关小车SmallCart
        String key = getSmallCartKey(merchantId, cartType);
        JSONObject cart = getCart(carts, key);
        //购物车中需要明确店铺信息
        JSONObject jsonMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);

        // A new small cart starts at pos 0 and takes the merchant's "name_cn" as its name;
        // sortCartBeforeAdd then moves every other cart down by one.
        if (cart == null) {
            //如果没有相关小车SmallCart，就新建小车。
            cart = new JSONObject();
            cart.put("merchantId", merchantId);
            cart.put("merchantName", jsonMerchant.optString("name_cn"));
            cart.put("cartType", cartType);
            cart.put("pos", 0);
            carts.put(key, cart);
        }
        //将加入时间存入item中
        item.put("addTime", System.currentTimeMillis());
        //排序
        sortCartBeforeAdd(carts, cart, skuId, productId, item);

        // Records on the big cart which merchant received the latest addition.
        shoppingCart.put("lastMerchantId", merchantId);

        //将加入商品的amount传递给事件机制，由事件机制来决定购物车中相应商品的数量
        long toNumber = item.optLong("amount");
        // The event context carries the item, its small cart, the whole big cart under "carts",
        // and the target amount "toNumber". Handlers report failure by setting "state" to "error"
        // with a "msg", which becomes the exception text.
        HashMap eventCtx = new HashMap();
        eventCtx.put("item", item);
        eventCtx.put("cart", cart);
        eventCtx.put("carts", shoppingCart);
        eventCtx.put("toNumber", toNumber);
        //事件触发，数量修改，之前
        AdvancedEventBus.fire("cart_beforeChangeAmount", eventCtx);
        // A rejection here happens before the line is stored. A small cart created above and the
        // pos changes made by sortCartBeforeAdd stay in place.
        String state = (String) eventCtx.get("state");
        if (StringUtils.equals(state, "error")) {
            throw new Exception((String) eventCtx.get("msg"));
        }
        //判断是否存在相同的商品，如果存在就叠加，如果不存在就添加
        JSONObject jItem = addSkuItem(cart, item, productId, skuId);
        // After merging, "toNumber" is the line's total, not the amount just added: with 2 already
        // present and 3 added, the after event sees 5 together with the merged line.
        toNumber = jItem.optInt("amount");
        eventCtx.put("toNumber", toNumber);
        eventCtx.put("item", jItem);
        //事件触发，数量修改，成功
        AdvancedEventBus.fire("cart_afterChangeAmount", eventCtx);
        state = (String) eventCtx.get("state");
        if (StringUtils.equals(state, "error")) {
            throw new Exception((String) eventCtx.get("msg"));
        }
        return true;
    }

    //返回购物车中SmallCart的key
    public static String addItemX(JSONObject shoppingCart, JSONObject item) throws Exception {
        // Runs the same checks and small-cart creation as addItem but returns the small cart key,
        // such as "m1_common", or null on a null cart or a missing field. It fires no amount
        // events, does not reorder carts or set lastMerchantId, and gives new carts no
        // merchantName or pos.
        if (shoppingCart == null) {
            return null;
        }
        String productId = item.optString("productId");
        String skuId = item.optString("skuId");
        String merchantId = item.optString("merchantId");
        String cartType = item.optString("cartType");
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(merchantId)
            || StringUtils.isBlank(cartType)) {
            return null;
        }
        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            carts = new JSONObject();
            shoppingCart.put("carts", carts);
        }
        //查看购物车中是否有相关小车SmallCart
        String key = getSmallCartKey(merchantId, cartType);
        JSONObject cart = getCart(carts, key);
        if (cart == null) {
            //如果没有相关小车SmallCart，就新建小车。
            cart = new JSONObject();
            cart.put("merchantId", merchantId);
            cart.put("cartType", cartType);
            carts.put(key, cart);
        }
        //判断是否存在相同的商品，如果存在就叠加，如果不存在就添加
        addSkuItem(cart, item, productId, skuId);
        return key;
    }

    /**
     * 该方法是更新商品项，主要是更新商品数量，
     *
     * @param shoppingCart
     * @param item
     * @return
     * @throws Exception
     */
    public static boolean updateItem(JSONObject shoppingCart, JSONObject item) throws Exception {
        // The small cart must already exist. Unlike addItem, this never creates carts or items
        // maps and returns false instead. No events are fired and no stock is checked.
        if (shoppingCart == null) {
            return false;
        }
        String productId = item.optString("productId");
        String skuId = item.optString("skuId");
        String merchantId = item.optString("merchantId");
        String cartType = item.optString("cartType");
        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(merchantId)
            || StringUtils.isBlank(cartType)) {
            return false;
        }
        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            return false;
        }
        //查看购物车中是否有相关小车SmallCart
        String key = getSmallCartKey(merchantId, cartType);
        JSONObject cart = getCart(carts, key);
        if (cart == null) {
            return false;
        }
        // Copies the big cart's userId onto the small cart on every update.
        cart.put("userId", shoppingCart.optString("userId"));

        return updateSkuItem(cart, item, productId, skuId);
    }

    /**
     * @param buyerUserId  购买者,特价商品和普通商品价格可能是不同的
     * @param cart
     * @return 小车中商品的数量、实际价格与节省金额的统计
     * @throws Exception
     */
    public static JSONObject statCart(String buyerUserId, JSONObject cart) throws Exception {
        // Prices each line through PricePolicyHelper with that line's own merchantId, amount and
        // attrs, then sums amounts, totals and savings. A cart without an items map returns an
        // empty stat with none of the fields.
        JSONObject stat = new JSONObject();
        String moneyTypeName = "\uffe5";
        int productAmount = 0;
        long totalProductPrice = 0;
        long totalSavedPrice = 0;
        String productId;
        JSONObject attrs;
        int amount;
        JSONObject item;
        JSONObject jItems = getCartItems(cart);
        if (jItems == null) {
            return stat;
        }
        Map items = jItems.getObjectMap();
        Iterator it = items.entrySet().iterator();
        String pMerchantId;
        int first = 0;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            item = (JSONObject) entry.getValue();
            productId = item.optString("productId");
            attrs = item.optJSONObject("attrs");
            amount = item.optInt("amount");
            pMerchantId = item.optString("merchantId");

            productAmount += amount;
            // The context asks for two factories, MF marked as base price and then RPF. The result
            // list is read by position and element 1 is taken as the real pay price, so the
            // factory order here and that index must change together.
            String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";
            JSONObject jContext = new JSONObject(priceContext);
            jContext.put("attrs", attrs);
            Map cxt = jContext.getObjectMap();
            List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, pMerchantId, amount, cxt, "normalPricePolicy");

            //统计为实际价格
            JSONObject realPayPriceValue = prices.get(1);
            totalProductPrice += realPayPriceValue.optLong("totalPrice");
            //统计节省了多少钱
            totalSavedPrice += realPayPriceValue.optLong("totalSavedPrice");

            // The currency name comes from the first line's price only. When there are no lines,
            // the default set above is kept.
            if (first == 0) {
                moneyTypeName = realPayPriceValue.optString("moneyTypeName");
                first++;
            }
        }
        stat.put("moneyTypeName", moneyTypeName);
        stat.put("productAmount", productAmount);
        stat.put("totalProductPrice", totalProductPrice);
        // PriceUtil.getMoneyValue turns the summed long totals into display values, and the raw
        // totals are stored alongside them.
        stat.put("formatTotalProductPrice", PriceUtil.getMoneyValue(totalProductPrice));

        stat.put("totalSavedPrice", totalSavedPrice);
        stat.put("formatTotalSavedPrice", PriceUtil.getMoneyValue(totalSavedPrice));

        return stat;
    }

    /**
     * 查询购物车中商品的实际数量(包括组合商品)
     *
     * @param productId   要查询的商品id
     * @param skuId       规格ID
     * @param merchantId  商户id
     * @param jShoppingCart 购物车
     * @param cartType    购物车类型
     * @return
     * @throws Exception
     */
    public static long getAmountInCart(String productId, String skuId, String merchantId, JSONObject jShoppingCart, String cartType) throws Exception {
        // Counts, in base-sku units, how much of skuId is checked in the matching small carts;
        // unchecked lines are skipped. A blank merchantId or cartType widens the search in the
        // same way as getSmallCarts.
        long alreadyBuyAmount = 0;
        JSONObject jCarts = jShoppingCart.optJSONObject("carts");
        JSONArray jSmallCarts = getSmallCarts(jCarts, merchantId, cartType);
        if (jSmallCarts == null || jSmallCarts.length() == 0) {
            return alreadyBuyAmount;
        }
        String baseProductId;
        String baseSkuId = skuId;
        String itemSkuId;
        for (int i = 0; i < jSmallCarts.length(); i++) {
            JSONObject jSmallCart = jSmallCarts.optJSONObject(i);
            if (jSmallCart == null || jSmallCart.length() == 0) {
                continue;
            }
            JSONObject jItems = getCartItems(jSmallCart);//需要判断商品勾选标志位
            if (jItems == null || jItems.length() == 0) {
                continue;
            }
            Map<String, JSONObject> objectMap = jItems.getObjectMap();
            Set keySet = objectMap.keySet();
            Iterator<String> keyIt = keySet.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                JSONObject jItem = objectMap.get(key);
                if (!jItem.optBoolean("checked")) {
                    continue;
                }
                //分开组合商品与普通的单品商品
                if (jItem.optBoolean("isCombiProduct")) {
                    // Combination lines hold per-set quantities in "subItems", as isAvailableItem
                    // builds them. Each sub amount is therefore multiplied by the number of sets
                    // and then by the sub sku's ratio: 2 sets with 3 of a sub sku whose ratio is 4
                    // count as 24 base units.
                    JSONArray jSubItems = jItem.optJSONArray("subItems");
                    long combiAmount = jItem.optLong("amount");
                    for (int k = 0; k < jSubItems.length(); k++) {
                        JSONObject jsubItem = jSubItems.optJSONObject(k);
                        baseProductId = jsubItem.optString("productId");
                        itemSkuId = jsubItem.optString("skuId");
                        long buyAmount = jsubItem.optLong("amount");
                        buyAmount = buyAmount * combiAmount;

                        // A sku that has a ratio row is counted as its base sku. A ratio of 0 or a
                        // missing ratio is treated as 1, so the amount is never zeroed.
                        JSONObject jRatio = IsoneModulesEngine.
                            pskuService.getSkuRatio(itemSkuId);
                        int rowRatio = 1;
                        if (jRatio != null && jRatio.length() > 0) {
                            itemSkuId = jRatio.optString("baseSkuId");
                            rowRatio = (jRatio.optInt("ratio") == 0) ? 1 :
                                jRatio.optInt("ratio");
                            buyAmount = buyAmount * rowRatio;
                        }

                        // Matching compares the possibly base-mapped sku id with skuId only;
                        // product ids take no part in the decision.
                        if (StringUtils.equals(itemSkuId, skuId)) {
                            alreadyBuyAmount += buyAmount;
                        }
                    }
                    continue;
                }
                baseProductId = jItem.optString("productId");
                itemSkuId = jItem.optString("skuId");
                long buyAmount = jItem.optLong("amount");
                JSONObject jRatio = IsoneModulesEngine.
                    pskuService.getSkuRatio(itemSkuId);
                int rowRatio = 1;
                if (jRatio != null && jRatio.length() > 0) {
                    itemSkuId = jRatio.optString("baseSkuId");
                    rowRatio = (jRatio.optInt("ratio") == 0) ? 1 :
                        jRatio.optInt("ratio");
                    buyAmount = buyAmount * rowRatio;
                }

                if (StringUtils.equals(itemSkuId, skuId)) {
                    alreadyBuyAmount += buyAmount;
                }
            }
        }
        return alreadyBuyAmount;
    }

    /**
     * @param productId       购买商品id
     * @param jSku            具体sku
     * @param attrs           商品属性
     * @param buyerId         购买人
     * @param sellerMerId     经销商
     * @param intAmount       本身要购买当前选中商品的数目
     * @param jShoppingCart   当前用户的购物车，需要考虑该购物车中该用户已经购买的商品数量
     * @param cartType        购物车类型
     * @return 返回可销售信息对象，state = 1可销售；2商品不存在；3商品处于非发布状态；4无价格；5库存不足；6超出限购数量
     * @throws Exception
     */

    public static JSONObject getSellAbleInfo(String productId, JSONObject jSku, JSONObject attrs, String buyerId, String sellerMerId,
                                             int intAmount, JSONObject jShoppingCart, String cartType) throws Exception {
        // Decides whether intAmount of a sku can be sold and returns "state" and "sellAble", with
        // "sellCount" holding the base sku's stock. The checks run in order: stock, product
        // exists, publish state, price, purchase limit, then stock after the cart. The first
        // failure decides the state. State 5 is preset, so a failed first stock check needs no
        // further write.
        JSONObject jStat = new JSONObject();
        String skuId = jSku.optString("id");
        String headSkuId = jSku.optString("headSkuId");
        String ledgerProductId = productId;//实际需要扣减库存的商品id
        String baseSkuId = skuId; //实际需要扣减库存的skuId
        int ratio = 1;
        // A sku with a ratio row draws stock from its base sku and that sku's product; a ratio of
        // 6 means one unit of this sku uses 6 base units.
        JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(baseSkuId);
        if (jRatio != null && jRatio.length() > 0) {
            baseSkuId = jRatio.optString("baseSkuId");
            ratio = (jRatio.optInt("ratio") == 0) ? 1 : jRatio.optInt("ratio");
            ledgerProductId = IsoneModulesEngine.pskuService.getProductId(baseSkuId);
        }
        long sellCount = OrderItemHelper.getSkuInventoryAmount(ledgerProductId, baseSkuId);
        jStat.put("sellCount", sellCount);
        jStat.put("secSellCount", 0);
        jStat.put("sellAble", Boolean.FALSE);
        jStat.put("state", 5);
        // This first check compares stock with intAmount as given. The ratio and the units already
        // in the cart are applied only in the final stock check further down.
        if (sellCount >= intAmount) {
            jStat.put("state", 1);
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                jStat.put("state", 2);
                return jStat;
            }
            //检查当前商品的发布状态
            String publishState = ProductUtil.getPublishState(jProduct);
            if (publishState.equals("0")) {
                jStat.put("state", 3);
                return jStat;
            }
            // The price is looked up by sku id. Its "skuId" shows whether the price was set on the
            // head sku, which decides below how the purchase limit applies.
            JSONObject jRealPrice = getProductRealPrice(productId, buyerId, sellerMerId, intAmount, jSku.getString("id"));
            if (jRealPrice == null) {
                jStat.put("state", 4);
                return jStat;
            }
            String priceSkuId = jRealPrice.optString("skuId");

            jStat.put("sellAble", Boolean.TRUE);
            // Without a cart, or without matching small carts, the sku counts as sellable here,
            // and the limit and cart-stock checks are skipped.
            if (jShoppingCart == null) {
                return jStat;
            }
            JSONObject jCarts = jShoppingCart.optJSONObject("carts");
            if (jCarts == null || jCarts.length() == 0) {
                return jStat;
            }
            JSONArray jSmallCarts = getSmallCarts(jCarts, sellerMerId, cartType);
            if (jSmallCarts == null || jSmallCarts.length() == 0) {
                return jStat;
            }
            long alreadyProductBuyAmount = 0;
            long alreadyBuyAmount = 0;
            for (int i = 0; i < jSmallCarts.length(); i++) {
                JSONObject jSmallCart = jSmallCarts.optJSONObject(i);
                if (jSmallCart == null || jSmallCart.length() == 0) {
                    continue;
                }
                JSONObject jItems = getCartItems(jSmallCart);
                if (jItems == null || jItems.length() == 0) {
                    continue;
                }
                Map<String, JSONObject> objectMap = jItems.getObjectMap();
                Set keySet = objectMap.keySet();
                Iterator<String> keyIt = keySet.iterator();

                // Lines of the same product are summed twice: every such line goes into
                // alreadyProductBuyAmount, and those that map to the same base sku also go into
                // alreadyBuyAmount. Each line is scaled by its own ratio, and checked and
                // unchecked lines both count.
                while (keyIt.hasNext()) {
                    String key = keyIt.next();
                    JSONObject jItem = objectMap.get(key);
                    String oldProductId = jItem.optString("productId");
                    String oldSkuId = jItem.optString("skuId");
                    jRatio = IsoneModulesEngine.pskuService.getSkuRatio(oldSkuId);
                    int rowRatio = 1;
                    if (jRatio != null && jRatio.length() > 0) {
                        oldSkuId = jRatio.optString("baseSkuId");
                        rowRatio = (jRatio.optInt("ratio") == 0) ? 1 : jRatio.optInt("ratio");
                    }
                    if (StringUtils.equals(productId, oldProductId)) {
                        long buyAmount = jItem.optLong("amount");
                        buyAmount = buyAmount * rowRatio;
                        alreadyProductBuyAmount += buyAmount;
                        if (StringUtils.equals(oldSkuId, baseSkuId)) {
                            alreadyBuyAmount += buyAmount;
                        }
                    }
                }
            }
            int limitCount = 0;
            // A purchase limit applies only to special prices. Other prices leave limitCount at 0,
            // which skips the limit check.
            if (jRealPrice.optString("isSpecialPrice").equals("Y")) {
                limitCount = jRealPrice.optInt("limitCount");
            }
            //购买当前规格实际数量
            alreadyBuyAmount += intAmount * ratio;

            if (limitCount > 0) {
                // When the price was found on the head sku, the limit covers the whole product,
                // and the amount requested now is not added. Otherwise it covers the base sku
                // including this request. For example, with limitCount 5, 4 already in the cart
                // plus 2 requested gives 6, which is more than 5, so state 6.
                if (headSkuId.equals(priceSkuId)) {
                    if (alreadyProductBuyAmount >= limitCount) {
                        jStat.put("state", 6);
                        jStat.put("sellAble", Boolean.FALSE);
                        return jStat;
                    }
                } else if (alreadyBuyAmount > limitCount) {
                    jStat.put("state", 6);
                    jStat.put("sellAble", Boolean.FALSE);
                    return jStat;
                }
            }
            //如果该实际商品的总数量因为其他包含该实际商品的规格而不足
            sellCount = sellCount - alreadyBuyAmount;
            if (sellCount < 0) {
                jStat.put("state", 5);
                jStat.put("sellAble", Boolean.FALSE);
                return jStat;
            }
        }
        return jStat;
    }

    /**
     * @param productId       购买商品id
     * @param jSku            具体sku
     * @param attrs           商品属性
     * @param buyerId         购买人
     * @param sellerMerId     经销商
     * @param intAmount       本身要购买当前选中商品的数目
     * @param jShoppingCart   当前用户的购物车，需要考虑该购物车中该用户已经购买的商品数量
     * @param cartType        购物车类型
     * @return 返回可销售信息对象，state = 1可销售；2商品不存在；4无价格；5库存不足
     * @throws Exception
     */
    public static JSONObject getUnPublishStateSellAbleInfo(String productId, JSONObject jSku, JSONObject attrs, String buyerId, String sellerMerId,
                                                           int intAmount, JSONObject jShoppingCart, String cartType) throws Exception {
        // A variant of getSellAbleInfo without the publish-state and purchase-limit checks. A
        // missing product gives state 2 before stock is read, a missing price gives 4 and short
        // stock gives 5. The price is checked with attrs rather than with the sku id.
        JSONObject jStat = new JSONObject();
        jStat.put("secSellCount", 0);
        jStat.put("sellAble", Boolean.FALSE);

        String skuId = jSku.optString("id");
        String baseSkuId = skuId; //实际需要扣减库存的skuId
        int ratio = 1;
        JSONObject jRatio = IsoneModulesEngine.pskuService.getSkuRatio(skuId);
        if (jRatio != null && jRatio.length() > 0) {
            baseSkuId = jRatio.optString("baseSkuId");
            ratio = (jRatio.optInt("ratio") == 0) ? 1 : jRatio.optInt("ratio");
        }

        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            jStat.put("state", 2);
            return jStat;
        }
        // Stock is read for the product and sku exactly as passed, while cart units below are
        // matched against the base sku.
        long sellCount = OrderItemHelper.getSkuInventoryAmount(productId, skuId);
        jStat.put("sellCount", sellCount);
        jStat.put("state", 5);
        if (sellCount >= intAmount) {
            jStat.put("state", 1);
            boolean isRealPrice = hasProductRealPrice(productId, buyerId, sellerMerId, intAmount, attrs);
            if (!isRealPrice) {
                jStat.put("state", 4);
                return jStat;
            }

            jStat.put("sellAble", Boolean.TRUE);
            if (jShoppingCart == null) {
                return jStat;
            }
            JSONObject jSmallCart;
            // A non-blank cartType looks the small cart up by key. A blank cartType reads
            // jShoppingCart itself as the small cart holding "items".
            if (StringUtils.isNotBlank(cartType)) {
                JSONObject jCarts = jShoppingCart.optJSONObject("carts");
                if (jCarts == null || jCarts.length() == 0) {
                    return jStat;
                }
                jSmallCart = getCart(jCarts, sellerMerId, cartType);
                if (jSmallCart == null || jSmallCart.length() == 0) {
                    return jStat;
                }
            } else {
                jSmallCart = jShoppingCart;
            }

            JSONObject jItems = getCartItems(jSmallCart);
            if (jItems == null || jItems.length() == 0) {
                return jStat;
            }
            long alreadyBuyAmount = 0;
            Map<String, JSONObject> objectMap = jItems.getObjectMap();
            Set keySet = objectMap.keySet();
            Iterator<String> keyIt = keySet.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                JSONObject jItem = objectMap.get(key);
                String oldProductId = jItem.optString("productId");
                String oldSkuId = jItem.optString("skuId");
                jRatio = IsoneModulesEngine.pskuService.getSkuRatio(oldSkuId);
                int rowRatio = 1;
                if (jRatio != null && jRatio.length() > 0) {
                    oldSkuId = jRatio.optString("baseSkuId");
                    rowRatio = (jRatio.optInt("ratio") == 0) ? 1 : jRatio.optInt("ratio");
                }

                // Only lines of the same product whose sku maps to the same base sku count, each
                // scaled by its own ratio.
                if (StringUtils.equals(productId, oldProductId) && StringUtils.equals(oldSkuId, baseSkuId)) {
                    long buyAmount = jItem.optLong("amount");
                    alreadyBuyAmount += buyAmount * rowRatio;
                }
            }

            //如果该实际商品的总数量因为其他包含该实际商品的规格而不足
            sellCount = sellCount - alreadyBuyAmount - (long) intAmount * ratio;
            if (sellCount < 0) {
                jStat.put("state", 5);
                jStat.put("sellAble", Boolean.FALSE);
            }
        }
        return jStat;
    }


    /**
     * 在修改购物车商品数量的时候判断该商品是否有库存
     *
     * @param productId   购买商品id
     * @param jSku        具体sku
     * @param attrs       商品属性
     * @param buyerId     购买人
     * @param sellerMerId 经销商
     * @param intNewAmount  购买商品的amount数量
     * @return 返回可销售信息对象，state = 1可销售；2商品不存在；3商品处于非发布状态；4无价格；5库存不足
     * @throws Exception
     */
    public static JSONObject getSellAbleInfoByUpdateCartItem(String productId, JSONObject jSku, JSONObject attrs, String buyerId, String sellerMerId, int intNewAmount) throws Exception {
        // Used when a line's amount changes. intNewAmount is the full new amount, so the cart is
        // not consulted and nothing already in it is added. The price is checked with attrs.
        JSONObject jStat = new JSONObject();
        String skuId = jSku.optString("id");
        JSONObject jProduct;

        long sellCount = OrderItemHelper.getSkuInventoryAmount(productId, skuId);
        jStat.put("sellCount", sellCount);
        jStat.put("secSellCount", 0);
        jStat.put("sellAble", Boolean.FALSE);
        jStat.put("state", 5);
        if (sellCount >= intNewAmount) {
            jStat.put("state", 1);
            jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                jStat.put("state", 2);
                return jStat;
            }
            //检查当前商品的发布状态
            String publishState = ProductUtil.getPublishState(jProduct);
            if (publishState.equals("0")) {
                jStat.put("state", 3);
                return jStat;
            }
            boolean isRealPrice = hasProductRealPrice(productId, buyerId, sellerMerId, intNewAmount, attrs);
            if (!isRealPrice) {
                jStat.put("state", 4);
                return jStat;
            }

            jStat.put("sellAble", Boolean.TRUE);
            sellCount = sellCount - intNewAmount;
            if (sellCount < 0) {
                jStat.put("state", 5);
                jStat.put("sellAble", Boolean.FALSE);
            }
        }
        return jStat;
    }


    /**
     * Asks only the RPF factory, with attrs in the context, and returns true when the first price
     * returned is non-null.
     */
    public static boolean hasProductRealPrice(String productId, String buyerId, String sellerMerId, int buyAmount, JSONObject attrs) throws Exception {
        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        jContext.put("attrs", attrs);
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerId, sellerMerId, buyAmount, cxt, "normalPricePolicy");
        if (prices != null && prices.size() > 0) {
            if (prices.get(0) != null) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Makes the same check, but the context carries the sku id instead of attrs, so the price is
     * looked up for that sku.
     */
    public static boolean hasProductRealPrice(String productId, String buyerId, String sellerMerId, int buyAmount, String skuId) throws Exception {
        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        jContext.put("skuId", skuId);
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerId, sellerMerId, buyAmount, cxt, "normalPricePolicy");
        if (prices != null && prices.size() > 0) {
            if (prices.get(0) != null) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the first RPF price object, which may be null. getSellAbleInfo reads its "skuId",
     * "isSpecialPrice" and "limitCount".
     */
    public static JSONObject getProductRealPrice(String productId, String buyerId, String sellerMerId, int buyAmount, String skuId) throws Exception {
        String priceContext = "{factories:[{factory:RPF}]}";
        JSONObject jContext = new JSONObject(priceContext);
        jContext.put("skuId", skuId);
        Map cxt = jContext.getObjectMap();
        List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, buyerId, sellerMerId, buyAmount, cxt, "normalPricePolicy");
        if (prices != null && prices.size() > 0) {
            return prices.get(0);
        }
        return null;
    }

    /**
     * Adds up the "giftsPrice" of every rule on the small cart and on each of its lines, each
     * multiplied by 100. Cart rules of 3 and 2 plus one line rule of 5 give 1000.
     */
    public static long totalRulePrice(JSONObject jcart) throws Exception {
        long totalRulePrice = 0;
        JSONObject items = getCartItems(jcart);
        if (items == null) {
            return totalRulePrice;
        }
        if (jcart.optJSONArray("rules") != null && jcart.optJSONArray("rules").length() > 0) {
            JSONArray rules = jcart.optJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                JSONObject operation = rule.optJSONObject("operation");
                long giftsPrice = operation.optLong("giftsPrice") * 100;
                totalRulePrice += giftsPrice;
            }
        }
        Map itemsMap = items.getObjectMap();
        Iterator it = itemsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject item = (JSONObject) entry.getValue();
            if (item.optJSONArray("rules") != null && item.optJSONArray("rules").length() > 0) {
                JSONArray rules = item.optJSONArray("rules");
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.optJSONObject(i);
                    JSONObject operation = rule.optJSONObject("operation");
                    long giftsPrice = operation.optLong("giftsPrice") * 100;
                    totalRulePrice += giftsPrice;
                }
            }
        }
        return totalRulePrice;
    }

    /**
     * Returns the line's "childrenItems" map, which the weight, volume and flattening methods
     * treat as the present items attached to that line.
     */
    public static JSONObject getChildrenCartsByCartItem(JSONObject jCartItem) throws Exception {
        if (jCartItem == null) {
            return jCartItem;
        }
        return jCartItem.optJSONObject("childrenItems");
    }

    /**
     * 获取一个单品商品的~重量
     *
     * @param productId 商品id
     * @return
     * @throws Exception
     */
    public static long getOneProductWeight(String productId) throws Exception {
        // Loads the product and delegates; a product the service cannot find reaches the JSON
        // overload as null and weighs 0.
        return getOneProductWeight(IsoneModulesEngine.productService.getProduct(productId));
    }

    /**
     * 获取一个单品商品的~重量
     *
     * @param jProduct json
     * @return
     * @throws Exception
     */
    public static long getOneProductWeight(JSONObject jProduct) throws Exception {
        // The "weight" text is multiplied by 1000 and rounded half-even, so "0.25" gives 250 and
        // "1.0005" gives 1000. Missing, blank or non-numeric weights give 0.
        if (jProduct == null || jProduct.length() == 0) {
            return 0;
        }

        String sWeight = jProduct.optString("weight");
        if (StringUtils.isBlank(sWeight)) {
            return 0;
        }

        if (!checkDoubleValue(sWeight)) {
            return 0;
        }

        BigDecimal bThousand = new BigDecimal("1000.00");
        BigDecimal bWeight = new BigDecimal(sWeight);
        bWeight = bWeight.multiply(bThousand);

        return bWeight.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
    }

    /**
     * 获取一个单品商品的~体积
     *
     * @param productId 商品id
     * @return
     * @throws Exception
     */
    public static long getOneProductVolume(String productId) throws Exception {
        return getOneProductVolume(IsoneModulesEngine.productService.getProduct(productId));
    }

    /**
     * 获取一个单品商品的~体积
     *
     * @param jProduct json
     * @return
     * @throws Exception
     */
    public static long getOneProductVolume(JSONObject jProduct) throws Exception {
        // Unlike weight, "volume" is not scaled; it is only rounded half-even to a whole number,
        // so "2.5" gives 2 and "3.5" gives 4.
        if (jProduct == null || jProduct.length() == 0) {
            return 0;
        }

        String sVolume = jProduct.optString("volume");
        if (StringUtils.isBlank(sVolume)) {
            return 0;
        }

        if (!checkDoubleValue(sVolume)) {
            return 0;
        }

        BigDecimal bVolume = new BigDecimal(sVolume);

        return bVolume.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
    }

    /**
     * True when Double.parseDouble accepts the text. Null also gives false, because its exception
     * is caught as well.
     */
    public static boolean checkDoubleValue(String value) {
        boolean isDouble = Boolean.TRUE;
        try {
            Double.parseDouble(value);
        } catch (Exception ex) {
            isDouble = Boolean.FALSE;
        }

        return isDouble;
    }

    /**
     * Weighs the lines of an items map. A combination product uses its bill-of-materials weight
     * times the line amount and ignores any presents. A single product adds weight times amount
     * plus the weight of its "childrenItems". Presents count with their own amounts and are not
     * multiplied by the parent's amount, so a 500 line of amount 2 with one present of 100 gives
     * 1100.
     */
    public static long getProductWeight(JSONObject jItems) throws Exception {
        if (jItems == null || jItems.length() == 0) {
            return 0;
        }
        Map itemsMap = jItems.getObjectMap();
        if (itemsMap == null || itemsMap.size() == 0) {
            return 0;
        }
        Iterator it = itemsMap.entrySet().iterator();
        long totalWeight = 0;
        long weight = 0;
        long amount = 0;
        JSONObject jItem = null;
        JSONObject jPresentItems = null;
        String productId = null;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            jItem = (JSONObject) entry.getValue();
            if (jItem == null) {
                continue;
            }
            productId = jItem.optString("productId");
            amount = jItem.optLong("amount");

            if (BomUtil.isCombiProduct(productId)) {
                weight = getCombiProductWeight(productId);
                totalWeight += weight * amount;
                continue;
            }
            weight = getOneProductWeight(productId);
            totalWeight += weight * amount;
            jPresentItems = getChildrenCartsByCartItem(jItem);
            if (jPresentItems == null || jPresentItems.length() == 0) {
                continue;
            }
            totalWeight += getPresentWeight(jPresentItems);
        }
        return totalWeight;
    }

    /**
     * Weighs a flat array such as the one getAllCartItems returns. Combination products count by
     * bill of materials and other products by weight times amount.
     */
    public static long getProductWeight(JSONArray jAllCartItems) throws Exception {
        if (jAllCartItems == null || jAllCartItems.length() == 0) {
            return 0;
        }
        long totalWeight = 0;
        long weight = 0;
        long amount = 0;
        JSONObject jItem = null;
        JSONObject jPresentItems = null;
        String productId = null;
        int length = jAllCartItems.length();
        for (int i = 0; i < length; i++) {
            jItem = jAllCartItems.optJSONObject(i);
            if (jItem == null) {
                continue;
            }
            productId = jItem.optString("productId");
            if (BomUtil.isCombiProduct(productId)) {
                totalWeight += getCombiProductWeight(productId) * jItem.optLong("amount");
                continue;
            }
            weight = getOneProductWeight(productId);
            amount = jItem.optLong("amount");
            totalWeight += weight * amount;

            totalWeight += getPresentWeight(jPresentItems);
        }
        return totalWeight;
    }

    /**
     * Sums weight times amount over the present items, weighing each present as a single product.
     */
    private static long getPresentWeight(JSONObject jPresentItems) throws Exception {
        if (jPresentItems == null || jPresentItems.length() == 0) {
            return 0;
        }
        long totalWeight = 0;
        long weight = 0;
        long amount = 0;
        JSONObject jItemInfo = null;
        JSONObject jItem = null;
        String productId = null;

        Map itemsMap = jPresentItems.getObjectMap();
        if (itemsMap == null || itemsMap.size() == 0) {
            return 0;
        }
        Iterator iterator = itemsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            jItem = (JSONObject) entry.getValue();
            if (jItem == null) {
                continue;
            }
            productId = jItem.optString("productId");
            weight = getOneProductWeight(productId);
            amount = jItem.optLong("amount");
            totalWeight += weight * amount;
        }
        return totalWeight;
    }

    /**
     * Returns an empty array, never null, when the cart, merchant or type is missing, so callers
     * can iterate without checks.
     */
    public static JSONArray getAllCartItems(JSONObject jShoppingCart, String sellerMerId, String cartType) throws Exception {
        JSONArray jAllCartItems = new JSONArray();
        if (jShoppingCart == null || StringUtils.isBlank(cartType) || StringUtils.isBlank(sellerMerId)) {
            return jAllCartItems;
        }
        JSONObject jAllCarts = getAllCarts(jShoppingCart);
        if (jAllCarts == null || jAllCarts.length() == 0) {
            return jAllCartItems;
        }
        // 获取商品供货商对应的小车
        JSONObject jSmallCart = getCart(jAllCarts, sellerMerId, cartType);
        if (jSmallCart == null || jSmallCart.length() == 0) {
            return jAllCartItems;
        }
        jAllCartItems = getAllCartItemsBySmallCart(jSmallCart);

        return jAllCartItems;
    }

    /**
     * Flattens one small cart. Each line is added and followed directly by its presents, so
     * presents stay next to their parent. Missing ids are assigned, lines without presents get an
     * empty "parentItemId", and presents get their parent's id. The array holds the stored
     * objects, so changing them changes the cart.
     */
    public static JSONArray getAllCartItemsBySmallCart(JSONObject jSmallCart) throws Exception {
        JSONArray jAllCartItems = new JSONArray();
        // 获取小车所有商品项
        JSONObject jCartItems = getCartItems(jSmallCart);
        if (jCartItems == null || jCartItems.length() == 0) {
            return jAllCartItems;
        }
        Map itemsMap = jCartItems.getObjectMap();
        if (itemsMap == null || itemsMap.size() == 0) {
            return jAllCartItems;
        }
        Iterator it = itemsMap.entrySet().iterator();
        JSONObject jItem = null;
        JSONObject jPresentItems = null;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            jItem = (JSONObject) entry.getValue();
            if (jItem == null) {
                continue;
            }
            setItemId(jItem);
            jAllCartItems.put(jItem);
            jPresentItems = getChildrenCartsByCartItem(jItem);
            if (jPresentItems == null || jPresentItems.length() == 0) {
                setParentItemId(jItem, "");
                continue;
            }
            // 处理赠送商品
            getAllPresentItems(jAllCartItems, jItem, jPresentItems);
        }
        return jAllCartItems;
    }

    /**
     * Lists only the top-level lines of a small cart, in the order of names(), without presents
     * and without assigning ids. getCountInCart uses it to sum amounts.
     */
    public static JSONArray getAllComItemsBySmallCart(JSONObject jSmallCart) throws Exception {
        JSONArray jAllCartItems = new JSONArray();
        // 获取小车所有商品项
        JSONObject jCartItems = getCartItems(jSmallCart);
        if (jCartItems == null || jCartItems.length() == 0) {
            return jAllCartItems;
        }
        jAllCartItems = jCartItems.toJSONArray(jCartItems.names());
        return jAllCartItems;
    }

    /**
     * The parent's id is read once before the loop, so the parent must already have one;
     * getAllCartItemsBySmallCart calls setItemId on the parent before calling this.
     */
    private static void getAllPresentItems(JSONArray jAllCartItems, JSONObject jParentItem, JSONObject jPresentItems) throws Exception {
        if (jPresentItems == null || jPresentItems.length() == 0) {
            return;
        }
        Map itemsMap = jPresentItems.getObjectMap();
        if (itemsMap == null || itemsMap.size() == 0) {
            return;
        }
        Iterator iterator = itemsMap.entrySet().iterator();

        JSONObject jItem = null;
        String itemId = getItemId(jParentItem);
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            jItem = (JSONObject) entry.getValue();
            if (jItem == null) {
                continue;
            }
            setItemId(jItem);
            setParentItemId(jItem, itemId);
            jAllCartItems.put(jItem);
        }
    }

    /**
     * Sums weight times amount for each bill-of-materials row that has a relObjId, so rows of
     * 200×2 and 50×4 give 600. Any exception is printed and the sum gathered so far is returned,
     * so this method never throws.
     */
    public static long getCombiProductWeight(String productId) {
        long result = 0;
        try {
            List<JSONObject> boms = BomUtil.getCombilations(productId);
            if (boms == null || boms.size() == 0) {
                return result;
            }

            String relObjId;
            long weight;
            long amount;
            for (JSONObject bom : boms) {
                if (bom == null || bom.length() == 0) {
                    continue;
                }
                relObjId = bom.optString("relObjId");
                if (StringUtils.isBlank(relObjId)) {
                    continue;
                }
                weight = getOneProductWeight(relObjId);
                amount = bom.optLong("amount");
                result += weight * amount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取购物车结算失败原因
     *
     * @param jShoppingCart
     * @return
     * @throws Exception
     */
    public static String getCartFailureResult(JSONObject jShoppingCart) throws Exception {
        // Returns the stored failure text without saving or clearing it.
        return jShoppingCart.optString(ORDER_FAILURE_RESULT_KEY);
    }

    /**
     * 设置购物车结算失败原因
     *
     * @param jShoppingCart
     * @param failureResult
     */
    public static void setCartFailureResult(JSONObject jShoppingCart, String failureResult) throws Exception {
        // The text is put before saving, so the saved content includes it. The whole big cart is
        // saved under the value of its "id" field.
        jShoppingCart.put(ORDER_FAILURE_RESULT_KEY, failureResult);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(jShoppingCart.optString("id"), jShoppingCart.toString());
    }


    /**
     * The volume counterpart of getProductWeight(JSONObject), with the same rules for combination
     * products and presents.
     */
    public static long getProductVolume(JSONObject jItems) throws Exception {
        if (jItems == null || jItems.length() == 0) {
            return 0;
        }
        Map itemsMap = jItems.getObjectMap();
        if (itemsMap == null || itemsMap.size() == 0) {
            return 0;
        }
        Iterator it = itemsMap.entrySet().iterator();
        long totalVolume = 0;
        long volume = 0;
        long amount = 0;
        JSONObject jItem = null;
        JSONObject jPresentItems = null;
        String productId = null;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            jItem = (JSONObject) entry.getValue();
            if (jItem == null) {
                continue;
            }
            productId = jItem.optString("productId");
            amount = jItem.optLong("amount");

            if (BomUtil.isCombiProduct(productId)) {
                volume = getCombiProductVolume(productId);
                totalVolume += volume * amount;
                continue;
            }
            volume = getOneProductVolume(productId);
            totalVolume += volume * amount;
            jPresentItems = getChildrenCartsByCartItem(jItem);
            if (jPresentItems == null || jPresentItems.length() == 0) {
                continue;
            }
            totalVolume += getPresentVolume(jPresentItems);
        }
        return totalVolume;
    }

    /**
     * The volume counterpart of getCombiProductWeight: exceptions are printed and the partial sum
     * is returned.
     */
    public static long getCombiProductVolume(String productId) {
        long result = 0;
        try {
            List<JSONObject> boms = BomUtil.getCombilations(productId);
            if (boms == null || boms.size() == 0) {
                return result;
            }

            String relObjId;
            long volume;
            long amount;
            for (JSONObject bom : boms) {
                if (bom == null || bom.length() == 0) {
                    continue;
                }
                relObjId = bom.optString("relObjId");
                if (StringUtils.isBlank(relObjId)) {
                    continue;
                }
                volume = getOneProductVolume(relObjId);
                amount = bom.optLong("amount");
                result += volume * amount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sums volume times amount over the present items.
     */
    private static long getPresentVolume(JSONObject jPresentItems) throws Exception {
        if (jPresentItems == null || jPresentItems.length() == 0) {
            return 0;
        }
        long totalVolume = 0;
        long volume = 0;
        long amount = 0;
        JSONObject jItemInfo = null;
        JSONObject jItem = null;
        String productId = null;

        Map itemsMap = jPresentItems.getObjectMap();
        if (itemsMap == null || itemsMap.size() == 0) {
            return 0;
        }
        Iterator iterator = itemsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            jItem = (JSONObject) entry.getValue();
            if (jItem == null) {
                continue;
            }
            productId = jItem.optString("productId");
            volume = getOneProductVolume(productId);
            amount = jItem.optLong("amount");
            totalVolume += volume * amount;
        }
        return totalVolume;
    }

    /**
     * 判断已有的购物车订单或者待支付订单条目是否可以继续支付或者购买
     *
     * @param jsonItem
     * @return
     * @throws Exception
     */
    public static boolean isAvailableItem(JSONObject jsonItem) throws Exception {
        // Decides whether a stored line can still be bought, in three branches: free groups,
        // combination products, and other lines (group or panic buys, otherwise plain products).
        // The combination branch also rewrites the line's name, prices and "subItems", so a call
        // refreshes those fields. Only JSONException is caught, and only in the combination
        // branch; other failures propagate.
        if (jsonItem == null) return false;
        boolean isCan = false;
        // A free group line uses its productId as the free group id, and its chosen sub products
        // must also pass their own check.
        if (jsonItem.optBoolean("isFreeGroup")) {
            String freeGroupId = jsonItem.optString("productId");
            JSONObject jFreeGroup = IsoneProductEngine.normalFreeGroupService.getFreeGroup(freeGroupId);
            isCan = FreeGroupUtil.isAvailable(jFreeGroup);
            //校验搭配商品
            if (isCan) {
                isCan = FreeGroupUtil.checkSelectedProducts(jsonItem.optJSONArray("freeGroupSubProducts"));
            }
        } else if (jsonItem.optBoolean("isCombiProduct")) {
            try {
                String productId = jsonItem.optString("productId");
                JSONObject jCombiProduct = CombiProductUtil.getCombiProduct(productId);
                if (jCombiProduct == null) {
                    return Boolean.FALSE;
                }
                // 是否通过审核
                if (!CombiProductUtil.isCertifyPass(jCombiProduct)) {
                    return Boolean.FALSE;
                }
                // 是否发布上架
                if (!CombiProductUtil.isPublishUp(jCombiProduct)) {
                    return Boolean.FALSE;
                }
                // 商品是否已删除
                if (CombiProductUtil.isDeleted(jCombiProduct)) {
                    return Boolean.FALSE;
                }

                JSONArray productItems = CombiProductUtil.getProductItems(jCombiProduct);

                if (productItems == null || productItems.length() == 0) {
                    return Boolean.FALSE;
                }

                jsonItem.put("productName", jCombiProduct.optString("title"));
                // The set price is the combination's member price rounded half-up to two decimals.
                // The line total multiplies the unrounded price by the line amount: 3 sets at
                // 19.995 store "20.00" each and a total of 59.99, since 59.985 rounds up.
                BigDecimal minPrice = CombiProductUtil.getMemberPrice(jCombiProduct);
                if (minPrice == null) {
                    return Boolean.FALSE;
                }
                String unitPrice = minPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
                int amount = jsonItem.optInt("amount");
                BigDecimal totalPrice = new BigDecimal(amount).multiply(minPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
                jsonItem.put("unitPrice", unitPrice);
                jsonItem.put("totalPrice", totalPrice.toString());

                // 给组合商品子商品分配金额
                CombiProductUtil.distributePrice(jCombiProduct);

                JSONArray newItems = new JSONArray();

                // Each sub line takes the first listed sku id, or the head sku when none is
                // listed. "skuId" and "realSkuId" stay blank when no sku is found.
                for (int i = 0; i < productItems.length(); i++) {
                    JSONObject productItem = productItems.optJSONObject(i);
                    String pId = productItem.optString("productId");
                    String skuId = "";
                    String realSkuId = "";
                    JSONObject jSku = null;
                    JSONArray skuIds = productItem.optJSONArray("skuIds");
                    if (skuIds != null && skuIds.length() > 0) {
                        skuId = skuIds.optString(0);
                        jSku = SkuUtil.getSkuById(pId, skuId);
                    } else {
                        jSku = SkuUtil.getHeadSku(pId);
                    }
                    if (jSku != null) {
                        skuId = jSku.optString("id");
                        realSkuId = jSku.optString("skuId");
                    }

                    String price = productItem.optString("price");
                    String num = productItem.optString("num");

                    // A sub line's total covers all sets, but its "amount" stores the per-set
                    // "num". With 2 sets, num 3 and price "5.00", the total is 30.00 while amount
                    // is "3"; getAmountInCart multiplies that amount by the set count.
                    amount = jsonItem.optInt("amount");
                    amount *= Integer.parseInt(num);
                    totalPrice = new BigDecimal(amount).multiply(new BigDecimal(price)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    JSONObject jItem = new JSONObject();
                    jItem.put("merchantId", jsonItem.optString("merchantId"));
                    jItem.put("cartType", jsonItem.optString("cartType"));
                    jItem.put("productId", pId);
                    jItem.put("skuId", skuId);
                    jItem.put("realSkuId", realSkuId);
                    jItem.put("amount", productItem.optString("num"));
                    jItem.put("checked", jsonItem.optBoolean("checked"));
                    jItem.put("isCombiProduct", "true");
                    jItem.put("combiProductId", productId);
                    jItem.put("unitPrice", price);
                    jItem.put("totalPrice", totalPrice);
                    newItems.put(jItem);
                }
                // "subItems" is replaced as a whole on each call, so earlier sub lines do not pile
                // up.
                jsonItem.put("subItems", newItems);
                isCan = true;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String objType = jsonItem.optString("objType");

            // Group and panic lines are judged only by whether their panic-buy record can still be
            // published; a missing record leaves the line unavailable.
            if (objType.equals("group") || objType.equals("panic")) {
                //拼团&&抢购
                String objId = jsonItem.optString("objId");
                JSONObject jPanic = IsoneModulesEngine.panicBuyService.getPanicBuy(objId);
                if (jPanic != null) {
                    isCan = PanicBuyUtil.isCanPublish(jPanic);
                }
            } else {
                //普通商品

                String productId = jsonItem.optString("productId");
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                boolean isCanBeBuy = ProductUtil.isCanBeBuy(jProduct);
                if (!isCanBeBuy) {
                    return Boolean.FALSE;
                }

                String skuId = jsonItem.optString("skuId");
                // A plain product must be buyable, must have the line's sku with "isShow" equal to
                // "1", and must have a real pay price for the head merchant.
                JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
                JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
                if (jSku == null) {
                    return Boolean.FALSE;
                }
                String isShow = jSku.optString("isShow");
                if (!isShow.equals("1")) {
                    return Boolean.FALSE;
                }

                isCan = Boolean.TRUE;
                //顺带增加对价格的判断
                JSONObject jPrice = ProductPriceUtil.getRealPayPriceValue("", "head_merchant", productId, skuId, "");
                if (jPrice != null) {
                    isCan = Boolean.TRUE;
                } else {
                    isCan = Boolean.FALSE;
                }
            }
        }
        return isCan;
    }


    /**
     * 过滤购物车可以购买的商品条目，比如下架，比如移除，比如过期等等
     *
     * @param jShoppingCart
     * @return
     * @throws Exception
     */
    public static boolean filterShoppingCartItems(JSONObject jShoppingCart) throws Exception {
        // Runs at most once every two hours per big cart, since 2 × 60 × 60 × 1000 = 7,200,000 ms.
        // Returns false when skipped or when there are no carts, and true after a full pass. The
        // new time is written only at the end, so a pass stopped by an exception runs again on the
        // next call.
        if (jShoppingCart == null) return false;

        long curTime = System.currentTimeMillis();
        //lastFilterTime为上一次过滤时间
        long lastFilterTime = jShoppingCart.optLong("lastFilterTime");
        if (curTime - lastFilterTime < 2 * 60 * 60 * 1000L) {
            //如果当前时间与lastFilterTime相差小于2小时，则忽略
            return false;
        }

        JSONObject carts = getAllCarts(jShoppingCart);
        if (carts == null) return false;
        for (Object cart : carts.getObjectMap().entrySet()) {
            Map.Entry cartEntry = (Map.Entry) cart;
            String cartId = (String) cartEntry.getKey();
            JSONObject jCart = (JSONObject) cartEntry.getValue();
            String cartType = jCart.optString("cartType");
            // Small carts of the movie and panic order types keep all their lines.
            if (cartType.equals(OrderType.movie.name()) || cartType.equals(OrderType.panic.name())) {
                //电影与抢购商品不过滤
                continue;
            }
            JSONObject jOldItems = jCart.optJSONObject("items");
            if (jOldItems == null) {
                jOldItems = new JSONObject();
            }
            // A new items map replaces the old one and keeps the original keys of lines that pass
            // isAvailableItem. A cart left empty stays in "carts".
            JSONObject jNewItems = new JSONObject();
            for (Object item : jOldItems.getObjectMap().entrySet()) {
                Map.Entry itemEntry = (Map.Entry) item;
                String itemId = (String) itemEntry.getKey();
                JSONObject jItem = (JSONObject) itemEntry.getValue();

                if (isAvailableItem(jItem)) {
                    jNewItems.put(itemId, jItem);
                }
            }
            jCart.put("items", jNewItems);
        }


        jShoppingCart.put("lastFilterTime", curTime);

        return true;
    }

    /**
     * Lines without an "objType" count as the common type, so findCartItem treats a blank type and
     * "common" as the same.
     */
    public static String getObjType(JSONObject jItem) throws Exception {
        String type = jItem.optString("objType");
        if (StringUtil.isBlank(type)) {
            return OrderItemObjectType.common.name();
        }
        return type;
    }

    /**
     * 将老shoppingCart购物车信息转移至新shoppingCart购物车中
     *
     * @param jNewShoppingCart 新shoppingCart购物车
     * @param jOldShoppingCart 老shoppingCart购物车
     * @return
     */
    public static JSONObject mergeShoppingCart(JSONObject jNewShoppingCart, JSONObject jOldShoppingCart) throws Exception {
        // Moves the buyable lines of the old big cart into the new one through addItem, so
        // matching lines merge by adding amounts, events fire and carts are reordered. A line that
        // addItem rejects or that throws is printed and skipped. The item objects are passed as
        // they are, so fields addItem writes, such as addTime, also appear in the old cart.
        if (jNewShoppingCart == null || jOldShoppingCart == null) return jNewShoppingCart;

        JSONObject oldCarts = getAllCarts(jOldShoppingCart);
        if (oldCarts == null) return jNewShoppingCart;
        for (Object cart : oldCarts.getObjectMap().entrySet()) {
            Map.Entry cartEntry = (Map.Entry) cart;
            JSONObject jCart = (JSONObject) cartEntry.getValue();

            JSONObject jOldItems = jCart.optJSONObject("items");
            if (jOldItems == null) {
                jOldItems = new JSONObject();
            }
            for (Object item : jOldItems.getObjectMap().entrySet()) {
                Map.Entry itemEntry = (Map.Entry) item;
                JSONObject jItem = (JSONObject) itemEntry.getValue();

                if (!isAvailableItem(jItem)) {
                    continue;
                }

                try {
                    addItem(jNewShoppingCart, jItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jNewShoppingCart;
    }

    /**
     * Sorts the small carts by "pos" and renumbers them 0, 1, 2 and so on, closing gaps: positions
     * 0, 2 and 5 become 0, 1 and 2. Collections.sort is stable, so ties keep their iteration
     * order.
     */
    public static void reSortCarts(JSONObject jShoppingCart) throws Exception {
        JSONObject carts = getAllCarts(jShoppingCart);
        if (carts == null)
            return;
        Map cartsMap = carts.getObjectMap();
        Iterator cartsIt = cartsMap.entrySet().iterator();
        List<JSONObject> cartList = new ArrayList<JSONObject>();

        while (cartsIt.hasNext()) {
            Map.Entry cartsEntry = (Map.Entry) cartsIt.next();
            JSONObject cart = (JSONObject) cartsEntry.getValue();
            cartList.add(cart);
        }

        cartList = sortCarts(cartList);
        int pos = 0;
        for (JSONObject jCart : cartList) {
            jCart.put("pos", pos++);
        }
    }

    /**
     * 加入商品前调整各小车的排序位置：新商品项所在小车排到最前，其余小车后移一位
     *
     * @param jCarts
     * @param cart
     * @param skuId
     * @param productId
     * @param item
     * @throws Exception
     */
    public static void sortCartBeforeAdd(JSONObject jCarts, JSONObject cart, String skuId,
                                         String productId, JSONObject item) throws Exception {
        // Called before the item is merged. A product not yet in the cart puts that cart at pos 0,
        // and every other small cart moves down one. With cart A at 0 and cart B at 1, adding a
        // new product to B gives B 0 and A 1.
        if (jCarts == null || jCarts.length() == 0)
            return;

        JSONObject items = getCartItems(cart);
        if (items == null) {
            items = new JSONObject();
            cart.put("items", items);
        }
        JSONObject tempItem = findCartItem(items, productId, skuId, getObjType(item));
        //如果是新的商品项
        if (tempItem == null) {
            cart.put("pos", 0);
        }

        Map cartsMap = jCarts.getObjectMap();
        Iterator cartsIt = cartsMap.entrySet().iterator();

        while (cartsIt.hasNext()) {
            Map.Entry cartsEntry = (Map.Entry) cartsIt.next();
            JSONObject jCart = (JSONObject) cartsEntry.getValue();
            // The target cart is skipped by comparing merchant and type rather than by object
            // identity, matching how its key is built.
            if (StringUtils.equals(jCart.optString("merchantId"), cart.optString("merchantId"))
                    && StringUtils.equals(jCart.optString("cartType"), cart.optString("cartType")))
                continue;
            jCart.put("pos", jCart.optInt("pos") + 1);

        }

    }

    /**
     * 根据购物车pos大小进行排序,
     *
     * @param cartList
     * @return
     * @throws Exception
     */
    public static List<JSONObject> sortCarts(List<JSONObject> cartList) throws Exception {

        // Sorts the list in place by ascending "pos" and returns that same list; a missing pos
        // reads as 0.
        Collections.sort(cartList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return o1.optInt("pos") - o2.optInt("pos");
            }
        });

        return cartList;
    }

    /**
     * 获取购物车商品总数
     *
     * @param jShoppingCart
     * @return
     * @throws Exception
     */
    public static int getCountInCart(JSONObject jShoppingCart) throws Exception {
        // Sums the "amount" of top-level lines across all small carts. Presents and combination
        // sub lines are not counted separately, so 2 sets of a combination add 2.
        if (jShoppingCart == null)
            return 0;
        int count = 0;
        JSONObject carts = getAllCarts(jShoppingCart);
        if (carts == null)
            return 0;
        Map cartsMap = carts.getObjectMap();
        Iterator cartsIt = cartsMap.entrySet().iterator();

        while (cartsIt.hasNext()) {
            Map.Entry cartsEntry = (Map.Entry) cartsIt.next();
            JSONObject cart = (JSONObject) cartsEntry.getValue();
            JSONArray jItems = getAllComItemsBySmallCart(cart);
            if (jItems == null || jItems.length() <= 0)
                continue;

            for (int i = 0; i < jItems.length(); i++) {
                JSONObject jItem = jItems.optJSONObject(i);
                count += jItem.optInt("amount");
            }
        }
        return count;
    }

    /**
     * 为购物车中所有普通小车的商品项重新获取最新价格
     *
     * @param jBigCart         购物车
     * @param userId           购物车所属的用户id
     * @param checkInterval    检测间隔（毫秒）
     * @param force            为true时忽略检测间隔
     * @return
     * @throws Exception
     */
    public static boolean populatePrices(JSONObject jBigCart, String userId, long checkInterval, boolean force) throws Exception {
        // Refreshes the stored prices of common-type carts, at most once per checkInterval
        // milliseconds unless force is set. Prices are quoted for a single unit and multiplied by
        // each line's amount. The time stamp is written only after the full pass, so a thrown
        // exception leaves it unchanged and the next call retries. Returns false when skipped or
        // when there are no carts.
        long now = System.currentTimeMillis();
        long lastPopulatePricesTime = jBigCart.optLong("_lastPopulatePricesTime");

        if (!force && (now - lastPopulatePricesTime) < checkInterval) {
            return false;
        }
        JSONObject jCarts = jBigCart.optJSONObject("carts");
        String buyingDevice = jBigCart.optString("buyingDevice");

        // 实际结算价格、积分价格、市场价格
        String priceContext = "{factories:[{factory:RPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}]}";

        // Mobile buyers get the same three factories, with scope '2' added to the context.
        if ("mobile".equals(buyingDevice)) {
            priceContext = "{scope:'2',factories:[{factory:RPF},{factory:RPF,moneyTypeId:'moneytype_INTEGRAL',direction:'1'},{factory:MF}]}";
        }

        JSONObject jContext = new JSONObject(priceContext);
        Map ctx = jContext.getObjectMap();
        String[] cartIds = JSONObject.getNames(jCarts);
        if (cartIds == null) return false;
        for (int i = 0; i < cartIds.length; i++) {
            String cartId = cartIds[i];
            JSONObject jsmallCart = jCarts.optJSONObject(cartId);
            String merchantId = jsmallCart.optString("merchantId");
            String cartType = jsmallCart.optString("cartType");

            //只有普通小车才重新获取价格
            if (cartType.equals("common")) {
                JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
                String canGiveIntegralState = "0";
                if (jMerchant != null) {
                    canGiveIntegralState = MerchantValueUtil.getCanGiveIntegralState(jMerchant);
                }

                JSONObject jItems = jsmallCart.optJSONObject("items");
                if (jItems == null)
                    continue;
                String[] itemKeys = JSONObject.getNames(jItems);
                if (itemKeys == null)
                    continue;
                for (int j = 0; j < itemKeys.length; j++) {
                    String itemKey = itemKeys[j];
                    JSONObject jItem = jItems.optJSONObject(itemKey);
                    if (jItem == null)
                        continue;
                    String productId = jItem.optString("productId");
                    String skuId = jItem.optString("skuId");

                    // The context map is built once, outside the loop, and each line sets its own
                    // sku id on the context before pricing.
                    jContext.put("skuId", skuId);
                    List<JSONObject> prices = PricePolicyHelper.getPriceValueList(productId, userId,
                            merchantId, 1, ctx, "normalPricePolicy");
                    if (prices == null || prices.size() == 0) continue;
                    // The list is read by position, in the order the context lists the factories:
                    // element 0 is the payable price, 1 the integral price and 2 the market price.
                    JSONObject jPrice = prices.get(0);
                    if (jPrice == null) {
                        //价格无法计算出来，跳过
                        continue;
                    }

                    String isSpecialPrice = jPrice.optString("isSpecialPrice");
                    if (StringUtils.equals(isSpecialPrice, "Y")) {
                        jItem.put("specialPrice", true);
                    }

                    long totalProductPrice = jPrice.optLong("totalPrice");
                    long unitPrice = jPrice.optLong("unitPrice");
                    long totalIntegralPrice = jPrice.optLong("totalIntegralPrice");
                    long amount = jItem.optLong("amount");

                    // Fields from the one-unit quote are scaled to the line: a quote totalPrice of
                    // 1250 with amount 3 stores 3750 after passing through PriceUtil.divide100.
                    totalProductPrice = totalProductPrice * amount;
                    totalIntegralPrice = totalIntegralPrice * amount;
                    //保证金价格与尾款价格
                    long totalDepositPrice = jPrice.optLong("totalDepositPrice");
                    long totalBalancePrice = jPrice.optLong("totalBalancePrice");
                    totalDepositPrice = totalDepositPrice * amount;
                    totalBalancePrice = totalBalancePrice * amount;

                    jItem.put("totalPrice", PriceUtil.divide100(new BigDecimal(totalProductPrice)).toString());
                    jItem.put("unitPrice", PriceUtil.divide100(new BigDecimal(unitPrice)).toString());

                    jItem.put("priceId", jPrice.optString("priceId"));
                    jItem.put("priceVersionId", jPrice.optString("priceVersionId"));
                    jItem.put("priceValueId", jPrice.optString("priceValueId"));
                    jItem.put("entityId", jPrice.optString("entityId"));
                    jItem.put("entityTypeId", jPrice.optString("entityTypeId"));
                    jItem.put("moneyTypeId", jPrice.optString("moneyTypeId"));
                    jItem.put("moneyTypeName", jPrice.optString("moneyTypeName"));
                    jItem.put("limitCount", jPrice.optString("limitCount"));
                    jItem.put("integralPrice", jPrice.optString("integralPrice", "0"));
                    jItem.put("totalIntegralPrice", totalIntegralPrice);
                    jItem.put("depositPrice", jPrice.optString("depositPrice", "0"));
                    jItem.put("totalDepositPrice", totalDepositPrice);
                    jItem.put("balancePrice", jPrice.optString("balancePrice", "0"));
                    jItem.put("totalBalancePrice", totalBalancePrice);

                    //积分
                    JSONObject jPoints = prices.get(1);
                    // Points are stored only when the merchant's integral state is "1"; a merchant
                    // that cannot be found leaves the state at "0".
                    if (jPoints != null && StringUtils.equals(canGiveIntegralState, "1")) {
                        long totalPoints = jPoints.optLong("unitPrice");
                        totalPoints = totalPoints * amount;
                        jItem.put("totalPoints", PriceUtil.divide100(new BigDecimal(totalPoints)).toString());
                        jItem.put("unitPoints", PriceUtil.divide100(new BigDecimal(jPoints.optLong("unitPrice"))).toString());
                    }
                    //市场价格
                    JSONObject jMarketPrice = prices.get(2);
                    if (jMarketPrice != null) {
                        jItem.put("marketUnitPrice", PriceUtil.divide100(new BigDecimal(jMarketPrice.optLong("unitPrice"))).toString());
                    }
                }
            }
        }
        jBigCart.put("_lastPopulatePricesTime", now);
        return true;
    }

    /**
     * 升级旧版本的购物车数据，补充店铺名称和商品项的名称、重量、体积、图标
     *
     * @param jBigCart 购物车
     * @throws Exception
     */
    public static boolean upgradeShoppingCart(JSONObject jBigCart) throws Exception {
        // Fills in data missing from older big carts: small cart merchant names, and for plain
        // lines the product name with sku attribute values, unit weight and volume, and an icon.
        // Carts whose "_v" is 6 or more are left alone and the method returns false. Small carts
        // with no items map or no items are collected and removed after the loop over the names
        // array.
        long _v = jBigCart.optLong("_v");
        if (_v >= 6) return false;
        jBigCart.put("_v", 4);
        JSONObject jCarts = jBigCart.optJSONObject("carts");
        String[] cartIds = JSONObject.getNames(jCarts);
        if (cartIds == null) return false;
        List<String> emptyCartIds = new ArrayList<String>();
        String bigCartUserId = jBigCart.optString("userId");
        for (int i = 0; i < cartIds.length; i++) {
            String cartId = cartIds[i];
            JSONObject jsmallCart = jCarts.optJSONObject(cartId);
            String merchantName = jsmallCart.optString("merchantName");
            if (StringUtils.isBlank(merchantName)) {
                String merchantId = jsmallCart.optString("merchantId");
                JSONObject merchant = null;
                if (StringUtils.isNotBlank(merchantId)) {
                    merchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
                    merchantName = merchant.optString("name_cn");
                    jsmallCart.put("merchantName", merchantName);
                } else {
                    jCarts.remove(cartId);
                }
            }
            JSONObject jItems = jsmallCart.optJSONObject("items");
            if (jItems == null) {
                emptyCartIds.add(cartId);
                continue;
            }
            String[] itemKeys = JSONObject.getNames(jItems);
            if (itemKeys == null) {
                emptyCartIds.add(cartId);
                continue;
            }
            for (int j = 0; j < itemKeys.length; j++) {
                String itemKey = itemKeys[j];
                JSONObject jItem = jItems.optJSONObject(itemKey);
                if (jItem == null)
                    continue;
                String productId = jItem.optString("productId");

                if (jItem.optBoolean("isCombiProduct")) {
                    continue;
                }
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                if (jProduct == null)
                    continue;

                // The product logo is the default icon. If the matching sku has images, its first
                // image's 160X160 url replaces the logo.
                String icon = ProductUtil.getProductLogo(jProduct, "160X160", "");
                String productName = jProduct.optString("name");
                long weight = getOneProductWeight(jProduct);
                long volume = getOneProductVolume(jProduct);
                jItem.put("productName", productName);
                jItem.put("unitWeight", weight);
                jItem.put("unitVolume", volume);
                jItem.put("icon", icon);

                String skuId = jItem.optString("skuId");
                List<JSONObject> jskus = IsoneModulesEngine.pskuService.getAllList(productId);
                for (JSONObject jsku : jskus) {
                    String id = jsku.optString("id");
                    if (StringUtils.equals(id, skuId)) {
                        JSONArray jImages = jsku.optJSONArray("images");
                        if (jImages != null && jImages.length() > 0) {
                            JSONObject jImage = jImages.getJSONObject(0);
                            String pigeonFileId = jImage.optString("fileId");
                            icon = IsoneBaseEngine.fileService.getRelatedUrl(pigeonFileId, "160X160", "");
                            jItem.put("icon", icon);
                        }
                        //拼接最新的商品名称
                        JSONObject jAttrs = jsku.optJSONObject("attrs");
                        // Attribute values are appended to the name with spaces, in getNames
                        // order, so "Shirt" with values "Red" and "M" becomes "Shirt Red M".
                        if (jAttrs != null && jAttrs.length() > 0) {
                            String[] names = JSONObject.getNames(jAttrs);
                            for (String name : names) {
                                String value = jAttrs.optString(name);
                                productName += " " + value;
                            }
                            jItem.put("productName", productName);
                        }
                        break;
                    }
                }

            }
        }
        for (String cartId : emptyCartIds) {
            jCarts.remove(cartId);
        }
        return true;
    }

    /**
     * 计算小车的可用配送规则及运费
     *
     * @param jSmallCart
     * @param userId
     * @throws Exception
     */
    public static void calculateDeliveryRules(JSONObject jSmallCart, String userId) throws Exception {
        // Works out delivery options for one small cart from values other methods stored on its
        // lines: "unitWeight" and "unitVolume" from upgradeShoppingCart, and "totalPrice" from
        // populatePrices. Presents from product and order present rules add weight and volume, and
        // product and order discount rules lower the price total. With a default address it stores
        // the matching rules, a selected rule id and that rule's fee; without one the cart is left
        // unchanged.
        JSONObject jsonItems = jSmallCart.optJSONObject("items");
        String[] itemIds = JSONObject.getNames(jsonItems);
        long totalWeight = 0; //计算购物车总重量
        long totalVolume = 0; //计算购物车总体积
        BigDecimal totalPrice = new BigDecimal(0);//计算购物车总价格
        List<String> productIds = new ArrayList<String>();
        // A cart with no lines returns before any field is written.
        if (itemIds == null) return;
        for (String itemId : itemIds) {
            JSONObject jsonItem = jsonItems.optJSONObject(itemId);
            long amount = jsonItem.optLong("amount");
            long unitWeight = jsonItem.optLong("unitWeight");
            long unitVolume = jsonItem.optLong("unitVolume");
            totalWeight += amount * unitWeight;
            totalVolume += amount * unitVolume;
            String productId = jsonItem.optString("productId");
            if (!Util.contains(productIds, productId)) {
                productIds.add(productId);
            }
            // Line totals are decimal strings, and a missing total counts as "0".
            BigDecimal totalProductPrice = new BigDecimal(jsonItem.optString("totalPrice", "0"));
            totalPrice = totalPrice.add(totalProductPrice);

            JSONObject rules = jsonItem.optJSONObject("productRules");
            if (rules != null && rules.length() > 0) {
                String[] ruleIds = JSONObject.getNames(rules);
                if (ruleIds != null) {
                    for (String ruleId : ruleIds) {
                        JSONObject rule = rules.optJSONObject(ruleId);
                        String ruleType = rule.optString("type");
                        // Present rules of type "ppr" add each available present's number times
                        // its unit weight and unit volume, and add its product id once.
                        if (StringUtils.equals("ppr", ruleType)) { //商品赠品规则
                            JSONObject ruleResult = rule.optJSONObject("result");
                            if (ruleResult != null) {
                                JSONArray presents = ruleResult.optJSONArray("availablePresents"); //获取可选的赠品
                                for (int i = 0; i < presents.length(); i++) {
                                    JSONObject jPresent = presents.optJSONObject(i);
                                    long amount1 = jPresent.optLong("number");
                                    long unitWeight1 = jPresent.optLong("unitWeight");
                                    long unitVolume1 = jPresent.optLong("unitVolume");
                                    totalWeight += amount1 * unitWeight1;
                                    totalVolume += amount1 * unitVolume1;
                                    String productId1 = jPresent.optString("productId");
                                    if (!Util.contains(productIds, productId1)) {
                                        productIds.add(productId1);
                                    }
                                }
                            }
                        }
                        // Product discount rules of type "pds" subtract their "discount": lines of
                        // 30.00 and 20.00 with a discount of 5 give 45.00.
                        if (StringUtils.equals("pds", ruleType)) { //商品折扣规则
                            JSONObject ruleResult = rule.optJSONObject("result");
                            if (ruleResult != null) {
                                BigDecimal discount = null;
                                try {
                                    discount = new BigDecimal(ruleResult.optString("discount", "0"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (discount != null) {
                                    totalPrice = totalPrice.add(discount.negate());
                                }
                            }
                        }
                    }
                }
            }
        }
        JSONObject rules = jSmallCart.optJSONObject("orderRules");
        if (rules != null) {
            String[] ruleIds = JSONObject.getNames(rules);
            if (ruleIds != null && ruleIds.length > 0) {
                for (String ruleId : ruleIds) {
                    JSONObject rule = rules.optJSONObject(ruleId);
                    String ruleType = rule.optString("type");
                    if (StringUtils.equals("opr", ruleType)) { //订单赠品规则
                        JSONObject ruleResult = rule.optJSONObject("result");
                        if (ruleResult != null) {
                            JSONArray presents = ruleResult.optJSONArray("availablePresents"); //获取可选的赠品
                            for (int i = 0; i < presents.length(); i++) {
                                JSONObject jPresent = presents.optJSONObject(i);
                                long amount = jPresent.optLong("number");
                                long unitWeight = jPresent.optLong("unitWeight");
                                long unitVolume = jPresent.optLong("unitVolume");
                                totalWeight += amount * unitWeight;
                                totalVolume += amount * unitVolume;
                                String productId = jPresent.optString("productId");
                                if (!Util.contains(productIds, productId)) {
                                    productIds.add(productId);
                                }
                            }
                        }
                    }
                    // Order discounts of type "ods" are read as a double and subtracted in the
                    // same way; a null discount is skipped.
                    if (StringUtils.equals("ods", ruleType)) {//订单折扣规则
                        JSONObject ruleResult = rule.optJSONObject("result");
                        if (ruleResult != null && !ruleResult.isNull("discount")) {
                            BigDecimal discount = null;
                            try {
                                discount = BigDecimal.valueOf(ruleResult.optDouble("discount"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (discount != null) {
                                totalPrice = totalPrice.add(discount.negate());
                            }
                        }
                    }
                }
            }
        }
        String merchantId = jSmallCart.optString("merchantId");
        JSONObject defaultAddress = IsoneModulesEngine.deliveryAddressService.getDefaultAddress(userId);
        if (defaultAddress != null) {
            String regionId = defaultAddress.optString("regionId");
            // The price total goes through PriceUtil.multiply100 as a long, together with the
            // distinct product ids, the weight and the volume. The order type passed is always
            // "common".
            List<JSONObject> deliveryRuleResults = DeliveryUtil.getAllValidDeliveryRuleByProductsAndOrderTypeV3(
                    merchantId, regionId, "common", productIds, totalWeight, totalVolume, PriceUtil.multiply100(totalPrice).longValue());
            jSmallCart.put("deliveryRuleResults", deliveryRuleResults);

            JSONObject selectedDeliveryRuleIds = defaultAddress.optJSONObject("selectedDeliveryRuleIds");
            if (selectedDeliveryRuleIds != null) {
                String selectedDeliveryRuleId = selectedDeliveryRuleIds.optString(merchantId);
                // A rule already chosen on the cart wins; the address's per-merchant choice only
                // fills the field when the cart has none.
                if (!jSmallCart.has("selectedDeliveryRuleId")) {
                    jSmallCart.put("selectedDeliveryRuleId", selectedDeliveryRuleId);
                }
            }
            String selectedDeliveryRuleId = jSmallCart.optString("selectedDeliveryRuleId");
            boolean found = false;
            for (JSONObject ruleResult : deliveryRuleResults) {
                String id = ruleResult.optString("id");
                if (StringUtils.equals(id, selectedDeliveryRuleId)) {
                    found = true;
                    BigDecimal price = new BigDecimal(ruleResult.optString("totalPrice", "0"));
                    price = PriceUtil.divide100(price);
                    jSmallCart.put("totalDeliveryFee", price.toString());
                }
            }
            // When the chosen id is not among the results, the first result is chosen and its fee
            // stored. With no results, both fields keep their old values.
            if (!found) {
                if (deliveryRuleResults.size() > 0) {
                    JSONObject rule = deliveryRuleResults.get(0);
                    selectedDeliveryRuleId = rule.optString("id");
                    jSmallCart.put("selectedDeliveryRuleId", selectedDeliveryRuleId);
                    BigDecimal price = new BigDecimal(rule.optString("totalPrice", "0"));
                    price = PriceUtil.divide100(price);
                    jSmallCart.put("totalDeliveryFee", price.toString());
                }
            }
        }
    }

    /**
     * 给一个购物车中所有的小车分别计算运费
     *
     * @param jBigCart
     * @param userId
     * @throws Exception
     */
    public static void calculateDeliveryRulesForAll(JSONObject jBigCart, String userId) throws Exception {
        // Runs calculateDeliveryRules for every small cart, whatever its type; a big cart without
        // carts returns at once.
        JSONObject jCarts = jBigCart.optJSONObject("carts");
        String[] cartIds = JSONObject.getNames(jCarts);
        if (cartIds == null)
            return;
        for (int i = 0; i < cartIds.length; i++) {
            String cartId = cartIds[i];
            JSONObject jsmallCart = jCarts.optJSONObject(cartId);
            calculateDeliveryRules(jsmallCart, userId);
        }
    }
}
