/*
 * Sends SMS by HTTP form posts to a gateway. Its base URL, uid, password and code come from the
 * parameters saved by initInterfaceParams, and a built-in URL is used when url is blank. Each
 * request carries an auth value: the lowercase hex MD5 of code followed by password. send posts
 * each piece from SmsUtil.getContents through sendMsg and stops at the first nonzero code. money
 * posts to the base URL plus "sm" and returns the parsed count, or 0. sendMsg reports local HTTP
 * outcomes as -221 to -223, which sendStatus lists beside the gateway's own codes.
 */
package net.taltevan.isone.modules.sms.impl;

import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SiooService implements ISmsInterface {
	private JSONObject jparams;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		this.jparams = jparams;
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		String url = jparams.optString("url");
		if (StringUtils.isBlank(url)) {
			url = "http://210.5.158.31/hy/";
		}

		String uid = jparams.optString("uid");
		String password = jparams.optString("password");
		String code = jparams.optString("code");
		// Computed once per send and reused for every piece.
		String auth=encryption(code+password);
		
		String mobiles = jMsg.optString("phone");
		String message = jMsg.optString("message");
		String[] contents = SmsUtil.getContents(message, jparams);
		// 0 doubles as the success code, so an empty piece list also returns 0.
		int result = 0;
		for (String msg : contents) {
			result = sendMsg(url, uid, auth, mobiles, msg);
			if (result != 0) {
				break;
			}
		}
		return result;
	}

	public int sendMsg(String url, String uid, String auth, String mobiles,
			String content) throws RemoteException {
		int result = 0;
		// A new client is made for each call; the finally block shuts down its connection manager
		// after the request, whatever the outcome.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("auth", auth));
			params.add(new BasicNameValuePair("mobile", mobiles));
			params.add(new BasicNameValuePair("msg", content));
			params.add(new BasicNameValuePair("expid", "0"));

			// Form fields are encoded as GBK.
			post.setEntity(new UrlEncodedFormEntity(params, "GBK"));

			HttpResponse response = httpclient.execute(post);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				if (null != response.getEntity()) {
					String entityStr = EntityUtils
							.toString(response.getEntity());
					// A two-field comma reply leaves result at 0, success. Any other non-blank
					// reply must be a single integer code: "-5" gives -5, while text that does not
					// parse throws and becomes -223.
					if (StringUtils.isNotBlank(entityStr)) {
						String[] entitys = entityStr.split(",");
						if (entitys.length != 2) {
							result = Integer.parseInt(entityStr);
						}
					} else {
						result = -221;
					}
				} else {
					result = -221;
				}
			} else {
				// Any status other than 200 gives -222 without reading the body.
				result = -222;
			}
		} catch (Exception e) {
			// Any exception, including a failed parse, gives -223.
			result = -223;
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Returns the body parsed as an integer. A blank body, a non-200 status or any exception all
	 * give 0.
	 */
	private int balance(String url, String uid, String auth)
			throws RemoteException {
		int result = 0;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url + "sm");
			post.setHeader("Accept-Language", "zh-cn");
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("auth", auth));
			post.setEntity(new UrlEncodedFormEntity(params, "GBK"));
			HttpResponse response = httpclient.execute(post);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == 200) {
				if (null != response.getEntity()) {
					String entityStr = EntityUtils
							.toString(response.getEntity());
					if (StringUtils.isNotBlank(entityStr)) {
						result = Integer.parseInt(entityStr);
					} else {
						result = 0;
					}
				} else {
					result = 0;
				}
			} else {
				result = 0;
			}

		} catch (Exception e) {
			result = 0;
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		return false;
	}

	@Override
	public long money() throws Exception {
		String auth=encryption(jparams.optString("code")+jparams.optString("password"));
		String url = jparams.optString("url");
		if (StringUtils.isBlank(url)) {
			url = "http://210.5.158.31/hy/";
		}
		int balance = balance(url,
				jparams.optString("uid"), auth);
		// Negative replies are clamped to 0, so callers see 0 for both an empty account and an
		// error code.
		if (balance >= 0) {
			return balance;
		} else {
			return 0;
		}
	}

	@Override
	public String sendStatus(int state) {
		// Codes with no case keep this default unknown-error text. 6 is the only positive code
		// mapped.
		String msg = "未知错误";
		switch (state) {
		case 0:
			msg = "提交成功";
			break;
		case -1:
			msg = "签权失败";
			break;
		case -2:
			msg = " 未检索到被叫号码";
			break;
		case -3:
			msg = "被叫号码过多";
			break;
		case -5:
			msg = "内容过长";
			break;
		case -7:
			msg = "暂停发送";
			break;
		case -8:
			msg = "保留";
			break;
		case -9:
			msg = "定时发送时间格式错误";
			break;
		case -10:
			msg = "下发内容为空";
			break;
		case -11:
			msg = "账户无效";
			break;
		case -12:
			msg = "Ip地址非法";
			break;
		case -13:
			msg = " 操作频率快";
			break;
		case -14:
			msg = " 操作失败";
			break;
		case -15:
			msg = " 拓展码无效";
			break;
		case -24:
			msg = "内容未签名";
			break;
		case 6:
			msg = "余额不足";
			break;
		case -221:
			msg = "响应内容为空";
			break;
		case -222:
			msg = "响应失败";
			break;
		case -223:
			msg = "发送异常";
			break;
		}
		return msg;
	}

	@Override
	public List<Map> getSms() {
		return null;
	}

	/**
	 * Hex-encodes the MD5 digest of plain's default-charset bytes, two digits per byte, giving 32
	 * lowercase characters.
	 */
	public static String encryption(String plain) throws Exception {
		String re_md5 = new String();
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(plain.getBytes());
		byte b[] = md.digest();

		int i;

		StringBuffer buf = new StringBuffer("");
		for (int offset = 0; offset < b.length; offset++) {
			// Bytes are signed, so adding 256 maps -1 to 255 and toHexString gives ff. A leading 0
			// pads values under 16, e.g. 10 becomes 0a.
			i = b[offset];
			if (i < 0)
				i += 256;
			if (i < 16)
				buf.append("0");
			buf.append(Integer.toHexString(i));
		}

		re_md5 = buf.toString();
		return re_md5;
	}
}
