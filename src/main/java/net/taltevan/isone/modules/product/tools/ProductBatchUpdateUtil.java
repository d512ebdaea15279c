/*
 * Runs five Excel-driven bulk jobs for one merchant's products: uploading images, updating
 * descriptions, switching the publish state, setting the main category, and adding or removing
 * categories. Each job follows the same path. It opens a log through executeTimeLogService, parses
 * the workbook at excelUrl into JSON with ExcelUtils.parseExcel, checks the column settings in
 * jConfig, and then walks the rows of the first sheet that has any. Each row's key cell is
 * resolved to a product ID through code2ProductService, checked against merchantId, changed,
 * logged, and counted as a success or a skip in an ExecuteReport. Each job's finally block passes
 * the start and end times and the report to Excel2ProductInfoHelper.finalLog, so the summary is
 * written after early returns and failures too.
 */
package net.taltevan.isone.modules.product.tools;

import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static entry points and keeps no state between calls. The image and description jobs
 * do write per-row values into the jConfig object that the caller passes in.
 */
public class ProductBatchUpdateUtil {

    /**
     * 批量上传商品图片
     */
    public static void doBatchUploadProductImage(String merchantId, final String userId, final JSONObject jConfig, final String excelUrl) throws Exception {
        // The start time is taken before any validation, so the duration that finalLog records
        // covers the whole run, including runs that stop at one of the early returns below.
        long executeBeginTime = System.currentTimeMillis();
        // Holds the success and skip counters that finalLog summarizes. Each processed row
        // normally increments one of them, through the success branch, a skip branch or the
        // per-row catch.
        ExecuteReport executeReport = new ExecuteReport();

        // The log is created under the type BatchUploadProductImageLog. Each saveLog call returns
        // the log object to use for the next call, which is why jLog is reassigned every time
        // instead of being updated in place.
        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, "BatchUploadProductImageLog");
        // Everything from here runs inside one try whose finally writes the summary, so the plain
        // returns used for invalid input still produce a final log entry with the timing and an
        // empty or partial report.
        try {

            // A blank URL ends the job before anything is fetched. The log then holds only this
            // message, and the summary shows zero rows.
            if (StringUtils.isBlank(excelUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入文件url为空");
                return;
            }
//       必传的执行参数：
            //excelUrl:上传的Excel文件的url


            //        页面上填写以下执行参数：
            //beginLine:从第几行开始处理，默认第二行。有标题行的话就从第二行开始，没有标题行就从第一行开始
            //endLine:执行到Excel的多少行结束，默认为整个Excel直到行尾
            //imageExistType：商品的图片形式，有两种：把需要上传的图片的地址放在Excel中的“excel”，把需要上传的图片实际文件放在服务器上的“server”
            //imagePath：上传图片实际存放的服务器地址，只有imageExistType为“server”才需要填写
            //findImageType:用哪种商品属性来进行匹配商品，目前有“skuId”(ERP编码)、“productNumber”(款型代码)和“barcode”(条形码)这三种
            //findTypeIndex:“findImageType”参数指定的商品属性代码在Excel中所在的列，默认为1，表示在第一列（1,2,3……）
            //imageUrlIndex:商品图片地址在Excel中所在的列，默认为2
            //doIfImageExist:如果商品是否已经有指定位置的图片，有两种选择，uploadNew和cancel,uploadNew表示覆盖原来的图，cancel表示取消上传放弃这张图片，不覆盖
            String showUrl = excelUrl;
            // When jConfig carries fullPath, it replaces excelUrl only in the link written to the
            // log. The workbook itself is always read from excelUrl.
            String fullPath = jConfig.optString("fullPath");
            if (StringUtils.isNotBlank(fullPath)) {
                showUrl = fullPath;
            }
            // Log entries are stored as HTML fragments. Here an anchor opens the uploaded file in
            // a new window, and later row messages use a <br> prefix.
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入文件地址：<a href='" + showUrl + "' target='_blank'>" + showUrl + "</a>");

            // Stays null when parsing throws, because the inner catch only prints the stack trace.
            // The null check after the block turns both a thrown error and unparsable JSON into
            // the same user-facing message.
            JSONObject jWeek = null;

            try {
                // parseExcel returns the workbook as a JSON string holding sheets, each sheet
                // holding rows, and each row holding cells. The loops below walk this structure.
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取文件【" + excelUrl + "】失败，请重新上传文件后再试。");
                    return;
                }
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jWeek == null) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等");
                return;
            }

            // beginLine and endLine are 1-based Excel row numbers. An endLine of -1 means no upper
            // limit. With the default beginLine of 2, the first row is passed over as a header.
            int beginLine = jConfig.optInt("beginLine", 2);
            int endLine = jConfig.optInt("endLine", -1);
            String imageExistType = jConfig.optString("imageExistType");
            String imagePath = jConfig.optString("imagePath");
            String findImageType = jConfig.optString("findImageType");
            // Column positions are read as strings so that a blank setting can be told apart from
            // a number. A non-numeric value makes Integer.parseInt throw, and that exception ends
            // the whole job in the outer catch.
            String tempFindTypeIndex = jConfig.optString("findTypeIndex");
            String tempImageUrlIndex = jConfig.optString("imageUrlIndex");
            String doIfImageExist = jConfig.optString("doIfImageExist");

