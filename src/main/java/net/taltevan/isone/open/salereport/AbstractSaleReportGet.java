/*
 * Builds a trimmed JSON view of one sale report that holds only the columns a caller asked for.
 * getReturnColumns turns a comma-separated field list into a JSON object whose keys mark the
 * requested columns, and getSmallSaleReport copies each requested plain field from the full
 * report. For each requested "payi_" column, setPayPrice asks getPayPriceValue to filter the
 * report's pay records by that payment interface id, sum their amounts and convert the total with
 * PriceUtil.divide100. The pay records are fetched once per report and shared by every
 * payment-column lookup.
 */
package net.taltevan.isone.open.salereport;

import java.math.BigDecimal;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AbstractSaleReportGet {

    /**
     * Splits on commas and skips blank pieces, so "id,,payi_2" yields {"id":"1","payi_2":"1"}, and
     * a repeated name collapses into one key. A blank or null list falls back to "orderId" alone.
     * The "1" values only mark presence, because every consumer tests the keys with isNull.
     */
    static JSONObject getReturnColumns(String fields) throws Exception {
        JSONObject returnColumns = new JSONObject();
        if (StringUtils.isBlank(fields)) {
            fields = "orderId";
        }
        String[] fieldList = fields.split("[,]");
        for (String field : fieldList) {
            if (!StringUtils.isBlank(field)) {
                returnColumns.put(field, "1");
            }
        }
        return returnColumns;
    }
    public static JSONObject getSmallSaleReport(JSONObject jSaleReport, JSONObject returnColumns) throws Exception{
        JSONObject smallSaleReport = new JSONObject();

        // A missing report or an empty column set gives an empty object, so nothing is copied in
        // either case.
        if(jSaleReport==null||returnColumns==null||returnColumns.length()==0){
            return smallSaleReport;
        }
        //id,orderId,merchantId,orderAliasCode,orderCreateTime,payDate,payTime,reportType,payi_2,payi_4,payi_10,payi_20,payi_21,payi_100,payi_103,payi_120,payi_127,payi_129,payi_132,payi_133,payi_135,payi_138,payi_142,payi_221,payi_228
        if (!returnColumns.isNull("id")) {
            smallSaleReport.put("id",jSaleReport.optString("id"));
        }
        if (!returnColumns.isNull("orderId")) {
            smallSaleReport.put("orderId",jSaleReport.optString("orderId"));
        }
        if (!returnColumns.isNull("orderAliasCode")) {
            smallSaleReport.put("orderAliasCode",jSaleReport.optString("orderAliasCode"));
        }
        if (!returnColumns.isNull("orderCreateTime")) {
            // optLong returns 0 when the field is absent, and that value is still formatted by
            // DateUtil.getLongDate.
            long orderCreateTime=jSaleReport.optLong("orderCreateTime");
            smallSaleReport.put("orderCreateTime",DateUtil.getLongDate(orderCreateTime));
        }
        if (!returnColumns.isNull("reportType")) {
            smallSaleReport.put("reportType",jSaleReport.optString("reportType"));
        }
        if (!returnColumns.isNull("reportType")) {
            smallSaleReport.put("reportType",jSaleReport.optString("reportType"));
        }

        if (!returnColumns.isNull("merchantId")) {
            // The merchant id is not a top-level field: it is read from the nested sellerInfo
            // object's merId.
            JSONObject jSellerInfo = jSaleReport.optJSONObject("sellerInfo");
            smallSaleReport.put("merchantId",jSellerInfo.optString("merId"));
        }


        // The calls below run in a fixed order, and each one can overwrite payDate and payTime. As
        // a result, the last requested payment column that has a pay time decides those two
        // fields.
        JSONArray jPayRecs = OrderUtil.getPayRecArrayInfo(jSaleReport);
        setPayPrice(smallSaleReport, jPayRecs, "payi_2", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_4", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_10", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_20", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_21", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_100", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_103", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_120", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_127", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_129", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_132", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_133", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_135", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_138", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_142", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_221", returnColumns);
        setPayPrice(smallSaleReport, jPayRecs, "payi_228", returnColumns);

        return smallSaleReport;
    }
    /**
     * Does nothing unless payId is a requested column. When it is requested, the column is always
     * written, even if no pay record matches.
     */
    private static void setPayPrice(JSONObject smallSaleReport,JSONArray jPayRecs,String payId,JSONObject returnColumns)throws Exception{

        if (!returnColumns.isNull(payId)) {
            JSONObject jPayValue = getPayPriceValue(jPayRecs, payId);
            System.out.println("...............................AbstractSaleReportGet...........999999999999999999999.....payId="+payId);
            System.out.println("...............................AbstractSaleReportGet...........999999999999999999999.....jPayValue="+jPayValue.toString());
            // getPayPriceValue leaves payTime empty when no matching record had a positive pay
            // time, so in that case payDate and payTime keep whatever an earlier payment column
            // set.
            if(StringUtils.isNotBlank(jPayValue.optString("payTime"))){
                String payDate = jPayValue.optString("payDate");
                String payTime = jPayValue.optString("payTime");

                if (!returnColumns.isNull("payDate")) {
                    smallSaleReport.put("payDate",payDate);
                }
                if (!returnColumns.isNull("payTime")) {
                    smallSaleReport.put("payTime",payTime);
                }

            }
            // When nothing matches, this holds the converted zero total, not an empty value.
            smallSaleReport.put(payId,jPayValue.optString("payValue"));

        }
    }

    /**
     * Matches records by exact string equality on payInterfaceId and adds up payMoneyAmount. For
     * example, two records with id "2" and amounts 1500 and 250 give a total of 1750, which is
     * then passed to PriceUtil.divide100. The date fields come from the last matching record whose
     * payTime is positive.
     */
    private static JSONObject getPayPriceValue(JSONArray jPayRecs,String payInterfaceId)throws Exception{

        JSONObject jResult=new JSONObject();
        BigDecimal totalPrice = BigDecimal.ZERO;

        String payDate = "";
        String payTime = "";

        if (jPayRecs != null) {
            for (int i = 0; i < jPayRecs.length(); i++) {
                JSONObject payRec = jPayRecs.optJSONObject(i);
                // optJSONObject yields null for elements that are not objects, so those elements
                // and empty objects are skipped.
                if (payRec==null||payRec.length()==0) {
                    continue;
                }
                if(!StringUtils.equals(payRec.optString("payInterfaceId"), payInterfaceId)){
                    continue;
                }
                totalPrice = totalPrice.add(new BigDecimal(payRec.optLong("payMoneyAmount")));
                // A zero or missing payTime keeps the dates from earlier matches. A later match
                // with a positive payTime replaces them.
                if (payRec.optLong("payTime")>0) {
                    payDate=DateUtil.getShortDate(payRec.optLong("payTime"));
                    payTime=DateUtil.getLongDate(payRec.optLong("payTime"));
                }
            }

        }
        // Empty strings mean no matching record had a pay time, and setPayPrice relies on that to
        // decide whether to copy the dates.
        jResult.put("payDate",payDate);
        jResult.put("payTime",payTime);
        jResult.put("payValue",PriceUtil.divide100(totalPrice.longValue()));

        return jResult;

    }




}
