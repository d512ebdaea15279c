package net.taltevan.isone.modules.delivery.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import net.taltevan.isone.modules.delivery.DeliveryDetail;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class Express100Service implements DeliveryDetail {
    /**
     * @param jDeliveryInfo 查询地址 url、物流公司代码 companyCode、支持接口 supportInterface、运单号 bill
     * @return 物流跟踪信息
     */
    @Override
    public JSONArray getDeliveryDetail(JSONObject jDeliveryInfo) throws Exception {

        // jsonArray and jObj carry error and status rows. A successful parse returns jResult
        // instead.
        JSONArray jsonArray = new JSONArray();
        JSONObject jObj = new JSONObject();


        String url = jDeliveryInfo.optString("url");
        String companyCode = jDeliveryInfo.optString("companyCode");
        String supportInterface = jDeliveryInfo.optString("supportInterface");

        // deliveryMerchantTelphone has no blank check and is used only in the Jiajiwuliu query.
        String waybillId = jDeliveryInfo.optString("bill"); //waybillId
        String deliveryMerchantTelphone = jDeliveryInfo.optString("deliveryMerchantTelphone");


        //判断查询地址是否为空
        if (StringUtils.isBlank(url)) {
            jObj.put("bill", "查询地址为空！");
            jObj.put("process", "NULL");
            jsonArray.put(jObj);
            return jsonArray;
        }
        //判断公司代码是否为空
        if (StringUtils.isBlank(companyCode)) {
            jObj.put("bill", "物流公司代码为空！");
            jObj.put("process", "NULL");
            jsonArray.put(jObj);
            return jsonArray;
        }
        //判断支持接口是否为空
        if (StringUtils.isBlank(supportInterface)) {
            jObj.put("bill", "支持接口为空！");
            jObj.put("process", "NULL");
            jsonArray.put(jObj);
            return jsonArray;
        }
        //判断运单号是否为空
        if (StringUtils.isBlank(waybillId)) {
            jObj.put("bill", "运单号为空！");
            jObj.put("process", "NULL");
            jsonArray.put(jObj);
            return jsonArray;
        }
        //进行参数去空格处理
        /**
         * 1.关于验证码，在支持接口为“Open_API_APICode_URL”时 必传
         * 2.支持接口为“Open_API_API_URL”时，不进行验证码传递 但为必传项，值可随机传
         */
        url = url.trim();
        companyCode = companyCode.trim();
        supportInterface = supportInterface.trim();
        waybillId = waybillId.trim();


        String verifyCode = "";
        String sessionId = "";


        //若支持接口为 “Open_API_APICode_URL” 时,验证码和session id 为必传值
        //若支持接口为 “Open_API_API_URL” 时,验证码和session id 不需传递值，但必须赋值才不空，可以是随机值。
        if (supportInterface.equals("Open_API_APICode_URL")) {
            // The caller's sessionId is not trimmed. If it is empty, the session check below
            // returns an error row before any request is made.
            sessionId = jDeliveryInfo.optString("sessionId");
            verifyCode = jDeliveryInfo.optString("verifyCode");
            verifyCode = verifyCode.trim(); //去空处理
        } else if (supportInterface.equals("Open_API_API_URL")) {
            // Placeholder values keep the required parameters non-empty and let the session check
            // below pass.
            verifyCode = "a";
            sessionId = "a";
        } else if (supportInterface.equals("Open_API_HTML_API")) {
        } else {
            jObj.put("bill", "支持接口不存在！");
            jObj.put("process", "NULL");
            jsonArray.put(jObj);
            return jsonArray;
        }


        //判断 http:// 是否存在
        String str = url.length() >= 4 ? url.substring(0, 4) : url;
        if (!"http".equals(str)) {
            url = "http://" + url;
        }


        //从系统参数读取快递100的 key
        String id = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "kuaidiKey");


        //根据支持接口拼接 GET 请求链接
        //发送 get 请求
        HttpGet httpget = null;
        String httpUrl = "";
        if (!"Open_API_HTML_API".equals(supportInterface)) {

            //对 Jiajiwuliu 特殊处理 在url后多传一个  valicode=电话号码
            if (companyCode.equalsIgnoreCase("Jiajiwuliu")) {

                httpUrl = url + "?id=" + id + "&com=" + URLEncoder.encode(companyCode, "UTF-8") + "&nu=" + URLEncoder.encode(waybillId, "UTF-8")
                        + "&valicode=" + URLEncoder.encode(verifyCode, "UTF-8") + "&show=0&muti=1&order=asc&valicode=" + URLEncoder.encode(deliveryMerchantTelphone, "UTF-8");


            } else {

                // Fixed options show=0, muti=1 and order=asc are appended. Company code, waybill
                // and verify code are URL-encoded as UTF-8, while url and key go in as they are.
                httpUrl = url + "?id=" + id + "&com=" + URLEncoder.encode(companyCode, "UTF-8") + "&nu=" + URLEncoder.encode(waybillId, "UTF-8")
                        + "&valicode=" + URLEncoder.encode(verifyCode, "UTF-8") + "&show=0&muti=1&order=asc";
            }


            httpget = new HttpGet(httpUrl);


            Header header = null;
            // This branch is reached only with an empty sessionId from Open_API_APICode_URL, since
            // Open_API_API_URL sets the session to "a".
            if ("".equals(sessionId)) {
                //赋值给前端 默认显示出来即可
                jObj.put("bill", "session为空！");
                jObj.put("process", "NULL");
                jsonArray.put(jObj);
                return jsonArray;
            } else {
                //设置请求头
                httpget.addHeader(new BasicHeader("Cookie", "JSESSIONID=" + sessionId));

            }
        } else {

            // The HTML interface takes only key, com and nu, and sends no cookie header.
            httpUrl = url + "?key=" + id + "&com=" + URLEncoder.encode(companyCode, "UTF-8") + "&nu=" + URLEncoder.encode(waybillId, "UTF-8"); //物流公司使用代码 | 运单号
            httpget = new HttpGet(httpUrl);
        }


        // A new client is built for each call, and its connection manager is shut down in the
        // finally block below.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        //设置编码为 UTF-8
        String encode = "UTF-8";
        StringBuffer sb = new StringBuffer();
        BufferedReader bis = null;
        try {
            HttpResponse res = httpclient.execute(httpget); //执行请求


            HttpEntity entity = res.getEntity();


            // Lines are joined without separators, so line breaks in the body are dropped before
            // parsing.
            bis = new BufferedReader(new InputStreamReader(entity.getContent(), encode));
            String line = null;
            while ((line = bis.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            // The nested finally shuts the connection manager down even when closing the reader
            // throws.
            try {
                if (bis != null) {
                    bis.close();
                }
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
        }
        String responseStr = new String(sb.toString().getBytes(encode), "UTF-8"); //不管设置为什么编码，都保存为UTF-8.
        JSONArray jResult = new JSONArray();
        //判断返回信息格式

        //若不是 http://
        if (!responseStr.contains("http://")) {
            jObj = new JSONObject(responseStr);

            String status = jObj.optString("status");
            String message = jObj.optString("message"); //错误或者  正在查询 提示语
            // Status "0", "408" and "411" each return a single status row at once, with the text
            // in "bill". Status "2" and any other status go on to parse "data".
            if ("0".equals(status)) {

                //写入 process信息 错误信息
                jObj.put("process", "NULL");
                jObj.put("bill", message);
                jsonArray.put(jObj);
                return jsonArray;
            } else if ("408".equals(status)) {

                jObj.put("process", "0");
                jObj.put("bill", "验证码出错！");
                jsonArray.put(jObj);

                return jsonArray;
            } else if ("411".equals(status)) {

                jObj.put("process", "0");
                jObj.put("bill", "客户端错误：没有权限访问");
                jsonArray.put(jObj);
                return jsonArray;
            } else if ("2".equals(status)) {
                jObj.put("process", "0");
                jObj.put("bill", message);
                //若正在查询 继续执行
                jsonArray.put(jObj);
            }

            //解析快递信息
            JSONArray data = jObj.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {

                JSONObject jsonObj = new JSONObject();

                JSONObject obj = (JSONObject) data.get(i);
                // Each entry needs string fields "context" and "time", and getString throws when
                // either is missing.
                String context = obj.getString("context");
                String time = obj.getString("time");


                //拆分两段，前半段 date ， 后半段time
                String timeTemp = time.trim();
                String dataStr = "";
                String timeStr = "";
                if (!timeTemp.equals("")) { //不为空的情况，处理时间

                    // A trimmed time longer than 11 characters is split at spaces. For example,
                    // "yyyy-MM-dd HH:mm:ss" (19 characters) gives date "yyyy-MM-dd" and time
                    // "HH:mm:ss". Shorter values, such as a bare date, go whole into "data" with
                    // an empty "time".
                    if (timeTemp.length() > 11) { //处理为日期和时间分开 分开显示
                        String[] arr = time.split(" ");
                        dataStr = arr[0]; //日期
                        timeStr = arr[1]; //时分秒
                    } else {
                        dataStr = timeTemp;
                    }
                }
                // Each row puts the carrier text in "process", the date in "data" and the trimmed
                // waybill in "bill".
                jsonObj.put("process", context);
                jsonObj.put("data", dataStr); //日期
                jsonObj.put("time", timeStr); //时分秒
                jsonObj.put("bill", waybillId); //单号

                jResult.put(jsonObj);
            }

        }
        //如果是http 版本 拼个iframe节点返回
        else {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("process", "");
            // The body is HTML-escaped before it goes into the src attribute, and the frame has a
            // fixed size of 534 by 340.
            jsonObj.put("data", "<iframe name=\"kuaidi100\" src=\"" + StringEscapeUtils.escapeHtml(responseStr) + "\" " +
                    "width=\"534\" height=\"340\" marginwidth=\"0\" marginheight=\"0\" " +
                    "hspace=\"0\" vspace=\"0\" frameborder=\"0\" scrolling=\"no\"></iframe>");
            jsonObj.put("time", ""); //时分秒
            jsonObj.put("bill", waybillId); //单号

            jResult.put(jsonObj);
        }


        return jResult;


    }

}
