/*
 * Keeps three lookup mappings in the pigeon object store, each a small JSON object under a key
 * built from the lookup value: app key to app id, access-token string to token record id, and app
 * id plus merchant id to token record id. Each save overwrites its mapping unconditionally. Each
 * reset clears a mapping only when it still points to the given id, so clearing with a stale id
 * leaves a newer mapping in place. All reads go through getObject, which treats blank content as
 * no mapping.
 */
package net.taltevan.isone.openapi.app.impl;

import net.taltevan.isone.openapi.app.ICode2AuthAppService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2AuthAppService implements ICode2AuthAppService {

    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getAppKey2AppIdKey(String appKey) throws Exception {
        // For example app key "k1" is stored under "k1_AppKey2AppId".
        return appKey + "_AppKey2AppId";
    }

    @Override
    public String getAppIdByAppKey(String appKey) throws Exception {
        JSONObject jObj = getAppKey2AppIdObject(appKey);
        if (jObj == null) {
            return null;
        }
        // optString returns an empty string when the stored object lacks appId, so callers can
        // receive "" rather than null.
        return jObj.optString("appId");
    }

    @Override
    public JSONObject getAppKey2AppIdObject(String appKey) throws Exception {
        if (StringUtils.isBlank(appKey)) {
            return null;
        }
        String id = getAppKey2AppIdKey(appKey);
        return getObject(id);
    }

    @Override
    public void saveAppKey2AppId(String appId, String appKey) throws Exception {
        // If either value is blank the write is skipped and any existing mapping stays as it was.
        if(StringUtils.isBlank(appId)|| StringUtils.isBlank(appKey)){
            return;
        }

        String id = getAppKey2AppIdKey(appKey);
        JSONObject obj=new JSONObject();
        obj.put("appId",appId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetAppKey2AppId(String appId, String appKey) throws Exception {
        if(StringUtils.isBlank(appKey)){
            return ;
        }
        JSONObject jObject = getAppKey2AppIdObject(appKey);
        if(jObject==null){
            return;
        }
        String curAppId = jObject.optString("appId");
        // Clearing happens only on a match with the stored value; a null appId never equals that
        // string, so nothing is cleared.
        if(curAppId.equals(appId)){
            String id = getAppKey2AppIdKey(appKey);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }


    public String getAccessToken2AccessTokenIdKey(String access_token) throws Exception {
        return access_token + "_AccessToken2AccessTokenId";
    }

    @Override
    public String getAccessTokenIdByAccessToken(String access_token) throws Exception {
        JSONObject jObj = getAccessToken2AccessTokenIdObject(access_token);
        if (jObj == null) {
            return null;
        }
        // As with app ids, a stored object without accessTokenId yields "" rather than null.
        return jObj.optString("accessTokenId");
    }

    @Override
    public JSONObject getAccessToken2AccessTokenIdObject(String access_token) throws Exception {
        if (StringUtils.isBlank(access_token)) {
            return null;
        }
        String id = getAccessToken2AccessTokenIdKey(access_token);
        return getObject(id);
    }

    @Override
    public void saveAccessToken2AccessTokenId(String accessTokenId, String access_token) throws Exception {
        // If either value is blank the write is skipped and any existing mapping stays as it was.
        if(StringUtils.isBlank(accessTokenId)|| StringUtils.isBlank(access_token)){
            return;
        }

        String id = getAccessToken2AccessTokenIdKey(access_token);
        JSONObject obj=new JSONObject();
        obj.put("accessTokenId",accessTokenId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetAccessToken2AccessTokenId(String accessTokenId, String access_token) throws Exception {
        if(StringUtils.isBlank(access_token)){
            return ;
        }
        JSONObject jObject = getAccessToken2AccessTokenIdObject(access_token);
        if(jObject==null){
            return;
        }
        String curAccessTokenId = jObject.optString("accessTokenId");
        // The token mapping is cleared only if it still names this record id, the same guard used
        // for app keys.
        if(curAccessTokenId.equals(accessTokenId)){
            String id = getAccessToken2AccessTokenIdKey(access_token);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }


    public String getAppId2AccessTokenIdKey(String appId, String merchantId) throws Exception {
        // For example appId "authApp_7" and merchantId "m1" give
        // "authApp_7_m1_AppId2AccessTokenId".
        return appId + "_" + merchantId + "_AppId2AccessTokenId";
    }
    
    @Override
    public String getAccessTokenIdByAppId(String appId, String merchantId) throws Exception {
        JSONObject jObj = getAppId2AccessTokenIdObject(appId, merchantId);
        if(jObj==null){
            return null;
        }
        return jObj.optString("accessTokenId");
    }
    
    @Override
    public JSONObject getAppId2AccessTokenIdObject(String appId, String merchantId) throws Exception {
        // Both parts of the key are required; if either is blank there is no lookup.
        if(StringUtils.isBlank(appId) || StringUtils.isBlank(merchantId)){
            return null;
        }
        String id = getAppId2AccessTokenIdKey(appId,merchantId);
        return getObject(id);
    }

    @Override
    public void saveAppId2AccessTokenId(String accessTokenId, String appId, String merchantId) throws Exception {
        if(StringUtils.isBlank(accessTokenId)
                || StringUtils.isBlank(appId)
                || StringUtils.isBlank(merchantId)){
            return;
        }

        String id = getAppId2AccessTokenIdKey(appId,merchantId);
        JSONObject obj=new JSONObject();
        obj.put("accessTokenId",accessTokenId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetAppId2AccessTokenId(String accessTokenId, String appId, String merchantId) throws Exception {
        // Both key parts must be present here, while a blank accessTokenId only fails the match
        // below.
        if(StringUtils.isBlank(appId)|| StringUtils.isBlank(merchantId)){
            return ;
        }

        JSONObject jObject = getAppId2AccessTokenIdObject(appId,merchantId);
        if(jObject==null){
            return;
        }

        String curAccessTokenId = jObject.optString("accessTokenId");
        if(curAccessTokenId.equals(accessTokenId)){
            String id = getAppId2AccessTokenIdKey(appId,merchantId);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }
    

    private JSONObject getObject(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Missing or blank content reads as no mapping, so the getters return null instead of
        // parsing an empty string.
        if(StringUtils.isBlank(s)){
            return null;
        }
        return new JSONObject(s);
    }
}
