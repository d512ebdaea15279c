/*
 * Calls a remote points service over HTTP for one user: update the balance, read it, or read a
 * page of its log. A static initializer builds one pooled, thread-safe HttpClient that every
 * instance and thread shares. Each call puts the SNS code and its own fields into a JSON object,
 * passes that text and the password to Md5Service.encString, and posts the result as the single
 * form field "ciphertext" to a JSP under urlprefix. It then reads the response body as text. Each
 * request is aborted in a finally block, whether the body was read or a failure escaped.
 */
package net.taltevan.sns;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.security.Md5Service;
import net.taltevan.thirdinterface.ThirdInterfaceGlobal;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SnsUtil {

	/**
	 * Assigned by init(), which the static block runs when the class loads, so it is ready before
	 * any instance method runs; calling init() again swaps in a new client for all later calls.
	 */
	static HttpClient httpclient;
	static {
		init();
	}

	public static void init() {
		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		// Pool limits are at most 200 connections overall and 50 to any one route, so four hosts
		// at full load fill the pool.
		ConnManagerParams.setMaxTotalConnections(params, 200);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(50);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain HTTP is registered on port 80 and HTTPS on 443; URLs with any other scheme have no
		// registered socket factory.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		httpclient = new DefaultHttpClient(cm, params);
	}

	/**
	 * Returns true only if the trimmed body is exactly "ok", case-sensitive: " ok\n" gives true,
	 * while "OK" or an empty body gives false. Transport and encoding errors are thrown, not
	 * turned into false.
	 */
	public boolean updateIntegral(String urlprefix, String password,
			String userId, long amount) throws Exception {
		String Url = urlprefix + "/share/sns/IntegralUpdate.jsp";
		JSONObject jobj = new JSONObject();
		jobj.put("t", ThirdInterfaceGlobal.THIRD_SNS);
		jobj.put("userId", userId);
		// The amount goes in as a string, so -5 is sent as "-5", not as a JSON number.
		jobj.put("amount", String.valueOf(amount));
		String ciphertext = net.taltevan.isone.security.Md5Service.encString(jobj.toString(), password);
		HttpPost httpost = new HttpPost(Url);

		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("ciphertext", ciphertext));
			httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			String status = EntityUtils.toString(entity);
			if (StringUtils.isNotBlank(status) && status.trim().equals("ok"))
				return true;
			else
				return false;
		} finally {
			// Runs whether the read succeeded or threw, so the pooled connection is not left held
			// by this request.
			httpost.abort();
		}
	}

	/**
	 * Parses the trimmed body as the balance: "  120\n" gives 120. Any body that is not all
	 * digits, such as "-3", "12.5" or an error page, throws an Exception. A digit string too long
	 * for a long throws NumberFormatException.
	 */
	public long getIntegral(String urlprefix, String password, String userId) throws Exception {
		String Url = urlprefix + "/share/sns/GetIntegral.jsp";
		JSONObject jobj = new JSONObject();
		jobj.put("t", ThirdInterfaceGlobal.THIRD_SNS);
		jobj.put("userId", userId);
		String ciphertext = net.taltevan.isone.security.Md5Service.encString(jobj.toString(), password);
		HttpPost httpost = new HttpPost(Url);

		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("ciphertext", ciphertext));
			httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			String Points = StringUtils.trim(EntityUtils.toString(entity));
			// isNotEmpty is needed because commons-lang isNumeric treats the empty string as
			// numeric, and parseLong("") would then throw.
			if (StringUtils.isNotEmpty(Points) && StringUtils.isNumeric(Points)) {
				return Long.parseLong(Points);
			} else {
				throw new Exception("server returned error msgs.");
			}
		} finally {
			httpost.abort();
		}
	}

	/**
	 * Returns the raw body unchanged and checks neither status nor content; page and pageNumber go
	 * into the JSON as numbers, unlike amount in updateIntegral.
	 */
	public String getIntegralLogs(String urlprefix, String password, String userId, int page, int pageNumber)
			throws Exception {
		String Url = urlprefix + "/share/sns/GetIntegralLogs.jsp";
		JSONObject jobj = new JSONObject();
		jobj.put("t", ThirdInterfaceGlobal.THIRD_SNS);
		jobj.put("userId", userId);
		jobj.put("page", page);
		jobj.put("pageNumber", pageNumber);
		String ciphertext = net.taltevan.isone.security.Md5Service.encString(jobj.toString(), password);
		HttpPost httpost = new HttpPost(Url);

		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("ciphertext", ciphertext));
			httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httpost);
			HttpEntity entity = response.getEntity();
			return EntityUtils.toString(entity);
		} finally {
			httpost.abort();
		}
	}
}
