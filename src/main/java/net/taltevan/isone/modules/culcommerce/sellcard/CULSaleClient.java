/*
 * Calls the CUL card-sale interface with one HTTP GET and turns the reply into a small status/msg
 * JSON object. doSendGet signs the config values with MD5 and builds the query string. It sends
 * the request through HttpUtil, then lets parseReturnInfo unwrap the nested JSON reply. Status
 * codes are "0" for success, "-1" for a null config, "-2" for a blank reply, "-3" for a reply
 * whose code is not "00", and "-4" for an IOException. A log buffer is collected along the way and
 * written in the finally block.
 */
package net.taltevan.isone.modules.culcommerce.sellcard;

import java.io.IOException;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class CULSaleClient {

    public static JSONObject doSendGet(CULConfig config) throws Exception {
        if (config == null) {
            return setResultInfo("-1", "参数不能为空");
        }
        StringBuffer bufferLogs = new StringBuffer();
        try {

            bufferLogs.append("【^-^】调用银商卡售卖开始\n");
            // 拼接后做MD5签名（32位）
            String[] values = new String[]{config.getIssuerId(), config.getMerId(), config.getTotalAmount(), config.getTotalPayAmount(), config.getBillNo(), config.getBuyerMobile(), config.getCardNum(), config.getProductInfo(), config.getPn(), config.getPrivateKey()};
            // 日志中不记录末尾的密钥
            bufferLogs.append("【^-^】签名明文为:" + StringUtils.join(values, "", 0, values.length - 1) + "\n");
            // md5Hex yields 32 lowercase hex characters, upper-cased here before being sent as
            // mac.
            String mac = DigestUtils.md5Hex(StringUtils.join(values)).toUpperCase();
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append(config.getGateway()).append("?");
            urlBuffer.append("issuerId").append("=").append(config.getIssuerId()).append("&");
            urlBuffer.append("merId").append("=").append(config.getMerId()).append("&");
            urlBuffer.append("totalAmount").append("=").append(config.getTotalAmount()).append("&");
            urlBuffer.append("totalPayAmount").append("=").append(config.getTotalPayAmount()).append("&");
            urlBuffer.append("billNo").append("=").append(config.getBillNo()).append("&");
            urlBuffer.append("cardNum").append("=").append(config.getCardNum()).append("&");
            urlBuffer.append("buyerMobile").append("=").append(config.getBuyerMobile()).append("&");
            urlBuffer.append("productInfo").append("=").append(config.getProductInfo()).append("&");
            urlBuffer.append("pn").append("=").append(config.getPn()).append("&");
            urlBuffer.append("type").append("=").append(config.getType()).append("&");
            urlBuffer.append("channel").append("=").append(config.getChannel()).append("&");
            urlBuffer.append("buyChannel").append("=").append(config.getBuyChannel()).append("&");
            urlBuffer.append("mac").append("=").append(mac);
            // The logged URL includes the mac but not the private key, which never appears in the
            // query string.
            bufferLogs.append("【^-^】请求Url为:" + urlBuffer.toString() + "\n");
            HttpGet httpget = new HttpGet(urlBuffer.toString());
            String result = HttpUtil.doGet(httpget);
            bufferLogs.append("【^-^】售卖接口响应结果为:" + result + "\n");
            if (StringUtils.isBlank(result)) {
                return setResultInfo("-2", "返回参数为空");
            }
            JSONObject jResult = parseReturnInfo(result);
            // A "-1" from parseReturnInfo (remote code not "00") is reported to the caller as "-3"
            // with the remote msg.
            if (!StringUtils.equals("0", jResult.optString("status"))) {
                return setResultInfo("-3",jResult.optString("msg"));
            }
            JSONObject jPrepayCardTransBean = jResult.optJSONObject("prepayCardTransBean");
            JSONObject jResultInfo = setResultInfo("0", "售卖卡成功");
            jResultInfo.put("prepayCardTransBean", jPrepayCardTransBean);
            bufferLogs.append("【^-^】返回结果为:" + jResultInfo.toString() + "\n");
            return jResultInfo;
        } catch (IOException e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】调用售卖接口异常:"+e.getMessage() + "\n");
            return setResultInfo("-4", "调用售卖接口异常:" + e.getMessage());
        } finally {
            try {
                bufferLogs.append("【^-^】调用银商卡售卖结束\n");
                // Runs on every path once the try is entered; a logging failure is printed and
                // swallowed so it cannot replace the result or exception.
                IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_products_payDataReturn", bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Treats code "00" as success and rebuilds the reply's nested JSON. prepayCardTransBean
     * arrives as a JSON string, and cardTransInfoArray inside it is a string holding an array of
     * strings, so each element is parsed into an object and put back under the same key.
     */
    private static JSONObject parseReturnInfo(String result) throws Exception {
        JSONObject jResult = new JSONObject(result);
        String code = jResult.optString("code");
        if (!StringUtils.equals("00", code)) {
            return setResultInfo("-1", jResult.optString("msg"));
        }

        String prepayCardTransBean = jResult.optString("prepayCardTransBean");
        // A missing prepayCardTransBean gives an empty string, which the JSONObject constructor
        // rejects with an exception that propagates out of doSendGet.
        JSONObject jPrepayCardTransBean = new JSONObject(prepayCardTransBean);
        String cardTransInfoArray = jPrepayCardTransBean.optString("cardTransInfoArray");

        JSONArray jCardTransInfoArray = new JSONArray();
        JSONArray jCardTransInfoArrayTemp = new JSONArray(cardTransInfoArray);
        for (int i = 0; i < jCardTransInfoArrayTemp.length(); i++) {
            String cardTransInfo = jCardTransInfoArrayTemp.optString(i);
            JSONObject jCardTransInfo = new JSONObject(cardTransInfo);
            jCardTransInfoArray.put(jCardTransInfo);
        }
        jPrepayCardTransBean.put("cardTransInfoArray", jCardTransInfoArray);
        JSONObject jResultInfo = setResultInfo("0", "");
        jResultInfo.put("prepayCardTransBean", jPrepayCardTransBean);
        return jResultInfo;
    }

    /**
     * Builds the {status, msg} pair that every return path of doSendGet starts from.
     */
    private static JSONObject setResultInfo(String status, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("status", status);
        jResult.put("msg", msg);
        return jResult;
    }
}