            if (StringUtils.isBlank(findImageType)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品与图片方式参数【findImageType】为空");
                return;
            }
            if (StringUtils.isBlank(tempFindTypeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品与图片方式参数【findTypeIndex】为空");
                return;
            }
            int findTypeIndex = Integer.parseInt(tempFindTypeIndex);
            // A blank imageUrlIndex becomes 0 here. The defaulting step below then replaces 0 with
            // column 2.
            int imageUrlIndex = StringUtils.isBlank(tempImageUrlIndex) ? 0 : Integer.parseInt(tempImageUrlIndex);

            // 0 stands for "not set". The key column defaults to 1 and the image column to 2. Both
            // are 1-based, and every cell read below subtracts 1.
            if (findTypeIndex == 0) {
                findTypeIndex = 1;
            }
            if (imageUrlIndex == 0) {
                imageUrlIndex = 2;
            }

            // imagePath is required only when imageExistType is "server". In excel mode the image
            // URLs come from the sheet itself, and a blank imagePath is allowed.
            if (StringUtils.isBlank(imagePath)) {
                if (imageExistType.equals("server")) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的商品图片存放地址参数【imagePath】为空");
                    return;
                }
            }

            JSONArray jSheets = jWeek.optJSONArray("sheets");
            JSONObject jSheet;
            JSONObject jRow;
            JSONArray jCells;
            // Sheets without rows are passed over. The break at the end of this loop body stops
            // after the first sheet that has rows, so later sheets in the workbook are never read.
            for (int i = 0; i < jSheets.length(); i++) {
                jSheet = jSheets.optJSONObject(i);
                JSONArray jRows = jSheet.optJSONArray("rows");
                if (jRows == null || jRows.length() == 0) {
                    continue;
                }
                // r is the 0-based index into jRows, and r = beginLine - 1 maps the Excel row
                // number onto it. For example, beginLine 2 with endLine 5 visits r = 1, 2, 3 and
                // 4, which are Excel rows 2 to 5. Every message prints r + 1 so it shows the row
                // number as it appears in Excel.
                for (int r = beginLine - 1; r < jRows.length(); r++) {
                    if (endLine != -1) {    //有终点行限制
                        // Because r starts at 0 or above, an endLine of 0 makes this test true on
                        // the first pass, so no rows are processed.
                        if (r > (endLine - 1)) {
                            break; //已经处理完终行了就退出
                        }
                    }
                    // The row and its cells are read before the per-row try, so only failures
                    // after this point are logged against a row number and counted as skips.
                    jRow = jRows.optJSONObject(r);
                    jCells = jRow.optJSONArray("cells");

                    // Any exception from here on is caught for this row only. It is logged with
                    // the row number and the exception message, counted as a skip, and the loop
                    // moves on to the next row.
                    try {
                        // Both cells are read with 0-based indexes derived from the 1-based
                        // settings. With the defaults, findTypeIndex 1 reads cells[0] and
                        // imageUrlIndex 2 reads cells[1].
                        String findTypeId = Excel2ProductInfoHelper.getCellValue(jCells, findTypeIndex - 1);
                        String excelUrls = Excel2ProductInfoHelper.getCellValue(jCells, imageUrlIndex - 1);
                        // For any findImageType other than the three named ones, the cell value is
                        // used directly as the product ID. The named types replace it with the
                        // result of a lookup scoped to merchantId.
                        String productId = findTypeId;

                        String tipName = "";
                        // skuId and productNumber both resolve through getProductIdByRealSkuId and
                        // differ only in the label tipName. barcode resolves through
                        // getProductIdByBarcode.
                        if (findImageType.equals("skuId")) {
                            tipName = "ERP编码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else if (findImageType.equals("barcode")) {
                            tipName = "条形码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, findTypeId);
                        } else if (findImageType.equals("productNumber")) {
                            tipName = "款型代码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else {
                            tipName = "商品ID";
                        }

                        // The blank-key check comes after the branch above so that tipName is
                        // already set for the message. A blank key and a key with no matching
                        // product are reported with different reasons.
                        if (StringUtils.isBlank(findTypeId)) {
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 上传被终止，原因是：" + tipName + "为空");
                            executeReport.incTotalSkip(1);
                            continue;
                        } else {
                            if (StringUtils.isBlank(productId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 上传被终止，原因是：" + tipName + "【" + findTypeId + "】没有对应的商品");
                                executeReport.incTotalSkip(1);
                                continue;
                            }
                        }
                        // Only a product that exists and belongs to another merchant is skipped
                        // here. When getProduct returns null, the row is not rejected at this
                        // point and goes on to updateProduct.
                        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                        if (jProduct != null && !merchantId.equals(ProductValueUtil.getMerchantId(jProduct))) {
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 上传被终止，原因是：" + tipName + "【" + findTypeId + "】对应的商品不属于当前商家，无权操作");
                            executeReport.incTotalSkip(1);
                            continue;
                        }
                        // jProductInfo carries only the image list built below. In server mode it
                        // stays empty, and updateProduct receives just the settings in jConfig.
                        JSONObject jProductInfo = new JSONObject();
                        if (imageExistType.equals("excel")) {
                            // jConfig is the caller's object and is changed here. imageMode is
                            // written only in excel mode, and once written it stays set for every
                            // later row.
                            jConfig.put("imageMode", "excelUrl");
                            // A cell may list several URLs separated by "|". The pattern is a
                            // character class because a bare | means alternation in a regular
                            // expression. For example, "a.jpg|b.png" yields two entries typed
                            // "*.jpg" and "*.png".
                            String[] urls = excelUrls.split("[|]");

                            JSONArray imageUrls = new JSONArray();

                            for (int k = 0; k < urls.length; k++) {
                                JSONObject jImage = new JSONObject();
                                jImage.put("url", urls[k]);
                                // The type is built from the URL's file extension, so a URL
                                // without one yields the type "*.".
                                jImage.put("type", "*." + FilenameUtils.getExtension(urls[k]));
                                imageUrls.put(jImage);
                            }
                            jProductInfo.put("imageUrls", imageUrls);
                        }
                        // findTypeId reaches updateProduct through jConfig. It is overwritten on
                        // each row, so it always holds the current row's key.
                        jConfig.put("findTypeId", findTypeId);
                        // updateProduct returns a JSON result whose code "0" means success. Any
                        // other code counts the row as a skip, and the returned msg is logged as
                        // the reason.
                        JSONObject jAddResult = ProductUpdateUtil.updateProduct(productId, jProductInfo, userId, jConfig);

                        String resultCode = jAddResult.optString("code");
                        String resultMsg = jAddResult.optString("msg");

                        // On success, the service message is replaced by a fixed success text.
                        // Failure messages are logged as returned.
                        if (resultCode.equals("0")) {
                            executeReport.incTotalAddSuccess(1);
                            resultMsg = ("图片上传成功");
                        } else {
                            executeReport.incTotalSkip(1);
                        }

                        // This line is logged for both outcomes. Unlike the early-stop messages,
                        // it has no <br> prefix.
                        String logInfo = "第[" + (r + 1) + "]行 " + tipName + "为【" + findTypeId + "】，" + resultMsg;
                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                    } catch (Exception e) {
                        e.printStackTrace();

                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 " + e.getMessage());
                        executeReport.incTotalSkip(1);
                    }


                }
                // Ends the sheet loop after the first sheet with rows has been processed.
                break;
            }
        } catch (Exception e) {
            // Failures outside the per-row try, such as a non-numeric column setting, end the job
            // here with one log entry. Rows already processed keep their changes.
            e.printStackTrace();

            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入商品出现异常，异常信息为：" + e.getMessage());
        } finally {
            // Runs on every exit path, including the early returns, so each run records its
            // duration and counts in the same final entry.
            long executeEndTime = System.currentTimeMillis();
            jLog = Excel2ProductInfoHelper.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }




