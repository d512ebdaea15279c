/*
 * Fetches the signed-in user's profile from the provider's user info endpoint. The caller passes
 * the token response text. The user's oauth_token, oauth_token_secret and openid are parsed from
 * it and used as request parameters and as the signing key, and the XML reply is turned into a
 * map.
 */
package net.taltevan.thirdinterface.qqlogin.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.thirdinterface.qqlogin.utils.ConnectUtils;
import net.taltevan.thirdinterface.qqlogin.utils.HttpClientUtils;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 获取用户信息
 */
public class UserToken {

	/**
	 * Returns null when the response body contains errorcode anywhere, as a plain substring test;
	 * otherwise it returns the map parsed from the XML.
	 */
	public Map<String, Object> user(String access_token) throws Exception{
		//获取用户信息SDK 地址 
		String url = ConnectUtils.getApiUrl() + "/user/get_user_info";
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		String oauth_timestamp = ConnectUtils.getOauthTimestamp();//获取时间戳
		String oauth_nonce = ConnectUtils.getOauthNonce();//获取 oauth_nonce

		//获取 access_token_secret
		Map<String, String> tokens = ConnectUtils.parseTokenResult(access_token);//根据上面获取token的步骤返回结果
		String oauth_token = tokens.get("oauth_token");//oauth_token
		String oauth_token_secret = tokens.get("oauth_token_secret");//oauth_token_secret
		String openid = tokens.get("openid");//openid

		//获取 AppID
		JSONObject jAppId = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument_loginservice", "qqAppId");
		String appid = jAppId.optString("value");

		//添加请求参数 key-value 对
		parameters.add(new BasicNameValuePair("format", "xml"));
		parameters.add(new BasicNameValuePair("oauth_consumer_key", appid));
		parameters.add(new BasicNameValuePair("oauth_nonce", oauth_nonce));
		parameters.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
		parameters.add(new BasicNameValuePair("oauth_timestamp", oauth_timestamp));
		parameters.add(new BasicNameValuePair("oauth_token", oauth_token));
		// The version is fixed here, whereas the token requests take it from
		// ConnectUtils.getOauthversion().
		parameters.add(new BasicNameValuePair("oauth_version", "1.0"));
		parameters.add(new BasicNameValuePair("openid", openid));

		//添加 signature 参数 key-value 对
		String oauth_signature = ConnectUtils.getOauthSignature("GET", url, parameters,oauth_token_secret);
		// Appended after signing, so the signature covers only the eight parameters above.
		parameters.add(new BasicNameValuePair("oauth_signature", oauth_signature));
		
		//返回结果处理
		url = url + "?" + ConnectUtils.getSerialParameters(parameters, true);
		DefaultHttpClient httpclient = HttpClientUtils.getHttpClient();
		String html = HttpClientUtils.getHtml(httpclient, url, "UTF-8");
		if(html.indexOf("errorcode") >= 0){
			return null;
		}else{
			return ConnectUtils.parseXmlToMap(html);
		}
	}
}
