/*
 * Sends SMS and reads the balance and inbound messages through a SOAP web service reached with a
 * generated locator and binding stub. initInterfaceParams rejects a null object and stores it;
 * send, balanced and getSms then read its Account and Password keys. send splits the text with
 * SmsUtil.getContents and calls sendMsg once per segment. Each segment is put into the caller's
 * message object, because sendMsg reads the message key from there. money delegates to balanced,
 * and sendStatus turns the returned codes into text.
 */
package net.taltevan.isone.modules.sms.impl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.XMLUtil;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.ctc.WebServiceXmlUtil;
import net.taltevan.isone.modules.sms.impl.ctc.quick.MtNewMessage;
import net.taltevan.isone.modules.sms.impl.ctc.quick.SmsServiceImplServiceLocator;
import net.taltevan.isone.modules.sms.impl.ctc.quick.SmsServiceImplServiceSoapBindingStub;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CTCQuickService implements ISmsInterface {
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
		String content = jMsg.optString("message");
		String contents[] = SmsUtil.getContents(content, params);
		// Starts at -1, so an empty segment array returns -1.
		int result = -1;
		for (String msg : contents) {
			// Each segment replaces the message key in place, because sendMsg reads the text from
			// jMsg; the original text is put back after the loop.
			jMsg.put("message", msg);
			try {
				result = sendMsg(jMsg);
				// Any positive code counts as success: a reply of "3" becomes 3 and is clamped to
				// 1, which lets the loop go on.
				if (result > 1) {
					result = 1;
				}
			} catch (Exception ex) {
				// An exception on any segment stops the loop with -1.
				result = -1;
				jMsg.put("message", content);
			}
			// Zero or any negative code ends the loop and is returned unchanged; a 0, for example,
			// falls through to sendStatus's default text.
			if (result != 1) {
				break;
			}
		}
		jMsg.put("message", content);
		return result;
	}

	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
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

	public int sendMsg(JSONObject jMsg) throws RemoteException {
		SmsServiceImplServiceSoapBindingStub binding;
		try {
			binding = (SmsServiceImplServiceSoapBindingStub) new SmsServiceImplServiceLocator()
					.getSmsServiceImplPort();
		} catch (ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			// The RemoteException is caught in send, which stops with -1.
			throw new RemoteException("JAX-RPC ServiceException caught: " + jre, jre);
		}
		// Each call builds a new locator and stub and sets this timeout on it.
		binding.setTimeout(60000);
		MtNewMessage mtSmsService = new MtNewMessage();
		// 消息内容
		mtSmsService.setContent(jMsg.optString("message"));
		// 手机号
		mtSmsService.setPhoneNumber(jMsg.optString("phone"));
		String[] value = null;
		value = binding.sendSms(params.optString("Account"),
				WebServiceXmlUtil.MD5Encode(params.optString("Password")), mtSmsService);
		// Only the first element of the reply is used; it must be an integer string, or parseInt
		// throws, which send turns into -1.
		return Integer.parseInt(value[0]);
	}

	public long balanced() throws RemoteException {
		SmsServiceImplServiceSoapBindingStub binding;
		try {
			binding = (SmsServiceImplServiceSoapBindingStub) new SmsServiceImplServiceLocator()
					.getSmsServiceImplPort();
		} catch (ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			throw new RemoteException("JAX-RPC ServiceException caught: " + jre, jre);
		}
		binding.setTimeout(60000);
		String[] value = null;
		value = binding.getBalance(params.optString("Account"),
				WebServiceXmlUtil.MD5Encode(params.optString("Password")));
		// A first element of "0" means the second holds XML, and the number between <sms> and
		// </sms> is returned; for example, "<sms> 120 </sms>" gives 120. Any other first element
		// returns 0.
		if (value[0].equals("0")) {
			String xml = value[1];
			int begin = xml.indexOf("<sms>");
			int end = xml.indexOf("</sms>");
			String num = xml.substring(begin + "<sms>".length(), end);
			return Integer.parseInt(num.trim());
		}
		return 0;
	}

	@Override
	public long money() throws Exception {
		return balanced();
	}

	@Override
	public String sendStatus(int state) {
		// Unlisted codes produce this text with the code appended; 0, for example, ends in ":0".
		String restring = "未知错误:" + state;
		switch (state) {
		case 1:
			restring = "提交成功";
			break;
		case -1:
			restring = "输入参数不正确，请检查账户，密码，等输入参数是否为空";
			break;
		case -2:
			restring = "账户不存在，请检查用户名密码是否正确";
			break;
		case -3:
			restring = "账户已经超过每日发送短信限制数量（当账户被限制每日发送量时有用）";
			break;
		case -4:
			restring = "客户端ip地址不正确（当需要ip校验时）";
			break;
		case -5:
			restring = "smsId与数据库重复（下发短信时，如果smsId 由客户端传入，该参数不能重复）";
			break;
		case -6:
			restring = "内容含有非法关键字，请检查下发内容。";
			break;
		case -7:
			restring = "对应的号码下发失败，下发号码为空或其他错误，导致该号码发送失败";
			break;
		case -8:
			restring = "账户余额不足";
			break;
		}
		return restring;
	}

	@Override
	public List<Map> getSms() {
		List<Map> result = null;
		String[] res = null;
		try {
			SmsServiceImplServiceSoapBindingStub binding = (SmsServiceImplServiceSoapBindingStub) new SmsServiceImplServiceLocator()
					.getSmsServiceImplPort();

			res = binding.getSms(params.optString("Account"), params.optString("Password"));
			// A blank second element returns null, while a parsed reply with no sms entry returns
			// an empty list.
			if (!StringUtils.isNotBlank(res[1])) {
				return result;
			}
			Map<String, Object> getMap = XMLUtil.Dom2Map(res[1]);
			List<Map> getList = null;
			Object object = getMap.get("sms");
			if (object == null) {
				return new ArrayList<Map>();
			} else {
				// A HashMap is taken as one message and wrapped in a list; anything else is cast
				// to a List of message maps.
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
					// delivertime is the local time of this call, formatted by
					// DateUtil.getLongDate, not a value taken from the reply.
					smsMap.put("delivertime", DateUtil.getLongDate(new Date()));
					result.add(smsMap);
				}
			}
		} catch (Exception e) {
			// After an exception, the method returns whatever result holds: null if the failure
			// came before the list was created, otherwise the partly filled list.
			e.printStackTrace();
		}
		return result;
	}
}
