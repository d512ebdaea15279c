/*
 * Builds SDK clients from four connection values and downloads the bytes behind a URL. The
 * no-argument jdclient() reads the values through getSysArgumentValue, which maps the stored
 * system arguments onto the keys dataUrl, access_token, appKey and appSecret. The overload taking
 * a shop object reads the same four keys, so a shop object and the system settings share one
 * shape. getImageUrl stands apart from the client code.
 */
package net.taltevan.thirdinterface.jingdong.util;

import com.jd.open.api.sdk.DefaultJdClient;
import com.jd.open.api.sdk.JdClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.json.JSONObject;

public class JdUtils {
    /**
     * Settings are read again on every call; nothing is cached.
     */
    public static JdClient jdclient() throws Exception{
        JSONObject jSysValue = JdUtils.getSysArgumentValue();
        // optString gives an empty string for a missing key, so a client is still constructed when
        // no settings are stored.
        String url = jSysValue.optString("dataUrl");
        String accessToken = jSysValue.optString("access_token");
        String appkey = jSysValue.optString("appKey");
        String appSecret = jSysValue.optString("appSecret");
        return new DefaultJdClient(url, accessToken, appkey, appSecret);
    }
    /**
     * Only a null shop falls back; a non-null shop is used alone, and any key it lacks becomes an
     * empty string rather than the system value.
     */
    public static JdClient jdclient(JSONObject jShop) throws Exception{
        if(jShop == null){
            // fall back to the system-wide JD settings
            return jdclient();} else {
            String url = jShop.optString("dataUrl");
            String accessToken = jShop.optString("access_token");
            String appkey = jShop.optString("appKey");
            String appSecret = jShop.optString("appSecret");
            return new DefaultJdClient(url, accessToken, appkey, appSecret);
        }
    }


    public static JSONObject getSysArgumentValue() throws Exception{
        JSONObject jValue = new JSONObject();
        // The argument is looked up by two fixed keys; a null result leaves the returned object
        // empty.
        JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant", "col_sysargument_interaction");
        if (jArgument != null) {
            JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
            // The stored names jdUrl, jdAccesstoken, jdAppKey and jdAppSecret are renamed below to
            // the keys both jdclient overloads read.
            String jdUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "jdUrl");
            String jdAccesstoken = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "jdAccesstoken");
            String jdAppkey = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "jdAppKey");
            String jdAppsecret = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "jdAppSecret");

            jValue.put("dataUrl", jdUrl);
            jValue.put("access_token", jdAccesstoken);
            jValue.put("appKey", jdAppkey);
            jValue.put("appSecret", jdAppsecret);
        }
        return  jValue;
    }

    /**
     * Reads the whole stream into memory and returns null on any failure, such as a malformed URL
     * or an I/O error, so callers must check for null.
     */
    public static byte[] getImageUrl(String imageUrl){
        byte[] buffer = null;
        InputStream inputStream = null;
        ByteArrayOutputStream os = null;
        try{
            URL url = new URL(imageUrl);
            inputStream = url.openStream();
            os = new ByteArrayOutputStream();
            int len = -1;
            buffer = new byte[2048];
            // read returns -1 only at end of stream; a read of 0 bytes writes nothing and the loop
            // continues.
            while((len = inputStream.read(buffer)) >= 0){
                os.write(buffer,0,len);
            }
            // buffer is reused: first as a 2048-byte read chunk, then replaced by the complete
            // content.
            buffer = os.toByteArray();
        }catch (Exception e){
            e.printStackTrace();
            // The finally block still runs after this return, so both streams are closed on the
            // failure path too.
            return null;
        }finally {
            // Errors while closing are ignored so they cannot replace the returned bytes or the
            // null from the catch.
            if(os != null){
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                }
            }
            if(inputStream != null){
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                }
            }
        }
        return buffer;
    }
}
