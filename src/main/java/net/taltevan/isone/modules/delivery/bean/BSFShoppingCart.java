/*
 * Carries a cart JSON object together with four long totals: price, product price, weight and
 * volume. The totals start at zero and change only through the setters. The constructor stores the
 * cart and computes nothing.
 */
package net.taltevan.isone.modules.delivery.bean;

import org.json.JSONObject;

public class BSFShoppingCart {

    private long totalPrice;
    private long totalProductPrice;
    private long totalWeight;
    private long totalVolume;
    private JSONObject cart;

    public BSFShoppingCart(JSONObject cart) {
        this.cart = cart;
    }

    public long getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(long totalPrice) {
        this.totalPrice = totalPrice;
    }

    public long getTotalProductPrice() {
        return totalProductPrice;
    }

    public void setTotalProductPrice(long totalProductPrice) {
        this.totalProductPrice = totalProductPrice;
    }

    public long getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(long totalWeight) {
        this.totalWeight = totalWeight;
    }

    public long getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(long totalVolume) {
        this.totalVolume = totalVolume;
    }
}
