/*
 * Applies a partial update to one existing product while holding a lock keyed by its id, and
 * returns a JSON result with a code, a message and, on success, the product id. The stored product
 * is loaded once into jProduct. Several helpers then change it in memory: brand, warehouse and
 * temperature ids, custom standard values, new price id, plain fields, images and descriptions. It
 * is written back once, near the end, and only if some step reports a change. SKU and price writes
 * go to their own services as each step runs, so an error return from a later step leaves them in
 * place. Custom column membership is adjusted last, after the product head is saved.
 */
package net.taltevan.isone.modules.product.tools;

import java.io.File;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.PriceValueUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改商品的方法
 *
 */
public class ProductUpdateUtil extends AbstractProductUtil {

    /**
     * Id stored in brandColumnId whenever a brand resolves to "other". getBrandIdByBrandName
     * returns it for the three "other" spellings, and for unknown brands when creation is
     * disabled.
     */
    static String brand_otherId = "c_brand_other";

    /**
     * 修改商品信息
     *
     * @param productId    商品编码
     * @param jProductInfo 需要修改的商品信息
     * @param userId       用户ID
     * @param jConfig      必要的参数
     */
    public static JSONObject updateProduct(String productId, JSONObject jProductInfo, String userId, JSONObject jConfig) throws Exception {
        // Both argument checks run before the lock is taken, so a null info object or a blank id
        // returns code 101 or 102 without touching the lock or the store.
        if (jProductInfo == null) {
            return MessageHelper.getMessage("101", "商品信息对象为空");
        }
        if (StringUtils.isBlank(productId)) {
            return MessageHelper.getMessage("102", "商品ID为空");
        }

        // One lock name per product id. Concurrent updates of the same product run one after
        // another, while different products do not block each other.
        String lockId = "ProductUpdateUtil_" + productId;
        StaticPigeonEngine.pigeon.getLock().Lock(lockId);
        // The lock is taken before this try, and the finally block releases it. Every return
        // inside the try, including each error return, therefore unlocks.
        try {
            // With an empty config, every optBoolean read below gives false and every optString
            // gives "". Image mode then falls to the absolute-path branch, and brand creation and
            // description uploads stay off.
            if (jConfig == null) {
                jConfig = new JSONObject();
            }
            // jProduct is the single in-memory copy that the later steps change. Nothing in it
            // reaches storage until updateProduct is called on the "head" near the end of this
            // method.
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("103", "ID为【" + productId + "】的商品不存在");
            }
            // Both values are read before any field is changed. The columnId passed to the final
            // save is therefore the product's current one, even when setProductUpdateValues writes
            // a new "columnId" into jProduct.
            String merchantId = ProductValueUtil.getMerchantId(jProduct);
            String columnId = ProductValueUtil.getColumnId(jProduct);
            //修改商品的品牌
            boolean isBrandUpdated = false;
            String brandName = ProductInfoHelper.getBrandName(jProductInfo);
            // A blank brand name leaves the brand alone, and so does a name equal to the current
            // one. Only a different, non-blank name counts as a brand change.
            if (StringUtils.isNotBlank(brandName)) {  //存在优先就设置
                String tempBrandName = ProductValueUtil.getBrandName(jProduct);
                if (!brandName.equals(tempBrandName)) {
                    // Missing in the config means false, so an unknown brand becomes "other"
                    // instead of being created.
                    boolean isCreateNewAsBrandNotExist = jConfig.optBoolean("isCreateNewAsBrandNotExist");  //品牌表不存在的是否新增
                    String brandId = getBrandIdByBrandName(brandName, isCreateNewAsBrandNotExist);
                    // Example: the name "其它" resolves to brand_otherId, so brandColumnId becomes
                    // that id and otherBrandName keeps the typed text. A blank id, which addBrand
                    // may return, is handled the same way.
                    if (StringUtils.isBlank(brandId) || brandId.equals(brand_otherId)) { //等于“其他”的时候，放在brandColumnId属性里面，brandId都是"c_brand_other"
                        jProduct.put("brandColumnId", brand_otherId);
                        jProduct.put("otherBrandName", brandName);
                    } else {  //其他品牌ID直接放在brandColumnId属性里面
                        // A real brand id clears otherBrandName, so text left from an earlier
                        // "other" brand does not stay beside a proper brand.
                        jProduct.put("brandColumnId", brandId);
                        jProduct.put("otherBrandName", "");
                    }
                    isBrandUpdated = true;
                }
            }

            //设置仓库类型设置值
            String warehouseType = ProductInfoHelper.getWarehouseType(jProductInfo);
            if (StringUtils.isNotBlank(warehouseType)) {
                String warehouseTypeValue = "";
                StringBuilder allRanges = new StringBuilder();

                // Each range entry has a display name and an id. The input is matched against the
                // name exactly. The names collected on the way are only reported when nothing
                // matches, and in that case every name has been appended.
                JSONArray ranges = ProductUtil.getWarehouseTypeRangeValues();
                boolean isExist = false;
                for (int i = 0; i < ranges.length(); i++) {
                    JSONObject jRange = ranges.optJSONObject(i);
                    // Example: ranges [{name:A,id:1},{name:B,id:2}]. Input "B" gives value "2".
                    // Input "C" returns code 111 listing "A,B".
                    if (jRange.optString("name").equals(warehouseType)) {
                        warehouseTypeValue = jRange.optString("id");
                        isExist = true;
                        break;
                    } else {
                        if (allRanges.length() == 0) {
                            allRanges.append(jRange.optString("name"));
                        } else {
                            allRanges.append(",").append(jRange.optString("name"));
                        }
                    }
                }
                // At this point the product head has not been written. A brand created by
                // getBrandIdByBrandName above is already stored.
                if (!isExist) {
                    return MessageHelper.getMessage("111", "仓库属性【" + warehouseType + "】不是有效值，有效值为【" + allRanges.toString() + "】");
                } else {
                    // The display name in jProductInfo is replaced by its id before
                    // setProductUpdateValues copies warehouseType into jProduct, so the product
                    // stores the id and not the name.
                    jProductInfo.put("warehouseType", warehouseTypeValue);
                }
            }

            //设置温控设置值
            String temperatureControl = ProductInfoHelper.getTemperatureControl(jProductInfo);
            // Same name-to-id lookup as the warehouse type, against the temperature control
            // ranges. An invalid name returns code 115.
            if (StringUtils.isNotBlank(temperatureControl)) {
                String temperatureControlValue = "";
                StringBuilder allRanges = new StringBuilder();

                JSONArray ranges = ProductUtil.getTemperatureControlRangeValues();
                boolean isExist = false;
                for (int i = 0; i < ranges.length(); i++) {
                    JSONObject jRange = ranges.optJSONObject(i);
                    if (jRange.optString("name").equals(temperatureControl)) {
                        temperatureControlValue = jRange.optString("id");
                        isExist = true;
                        break;
                    } else {
                        if (allRanges.length() == 0) {
                            allRanges.append(jRange.optString("name"));
                        } else {
                            allRanges.append(",").append(jRange.optString("name"));
                        }
                    }
                }
                if (!isExist) {
                    return MessageHelper.getMessage("115", "温控【" + temperatureControl + "】不是有效值，有效值为【" + allRanges.toString() + "】");
                } else {
                    // The id replaces the name in jProductInfo for the same reason as
                    // warehouseType, before the field copy step.
                    jProductInfo.put("temperatureControl", temperatureControlValue);
                }
            }

            //追加新的sku属性
            boolean isCustomValuesUpdated = false;
            // doAddSkus stores each new SKU at once through the SKU service. Its isUpdated flag
            // only says that custom standard values were added to jProduct, which then needs the
            // head save.
            JSONObject jAddSkusResult = doAddSkus(merchantId, productId, jProduct, jProductInfo);
            if (!jAddSkusResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("104", jAddSkusResult.optString("msg"));
            }
            if (jAddSkusResult.optBoolean("isUpdated")) {
                isCustomValuesUpdated = true;
            }

            //修改已存在的sku属性
            JSONObject jUpdateSkusResult = doUpdateSkus(merchantId, productId, jProductInfo);
            // SKU updates write straight to the SKU service and change nothing in jProduct. For
            // that reason this step does not add to the save condition further down.
            if (!jUpdateSkusResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("105", jUpdateSkusResult.optString("msg"));
            }

            //新增|修改SKU的价格
            String priceId = ProductValueUtil.getPriceId(jProduct);
            // The product's price id is read just before this check, ahead of doAddOrUpdatePrice.
            // It stays blank when the product had no price document, and the save condition below
            // relies on that.
            boolean isExistUpdatePrices = isExistUpdatePrices(jProductInfo);
            if (isExistUpdatePrices) {
                // When the product had no price id, this call puts a new one into jProduct. The
                // head save further down is what stores that reference on the product.
                JSONObject jUpdatePriceResult = doAddOrUpdatePrice(merchantId, userId, productId, jProduct, jProductInfo);
                if (!jUpdatePriceResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("106", jUpdatePriceResult.optString("msg"));
                }
            }

            // 新的设置商品的属性值
            boolean isUpdated = setProductUpdateValues(jProduct, jProductInfo, jConfig);

            // 上传图片
            boolean isUploaded = false;
            // Three image sources: "url" passes the images string to uploadImagesByBytes, and
            // "excelUrl" uploads a list of image URLs. Any other value, including the empty
            // default, reads files from a server directory.
            String imageMode = jConfig.optString("imageMode");
            if (imageMode.equals("url")) {
                String images = jProductInfo.optString("images");
                if (StringUtils.isNotBlank(images)) {
                    isUploaded = uploadImagesByBytes(jProduct, images, jConfig);
                    // In "url" mode a failed upload always aborts the whole update with code 106.
                    // Code 106 is also used for price failures.
                    if (!isUploaded) {
                        return MessageHelper.getMessage("106", "商家Logo上传失败，请检查格式规范是否正确");
                    }
                }
            } else if (imageMode.equals("excelUrl")) {
                JSONArray imageUrls = jProductInfo.optJSONArray("imageUrls");
                if (imageUrls != null && imageUrls.length() > 0) {
                    JSONObject jUploadResult = uploadImagesByUrl(jProduct, imageUrls, jConfig);
                    if (jUploadResult.optString("code").equals("0")) {
                        isUploaded = true;
                    } else {
                        // In "excelUrl" and default modes an upload failure is ignored, and the
                        // field update carries on. It only becomes the returned result when
                        // isUploadImageOnly is set.
                        boolean isUploadImageOnly = jConfig.optBoolean("isUploadImageOnly");
                        if (isUploadImageOnly) {
                            return jUploadResult;
                        }
                    }
                }
            } else {
                //通过绝对路径的方式来获取图片信息
                JSONObject jUploadResult = uploadImages(jProduct, jConfig);
                // This branch runs whenever no image mode is given. If the config has no imagePath
                // or findTypeId, uploadImages returns an error code, and that is ignored unless
                // isUploadImageOnly is set.
                if (jUploadResult.optString("code").equals("0")) {
                    isUploaded = true;
                } else {
                    boolean isUploadImageOnly = jConfig.optBoolean("isUploadImageOnly");
                    if (isUploadImageOnly) {
                        return jUploadResult;
                    }
                }
            }

            //用图片的方式来更新商品描述
            boolean isDescUpdated = false;
            // Unlike image upload, a description upload error always aborts the update. That
            // includes code 133, returned when existing content is kept by the skip rule. The head
            // is then not saved.
            boolean isEnableUpdateDescByUpload = jConfig.optBoolean("isEnableUpdateDescByUpload");
            if (isEnableUpdateDescByUpload) {
                JSONObject jUpdateDesc = uploadDescImages(jProduct, jConfig, false);
                if (!jUpdateDesc.optString("code").equals("0")) {
                    return jUpdateDesc;
                }
                isDescUpdated = true;
            }

            //用图片的方式来更新手机图文描述
            boolean isMobileDescUpdated = false;
            boolean isEnableUpdateMobileDescByUpload = jConfig.optBoolean("isEnableUpdateMobileDescByUpload");
            if (isEnableUpdateMobileDescByUpload) {
                JSONObject jUpdateDesc = uploadDescImages(jProduct, jConfig, true);
                if (!jUpdateDesc.optString("code").equals("0")) {
                    return jUpdateDesc;
                }
                isMobileDescUpdated = true;
            }

            // && binds tighter than ||, so the first term is (no price id before and price input
            // present). That term covers the new priceId put into jProduct by doAddOrUpdatePrice.
            // The head is saved once if that or any change flag holds.
            if (StringUtils.isBlank(priceId) && isExistUpdatePrices || isBrandUpdated || isUpdated || isUploaded || isDescUpdated || isMobileDescUpdated || isCustomValuesUpdated) {
                IsoneModulesEngine.productService.updateProduct(productId, "head", jProduct, userId, columnId, merchantId);
            }

            // Runs on every successful path, whether or not the head was saved, and after it, so
            // column changes never depend on the save condition.
            doAddOrUpdateCustomColumnIds(merchantId, productId, jProductInfo, jConfig);

            // The success result carries code "0", the same code that each helper in this method
            // uses for success.
            JSONObject jResult = new JSONObject();
            jResult.put("code", "0");
            jResult.put("msg", "修改成功");
            jResult.put("productId", productId);
            return jResult;
        } finally {
            StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
        }
    }

    /**
     * Optionally drops the product from its current custom columns, then adds it to each id in the
     * comma-separated customColumnIds list. With isCleanAllExist false, existing columns stay and
     * the new ones are only added.
     */
    private static void doAddOrUpdateCustomColumnIds(String merchantId, String productId, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // The null check gives false. updateProduct always passes a non-null config, since it has
        // replaced a null one.
        boolean isCleanAllExist = jConfig == null ? Boolean.FALSE : jConfig.optBoolean("isCleanAllExist");
        if (isCleanAllExist) {
            ISortList slist = IsoneModulesEngine.productService.getMultiColumnList(productId);
            List<SortListObject> list = slist.getRange(0, -1);
            for (SortListObject sobj : list) {
                String cid = sobj.getObjid();
                JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(cid);
                // A column id that no longer resolves is removed. An existing column is removed
                // only when its type is the product list type, so columns of other types stay
                // linked.
                if (jColumn == null) { // 小的目录不存在，需要移除
                    IsoneModulesEngine.productService.deleteFromCustomColumns(productId, cid, merchantId, true);
                } else {
                    String columnType = jColumn.optString("columntype");
                    if (columnType.equals("coltype_m_productList")) { //只删除商品模块里面有的商品目录
                        IsoneModulesEngine.productService.deleteFromCustomColumns(productId, cid, merchantId, true);
                    }
                }
            }
        }

        String customColumnIds = ProductInfoHelper.getCustomColumnIds(jProductInfo);
        if (StringUtils.isNotBlank(customColumnIds)) {
            // Example: "c1,c2" gives two add calls, one for c1 and one for c2. The parts are not
            // trimmed, and an inner empty part such as in "c1,,c2" is passed on as an empty id.
            // Trailing empty parts are dropped by split.
            String[] paths = customColumnIds.split("[,]");
            for (int i = 0; i < paths.length; i++) {
                String toColumnId = paths[i];
                IsoneModulesEngine.productService.add2CustomColumns(productId, toColumnId, merchantId, false);
            }
        }
    }

    //设置商品的属性值
    private static boolean setProductUpdateValues(JSONObject jProduct, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // Copies plain fields from the update info into jProduct and returns whether any were
        // written. A blank value never clears a field; the one exception is sellingPoint, through
        // its remove flag.
        if (jProduct == null || jProductInfo == null) {
            return false;
        }

        String columnId = ProductInfoHelper.getColumnId(jProductInfo);
        String name = ProductInfoHelper.getProductName(jProductInfo);
        String unit = ProductInfoHelper.getUnit(jProductInfo);
        // Weight and volume are the only getters here that also receive the config.
        String weight = ProductInfoHelper.getWeight(jProductInfo, jConfig);
        String volume = ProductInfoHelper.getVolume(jProductInfo, jConfig);
        String length = ProductInfoHelper.getLength(jProductInfo);
        String wide = ProductInfoHelper.getWide(jProductInfo);
        String high = ProductInfoHelper.getHigh(jProductInfo);
        String tag = ProductInfoHelper.getTag(jProductInfo);
        boolean isRemoveSellingPoint = ProductInfoHelper.isRemoveSellingPoint(jProductInfo);
        String sellingPoint = ProductInfoHelper.getSellingPoint(jProductInfo);
        String seo_title = ProductInfoHelper.getSeo_title(jProductInfo);
        String seo_keywords = ProductInfoHelper.getSeo_keywords(jProductInfo);
        String seo_description = ProductInfoHelper.getSeo_description(jProductInfo);
        String content = ProductInfoHelper.getContent(jProductInfo);
        String mobileContent = ProductInfoHelper.getMobileContent(jProductInfo);
        String warehouseType = ProductInfoHelper.getWarehouseType(jProductInfo);
        String temperatureControl = ProductInfoHelper.getTemperatureControl(jProductInfo);
        String afterServiceTime = ProductInfoHelper.getAfterServiceTime(jProductInfo);
        String afterServiceTimeType = ProductInfoHelper.getAfterServiceTimeType(jProductInfo);

        // Each setter result is kept in its own variable and then combined, so every field is
        // applied. A short-circuit expression here would stop after the first change.
        boolean isUpdate_columnId = setProductUpdateValue(jProduct, "columnId", columnId);
        boolean isUpdate_name = setProductUpdateValue(jProduct, "name", name);
        boolean isUpdate_content = setProductUpdateValue(jProduct, "content", content);
        boolean isUpdate_mobileContent = setProductUpdateValue(jProduct, "mobileContent", mobileContent);
        boolean isUpdate_sellUnitName = setProductUpdateValue(jProduct, "sellUnitName", unit);
        boolean isUpdate_weight = setProductUpdateValue(jProduct, "weight", weight);
        boolean isUpdate_volume = setProductUpdateValue(jProduct, "volume", volume);
        boolean isUpdate_length = setProductUpdateValue(jProduct, "length", length);
        boolean isUpdate_wide = setProductUpdateValue(jProduct, "wide", wide);
        boolean isUpdate_high = setProductUpdateValue(jProduct, "high", high);
        boolean isUpdate_tag = setProductUpdateValue(jProduct, "tag", tag);
        boolean isUpdate_seo_title = setProductUpdateValue(jProduct, "seo_title", seo_title);
        boolean isUpdate_seo_keywords = setProductUpdateValue(jProduct, "seo_keywords", seo_keywords);
        boolean isUpdate_seo_description = setProductUpdateValue(jProduct, "seo_description", seo_description);

        // warehouseType and temperatureControl hold ids at this point, because updateProduct has
        // replaced the names in jProductInfo.
        boolean isUpdate_warehouseType = setProductUpdateValue(jProduct, "warehouseType", warehouseType);
        boolean isUpdate_temperatureControl = setProductUpdateValue(jProduct, "temperatureControl", temperatureControl);
        boolean isUpdate_afterServiceTime = setProductUpdateValue(jProduct, "afterServiceTime", afterServiceTime);
        boolean isUpdate_afterServiceTimeType = setProductUpdateValue(jProduct, "afterServiceTimeType", afterServiceTimeType);

        boolean isUpdate_sellingPoint;
        // The remove flag wins over any sellingPoint value sent with it. It always counts as a
        // change, even when the stored value is already empty.
        if (isRemoveSellingPoint) {
            jProduct.put("sellingPoint", "");
            isUpdate_sellingPoint = true;
        } else {
            isUpdate_sellingPoint = setProductUpdateValue(jProduct, "sellingPoint", sellingPoint);
        }
        boolean isUpdate_dynaAttr = ProductAddOrUpdateHelper.setDynaAttrs(jProduct, jProductInfo);
        // True means at least one non-blank value was written. It does not mean the stored value
        // differed, since re-sending the current name still counts.
        if (!isUpdate_columnId && !isUpdate_name && !isUpdate_content && !isUpdate_mobileContent && !isUpdate_sellUnitName && !isUpdate_weight && !isUpdate_volume &&
                !isUpdate_length && !isUpdate_wide && !isUpdate_high && !isUpdate_tag && !isUpdate_sellingPoint && !isUpdate_seo_title &&
                !isUpdate_seo_keywords && !isUpdate_seo_description && !isUpdate_dynaAttr && !isUpdate_warehouseType && !isUpdate_temperatureControl
                && !isUpdate_afterServiceTime && !isUpdate_afterServiceTimeType) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns whether it wrote, not whether the value changed. Examples: "" or "  " gives false
     * and leaves the key as it was, while "kg" is written and gives true.
     */
    private static boolean setProductUpdateValue(JSONObject jProduct, String valueKey, String value) throws Exception {
        if (StringUtils.isBlank(value)) {
            return false;
        } else {
            jProduct.put(valueKey, value);
            return true;
        }
    }

    /**
     * Adds each SKU listed under addSkus, checking for duplicates first. The first rejected entry
     * returns code 201 or 202, and SKUs added from earlier entries in the same array stay stored.
     */
    private static JSONObject doAddSkus(String merchantId, String productId, JSONObject jProduct, JSONObject jProductInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        if (jProductInfo == null) {
            return jResult;
        }

        boolean isUpdated = false;
        JSONArray addSkus = jProductInfo.optJSONArray("addSkus");
        if (addSkus != null && addSkus.length() > 0) {
            // The existing SKUs are read once before the loop. The same-attributes check therefore
            // compares only against SKUs that existed before this call, not against ones added by
            // earlier entries of the same array.
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            for (int i = 0; i < addSkus.length(); i++) {
                JSONObject jSkuInfo = addSkus.optJSONObject(i);
                String realSkuId = ProductInfoHelper.SkuInfo.getRealSkuId(jSkuInfo);
                String barcode = ProductInfoHelper.SkuInfo.getBarcode(jSkuInfo);
                // Integer.MIN_VALUE marks that no sellable count was given. The count is then left
                // as the service sets it for a new SKU.
                int sellableCount = ProductInfoHelper.SkuInfo.getSellableCount(jSkuInfo);
                JSONObject jTempErpInfo = ProductInfoHelper.SkuInfo.getTempErpInfo(jSkuInfo);

                //自动添加属性
                boolean isAdded = ProductCustomStandardValueUtil.autoAddCustomStandardValues(jProduct, jSkuInfo);
                if (isAdded) {
                    isUpdated = true;
                }

                //校验
                JSONObject attrs = ProductInfoHelper.SkuInfo.getAttrs(jSkuInfo);
                String productCode = "";
                if (StringUtils.isNotBlank(realSkuId)) {
                    productCode = "ERP编码为【" + realSkuId + "】";
                    // The ERP code must not map to any product of this merchant, this product
                    // included, or the whole add stops with code 201.
                    String pid = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
                    if (StringUtils.isNotBlank(pid)) {
                        jResult.put("code", "201");
                        jResult.put("msg", "商品ID为【" + productId + "】添加新的SKU失败,原因是ERP编码为【" + realSkuId + "】的商品已经存在");
                        return jResult;
                    }
                }
                // Two SKUs of one product may not share the same purchase attributes. A match
                // returns code 202, and productCode is empty when no ERP code was given.
                JSONObject sku = SkuUtil.getSku(skus, attrs);
                if (sku != null) {
                    jResult.put("code", "202");
                    jResult.put("msg", "商品ID为【" + productId + "】添加新的SKU失败,原因是" + productCode + "的商品已存在相同的购买属性");
                    return jResult;
                }

                //添加
                String skuId = addSku(productId, realSkuId, barcode, attrs, jTempErpInfo);
                // The count is set with the id returned by addSku, which may differ from the ERP
                // code passed in.
                if (sellableCount != Integer.MIN_VALUE) {
                    IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
                }
            }
        }
        jResult.put("isUpdated", isUpdated);
        return jResult;
    }

    /**
     * Updates sellable count and barcode of SKUs listed under updateSkus. An entry is resolved by
     * skuId first, then ERP code across the merchant, then barcode within this product.
     */
    private static JSONObject doUpdateSkus(String merchantId, String productId, JSONObject jProductInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        if (jProductInfo == null) {
            return jResult;
        }

        JSONArray updateSkus = jProductInfo.optJSONArray("updateSkus");
        if (updateSkus != null && updateSkus.length() > 0) {
            for (int i = 0; i < updateSkus.length(); i++) {
                JSONObject jSkuInfo = updateSkus.optJSONObject(i);
                String skuId = ProductInfoHelper.SkuInfo.getSkuId(jSkuInfo);
                String realSkuId = ProductInfoHelper.SkuInfo.getRealSkuId(jSkuInfo);
                String barcode = ProductInfoHelper.SkuInfo.getBarcode(jSkuInfo);
                int sellableCount = ProductInfoHelper.SkuInfo.getSellableCount(jSkuInfo);

                //检验
                String productCode = "";
                // Example: entry {realSkuId:"E1", barcode:"690"} with no skuId is looked up by
                // "E1" only. The barcode is used for lookup only when neither id is given.
                if (StringUtils.isBlank(skuId)) {
                    if (StringUtils.isNotBlank(realSkuId)) {
                        skuId = IsoneModulesEngine.pskuService.getSkuIdByRealSkuId(merchantId, realSkuId);
                        productCode = "ERP编码为【" + realSkuId + "】";
                    } else if (StringUtils.isNotBlank(barcode)) {
                        skuId = IsoneModulesEngine.pskuService.getSkuIdByBarcode(productId, barcode);
                        productCode = "条形码为【" + barcode + "】";
                    }
                }

                // When none of the three keys gives an id, the update stops with code 203. Entries
                // before this one are already stored.
                if (StringUtils.isBlank(skuId)) {
                    jResult.put("code", "203");
                    jResult.put("msg", "商品ID为【" + productId + "】修改SKU失败,原因是" + productCode + "的SKU对象不存在，操作被终止");
                    return jResult;
                } else {
                    // The same MIN_VALUE sentinel as in doAddSkus leaves the count unchanged.
                    if (sellableCount != Integer.MIN_VALUE) {
                        IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
                    }
                    // A non-blank barcode is both a lookup key (when no skuId or realSkuId is
                    // given) and the value written to the SKU. The mapping for the previous
                    // barcode is then reset when it differs from the new one.
                    if (StringUtils.isNotBlank(barcode)) {
                        // The product's SKU container is read again for each entry, so a barcode
                        // written by an earlier entry is seen by a later one.
                        JSONObject jProductSku = IsoneModulesEngine.pskuService.getProductSku(productId);
                        JSONObject jSku = IsoneModulesEngine.pskuService.getSku(jProductSku, skuId);
                        String oldBarcode = jSku.optString("barcode");
                        jSku.put("barcode", barcode);
                        IsoneModulesEngine.pskuService.updateSku(productId, skuId, jSku);
                        if (StringUtils.isNotBlank(oldBarcode) && !oldBarcode.equals(barcode)) {  // 删除更新前的条形码映射关系
                            IsoneModulesEngine.code2ProductService.resetBarcode2ProductId(merchantId, productId, oldBarcode);
                        }
                    }
                }
            }
        }

        return jResult;
    }

    /**
     * Builds a new SKU that inherits the product defaults, is shown, and uses the default
     * inventory mode, then returns the id the SKU service assigns. The ERP code is stored under
     * the key "skuId" in the SKU JSON.
     */
    private static String addSku(String productId, String realSkuId, String barcode, JSONObject attrs, JSONObject jTempErpInfo) throws Exception {
        JSONObject jSku = new JSONObject();
        jSku.put("inheritDefault", "1");
        jSku.put("isShow", "1");
        jSku.put("inventoryMode", "default");
        if (StringUtils.isNotBlank(realSkuId)) {
            jSku.put("skuId", realSkuId);
        }
        if (StringUtils.isNotBlank(barcode)) {
            jSku.put("barcode", barcode);
        }
        if (attrs != null) {
            jSku.put("attrs", attrs);
        }
        if (jTempErpInfo != null) {
            jSku.put("tempErpInfo", jTempErpInfo);
        }
        String skuId = IsoneModulesEngine.pskuService.addSku(productId, jSku);
        return skuId;
    }

    /**
     * Keeps one price document per product that holds values for its SKUs. Both add and update
     * entries are applied to the same in-memory document, which is then stored once, by add or by
     * update.
     */
    private static JSONObject doAddOrUpdatePrice(String merchantId, String userId, String productId, JSONObject jProduct, JSONObject jProductInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");

        JSONObject jPrice = null;
        boolean isAdd = false;
        String priceId = ProductValueUtil.getPriceId(jProduct);
        // With no price id, a new id is reserved and written into jProduct. updateProduct's save
        // condition stores it on the product if this method returns code 0.
        if (StringUtils.isBlank(priceId)) {
            priceId = IsoneModulesEngine.priceService.getNewId();
            jProduct.put("priceId", priceId);
        } else {
            jPrice = IsoneModulesEngine.priceService.getPrice(priceId);
        }

        // A price id whose document cannot be loaded is handled like a missing one. A fresh
        // document is built under the same id and stored with addPrice.
        if (jPrice == null) {
            jPrice = new JSONObject();
            jPrice.put("id", priceId);
            jPrice.put("productId", productId);
            jPrice.put("merchantId", merchantId);
            isAdd = true;
        }

        // 新增价格
        JSONObject jAddPriceResult = addPriceValue(productId, merchantId, jPrice, jProductInfo);
        // Add and update failures are wrapped as codes 204 and 205 and return before either store
        // call, so no price write happens for this request.
        if (!jAddPriceResult.optString("code").equals("0")) {
            jResult.put("code", "204");
            jResult.put("msg", jAddPriceResult.optString("msg"));
            return jResult;
        }

        // 修改价格
        JSONObject jUpdatePriceResult = updatePriceValue(productId, merchantId, jPrice, jProductInfo);
        if (!jUpdatePriceResult.optString("code").equals("0")) {
            jResult.put("code", "205");
            jResult.put("msg", jUpdatePriceResult.optString("msg"));
            return jResult;
        }

        //持久化
        if (isAdd) {
            // The last argument is false on both store calls.
            IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);
        } else {
            IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
        }
        return jResult;
    }

    /**
     * Expects a non-null info object, which updateProduct has already checked. An empty array
     * counts as absent, so {"addPrices":[]} alone gives false.
     */
    private static boolean isExistUpdatePrices(JSONObject jProductInfo) throws Exception {
        JSONArray addPrices = jProductInfo.optJSONArray("addPrices");
        if (addPrices != null && addPrices.length() > 0) {
            return true;
        }
        JSONArray updatePrices = jProductInfo.optJSONArray("updatePrices");
        if (updatePrices != null && updatePrices.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds one price value per entry in addPrices, after resolving the entry's SKU. A value that
     * fails checkPriceValue is skipped without an error, and the loop goes on.
     */
    private static JSONObject addPriceValue(String productId, String merchantId, JSONObject jPrice, JSONObject jProductInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        if (jProductInfo == null) {
            return jResult;
        }
        JSONObject jPriceDynaValues = ProductInfoHelper.getPriceDynaValues(jProductInfo);
        JSONArray addPrices = jProductInfo.optJSONArray("addPrices");
        if (addPrices != null && addPrices.length() > 0) {
            for (int i = 0; i < addPrices.length(); i++) {
                JSONObject jPriceInfo = addPrices.optJSONObject(i);
                // optString gives "" for missing keys, so an entry without entityTypeId or
                // entityId is stored with empty strings in those parts of its key.
                String skuId = jPriceInfo.optString("skuId");
                String realSkuId = jPriceInfo.optString("realSkuId");
                String barcode = jPriceInfo.optString("barcode");
                String entityTypeId = jPriceInfo.optString("entityTypeId");
                String entityId = jPriceInfo.optString("entityId");
                String payable = jPriceInfo.optString("payable");
                String value = jPriceInfo.optString("value");
                String moneyTypeId = jPriceInfo.optString("moneyTypeId");
                String isSpecialPrice = jPriceInfo.optString("isSpecialPrice");
                String direction = jPriceInfo.optString("direction");
                // Defaults for fields left out: money type RMB, not a special price, and direction
                // "0".
                if (StringUtils.isBlank(moneyTypeId)) {
                    moneyTypeId = "moneytype_RMB";
                }
                if (StringUtils.isBlank(isSpecialPrice)) {
                    isSpecialPrice = "N";
                }
                if (StringUtils.isBlank(direction)) {
                    direction = "0";
                }

                //校验
                String productCode = "";
                // Same lookup order as doUpdateSkus: skuId, then ERP code across the merchant,
                // then barcode within this product.
                if (StringUtils.isBlank(skuId)) {
                    if (StringUtils.isNotBlank(realSkuId)) {
                        skuId = IsoneModulesEngine.pskuService.getSkuIdByRealSkuId(merchantId, realSkuId);
                        productCode = "ERP编码为【" + realSkuId + "】";
                    } else if (StringUtils.isNotBlank(barcode)) {
                        skuId = IsoneModulesEngine.pskuService.getSkuIdByBarcode(productId, barcode);
                        productCode = "条形码为【" + barcode + "】";
                    }
                }

                // Code 10 here is wrapped by doAddOrUpdatePrice as 204. Earlier entries are only
                // in the in-memory document, which is not stored on this path.
                if (StringUtils.isBlank(skuId)) {
                    jResult.put("code", "10");
                    jResult.put("msg", "商品ID为【" + productId + "】添加价格失败,原因是" + productCode + "的SKU对象不存在，操作被终止");
                    return jResult;
                }

                //添加价格
                boolean checkPrice = ProductAddOrUpdateHelper.checkPriceValue(value);  //校验价格
                if (checkPrice) {
                    // The unit price is kept as the long returned by PriceUtil.multiply100 and not
                    // as the text value.
                    long longPrice = PriceUtil.multiply100(value);  //long 价格

                    JSONObject priceValue = new JSONObject();
                    priceValue.put("skuId", skuId);
                    priceValue.put("entityTypeId", entityTypeId);
                    priceValue.put("entityId", entityId);
                    priceValue.put("unitPrice", longPrice);
                    priceValue.put("moneyTypeId", moneyTypeId);
                    priceValue.put("payable", payable);
                    priceValue.put("isSpecialPrice", isSpecialPrice);
                    priceValue.put("direction", direction);
                    // The add path merges the shared dynamic price values into the entry through
                    // PriceValueUtil. The update path stores them as a nested "priceDynaValues"
                    // object instead.
                    if (jPriceDynaValues != null) {
                        PriceValueUtil.setPriceValueDynaValues(priceValue, jPriceDynaValues);
                    }
                    PriceUtil.setPriceValue(jPrice, priceValue, skuId, entityTypeId, entityId);  //需要保证这里的价格对象中的skuid有对应的sku对象在数据库中存在
                }
            }
        }

        return jResult;
    }

    /**
     * Like addPriceValue, but replaces an existing value for the same SKU, entity type and entity.
     * A missing SKU gives code 207, which doAddOrUpdatePrice turns into 205.
     */
    private static JSONObject updatePriceValue(String productId, String merchantId, JSONObject jPrice, JSONObject jProductInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        if (jProductInfo == null) {
            return jResult;
        }
        JSONObject jPriceDynaValues = ProductInfoHelper.getPriceDynaValues(jProductInfo);
        JSONArray updatePrices = jProductInfo.optJSONArray("updatePrices");
        if (updatePrices != null && updatePrices.length() > 0) {
            for (int i = 0; i < updatePrices.length(); i++) {
                JSONObject jPriceInfo = updatePrices.optJSONObject(i);
                String skuId = jPriceInfo.optString("skuId");
                String realSkuId = jPriceInfo.optString("realSkuId");
                String barcode = jPriceInfo.optString("barcode");
                String entityTypeId = jPriceInfo.optString("entityTypeId");
                String entityId = jPriceInfo.optString("entityId");
                String payable = jPriceInfo.optString("payable");
                String value = jPriceInfo.optString("value");
                String moneyTypeId = jPriceInfo.optString("moneyTypeId");
                String isSpecialPrice = jPriceInfo.optString("isSpecialPrice");
                String direction = jPriceInfo.optString("direction");
                if (StringUtils.isBlank(moneyTypeId)) {
                    moneyTypeId = "moneytype_RMB";
                }
                if (StringUtils.isBlank(isSpecialPrice)) {
                    isSpecialPrice = "N";
                }
                if (StringUtils.isBlank(direction)) {
                    direction = "0";
                }

                //校验
                String productCode = "";
                if (StringUtils.isBlank(skuId)) {
                    if (StringUtils.isNotBlank(realSkuId)) {
                        skuId = IsoneModulesEngine.pskuService.getSkuIdByRealSkuId(merchantId, realSkuId);
                        productCode = "ERP编码为【" + realSkuId + "】";
                    } else if (StringUtils.isNotBlank(barcode)) {
                        skuId = IsoneModulesEngine.pskuService.getSkuIdByBarcode(productId, barcode);
                        productCode = "条形码为【" + barcode + "】";
                    }
                }

                if (StringUtils.isBlank(skuId)) {
                    jResult.put("code", "207");
                    jResult.put("msg", "商品ID为【" + productId + "】修改价格失败,原因是" + productCode + "的SKU对象不存在，操作被终止");
                    return jResult;
                }

                //修改价格
                boolean checkPrice = ProductAddOrUpdateHelper.checkPriceValue(value);  //校验价格
                if (checkPrice) {
                    long longPrice = PriceUtil.multiply100(value);  //long 价格
                    JSONObject priceValue = new JSONObject();
                    priceValue.put("skuId", skuId);
                    priceValue.put("entityTypeId", entityTypeId);
                    priceValue.put("entityId", entityId);
                    priceValue.put("unitPrice", longPrice);
                    priceValue.put("moneyTypeId", moneyTypeId);
                    priceValue.put("payable", payable);
                    priceValue.put("isSpecialPrice", isSpecialPrice);
                    priceValue.put("direction", direction);

                    if (jPriceDynaValues != null) {
                        priceValue.put("priceDynaValues", jPriceDynaValues);
                    }

                    //若基本单元相同，则需要先删除,再添加
                    String priceValueId = PriceUtil.getPriceValueId(jPrice, priceValue, skuId, entityTypeId, entityId);
                    // A blank id means nothing is stored under this key yet, so an update entry
                    // then acts as a plain add.
                    if (StringUtils.isNotBlank(priceValueId)) {
                        PriceUtil.removePriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
                    }
                    PriceUtil.setPriceValue(jPrice, priceValue, skuId, entityTypeId, entityId);  //需要保证这里的价格对象中的skuid有对应的sku对象在数据库中存在
                }
            }
        }

        return jResult;
    }

    //通过绝对地址上传图片
    private static JSONObject uploadImages(JSONObject jProduct, JSONObject jConfig) throws Exception {
        // Uploads every file in the directory imagePath/findTypeId/ and builds the product's main
        // image list in DynaAttrs.attr_10000.value. doIfImageExist decides how the new list is
        // combined with existing images.
        JSONObject jResult = new JSONObject();

        // Defaults to "0". Values: "0" refuses when images exist and otherwise replaces, "1"
        // replaces, "2" puts new images first, "3" puts old images first.
        String doIfImageExist = jConfig.optString("doIfImageExist", "0");

        String imagePath = jConfig.optString("imagePath");
        if (StringUtils.isBlank(imagePath)) {
            jResult.put("code", "111");
            jResult.put("msg", "图片所在服务器上的绝对地址未填写");
            return jResult;
        }
        // Example: imagePath "/data/img" with findTypeId "P1" gives the directory "/data/img/P1/".
        // A trailing slash is not doubled.
        imagePath = imagePath.endsWith("/") ? imagePath : imagePath + "/";

        String findTypeId = jConfig.optString("findTypeId");
        if (StringUtils.isBlank(findTypeId)) {
            jResult.put("code", "114");
            jResult.put("msg", "必要的参数findTypeId为空");
            return jResult;
        }
        String filePath = imagePath + findTypeId + "/";

        String merchantId = ProductValueUtil.getMerchantId(jProduct);
        JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
        // A missing DynaAttrs object is created and attached to jProduct right away, so the later
        // put of attr_10000 lands inside the product.
        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            jProduct.put("DynaAttrs", jDynaAttrs);
        }

        JSONObject jAttr_10000 = jDynaAttrs.optJSONObject("attr_10000");
        if (jAttr_10000 == null) {
            jAttr_10000 = new JSONObject();
        }

        JSONArray jAttrValues = jAttr_10000.optJSONArray("value");
        if (jAttrValues == null) {
            jAttrValues = new JSONArray();
        }

        // Only mode "0" checks for existing images, and it stops before any file is uploaded.
        if (jAttrValues.length() > 0 && doIfImageExist.equals("0")) {
            jResult.put("code", "112");
            jResult.put("msg", "商品已经存在图片");
            return jResult;
        }

        String fileColumnId = null;
        File dir = new File(filePath);
        // File.listFiles returns null when the path is not a readable directory, which gives code
        // 113.
        File files[] = dir.listFiles();
        if (files == null) {
            System.out.println("...................................upload error.......filePath=" + filePath);
            jResult.put("code", "113");
            jResult.put("msg", "在服务器中未找到商品图片");
            return jResult;
        }

        JSONArray jNewImages = new JSONArray();
        // Files are uploaded in the order getSortFiles returns, and that order becomes the image
        // order. Subdirectories and files whose upload returns null are skipped.
        List<File> records = getSortFiles(files);
        for (int i = 0; i < records.size(); i++) {
            File file = records.get(i);
            if (file.isFile()) {
                JSONObject jUpLoadFile = ProductAddOrUpdateHelper.uploadFile(file);
                if (jUpLoadFile != null) {
                    String pigeonFileId = jUpLoadFile.optString("fileId");
                    // The file column is fetched once per call, on the first successful upload,
                    // and all images of this call are filed under it.
                    if (fileColumnId == null) {
                        JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId,
                                FileColumnType.localImport.name());
                        fileColumnId = jFileColumn.optString("id");
                    }
                    jUpLoadFile.put("columnId", fileColumnId);
                    jUpLoadFile.put("merchantId", merchantId);
                    String fileId = IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
                    JSONObject jImageAttr = new JSONObject();
                    // Each image entry keeps two ids: the id of the upload result under fileId,
                    // and the file service record id under id.
                    jImageAttr.put("fileId", pigeonFileId);
                    jImageAttr.put("id", fileId);
                    jImageAttr.put("existWatermark", "hidden");
                    jNewImages.put(jImageAttr);
                }
            }
        }

        // Only now is the existing list changed. A directory with no uploadable file returns code
        // 100 and leaves the images as they were.
        if (jNewImages.length() > 0) {
            if (doIfImageExist.equals("0") || doIfImageExist.equals("1")) {  //用新图片替换
                jAttr_10000.put("value", jNewImages);
            } else if (doIfImageExist.equals("2")) {  //新图片放在前面
                // Mode "2": the old entries are appended after the new ones. Example: old [a,b],
                // new [x] gives [x,b]? No: it gives [x,a,b].
                for (int i = 0; i < jAttrValues.length(); i++) {
                    jNewImages.put(jAttrValues.optJSONObject(i));
                }
                jAttr_10000.put("value", jNewImages);
            } else if (doIfImageExist.equals("3")) {  //旧图片放在前面
                // Mode "3": the new entries are appended to the old list. Example: old [a,b], new
                // [x] gives [a,b,x]. Any mode not listed leaves value unchanged, but still reaches
                // the success result below.
                for (int i = 0; i < jNewImages.length(); i++) {
                    jAttrValues.put(jNewImages.optJSONObject(i));
                }
                jAttr_10000.put("value", jAttrValues);
            }

            jDynaAttrs.put("attr_10000", jAttr_10000);
            jResult.put("code", "0");
            jResult.put("msg", "图片上传成功");
            return jResult;
        } else {
            jResult.put("code", "100");
            jResult.put("msg", "其他原因（可能是图片名称或者图片格式不正确）");
            return jResult;
        }
    }

    //用上传描述图片的方式来更新商品描述
    private static JSONObject uploadDescImages(JSONObject jProduct, JSONObject jConfig, boolean isMobileContent) throws Exception {
        // Builds HTML from the images in descImagePath/findTypeId/ and writes it to content, or to
        // mobileContent when isMobileContent is set. execWhenNotNull decides whether existing text
        // is kept, prefixed, suffixed or replaced.
        JSONObject jResult = new JSONObject();

        String execWhenNotNull = jConfig.optString("execWhenNotNull");
        String content = ProductValueUtil.getContent(jProduct);
        String contentKey = "content";
        String contentTitle = "商品描述";
        if (isMobileContent) {
            contentKey = "mobileContent";
            contentTitle = "手机详情";
            content = ProductValueUtil.getMobileContent(jProduct);
        }
        // An empty or "skip" rule with existing text returns code 133, and updateProduct then
        // aborts. With empty text the rule falls through, and the final merge replaces the
        // content.
        if ((execWhenNotNull.equals("") || execWhenNotNull.equals("skip")) && content.length() > 0) {  //规则为跳过且已有描述时不处理
            jResult.put("code", "133");
            jResult.put("msg", contentTitle + "不为空");
            return jResult;
        }

        String descTemplate = jConfig.optString("descTemplate");
        boolean isEmptyTemplate = false;
        // A blank template switches to append mode: each uploaded image becomes one img tag, in
        // file order. Otherwise the template's {image_NN} placeholders are filled.
        if (StringUtils.isBlank(descTemplate)) {
            isEmptyTemplate = true;
            descTemplate = "";
        }
        String imageSize = jConfig.optString("imageSize");

        String imagePath = jConfig.optString("descImagePath");
        if (StringUtils.isBlank(imagePath)) {
            jResult.put("code", "132");
            jResult.put("msg", contentTitle + "图片所在服务器上的绝对地址未填写");
            return jResult;
        }
        imagePath = imagePath.endsWith("/") ? imagePath : imagePath + "/";

        String findTypeId = jConfig.optString("findTypeId");
        if (StringUtils.isBlank(findTypeId)) {
            jResult.put("code", "135");
            jResult.put("msg", "必要的参数findTypeId为空");
            return jResult;
        }
        String filePath = imagePath + findTypeId + "/";
        // An imageSize of "" selects the full file path. Any other value is passed as a size to
        // getRelatedUrl.
        imageSize = imageSize.equals("") ? "default" : imageSize;

        String merchantId = ProductValueUtil.getMerchantId(jProduct);

        String fileColumnId = null;
        File dir = new File(filePath);
        File files[] = dir.listFiles();
        if (files == null) {
            jResult.put("code", "134");
            jResult.put("msg", "在服务器中未找到" + contentTitle + "图片");
            return jResult;
        }

        List<File> records = getSortFiles(files);
        for (int i = 0; i < records.size(); i++) {
            File file = records.get(i);
            if (file.isFile()) {
                JSONObject jUpLoadFile = ProductAddOrUpdateHelper.uploadFile(file);
                if (jUpLoadFile != null) {
                    String pigeonFileId = jUpLoadFile.optString("fileId");
                    if (fileColumnId == null) {
                        JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId,
                                FileColumnType.localImport.name());
                        fileColumnId = jFileColumn.optString("id");
                    }
                    jUpLoadFile.put("columnId", fileColumnId);
                    jUpLoadFile.put("merchantId", merchantId);
                    // The record id returned by the file service is not kept here. The img URL is
                    // built from the id of the upload result.
                    IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
                    String imageFullPath = "";
                    if (imageSize.equals("default")) {
                        imageFullPath = IsoneBaseEngine.fileService.getFullPath(pigeonFileId);
                    } else {
                        imageFullPath = IsoneBaseEngine.fileService.getRelatedUrl(pigeonFileId, imageSize);
                    }
                    if (isEmptyTemplate) {
                        descTemplate = descTemplate + "<img src='" + imageFullPath + "'>";
                    } else {  //替换
                        String imgElement = "<img src='" + imageFullPath + "'>";
                        // i is the position in the sorted file list, counting directories and
                        // failed uploads. Example: i=3 fills "{image_03}" and i=12 fills
                        // "{image_12}", while placeholders whose file is missing stay in the text
                        // as written.
                        String replaceWord = "{image_" + i + "}";
                        if (i < 10) {
                            replaceWord = "{image_0" + i + "}";
                        }
                        descTemplate = descTemplate.replace(replaceWord, imgElement);  //如果找不到要替换的字符，则不做替换
                    }
                }
            }
        }

        // "addToBegin" puts the images before the existing text and "addToEnd" after it. Every
        // other rule, including "skip" with empty text, replaces the content with the built HTML.
        if (execWhenNotNull.equals("addToBegin")) {
            content = descTemplate + content;
        } else if (execWhenNotNull.equals("addToEnd")) {
            content = content + descTemplate;
        } else {
            content = descTemplate;
        }

        jProduct.put(contentKey, content);
        jResult.put("code", "0");
        jResult.put("msg", contentTitle + "修改设置成功");
        return jResult;
    }

    /**
     * Returns the skuId of the product's head SKU, or "" when SkuUtil finds none.
     */
    private static String getHeadSkuId(String productId) throws Exception {
        JSONObject jHeadSku = SkuUtil.getHeadSku(productId);
        if (jHeadSku != null) {
            return jHeadSku.optString("skuId");
        }
        return "";
    }

    /**
     * Maps a brand name to an id. The three "other" spellings go straight to brand_otherId.
     * Unknown names are created through brandService with fixed arguments when createNew is true,
     * and map to brand_otherId when it is false.
     */
    private static String getBrandIdByBrandName(String brandName, boolean createNew) throws Exception {
        if (brandName.equals("其他") || brandName.equals("其她") || brandName.equals("其它")) {
            return brand_otherId;
        } else {
            String brandId = IsoneProductEngine.normalCde2BrandService.getBrandIdByBrandName(brandName);
            // A blank id from the lookup means the brand table has no entry for this name. The id
            // returned by addBrand is passed on as is, and updateProduct treats a blank one as
            // "other".
            if (StringUtils.isBlank(brandId)) {  //品牌表中的没有这个品牌
                if (createNew) {  //如果为true，则添加一个新的品牌，false：设为“其他”
                    JSONObject jBrand = new JSONObject();
                    jBrand.put("name", brandName);
                    brandId = IsoneModulesEngine.brandService.addBrand("c_brand_00002", "head_merchant", "u_sys", jBrand);
                } else {
                    brandId = brand_otherId;
                }
            }
            return brandId;
        }
    }
}
