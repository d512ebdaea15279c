/*
 * Shared helpers for the exchange-API clients. execute turns a string map into name/value pairs,
 * sends them to a URL through the singleton HttpProtocolHandler, and reads the reply as a UTF-8
 * string. encSign and decSign wrap the EncryptUtils Des3 routines. Both take the key and IV as
 * UTF-8 bytes and use hex text on the wire, so a value produced by encSign is read back by decSign
 * given the same key and IV. getSysArgumentValue reads settings from one fixed system-argument
 * record, and setResultInfo builds a status/msg JSON object.
 */
package net.taltevan.isone.modules.exchangeapi.client;

import java.util.Map;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpProtocolHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpRequest;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpResponse;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpResultType;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * 提供公共方法
 *
 */
public class BaseHttpHandler {

    /**
     * One charset both encodes the outgoing parameters and decodes the response body, so request
     * and reply always agree.
     */
    private static String input_charset = "UTF-8";

    /**
     * 请求方法
     *
     * @param paramMap
     * @param goUrl
     * @return
     * @throws Exception
     */
    public static String execute(Map<String, String> paramMap, String goUrl) throws Exception {
        HttpProtocolHandler httpProtocolHandler = HttpProtocolHandler.getInstance();
        HttpRequest httpRequest = new HttpRequest(HttpResultType.STRING);
        httpRequest.setCharset(input_charset);
        httpRequest.setParameters(generatNameValuePair(paramMap));
        httpRequest.setUrl(goUrl);
        // A null response gives null, not an empty string; callers test with isNotBlank, so both
        // mean no data.
        HttpResponse response = httpProtocolHandler.execute(httpRequest);
        if (response == null) {
            return null;
        }
        return response.getStringResult(input_charset);
    }

    /**
     * Builds one pair per map entry, in the map's iteration order; the array is sized to the map,
     * so an empty map gives an empty array and a null value is carried into its pair as is.
     */
    private static NameValuePair[] generatNameValuePair(Map<String, String> properties) {
        NameValuePair[] nameValuePair = new NameValuePair[properties.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            nameValuePair[i++] = new NameValuePair(entry.getKey(), entry.getValue());
        }
        return nameValuePair;
    }

    /**
     * Des3加密
     *
     * @param appKey
     * @param code
     * @param iv
     * @return
     */
    protected static String encSign(String appKey, String code, String iv) {
        String encode = "";
        try {
            // Key, plaintext and IV are each taken as UTF-8 bytes, and the ciphertext is written
            // as lowercase hex so it can travel as a form parameter. Any failure inside the try,
            // including a null argument, is rethrown as IllegalStateException, which reaches the
            // caller's own catch.
            byte[] codeBytes = EncryptUtils.encryptDes3(appKey.getBytes("utf-8"),
                    code.toString().getBytes("utf-8"), iv.getBytes("utf-8"));
            encode = Hex.encodeHexString(codeBytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return encode;
    }

    /**
     * 解密
     *
     * @param appKey
     * @param code
     * @param iv
     * @return
     */
    protected static String decSign(String appKey, String code, String iv) {
        String decode = "";
        try {
            // Reverses encSign: the hex text is decoded first, so an odd-length or non-hex code
            // fails here. Any failure is printed and the method returns the empty string, which
            // callers treat as no result.
            byte[] decodeBytes = EncryptUtils.decryptDes3(appKey.getBytes("utf-8"),
                    Hex.decodeHex(code.toCharArray()), iv.getBytes("utf-8"));
            decode = new String(decodeBytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decode;
    }

    /**
     * 自定以消息
     *
     * @param status
     * @param msg
     * @return
     * @throws Exception
     */
    protected static JSONObject setResultInfo(String status, String msg) throws Exception {
        // Used for custom replies that carry only a status and a message.
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }


    /**
     * 从系统分配参数中取值
     *
     * @param argKey
     * @return
     * @throws Exception
     */
    protected static String getSysArgumentValue(String argKey) throws Exception {
        // Every key is read from the same record (head_merchant, col_sysargument_interaction), and
        // the lookup is issued on each call, so reading three keys makes three lookups.
        JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument_interaction");
        JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
        return SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, argKey);
    }

}
