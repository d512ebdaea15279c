/*
 * Contract for per-store SKU quantities: reading all of them or one store's quantity, and changing
 * a store's quantity by a delta or setting it outright.
 */
package net.taltevan.isone.modules.price;

import org.json.JSONObject;

public interface IPSkuQuantityService {
    JSONObject getSkuAllQuantity(String skuId)throws Exception;
    long getSkuQuantityByStoreId(String skuId,String storeId)throws Exception;
    void increaseSkuQuantity(String skuId,String storeId,long QuantityDelta)throws Exception;
    void updateSkuQuantity(String skuId,String storeId,long newQuantity)throws Exception;
}
