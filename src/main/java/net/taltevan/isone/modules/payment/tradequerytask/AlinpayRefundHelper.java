/*
 * Signs and sends a refund query to the payment gateway, and checks the signature on a line-based
 * refund response. buildRequest copies fields out of a JSON object and joins them into a sign
 * string through StringUtil, with the key appended last. It MD5-hashes that string and posts the
 * fields plus the digest as a form. It reports the outcome as a JSON object with "state" and
 * "msg". parseReturnDataResult splits a response into non-empty lines and treats the last line as
 * the signature. It verifies the remaining lines either by MD5 with the key or by RSA with a
 * certificate, picking the method from a character of the raw text.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.allinpay.ets.client.SecurityUtil;
import com.allinpay.ets.client.StringUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class AlinpayRefundHelper {

    /**
     * Any key missing from sParaTemp becomes an empty string through optString, so the request is
     * still signed and sent with blank fields. Errors are never thrown from the HTTP part; they
     * are folded into the returned "state"/"msg" pair.
     */
    public static JSONObject buildRequest(JSONObject sParaTemp) throws Exception {
        JSONObject jResult = new JSONObject();
        // Stays "ok" unless the non-200 branch or the catch block overwrites it.
        jResult.put("state", "ok");

        // 接口服务地址
        String postUrl = sParaTemp.optString("refundQueryActionUrl");
        // 版本号
        String version = sParaTemp.optString("refundQueryVersion");

        // 商户号
        String merchantId = sParaTemp.optString("merchantId");
        // 签名方式
        String signType = sParaTemp.optString("signType");
        //秘钥
        String key = sParaTemp.optString("signKey");

        // 交易单号
        String orderNo = sParaTemp.optString("orderNo");
        // 退款金额
        String refundAmount = sParaTemp.optString("refundAmount");
        // 退款时间
        String refundDatetime = sParaTemp.optString("refundDatetime");
        //商户自定义的退款凭证号
        String mchtRefundOrderNo = sParaTemp.optString("mchtRefundOrderNo");


        // 待签名字符串
        StringBuffer buffer = new StringBuffer();
        // The order of these calls fixes the order of fields in the sign source, so reordering
        // them changes signMsg even when every value is the same.
        StringUtil.appendSignPara(buffer, "version", version);
        StringUtil.appendSignPara(buffer, "signType", signType);
        StringUtil.appendSignPara(buffer, "merchantId", merchantId);
        StringUtil.appendSignPara(buffer, "orderNo", orderNo);
        StringUtil.appendSignPara(buffer, "refundAmount", refundAmount);
        StringUtil.appendSignPara(buffer, "refundDatetime", refundDatetime);
        StringUtil.appendSignPara(buffer, "mchtRefundOrderNo", mchtRefundOrderNo);
        // 拼装待签名字符串， 并在待签名字符串后拼接上密钥
        StringUtil.appendLastSignPara(buffer, "key", key);
        String signSrc = buffer.toString();
        // The digest is always MD5 here, whatever signType value is sent alongside it.
        String signMsg = SecurityUtil.MD5Encode(signSrc);

        String resultMsg = "";

        PostMethod postmethod = null;
        try {
            HttpClient httpclient = new HttpClient();  //工具类，发送请求。
            postmethod = new PostMethod(postUrl); //post请求方式，构建请求对象实例

            // 设置参数
            NameValuePair[] date = { new NameValuePair("merchantId", merchantId),
                    new NameValuePair("version", version), new NameValuePair("signType", signType),
                    new NameValuePair("orderNo", orderNo), new NameValuePair("refundAmount", refundAmount),
                    new NameValuePair("refundDatetime", refundDatetime),
                    new NameValuePair("mchtRefundOrderNo", mchtRefundOrderNo), new NameValuePair("signMsg", signMsg) };
            // 设置请求参数
            postmethod.setRequestBody(date);
            // 发送POST请求
            int responseCode = httpclient.executeMethod(postmethod);
            // Only exactly 200 counts as success; any other status, including other 2xx or
            // redirect codes, is reported as an error with the code in msg.
            if(responseCode == 200) {
                // 返回结果消息
                resultMsg = IOUtils.toString(postmethod.getResponseBodyAsStream(), "utf-8");
                jResult.put("msg", resultMsg);
            } else {
                jResult.put("state", "err");
                jResult.put("msg", "httpClient请求失败，错误代码："+responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "err");
            jResult.put("msg", e.getMessage());
            // The finally block still runs before this return, so the connection is released on
            // failure too.
            return jResult;
        } finally {
            // 断开连接
            if (postmethod != null) {
                postmethod.releaseConnection();
            }
        }
        return jResult;
    }

    /**
     * 返回退款信息非文件格式
     * @param resultMsg 返回信息
     * @param key　秘钥
     * @param certPath 证书路径
     * @return 验签通过时返回各行数据，否则返回 null
     */
    public static List<String> parseReturnDataResult(String resultMsg, String key, String certPath) {
        // The returned list holds every non-empty line, with the signature line still last. The
        // result is null when verification fails, when the type character is neither "0" nor "1",
        // or on any exception.
        String signTypeMsg = "";
        String fileAsString = "";
        String fileSignMsg = "";
        List<String> refundOrderList = new ArrayList<>();

        try {
            // 读取字符串
            BufferedReader fileReader = new BufferedReader(new StringReader(resultMsg));
            StringBuffer fileBuf = new StringBuffer();
            String lines;

            //读取整个返回字符串
            while((lines = fileReader.readLine()) != null) {
                // Blank lines are dropped, so the indexes below count only non-empty lines:
                // "A\n\nB\nS" gives [A, B, S].
                if(lines.length()>0){
                    refundOrderList.add(lines);
                }
            }
            fileReader.close();

            // 排除返回数据中签名类型和签名数据，并对返回数据进行拼接
            for (int i = 0; i < refundOrderList.size()-2; i++) {
                fileBuf.append(refundOrderList.get(i) + "\r\n");
            }
            fileBuf.append(refundOrderList.get(refundOrderList.size()-2));
            fileAsString = fileBuf.toString();
            fileSignMsg = refundOrderList.get(refundOrderList.size()-1);
            // The sign type is taken from the sixth character (index 5) of the raw response rather
            // than from a parsed line. A response shorter than six characters throws, which yields
            // null.
            signTypeMsg = String.valueOf(resultMsg.charAt(5)); //获取了签名类型

            boolean isVerified = false;
            //MD5验签处理
            if("0".equals(signTypeMsg)) {
                // 签名方式为 MD5
                String sourceString = fileAsString + "|" + key;
                // The MD5 check digests the signed text plus "|" and the key, then requires an
                // exact, case-sensitive match with the signature line.
                String fileMd5 = SecurityUtil.MD5Encode(sourceString);
                if(fileMd5.equals(fileSignMsg)) {
                    //验签成功
                    return refundOrderList;
                } else {
                    return null;
                }

            } else if("1".equals(signTypeMsg)) {
                // 签名方式为RSA
                // 将返回数据的MD5摘要与签名数据进行RSA验签
                String fileMd5String = SecurityUtil.MD5Encode(fileAsString);
                // The RSA check verifies the bytes of the MD5 hex string, in the platform default
                // charset, against the Base64-decoded signature line using the certificate at
                // certPath. The key is not used in this branch.
                isVerified = SecurityUtil.verifyByRSA(certPath, fileMd5String.getBytes(), Base64.decode(fileSignMsg));
                if(!isVerified) {
                    return null;
                } else {
                    return refundOrderList;
                }
            }
        } catch(Exception e) {
            // Malformed Base64, an unreadable certificate or a short response all end here as null
            // instead of an exception.
            return null;
        }
        // Reached only when the type character is neither "0" nor "1".
        return null;
    }
}
