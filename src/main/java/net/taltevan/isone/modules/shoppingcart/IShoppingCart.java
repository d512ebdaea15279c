/*
 * Stores shopping carts as JSON per user: implementations load, save and delete a user's cart and
 * hand out new cart item ids.
 */
package net.taltevan.isone.modules.shoppingcart;

import org.json.JSONObject;

public interface IShoppingCart {

    public JSONObject getShoppingCart(String userId) throws Exception;

    public void updateShoppingCart(JSONObject shoppingCart) throws Exception;

    void deleteShoppingCart(String userId) throws Exception;
    // 删除指定用户的购物车
    void deleteUserShoppingCart( String userId) throws Exception;

    String getNewCartItemId() throws Exception;


}
