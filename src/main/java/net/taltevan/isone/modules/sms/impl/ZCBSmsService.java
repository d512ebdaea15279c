/*
 * Sends SMS through a SOAP MaintainService stub, signing each request with an MD5 hash of user,
 * shareKey, mobile and a timestamp. initInterfaceParams stores the params, sets the static user
 * and shareKey, and builds the binding. send then splits the message with SmsUtil.getContents and
 * posts each non-blank part, stopping at the first non-zero return code. Because user and shareKey
 * are static, initializing one instance changes them for every instance.
 */
package net.taltevan.isone.modules.sms.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.MD5;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.zcb.MaintainServiceLocator;
import net.taltevan.isone.modules.sms.impl.zcb.MaintainServiceSoap_BindingStub;
import net.taltevan.isone.modules.sms.impl.zcb.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZCBSmsService implements ISmsInterface {
	/**
	 * SimpleDateFormat is not thread-safe, so send formats under a lock on this shared instance.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	private static String user;
	private static String shareKey;

	private MaintainServiceSoap_BindingStub binding;
	private JSONObject params;

	public ZCBSmsService() {
	}

	public void initInterfaceParams(JSONObject jparams) throws Exception {
		params = jparams;
		user = jparams.optString("user");
		shareKey = jparams.optString("shareKey");
		try {
			binding = (MaintainServiceSoap_BindingStub) new MaintainServiceLocator()
					.getMaintainServiceSoap();
		} catch (ServiceException e) {
			// Only printed: binding then stays null, and later calls to send that reach it throw.
			e.printStackTrace();
		}
	}

	public int send(JSONObject jMsg) throws Exception {
		String mobile = jMsg.optString("phone");
		String content = jMsg.optString("message");
		String priority = jMsg.optString("priority");
		String contents[] = SmsUtil.getContents(content, params);
		// Starts at 6 so that when every part is blank, send returns the "empty content" code in
		// sendStatus.
		int result = 6;
		for (String msg : contents) {
			if (!StringUtils.isBlank(msg.trim())) {
				String time;
				synchronized (format) {
					time = format.format(new Date());
				}
				// The same time string is sent as the timestamp parameter, so the server can
				// rebuild "user$shareKey$mobile$time" and check the hash.
				String value = user + "$" + shareKey + "$" + mobile + "$" + time;
				// The unhashed string, shareKey included, is written into the caller's message
				// object.
				jMsg.put("authcode", value);

				MD5 md5 = new MD5();
				String authcode = md5.getMD5ofStr(value);

				Response response = binding.sendSms(user, time, authcode, mobile,
						msg, priority);
				System.out.println(mobile + "使用了招财宝接口,retCode:"
						+ response.getReturncode());
				String ret = response.getReturncode();
				// A non-numeric return code makes parseInt throw.
				result = Integer.parseInt(ret);
				if (result != 0) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Cuts content into chunks of at most 140 bytes in the platform default encoding. For example,
	 * 300 ASCII characters give 140, 140 and 20. Empty content still yields one empty chunk,
	 * because the do-while runs once.
	 */
	public String[] getContents(String content) {
		List<String> contents = new ArrayList<String>();
		do {
			String sub = getPref(content, 140);
			content = content.substring(sub.length());
			contents.add(sub);
		} while (content.length() > 0);

		return contents.toArray(new String[contents.size()]);
	}

	private static String getPref(String str, int byte_len) {
		// A string of exactly byte_len bytes skips this early return but passes the loop
		// unchanged. Longer strings lose one character at a time from the end until they fit.
		if (str.getBytes().length < byte_len) {
			return str;
		}
		String substr = str;
		while (substr.getBytes().length > byte_len) {
			substr = substr.substring(0, substr.length() - 1);
		}
		return substr;
	}

	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		return false;
	}

	/**
	 * No balance query is made; 0 is always returned.
	 */
	public long money() throws Exception {
		return 0;
	}

	public String sendStatus(int state) {
		// Codes that no case lists return this empty string.
		String status = "";
		switch (state) {
		case 0:
			status = "发送成功";
			break;
		case 1:
			status = "发送失败：登录用户名为空";
			break;
		case 2:
			status = "发送失败：时间戳为空";
			break;
		case 3:
			status = "发送失败：验证码为空";
			break;
		case 5:
			status = "发送失败：短信目标号码为空";
			break;
		case 6:
			status = "发送失败：短信内容为空";
			break;
		case 10:
			status = "发送失败：校验码错误";
			break;
		case 11:
			status = "发送失败：不存在的user";
			break;
		case 30:
			status = "发送失败：短信目标号码格式不正确";
			break;
		case 40:
			status = "发送失败：短信目标号码超过100个";
			break;
		case 50:
			status = "发送失败：短信内容超长";
			break;
		case 100:
			status = "发送失败：未知异常";
			break;
		default:
			break;
		}
		return status;
	}

	public List<Map> getSms() {
		return null;
	}
}
