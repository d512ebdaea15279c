/*
 * Queries a seller's own logistics system for a waybill's progress and returns the result as a
 * one-element JSON array holding an HTML table. The endpoint URL and the cipher key come from the
 * caller or from the seller's system arguments. The waybill number is encrypted with the key and
 * posted as a form. The response is decrypted with the same key, parsed, and its records are
 * rendered as table rows. A missing URL, key or waybill number instead yields one element whose
 * "bill" holds a message and whose "process" is "NULL".
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.payment.applyimpl.TelecomPay;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自有物流查询
 */
public class OwnExpressService implements DeliveryDetail {


    /**
     * Reads sellerId, the waybill number from "bill" and an optional endpoint from "url".
     */
    public JSONArray  getDeliveryDetail(JSONObject jDeliveryInfo) throws Exception {
        JSONArray jsonArray  = new JSONArray();
        String sellerId = jDeliveryInfo.optString("sellerId");
        String logisticsExpressId = jDeliveryInfo.optString("bill");
        String url = jDeliveryInfo.optString("url");

        String key = "";
        JSONObject jObj = new JSONObject();

        HttpClient client = new HttpClient();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The key is fetched before the URL check but tested after it, so a missing URL is
        // reported first, then a missing key, then a missing waybill number.
        JSONObject jKey = SysArgumentUtil.getSysArgument(sellerId, "col_m_sysargument_interaction", "EDCodeKey");
        JSONObject jUrl= null;
        // With no caller URL, the base comes from the seller's "logisticsSystemUrl" argument and a
        // fixed JSP path is appended to its "value".
        if(StringUtils.isBlank(url)){
            jUrl = SysArgumentUtil.getSysArgument(sellerId, "col_m_sysargument_interaction","logisticsSystemUrl");
            if(jUrl == null  || jUrl.length() == 0){
                jObj.put("bill","查询地址为空！");
                jObj.put("process","NULL");

                jsonArray.put(jObj);
                return  jsonArray;
            }
            String lmsUrl = jUrl.optString("value");
            url = lmsUrl + "/exchange/lms/logisticsExpressDocManage/LoadDeliveryInfoItem.jsp";
        }

        if (jKey == null || jKey.length() == 0) {
            jObj.put("bill","对接加解密KEY为空！");
            jObj.put("process","NULL");

            jsonArray.put(jObj);
            return  jsonArray;
        }
        key = jKey.optString("value");
        if (StringUtils.isBlank(logisticsExpressId)) {
            jObj.put("bill","运单号为空！");
            jObj.put("process","NULL");

            jsonArray.put(jObj);
            return  jsonArray;
        }

        // The URL is non-blank by this point; a key argument whose "value" is blank skips the
        // request and returns an empty array.
        if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(key) && StringUtils.isNotBlank(logisticsExpressId)) {

            try {
                // An encryption failure is printed and rethrown to the caller.
                logisticsExpressId = TelecomPay.EncryptAsDoNet(logisticsExpressId, key);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
            NameValuePair pair = new NameValuePair();
            pair.setName("merchantId");
            params.add(pair);
            NameValuePair pair1 = new NameValuePair();
            pair1.setName("logisticsExpressId");
            pair1.setValue(logisticsExpressId);
            params.add(pair1);
            UTF8PostMethod post = new UTF8PostMethod(url);
            NameValuePair[] noParams = new NameValuePair[0];

            post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
            post.setRequestBody(params.toArray(noParams));
            // Only the connect timeout is set here: 3000 ms.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(3000);
            client.executeMethod(post);
            String strResponse = post.getResponseBodyAsString();
            // The response is decrypted with the same key; a blank result leaves the array empty.
            strResponse = TelecomPay.NewDecryptAsDoNet(strResponse,key);
            JSONObject jResult = null;
            if (StringUtils.isNotBlank(strResponse)) {
                jResult = new JSONObject(strResponse);
                JSONObject jsonObj = new JSONObject();
                StringBuilder builder=new StringBuilder();

                JSONArray records=jResult.optJSONArray("records");

                builder.append("<table width=\"514\" cellspacing=\"0\" cellpadding=\"0\" style=\"background:white;border: #E5E5E5 solid 1px;line-height: 24px;border-collapse:collapse;margin:0 10px 10px;\" >");


                // A missing "records" array still produces an empty table.
                for (int i = 0; records != null && i < records.length(); i++) {
                    JSONObject record=records.optJSONObject(i);
                    //NotTimeDescription 进度无时间描述 operateTime 进度时间
                    builder.append("<tr>");
                    // operateTime is formatted with DateUtil.getLongDate, and the description is
                    // HTML-escaped before being inserted.
                    builder.append("<td width=\"27%\" style=\"border:1px solid #ddd;padding-left:6px;\">" + DateUtil.getLongDate(record.optLong("operateTime"))+ "</td>");
                    builder.append("<td style=\"border:1px solid #ddd;padding-left:6px;\">" + StringEscapeUtils.escapeHtml(record.optString("NotTimeDescription")) + "</td>");
                    builder.append("</tr>");
                }
                builder.append("</table>");


                jsonObj.put("process", "");
                jsonObj.put("data", builder.toString());
                jsonObj.put("time", "");
                // "bill" holds the encrypted waybill number, because logisticsExpressId was
                // reassigned at encryption.
                jsonObj.put("bill", logisticsExpressId);
                jsonArray.put(jsonObj);
            }

        }

        return jsonArray;
    }

}
