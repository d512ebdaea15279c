/*
 * Contract for access-token records held as JSON objects: add for a user, update, look up by
 * record id or by token value, delete, and list under an auth app id.
 */
package net.taltevan.isone.openapi.app;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IAccessTokenService {
	String addAccessToken(JSONObject jAccessToken, String userId) throws Exception;

	void updateAccessToken(JSONObject jAccessToken) throws Exception;

	JSONObject getAccessToken(String accessTokenId) throws Exception;

	JSONObject getAccessTokenByAccessToken(String accessToken)
			throws Exception;

	boolean deleteAccessToken(String accessTokenId) throws Exception;

	ISortList getAppList(String authAppId) throws Exception;
	
}
