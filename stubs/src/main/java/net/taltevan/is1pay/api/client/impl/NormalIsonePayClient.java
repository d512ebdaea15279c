/* Stand-in for the maker's is1pay API library (not served by any registry): only the members this project calls. */
package net.taltevan.is1pay.api.client.impl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.is1pay.api.bean.OnlineChargeOrder;
import net.taltevan.is1pay.api.bean.ResultStatus;
import net.taltevan.pigeon.util.CommonTools;

/**
 * Client of the is1pay billing service (not rebuilt): the order, as JSON sealed with 3DES under
 * the app key, goes to the charge URL; the service's answer is read as the ResultStatus. Nothing
 * here reports a charge as done unless the service answers so.
 */
public class NormalIsonePayClient {
    public ResultStatus doCharge(String chargeUrl, OnlineChargeOrder order, String merchantId, String appKey, String appId) throws Exception {
        String iv = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
        byte[] code = EncryptUtils.encryptDes3(appKey.getBytes("utf-8"), CommonTools.beanToJson(order), iv.getBytes("utf-8"));
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("merchantId", merchantId));
        form.add(new BasicNameValuePair("appId", appId));
        form.add(new BasicNameValuePair("iv", iv));
        form.add(new BasicNameValuePair("code", Hex.encodeHexString(code)));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(chargeUrl);
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            return CommonTools.bytesToBean(EntityUtils.toByteArray(client.execute(post).getEntity()), ResultStatus.class);
        }
    }
}
