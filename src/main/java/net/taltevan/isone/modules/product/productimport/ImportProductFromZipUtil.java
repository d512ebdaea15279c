/*
 * Imports products from a zip archive read from a URL. Image entries are uploaded into one
 * time-based file column and cached under their bare file name, and every line of every .json
 * entry is kept as one product record. After the whole archive has been read, each record is
 * parsed and passed to doImportProduct, which either adds a new product or updates an existing
 * one; with isImportPerSku, a multi-SKU record is first split into one product per SKU. The image
 * cache filled during the zip scan is read later by the main-image and content-image setters, so
 * all entries must be read before any product is imported. Results are counted in an ExecuteReport
 * and written to the log, with the elapsed time, on every exit path.
 */
package net.taltevan.isone.modules.product.productimport;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.dynaattr.DynaAttrUtil;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.filemanagement.bean.FileColumnType;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.product.productimport.impl.AbstractProductImportExecutor;
import net.taltevan.isone.modules.product.tools.ProductAddUtil;
import net.taltevan.isone.modules.product.tools.ProductCustomStandardValueUtil;
import net.taltevan.isone.modules.product.tools.ProductInfoHelper;
import net.taltevan.isone.modules.product.tools.ProductUpdateUtil;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.product.ProductCommon;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从zip数据包导入商品
 *
 */
public class ImportProductFromZipUtil extends AbstractProductImportExecutor {

