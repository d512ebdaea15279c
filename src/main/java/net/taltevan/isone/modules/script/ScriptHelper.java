/*
 * Provides calls for script code: reading and saving JSON objects by id through the pigeon flex
 * object factory, posting form fields over HTTP, and computing MD5 hex digests.
 * ShowScriptResultUtil places the single instance in each new script engine's global scope under
 * the name helper, so these public methods are what running scripts can reach.
 */
package net.taltevan.isone.modules.script;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScriptHelper {
    private static ScriptHelper instance = new ScriptHelper();
    private ScriptHelper () {

    }
    public static ScriptHelper getInstance() {
        return instance;
    }

    /**
     * A blank id or blank stored content yields an empty JSONObject rather than null, so callers
     * can read fields without a null check; malformed content makes the JSONObject constructor
     * throw.
     */
    public JSONObject getObj(String objId) throws Exception{
        if (StringUtils.isBlank(objId)) {
            return new JSONObject();
        }
        String content = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(objId);
        if (StringUtils.isBlank(content)) {
            return new JSONObject();
        }
        return new JSONObject(content);
    }

    public List<JSONObject> getObjList(List<String> objIdList) throws Exception{
        if (null == objIdList || objIdList.size() == 0) {
            return new ArrayList<JSONObject>();
        }
        List<String> contentsList = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContents(objIdList);

        if (null == contentsList || contentsList.size() == 0) {
            return new ArrayList<JSONObject>();
        }
        List<JSONObject> objList = new ArrayList<JSONObject>(contentsList.size());
        // Blank contents are skipped, so the returned list can be shorter than the id list and its
        // positions need not line up with the ids.
        for(String contentTemp : contentsList) {
            if (StringUtils.isBlank(contentTemp)) {
                continue;
            }
            objList.add(new JSONObject(contentTemp));
        }
        return objList;
    }

    public void updateObj(String objId, JSONObject jObj) throws Exception{
        if (null == objId) {
            return;
        }
        // A null JSON object is saved as null content, while a null id returns without saving
        // anything.
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(objId, (jObj == null) ? null: jObj.toString());
    }

    public String doHttpPost(String actionURL, JSONObject jKey2Value, int conTimeOut, int readTimeout) throws Exception{
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only entries whose value is non-blank become form fields; for example {a:"1", b:""}
        // posts just a=1. Values are read with optString, so non-string values are sent in their
        // string form.
        if (null != jKey2Value && jKey2Value.length() > 0) {
            JSONArray jKeyArray = jKey2Value.names();
            NameValuePair nameValuePair = null;
            String key = null;
            String value = null;
            int length = jKeyArray.length();
            for (int i = 0; i < length; ++i) {
                key = jKeyArray.optString(i);
                value = jKey2Value.optString(key);
                if (StringUtils.isNotBlank(value)) {
                    nameValuePair = new NameValuePair();
                    nameValuePair.setName(key);
                    nameValuePair.setValue(value);
                    params.add(nameValuePair);
                }
            }
        }
        UTF8PostMethod post = null;
        String postResult = null;
        HttpClient client = new HttpClient();
        try {
            NameValuePair[] emptyParams = new NameValuePair[0];
            post = new UTF8PostMethod(actionURL);
            post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
            post.setRequestBody(params.toArray(emptyParams));
            client.getHttpConnectionManager().getParams().setConnectionTimeout(conTimeOut);
            client.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);
            client.executeMethod(post);
            postResult = post.getResponseBodyAsString();
        } finally {
            if (post != null) {
                try {
                    post.releaseConnection();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return postResult;
    }

    /**
     * Hashes the UTF-8 bytes of s and hex-encodes them through Md5Service.byte2hex; any failure,
     * including a null s, is printed and yields an empty string.
     */
    public static String md5String(String s) {
        String sDigest = "";
        try {
            MessageDigest md = MessageDigest
                    .getInstance("MD5");
            md.update((s).getBytes("UTF-8"));
            byte[] d = md.digest();
            sDigest = Md5Service.byte2hex(d);
        } catch (Exception ex) {
            {
                System.out.println(ex.toString());
            }
            sDigest = "";
        }

        return sDigest;
    }
}
