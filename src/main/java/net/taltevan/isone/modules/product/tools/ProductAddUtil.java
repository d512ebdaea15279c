/*
 * Creates one product for a merchant from a JSON product description and returns either a result
 * with code "0" and the new productId or a MessageHelper error. addProduct first checks, in order,
 * the name, category, brand, duplicate product number, duplicate ERP codes and barcodes, and the
 * warehouse and temperature values, returning at the first failure. It then builds the product
 * JSON and attaches images in one of three modes. Next it saves the product and its no-version
 * fields, adds each SKU and collects every SKU's prices into one price record. Last it registers
 * lookups such as the product number, supplier code and standard-product link; flags and defaults
 * come from jConfig throughout.
 */
package net.taltevan.isone.modules.product.tools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.brand.tools.BrandValueUtil;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; addProduct is the single public entry point and the private methods
 * split out its steps.
 */
public class ProductAddUtil extends AbstractProductUtil {

    /**
     * 商品添加
     *
     * @param jProductInfo 商品对象
     * @param merchantId   商家ID
     * @param userId       本系统会员ID
     * @param jConfig      配置参数
     * @return
     * @throws Exception
     */
    public static JSONObject addProduct(JSONObject jProductInfo, String merchantId, String userId, JSONObject jConfig) throws Exception {
        // A null input returns code 101 rather than throwing. Every check below follows the same
        // pattern: it returns a MessageHelper result at the first failure, so no later step runs.
        if (jProductInfo == null) {
            return MessageHelper.getMessage("101", "商品信息对象为空");
        }
        // 检查商品名称
        String productName = ProductInfoHelper.getProductName(jProductInfo);
        if (StringUtils.isBlank(productName)) {
            return MessageHelper.getMessage("102", "商品名称为空");
        }
        // 检查商品分类
        String columnId = ProductInfoHelper.getColumnId(jProductInfo);
        if (StringUtils.isBlank(columnId)) {
            return MessageHelper.getMessage("103", "商品分类为空");
        } else {
            // 检查分类
            JSONObject jColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            if (jColumn == null) {
                return MessageHelper.getMessage("104", "商品分类ID对应的分类不存在");
            }
        }
        // 检查品牌
        String brandId = ProductAddOrUpdateHelper.getBrandId(merchantId, jProductInfo, jConfig);
        // A blank id from ProductAddOrUpdateHelper.getBrandId means the brand could not be matched
        // in the brand library.
        if (StringUtils.isBlank(brandId)) {
            // 接口设置无法匹配品牌库时是否设置为“其他”品牌
            boolean isSetOtherBrandAsBrandNotExist = jConfig.optBoolean("isSetOtherBrandAsBrandNotExist");
            if (isSetOtherBrandAsBrandNotExist) {
                // Falling back to the shared "other" brand id lets the add continue; the input's
                // brand name is then kept on the product as otherBrandName.
                brandId = "c_brand_other";
            } else {
                String brandTitle = getBrandInfoTitle(jProductInfo);
                return MessageHelper.getMessage("105", "在品牌库存中未找到匹配的品牌【" + brandTitle + "】");
            }
        }
        // 获取品牌名称
        String brandName;
        // For the "other" brand the name comes from the input and defaults to 其他 when blank; for a
        // real brand it is read from the brand record, which must exist (code 106). brandName
        // feeds the duplicate lookups below, so products are matched by brand name plus number,
        // not by brand id.
        if (brandId.equals("c_brand_other")) {
            brandName = ProductInfoHelper.getBrandName(jProductInfo);
            if (StringUtils.isBlank(brandName)) {
                brandName = "其他";
            }
        } else {
            JSONObject jBrand = IsoneModulesEngine.brandService.getBrand(brandId);
            if (jBrand == null) {
                return MessageHelper.getMessage("106", "品牌ID【" + brandId + "】对应的品牌不存在");
            }
            brandName = BrandValueUtil.getBrandName(jBrand);
        }
        // 获取货号
        String productNumber = ProductInfoHelper.getProductNumber(jProductInfo);
        // Stays empty unless a product number is given; it is saved together with the number near
        // the end of addProduct.
        String sameStyleValue = "";  // 同款属性值
        if (StringUtils.isNotBlank(productNumber)) {
            String sameStyleName = ProductInfoHelper.getSameStyleName(jProductInfo);
            // Any failure reading the same-style value is rethrown as a plain Exception naming the
            // attribute. Unlike the checks around it, this case propagates to the caller instead
            // of returning an error object.
            try {
                sameStyleValue = ProductInfoHelper.getSameStyleValue(jProductInfo);
            } catch (Exception e) {
                throw new Exception("导入商品信息中的同款属性【" + sameStyleName + "】的值为空或者格式异常");
            }
            // With no same-style value, brand name plus number must be unused (code 107). With a
            // value, the triple of brand name, number and style value must be unused (code 108).
            // Example: brand A with number 100 can exist twice if the style values are red and
            // blue.
            if (StringUtils.isBlank(sameStyleValue)) {
                // 不存在同款属性
                String productId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumber(merchantId, brandName, productNumber);
                if (StringUtils.isNotBlank(productId)) {
                    return MessageHelper.getMessage("107", "品牌为【" + brandName + "】货号为【" + productNumber + "】的商品已经存在");
                }
            } else {
                // 存在同款属性
                String productId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumberAndSameStyle(merchantId, brandName, productNumber, sameStyleValue);
                if (StringUtils.isNotBlank(productId)) {
                    return MessageHelper.getMessage("108", "品牌为【" + brandName + "】货号为【" + productNumber + "】，同款属性为【" + sameStyleValue + "】的商品已经存在");
                }
            }
        }
        // 检查规格
        // 检查ERP编码是否已经存在
        JSONObject checkSkuIdResult = checkSkuIds(merchantId, jProductInfo);
        // Only code "0" passes; the check helpers set "error" when any collision was found.
        if (!checkSkuIdResult.optString("code").equals("0")) {
            return MessageHelper.getMessage("109", "ERP编码为【" + checkSkuIdResult.optString("errorIds") + "】的商品已经存在，对应的商品ID分别为【" + checkSkuIdResult.optString("productIds") + "】");
        }
        // 检查条形码是否已经存在
        JSONObject checkBarcodeResult = checkBarcodes(merchantId, jProductInfo);
        if (!checkBarcodeResult.optString("code").equals("0")) {
            return MessageHelper.getMessage("110", "条形码为【" + checkBarcodeResult.optString("errorIds") + "】的商品已经存在，对应的商品ID分别为【" + checkBarcodeResult.optString("productIds") + "】");
        }
        // 检查仓库属性
        String warehouseType = ProductInfoHelper.getWarehouseType(jProductInfo);
        // The user-facing name is validated against the allowed range list and translated to its
        // id, which is what gets stored. A blank input skips the check and stores an empty string.
        String warehouseTypeValue = "";
        if (StringUtils.isNotBlank(warehouseType)) {
            StringBuilder allRanges = new StringBuilder();
            JSONArray ranges = ProductUtil.getWarehouseTypeRangeValues();
            boolean isExist = false;
            // allRanges collects only the names checked before a match, but it is reported only
            // when nothing matched, so at that point it holds every name. Example: ranges named A,
            // B, C and input X give a message listing A,B,C.
            for (int i = 0; i < ranges.length(); i++) {
                JSONObject jRange = ranges.optJSONObject(i);
                if (jRange.optString("name").equals(warehouseType)) {
                    warehouseTypeValue = jRange.optString("id");
                    isExist = true;
                    break;
                }
                if (allRanges.length() == 0) {
                    allRanges.append(jRange.optString("name"));
                } else {
                    allRanges.append(",").append(jRange.optString("name"));
                }
            }
            if (!isExist) {
                return MessageHelper.getMessage("111", "仓库属性【" + warehouseType + "】不是有效值，有效值为【" + allRanges.toString() + "】");
            }
        }
        // 检查温控
        String temperatureControl = ProductInfoHelper.getTemperatureControl(jProductInfo);
        // Same name-to-id lookup as the warehouse check, but against the temperature-control range
        // list.
        String temperatureControlValue = "";
        if (StringUtils.isNotBlank(temperatureControl)) {
            StringBuilder allRanges = new StringBuilder();
            JSONArray ranges = ProductUtil.getTemperatureControlRangeValues();
            boolean isExist = false;
            for (int i = 0; i < ranges.length(); i++) {
                JSONObject jRange = ranges.optJSONObject(i);
                if (jRange.optString("name").equals(temperatureControl)) {
                    temperatureControlValue = jRange.optString("id");
                    isExist = true;
                    break;
                }
                if (allRanges.length() == 0) {
                    allRanges.append(jRange.optString("name"));
                } else {
                    allRanges.append(",").append(jRange.optString("name"));
                }
            }
            if (!isExist) {
                return MessageHelper.getMessage("111", "温控【" + temperatureControl + "】不是有效值，有效值为【" + allRanges.toString() + "】");
            }
        }
        // optString gives an empty string when the key is absent, so the id is stored, and the
        // child link is made, only when it is non-blank.
        String standardProductId = jProductInfo.optString("standardProductId");
        String unit = ProductInfoHelper.getUnit(jProductInfo);
        // Weight and volume take jConfig as well as the info, unlike the other plain fields read
        // here.
        String weight = ProductInfoHelper.getWeight(jProductInfo, jConfig);
        String volume = ProductInfoHelper.getVolume(jProductInfo, jConfig);
        String length = ProductInfoHelper.getLength(jProductInfo);
        String wide = ProductInfoHelper.getWide(jProductInfo);
        String high = ProductInfoHelper.getHigh(jProductInfo);
        String tag = ProductInfoHelper.getTag(jProductInfo);
        String sellingPoint = ProductInfoHelper.getSellingPoint(jProductInfo);
        // seo信息
        String seo_title = ProductInfoHelper.getSeo_title(jProductInfo);
        String seo_keywords = ProductInfoHelper.getSeo_keywords(jProductInfo);
        String seo_description = ProductInfoHelper.getSeo_description(jProductInfo);
        // 其他信息
        String content = ProductInfoHelper.getContent(jProductInfo);
        String afterServiceTime = ProductInfoHelper.getAfterServiceTime(jProductInfo);
        String afterServiceTimeType = ProductInfoHelper.getAfterServiceTimeType(jProductInfo);
        // Built at this point, so the publish end time is computed from the current clock. It is
        // written separately, right after the product itself is added.
        JSONObject jNoversionValues = getNoversionValues(jProductInfo, jConfig);     // 设置无版本化数据
        // 创建商品
        String productId = IsoneModulesEngine.productService.getNewId();
        JSONObject jProduct = new JSONObject();
        jProduct.put("id", productId);
        jProduct.put("productNumber", productNumber);
        jProduct.put("name", productName);
        jProduct.put("merchantId", merchantId);
        jProduct.put("columnId", columnId);
        jProduct.put("brandColumnId", brandId);
        // Only the "other" brand carries a free-text name; a real brand is referenced by
        // brandColumnId alone.
        if (brandId.equals("c_brand_other")) {
            jProduct.put("otherBrandName", brandName);
        }
        jProduct.put("content", content);
        jProduct.put("sellUnitName", unit);
        jProduct.put("warehouseType", warehouseTypeValue);
        jProduct.put("temperatureControl", temperatureControlValue);
        jProduct.put("weight", weight);
        jProduct.put("volume", volume);
        jProduct.put("length", length);
        jProduct.put("wide", wide);
        jProduct.put("high", high);
        jProduct.put("tag", tag);
        jProduct.put("sellingPoint", sellingPoint);
        jProduct.put("afterServiceTime", afterServiceTime);
        jProduct.put("afterServiceTimeType", afterServiceTimeType);
        jProduct.put("seo_title", seo_title);
        jProduct.put("seo_keywords", seo_keywords);
        jProduct.put("seo_description", seo_description);
        // 设置商品动态属性
        ProductAddOrUpdateHelper.setDynaAttrs(jProduct, jProductInfo);
        if (StringUtils.isNotBlank(standardProductId)) {
            jProduct.put("standardProductId", standardProductId);
        }
        // 上传商品图片
        String imageMode = jConfig.optString("imageMode");
        if (StringUtils.isNotBlank(imageMode)) {
            if (imageMode.equals("bytes")) {
                // In bytes mode the images string is passed on only when it is non-blank; a false
                // return aborts the add with a message.
                String images = jProductInfo.optString("images");
                if (StringUtils.isNotBlank(images)) {
                    boolean isUploaded = uploadImagesByBytes(jProduct, images, jConfig);
                    if (!isUploaded) {
                        return MessageHelper.getMessage("110", "商品图片上传失败，请检查格式规范是否正确");
                    }
                }
            } else if (imageMode.equals("url")) {
                // In url mode, an upload result whose code is not "0" is returned to the caller
                // unchanged.
                JSONArray imageUrls = jProductInfo.optJSONArray("imageUrls");
                if (imageUrls != null && imageUrls.length() > 0) {
                    JSONObject jUploadResult = uploadImagesByUrl(jProduct, imageUrls, jConfig);
                    if (!jUploadResult.optString("code").equals("0")) {
                        return jUploadResult;
                    }
                }
            } else if (imageMode.equals("local")) {
                uploadImagesByLocal(jProduct, jProductInfo, jConfig);
            }
        }
        JSONObject jPrice = new JSONObject();
        jPrice.put("productId", productId);
        jPrice.put("merchantId", merchantId);
        // The price id is reserved and stored on the product before saving. The same id is passed
        // to doAddSkuAndPrice, which creates the price record under it.
        String priceId = IsoneModulesEngine.priceService.getNewId();
        jProduct.put("priceId", priceId);
        // 保存商品
        IsoneModulesEngine.productService.addProduct(jProduct, userId, columnId, merchantId);
        // The no-version values are written after the product exists, keyed by the new product id.
        IsoneModulesEngine.productService.getNoVersionObjectService().updateNoVersionObject(productId, jNoversionValues);
        // 给商品添加规格信息
        doAddSkuAndPrice(merchantId, productId, priceId, userId, jProductInfo, jConfig);
        // 添加到自定义分类中
        doAddCustomColumnIds(merchantId, productId, jProductInfo);
        // Called with the resolved brand id, which may be the "other" brand id.
        ProductAddOrUpdateHelper.checkAndBindBrand2Column(brandId, columnId, "head_merchant");
        // 保存货号
        if (StringUtils.isNotBlank(productNumber)) {
            // Registers the brand name, number and same-style value for the new product; these are
            // the same values the duplicate checks above searched by.
            IsoneModulesEngine.productService.resetProductNumberAndSameStyle(merchantId, productId, brandName, "", productNumber, sameStyleValue);
        }
        // 保存供应商编码与商品的名称
        else {
            // This supplier-code mapping is saved only for products with no number, with neither a
            // product-level ERP code nor a barcode, and only when a supplier code is present.
            String realSkuId = ProductInfoHelper.getRealSkuId(jProductInfo);
            String barcode = ProductInfoHelper.getBarcode(jProductInfo);
            if (StringUtils.isBlank(realSkuId) && StringUtils.isBlank(barcode)) {
                String supplierCode = ProductInfoHelper.getSupplierCode(jProductInfo);
                if (StringUtils.isNotBlank(supplierCode) && StringUtils.isNotBlank(productName)) {
                    IsoneModulesEngine.code2ProductService.saveSupplierCodeAndProductName2ProductId(merchantId, productId, supplierCode, productName);
                }
            }
        }
        // 可能添加成标准商品的子商品
        if (StringUtils.isNotBlank(standardProductId)) {
            // Runs after the product is saved, so the standard product's child list points to a
            // stored id.
            IsoneModulesEngine.productService.add2StandardProductChildrenList(standardProductId, productId);
        }
        // 是否记录商品交互数据日志
        boolean isAutoAdd2Erp = jConfig.optBoolean("isAutoAdd2Erp");
        // Off unless the config sets it, because optBoolean returns false for a missing key.
        if (isAutoAdd2Erp) {
            IsoneInteractionEngine.interactionService.recordExchangeProductDataLog(productId);
        }
        // The success result uses the same code field as the errors, with "0", so callers can test
        // it uniformly; it also carries the new productId.
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        jResult.put("msg", "添加成功");
        jResult.put("productId", productId);
        return jResult;
    }


