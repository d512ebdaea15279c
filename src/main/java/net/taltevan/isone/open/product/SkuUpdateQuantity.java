/*
 * Changes the sellable inventory count of one SKU for the open API and reports the outcome as a
 * JSON message. exec fills merchantId from the calling app's merchant, then hands off to the
 * two-argument updateSkuSellableCount, which the other overloads also reach. That method resolves
 * a product from either the internal skuId or the merchant's outerId, loads the product and its
 * SKU list, checks the app's privilege over the product's merchant, and writes the new count
 * through the SKU service. Each rejection returns a numbered error message, and unexpected
 * exceptions become code 100.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuUpdateQuantity extends AbstractSkuUpdate implements IOpenService {
    public JSONObject exec(JSONObject jParamInfo)
            throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        // Unless the app merchant is "head_merchant" or starts with "og_", any merchantId in the
        // request is overwritten with the app's own, so only those callers can name another
        // merchant.
        if (!appMerchantId.equals("head_merchant") && !appMerchantId.startsWith("og_")) {
            jParamInfo.put("merchantId", appMerchantId);
        }
        return updateSkuSellableCount(appMerchantId, jParamInfo);
    }

    /**
     * 修改商品可销售数量
     *
     * @param jParamInfo 请求参数信息
     * @return           下游返回信息
     */
    public static JSONObject updateSkuSellableCount(JSONObject jParamInfo) throws Exception {
        // Passing a null appMerchantId makes the privilege check below skip, so calls through this
        // overload and the four-argument one are not tested against an app merchant.
        return updateSkuSellableCount(null, jParamInfo);
    }

    /**
     * 修改商品可销售数量
     *
     * @param appMerchantId 商家在该平台的ID
     * @param jParamInfo    请求参数信息
     * @return              下游返回信息
     */
    public static JSONObject updateSkuSellableCount(String appMerchantId, JSONObject jParamInfo)
            throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            String skuId = jParamInfo.optString("skuId");
            String outerId = jParamInfo.optString("outerId");
            String merchantId = jParamInfo.optString("merchantId");
            String store = jParamInfo.optString("store");
            int sellableCount = ProductInfoHelper.getSellableCount(jParamInfo);

            // 判断必要参数
            if (StringUtils.isBlank(merchantId)) {
                return MessageHelper.getMessage("109", "merchantId为空");
            }
            // 通过skuId或outerId确定商品
            String productId = null;
            boolean isPerOuterId = false;
            // skuId takes precedence: when both identifiers are present, outerId plays no part in
            // the lookup and is later replaced from the SKU record.
            if (StringUtils.isNotBlank(skuId)) {
                productId = IsoneModulesEngine.code2ProductService.getProductIdBySkuId(skuId);
                if (StringUtils.isBlank(productId)) {
                    return MessageHelper.getMessage("101", "SKU内部ID为【" + skuId + "】找不到对应的商品ID");
                }
            } else if (StringUtils.isNotBlank(outerId)) {
                if (StringUtils.isBlank(merchantId)) {
                    return MessageHelper.getMessage("110", "outerId对应的merchantId参数为空");
                }
                productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, outerId);
                // A miss on live products is looked up again among deleted ones only to choose
                // between code 111 (deleted) and 102 (unknown); a deleted match is never updated.
                if (StringUtils.isBlank(productId)) {
                    productId = IsoneProductEngine.normalCode2DeletedProductService.getProductIdByRealSkuId(merchantId, outerId);
                    if (StringUtils.isNotBlank(productId)) {
                        return MessageHelper.getMessage("111", "SKU外部ID为【" + outerId + "】的商品已经被删除");
                    }
                    return MessageHelper.getMessage("102", "SKU外部ID为【" + outerId + "】找不到对应的商品ID");
                }
                // Records which identifier located the product, so the SKU is picked from the list
                // by the same one.
                isPerOuterId = true;
            } else {
                return MessageHelper.getMessage("103", "参数skuId与outerId不能同时为空");
            }

            // 根据商品ID确认商品信息
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("104", "商品不存在");
            }
            // 检测商品权限是否为当前APP签名的商家所有
            String pMerchantId = ProductValueUtil.getMerchantId(jProduct);
            if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, pMerchantId)) {
                return MessageHelper.getMessage("105", "当前应用无权操作该商品");
            }
            // 确认SKU信息
            JSONObject jSku;
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            if (isPerOuterId) {
                jSku = SkuUtil.getSkuByRealSkuId(skus, outerId);
                if (jSku == null) {
                    return MessageHelper.getMessage("106", "外部ID为【" + outerId + "】的SKU信息不存在");
                }
            } else {
                jSku = SkuUtil.getSkuBySkuId(skus, skuId);
                if (jSku == null) {
                    return MessageHelper.getMessage("107", "内部ID为【" + skuId + "】的SKU信息不存在");
                }
            }
            // Both identifiers are refilled from the matched SKU record, its "id" as skuId and its
            // "skuId" field as outerId, so the response carries both whichever one the request
            // supplied.
            skuId = jSku.optString("id");
            outerId = jSku.optString("skuId");

            // 修改该SKU可售数量
            boolean isOk = IsoneModulesEngine.pskuService.setSkuInventory(productId, skuId, sellableCount);
            if (!isOk) {
                return MessageHelper.getMessage("108", "修改失败");
            }

            jResult.put("code", "0");
            jResult.put("productId", productId);
            jResult.put("skuId", skuId);
            jResult.put("outerId", outerId);
            jResult.put("msg", "修改成功");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                jResult.put("code", "100");
                jResult.put("msg", "SKU添加失败，原因是" + e.getMessage());
            } catch (JSONException ec) {
            }
        }
        return jResult;
    }

    /**
     * 修改商品可销售数量
     *
     * @param merchantId    商家ID
     * @param skuId         SKU内部ID
     * @param outerId       SKU外部ID
     * @param sellableCount 可销售数量
     * @return              下游返回信息
     */
    public static JSONObject updateSkuSellableCount(String merchantId, String skuId, String outerId, int sellableCount)
            throws Exception {
        // Builds the same request object the JSON overload reads, with the count under
        // "sellableCount", and delegates without an app merchant.
        JSONObject jParamInfo = new JSONObject();
        jParamInfo.put("merchantId", merchantId);
        jParamInfo.put("skuId", skuId);
        jParamInfo.put("outerId", outerId);
        jParamInfo.put("sellableCount", sellableCount);
        return updateSkuSellableCount(jParamInfo);
    }
}
