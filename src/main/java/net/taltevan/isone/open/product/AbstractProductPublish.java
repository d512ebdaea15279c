/*
 * Changes a product's publish state for an open service call. It loads the product, checks that
 * the app merchant may act on the product's merchant, skips the write when the state already
 * matches, and otherwise updates the state as user u_sys, returning a coded message at each exit.
 */
package net.taltevan.isone.open.product;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.json.JSONObject;

public abstract class AbstractProductPublish
{
    static JSONObject updatePublishState(String appMerchantId, String productId, String publishState, String reason) throws Exception
    {
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null)
        {
            return MessageHelper.getMessage("201", "商品不存在");
        }

        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        // A null appMerchantId skips the privilege check, while an empty string still goes through
        // it.
        if (appMerchantId != null)
        {
            if (!AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId))
            {
                return MessageHelper.getMessage("202", "当前应用无权操作该商品");
            }
        }

        String curPublishState = ProductValueUtil.getPublishState(jProduct);
        // Returning code "0" when the state already matches means a repeated call succeeds without
        // another write.
        if (curPublishState.equals(publishState))
        {
            return MessageHelper.getMessage("0", "目标状态与当前状态一致，无需修改");
        }

        String userId = "u_sys";
        IsoneModulesEngine.productService.noversionUpdatePublishState(productId, publishState, userId);

        return MessageHelper.getMessage("0", "操作成功");
    }
}
