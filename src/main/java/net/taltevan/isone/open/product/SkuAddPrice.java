/*
 * Adds one price value for a single SKU of a product and returns a JSON result with a code and
 * message. The public static overload and exec both delegate to one private addSkuPrice. It
 * validates input, resolves the product by internal SKU id or by merchant plus outer id, checks
 * app privileges, and finds the SKU. It then locks the product's price record, builds the new
 * value, checks it against the security sell price and existing values, saves, and unlocks.
 * Validation failures return specific error codes, and any thrown exception becomes code "100".
 */
package net.taltevan.isone.open.product;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.PriceValueUtil;
import net.taltevan.isone.modules.price.SkuUtil;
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
 * 新增SKU价格
 *
 */
public class SkuAddPrice extends AbstractSkuUpdate implements IOpenService {

    @Override
    public JSONObject exec(JSONObject jParamInfo) throws Exception {
        // org.json optString returns "" rather than null for a missing key, so calls through exec
        // always pass a non-null appMerchantId and the privilege check at the later step always
        // runs.
        String appMerchantId = jParamInfo.optString("appMerchantId");
        return addSkuPrice(appMerchantId, jParamInfo);
    }

    /**
     * Passes a null appMerchantId, which is the only way the privilege check is skipped.
     */
    public static JSONObject addSkuPrice(JSONObject jParamInfo) throws Exception {
        return addSkuPrice(null, jParamInfo);
    }

