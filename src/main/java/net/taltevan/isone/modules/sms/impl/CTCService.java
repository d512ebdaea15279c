/*
 * Sends SMS and reads the balance and inbound messages through a web service wrapped by
 * WebServiceXmlUtil, using the Account, Password and InterfaceUrl keys of the stored params. Each
 * call gets an XML reply that ParseMsgXML or XMLUtil.Dom2Map turns into values. Result codes
 * follow the numbering in sendStatus, where 0 is success. initInterfaceParams rejects null and
 * must run before the other methods.
 */
package net.taltevan.isone.modules.sms.impl;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.XMLUtil;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.ctc.ParseMsgXML;
import net.taltevan.isone.modules.sms.impl.ctc.WebServiceXmlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTCService implements ISmsInterface {
	private JSONObject params;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		if (jparams == null) {
			throw new Exception("接口参数为空");
		}
		this.params = jparams;
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		if (params == null) {
			throw new Exception("接口参数为空");
		}
		WebServiceXmlUtil sendService = new WebServiceXmlUtil();
		String[] contents = SmsUtil.getContents(jMsg.optString("message"), params);

		// Starts at 6, so if getContents yields no segments, the loop never runs and 6 is
		// returned.
		int result = 6;
		for (String msg : contents) {
			// Subcode is read from the message object rather than the params, so each message can
			// carry its own value.
			String response = sendService.sendSms(params.optString("Account"), params.optString("Password"), jMsg.optString("phone"),
					msg, jMsg.optString("Subcode"), params.optString("InterfaceUrl"));
			ParseMsgXML parseMsgXML = new ParseMsgXML(new ByteArrayInputStream(response.getBytes("UTF-8")));
			// The reply's result value must be an integer string; a non-zero code stops further
			// segments, while segments already accepted stay sent.
			String resultCode = parseMsgXML.getSuccessPhone().get("result");
			result = Integer.parseInt(resultCode);
			if (result != 0) {
				break;
			}
		}
		return result;
	}

	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		// Returns true for any non-null array without collecting each send result; an exception
		// thrown by one send propagates and skips the remaining messages.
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
		WebServiceXmlUtil sendService = new WebServiceXmlUtil();
		String res = sendService.getBalance(params.optString("Account"), params.optString("Password"),
				params.optString("InterfaceUrl"));
		ParseMsgXML parseMsgXML = new ParseMsgXML(new ByteArrayInputStream(res.getBytes("UTF-8")));
		// The number value of the parsed reply is read with Long.parseLong and returned without
		// scaling.
		String balance = parseMsgXML.getBalance().get("number");
		return Long.parseLong(balance);
	}

	@Override
	public String sendStatus(int state) {
		// Unlisted codes return an empty string.
		String restring = "";
		switch (state) {
		case 0:
			restring = "提交成功";
			break;
		case 1:
			restring = "账号无效";
			break;
		case 2:
			restring = "密码错误";
			break;
		case 3:
			restring = "msgid不唯一";
			break;
		case 4:
			restring = "存在无效手机号码";
			break;
		case 5:
			restring = "手机号码个数超过最大限制";
			break;
		case 6:
			restring = "短信内容超过最大限制";
			break;
		case 7:
			restring = "扩展子号码无效";
			break;
		case 8:
			restring = "发送时间格式无效";
			break;
		case 9:
			restring = "请求来源地址无效";
			break;
		case 10:
			restring = "内容包含敏感词";
			break;
		case 11:
			restring = "余额不足";
			break;
		case 99:
			restring = "消息格式错误";
			break;
		case 98:
			restring = "系统繁忙";
			break;
		case 97:
			restring = "接入方式错误";
			break;
		}
		return restring;
	}

	@Override
	public List<Map> getSms() {
		List<Map> result = null;
		try {
			WebServiceXmlUtil sendService = new WebServiceXmlUtil();
			String res = sendService.getSms(params.optString("Account"), params.optString("Password"),
					params.optString("InterfaceUrl"));
			Map<String, Object> getMap = XMLUtil.Dom2Map(res);
			// A reply without a result key throws NullPointerException here; it is caught below,
			// so the method returns null.
			int resultCode = Integer.parseInt(getMap.get("result").toString());
			switch (resultCode) {
			case 0:
				List<Map> getList = null;
				Object object = getMap.get("sms");
				// On success with no sms entry, the result stays null rather than an empty list.
				if (object == null) {
					return result;
				} else {
					// A HashMap is treated as one message and wrapped in a list; anything else is
					// cast to a List of message maps.
					if (object instanceof HashMap) {
						getList = new ArrayList<Map>();
						getList.add((Map) object);
					} else {

						getList = (List) getMap.get("sms");
					}

					result = new ArrayList<Map>();
					for (Map map2 : getList) {
						Map<String, String> smsMap = new HashMap<String, String>();
						smsMap.put("phone", map2.get("phone").toString());
						smsMap.put("content", map2.get("content").toString());
						// Each entry must carry phone, content and delivertime, or toString
						// throws, and the caught exception leaves the list partly filled.
						smsMap.put("delivertime", map2.get("delivertime").toString());
						result.add(smsMap);
					}
				}
				break;
			// Non-zero codes are only printed, and the method returns null.
			case 1:
				System.out.println("账号无效");
				break;
			case 2:
				System.out.println("密码错误");
				break;
			case 3:
				System.out.println("请求太快");
				break;
			case 9:
				System.out.println("请求来源地址无效");
				break;
			case 97:
				System.out.println("接入方式错误");
				break;
			case 98:
				System.out.println("系统繁忙");
				break;
			case 99:
				System.out.println("消息格式错误");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
