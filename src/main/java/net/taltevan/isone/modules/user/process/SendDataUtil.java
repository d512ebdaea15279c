/*
 * Buffers JSON records and posts them in batches, as a single form field, to the data-analysis
 * service. The constructor builds the target URL from the Dss_Url system argument plus a path
 * chosen by the new/old system flag. add collects records and posts a batch each time the buffer
 * reaches the batch size. flush posts whatever remains, so callers must call flush after the last
 * add. post sends the array as the form field objects on the new system or users on the old one.
 */
package net.taltevan.isone.modules.user.process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.isone.commons.UTF8PostMethod;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 *   数据发送工具类，用于分批发送数据
 * 
 *  
 */
class SendDataUtil {
	private int sendDataNum;
	private String sendUrl;
	private JSONArray array;
	private boolean isNewDssSys = false;

	//isNewDssSys 是否是新的数据分析系统 true 表示新 false 表示老的
	public SendDataUtil(int perSendDataNum,boolean isNewDssSystem) {
		isNewDssSys = isNewDssSystem;
		String path = "";
		if (isNewDssSys) {
			// The tenant id is read once, at construction, from the calling thread. A blank value
			// falls back to nobody in the path.
			String saasMid = MidThreadLocal.get();
			if (StringUtils.isBlank(saasMid)) {
				saasMid = "nobody";
			}
			path = "/collector/import/" + saasMid + "/user/add";
		} else {
			path = "/dss/user/add";
		}
		sendUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant",
				"col_sysargument", "Dss_Url") + path;
		this.sendDataNum = perSendDataNum;
		array = new JSONArray();
	}

	public void flush() {
		post(array);
		// Resetting after the post means records are not kept for a later retry, even when the
		// send failed.
		array = new JSONArray();
	}

	public void add(Object json) {
		if (json == null) {
			return;
		}
		array.put(json);
		// Uses equality, so with a batch size of 100 the 100th add posts and clears the buffer. A
		// size of 0 or less never matches, so everything waits for flush.
		if (array.length() == this.sendDataNum) {
			post(array);
			array = new JSONArray();
		}
	}

	public void add(JSONArray jsons) {
		if (jsons == null) {
			return;
		}
		for (int i = 0; i < jsons.length(); i++) {
			Object obj = null;
			try {
				// A failed read leaves obj null, which add(Object) ignores, so that element is
				// skipped and the rest are still added.
				obj = jsons.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			add(obj);
		}
	}

	public void post(JSONArray array) {
		// Empty batches are never sent, so calling flush on an empty buffer does nothing.
		if (array == null || array.length() == 0) {
			return;
		}
		HttpClient client = new HttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair pair = new NameValuePair();
		if(isNewDssSys)
		{
			pair.setName("objects");
		}
		else
		{
		   pair.setName("users");
		}
		pair.setValue(array.toString());
		params.add(pair);
		UTF8PostMethod post = new UTF8PostMethod(sendUrl);

		NameValuePair[] a = new NameValuePair[0];
		// 设置UTF-8
		post.setRequestHeader("CONTENT-TYPE",
				"application/x-www-form-urlencoded;character=utf-8");
		post.setRequestBody(params.toArray(a));
		// HTTP and I/O failures are only printed. The response status is not checked, and the
		// batch is not retried.
		try {
			System.out.println("sending to ......" + sendUrl);
			client.executeMethod(post);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the connection is returned either way.
			post.releaseConnection();
		}
	}
}
