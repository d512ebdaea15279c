/*
 * Reads the quantity-ratio record of a SKU, which links it to a base SKU. exec first checks the
 * app's privilege against the merchant owning the SKU's product, then returns the record from
 * pskuService under skuRatio with code "0". The static getters wrap the lookup and turn any
 * exception into a code "100" message carrying the exception text. getSkuRatioByRealSkuId first
 * maps a merchant-keyed outerId to the internal SKU id.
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

public class SkuRatioGet implements IOpenService {
    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String skuId = jParamInfo.optString("skuId");
        String fields = jParamInfo.optString("fields");
        String appMerchantId = jParamInfo.optString("appMerchantId");

        // The privilege check runs only when skuId resolves to an existing product; a blank or
        // unknown skuId, or a missing product, goes straight to the ratio lookup.
        if (StringUtils.isNotBlank(skuId)) {
            String productId = IsoneModulesEngine.pskuService.getProductId(skuId);
            if (StringUtils.isNotBlank(productId)) {
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                if (jProduct != null) {
                    String pMerchantId = ProductValueUtil.getMerchantId(jProduct);
                    if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, pMerchantId)) {
                        return MessageHelper.getMessage("101", "当前应用无权查看该商品的SKU信息");
                    }
                }
            }
        }

        JSONObject jSkuRatio = SkuRatioGet.getSkuRatio(skuId);

        JSONObject jResult = new JSONObject();
        jResult.put("code","0");
        jResult.put("skuRatio", jSkuRatio);

        return jResult;
    }

    /**
     * On an exception the error message itself is returned as the value, so exec places it under
     * skuRatio beside code "0".
     */
    public static JSONObject getSkuRatio(String skuId) throws Exception{
        try {
            return IsoneModulesEngine.pskuService.getSkuRatio(skuId);
        }catch (Exception e){
            e.printStackTrace();
            return MessageHelper.getMessage("100","操作出现异常，异常信息为：" + e.getMessage());
        }
    }

    public static JSONObject getSkuRatioByRealSkuId(String merchantId,String realSkuId) throws Exception{
        try {
            String skuId = SkuRatioGet.getSkuIdByRealSkuId(merchantId,realSkuId);
            return IsoneModulesEngine.pskuService.getSkuRatio(skuId);
        }catch (Exception e){
            e.printStackTrace();
            return MessageHelper.getMessage("100","操作出现异常，异常信息为：" + e.getMessage());
        }
    }

    /**
     * Resolves the outerId to a product, loads that product's SKU list and returns the matching
     * SKU's id field; a missing product or SKU throws, which the caller turns into code 100.
     */
    private static String getSkuIdByRealSkuId(String merchantId, String realSkuId) throws Exception{

        String baseProductId = IsoneModulesEngine.pskuService.getProductId(merchantId,realSkuId);

        JSONObject jBaseProduct = IsoneModulesEngine.productService.getProduct(baseProductId);
        if (jBaseProduct == null) {
            throw new Exception("ERP编码为【" + realSkuId + "】对应的商品不存在");
        }

        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(baseProductId);
        JSONObject baseSku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);

        if (baseSku == null) {
            throw new Exception("ERP编码为【" + realSkuId + "】对应的SKU不存在");
        }
        return baseSku.optString("id");
    }
}
