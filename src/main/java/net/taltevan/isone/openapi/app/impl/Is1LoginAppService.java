/*
 * Runs the login-app single sign-on flow on top of the stored records of type login. A browser
 * session holds, under openApps, a JSON array of apps waiting for a login. queNotifyPendingApps
 * turns the newest matching entry into a queued task and then clears the array.
 * doNotifyPendingApps later loads queued tasks in range 0 to 300, encrypts each session id with
 * the app's appKey and posts it to the task's notify URL. generateCallBackUrl builds the browser
 * redirect that carries the encrypted user profile. setPigeon, setQueueService and
 * setHttpClientManager must all be called before these methods are used.
 */
package net.taltevan.isone.openapi.app.impl;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.HttpClientManager;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.isone.openapi.app.Is1AppGlobal;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Is1LoginAppService extends AbstractIs1AppService {

	/**
	 * Used only by newIv, to make initialization vectors.
	 */
	private static final SecureRandom ivRandom = new SecureRandom();

	IQueueService queueService;

	HttpClientManager httpClientManager;

	/**
	 * With start and end both 0 and both letters and digits allowed, RandomStringUtils draws ASCII
	 * letters and digits. The 8 characters are therefore 8 bytes in UTF-8, the Triple DES block
	 * size. The iv is sent in clear next to the code so that the receiver can decrypt.
	 */
	private static String newIv() {
		return RandomStringUtils.random(8, 0, 0, true, true, null, ivRandom);
	}

	public HttpClientManager getHttpClientManager() {
		return httpClientManager;
	}

	public void setHttpClientManager(HttpClientManager httpClientManager) {
		this.httpClientManager = httpClientManager;
	}

	public IQueueService getQueueService() {
		return queueService;
	}

	public void setQueueService(IQueueService queueService) {
		this.queueService = queueService;
	}

	@Override
	public String getType() {
		return Is1AppGlobal.Is1App_Login;
	}

	@Override
	public void saveAppSessionId(String is1AppId, String sessionId,
			String notifyUrl, boolean waitLogin, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Reads without removing, so the array stays in the session across requests until
		// queNotifyPendingApps removes it.
		String strApps = IsoneBaseEngine.sessionService
				.getSessionValueNotRemove("openApps", request);
		JSONArray jApps;
		if (StringUtils.isNotBlank(strApps)) {
			jApps = new JSONArray(strApps);
		} else {
			jApps = new JSONArray();
		}

		// Drops at most one earlier entry for this app, then appends the new one at the end. The
		// last element is therefore always the most recent registration, which
		// queNotifyPendingApps relies on.
		for (int i = 0; i < jApps.length(); i++) {
			JSONObject jApp = jApps.optJSONObject(i);
			if (StringUtils.equals(jApp.optString("is1AppId"), is1AppId)) {
				// 移除久的
				jApps.remove(i);
				break;
			}
		}

		JSONObject jApp = new JSONObject();
		jApp.put("waitLogin", waitLogin);
		jApp.put("is1AppId", is1AppId);
		jApp.put("sessionId", sessionId);
		jApp.put("dateTime", System.currentTimeMillis());
		jApp.put("notifyUrl", notifyUrl);
		jApps.put(jApp);
		// The whole array is written back as text and replaces the previous session value.
		IsoneBaseEngine.sessionService.addSessionValue("openApps",
				jApps.toString(), request, response);
	}

	@Override
	public JSONArray getPendingOpenLoginSessions(HttpServletRequest request)
			throws Exception {
		String strApps = IsoneBaseEngine.sessionService
				.getSessionValueNotRemove("openApps", request);
		JSONArray jApps;
		if (StringUtils.isNotBlank(strApps)) {
			jApps = new JSONArray(strApps);
		} else {
			jApps = new JSONArray();
		}
		return jApps;
	}

	@Override
	public String generateCallBackUrl(String is1CallBackUrl, String is1AppId,
			JSONObject jUser) throws Exception {
		JSONObject jCode = new JSONObject();
		// The user's id is exposed to the app as openId. mobilePhone is copied from the user field
		// named mobilPhone, and optString yields an empty string for any missing field.
		jCode.put("openId", jUser.optString("id"));
		jCode.put("loginId", jUser.optString("loginId"));
		jCode.put("email", jUser.optString("email"));
		jCode.put("realName", jUser.optString("realName"));
		jCode.put("nickName", jUser.optString("nickName"));
		jCode.put("mobilePhone", jUser.optString("mobilPhone"));
		jCode.put("officePhone", jUser.optString("officePhone"));
		jCode.put("logo", jUser.optString("logo"));
		jCode.put("pigeonFileId", jUser.optString("pigeonFileId"));
		jCode.put("checkedphoneStatus", jUser.optLong("checkedphoneStatus"));
		
		// groupId is added only when isEnableUCenterSys returns true.
		if(MerchantSysArgumentUtil.isEnableUCenterSys()){
			//加密群组信息
			String groupId = IsoneModulesEngine.memberService.getMemberGroupId(jUser, "c_101");
			jCode.put("groupId", groupId);
		}
		
		// The app's stored appKey is the Triple DES key, so the receiving app decrypts with its
		// own appKey and the iv taken from the URL.
		JSONObject jOpenApp = this.getApp(is1AppId);
		String iv = newIv();
		byte[] ivBytes = iv.getBytes("utf-8");
		String is1AppKey = jOpenApp.optString("appKey");
		byte[] codeBytes = EncryptUtils.encryptDes3(is1AppKey.getBytes("utf-8"),
				jCode.toString().getBytes("utf-8"), ivBytes);
		String code = Hex.encodeHexString(codeBytes);
		// Hex code and an alphanumeric iv need no URL escaping. For example, callback X becomes
		// X?code=<hex ciphertext>&iv=<8 characters>.
		return is1CallBackUrl + "?code=" + code + "&iv=" + iv;
	}

	@Override
	public void queNotifyPendingApps(HttpServletRequest request,
			boolean waitLogin) throws Exception {
		// Only the last and most recent entry is considered, and only when its waitLogin flag
		// equals the argument. Earlier entries are dropped when the session value is removed
		// below.
		JSONArray jApps = getPendingOpenLoginSessions(request);
		if (jApps.length() > 0) {
			JSONObject jApp = jApps.getJSONObject(jApps.length() - 1);
			if (waitLogin != jApp.optBoolean("waitLogin")) {
				jApp = null;
			}
			if (jApp != null) {
				JSONObject jTask;
				jTask = jApp;
				// The session entry itself becomes the task and gains an id of the form
				// task_<generated id>. The queue holds only that id, and the JSON is saved under
				// it for doNotifyPendingApps to load.
				jTask.put("id", "task_" + pigeon.getIdGenerator().getId("task"));
				queueService.addQueue(jTask.optString("id"));
				pigeon.getFlexObjectFactory().saveContent(
						jTask.optString("id"), jTask.toString());
			}
		}
		// Removed whether or not a task was queued, so the pending list is consumed after one
		// attempt.
		IsoneBaseEngine.sessionService.removeSessionValue("openApps", request);
	}

	/**
	 * Posts code and iv as a UTF-8 form and decodes the response body as UTF-8 text.
	 */
	private String doPost(String code, String iv, String url)
			throws IOException {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("code", code));
		formparams.add(new BasicNameValuePair("iv", iv));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
				"UTF-8");
		post.setEntity(entity);

		HttpClient client = httpClientManager.getHttpClient();
		ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>() {
			public byte[] handleResponse(HttpResponse response)
					throws ClientProtocolException, IOException {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					return EntityUtils.toByteArray(entity);
				} else {
					return null;
				}
			}
		};
		byte[] bytes = client.execute(post, handler);
		return new String(bytes, "utf-8");

	}

	/**
	 * Encrypts only the session id, with the app's appKey and a fresh iv on each call, and returns
	 * the app's response body.
	 */
	private String notify(String url, String is1AppId, String sessionId)
			throws Exception {
		JSONObject jOpenApp = this.getApp(is1AppId);
		String iv = newIv();
		byte[] ivBytes = iv.getBytes("utf-8");
		String is1AppKey = jOpenApp.optString("appKey");
		byte[] codeBytes = EncryptUtils.encryptDes3(is1AppKey.getBytes("utf-8"),
				sessionId.getBytes("utf-8"), ivBytes);
		String code = Hex.encodeHexString(codeBytes);
		return doPost(code, iv, url);
	}

	@Override
	public long doNotifyPendingApps() throws Exception {
		// Handles one range (0 to 300) per call, and later calls pick up the rest. size is the
		// whole queue length and is printed only when non-zero.
		List<SortListObject> taskSobjs = queueService.getList().getRange(0, 300);
		long size = queueService.getList().getSize();
		if (size > 0) {
			System.out.print("notify size:" + size);
		}
		int n = 0;
		String notifyUrl = null;
		for (SortListObject sobj : taskSobjs) {
			// Reset on each pass so that a failure message shows this task's URL, or null if
			// loading failed before the URL was read.
			notifyUrl = null;
			try {
				JSONObject jTask = CommonTools.getObject(sobj.getObjid(),
						pigeon.getFlexObjectFactory());
				String is1AppId = jTask.optString("is1AppId");
				String sessionId = jTask.optString("sessionId");
				notifyUrl = jTask.optString("notifyUrl");
				jTask.optLong("dateTime");
				// Counted before notify runs, so the total includes notifications that then fail.
				n++;
				notify(notifyUrl, is1AppId, sessionId);
			} catch (Exception e) {
				System.out.println(notifyUrl + " is not accessible.");
				e.printStackTrace();
			}
			// Each task leaves the queue after one attempt, successful or not, so a failed
			// notification is not retried. The stored task JSON is not deleted here.
			queueService.getList().delete(sobj);
		}
		return n;
	}

}