    /**
     * 批量更新商品描述
     */
    public static void doBatchUpdateProductDesc(String merchantId, final String userId, final JSONObject jConfig, final String excelUrl) throws Exception {
        // Follows the same flow as the image job, but no image column is read. The sheet only
        // decides which products updateProduct is called for, and what is written comes from the
        // settings in jConfig.
        long executeBeginTime = System.currentTimeMillis();
        ExecuteReport executeReport = new ExecuteReport();
//       必传的执行参数：
        //excelUrl:上传的Excel文件的url
        //        页面上填写以下执行参数：
        //beginLine:从第几行开始处理，默认第二行。有标题行的话就从第二行开始，没有标题行就从第一行开始
        //endLine:执行到Excel的多少行结束，默认为整个Excel直到行尾
        //descImagePath：商品描述上传图片实际存放的服务器地址
        //findImageType:用哪种商品属性来进行匹配商品，目前有“skuId”(ERP编码)、“productNumber”(款型代码)和“barcode”(条形码)这三种
        //findTypeIndex:“findImageType”参数指定的商品属性代码在Excel中所在的列，默认为1，表示在第一列（1,2,3……）
        String logType = "BatchUpdateProductDescLog";
        String contentTitle = "商品描述";
        // This flag switches both the log type and the label used in success messages, between
        // product description and mobile detail. The per-row code path is the same for either
        // choice.
        boolean isEnableUpdateMobileDescByUpload = jConfig.optBoolean("isEnableUpdateMobileDescByUpload");
        if (isEnableUpdateMobileDescByUpload) {
            logType = "BatchUpdateProductMobileDescLog";
            contentTitle = "手机详情";
        }

        // The log is created only after the flag has been read, because the log type depends on
        // it.
        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, logType);
        try {
            if (StringUtils.isBlank(excelUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入文件url为空");
                return;
            }

            // Unlike the image job, the link always shows excelUrl; fullPath is not consulted.
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入文件地址：<a href='" + excelUrl + "' target='_blank'>" + excelUrl + "</a>");

            JSONObject jWeek = null;

            try {
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取文件【" + excelUrl + "】失败，请重新上传文件后再试。");
                    return;
                }
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jWeek == null) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等");
                return;
            }

            int beginLine = jConfig.optInt("beginLine", 2);
            int endLine = jConfig.optInt("endLine", -1);
            // The required directory is read from the descImagePath setting. It is only checked
            // for blankness here and reaches updateProduct inside jConfig.
            String imagePath = jConfig.optString("descImagePath");
            String findImageType = jConfig.optString("findImageType");
            String tempFindTypeIndex = jConfig.optString("findTypeIndex");

