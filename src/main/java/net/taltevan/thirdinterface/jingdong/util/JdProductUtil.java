/*
 * Converts a list of SDK Sku objects into a JSONArray, one flat object per sku, copying its ids,
 * status, attributes, stock and price fields under snake_case keys.
 */
package net.taltevan.thirdinterface.jingdong.util;

import com.jd.open.api.sdk.domain.ware.Sku;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JdProductUtil {

    public static JSONArray getSkus(List<Sku> skus) throws Exception{

        JSONArray result = new JSONArray();
        // Null or empty input gives an empty array, never null.
        if (skus == null || skus.size() <= 0) {
            ;
        } else {
            // Nothing here catches exceptions, so a null element or a null status makes the whole
            // call throw instead of returning a partial array.
            for (Sku sku : skus) {
                if (!sku.getStatus().equals("Valid")) {
                }
                JSONObject jSku = new JSONObject();
                jSku.put("sku_id", sku.getSkuId());
                jSku.put("outer_id", sku.getOuterId());
                jSku.put("shop_id", sku.getShopId());
                jSku.put("ware_id", sku.getWareId());
                jSku.put("status", sku.getStatus());
                jSku.put("attributes", sku.getAttributes());
                jSku.put("stock_num", sku.getStockNum());
                jSku.put("jd_price", sku.getJdPrice());
                jSku.put("cost_price", sku.getCostPrice());
                jSku.put("market_price", sku.getMarketPrice());
                jSku.put("color_value", sku.getColorValue());
                jSku.put("size_value", sku.getSizeValue());
                result.put(jSku);
            }
        }

        return result;
    }
}
