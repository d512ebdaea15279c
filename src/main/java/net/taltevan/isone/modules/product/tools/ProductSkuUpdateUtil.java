/*
 * Imports SKU special prices from a spreadsheet and updates single SKUs, along with their codes,
 * stock counts and price records. doBatchUpdateSkuSpecialPrice parses the Excel file into JSON and
 * reads the column layout from jConfig. It then walks the rows of the first sheet that has any,
 * resolves each row's merchant, product and SKU, and hands the row to SkuAddSpecialPrice, writing
 * every outcome into one execution log that is finalised in a finally block. updateSku finds a
 * product and SKU from productId, internal skuId or ERP code, rewrites the SKU's ERP code, barcode
 * and stock counts, passes prices to updateSkuPrice and queues the product for reindexing.
 * updateSkuPrice writes prices through checkPriceValue and setPriceValue into the product's price
 * record. Member groups named in the sheet are resolved by walking the column tree under c_101.
 */
package net.taltevan.isone.modules.product.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.ExcelUtils;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.openapi.bean.ExecuteReport;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.open.product.SkuAddSpecialPrice;
import net.taltevan.isone.open.tools.MessageHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; it has no fields, so the only state shared between calls
 * lives in the services reached through IsoneModulesEngine and IsoneBaseEngine.
 */
public class ProductSkuUpdateUtil {


    /**
     * Returns nothing and reports only through the execution log: every early return and every row
     * result is appended to jLog, and the finally block always writes the timing and the
     * ExecuteReport totals. Required jConfig keys are skuIndex, priceIndex, beginTimeIndex and
     * endTimeIndex; merchantIndex, barcodeIndex, priceNameIndex and userGroupNameIndex are
     * optional.
     */
    public static void doBatchUpdateSkuSpecialPrice(String merchantId, String userId, JSONObject jConfig,
                                                    String excelUrl) throws Exception {

        // Taken before any check so that the finally block can compute a duration even when the
        // method returns early for a blank URL or a bad file.
        long executeBeginTime = System.currentTimeMillis();
        // Counts rows: a skipped or failed row raises incTotalSkip, and a row accepted by
        // SkuAddSpecialPrice raises incTotalAddSuccess. The totals are handed to finalLog at the
        // end.
        ExecuteReport executeReport = new ExecuteReport();
        // 注册日志服务
        JSONObject jLog = IsoneModulesEngine.executeTimeLogService.getNewInitLog(merchantId, userId, "BatchUpdateProductSpecialPriceLog");
        try {
            // 检查文件url是否为空
            if (StringUtils.isBlank(excelUrl)) {
                // saveLog returns the updated log object, and each call's result replaces jLog, so
                // later entries build on the latest state.
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件url为空");
                return;
            }
            // The URL is HTML-escaped before it goes into the anchor tag, so any markup characters
            // in it are shown as text in the log.
            String htmlExcelUrl = StringEscapeUtils.escapeHtml(excelUrl);
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "批量修改文件地址：<a href=\"" + htmlExcelUrl + "\" target=\"_blank\">" + htmlExcelUrl + "</a>");
            // 检查Excel内容是否能够正确解析并且有数据
            JSONObject jWeek = null;
            // Parse exceptions are only printed here; jWeek then stays null and the check below
            // logs the format message. A blank parse result gets its own message and returns at
            // once.
            try {
                String s = ExcelUtils.parseExcel(excelUrl);
                if (StringUtils.isBlank(s)) {
                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取文件【" + htmlExcelUrl + "】失败，请重新上传文件后再试。");
                    return;
                }
                // The parsed JSON is read below as a "sheets" array, each sheet holding "rows" and
                // each row holding "cells".
                jWeek = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when parsing threw or the text was not valid JSON. Either way, no row is
            // touched.
            if (jWeek == null) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "读取Excel文件失败或者Excel文件格式错误，请重新检查Excel格式，建议所有字段都用文本格式，不要用公式等");
                return;
            }
            // 读取配置
            int beginLine = jConfig.optInt("beginLine", 2);
            // Row numbers are 1-based and endLine -1 means no upper bound. With beginLine 2 and
            // endLine 10, r runs from 1 to 9, which covers sheet rows 2 to 10; the default
            // beginLine of 2 skips one header row.
            int endLine = jConfig.optInt("endLine", -1);
            String tempSkuIndex = jConfig.optString("skuIndex");            // 编码列
            String tempPriceIndex = jConfig.optString("priceIndex");        // 特价列
            String tempBeginTimeIndex = jConfig.optString("beginTimeIndex");// 开始时间列
            String tempEndTimeIndex = jConfig.optString("endTimeIndex");    // 结束时间列
            String tempMerchantIndex = jConfig.optString("merchantIndex");    // 所属商家列
            String tempBarcodeIndex = jConfig.optString("barcodeIndex");        // 条形码列
            String tempPriceNameIndex = jConfig.optString("priceNameIndex");    // 价格名称列，可选
            String tempUserGroupNameIndex = jConfig.optString("userGroupNameIndex");    // 价格的会员组名称列，可选
            // Passed through unchanged in each row's payload; this method never interprets it.
            String execWhenDuplicateTime = jConfig.optString("execWhenDuplicateTime"); // 是否在开始时间重复时执行价格操作

