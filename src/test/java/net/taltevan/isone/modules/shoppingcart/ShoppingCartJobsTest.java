/*
 * Exercises the shopping cart as nested JSON: each cart holds carts per merchant and cart type,
 * and each of those holds an items object keyed by line. Each test gets a shop from ShopFixture,
 * changes a cart in memory through CommonCartUtil or ShoppingCartUtil, and checks the stored copy
 * only after IsoneOrderEngine.shoppingCart.updateShoppingCart has saved it. The last test ties a
 * guest cart to a buyer through the guest's cookie and a frontend login.
 */
package net.taltevan.isone.modules.shoppingcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ShopFixture;

import net.taltevan.isone.modules.user.LoginSessionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The shopping cart, stored per user by IsoneOrderEngine.shoppingCart. */
public class ShoppingCartJobsTest {

    /**
     * Builds one "common" cart line from the fixture's SKU and merchant; tests change single
     * fields with put, such as blanking merchantId or giving a product id that does not exist.
     */
    private static JSONObject item(ShopFixture shop, String productId, int amount) throws Exception {
        return new JSONObject().put("productId", productId).put("skuId", shop.skuId).put("merchantId", shop.merchantId)
                .put("cartType", "common").put("amount", amount);
    }

    // Adding the same SKU twice gives one line with the summed amount, stored and priced from the member price.
    @Test
    public void addSameSkuTwiceCombinesLineAndPricesCart() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject cart = IsoneOrderEngine.shoppingCart.getShoppingCart(shop.buyerId, true);
        assertTrue(CommonCartUtil.addItem(cart, item(shop, shop.productId, 1)));
        assertTrue(CommonCartUtil.addItem(cart, item(shop, shop.productId, 2)));
        IsoneOrderEngine.shoppingCart.updateShoppingCart(cart);

        // Reading back after the update checks the saved cart, not the object the lines were added
        // to.
        JSONObject stored = IsoneOrderEngine.shoppingCart.getShoppingCart(shop.buyerId, false);
        JSONObject items = ShoppingCartUtil.getCartItems(ShoppingCartUtil.getCart(ShoppingCartUtil.getAllCarts(stored), shop.merchantId, "common"));
        assertEquals(1, items.length());
        // The items object has exactly one key here, so the first key from keys() names the
        // combined line.
        JSONObject line = items.getJSONObject((String) items.keys().next());
        assertEquals(3, line.optInt("amount"));

        JSONObject stat = CommonCartUtil.statShoppingCart(stored);
        assertEquals(3, stat.optInt("productAmount"));
        // 3750 is 3 units at 1250 each, in whatever unit totalProductPrice uses.
        assertEquals(3750, stat.optLong("totalProductPrice"));
    }

    // Repricing the cart: the points price's money type and direction stay with its factory, so the
    // market price after it is still read in the default money type.
    @Test
    public void populatePricesKeepsMarketPriceInDefaultMoneyType() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject cart = IsoneOrderEngine.shoppingCart.getShoppingCart(shop.buyerId, true);
        CommonCartUtil.addItem(cart, item(shop, shop.productId, 2));
        // The cart is never stored; populatePrices writes the prices into its lines, which the
        // next lines read from the same object.
        assertTrue(ShoppingCartUtil.populatePrices(cart, shop.buyerId, 0, true));

        JSONObject items = ShoppingCartUtil.getCartItems(ShoppingCartUtil.getCart(ShoppingCartUtil.getAllCarts(cart), shop.merchantId, "common"));
        JSONObject line = items.getJSONObject((String) items.keys().next());
        // Two units give "25.00", so one unit costs 12.50, while the market unit price "15.00"
        // must stay in the default money type.
        assertEquals("25.00", line.optString("totalPrice"));
        assertEquals("15.00", line.optString("marketUnitPrice"));
    }

    // An item without its merchant is refused; removing the last line drops the merchant's small cart.
    @Test
    public void incompleteItemRefusedAndLastRemovalDropsSmallCart() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        // The cart is built by hand with the same id form the store uses and is never saved, so
        // only the in-memory helpers are tested.
        JSONObject cart = new JSONObject().put("id", shop.buyerId + "_ShoppingCart").put("userId", shop.buyerId);
        assertFalse(CommonCartUtil.addItem(cart, item(shop, shop.productId, 1).put("merchantId", "")));
        // A refused item must leave no carts structure at all, not an empty one.
        assertNull(ShoppingCartUtil.getAllCarts(cart));

        JSONObject line = item(shop, shop.productId, 1);
        CommonCartUtil.addItem(cart, line);
        // The line removed is the same object that was added, and it was the merchant's only line.
        assertTrue(CommonCartUtil.removeItem(cart, line));
        assertNull(ShoppingCartUtil.getCart(ShoppingCartUtil.getAllCarts(cart), shop.merchantId, "common"));
    }

    // At login the guest cart takes over the lines of the user's stored cart that can still be bought, and is
    // then kept under the user.
    @Test
    public void guestCartMergedWithStoredCartAtLogin() throws Exception {
        ShopFixture shop = ShopFixture.shop();
        JSONObject stored = IsoneOrderEngine.shoppingCart.getShoppingCart(shop.buyerId, true);
        CommonCartUtil.addItem(stored, item(shop, shop.productId, 1));
        // A product that does not exist is stored in the user's cart and must not survive the
        // merge.
        CommonCartUtil.addItem(stored, item(shop, "p_no_such_product", 1));
        IsoneOrderEngine.shoppingCart.updateShoppingCart(stored);

        MockHttpServletRequest guestRequest = new MockHttpServletRequest();
        MockHttpServletResponse guestResponse = new MockHttpServletResponse();
        JSONObject guest = IsoneOrderEngine.shoppingCart.getShoppingCart(guestRequest, guestResponse, true);
        String guestCartId = guest.optString("id");
        CommonCartUtil.addItem(guest, item(shop, shop.productId, 2));
        IsoneOrderEngine.shoppingCart.updateShoppingCart(guest);

        MockHttpServletRequest request = new MockHttpServletRequest();
        // The guest cart is found only through the cookie set on the guest response, so it is
        // copied onto the login request.
        request.setCookies(guestResponse.getCookies());
        MockHttpServletResponse response = new MockHttpServletResponse();
        LoginSessionUtils.loginFrontend(request, response, shop.buyerId);
        JSONObject merged = IsoneOrderEngine.shoppingCart.getShoppingCart(request, response, false);

        assertEquals(shop.buyerId + "_ShoppingCart", merged.optString("id"));
        JSONObject items = ShoppingCartUtil.getCartItems(ShoppingCartUtil.getCart(ShoppingCartUtil.getAllCarts(merged), shop.merchantId, "common"));
        assertEquals(1, items.length());
        // 3 is the guest's 2 units plus the stored cart's 1 unit of the same SKU.
        assertEquals(3, items.getJSONObject((String) items.keys().next()).optInt("amount"));
        // Once merged, the guest cart's id no longer loads a cart.
        assertNull(IsoneOrderEngine.shoppingCart.getShoppingCart(guestCartId));
    }
}
