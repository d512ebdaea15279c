/*
 * Imports, adds and updates merchant products described as JSON rows. Each public entry point
 * checks jProductInfo against the merchant's products, columns, brands and the column's attribute
 * template. It then rewrites jProductInfo in place into the keys the add and update utilities
 * read: column and brand ids, dynaAttrs, skus or addSkus/updateSkus, and addPrices/updatePrices.
 * Finally it hands jProductInfo to ProductAddUtil, ProductUpdateUtil or ProductSkuUpdateUtil.
 * doImportProduct chooses between adding and updating by resolving an existing product id through
 * getProductId. Failures come back as result objects carrying a code and a message, not as thrown
 * exceptions.
 */
package net.taltevan.isone.modules.product.productimport.impl;

import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.productimport.IProductImportExecutor;
import net.taltevan.isone.modules.product.tools.ProductAddUtil;
import net.taltevan.isone.modules.product.tools.ProductCustomStandardValueUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductSkuUpdateUtil;
import net.taltevan.isone.modules.product.tools.ProductUpdateUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so each call works only on its arguments and the engine services. The
 * private helpers pass data to each other by writing keys into jProductInfo, so the order in which
 * a public method calls them matters.
 */
public class NormalProductImportExecutor extends AbstractProductImportExecutor implements IProductImportExecutor {


