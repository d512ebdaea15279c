/*
 * Sends SMS through a SOAP stub that initInterfaceParams builds, so that call must come first:
 * send, changePWD and money all pass the stored user name and password to the stub. send splits
 * the message with SmsUtil.getContents and submits each piece in turn, returning the gateway's
 * integer code, which sendStatus turns into a message text. money asks the gateway how many
 * messages remain. Remote failures in changePWD and money are printed and give the default -1 or
 * 0.
 */
package net.taltevan.isone.modules.sms.impl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.myvo.ServiceLocator;
import net.taltevan.isone.modules.sms.impl.myvo.ServiceSoap_BindingStub;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyvoSmsService implements ISmsInterface {
	private JSONObject params;
	private ServiceSoap_BindingStub binding;
	/**
	 * Static, so the credentials set by the latest initInterfaceParams call on any instance are
	 * the ones every instance sends with.
	 */
	private static String userName;
	private static String userPassWord;
	
	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		try {
			this.params = jparams;
			userName = jparams.optString("userName");
			userPassWord = jparams.optString("userPassWord");
			binding = (ServiceSoap_BindingStub) new ServiceLocator()
					.getServiceSoap();

		} catch (javax.xml.rpc.ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
		}
		// Applies a 60000 ms timeout to each later call made through the stub.
		binding.setTimeout(60000);
	}

	public MyvoSmsService() {

	}

	public int changePWD(String newpwd) {
		// Returned unchanged when the remote call throws, so the caller gets -1 for a transport
		// failure.
		int re = -1;
		try {
			re = binding.changePWd("", userName, userPassWord, newpwd);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return re;
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		String mobile = jMsg.optString("phone");
		String content = jMsg.optString("message");
		String[] contents = SmsUtil.getContents(content, this.params);
		// Returned only if no piece is sent; sendStatus maps -8 to its empty-content message.
		int result = -8;
		for (String msg : contents) {
			try {
				result = binding.sendSms("", mobile, msg, userName,
						userPassWord);
				// Stops at the first nonzero code, so later pieces are not sent after a rejected
				// one. A RemoteException stops the loop and reports a network timeout.
				if (result != 0) {
					break;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				result = -4;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		return false;
	}

	@Override
	public long money() {
		// Stays 0 when the query throws, so a failed query looks the same as an account with
		// nothing left.
		long records = 0;
		try {
			records = binding.querySMSLeft("", userName, userPassWord);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return records;
	}

	/**
	 * Cuts into pieces of at most 140 bytes in the platform default charset. Pieces are taken
	 * until the text is used up, e.g. 300 single-byte chars give 140 + 140 + 20.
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

	/**
	 * Returns str unchanged when its byte length is under byte_len; otherwise drops one trailing
	 * char at a time until the bytes fit. For example, 150 single-byte chars with byte_len 140
	 * lose 10 chars. Byte counts use the platform default charset.
	 */
	private static String getPref(String str, int byte_len) {
		if (str.getBytes().length < byte_len) {
			return str;
		} else {
			String substr = str;
			while (substr.getBytes().length > byte_len) {
				substr = substr.substring(0, substr.length() - 1);
			}
			return substr;
		}
	}

	@Override
	public String sendStatus(int state) {
		String status = "";
		// Codes with no case, such as 1 or -10, give an empty string.
		switch (state) {
		case 0:
			status = "发送成功";
			break;
		case -1:
			status = "发送失败：登陆错误";
			break;
		case -2:
			status = "发送失败：数据库连接错误";
			break;
		case -3:
			status = "发送失败：语句超长";
			break;
		case -4:
			status = "发送失败：网络超时";
			break;
		case -5:
			status = "发送失败：手机号码个数超过";
			break;
		case -6:
			status = "发送失败：费用不足";
			break;
		case -7:
			status = "发送失败：手机号码错误";
			break;
		case -8:
			status = "发送失败：短信内容为空";
			break;
		case -9:
			status = "发送失败：包含关键字";
			break;
		case -11:
			status = "发送失败：通道错误";
			break;
		}
		return status;
	}

	@Override
	public List<Map> getSms() {
		return null;
	}
}
