package net.taltevan.isone.modules.price;

import java.util.List;

import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Prices are versioned, and editing goes through checkout and checkin. The constants are string
 * identifiers for entity types, price kinds and money types.
 */
public interface IPriceService {
    //万能平台 价格 begin
    String ENTITY_TYPE_USER =  "entitytype_user";//作用对象_通用类型_用户
    String ENTITY_TYPE_USERGROUP = "entitytype_usergroup";// 作用对象_通用类型_用户群
    String ENTITY_TYPE_OTHER = "entitytype_other";// 作用对象_通用类型_其他者

    //普卡售卖价 市场价 专卖价 商超价 预定界别价 供货界别价 团购价 抢购价 试用价...
    String ENTITY_ID_MARKETPRICE = "entity_marketPrice";// 商品金额_通用类型_市场价
    String ENTITY_ID_SECURITYSELLPRICE = "entity_securitySellPrice";// 商品金额_通用类型_专卖售价
    String ENTITY_ID_FAMILYPRICE = "entity_familyPrice";//商品金额_通用类型_普卡售卖价
    String ENTITY_ID_SUPERMARKETPRICE ="entity_supermarketPrice";//商品金额_通用类型_商超价
    String ENTITY_ID_BOOKINGPRICE="entity_bookingPrice"; //商品金额_通用类型_预订价格
    String ENTITY_ID_SUPPLYPRICE="entity_supplyPrice";  //商品金额_通用类型_供货价格
    String ENTITY_ID_GROUPONPRICE="entity_groupOnPrice"; //商品金额_通用类型_团购价格
    String ENTITY_ID_PANICPRICE="entity_panicPrice";  //商品金额_通用类型_抢购价格
    String ENTITY_ID_TRIALPRICE = "entity_trialPrice"; //商品金额_通用类型_试用价格
    String ENTITY_ID_ERPPRICE = "entity_erpPrice";//商品金额_通用类型_erp售价
    String ENTITY_ID_MALLPRICE = "entity_mallPrice"; //商品金额_通用类型_mall售价
    String ENTITY_ID_INTEGRAL_PRICE = "entity_integralPrice"; //商品金额_通用类型_积分兑换所需要积分数

    String MONEY_TYPE_RMB = "moneytype_RMB";//金额类型_通用类型_人民币(分)
    String MONEY_TYPE_HKD = "moneytype_HKD";//金额类型_通用类型_港币(毫)
    String MONEY_TYPE_USD = "moneytype_USD";//金额类型_通用类型_美金(毫)
    String MONEY_TYPE_EUR = "moneytype_EUR";//金额类型_通用类型_欧元(毫)
    String MONEY_TYPE_INTEGRAL = "moneytype_INTEGRAL";//金额类型_通用类型_积分

    String PAYABLE_Y = "Y"; //座基应付款项
    String PAYABLE_N = "N"; //每份应付款项

    String SPECIALPRICE_Y = "Y"; //特价应用
    String SPECIALPRICE_N = "N"; //没有特价应用

    /**
     * Direction uses "0" and "1", while payable and special-price flags use "Y" and "N", and scope
     * uses "1" and "2".
     */
    String DIRECTION_GET = "0";//返还方式:收入
    String DIRECTION_GIVE= "1";//返还方式:支出(某些情况)

    String SCOPE_1 = "1"; //返还范围:座基
    String SCOPE_2 = "2"; //返还范围:每份

    //万能平台 价格 end

    String ALL_PRICE_LIST = "all_price_list";//价格列表

    IPigeonEngine getPigeon();

    IVersionedObjectService getVersionObjectService();
    /**
     * <pre>
     * 功能说明:   priceID的流水号
     * 参数及返回值说明: priceId  String型 价格ID
     * </pre>
     */
    String getNewId()throws Exception;

    /**
     * A separate id sequence for price values, apart from getNewId for prices.
     */
    String getPriceValueId()throws Exception;

    /**
     * <pre>
     * 功能说明: 添加一种价格
     * 参数及返回值说明: priceJson  价格Json
     * productId  产品id
     * skuId 产品内部的sku id
     * </pre>
     */
    String addPrice(JSONObject priceJson,String productID,String skuId,boolean flag) throws Exception;

    /**
     * <pre>
     * 功能说明:更新一种价格
     * 参数及返回值说明:
     * priceId  价格id
     * priceJson  Json 字符串类型
     * productId  产品id
     * skuId 产品内部的sku id
     * </pre>
     */
    void updatePrice(String priceId, JSONObject priceJson,String productID,String skuId,boolean flag) throws Exception;

    /**
     * <pre>
     * 功能说明:取出一种价格配置
     * 参数及返回值说明:
     * priceId  价格id
     * </pre>
     */
    JSONObject getPrice(String priceId) throws Exception;

    /**
     * <pre>
     * 功能说明：取出一种制定版本的价格配置
     * 参数及返回值说明：
     * versionId 版本id
     * </pre>
     * @param priceId
     * @param versionId
     * @return
     * @throws Exception
     */
    JSONObject getPrice(String priceId,String versionId) throws Exception;
    /**
     * <pre>
     * 功能说明:出位
     * 参数及返回值说明:
     * priceId  价格id
     * </pre>
     */
    boolean checkout(String priceId,String userId,String productId,String skuId) throws Exception;

    /**
     * <pre>
     * 功能说明:进位
     * 参数及返回值说明:
     * priceId  价格id
     * productId  产品id
     * </pre>
     */
    boolean checkin(String priceId,String userId,String productId) throws Exception;

    /**
     * <pre>
     * 功能说明：查看价格是否已经被锁住
     * 参数及返回值说明：
     * priceId 价格id
     * </pre>
     */
    boolean isCheckedOut(String priceId) throws Exception;

    /**
     * <pre>
     * 功能说明：取出通过出位生成的副本
     * 参数及返回值说明：
     * priceId 价格id
     * userId 按键的用户ID
     * </pre>
     */
    JSONObject getCheckoutCopy(String priceId, String userId,String productId) throws Exception;

    /**
     * <pre>
     * 功能说明:保存产品的价格比例
     * 参数及返回值说明:
     * priceScale 价格及比例
     * productId  产品id
     * skuId 内部sku id
     * </pre>
     */
    void saveProductPriceScale(JSONObject priceScale,String productID,String skuId) throws Exception;

    /**
     * <pre>
     * 功能说明:取出产品的价格比例
     * productId  产品id
     * </pre>
     */
    JSONObject getProductPriceScale(String productID) throws Exception;

    /**
     * Lookup tables of entity types, money types and other entities used when building a price.
     */
    JSONObject getEntityTypes();

    JSONObject getMoneyTypes();

    JSONObject getOtherEntities();

    JSONObject getPriceTypesConfigDefault();

    /**
     * obtain the detailed information from the input list 根据列表返回价格详细信息的列表
     */
    List<JSONObject> getListData(List<SortListObject> objctList, boolean all)throws Exception;
    List<JSONObject> getListDataByIds(List<String> listids, boolean needJSONObject)throws Exception;
    /**
     * All versions of one price. getPrice with a versionId reads one of them.
     */
    ISortList getAllVersions(String priceId)throws Exception;
    /**
     * Checkout copy looked up by price id alone, unlike the per-user overload.
     */
    JSONObject getCheckoutCopy(String priceId) throws Exception;
    /**
     * Batch form of the checkout copy lookup. The all flag has the same meaning as in getListData.
     */
    List<JSONObject> getCheckoutCopyList(List<String> priceIdList, boolean all)throws Exception;
    ISortList getPriceList()throws Exception;
}
