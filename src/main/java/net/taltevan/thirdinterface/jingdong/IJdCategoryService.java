package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

/**
 * 商品分类类目相关服务
 * 
 */
public interface IJdCategoryService {
 
    /**
     * POP：查询京东分类信息列表
     * 
     * @param parentId
     *            父类ID
     * @return
     * @throws Exception
     */
    public JSONObject getCategoryList(String parentId) throws Exception;
 
    /**
     * POP：查询京东分类属性列表
     * 
     * @param catId
     *            分类ID
     * @param attrId
     *            属性Id
     * @param valueId
     *            属性值ID
     * @param data_source
     *            数据来源（全局/类目）
     * @param token
     *            用户令牌
     * @throws Exception
     */
    public JSONObject getCategorAttributeList(String catId, String attrId, String valueId, String data_source, String token)
            throws Exception;
 
    /**
     * POP：查询京东属性值列表
     * 
     * @param valueId
     *            属性值ID
     * @param attributeId
     *            属性Id（必输）
     * @throws Exception
     */
    public JSONObject getCategoryAttvalueList(String valueId, String attributeId) throws Exception;
 
    /**
     * POP：根据当前供应商的品牌ID,查询京东品牌表中的品牌名
     * 
     * @param brandId
     *            品牌ID
     * @throws Exception
     */
    public JSONObject getVenderBrandList(String brandId) throws Exception;
 
}
