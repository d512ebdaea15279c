/*
 * Sends one SMS per call as a SOAP request through Apache Axis, using the endpoint, account and
 * key stored by initInterfaceParams. The account name and password are encrypted with AZDG under
 * the key, the phone and text go into an XML body, and MASUtil reads the reply's code and message
 * ids. Results come back as a code for sendStatus and as fields added to the message JSON:
 * smsInterfaceId, then msgIds on success or errorObject on rejection.
 */
package net.taltevan.isone.modules.sms.impl;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.impl.masutil.AZDG;
import net.taltevan.isone.modules.sms.impl.masutil.MASUtil;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MASService implements ISmsInterface {
	private JSONObject jParams;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		jParams = jparams;
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		String webServiceUrl = jParams.optString("webServiceUrl");// 发送webservice接口
		String username = jParams.optString("username");
		String password = jParams.optString("password");
		String key = jParams.optString("key");
		// needReport defaults to "0" and batch to empty; neither is required by the check below.
		String needReport = jParams.optString("needReport", "0");
		String smsInterfaceId = jParams.optString("id");
		String batch = jParams.optString("batch", "");

		if (StringUtils.isBlank(webServiceUrl) || StringUtils.isBlank(username) ||
				StringUtils.isBlank(password) || StringUtils.isBlank(key)) {// 发送配置信息无效
			return -1;
		}

		// Written before the request, so it stays on jMsg even when the send fails.
		jMsg.put("smsInterfaceId", smsInterfaceId);

		String mobile = jMsg.optString("phone");
		String content = jMsg.optString("message");

		Service service = new Service();
		Call call = null;
		try {
			call = (Call) service.createCall();
			call.setOperationName(new QName("http://webservices.chinagdn.com", "InsertDownSms"));
			call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));
			// 60 * 1000 = 60000 milliseconds.
			call.setTimeout(60 * 1000);

			// Encrypted again on every call, since the plain values are read from jParams each
			// time.
			username = AZDG.encrypt(username, key);
			password = AZDG.encrypt(password, key);

			// The text is sent whole in one body, not split into segments as the other senders do.
			String body = "<sendbody><message><orgaddr></orgaddr><mobile>"
					+ escapeXml(mobile)
					+ "</mobile><content>"
					+ escapeXml(content)
					+ "</content><sendtime></sendtime><needreport>" + escapeXml(needReport) + "</needreport></message><publicContent></publicContent></sendbody>";

			// The arguments are positional: encrypted name, encrypted password, batch, then the
			// XML body.
			String result = (String) call.invoke(new Object[] { username, password, batch, body });
			Map<String, String> backInfoMap = MASUtil.getMASBack(result);
			String returnCode = backInfoMap.get("code");

			// StringUtils.equals treats a missing (null) code as different from "0", so a reply
			// without a code also counts as a rejection and returns -3.
			if (!StringUtils.equals("0", returnCode)) {
				JSONObject jError = new JSONObject();
				jError.put("state", "sendBack");
				jError.put("message", backInfoMap.get("message"));
				jMsg.put("errorObject", jError);
				return -3;
			} else {
				JSONObject msgIdJSON = MASUtil.getBackMsgId(result);
				jMsg.put("msgIds", msgIdJSON);
			}
		} catch (Exception e) {
			// Both invoke failures and reply-parsing failures end up here and return -2.
			e.printStackTrace();
			return -2;
		}

		return 0;
	}

	// Escapes characters that would break the XML request body
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added after it are not escaped again;
		// for example "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String sendStatus(int state) {
		// Codes with no case keep the unknown-error text.
		String msg = "未知错误";
		switch (state) {
			case 0:
				msg = " 发送成功";
				break;
			case -1:
				msg = " 参数不能为空";
				break;
			case -2:
				msg = " 发送短信异常";
				break;
			case -3:
				msg = " 发送短信失败";
				break;

		}
		return msg;
	}

	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		// Each send result is discarded; true means only that the array was not null.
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
	public List<Map> getSms() {
		return null;
	}

	@Override
	public long money() throws Exception {
		return 0;
	}

}
