package net.taltevan.isone.modules.openapi;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IOpenPlatformService {

	/**
	 * 获取支持的第三方平台列表
	 * @throws Exception
	 */
    public JSONArray getOpenPlatform() throws Exception;

    /**
     * 从第三方平台获取分类信息
     * @param platformFlag
     * @param parentId
     * @param type	代表获取的哪个属性的标签 1代表  属性名  2代表 属性值    0代表  即获取属性名也获取属性值
     * @param pageNo
     * @param pageSize
     * @param parentType
     * @return
     * @throws Exception
     */
    public JSONArray getIsoneCategories(String platformFlag, String parentId, int type, int pageNo, int pageSize, String parentType) throws Exception;

    public JSONArray getIsoneCategories(String platformFlag, int type, int pageNo, int pageSize, String parentType) throws Exception;

    /**
     * 获取属性与属性值
     *
     * @param cid
     * @param type 1代表  属性名  2代表 属性值    0代表  即获取属性名也获取属性值
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public JSONObject getIsoneAttribute(String cid, int type, String platformFlag) throws Exception;

    public JSONObject getIsoneAttribute(String cid, int type, String platformFlag, String attributeId, String parentType) throws Exception;

    /**
     * 建立分类与第三方分类的关联
     * @param localId
     * @param cid
     * @throws Exception
     */
    public void relevanceCategory(String platformFlag, String localId, String cid) throws Exception;

    /**
     * 建立属性与第三方属性的关联
     * @param platformFlag
     * @param localId
     * @param cid
     * @param addMode
     * @throws Exception
     */
    public void relevanceAttribute(String platformFlag, String localId, String cid, String addMode)
            throws Exception;

    /**
     * 建立属性值与第三方属性值的关联
     * @param platformFlag
     * @param localId
     * @param cid
     * @param valueId
     * @throws Exception
     */
    public void relevanceAttributeValue(String platformFlag, String localId, String cid,
                                        String valueId, String attributeId) throws Exception;

    /**
     * 获取已关联的分类信息
     * @param valueId
     * @param attributeId
     * @param cid
     * @param type 0代表分类，1代表属性名   2代表属性值  (属性名与属性值是两级的关系，只知道属性值是无法得到属性名的，必须知道属性名)
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public JSONObject getRelevanceCategory(String valueId, String attributeId, String cid, int type, String platformFlag)
            throws Exception;

    /**
     * 通过本地id获取相关联的第三方分类id
     * @param localId
     * @param type
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String getRelevanceCId(String localId, int type, String platformFlag) throws Exception;

    /**
     * 通过本地id获取第三方属性名id
     * @param localId
     * @param cid
     * @param type
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String getRelevancePId(String localId, String cid, int type, String platformFlag) throws Exception;

    /**
     * 通过本地id获取第三方属性值id
     * @param localId
     * @param vId
     * @param parentId
     * @param type
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String getRelevanceVId(String localId, String vId, String parentId, int type, String platformFlag)
            throws Exception;

	/**
	 * 通过iOne的id, 获取第三方的Id 
	 * @param platformFlag
	 * @param localId
	 * @return
	 * @throws Exception
	 */
    public JSONArray getLocalRelevance(String platformFlag, String localId) throws Exception;

    public JSONObject getLocalRelevance(String platformFlag, int type, String localId) throws Exception;


    /**
	 * 获取商品对应的第三方平台的商品id
	 * @param merchantId
	 * @param shopId
	 * @param platformFlag
	 * @param productId
	 * @return
	 * @throws Exception
	 */
    public String getRelevanceProductId(String merchantId, String shopId, String platformFlag, String productId)
            throws Exception;
    
    public JSONObject getRelevanceProductIdObject(String merchantId, String shopId)throws Exception;

    /**
	 * 建立商品与第三方平台的商品id的关联关系
	 * @param merchantId 商户号
	 * @param shopId 店铺号
	 * @param platformFlag 平台标识
	 * @param productId iOne商品id
	 * @param remoteProductId 第三方平台的商品id
	 * @throws Exception
	 */
    public void saveRelevanceProductId(String merchantId, String shopId, String platformFlag, String productId,
                                       String remoteProductId) throws Exception;

    /**
     * 删除product和item之间的关联关系
     * @param merchantId 商户号
     * @param shopId 店铺号
     * @param platformFlag 平台标识
     * @param productId iOne商品id
     * @throws Exception
     */
    public void removeRelevanceProductId(String merchantId, String shopId, String platformFlag, String productId)
            throws Exception;

    /**
     * 获取订单对应的第三方平台的订单id
     *
     * @param merchantId
     * @param orderId
     * @return
     * @throws Exception
     */
    public String getRelevanceOrderId(String merchantId, String orderId) throws Exception;

    /**
     * 根据本地订单号，获取 订单关联关系
     *
     * @param merchantId
     * @param orderId
     * @return
     * @throws Exception
     */
    public JSONObject getRelevanceOrderInfo(String merchantId, String orderId) throws Exception;

    /**
     * 根据本地订单号，获取 订单关联关系
     *
     * @param merchantId
     * @param orderId
     * @return
     * @throws Exception
     */
    public JSONObject getRelevanceOrderIdObject(String merchantId, String orderId) throws Exception;

    /**
     * 建立订单与第三方平台的订单id的关联关系
     * @param merchantId
     * @throws Exception
     */
    public void saveRelevanceOrderId(String merchantId, String localOrderId, String thirdPartyPlatformFlag,
                                     String remoteOrderId, String storeId) throws Exception;

    /**
     * 根据ione 图片地址获取第三方地址（对象）
     *
     * @param localUrl
     * @return
     * @throws Exception
     */
    public JSONObject getRelevanceFileObject(String localUrl) throws Exception;

    /**
     * 根据ione 图片地址获取第三方地址
     *
     * @param localUrl
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String getRelevanceFileUrl(String localUrl, String platformFlag, String shopCode) throws Exception;

    /**
     * 图片地址关联，保存
     *
     * @param fileObject
     * @throws Exception
     */
    public void saveRelevanceFileObject(String fileObject, String platformFlag, String shopCode, String fileUrl)
            throws Exception;


    /**
     * 根据第三方地址 读取ione地址
     *
     * @param fileUrl 关联的第三方图片地址
     * @return
     * @throws Exception
     */
    public JSONObject getLocalRelevanceFileObject(String fileUrl) throws Exception;

    /**
     * 新增第三方地址 关联ione地址
     *
     * @param fileUrl     第三方图片地址
     * @param platformFlag
     * @throws Exception
     */
    public void saveLocalRelevanceFileObject(String fileUrl, String platformFlag, String attrtype) throws Exception;

    /**
     * 模糊查找本地属性列表，大数据量考虑容量问题，建议在本地维护一份数据库，与第三方平台进行同步更新。
     * @param type
     * @param pageNo
     * @param pageSize
     * @param type2
     * @param keyword  模糊查找关键字
     * @throws Exception
     */
    public JSONArray getIsoneSearchAttribute(int type,int pageNo, String pageSize, int type2, String keyword) throws Exception;

}
