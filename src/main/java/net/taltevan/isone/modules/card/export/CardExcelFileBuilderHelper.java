/*
 * Builds an Excel export of card records and attaches it to an export record. doExpOrder creates
 * an HSSF workbook, has doWriteOrderRowInfo spread the cards over sheets that each start with a
 * title row, uploads the workbook named after the export id, and saves the returned file id and
 * full path on the export. doWriteOneOrderRowInfo fills each data row, looking up the order, bound
 * member, batch and type to turn ids into readable values. The sale status column appears only
 * when the defaultProjectId system argument is "jfShare"; the argument is read for the titles and
 * again for the rows. checkAndGetSheet and getSheet work on a JXL workbook instead.
 */
package net.taltevan.isone.modules.card.export;

import java.util.List;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONObject;

/**
 * 卡券导出 Excel 文件的辅助类
 */
public abstract class CardExcelFileBuilderHelper {

    /**
     * Refuses when the workbook already holds maxSheetCount sheets, then lets getSheet pick a
     * sheet with room.
     */
    private static WritableSheet checkAndGetSheet(int maxSheetNumb, int maxSheetCount, int writeNumb, WritableWorkbook wwb, String sheetName, int start) throws Exception {
        int numberSheet = wwb.getNumberOfSheets();
        if (numberSheet >= maxSheetCount) {
            throw new Exception("sheet 已超过最大配置数量 " + numberSheet + " ，请搜索更小的数据范围再导出。");
        }
        return getSheet(maxSheetNumb, writeNumb, maxSheetCount, wwb, sheetName, start);
    }

    /**
     * Returns the sheet at index start, creating it as sheetName plus start if it is absent. It
     * moves on to the next index when that sheet's rows plus writeNumb would exceed maxSheetNumb.
     * With maxSheetNumb 100 and writeNumb 10, a sheet holding 95 rows is passed over for index
     * start+1, and the entry check throws once the index reaches maxSheetCount.
     */
    private static WritableSheet getSheet(int maxSheetNumb, int writeNumb, int maxSheetCount, WritableWorkbook wwb,
                                          String sheetName, int start) throws Exception {
        if (maxSheetCount <= start) {
            throw new Exception("sheet 已超过最大配置数量 " + maxSheetCount + " ，请搜索更小的数据范围再导出。");
        }
        WritableSheet cardWs = null;
        if (wwb.getNumberOfSheets() > start) {
            cardWs = wwb.getSheet(start);
        } else {
            cardWs = wwb.createSheet(sheetName + start, start);
        }

        if ((cardWs.getRows() + writeNumb) > maxSheetNumb) {
            if ((start + 1) <= maxSheetCount) {
                cardWs = getSheet(maxSheetNumb, writeNumb, maxSheetCount, wwb, sheetName, (start + 1));
            }
        }

        return cardWs;
    }

    private static void writeRowTitleInf(HSSFSheet sheet) throws Exception {
        if (sheet == null)
            return;

        boolean isShowSaleStatus = false;
        // Read on every call, so each sheet's title row reflects the argument's current value.
        JSONObject jArgs = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "defaultProjectId");
        if (jArgs != null && StringUtils.equals("jfShare", jArgs.optString("value"))) {
            isShowSaleStatus = true;
        }

        //创建第一行标题
        String nameOrderStr = "卡类型,卡批次,券号,面值,余额,拥有该券的会员账号,会员内部Id,会员手机,会员邮箱,是否已使用,过期时间";
        if (isShowSaleStatus) {
            nameOrderStr = nameOrderStr + ",是否已出售";
        }
        // Eleven titles, or twelve with the sale status title, in the same order as the cells
        // written by doWriteOneOrderRowInfo.
        String[] nameOrderSt = nameOrderStr.split(",");
        int orderLength = nameOrderSt.length;
        HSSFRow row = sheet.createRow(0); //将第一行作为标题指标

