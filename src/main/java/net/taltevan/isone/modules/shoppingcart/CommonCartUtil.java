/*
 * Adds, updates, removes and prices product items in a JSON shopping cart. Its "carts" object maps
 * a key built from merchant and cart type to small carts, and each small cart holds an "items"
 * object keyed by item id. The add, update and remove entry points first check that the item has a
 * productId, skuId, merchantId and cartType. They then find or create the small cart and pass it
 * to private per-line helpers, which change the shared JSON in place. The stat methods walk a
 * small cart's items and get prices from PricePolicyHelper or CombiProductUtil. They return JSON
 * with item counts, long totals and formatted money strings, and statShoppingCartByCartType sums
 * statCart over every small cart of one type.
 */
package net.taltevan.isone.modules.shoppingcart;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.taltevan.isone.functions.product.ProductFunction;
import net.taltevan.isone.modules.account.CombiProductUtil;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.payment.applyimpl.AlipayMobile.util.StringUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.pricepolicy.PricePolicyHelper;
import net.taltevan.isone.modules.shoppingcart.bean.CartType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonCartUtil extends ShoppingCartUtil {

    /**
     * Fallback currency symbol, used when no matching cart or priced item supplies a
     * moneyTypeName.
     */
    private static final String MONEY_TYPE_NAME_DEFAULT = "￥";

    /**
     * Stores item as a new line in the small cart or, in combine mode, merges it into an existing
     * line. On a merge it changes the existing line and the argument itself is not stored.
     */
    private static void addSkuItem(JSONObject cart, JSONObject item, String productId, String skuId) throws Exception {
        JSONObject items = getCartItems(cart);
        if (items == null) {
            items = new JSONObject();
            cart.put("items", items);
        }

        // The id is assigned before any merge check, so a new line is stored under it; on a merge
        // this new id is dropped and the existing line keeps its own key.
        setItemId(item);
        String key = getItemId(item);
    	
    	JSONObject tempItem = null;
    	// Merging is only tried when the combine mode setting is "1"; otherwise every add creates
    	// a separate line, even for an identical SKU.
    	if(StringUtils.equals(OrderSystemArgusUtil.getCombineCartItemMode(),"1")){
    		Collection values =  items.getObjectMap().values();
    		Iterator iterator = values.iterator();
    		while(iterator.hasNext()){
    			Object o = iterator.next();
    			JSONObject jItem  = (JSONObject) o;
    			String pid = jItem.optString("productId");
    			String sid = jItem.optString("skuId");
    			// A match needs equal productId, skuId and objType. getObjType treats a blank
    			// objType as common, so a blank-typed item and an explicitly common item can
    			// merge.
    			if(StringUtils.equals(pid,productId)&&StringUtils.equals(skuId,sid)&&StringUtils.equals(getObjType(item),getObjType(jItem))){
    				tempItem = jItem;
    				break;
    			}
    		}
    	}
    	
        // No match was found, or merging is off: store the item as a new line.
        if (tempItem == null) {
            items.put(key, item);
            return;
        }


    	JSONObject jProduct = ProductFunction.getProduct(tempItem.optString("productId"));
    	// Combination products (combiType "1") merge only when their bomsAttrs selections agree;
    	// other products merge on product, SKU and type alone.
    	if(jProduct.optString("combiType").equals("1")){
    		boolean isSame = false;
    		JSONObject jTempBomsAttrs = tempItem.optJSONObject("bomsAttrs");
    		JSONObject jCurrBomsAttrs = item.optJSONObject("bomsAttrs");
    		// isSame starts true only when both items carry bomsAttrs and the existing one is
    		// non-empty, and once any check fails it stays false, because the inner test needs
    		// isSame already true. It ends true only when every key of the existing bomsAttrs is
    		// present in the new one with equal inner values; keys present only in the new item
    		// are not compared. Inner values are cast to String, so they must be strings.
    		if(jCurrBomsAttrs != null && jTempBomsAttrs !=null){
    			isSame = jTempBomsAttrs.length() > 0;
    			Iterator it = jTempBomsAttrs.getObjectMap().entrySet().iterator();
        		while(it.hasNext()){
        			Entry entry = (Entry) it.next();
        			String strKey = (String) entry.getKey();
        			JSONObject jValue = (JSONObject) entry.getValue();
        			JSONObject currValue = jCurrBomsAttrs.optJSONObject(strKey);
        			if(currValue != null){
        				Iterator itValue = jValue.getObjectMap().entrySet().iterator();
        				while(itValue.hasNext()){
        					Entry entry1 = (Entry) itValue.next();
        					String strKey1 = (String) entry1.getKey();
        					String jValue1 = (String) entry1.getValue();
        					String currValue1 = currValue.optString(strKey1);
        					if(isSame && jValue1.equals(currValue1)){
        						isSame = true;
        					}else {
        						isSame = false;
        					}
        				}
        			}else {
        				isSame = false;
        			}
        		}
    		}
    		// Different selections keep the new item as its own line under its new key.
    		if(isSame == false){
    			items.put(key, item);
        		return;
    		}
    	}
    	// Merge step: the amounts add up, e.g. existing 2 plus incoming 3 gives 5, and the
    	// incoming item's input-only attributes replace the existing line's.
    	int amount =  tempItem.optInt("amount")  + item.optInt("amount");
    	tempItem.put("inputOnlyAttrs", item.optJSONObject("inputOnlyAttrs"));
    	tempItem.put("inputOnlyAttrsValue", item.optString("inputOnlyAttrsValue"));
        tempItem.put("amount", amount);
    }

    /**
     * Sets the amount of the line found by the item's own id. Unlike addSkuItem it assigns no new
     * id, so the item must already carry one. A missing line is inserted as given, and a zero,
     * negative or absent amount leaves the existing amount unchanged. Returns false only when the
     * cart has no items object.
     */
    private static boolean updateSkuItem(JSONObject cart, JSONObject item, String productId, String skuId) throws Exception {
        JSONObject items = getCartItems(cart);
        if (items == null) {
            return false;
        }

        String key = getItemId(item);
        JSONObject tempItem = items.optJSONObject(key);
        if (tempItem == null) {
            items.put(key, item);
        } else {
            int amount = item.optInt("amount");
            if (amount > 0) {
                tempItem.put("amount", amount);
            }
        }
        return true;
    }

    /**
     * Delegates with the free-present switch set to true.
     */
    public static boolean addItem(JSONObject shoppingCart, JSONObject item) throws Exception {
        return addItem(shoppingCart, item, true);
    }

    /**
     * @param shoppingCart        购物车
     * @param item                购物车项对象
     */
    public static boolean addItem(JSONObject shoppingCart, JSONObject item, boolean addFreePresentSwitch) throws Exception {
        // Returns false without changes for a null cart or for an item lacking any of productId,
        // skuId, merchantId or cartType.
        if (shoppingCart == null) {
            return false;
        }

        String productId = item.optString("productId");
        String skuId = item.optString("skuId");
        String merchantId = item.optString("merchantId");
        String cartType = item.optString("cartType");

        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(merchantId) || StringUtils.isBlank(cartType)) {
            return false;
        }

        // Missing containers are created on demand: first the carts map, then the small cart keyed
        // by getSmallCartKey(merchantId, cartType). The new small cart records its merchantId and
        // cartType, which the stat methods use to filter by type.
        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            carts = new JSONObject();
            shoppingCart.put("carts", carts);
        }

        String key = getSmallCartKey(merchantId, cartType);
        JSONObject cart = getCart(carts, key);
        if (cart == null) {
            cart = new JSONObject();
            cart.put("merchantId", merchantId);
            cart.put("cartType", cartType);
            carts.put(key, cart);
        }

        addSkuItem(cart, item, productId, skuId);

        return true;
    }

    /**
     * Changes an existing line's amount. Unlike addItem it never creates the carts map or a small
     * cart, and it returns false when either is missing.
     */
    public static boolean updateItem(JSONObject shoppingCart, JSONObject item) throws Exception {
        if (shoppingCart == null) {
            return false;
        }
        String productId = item.optString("productId");
        String skuId = item.optString("skuId");
        String merchantId = item.optString("merchantId");
        String cartType = item.optString("cartType");

        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(merchantId) ||
                StringUtils.isBlank(cartType)) {
            return false;
        }

        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            return false;
        }

        String key = getSmallCartKey(merchantId, cartType);
        JSONObject cart = getCart(carts, key);
        if (cart == null) {
            return false;
        }

        return updateSkuItem(cart, item, productId, skuId);
    }

    /**
     * Deletes one line by item id, returning false if the carts map, small cart, items object or
     * line is missing.
     */
    private static boolean removeSkuItem(JSONObject shoppingCart, String merchantId, String cartType, String itemId) throws Exception {
        JSONObject carts = getAllCarts(shoppingCart);
        if (carts == null) {
            return false;
        }
        JSONObject cart = getCart(carts, merchantId, cartType);
        if (cart == null) {
            return false;
        }
        JSONObject items = getCartItems(cart);
        if (items == null) {
            return false;
        }
        String key = itemId;
        JSONObject tempItem = items.optJSONObject(key);
        if (tempItem == null) {
            return false;
        }
        items.remove(key);
        // After the last line goes, the small cart for this merchant and cart type no longer
        // exists, and a later addItem recreates it.
        if (items.length() == 0) {
            removeSmallCart(shoppingCart, merchantId, cartType);
        }
        return true;
    }

    /**
     * Unlike addItem, this also needs a non-blank item id, because the line is found by id;
     * productId and skuId are only checked for presence.
     */
    public static boolean removeItem(JSONObject shoppingCart, JSONObject item) throws Exception {
        if (shoppingCart == null) {
            return false;
        }

        String productId = item.optString("productId");
        String skuId = item.optString("skuId");
        String merchantId = item.optString("merchantId");
        String cartType = item.optString("cartType");
        String itemId = getItemId(item);

        if (StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(merchantId) ||
                StringUtils.isBlank(cartType) || StringUtils.isBlank(itemId)) {
            return false;
        }

        return removeSkuItem(shoppingCart, merchantId, cartType, itemId);
    }

    /**
     * Sums statCart results over every small cart whose cartType equals the argument. A null cart,
     * no carts or no matching small cart yields zero totals with the default currency symbol.
     */
    public static JSONObject statShoppingCartByCartType(JSONObject shoppingCart, String cartType) throws Exception {
        JSONObject stat = new JSONObject();
        String moneyTypeName = MONEY_TYPE_NAME_DEFAULT;
        int productAmount = 0;
        long totalProductPrice = 0;
        long totalSavedPrice = 0;

        if (shoppingCart != null) {
            String buyerUserId = shoppingCart.optString("userId");
            JSONObject carts = shoppingCart.optJSONObject("carts");
            if (carts != null) {
                Map cartsMap = carts.getObjectMap();
                Iterator cartsIt = cartsMap.entrySet().iterator();
                int first = 0;
                long hasErr = 0;
                while (cartsIt.hasNext()) {
                    Entry cartsEntry = (Entry) cartsIt.next();
                    JSONObject cart = (JSONObject) cartsEntry.getValue();

                    if (!cart.optString("cartType").equals(cartType)) {
                        continue;
                    }

                    // A positive hasErr in a per-cart stat ends the loop and returns a stat
                    // holding only hasErr, dropping the totals gathered so far.
                    JSONObject cartStat = statCart(buyerUserId, cart);
                    hasErr = cartStat.optLong("hasErr");
                    if (hasErr > 0) {
                        stat.put("hasErr", hasErr);
                        return stat;
                    }
                    productAmount += cartStat.optInt("productAmount");
                    totalProductPrice += cartStat.optLong("totalProductPrice");
                    totalSavedPrice += cartStat.optLong("totalSavedPrice");

                    // The currency name comes from the first matching cart only; names from later
                    // carts are ignored.
                    if (first == 0) {
                        moneyTypeName = cartStat.optString("moneyTypeName");
                        first++;
                    }
                }
            }
        }
        stat.put("moneyTypeName", moneyTypeName);
        stat.put("productAmount", productAmount);
        stat.put("totalProductPrice", totalProductPrice);
        stat.put("formatTotalProductPrice", PriceUtil.getMoneyValue(totalProductPrice));
        stat.put("totalSavedPrice", totalSavedPrice);
        stat.put("formatTotalSavedPrice", PriceUtil.getMoneyValue(totalSavedPrice));


        return stat;
    }

    /**
     * Stats for small carts of the common cart type.
     */
    public static JSONObject statShoppingCart(JSONObject shoppingCart) throws Exception {
        return statShoppingCartByCartType(shoppingCart, CartType.common.name());
    }

    /**
     * Prices one small cart. When the small cart has no items it returns an empty object with no
     * keys at all. Otherwise productAmount counts every item's amount, even for items that could
     * not be priced and so add nothing to the price totals.
     */
    public static JSONObject statCart(String buyerUserId, JSONObject jSmallCart) throws Exception {
        JSONObject stat = new JSONObject();
        String moneyTypeName = MONEY_TYPE_NAME_DEFAULT;
        int productAmount = 0;
        long totalProductPrice = 0;
        long totalSavedPrice = 0;

        if (jSmallCart != null) {
            JSONArray jAllItems = getAllCartItemsBySmallCart(jSmallCart);
            if (jAllItems == null || jAllItems.length() == 0) {
                return stat;
            }
            int length = jAllItems.length();
            int first = 0;
            int amount = 0;
            long lPresentPrice = 0;

            JSONObject jItem = null;
            JSONObject jAttrs = null;
            JSONObject jContext = null;
            JSONObject jRealPayPriceValue = null;

            String productId = null;
            String pMerchantId = null;
            String presentPrice = null;
            // Default pricing context, passed as the factory chain to PricePolicyHelper.
            String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";

            boolean useCard = false;
            // A useFamilyCard flag of "1" switches the context and enables the fallback to the
            // first price entry further down.
            if (StringUtils.isNotBlank(jSmallCart.optString("useFamilyCard")) && jSmallCart.optString("useFamilyCard").equals("1")) {
                priceContext = "{factories:[{factory:RPF,isBasePrice:true},{factory:FPF}]}";
                useCard = true;
            }
            // This check runs after the family-card one, so a reserve cart with the card flag gets
            // the reserve context while useCard stays true.
            if (jSmallCart.optString("cartType").equals(CartType.reserve.name())) {
                priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:BPF}]}";
            }
            List<JSONObject> prices = null;
            String currPriceContext = "";
            String skuId = null;

            for (int i = 0; i < length; i++) {
                jItem = jAllItems.optJSONObject(i);
                productId = jItem.optString("productId");
                jAttrs = jItem.optJSONObject("attrs");
                amount = jItem.optInt("amount");
                skuId = jItem.optString("skuId");
                pMerchantId = jItem.optString("merchantId");
                productAmount += amount;

                if (jItem.optBoolean("isCombiProduct")) {
                    // 套装组合商品：按会员价和省抵金额乘以数量累计
                    BigDecimal memberPrice = CombiProductUtil.getMemberPrice(CombiProductUtil.getCombiProduct(productId));
                    // A null member price leaves the item out of both totals. The member price is
                    // scaled by multiply100 before being multiplied by amount, while the saved
                    // price is multiplied by amount first; both orders give the same product.
                    if (memberPrice !=null) {
                        memberPrice = PriceUtil.multiply100(memberPrice);
                        memberPrice = memberPrice.multiply(new BigDecimal(amount));
                        totalProductPrice +=memberPrice.longValue();

                        BigDecimal totalSavedPrice_bd = CombiProductUtil.getTotalSavedPrice(CombiProductUtil.getCombiProduct(productId), buyerUserId, pMerchantId);
                        totalSavedPrice_bd = totalSavedPrice_bd.multiply(new BigDecimal(amount));
                        totalSavedPrice += PriceUtil.multiply100(totalSavedPrice_bd).longValue();
                    }
                } else {
                    // Items of the integral type get their own pricing context from
                    // getPriceContext; items of other types keep the cart's context.
                    currPriceContext = getPriceContext(getObjType(jItem), priceContext);
                    // Any isPresent key, whatever its value, marks a present item, which is priced
                    // from its own price field. Its cost is added to both totalProductPrice and
                    // totalSavedPrice, so it counts as fully saved. For example, price "5.00" with
                    // amount 2 gives "10.00", which is scaled by multiply100 and added to both
                    // totals. A price failing checkDoubleValue adds nothing.
                    if (jItem.has("isPresent")) {
                        presentPrice = jItem.getString("price");
                        if(checkDoubleValue(presentPrice)){
                            presentPrice = new BigDecimal(presentPrice).multiply(new BigDecimal(amount)).toString();
                            lPresentPrice = PriceUtil.multiply100(presentPrice);
                            totalProductPrice += lPresentPrice;
                            totalSavedPrice += lPresentPrice;
                        }
                    } else {
                        jContext = new JSONObject(currPriceContext);
                        jContext.put("attrs", jAttrs);
                        jContext.put("skuId", skuId);
                        Map cxt = jContext.getObjectMap();
                        // The list is read by position: entry 1 is the real-pay price and entry 0
                        // is the family-card fallback, so a non-empty list needs at least two
                        // entries or get(1) throws IndexOutOfBoundsException. A null or empty list
                        // skips the item with no error.
                        prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, pMerchantId, amount, cxt, "normalPricePolicy");
                        if (prices == null || prices.size() == 0) {
                            continue;
                        }
                        jRealPayPriceValue = prices.get(1);
                        // An empty real-pay entry skips the item unless useCard is set. In that
                        // case entry 0 is used, and if it is empty too the item is skipped.
                        if ((jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) && !useCard) {
                            continue;
                        }
                        if ((jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) && useCard) {
                            jRealPayPriceValue = prices.get(0);
                        }
                        if (jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) {
                            continue;
                        }
                        totalProductPrice += jRealPayPriceValue.optLong("totalPrice");
                        totalSavedPrice += jRealPayPriceValue.optLong("totalSavedPrice");
                        // The currency name comes from the first policy-priced item only;
                        // combination and present items never set it.
                        if (first == 0) {
                            moneyTypeName = jRealPayPriceValue.optString("moneyTypeName");
                            first++;
                        }
                    }


                }
            }

        }
        // A blank name, e.g. from a first priced entry with no moneyTypeName, falls back to the
        // default symbol.
        moneyTypeName = StringUtils.isBlank(moneyTypeName) ? MONEY_TYPE_NAME_DEFAULT : moneyTypeName;
        stat.put("moneyTypeName", moneyTypeName);
        stat.put("productAmount", productAmount);
        stat.put("totalProductPrice", totalProductPrice);
        stat.put("formatTotalProductPrice", PriceUtil.getMoneyValue(totalProductPrice));
        stat.put("totalSavedPrice", totalSavedPrice);
        stat.put("formatTotalSavedPrice", PriceUtil.getMoneyValue(totalSavedPrice));

        return stat;
    }

    /**
     * Prices a small cart like statCart, but present items add nothing to the price totals, though
     * their amounts still count in productAmount. It has no combination-product or reserve
     * handling and does not put skuId into the pricing context. Any pricing failure returns at
     * once with only hasErr set to 1, instead of skipping the item.
     */
    public static JSONObject statCartNotPresent(String buyerUserId, JSONObject jSmallCart) throws Exception {
        JSONObject stat = new JSONObject();
        String moneyTypeName = MONEY_TYPE_NAME_DEFAULT;
        int productAmount = 0;
        long totalProductPrice = 0;
        long totalSavedPrice = 0;


        JSONArray jAllItems = getAllCartItemsBySmallCart(jSmallCart);
        // With no items the returned object is empty, so it has no hasErr key either.
        if (jAllItems == null || jAllItems.length() == 0) {
            return stat;
        }
        int length = jAllItems.length();
        int first = 0;
        int amount = 0;
        long lPresentPrice = 0;

        JSONObject jItem = null;
        JSONObject jAttrs = null;
        JSONObject jContext = null;
        JSONObject jRealPayPriceValue = null;

        String productId = null;
        String pMerchantId = null;
        String presentPrice = null;
        String priceContext = "{factories:[{factory:MF,isBasePrice:true},{factory:RPF}]}";

        boolean useCard = false;
        if (StringUtils.isNotBlank(jSmallCart.optString("useFamilyCard"))
                && jSmallCart.optString("useFamilyCard").equals("1")) {
            priceContext = "{factories:[{factory:RPF,isBasePrice:true},{factory:FPF}]}";
            useCard = true;
        }
        List<JSONObject> prices = null;
        String currPriceContext = "";

        for (int i = 0; i < length; i++) {
            jItem = jAllItems.optJSONObject(i);
            productId = jItem.optString("productId");
            jAttrs = jItem.optJSONObject("attrs");
            amount = jItem.optInt("amount");

            pMerchantId = jItem.optString("merchantId");
            productAmount += amount;

            currPriceContext = getPriceContext(getObjType(jItem), priceContext);
            if (!jItem.has("isPresent")) {
                jContext = new JSONObject(currPriceContext);
                jContext.put("attrs", jAttrs);
                Map cxt = jContext.getObjectMap();
                prices = PricePolicyHelper.getPriceValueList(productId, buyerUserId, pMerchantId, amount, cxt, "normalPricePolicy");
                if (prices == null || prices.size() == 0) {
                    stat.put("hasErr", 1);
                    return stat;
                }
                jRealPayPriceValue = prices.get(1);
                if ((jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) && !useCard) {
                    stat.put("hasErr", 1);
                    return stat;
                }
                if ((jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) && useCard) {
                    jRealPayPriceValue = prices.get(0);
                }
                if (jRealPayPriceValue == null || jRealPayPriceValue.length() == 0) {
                    stat.put("hasErr", 1);
                    return stat;
                }
                totalProductPrice += jRealPayPriceValue.optLong("totalPrice");
                totalSavedPrice += jRealPayPriceValue.optLong("totalSavedPrice");
                if (first == 0) {
                    moneyTypeName = jRealPayPriceValue.optString("moneyTypeName");
                    first++;
                }
            }
        }
        // Unlike statCart, a blank moneyTypeName from the first priced entry is stored as it is.
        stat.put("moneyTypeName", moneyTypeName);
        stat.put("productAmount", productAmount);
        stat.put("totalProductPrice", totalProductPrice);
        stat.put("formatTotalProductPrice", PriceUtil.getMoneyValue(totalProductPrice));
        stat.put("totalSavedPrice", totalSavedPrice);
        stat.put("formatTotalSavedPrice", PriceUtil.getMoneyValue(totalSavedPrice));

        return stat;
    }

    /**
     * Returns the integral pricing context for the integral item type, and defaultValue for a
     * blank or any other type.
     */
    public static String getPriceContext(String cartItemType, String defaultValue) throws Exception {
        if (StringUtils.isBlank(cartItemType)) {
            return defaultValue;
        }
        if (OrderItemObjectType.integral.name().equals(cartItemType)) {
            return "{factories:[{factory:MF,isBasePrice:true},{factory:INPF}]}";
        }
        return defaultValue;
    }

    /**
     * Reads objType and falls back to the common type name when it is blank, so untyped items are
     * compared and priced as common items.
     */
    public static String getObjType(JSONObject jItem) throws Exception {
        String type = jItem.optString("objType");
        if (StringUtil.isBlank(type)) {
            return OrderItemObjectType.common.name();
        }
        return type;
    }

}
