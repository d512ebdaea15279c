/*
 * Stores a failure message on a shopping cart JSON object and reads it back. The message is first
 * rendered through a display policy; the default policy is used when none is given. The stored
 * text is written and read through ShoppingCartUtil.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.order.orderfailureresultpolice.IOrderFailureResultView;
import net.taltevan.isone.modules.order.orderfailureresultpolice.impl.NormalOrderFailureResultView;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;

import org.json.JSONObject;
import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class OrderFailureResultHelper {
    /**
     * Shared policy instance, used whenever a caller passes no policy.
     */
    private static NormalOrderFailureResultView normalService = new NormalOrderFailureResultView();

    /**
     * Both checks run before anything is written, so a null cart or blank message throws
     * IllegalArgumentException and leaves the cart unchanged. What is stored is the policy's
     * showInfo output, not the raw message.
     */
    public static void setFailureResult(JSONObject jShoppingCart, String originalFailureInfo, IOrderFailureResultView orderFailureResultPolicy) throws Exception {
        if (jShoppingCart == null) {
            throw new IllegalArgumentException("jShoppingCart 参数不允许为空。");
        }
        if (StringUtils.isBlank(originalFailureInfo)) {
            throw new IllegalArgumentException("String 参数不允许为空。");
        }
        IOrderFailureResultView ofrService = (orderFailureResultPolicy == null ? normalService : orderFailureResultPolicy);

        ShoppingCartUtil.setCartFailureResult(jShoppingCart, ofrService.showInfo(originalFailureInfo));
    }

    public static void setFailureResult(JSONObject jShoppingCart, String originalFailureInfo) throws Exception {
        setFailureResult(jShoppingCart, originalFailureInfo, null);
    }
    /**
     * The cart is not checked for null here. A missing stored result comes back as an empty string
     * instead of null.
     */
    public static String getFailureResult(JSONObject jShoppingCart) throws Exception {
        String cartFailureResult = ShoppingCartUtil.getCartFailureResult(jShoppingCart);
        return cartFailureResult == null ? "" : cartFailureResult;
    }
}