    /**
     * Adds the product when no existing one can be resolved, otherwise updates it. On success the
     * result has code "0" and productId. When a SKU with the input's ERP code exists afterwards,
     * the result also has skuId (the SKU's internal id) and outerId (the SKU's own skuId field).
     * Each failed check returns its own numeric code. jConfig must not be null, because its flags
     * are read without a check; a missing flag reads as false through optBoolean.
     */
    @Override
    public JSONObject doImportProduct(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        // Declared outside the try so the catch block can still name the product; it stays empty
        // until the title is built, and the catch then substitutes "未知".
        String productInfoTitle = "";
        try {
            if (jProductInfo == null) {
                return MessageHelper.getMessage("201", "必要的jProductInfo对象为空");
            }

            String brandId = ProductInfoHelper.getBrandId(jProductInfo);
            String brandName = ProductInfoHelper.getBrandName(jProductInfo);
            String columnPath = ProductInfoHelper.getColumnPath(jProductInfo);
            // The title is built before getProductId runs, and getProductId may append the
            // same-style value to the product name, so messages show the name as it was supplied.
            productInfoTitle = this.getProductInfoTitle(jProductInfo);

            String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
            // Because optBoolean defaults to false, a row with a blank ERP code is rejected with
            // 210 unless the config explicitly allows it.
            boolean isAllowSkuIdNull = jConfig.optBoolean("isAllowSkuIdNull");
            if (!isAllowSkuIdNull && StringUtils.isBlank(realSkuId)) {
                return MessageHelper.getMessage("210", "商品【" + productInfoTitle + "】导入失败，原因是：在ERP编码不允许为空的情况下ERP编码为空");
            }
            // Resolves the product through the explicit id, the ERP code, or the product number
            // (with brand and same-style value). A non-blank result sends the row down the update
            // branch below.
            String productId = getProductId(merchantId, jProductInfo, jConfig);
            // When nothing resolved, a second duplicate check looks the product up by supplier
            // code plus product name. It runs only when both are non-blank; a hit rejects the row
            // with 211 instead of creating a second copy.
            if (StringUtils.isBlank(productId)) {
                String supplierCode = ProductInfoHelper.getSupplierCode(jProductInfo);
                String productName = ProductInfoHelper.getProductName(jProductInfo);
                if (StringUtils.isNotBlank(supplierCode) && StringUtils.isNotBlank(productName)) {
                    productId = IsoneModulesEngine.code2ProductService.getProductIdBySupplierCodeAndProductName(merchantId, supplierCode, productName);
                    if (StringUtils.isNotBlank(productId)) {
                        return MessageHelper.getMessage("211", "商品【" + productInfoTitle + "】导入失败，原因是：已成功导入过，不能重复导入");
                    }
                }
            }

            // Add branch. It must settle the column first, because the attribute template, every
            // check and every value mapping below depend on it.
            if (StringUtils.isBlank(productId)) {
                //添加商品
                String columnId = ProductInfoHelper.getColumnId(jProductInfo);
                // An explicit columnId in the input wins; otherwise columnPath is resolved to an
                // id. In the 212 case the quoted path is itself blank.
                if (StringUtils.isBlank(columnId)) {
                    if (StringUtils.isBlank(columnPath)) {
                        return MessageHelper.getMessage("212", "商品【" + productInfoTitle + "】导入失败，原因是：【" + columnPath + "】商品分类为空");
                    } else {
                        columnId = getColumnIdByColumnPath(columnPath);
                    }
                }
                if (StringUtils.isBlank(columnId)) {
                    return MessageHelper.getMessage("213", "商品【" + productInfoTitle + "】导入失败，原因是：【" + columnPath + "】商品分类不存在");
                }
                // An explicit brandId must exist in brandService (214). Otherwise brandName is
                // resolved to an id, and a blank brandName fails with the same 214 code. A name
                // that resolves to nothing ends with 215.
                if (StringUtils.isNotBlank(brandId)) {
                    JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
                    if (jBrand == null) {
                        return MessageHelper.getMessage("214", "商品【" + productInfoTitle + "】导入失败，原因是：ID为【" + brandId + "】的品牌不存在");
                    }
                } else {
                    if (StringUtils.isBlank(brandName)) {
                        return MessageHelper.getMessage("214", "商品【" + productInfoTitle + "】导入失败，原因是：品牌参数为空");
                    } else {
                        brandId = getBrandIdByBrandName(brandName);
                    }
                }
                if (StringUtils.isBlank(brandId)) {
                    return MessageHelper.getMessage("215", "商品【" + productInfoTitle + "】导入失败，原因是：品牌不存在");
                }
                // Marketing (custom) columns are resolved and written into jProductInfo before the
                // template checks; a failure is forwarded as 222 with the helper's own message.
                JSONObject jCheckCustomColumn = checkAndSetCustomColumnIds(merchantId, jProductInfo, jConfig);
                if (!jCheckCustomColumn.optString("code").equals("0")) {
                    return MessageHelper.getMessage("222", jCheckCustomColumn.optString("msg"));
                }
                // The complete attribute template of the resolved column drives the same-style,
                // inventory and dynamic attribute checks and all later name-to-id mappings.
                JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
                JSONObject checkSameStyleColumnsResult = ProductInfoHelper.checkSameStyleProperty(jAttrTemplate, jProductInfo);
                if (!checkSameStyleColumnsResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("216", checkSameStyleColumnsResult.optString("msg"));
                }
                // The inventory and dynamic attribute checks run only when their flags are true;
                // the same-style check above always runs in the add branch.
                boolean isCheckInventory = jConfig.optBoolean("isCheckInventory");
                if (isCheckInventory) {
                    JSONObject checkInventoryColumnsResult = ProductInfoHelper.checkInventoryProperty(jAttrTemplate, jProductInfo);
                    if (!checkInventoryColumnsResult.optString("code").equals("0")) {
                        return MessageHelper.getMessage("217", checkInventoryColumnsResult.optString("msg"));
                    }
                }
                boolean isCheckDynaAttr = jConfig.optBoolean("isCheckDynaAttr");
                if (isCheckDynaAttr) {
                    JSONObject checkDynaAttrColumnsResult = ProductInfoHelper.checkDynaProperty(jAttrTemplate, jProductInfo);
                    if (!checkDynaAttrColumnsResult.optString("code").equals("0")) {
                        return MessageHelper.getMessage("218", checkDynaAttrColumnsResult.optString("msg"));
                    }
                }

                // Written back before setSkusForProductAdd, which reads the column id from
                // jProductInfo for its error text, and so that ProductAddUtil receives the
                // resolved ids.
                ProductInfoHelper.setColumnId(jProductInfo, columnId);
                ProductInfoHelper.setBrandId(jProductInfo, brandId);

                // Order of the rewrites: SKUs, then dynaAttrs, then the same-style value.
                // setProductSameStyleValue runs last, so its entry replaces any dynamic attribute
                // stored under the same attribute id.
                JSONObject setSkusForProductAddResult = setSkusForProductAdd(jAttrTemplate, null, jProductInfo, jConfig);
                if (!setSkusForProductAddResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("219", "商品【" + productInfoTitle + "】导入失败，原因是：" + setSkusForProductAddResult.optString("msg"));
                }
                JSONObject setProductDynaAttrValuesResult = setProductDynaAttrValues(merchantId, columnId, jAttrTemplate, null, jProductInfo);
                if (!setProductDynaAttrValuesResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("220", "商品【" + productInfoTitle + "】导入失败，原因是：" + setProductDynaAttrValuesResult.optString("msg"));
                }
                JSONObject setProductSameStyleValueResult = setProductSameStyleValue(jAttrTemplate, jProductInfo);
                if (!setProductSameStyleValueResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("221", "商品【" + productInfoTitle + "】导入失败，原因是：" + setProductSameStyleValueResult.optString("msg"));
                }

                // jProductInfo now carries skus, dynaAttrs, columnId and brandId. The new product
                // id from the add result is used to look the created SKU up again by ERP code.
                JSONObject jAddResult = ProductAddUtil.addProduct(jProductInfo, merchantId, userId, jConfig);
                if (jAddResult.optString("code").equals("0")) {
                    productId = jAddResult.optString("productId");
                    JSONObject jSku = getNewSku(productId,jProductInfo);
                    if(jSku!=null){
                        jResult.put("skuId",jSku.optString("id"));
                        jResult.put("outerId",jSku.optString("skuId"));
                    }
                    jResult.put("productId",productId);
                    jResult.put("code","0");
                    jResult.put("msg","商品【" + productInfoTitle + "】导入成功，操作为[新增商品]，新商品ID为：" + jAddResult.optString("productId"));
                    return jResult;
                } else {
                    // A failure code from ProductAddUtil is passed through unchanged, with its
                    // message prefixed by the product title.
                    return MessageHelper.getMessage(jAddResult.optString("code"), "商品【" + productInfoTitle + "】导入失败，原因是：" + jAddResult.optString("msg"));
                }
            } else {
                //修改商品
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                // Update branch. The resolved id must name an existing product (222) that belongs
                // to the calling merchant (234).
                if (jProduct == null) {
                    return MessageHelper.getMessage("222", "商品【" + productInfoTitle + "】导入失败，原因是：ID为【" + productId + "】的商品不存在");
                }
                String productMerchantId = ProductValueUtil.getMerchantId(jProduct);
                if (!StringUtils.equals(productMerchantId, merchantId)) {
                    return MessageHelper.getMessage("234", "商品【" + productInfoTitle + "】导入失败，原因是：ID为【" + productId + "】的商品不是当前商家的商品");
                }

                // A stored column that is set and is not c_10000 is kept. It moves only when
                // isEnableUpdateMainColumn is true and a non-blank columnPath is given. A path
                // that cannot be resolved fails with 232 instead of silently keeping the old
                // column.
                String columnId = ProductValueUtil.getColumnId(jProduct);
                if(!StringUtils.isBlank(columnId) && !columnId.equals("c_10000")){
                    boolean isEnableUpdateMainColumn = jConfig.optBoolean("isEnableUpdateMainColumn");
                    if (isEnableUpdateMainColumn && StringUtils.isNotBlank(columnPath)) {
                        String newColumnId = getColumnIdByColumnPath(columnPath);
                        if (StringUtils.isBlank(newColumnId)) {
                            return MessageHelper.getMessage("232", "商品【" + productInfoTitle + "】导入失败，原因是：【" + columnPath + "】商品分类不存在");
                        } else {
                            columnId = newColumnId;
                        }
                    }
                }else {
                    // The stored column is blank or c_10000, so the input decides. An explicit
                    // columnId must exist in columnService (231); otherwise a non-blank columnPath
                    // is resolved (230 when unknown). When both are blank, columnId takes the
                    // input's blank value.
                    String newColumnId = ProductInfoHelper.getColumnId(jProductInfo);
                    if (StringUtils.isBlank(newColumnId)) {
                        if (StringUtils.isNotBlank(columnPath)) {
                            newColumnId = getColumnIdByColumnPath(columnPath);
                            if (StringUtils.isBlank(newColumnId)) {
                                return MessageHelper.getMessage("230", "商品【" + productInfoTitle + "】导入失败，原因是：【" + columnPath + "】商品分类不存在");
                            }
                        }
                    }else {
                        JSONObject jNewColumn = IsoneBaseEngine.columnService.getColumn(newColumnId);
                        if(jNewColumn==null){
                            return MessageHelper.getMessage("231", "商品【" + productInfoTitle + "】导入失败，原因是：主分类ID为【" + newColumnId + "】的分类不存在");
                        }
                    }
                    columnId = newColumnId;
                }
                // Same marketing-column step as the add branch, reported here as 233.
                JSONObject jCheckCustomColumn = checkAndSetCustomColumnIds(merchantId, jProductInfo, jConfig);
                if (!jCheckCustomColumn.optString("code").equals("0")) {
                    return MessageHelper.getMessage("233", jCheckCustomColumn.optString("msg"));
                }
                JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
                // Unlike the add branch, updates run no same-style check and no brand check; only
                // the optional dynamic attribute check precedes the value mapping.
                boolean isCheckDynaAttr = jConfig.optBoolean("isCheckDynaAttr");
                if (isCheckDynaAttr) {
                    JSONObject checkDynaAttrColumnsResult = ProductInfoHelper.checkDynaProperty(jAttrTemplate, jProductInfo);
                    if (!checkDynaAttrColumnsResult.optString("code").equals("0")) {
                        return MessageHelper.getMessage("218", checkDynaAttrColumnsResult.optString("msg"));
                    }
                }
                JSONObject setProductDynaAttrValuesResult = setProductDynaAttrValues(merchantId, columnId, jAttrTemplate, null, jProductInfo);
                if (!setProductDynaAttrValuesResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("220", "商品【" + productInfoTitle + "】导入失败，原因是：" + setProductDynaAttrValuesResult.optString("msg"));
                }
                // Written back so ProductUpdateUtil receives the column chosen above, which may
                // differ from the stored one.
                ProductInfoHelper.setColumnId(jProductInfo, columnId);
                // The stored product's price record id, read before prices are prepared; a blank
                // id makes every supplied price an addition in
                // setAddOrUpdatePricesForProductUpdate.
                String priceId = ProductValueUtil.getPriceId(jProduct);
                boolean isCheckInventory = jConfig.optBoolean("isCheckInventory");
                if (isCheckInventory) {
                    JSONObject checkInventoryColumnsResult = ProductInfoHelper.checkInventoryProperty(jAttrTemplate, jProductInfo);
                    if (!checkInventoryColumnsResult.optString("code").equals("0")) {
                        return MessageHelper.getMessage("223", "商品【" + productInfoTitle + "】导入失败，原因是：" + checkInventoryColumnsResult.optString("msg"));
                    }
                }
                // Passed to the SKU helpers so that inventory values defined only on this product,
                // not in the template, still map to ids through getStandardValueId's fallback.
                JSONObject jProductCustomStandardValues = ProductCustomStandardValueUtil.getCustomStandardValue(jProduct);
                // With isEnableSkuUpdate, an ERP code already registered under any product of the
                // merchant becomes an updateSkus entry, an unregistered one becomes an addSkus
                // entry, and a blank ERP code changes no SKU. Without the flag the row always
                // becomes an addSkus entry.
                boolean isEnableSkuUpdate = jConfig.optBoolean("isEnableSkuUpdate");
                if (isEnableSkuUpdate) {
                    if (StringUtils.isNotBlank(realSkuId)) {
                        String skuProductId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
                        if (StringUtils.isBlank(skuProductId)) {
                            //为商品新增sku
                            JSONObject setAddSkusForProductUpdateResult = setAddSkusForProductUpdate(columnId, jAttrTemplate, jProductCustomStandardValues, jProductInfo, jConfig);
                            if (!setAddSkusForProductUpdateResult.optString("code").equals("0")) {
                                return MessageHelper.getMessage("224", "商品【" + productInfoTitle + "】导入失败，原因是：" + setAddSkusForProductUpdateResult.optString("msg"));
                            }
                        } else {
                            JSONObject setUpdateSkusForProductUpdateResult = setUpdateSkusForProductUpdate(columnId, jAttrTemplate, jProductCustomStandardValues, jProductInfo, jConfig);
                            if (!setUpdateSkusForProductUpdateResult.optString("code").equals("0")) {
                                return MessageHelper.getMessage("225", "商品【" + productInfoTitle + "】导入失败，原因是：" + setUpdateSkusForProductUpdateResult.optString("msg"));
                            }
                        }
                    }
                } else {
                    //为商品新增sku
                    JSONObject setAddSkusForProductUpdateResult = setAddSkusForProductUpdate(columnId, jAttrTemplate, jProductCustomStandardValues, jProductInfo, jConfig);
                    if (!setAddSkusForProductUpdateResult.optString("code").equals("0")) {
                        return MessageHelper.getMessage("224", "商品【" + productInfoTitle + "】导入失败，原因是：" + setAddSkusForProductUpdateResult.optString("msg"));
                    }
                }
                //设置商品价格
                setAddOrUpdatePricesForProductUpdate(productId, priceId, jProductInfo, jConfig);
                // Unless isNeedUpdateProductBaseInfo is true, the name, unit, weight, volume, tag,
                // selling point, SEO fields and content are removed from jProductInfo. An import
                // into an existing product then changes only SKUs, prices, attributes and columns.
                boolean isNeedUpdateProductBaseInfo = jConfig.optBoolean("isNeedUpdateProductBaseInfo");
                if (!isNeedUpdateProductBaseInfo) {
                    removeProductUpdateValuesAsSameProductNumber(jProductInfo, jConfig);
                }
                // productId is replaced by the id the update util returns before the SKU lookup,
                // so the result reports that id.
                JSONObject jUpdateResult = ProductUpdateUtil.updateProduct(productId, jProductInfo, userId, jConfig);
                if (jUpdateResult.optString("code").equals("0")) {
                    productId = jUpdateResult.optString("productId");
                    JSONObject jSku = getNewSku(productId,jProductInfo);
                    if(jSku!=null){
                        jResult.put("skuId",jSku.optString("id"));
                        jResult.put("outerId",jSku.optString("skuId"));
                    }
                    jResult.put("productId",productId);
                    jResult.put("code","0");
                    jResult.put("msg", "商品【" + productInfoTitle + "】导入成功，操作为[修改商品]");
                    return jResult;
                } else {
                    return MessageHelper.getMessage(jUpdateResult.optString("code"), "商品【" + productInfoTitle + "】导入失败，原因是：" + jUpdateResult.optString("msg"));
                }
            }

        } catch (Exception e) {
            // Any exception from the steps above, including the same-style error raised by
            // getProductId, becomes code "100" with the exception's message. A JSONException while
            // writing that result is swallowed, and the object is returned as far as it was
            // filled.
            e.printStackTrace();
            try {
                if (StringUtils.isBlank(productInfoTitle)) productInfoTitle = "未知";
                jResult.put("code", "100");
                jResult.put("msg", "商品【" + productInfoTitle + "】导入失败，原因是" + e.getMessage());
            }
            catch (JSONException e1) {
            }
            return  jResult;
        }
    }

