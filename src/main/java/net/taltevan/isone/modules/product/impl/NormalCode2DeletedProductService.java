/*
 * Keeps two per-merchant lookup tables in the pigeon flex object store: one keyed by real SKU id,
 * one keyed by barcode, each pointing to a JSON record with productId and skuId (barcode records
 * also hold the barcode). Each key joins merchant id, code and a fixed suffix with underscores.
 * Saving overwrites a record, while resetting clears it only when it still names the given
 * product. Lookups return null for blank arguments or empty content, and pigeon must be set before
 * any store call.
 */
package net.taltevan.isone.modules.product.impl;

import net.taltevan.isone.modules.product.ICode2DeletedProductService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2DeletedProductService implements ICode2DeletedProductService {

    /**
     * Injected through setPigeon; every read and write goes through its flex object factory.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Example: merchant "m1" and real SKU "r9" give "m1_r9_RealSkuId2DeletedProductId".
     */
    public String getRealSkuId2ProductIdKey(String merchantId, String realSkuId) throws Exception {
        String id = merchantId  + "_" + realSkuId + "_RealSkuId2DeletedProductId";
        return id;
    }

    @Override
    public String getProductIdByRealSkuId(String merchantId, String realSkuId) throws Exception {
        JSONObject jObj = getRealSkuId2ProductIdObject(merchantId, realSkuId);
        if (jObj==null) return null;
        return jObj.optString("productId");
    }

    @Override
    public JSONObject getRealSkuId2ProductIdObject(String merchantId, String realSkuId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(realSkuId))  return null;
        String id = getRealSkuId2ProductIdKey(merchantId, realSkuId);
        return getObject(id);
    }

    @Override
    public void saveRealSkuId2ProductId(String merchantId, String productId, String skuId, String realSkuId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(realSkuId))  return;

        String id = getRealSkuId2ProductIdKey(merchantId, realSkuId);

        JSONObject obj = new JSONObject();
        obj.put("productId", productId);
        obj.put("skuId", skuId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetRealSkuId2ProductId(String merchantId, String productId, String realSkuId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(realSkuId))  return;

        JSONObject jObject = getRealSkuId2ProductIdObject(merchantId, realSkuId);
        if (jObject==null) return;

        String curProductId = jObject.optString("productId");
        if (curProductId.equals(productId)) {
            String id = getRealSkuId2ProductIdKey(merchantId, realSkuId);
            // The record is overwritten with null content instead of a new object.
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }

    public String getBarcode2ProductIdKey(String merchantId, String barcode) throws Exception {
        String id = merchantId  + "_" + barcode + "_Barcode2DeletedProductId";
        return id;
    }

    @Override
    public String getProductIdByBarcode(String merchantId, String barcode) throws Exception {
        JSONObject jObj = getBarcode2ProductIdObject(merchantId, barcode);
        if (jObj==null) return null;
        return jObj.optString("productId");
    }

    @Override
    public JSONObject getBarcode2ProductIdObject(String merchantId, String barcode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(barcode))  return null;
        String id = getBarcode2ProductIdKey(merchantId, barcode);
        return getObject(id);
    }

    @Override
    public void saveBarcode2ProductId(String merchantId, String productId, String skuId, String barcode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(skuId) || StringUtils.isBlank(barcode))  return;

        String id = getBarcode2ProductIdKey(merchantId, barcode);

        JSONObject obj = new JSONObject();
        obj.put("productId", productId);
        obj.put("skuId", skuId);
        obj.put("barcode", barcode);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetBarcode2ProductId(String merchantId, String productId, String barcode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(productId) || StringUtils.isBlank(barcode))  return;

        JSONObject jObject = getBarcode2ProductIdObject(merchantId, barcode);
        if (jObject==null) return;

        String curProductId = jObject.optString("productId");
        if (curProductId.equals(productId)) {
            String id = getBarcode2ProductIdKey(merchantId, barcode);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }

    /**
     * Blank content means no record; anything else is parsed as JSON, and malformed content
     * throws.
     */
    private JSONObject getObject(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) return null;

        return new JSONObject(s);
    }

}
