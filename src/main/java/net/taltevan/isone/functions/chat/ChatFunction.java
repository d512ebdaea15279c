/*
 * Static helpers for the chat feature. Three methods fetch service lists from IsoneIMEngine
 * services, and one method asks an HTTP endpoint which services are online. Every method catches
 * any exception, prints its stack trace and returns the result it held at that moment. Callers
 * therefore get an empty or partly filled Vector or map instead of an exception.
 */
package net.taltevan.isone.functions.chat;

import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.im.IsoneIMEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 咨询功能
 */
public class ChatFunction {

    /**
     * 获取客服列表(后台)
     */
    public static List<JSONObject> getCustomerList(int page, int number, String groupId, String merchantId) {
        // Starts as an empty Vector, so any failure below returns an empty list; this includes the
        // division by zero when number is 0.
        List<JSONObject> result = new Vector();
        try {
            ISortList isortList = IsoneIMEngine.serviceSservice.getServiceList(merchantId);
            int count = (int) isortList.getSize();
            int pageCount = (count + number - 1) / number;//总页数
            // Pages are 1-based, so page 1 starts at offset 0.
            int start = (page - 1) * number;
            long last;
            // Clamps the page end to count and then turns it into the number of rows on this page.
            // For count 25, number 10 and page 3, start is 20, the end 30 is cut to 25, and 25 -
            // 20 gives 5 rows.
            if ((start + number) > count)
                last = count;
            else
                last = start + number;
            //本页条数
            last = last - start;
            List<SortListObject> list = isortList.getRange(start, (int) last);
            result = IsoneIMEngine.serviceSservice.getListData(list, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static List<JSONObject> getCustomerGroupList(String merchantId) {
        List<JSONObject> result = new Vector();
        try {
            result = IsoneIMEngine.serviceGroupSservice.getServiceGroupList(merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询批量的服务是否在线
     */
    public static ConcurrentHashMapExt getCheckServicesOnline(List<JSONObject> services, String serviceUrl) {
        // Maps each service id to a Boolean online flag. The map stays empty when services is null
        // or empty, or when the request fails before the reply is read.
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {
            if (services != null && services.size() > 0) {
                // The request lists each service as an object whose name is the service id.
                JSONArray jsa = new JSONArray();
                for (JSONObject jService : services) {
                    String id = jService.optString("id");
                    JSONObject jso2 = new JSONObject();
                    jso2.put("name", id);
                    jsa.put(jso2);
                }

                HttpClient httpclient = new DefaultHttpClient();
                JSONObject jso = new JSONObject();
                jso.put("mt", "qs");
                jso.put("jsa", jsa);
                jso.put("t", System.currentTimeMillis());
                // The payload {mt: qs, jsa: [...], t: current millis} is URL-encoded as UTF-8 and
                // sent as the single query parameter p of a GET request.
                String paramString = URLEncoder.encode(jso.toString(), "UTF-8");
                HttpGet httpget = new HttpGet(serviceUrl + "?p=" + paramString);
                String strOnline;
                try {
                    HttpResponse httpResponse = httpclient.execute(httpget);
                    strOnline = EntityUtils.toString(httpResponse.getEntity());
                } finally {
                    // Shutting down the connection manager in finally releases the client's
                    // connections whether or not execute or reading the body throws.
                    httpclient.getConnectionManager().shutdown();
                }

                if (StringUtils.isNotBlank(strOnline)) {
                    // The reply is parsed as a JSON array of objects with name and online fields;
                    // a blank reply leaves the map empty.
                    JSONArray onlines = new JSONArray(strOnline.trim());
                    for (int i = 0; i < onlines.length(); i++) {
                        JSONObject jOnline = onlines.optJSONObject(i);
                        String online = jOnline.optString("online");
                        String name = jOnline.optString("name");
                        boolean isOnline = false;
                        // Only the exact string y counts as online, and any other or missing value
                        // is stored as false. Services missing from the reply get no entry at all.
                        if (StringUtils.isNotBlank(online) && online.equals("y"))
                            isOnline = true;
                        model.put(name, isOnline);
                    }
                }
            }
        } catch (Exception e) {
            // An exception midway, such as an array element that is not an object, stops the loop
            // and keeps the entries already put.
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 获取客服列表(店铺)
     */
    public static List<JSONObject> getServiceChatList(String merchantId) {
        // Unlike getCustomerList, this returns the service's whole list without paging.
        List<JSONObject> result = new Vector();
        try {
            result = IsoneIMEngine.serviceSservice.getServiceChatList(merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


}