    /**
     * Add-only variant. Any product that getProductId can resolve is rejected with 211. Compared
     * with the add branch of doImportProduct, it has no ERP code requirement, no supplier-code
     * duplicate check, no brand resolution and no marketing columns. Brand and custom column
     * fields therefore reach ProductAddUtil as supplied. Success yields code "0" with the new id
     * only inside the message text.
     */
    @Override
    public JSONObject doAddProduct(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        String productInfoTitle = "";
        try {
            if (jProductInfo == null) {
                return MessageHelper.getMessage("201", "必要的jProductInfo对象为空");
            }

            productInfoTitle = this.getProductInfoTitle(jProductInfo);

            // getProductId may still append the same-style value to the product name before the
            // product is added.
            String productId = getProductId(merchantId, jProductInfo, jConfig);
            if (StringUtils.isNotBlank(productId)) {
                return MessageHelper.getMessage("211", "商品【" + productInfoTitle + "】添加失败，原因是：商品已经存在");
            }

            // Column resolution mirrors the add branch: the explicit id first, then columnPath; a
            // blank result fails with 213.
            String columnId = ProductInfoHelper.getColumnId(jProductInfo);
            if (StringUtils.isBlank(columnId)) {
                String columnPath = ProductInfoHelper.getColumnPath(jProductInfo);
                if (StringUtils.isBlank(columnPath)) {
                    return MessageHelper.getMessage("212", "商品【" + productInfoTitle + "】添加失败，原因是：商品分类columnPath为空");
                } else {
                    columnId = getColumnIdByColumnPath(columnPath);
                }
            }
            if (StringUtils.isBlank(columnId)) {
                return MessageHelper.getMessage("213", "商品【" + productInfoTitle + "】添加失败，原因是：商品分类columnId不存在");
            }

            // The template drives the mandatory same-style check and the optional inventory and
            // dynamic attribute checks, exactly as in the add branch.
            JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

            JSONObject checkSameStyleColumnsResult = ProductInfoHelper.checkSameStyleProperty(jAttrTemplate, jProductInfo);
            if (!checkSameStyleColumnsResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("216", "商品【" + productInfoTitle + "】添加失败，原因是：" + checkSameStyleColumnsResult.optString("msg"));
            }

            boolean isCheckInventory = jConfig.optBoolean("isCheckInventory");
            if (isCheckInventory) {
                JSONObject checkInventoryColumnsResult = ProductInfoHelper.checkInventoryProperty(jAttrTemplate, jProductInfo);
                if (!checkInventoryColumnsResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("217", "商品【" + productInfoTitle + "】添加失败，原因是：" + checkInventoryColumnsResult.optString("msg"));
                }
            }
            boolean isCheckDynaAttr = jConfig.optBoolean("isCheckDynaAttr");
            if (isCheckDynaAttr) {
                JSONObject checkDynaAttrColumnsResult = ProductInfoHelper.checkDynaProperty(jAttrTemplate, jProductInfo);
                if (!checkDynaAttrColumnsResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("218", checkDynaAttrColumnsResult.optString("msg"));
                }
            }

            // Set before building SKUs, because setSkusForProductAdd reads the column id back from
            // jProductInfo.
            ProductInfoHelper.setColumnId(jProductInfo, columnId);

            JSONObject setSkusForProductAddResult = setSkusForProductAdd(jAttrTemplate, null, jProductInfo, jConfig);
            if (!setSkusForProductAddResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("219", "商品【" + productInfoTitle + "】添加失败，原因是：" + setSkusForProductAddResult.optString("msg"));
            }
            JSONObject setProductDynaAttrValuesResult = setProductDynaAttrValues(merchantId, columnId, jAttrTemplate, null, jProductInfo);
            if (!setProductDynaAttrValuesResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("220", "商品【" + productInfoTitle + "】添加失败，原因是：" + setProductDynaAttrValuesResult.optString("msg"));
            }
            JSONObject setProductSameStyleValueResult = setProductSameStyleValue(jAttrTemplate, jProductInfo);
            if (!setProductSameStyleValueResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("221", "商品【" + productInfoTitle + "】添加失败，原因是：" + setProductSameStyleValueResult.optString("msg"));
            }

            // jResult is replaced by the add util's own result. If a later step throws, the catch
            // writes code "100" into that object.
            jResult = ProductAddUtil.addProduct(jProductInfo, merchantId, userId, jConfig);
            if (jResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("0", "商品【" + productInfoTitle + "】添加成功，新商品ID为：" + jResult.optString("productId"));
            }
            return MessageHelper.getMessage(jResult.optString("code"), "商品【" + productInfoTitle + "】添加失败，原因是：" + jResult.optString("msg"));

        } catch (Exception e) {
            try {
                if (StringUtils.isBlank(productInfoTitle)) productInfoTitle = "未知";
                jResult.put("code", "100");
                jResult.put("msg", "商品【" + productInfoTitle + "】添加失败，原因是" + e.getMessage());
            }
            catch (JSONException e1) {
            }
            return  jResult;
        }
    }


