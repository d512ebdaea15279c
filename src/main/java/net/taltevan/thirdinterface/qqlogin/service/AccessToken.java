/*
 * Exchanges an authorised token for an access token with a signed OAuth GET request and returns
 * the raw response body. It follows the same steps as TempToken but adds the user's oauth_token
 * and oauth_vericode and signs with the token secret.
 */
package net.taltevan.thirdinterface.qqlogin.service;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.thirdinterface.qqlogin.utils.ConnectUtils;
import net.taltevan.thirdinterface.qqlogin.utils.HttpClientUtils;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 获取ACCESS_TOKEN
 */
public class AccessToken {

	/**
	 * The app id is read from the login-service system arguments on each call. The parameters are
	 * added in name order, signed with oauth_token_secret, then sent along with the signature in
	 * the query string.
	 */
	public String access(String oauth_token,String oauth_token_secret,String oauth_vericode) throws Exception{
		String url = ConnectUtils.getApiUrl() + "/oauth/qzoneoauth_access_token";//获取 access token 的地址
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		String oauth_timestamp = ConnectUtils.getOauthTimestamp();//获取时间戳
		String oauth_nonce = ConnectUtils.getOauthNonce();//获取 oauth_nonce

		//获取 AppID
		JSONObject jAppId = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument_loginservice", "qqAppId");
		String appid = jAppId.optString("value");

		//添加请求参数 key-value 对
		parameters.add(new BasicNameValuePair("oauth_consumer_key", appid));
		parameters.add(new BasicNameValuePair("oauth_nonce", oauth_nonce));
		parameters.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
		parameters.add(new BasicNameValuePair("oauth_timestamp", oauth_timestamp));
		parameters.add(new BasicNameValuePair("oauth_token", oauth_token));
		parameters.add(new BasicNameValuePair("oauth_vericode", oauth_vericode));
		parameters.add(new BasicNameValuePair("oauth_version", ConnectUtils.getOauthversion()));
		
		//添加 signature 参数 key-value 对
		String oauth_signature = ConnectUtils.getOauthSignature("GET", url, parameters,oauth_token_secret);
		// Added only after signing, so the signature value is not part of the signed parameter
		// set.
		parameters.add(new BasicNameValuePair("oauth_signature", oauth_signature));
		
		//返回结果处理
		url = url + "?" + ConnectUtils.getSerialParameters(parameters, true);
		DefaultHttpClient httpclient = HttpClientUtils.getHttpClient();
		return HttpClientUtils.getHtml(httpclient, url, "UTF-8");
	}
}
