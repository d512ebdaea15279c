package net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil;

import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.TenpayHttpClient;

/**
 * 向微信支付网关POST XML，并把应答XML解析为Map
 */
public class WxNativePayHttpClient {

    /**
     * 提交xml到url，返回解析后的应答；通信失败时返回null
     */
    public static Map callHttpPost(String url, String xml) {
        try {
            TenpayHttpClient httpClient = new TenpayHttpClient();
            httpClient.httpsPostMethod(url, xml.getBytes("UTF-8"), null);
            if (httpClient.getResponseCode() != 200) {
                return null;
            }
            return doXMLParse(httpClient.getResContent());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 把<xml><a>1</a></xml>解析为{a=1}
     */
    public static Map<String, String> doXMLParse(String xml) throws Exception {
        return ClientResponseHandler.parseXml(xml);
    }
}