    /**
     * Updates the fields and dynamic attributes of a product that must already exist and belong to
     * the merchant. It touches no SKUs, prices, marketing columns or column, and does not strip
     * base-info fields, so everything else in jProductInfo reaches ProductUpdateUtil as supplied.
     */
    @Override
    public JSONObject doUpdateProduct(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        String productInfoTitle = "";
        try {
            if (jProductInfo == null) {
                return MessageHelper.getMessage("201", "必要的jProductInfo对象为空");
            }

            productInfoTitle = this.getProductInfoTitle(jProductInfo);

            //修改商品
            String productId = getProductId(merchantId, jProductInfo, jConfig);
            // Failure codes here differ from doImportProduct: 211 when nothing resolves, 212 when
            // the id names no product, 230 when another merchant owns it.
            if (StringUtils.isBlank(productId)) {
                return MessageHelper.getMessage("211", "商品【" + productInfoTitle + "】修改失败，原因是：商品不存在");
            }
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("212", "商品【" + productInfoTitle + "】修改失败，原因是：ID为【" + productId + "】的商品不存在");
            }
            String productMerchantId = ProductValueUtil.getMerchantId(jProduct);
            if(!StringUtils.equals(productMerchantId, merchantId)){
                return MessageHelper.getMessage("230", "商品【" + productInfoTitle + "】修改失败，原因是：ID为【" + productId + "】的商品不是当前商家的商品");
            }
            // The template always comes from the stored product's column; this entry point cannot
            // change the column.
            String columnId = ProductValueUtil.getColumnId(jProduct);
            JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
            boolean isCheckDynaAttr = jConfig.optBoolean("isCheckDynaAttr");
            if (isCheckDynaAttr) {
                JSONObject checkDynaAttrColumnsResult = ProductInfoHelper.checkDynaProperty(jAttrTemplate, jProductInfo);
                if (!checkDynaAttrColumnsResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("218", checkDynaAttrColumnsResult.optString("msg"));
                }
            }
            JSONObject setProductDynaAttrValuesResult = setProductDynaAttrValues(merchantId, columnId, jAttrTemplate, null, jProductInfo);
            if (!setProductDynaAttrValuesResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("220", "商品【" + productInfoTitle + "】导入失败，原因是：" + setProductDynaAttrValuesResult.optString("msg"));
            }
            jResult = ProductUpdateUtil.updateProduct(productId, jProductInfo, userId, jConfig);
            if (jResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("0", "商品【" + productInfoTitle + "】修改成功");
            }
            return MessageHelper.getMessage(jResult.optString("code"), "商品【" + productInfoTitle + "】修改失败，原因是：" + jResult.optString("msg"));

        } catch (Exception e) {
            try {
                if (StringUtils.isBlank(productInfoTitle)) productInfoTitle = "未知";
                jResult.put("code","100");
                jResult.put("msg", "商品【" + productInfoTitle + "】修改失败，原因是" + e.getMessage());
            }
            catch (JSONException e1) {
            }
            return  jResult;
        }
    }

    /**
     * Delegates a single SKU change to ProductSkuUpdateUtil and returns its result as is; only a
     * null jSkuInfo (201) or an exception is handled here.
     */
    @Override
    public JSONObject doUpdateProductSku(String merchantId, String userId, JSONObject jSkuInfo, JSONObject jConfig) {
        JSONObject jResult = new JSONObject();
        try {
            if (jSkuInfo == null) {
                return MessageHelper.getMessage("201", "必要的jSkuInfo对象为空");
            }
            return ProductSkuUpdateUtil.updateSku(merchantId, jSkuInfo, userId, jConfig);
        } catch (Exception e) {
            try {
                jResult.put("code", "100");
                // The message is first written with "未知" so that, if getSkuInfoTitle itself
                // throws, the broad catch below still leaves a usable message in the result.
                jResult.put("msg", "商品【未知】修改失败，原因是" + e.getMessage());
                String productInfoTitle = ProductSkuUpdateUtil.getSkuInfoTitle(jSkuInfo);
                if (StringUtils.isBlank(productInfoTitle)) productInfoTitle = "未知";
                jResult.put("msg", "商品【" + productInfoTitle + "】修改失败，原因是" + e.getMessage());
            }
            catch (Exception e1) {
            }
            return  jResult;
        }
    }

    /**
     * Price-only update. It checks that the product exists and belongs to the merchant (211, 212,
     * 213), prepares addPrices and updatePrices, and then calls updateProduct. Any other keys in
     * jProductInfo are passed along unchanged.
     */
    @Override
    public JSONObject doUpdateProductPrice(String merchantId, String userId, JSONObject jProductInfo, JSONObject jConfig){
        JSONObject jResult = new JSONObject();
        String productInfoTitle = "";
        try {
            if (jProductInfo == null) {
                return MessageHelper.getMessage("201", "必要的jProductInfo对象为空");
            }

            productInfoTitle = this.getProductInfoTitle(jProductInfo);

            //修改商品
            String productId = getProductId(merchantId, jProductInfo, jConfig);
            if (StringUtils.isBlank(productId)) {
                return MessageHelper.getMessage("211", "商品【" + productInfoTitle + "】修改失败，原因是：商品不存在");
            }
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("212", "商品【" + productInfoTitle + "】修改失败，原因是：ID为【" + productId + "】的商品不存在");
            }
            String productMerchantId = ProductValueUtil.getMerchantId(jProduct);
            if(!StringUtils.equals(productMerchantId, merchantId)){
                return MessageHelper.getMessage("213", "商品【" + productInfoTitle + "】修改失败，原因是：ID为【" + productId + "】的商品不是当前商家的商品");
            }
            // A blank priceId means the product has no price record yet, so every supplied price
            // is prepared as an addition.
            String priceId = ProductValueUtil.getPriceId(jProduct);
            //设置商品价格
            setAddOrUpdatePricesForProductUpdate(productId, priceId, jProductInfo, jConfig);
            jResult = ProductUpdateUtil.updateProduct(productId, jProductInfo, userId, jConfig);
            if (jResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("0", "商品【" + productInfoTitle + "】修改成功");
            }
            return MessageHelper.getMessage(jResult.optString("code"), "商品【" + productInfoTitle + "】修改失败，原因是：" + jResult.optString("msg"));

        } catch (Exception e) {
            try {
                if (StringUtils.isBlank(productInfoTitle)) productInfoTitle = "未知";
                jResult.put("code","100");
                jResult.put("msg", "商品【" + productInfoTitle + "】修改失败，原因是" + e.getMessage());
            }
            catch (JSONException e1) {
            }
            return  jResult;
        }
    }

    /**
     * Finds an existing product id in a fixed order. The first non-blank result wins: the explicit
     * productId in the input, then the product registered for the ERP code, then a lookup by
     * product number and brand name. Returns blank or null when none matches.
     */
    private String getProductId(String merchantId, JSONObject jProductInfo,JSONObject jConfig) throws Exception {
        String productId = ProductInfoHelper.getProductId(jProductInfo);
        if (StringUtils.isNotBlank(productId)) {
            return productId;
        }
        String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        if (StringUtils.isNotBlank(realSkuId)) {
            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
            if (StringUtils.isNotBlank(productId)) {
                return productId;
            }
        }
        String productNumber = ProductInfoHelper.getProductNumber(jProductInfo);
        if (StringUtils.isNotBlank(productNumber)) {
            String brandName = ProductInfoHelper.getBrandName(jProductInfo);
            String sameStyleName = ProductInfoHelper.getSameStyleName(jProductInfo);
            // Any failure while reading the same-style value is rethrown with a message naming the
            // same-style attribute. It reaches the caller's catch block and becomes code "100".
            String sameStyleValue = null;
            try {
                sameStyleValue = ProductInfoHelper.getSameStyleValue(jProductInfo);
            } catch (Exception e) {
                throw new Exception("导入商品信息中的同款属性【" + sameStyleName + "】的值为空或者格式异常");
            }
            // Without a same-style value, the product number and brand alone identify the product.
            // With one, the value is part of the key, so style variants that share a product
            // number resolve to separate products.
            if (StringUtils.isBlank(sameStyleValue)) {
                productId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumber(merchantId, brandName, productNumber);
            } else {
                // Side effect on the input: with isAddSameStyle2ProductName, name "Shirt" and
                // value "Red" become "Shirt Red". The endsWith test keeps a second call from
                // producing "Shirt Red Red". This line needs a non-null product name.
                boolean isAddSameStyle2ProductName = jConfig.optBoolean("isAddSameStyle2ProductName");
                if (isAddSameStyle2ProductName) {
                    String productName = ProductInfoHelper.getProductName(jProductInfo);
                    if (!productName.endsWith(sameStyleValue)) {
                        ProductInfoHelper.setProductName(jProductInfo, productName + " " + sameStyleValue);
                    }
                }
                productId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumberAndSameStyle(merchantId, brandName, productNumber, sameStyleValue);
            }
        }
        return productId;
    }

    /**
     * Copies the row's temporary ERP block onto the SKU being built; nothing is written when
     * either object is null or the block is absent.
     */
    private void setSkuInfoErpValues(JSONObject jSkuInfo, JSONObject jProductInfo) throws Exception {
        if (jSkuInfo == null || jProductInfo == null) return;
        JSONObject jTempErpInfo = ProductInfoHelper.getTempErpInfo(jProductInfo);
        if (jTempErpInfo != null) {
            ProductInfoHelper.SkuInfo.setTempErpInfo(jSkuInfo, jTempErpInfo);
        }
    }


    /**
     * Maps the row's inventory properties to standard value ids and stores them as the SKU's attrs
     * object (attribute id to value id). Example: Color=Red (id sv1) and Size=XL (no id). With
     * isAddStandardValueWhenNotExist, attrs becomes {color: sv1, size: ""} and the custom values
     * {size: XL}. Without the flag the result is code "1" with
     * "分类ID为【column】的属性【Size】的标准值【XL】未设置".
     */
    private JSONObject setSkuInventoryPropertyValues(String columnId, JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, JSONObject jSkuInfo, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        JSONObject result = new JSONObject();
        result.put("code", "0");

        if (jSkuInfo == null || jProductInfo == null) {
            return result;
        }

        boolean isAddStandardValueWhenNotExist = jConfig.optBoolean("isAddStandardValueWhenNotExist");
        JSONArray jInventories = getInventoryProperty(jAttrTemplate, jProductInfo);
        // No inventory properties in the row: success, and the SKU gets no attrs key, which makes
        // setSkusForProductAdd build a head-only product.
        if (jInventories == null) {
            return result;
        }
        String error = "";
        JSONObject attrs = new JSONObject();
        JSONObject jCustomStandardValues = new JSONObject();
        for (int i = 0; i < jInventories.length(); i++) {
            JSONObject jInventory = jInventories.optJSONObject(i);
            String attrName = jInventory.optString("name");
            String attrId = jInventory.optString("attrId");
            String standardValue = jInventory.optString("value");
            // A value of "默认" (default) on any property stops at once with success and no attrs.
            // Properties already mapped are dropped, and the SKU is treated like one without
            // inventory properties.
            if (standardValue.equals("默认")) {
                return result;
            }
            String standardId = getStandardValueId(jAttrTemplate, jProductCustomStandardValues, attrId, standardValue);
            if (StringUtils.isBlank(standardId)) {
                if (isAddStandardValueWhenNotExist) {
                    jCustomStandardValues.put(attrId, standardValue);
                } else {
                    if (error.length() > 0) {
                        error += ",属性【" + attrName + "】的标准值【" + standardValue + "】未设置";
                    } else {
                        error += "属性【" + attrName + "】的标准值【" + standardValue + "】未设置";
                    }
                }
            }
            // The attribute is recorded even with a blank value id; in the custom-value case that
            // id is expected to come from the custom value set just below.
            attrs.put(attrId, standardId);
        }
        if (error.length() > 0) {
            result.put("code", "1");
            result.put("msg", "分类ID为【" + columnId + "】的" + error);
            return result;
        }
        // Attached only when at least one missing value was collected under
        // isAddStandardValueWhenNotExist.
        if (jCustomStandardValues.length() > 0) {
            ProductInfoHelper.SkuInfo.setCustomStandardValues(jSkuInfo, jCustomStandardValues);
        }
        jSkuInfo.put("attrs", attrs);
        return result;
    }

    /**
     * Converts the row's dynamic properties into jProductInfo's dynaAttrs map, keyed by attribute
     * id. Multi-select values become {valueIds: "id1,id2"}, standard selections {valueId: id}, and
     * free text {value: text}. A value with no standard id adds an error; the merchant m_100
     * instead gets new standard values created on the spot. Any error returns code "1" and skips
     * the final put.
     */
    private JSONObject setProductDynaAttrValues(String merchantId, String columnId, JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, JSONObject jProductInfo) throws Exception {
        JSONObject result = new JSONObject();
        result.put("code", "0");
        if (jProductInfo == null) {
            return result;
        }
        JSONArray jDynaProperties = getDynaProperty(jAttrTemplate, jProductInfo);
        if (jDynaProperties == null) {
            return result;
        }
        String error = "";
        // Existing dynaAttrs are extended rather than replaced; since this is the object stored in
        // jProductInfo, entries are added to it before any error is known.
        JSONObject attrs = jProductInfo.optJSONObject("dynaAttrs");
        if (attrs == null) {
            attrs = new JSONObject();
        }
        for (int i = 0; i < jDynaProperties.length(); i++) {
            JSONObject jDynaProperty = jDynaProperties.optJSONObject(i);
            String attrGroupId = jDynaProperty.optString("attrGroupId");
            String attrId = jDynaProperty.optString("attrId");
            // Properties whose names matched no attribute in the template carry no attrId (see
            // getDynaProperty) and are skipped here without an error.
            if (StringUtils.isBlank(attrId)) continue;
            String attrName = jDynaProperty.optString("name");
            String attrValue = jDynaProperty.optString("value");
            String valueType = jDynaProperty.optString("valueType");
            boolean isStandValueAttr = isStandValueAttr(jAttrTemplate, attrId);
            // Example: "Red|Blue" splits on the pipe; if both names map to sv1 and sv2, valueIds
            // is "sv1,sv2". A missing piece adds an error and leaves an empty slot in the list.
            if (valueType.equals("2")) {//多选
                String standardIds = "";
                String[] tempAttrValues = attrValue.split("[|]");
                for (int k = 0; k < tempAttrValues.length; k++) {
                    String tempAttrValue = tempAttrValues[k];
                    String standardId = getStandardValueId(jAttrTemplate, jProductCustomStandardValues, attrId, tempAttrValue);
                    if (StringUtils.isBlank(standardId)) {
                        // Only for merchant m_100 is a missing value created as a new standard
                        // value; the false argument marks the config as multi-select when one has
                        // to be created.
                        if (merchantId.equals("m_100")) {
                            standardId = addStandardValue(jAttrTemplate.optString("id"), attrGroupId, attrId, attrName, tempAttrValue, false);
                        } else {
                            if (error.length() > 0) {
                                error += ",属性【" + attrName + "】的标准值【" + tempAttrValue + "】未设置";
                            } else {
                                error += "属性【" + attrName + "】的标准值【" + tempAttrValue + "】未设置";
                            }
                        }
                    }
                    if (standardIds.length() == 0) {
                        standardIds += standardId;
                    } else {
                        standardIds += "," + standardId;
                    }
                }
                JSONObject jAttrValue = new JSONObject();
                jAttrValue.put("valueIds", standardIds);
                attrs.put(attrId, jAttrValue);
            } else if (valueType.equals("1") || isStandValueAttr) {//标准选择
                String standardId = getStandardValueId(jAttrTemplate, jProductCustomStandardValues, attrId, attrValue);
                if (StringUtils.isBlank(standardId)) {
                    if (merchantId.equals("m_100")) {
                        standardId = addStandardValue(jAttrTemplate.optString("id"), attrGroupId, attrId, attrName, attrValue, true);
                    } else {
                        if (error.length() > 0) {
                            error += ",属性【" + attrName + "】的标准值【" + attrValue + "】未设置";
                        } else {
                            error += "属性【" + attrName + "】的标准值【" + attrValue + "】未设置";
                        }
                    }
                }
                JSONObject jAttrValue = new JSONObject();
                jAttrValue.put("valueId", standardId);
                attrs.put(attrId, jAttrValue);
            } else {//可编辑
                JSONObject jAttrValue = new JSONObject();
                jAttrValue.put("value", attrValue);
                attrs.put(attrId, jAttrValue);
            }
        }
        if (error.length() > 0) {
            result.put("code", "1");
            result.put("msg", "分类ID为【" + columnId + "】的" + error);
            return result;
        }
        jProductInfo.put("dynaAttrs", attrs);
        return result;
    }

    /**
     * Returns the id of the standard value named standardValue for attrId, or "" when the
     * template, attribute id or value is blank, or when nothing matches. The template's own values
     * are searched first, then the product's custom standard values when given.
     */
    private String getStandardValueId(JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, String attrId, String standardValue) throws Exception {
        String attrValueId = "";
        if (jAttrTemplate == null || StringUtils.isBlank(attrId) || StringUtils.isBlank(standardValue)) {
            return attrValueId;
        }
        JSONObject jAttr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);
        if (jAttr == null) {
            return attrValueId;
        }
        JSONArray standardValues = jAttr.optJSONArray("standardValues");
        if (standardValues == null) {
            return attrValueId;
        }
        for (int i = 0; i < standardValues.length(); i++) {
            JSONObject jValue = standardValues.optJSONObject(i);
            // Both sides are trimmed and compared case-sensitively, so " Red " matches a template
            // value named "Red" but "red" does not; the first match wins.
            if (jValue.optString("name").trim().equals(standardValue.trim())) {
                attrValueId = jValue.optString("id");
                break;
            }
        }
        // The fallback finds values that exist only as custom standard values on the stored
        // product; add paths pass null here and skip it.
        if(StringUtils.isBlank(attrValueId)&&jProductCustomStandardValues!=null){
            JSONObject jValue = ProductCustomStandardValueUtil.getStandardValueByName(jProductCustomStandardValues, attrId, standardValue);
            if (jValue != null) {
                attrValueId = jValue.optString("id");
            }
        }
        return attrValueId;
    }

    /**
     * Creates a standard value for an attribute and returns its new id. It reuses the inherited
     * value config for the group and attribute, or saves a new config named after the attribute.
     * The config is single-selection or multi-selection according to isSingleSelection, with
     * other-selection disabled. Afterwards the complete template for templateId is refreshed.
     */
    private String addStandardValue(String templateId, String attrGroupId, String attrId, String attrName, String value, boolean isSingleSelection) throws Exception {
        JSONObject inheritedConfig = IsoneBaseEngine.standardValueService.getInheritedConfig(attrGroupId, attrId);
        String configId;
        if (inheritedConfig == null) {
            JSONObject jSvConfig = new JSONObject();
            jSvConfig.put("name", attrName + "_标准值");
            jSvConfig.put("singleSelection", isSingleSelection);
            jSvConfig.put("otherSelection", false);
            IsoneBaseEngine.standardValueService.saveStandardValueConfig(attrGroupId, attrId, jSvConfig);
            // The new config's id is read back from the same object that was passed to
            // saveStandardValueConfig.
            configId = jSvConfig.optString("id");
        } else {
            configId = inheritedConfig.optString("id");
        }
        JSONObject jValue = new JSONObject();
        jValue.put("name", value);
        jValue.put("value", value);
        // The new value's display name and stored value are both the imported text, with a fixed
        // position of "100".
        jValue.put("pos", "100");
        String vid = IsoneBaseEngine.standardValueService.addStandardValue(configId, jValue);
        DynaAttrUtil.reFlushCompleteAttrTemplate(templateId);
        return vid;
    }

    /**
     * True only when the template attribute exists and has at least one standard value;
     * getStandardValueId can only succeed for such attributes.
     */
    private boolean isStandValueAttr(JSONObject jAttrTemplate, String attrId) throws Exception {
        if (jAttrTemplate == null || StringUtils.isBlank(attrId)) {
            return false;
        }
        JSONObject jAttr = DynaAttrUtil.getCompleteAttr(jAttrTemplate, attrId);
        if (jAttr == null) {
            return false;
        }
        JSONArray standardValues = jAttr.optJSONArray("standardValues");
        if (standardValues == null) {
            return false;
        }
        return (standardValues.length() > 0);
    }

    /**
     * Removes ten base-info keys so that ProductUpdateUtil does not overwrite those fields of the
     * existing product; absent keys are simply ignored by remove.
     */
    private void removeProductUpdateValuesAsSameProductNumber(JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        jProductInfo.remove("name");
        jProductInfo.remove("unit");
        jProductInfo.remove("weight");
        jProductInfo.remove("volume");
        jProductInfo.remove("tag");
        jProductInfo.remove("sellingPoint");
        jProductInfo.remove("seo_title");
        jProductInfo.remove("seo_keywords");
        jProductInfo.remove("seo_description");
        jProductInfo.remove("content");
    }

    /**
     * Builds the skus array for a new product and stores it in jProductInfo. Without inventory
     * attrs there is one head SKU holding the ERP code, barcode, stock and all four prices. With
     * attrs there is a price-only head SKU plus an inventory SKU holding the ERP code, barcode,
     * stock and attrs. Errors from the inventory mapping are returned unchanged, and no skus are
     * stored.
     */
    private JSONObject setSkusForProductAdd(JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        JSONObject result = new JSONObject();
        result.put("code", "0");
        if (jProductInfo == null) {
            return result;
        }
        JSONArray skus = new JSONArray();
        // Read from jProductInfo, so callers must have called setColumnId first or the error text
        // shows the old value.
        String columnId = ProductInfoHelper.getColumnId(jProductInfo);
        String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        String barcode = ProductInfoHelper.getBarcode(jProductInfo);
        int sellableCount = ProductInfoHelper.getSellableCount(jProductInfo);
        String supplyPrice = ProductInfoHelper.getSupplyPrice(jProductInfo);
        String securityPrice = ProductInfoHelper.getSecurityPrice(jProductInfo);
        String marketPrice = ProductInfoHelper.getMarketPrice(jProductInfo);
        String memberPrice = ProductInfoHelper.getMemberPrice(jProductInfo);
        JSONObject jSkuInfo = new JSONObject();
        ProductInfoHelper.SkuInfo.setRealSkuId(jSkuInfo, realSkuId);
        ProductInfoHelper.SkuInfo.setBarcode(jSkuInfo, barcode);
        ProductInfoHelper.SkuInfo.setSellableCount(jSkuInfo, sellableCount);
        result = setSkuInventoryPropertyValues(columnId, jAttrTemplate, jProductCustomStandardValues, jSkuInfo, jProductInfo, jConfig);
        if (!result.optString("code").equals("0")) {
            return result;
        }
        setSkuInfoErpValues(jSkuInfo, jProductInfo);
        JSONObject attrs = jSkuInfo.optJSONObject("attrs");
        // attrs is absent when the row has no inventory properties or one of them is "默认", so the
        // single SKU doubles as the head SKU.
        if (attrs == null) {//头sku
            jSkuInfo.put("isHead", true);
            ProductInfoHelper.SkuInfo.setSupplyPrice(jSkuInfo, supplyPrice);
            ProductInfoHelper.SkuInfo.setSecurityPrice(jSkuInfo, securityPrice);
            ProductInfoHelper.SkuInfo.setMarketPrice(jSkuInfo, marketPrice);
            ProductInfoHelper.SkuInfo.setMemberPrice(jSkuInfo, memberPrice);
            skus.put(jSkuInfo);
        } else {
            JSONObject headSkuInfo = new JSONObject();
            headSkuInfo.put("isHead", true);
            ProductInfoHelper.SkuInfo.setSupplyPrice(headSkuInfo, supplyPrice);
            ProductInfoHelper.SkuInfo.setSecurityPrice(headSkuInfo, securityPrice);
            ProductInfoHelper.SkuInfo.setMarketPrice(headSkuInfo, marketPrice);
            ProductInfoHelper.SkuInfo.setMemberPrice(headSkuInfo, memberPrice);
            skus.put(headSkuInfo);
            // The inventory SKU copies the security, market and member prices only under
            // isAddIfSamePrice; the supply price stays on the head SKU in both cases.
            boolean isAddIfSamePrice = jConfig.optBoolean("isAddIfSamePrice");
            if(isAddIfSamePrice){
                ProductInfoHelper.SkuInfo.setSecurityPrice(jSkuInfo, securityPrice);
                ProductInfoHelper.SkuInfo.setMarketPrice(jSkuInfo, marketPrice);
                ProductInfoHelper.SkuInfo.setMemberPrice(jSkuInfo, memberPrice);
            }
            skus.put(jSkuInfo);
        }
        ProductInfoHelper.setSkus(jProductInfo, skus);
        return result;
    }

    /**
     * Prepares one addSkus entry for an existing product. It has the ERP code, barcode, stock,
     * attrs from the inventory mapping (with the product's custom values as fallback) and the
     * temporary ERP block, but no prices; prices are handled separately.
     */
    private JSONObject setAddSkusForProductUpdate(String columnId, JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        JSONObject result = new JSONObject();
        result.put("code", "0");
        if (jProductInfo == null) {
            return result;
        }
        JSONArray addSkus = new JSONArray();
        String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        String barcode = ProductInfoHelper.getBarcode(jProductInfo);
        int sellableCount = ProductInfoHelper.getSellableCount(jProductInfo);
        JSONObject jSkuInfo = new JSONObject();
        ProductInfoHelper.SkuInfo.setRealSkuId(jSkuInfo, realSkuId);
        ProductInfoHelper.SkuInfo.setBarcode(jSkuInfo, barcode);
        ProductInfoHelper.SkuInfo.setSellableCount(jSkuInfo, sellableCount);
        result = setSkuInventoryPropertyValues(columnId, jAttrTemplate, jProductCustomStandardValues, jSkuInfo, jProductInfo, jConfig);
        if (!result.optString("code").equals("0")) {
            return result;
        }
        setSkuInfoErpValues(jSkuInfo, jProductInfo);
        addSkus.put(jSkuInfo);
        jProductInfo.put("addSkus", addSkus);
        return result;
    }

    /**
     * Prepares one updateSkus entry carrying only the ERP code and barcode; stock, attributes and
     * prices are not sent, and the column, template and config arguments are not read.
     */
    private JSONObject setUpdateSkusForProductUpdate(String columnId, JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        JSONObject result = new JSONObject();
        result.put("code", "0");
        if (jProductInfo == null) {
            return result;
        }
        JSONArray updateSkus = new JSONArray();
        String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        String barcode = ProductInfoHelper.getBarcode(jProductInfo);
        JSONObject jSkuInfo = new JSONObject();
        ProductInfoHelper.SkuInfo.setRealSkuId(jSkuInfo, realSkuId);
        ProductInfoHelper.SkuInfo.setBarcode(jSkuInfo, barcode);
        updateSkus.put(jSkuInfo);
        jProductInfo.put("updateSkus", updateSkus);
        return result;
    }

    private void setAddPricesForProductUpdate(String productId, String priceId, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        JSONArray addPrices = new JSONArray();
        String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        String barcode = ProductInfoHelper.getBarcode(jProductInfo);
        String supplyPrice = ProductInfoHelper.getSupplyPrice(jProductInfo);
        String securityPrice = ProductInfoHelper.getSecurityPrice(jProductInfo);
        String marketPrice = ProductInfoHelper.getMarketPrice(jProductInfo);
        String memberPrice = ProductInfoHelper.getMemberPrice(jProductInfo);
        boolean isAddIfSamePrice = jConfig.optBoolean("isAddIfSamePrice");
        JSONObject jPrice = null;
        String headSkuId = null;
        if (!isAddIfSamePrice) {
            jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku != null) {
                headSkuId = headSku.optString("id");
            }
        }
        boolean checkSupplyPrice = checkPriceValue(jPrice, headSkuId, "supplyPrice", supplyPrice, isAddIfSamePrice);
        if (checkSupplyPrice) {
            JSONObject jPriceInfo = new JSONObject();
            jPriceInfo.put("realSkuId", realSkuId);
            jPriceInfo.put("barcode", barcode);
            jPriceInfo.put("entityTypeId", "entitytype_other");
            jPriceInfo.put("entityId", "entity_supplyPrice");
            jPriceInfo.put("payable", "N");
            jPriceInfo.put("value", supplyPrice);
            addPrices.put(jPriceInfo);
        }
        boolean checkSecurityPrice = checkPriceValue(jPrice, headSkuId, "securityPrice", securityPrice, isAddIfSamePrice);
        if (checkSecurityPrice) {
            JSONObject jPriceInfo = new JSONObject();
            jPriceInfo.put("realSkuId", realSkuId);
            jPriceInfo.put("barcode", barcode);
            jPriceInfo.put("entityTypeId", "entitytype_other");
            jPriceInfo.put("entityId", "entity_securitySellPrice");
            jPriceInfo.put("payable", "N");
            jPriceInfo.put("value", securityPrice);
            addPrices.put(jPriceInfo);
        }
        boolean checkMarketPrice = checkPriceValue(jPrice, headSkuId, "marketPrice", marketPrice, isAddIfSamePrice);
        if (checkMarketPrice) {
            JSONObject jPriceInfo = new JSONObject();
            jPriceInfo.put("realSkuId", realSkuId);
            jPriceInfo.put("barcode", barcode);
            jPriceInfo.put("entityTypeId", "entitytype_other");
            jPriceInfo.put("entityId", "entity_marketPrice");
            jPriceInfo.put("payable", "N");
            jPriceInfo.put("value", marketPrice);
            addPrices.put(jPriceInfo);
        }
        boolean checkMemberPrice = checkPriceValue(jPrice, headSkuId, "memberPrice", memberPrice, isAddIfSamePrice);
        if (checkMemberPrice) {
            JSONObject jPriceInfo = new JSONObject();
            jPriceInfo.put("realSkuId", realSkuId);
            jPriceInfo.put("barcode", barcode);
            jPriceInfo.put("entityTypeId", "entitytype_usergroup");
            jPriceInfo.put("entityId", "c_101");
            jPriceInfo.put("payable", "Y");
            jPriceInfo.put("value", memberPrice);
            addPrices.put(jPriceInfo);
        }
        jProductInfo.put("addPrices", addPrices);

    }

    private static boolean checkPriceValue(JSONObject jPrice, String headSkuId, String priceType, String price, boolean isAddIfSamePrice) throws Exception {
        if (StringUtils.isBlank(price)) return false;
        if (isAddIfSamePrice) {
            return true;
        }
        if (isEqualHeadSkuPrice(jPrice, headSkuId, priceType, price)) {
            return false;
        }
        return true;
    }

    /**
     * True only when a price record and head SKU id are given, the head SKU has a stored value of
     * this type, and the price scaled by PriceUtil.multiply100 equals that value's unitPrice as a
     * long. Blank prices and missing values give false.
     */
    private static boolean isEqualHeadSkuPrice(JSONObject jPrice, String headSkuId, String priceType, String price) throws Exception {
        if (jPrice == null || headSkuId == null) return false;
        JSONObject priceValue = getPriceValue(jPrice, headSkuId, priceType);
        if (priceValue != null && StringUtils.isNotBlank(price)) {
            long longPrice = PriceUtil.multiply100(price);
            if (longPrice == priceValue.optLong("unitPrice")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a price type to the entity type, entity id and money type used by
     * PriceUtil.getPriceValue for one SKU. The integral types share the member group entity and
     * differ only in the last argument, "0" or "1", which matches the direction written by
     * setAddOrUpdateIntegralPriceValues. An unknown type, a null record or a null SKU id gives
     * null.
     */
    private static JSONObject getPriceValue(JSONObject jPrice, String skuId, String priceType) throws Exception {
        if (jPrice == null || skuId == null) return null;
        JSONObject priceValue = null;
        if (priceType.equals("supplyPrice")) {
            priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_supplyPrice", "moneytype_RMB", "0");
        } else if (priceType.equals("securityPrice")) {
            priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_securitySellPrice", "moneytype_RMB", "0");
        } else if (priceType.equals("marketPrice")) {
            priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_other", "entity_marketPrice", "moneytype_RMB", "0");
        } else if (priceType.equals("memberPrice")) {
            priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101", "moneytype_RMB", "0");
        } else if (priceType.equals("integralPrice")) {
            priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101", "moneytype_INTEGRAL", "0");
        } else if (priceType.equals("giveIntegral")) {
            priceValue = PriceUtil.getPriceValue(jPrice, skuId, "entitytype_usergroup", "c_101", "moneytype_INTEGRAL", "1");
        }
        return priceValue;
    }

    /**
     * Builds the label used in every message from the product number, ERP code, barcode and name,
     * skipping blank parts and joining the rest with "|". Example: number A100 and name Shirt give
     * "货号：A100|商品名称：Shirt"; with all four blank the result is "".
     */
    private String getProductInfoTitle(JSONObject jProductInfo) throws Exception {
        String productNumber = ProductInfoHelper.getProductNumber(jProductInfo);
        String skuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        String barcode = ProductInfoHelper.getBarcode(jProductInfo);
        String name = ProductInfoHelper.getProductName(jProductInfo);
        StringBuilder title = new StringBuilder();
        if (StringUtils.isNotBlank(productNumber)) {
            title.append("货号：").append(productNumber);
        }
        if (StringUtils.isNotBlank(skuId)) {
            if (title.length() > 0) {
                title.append("|ERP编码：").append(skuId);
            } else {
                title.append("ERP编码：").append(skuId);
            }
        }
        if (StringUtils.isNotBlank(barcode)) {
            if (title.length() > 0) {
                title.append("|条形码：").append(barcode);
            } else {
                title.append("条形码：").append(barcode);
            }
        }
        if (StringUtils.isNotBlank(name)) {
            if (title.length() > 0) {
                title.append("|商品名称：").append(name);
            } else {
                title.append("商品名称：").append(name);
            }
        }
        return title.toString();
    }

    /**
     * Stores the row's same-style value as a free-text entry in dynaAttrs under the attribute the
     * template marks with kind "2"; rows without same-style information are left unchanged.
     */
    private JSONObject setProductSameStyleValue(JSONObject jAttrTemplate,JSONObject jProductInfo) throws Exception {
        JSONObject result = new JSONObject();
        result.put("code", "0");
        if (jProductInfo == null) {
            return result;
        }
        JSONObject  jSameStyleValue = getSameStyleValue(jAttrTemplate,jProductInfo);
        if(jSameStyleValue==null) return  result;
        String attrId = jSameStyleValue.optString("attrId");
        String sameStyleValue = jSameStyleValue.optString("sameStyleValue");
        JSONObject attrs = jProductInfo.optJSONObject("dynaAttrs");
        if (attrs == null) {
            attrs = new JSONObject();
        }
        JSONObject   jAttrValue = new JSONObject();
        jAttrValue.put("value",sameStyleValue);
        attrs.put(attrId,jAttrValue);
        jProductInfo.put("dynaAttrs",attrs);
        return result;
    }

    /**
     * Returns null when the row has no inventory properties. Otherwise it keeps only those whose
     * name matches a template attribute of kind "1", adding attrId to each kept input object. When
     * none match, the result is an empty array, not null. The SKU then gets an empty attrs object,
     * so setSkusForProductAdd still builds a head SKU plus an inventory SKU.
     */
    private static JSONArray getInventoryProperty(JSONObject jAttrTemplate, JSONObject jProductInfo) throws Exception {
        JSONArray jProductInfoInventories = ProductInfoHelper.getInventoryProperties(jProductInfo);
        if (jProductInfoInventories == null || jProductInfoInventories.length() == 0) return null;
        JSONArray jInventories = new JSONArray();
        for (int i = 0; i < jProductInfoInventories.length(); i++) {
            JSONObject jInventory = jProductInfoInventories.optJSONObject(i);
            String attrName = jInventory.optString("name");
            String attrId = DynaAttrUtil.getAttrIdByAttrName(jAttrTemplate, attrName, "1");
            if (StringUtils.isNotBlank(attrId)) {
                jInventory.put("attrId", attrId);
                jInventories.put(jInventory);
            }
        }
        return jInventories;
    }

    /**
     * Returns null when the row has no dynamic properties. Otherwise it returns all of them and
     * adds attrId and attrGroupId to those matching a kind "0" template attribute. Unmatched ones
     * are kept without attrId and are skipped by setProductDynaAttrValues.
     */
    private static JSONArray getDynaProperty(JSONObject jAttrTemplate, JSONObject jProductInfo) throws Exception {
        JSONArray jProductInfoDynaProperties = ProductInfoHelper.getDynaProperties(jProductInfo);
        if (jProductInfoDynaProperties == null || jProductInfoDynaProperties.length() == 0) return null;
        JSONArray jDynaProperties = new JSONArray();
        for (int i = 0; i < jProductInfoDynaProperties.length(); i++) {
            JSONObject jDynaAttr = jProductInfoDynaProperties.optJSONObject(i);
            String attrName = jDynaAttr.optString("name");
            JSONObject jAttr = DynaAttrUtil.getAttrByAttrName(jAttrTemplate, attrName, "0");
            if(jAttr!=null){
                String attrId = jAttr.optString("id");
                String attrGroupId = jAttr.optString("attrGroupId");
                jDynaAttr.put("attrId", attrId);
                jDynaAttr.put("attrGroupId", attrGroupId);
            }
            jDynaProperties.put(jDynaAttr);
        }
        return jDynaProperties;
    }

    /**
     * Returns null when the row carries no same-style information; otherwise the name and value,
     * plus attrId only when the name matches a template attribute of kind "2". Exceptions from
     * ProductInfoHelper propagate to the caller.
     */
    public static JSONObject getSameStyleValue(JSONObject jAttrTemplate,JSONObject jProductInfo) throws Exception {
        String sameStyleInfo = ProductInfoHelper.getSameStylePropertyInfo(jProductInfo);
        if (StringUtils.isBlank(sameStyleInfo)) return null;
        String sameStyleName = ProductInfoHelper.getSameStyleName(jProductInfo);
        String sameStyleValue = ProductInfoHelper.getSameStyleValue(jProductInfo);
        JSONObject jSameStyleInfo = new JSONObject();
        jSameStyleInfo.put("sameStyleName", sameStyleName);
        jSameStyleInfo.put("sameStyleValue", sameStyleValue);
        String attrId = DynaAttrUtil.getAttrIdByAttrName(jAttrTemplate, sameStyleName, "2");
        if (StringUtils.isNotBlank(attrId)) {
            jSameStyleInfo.put("attrId", attrId);
        }
        return jSameStyleInfo;
    }

    /**
     * Splits the row's supply, security, market, member, integral and give-integral prices into
     * addPrices and updatePrices for an existing product. Blank prices are ignored. Without a
     * price record every price is an addition tied to the SKU with the row's ERP code. With a
     * record, checkAddOrUpdate decides per type. Both arrays are always written, possibly empty,
     * replacing earlier ones.
     */
    private void setAddOrUpdatePricesForProductUpdate(String productId, String priceId, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        if (jProductInfo == null) {
            return;
        }
        JSONArray addPrices = new JSONArray();
        JSONArray updatePrices = new JSONArray();
        String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        String barcode = ProductInfoHelper.getBarcode(jProductInfo);
        String supplyPrice = ProductInfoHelper.getSupplyPrice(jProductInfo);
        String securityPrice = ProductInfoHelper.getSecurityPrice(jProductInfo);
        String marketPrice = ProductInfoHelper.getMarketPrice(jProductInfo);
        String memberPrice = ProductInfoHelper.getMemberPrice(jProductInfo);
        String integralPrice = ProductInfoHelper.getIntegralPrice(jProductInfo);
        String giveIntegral = ProductInfoHelper.getGiveIntegral(jProductInfo);
        // The head SKU id can stay null when the product has no head SKU; getPriceValue then
        // returns null for it and checkAddOrUpdate takes the "add on head" path.
        final String headSkuId;
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        JSONObject headSku = SkuUtil.getHeadSku(skus);
        if (headSku != null) {
            headSkuId = headSku.optString("id");
        } else {
            headSkuId = null;
        }
        // The SKU matching the row's ERP code; skuId stays "" when there is none, and the price
        // entries then carry only the ERP code and barcode.
        JSONObject jSku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);
        String skuId = "";
        if (jSku != null) {
            skuId = jSku.optString("id");
        }
        // No price record yet, so nothing can be updated; each non-blank price becomes an addition
        // on the matched SKU.
        if (StringUtils.isBlank(priceId)) {
            String flag = "add";
            if (StringUtils.isNotBlank(supplyPrice)) {
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, skuId, realSkuId, barcode, "entitytype_other", "entity_supplyPrice", "N", supplyPrice);
            }
            if (StringUtils.isNotBlank(securityPrice)) {
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, skuId, realSkuId, barcode, "entitytype_other", "entity_securitySellPrice", "N", securityPrice);
            }
            if (StringUtils.isNotBlank(marketPrice)) {
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, skuId, realSkuId, barcode, "entitytype_other", "entity_marketPrice", "N", marketPrice);
            }
            if (StringUtils.isNotBlank(memberPrice)) {
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, skuId, realSkuId, barcode, "entitytype_usergroup", "c_101", "Y", memberPrice);
            }
            if (StringUtils.isNotBlank(integralPrice)) {
                setAddOrUpdateIntegralPriceValues(addPrices, updatePrices, flag, skuId, realSkuId, barcode, "entitytype_usergroup", "c_101", "Y", integralPrice, "0");
            }
            if (StringUtils.isNotBlank(giveIntegral)) {
                setAddOrUpdateIntegralPriceValues(addPrices, updatePrices, flag, skuId, realSkuId, barcode, "entitytype_usergroup", "c_101", "Y", giveIntegral, "1");
            }

        } else {
            // Loaded once and shared by all six checkAddOrUpdate calls below.
            JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
            if (StringUtils.isNotBlank(supplyPrice)) {
                String priceType = "supplyPrice";
                JSONObject checkResult = checkAddOrUpdate(jPrice, skus, headSkuId, skuId, priceType, supplyPrice);
                String flag = checkResult.optString("flag");
                String updateSkuId = checkResult.optString("skuId");
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, updateSkuId, realSkuId, barcode, "entitytype_other", "entity_supplyPrice", "N", supplyPrice);
            }
            if (StringUtils.isNotBlank(securityPrice)) {
                String priceType = "securityPrice";
                JSONObject checkResult = checkAddOrUpdate(jPrice, skus, headSkuId, skuId, priceType, securityPrice);
                String flag = checkResult.optString("flag");
                String updateSkuId = checkResult.optString("skuId");
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, updateSkuId, realSkuId, barcode, "entitytype_other", "entity_securitySellPrice", "N", securityPrice);
            }
            if (StringUtils.isNotBlank(marketPrice)) {
                String priceType = "marketPrice";
                JSONObject checkResult = checkAddOrUpdate(jPrice, skus, headSkuId, skuId, priceType, marketPrice);
                String flag = checkResult.optString("flag");
                String updateSkuId = checkResult.optString("skuId");
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, updateSkuId, realSkuId, barcode, "entitytype_other", "entity_marketPrice", "N", marketPrice);
            }
            if (StringUtils.isNotBlank(memberPrice)) {
                String priceType = "memberPrice";
                JSONObject checkResult = checkAddOrUpdate(jPrice, skus, headSkuId, skuId, priceType, memberPrice);
                String flag = checkResult.optString("flag");
                String updateSkuId = checkResult.optString("skuId");
                setAddOrUpdatePriceValues(addPrices, updatePrices, flag, updateSkuId, realSkuId, barcode, "entitytype_usergroup", "c_101", "Y", memberPrice);
            }
            if (StringUtils.isNotBlank(integralPrice)) {
                String priceType = "integralPrice";
                JSONObject checkResult = checkAddOrUpdate(jPrice, skus, headSkuId, skuId, priceType, integralPrice);
                String flag = checkResult.optString("flag");
                String updateSkuId = checkResult.optString("skuId");
                setAddOrUpdateIntegralPriceValues(addPrices, updatePrices, flag, updateSkuId, realSkuId, barcode, "entitytype_usergroup", "c_101", "Y", integralPrice, "0");
            }
            if (StringUtils.isNotBlank(giveIntegral)) {
                String priceType = "giveIntegral";
                JSONObject checkResult = checkAddOrUpdate(jPrice, skus, headSkuId, skuId, priceType, giveIntegral);
                String flag = checkResult.optString("flag");
                String updateSkuId = checkResult.optString("skuId");
                setAddOrUpdateIntegralPriceValues(addPrices, updatePrices, flag, updateSkuId, realSkuId, barcode, "entitytype_usergroup", "c_101", "Y", giveIntegral, "1");
            }
        }
        // Both keys are set even when empty so ProductUpdateUtil never sees price arrays from an
        // earlier preparation.
        jProductInfo.put("addPrices", addPrices);
        jProductInfo.put("updatePrices", updatePrices);
    }

    /**
     * Decides whether one price type is an update or an addition, and on which SKU. First, if the
     * matched SKU already has this price, update it there. Otherwise, if any non-head SKU has this
     * price, add it on the matched SKU. Failing that, if the head SKU lacks it, add it on the head
     * SKU. Example: the head SKU has market price 99 and no SKU-level prices; an imported 99
     * updates the head, while 89 adds it on the matched SKU.
     */
    private static JSONObject checkAddOrUpdate(JSONObject jPrice, List<JSONObject> skus, String headSkuId, String skuId, String priceType, String price) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONObject skuPriceValue = getPriceValue(jPrice, skuId, priceType);
        if (skuPriceValue != null) {
            jResult.put("flag", "update");
            jResult.put("skuId", skuId);
            return jResult;
        }
        // The head SKU is skipped here because its price is judged separately below; the matched
        // SKU itself was already found to have no value.
        for (JSONObject jSku : skus) {
            String tempSkuId = jSku.optString("id");
            boolean isHead = jSku.optBoolean("isHead");
            if (isHead) continue;
            JSONObject priceValue = getPriceValue(jPrice, tempSkuId, priceType);
            if (priceValue != null) {
                jResult.put("flag", "add");
                jResult.put("skuId", skuId);
                return jResult;
            }
        }
        JSONObject headSkuPriceValue = getPriceValue(jPrice, headSkuId, priceType);
        if (headSkuPriceValue == null) {
            jResult.put("flag", "add");
            jResult.put("skuId", headSkuId);
            return jResult;
        }
        // The head SKU has a value that differs from the import, so the new price is added at SKU
        // level, leaving the head price unchanged.
        if (!isEqualHeadSkuPrice(jPrice, headSkuId, priceType, price)) {
            jResult.put("flag", "add");
            jResult.put("skuId", skuId);
            return jResult;
        }
        jResult.put("flag", "update");
        jResult.put("skuId", headSkuId);
        return jResult;
    }

    /**
     * Builds one non-integral price entry. skuId and realSkuId are included only when non-blank,
     * and any flag other than "add" sends the entry to updatePrices.
     */
    private static void setAddOrUpdatePriceValues(JSONArray addPrices, JSONArray updatePrices, String flag, String skuId, String realSkuId, String barcode, String entityTypeId, String entityId, String payable, String price) throws Exception {
        JSONObject jPriceInfo = new JSONObject();
        if (StringUtils.isNotBlank(skuId)) {
            jPriceInfo.put("skuId", skuId);
        }
        if (StringUtils.isNotBlank(realSkuId)) {
            jPriceInfo.put("realSkuId", realSkuId);
        }
        jPriceInfo.put("barcode", barcode);
        jPriceInfo.put("entityTypeId", entityTypeId);
        jPriceInfo.put("entityId", entityId);
        jPriceInfo.put("payable", payable);
        jPriceInfo.put("value", price);
        if (flag.equals("add")) {
            addPrices.put(jPriceInfo);
        } else {
            updatePrices.put(jPriceInfo);
        }
    }

    /**
     * Same as setAddOrUpdatePriceValues but for integral prices. It adds the integral money type
     * and the direction ("0" for the integral price, "1" for integral given), and writes skuId
     * even when it is blank.
     */
    private static void setAddOrUpdateIntegralPriceValues(JSONArray addPrices, JSONArray updatePrices, String flag, String skuId, String realSkuId, String barcode, String entityTypeId, String entityId, String payable, String price, String direction) throws Exception {
        JSONObject jPriceInfo = new JSONObject();
        jPriceInfo.put("skuId", skuId);
        if (StringUtils.isNotBlank(realSkuId)) {
            jPriceInfo.put("realSkuId", realSkuId);
        }
        jPriceInfo.put("barcode", barcode);
        jPriceInfo.put("entityTypeId", entityTypeId);
        jPriceInfo.put("entityId", entityId);
        jPriceInfo.put("payable", payable);
        jPriceInfo.put("value", price);
        jPriceInfo.put("moneyTypeId", "moneytype_INTEGRAL");
        jPriceInfo.put("direction", direction);
        if (flag.equals("add")) {
            addPrices.put(jPriceInfo);
        } else {
            updatePrices.put(jPriceInfo);
        }
    }

    /**
     * Reloads the product's SKUs after the add or update and returns the one with the row's ERP
     * code, or whatever SkuUtil returns when none matches; callers then omit skuId and outerId.
     */
    private static JSONObject getNewSku(String productId, JSONObject jProductInfo) throws Exception {
        String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
        List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
        return SkuUtil.getSkuByRealSkuId(skus,realSkuId);
    }

    /**
     * Resolves the row's marketing column paths, one per line, into a comma-separated id list
     * stored on jProductInfo. Example: "A/B\n\nC" for merchant m1 looks up "m1|营销分类|A/B" and
     * "m1|营销分类|C"; ids x and y give "x,y". Blank lines are ignored. Returns code "0" on success.
     */
    public static JSONObject checkAndSetCustomColumnIds(String merchantId, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        String columnPath = ProductInfoHelper.getCustomColumnPaths(jProductInfo);
        if (StringUtils.isNotBlank(columnPath)) {
            boolean isCheckCustomColumn = jConfig.optBoolean("isCheckCustomColumn");
            StringBuilder customColumnId = new StringBuilder();
            String[] paths = columnPath.split("\\n");
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                if (!StringUtils.isBlank(path)) {
                    String pathKey = merchantId + "|营销分类|" + path;
                    String columnId = getColumnIdByColumnPath(pathKey);
                    // With isCheckCustomColumn, the first unknown path fails the whole step with
                    // 201 and nothing is written; without it, unknown paths are skipped.
                    if (StringUtils.isBlank(columnId) && isCheckCustomColumn) {
                        return MessageHelper.getMessage("201", "商品营销分类【" + path + "】不存在");
                    }
                    if (StringUtils.isBlank(columnId)) {
                        continue;
                    }
                    if (customColumnId.length() == 0) {
                        customColumnId.append(columnId);
                    } else {
                        customColumnId.append(",").append(columnId);
                    }
                }
            }
            // Written only when at least one path resolved, so an all-unknown list leaves the
            // row's custom column ids untouched.
            if (customColumnId.length() > 0) {
                ProductInfoHelper.setCustomColumnIds(jProductInfo, customColumnId.toString());
            }
        }
        return MessageHelper.getMessage("0", "设置成功");
    }

}
