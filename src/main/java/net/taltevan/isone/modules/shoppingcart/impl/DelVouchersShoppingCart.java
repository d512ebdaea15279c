/*
 * Manages per-user, per-merchant carts stored as JSON in the pigeon flex object store, as well as
 * anonymous carts whose id lives in the "delVouchersCart" cookie. The request-based
 * getShoppingCart chooses between them. Visitors who are not logged in use the cookie cart, and a
 * logged-in user's cookie cart, when one exists, is re-saved under the user-and-merchant id.
 * Cookie carts are stored as "dvCart_<number>" and user carts as
 * "<userId>@<merId>_DVShoppingCart".
 */
package net.taltevan.isone.modules.shoppingcart.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.shoppingcart.IShoppingCart;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.isone.modules.user.cookie.CookieService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DelVouchersShoppingCart implements IShoppingCart {

    IPigeonEngine pigeon;

    /**
     * Draws the next number from the "DVShoppingCart" sequence, e.g. 17 gives "dvCart_17", which
     * is the only form isCookieCartId accepts.
     */
    public String getNewId() throws Exception {
        return "dvCart_" + pigeon.getIdGenerator().getId("DVShoppingCart");
    }
    
    /**
     * For example, user "u1" and merchant "m9" give "u1@m9_DVShoppingCart", so each user has a
     * separate cart for each merchant.
     */
    public String getId(String userId,String merId) throws Exception {
        return userId + "@"+merId+"_DVShoppingCart";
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
     * A stored cart is returned unchanged. A missing one is created with id, userId and merId when
     * createNew is true; otherwise null is returned.
     */
    public JSONObject getShoppingCart(String userId, String merId, boolean createNew) throws Exception {
        String id = this.getId(userId,merId);
        JSONObject jShoppingCart = getShoppingCart(id);
        if (jShoppingCart == null) {
            if (createNew) {
                jShoppingCart = new JSONObject();
                jShoppingCart.put("id", id);
                jShoppingCart.put("userId", userId);
                jShoppingCart.put("merId", merId);
                pigeon.getFlexObjectFactory().saveContent(id, jShoppingCart.toString());
                return jShoppingCart;
            } else {
                return jShoppingCart;
            }
        } else {
            return jShoppingCart;
        }
    }

    public JSONObject getShoppingCart(HttpServletRequest request, HttpServletResponse response,String merId, boolean createNew) throws Exception {
        String userId = LoginSessionUtils.getFrontendLoginUserId(request);
        if(StringUtils.isBlank(userId)){
            return getShoppingCartFromCookie(request,response,createNew);
        }else{
            // A cookie cart takes precedence. Its stored copy is deleted, and it is saved under
            // the user's id without any merge, replacing whatever was stored there. createNew
            // matters only when there is no cookie cart.
            JSONObject jShoppingCart = getShoppingCartFromCookie(request,response,false);
            if (jShoppingCart == null) {
                jShoppingCart = getShoppingCart(userId,merId,createNew);
            }else{
                this.deleteShoppingCart(jShoppingCart.optString("id"));
                String id = this.getId(userId,merId);
                jShoppingCart.put("id",id);
                jShoppingCart.put("userId",userId);
                jShoppingCart.put("merId",merId);
                this.updateShoppingCart(jShoppingCart);
            }
            return jShoppingCart;
        }
    }

    private JSONObject getShoppingCartFromCookie(HttpServletRequest request, HttpServletResponse response, boolean createNew) throws Exception {
        String cookieName = COOKIE_NAME;
        String cartId = CookieService.getCookieValueByName(request,cookieName);
        // A cookie value that is not in the dvCart_ form is treated as absent, so it is never used
        // as a storage key.
        if (StringUtils.isNotBlank(cartId) && !isCookieCartId(cartId)) {
            cartId = null;
        }
        if (StringUtils.isBlank(cartId)) {
            if (createNew) {
                cartId = getNewId();
                CookieService.addCookie(cookieName, cartId, response);
                JSONObject jShoppingCart = new JSONObject();
                jShoppingCart.put("id", cartId);
                pigeon.getFlexObjectFactory().saveContent(cartId, jShoppingCart.toString());
                return jShoppingCart;
            } else {
                return null;
            }
        } else {
            // When the cookie names a cart that is no longer stored, createNew replaces the cookie
            // with a fresh id and cart; otherwise null is returned.
            JSONObject jShoppingCart = this.getShoppingCart(cartId);
            if (jShoppingCart == null && createNew) {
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
    public void updateShoppingCart(JSONObject jShoppingCart) throws Exception {
        // A cart without "id" makes getString throw, and a blank id is not saved.
        String id = jShoppingCart.getString("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(id, jShoppingCart.toString());
    }

    @Override
    public void deleteUserShoppingCart(String userId) throws Exception {

    }

    @Override
    public void deleteShoppingCart(String id) throws Exception {
        // Reads first, so nothing is written for an id with no stored cart; otherwise null content
        // is saved under the id.
        JSONObject jShoppingCart = this.getShoppingCart(id);
        if (jShoppingCart == null) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public String getNewCartItemId() throws Exception {
        return null;
    }

    /**
     * Accepts only the prefix followed by at least one digit: "dvCart_17" passes, while "dvCart_"
     * and "cart_17" fail.
     */
    private static boolean isCookieCartId(String cartId) {
        String prefix = "dvCart_";
        if (!cartId.startsWith(prefix)) {
            return false;
        }
        String num = cartId.substring(prefix.length());
        return StringUtils.isNotEmpty(num) && StringUtils.isNumeric(num);
    }

    static final String COOKIE_NAME = "delVouchersCart";
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}
