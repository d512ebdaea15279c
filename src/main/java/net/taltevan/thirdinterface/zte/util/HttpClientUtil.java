/*
 * Sends a JSON object's entries as form fields in an HTTP POST through Commons HttpClient and
 * returns the HTTP status and raw response body wrapped in a new JSONObject, without parsing the
 * body.
 */
package net.taltevan.thirdinterface.zte.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.UTF8PostMethod;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

public class HttpClientUtil {

	public static JSONObject post(String url, JSONObject jParam, int timeout) throws Exception {
		HttpClient client = new HttpClient();

		UTF8PostMethod post = new UTF8PostMethod(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Map<String, Object> map = jParam.getObjectMap();

		for (String key : map.keySet()) {
			
			// Null values are left out of the form entirely; every other value is sent as its
			// toString text.
			if (map.get(key) == null)
				continue;
			NameValuePair pair = new NameValuePair();
			pair.setName(key);
			pair.setValue(map.get(key).toString());
			params.add(pair);
		}

		NameValuePair[] nv = new NameValuePair[0];
		post.setRequestHeader("CONTENT-TYPE", "application/x-www-form-urlencoded;character=utf-8");
		post.setRequestBody(params.toArray(nv));
		
		// The timeout, in milliseconds, only limits opening the connection, not waiting for the
		// response body.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);

		int code;
		String strResponse;
		try {
			code = client.executeMethod(post);
			strResponse = post.getResponseBodyAsString();
		} finally {
			// The connection is released even when execution throws; the exception still
			// propagates to the caller.
			post.releaseConnection();
		}
		// Callers read "code" for the HTTP status and parse "msg" themselves, as getAuthToken
		// does.
		JSONObject jResult = new JSONObject();
		jResult.put("code", code);
		jResult.put("msg", strResponse);
		return jResult;

	}

}
