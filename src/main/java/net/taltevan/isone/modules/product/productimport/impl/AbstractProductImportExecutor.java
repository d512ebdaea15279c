/*
 * Provides static lookups for import executors. One turns a category path into a category id
 * through the category service. The other turns a brand name into a brand id and creates the brand
 * when no id is found.
 */
package net.taltevan.isone.modules.product.productimport.impl;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 可以用这个来处理产品导入
 */
public abstract class AbstractProductImportExecutor {

    /*
     * 根据路径获取类目id
     */
    public static String getColumnIdByColumnPath(String columnPath) throws Exception {
        return IsoneModulesEngine.productCategoryService.getIdByPath(columnPath);
    }

    /*
    * 根据品牌名称获取品牌id
    * */
    public static String getBrandIdByBrandName(String brandName) throws Exception {
        // These three spellings map straight to a fixed brand id, with no lookup and no brand
        // created.
        if (brandName.equals("其他") ||
                brandName.equals("其她") ||
                brandName.equals("其它")) {
            return "c_brand_other";
        } else {
            return getBrandIdByName(brandName, true);
        }
    }

    private static String getBrandIdByName(String brandName, boolean createNew) throws Exception {
        String brandId = IsoneProductEngine.normalCde2BrandService.getBrandIdByBrandName(brandName);
        // A new brand is created only when the lookup gives a blank id and createNew is true. The
        // one caller shown always passes true.
        if (StringUtils.isBlank(brandId) && createNew) {
            JSONObject jBrand = new JSONObject();
            jBrand.put("name", brandName);
            brandId = IsoneModulesEngine.brandService.addBrand("c_brand_00002", "head_merchant", "u_sys", jBrand);
        }
        return brandId;
    }

}
