package net.taltevan.isone.modules.product.productimport;

import org.json.JSONObject;

/**
 * 导入产品类目
 */
public interface IProductCategoryImportExecutor {
    /**
     * 导入一级类目
     */
    public JSONObject doImportMainCategory(String lookupClientGroupId, JSONObject jCategoryInfo, JSONObject jConfig);

    /**
     * 导入类目
     */
    public JSONObject doImportCustomCategory(String lookupClientGroupId, String columnPath, JSONObject jCategoryInfo, JSONObject jConfig);

    /**
     * 导入类目下的属性
     */
    public JSONObject doImportCategoryProperties(String columnId, JSONObject jCategoryInfo, JSONObject jConfig);
}
