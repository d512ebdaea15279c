/*
 * Returns every SKU of one product in the trimmed form built by AbstractSkuGet. getSkus loads the
 * product, checks that the calling app may act for its owning merchant, then maps each SKU from
 * the product's SKU list through getSmallSku with one shared column selection. Errors return
 * MessageHelper codes 101 to 103; success returns code "0", productId and a skus array.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SkuGetByProductId  extends AbstractSkuGet implements IOpenService {


    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String productId = jParamInfo.optString("productId");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String fields = jParamInfo.optString("fields");

        return SkuGetByProductId.getSkus(appMerchantId, productId, fields);
    }

    public static JSONObject getSkus(String appMerchantId,String productId, String fields) throws Exception {

        if (StringUtils.isBlank(productId)) {
            return MessageHelper.getMessage("101","productId参数为空");
        }
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        if (jProduct == null) {
            return MessageHelper.getMessage("102","商品不存在");
        }

        // The merchant comes from the product itself, so unlike SkuGet there is no request
        // merchantId to override.
        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        //验证应用是否有权限操作该商品
        if(appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)){
            return MessageHelper.getMessage("103","当前应用无权操作该商品");
        }
        // Parsed once before the loop so every SKU gets the same returned columns; an empty SKU
        // list yields an empty skus array.
        JSONObject jReturnColumns = AbstractSkuGet.getReturnColumns(fields);
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONArray skuRecordList = new JSONArray();
        for (JSONObject jSku : skus) {
            skuRecordList.put(AbstractSkuGet.getSmallSku(productId, merchantId, jProduct, jSku, jReturnColumns));
        }
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("productId", productId);
        jResult.put("skus", skuRecordList);
        return jResult;
    }
}
