/*
 * Updates one SKU of a product from an open-API request. It checks the product and SKU ids, the
 * caller's privilege over the product's merchant, and that a new ERP code is not held by another
 * product. It then saves a changed ERP code or barcode on the SKU record, sets any given counts,
 * and writes any given prices into the product's price record, creating that record's id when it
 * is missing. Each failure returns a coded message, any exception becomes code "100", and success
 * returns code "0".
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持修改SKU基本信息和价格（若价格不为空就会修改,否则不修改）
 * ERP编码(outerId)，条形码，可售数量，安全可售数量，起购数量，供货价，安全价，市场价，会员价
 */
public class SkuUpdate extends AbstractSkuUpdate implements IOpenService {
    /**
     * Open-API entry point: runs with isAddIfSamePrice false, so prices equal to the head SKU's
     * are compared before being written.
     */
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        JSONObject jConfig = new JSONObject();
        jConfig.put("isAddIfSamePrice", false);
        return updateSku(appMerchantId, jParamInfo, jConfig);
    }

    /**
     * Returns on the first failed check, so nothing is written for requests rejected before the
     * SKU is found. appMerchantId is null only when a direct caller passes null; exec passes
     * optString's result, which is empty rather than null when the key is missing, so the
     * privilege check runs.
     */
    public static JSONObject updateSku(String appMerchantId, JSONObject jSkuInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        try {
            /*----------------------校验数据----------------------*/
            String productId = jSkuInfo.optString("productId");
            if (StringUtils.isBlank(productId)) {
                return MessageHelper.getMessage("101","商品ID为空");
            }
            String skuId = jSkuInfo.optString("skuId");
            if (StringUtils.isBlank(skuId)) {
                return MessageHelper.getMessage("102","SKU的内部ID为空");
            }

            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("105","商品不存在");
            }

            String merchantId = ProductValueUtil.getMerchantId(jProduct);
            if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
                return MessageHelper.getMessage("106","当前应用无权操作该商品");
            }

            // The ERP code must be unique per merchant: another product holding it gives 107,
            // while the same product holding it (a resend of its own code) passes.
            String realSkuId = jSkuInfo.optString("outerId");
            if (StringUtils.isNotBlank(realSkuId)) {
                String relProductId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
                if (StringUtils.isNotBlank(relProductId) && !relProductId.equals(productId)) {
                    return MessageHelper.getMessage("107","ERP编码为【" + realSkuId + "】的商品已经存在");
                }
            }
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject jSku = SkuUtil.getSkuBySkuId(skus, skuId);
            if (jSku == null) {
                return MessageHelper.getMessage("109","内部ID为【" + skuId + "】的SKU信息不存在");
            }
            boolean isSkuUpdated = false;
            String oldRealSkuId = "";
            String oldBarcode = "";
            // The ERP code lives under the SKU's "skuId" key, while the internal id is "id". The
            // old value is read before put overwrites it, because the reset call below needs it.
            if (StringUtils.isNotBlank(realSkuId)) {
                oldRealSkuId = jSku.optString("skuId");
                jSku.put("skuId", realSkuId);
                isSkuUpdated = true;
            }
            String barcode = jSkuInfo.optString("barcode");
            if (StringUtils.isNotBlank(barcode)) {
                oldBarcode = jSku.optString("barcode");
                jSku.put("barcode", barcode);
                isSkuUpdated = true;
            }
            // Old code and barcode are passed to the reset calls before updateSku saves the
            // record; blank old values skip their reset.
            if(isSkuUpdated){
                if(StringUtils.isNotBlank(oldRealSkuId)) {
                    IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId, productId, oldRealSkuId);
                }
                if(StringUtils.isNotBlank(oldBarcode)) {
                    IsoneModulesEngine.code2ProductService.resetBarcode2ProductId(merchantId, productId, oldBarcode);
                }
                IsoneModulesEngine.pskuService.updateSku(productId, skuId, jSku);
            }
            // isNull is true both for a missing key and for JSON null, so only counts actually
            // sent are written, and each one is written separately.
            if(!jSkuInfo.isNull("sellableCount")) {
                int sellableCount = ProductInfoHelper.getSellableCount(jSkuInfo);
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
            }
            if(!jSkuInfo.isNull("securitySellableCount")) {
                int securitySellableCount = ProductInfoHelper.getSecuritySellableCount(jSkuInfo);
                IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, securitySellableCount);
            }
            if(!jSkuInfo.isNull("onceMustBuyCount")) {
                int onceMustBuyCount = ProductInfoHelper.getOnceMustBuyCount(jSkuInfo);
                IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, skuId, onceMustBuyCount);
            }

            // These raw optString checks only decide whether the price step runs; updateSkuPrice
            // re-reads the values through ProductInfoHelper.
            boolean isNeedUpdatePrice = false;
            String memberPrice = jSkuInfo.optString("memberPrice");
            String securityPrice = jSkuInfo.optString("securityPrice");
            String marketPrice = jSkuInfo.optString("marketPrice");
            String supplyPrice = jSkuInfo.optString("supplyPrice");
            if(StringUtils.isNotBlank(memberPrice) || StringUtils.isNotBlank(securityPrice) ||
               StringUtils.isNotBlank(marketPrice) || StringUtils.isNotBlank(supplyPrice)){
                isNeedUpdatePrice = true;
            }
            if(isNeedUpdatePrice) {
                String priceId = ProductValueUtil.getPriceId(jProduct);
                // A product without a priceId gets a new one, which is stored on the product and
                // saved under productId + "_hd" so later updates reuse the same price record.
                if (StringUtils.isBlank(priceId)) {
                    priceId = IsoneModulesEngine.priceService.getNewId();
                    jProduct.put("priceId", priceId);
                    StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(productId + "_hd", jProduct.toString());
                }
                String userId = "u_sys";
                updateSkuPrice(merchantId, productId, priceId, skuId, jSkuInfo, jConfig, userId);
            }
            // outerId echoes the request value and is empty when no ERP code was sent.
            jResult.put("code", "0");
            jResult.put("productId", productId);
            jResult.put("skuId", skuId);
            jResult.put("outerId", realSkuId);
            jResult.put("msg", "修改成功");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                jResult.put("code", "100");
                jResult.put("msg", "SKU添加失败，原因是" + e.getMessage());
            } catch (JSONException e1) {
            }
        }
        return jResult;
    }

    /**
     * Writes up to four price kinds for skuId into the record priceId, then saves it once with
     * addPrice for a new record or updatePrice for an existing one. Nothing is saved unless some
     * setPriceValue call reported a change.
     */
    private static void updateSkuPrice(String merchantId, String productId, String priceId, String skuId,
                               JSONObject jSkuInfo, JSONObject jConfig, String userId) throws Exception {
        if (jSkuInfo == null) {
            return;
        }

        String supplyPrice = ProductInfoHelper.getSupplyPrice(jSkuInfo);
        String securityPrice = ProductInfoHelper.getSecurityPrice(jSkuInfo);
        String marketPrice = ProductInfoHelper.getMarketPrice(jSkuInfo);
        String memberPrice = ProductInfoHelper.getMemberPrice(jSkuInfo);
        if (StringUtils.isBlank(supplyPrice) && StringUtils.isBlank(securityPrice) &&
                StringUtils.isBlank(marketPrice) && StringUtils.isBlank(memberPrice)) {
            return;
        }
        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        String headSkuId = null;
        boolean isAddPrice = false;
        boolean isAdded = false;
        // With isAddIfSamePrice false, the head SKU's id is found and passed to every check so
        // that values can be compared with it; with the flag true, headSkuId stays null.
        boolean isAddIfSamePrice = jConfig.optBoolean("isAddIfSamePrice");
        if (!isAddIfSamePrice) {
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku != null) {
                headSkuId = headSku.optString("id");
            }
        }
        // A missing record is built in memory only; isAddPrice makes the final save an addPrice
        // instead of an updatePrice.
        if (jPrice == null) {
            jPrice = new JSONObject();
            jPrice.put("id", priceId);
            jPrice.put("productId", productId);
            jPrice.put("merchantId", merchantId);
            isAddPrice = true;
        }
        boolean checkSupplyPrice = checkPriceValue(jPrice, headSkuId, "supplyPrice", supplyPrice, isAddIfSamePrice);
        if (checkSupplyPrice) {
            // isAdded is passed into each setPriceValue call and replaced by its result, so the
            // result of one call can carry what earlier calls reported.
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_supplyPrice", "N", supplyPrice);
        }
        boolean checkSecurityPrice = checkPriceValue(jPrice, headSkuId, "securityPrice", securityPrice, isAddIfSamePrice);
        if (checkSecurityPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_securitySellPrice", "N", securityPrice);
        }
        boolean checkMarketPrice = checkPriceValue(jPrice, headSkuId, "marketPrice", marketPrice, isAddIfSamePrice);
        if (checkMarketPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_marketPrice", "N", marketPrice);
        }
        boolean checkMemberPrice = checkPriceValue(jPrice, headSkuId, "memberPrice", memberPrice, isAddIfSamePrice);
        if (checkMemberPrice) {
            // The member price is stored under entity type usergroup with key "c_101" and flag
            // "Y", unlike the other three, which use entitytype_other and "N".
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_usergroup", "c_101", "Y", memberPrice);
        }
        if (isAdded) {
            if (isAddPrice) {
                IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);
            } else {
                IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
            }
        }
    }

}
