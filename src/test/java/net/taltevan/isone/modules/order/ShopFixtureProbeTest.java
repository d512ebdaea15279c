package net.taltevan.isone.modules.order;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.shoppingcart.ShoppingCartUtil;
import net.taltevan.isone.open.merchant.MerchantAdd;
import net.taltevan.isone.open.product.ProductAdd;
import net.taltevan.isone.open.user.UserAdd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ShopFixtureProbeTest {
    @Test
    public void probe() throws Exception {
        ProgramContext.get();
        long n = System.nanoTime();
        JSONObject m = new JSONObject().put("name", "shop" + n).put("title", "shop" + n);
        JSONObject rm = MerchantAdd.addMerchant(m, null);
        System.out.println("MERCHANT " + rm);
        JSONObject u = new JSONObject().put("appMerchantId", "head_merchant").put("loginId", "buyer" + n).put("password", "pw12345").put("mobile", "138" + (n % 100000000));
        System.out.println("USER " + new UserAdd().exec(u));
        String merchantId = rm.optString("id");
        if (merchantId.isEmpty()) merchantId = rm.optJSONObject("data") == null ? "" : rm.optJSONObject("data").optString("id");
        JSONObject p = new JSONObject().put("merchantId", merchantId).put("title", "p" + n).put("publishState", "1")
            .put("skus", new JSONArray().put(new JSONObject().put("isHead", true).put("memberPrice", "12.50").put("marketPrice", "15")));
        JSONObject rp = ProductAdd.addProduct(p);
        System.out.println("PRODUCT " + rp);
    }
}
