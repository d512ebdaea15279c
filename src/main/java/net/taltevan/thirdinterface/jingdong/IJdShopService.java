package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * 京东商家类目接口
 * 
 */
public interface IJdShopService {
    /**
     * POP：添加卖家的商品分类
     * 
     * @param description
     *            商品分类的名称
     * @param parentCid
     *            商品分类的父cid
     * @param sortOrder
     *            排序支持[1,100]
     * @param venderid
     *            商家id
     * @return jenString
     *         输出结果是json的string
     * @throws Exception
     */
    public JSONObject sellerCatAdd(String description, String parentCid, String sortOrder, String venderid) throws Exception;

    /**
     * POP：更新卖家的商品分类
     * 
     * @param cid
     *            商品分类的cid
     * @param description
     *            商品分类的名称
     * @param sortOrder
     *            排序支持[1,100]
     * @return jenString
     * @return
     * @throws Exception
     */
    public JSONObject sellerCatUpdate(String cid, String description, String sortOrder) throws Exception;

    /**
     * POP：删除卖家的商品分类
     * 
     * @param cid
     *            商品分类的cid
     * @return jenString
     * @return
     * @throws Exception
     */
    public JSONObject sellerCatDelete(String cid) throws Exception;

    /**
     * POP：将页面上传入
     * 
     * @param parentCid
     *            商品分类的父cid
     * @return jenString
     * @return
     * @throws Exception
     */
    public JSONObject getSellerCatList(String parentCid) throws Exception;

    /**
     * POP：获取商家信息
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getSellerVenderInfo() throws Exception;

    /**
     * POP：获取商家开店信息
     * 
     * @return
     * @throws Exception
     */
    public JSONObject getenderShop() throws Exception;
}
