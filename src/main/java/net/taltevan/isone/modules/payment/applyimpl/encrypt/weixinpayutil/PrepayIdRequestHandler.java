/*
 * Posts the request parameters as one JSON object to the inherited gate URL and reads prepayid
 * from the JSON reply.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.TenpayHttpClient;

import org.json.JSONObject;

/**
 * 向微信平台提交订单package，取得prepayid
 */
public class PrepayIdRequestHandler extends ClientRequestHandler {

    public PrepayIdRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    /**
     * 以JSON提交参数（appkey除外）到gateUrl，返回应答的prepayid；失败时返回空串
     */
    public String sendPrepay() throws Exception {
        JSONObject jParams = new JSONObject();
        for (Map.Entry<String, String> e : getAllParameters().entrySet()) {
            // appkey is kept out of the posted JSON, as it is from the XML body.
            if (!"appkey".equals(e.getKey())) {
                jParams.put(e.getKey(), e.getValue());
            }
        }
        TenpayHttpClient httpClient = new TenpayHttpClient();
        httpClient.setTimeOut(5);
        httpClient.httpsPostMethod(getGateUrl(), jParams.toString().getBytes("UTF-8"), null);
        // A non-200 status or a blank body gives an empty string, a body that is not JSON throws,
        // and a JSON reply without prepayid also gives an empty string.
        if (httpClient.getResponseCode() != 200 || httpClient.getResContent().trim().length() == 0) {
            return "";
        }
        JSONObject jResult = new JSONObject(httpClient.getResContent());
        return jResult.optString("prepayid");
    }
}
