/*
 * Keeps one back-end shopping cart per user as a JSON string in the pigeon engine's flex object
 * store, keyed by the user id plus "_ShoppingCart_B". Reads parse the stored string, writes
 * serialize the whole object back under its "id", and deletion stores null under the key. The
 * engine must be injected through setPigeon before any other method is called.
 */
package net.taltevan.isone.modules.shoppingcart.impl;

import net.taltevan.isone.modules.shoppingcart.IShoppingCart;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BackEndShoppingCart implements IShoppingCart {
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getId(String userId) throws Exception {
        return userId + "_ShoppingCart_B";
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
     * Returns the stored cart. When none is stored, a new cart holding only id and userId is saved
     * and returned if createNew is true; otherwise the method returns null.
     */
    public JSONObject getShoppingCart(String userId, boolean createNew) throws Exception {
        String id = this.getId(userId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            if (createNew) {
                JSONObject jShoppingCart = new JSONObject();
                jShoppingCart.put("id", id);
                jShoppingCart.put("userId", userId);
                pigeon.getFlexObjectFactory().saveContent(id, jShoppingCart.toString());
                return jShoppingCart;
            } else {
                return null;
            }
        } else {
            return new JSONObject(s);
        }
    }

    @Override
    public void updateShoppingCart(JSONObject jShoppingCart) throws Exception {
        // getString throws when the cart has no "id", so callers must pass a cart that already
        // carries one; a blank id is silently not saved.
        String id = jShoppingCart.getString("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(id, jShoppingCart.toString());
    }

    @Override
    public void deleteUserShoppingCart(String userId) throws Exception {
        // Writes only when a cart is stored, so deleting for a user without a cart does nothing.
        JSONObject jShoppingCart = this.getShoppingCart(userId, false);
        if (jShoppingCart == null) {
            return;
        }
        String id = this.getId(userId);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public void deleteShoppingCart(String id) throws Exception {

    }

    @Override
    public String getNewCartItemId() throws Exception {
        // The generator sequence is named "cartItem_b" and its number is appended, e.g. 42 gives
        // "cartItem_b_42".
        StringBuffer sb = new StringBuffer();
        sb.append("cartItem_b");
        long newItemId = pigeon.getIdGenerator().getId(sb.toString());
        sb.append("_");
        sb.append(newItemId);
        return sb.toString();
    }
}