    /**
     * 将商品添加到自定义分类中
     *
     * @param merchantId
     * @param productId
     * @param jProductInfo
     */
    private static void doAddCustomColumnIds(String merchantId, String productId, JSONObject jProductInfo) throws Exception {
        // Blank or absent custom column ids add nothing.
        String customColumnIds = ProductInfoHelper.getCustomColumnIds(jProductInfo);
        if (StringUtils.isNotBlank(customColumnIds)) {
            // Splits on commas. String.split drops trailing empty pieces, so "a,b," gives two ids,
            // but an inner empty piece as in "a,,b" is passed on as an empty id. Each id is added
            // with false as the last flag.
            String[] paths = customColumnIds.split("[,]");
            for (int i = 0; i < paths.length; i++) {
                String toColumnId = paths[i];
                IsoneModulesEngine.productService.add2CustomColumns(productId, toColumnId, merchantId, false);
            }
        }
    }

    /**
     * 给商品添加规格明细并且保存价格
     *
     * @param merchantId
     * @param productId
     * @param priceId
     * @param userId
     * @param jProductInfo
     * @param jConfig
     */
    private static void doAddSkuAndPrice(String merchantId, String productId, String priceId, String userId, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // A null SKU array returns at once, so no SKUs are added and priceService.addPrice is not
        // called for this product.
        JSONArray skus = ProductInfoHelper.getSkus(jProductInfo);
        if (skus == null) {
            return;
        }
        // Set when any SKU caused custom standard values to be added to jProduct, so the product
        // is rewritten once after the loop rather than once per SKU.
        boolean isUpdated = false;
        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
        // One price object gathers the price values of every SKU and is saved once after the loop,
        // under the id reserved by addProduct.
        JSONObject jPrice = new JSONObject();
        jPrice.put("id", priceId);
        jPrice.put("productId", productId);
        jPrice.put("merchantId", merchantId);
        for (int i = 0; i < skus.length(); i++) {
            JSONObject jSkuInfo = skus.optJSONObject(i);
            // 获取数据
            String realSkuId = ProductInfoHelper.SkuInfo.getRealSkuId(jSkuInfo);
            String barcode = ProductInfoHelper.SkuInfo.getBarcode(jSkuInfo);
            String inheritDefault = ProductInfoHelper.SkuInfo.getInheritDefault(jSkuInfo);
            String inventoryMode = ProductInfoHelper.SkuInfo.getInventoryMode(jSkuInfo);
            String isShow = ProductInfoHelper.SkuInfo.getShow(jSkuInfo);
            // 是否可零元销售
            String zeroSellable = ProductInfoHelper.SkuInfo.getZeroSellable(jSkuInfo);
            // 可售数量
            int sellableCount = ProductInfoHelper.SkuInfo.getSellableCount(jSkuInfo);
            // 必须一次购买数量
            int onceMustBuyCount = ProductInfoHelper.SkuInfo.getOnceMustBuyCount(jSkuInfo);
            // 安全销售数量
            int securitySellableCount = ProductInfoHelper.SkuInfo.getSecuritySellableCount(jSkuInfo);
            // 零元销售数量
            int zeroSellableCount = ProductInfoHelper.SkuInfo.getZeroSellableCount(jSkuInfo);
            // ERP信息
            JSONObject jTempErpInfo = ProductInfoHelper.SkuInfo.getTempErpInfo(jSkuInfo);
            // Defaults for missing SKU settings are inheritDefault "1", inventoryMode "default"
            // and isShow "1". zeroSellable has no default and is simply left out of the SKU when
            // blank.
            if (StringUtils.isBlank(inheritDefault)) {
                inheritDefault = "1";
            }
            if (StringUtils.isBlank(inventoryMode)) {
                inventoryMode = "default";
            }
            if (StringUtils.isBlank(isShow)) {
                isShow = "1";
            }
            // 处理自定义属性值
            boolean isAdded = ProductCustomStandardValueUtil.autoAddCustomStandardValues(jProduct, jSkuInfo);
            if (isAdded) {
                isUpdated = true;
            }
            JSONObject attrs = ProductInfoHelper.SkuInfo.getAttrs(jSkuInfo);
            // isHead selects the head-SKU form, which carries no attrs; a missing flag means an
            // ordinary SKU.
            boolean isHead = jSkuInfo.optBoolean("isHead");
            String skuId; // pSKu ID
            if (isHead) {
                skuId = addHeadSku(productId, realSkuId, barcode, jTempErpInfo, inheritDefault, inventoryMode, isShow, zeroSellable);
            } else {
                skuId = addSku(productId, realSkuId, barcode, attrs, jTempErpInfo, inheritDefault, inventoryMode, isShow, zeroSellable);
            }
            // 设置pSKU的可售数量
            if (sellableCount != Integer.MIN_VALUE) {
                // Integer.MIN_VALUE is treated as "not supplied", so each of the four count
                // setters runs only for values present in the input. 0 is a real value and is set.
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
            }
            // 必须一次购买数量
            if (onceMustBuyCount != Integer.MIN_VALUE) {
                IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, skuId, onceMustBuyCount);
            }
            // 设置安全销售量
            if (securitySellableCount != Integer.MIN_VALUE) {
                IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, securitySellableCount);
            }
            // 零元销售数量上限
            if (zeroSellableCount != Integer.MIN_VALUE) {
                IsoneModulesEngine.pskuService.setZeroSellCount(productId, skuId, zeroSellableCount);
            }
            // Runs after the SKU exists, because price values are keyed by the skuId the service
            // returned.
            addPriceValue(jPrice, skuId, jSkuInfo, jConfig);   //保存价格
        }
        // Saved after the last SKU so the record holds all their prices; false is passed as the
        // last flag.
        IsoneModulesEngine.priceService.addPrice(jPrice, userId, merchantId, false);
        if (isUpdated) {
            // Writes the whole updated product JSON back under its own id, and only if some SKU
            // changed it.
            IsoneModulesEngine.productService.getPigeon().getFlexObjectFactory().saveContent(jProduct.optString("id"), jProduct.toString());
        }
    }

    /**
     * Builds an ordinary SKU; optional fields are left out rather than stored blank. The JSON key
     * skuId receives the ERP code, while the id returned by pskuService is the one used to key
     * counts and prices.
     */
    private static String addSku(String productId, String realSkuId, String barcode, JSONObject attrs, JSONObject jTempErpInfo, String inheritDefault, String inventoryMode, String isShow, String zeroSellable) throws Exception {
        JSONObject jSku = new JSONObject();
        jSku.put("inheritDefault", inheritDefault);
        jSku.put("isShow", isShow);
        jSku.put("inventoryMode", inventoryMode);
        if (StringUtils.isNotBlank(zeroSellable)) {
            jSku.put("zeroSellable", zeroSellable);
        }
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
     * Same as addSku, except it marks isHead true and never carries attrs.
     */
    private static String addHeadSku(String productId, String realSkuId, String barcode, JSONObject jTempErpInfo, String inheritDefault, String inventoryMode, String isShow, String zeroSellable) throws Exception {
        JSONObject headSku = new JSONObject();
        headSku.put("inheritDefault", inheritDefault);
        headSku.put("isShow", isShow);
        headSku.put("isHead", true);
        headSku.put("inventoryMode", inventoryMode);
        if (StringUtils.isNotBlank(zeroSellable)) {
            headSku.put("zeroSellable", zeroSellable);
        }
        if (StringUtils.isNotBlank(realSkuId)) {
            headSku.put("skuId", realSkuId);
        }
        if (StringUtils.isNotBlank(barcode)) {
            headSku.put("barcode", barcode);
        }
        if (jTempErpInfo != null) {
            headSku.put("tempErpInfo", jTempErpInfo);
        }
        String skuId = IsoneModulesEngine.pskuService.addSku(productId, headSku);
        return skuId;
    }

    /**
     * Each of the four prices is added only when ProductAddOrUpdateHelper.checkPriceValue accepts
     * its string. An accepted value is converted to a long by PriceUtil.multiply100 and stored in
     * jPrice under the SKU and a price key. An absent or rejected price leaves that key unset for
     * the SKU.
     */
    private static void addPriceValue(JSONObject jPrice, String skuId, JSONObject jSkuInfo, JSONObject jConfig) throws Exception {
        String supplyPrice = ProductInfoHelper.SkuInfo.getSupplyPrice(jSkuInfo);
        String securityPrice = ProductInfoHelper.SkuInfo.getSecurityPrice(jSkuInfo);
        String marketPrice = ProductInfoHelper.SkuInfo.getMarketPrice(jSkuInfo);
        String memberPrice = ProductInfoHelper.SkuInfo.getMemberPrice(jSkuInfo);
        jConfig.optBoolean("isAddIfSamePrice");
        long longPrice;
        // 供货价
        boolean checkSupplyPrice = ProductAddOrUpdateHelper.checkPriceValue(supplyPrice);
        if (checkSupplyPrice) {
            longPrice = PriceUtil.multiply100(supplyPrice);
            JSONObject priceValue = new JSONObject();
            priceValue.put("skuId", skuId);
            // The supply, security and market prices share entity type "other" and payable N; they
            // differ only in entityId, which is also the key passed to setPriceValue.
            priceValue.put("entityTypeId", "entitytype_other");
            priceValue.put("entityId", "entity_supplyPrice");
            priceValue.put("unitPrice", longPrice);
            priceValue.put("moneyTypeId", "moneytype_RMB");
            priceValue.put("payable", "N");
            priceValue.put("isSpecialPrice", "N");
            priceValue.put("direction", "0");
            // The type and entity passed here match those inside priceValue, so getPriceValue can
            // find the entry again with the same pair.
            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", "entity_supplyPrice");
        }
        // 安全售价
        boolean checkSecurityPrice = ProductAddOrUpdateHelper.checkPriceValue(securityPrice);
        if (checkSecurityPrice) {
            longPrice = PriceUtil.multiply100(securityPrice);
            JSONObject priceValue = new JSONObject();
            priceValue.put("skuId", skuId);
            priceValue.put("entityTypeId", "entitytype_other");
            priceValue.put("entityId", "entity_securitySellPrice");
            priceValue.put("unitPrice", longPrice);
            priceValue.put("moneyTypeId", "moneytype_RMB");
            priceValue.put("payable", "N");
            priceValue.put("isSpecialPrice", "N");
            priceValue.put("direction", "0");
            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", "entity_securitySellPrice");
        }
        // 市场价
        boolean checkMarketPrice = ProductAddOrUpdateHelper.checkPriceValue(marketPrice);
        if (checkMarketPrice) {
            longPrice = PriceUtil.multiply100(marketPrice);
            JSONObject priceValue = new JSONObject();
            priceValue.put("skuId", skuId);
            priceValue.put("entityTypeId", "entitytype_other");
            priceValue.put("entityId", "entity_marketPrice");
            priceValue.put("unitPrice", longPrice);
            priceValue.put("moneyTypeId", "moneytype_RMB");
            priceValue.put("payable", "N");
            priceValue.put("isSpecialPrice", "N");
            priceValue.put("direction", "0");
            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_other", "entity_marketPrice");
        }
        // 会员价
        boolean checkMemberPrice = ProductAddOrUpdateHelper.checkPriceValue(memberPrice);
        if (checkMemberPrice) {
            longPrice = PriceUtil.multiply100(memberPrice);
            JSONObject priceValue = new JSONObject();
            priceValue.put("skuId", skuId);
            // The member price is keyed to a user group instead, and is the only one of the four
            // marked payable Y.
            priceValue.put("entityTypeId", "entitytype_usergroup");
            priceValue.put("entityId", "c_101");
            priceValue.put("unitPrice", longPrice);
            priceValue.put("moneyTypeId", "moneytype_RMB");
            priceValue.put("payable", "Y");
            priceValue.put("isSpecialPrice", "N");
            priceValue.put("direction", "0");
            PriceUtil.setPriceValue(jPrice, priceValue, skuId, "entitytype_usergroup", "c_101");
        }
    }

    /**
     * 对关键价格进行判断，是否需要添加
     *
     * @param jPrice          价格
     * @param headSkuId       主Sku的ID
     * @param priceType       价格属性类型
     * @param price           价格值
     * @param isAddIfSamePrice 是否主子规格相同也保存价格
     * @return 如果需要添加返回真
     */
    private static boolean checkPriceValue(JSONObject jPrice, String headSkuId, String priceType, String price, boolean isAddIfSamePrice) throws Exception {
        // This five-argument overload is separate from the one-argument
        // ProductAddOrUpdateHelper.checkPriceValue used above. A blank price is never added.
        // Otherwise, unless isAddIfSamePrice is set, a price equal to the head SKU's stored price
        // of that type is skipped. Example: a head supply price stored as X and a child supply
        // price that converts to X give false.
        if (StringUtils.isBlank(price)) {
            return false;
        }
        if (!isAddIfSamePrice) {
            if (isEqualHeadSkuPrice(jPrice, headSkuId, priceType, price)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断与主Sku的价格是否相同
     *
     * @param jPrice    价格
     * @param headSkuId 主Sku的ID
     * @param priceType 价格属性类型
     * @param price     价格值
     * @return 如果相同返回真
     */
    private static boolean isEqualHeadSkuPrice(JSONObject jPrice, String headSkuId, String priceType, String price) throws Exception {
        // A null price record or head id leaves nothing to compare, so the result is false.
        // Otherwise the input is converted with multiply100 and compared with the stored
        // unitPrice; optLong returns 0 when unitPrice is absent.
        if (jPrice == null || headSkuId == null) {
            return false;
        }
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
     * 获取商品sku的价格
     *
     * @param jPrice
     * @param skuId
     * @param priceType
     * @return
     * @throws Exception
     */
    private static JSONObject getPriceValue(JSONObject jPrice, String skuId, String priceType) throws Exception {
        // Maps the short price-type names to the type, entity, money-type and direction keys used
        // when storing. integralPrice and giveIntegral reuse the member-price group but use the
        // integral money type, with directions 0 and 1 respectively. An unknown type returns null.
        if (jPrice == null || skuId == null) {
            return null;
        }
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
     * 获取无版本化字段数据
     *
     * @param jProductInfo
     * @param jConfig
     * @return
     * @throws Exception
     */
    private static JSONObject getNoversionValues(JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // 处理状态
        String publishState = jConfig.optString("publishState");
        // Every value here has a default, so the no-version record is complete even with an empty
        // config: publishState 0; showDiscount, showPrice and canBuy 1; isErpProduct 0; buyFlow
        // {normal: 1}.
        if (StringUtils.isBlank(publishState)) {
            publishState = "0";
        }
        // 天数
        int validPublishDay = jConfig.optInt("validPublishDay");
        // optInt gives 0 for a missing key, so a missing value and 0 both become -1, the no-limit
        // value that calcPublishEndTime recognises.
        if (validPublishDay == 0) {
            validPublishDay = -1;
        }
        // 获取上架截止时间
        long publishEndTime = calcPublishEndTime(validPublishDay);
        // 折扣显示
        String showDiscount = jConfig.optString("showDiscount");
        if (StringUtils.isBlank(showDiscount)) {
            showDiscount = "1";
        }
        // 价格显示
        String showPrice = jConfig.optString("showPrice");
        if (StringUtils.isBlank(showPrice)) {
            showPrice = "1";
        }
        // 是否可购买
        String canBuy = jConfig.optString("canBuy");
        if (StringUtils.isBlank(canBuy)) {
            canBuy = "1";
        }
        // 是否为ERP商品
        String isErpProduct = jConfig.optString("isErpProduct");
        if (StringUtils.isBlank(isErpProduct)) {
            isErpProduct = "0";
        }
        // 购买流程
        JSONObject jBuyFlow = jConfig.optJSONObject("buyFlow");
        // A buyFlow object supplied in the config is stored as given; only its absence triggers
        // the default.
        if (jBuyFlow == null) {
            jBuyFlow = new JSONObject();
            jBuyFlow.put("normal", "1");
        }
        JSONObject noversionValues = new JSONObject();
        noversionValues.put("publishState", publishState);
        noversionValues.put("validPublishDay", validPublishDay);
        noversionValues.put("publishEndTime", publishEndTime);
        noversionValues.put("showDiscount", showDiscount);
        noversionValues.put("canBuy", canBuy);
        noversionValues.put("showPrice", showPrice);
        noversionValues.put("isErpProduct", isErpProduct);
        noversionValues.put("buyFlow", jBuyFlow);
        return noversionValues;
    }

    /**
     * 获取上架截至时间
     *
     * @param validPublishDay 上架的有效天数，-1表示没有时间限制
     * @return 上架截至时间
     */
    private static long calcPublishEndTime(int validPublishDay) throws Exception {
        // -1 takes a fixed constant end time. Any other value counts days from now, and 60L makes
        // the product long arithmetic. So 30 days give 30 × 86,400,000 = 2,592,000,000 ms without
        // overflowing int, whose maximum is 2,147,483,647. A negative day count other than -1
        // yields a time in the past.
        long publishEndTime = 0;
        if (validPublishDay == -1) {
            publishEndTime = 4102415999000L;
        } else {
            publishEndTime = System.currentTimeMillis() + validPublishDay * 60L * 60 * 24 * 1000;
        }
        return publishEndTime;
    }


    /**
     * 检查skuIds是否已经存在
     *
     * @param merchantId   商家ID
     * @param jProductInfo 商品对象
     * @return json {code: 0 /error, errorIds:...}
     */
    private static JSONObject checkSkuIds(String merchantId, JSONObject jProductInfo) throws Exception {
        // Returns {code: "0"} when the SKU list is null, empty or free of collisions. Otherwise
        // code is "error", and errorIds and productIds are comma-joined lists in matching order.
        // Example: SKUs A, B, C where A maps to P1 and C to P2 give errorIds "A,C" and productIds
        // "P1,P2".
        JSONObject jResult = new JSONObject();
        JSONArray skus = ProductInfoHelper.getSkus(jProductInfo);
        if (skus != null) {
            String errorSkuIds = "";
            String productIds = "";
            for (int i = 0; i < skus.length(); i++) {
                JSONObject jSmallSku = skus.optJSONObject(i);
                // A missing realSkuId becomes an empty string through optString and is still
                // looked up.
                String realSkuId = jSmallSku.optString("realSkuId");
                String productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
                if (StringUtils.isNotBlank(productId)) {
                    if (errorSkuIds.equals("")) {
                        errorSkuIds += realSkuId;
                        productIds += productId;
                    } else {
                        errorSkuIds += "," + realSkuId;
                        productIds += "," + productId;
                    }
                }
            }
            if (!errorSkuIds.equals("")) {
                jResult.put("code", "error");
                jResult.put("errorIds", errorSkuIds);
                jResult.put("productIds", productIds);
                return jResult;
            }
        }
        jResult.put("code", "0");
        return jResult;
    }

    /**
     * Same scan and result shape as checkSkuIds, but keyed by each SKU's barcode; errorSkuIds here
     * holds barcodes.
     */
    private static JSONObject checkBarcodes(String merchantId, JSONObject jProductInfo) throws Exception {
        JSONObject jResult = new JSONObject();
        JSONArray skus = ProductInfoHelper.getSkus(jProductInfo);
        if (skus != null) {
            String errorSkuIds = "";
            String productIds = "";
            for (int i = 0; i < skus.length(); i++) {
                JSONObject jSmallSku = skus.optJSONObject(i);
                String barcode = jSmallSku.optString("barcode");
                String productId = IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, barcode);
                if (StringUtils.isNotBlank(productId)) {
                    if (errorSkuIds.equals("")) {
                        errorSkuIds += barcode;
                        productIds += productId;
                    } else {
                        errorSkuIds += "," + barcode;
                        productIds += "," + productId;
                    }
                }
            }
            if (!errorSkuIds.equals("")) {
                jResult.put("code", "error");
                jResult.put("errorIds", errorSkuIds);
                jResult.put("productIds", productIds);
                return jResult;
            }
        }
        jResult.put("code", "0");
        return jResult;
    }


    /**
     * 获取商品品牌信息
     *
     * @param jProductInfo 商品信息
     * @return 品牌ID 品牌编码 品牌名称组成的文本
     */
    private static String getBrandInfoTitle(JSONObject jProductInfo) throws Exception {
        // Joins the non-blank parts with a bar, adding a label only for the parts present.
        // Example: id b1 and name N with no code give 品牌ID：b1|品牌名称：N. If all three are blank the
        // result is an empty string, leaving empty brackets in the code 105 message.
        String brandId = ProductInfoHelper.getBrandId(jProductInfo);
        String brandCode = ProductInfoHelper.getBrandCode(jProductInfo);
        String brandName = ProductInfoHelper.getBrandName(jProductInfo);
        StringBuilder title = new StringBuilder();
        if (StringUtils.isNotBlank(brandId)) {
            title.append("品牌ID：").append(brandId);
        }
        if (StringUtils.isNotBlank(brandCode)) {
            if (title.length() > 0) {
                title.append("|品牌编码：").append(brandCode);
            } else {
                title.append("品牌编码：").append(brandCode);
            }
        }
        if (StringUtils.isNotBlank(brandName)) {
            if (title.length() > 0) {
                title.append("|品牌名称：").append(brandName);
            } else {
                title.append("品牌名称：").append(brandName);
            }
        }
        return title.toString();
    }

    /**
     * 通过本地读取图片
     *
     * @param jProduct
     * @param jProductInfo
     * @param jConfig
     */
    private static void uploadImagesByLocal(JSONObject jProduct, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // With no configured imagePath, local mode adds nothing. A trailing slash is added so the
        // folder name can be appended directly.
        String imagePath = jConfig.optString("imagePath");
        if (StringUtils.isBlank(imagePath)) {
            return;
        }
        imagePath = imagePath.endsWith("/") ? imagePath : imagePath + "/";
        String filePath = "";

        String merchantId = jProduct.optString("merchantId");

        String productNumber = jProduct.optString("productNumber");
        // 1.获取商品图片本地路径
        if (StringUtils.isNotBlank(productNumber)) {
            // The folder is named by the product number, or else by the head SKU's ERP code. If
            // both are empty the path is imagePath plus another slash, which canonicalises to
            // imagePath itself, so files directly under the root are used.
            filePath = imagePath + productNumber + "/";

        } else {
            String realSkuId = getHeadSkuId(jProductInfo);
            filePath = imagePath + realSkuId + "/";

        }
        // 2.获取动态属性
        JSONObject jDynaAttrs = jProduct.optJSONObject("DynaAttrs");
        // Reuses the product's existing DynaAttrs object so attributes set earlier are kept; one
        // is created and attached only when absent.
        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            jProduct.put("DynaAttrs", jDynaAttrs);
        }
        JSONArray jAttrValues = new JSONArray();
        String fileColumnId = null;
        // 3.获取图片列表
        File dir = new File(filePath);
        // A folder name such as ../x that resolves outside imagePath is skipped, and no images are
        // added. listFiles returns null for a path that is not a readable directory, which also
        // ends the method quietly.
        if (!isInsideFolder(new File(imagePath), dir)) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // The order of this sorted list becomes the order of the stored image list.
        List<File> records = getSortFiles(files);
        // 4.开始自动上传
        for (int i = 0; i < records.size(); i++) {
            File file = records.get(i);
            // Subdirectories are skipped, as are files for which uploadFile returns null.
            if (file.isFile()) {
                JSONObject jUpLoadFile = ProductAddOrUpdateHelper.uploadFile(file);
                if (jUpLoadFile != null) {
                    String pigeonFileId = jUpLoadFile.optString("fileId");
                    // The file column is looked up on the first successful upload and reused for
                    // the rest, so all of one folder's images land in the same column.
                    if (fileColumnId == null) {
                        JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, FileColumnType.localImport.name());
                        fileColumnId = jFileColumn.optString("id");
                    }
                    jUpLoadFile.put("columnId", fileColumnId);
                    jUpLoadFile.put("merchantId", merchantId);
                    String fileId = IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
                    JSONObject jImageAttr = new JSONObject();
                    // Each image entry keeps both the upload's own fileId and the id returned by
                    // fileService.addFile.
                    jImageAttr.put("fileId", pigeonFileId);
                    jImageAttr.put("id", fileId);
                    jImageAttr.put("existWatermark", "hidden");
                    jAttrValues.put(jImageAttr);
                }
            }
        }
        // attr_10000 is written only when at least one image was uploaded, and it then replaces
        // any existing attr_10000 value. When none were uploaded, the prior value stays.
        if (jAttrValues.length() > 0) {
            JSONObject jAttr_10000 = new JSONObject();
            jAttr_10000.put("value", jAttrValues);
            jDynaAttrs.put("attr_10000", jAttr_10000);
        }
    }

    /**
     * 判断目录是否位于指定的根目录之内
     *
     * @param base 根目录
     * @param dir  目录
     * @return 位于根目录之内返回真
     */
    private static boolean isInsideFolder(File base, File dir) throws IOException {
        // Canonical paths resolve . and .. segments and symbolic links before the comparison. The
        // separator is appended before the prefix test so that a sibling such as /img2 is not
        // accepted as inside /img.
        String basePath = base.getCanonicalPath();
        String dirPath = dir.getCanonicalPath();
        if (dirPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return dirPath.startsWith(prefix);
    }

    /**
     * 获取主规格的ID
     *
     * @param jProductInfo
     * @return
     */
    private static String getHeadSkuId(JSONObject jProductInfo) throws Exception {
        // Returns the ERP code of the first SKU flagged isHead, which may itself be empty. With no
        // SKUs, or no head SKU, the result is the empty string.
        JSONArray skus = ProductInfoHelper.getSkus(jProductInfo);
        if (skus != null) {
            for (int i = 0; i < skus.length(); i++) {
                JSONObject jSkuInfo = skus.optJSONObject(i);
                String realSkuId = ProductInfoHelper.SkuInfo.getRealSkuId(jSkuInfo);
                boolean isHead = jSkuInfo.optBoolean("isHead");
                if (isHead) {
                    return realSkuId;
                }
            }
        }
        return "";
    }
}
