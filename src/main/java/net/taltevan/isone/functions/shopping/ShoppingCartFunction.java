/*
 * Reads the visitor's shopping cart through the order engine and reshapes its "carts" object,
 * which maps a key to one sub-cart per merchant and cart type. getMyShoppingCart keeps only the
 * common-type carts, in key order. getAllShoppingCarts lists every cart. getSmallCart finds or
 * creates a sub-cart under the key merchantId_cartType. The first two methods print and swallow
 * any exception.
 */
package net.taltevan.isone.functions.shopping;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.shoppingcart.bean.CartType;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingCartFunction {

	public static ConcurrentHashMapExt getMyShoppingCart(
			HttpServletRequest request,
			HttpServletResponse response,
			boolean createNew) {
		// The model stays empty when no cart comes back, so callers can test for the
		// "shoppingCart" key.
		ConcurrentHashMapExt model =new ConcurrentHashMapExt();
		JSONObject shoppingCart = null;
		try {
			shoppingCart = IsoneOrderEngine.shoppingCart.getShoppingCart(request, response, createNew);		//取得个人购物车
			//获取购物车
			if (shoppingCart != null) {
				model.put("shoppingCart",shoppingCart);
				JSONObject carts= shoppingCart.optJSONObject("carts");			//商户ID ，微商，自营店等类型的购物车
				//获取商户和购物车类型为普通商品的购物车
				if (carts != null) {
					// The TreeMap sorts the kept carts by key, which gives a stable iteration
					// order.
					TreeMap treeMap = new TreeMap();
					Set cartsSet = carts.getObjectMap().entrySet();
					Iterator cartsIt = cartsSet.iterator();
					while (cartsIt.hasNext()) {
						Map.Entry cartsEntry = (Map.Entry) cartsIt.next();
						String key = (String) cartsEntry.getKey();
						JSONObject cart = (JSONObject) cartsEntry.getValue();
						String cartType= cart.optString("cartType");
						//只获取购物车类型为普通商品的购物车
						if(!cartType.equals(CartType.common.name())){
							continue;
						}
						treeMap.put(key,cart);
					}
					model.put("carts", treeMap);
				}
					//删除购物车键值
				else{
					// Without a carts object, the shopping cart is removed again, so the model is
					// returned empty.
					model.remove("shoppingCart");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	    return model;
	}
	
	public static JSONArray getAllShoppingCarts(
			HttpServletRequest request,
			HttpServletResponse response,
			boolean createNew){
		JSONArray model = new JSONArray();
		JSONObject shoppingCart = null;
		try {
			shoppingCart = IsoneOrderEngine.shoppingCart.getShoppingCart(request, response, createNew);		//取得个人购物车
			//获取购物车
			if (shoppingCart != null) {
				JSONObject carts= shoppingCart.optJSONObject("carts");			//商户ID ，微商，自营店等类型的购物车
				//获取所有类型的购物车
				if (carts != null) {
					Set cartsSet = carts.getObjectMap().entrySet();
					Iterator cartsIt = cartsSet.iterator();
					// Carts are appended in the carts map's own iteration order, with no filtering
					// by type.
					while (cartsIt.hasNext()) {
						Map.Entry cartsEntry = (Map.Entry) cartsIt.next();
						String key = (String) cartsEntry.getKey();
						JSONObject cart = (JSONObject) cartsEntry.getValue();
						model.put(cart);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	public static JSONObject getSmallCart(JSONObject carts,String merchantId,String cartType) throws Exception{
		// For example, merchant "m1" with type "common" uses the key "m1_common".
		String key = merchantId + "_" + cartType;
		JSONObject cart = carts.optJSONObject(key);
		if (cart == null) {
			cart = new JSONObject();
			cart.put("merchantId", merchantId);
			cart.put("cartType",cartType);
			// The new cart is stored in the caller's carts object, so that object is changed and
			// later lookups with the same key return this same instance.
			carts.put(key, cart);
		}
		return cart;
	}
	
	/**
	 * Passes the lookup straight to the merchant payment service; its exceptions propagate to the
	 * caller.
	 */
	public static JSONObject getMerchantPayment(String paymentId) throws Exception{
		JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
		return jPayment;
	}
	
}
