/*
 * Serves a batch product query. The comma-separated productIds are loaded, each product is reduced
 * to the requested fields together with its SKUs, and the app must be allowed to see every product
 * loaded. The static getProducts overloads do the loading and shaping without any privilege check,
 * so other callers can reuse them.
 */
package net.taltevan.isone.open.product;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.CommonUtil;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.json.JSONObject;

public class ProductBatchGet extends AbstractProductGet implements IOpenService {

    public JSONObject exec(JSONObject jParamInfo) throws Exception {

        // productIds	string	商品id列表。用逗号(半角)分隔，如：1,2,3
        String productIds = jParamInfo.optString("productIds");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");

        // getReturnColumns turns the fields parameter into the column map that getSmallProduct
        // uses to pick what each product returns.
        JSONObject jReturnColumns = getReturnColumns(fields);

        List<JSONObject> products = getProducts(productIds, jReturnColumns);
        // A single product the app may not see fails the whole request with 103, and no products
        // are returned.
        if (!AuthAppPrivilegeHelper.checkProducts(appMerchantId, products)) {
            return MessageHelper.getMessage("103", "存在无权限查看的商品");
        }

        if (!jReturnColumns.isNull("merchantId")) {
            for (JSONObject jProduct : products) {
                jProduct.remove("merchantId");
            }
        }

        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("products", products);
        // total counts the products returned, not the ids requested.
        jResult.put("total", products.size());
        return jResult;

    }

    public static List<JSONObject> getProducts(String productIds, String fields) throws Exception {
        JSONObject jReturnColumns = getReturnColumns(fields);

        return getProducts(productIds, jReturnColumns);
    }

    public static List<JSONObject> getProducts(String productIds, JSONObject jReturnColumns) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        List<String> ids = CommonUtil.id2List(productIds);
        int size = ids.size();
        // When id2List yields no ids, an empty list comes back without querying the product
        // service.
        if (size == 0) {
            return result;
        }


        List<JSONObject> productLists = IsoneModulesEngine.productService.getListDataByIds(ids, false);
        for (JSONObject jProduct : productLists) {
            String productId = ProductValueUtil.getProductId(jProduct);

            // One SKU query runs per product, so the number of service calls grows with the batch
            // size.
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);

            result.add(getSmallProduct(productId, jProduct, skus, jReturnColumns));
        }

        return result;
    }


}
