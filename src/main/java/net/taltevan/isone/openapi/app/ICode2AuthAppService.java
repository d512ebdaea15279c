/*
 * Contract for index records that map one identifier to another: app key to app id, access token
 * to access-token id, and app id plus merchant id to access-token id. Each of the three mappings
 * has four methods: a lookup that returns the id, a lookup that returns the stored index object, a
 * save and a reset.
 */
package net.taltevan.isone.openapi.app;

import org.json.JSONObject;

/**
 * 通过app key 得到app id
 * 
 */
public interface ICode2AuthAppService {

	String getAppIdByAppKey(String appKey) throws Exception;

	JSONObject getAppKey2AppIdObject(String appKey) throws Exception;

	void saveAppKey2AppId(String appId, String appKey) throws Exception;

	void resetAppKey2AppId(String appId, String appKey) throws Exception;

	String getAccessTokenIdByAccessToken(String accessToken)throws Exception ;

	JSONObject getAccessToken2AccessTokenIdObject(String accessToken)
			throws Exception;

	void saveAccessToken2AccessTokenId(String accessTokenId,
			String accessToken) throws Exception;


	void resetAccessToken2AccessTokenId(String accessTokenId,
			String accessToken) throws Exception;

	String getAccessTokenIdByAppId(String appId, String merchantId) throws Exception;

	JSONObject getAppId2AccessTokenIdObject(String appId, String merchantId)
			throws Exception;

	void saveAppId2AccessTokenId(String accessTokenId, String appId, String merchantId) throws Exception;

	void resetAppId2AccessTokenId(String accessTokenId, String appId, String merchantId) throws Exception;
}
