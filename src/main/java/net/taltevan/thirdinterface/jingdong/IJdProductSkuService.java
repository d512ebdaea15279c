package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * productSkuAdd and productSkuUpdate have identical signatures, so only the method name decides
 * between adding and updating. Each method takes its main value as a JSONObject in first place,
 * followed by String arguments that the compiler does not check for order. getProductSkuByOutId is
 * the only method without a trailing ts. In its place it takes inOutIdsParam.
 */
public interface IJdProductSkuService {
    /**
     * POP：新建商品SKU (对于后台用户，新增sku时价格同步到京东)
     * 
     * @param sku
     * @param cid
     * @param attributes
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productSkuAdd(JSONObject sku, String cid, String attributes, String vendorId, String changeLimit, String inParamInfo, String ts) throws Exception;

    /**
     * POP：更新商品SKU实现修改sku的规格和销售属性实现给商品增加新的sku
     * 
     * @param sku
     * @param cid
     * @param attributes
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productSkuUpdate(JSONObject sku, String cid, String attributes, String vendorId, String changeLimit, String inParamInfo, String ts) throws Exception;

    /**
     * POP：更新商品SKU库存(对于WSP，更新sku库存)
     * 
     * @param stockNum
     * @param skuId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productSkuUpdateStock(JSONObject stockNum, String skuId, String vendorId, String otherStockParam, String ts) throws Exception;

    /**
     * POP：更新商品SKU价格(后台用户，价格同步到京东。)
     * 
     * @param price
     * @param skuId
     * @param marketPrice
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productSkuUpdatePrice(JSONObject price, String skuId, String marketPrice, String vendorId, String changeLimit, String inPriceUpdateParam, String ts) throws Exception;

    /**
     * POP：删除商品SKU
     * 
     * @param skuId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productSkuDelete(JSONObject skuId, String vendorId, String ts) throws Exception;

    /**
     * POP：按SKU ID列表查询商品SKU
     * 
     * @param skuId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject getProductSku(JSONObject skuId, String vendorId, String ts) throws Exception;

    /**
     * POP：按用户自定义商品编码查询商品SKU
     * 
     * @param outerId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject getProductSkuByOutId(JSONObject outerId, String vendorId, String inOutIdsParam) throws Exception;

    /**
     * POP：按商家ID查询商品SKU
     * 
     * @param vendorId
     * @param fields
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject getProductSkuList(JSONObject vendorId, String fields, String ts) throws Exception;
}
