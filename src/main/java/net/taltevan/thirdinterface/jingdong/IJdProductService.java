package net.taltevan.thirdinterface.jingdong;

import org.json.JSONObject;

public interface IJdProductService {
    /**
     * POP：新建商品（后端ERP商家使用）
     * 
     * @param ware
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productAdd(JSONObject ware, JSONObject vendorId) throws Exception;
    
    /**
     * POP：更新商品（后端ERP商家使用）
     * 
     * @param ware
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productUpdate(JSONObject ware, JSONObject vendorId) throws Exception;

    /**
     * POP：上架商品
     * 
     * @param wareId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productUpdateListing(JSONObject wareId, String vendorId, String ts) throws Exception;
    
    /**
     * POP：下架商品
     * 
     * @param wareId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productUpdateDelisting(JSONObject wareId, String vendorId, String ts) throws Exception;

    /**
     * POP：删除商品
     * 
     * @param wareId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productDelete(JSONObject wareId, String vendorId, String ts) throws Exception;

    /**
     * POP：查询商品
     * 
     * @param wareId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject getProduct(JSONObject wareId, String vendorId, String ts) throws Exception;
    
    /**
     * POP：根据条件查询商品
     * 
     * @param venderId
     * @param fields
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject getProductList(JSONObject venderId, String fields, String ts) throws Exception;
       
    /**
     * POP：根据条件查询商品
     * 
     * @param info
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject productByInfoSearch(JSONObject info, JSONObject vendorId) throws Exception;
    
    /**
     * POP：获取POP库存已上架商品ID列表
     * 
     * @param categoryId
     * @param fromTime
     * @param toTime
     * @param vendorId
     * @param startIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public JSONObject getProductListingList(String categoryId, String fromTime, String toTime, String vendorId, String startIndex, String pageSize) throws Exception;

    /**
     * POP：获取POP库存商家添加商品未上架的ID列表
     * 
     * @param venderId
     * @param categoryId
     * @param fromTime
     * @param toTime
     * @param pageIndex
     * @param pageSize
     * @return
     * @throws Exception
     */
    public JSONObject getProductDelistingList(String venderId, String categoryId, String fromTime, String toTime, String pageIndex, String pageSize) throws Exception;

    /**
     * POP：查询属性图片列表
     * 
     * @param wareId
     * @param venderId
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject getProductPropimgList(String wareId, String venderId, String ts) throws Exception;

    /**
     * POP：属性图片上传
     * 
     * @param imgInfo
     * @param wareId
     * @param venderId
     * @param ynOsdFile
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject productPropimgUpload(JSONObject imgInfo, String wareId, String venderId, String ynOsdFile, String ts) throws Exception;

    /**
     * POP：属性图片删除
     * 
     * @param wareId
     * @param venderId
     * @param imgIdSet
     * @return
     * @throws Exception
     */
    public JSONObject productPropimgDelete(String wareId, String venderId, String imgIdSet) throws Exception;

    /**
     * POP：更新/新建商品的主图
     * 
     * @param wareId
     * @param venderId
     * @param photoJson
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject productPropimgUpdate(String wareId, String venderId, String photoJson, String ts) throws Exception;

    /**
     * POP：根据条件查询属性图片
     * 
     * @param wareIdSet
     * @param venderId
     * @param ynOsdUrl
     * @param wareName
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject getProductPropimgsSearch(JSONObject wareIdSet, String venderId, String ynOsdUrl, String wareName, String ts) throws Exception;

    /**
     * POP：商品限区域管控
     * 
     * @param wareId
     * @param limitType
     * @param ids
     * @param venderId
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject productAreaLimitUpdate(String wareId, String limitType, String ids, String venderId, String ts) throws Exception;

    /**
     * POP：查看商品限区域管控
     * 
     * @param wareId
     * @param venderId
     * @param ts
     * @return
     * @throws Exception
     */
    public JSONObject getProductAreaLimitSearch(String wareId, String venderId, String ts) throws Exception;

    /**
     * POP：新建商品模版
     * 
     * @param title
     * @param fieldsSet
     * @return
     * @throws Exception
     */
    public JSONObject productTemplateAdd(String title, String[] fieldsSet) throws Exception;

    /**
     * POP：更新型号模板
     * 
     * @param templateId
     * @param title
     * @param fieldsSet
     * @return
     * @throws Exception
     */
    public JSONObject productTemplateUpdate(String templateId, String title, String[] fieldsSet) throws Exception;

    /**
     * POP：删除模板
     * 
     * @param templateId
     * @return
     * @throws Exception
     */
    public JSONObject productTemplateDelete(String templateId) throws Exception;

    /**
     * POP：商家模板列表
     * 
     * @param cid（是三级叶子类目id）
     * @return
     * @throws Exception
     */
    public JSONObject getProductTemplateIdList(String cid) throws Exception;

    /**
     * POP：商家模板详情
     * 
     * @param templateId
     * @param vendorId
     * @return
     * @throws Exception
     */
    public JSONObject getProductTemplate(String templateId, String vendorId) throws Exception;
    
    /**
     * POP：已上架商品模板规格信息修改
     * 
     * @param templateId
     * @param wareId
     * @return
     * @throws Exception
     */
    public JSONObject productTemplateToWaresUpdate(String templateId, String wareId) throws Exception;
}
