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
     * @param cid
     * @param parentId
     * @param start
     * @param count
     * @param type	代表获取的哪个属性的标签 1代表  属性名  2代表 属性值    0代表  即获取属性名也获取属性值
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public JSONArray getIsoneCategories(String cid, String parentId, int start, int count, int type, String platformFlag) throws Exception;

    public JSONArray getIsoneCategories(String parentId, int start, int count, int type, String platformFlag) throws Exception;

    /**
     * 获取属性与属性值
     *
     * @param id
     * @param type 1代表  属性名  2代表 属性值    0代表  即获取属性名也获取属性值
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public JSONObject getIsoneAttribute(String id, int type, String platformFlag) throws Exception;

    public JSONObject getIsoneAttribute(String id, int type, String platformFlag, String attributeId, String cid) throws Exception;

    /**
     * 建立分类与第三方分类的关联
     * @param localId
     * @param platformFlag
     * @throws Exception
     */
    public void relevanceCategory(String cid, String localId, String platformFlag) throws Exception;

    /**
     * 建立属性与第三方属性的关联
     * @param attributeId
     * @param localId
     * @param platformFlag
     * @param cid
     * @throws Exception
     */
    public void relevanceAttribute(String attributeId, String localId, String platformFlag, String cid)
            throws Exception;

    /**
     * 建立属性值与第三方属性值的关联
     * @param valueId
     * @param localId
     * @param platformFlag
     * @param attributeId
     * @throws Exception
     */
    public void relevanceAttributeValue(String valueId, String localId, String platformFlag,
                                        String attributeId, String cid) throws Exception;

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
     * @param cid
     * @param type
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String getRelevanceCId(String cid, int type, String platformFlag) throws Exception;

    /**
     * 通过本地id获取第三方属性名id
     * @param attributeId
     * @param cid
     * @param type
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String getRelevancePId(String attributeId, String cid, int type, String platformFlag) throws Exception;

    /**
     * 通过本地id获取第三方属性值id
     * @param valueId
     * @param attributeId
     * @param cid
     * @param type
     * @param platformFlag
     * @return
     * @throws Exception
     */
    public String getRelevanceVId(String valueId, String attributeId, String cid, int type, String platformFlag)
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
	 * @param oriProductId
	 * @param oriPlatform
	 * @param targetPlatform
	 * @param targetShopCode
	 * @return
	 * @throws Exception
	 */
    public String getRelevanceProductId(String oriProductId, String oriPlatform, String targetPlatform, String targetShopCode)
            throws Exception;
    
    public JSONObject getRelevanceProductIdObject(String oriProductId, String oriPlatform)throws Exception;

    /**
	 * 建立商品与第三方平台的商品id的关联关系
	 * @param oriProductId iOne商品id
	 * @param oriPlatform
	 * @param targetProductId 第三方平台的商品id
	 * @param targetPlatform 平台标识
	 * @param targetShopCode 店铺号
	 * @throws Exception
	 */
    public void saveRelevanceProductId(String oriProductId, String oriPlatform, String targetProductId,
                                       String targetPlatform, String targetShopCode) throws Exception;

    /**
     * 删除product和item之间的关联关系
     * @param oriProductId iOne商品id
     * @param oriPlatform
     * @param targetPlatform 平台标识
     * @param targetShopCode 店铺号
     * @throws Exception
     */
    public void removeRelevanceProductId(String oriProductId, String oriPlatform, String targetPlatform, String targetShopCode)
            throws Exception;

    /**
     * 获取订单对应的第三方平台的订单id
     *
     * @param oriOrderId
     * @param oriPlatform
     * @return
     * @throws Exception
     */
    public String getRelevanceOrderId(String oriOrderId, String oriPlatform) throws Exception;

    /**
     * 根据本地订单号，获取 订单关联关系
     *
     * @param oriOrderId
     * @param oriPlatform
     * @return
     * @throws Exception
     */
    public JSONObject getRelevanceOrderInfo(String oriOrderId, String oriPlatform) throws Exception;

    /**
     * 根据本地订单号，获取 订单关联关系
     *
     * @param oriOrderId
     * @param oriPlatform
     * @return
     * @throws Exception
     */
    public JSONObject getRelevanceOrderIdObject(String oriOrderId, String oriPlatform) throws Exception;

    /**
     * 建立订单与第三方平台的订单id的关联关系
     * @param oriOrderId
     * @throws Exception
     */
    public void saveRelevanceOrderId(String oriOrderId, String oriPlatform, String targetOrderId,
                                     String targetPlatform, String targetShopCode) throws Exception;

    /**
     * 根据ione 图片地址获取第三方地址（对象）
     *
     * @param oriUrl
     * @return
     * @throws Exception
     */
    public JSONObject getRelevanceFileObject(String oriUrl) throws Exception;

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
     * @param oriUrl
     * @throws Exception
     */
    public void saveRelevanceFileObject(String oriUrl, String targetUrl, String targetPlatform, String targetShopCode)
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
     * @param fileId
     * @throws Exception
     */
    public void saveLocalRelevanceFileObject(String fileUrl, String fileId, String pigeonFileId) throws Exception;

    /**
     * 模糊查找本地属性列表，大数据量考虑容量问题，建议在本地维护一份数据库，与第三方平台进行同步更新。
     * @param start
     * @param count
     * @param key  模糊查找关键字
     * @param type
     * @param platformFlag
     * @throws Exception
     */
    public JSONArray getIsoneSearchAttribute(int start,int count, String key, int type, String platformFlag) throws Exception;

}