    private static JSONObject addSkuPrice(String appMerchantId, JSONObject jPriceInfo) {
        JSONObject jResult = new JSONObject();
        try {
            String merchantId = jPriceInfo.optString("merchantId");
            String skuId = jPriceInfo.optString("skuId");
            String outerId = jPriceInfo.optString("outerId");
            String erpPromotionId = jPriceInfo.optString("erpPromotionId");
            // getSpecialTime throws on a blank or unparsable value, so both times are effectively
            // mandatory; the outer catch turns that throw into code "100" rather than a specific
            // error code.
            String beginTime = getSpecialTime(jPriceInfo, "开始时间", "beginTime");
            String endTime = getSpecialTime(jPriceInfo, "结束时间","endTime");
            String price = jPriceInfo.optString("price");
            String execWhenDuplicateTime = jPriceInfo.optString("execWhenDuplicateTime");
            String priceName = jPriceInfo.optString("priceName");
            // 检查价格是否为正确的整数或者小数
            if (StringUtils.isBlank(price)) {
                return MessageHelper.getMessage("106", "参数price不能为空");
            }
            else {
                try {
                    // The parse only validates the format; the original string is kept and later
                    // scaled by PriceUtil.multiply100.
                    Double.parseDouble(price);
                } catch (NumberFormatException e) {
                    // Thrown rather than returned, so an unparsable price ends up as code "100"
                    // with this text, unlike a blank price, which gets "106".
                    throw new Exception(priceName + "【" + price + "】格式不正确，必须为整数或者小数" );
                }
            }
            // END
            // 检查SKU是否合法并取得商品ID
            String productId = null;
            // Records which identifier resolved the product, so the SKU lookup further down uses
            // the same key.
            boolean isPerOuterId = false;
            if (StringUtils.isNotBlank(skuId)) {
                productId = IsoneModulesEngine.code2ProductService.getProductIdBySkuId(skuId);
                if (StringUtils.isBlank(productId)) {
                    return MessageHelper.getMessage("101", "SKU内部ID为【" + skuId + "】找不到对应的商品ID");
                }
            }
            else {
                if (StringUtils.isNotBlank(outerId)) {
                    if (StringUtils.isBlank(merchantId)) {
                        return MessageHelper.getMessage("110", "outerId对应的merchantId参数为空");
                    }
                    productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, outerId);
                    if (StringUtils.isBlank(productId)) {
                        // Searching deleted products only decides which error to report: "111"
                        // when the outer id belongs to a deleted product, "102" when it is
                        // unknown.
                        productId = IsoneProductEngine.normalCode2DeletedProductService.getProductIdByRealSkuId(merchantId, outerId);
                        if (StringUtils.isNotBlank(productId)) {
                            return MessageHelper.getMessage("111", "SKU外部ID为【" + outerId + "】的商品已经被删除");
                        }
                        return MessageHelper.getMessage("102", "SKU外部ID为【" + outerId + "】找不到对应的商品ID");
                    }
                    isPerOuterId = true;
                }
                else {
                    return MessageHelper.getMessage("103", "参数skuId与outerId不能同时为空");
                }
            }
            // END
            // 取商品和商品商户ID
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("107", "商品不存在");
            }
            // Overwrites the request's merchantId with the product's owner; the request value only
            // served the outerId lookup above.
            merchantId = ProductValueUtil.getMerchantId(jProduct);
            // END
            // 判断当前应用是否有商户权限
            if (appMerchantId != null && !AuthAppPrivilegeHelper.checkPrivilege(appMerchantId, merchantId)) {
                return MessageHelper.getMessage("108", "当前应用无权操作该商品");
            }
            // END
            // 取商品SKU信息
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            // 取商品总店SKU
            JSONObject jHeadSku = SkuUtil.getHeadSku(skus);
            // 根据外部ID或内部ID取商品SKU
            JSONObject jSku;
            if (isPerOuterId) {
                jSku = SkuUtil.getSkuByRealSkuId(skus, outerId);
                if (jSku == null) {
                    return MessageHelper.getMessage("109", "外部ID为【" + outerId + "】的SKU信息不存在");
                }
            }
            else {
                jSku = SkuUtil.getSkuBySkuId(skus, skuId);
                if (jSku == null) {
                    return MessageHelper.getMessage("110", "内部ID为【" + skuId + "】的SKU信息不存在");
                }
            }
            // Normalises both identifiers from the SKU record, where "id" holds the internal id
            // and "skuId" the external one, so later steps and the result carry both whichever one
            // the caller supplied.
            skuId = jSku.optString("id");
            outerId = jSku.optString("skuId");
            // 取价格ID
            String priceId = ProductValueUtil.getPriceId(jProduct);
            JSONObject jPrice = null;
            String userId = "u_sys";
            if (StringUtils.isBlank(priceId)) {
                // A product without a price id gets one here, before locking, so the lock below
                // always has a key.
                priceId = addPriceId(productId, jProduct);
            }
            // 加锁
            StaticPigeonEngine.pigeon.getLock().Lock(priceId);
            try {
                boolean isAddPrice = false;
                jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
                // No stored record yet: build a skeleton and remember to call addPrice instead of
                // updatePrice.
                if (jPrice == null) {
                    jPrice = new JSONObject();
                    jPrice.put("id", priceId);
                    jPrice.put("productId", productId);
                    jPrice.put("merchantId", merchantId);
                    isAddPrice = true;
                }
                // Entity type and id are fixed, so every value added by this class targets the
                // same user-group entity.
                String entityTypeId = "entitytype_usergroup";
                String entityId = "c_101";
                String skuTitle = getSkuTitle(skuId, outerId);
                JSONObject jPriceValue = new JSONObject();
                jPriceValue.put("skuId", skuId);
                jPriceValue.put("entityTypeId", entityTypeId);
                jPriceValue.put("entityId", entityId);
                // 先乘100，入库的时候都是100倍
                jPriceValue.put("unitPrice", PriceUtil.multiply100(price));
                jPriceValue.put("moneyTypeId", "moneytype_RMB");
                jPriceValue.put("direction", "0");
                jPriceValue.put("isSpecialPrice", "N");
                jPriceValue.put("payable", "Y");
                // 设置开始时间、结束时间
                if (StringUtils.isNotBlank(beginTime)) {
                    long longBeginTime = DateUtil.getLongTime(beginTime);
                    jPriceValue.put("beginDateTime", longBeginTime);
                }
                if (StringUtils.isNotBlank(endTime)) {
                    long longEndTime = DateUtil.getLongTime(endTime);
                    jPriceValue.put("endDateTime", longEndTime);
                }
                // END
                // 验证价格是否小于安全售价
                JSONObject checkResult = checkPriceBySecuritySellPrice(jPrice, jHeadSku, jPriceValue);
                // Any code other than "0" from the check is reported as "112", prefixed with the
                // SKU title.
                if (!checkResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("112", skuTitle + checkResult.optString("msg"));
                }
                // END
                // 验证是否存在相同价格
                JSONArray entityPrices = PriceUtil.getPriceValues(jPrice, skuId, entityTypeId, entityId);
                if (entityPrices != null) {
                    // 检测线下单号是否重复
                    if (isExistErpPromotionId(entityPrices, erpPromotionId)) {
                        return MessageHelper.getMessage("114", "线下调价单号为【" + erpPromotionId + "】的" + priceName + "已经存在");
                    }
                    else {
                        // 检查是否存在起止时间和价格重叠的情况
                        List<String> removeList = new ArrayList<String>();
                        for (int i = 0; i < entityPrices.length(); i ++) {
                            JSONObject entityPrice = entityPrices.optJSONObject(i);
                            // An identical price with identical times is rejected in every mode,
                            // before execWhenDuplicateTime is consulted.
                            boolean isExistIdenticalPrice = PriceUtil.compareIdenticalPriceValue(entityPrice, jPriceValue);
                            if (isExistIdenticalPrice) {
                                return MessageHelper.getMessage("113", "相同价格相同起止时间的" + priceName + "已经存在");
                            }
                            // "skip" rejects at the first overlapping value; "override" collects
                            // overlapping value ids for removal; a blank or any other mode lets
                            // overlapping values coexist.
                            if (StringUtils.isNotBlank(execWhenDuplicateTime)) {
                                if (execWhenDuplicateTime.equals("skip")) {
                                    boolean isExist = PriceUtil.comparePriceValue(entityPrice, jPriceValue);
                                    if (isExist) {
                                        // Builds the reported range from whichever bounds are
                                        // positive; with only an end time the text starts with the
                                        // " 至 " separator.
                                        String validTime = "";
                                        long bt1 = entityPrice.optLong("beginDateTime");
                                        long et1 = entityPrice.optLong("endDateTime");
                                        if (bt1 > 0) {
                                            validTime = DateUtil.getLongDateTime(bt1);
                                        }
                                        if (et1 > 0) {
                                            validTime += " 至 " + DateUtil.getLongDateTime(et1);
                                        }
                                        return MessageHelper.getMessage("113", "已经存在起止时间重叠的" +
                                                priceName + "，价格为【" + PriceUtil.getMoneyValue(entityPrice) + "】，起止时间为【" + validTime + "】");
                                    }
                                }
                                else if (execWhenDuplicateTime.equals("override")) {
                                    boolean isExist = PriceUtil.comparePriceValue(entityPrice, jPriceValue);
                                    if (isExist) {
                                        removeList.add(entityPrice.optString("priceValueId"));
                                    }
                                }
                            }
                        }
                        // Removal is deferred until the scan over entityPrices has finished.
                        // Because optString never yields null, equals is safe even when the mode
                        // was blank.
                        if (execWhenDuplicateTime.equals("override")) {
                            for (String priceValueId : removeList) {
                                PriceUtil.removePriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
                            }
                        }
                    }
                }
                // END
                // 设置线下调价单号
                if (StringUtils.isNotBlank(erpPromotionId)) {
                    // The ERP promotion id is attached to the new value as a dynamic value, which
                    // is the kind of data isExistErpPromotionId inspects on existing values.
                    JSONObject jPriceDynaValues = new JSONObject();
                    jPriceDynaValues.put("erpPromotionId", erpPromotionId);
                    PriceValueUtil.setPriceValueDynaValues(jPriceValue, jPriceDynaValues);
                }
                // 设置价格
                jPrice = PriceUtil.setPriceValue(jPrice, jPriceValue, skuId, entityTypeId, entityId);
                // isAddPrice is true only when no stored record existed, so a new record is added
                // and an existing one is updated in place under the same priceId.
                if (isAddPrice) {
                    IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);
                }
                else {
                    IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
                }
            }
            finally {
                // 解锁
                StaticPigeonEngine.pigeon.getLock().Unlock(priceId);
            }
            // Reached only after the save and unlock succeed; it returns both normalised SKU
            // identifiers alongside the product id.
            jResult.put("code", "0");
            jResult.put("productId", productId);
            jResult.put("skuId", skuId);
            jResult.put("outerId", outerId);
            jResult.put("msg", "修改成功");
        }
        catch (Exception e) {
            // A JSONException while building the failure result is swallowed, which can leave
            // jResult partly filled.
            e.printStackTrace();
            try {
                jResult.put("code", "100");
                jResult.put("msg", "添加价格失败，原因是：" + e.getMessage());
            } catch (JSONException e1) {
            }
        }
        return jResult;
    }

    /**
     * Joins whichever parts are non-blank: both ids give both phrases one after the other, and two
     * blank ids give "".
     */
    private static String getSkuTitle(String skuId, String outerId)
            throws Exception {
        String result = "";
        if (StringUtils.isNotBlank(skuId)) {
            result = result + "SKU内部ID为【" + skuId + "】";
        }
        if (StringUtils.isNotBlank(outerId)) {
            result = result + "SKU外部ID为【" + outerId + "】";
        }
        return result;
    }

    /**
     * 验证该价格是否小于安全售价，如果小于则拒绝添加
     */
    private static JSONObject checkPriceBySecuritySellPrice(JSONObject jPrice,
                                                     JSONObject jHeadSku,
                                                     JSONObject jPriceInfo)
            throws Exception {
        // The security sell price is looked up under the head SKU's id with entity type
        // "entitytype_other", not under the SKU being priced.
        String headSkuId = jHeadSku.optString("id");
        String entityId = jPriceInfo.optString("entityId");
        long priceValue = jPriceInfo.optLong("unitPrice");
        JSONObject securitySellPriceValue = PriceUtil.getPriceValue(jPrice, headSkuId, "entitytype_other", "entity_securitySellPrice");
        // Skipped when no security price exists, or when the value itself is a security sell or
        // supply price. From this class entityId is always "c_101", so only the null case applies
        // here.
        if (securitySellPriceValue == null || entityId.equals("entity_securitySellPrice") || entityId.equals("entity_supplyPrice")) {
            // 不需要验证安全售价
        }
        else {
            long ssPrice = securitySellPriceValue.optLong("unitPrice");
            // Both values are in the stored 100x units, and a price equal to the security price
            // passes. For example, 990 against 1000 fails, and the message shows both amounts
            // divided by 100.
            if (priceValue < ssPrice) {
                return MessageHelper.getMessage("201", "价格【" + PriceUtil.divide100(priceValue) +
                        "】小于安全售价【" + PriceUtil.divide100(ssPrice) + "】");
            }
        }
        return MessageHelper.getMessage("0", "验证通过");
    }

    /**
     * Returns the caller's string unchanged, not the parsed long; a zero from DateUtil.getLongTime
     * counts as a format failure, and the exception message is built from the name argument.
     */
    private static String getSpecialTime(JSONObject jPriceInfo, String name, String key) throws Exception {
        String time = jPriceInfo.optString(key);
        if (StringUtils.isBlank(time)) {
            throw new Exception( name + "为空，正确格式为2015-02-08 10:10:10");
        }
        long result = DateUtil.getLongTime(time);
        if (result == 0) {
            throw new Exception(name + "【" + time + "】格式不正确，正确格式为2015-02-08 10:10:10" );
        }
        return time;
    }
}
