/*
 * Open API handler that returns a trimmed view of one product. It loads the product and checks the
 * app's privilege over the product's merchant. It then builds the view from the product, all its
 * SKUs and the columns selected by fields. A static overload by id does the same loading without
 * any privilege check.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.json.JSONObject;

/**
 * 商品获取接口
 */
public class ProductGet extends AbstractProductGet implements IOpenService {

    public ProductGet() {
    }

    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        // productId goes to the service without a blank check; a null product from the service
        // yields code 102.
        String productId = jParamInfo.optString("productId");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return MessageHelper.getMessage("102", "商品不存在");
        }
        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            return MessageHelper.getMessage("103", "当前应用无权操作该商品");
        }
        JSONObject jSmallProduct = getProduct(jProduct, fields);
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("product", jSmallProduct);

        return jResult;
    }

    /**
     * Returns null rather than an error message when the product is not found.
     */
    public static JSONObject getProduct(String productId, String fields) throws Exception {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return null;
        }
        return getProduct(jProduct, fields);
    }

    /**
     * SKUs are fetched by the id read from the product itself, not from the caller's argument.
     */
    private static JSONObject getProduct(JSONObject jProduct, String fields) throws Exception {
        String productId = ProductValueUtil.getProductId(jProduct);
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject jReturnColumns = AbstractProductGet.getReturnColumns(fields);
        return getSmallProduct(productId, jProduct, skus, jReturnColumns);
    }

}
