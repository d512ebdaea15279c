/*
 * Holds fixed column ids for the custom brand category root and the all-brands column.
 */
package net.taltevan.isone.modules.brand;

public class BrandConstants {
    public static final String ColumnId_CustomBrandCategoryRoot = "c_brand_00001";
    public static final String ColumnId_BrandAll = "c_brand_00002";//所有品牌栏目ID
}
