/*
 * Buffers JSON values and posts them in batches as a single url-encoded form field to a statistics
 * collector. The constructor takes the base URL from system property dssUrl, falling back to a
 * system argument, and appends the path from getPath, which also picks new or legacy mode. add
 * posts automatically when the buffer reaches the batch size. flush posts the remainder, so
 * callers end with flush.
 */
package net.taltevan.isone.modules.order.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SendDataUtil {
    private String sendUrl;
    /**
     * Compared with ==, so a value of 0 or less never triggers an automatic post and everything
     * waits for flush.
     */
    private int sendDataNum;

    private JSONArray array;
    /**
     * Assigned only in getPath's legacy branch, and only for "order" and "product", which are
     * pluralized.
     */
    private String sendType;
    public boolean isNewDssSys =false;

    public SendDataUtil(String sendType,int perSendDataNum) {
        // Must run before the URL is built, since getPath also sets isNewDssSys and sendType,
        // which post reads.
        String path = getPath(sendType);
        String dssUrl = System.getProperty("dssUrl");
        if(StringUtils.isBlank(dssUrl)){
            //prop配置优先
            dssUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url");
        }
        // For type "order", legacy mode gives "/dss/order/add" and field "orders". New mode with
        // no thread mid gives "/collector/import/nobody/order/add".
        sendUrl = dssUrl + path;
        sendDataNum = perSendDataNum;
        array = new JSONArray();
    }

    /**
     * An empty buffer sends nothing, because post returns early on a zero-length array.
     */
    public void flush() {
        post(array);
        array = new JSONArray();
    }

    public void add(Object json) {
        if (json == null) {
            return;
        }
        array.put(json);
        // With a batch size of 100, the 100th add posts the batch and starts a fresh buffer.
        if (array.length() == sendDataNum) {
            post(array);
            array = new JSONArray();
        }
    }

    /**
     * An element that cannot be read passes null to add, which skips it.
     */
    public void add(JSONArray jsons) {
        if(jsons == null ){
            return;
        }
        for(int i=0;i< jsons.length();i++){
            Object obj = null;
            try {
                obj = jsons.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            add(obj);
        }
    }

    /**
     * The parameter shadows the buffer field. HTTP failures are printed and swallowed, the
     * response status is not checked, and the connection is always released.
     */
    public void post(JSONArray array) {
        if (array == null || array.length() == 0) {
            return;
        }
        HttpClient client = new HttpClient();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        NameValuePair pair = new NameValuePair();
        if (isNewDssSys) { //新版本
            pair.setName("objects");
        } else {
            pair.setName(sendType);
        }

       // The whole batch is serialized into one form value rather than one field per element.
       pair.setValue(array.toString());
       params.add(pair);

        UTF8PostMethod post = new UTF8PostMethod(sendUrl);
        NameValuePair[] emptyArray = new NameValuePair[0];
        post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
        post.setRequestBody(params.toArray(emptyArray));

        try {
            System.out.println("sending to ......" + sendUrl);
            client.executeMethod(post);
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            post.releaseConnection();
        }
    }

    private String getPath( String sendType) {
        isNewDssSys = MerchantSysArgumentUtil.isEnableNewDssSystem();
        String path = "";
        if(isNewDssSys){ //新版本
            // Read from the calling thread's local value; a blank value falls back to "nobody".
            String saasMid = MidThreadLocal.get();
            if (StringUtils.isBlank(saasMid)) {
                saasMid="nobody";
            }
            path = "/collector/import/"+saasMid+"/"+sendType+"/add";
        }else {
            path = "/dss/" + sendType + "/add";
            if ("order".equals(sendType)||"product".equals(sendType)) {
                this.sendType=sendType+"s";
            }
        }
        return path;
    }
}
