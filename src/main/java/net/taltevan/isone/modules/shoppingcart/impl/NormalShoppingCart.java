/*
 * Stores shopping carts as JSON strings in the pigeon flex object store. A cart is either
 * anonymous, with its id kept in the "cart" session value, or per-user, stored under
 * "<userId>_ShoppingCart". The request-based getShoppingCart decides which one applies, merges an
 * anonymous cart into the user's cart through ShoppingCartUtil, and then runs
 * ShoppingCartUtil.filterShoppingCartItems, saving only when that reports a change. Cart ids can
 * also be filed into per-day sorted lists named by date.
 */
package net.taltevan.isone.modules.shoppingcart.impl;

import java.sql.Timestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.shoppingcart.IShoppingCart;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartConstant;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalShoppingCart implements IShoppingCart {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Ids take the form "cart_<n>", drawing n from the "ShoppingCart" sequence.
     */
    public String getNewId() throws Exception {
        return "cart_" + pigeon.getIdGenerator().getId("ShoppingCart");
    }

    public String getId(String userId) throws Exception {
        return userId + "_ShoppingCart";
    }

    /**
     * Anonymous visitors get the session cart, which is created when createNew is true. For a
     * logged-in user, an absent or empty session cart falls back to the user cart. Otherwise the
     * two carts are merged, the stored copy under the merged cart's id is deleted, and the result
     * is re-keyed to the user id and saved.
     */
    public JSONObject getShoppingCart(HttpServletRequest request, HttpServletResponse response, boolean createNew) throws Exception {
        JSONObject jShoppingCart = null;

        String userId = LoginSessionUtils.getFrontendLoginUserId(request);
        if (StringUtils.isBlank(userId)) {
            jShoppingCart = getShoppingCartFromCookie(request, response, createNew);
        } else {
            jShoppingCart = getShoppingCartFromCookie(request, response, false);
            if (jShoppingCart == null || jShoppingCart.length() == 0) {
                jShoppingCart = this.getShoppingCart(userId, createNew);
            } else {
                JSONObject jOldShoppingCart = this.getShoppingCart(userId, createNew);
                jShoppingCart = ShoppingCartUtil.mergeShoppingCart(jShoppingCart, jOldShoppingCart);
                this.deleteShoppingCart(jShoppingCart.optString("id"));
                String id = this.getId(userId);
                jShoppingCart.put("id", id);
                jShoppingCart.put("userId", userId);
                this.updateShoppingCart(jShoppingCart);
            }
        }
        // Runs on every path, so any cart returned here has been filtered; the extra save happens
        // only when filtering changed the cart.
        boolean isUpdated = ShoppingCartUtil.filterShoppingCartItems(jShoppingCart);
        if (isUpdated) {
            this.updateShoppingCart(jShoppingCart);
        }

        return jShoppingCart;
    }

    private JSONObject getShoppingCartFromCookie(HttpServletRequest request, HttpServletResponse response, boolean createNew) throws Exception {
        String cookieName = "cart";
        // The cart id is read from, and written to, the session service under "cart".
        String cartId = IsoneBaseEngine.sessionService.getSessionValue(cookieName, request);
        if (StringUtils.isBlank(cartId)) {
            if (createNew) {
                cartId = getNewId();
                // Loads and caches the configured save time in ShoppingCartConstant before the
                // session value is written; the returned value is discarded.
                ShoppingCartConstant.getShoppingCartSaveTime();
                IsoneBaseEngine.sessionService.addSessionValue(cookieName, cartId, request, response);
                JSONObject jShoppingCart = new JSONObject();
                jShoppingCart.put("id", cartId);
                pigeon.getFlexObjectFactory().saveContent(cartId, jShoppingCart.toString());
                return jShoppingCart;
            } else {
                return null;
            }
        } else {
            // A session id whose cart is gone is replaced with a new one only when createNew is
            // true; otherwise null is returned.
            JSONObject jShoppingCart = this.getShoppingCart(cartId);
            if (jShoppingCart == null && createNew) {
                cartId = getNewId();
                ShoppingCartConstant.getShoppingCartSaveTime();
                IsoneBaseEngine.sessionService.addSessionValue(cookieName, cartId, request, response);
                jShoppingCart = new JSONObject();
                jShoppingCart.put("id", cartId);
                pigeon.getFlexObjectFactory().saveContent(cartId, jShoppingCart.toString());
            }
            return jShoppingCart;
        }
    }

    @Override
    public JSONObject getShoppingCart(String cartId) throws Exception {
        if (StringUtils.isBlank(cartId)) {
            return null;
        }

        String s = pigeon.getFlexObjectFactory().getContent(cartId);
        JSONObject jShoppingCart = null;
        if (StringUtils.isNotBlank(s)) {
            jShoppingCart = new JSONObject(s);
        }
        return jShoppingCart;
    }

    /**
     * An absent or empty stored cart counts as missing. With createNew, it is replaced by a saved
     * cart holding id and userId; without it, the null or empty object is returned as it is.
     */
    public JSONObject getShoppingCart(String userId, boolean createNew) throws Exception {
        String id = this.getId(userId);
        JSONObject jShoppingCart = getShoppingCart(id);
        if (jShoppingCart == null || jShoppingCart.length() == 0) {
            if (createNew) {
                jShoppingCart = new JSONObject();
                jShoppingCart.put("id", id);
                jShoppingCart.put("userId", userId);
                pigeon.getFlexObjectFactory().saveContent(id, jShoppingCart.toString());
                return jShoppingCart;
            } else {
                return jShoppingCart;
            }
        } else {
            return jShoppingCart;
        }
    }

    @Override
    public void updateShoppingCart(JSONObject jShoppingCart) throws Exception {
        // Uses optString, so a cart without "id" is skipped instead of raising an error.
        if (jShoppingCart == null) {
            return;
        }
        String id = jShoppingCart.optString("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(id, jShoppingCart.toString());
    }

    @Override
    public void deleteUserShoppingCart(String userId) throws Exception {
        JSONObject jShoppingCart = this.getShoppingCart(userId, false);
        if (jShoppingCart == null) {
            return;
        }
        String id = this.getId(userId);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public void deleteShoppingCart(String id) throws Exception {
        // Writes null content only for an id that currently holds a cart.
        JSONObject jShoppingCart = this.getShoppingCart(id);
        if (jShoppingCart == null) {
            return;
        }

        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    /**
     * Formats the day, given in milliseconds, as yyyyMMdd and appends "_DayShoppingCarts", so each
     * calendar day gets its own list.
     */
    public String getListName(long dayTime) throws Exception {
        String yyyymmdd = DateUtil.getStringDate(new Timestamp(dayTime), "yyyyMMdd");
        return yyyymmdd + "_DayShoppingCarts";
    }

    public ISortList getList(long dayTime) throws Exception {
        String listName = this.getListName(dayTime);
        return this.pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Adds objId to that day's list with the millisecond value as its sort key. Any failure is
     * printed and swallowed, so callers are never told that the add failed.
     */
    public void add2List(String objId, long dayTime) {
        try {
            ISortList isList = this.getList(dayTime);
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(String.valueOf(dayTime));
            isList.add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getNewCartItemId() throws Exception {
        return ShoppingCartUtil.getCartItemKey("", "", "");
    }
}
