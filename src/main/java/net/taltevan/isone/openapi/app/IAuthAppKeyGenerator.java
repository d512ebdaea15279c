/*
 * Contract for producing app keys, app secrets, app codes, access tokens and refresh tokens as
 * strings.
 */
package net.taltevan.isone.openapi.app;

public interface IAuthAppKeyGenerator {

	String getAppKey(String name) throws Exception;

	String getAppSecret(String name)throws Exception;

	String getAppCode() throws Exception;

	String getAccessToken(String name)throws Exception;

	String getRefreshToken(String name)throws Exception;

}
