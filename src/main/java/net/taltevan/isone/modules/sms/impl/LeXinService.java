/*
 * Sends SMS over HTTP, one request per segment that SmsUtil.getContents cuts from the message,
 * using the account parameters stored by initInterfaceParams, which must run first. Negative codes
 * show where send stopped (configuration, splitting, empty reply, rejected reply, exception), and
 * sendStatus maps them to text. The message JSON passed in also carries results back to the
 * caller: the last reply as retMsgObj or a split error as errorObject. sendGroup calls send for
 * each object in the array and ignores each result.
 */
package net.taltevan.isone.modules.sms.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.lexin.BizNumberUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeXinService implements ISmsInterface {
	/**
	 * Holds a reference to the caller's object, so later changes to it are seen by send.
	 */
	private JSONObject jParams;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		jParams = jparams;
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		String accName = jParams.optString("accName");
		String accPwd = jParams.optString("accPwd");

		// Checked before the message is read, so a missing account returns -1 and nothing is
		// written to jMsg.
		if (StringUtils.isBlank(accName) || StringUtils.isBlank(accPwd)) {// 发送配置信息无效
			return -1;
		}
		String mobile = jMsg.optString("phone");
		String message = jMsg.optString("message");// 短信

		String[] contents = null;
		// A splitting failure reaches the caller in two ways: an errorObject with state "contents"
		// and the exception message is put on jMsg, and the method returns -2.
		try {
			contents = SmsUtil.getContents(message, jParams);
		} catch (Exception e) {
			JSONObject jError = new JSONObject();
			jError.put("state", "contents");
			jError.put("message", e.getMessage());
			jMsg.put("errorObject", jError);

			return -2;
		}

		// Not reset per segment: a segment whose replyCode is not "1" leaves -4 as the result
		// while the loop goes on sending the rest.
		int result = 0;
		for (String content : contents) {
			HttpURLConnection connection = null;
			BufferedReader in = null;
			try {
				StringBuffer sb = new StringBuffer("http://www.lx198.com/sdk/send?");
				sb.append("accName=").append(accName).append("&");
				// The password is sent as an upper-case hex MD5 digest, recomputed for each
				// segment.
				sb.append("accPwd=").append(DigestUtils.md5Hex(accPwd).toUpperCase()).append("&");
				sb.append("aimcodes=").append(mobile);
				sb.append("&content=" + URLEncoder.encode(content, "utf-8"));
				// A new business id from BizNumberUtil is taken for each segment.
				sb.append("&bizId=" + BizNumberUtil.createBizId()).append("&");
				sb.append("dataType=json");
				URL url = new URL(sb.toString());
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.connect();

				// 读取响应
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				String inputLine = null;
				inputLine = in.readLine();
				// An empty first line returns -3 at once and the remaining segments are not sent;
				// the finally block still closes the reader and the connection.
				if (StringUtils.isBlank(inputLine)) {
					return -3;
				}
				String resMsg = new String(inputLine.getBytes(), "utf-8");

				JSONObject jResult = new JSONObject(resMsg);
				String replyCode = jResult.optString("replyCode");
				if (!StringUtils.equals("1", replyCode)) {
					result = -4;
				}

				// Overwritten on each segment, so jMsg ends up holding the reply to the last
				// segment that got one.
				jMsg.put("retMsgObj", jResult);

			} catch (Exception e) {
				// Any exception (URL, I/O or JSON parsing) sets -5 and ends the loop.
				e.printStackTrace();
				result = -5;
				break;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		return result;
	}

	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		if (jMsgs != null) {
			for (int i = 0; i < jMsgs.length(); i++) {
				JSONObject jsonObject = jMsgs.optJSONObject(i);
				if (jsonObject != null) {
					this.send(jsonObject);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public long money() throws Exception {
		return 0;
	}

	@Override
	public String sendStatus(int state) {
		// Codes with no case, such as positive ones, return the unknown-error text.
		String msg = "未知错误";
		switch (state) {
		case 0:
			msg = " 发送成功";
			break;
		case -1:
			msg = " 参数不能空";
			break;
		case -2:
			msg = " 内容分析有误";
			break;
		case -3:
			msg = " 返回结果错误";
			break;
		case -4:
			msg = " 发送失败";
			break;
		case -5:
			msg = " 程序异常";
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
