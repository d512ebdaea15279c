package net.taltevan.isone.modules.sms.impl.emay;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

/**
 * HTTP client of the EMay SMS gateway. Each action takes a form body and answers
 * &lt;response&gt;&lt;error&gt;code&lt;/error&gt;&lt;message&gt;text&lt;/message&gt;&lt;/response&gt;,
 * where error 0 is success. A failed request gives -1.
 */
public class EMaySDKHttpUtil {

    public static int sendSMS(String url, String param) {
        return sendRequest(url, param);
    }

    /**
     * The error code of the reply, or -1 when the request or the reply failed.
     */
    public static int sendRequest(String url, String param) {
        try {
            return Integer.parseInt(read(post(url, param), "error").trim());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The balance text of the reply when its error is 0, otherwise the error code as text.
     */
    public static String getBalance(String url, String param) {
        try {
            Document doc = post(url, param);
            String error = read(doc, "error").trim();
            return "0".equals(error) ? read(doc, "message").trim() : error;
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
    }

    private static Document post(String url, String param) throws Exception {
        HttpPost post = new HttpPost(url);
        StringEntity entity = new StringEntity(param, "UTF-8");
        entity.setContentType("application/x-www-form-urlencoded");
        post.setEntity(entity);
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            byte[] body = EntityUtils.toByteArray(client.execute(post).getEntity());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    private static String read(Document doc, String tag) {
        return doc.getElementsByTagName(tag).item(0).getTextContent();
    }
}
