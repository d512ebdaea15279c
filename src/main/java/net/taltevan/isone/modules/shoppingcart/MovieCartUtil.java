/*
 * Stores movie-seat items in a JSON shopping cart whose "carts" object holds small carts keyed by
 * merchant and cart type, each with an "items" object keyed by a composite seat key. addItem and
 * removeItem first check seven required fields, then find or create the nested objects. getItemKey
 * builds the one key that add, remove and lookup all share, so all three must agree on it.
 * removeSkuItem hands a small cart to removeSmallCart once its last item is gone. statCart sums
 * unit price times amount over one small cart's items.
 */
package net.taltevan.isone.modules.shoppingcart;

import java.util.Iterator;
import java.util.Map;

import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MovieCartUtil extends ShoppingCartUtil {

	/**
	 * Joins the five ids with underscores after stripping every colon from the seat number, e.g.
	 * ("c1","m2","r3","a4","5:12") gives "c1_m2_r3_a4_512". Add, remove and getItem all derive
	 * keys here, so changing the format leaves items already stored under the old keys
	 * unreachable.
	 */
	public static String getItemKey(String cinemaId, String movieId, String roomId, String arrangeId, String seatNum) {
		seatNum = seatNum.replace(":", "");
		return cinemaId + "_" + movieId + "_" + roomId + "_" + arrangeId + "_" + seatNum;
	}
	
	/**
	 * Writes the item under its seat key and overwrites any item already there, so adding the same
	 * seat twice keeps one entry. The item is given that key as its "id", and the items object is
	 * created on first use.
	 */
	private static void addSeatNumItem(JSONObject cart, JSONObject item, String cinemaId, String movieId, String roomId, String arrangeId, String seatNum)
			  throws Exception {
		JSONObject items = getCartItems(cart);
		if (items == null) {
			items = new JSONObject();
			cart.put("items", items);
		}
		String key = getItemKey(cinemaId, movieId, roomId, arrangeId, seatNum);
		item.put("id", key);
		items.put(key, item);
	}
	
	/**
	 * Returns false and changes nothing when the cart is null or any required field is blank.
	 * Otherwise the carts container and the small cart for merchantId and cartType are created as
	 * needed, with the new small cart recording those two values, and then the item is stored.
	 */
	public static boolean addItem(JSONObject shoppingCart, JSONObject item) throws Exception {
		if (null == shoppingCart) {
			return false;
		}
		
		String cinemaId = item.optString("cinemaId");
		String movieId = item.optString("movieId");
		String roomId = item.optString("roomId");
		String arrangeId = item.optString("arrangeId");
		String merchantId = item.optString("merchantId");
		String cartType = item.optString("cartType");
		String seatNum = item.optString("seatNum"); // 选中的座位号
        if (StringUtils.isBlank(cinemaId) || StringUtils.isBlank(movieId) || StringUtils.isBlank(roomId)
        		|| StringUtils.isBlank(arrangeId) || StringUtils.isBlank(merchantId) || StringUtils.isBlank(cartType)
        		|| StringUtils.isBlank(seatNum)) {
        	return false;
        }
		
		JSONObject carts = getAllCarts(shoppingCart);
		if (carts == null) {
			carts = new JSONObject();
			shoppingCart.put("carts", carts);
		}
		
		// 获取小购物车
		String key = getSmallCartKey(merchantId, cartType);
		JSONObject cart = getCart(carts, key);
		if (null == cart) {
			cart = new JSONObject();
			cart.put("merchantId", merchantId);
			cart.put("cartType", cartType);
			carts.put(key, cart);
		}
		
		addSeatNumItem(cart, item, cinemaId, movieId, roomId, arrangeId, seatNum);
		return true;
	}
	
	/**
	 * Requires the same seven fields as addItem, because both the small cart and the item key are
	 * located from them; the other fields of the item are ignored.
	 */
	public static boolean removeItem(JSONObject shoppingCart, JSONObject item) throws Exception {
		if (null == shoppingCart) {
			return false;
		}
		String cinemaId = item.optString("cinemaId"); // 影院ID
		String movieId = item.optString("movieId"); // 电影ID
		String roomId = item.optString("roomId"); // 放映厅ID
		String arrangeId = item.optString("arrangeId");
		String merchantId = item.optString("merchantId"); // 商户系统账号
		String cartType = item.optString("cartType"); //购物车类型
		String seatNum = item.optString("seatNum"); // 选中的座位号
		
        if (StringUtils.isBlank(cinemaId) || StringUtils.isBlank(movieId) || StringUtils.isBlank(roomId)
        		|| StringUtils.isBlank(arrangeId) || StringUtils.isBlank(merchantId) || StringUtils.isBlank(cartType)
        		|| StringUtils.isBlank(seatNum)) {
        	return false;
        }
		return removeSkuItem(shoppingCart, merchantId, cartType, cinemaId, movieId, roomId, arrangeId, seatNum);
	}
	
	/**
	 * 从购物车(shoppingCart)中删除一个电影跟座位号相同的项
	 * 
	 * @param shoppingCart 购物车
	 * @return 删除成功返回true，否则返回false，且shoppingCart不变
	 * @throws Exception
	 */
	private static boolean removeSkuItem(JSONObject shoppingCart, String merchantId, String cartType, String cinemaId, String movieId, String roomId, String arrangeId, String seatNum) throws Exception {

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
		
		String key = getItemKey(cinemaId, movieId, roomId, arrangeId, seatNum);
		JSONObject tempItem = items.optJSONObject(key);
		if (null == tempItem) {
			return false;
		}
		
		items.remove(key);
		
		// Once the small cart has no items left, it is passed to removeSmallCart. A later add
		// therefore starts a fresh small cart that holds only merchantId and cartType.
		if (items.length() == 0) {
			removeSmallCart(shoppingCart, merchantId, cartType);
		}
		
		return true;
	}
		
	/**
	 * Returns null for null items or when nothing is stored under the derived key; unlike addItem,
	 * the fields are not checked for blank values first.
	 */
	public static JSONObject getItem(JSONObject items, String cinemaId, String movieId, String roomId, String arrangeId, String seatNum) throws Exception {
		if (null == items) {
			return null;
		}
		String key = getItemKey(cinemaId, movieId, roomId, arrangeId, seatNum);
		return items.optJSONObject(key);
	}
	
	/**
	 * Returns an empty object, without totalPrice, when the cart has no items. Each item adds
	 * unitPrice times amount, and optLong and optInt count a missing field as zero, e.g. items of
	 * 1500 x 2 and 800 x 1 give 3800. The formatted copy comes from PriceUtil.getMoneyValue with
	 * its second argument false.
	 */
	public static JSONObject statCart(JSONObject cart) throws Exception {
		JSONObject stat = new JSONObject();
		long totalPrice = 0; // 购物车的总价
		
		JSONObject items = getCartItems(cart);
		if (null == items) {
			return stat;
		}
		
		Map itemsMap = items.getObjectMap();
        Iterator it = itemsMap.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry entry = (Map.Entry) it.next();
        	JSONObject item = (JSONObject)entry.getValue();
        	long unitPrice = item.optLong("unitPrice");
        	int amount = item.optInt("amount");
        	totalPrice += unitPrice * amount;
        }
        
        stat.put("totalPrice", totalPrice);
        stat.put("formatTotalPrice", PriceUtil.getMoneyValue(totalPrice, false));
		
		return stat;
	}

}
