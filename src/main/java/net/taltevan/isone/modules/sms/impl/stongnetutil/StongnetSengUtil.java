package net.taltevan.isone.modules.sms.impl.stongnetutil;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP form client of the Stongnet SMS gateway, which takes GBK text.
 */
public class StongnetSengUtil {

    /**
     * Posts the form body as it is and returns the reply text, e.g. "result=0&smsid=5".
     */
    public static String postSend(String url, String param) throws Exception {
        HttpPost post = new HttpPost(url);
        StringEntity entity = new StringEntity(param, "GBK");
        entity.setContentType("application/x-www-form-urlencoded");
        post.setEntity(entity);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            return EntityUtils.toString(client.execute(post).getEntity(), "GBK");
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Percent-encodes every GBK byte of the text as %XX, so it can go into the form body as is.
     */
    public static String paraTo16(String str) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (byte b : str.getBytes("GBK")) {
            sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
