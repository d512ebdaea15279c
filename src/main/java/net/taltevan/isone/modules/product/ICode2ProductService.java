/*
 * Declares code-to-product-id mappings for five kinds of key: a bare skuId, a merchant's real SKU
 * id, a merchant's barcode, a product number (alone or with a same-style key and value), and a
 * supplier code with a product name. Most kinds come as a get/getObject/save/reset group that
 * takes the same key arguments. A lookup with the key values used in a save is expected to find
 * what was saved.
 */
package net.taltevan.isone.modules.product;

import org.json.JSONObject;

public interface ICode2ProductService {
    /**
     * Only the skuId group is keyed without a merchantId, and it has no reset method.
     */
    public String getProductIdBySkuId(String skuId) throws Exception;

    public JSONObject getSkuId2ProductIdObject(String skuId) throws Exception;

    /**
     * Unlike the merchant-scoped saves below, this save takes no separate skuId.
     */
    public void saveSkuId2ProductId(String skuId, String productId) throws Exception;


    public String getProductIdByRealSkuId(String merchantId, String realSkuId) throws Exception;

    public JSONObject getRealSkuId2ProductIdObject(String merchantId, String realSkuId) throws Exception;

    public void saveRealSkuId2ProductId(String merchantId, String realSkuId, String productId, String skuId) throws Exception;

    public void resetRealSkuId2ProductId(String merchantId, String realSkuId, String productId) throws Exception;


    public String getProductIdByBarcode(String merchantId, String barcode) throws Exception;

    public JSONObject getBarcode2ProductIdObject(String merchantId, String barcode) throws Exception;

    public void saveBarcode2ProductId(String merchantId, String barcode, String productId, String skuId) throws Exception;

    public void resetBarcode2ProductId(String merchantId, String barcode, String productId) throws Exception;


    /**
     * The key here has four parts, so a lookup must pass the same merchantId, productNumber,
     * sameStyleKey and sameStyleValue that were saved.
     */
    public String getProductIdByProductNumberAndSameStyle(String merchantId, String productNumber, String sameStyleKey, String sameStyleValue) throws Exception;

    public JSONObject getProductNumberAndSameStyle2ProductIdObject(String merchantId, String productNumber, String sameStyleKey, String sameStyleValue) throws Exception;

    public void saveProductNumberAndSameStyle2ProductId(String merchantId, String productNumber, String sameStyleKey, String sameStyleValue, String productId) throws Exception;

    public void resetProductNumberAndSameStyle2ProductId(String merchantId, String productNumber, String sameStyleKey, String sameStyleValue, String productId) throws Exception;

    /**
     * productNumberScope is a third key part, so one product number can map to different product
     * ids under different scope values.
     */
    public String getProductIdByProductNumber(String merchantId, String productNumber, String productNumberScope) throws Exception;

    public JSONObject getProductNumber2ProductIdObject(String merchantId, String productNumber, String productNumberScope) throws Exception;

    public void saveProductNumber2ProductId(String merchantId, String productNumber, String productNumberScope, String productId) throws Exception;

    public void resetProductNumber2ProductId(String merchantId, String productNumber, String productNumberScope, String productId) throws Exception;


    /**
     * The supplier-code group has a string getter but no JSON-object getter.
     */
    public String getProductIdBySupplierCodeAndProductName(String merchantId, String supplierCode, String productName) throws Exception;

    public void saveSupplierCodeAndProductName2ProductId(String merchantId, String supplierCode, String productName, String productId) throws Exception;

    public void resetSupplierCodeAndProductName2ProductId(String merchantId, String supplierCode, String productName, String productId) throws Exception;
}
