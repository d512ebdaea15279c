/* Stand-in for the Fivestars (UCenter) BBS client (not served by Maven Central): only the members this project calls. */
package com.fivestars.interfaces.bbs.client;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Calls the UCenter server named by uc_client.properties on the class path (UC_API, UC_KEY,
 * UC_APPID): POST UC_API/index.php with m, a and the arguments sealed with UC_KEY (the UCenter
 * "authcode" cipher). The server's answer text is returned as it is.
 */
public class Client {
    public String uc_user_register(String username, String password, String email) throws Exception {
        return call("user", "register", "username=" + enc(username) + "&password=" + enc(password) + "&email=" + enc(email));
    }

    public String uc_user_edit(String username, String oldpw, String newpw, String email, int ignoreoldpw,
                               String questionid, String answer) throws Exception {
        return call("user", "edit", "username=" + enc(username) + "&oldpw=" + enc(oldpw) + "&newpw=" + enc(newpw)
                + "&email=" + enc(email) + "&ignoreoldpw=" + ignoreoldpw + "&questionid=" + enc(questionid)
                + "&answer=" + enc(answer));
    }

    public String uc_user_delete(String uid) throws Exception {
        return call("user", "delete", "uid=" + enc(uid));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private String call(String module, String action, String args) throws Exception {
        Properties cfg = config();
        String input = authcode(args + "&agent=&time=" + System.currentTimeMillis() / 1000, cfg.getProperty("UC_KEY", ""));
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("m", module));
        form.add(new BasicNameValuePair("a", action));
        form.add(new BasicNameValuePair("inajax", "2"));
        form.add(new BasicNameValuePair("input", input));
        form.add(new BasicNameValuePair("appid", cfg.getProperty("UC_APPID", "")));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(cfg.getProperty("UC_API") + "/index.php");
            post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            return EntityUtils.toString(client.execute(post).getEntity(), "UTF-8").trim();
        }
    }

    /** The settings of uc_client.properties on the class path (the UCenter stand-in reads UC_KEY from it too). */
    public static Properties config() throws Exception {
        Properties cfg = new Properties();
        try (InputStream in = Client.class.getResourceAsStream("/uc_client.properties")) {
            if (in == null) throw new Exception("uc_client.properties not found on the class path");
            cfg.load(in);
        }
        return cfg;
    }

    /** The UCenter authcode cipher, encoding direction, no expiry. */
    static String authcode(String text, String ucKey) throws Exception {
        String key = DigestUtils.md5Hex(ucKey);
        String md5Time = DigestUtils.md5Hex(String.valueOf(System.nanoTime()));
        String keyc = md5Time.substring(md5Time.length() - 4);
        byte[] data = ("0000000000" + DigestUtils.md5Hex(text + DigestUtils.md5Hex(key.substring(16, 32))).substring(0, 16) + text).getBytes("UTF-8");
        return keyc + Base64.getEncoder().encodeToString(crypt(key, keyc, data)).replace("=", "");
    }

    /** The text that authcode sealed with ucKey, or null where its check does not hold. */
    public static String authdecode(String code, String ucKey) throws Exception {
        String key = DigestUtils.md5Hex(ucKey);
        String keyc = code.substring(0, 4);
        String s = new String(crypt(key, keyc, Base64.getDecoder().decode(code.substring(4))), "UTF-8");
        String text = s.length() < 26 ? "" : s.substring(26);
        boolean ok = s.length() >= 26 && s.substring(10, 26).equals(DigestUtils.md5Hex(text + DigestUtils.md5Hex(key.substring(16, 32))).substring(0, 16));
        return ok ? text : null;
    }

    /** The cipher's stream (keyed by md5(UC_KEY) and keyc) over data, the same both ways. */
    private static byte[] crypt(String key, String keyc, byte[] data) throws Exception {
        String keya = DigestUtils.md5Hex(key.substring(0, 16));
        byte[] cryptkey = (keya + DigestUtils.md5Hex(keya + keyc)).getBytes("US-ASCII");
        int[] box = new int[256];
        for (int i = 0; i < 256; i++) box[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + box[i] + cryptkey[i % cryptkey.length]) % 256;
            int t = box[i]; box[i] = box[j]; box[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int i = 0, a = 0, j = 0; i < data.length; i++) {
            a = (a + 1) % 256;
            j = (j + box[a]) % 256;
            int t = box[a]; box[a] = box[j]; box[j] = t;
            out[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
        }
        return out;
    }
}
