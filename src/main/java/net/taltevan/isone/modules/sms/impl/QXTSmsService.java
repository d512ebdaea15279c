/*
 * Sends SMS through a SOAP stub whose user name and password are set on the stub itself by
 * initInterfaceParams, which must run before send. send splits the text with SmsUtil.getContents,
 * submits each piece and parses the reply string as an integer code. Negative codes stop the loop,
 * and sendStatus maps -1 to -7 to message texts. money returns 0 and makes no remote call.
 */
package net.taltevan.isone.modules.sms.impl;

import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.qxt.SMSServiceLocator;
import net.taltevan.isone.modules.sms.impl.qxt.SMSSoapBindingStub;

import org.json.JSONArray;
import org.json.JSONObject;

public class QXTSmsService implements ISmsInterface {
	private SMSSoapBindingStub binding;
	/**
	 * Static, so the latest initInterfaceParams call on any instance sets the name every instance
	 * passes to send.
	 */
	private static String userName;

	private JSONObject params;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		try {
			this.params = jparams;
			userName = jparams.optString("userName");
			String userPWD = jparams.optString("userPWD");
			binding = (SMSSoapBindingStub) new SMSServiceLocator().getSMS();
			binding.setUsername(userName);
			binding.setPassword(userPWD);
		} catch (javax.xml.rpc.ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();

		}
		binding.setTimeout(60000);
	}

	@Override
	public int send(JSONObject jMsg) throws Exception {
		String mobile = jMsg.optString("phone");
		String content = jMsg.optString("message");
		String[] contents = SmsUtil.getContents(content, this.params);
		// Starts at 0, so an empty piece list returns 0. A reply that does not parse as an integer
		// is skipped, and result keeps the previous piece's value.
		int result = 0;
		for (String msg : contents) {
			try {
				String res = binding.send(userName, mobile, msg, null);
				System.out.println(mobile + "使用了联通接口");
				result = Integer.parseInt(res);
				// Only negative codes halt the loop; 0 or positive values let the next piece go
				// out.
				if (result < 0) {
					break;
				}
			} catch (NumberFormatException e) {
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
		String status = "";
		switch (state) {
		case -1:
			status = "发送失败：平台没连接到esmi服务器，发送短信失败";
			break;
		case -2:
			status = "发送失败：帐户余额不足（已发送短信数已超过未达到套餐标准）";
			break;
		case -3:
			status = "发送失败：企业代码错误（没找到企业代码对应的企业）";
			break;
		case -4:
			status = "发送失败：目标手机号码不合法";
			break;
		case -5:
			status = "发送失败：短信内容为空";
			break;
		case -6:
			status = "发送失败：超出最大流量";
			break;
		case -7:
			status = "发送失败：短信包含敏感内容";
			break;
		}
		return status;
	}

	@Override
	public List<Map> getSms() {
		return null;
	}

}