        //循环添加赋值
        for (int i = 0; i < orderLength; i++) {
            HSSFCell cell = row.createCell(i); //行添加标题指标
            //为对应行标题指标赋值
            cell.setCellValue(nameOrderSt[i]);
        }
    }

    /**
     * Failures are printed and passed on, so the caller records them on the export; the export
     * record is then left without fileId and filePath. An empty card list still uploads a workbook
     * that has no sheets.
     */
    public static void doExpOrder(List<JSONObject> jCards, int maxSheetNumb, int maxSheetCount, String sheetName, String exportId) throws Exception {
        HSSFWorkbook workbook = new HSSFWorkbook();
        try {
            doWriteOrderRowInfo(jCards, workbook, sheetName, maxSheetNumb, maxSheetCount);

            StringBuffer fileName = new StringBuffer();
            fileName.append(exportId).append(".xls");

            // The workbook object is uploaded under the name exportId.xls, and the fileId it
            // returns is turned into the full path stored with the export.
            JSONObject fileObject = IsoneBaseEngine.fileService.uploadFile(workbook, fileName.toString());

            JSONObject export = IsoneModulesEngine.cardService.getExport(exportId);
            String fileId = fileObject.optString("fileId");

            String filePath = IsoneBaseEngine.fileService.getFullPath(fileId);

            export.put("fileId", fileId);
            export.put("filePath", filePath);
            IsoneModulesEngine.cardService.saveExport(export, export.optString("modifyUserId"));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 生成excel文件信息，把报表中的信息插入到excel文件中
     *
     * @param workbook  文件信息
     * @param sheetName 标题名称
     * @throws Exception
     */
    private static void doWriteOrderRowInfo(List<JSONObject> jCards, HSSFWorkbook workbook, String sheetName,
                                            int maxSheetNumb, int maxSheetCount) throws Exception {
        // A null list is treated like an empty one.
        if (jCards == null || jCards.size() == 0) {
            //数据不存在
            return;
        }
        // The first sheet carries sheetName without a number; overflow sheets are named
        // sheetName2, sheetName3 and so on.
        HSSFSheet sheet = workbook.createSheet(sheetName);
        sheet.setDefaultColumnWidth(20);
        writeRowTitleInf(sheet);

        boolean isShowSaleStatus = false;
        JSONObject jArgs = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "defaultProjectId");
        if (jArgs != null && StringUtils.equals("jfShare", jArgs.optString("value"))) {
            isShowSaleStatus = true;
        }

        // Row 0 holds the titles, so data starts at row 1 and each sheet holds maxSheetNumb data
        // rows. With maxSheetNumb 2, cards one and two go to rows 1 and 2, and the third opens a
        // second sheet at row 1.
        int lastRowNumb = 1;
        int sheetNumber = 1;
        for (JSONObject jCard : jCards) {
            if (jCard == null) {
                continue;
            }
            if (lastRowNumb > maxSheetNumb) { // sheet 超过最大行数，继续生成一个sheet
                // The count includes the first sheet, so maxSheetCount 3 allows at most 3 times
                // maxSheetNumb non-null cards. The exception ends the loop and reaches doExpOrder,
                // which rethrows it.
                if (workbook.getNumberOfSheets() >= maxSheetCount) {
                    throw new Exception("sheet 已超过最大配置数量 " + maxSheetCount + " ，请搜索更小的数据范围再导出。");
                }
                sheet = workbook.createSheet(sheetName + (++sheetNumber));
                sheet.setDefaultColumnWidth(20);
                writeRowTitleInf(sheet);
                lastRowNumb = 1; // 下一个sheet，行序号自动从1开始
            }

            // The flag is put into the caller's card object so doWriteOneOrderRowInfo can decide
            // whether to write the last column.
            jCard.put("isShowSaleStatus", isShowSaleStatus);

            HSSFRow row = sheet.createRow(lastRowNumb);

            // A failing row is printed and not retried. The row number still advances, so that row
            // is left empty or partly filled and later cards keep their own rows.
            try {
                doWriteOneOrderRowInfo(row, jCard);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastRowNumb++;
        }
    }

    /**
     * Returns the number of cells written, 11 or 12. All lookups run before any cell is written,
     * and a missing lookup result leaves a blank string in its cell.
     */
    private static int doWriteOneOrderRowInfo(HSSFRow row, JSONObject jCard) throws Exception {
        String loginId = "";
        String userId = "";
        String mobilPhone = "";
        String email = "";

        //获取订单收货人手机号
        if (StringUtils.isNotBlank(jCard.optString("orderAliasCode"))) {
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrderByAliasCode(jCard.optString("orderAliasCode"));
            if (jOrder != null) {
                JSONObject deliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
                if (null != deliveryInfo) {
                    mobilPhone = deliveryInfo.optString("mobile");
                }
            }
        }
        //获取绑定会员信息
        if (jCard.optString("bound").equals("1")) {
            String boundUserId = jCard.optString("boundUserId");
            JSONObject jUser;
            try {
                // Errors from the member lookup are printed and leave the member cells blank.
                // Errors from the order, batch and type lookups, by contrast, end the row.
                jUser = IsoneModulesEngine.memberService.getUser(boundUserId.trim(), false);
                if (jUser != null) {
                    loginId = jUser.optString("loginId");
                    userId = jUser.optString("id");

                    if (StringUtils.isBlank(mobilPhone)) {
                        mobilPhone = jUser.optString("mobilPhone");
                    }
                    email = jUser.optString("email");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        long effectedEnd = jCard.optLong("effectedEnd");
        String strEffectedEnd = "";
        // An absent effectedEnd reads as 0, and that 0 is formatted as well.
        strEffectedEnd = DateUtil.getLongDate(effectedEnd);

        //是否使用
        long remainAmount = jCard.optLong("remainAmount");
        long amount = jCard.optLong("amount");
        boolean isUserd = Boolean.FALSE;
        // A card counts as used when nothing remains or part of the face value has been spent.
        // Amount 100 with 40 left is used, 100 with 100 left is not, and 0 with 0 left is used.
        if (remainAmount == 0 || (amount - remainAmount) > 0) {
            isUserd = Boolean.TRUE;
        }
        String userState = "否";
        if (isUserd) {
            userState = "是";
        }

        String cardBatchId = jCard.optString("cardBatchId");
        String cardBatchName = "";
        if (StringUtils.isNotBlank(cardBatchId)) {
            JSONObject jCardBatch = IsoneModulesEngine.cardBatchService.getCardBatch(cardBatchId);
            if (jCardBatch != null) {
                // The batch and type columns show outerName, and stay blank when the id is blank
                // or the lookup returns null.
                cardBatchName = jCardBatch.optString("outerName");
            }
        }

        String cardTypeId = jCard.optString("cardTypeId");
        String cardTypeName = "";
        if (StringUtils.isNotBlank(cardTypeId)) {
            JSONObject jCardType = IsoneModulesEngine.cardTypeService.getCardType(cardTypeId);
            if (jCardType != null) {
                cardTypeName = jCardType.optString("outerName");
            }
        }

        String saleStateStr = "未出售";
        String saleState = jCard.optString("saleStatus");
        // Only saleStatus "1" reads as sold; any other or missing value reads as unsold.
        if (saleState.equals("1")) {
            saleStateStr = "已出售";
        }

        boolean isShowSaleStatus = jCard.optBoolean("isShowSaleStatus", false);
        int i = 0;
        //生成内容
        row.createCell(i++).setCellValue(new HSSFRichTextString(cardTypeName)); //卡类型
        row.createCell(i++).setCellValue(new HSSFRichTextString(cardBatchName)); //卡批次
        row.createCell(i++).setCellValue(new HSSFRichTextString(jCard.optString("cardNumber"))); //券号
        row.createCell(i++).setCellValue(new HSSFRichTextString(String.valueOf(amount))); //面值
        row.createCell(i++).setCellValue(new HSSFRichTextString(String.valueOf(remainAmount))); //余额
        row.createCell(i++).setCellValue(new HSSFRichTextString(loginId)); //拥有该券的会员账号
        row.createCell(i++).setCellValue(new HSSFRichTextString(userId)); //会员内部Id
        row.createCell(i++).setCellValue(new HSSFRichTextString(mobilPhone)); //会员手机
        row.createCell(i++).setCellValue(new HSSFRichTextString(email)); //会员邮箱
        row.createCell(i++).setCellValue(new HSSFRichTextString(userState)); //是否使用过
        row.createCell(i++).setCellValue(new HSSFRichTextString(strEffectedEnd)); //过期时间
        if (isShowSaleStatus) {
            row.createCell(i++).setCellValue(new HSSFRichTextString(saleStateStr)); //是否出售
        }
        return i;
    }

}
