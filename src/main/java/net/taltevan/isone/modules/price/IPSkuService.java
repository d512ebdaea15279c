/*
 * Contract for a product's SKUs. It covers their records, the mapping between a product's own SKU
 * ids and system-wide real SKU ids, and stock figures (sellable, real, frozen, booked, security
 * and zero-sell) read locally or from Mall or ERP. It also covers local ledger updates and SKU
 * ratios. PresentUtil uses it through IsoneModulesEngine.pskuService: it takes getAllList for a
 * product, picks the head SKU, and then asks getSkuInventory or getSellableCount for that SKU.
 */
package net.taltevan.isone.modules.price;

import java.util.List;

import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IPSkuService {
    String SKUID_TYPE_GROUPON = "SKU_ID_GROUPON"; // 团购面向的sku
    String SKUID_TYPE_TRIALON = "SKU_ID_TRIALON"; // 试用面向的sku
    String SKUID_TYPE_PANICBUY = "all";// 抢购面向的sku，使用公有sku
    
    String INHERIT_DEFAULT_Y = "1"; // inheritDefault
    String INHERIT_DEFAULT_N = "0";
    
    String SHOW_Y = "1"; // show
    String SHOW_N = "0";

    /**
     * Flags are the strings "1" and "0". PresentUtil reads zeroSellable with optLong, so a stored
     * "1" compares equal to 1 there.
     */
    String ZERO_SELLABLE_Y = "1"; // 0库存可售 
    String ZERO_SELLABLE_N = "0";

    String addSku(String productId, JSONObject sku) throws Exception;

    void updateSku(String productId, String skuId, JSONObject sku) throws Exception;

    boolean removeSku(String productId, String skuId) throws Exception;

    /**
     * getSkus and getSku take the whole product JSON, while getAllList takes only the product id.
     */
    JSONObject getSkus(JSONObject product) throws Exception;

    List<JSONObject> getAllList(String productId) throws Exception;
    List<List> getAllList(List<String> productIds)throws Exception;
    JSONObject getSku(JSONObject product, String skuId) throws Exception;

    JSONObject getProductSku(String productId) throws Exception;

    /**
     * 设置该sku和系统内部的sku的对应关系
     * @param productId
     * @param skuId
     * @param realSkuId
     * @throws Exception
     */
    void updateRealSkuId(String productId, String skuId, String realSkuId) throws Exception;

    /**
     * 获得一个新的系统内部的skuId
     * @return
     * @throws Exception
     */
    String getRealSkuId() throws Exception;

    /**
     * 通过产品内部的sku id来获取系统内部的sku id
     * @param skuId
     * @return
     */
    String getRealSkuIdBySkuId(String skuId) throws Exception;

    /**
     * 通过产品的id和产品内部的sku id来获取系统内部的sku id
     * @param productId
     * @param skuId
     * @return
     * @throws Exception
     */
    String getRealSkuIdBySkuId(String productId, String skuId) throws Exception;

    /**
     * 通过产品的id和系统内部的sku id来获取产品内部的sku id
     * @param productId
     * @param realSkuId
     * @return
     * @throws Exception
     */
    String getSkuIdByRealSkuId(String productId, String realSkuId) throws Exception;


    /**
     * 通过条形码来获取对应的sku id
     * @param productId
     * @param barcode
     * @return
     * @throws Exception
     */
    String getSkuIdByBarcode(String productId, String barcode)throws Exception;

    boolean setOnceMustBuyCount(String productId, String skuId, int onceMustBuyCount) throws Exception;

    // 1次至少购买的数量
    long getOnceMustBuyCount(String productId, String skuId) throws Exception;

    boolean setZeroSellCount(String productId, String skuId, int zeroSellCount) throws Exception;

    // 0预售，需要囤货的数量
    long getZeroSellCount(String productId, String skuId) throws Exception;

    /**
     * 设置sku的可售库存数量
     * @param erpProductId
     * @param erpSkuId
     * @param count
     * @return true是成功，false是失败
     * @throws Exception
     */
    boolean setSellableCount(String erpProductId, String erpSkuId, int count) throws Exception;
    boolean updateSellableCount(String erpProductId, String erpSkuId, int count) throws Exception;
    //专用于团购、抢购、今日促销等使用
    boolean updateSellableCountRMGZ(String erpProductId, String erpSkuId, int count) throws Exception;

    // 取可售库存数量
    long getSellableCount(String productId, JSONObject sku);

    /**
     * Overload taking the product JSON instead of its id. Neither overload declares a checked
     * exception, so PresentUtil.getPresentSellableCount calls it without handling one.
     */
    long getSellableCount(JSONObject product, JSONObject sku);

    // 通过Mall来获取该库存
    long getSellableCountFromMall(String productId, String skuId);

    // 通过Mall来获取该库存
    long getSkuInventoryAmountFromMall(String productId, JSONObject sku);

    /**
     * Returns the whole inventory object from Mall, whereas getSkuInventoryAmountFromMall returns
     * only an amount.
     */
    JSONObject getSkuInventoryFromMall(String productId, JSONObject sku);

    // 通过ERP来获取该库存
    long getSellableCountFromERP(String productId, String skuId);

    /**
     * ERP lookups accept either a product id or the product JSON (asProduct), and take the SKU id
     * as a string rather than the SKU JSON used by the Mall and local lookups.
     */
    long getSellableCountFromERP(JSONObject asProduct, String skuId);

    // 获取sellableCount(可售库存)、zeroSellable(是否允许0库存可售)、zeroSellCount(0可售的囤货数量)
    JSONObject getSkuInventory(String productId, JSONObject sku);

    // 取sku的可售库存数量
    long getSkuSellableCount(String productId, JSONObject sku);


    JSONObject getSkuInventoryFromERP(String productId, String skuId);

    JSONObject getSkuInventoryFromERP(JSONObject asProduct, String skuId);

    // 设定用尽 0取消 N设定的值
    boolean setSecuritySellableCount(String productId, String skuId, int count) throws Exception;

    long getSecuritySellableCount(String productId, String skuId) throws Exception;

    /**
     * obtain the detailed information from the input list 根据列表返回 pSku详细信息的列表
     * 
     * @param slist
     * @param all
     * @return
     * @throws Exception
     */
    List<JSONObject> getListData(List<SortListObject> slist, boolean all) throws Exception;

    /**
     * 根据pskuIds的数组生成List<JSONObject>
     * 
     * @param listids
     * @return
     * @throws Exception
     */
    List<JSONObject> getListDataByIds(List<String> listids, boolean needJSONObject) throws Exception;

    /**
     * Resolves the owning product either from both SKU ids or from the real SKU id alone.
     */
    String getProductId(String skuId, String realSkuId)throws Exception;

    String getProductId(String realSkuId) throws Exception;

    /**
     * getRealSkuId2ProductIdObject and resetRealSkuId2ProductId read and change the link from a
     * real SKU id to its product; the reset takes both the old and the new real id.
     */
    JSONObject getRealSkuId2ProductIdObject(String productId, String oldRealSkuId)throws Exception;

    void resetRealSkuId2ProductId(String productId, String oldRealSkuId, String newRealSkuId)throws Exception;

    /**
     * 取得一个用购买了合卡产品后，增加SKUID可售数量的queueservice
     * @return
     */
    IQueueService getExchangeProductSellableCountQueueService();

    /**
     * Adds skuIdNeedCaculated to the queue returned by
     * getExchangeProductSellableCountQueueService.
     */
    void addExchangeProductSellableCountQueue(String skuIdNeedCaculated);

    /**
     * updateRealAmount and updateFreezeAmount take a delta (deltaInventory), while setRealAmount
     * and setFreezeAmount further down take an absolute count.
     */
    public boolean updateRealAmount(String productId, String skuId, int deltaInventory)throws Exception;

    public boolean updateFreezeAmount(String productId, String skuId, int deltaInventory)throws Exception;

    long getFreezeAmount(JSONObject product, JSONObject sku);

    long getFreezeAmount(String productId, JSONObject sku);

    boolean setFreezeAmount(String productId, String skuId, int count) throws Exception;

    boolean setRealAmount(String productId, String skuId, int count) throws Exception;

    long getRealAmount(JSONObject product, JSONObject sku);

    long getRealAmount(String productId, JSONObject sku);

    /**
     * Local ledger operations on an order count for one SKU of a product (update, freeze and
     * release), each returning an int.
     */
    public int updateProductLocalLedger(String productId, String skuId, int orderCount) throws Exception;

    public int freezeLocalLedger(String productId, String skuId, int orderCount) throws Exception;

    public int releaseLocalLedger(String productId, String skuId, int orderCount) throws Exception;

    public boolean setSkuInventory(String productId, String skuId, int count) throws Exception;

    /**
     * 产品SKU比例缓存 通过产品ID找到对应的SKU比例缓存(key)值
     * @param productId
     * @return
     */
    public String getSkuRatioId(String productId) throws Exception;

    /**
     * 将SKU比例更新到缓存
     * @param productId
     * @param skuIdRatio
     * @throws Exception
     */
    public void updateSkuRatio(String productId, JSONObject skuIdRatio) throws Exception;

    /**
     * Removes the product's SKU ratio; getBaseSkuRatioRelation and saveBaseSkuRatioRelation below
     * handle a separate base ratio object.
     */
    public void deleteSkuRatio(String productId) throws Exception;

    /**
     * 获取缓存中的SkuId比列对象
     * @param productId
     * @throws Exception
     */
    public JSONObject getSkuRatio(String productId) throws Exception;

    public JSONObject getBaseSkuRatioRelation(String productId) throws Exception;

    public void saveBaseSkuRatioRelation(String productId, JSONObject baseRatio) throws Exception;

    /**
     * Booked amounts are keyed by SKU id alone with no product id, unlike the other stock figures
     * here.
     */
    long getBookAmount(String skuId) throws Exception;

    boolean setBookAmount(String skuId, int amount)  throws Exception;

    boolean updateBookAmount(String skuId, int amount) throws Exception;

    boolean updateSkuInventory(String productId, String skuId, int count) throws Exception;


}
