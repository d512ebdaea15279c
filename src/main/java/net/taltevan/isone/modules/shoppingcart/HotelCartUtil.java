/*
 * Keeps hotel room items in the same carts, small cart and items JSON layout as CommonCartUtil,
 * and prices them. addItem checks the item, creates the carts map and small cart as needed, and
 * then addRoomItem stores the room under a hotelId_roomId key. getItem reads a room back with the
 * same key format. statCart prices the stored rooms through the room plan service and HotelUtil
 * and returns raw and formatted prices.
 */
package net.taltevan.isone.modules.shoppingcart;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.hotel.HotelUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class HotelCartUtil extends ShoppingCartUtil {


    /**
     * The items object from getCartItems is discarded and replaced by a new one on each call, so a
     * hotel small cart holds only the room added last.
     */
    private static void addRoomItem(JSONObject cart, JSONObject item, String hotelId, String roomId) throws Exception {
        JSONObject items = getCartItems(cart);
        items = new JSONObject();
        cart.put("items", items);

        String key = hotelId + "_" + roomId;
        items.put(key, item);
    }

    /**
     * Returns false for a null cart or for an item missing hotelId, roomId, merchantId or
     * cartType; otherwise it creates the carts map and small cart as needed and returns true.
     */
    public static boolean addItem(JSONObject shoppingCart, JSONObject item) throws Exception {
        if (shoppingCart == null) {
            return false;
        }

        String hotelId = item.optString("hotelId");
        String roomId = item.optString("roomId");
        String merchantId = item.optString("merchantId");
        String cartType = item.optString("cartType");

        if (StringUtils.isBlank(hotelId) || StringUtils.isBlank(roomId) ||
                StringUtils.isBlank(merchantId) || StringUtils.isBlank(cartType)) {
            return false;
        }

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

        addRoomItem(cart, item, hotelId, roomId);

        return true;
    }

    public static JSONObject getItem(JSONObject items, String hotelId, String roomId) throws Exception {
        if (items == null) {
            return null;
        }
        // The key format must match the one addRoomItem writes, e.g. hotel "h1" and room "r2" give
        // "h1_r2".
        String key = hotelId + "_" + roomId;
        return items.optJSONObject(key);
    }


    /**
     * Each priced item overwrites the three values instead of adding to them, so the result
     * reflects the last item whose price came back isOK. An item that fails leaves the earlier
     * values in place, and with no items object an empty stat is returned.
     */
    public static JSONObject statCart(String buyerUserId, JSONObject cart) throws Exception {
        JSONObject stat = new JSONObject();


        long averagePrice = 0;
        long totalPrice = 0;
        long totalUnitPrice = 0;

        JSONObject items = getCartItems(cart);
        if (items == null)
            return stat;

        Map itemsMap = items.getObjectMap();
        Iterator it = itemsMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
            JSONObject item = (JSONObject) entry.getValue();

            String roomId = item.optString("roomId");
            int amount = item.optInt("amount");
            String beginDate = item.optString("beginDate");
            String endDate = item.optString("endDate");

            // The price depends on the item's room plan, its stay dates and the buyer.
            JSONObject jRoomPlan = IsoneModulesEngine.roomPlanService.getRoomPlan(roomId);
            JSONObject jPrice = HotelUtil.getOneRoomPrice(jRoomPlan, beginDate, endDate, buyerUserId);

            boolean isOK = jPrice.optBoolean("isOK");
            if (isOK) {
                averagePrice = jPrice.optLong("averagePrice");
                totalUnitPrice = jPrice.optLong("totalUnitPrice");
                // totalPrice is the per-room total times the room count, e.g. totalUnitPrice 30000
                // with amount 2 gives 60000.
                totalPrice = totalUnitPrice * amount;

            }
        }

        stat.put("averagePrice", averagePrice);
        stat.put("totalUnitPrice", totalUnitPrice);
        stat.put("totalPrice", totalPrice);
        stat.put("formatAveragePrice", PriceUtil.getMoneyValue(averagePrice, false));
        stat.put("formatTotalUnitPrice", PriceUtil.getMoneyValue(totalUnitPrice, false));
        stat.put("formatTotalPrice", PriceUtil.getMoneyValue(totalPrice, false));


        return stat;
    }


}
