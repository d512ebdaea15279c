/*
 * Serves an open-API request for one SKU. exec decides which merchantId the calling app may use.
 * getSku then resolves the SKU's product from an internal skuId or a merchant-keyed outerId, loads
 * the product and its SKU list, and picks the matching SKU. It then checks the app's privilege
 * against the product's owning merchant and builds the trimmed SKU view through AbstractSkuGet.
 * Each failure returns early with a MessageHelper message coded 101 to 107; success returns code
 * "0" with productId and sku.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 通过skuId或者outerId以及merchantId获取单个SKU信息
 */
public class SkuGet extends AbstractSkuGet implements IOpenService {

    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String skuId = jParamInfo.optString("skuId");
        String realSkuId = jParamInfo.optString("outerId");
        String merchantId = jParamInfo.optString("merchantId");
        String appMerchantId = jParamInfo.optString("appMerchantId");
        String fields = jParamInfo.optString("fields");

        // Only the head merchant and apps whose id starts with "og_" keep the merchantId from the
        // request; any other app, e.g. "m1", is pinned to its own id, so it can only resolve
        // outerIds under merchant "m1".
        if(!(appMerchantId.equals("head_merchant") || appMerchantId.startsWith("og_"))){
            merchantId = appMerchantId;
        }
        return SkuGet.getSku(appMerchantId, merchantId,skuId,realSkuId,fields);
    }

    public static JSONObject getSku(String appMerchantId, String merchantId, String skuId, String realSkuId,String fields) throws Exception{

        JSONObject jResult = new JSONObject();

        String productId = null;
        JSONObject jProduct = null;
        JSONObject jSku = null;
        boolean isPerOuterId = false;
        // skuId wins when both identifiers are given; outerId is only looked at when skuId is
        // blank.
        if (StringUtils.isNotBlank(skuId)) {
            productId = IsoneModulesEngine.pskuService.getProductId(skuId);
            if(StringUtils.isBlank(productId)){
                return MessageHelper.getMessage("101","SKU内部ID为【" + skuId +"】找不到对应的商品ID");
            }
        } else if (StringUtils.isNotBlank(realSkuId)) {
            // The outerId lookup is keyed by merchant as well, so it cannot run without
            // merchantId.
            if(StringUtils.isBlank(merchantId)){
                return MessageHelper.getMessage("102","outerId对应的merchantId参数为空");
            }
            productId = IsoneModulesEngine.pskuService.getProductId(merchantId, realSkuId);
            if(StringUtils.isBlank(productId)){
                return MessageHelper.getMessage("103","SKU外部ID为【" + realSkuId + "】找不到对应的商品ID");
            }
            isPerOuterId = true;
        } else {
            return MessageHelper.getMessage("104","skuId和outerId不能同时为空");
        }
        if (StringUtils.isNotBlank(productId)) {
            jProduct = IsoneModulesEngine.productService.getProduct(productId);
        }
        if(jProduct == null){
            return MessageHelper.getMessage("105","商品不存在");
        }

        // From here merchantId is the product's owner rather than the request's value, and that
        // owner is what getSmallSku receives.
        merchantId = ProductValueUtil.getMerchantId(jProduct);

        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        // The SKU is matched by the same identifier that found the product, so the returned SKU is
        // the one asked for.
        if (isPerOuterId) {
            jSku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);
        } else {
            jSku = SkuUtil.getSkuBySkuId(skus, skuId);
        }
        if(jSku == null){
            return MessageHelper.getMessage("106","SKU不存在");
        }

        String pMerchantId = ProductValueUtil.getMerchantId(jProduct);
        // Privilege is checked only after the SKU is found, so an unknown SKU answers 106 even for
        // an app without rights; exec never passes null here because optString yields an empty
        // string for missing keys.
        if(appMerchantId!= null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId,pMerchantId)){
            return MessageHelper.getMessage("107","当前应用无权查看该商品的SKU信息");
        }
        JSONObject jReturnColumns = AbstractSkuGet.getReturnColumns(fields);
        JSONObject jSmallSku = AbstractSkuGet.getSmallSku(productId, merchantId, jProduct, jSku, jReturnColumns);

        jResult.put("code", "0");
        jResult.put("productId", productId);
        jResult.put("sku",jSmallSku);
        return jResult;
    }

}