            if (StringUtils.isBlank(findImageType)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品与图片方式参数【findImageType】为空");
                return;
            }
            if (StringUtils.isBlank(tempFindTypeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品与图片方式参数【findTypeIndex】为空");
                return;
            }
            int findTypeIndex = Integer.parseInt(tempFindTypeIndex);

            if (findTypeIndex == 0) {
                findTypeIndex = 1;
            }

            // Unlike the image job, where imagePath matters only in server mode, this path is
            // required for every run.
            if (StringUtils.isBlank(imagePath)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的商品图片存放地址参数【descImagePath】为空");
                return;
            }
            JSONArray jSheets = jWeek.optJSONArray("sheets");
            JSONObject jSheet;
            JSONObject jRow;
            JSONArray jCells;
            for (int i = 0; i < jSheets.length(); i++) {
                jSheet = jSheets.optJSONObject(i);
                JSONArray jRows = jSheet.optJSONArray("rows");
                if (jRows == null || jRows.length() == 0) {
                    continue;
                }
                // Uses the same 0-based indexing as the other jobs. For example, beginLine 3 with
                // endLine -1 starts at r = 2 and runs to the last row of the sheet.
                for (int r = beginLine - 1; r < jRows.length(); r++) {
                    if (endLine != -1) {    //有终点行限制
                        if (r > (endLine - 1)) {
                            break; //已经处理完终行了就退出
                        }
                    }
                    jRow = jRows.optJSONObject(r);
                    jCells = jRow.optJSONArray("cells");

                    try {
                        // Only the key column is read. With the default mapping of 0 to 1, this
                        // reads cells[0].
                        String findTypeId = Excel2ProductInfoHelper.getCellValue(jCells, findTypeIndex - 1);
                        String productId = findTypeId;

                        String tipName = "";
                        if (findImageType.equals("skuId")) {
                            tipName = "ERP编码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else if (findImageType.equals("barcode")) {
                            tipName = "条形码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, findTypeId);
                        } else if (findImageType.equals("productNumber")) {
                            tipName = "款型代码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else {
                            tipName = "商品ID";
                        }

                        if (StringUtils.isBlank(findTypeId)) {
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 上传被终止，原因是：" + tipName + "为空");
                            executeReport.incTotalSkip(1);
                            continue;
                        } else {
                            if (StringUtils.isBlank(productId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 上传被终止，原因是：" + tipName + "【" + findTypeId + "】没有对应的商品");
                                executeReport.incTotalSkip(1);
                                continue;
                            } else {
                                // Unlike the image job, a missing product is rejected here with
                                // its own message. That branch needs no continue, because nothing
                                // follows it in the loop body.
                                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                                if (jProduct == null) {
                                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 上传被终止，原因是：" + tipName + "【" + findTypeId + "】对应的商品不存在");
                                    executeReport.incTotalSkip(1);
                                } else {
                                    String pMerchantId = ProductValueUtil.getMerchantId(jProduct);
                                    // The ownership check runs only once the product is known to
                                    // exist. A product of another merchant is skipped before
                                    // anything is written.
                                    if (!pMerchantId.equals(merchantId)) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 上传被终止，原因是：" + tipName + "【" + findTypeId + "】对应的商品不属于当前商家，无权操作");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    // No fields from the sheet are passed. updateProduct receives
                                    // the settings in jConfig, including descImagePath, the mobile
                                    // flag and the row's findTypeId written on the next line.
                                    JSONObject jProductInfo = new JSONObject();
                                    jConfig.put("findTypeId", findTypeId);
                                    JSONObject jAddResult = ProductUpdateUtil.updateProduct(productId, jProductInfo, userId, jConfig);
                                    String resultCode = jAddResult.optString("code");
                                    String resultMsg = jAddResult.optString("msg");

                                    // A success message is built from contentTitle, so it names
                                    // either the description or the mobile detail, depending on
                                    // the flag.
                                    if (resultCode.equals("0")) {
                                        executeReport.incTotalAddSuccess(1);
                                        resultMsg = (contentTitle + "修改成功");
                                    } else {
                                        executeReport.incTotalSkip(1);
                                    }

                                    String logInfo = "第[" + (r + 1) + "]行 " + tipName + "为【" + findTypeId + "】，" + resultMsg;
                                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 " + e.getMessage());
                        executeReport.incTotalSkip(1);
                    }
                }
                // As in the other jobs, only the first sheet with rows is processed.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入商品出现异常，异常信息为：" + e.getMessage());
        } finally {
            long executeEndTime = System.currentTimeMillis();
            // Records the duration and counts even when validation returned early or the outer
            // catch ran.
            jLog = Excel2ProductInfoHelper.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }



    /**
     * 批量修改上下架状态
     */
    public static void doBatchUpdateProductPublishState(String merchantId, final String userId, final JSONObject jConfig, final String excelUrl) throws Exception {
        long executeBeginTime = System.currentTimeMillis();
        ExecuteReport executeReport = new ExecuteReport();
//       必传的执行参数：
        //excelUrl:上传的Excel文件的url
        //        页面上填写以下执行参数：
        //beginLine:从第几行开始处理，默认第二行。有标题行的话就从第二行开始，没有标题行就从第一行开始
        //endLine:执行到Excel的多少行结束，默认为整个Excel直到行尾
        //findProductType:用哪种商品属性来进行匹配商品，目前有“skuId”(ERP编码)、“productNumber”(款型代码)和“barcode”(条形码)这三种
        //findTypeIndex:“findProductType”参数指定的商品属性代码在Excel中所在的列，默认为1，表示在第一列（1,2,3……）
        //publishStateIndex:上下架列在Excel中所在的列，默认为1
        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, "BatchUpdateProductPublishStateLog");
        // The key type is read from findProductType rather than findImageType. The state column
        // must be given explicitly, because a blank value stops the job instead of falling back to
        // a default.
        try {
            if (StringUtils.isBlank(excelUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件url为空");
                return;
            }

            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件地址：<a href='" + excelUrl + "' target='_blank'>" + excelUrl + "</a>");

            JSONObject jWeek = null;

            try {
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取文件【" + excelUrl + "】失败，请重新上传文件后再试。");
                    return;
                }
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jWeek == null) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等");
                return;
            }

            int beginLine = jConfig.optInt("beginLine", 2);
            int endLine = jConfig.optInt("endLine", -1);
            String findProductType = jConfig.optString("findProductType");
            String tempFindTypeIndex = jConfig.optString("findTypeIndex");
            // publishStateIndex names the column holding the target state as text.
            String tempPublishStateIndex = jConfig.optString("publishStateIndex");

            if (StringUtils.isBlank(findProductType)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品参数【findProductType】为空");
                return;
            }
            if (StringUtils.isBlank(tempFindTypeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品参数【findTypeIndex】为空");
                return;
            }
            // A blank state column stops the job. Only an explicit 0 falls back to a default,
            // below.
            if (StringUtils.isBlank(tempPublishStateIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的上下架状态所在列参数【publishStateIndex】为空");
                return;
            }

            int findTypeIndex = Integer.parseInt(tempFindTypeIndex);
            int publishStateIndex = Integer.parseInt(tempPublishStateIndex);

            if (findTypeIndex == 0) {
                findTypeIndex = 1;
            }
            // 0 falls back to column 1, the same default as the key column. Unless one of the two
            // is set, both therefore read cells[0].
            if (publishStateIndex == 0) {
                publishStateIndex = 1;
            }

            JSONArray jSheets = jWeek.optJSONArray("sheets");
            JSONObject jSheet;
            JSONObject jRow;
            JSONArray jCells;
            for (int i = 0; i < jSheets.length(); i++) {
                jSheet = jSheets.optJSONObject(i);
                JSONArray jRows = jSheet.optJSONArray("rows");
                if (jRows == null || jRows.length() == 0) {
                    continue;
                }
                for (int r = beginLine - 1; r < jRows.length(); r++) {
                    if (endLine != -1) {    //有终点行限制
                        if (r > (endLine - 1)) {
                            break; //已经处理完终行了就退出
                        }
                    }
                    jRow = jRows.optJSONObject(r);
                    jCells = jRow.optJSONArray("cells");

                    try {
                        String findTypeId = Excel2ProductInfoHelper.getCellValue(jCells, findTypeIndex - 1);
                        // The state cell holds a word, not a code. It is mapped to a code after
                        // the product checks.
                        String publishStateName = Excel2ProductInfoHelper.getCellValue(jCells, publishStateIndex - 1);
                        String productId = findTypeId;

                        String tipName = "";
                        if (findProductType.equals("skuId")) {
                            tipName = "ERP编码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else if (findProductType.equals("barcode")) {
                            tipName = "条形码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, findTypeId);
                        } else if (findProductType.equals("productNumber")) {
                            tipName = "款型代码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else {
                            tipName = "商品ID";
                        }

                        if (StringUtils.isBlank(findTypeId)) {
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "为空");
                            executeReport.incTotalSkip(1);
                            continue;
                        } else {
                            if (StringUtils.isBlank(productId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】没有对应的商品");
                                executeReport.incTotalSkip(1);
                                continue;
                            } else {
                                // When getProduct returns null, this message names the resolved
                                // productId rather than the key from the sheet.
                                JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
                                if (jProduct == null) {
                                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：ID为【" + productId + "】的商品不存在");
                                    executeReport.incTotalSkip(1);
                                } else {
                                    if (!merchantId.equals(ProductValueUtil.getMerchantId(jProduct))) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】对应的商品不属于当前商家，无权操作");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    // Only the exact texts 下架 and 上架 are accepted, mapped to "0"
                                    // and "1". Any other text, including an empty cell, makes the
                                    // row a skip.
                                    String toPublishState = "";
                                    if (publishStateName.equals("下架")) {
                                        toPublishState = "0";
                                    } else if (publishStateName.equals("上架")) {
                                        toPublishState = "1";
                                    } else {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】的上下架状态【" + publishStateName + "】不合法，只能是上架或者下架");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    // StringUtils.equals also handles a null old state. A product
                                    // already in the target state is counted as a skip and not
                                    // written again.
                                    String oldState = ProductUtil.getPublishState(jProduct);

                                    if (StringUtils.equals(oldState, toPublishState)) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】已是" + publishStateName + "状态");
                                        executeReport.incTotalSkip(1);
                                    } else {
                                        // The change goes through noversionUpdatePublishState with
                                        // userId passed along. The row is logged and counted as a
                                        // success only after the call returns without throwing.
                                        IsoneModulesEngine.productService.noversionUpdatePublishState(productId, toPublishState, userId);

                                        String logInfo = "第[" + (r + 1) + "]行 " + tipName + "为【" + findTypeId + "】，修改为【" + publishStateName + "】成功";
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                                        executeReport.incTotalAddSuccess(1);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 " + e.getMessage());
                        executeReport.incTotalSkip(1);
                    }
                }
                // Stops after the first sheet that has rows.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入商品出现异常，异常信息为：" + e.getMessage());
        } finally {
            long executeEndTime = System.currentTimeMillis();
            jLog = Excel2ProductInfoHelper.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }

    /**
     * 批量修改商品主分类
     */
    public static void doBatchUpdateProductMainColumn(String merchantId, final String userId, final JSONObject jConfig, final String excelUrl) throws Exception {
        long executeBeginTime = System.currentTimeMillis();
        ExecuteReport executeReport = new ExecuteReport();
//       必传的执行参数：
        //excelUrl:上传的Excel文件的url
        //        页面上填写以下执行参数：
        //beginLine:从第几行开始处理，默认第二行。有标题行的话就从第二行开始，没有标题行就从第一行开始
        //endLine:执行到Excel的多少行结束，默认为整个Excel直到行尾
        //findProductType:用哪种商品属性来进行匹配商品，目前有“skuId”(ERP编码)、“productNumber”(款型代码)和“barcode”(条形码)这三种
        //findTypeIndex:“findProductType”参数指定的商品属性代码在Excel中所在的列，默认为1，表示在第一列（1,2,3……）
        //columnPathIndex:商品分类路径在Excel中所在的列
        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, "BatchUpdateProductMainColumnLog");
        // The read, compare and save of the product all happen later under a per-product lock, and
        // an index request is queued after the save.
        try {
            if (StringUtils.isBlank(excelUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件url为空");
                return;
            }

            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件地址：<a href='" + excelUrl + "' target='_blank'>" + excelUrl + "</a>");

            JSONObject jWeek = null;

            try {
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取文件【" + excelUrl + "】失败，请重新上传文件后再试。");
                    return;
                }
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jWeek == null) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等");
                return;
            }

            int beginLine = jConfig.optInt("beginLine", 2);
            int endLine = jConfig.optInt("endLine", -1);
            String findProductType = jConfig.optString("findProductType");
            String tempFindTypeIndex = jConfig.optString("findTypeIndex");
            // The category path column is given by columnPathIndex, and its parsed value is kept
            // in columnIdIndex.
            String tempColumnPathIndex = jConfig.optString("columnPathIndex");

            if (StringUtils.isBlank(findProductType)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品参数【findProductType】为空");
                return;
            }
            if (StringUtils.isBlank(tempFindTypeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品参数【findTypeIndex】为空");
                return;
            }
            if (StringUtils.isBlank(tempColumnPathIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的商品主分类所在列参数【columnPathIndex】为空");
                return;
            }

            int findTypeIndex = Integer.parseInt(tempFindTypeIndex);
            int columnIdIndex = Integer.parseInt(tempColumnPathIndex);

            if (findTypeIndex == 0) {
                findTypeIndex = 1;
            }
            // 0 falls back to column 1, the same default as the key column.
            if (columnIdIndex == 0) {
                columnIdIndex = 1;
            }
            JSONArray jSheets = jWeek.optJSONArray("sheets");
            JSONObject jSheet;
            JSONObject jRow;
            JSONArray jCells;
            for (int i = 0; i < jSheets.length(); i++) {
                jSheet = jSheets.optJSONObject(i);
                JSONArray jRows = jSheet.optJSONArray("rows");
                if (jRows == null || jRows.length() == 0) {
                    continue;
                }
                for (int r = beginLine - 1; r < jRows.length(); r++) {
                    if (endLine != -1) {    //有终点行限制
                        if (r > (endLine - 1)) {
                            break; //已经处理完终行了就退出
                        }
                    }
                    jRow = jRows.optJSONObject(r);
                    jCells = jRow.optJSONArray("cells");

                    try {
                        String findTypeId = Excel2ProductInfoHelper.getCellValue(jCells, findTypeIndex - 1);
                        // The cell holds a category path as text. It is resolved to an ID only
                        // after the product checks pass.
                        String columnPath = Excel2ProductInfoHelper.getCellValue(jCells, columnIdIndex - 1);
                        String productId = findTypeId;

                        String tipName = "";
                        if (findProductType.equals("skuId")) {
                            tipName = "ERP编码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else if (findProductType.equals("barcode")) {
                            tipName = "条形码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, findTypeId);
                        } else if (findProductType.equals("productNumber")) {
                            tipName = "款型代码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else {
                            tipName = "商品ID";
                        }

                        if (StringUtils.isBlank(findTypeId)) {
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "为空");
                            executeReport.incTotalSkip(1);
                            continue;
                        } else {
                            if (StringUtils.isBlank(productId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】没有对应的商品");
                                executeReport.incTotalSkip(1);
                                continue;
                            } else {
                                //加锁
                                String lockId = "BatchUpdateProductColumnIdLock_" + productId;
                                // The lock key includes the productId, so concurrent runs changing
                                // the same product's main category wait for each other while
                                // different products proceed. The get, compare and save below all
                                // happen while it is held.
                                StaticPigeonEngine.pigeon.getLock().Lock(lockId);
                                // The continue statements inside this try still run its finally,
                                // so the lock is released on every path, including skips and
                                // exceptions.
                                try {
                                    // The product is read only after the lock is held, so the copy
                                    // saved below starts from the stored state at that moment.
                                    JSONObject headProduct = IsoneModulesEngine.productService.getProduct(productId);
                                    if (headProduct == null) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：ID为【" + productId + "】的商品不存在");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    if (!merchantId.equals(ProductValueUtil.getMerchantId(headProduct))) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】对应的商品不属于当前商家，无权操作");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    // The path text is resolved exactly as written in the cell. A
                                    // path with no matching category ID skips the row.
                                    String toColumnId = IsoneModulesEngine.productCategoryService.getIdByPath(columnPath);
                                    if (StringUtils.isBlank(toColumnId)) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：分类【" + columnPath + "】的不存在");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    // optString yields "" when the product has no columnId, so a
                                    // product without a category is always treated as different
                                    // from the target.
                                    String oriColumnId = headProduct.optString("columnId");
                                    if (oriColumnId.equals(toColumnId)) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "为【" + findTypeId + "】的商品已经属于【" + columnPath + "】分类");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    String id = headProduct.optString("id");
                                    String pMerchantId = headProduct.optString("merchantId");

                                    // The whole product JSON is saved back with only columnId
                                    // changed. It is stored under the product's own id field
                                    // through the flex object factory.
                                    headProduct.put("columnId", toColumnId);
                                    StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, headProduct.toString());
                                    //最后才发建索引请求
                                    IsoneModulesEngine.productService.addIndexingQue(productId);

                                    // The success line and counter follow the save and the index
                                    // request, so an exception in either leaves the row counted as
                                    // a skip by the per-row catch.
                                    String logInfo = "第[" + (r + 1) + "]行 " + tipName + "为【" + findTypeId + "】，修改为【" + columnPath + "】成功";
                                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                                    executeReport.incTotalAddSuccess(1);
                                } finally {
                                    StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 " + e.getMessage());
                        executeReport.incTotalSkip(1);
                    }
                }
                // Only the first sheet that has rows is processed.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Failures outside the per-row try end the job with this message. Changes already
            // saved for earlier rows stay in place.
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改商品主分类出现异常，异常信息为：" + e.getMessage());
        } finally {
            long executeEndTime = System.currentTimeMillis();
            jLog = Excel2ProductInfoHelper.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }

    /**
     * 批量修改商品多分类
     */
    public static void doBatchUpdateProductMultiColumn(String merchantId, final String userId, final JSONObject jConfig, final String excelUrl) throws Exception {
        long executeBeginTime = System.currentTimeMillis();
        ExecuteReport executeReport = new ExecuteReport();
//       必传的执行参数：
        //excelUrl:上传的Excel文件的url
        //        页面上填写以下执行参数：
        //beginLine:从第几行开始处理，默认第二行。有标题行的话就从第二行开始，没有标题行就从第一行开始
        //endLine:执行到Excel的多少行结束，默认为整个Excel直到行尾
        //findProductType:用哪种商品属性来进行匹配商品，目前有“skuId”(ERP编码)、“productNumber”(款型代码)和“barcode”(条形码)这三种
        //findTypeIndex:“findProductType”参数指定的商品属性代码在Excel中所在的列，默认为1，表示在第一列（1,2,3……）
        //columnTypeIndex:分类类型所在列，分两种，一种是主分类，另一种是营销分类
        //columnPathIndex:商品分类路径在Excel中所在的列
        //operateIndex:操作列，分两种，分别是：添加和移除

        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, "BatchUpdateProductMultiColumnLog");
        // Each row names a category type and an operation. Rows are validated before a per-product
        // lock is taken, and the change is made through productService's custom-column calls.
        try {
            if (StringUtils.isBlank(excelUrl)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件url为空");
                return;
            }

            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件地址：<a href='" + excelUrl + "' target='_blank'>" + excelUrl + "</a>");

            JSONObject jWeek = null;

            try {
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取文件【" + excelUrl + "】失败，请重新上传文件后再试。");
                    return;
                }
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jWeek == null) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等");
                return;
            }

            int beginLine = jConfig.optInt("beginLine", 2);
            int endLine = jConfig.optInt("endLine", -1);
            String findProductType = jConfig.optString("findProductType");
            String tempFindTypeIndex = jConfig.optString("findTypeIndex");
            String tempColumnPathIndex = jConfig.optString("columnPathIndex");
            String tempColumnTypeIndex = jConfig.optString("columnTypeIndex");
            // The category type and operation columns must both be set. Each row's text in them is
            // checked against two allowed values.
            String tempOperateIndex = jConfig.optString("operateIndex");

            if (StringUtils.isBlank(findProductType)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品参数【findProductType】为空");
                return;
            }
            if (StringUtils.isBlank(tempFindTypeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的匹配商品参数【findTypeIndex】为空");
                return;
            }
            if (StringUtils.isBlank(tempColumnPathIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的商品分类所在列参数【columnPathIndex】为空");
                return;
            }
            if (StringUtils.isBlank(tempColumnTypeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的分类类型所在列参数【columnTypeIndex】为空");
                return;
            }
            if (StringUtils.isBlank(tempOperateIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的操作所在列参数【operateIndex】为空");
                return;
            }

            // All four positions are parsed up front, so one non-numeric setting ends the job in
            // the outer catch before any row is read.
            int findTypeIndex = Integer.parseInt(tempFindTypeIndex);
            int columnIdIndex = Integer.parseInt(tempColumnPathIndex);
            int columnTypeIndex = Integer.parseInt(tempColumnTypeIndex);
            int operateIndex = Integer.parseInt(tempOperateIndex);

            if (findTypeIndex == 0) {
                findTypeIndex = 1;
            }
            // When set to 0, the columns fall back to a fixed layout: key in 1, path in 2,
            // category type in 3, operation in 4.
            if (columnIdIndex == 0) {
                columnIdIndex = 2;
            }
            if (columnTypeIndex == 0) {
                columnTypeIndex = 3;
            }
            if (operateIndex == 0) {
                operateIndex = 4;
            }

            JSONArray jSheets = jWeek.optJSONArray("sheets");
            JSONObject jSheet;
            JSONObject jRow;
            JSONArray jCells;
            for (int i = 0; i < jSheets.length(); i++) {
                jSheet = jSheets.optJSONObject(i);
                JSONArray jRows = jSheet.optJSONArray("rows");
                if (jRows == null || jRows.length() == 0) {
                    continue;
                }
                for (int r = beginLine - 1; r < jRows.length(); r++) {
                    if (endLine != -1) {    //有终点行限制
                        if (r > (endLine - 1)) {
                            break; //已经处理完终行了就退出
                        }
                    }
                    jRow = jRows.optJSONObject(r);
                    jCells = jRow.optJSONArray("cells");

                    try {
                        // All four cells are read before the lookup. A row shorter than the
                        // configured columns depends on how getCellValue handles an index past the
                        // end.
                        String findTypeId = Excel2ProductInfoHelper.getCellValue(jCells, findTypeIndex - 1);
                        String columnPath = Excel2ProductInfoHelper.getCellValue(jCells, columnIdIndex - 1);
                        String columnType = Excel2ProductInfoHelper.getCellValue(jCells, columnTypeIndex - 1);
                        String operate = Excel2ProductInfoHelper.getCellValue(jCells, operateIndex - 1);
                        String productId = findTypeId;

                        String tipName = "";
                        if (findProductType.equals("skuId")) {
                            tipName = "ERP编码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else if (findProductType.equals("barcode")) {
                            tipName = "条形码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByBarcode(merchantId, findTypeId);
                        } else if (findProductType.equals("productNumber")) {
                            tipName = "款型代码";
                            productId = IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, findTypeId);
                        } else {
                            tipName = "商品ID";
                        }

                        if (StringUtils.isBlank(findTypeId)) {
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "为空");
                            executeReport.incTotalSkip(1);
                            continue;
                        } else {
                            if (StringUtils.isBlank(productId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】没有对应的商品");
                                executeReport.incTotalSkip(1);
                                continue;
                            } else {
                                // Both the category type and the operation are checked before the
                                // lock is taken. Rows with an invalid value are skipped without
                                // reading or locking the product.
                                if (!columnType.equals("主分类") && !columnType.equals("营销分类")) {
                                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】的分类类型非法，约定值只能是【主分类或者营销分类】");
                                    executeReport.incTotalSkip(1);
                                    continue;
                                }

                                if (!operate.equals("添加") && !operate.equals("移除")) {
                                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】的操作类型非法，约定值只能是【添加或者移除】");
                                    executeReport.incTotalSkip(1);
                                    continue;
                                }


                                //加锁
                                String lockId = "BatchUpdateProductMultiColumnLock_" + productId;
                                // The lock key prefix differs from the main-category job's prefix,
                                // so that job and this one do not wait on each other for the same
                                // product.
                                StaticPigeonEngine.pigeon.getLock().Lock(lockId);
                                // As in the main-category job, each continue inside this try still
                                // reaches the finally, so the lock is released on every path.
                                try {
                                    JSONObject headProduct = IsoneModulesEngine.productService.getProduct(productId);
                                    if (headProduct == null) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：ID为【" + productId + "】的商品不存在");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    if (!merchantId.equals(ProductValueUtil.getMerchantId(headProduct))) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：" + tipName + "【" + findTypeId + "】对应的商品不属于当前商家，无权操作");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    // toHeadMerchant is true only for 主分类, whose path is looked up
                                    // as written. 营销分类 paths are looked up under a key scoped to
                                    // the merchant.
                                    boolean toHeadMerchant = false;
                                    String columnId;
                                    if (columnType.equals("主分类")) {
                                        columnId = IsoneModulesEngine.productCategoryService.getIdByPath(columnPath);
                                        toHeadMerchant = true;
                                    } else {
                                        // For example, merchantId "m1" with the cell path "P"
                                        // gives the lookup key "m1|营销分类|P".
                                        String pathKey = merchantId + "|营销分类|" + columnPath;
                                        columnId = IsoneModulesEngine.productCategoryService.getIdByPath(pathKey);
                                    }

                                    // A path that resolves to no ID skips the row, and the message
                                    // names the category type so the user can tell which lookup
                                    // failed.
                                    if (StringUtils.isBlank(columnId)) {
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：商品" + columnType + "【" + columnPath + "】不存在");
                                        executeReport.incTotalSkip(1);
                                        continue;
                                    }

                                    String logInfo = "";
                                    // Only 移除 removes. Because the operation was checked earlier,
                                    // every other row here is 添加.
                                    if (operate.equals("移除")) {
                                        IsoneModulesEngine.productService.deleteFromCustomColumns(productId, columnId, merchantId, toHeadMerchant);
                                        logInfo = "第[" + (r + 1) + "]行 " + tipName + "为【" + findTypeId + "】，分类【" + columnPath + "】移除成功";
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                                    } else {
                                        IsoneModulesEngine.productService.add2CustomColumns(productId, columnId, merchantId, toHeadMerchant);
                                        logInfo = "第[" + (r + 1) + "]行 " + tipName + "为【" + findTypeId + "】，分类【" + columnPath + "】添加成功";
                                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, logInfo);
                                    }

                                    // Indexing is queued after both add and remove, and only once
                                    // the category call has returned without throwing.
                                    IsoneModulesEngine.productService.addIndexingQue(productId);

                                    // Adds and removes are both counted as successes. The report
                                    // does not separate the two operations.
                                    executeReport.incTotalAddSuccess(1);
                                } finally {
                                    StaticPigeonEngine.pigeon.getLock().Unlock(lockId);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 " + e.getMessage());
                        executeReport.incTotalSkip(1);
                    }
                }
                // Stops after the first sheet that has rows.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();

            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改商品多分类出现异常，异常信息为：" + e.getMessage());
        } finally {
            // Writes the final summary on every exit path, as in the other jobs.
            long executeEndTime = System.currentTimeMillis();
            jLog = Excel2ProductInfoHelper.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }
}
