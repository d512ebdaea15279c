/*
 * Open API handler that deletes a product. It first checks that a product id is given, that the
 * product exists, and that the calling app's merchant may act on the product's merchant, returning
 * codes 101, 102 and 103 when these checks fail.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 商品删除接口
 *
 */
public class ProductDelete implements IOpenService {

    public ProductDelete() {

    }

    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String productId = jParamInfo.optString("productId");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        //商品id不能为空
        if (StringUtils.isBlank(productId)) {
            return MessageHelper.getMessage("101", "productId为空");
        }
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return MessageHelper.getMessage("102", "商品不存在");
        }
        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
            return MessageHelper.getMessage("103", "当前应用无权操作该商品");
        }

        // Column and merchant come from the stored product, not from the request, and the delete
        // is recorded under the fixed user id "u_sys".
        String columnId = ProductValueUtil.getColumnId(jProduct);
        String userId = "u_sys";

        JSONObject doResult = IsoneModulesEngine.productService.deleteProduct(productId, userId, columnId, merchantId);
        // A service state of "0" becomes code "0"; any other state is passed to the caller
        // unchanged, together with its msg.
        if (doResult.optString("state").equals("0")) {
            return MessageHelper.getMessage("0", "删除成功");
        } else {
            return MessageHelper.getMessage(doResult.optString("state"), doResult.optString("msg"));
        }
    }

}
