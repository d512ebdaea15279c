/*
 * Sends SMS text by posting GBK-encoded form fields to an HTTP endpoint and turns the reply into
 * an integer status. initInterfaceParams must run first, because send reads the account id, sign,
 * msg_id, ext and optional url from the stored parameters. send splits the message through
 * SmsUtil.getContents and posts each part with sendMsg, and sendStatus turns the resulting code
 * into a Chinese message.
 */
package net.taltevan.isone.modules.sms.impl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class hbsmService implements ISmsInterface {
	/**
	 * Account settings from initInterfaceParams; null until then, so calling send earlier throws a
	 * NullPointerException.
	 */
	private JSONObject jparams;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		this.jparams = jparams;
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		String url = jparams.optString("url");
		// A blank or missing url setting falls back to the built-in endpoint.
		if (StringUtils.isBlank(url)) {
			url = "http://sms.hbsmservice.com:8080/post_sms.do";
		}
		String id = jparams.optString("accountId");
		String sign = jparams.optString("MD5_code");
		String msg_id = jparams.optString("msg_id");
		String ext = jparams.optString("ext");
		String mobiles = jMsg.optString("phone");
		String message = jMsg.optString("message");
		String contents[] = SmsUtil.getContents(message, jparams);
		int result = 0;
		// Parts go out in order and the loop stops at the first non-zero code, so later parts are
		// not sent; an empty part array returns 0.
		for (String msg : contents) {
			result = sendMsg(url, id, sign, msg_id, ext, mobiles, msg);
			if (result != 0) {
				break;
			}
		}
		return result;
	}

	public int sendMsg(String url, String id, String sign, String msg_id,
			String ext, String mobiles, String content) throws RemoteException {
		int result=0;
		DefaultHttpClient httpclient = null;
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", id));
			params.add(new BasicNameValuePair("MD5_td_code", sign));
			params.add(new BasicNameValuePair("mobile", mobiles));
			params.add(new BasicNameValuePair("msg_content", content));
			params.add(new BasicNameValuePair("msg_id", msg_id));
			params.add(new BasicNameValuePair("ext", ext));
			post.setEntity(new UrlEncodedFormEntity(params, "GBK"));
			httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(post);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				if (response.getEntity()!= null) {
					String entityStr = EntityUtils.toString(response.getEntity());
					if (StringUtils.isNotBlank(entityStr)) {
						// A body with no minus sign counts as success, 0; otherwise it is parsed
						// as the error code, so "-10" gives -10. A body such as "ok-1" fails
						// parseInt and ends in the catch as -223.
						if (!entityStr.contains("-")) {
							result =0;
						}else {
							result = Integer.parseInt(entityStr);
						}
					}else {
						result =-221;
					}
				}else {
					result =-221;
				}
			}else {
				result =-222;
			}
		} catch (Exception e) {
			result =-223;
			e.printStackTrace();
		} finally {
			if (httpclient != null) {
				// A new client is made per request, so its connection manager is shut down here on
				// every path.
				httpclient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
	
	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		return false;
	}

	@Override
	public long money() throws Exception {
		return 0;
	}

	@Override
	public String sendStatus(int state) {
		// Codes with no case, any positive value included, yield 未知错误; for example -10 maps to
		// 余额不足 and -223 to 发送异常.
		String msg="未知错误";
		switch (state) {
		case 0:
			msg="提交成功";
			break;
		case -10:
			msg="余额不足";
			break;
		case -11:
			msg="账号关闭";
			break;
		case -12:
			msg="短信内容超过1000字（包括1000字）或为空";
			break;
		case -13:
			msg="手机号码超过200个或合法的手机号码为空，或者手机号码与通道代码正则不匹配";
			break;
		case -14:
			msg="msg_id超过50个字符或没有传msg_id字段";
			break;
		case -16:
			msg="用户名不存在";
			break;
		case -18:
			msg="访问ip错误";
			break;
		case -19:
			msg="密码错误 或者业务代码错误 或者通道关闭 或者业务关闭";
			break;
		case -20:
			msg="小号错误";
			break;
		case -221:
			msg="响应内容为空";
			break;
		case -222:
			msg="响应失败";
			break;
		case -223:
			msg="发送异常";
			break;
		default:
			break;
		}
		return msg;
	}

	@Override
	public List<Map> getSms() {
		return null;
	}

}
