/*
 * Sends SMS through an HTTP form-POST gateway that answers in XML, and queries the account balance
 * the same way. initInterfaceParams must run first, because send and money read the sendUrl,
 * account, password and userid values from the stored jParams. send splits the message with
 * SmsUtil.getContents and posts each segment through postSend. It turns each XML reply into a flat
 * JSONObject with getCallBackParam and stops at the first failed segment. Outcomes are returned as
 * the codes that sendStatus maps to text, with details written into the caller's message object.
 */
package net.taltevan.isone.modules.sms.impl;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTCHttpService implements ISmsInterface {
	/**
	 * Gateway settings from initInterfaceParams; the field is null until then, so calling send or
	 * money earlier throws NullPointerException on optString.
	 */
	private JSONObject jParams;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		this.jParams = jparams;
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		//保存核心参数
		String sendSmsUrl = jParams.optString("sendUrl");
		String account = jParams.optString("account");
		String password = jParams.optString("password");
		String userid = jParams.optString("userid");
		//非空判断
		if (StringUtils.isBlank(sendSmsUrl) || StringUtils.isBlank(account) || StringUtils.isBlank(password)
				|| StringUtils.isBlank(userid)) {
			// A send needs all four settings; money does not repeat this check and posts whatever
			// values it finds.
			return -1;
		}

		String mobile = jMsg.optString("phone");
		String message = jMsg.optString("message");
		String[] contents = null;
		try {
			contents = SmsUtil.getContents(message, jParams);
		} catch (Exception e) {
			JSONObject jError = new JSONObject();
			jError.put("state", "contents");
			jError.put("message", e.getMessage());
			jMsg.put("errorObject", jError);
			// A failure while splitting the text is reported as -2, with the exception message
			// kept under errorObject so the caller can see why.
			return -2;
		}
		//初始化返回码
		int result = 0;
		//请求-消息发送，固定为：send
		String action = "send";
		//扩展代码
		String extno = "";
		//时间戳：yyyyMMdd，例如：20121103
		long currTime = System.currentTimeMillis();
		String sendTime = DateUtil.getStringDate(currTime, "yyyyMMdd");
		//发送短信[可分批发送]
		for (String content : contents) {
			// One POST per segment; with contents ["a","b"], the second is sent only if the first
			// reply has a non-blank status other than Faild.
			String strResult = postSend(sendSmsUrl, account, password, mobile, content, userid, action, sendTime, extno);
			// postSend returns an empty string on any transport error, so a blank reply means the
			// request itself failed, and sending stops with -3.
			if (StringUtils.isBlank(strResult)) {
				result = -3;
				break;
			}
			JSONObject jBackParam = getCallBackParam(strResult);
			String resultStr = jBackParam.optString("returnstatus");
			// A reply that did not parse comes back holding only an error key, so its returnstatus
			// is blank and it is also treated as a failure (-4), with the whole parsed reply
			// stored as errorObject.
			if (StringUtils.isBlank(resultStr) || StringUtils.equalsIgnoreCase(resultStr, "Faild")) {
				jMsg.put("errorObject", jBackParam);
				result = -4;
				break;
			} else {
				// These keys are overwritten for each segment, so after a multi-segment send they
				// hold the values from the last segment's reply.
				jMsg.put("ctcHttp_smsId", jBackParam.optString("taskID"));
				jMsg.put("successCounts", jBackParam.optString("successCounts"));
				jMsg.put("remainpoint", jBackParam.optString("remainpoint"));
			}
		}
		return result;
	}

	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		// Per-message results are not collected; the method returns true for any non-null array,
		// and each message's failure is left in its own errorObject.
		if (jMsgs != null) {
			for (int i = 0; i < jMsgs.length(); i++) {
				JSONObject jsonObject = jMsgs.optJSONObject(i);
				if (jsonObject != null)
					send(jsonObject);
			}
			return true;
		}else
			return false;
	}

	@Override
	public long money() throws Exception {
		//保存核心参数
		String sendSmsUrl = jParams.optString("sendUrl");
		String account = jParams.optString("account");
		String password = jParams.optString("password");
		String userid = jParams.optString("userid");
		//请求-查余额，固定为：overage
		String action = "overage";

		// Empty phone, content, time and extension are harmless here, because postSend adds those
		// fields only when the action is send.
		String strResult = postSend(sendSmsUrl, account, password, "", "", userid, action, "", "");
		if (StringUtils.isBlank(strResult)) {
			return -3;
		}
		JSONObject jBackParam = getCallBackParam(strResult);
		String result = jBackParam.optString("returnstatus");
		// Any status other than Success, including a blank one from an unparsed reply, gives -3,
		// the same value as an empty reply.
		if (StringUtils.isNotBlank(result) && StringUtils.equalsIgnoreCase(result, "Success")) {
			String balance = jBackParam.optString("overage");
			// The overage text from the reply is passed to PriceUtil.multiply100, and that result
			// is returned.
			return PriceUtil.multiply100(balance);
		} else {
			return -3;
		}
	}

	@Override
	public String sendStatus(int state) {
		// Codes other than -4 to 0 keep this default text.
		String msg = "未知错误";
		switch (state) {
		case -1: {
			msg = " 参数不能为空";
			break;
		}
		case -2: {
			msg = " 内容分析有误";
			break;
		}
		case -3: {
			msg = " 请求地址返回数据为空";
			break;
		}
		case -4: {
			msg = " 发送失败";
			break;
		}
		case 0: {
			msg = " 发送成功";
			break;
		}
		}
		return msg;
	}

	@Override
	public List<Map> getSms() {
		// Always returns null, so callers get no received messages from this implementation.
		return null;
	}

	/***
	 * HTTP提交参数，返回接口的原始响应内容
	 * 
	 * @param url
	 * @param userName
	 * @param password
	 * @param phone
	 * @param content
	 * @param userid
	 * @param action
	 * @param sendTime
	 * @param extno
	 * @return 响应内容，失败时为空字符串
	 * @throws Exception
	 */
	private static String postSend(String url, String userName, String password, String phone, String content,
			String userid, String action, String sendTime, String extno) throws Exception {
		//返回原始数据
		String responseMsg = "";
		//HTTP客户端
		HttpClient httpClient = new HttpClient();
		//提交参数编码
		httpClient.getParams().setContentCharset("UTF-8");
		//HTTP模拟POST提交
		PostMethod postMethod = new PostMethod(url);
		// The four account fields go with every action; a send adds mobile, content, sendTime and
		// extno.
		postMethod.addParameter("action", action);
		postMethod.addParameter("userid", userid);
		postMethod.addParameter("account", userName);
		postMethod.addParameter("password", password);
		if (StringUtils.equals(action, "send")) {
			postMethod.addParameter("mobile", phone);
			postMethod.addParameter("content", content);
			postMethod.addParameter("sendTime", sendTime);
			postMethod.addParameter("extno", extno);
		}
		// Exceptions are printed and swallowed, which leaves responseMsg as the empty string; the
		// finally block releases the connection whether or not the call succeeded.
		try {
			//执行HttpClient
			httpClient.executeMethod(postMethod);
			responseMsg = postMethod.getResponseBodyAsString().trim();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();//释放连接
		}
		return responseMsg;
	}

	/***
	 * 解析返回的参数
	 * <returnsms>
	 * <taskID>5830233</taskID>
	 * <successCounts>0</successCounts>
	 * <remainpoint>26686</remainpoint>
	 * <returnstatus>Faild</returnstatus>
	 * <message>余额不足</message>
	 * <remark></remark>
	 * </returnsms>
	 * 
	 * @return JSONObject
	 */
	private JSONObject getCallBackParam(String strParam) {

		JSONObject jParam = new JSONObject();
		try {
			SAXReader reader = new SAXReader();
			// DOCTYPE declarations are refused, so a reply carrying one fails to parse and goes to
			// the error branch below.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			ByteArrayInputStream input = new ByteArrayInputStream(strParam.getBytes("UTF-8"));
			Document doc = reader.read(input);
			// Only direct children of returnsms are read, each element name becoming a key with
			// its text as the value; for the sample above, taskID maps to "5830233" and
			// returnstatus to "Faild".
			List<Node> nodeList = doc.selectNodes("//returnsms/*");
			for (Node node : nodeList) {
				jParam.put(node.getName(), node.getText());
			}
		} catch (Exception e) {
			// On a parse failure the result holds just an error key with the exception message,
			// which callers see as a missing returnstatus.
			e.printStackTrace();
			try {
				jParam.put("error", e.getMessage());
			} catch (JSONException e1) {
			}
		}
		return jParam;
	}
}
