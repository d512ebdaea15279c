/*
 * Subscribes one tracking number with the KuaiDi100 poll service so status updates are pushed back
 * to the shop, then records the result on the order. send reads the delivery merchant's configured
 * company code and optional endpoint URL. It stops early when the VIP flag is off, or when a
 * stored reply for the same order, company and number already has returnCode 200. Otherwise it
 * posts the receiver region, API key and a callback URL, caches the reply under the
 * getKuaiDi100ResultId key, writes an order log through addOrderLog, and appends the order id to
 * the list under the getKuaiDi100ByOrder key. The three key builders share the "logistics_"
 * prefix, so any code reading these keys must build them the same way.
 */
package net.taltevan.isone.modules.delivery.impl.kuaiDi100;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.delivery.PlatformDelMerchantUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KuaiDi100Util {

    /**
     * Key per company and tracking number, without the order; for example, com "sf" and nu "123"
     * give "logistics_sf_123".
     */
    public static String getKuaiDi100DataId(String com, String nu) {
        return "logistics_" + com + "_" + nu;
    }

    /**
     * Per-order key under which send caches the subscription reply; "o1", "sf", "123" give
     * "logistics_o1_sf_123_result".
     */
    public static String getKuaiDi100ResultId(String orderId, String com, String nu) {
        return "logistics_" + orderId + "_" + com + "_" + nu + "_result";
    }

    /**
     * Key of a list of order ids sharing one company and tracking number, so one waybill can be
     * traced back to several orders.
     */
    public static String getKuaiDi100ByOrder(String com, String nu) {
        return "logistics_" + com + "_" + nu + "_order";
    }

    /**
     * The id argument is a delivery merchant id, used to look up the company code and endpoint.
     * Lookup, HTTP and JSON failures propagate to the caller, but the finally block still closes
     * the reader and shuts down the client.
     */
    public static void send(String orderId, String number, String id) throws Exception {
        //进行是否是VIP判断
        boolean isVipKuaiDi100 = SysArgumentUtil.getSysArgumentBooleanValue("head_merchant", "col_sysargument", "isVipKuaiDi100");
        if (!isVipKuaiDi100) {
            return;
        }
        //获取快递100对应的快递公司
        BufferedReader bis = null;
        DefaultHttpClient httpclient = null;
        try {
            //快递公司编码
            String com = "";
            String from = "";//始发地
            String to = "";//目的地
            String url = "http://www.kuaidi100.com/poll";//快递100自有接口地址
            //获取配送商家参数
            JSONObject jDeliverMerchant = IsoneModulesEngine.delMerchantService.getDeliveryMerchantByDelMerchantId(id);
            JSONObject values = PlatformDelMerchantUtil.getParameters(jDeliverMerchant);
            JSONObject companyCode = values.optJSONObject("companyCode");
            if (companyCode != null) {
                com = companyCode.optString("defaultValue");
            }

            //判断是否是重复提交订阅申请
            String resultId = KuaiDi100Util.getKuaiDi100ResultId(orderId, com, number);
            // Only a cached reply with returnCode 200 counts as already subscribed; a missing
            // reply or any other code leads to a fresh submission.
            String resultStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(resultId);
            if (StringUtils.isNotBlank(resultStr)) {
                JSONObject result = new JSONObject(resultStr);
                if (200 == result.optInt("returnCode")) {
                    return;
                }
            }
            JSONObject urlJson = values.optJSONObject("url");
            if (urlJson != null && StringUtils.isNotBlank(urlJson.optString("defaultValue"))) {
                url = urlJson.optString("defaultValue");
            }
            //处理链接拼写错误情况
            url = url.trim();
            String scheme = url.length() >= 4 ? url.substring(0, 4) : url;
            if (!scheme.equals("http")) {
                url = "http://" + url;
            }

            //获取订单信息，主要是收货地址
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
            JSONObject deliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
            if (deliveryInfo != null) {
                // Region names are joined with spaces and the top level is dropped; the
                // destination stays empty when the order has no delivery info.
                to = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(deliveryInfo.optString("regionId"), "col_region", " ");
            }
            //获取商城地址
            String jWebUrl = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "webUrl").optString("value").trim();
            //获取API KEY(这是快递100的KEY是订阅的时候需要用到的)
            String kuaidiKey = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "vipKuaiDi100Key").trim();
            //获取自定义的KEY（用于区别同一订单多次订阅，订阅完，string回调就是这个key）
            String myKey = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "myVipKuaiDi100Key").trim();

            JSONObject param = new JSONObject();
            param.put("company", com);
            param.put("number", number);
            param.put("from", from);
            param.put("to", to);
            param.put("key", kuaidiKey);
            JSONObject parameters = new JSONObject();
            // myKey travels as callbackid, so pushes coming back to kuaidi100.jsp can be told
            // apart when one order is subscribed more than once.
            parameters.put("callbackurl", jWebUrl + "/interface/kuaidi/kuaidi100.jsp?callbackid=" + myKey);
            param.put("parameters", parameters);
            //发送请求
            httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            // The service expects a form field "param" holding the JSON, plus schema=json, encoded
            // as UTF-8.
            nvps.add(new BasicNameValuePair("param", param.toString()));
            nvps.add(new BasicNameValuePair("schema", "json"));
            httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();//响应状态
            String message = "";
            if (statusCode == 200) {
                String encode = "UTF-8";
                bis = new BufferedReader(new InputStreamReader(entity.getContent(), encode));
                StringBuffer sb = new StringBuffer();
                String line = null;
                while ((line = bis.readLine()) != null) {
                    sb.append(line);
                }
                bis.close();
                // Encoding and decoding both use UTF-8, so this round trip returns the same text.
                String responseStr = new String(sb.toString().getBytes(encode), "UTF-8");
                //如果结果不为空
                JSONObject jObj = new JSONObject(responseStr);
                if (jObj != null) {
                    // The whole reply is stored whatever its code, which is why the duplicate
                    // check above has to test returnCode rather than the mere presence of a reply.
                    StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(resultId, jObj.toString());
                }
                boolean result = jObj.optBoolean("result");
                // A false result adds a failure prefix, which combines with the code text below.
                if (!result) {
                    message += "失败、";
                }
                int returnCode = jObj.optInt("returnCode");
                // The API key is removed before param is appended to the error messages, keeping
                // it out of the order log.
                param.remove("key");
                switch (returnCode) {
                    case 200:
                        message += "提交成功";
                        break;
                    case 500:
                        message += "服务器错误";
                        message += param.toString();
                        break;
                    case 600:
                        message += "您不是合法的订阅者";
                        message += param.toString();
                        break;
                    case 700:
                        message += "不支持的快递公司";
                        message += param.toString();
                        break;
                    case 701:
                        message += "拒绝订阅的快递公司";
                        message += param.toString();
                        break;
                    // Other codes leave the message as just the failure prefix, or empty when
                    // result was true.
                    default:
                }
            } else {
                // On a non-200 HTTP status nothing is cached, so the next call submits again.
                message = "网络问题，请与管理员联系";
            }
            if (entity != null) {
                // Consuming the entity releases the connection before the client is shut down.
                entity.consumeContent();
            }
            //增加订单日志
            addOrderLog(orderId, message);
            //把这个订单加到当前物流公司、单号队列上
            StaticPigeonEngine.pigeon.getListFactory().getList(getKuaiDi100ByOrder(com, number), true).add(new SortListObject(orderId, orderId));
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (httpclient != null) {
                // Each call creates its own client, so its connection manager is shut down here on
                // every path.
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 记录日志
     *
     * @param orderId
     * @param message
     * @throws Exception
     */
    private static void addOrderLog(String orderId, String message) throws Exception {
        // Logged as system user u_0 from localhost with type OLT126; old and new values stay empty
        // because no field changes.
        JSONObject jUpdateStateLog = new JSONObject();
        jUpdateStateLog.put("ip", "localhost");
        jUpdateStateLog.put("userId", "u_0");
        jUpdateStateLog.put("realName", "u_0");
        jUpdateStateLog.put("time", String.valueOf(System.currentTimeMillis()));
        jUpdateStateLog.put("description", "商城提交快递100查询申请" + "->" + message);
        jUpdateStateLog.put("oldValue", "");
        jUpdateStateLog.put("newValue", "");
        IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT126, jUpdateStateLog);
    }
}
