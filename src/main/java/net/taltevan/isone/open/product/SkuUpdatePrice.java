/*
 * Sets the prices of one SKU, found by internal skuId or, failing that, by outer id within the
 * request's merchantId. A found outer id whose product is deleted gives 111 rather than 102. After
 * the product, privilege and SKU checks, the product gets a priceId if it has none. The price
 * record is then read, changed and saved while a lock keyed on that priceId is held. Besides the
 * fixed price kinds, an optional groupPrice adds a dated group price and rejects an erpPromotionId
 * already present. Failures return coded messages, and success reports the SKU's own internal and
 * outer ids.
 */
package net.taltevan.isone.open.product;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.IOpenService;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新sku价格
 * skuId 与 outerId必须传一个 merchantId必须传
 */
public class SkuUpdatePrice extends AbstractSkuUpdate implements IOpenService {
    /**
     * For any app id except "head_merchant" or one starting "og_", the request's merchantId is
     * replaced by the app id, so those callers can only address their own merchant's outer ids.
     */
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        String appMerchantId = jParamInfo.optString("appMerchantId");
        if(!appMerchantId.equals("head_merchant") && !appMerchantId.startsWith("og_")){
            jParamInfo.put("merchantId",appMerchantId);
        }
        JSONObject jConfig = new JSONObject();
        jConfig.put("isAddIfSamePrice", false);
        return updateSkuPrice(appMerchantId, jParamInfo, jConfig);
    }

    /**
     * Static entry point for in-process callers: the request's own merchantId is used as the app
     * id for the privilege check.
     */
    public static JSONObject updateSkuPrice(JSONObject jParamInfo) throws Exception {
        String merchantId = jParamInfo.optString("merchantId");
        JSONObject jConfig = new JSONObject();
        jConfig.put("isAddIfSamePrice", false);
        return updateSkuPrice(merchantId, jParamInfo, jConfig);
    }

    /**
     * merchantId is required even when skuId is given; skuId takes priority over outerId when both
     * are sent.
     */
    public static JSONObject updateSkuPrice(String appMerchantId, JSONObject jSkuInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        try {
            /*----------------------校验数据----------------------*/
            String skuId = jSkuInfo.optString("skuId");
            String outerId = jSkuInfo.optString("outerId");
            String productId;
            String merchantId = jSkuInfo.optString("merchantId");
            if(StringUtils.isBlank(merchantId)){
                return MessageHelper.getMessage("108",  "merchantId为空");
            }
            boolean isPerOuterId = false;
            if (StringUtils.isNotBlank(skuId)) {
                productId = IsoneModulesEngine.code2ProductService.getProductIdBySkuId(skuId);
                if (StringUtils.isBlank(productId)) {
                    return MessageHelper.getMessage("101", "SKU内部ID为【" + skuId + "】找不到对应的商品ID");
                }
            } else if(StringUtils.isNotBlank(outerId)){
                if(StringUtils.isBlank(merchantId)){
                    return MessageHelper.getMessage("110", "outerId对应的merchantId参数为空");
                }
                // When the live index has no product, the deleted-product index is tried only to
                // choose between error 111 and 102; a deleted product is never updated.
                productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId,outerId);
                if (StringUtils.isBlank(productId)) {
                    productId = IsoneProductEngine.normalCode2DeletedProductService.getProductIdByRealSkuId(merchantId,outerId);
                    if(StringUtils.isNotBlank(productId)){
                        return MessageHelper.getMessage("111", "SKU外部ID为【" + outerId + "】的商品已经被删除");
                    } else {
                        return MessageHelper.getMessage("102", "SKU外部ID为【" + outerId + "】找不到对应的商品ID");
                    }
                }else{
                    isPerOuterId = true;
                }
            } else{
                return MessageHelper.getMessage("103", "参数skuId与outerId不能同时为空");
            }
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("104", "商品不存在");
            }
            String pMerchantId = ProductValueUtil.getMerchantId(jProduct);
            if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, pMerchantId)) {
                return MessageHelper.getMessage("105", "当前应用无权操作该商品");
            }
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject jSku;
            // The SKU is matched by the same kind of id that found the product, so an outerId
            // request searches by outer id and a skuId request by internal id.
            if(isPerOuterId){
                jSku = SkuUtil.getSkuByRealSkuId(skus,outerId);
                if (jSku == null) {
                    return MessageHelper.getMessage("106", "外部ID为【" + outerId + "】的SKU信息不存在");
                }
            } else {
                jSku = SkuUtil.getSkuBySkuId(skus, skuId);
                if (jSku == null) {
                    return MessageHelper.getMessage("107", "内部ID为【" + skuId + "】的SKU信息不存在");
                }
            }
            // Both ids are re-read from the found SKU, so the reply carries its internal id ("id")
            // and outer id ("skuId") whichever one the request used.
            skuId = jSku.optString("id");
            outerId = jSku.optString("skuId");
            // A missing priceId is created and the product saved under the product's lock, before the
            // priceId lock is taken, because that lock key is the priceId.
            String priceId = ProductValueUtil.getPriceId(jProduct);
            if (StringUtils.isBlank(priceId)) {
                priceId = addPriceId(productId, jProduct);
            }

            // All values are read before the lock is taken, so only the record read, its changes
            // and the save happen while the lock is held.
            String supplyPrice = ProductInfoHelper.getSupplyPrice(jSkuInfo);
            String securityPrice = ProductInfoHelper.getSecurityPrice(jSkuInfo);
            String marketPrice = ProductInfoHelper.getMarketPrice(jSkuInfo);
            String memberPrice = ProductInfoHelper.getMemberPrice(jSkuInfo);
            String erpPrice = ProductInfoHelper.getErpPrice(jSkuInfo);
            String mallPrice = ProductInfoHelper.getMallPrice(jSkuInfo);
            JSONObject jGroupPrice = jSkuInfo.optJSONObject("groupPrice");
            // The finally block releases the lock on every path, including the early 114 return
            // inside it.
            StaticPigeonEngine.pigeon.getLock().Lock(priceId);
            try {
                JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
                String userId = "u_sys";
                String headSkuId = null;
                boolean isAddPrice = false;
                boolean isAdded = false;
                boolean isAddIfSamePrice = jConfig.optBoolean("isAddIfSamePrice");
                if (!isAddIfSamePrice) {
                    JSONObject headSku = SkuUtil.getHeadSku(skus);
                    if (headSku != null) {
                        headSkuId = headSku.optString("id");
                    }
                }
                if (jPrice == null) {
                    jPrice = new JSONObject();
                    jPrice.put("id", priceId);
                    jPrice.put("productId", productId);
                    // A new price record takes the product's merchantId, not the request's.
                    jPrice.put("merchantId", pMerchantId);
                    isAddPrice = true;
                }
                boolean checkSupplyPrice = checkPriceValue(jPrice, headSkuId, "supplyPrice", supplyPrice, isAddIfSamePrice);
                if (checkSupplyPrice) {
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
                    isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_usergroup", "c_101", "Y", memberPrice);
                }
                // erpPrice and mallPrice are kinds that only this class writes; they follow the
                // same check-then-set pattern as the four shared kinds.
                boolean checkErpPrice = checkPriceValue(jPrice, headSkuId, "erpPrice", erpPrice, isAddIfSamePrice);
                if (checkErpPrice) {
                    isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other" , "entity_erpPrice", "N", erpPrice);
                }
                boolean checkMallPrice = checkPriceValue(jPrice, headSkuId, "mallPrice", mallPrice, isAddIfSamePrice);
                if (checkMallPrice) {
                    isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_mallPrice", "N", mallPrice);
                }
                // The group price is optional. Its groupId is used as the usergroup entity key,
                // and each erpPromotionId may appear only once among that group's values for this
                // SKU.
                if (jGroupPrice != null) {
                    String price = jGroupPrice.optString("price");
                    String groupId = jGroupPrice.optString("groupId");
                    String erpPromotionId = jGroupPrice.optString("erpPromotionId");
                    JSONArray entityPrices = PriceUtil.getPriceValues(jPrice, skuId, "entitytype_usergroup", groupId);
                    // A duplicate promotion id returns before anything is saved, so the record
                    // stays unchanged.
                    if(entityPrices != null && isExistErpPromotionId(entityPrices,erpPromotionId)){
                        return MessageHelper.getMessage("114",  "线下调价单号为【" + erpPromotionId+"】的会员价已经存在");
                    }
                    String beginTime = "";
                    String endTime = "";
                    // Times are parsed only when given; a blank time stays "" and is passed on as
                    // such, with a label naming the group and field.
                    if (StringUtils.isNotBlank(jGroupPrice.optString("beginTime"))) {
                        beginTime = getPriceTime(jGroupPrice, "会员【"+groupId+"】指定价开始时间", "beginTime");
                    }
                    if (StringUtils.isNotBlank(jGroupPrice.optString("endTime"))) {
                        endTime = getPriceTime(jGroupPrice, "会员【"+groupId+"】指定价结束时间", "endTime");
                    }
                    // Unlike the fixed kinds, this comparison looks up the head SKU's value under
                    // the request's groupId.
                    boolean checkMemberGroupPrice = checkMemberPriceValue(jPrice, headSkuId, groupId, price, isAddIfSamePrice);
                    if (checkMemberGroupPrice) {
                        isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_usergroup", groupId, "Y", price,
                                               beginTime, endTime, erpPromotionId);
                    }
                }
                if (isAdded) {
                    if (isAddPrice) {
                        // The save is attributed to the request's merchantId, while a new record
                        // carries the product's pMerchantId.
                        IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);
                    } else {
                        IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
                    }
                }
            } finally {
                StaticPigeonEngine.pigeon.getLock().Unlock(priceId);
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
                jResult.put("msg", "修改SKU价格失败，原因是：" + e.getMessage());
            } catch (JSONException e1) {
            }
        }
        return jResult;
    }

    /**
     * Returns false for a blank price, and also, when isAddIfSamePrice is false, for a price equal
     * to the head SKU's price for that group, so neither one is written.
     */
    static boolean checkMemberPriceValue(JSONObject jPrice, String headSkuId, String priceType, String price, boolean isAddIfSamePrice) throws Exception {
        if (StringUtils.isBlank(price)) {
            return false;
        } else if (!isAddIfSamePrice && isEqualSkuGroupPrice(jPrice, headSkuId, priceType, price)) {
            return false;
        }
        return true;
    }

    /**
     * Looks up the head SKU's usergroup value for groupId with money type "moneytype_RMB" and "0",
     * and compares its unitPrice with the long that PriceUtil.multiply100 returns for the price
     * string. Example: when that long equals the stored unitPrice, the result is true and the
     * group price is skipped. A null record, a null headSkuId, a missing value or a blank price
     * all give false.
     */
    static boolean isEqualSkuGroupPrice(JSONObject jPrice, String headSkuId, String groupId, String price) throws Exception {
        if (jPrice != null && headSkuId != null) {
            JSONObject priceValue = PriceUtil.getPriceValue(jPrice, headSkuId, "entitytype_usergroup", groupId, "moneytype_RMB", "0");
            if (priceValue != null && StringUtils.isNotBlank(price)) {
                long longPrice = PriceUtil.multiply100(price);
                if (longPrice == priceValue.optLong("unitPrice")) {
                    return true;
                }
            }
        }
        return false;
    }
}