    /**
     * 导入商品
     *
     * @param merchantId 商家 ID
     * @param userId     当前登录用户 ID
     * @param jConfig    配置
     * @param zipUrl     zip数据包文件url
     * @throws Exception
     */
    public static void doImportProducts(String merchantId, String userId, JSONObject jConfig, String zipUrl) throws Exception {
        // Taken before any work, so the elapsed time in the final log covers the download, the zip
        // scan and every product, including runs that end through an early return.
        long executeBeginTime = System.currentTimeMillis();
        ExecuteReport executeReport = new ExecuteReport();
        // Each saveLog result is assigned back to jLog, and the latest value is what finalLog
        // receives in the finally block.
        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, "ImportProductFromZipLog");
        // Declared outside the try so the finally block can close it on every path out of the
        // method.
        ZipInputStream zis = null;
        try {
            // A blank URL ends the run after one log line, but the finally block still writes the
            // final log with zero successes and zero skips.
            if (StringUtils.isBlank(zipUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "zip数据包文件url为空");
                return;
            }
            // Resolved on the first image only, so an archive with no images never requests a file
            // column, and all images of one run share the same column.
            String fileColumnId = null;
            // Maps the text after the last slash of an entry name to its upload record; images in
            // different folders with the same file name overwrite each other, and the last one
            // read wins.
            Map<String, JSONObject> imagesFileCache = new ConcurrentHashMapExt<String, JSONObject>();
            // Holds one raw string per line, gathered from every JSON entry in archive order.
            List<String> products = new ArrayList<String>();

            InputStream inputStream = new URL(zipUrl).openStream();
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            // Entries are visited in archive order, and reads from zis return -1 at the end of the
            // current entry, which bounds both copy loops below.
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                // The suffix match is case-sensitive apart from the two JPG spellings, so an entry
                // such as "a.PNG" or "a.jpeg" is neither uploaded nor cached.
                if (StringUtils.endsWithAny(entry.getName(), new String[]{".JPG", ".jpg", ".png", ".gif"})) {
                    // The whole entry is buffered in memory before it is uploaded.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int n = 0;
                    while ((n = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, n);
                    }
                    if (fileColumnId == null) {
                        JSONObject jFileColumn = IsoneBaseEngine.fileColumnService.getFileColumnByCurrentTime(merchantId, FileColumnType.localImport.name());
                        // Looked up by merchant and the localImport column type; its id is reused
                        // for every later image in this run.
                        fileColumnId = jFileColumn.optString("id");
                    }
                    // The bytes are uploaded first, then registered in the column through addFile;
                    // the record built here is what the cache stores for this image.
                    JSONObject jFile = IsoneBaseEngine.fileService.uploadFile(bos, entry.getName());
                    JSONObject jUpLoadFile = new JSONObject();
                    jUpLoadFile.put("fileId", jFile.optString("fileId"));
                    jUpLoadFile.put("columnId", fileColumnId);
                    jUpLoadFile.put("merchantId", merchantId);
                    IsoneBaseEngine.fileService.addFile(jUpLoadFile, fileColumnId);
                    // Product records refer to images by this bare name, for example "imgs/p1.jpg"
                    // becomes "p1.jpg".
                    String key = StringUtils.substringAfterLast(entry.getName(), "/");
                    imagesFileCache.put(key, jUpLoadFile);
                }
                // Every line is taken as one complete product record, so a record spread over
                // several lines will fail to parse piece by piece, and lines from several JSON
                // files are simply appended.
                if (StringUtils.endsWithAny(entry.getName(), new String[]{".json"})) {
                    String lineTxt = null;
                    // The reader wraps zis and is left open, because closing an InputStreamReader
                    // closes the stream beneath it and would end the zip scan; readLine stops at
                    // the end of the current entry.
                    InputStreamReader read = new InputStreamReader(zis, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(read);
                    while ((lineTxt = bufferedReader.readLine()) != null) {
                        products.add(lineTxt);
                    }
                }
                entry = zis.getNextEntry();
            }
            zis.close();
            // An archive with images but no JSON lines ends here with a log line, and finalLog
            // still runs.
            if (products.size() == 0) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "没有可导入的商品");
                return;
            }
            JSONObject jProductInfo;
            // Read once for the whole run, so every record follows the same splitting rule.
            boolean isImportPerSku = jConfig.optBoolean("isImportPerSku");
            // The index is zero-based and counts across all JSON files, so the first record is
            // logged as line [0].
            for (int i = 0; i < products.size(); i++) {
                String s = products.get(i);
                // Reset on each pass so that a parse failure cannot leave the previous record in
                // place and import it again.
                jProductInfo = null;
                try {
                    jProductInfo = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable line is logged and counted as skipped, and the loop moves on
                    // to the next record.
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "第[" + i + "]行 不是有效的JSON格式，异常信息为：" + e.getMessage());
                    executeReport.incTotalSkip(1);
                }
                if (jProductInfo != null) {
                    JSONArray skus = jProductInfo.optJSONArray("skus");
                    // Only records with more than one SKU are split; a record with a single SKU or
                    // no skus array goes through doImportProduct even when per-SKU mode is on.
                    if (isImportPerSku && skus != null && skus.length() > 1) {
                        // This call can throw; an exception leaves the loop through the outer
                        // catch, so the remaining records are not imported.
                        JSONObject jAddResult = doImportProductPerSku(merchantId, userId, jConfig, jProductInfo, imagesFileCache);
                        String resultCode = jAddResult.optString("code");
                        String resultMsg = jAddResult.optString("msg");
                        String logInfo = "第[" + i + "]行 " + resultMsg;
                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                        // Code "0" counts as a success and any other code as a skip, so a per-SKU
                        // record where only some SKUs were imported is counted as skipped.
                        if (resultCode.equals("0")) {
                            executeReport.incTotalAddSuccess(1);
                        } else {
                            executeReport.incTotalSkip(1);
                        }
                    } else {
                        // doImportProduct turns its own exceptions into a result object, so a
                        // failure here only affects this record.
                        JSONObject jAddResult = doImportProduct(merchantId, userId, jConfig, jProductInfo, imagesFileCache);
                        String resultCode = jAddResult.optString("code");
                        String resultMsg = jAddResult.optString("msg");
                        String logInfo = "第[" + i + "]行 " + resultMsg;
                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                        if (resultCode.equals("0")) {
                            executeReport.incTotalAddSuccess(1);
                        } else {
                            executeReport.incTotalSkip(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached for download, zip or lookup failures that escape the per-record handling;
            // the counts gathered so far still reach finalLog.
            e.printStackTrace();
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入商品出现异常，异常信息为：" + e.getMessage());
            // The return still runs the finally block, so the failed run is logged with its
            // partial counts.
            return;
        } finally {
            // Closes the stream on every exit path; a failure while closing is only printed, so it
            // cannot stop the final log.
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            long executeEndTime = System.currentTimeMillis();
            // Writes the elapsed time and both counters as the closing log entry.
            jLog = finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }


    /**
     * 根据SKU导入商品
     *
     * @param merchantId                商家 ID
     * @param userId                    当前用户 ID
     * @param jConfig                   导入配置参数
     * @param jProductInfo              导入商品相关信息
     * @param imagesFileCache           包含在zip中的图片信息
     * @return JSONObject 执行结果
     * @throws Exception
     */
    private static JSONObject doImportProductPerSku(String merchantId, String userId, JSONObject jConfig, JSONObject jProductInfo, Map<String, JSONObject> imagesFileCache) throws Exception {
        // Splits one record into one product per SKU and imports them in turn, then sums the
        // outcome into a single code and message.
        JSONObject jResult = new JSONObject();

        // When false, any SKU flagged isHead is left out, so only the non-head SKUs become
        // products.
        boolean isIncludeImportHeadSku = jConfig.optBoolean("isIncludeImportHeadSku");
        List<JSONObject> jTempSkus = new ArrayList<JSONObject>();
        JSONArray skus = jProductInfo.optJSONArray("skus");
        // The caller passes this method only records whose skus array exists and has more than one
        // element.
        for (int i = 0; i < skus.length(); i++) {
            JSONObject jSku = skus.optJSONObject(i);
            if (isIncludeImportHeadSku) {
                jTempSkus.add(jSku);
            } else {
                if (!jSku.optBoolean("isHead")) {
                    jTempSkus.add(jSku);
                }
            }
        }
        // The original name is saved because jProductInfo is rewritten in place on every pass
        // below.
        String productName = jProductInfo.optString("name");
        // Counts only the SKUs that passed the head filter; if every SKU is filtered out, total
        // and success are both 0 and the record is reported as fully imported.
        int totalSku = jTempSkus.size();
        int successSku = 0;
        String errorMsg = "";
        String successMsg = "";
        // The same jProductInfo object is reused for every SKU, so values that one pass of
        // doImportProduct writes into it, such as the rewritten skus and content, are what the
        // next pass starts from.
        for (JSONObject jSku : jTempSkus) {
            JSONArray jNewSkus = new JSONArray();
            // Each single SKU is marked as head so that it stands as the only, leading SKU of its
            // own product; this also changes the object inside the original skus array.
            jSku.put("isHead", true);
            jNewSkus.put(jSku);
            jProductInfo.put("skus", jNewSkus);
            // For example, name "Tee" and name_attrs "Red" give "Tee  Red", with two spaces
            // between them.
            jProductInfo.put("name", productName + "  " + jSku.optString("name_attrs"));
            JSONObject jAddResult = doImportProduct(merchantId, userId, jConfig, jProductInfo, imagesFileCache);
            String resultCode = jAddResult.optString("code");
            String resultMsg = jAddResult.optString("msg");
            // The loop stops at the first failure, so later SKUs are not tried, while products
            // already made for earlier SKUs stay imported.
            if (!resultCode.equals("0")) {
                errorMsg += "导入出现异常的SKU为【skuId:" + jSku.optString("skuId") + ",outerId:" + jSku.optString("outerId") + "】，异常信息为：" + resultMsg;
                break;
            } else {
                successMsg += resultMsg;
                successSku++;
            }
        }
        // For example, 3 kept SKUs where the second fails give code 333 with "total 3, imported 1"
        // and the failing SKU's skuId, outerId and message.
        if (totalSku == successSku) {
            String msg = "SKU总数量【" + totalSku + "】全部导入成功";
            jResult.put("code", "0");
            jResult.put("msg", msg);
        } else {
            String msg = "SKU总数量【" + totalSku + "】,成功导入数量【" + successSku + "】," + errorMsg;
            jResult.put("code", "333");
            jResult.put("msg", msg);
        }
        return jResult;
    }

    /**
     * 导入商品
     *
     * @param merchantId                商家 ID
     * @param userId                    当前用户 ID
     * @param jConfig                   导入配置参数
     * @param jProductInfo              导入商品相关信息
     * @param imagesFileCache           包含在zip包中的图片信息
     * @return JSONObject 执行结果
     */
    private static JSONObject doImportProduct(String merchantId, String userId, JSONObject jConfig, JSONObject jProductInfo, Map<String, JSONObject> imagesFileCache) {
        // Resolves whether the record names an existing product and then either validates and adds
        // it or updates it; every outcome, including exceptions, is returned as a code and message
        // instead of being thrown.
        JSONObject jResult = new JSONObject();
        // Set before the try so the catch block can name the product in its message.
        String productInfoTitle = "";
        try {
            if (jProductInfo == null) {
                return MessageHelper.getMessage("201", "必要的jProductInfo对象为空");
            }
            String brandName = ProductInfoHelper.getBrandName(jProductInfo);
            String columnPath = ProductInfoHelper.getColumnPath(jProductInfo);
            productInfoTitle = getProductInfoTitle(jProductInfo);
            JSONArray skus = jProductInfo.optJSONArray("skus");
            // 检查并获取商品ID
            JSONObject jCheckSkusResult = checkSkusAndGetProductId(merchantId, skus);
            // Any conflict between the products matched by the SKU outer ids rejects the record
            // with code 202 before anything is written.
            if (!jCheckSkusResult.optString("code").equals("0")) {
                return MessageHelper.getMessage("202", jCheckSkusResult.optString("msg"));
            }
            String skuProductId = jCheckSkusResult.optString("productId");
            String productId = "";
            // With isKeepProductId, the record's own id decides the operation: a different product
            // matched by an SKU outer id is rejected with 203, and a blank id leads to the add
            // path.
            boolean isKeepProductId = jConfig.optBoolean("isKeepProductId");
            if (isKeepProductId) {
                productId = jProductInfo.optString("id");
                // 商品ID 判断一致否
                if (StringUtils.isNotBlank(skuProductId) && !productId.equals(skuProductId)) {
                    return MessageHelper.getMessage("203", "ERP编码对应的商品ID【" + skuProductId + "】与当前信息的商品ID【" + productId + "】不一致");
                }
            } else {
                // Without it, an SKU match wins, and only when no SKU matched is the product
                // number, with brand and same-style value, used to look for an existing product.
                if (StringUtils.isBlank(skuProductId)) {
                    productId = getProductIdByProductNumber(merchantId, jProductInfo);
                } else {
                    productId = skuProductId;
                }
            }
            if (StringUtils.isBlank(productId)) { // 商品不存在，add商品
                // On the add path a missing category is allowed only when isAllowNullColumnId is
                // set, and a category path that resolves to no id is allowed under the same flag.
                boolean isAllowNullColumnId = jConfig.optBoolean("isAllowNullColumnId");
                if (StringUtils.isBlank(columnPath) && !isAllowNullColumnId) {
                    return MessageHelper.getMessage("212", "商品【" + productInfoTitle + "】导入失败，原因是：商品所属分类为空");
                }
                // The configured firstColumnName, if any, is put in front of the path before the
                // lookup.
                String columnId = getColumnIdByColumnPath(columnPath, jConfig);
                if (StringUtils.isBlank(columnId)) {
                    if (!isAllowNullColumnId) {
                        return MessageHelper.getMessage("213", "商品【" + productInfoTitle + "】导入失败，原因是：【" + columnPath + "】商品分类不存在");
                    }
                    // Used as the fixed fallback category when a missing or unknown category is
                    // allowed.
                    columnId = "c_10000";
                }

                if (StringUtils.isBlank(brandName)) {
                    boolean isAllowNullBrandName = jConfig.optBoolean("isAllowNullBrandName");
                    if (!isAllowNullBrandName) {
                        return MessageHelper.getMessage("214", "商品【" + productInfoTitle + "】导入失败，原因是：品牌为空");
                    }
                    // A blank brand is replaced by this fixed brand name only when allowed, and
                    // that name must still resolve to a brand id below or the import fails with
                    // 215.
                    brandName = "其他";
                }
                String brandId = getBrandIdByBrandName(brandName);
                if (StringUtils.isBlank(brandId)) {
                    return MessageHelper.getMessage("215", "商品【" + productInfoTitle + "】导入失败，原因是：品牌不存在");
                }

                // 判断并设置营销分类
                JSONObject jCheckCustomColumn = checkAndSetCustomColumnIds(merchantId, jProductInfo, jConfig);
                if (!jCheckCustomColumn.optString("code").equals("0")) {
                    return MessageHelper.getMessage("222", jCheckCustomColumn.optString("msg"));
                }

                // 获取完整属性
                JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);

                // 判断同款属性是否存在且验证规格和同款属性的正确性
                JSONObject checkSameStyleColumnsResult = ProductInfoHelper.checkSameStyleProperty(jAttrTemplate, jProductInfo);
                if (!checkSameStyleColumnsResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("216", checkSameStyleColumnsResult.optString("msg"));
                }

                // 判断库存属性是否存在且验证库存属性的正确性
                boolean isCheckInventory = jConfig.optBoolean("isCheckInventory");
                if (isCheckInventory) {
                    JSONObject checkInventoryColumnsResult = ProductInfoHelper.checkInventoryProperty(jAttrTemplate, jProductInfo);
                    if (!checkInventoryColumnsResult.optString("code").equals("0")) {
                        return MessageHelper.getMessage("217", checkInventoryColumnsResult.optString("msg"));
                    }
                }

                // 验证动态属性的正确性
                boolean isCheckDynaAttr = jConfig.optBoolean("isCheckDynaAttr");
                if (isCheckDynaAttr) {
                    JSONObject checkDynaAttrColumnsResult = ProductInfoHelper.checkDynaProperty(jAttrTemplate, jProductInfo);
                    if (!checkDynaAttrColumnsResult.optString("code").equals("0")) {
                        return MessageHelper.getMessage("218", checkDynaAttrColumnsResult.optString("msg"));
                    }
                }

                // Category and brand ids are written into the record before the attribute, image
                // and SKU steps, which all read and rewrite the same record.
                ProductInfoHelper.setColumnId(jProductInfo, columnId);
                ProductInfoHelper.setBrandId(jProductInfo, brandId);
                // Must run before setProductMainImages, because it replaces the whole dynaAttrs
                // object and would discard the main-image attribute set there.
                changeDynaAttributesName(jProductInfo, jConfig);
                setProductMainImages(jProductInfo, imagesFileCache, jConfig);
                setProductContentImages(jProductInfo, imagesFileCache, jConfig);
                // 设置商品的sku
                JSONObject setSkusForProductAddResult = setSkusForProductAdd(jAttrTemplate, null, jProductInfo, jConfig);
                if (!setSkusForProductAddResult.optString("code").equals("0")) {
                    return MessageHelper.getMessage("219", "商品【" + productInfoTitle + "】导入失败，原因是：" + setSkusForProductAddResult.optString("msg"));
                }
                // On success the new product id is returned to the caller; on failure the add
                // step's own code is passed through with the product title in front of its
                // message.
                JSONObject jAddResult = ProductAddUtil.addProduct(jProductInfo, merchantId, userId, jConfig);
                if (jAddResult.optString("code").equals("0")) {
                    jResult.put("productId", jAddResult.optString("productId"));
                    jResult.put("code", "0");
                    jResult.put("msg", "商品【" + productInfoTitle + "】导入成功，操作为[新增商品]" + "，新商品ID为：" + jAddResult.optString("productId"));
                    return jResult;
                } else {
                    return MessageHelper.getMessage(jAddResult.optString("code"), "商品【" + productInfoTitle + "】导入失败，原因是：" + jAddResult.optString("msg"));
                }
            } else {
                // 商品存在，更新该商品
                String columnId;
                // Update path: the product id must still load, otherwise the record fails with
                // 222.
                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                if (jProduct == null) {
                    return MessageHelper.getMessage("222", "商品【" + productInfoTitle + "】导入失败，原因是：ID为【" + productId + "】的商品不存在");
                }
                columnId = ProductValueUtil.getColumnId(jProduct);
                // A product already in a real category keeps it unless isEnableUpdateMainColumn is
                // set and the record gives a category path; a product with a blank or fallback
                // category takes the record's path whenever one is given, whatever that flag says.
                if (!StringUtils.isBlank(columnId) && !columnId.equals("c_10000")) {
                    boolean isEnableUpdateMainColumn = jConfig.optBoolean("isEnableUpdateMainColumn");
                    if (isEnableUpdateMainColumn) { // 是否允许修改分类
                        if (StringUtils.isNotBlank(columnPath)) {
                            String newColumnId = getColumnIdByColumnPath(columnPath, jConfig);
                            if (StringUtils.isBlank(newColumnId)) {
                                return MessageHelper.getMessage("232", "商品【" + productInfoTitle + "】导入失败，原因是：【" + columnPath + "】商品分类不存在");
                            } else {
                                columnId = newColumnId;
                            }
                        }
                    }
                } else {
                    if (StringUtils.isNotBlank(columnPath)) {
                        String newColumnId = getColumnIdByColumnPath(columnPath, jConfig);
                        if (StringUtils.isBlank(newColumnId)) {
                            return MessageHelper.getMessage("230", "商品【" + productInfoTitle + "】导入失败，原因是：【" + columnPath + "】商品分类不存在");
                        } else {
                            columnId = newColumnId;
                        }
                    }
                }
                // Brand and SKU validation are not done on this path; only the category, the
                // dynamic attributes and the images are prepared before the update.
                ProductInfoHelper.setColumnId(jProductInfo, columnId);
                // The same order as the add path, so the main-image attribute is written after
                // dynaAttrs has been replaced.
                changeDynaAttributesName(jProductInfo, jConfig);
                setProductMainImages(jProductInfo, imagesFileCache, jConfig);
                setProductContentImages(jProductInfo, imagesFileCache, jConfig);
                // 获取完整属性
                DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
                // The update step's code is returned as it is when it is not "0", with the product
                // title added to its message.
                JSONObject jUpdateResult = ProductUpdateUtil.updateProduct(productId, jProductInfo, userId, jConfig);
                if (jUpdateResult.optString("code").equals("0")) {
                    jResult.put("productId", jUpdateResult.optString("productId"));
                    jResult.put("code", "0");
                    jResult.put("msg", "商品【" + productInfoTitle + "】导入成功，操作为[修改商品]");
                    return jResult;
                } else {
                    return MessageHelper.getMessage(jUpdateResult.optString("code"), "商品【" + productInfoTitle + "】导入失败，原因是：" + jUpdateResult.optString("msg"));
                }
            }

        } catch (Exception e) {
            // Exceptions such as a missing image, an unknown attribute name or an invalid decimal
            // value end up here as code 100; the title shows as unknown when the failure came
            // before it was built.
            e.printStackTrace();
            try {
                if (StringUtils.isBlank(productInfoTitle)) {
                    productInfoTitle = "未知";
                }
                jResult.put("code", "100");
                jResult.put("msg", "商品【" + productInfoTitle + "】导入失败，原因是：" + e.getMessage());
            } catch (JSONException e1) {

            }
            return jResult;
        }
    }


    /**
     * 设置商品的skus
     *
     * @param jAttrTemplate                 完整的属性模版
     * @param jProductCustomStandardValues  商品自定义的标准值
     * @param jProductInfo                  商品信息(json格式)
     * @param jConfig                       运行配置参数
     * @throws Exception
     */
    private static JSONObject setSkusForProductAdd(JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // Converts the record's SKUs into the shape used for adding a product; the result code is
        // always "0" here, and problems surface only as exceptions.
        JSONObject result = new JSONObject();
        result.put("code", "0");
        if (jProductInfo == null) {
            return result;
        }
        ProductInfoHelper.getColumnId(jProductInfo);
        JSONArray skus = new JSONArray();
        JSONArray tempSkus = jProductInfo.optJSONArray("skus");
        for (int i = 0; i < tempSkus.length(); i++) {
            JSONObject jTempSku = tempSkus.optJSONObject(i);
            JSONObject jSkuInfo = new JSONObject();
            // Each source SKU is mapped onto a new object, with outerId renamed to realSkuId;
            // count and flag fields are copied with optString, so missing ones become empty
            // strings.
            jSkuInfo.put("isHead", jTempSku.optBoolean("isHead"));
            jSkuInfo.put("realSkuId", jTempSku.optString("outerId"));
            jSkuInfo.put("barcode", jTempSku.optString("barcode"));
            jSkuInfo.put("zeroSellableCount", jTempSku.optString("zeroSellableCount"));
            jSkuInfo.put("sellableCount", jTempSku.optString("sellableCount"));
            jSkuInfo.put("securitySellableCount", jTempSku.optString("securitySellableCount"));
            jSkuInfo.put("onceMustBuyCount", jTempSku.optString("onceMustBuyCount"));
            jSkuInfo.put("inventoryMode", jTempSku.optString("inventoryMode"));
            jSkuInfo.put("inheritDefault", jTempSku.optString("inheritDefault"));
            jSkuInfo.put("zeroSellable", jTempSku.optString("zeroSellable"));
            jSkuInfo.put("isShow", jTempSku.optString("isShow"));
            // When present, the SKU's attribute names are turned into attribute entries through
            // the category template.
            String name_attrs = jTempSku.optString("name_attrs");
            if (StringUtils.isNotBlank(name_attrs)) {
                JSONObject jAttrs = ProductCommon.changeNameAttrsToJSONObject(jAttrTemplate, null, jTempSku, name_attrs);
                jSkuInfo.put("attrs", jAttrs);
            }
            JSONObject jPrices = jTempSku.optJSONObject("prices");
            // Prices are copied only when the SKU has a non-empty prices object; otherwise the new
            // SKU carries no price fields.
            if (jPrices != null && jPrices.length() > 0) {
                String supplyPrice = ProductInfoHelper.getSupplyPrice(jPrices);
                String securityPrice = ProductInfoHelper.getSecurityPrice(jPrices);
                String marketPrice = ProductInfoHelper.getMarketPrice(jPrices);
                String memberPrice = ProductInfoHelper.getMemberPrice(jPrices);
                ProductInfoHelper.SkuInfo.setSupplyPrice(jSkuInfo, supplyPrice);
                ProductInfoHelper.SkuInfo.setSecurityPrice(jSkuInfo, securityPrice);
                ProductInfoHelper.SkuInfo.setMarketPrice(jSkuInfo, marketPrice);
                ProductInfoHelper.SkuInfo.setMemberPrice(jSkuInfo, memberPrice);
            }
            skus.put(jSkuInfo);
        }
        // The converted list replaces the record's original skus array.
        ProductInfoHelper.setSkus(jProductInfo, skus);
        return result;
    }


    /**
     * 设置库存属性
     *
     * @param columnId                      商品分类ID
     * @param jAttrTemplate                 完整的属性模版
     * @param jProductCustomStandardValues  商品自定义的标准值
     * @param jSkuInfo                      商品的sku信息
     * @param jProductInfo                  商品信息(json格式)
     * @param jConfig                       运行配置参数
     * @throws Exception
     */
    private static JSONObject setSkuInventoryPropertyValues(String columnId, JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, JSONObject jSkuInfo, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // Maps each inventory property of the record to a standard value id and stores the result
        // as the SKU's attrs, returning code 1 with a message listing every value that could not
        // be resolved.
        JSONObject result = new JSONObject();
        result.put("code", "0");
        if (jSkuInfo == null || jProductInfo == null) {
            return result;
        }
        // When set, a value missing from the template is kept as a custom standard value of the
        // SKU instead of being reported as an error.
        boolean isAddStandardValueWhenNotExist = jConfig.optBoolean("isAddStandardValueWhenNotExist");

        // Null means the record has no inventory properties, in which case the SKU is left
        // unchanged and code "0" is returned.
        JSONArray jInventories = getInventoryProperty(jAttrTemplate, jProductInfo);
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

            // Searches the template first and then the product's custom standard values; an empty
            // string means the value is not configured.
            String standardId = getStandardValueId(jAttrTemplate, jProductCustomStandardValues, attrId, standardValue);
            if (StringUtils.isBlank(standardId)) {
                // The raw value is recorded under its attribute id, while attrs still receives the
                // empty id for that attribute.
                if (isAddStandardValueWhenNotExist) {
                    jCustomStandardValues.put(attrId, standardValue);
                } else {
                    // Missing values are gathered into one comma-joined message so that all of
                    // them are reported at once.
                    if (error.length() > 0) {
                        error += ",属性【" + attrName + "】的标准值【" + standardValue + "】未设置";
                    } else {
                        error += "属性【" + attrName + "】的标准值【" + standardValue + "】未设置";
                    }
                }
            }
            attrs.put(attrId, standardId);
        }
        // Any unresolved value leaves the SKU untouched and returns code 1 with the category id in
        // the message.
        if (error.length() > 0) {
            result.put("code", "1");
            result.put("msg", "分类ID为【" + columnId + "】的" + error);
            return result;
        }
        if (jCustomStandardValues.length() > 0) {
            ProductInfoHelper.SkuInfo.setCustomStandardValues(jSkuInfo, jCustomStandardValues);
        }
        // Replaces any attrs the SKU already had.
        jSkuInfo.put("attrs", attrs);
        return result;
    }

    /**
     * 获取库存属性
     *
     * @param jAttrTemplate  属性模板
     * @param jProductInfo   商品信息
     * @return JSONArray
     * @throws Exception
     */
    private static JSONArray getInventoryProperty(JSONObject jAttrTemplate, JSONObject jProductInfo) throws Exception {
        // Returns null when the record lists no inventory properties, and otherwise returns only
        // those whose name is found in the template.
        JSONArray jProductInfoInventories = ProductInfoHelper.getInventoryProperties(jProductInfo);
        if (jProductInfoInventories == null || jProductInfoInventories.length() == 0) {
            return null;
        }
        JSONArray jInventories = new JSONArray();
        for (int i = 0; i < jProductInfoInventories.length(); i++) {
            JSONObject jInventory = jProductInfoInventories.optJSONObject(i);
            String attrName = jInventory.optString("name");
            // Properties whose name has no match in the template are dropped, and matched entries
            // are changed in place to carry their attrId.
            String attrId = DynaAttrUtil.getAttrIdByAttrName(jAttrTemplate, attrName, "1");
            if (StringUtils.isNotBlank(attrId)) {
                jInventory.put("attrId", attrId);
                jInventories.put(jInventory);
            }
        }
        // This can be an empty array rather than null when no name matched.
        return jInventories;
    }

    /**
     * 获取标准值ID
     *
     * @param jAttrTemplate                 完整的属性模版
     * @param jProductCustomStandardValues  商品自定义的标准值
     * @param attrId                        属性ID
     * @param standardValue                 标准值
     * @return String  标准值ID<br> 返回“”，说明此标准值未设置
     * @throws Exception
     */
    private static String getStandardValueId(JSONObject jAttrTemplate, JSONObject jProductCustomStandardValues, String attrId, String standardValue) throws Exception {
        // An empty string is the not-found result for every early exit and for a value absent from
        // both sources.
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
            // Both sides are trimmed and the first match wins, so " Red " matches a standard value
            // named "Red".
            if (jValue.optString("name").trim().equals(standardValue.trim())) {
                attrValueId = jValue.optString("id");
                break;
            }
        }
        if (StringUtils.isBlank(attrValueId)) { //	如果模版中找不到，需要在商品自定义的标准值中找
            // Without custom standard values the template result stands alone.
            if (jProductCustomStandardValues != null) {
                JSONObject jValue = ProductCustomStandardValueUtil.getStandardValueByName(jProductCustomStandardValues, attrId, standardValue);
                if (jValue != null) {
                    attrValueId = jValue.optString("id");
                }
            }
        }
        return attrValueId;
    }

    /**
     * 设置商品的图片资源
     *
     * @param jProductInfo              商品信息
     * @param imagesFileCache           包含在zip中的图片信息
     * @param jConfig                   运行配置
     * @return boolean  是否成功设置
     * @throws Exception
     */
    private static boolean setProductMainImages(JSONObject jProductInfo, Map<String, JSONObject> imagesFileCache, JSONObject jConfig) throws Exception {
        // Returns false and changes nothing when the record has no images array.
        JSONArray jImages = jProductInfo.optJSONArray("images");
        if (jImages == null) {
            return false;
        }
        boolean isSkipWhenImageNotExist = jConfig.optBoolean("isSkipWhenImageNotExist");
        // Created and attached when absent, so the image attribute always has an object to go
        // into.
        JSONObject jDynaAttrs = jProductInfo.optJSONObject("dynaAttrs");
        if (jDynaAttrs == null) {
            jDynaAttrs = new JSONObject();
            jProductInfo.put("dynaAttrs", jDynaAttrs);
        }
        JSONArray jAttrValues = new JSONArray();
        for (int i = 0; i < jImages.length(); i++) {
            JSONObject jPic = jImages.optJSONObject(i);
            String key = jPic.optString("key");
            // Keys in the record must equal the bare file names cached during the zip scan.
            JSONObject jUploadFile = imagesFileCache.get(key);
            if (jUploadFile == null) {
                if (!isSkipWhenImageNotExist) {
                    // This exception ends the import of this product and is turned into code 100
                    // by doImportProduct.
                    throw new Exception("图片【" + key + "】不存在，导入被终止");
                }
            } else {
                JSONObject jImageAttr = new JSONObject();
                jImageAttr.put("fileId", jUploadFile.optString("fileId"));
                jImageAttr.put("id", jUploadFile.optString("id"));
                // Every imported main image gets this same fixed watermark setting.
                jImageAttr.put("existWatermark", "hidden");
                jAttrValues.put(jImageAttr);
            }
        }
        // For example, 3 listed images with one missing and isSkipWhenImageNotExist on give 2
        // values; when none are found the attribute is not written and false is returned.
        if (jAttrValues.length() > 0) {
            JSONObject jAttr_10000 = new JSONObject();
            jAttr_10000.put("value", jAttrValues);
            jDynaAttrs.put("attr_10000", jAttr_10000);
            return true;
        } else {
            return false;
        }
    }


    /**
     * 设置商品的详情图片
     *
     * @param jProductInfo              商品信息
     * @param imagesFileCache           包含在zip中的图片信息
     * @param jConfig                   运行配置参数
     * @throws Exception
     */
    private static void setProductContentImages(JSONObject jProductInfo, Map<String, JSONObject> imagesFileCache, JSONObject jConfig) throws Exception {
        // Replaces each listed image key inside the product's content text with the URL of the
        // uploaded file.
        JSONArray jImages = jProductInfo.optJSONArray("contentImages");
        if (jImages == null) {
            return;
        }
        boolean isSkipWhenImageNotExist = jConfig.optBoolean("isSkipWhenImageNotExist");
        // A missing content field becomes an empty string, so the replacements change nothing and
        // an empty content is written back.
        String content = jProductInfo.optString("content");
        for (int i = 0; i < jImages.length(); i++) {
            JSONObject jPic = jImages.optJSONObject(i);
            String key = jPic.optString("key");
            JSONObject jUploadFile = imagesFileCache.get(key);
            if (jUploadFile == null) {
                if (!isSkipWhenImageNotExist) {
                    throw new Exception("图片【" + key + "】不存在，导入被终止");
                }
            } else {
                String fileId = jUploadFile.optString("fileId");
                String imageSize = jPic.optString("size");
                // A blank size uses the file's full path, while a given size asks the file service
                // for a URL tied to that size.
                if (StringUtils.isBlank(imageSize)) {
                    String url = IsoneBaseEngine.fileService.getFullPath(fileId);
                    // String.replace substitutes every occurrence of the key text in the content,
                    // not only the first.
                    content = content.replace(key, url);
                } else {
                    String url = IsoneBaseEngine.fileService.getRelatedUrl(fileId, imageSize);
                    content = content.replace(key, url);
                }
            }
        }
        // Written back even when no key was replaced.
        jProductInfo.put("content", content);
    }

    /**
     * 检查skus是否存在，且判断是否同一个商品的SKU
     *
     * @param merchantId    商家 ID
     * @param skus          商品的SKU
     * @return JSONObject 执行结果
     * @throws Exception
     */
    private static JSONObject checkSkusAndGetProductId(String merchantId, JSONArray skus) throws Exception {
        // Looks up the product behind every SKU outer id and reports an error when they point to
        // different products; otherwise the shared product id is returned, blank when none
        // matched.
        JSONObject jResult = new JSONObject();
        jResult.put("code", "0");
        // With no skus array the result carries no productId, which the caller reads as blank.
        if (skus == null) {
            return jResult;
        }
        String tempProductId = "";
        String tempRealSkuId = "";
        StringBuilder errorMsg = new StringBuilder();
        for (int i = 0; i < skus.length(); i++) {
            JSONObject jSku = skus.optJSONObject(i);
            // SKUs without an outer id take no part in the check.
            String realSkuId = jSku.optString("outerId");
            if (StringUtils.isNotBlank(realSkuId)) {
                String productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
                // The reference is the first SKU whose lookup finds a product: for outer ids A (no
                // product), B (p1) and C (p2), A leaves the reference blank, B sets it to p1 and C
                // is reported as a conflict.
                if (StringUtils.isBlank(tempProductId)) {
                    tempProductId = productId;
                    tempRealSkuId = realSkuId;
                    continue;
                }
                // An SKU whose outer id maps to no product never counts as a conflict.
                if (StringUtils.isNotBlank(productId) && !productId.equals(tempProductId)) {
                    if (errorMsg.length() > 0) {
                        errorMsg.append(",ERP编码为【" + realSkuId + "】对应的商品ID为【" + productId + "】");
                    } else {
                        errorMsg.append("ERP编码为【" + realSkuId + "】对应的商品ID为【" + productId + "】");
                    }
                }
            }
        }
        if (errorMsg.length() > 0) {
            // The reference SKU and its product id are added last, so the message lists every
            // conflicting pair next to the one they were compared with.
            errorMsg.append(",ERP编码为【" + tempRealSkuId + "】对应的商品ID为【" + tempProductId + "】");
            jResult.put("code", "1");
            jResult.put("msg", "存在多个ERP编码对应不通的商品ID," + errorMsg.toString());
            return jResult;
        }
        // All mapped SKUs agree here, so this is their shared product id or blank.
        jResult.put("productId", tempProductId);
        return jResult;
    }

    /**
     * 获取商品基本信息
     *
     * @param jProductInfo 商品信息
     * @return String
     * @throws Exception
     */
    private static String getProductInfoTitle(JSONObject jProductInfo) throws Exception {
        // Builds an ID label and a name label joined by "|", using only the parts present, for
        // example "商品ID：p1|商品名称：Tee"; it is empty when both are blank.
        String productId = jProductInfo.optString("id");
        String name = ProductInfoHelper.getProductName(jProductInfo);
        StringBuilder title = new StringBuilder();
        if (StringUtils.isNotBlank(productId)) {
            title.append("商品ID：").append(productId);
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
     * 通过货号集合和同款属性匹配获取商品ID
     *
     * @param merchantId    商家 ID
     * @param jProductInfo  导入商品信息
     * @return String
     * @throws Exception
     */
    private static String getProductIdByProductNumber(String merchantId, JSONObject jProductInfo) throws Exception {
        // Stays empty when the record has no product number, which leads the caller to the add
        // path.
        String productId = "";
        // 根据货号判断是否存在
        String productNumber = jProductInfo.optString("productNumber");
        if (StringUtils.isNotBlank(productNumber)) {
            String brandName = ProductInfoHelper.getBrandName(jProductInfo);
            String sameStyleValue = "";
            String sameStyleName = ProductInfoHelper.getSameStyleName(jProductInfo);
            // A failure reading the same-style value is rethrown as a new exception that names the
            // same-style attribute.
            try {
                sameStyleValue = ProductInfoHelper.getSameStyleValue(jProductInfo);
            } catch (Exception e) {
                throw new Exception("导入商品信息中的同款属性【" + sameStyleName + "】的值为空或者格式异常");
            }
            // Without a same-style value the lookup uses merchant, brand and product number only;
            // with one, the same-style value narrows it.
            if (StringUtils.isBlank(sameStyleValue)) {
                productId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumber(merchantId, brandName, productNumber);
            } else {
                productId = IsoneModulesEngine.code2ProductService.getProductIdByProductNumberAndSameStyle(merchantId, brandName, productNumber, sameStyleValue);
            }
        }
        return productId;
    }

    /**
     * 检查并设置营销分类的ID
     *
     * @param merchantId   商家 ID
     * @param jProductInfo 商品信息
     * @param jConfig      配置
     * @return JSONObject  效验结果
     * @throws Exception
     */
    private static JSONObject checkAndSetCustomColumnIds(String merchantId, JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // Several marketing category paths may be given, separated by semicolons.
        String columnPath = jProductInfo.optString("customColumnPaths");
        if (StringUtils.isNotBlank(columnPath)) {
            boolean isCheckCustomColumn = jConfig.optBoolean("isCheckCustomColumn");
            StringBuilder customColumnId = new StringBuilder();
            // Blank segments are skipped, so "A;;B" resolves A and B only.
            String[] paths = columnPath.split("[;]");
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                if (StringUtils.isBlank(path)) {
                    continue;
                }
                // The key joins the merchant id, a fixed marker segment and the path with "|", and
                // is resolved by the one-argument overload, so firstColumnName is not put in front
                // here.
                String pathKey = merchantId + "|营销分类|" + path;
                String columnId = getColumnIdByColumnPath(pathKey);
                // With isCheckCustomColumn off, a path with no matching category does not stop the
                // import, and its blank id is still joined into the list.
                if (StringUtils.isBlank(columnId) && isCheckCustomColumn) {
                    return MessageHelper.getMessage("201", "商品营销分类【" + path + "】不存在");
                }
                if (customColumnId.length() == 0) {
                    customColumnId.append(columnId);
                } else {
                    customColumnId.append(",").append(columnId);

                }
            }
            if (customColumnId.length() > 0) {
                // The resolved ids are stored as one comma-separated string.
                jProductInfo.put("customColumnIds", customColumnId.toString());
            }
        }
        // Returned both when no paths were given and when every path was handled.
        return MessageHelper.getMessage("0", "设置成功");
    }


    /**
     * 自定义属性的名称转为属性ID
     *
     * @param jProductInfo         商品信息
     * @param jConfig              配置信息
     * @throws Exception
     */
    private static void changeDynaAttributesName(JSONObject jProductInfo, JSONObject jConfig) throws Exception {
        // Expects text of the form "name:value|name:value" and turns it into the dynaAttrs object,
        // keyed by attribute id.
        String tempAttributes = jProductInfo.optString("attributes_name");
        boolean isNeedCheckDynaAttrs = jConfig.optBoolean("isNeedCheckDynaAttrs");
        // Nothing is changed unless both the text and isNeedCheckDynaAttrs are present.
        if (StringUtils.isBlank(tempAttributes) || !isNeedCheckDynaAttrs) {
            return;
        }
        JSONObject jDynaAttr = new JSONObject();
        // The regex "[|]" splits on a literal pipe; each pair is then split at its first colon
        // only, so "Size:10:20" gives name "Size" and value "10:20".
        String[] attributes = tempAttributes.split("[|]");
        String columnId = ProductValueUtil.getColumnId(jProductInfo);
        // The template comes from the category already written into the record, so the category id
        // must be set before this method is called.
        JSONObject jAttrTemplate = DynaAttrUtil.getCompleteAttrTemplateByColumnId(columnId);
        for (int i = 0; i < attributes.length; i++) {
            String tempAttr = attributes[i];
            String[] attr = tempAttr.split(":", 2);
            String attrName = attr[0];
            String attrValue = "";
            if (attr.length == 2) {
                attrValue = attr[1];
            }
            // Pairs without a colon or with an empty value are skipped instead of being rejected.
            if (attrValue.equals("")) {
                continue;
            }
            JSONObject jCompleteAttr = DynaAttrUtil.getAttrByAttrName(jAttrTemplate, attrName, "0");
            if (jCompleteAttr == null) {
                // An unknown attribute name aborts the whole product, which doImportProduct
                // reports as code 100.
                throw new Exception("参数attributes_name中的属性名称为【" + attrName + "】在商品分类中不存在，请检查后再试");
            }

            JSONObject jCheckResult = checkStandardValueName(jCompleteAttr, attrName, attrValue);
            if (!jCheckResult.optString("code").equals("0")) {
                throw new Exception(jCheckResult.optString("msg"));
            }
            JSONObject jValue = jCheckResult.optJSONObject("value");
            jDynaAttr.put(jCompleteAttr.optString("id"), jValue);
        }
        // Replaces any dynaAttrs the record already had, including attributes supplied in the
        // source data.
        jProductInfo.put("dynaAttrs", jDynaAttr);
    }

    /**
     * 效验标准值是否存在
     *
     * @param jCompleteAttr 完整的属性信息
     * @param attrName      属性名称
     * @param attrValue     属性值
     * @return JSONObject 验证结果
     * @throws Exception
     */
    private static JSONObject checkStandardValueName(JSONObject jCompleteAttr, String attrName, String attrValue) throws Exception {
        JSONObject jResult = new JSONObject();
        // Validates one attribute value against the attribute's standard values and builds the
        // value object stored in dynaAttrs, or returns code 100 with the names that could not be
        // matched.
        String attrType = jCompleteAttr.optString("type");
        JSONObject inheritedConfig = jCompleteAttr.optJSONObject("inheritedConfig");
        JSONArray standardValues = jCompleteAttr.optJSONArray("standardValues");
        // An attribute without standard values accepts any text; a decimal type is parsed with
        // Double.parseDouble, so a value such as "abc" throws NumberFormatException.
        if (standardValues == null || standardValues.length() == 0) {
            JSONObject jValue = new JSONObject();
            if (attrType.equals("attrtype_decimal")) {
                jValue.put("value", Double.parseDouble(attrValue));
            } else {
                jValue.put("value", attrValue);
            }
            jResult.put("code", "0");
            jResult.put("value", jValue);
            return jResult;
        }
        String notExistValueNames = "";
        String valueIds = "";
        boolean isSingleSelection = false;
        // Single-selection attributes store their ids under valueId and all others under valueIds.
        if (inheritedConfig != null && inheritedConfig.optBoolean("singleSelection")) {
            isSingleSelection = true;
        }
        // Names are split on commas and matched exactly, with no trimming, so in "Red, Blue" the
        // second name " Blue" does not match "Blue".
        String[] valueNames = attrValue.split(",");
        for (int k = 0; k < valueNames.length; k++) {
            boolean isExist = false;
            String valueName = valueNames[k];
            for (int i = 0; i < standardValues.length(); i++) {
                JSONObject jValue = standardValues.optJSONObject(i);
                String id = jValue.optString("id");
                String name = jValue.optString("name");
                if (valueName.equals(name)) {
                    // Matched ids are joined in the order the names were given.
                    if (valueIds.length() == 0) {
                        valueIds = id;
                    } else {
                        valueIds += "," + id;
                    }
                    isExist = true;
                    break;
                }
            }
            // Every unmatched name is gathered so that all of them are reported in one message.
            if (!isExist) {
                if (notExistValueNames.length() == 0) {
                    notExistValueNames = valueName;
                } else {
                    notExistValueNames += "," + valueName;
                }
            }
        }
        // Only when every name matched is a value returned, and a partial match yields no value at
        // all.
        if (notExistValueNames.length() == 0) {
            JSONObject jValue = new JSONObject();
            if (isSingleSelection) {
                jValue.put("valueId", valueIds);
            } else {
                jValue.put("valueIds", valueIds);
            }
            jResult.put("code", "0");
            jResult.put("value", jValue);
        } else {
            jResult.put("code", "100");
            jResult.put("msg", "参数attributes_name中的属性名称为【" + attrName + "】的标准值【" + notExistValueNames + "】在属性中未配置，请检查后再试");
        }
        return jResult;
    }

    /**
     * 通过分类名称路径查询分类ID
     *
     * @param columnPath 分类名称路径
     * @param jConfig    配置信息
     * @return String 分类ID
     * @throws Exception
     */
    public static String getColumnIdByColumnPath(String columnPath, JSONObject jConfig) throws Exception {
        // A configured firstColumnName becomes the first level of the path, for example "Root" and
        // "Shoes|Men" give "Root|Shoes|Men".
        String firstColumnName = jConfig.optString("firstColumnName");
        if (StringUtils.isNotBlank(firstColumnName)) {
            columnPath = firstColumnName + "|" + columnPath;
        }
        // The category service resolves the "|" separated path to an id; callers treat a blank
        // result as a category that does not exist.
        return IsoneModulesEngine.productCategoryService.getIdByPath(columnPath);
    }

    /**
     * 关闭日志
     *
     * @param jLog              日志
     * @param beginTime         开始时间
     * @param endTime           结束时间
     * @param executeReport     执行总数
     * @return JSONObject       日志
     * @throws Exception
     */
    private static JSONObject finalLog(JSONObject jLog, long beginTime, long endTime, ExecuteReport executeReport) throws Exception {
        // For example, 1500 ms elapsed with 8 successes and 2 skips gives "总耗时=1500毫秒。共成功导入商品数量=8;
        // 未导入总数量=2".
        String logInfo = "总耗时=" + (endTime - beginTime) + "毫秒";
        logInfo += "。共成功导入商品数量=" + executeReport.getTotalAddSuccess();
        logInfo += "; 未导入总数量=" + executeReport.getTotalSkip();
        // Unlike the saveLog calls made during the run, this closing entry goes through
        // realSaveLog.
        jLog = IsoneModulesEngine.executeTimeLogService.realSaveLog(jLog, logInfo);
        return jLog;
    }

}
