/*
 * Holds the string constants that name execute-time log types, covering third-party product and
 * order import and export, and several open-platform product, SKU, category and order jobs.
 */
package net.taltevan.isone.modules.log;

public class ExecuteTimeLogGlobal {
    /**
     * Each value equals the constant name minus its LogType_ prefix; for example,
     * LogType_ThirdOrder_Import holds ThirdOrder_Import.
     */
    public static  final String LogType_ThirdProduct_Import = "ThirdProduct_Import";//导入第三方商品日志
    public static final String LogType_ThirdOrder_Import="ThirdOrder_Import";//导入第三方订单日志
    public static final String LogType_ThirdOrder_Export="ThirdOrder_Export";//导出第三方订单日志
    public static final String LogType_OpenPlatform_Product_Import_Zip="OpenPlatform_Product_Import_Zip";//开放平台导入zip日志
    public static final String LogType_OpenPlatform_Product_Import="OpenPlatform_Product_Import";//开放平台商品导入日志
    public static final String LogType_OpenPlatform_Product_Upload="OpenPlatform_Product_Upload";//开放平台商品上架
    public static final String LogType_OpenPlatform_Product_Publish="OpenPlatform_Product_Publish";//开放平台商品下架
    public static final String LogType_OpenPlatform_Product_BatchQuantity="OpenPlatform_Product_BatchQuantity";//开放平台商品批量修改库存
    public static final String LogType_OpenPlatform_Product_BatchPrice="OpenPlatform_Product_BatchPrice";//开放平台商品批量修改价格
    public static final String LogType_OpenPlatform_Sku_Upload="OpenPlatform_Sku_Upload";//开放平台sku上架
    public static final String LogType_OpenPlatform_Category_Import="OpenPlatform_Category_Import";//开放平台同步平台分类
    public static final String LogType_OpenPlatform_Order_Import="OpenPlatform_Order_Import";//开放平台同步数据接口数据

}
