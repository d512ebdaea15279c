/*
 * Writes the user-orders export: a title row per sheet, then one row for each item of each order a
 * user has. doWriteUserRow, called by the base class per user, loads the user's first page of up
 * to 10000 orders, derives per-order values (creation time, type, combined process and pay state,
 * joined payment names) and writes a row per item, returning the row count the base class adds to
 * its total. Rows are written only when export fields are configured; otherwise the user adds no
 * rows and counts as 0.
 */
package net.taltevan.isone.modules.user.export;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.order.OrderFunction;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderType;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserOrdersExcelFileBuilderHelper extends UserExcelHelper {

    Map<Integer, String> paymentMap = new HashMap<Integer, String>();
    List<String> paymentIds = new ArrayList<String>();

    @Override
    void init() {

    }

    /**
     * 是否获取定制化的字段信息
     *
     * @return
     */
    private boolean isConfig() {
        // At least one configured entry is needed; the empty default array selects the fixed title
        // row.
        if (getExportFields() != null && getExportFields().length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    void writeRowTitleInf(Sheet sheet, CellStyle hssfCellStyle) {
        if (sheet == null) {
            return;
        }
        Row row = sheet.createRow(0);
        if (isConfig()) {
            for (int i = 0; i < getExportFields().length(); i++) {
                JSONObject obj = getExportFields().optJSONObject(i);
                Cell cell = row.createCell(i);
                cell.setCellStyle(hssfCellStyle);
                cell.setCellValue(obj.optString("title"));
                // Here columnWidth counts tens of characters: 2 gives 2*256*10 = 5120 units, i.e.
                // 20 characters. POI rejects widths above 255 characters, so values over 25 throw.
                // A missing value keeps the sheet's default width.
                if (obj.has("columnWidth")) {
                    sheet.setColumnWidth(i, obj.optInt("columnWidth") * 256 * 10);
                }
            }
        } else {
            StringBuilder nameUserStr = new StringBuilder();
            // String.split drops the trailing empty string, so this builds 12 titles in columns 0
            // to 11.
            nameUserStr.append("ID,用户名,手机号码,订单类型,订单编号,商品,商品金额,")
                    .append("数量,小计,支付方式,下单时间,订单状态,");
            String[] nameUserSt = nameUserStr.toString().split(",");
            int userLength = nameUserSt.length;
            for (int i = 0; i < userLength; i++) {
                Cell cell = row.createCell(i);
                cell.setCellValue(nameUserSt[i]);
            }
        }
    }

    @Override
    int doWriteUserRow(JSONObject jUser, Sheet sheet, CellStyle hssfCellStyle, int k) throws Exception {
        // The returned count replaces k, so the caller's total grows by the number of item rows
        // rather than by users.
        k = doWriteOneUserRowInfo(sheet, jUser);
        return k;
    }

    /**
     * 写一个用户的信息至excel单元格里
     *
     * @param jUser
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    private int doWriteOneUserRowInfo(Sheet sheet, JSONObject jUser) throws Exception {

        List<String> cellDatas = new ArrayList<String>();
        int index = 0;

        if (isConfig()) {

            String oService = "c_o_u_1000";

            String user = jUser.optString("loginId");
            String userId = jUser.optString("id");
            String email = jUser.optString("email");
            String mobilPhone = jUser.optString("mobilPhone");

            // Only the first page of the order list, up to 10000 orders, is read.
            ConcurrentHashMapExt oMap = OrderFunction.getMyOrderList(userId, oService, "all", 1, 10000);
            List<JSONObject> lists = (List<JSONObject>) oMap.get("lists");

            for (JSONObject uO : lists) {
                if (uO == null) {
                    continue;
                }
                // The order's millisecond createTime is formatted as "yyyy-MM-dd HH:mm:ss"; a
                // missing value reads as 0, the epoch.
                String createTime = DateUtil.getStringDate(new Date(uO.optLong("createTime")), "yyyy-MM-dd HH:mm:ss");


                OrderType orderType = OrderUtil.getOrderType(uO);

                String orderTypeName = orderType.getDesc();

                String state = "";
                JSONObject jStates = OrderUtil.getStates(uO);
                JSONObject jProcessState = OrderUtil.getProcessState(jStates);
                // Codes p100, p101, p102, p112 and p111 map to labels; any other code stays as the
                // raw string, and a missing process state stays "0".
                String orderProcessState = "0";
                if (jProcessState != null && jProcessState.length() > 0) {
                    orderProcessState = jProcessState.optString("state");
                    if (orderProcessState.equals("p100")) {
                        orderProcessState = "未处理";
                    } else if (orderProcessState.equals("p101")) {
                        orderProcessState = "已确认";
                    } else if (orderProcessState.equals("p102")) {
                        orderProcessState = "配送中";
                    } else if (orderProcessState.equals("p112")) {
                        orderProcessState = "已完成";
                    } else if (orderProcessState.equals("p111")) {
                        orderProcessState = "已取消";
                    }
                }
                JSONObject jPayState = OrderUtil.getPayState(jStates);
                String payState = "0";
                if (jPayState != null && jPayState.length() > 0) {
                    payState = jPayState.optString("state");
                    if (payState.equals("p200")) {
                        payState = "未支付";
                    } else if (payState.equals("p201")) {
                        payState = "已支付";
                    } else if (payState.equals("p202")) {
                        payState = "部分支付";
                    }
                }
                // Both parts are joined with a comma, e.g. p112 with no pay state gives the
                // completed label followed by ",0".
                state = orderProcessState + "," + payState;

                JSONArray jItems = OrderUtil.getItems(uO);

                // Each item of the order gets its own row repeating the user and order values; an
                // order with no items writes nothing.
                for (int oNum = 0; oNum < jItems.length(); oNum++) {

                    String aliasCode = uO.optString("aliasCode");
                    String productName = "";
                    String productPrice = "";
                    String productAmount = "";
                    String productPayPrice = "";
                    JSONObject oItem = jItems.getJSONObject(oNum);
                    if(oItem != null){
                        productName = oItem.optString("name");
                        JSONObject jPriceInfo = oItem.optJSONObject("priceInfo");
                        if (jPriceInfo != null) {
                            // Unit and total prices are copied as strings from priceInfo; without
                            // priceInfo both cells hold empty strings.
                            productPrice  = jPriceInfo.optString("fUnitPrice");
                            productPayPrice  = jPriceInfo.optString("fTotalPrice");
                        }

                        productAmount = oItem.optString("amount");

                        String paymentName = "";
                        boolean isFirst = Boolean.TRUE;

                        // Pay records belong to the order but are read per item, so every item row
                        // of an order shows the same payment names.
                        JSONArray jaPayRecs = OrderUtil.getPayRecArrayInfo(uO);
                        // The row is written only inside this check: a null pay-record array
                        // writes no row for the item, while an empty array writes it with an empty
                        // payment cell.
                        if(jaPayRecs != null){
                            for(int j =0; j< jaPayRecs.length(); j++){
                                JSONObject jPayRecs = jaPayRecs.getJSONObject(j);
                                if(jPayRecs != null){
                                    // 多条支付记录的支付方式以逗号拼接
                                    if(isFirst){
                                        // Names join in record order, e.g. records A then B give
                                        // "A,B"; null records are skipped.
                                        paymentName = jPayRecs.optString("paymentName");
                                        isFirst = false;
                                    }else{
                                        paymentName += "," + jPayRecs.optString("paymentName");
                                    }
                                }
                            }
                            // An order without pay records still gets its item rows, with an
                            // empty payment cell.
                            Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                            // Columns are fixed positions 0 to 12, independent of the configured
                            // fields, which decide only the title row and whether rows are
                            // written.
                            row.createCell(0).setCellValue(userId);
                            row.createCell(1).setCellValue(user);
                            // A blank phone or email leaves its cell uncreated rather than empty.
                            if(StringUtils.isNotBlank(mobilPhone)){
                                row.createCell(2).setCellValue(mobilPhone);
                            }
                            if(StringUtils.isNotBlank(email)){
                                row.createCell(3).setCellValue(email);
                            }
                            row.createCell(4).setCellValue(orderTypeName);
                            row.createCell(5).setCellValue(aliasCode);
                            row.createCell(6).setCellValue(productName);
                            row.createCell(7).setCellValue(productPrice);
                            row.createCell(8).setCellValue(productAmount);
                            row.createCell(9).setCellValue(productPayPrice);
                            row.createCell(10).setCellValue(paymentName);
                            row.createCell(11).setCellValue(createTime);
                            row.createCell(12).setCellValue(state);
                            // index counts the rows written and becomes the method's result.
                            index++;
                        }
                    }



                }

            }
        }
        return index;
    }
}
