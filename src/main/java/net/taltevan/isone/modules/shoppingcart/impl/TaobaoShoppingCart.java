/*
 * Keeps shopping carts as JSON text in the pigeon engine's flex object store, keyed by string ids.
 * Anonymous carts get generated "cart_<n>" ids carried in a cookie, while user carts use a key
 * derived from the user id; both kinds are read through getShoppingCart(String) and written with
 * saveContent, and deleting stores null under the key. It also adds objects to per-day sorted
 * lists named from a yyyyMMdd date and builds cart item ids from the same id generator. setPigeon
 * must be called before any method that reaches the engine.
 */
package net.taltevan.isone.modules.shoppingcart.impl;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.shoppingcart.IShoppingCart;
import net.taltevan.isone.modules.user.cookie.CookieService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TaobaoShoppingCart implements IShoppingCart{

	IPigeonEngine pigeon;

	public void setPigeon(final IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * Takes the next number from the generator's "ShoppingCart" counter, e.g. 42 gives "cart_42";
	 * the "cart_" prefix is what the cookie path checks for.
	 */
	public String getNewId() throws Exception {
		return "cart_"+pigeon.getIdGenerator().getId("ShoppingCart");
	}

	/**
	 * User cart key, e.g. "u7" gives "u7_ShoppingCart"; it has no "cart_" prefix, so such an id
	 * found in the cookie is not accepted as an anonymous cart.
	 */
	public String getId( final String userId) throws Exception {

		return userId+"_ShoppingCart";
	}

	public JSONObject getShoppingCart(final HttpServletRequest request,
			final HttpServletResponse response,
			final boolean createNew) throws Exception
	{
		return getShoppingCartFromCookie(request,response,createNew);
	}

	private JSONObject getShoppingCartFromCookie(final HttpServletRequest request,
			final HttpServletResponse response,
			final boolean createNew) throws Exception{

		final String cookieName = "taobaocart";
		String cartId = CookieService.getCookieValueByName(request, cookieName);
		// A missing, blank or non-"cart_" cookie value counts as no cart: with createNew a fresh
		// cart holding only its id is stored and the cookie set, otherwise null is returned.
		if (StringUtils.isBlank(cartId) || !cartId.startsWith("cart_")){
			if (createNew){
				cartId = getNewId();
				CookieService.addCookie(cookieName, cartId, response);
				final JSONObject jShoppingCart = new JSONObject();
				jShoppingCart.put("id", cartId);
				pigeon.getFlexObjectFactory().saveContent(cartId, jShoppingCart.toString());
				return jShoppingCart;
			}
			return null;
		}else{
			JSONObject jShoppingCart = this.getShoppingCart(cartId);
			// The cookie names a cart whose stored content is missing or blank: with createNew a
			// new id replaces it and the cookie is rewritten; without it, null is returned.
			if (jShoppingCart == null && createNew){
				cartId = getNewId();
				CookieService.addCookie(cookieName, cartId, response);
				jShoppingCart = new JSONObject();
				jShoppingCart.put("id", cartId);
				pigeon.getFlexObjectFactory().saveContent(cartId, jShoppingCart.toString());
			}
			return jShoppingCart;
		}
	}

	@Override
	public JSONObject getShoppingCart(final String cartId) throws Exception {
		if (StringUtils.isBlank(cartId)){
			return null;
		}
		final String s = pigeon.getFlexObjectFactory().getContent(cartId);
		JSONObject jShoppingCart = null;
		// Blank stored content yields null, the same as a blank id.
		if (StringUtils.isNotBlank(s)){
			jShoppingCart = new JSONObject(s);
		}
		return jShoppingCart;
	}

	public JSONObject getShoppingCart(final String userId,final boolean createNew) throws Exception{
		final String id = this.getId(userId);
		JSONObject jShoppingCart = this.getShoppingCart(id);
		// New user carts record userId as well, while cookie carts hold only id.
		if (jShoppingCart == null && createNew){
			jShoppingCart = new JSONObject();
			jShoppingCart.put("id", id);
			jShoppingCart.put("userId", userId);
			pigeon.getFlexObjectFactory().saveContent(id, jShoppingCart.toString());
			return jShoppingCart ;
		}
		return jShoppingCart;
	}

	@Override
	public void updateShoppingCart(final JSONObject jShoppingCart) throws Exception {
		// The id field is the storage key, so it must already be on the object; a blank id means
		// nothing is saved.
		final String id = jShoppingCart.getString("id");
		if (StringUtils.isBlank(id)){
			return ;
		}
		pigeon.getFlexObjectFactory().saveContent(id,jShoppingCart.toString());
	}


	@Override
	public void deleteUserShoppingCart(final String userId) throws Exception{
		// Looking the cart up first means a user with no stored cart causes no write; an existing
		// one is overwritten with null content.
		final JSONObject jShoppingCart = this.getShoppingCart(userId, false);
		if (jShoppingCart == null){
			return;
		}
		final String id = getId(userId);
		pigeon.getFlexObjectFactory().saveContent(id, null);
	}

	@Override
	public void deleteShoppingCart(final String id) throws Exception{
		final JSONObject jShoppingCart = this.getShoppingCart(id);
		if (jShoppingCart == null){
			return;
		}
		pigeon.getFlexObjectFactory().saveContent(id, null);
		return ;
	}

	public String getListName(final long dayTime) throws Exception{
		// The day's date formatted with the yyyyMMdd pattern, followed by "_DayShoppingCarts".
		final String yyyymmdd = DateUtil.getStringDate(new Timestamp(dayTime), "yyyyMMdd");
		return yyyymmdd+"_DayShoppingCarts";
	}

	public ISortList getList(final long dayTime) throws Exception{
		final String listName = getListName(dayTime);
		return pigeon.getListFactory().getList(listName,true);
	}

	/**
	 * Adds objId to that day's list with the raw millisecond dayTime as its key; any failure is
	 * printed and swallowed, so callers get no signal.
	 */
	public void add2List(final String objId,final long dayTime){
		try{
			final ISortList isList = this.getList(dayTime);
			final SortListObject sobj = new SortListObject();
			sobj.setObjid(objId);
			sobj.setKey(String.valueOf(dayTime));
			isList.add(sobj);
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The counter name and the id prefix are the same string, so a generated 7 gives
	 * "cartItem_f_7".
	 */
	public String getNewCartItemId()throws Exception{
		final StringBuffer sb = new StringBuffer();
		sb.append("cartItem_f");
		final long newItemId = pigeon.getIdGenerator().getId(sb.toString());
		sb.append("_");
		sb.append(newItemId);
		return sb.toString();
	}
}