            // The four required columns are checked before any row is read, so a missing one
            // aborts the whole import with a single log line.
            if (StringUtils.isBlank(tempSkuIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的ERP编码参数【skuIndex】为空");
                return;
            }
            if (StringUtils.isBlank(tempPriceIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的特价所在列参数【priceIndex】为空");
                return;
            }
            if (StringUtils.isBlank(tempBeginTimeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的特价开始时间所在列参数【beginTimeIndex】为空");
                return;
            }
            if (StringUtils.isBlank(tempEndTimeIndex)) {
                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "必要的特价结束时间所在列参数【endTimeIndex】为空");
                return;
            }
            // A non-numeric value here throws NumberFormatException, which the outer catch logs as
            // an import exception.
            int skuIndex = Integer.parseInt(tempSkuIndex);
            int priceIndex = Integer.parseInt(tempPriceIndex);
            int beginTimeIndex = Integer.parseInt(tempBeginTimeIndex);
            int endTimeIndex = Integer.parseInt(tempEndTimeIndex);

            // -1 marks an optional column as absent. Util.isNumb guards each parse, so a blank or
            // non-numeric optional setting simply leaves the column unused.
            int merchantIndex = -1;
            int barcodeIndex = -1;
            int userGroupNameIndex = -1;
            int priceNameIndex = -1;

            if (Util.isNumb(tempMerchantIndex)) {
                merchantIndex = Integer.parseInt(tempMerchantIndex);
            }
            if (Util.isNumb(tempBarcodeIndex)) {
                barcodeIndex = Integer.parseInt(tempBarcodeIndex);
            }
            if (Util.isNumb(tempPriceNameIndex)) {
                priceNameIndex = Integer.parseInt(tempPriceNameIndex);
            }
            if (Util.isNumb(tempUserGroupNameIndex)) {
                userGroupNameIndex = Integer.parseInt(tempUserGroupNameIndex);
            }

            // Column numbers are 1-based, and every read below passes index - 1. A configured 0
            // falls back to the fixed layout of code, price, begin time and end time in columns 1
            // to 4.
            skuIndex = skuIndex == 0 ? 1 : skuIndex;
            priceIndex = priceIndex == 0 ? 2 : priceIndex;
            beginTimeIndex = beginTimeIndex == 0 ? 3 : beginTimeIndex;
            endTimeIndex = endTimeIndex == 0 ? 4 : endTimeIndex;

            // Starts as the caller's merchant. It is reassigned per row only when a merchant
            // column is read, and on the head_merchant branch, where that read happens on every
            // row.
            String productMerchantId = merchantId;

            // 导入商品
            JSONArray jSheets = jWeek.optJSONArray("sheets");
            // 缓存用户组名称对应的ID
            Map<String, String> userGroupMap = new HashMap<String,String>();
            // A missing "sheets" array makes jSheets null, so length() throws and the outer catch
            // logs the exception. userGroupMap is shared across all rows, so each group name is
            // resolved at most once when its lookup succeeds.
            for (int i = 0; i < jSheets.length(); i++) {
                JSONObject jSheet = jSheets.optJSONObject(i);
                JSONArray jRows = jSheet.optJSONArray("rows");
                if (jRows == null || jRows.length() == 0) {
                    continue;
                }
                // r is the 0-based row index, while the log shows r + 1 so the message matches the
                // spreadsheet's own row numbers.
                for (int r = beginLine - 1; r < jRows.length(); r++) {
                    if (endLine != -1 && r > endLine - 1) {
                        break;
                    }
                    // A missing row object makes jRow null, so the call below throws inside the
                    // per-row try; the row is logged and counted as skipped.
                    JSONObject jRow = jRows.optJSONObject(r);
                    JSONArray jCells = jRow.optJSONArray("cells");
                    try {
                        String skuId = Excel2ProductInfoHelper.getCellValue(jCells, skuIndex - 1);// ERP编码
                        String price = Excel2ProductInfoHelper.getCellValue(jCells, priceIndex - 1);// 特价
                        String beginTime = Excel2ProductInfoHelper.getCellValue(jCells,
                                beginTimeIndex - 1);// 开始时间
                        String endTime = Excel2ProductInfoHelper.getCellValue(jCells,
                                endTimeIndex - 1);// 结束时间
                        String barcode = "";
                        // The barcode is read only when barcodeIndex was configured; otherwise it
                        // stays "" and only the ERP code can identify the product.
                        if (barcodeIndex != -1) {
                            barcode = Excel2ProductInfoHelper.getCellValue(jCells, barcodeIndex - 1);// 条形码
                        }
                        // 编码和条形码不能同时为空
                        if (StringUtils.isBlank(skuId) && StringUtils.isBlank(barcode)) {
                            // Neither identifier means no product lookup is possible, so the row
                            // is skipped and the loop moves on.
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：ERP编码和条形码不能同时为空");
                            executeReport.incTotalSkip(1);
                            continue;
                        }
                        // The head account must name the owning merchant in every row. A blank
                        // cell skips the row, and a value not starting with m_ is treated as a
                        // Chinese merchant name and resolved to an ID.
                        if (StringUtils.equals("head_merchant", merchantId)) {// 总部账号可以批量修改多个商家的商品
                            productMerchantId = Excel2ProductInfoHelper.getCellValue(jCells,
                                    merchantIndex - 1);// 商家名称或者ID
                            if (StringUtils.isBlank(productMerchantId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：所属商家全称或ID为空,注意：使用旧模板只能在商家后台使用");
                                executeReport.incTotalSkip(1);
                                continue;
                            } else {
                                // Values starting with m_ are taken as merchant IDs as they stand;
                                // anything else goes through getMerchantIdByNameCn after trimming.
                                if (!StringUtils.startsWith(productMerchantId, "m_")) {
                                    productMerchantId = IsoneModulesEngine.code2MerchantService
                                            .getMerchantIdByNameCn(productMerchantId.trim());
                                }
                            }
                        } else {// 非总部账号
                            // 商家账号上传Excel的时候可以选择填写商家全称或者商家ID，但是如果填写后不正确，则忽略不做操作
                            if (merchantIndex != -1) {
                                // For an ordinary merchant, a blank cell falls back to the
                                // caller's own ID. Any resolved value must equal merchantId, so a
                                // row naming another merchant, say m_b uploaded by m_a, is refused
                                // and counted as skipped.
                                productMerchantId = Excel2ProductInfoHelper.getCellValue(jCells,merchantIndex - 1);// 商家名称或者ID
                                if (StringUtils.isBlank(productMerchantId)) {
                                    productMerchantId = merchantId;
                                } else if (!StringUtils.startsWith(productMerchantId, "m_")) {
                                    productMerchantId = IsoneModulesEngine.code2MerchantService
                                            .getMerchantIdByNameCn(productMerchantId.trim());
                                }
                                if (!StringUtils.equals(productMerchantId, merchantId)) {
                                    jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：您无权修改其他商家的商品价格");
                                    executeReport.incTotalSkip(1);
                                    continue;
                                }
                            }
                        }

                        // The ERP code is looked up first. If a barcode is also present, the
                        // barcode lookup below replaces productId, so the barcode decides the
                        // product when both are given.
                        String productId = "";
                        if (StringUtils.isNotBlank(skuId)) {
                            // 根据ERP编码获取商品ID
                            productId = IsoneModulesEngine.code2ProductService
                                    .getProductIdByRealSkuId(productMerchantId, skuId);
                            if (StringUtils.isBlank(productId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService
                                        .saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：ERP编码【" + StringEscapeUtils.escapeHtml(skuId)
                                                + "】没有对应的商品");
                                executeReport.incTotalSkip(1);
                                continue;
                            }
                        }

                        // When a barcode resolves, skuId is overwritten with the matched SKU's
                        // "skuId" value. That value, not the cell text, is what goes out as
                        // outerId.
                        if (StringUtils.isNotBlank(barcode)) {
                            productId = IsoneModulesEngine.code2ProductService
                                    .getProductIdByBarcode(productMerchantId, barcode);
                            if (StringUtils.isBlank(productId)) {
                                jLog = IsoneModulesEngine.executeTimeLogService
                                        .saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：条形码【" + StringEscapeUtils.escapeHtml(barcode)
                                                + "】没有对应的商品");
                                executeReport.incTotalSkip(1);
                                continue;
                            }
                            // 获取匹配SKU
                            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
                            // The barcode is matched against all SKUs of the found product; a
                            // product without a SKU carrying that barcode skips the row.
                            JSONObject jSku = SkuUtil.getSkuByBarcode(skus, barcode);
                            if (jSku == null) {
                                jLog = IsoneModulesEngine.executeTimeLogService
                                        .saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：条形码【" + StringEscapeUtils.escapeHtml(barcode)
                                                + "】没有对应的SKU");
                                executeReport.incTotalSkip(1);
                                continue;
                            }
                            skuId = jSku.optString("skuId");
                        }

                        // A product ID found through the code indexes may still have no product
                        // record; that case is logged below.
                        JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);

                        // No continue is needed here because the payload is built only in the else
                        // branch.
                        if (jProduct == null) {
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 操作被终止，原因是：ID为【" + StringEscapeUtils.escapeHtml(productId) + "】的商品不存在");
                            executeReport.incTotalSkip(1);
                        } else {

                            // When the column is absent, priceName and userGroupId stay null, and
                            // org.json's put with a null value leaves those keys out of the
                            // payload.
                            String priceName = null;
                            if (priceNameIndex != -1) {
                                priceName = Excel2ProductInfoHelper.getCellValue(jCells, priceNameIndex - 1);// 价格名称
                            }
                            String userGroupId = null;
                            // Group cells starting with c_ are taken as column IDs and accepted
                            // only if columnService finds that column. Other names are searched by
                            // getUserGroupByName. An unresolved name leaves userGroupId null and
                            // is not cached, so it is looked up again on every row that repeats
                            // it.
                            if (userGroupNameIndex != -1) {
                                // 有填入用户组
                                String groupName = StringUtils.trim(Excel2ProductInfoHelper.getCellValue(jCells, userGroupNameIndex - 1));// 用户组名称或者ID
                                if (userGroupMap.get(groupName) != null) {
                                    userGroupId = userGroupMap.get(groupName);
                                } else {
                                    if (StringUtils.startsWith(groupName, "c_")) {
                                        JSONObject jGroup = IsoneBaseEngine.columnService.getColumn(groupName);
                                        if (jGroup != null) {
                                            userGroupId = groupName;
                                            userGroupMap.put(groupName, groupName);
                                        }
                                    } else {
                                        JSONObject jGroup = getUserGroupByName(groupName);
                                        if (jGroup != null) {
                                            userGroupId = jGroup.optString("id");
                                            userGroupMap.put(groupName, userGroupId);
                                        }
                                    }
                                }
                            }

                            // Builds the one payload that SkuAddSpecialPrice reads; operatorUserId
                            // records the caller as the one who made the change.
                            JSONObject jPriceInfo = new JSONObject();
                            jPriceInfo.put("merchantId", productMerchantId);
                            jPriceInfo.put("outerId", skuId);// ERP编码
                            jPriceInfo.put("barcode", barcode);// 条形码
                            jPriceInfo.put("price", price);
                            jPriceInfo.put("beginTime", beginTime);
                            jPriceInfo.put("endTime", endTime);
                            jPriceInfo.put("execWhenDuplicateTime", execWhenDuplicateTime);
                            jPriceInfo.put("priceName", priceName);
                            jPriceInfo.put("userGroupId", userGroupId);
                            jPriceInfo.put("operatorUserId", userId);

                            // 保存特价
                            JSONObject jAddResult = SkuAddSpecialPrice.addSkuSpecialPrice(jPriceInfo);

                            // Code "0" counts as a success; any other code counts as a skip, and
                            // the service's own message is logged for that row.
                            String resultCode = jAddResult.optString("code");
                            String resultMsg = jAddResult.optString("msg");

                            // On success the service message is replaced by a fixed confirmation
                            // text before logging.
                            if (resultCode.equals("0")) {
                                executeReport.incTotalAddSuccess(1);
                                resultMsg = "特价修改成功";
                            } else {
                                executeReport.incTotalSkip(1);
                            }

                            // Both the code and the message are escaped because the log is
                            // rendered as HTML.
                            String logInfo = "第[" + (r + 1) + "]行 ERP编码【" + StringEscapeUtils.escapeHtml(skuId) + "】，" + StringEscapeUtils.escapeHtml(resultMsg);
                            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog,logInfo);
                        }
                    } catch (Exception e) {
                        // A failure in one row is logged with its row number and counted as a
                        // skip, and the loop continues with the next row.
                        e.printStackTrace();
                        jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "<br>第[" + (r + 1) + "]行 " + StringEscapeUtils.escapeHtml(e.getMessage()));
                        executeReport.incTotalSkip(1);
                    }
                }
                // 只处理第一个有数据的工作表
                return;
            }
        } catch (Exception e) {
            // Catches failures outside the per-row try, such as a missing sheets array or a
            // non-numeric required column.
            e.printStackTrace();
            jLog = IsoneModulesEngine.executeTimeLogService.saveLog(jLog, "导入商品出现异常，异常信息为：" + StringEscapeUtils.escapeHtml(e.getMessage()));
        } finally {
            // Runs for every exit, including the early returns and the return after the first
            // sheet with rows.
            long executeEndTime = System.currentTimeMillis();
            // finalLog combines the start time, end time and report totals into the closing log
            // entry.
            jLog = Excel2ProductInfoHelper.finalLog(jLog, executeBeginTime, executeEndTime, executeReport);
        }
    }

    /**
     * 修改SKU，返回处理结果
     * @param merchantId
     * @param jSkuInfo
     * @return
     */
    public static JSONObject updateSku(String merchantId, JSONObject jSkuInfo, String userId, JSONObject jConfig) {
        // Filled only on the success path or in the catch below; each validation failure returns
        // its own MessageHelper message instead.
        JSONObject jResult = new JSONObject();
        try {
            // The title names the SKU in error messages, using the most specific identifier that
            // was supplied.
            String title = getSkuInfoTitle(jSkuInfo);

            // 获取对应的商品信息
            String productId = getProductId(merchantId, jSkuInfo);
            // Error codes 101 to 110 let callers tell the validation failures apart; 100 is used
            // for unexpected exceptions.
            if (StringUtils.isBlank(productId)) {
                return MessageHelper.getMessage("101", title + "对应的商品不存在");
            }
            JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
            if (jProduct == null) {
                return MessageHelper.getMessage("102", title + "对应的商品不存在");
            }
            // 校验商品所属商家
            String pMerchantId = ProductValueUtil.getMerchantId(jProduct);
            // Blocks a merchant from editing another merchant's product; the owner is taken from
            // the stored product, not from the input.
            if (!pMerchantId.equals(merchantId)) {
                return MessageHelper.getMessage("110", title + "对应的商品不属于当前商家，无权操作");
            }


            // In the input, "skuId" is the SKU's internal ID and "realSkuId" its ERP code. In the
            // stored SKU record, "id" holds the internal ID and "skuId" holds the ERP code, as the
            // writes below show.
            String skuId = jSkuInfo.optString("skuId");
            String realSkuId = jSkuInfo.optString("realSkuId");

            // 判断SKU内部ID和ERP编码不能同时为空
            if (StringUtils.isBlank(skuId) && StringUtils.isBlank(realSkuId)) {
                return MessageHelper
                        .getMessage("103", "SKU内部ID和ERP编码不能同时为空");
            }
            // Supplying both IDs means the SKU found by internal ID is being given a new ERP code.
            // The code is refused if the merchant's index already maps it to a different product.
            if (StringUtils.isNotBlank(skuId) && StringUtils.isNotBlank(realSkuId)) {
                // 判断ERP编码是否与其他商品重复
                String relProductId = IsoneModulesEngine.code2ProductService
                        .getProductIdByRealSkuId(merchantId, realSkuId);
                if (StringUtils.isNotBlank(relProductId)) {
                    if (!relProductId.equals(productId)) {
                        return MessageHelper.getMessage("104",
                                "ERP编码为【" + realSkuId + "】的商品已经存在，对应的商品ID为【" + relProductId + "】");
                    }
                }
            }

            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);

            JSONObject jSku = null;
            // The internal ID takes priority; the ERP code is used to find the SKU only when no
            // internal ID was given.
            if (StringUtils.isNotBlank(skuId)) {
                jSku = SkuUtil.getSkuBySkuId(skus, skuId);
                if (jSku == null) {
                    return MessageHelper.getMessage("105",
                            "内部ID为【" + skuId + "】的SKU信息不存在");
                }
            } else {
                jSku = SkuUtil.getSkuByRealSkuId(skus, realSkuId);
                if (jSku == null) {
                    return MessageHelper.getMessage("106", "ERP编码为【" + realSkuId
                            + "】的SKU信息不存在");
                }
            }

            // Becomes true when the ERP code or the barcode changes. Only then is the SKU record
            // written back and its old index entries reset.
            boolean isSkuUpdated = false; // 是否需要更新SKU

            // SKU是否需要先根据内部ID修改ERP编码
            String oldRealSkuId = "";
            String oldBarcode = "";
            // The old ERP code is read before the overwrite so that its index entry can be reset
            // below.
            if (StringUtils.isNotBlank(skuId) && StringUtils.isNotBlank(realSkuId)) {
                oldRealSkuId = jSku.optString("skuId");
                jSku.put("skuId", realSkuId);
                isSkuUpdated = true;
            }

            // SKU是否需要修改条形码
            String barcode = jSkuInfo.optString("barcode");
            // A blank barcode leaves the SKU's barcode unchanged; there is no way to clear it
            // through this method.
            if (StringUtils.isNotBlank(barcode)) {
                oldBarcode = jSku.optString("barcode");
                jSku.put("barcode", barcode);
                isSkuUpdated = true;
            }
            // From here on, skuId holds the internal ID, which every later stock and price call
            // expects.
            skuId = jSku.optString("id");

            // 1.更新SKU和SKU索引
            if (isSkuUpdated) {
                // 删除原有的ERP编码
                if (StringUtils.isNotBlank(oldRealSkuId)) {
                    // Reset runs only when an old value existed, and always before updateSku
                    // writes the new values.
                    IsoneModulesEngine.pskuService.resetRealSkuId2ProductId(merchantId, productId,
                            oldRealSkuId);
                }
                // 删除原有的条形码
                if (StringUtils.isNotBlank(oldBarcode)) {
                    IsoneModulesEngine.code2ProductService.resetBarcode2ProductId(merchantId, productId,
                            oldBarcode);
                }
                // 更新SKU
                IsoneModulesEngine.pskuService.updateSku(productId, skuId, jSku);
            }

            // 2 更新库存信息
            if (!jSkuInfo.isNull("sellableCount") && StringUtils.isNotBlank(jSkuInfo.optString("sellableCount"))) {
                // Each stock field changes only when its key is present, non-null and non-blank;
                // omitted fields keep their current values.
                int sellableCount = ProductInfoHelper.getSellableCount(jSkuInfo);
                IsoneModulesEngine.pskuService.setSellableCount(productId, skuId, sellableCount);
            }

            // Same presence rule as sellableCount, applied to the security stock count.
            if (!jSkuInfo.isNull("securitySellableCount") && StringUtils.isNotBlank(jSkuInfo.optString("securitySellableCount"))) {
                int securitySellableCount = ProductInfoHelper.getSecuritySellableCount(jSkuInfo);
                IsoneModulesEngine.pskuService.setSecuritySellableCount(productId, skuId, securitySellableCount);
            }

            // Same presence rule, applied to the minimum quantity per purchase.
            if (!jSkuInfo.isNull("onceMustBuyCount") && StringUtils.isNotBlank(jSkuInfo.optString("onceMustBuyCount"))) {
                int onceMustBuyCount = ProductInfoHelper.getOnceMustBuyCount(jSkuInfo);
                IsoneModulesEngine.pskuService.setOnceMustBuyCount(productId, skuId, onceMustBuyCount);
            }

            // 3 更新商品的销售价和价格日志
            String priceId = ProductValueUtil.getPriceId(jProduct);
            // A product without a price record ID gets a new one, written into the product content
            // under productId + "_hd" before the price update, so the prices written below attach
            // to that ID.
            if (StringUtils.isBlank(priceId)) {
                priceId = IsoneModulesEngine.priceService.getNewId();
                jProduct.put("priceId", priceId);
                StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(productId + "_hd", jProduct.toString());
            }
            updateSkuPrice(merchantId, productId, priceId, skuId, jSkuInfo, jConfig, userId);

            // 4 更新索引
            IsoneModulesEngine.productService.addIndexingQue(productId);

            // realSkuId is echoed from the input and may be blank when the SKU was found by
            // internal ID only.
            jResult.put("code", "0");
            jResult.put("productId", productId);
            jResult.put("skuId", skuId);
            jResult.put("realSkuId", realSkuId);
            jResult.put("msg", "SKU信息修改成功");
        } catch (Exception e) {
            e.printStackTrace();
            // The nested try is needed because JSONObject.put declares the checked JSONException.
            try {
                jResult.put("code", "100");
                jResult.put("msg", "SKU添加失败，原因是" + e.getMessage());
            } catch (JSONException e1) {

            }

        }
        // Callers read "code": "0" on success, a validation code from MessageHelper, or "100" with
        // the exception text.
        return jResult;
    }


    /**
     * 根据SKU内容获取JSONObject标题
     * @param jSkuInfo
     * @return
     * @throws Exception
     */
    public static String getSkuInfoTitle(JSONObject jSkuInfo) throws Exception{
        // Later matches overwrite earlier ones, so the ERP code wins over the internal ID, which
        // wins over the product ID. For example, input with both productId and realSkuId yields
        // the ERP code title; an input with none of them yields "".
        String result = "";
        String productId = jSkuInfo.optString("productId");
        if (StringUtils.isNotBlank(productId)) {
            result = "商品ID【" + productId + "】";
        }
        String skuId = jSkuInfo.optString("skuId");
        if (StringUtils.isNotBlank(skuId)) {
            result = "SKU内部ID【" + skuId + "】";
        }
        String realSkuId = jSkuInfo.optString("realSkuId");
        if (StringUtils.isNotBlank(realSkuId)) {
            result = "ERP编码【" + realSkuId + "】";
        }
        return result;
    }

    /**
     * 通过SKU的内容获取商品ID，优先使用productId属性，其次使用skuId属性，再次使用realSkuId属性
     * @param merchantId
     * @param jSkuInfo
     * @return
     * @throws Exception
     */
    private static String getProductId(String merchantId, JSONObject jSkuInfo) throws Exception {
        // An internal skuId is resolved without a merchant, while realSkuId is resolved within
        // merchantId. The method returns "" when none of the three is given.
        String productId = jSkuInfo.optString("productId");
        if (StringUtils.isNotBlank(productId)) {
            return productId;
        }
        String skuId = jSkuInfo.optString("skuId");
        if (StringUtils.isNotBlank(skuId)) {
            return IsoneModulesEngine.code2ProductService.getProductIdBySkuId(skuId);
        }
        String realSkuId = jSkuInfo.optString("realSkuId");
        if (StringUtils.isNotBlank(realSkuId)) {
            return IsoneModulesEngine.code2ProductService.getProductIdByRealSkuId(merchantId, realSkuId);
        }
        return "";
    }

    /**
     * 根据SKU信息更新SKU的原价，销售价，更新销售价变动记录
     * @param merchantId
     * @param productId
     * @param priceId
     * @param skuId
     * @param jSkuInfo
     * @throws Exception
     */
    private static void updateSkuPrice(String merchantId, String productId, String priceId, String skuId, JSONObject jSkuInfo, JSONObject jConfig, String userId) throws Exception {

        // Returns without touching the price record when no SKU info was given.
        if (jSkuInfo == null) {
            return;
        }

        // Each value comes back as a string; a blank string means that price type was not
        // supplied.
        String erpPrice = ProductInfoHelper.getErpPrice(jSkuInfo);
        String supplyPrice = ProductInfoHelper.getSupplyPrice(jSkuInfo);
        String securityPrice = ProductInfoHelper.getSecurityPrice(jSkuInfo);
        String marketPrice = ProductInfoHelper.getMarketPrice(jSkuInfo);
        String memberPrice = ProductInfoHelper.getMemberPrice(jSkuInfo);
        // 添加积分价格和积分
        String integralPrice = ProductInfoHelper.getIntegralPrice(jSkuInfo);
        String giveIntegral = ProductInfoHelper.getGiveIntegral(jSkuInfo);



        // With no price field at all, the price record is neither read nor written.
        if (StringUtils.isBlank(erpPrice) && StringUtils.isBlank(supplyPrice) && StringUtils.isBlank(securityPrice) &&
                StringUtils.isBlank(marketPrice) && StringUtils.isBlank(memberPrice)&& StringUtils.isBlank(integralPrice)&& StringUtils.isBlank(giveIntegral))	{
            return;
        }

        // 查询SKU的所有价格记录，如果没有就新建一个
        boolean isAddPrice = false;
        // A missing record is built in memory here and stored only if at least one value is set
        // below, through addPrice instead of updatePrice.
        JSONObject jPrice = IsoneModulesEngine.priceService.getPrice(priceId);

        if (jPrice == null) {
            jPrice = new JSONObject();
            jPrice.put("id", priceId);
            jPrice.put("productId", productId);
            jPrice.put("merchantId", merchantId);
            isAddPrice = true;
        }

        // 是否选择如果相同价格则不添加
        String headSkuId = null;
        boolean isAdded = false;
        // optBoolean gives false when the key is missing, so by default a price equal to the
        // stored one is skipped.
        boolean isAddIfSamePrice = jConfig.optBoolean("isAddIfSamePrice");
        if (!isAddIfSamePrice) {
            // 获取商品的所有SKU列表（最新的SKU列表，包括修改后的SKU）
            List<JSONObject> skus = IsoneModulesEngine.pskuService.getAllList(productId);
            JSONObject headSku = SkuUtil.getHeadSku(skus);
            if (headSku != null) {
                headSkuId = headSku.optString("id"); // SKU内部ID
            }
        }


        // Each type is written only when checkPriceValue passes, meaning non-blank and, unless
        // isAddIfSamePrice is set, different from the stored value for this SKU. isAdded stays
        // true once any write has happened, because setPriceValue returns true or passes the
        // earlier flag through.
        boolean checkErpPrice = checkPriceValue(jPrice, skuId, "erpPrice", erpPrice, isAddIfSamePrice);
        if (checkErpPrice) {
            // getPriceValue has no branch for "erpPrice", so the same-price comparison finds
            // nothing and a non-blank ERP price is written on every call.
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_erpPrice", "N", erpPrice);
        }

        boolean checkSupplyPrice = checkPriceValue(jPrice, skuId, "supplyPrice", supplyPrice, isAddIfSamePrice);
        if (checkSupplyPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_supplyPrice", "N", supplyPrice);
        }

        boolean checkSecurityPrice = checkPriceValue(jPrice, skuId, "securityPrice", securityPrice, isAddIfSamePrice);
        if (checkSecurityPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_securitySellPrice", "N", securityPrice);
        }

        boolean checkMarketPrice = checkPriceValue(jPrice, skuId, "marketPrice", marketPrice, isAddIfSamePrice);
        if (checkMarketPrice) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_other", "entity_marketPrice", "N", marketPrice);
        }

        boolean checkMemberPrice = checkPriceValue(jPrice, skuId, "memberPrice", memberPrice, isAddIfSamePrice);
        if (checkMemberPrice) {
            // The member price is stored as a user-group price for c_101 with payable "Y", the
            // same key that getPriceValue reads for "memberPrice".
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_usergroup", "c_101", "Y", memberPrice);
        }
        if (StringUtils.isNotBlank(integralPrice)) {
            // Integral values bypass the same-price check and use the integral money type.
            // Direction "0" marks the integral price and "1" the integral given, matching the two
            // integral branches of getPriceValue.
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_usergroup", "c_101", "Y", "moneytype_INTEGRAL", integralPrice,"0");
        }
        if (StringUtils.isNotBlank(giveIntegral)) {
            isAdded = setPriceValue(isAdded, jPrice, skuId, "entitytype_usergroup", "c_101", "Y", "moneytype_INTEGRAL", giveIntegral, "1");
        }


        // 价格信息有更新
        if (isAdded) {
            // isAddPrice tells whether the record was created above, which decides between
            // addPrice and updatePrice.
            if (isAddPrice) {
                IsoneModulesEngine.priceService.addPrice(jPrice,userId, merchantId, false);
            } else {
                IsoneModulesEngine.priceService.updatePrice(priceId, jPrice, userId, merchantId, false);
            }
        }
    }

    /**
     * Writes one price value when value is non-blank, storing it as a long from
     * PriceUtil.multiply100. It returns true after a write; otherwise it returns isAdded
     * unchanged, so callers can chain the flag.
     */
    static boolean setPriceValue(boolean isAdded, JSONObject jPrice, String skuId, String entityTypeId, String entityId, String payable, String moneyTypeId, String value, String direction) throws Exception {
        // 价格为空则不修改
        boolean checkPrice = checkPriceValue(value);
        if (checkPrice) {
            long longPrice = PriceUtil.multiply100(value);
            JSONObject priceValue = new JSONObject();
            priceValue.put("skuId", skuId);
            priceValue.put("entityTypeId", entityTypeId);
            priceValue.put("entityId", entityId);
            priceValue.put("unitPrice", longPrice);
            priceValue.put("moneyTypeId", moneyTypeId);
            priceValue.put("payable", payable);
            // Values written here are always stored as ordinary prices, never as special prices.
            priceValue.put("isSpecialPrice", "N");
            priceValue.put("direction", direction);
            // 先删除原有的价格，再添加新的
            String priceValueId = PriceUtil.getPriceValueId(jPrice, priceValue, skuId, entityTypeId, entityId);
            if (StringUtils.isNotBlank(priceValueId)) {
                // 删除原有的价格
                PriceUtil.removePriceValue(jPrice, skuId, entityTypeId, entityId, priceValueId);
            }
            PriceUtil.setPriceValue(jPrice, priceValue, skuId, entityTypeId, entityId);//真正更新
            return true;
        }
        return isAdded;
    }

    /**
     * Shorthand for plain money prices: RMB money type and direction "0".
     */
    static boolean setPriceValue(boolean isAdded, JSONObject jPrice, String skuId, String entityTypeId, String entityId, String payable, String value) throws Exception {
        return setPriceValue(isAdded, jPrice, skuId, entityTypeId, entityId, payable, "moneytype_RMB", value, "0");

    }

    /**
     * 校验价格修改是否需要提交数据
     * @param jPrice
     * @param headSkuId
     * @param priceType
     * @param price
     * @param isAddIfSamePrice	是否新加相同价格（true相同的价格也添加，否则不添加）
     * @return
     * @throws Exception
     */
    static boolean checkPriceValue(JSONObject jPrice, String headSkuId, String priceType, String price, boolean isAddIfSamePrice) throws Exception {
        // Returns false for a blank price, or for an unchanged price when isAddIfSamePrice is
        // false; true means the caller should write the value.
        if (StringUtils.isBlank(price)) {
            return false;
        }
        if (!isAddIfSamePrice && isEqualHeadSkuPrice(jPrice, headSkuId, priceType, price)) {
            return false;
        }
        return true;
    }

    /**
     * 判断价格是否和首SKU价格相同
     * @param jPriceInfo
     * @param headSkuId 首SKU内部ID
     * @param priceType 价格类型
     * @param price 新的价格
     * @return true相同，否则不同
     * @throws Exception
     */
    static boolean isEqualHeadSkuPrice(JSONObject jPriceInfo, String headSkuId, String priceType, String price) throws Exception {

        JSONObject priceValue;

        // Without a price record or SKU ID there is nothing to compare, so the price counts as
        // different and gets written.
        if (jPriceInfo == null || headSkuId == null) {
            return false;
        }

        priceValue = getPriceValue(jPriceInfo, headSkuId, priceType);

        if (priceValue == null) {
            return false;
        }
        // Compares the new price, scaled by multiply100, against the stored unitPrice long.
        if (StringUtils.isNotBlank(price)) {
            long longPrice = PriceUtil.multiply100(price);
            if (longPrice == priceValue.optLong("unitPrice")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取SKU对其类型的价格信息
     * @param jPriceInfo
     * @param skuId
     * @param priceType 价格类型
     * @return
     * @throws Exception
     */
    static JSONObject getPriceValue(JSONObject jPriceInfo, String skuId, String priceType) throws Exception {
        // Maps a price type name to the same entity, money type and direction keys used when
        // writing. An unlisted type, such as "erpPrice", returns null.
        JSONObject priceValue = null;
        if (jPriceInfo == null || skuId == null) {
            return null;
        }

        if (priceType.equals("supplyPrice")) {
            priceValue = PriceUtil.getPriceValue(jPriceInfo, skuId, "entitytype_other", "entity_supplyPrice", "moneytype_RMB", "0");
        } else if (priceType.equals("securityPrice")) {
            priceValue = PriceUtil.getPriceValue(jPriceInfo, skuId, "entitytype_other", "entity_securitySellPrice", "moneytype_RMB", "0");
        } else if (priceType.equals("marketPrice")) {
            priceValue = PriceUtil.getPriceValue(jPriceInfo, skuId, "entitytype_other", "entity_marketPrice", "moneytype_RMB", "0");
        } else if (priceType.equals("memberPrice")) {
            priceValue = PriceUtil.getPriceValue(jPriceInfo, skuId, "entitytype_usergroup", "c_101", "moneytype_RMB", "0");
        }else if (priceType.equals("integralPrice")) {
            priceValue = PriceUtil.getPriceValue(jPriceInfo, skuId, "entitytype_usergroup", "c_101", "moneytype_INTEGRAL", "0");
        }else if (priceType.equals("giveIntegral")) {
            priceValue = PriceUtil.getPriceValue(jPriceInfo, skuId, "entitytype_usergroup", "c_101", "moneytype_INTEGRAL", "1");
        }

        return priceValue;
    }

    /**
     * Only blankness is checked; the text is not checked here to be a number, so a bad value fails
     * later inside multiply100.
     */
    static boolean checkPriceValue(String price) throws Exception {

        if (StringUtils.isBlank(price)) {
            return false;
        }
        return true;
    }

    /**
     * The member group "普通会员" maps to c_101 without a lookup. Any other name is compared exactly,
     * untrimmed, against every descendant column of c_101, and the first match in depth-first
     * order is returned, or null when nothing matches.
     */
    private static JSONObject getUserGroupByName(String name) throws Exception{

        // 普通会员固定为c_101
        if (StringUtils.equals("普通会员", StringUtils.trim(name))) {
            JSONObject jGroup = new JSONObject();
            jGroup.put("id", "c_101");
            jGroup.put("name", "普通会员");
            return jGroup;
        }

        List<JSONObject> groups = new ArrayList<JSONObject>();
        // Collects the whole subtree under c_101 before searching, so a name deep in the tree is
        // still found.
        getChildren(groups, "c_101", 1);

        for(JSONObject jGroup : groups){
            if (StringUtils.equals(name, jGroup.optString("name"))) {
                return jGroup;
            }
        }
        return null;
    }

    /**
     * Appends each child column to result before recursing into it, giving a depth-first,
     * parent-first list. Recursion happens only when columnService reports the column has
     * children, and lev is only passed along to the next level.
     */
    private static void getChildren(List<JSONObject> result, String parentId, int lev) throws Exception {
        List<JSONObject> children = IsoneBaseEngine.columnService
                .getAllColumnChildren(parentId);
        for (JSONObject jColumn : children) {
            String columnId = jColumn.optString("id");
            ISortList hasChildren = IsoneBaseEngine.columnService
                    .getChildren(columnId);
            boolean isParent = false;

            if (hasChildren.getSize() > 0l) {
                isParent = true;
            }

            result.add(jColumn);
            if (isParent) {
                int newLev = lev + 1;
                getChildren(result, columnId, newLev);
            }
        }
    }
}
