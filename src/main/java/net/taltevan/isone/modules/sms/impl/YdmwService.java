/*
 * Sends SMS through a SOAP gateway reached through WmgwLocator stubs, using credentials and an
 * endpoint from the JSON params stored by initInterfaceParams, which must run before send or
 * money. send can swap those settings for a sub-interface's when the message's noticeId is in a
 * configured list. It splits the text with SmsUtil.getContents and passes each part to sendMsg,
 * stopping at the first non-zero code. money asks a SOAP 1.1 stub at the default endpoint for the
 * balance and clamps negative results to 0. sendStatus maps the gateway's codes to fixed status
 * texts.
 */
package net.taltevan.isone.modules.sms.impl;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.ydmw.WmgwLocator;
import net.taltevan.isone.modules.sms.impl.ydmw.WmgwSoap12Stub;
import net.taltevan.isone.modules.sms.impl.ydmw.WmgwSoap_BindingStub;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class YdmwService implements ISmsInterface {
	/**
	 * Set only by initInterfaceParams. Keys read are WebserviceUrl, Account, Password, Subcode,
	 * subInterfaceId and subNoticeIds; a missing key reads as an empty string through optString.
	 */
	private JSONObject jparams;

	public void initInterfaceParams(JSONObject jparams) throws Exception {
		this.jparams = jparams;
	}

	public int send(JSONObject jMsg) throws Exception {
		String WebserviceUrl = jparams.optString("WebserviceUrl");
		String account = jparams.optString("Account");
		String password = jparams.optString("Password");
		String subCode = jparams.optString("Subcode");
		String subInterfaceId = jparams.optString("subInterfaceId");
		String subNoticeIds = jparams.optString("subNoticeIds");

		String noticeId = jMsg.optString("noticeId");

		String mobiles = jMsg.optString("phone");
		// The split is used only to count numbers: the whole comma-joined string is still sent,
		// with strings.length as the count. For example "a,b" gives a count of 2, and an empty
		// phone gives one empty element, so a count of 1.
		String[] strings = mobiles.split("[,]");
		String message = jMsg.optString("message");

		// The override is considered only when both the notice list and the sub-interface id are
		// non-blank.
		if (StringUtils.isNotBlank(subNoticeIds)
				&& StringUtils.isNotBlank(subInterfaceId)) {
			boolean isExt = false;
			// Entries are compared exactly, without trimming. "a,b" matches noticeId "b", but "a,
			// b" does not, because the second element is " b".
			String[] noticeIds = subNoticeIds.split(",");
			for (int i = 0; i < noticeIds.length; i++) {
				if (noticeIds[i].equals(noticeId)) {
					isExt = true;
					break;
				}
			}

			if (isExt) {
				// A lookup or parse failure is logged and sending goes on with the main
				// settings.
				try {
					// Each sub-interface setting is an object holding its own "values" string. If
					// "values" or any of the three keys is missing, optJSONObject returns null and
					// the chained call throws into the catch below.
					JSONObject jSubInterface = getSubSmsInterface(subInterfaceId);
					if (jSubInterface != null) {
						JSONObject jValues = jSubInterface
								.optJSONObject("values");
						String subUrl = jValues.optJSONObject("WebserviceUrl")
								.optString("values");
						String subAccount = jValues.optJSONObject("Account").optString(
								"values");
						String subPassword = jValues.optJSONObject("Password").optString(
								"values");
						// The three settings are assigned only after all three reads succeed, so a
						// failure part-way leaves the main settings whole.
						WebserviceUrl = subUrl;
						account = subAccount;
						password = subPassword;
					}
				} catch (Exception e) {
					System.out
							.println("error.....YdmwService......subInterfaceId is not null.......................but values is null");
					e.printStackTrace();
				}
			}
		}

		// Splitting always uses the main params, even when a sub-interface supplied the
		// credentials.
		String contents[] = SmsUtil.getContents(message, jparams);
		// If contents is empty, the loop does not run and 0 is returned.
		int result = 0;

		for (String msg : contents) {
			result = sendMsg(account, password, mobiles, msg, strings.length,
					subCode, WebserviceUrl);
			// Parts already sent stay sent; the code of the first failing part is returned.
			if (result != 0) {
				break;
			}
		}
		return result;
	}

	/**
	 * Returns 0 on success, otherwise the gateway's numeric code (see sendStatus). A blank URL
	 * uses the locator's default endpoint. Locator failures surface as RemoteException.
	 */
	public int sendMsg(String useId, String password, String mobiles,
			String content, int count, String subCode, String WebserviceUrl)
			throws RemoteException {
		int result = -1;
		String value = null;
		WmgwSoap12Stub binding;
		try {
			if (StringUtils.isNotBlank(WebserviceUrl)) {
				java.net.URL endpoint;
				try {
					endpoint = new java.net.URL(WebserviceUrl);
				} catch (MalformedURLException e) {
					throw new ServiceException(e);
				}
				// The cast requires the locator to return a WmgwSoap12Stub.
				binding = (WmgwSoap12Stub) new WmgwLocator()
						.getwmgwSoap12(endpoint);
			} else {
				binding = (WmgwSoap12Stub) new WmgwLocator().getwmgwSoap12();
			}
		} catch (ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			throw new RemoteException(
					"JAX-RPC ServiceException caught: " + jre, jre);
		}

		// Time out after a minute.
		binding.setTimeout(60000);

		// count tells the gateway how many numbers are in the comma-joined mobiles string.
		value = binding.mongateCsSpSendSmsNew(useId, password, mobiles,
				content, count, subCode);

		// Values of this length are treated as success; otherwise the value is an error code
		if (value.length() > 10 && value.length() < 25) {
			result = 0;
		} else {
			// The negative codes are those listed in sendStatus. A value that is neither 11–24
			// characters long nor numeric makes parseInt throw NumberFormatException.
			result = Integer.parseInt(value);
		}
		return result;
	}

	/*
	 * 余额查询
	 */
	private int balance(String useId, String password) throws RemoteException {
		int result = -1;
		WmgwSoap_BindingStub binding;
		try {
			// Uses the locator's default SOAP endpoint; the configured WebserviceUrl is not passed
			// here.
			binding = (WmgwSoap_BindingStub) new net.taltevan.isone.modules.sms.impl.ydmw.WmgwLocator()
					.getwmgwSoap();
		} catch (javax.xml.rpc.ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			throw new RemoteException(
					"JAX-RPC ServiceException caught: " + jre, jre);
		}
		// Time out after 60 sec.
		binding.setTimeout(60000);

		// The raw int is returned; money treats any negative value as an error.
		result = binding.mongateQueryBalance(useId, password);
		return result;
	}

	/**
	 * Returns false without sending anything.
	 */
	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		return false;
	}

	public long money() throws Exception {
		String account = jparams.optString("Account");
		String password = jparams.optString("Password");
		int balance = balance(account, password);
		// Negative error codes become 0, so a caller cannot tell an error from an empty balance.
		if (balance >= 0) {
			return balance;
		} else {
			return 0;
		}
	}

	public String sendStatus(int state) {
		// This text is kept for any code that no case below lists.
		String msg = "未知错误";
		switch (state) {
		case 0:
			msg = "提交成功";
			break;
		case -1:
			msg = " 参数为空。信息、电话号码等有空指针，登陆失败";
			break;
		case -2:
			msg = " 电话号码个数超过100";
			break;
		case -10:
			msg = "申请缓存空间失败";
			break;
		case -11:
			msg = " 电话号码中有非数字字符";
			break;
		case -12:
			msg = " 有异常电话号码";
			break;
		case -13:
			msg = " 电话号码个数与实际个数不相等";
			break;
		case -14:
			msg = " 实际号码个数超过100";
			break;
		case -101:
			msg = " 发送消息等待超时";
			break;
		case -102:
			msg = "发送或接收消息失败";
			break;
		case -103:
			msg = "接收消息超时";
			break;
		case -200:
			msg = "其他错误";
			break;
		case -999:
			msg = "web服务器内部错误";
			break;
		case -10001:
			msg = "用户登陆不成功";
			break;
		case -10002:
			msg = "提交格式不正确";
			break;
		case -10003:
			msg = "用户余额不足";
			break;
		case -10004:
			msg = "手机号码不正确";
			break;
		case -10005:
			msg = "计费用户帐号错误";
			break;
		case -10006:
			msg = "计费用户密码错";
			break;
		case -10007:
			msg = "账号已经被停用";
			break;
		case -10008:
			msg = "账号类型不支持该功能";
			break;
		case -10009:
			msg = "其它错误";
			break;
		case -10010:
			msg = "企业代码不正确";
			break;
		case -10011:
			msg = "信息内容超长";
			break;
		case -10012:
			msg = "不能发送联通号码";
			break;
		case -10013:
			msg = "操作员权限不够";
			break;
		case -10014:
			msg = "费率代码不正确";
			break;
		case -10015:
			msg = "服务器繁忙";
			break;
		case -10016:
			msg = "企业权限不够";
			break;
		case -10017:
			msg = "此时间段不允许发送";
			break;
		case -10018:
			msg = "经销商用户名或密码错";
			break;
		case -10019:
			msg = "手机列表或规则错误";
			break;
		case -10021:
			msg = "没有开停户权限";
			break;
		case -10022:
			msg = "没有转换用户类型的权限";
			break;
		case -10023:
			msg = "没有修改用户所属经销商的权限";
			break;
		case -10024:
			msg = "经销商用户名或密码错";
			break;
		case -10025:
			msg = "操作员登陆名或密码错误";
			break;
		case -10026:
			msg = "操作员所充值的用户不存在";
			break;
		case -10027:
			msg = "操作员没有充值商务版的权限";
			break;
		case -10028:
			msg = "该用户没有转正不能充值";
			break;
		case -10029:
			msg = "此用户没有权限从此通道发送信息(用户没有绑定该性质的通道，比如：用户发了小灵通的号码)";
			break;
		case -10030:
			msg = "不能发送移动号码";
			break;
		case -10031:
			msg = "手机号码(段)非法";
			break;
		case -10032:
			msg = "用户使用的费率代码错误";
			break;
		case -10033:
			msg = "非法关键词";
			break;
		default:
			break;

		}
		return msg;
	}

	public List<Map> getSms() {
		// No received messages are fetched; null is returned.
		return null;
	}

	/*
	 * 获取子短信接口
	 */
	private JSONObject getSubSmsInterface(String id) throws Exception {
		// The id is used directly as the content key. Blank content gives null, which send treats
		// as "no override".
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(
				id);
		if (StringUtils.isBlank(s)) {
			return null;
		} else {
			return new JSONObject(s);
		}
	}
}
