/*
 * Sends SMS through a SOAP LinkWS stub, using Account, Password and WebserviceUrl from the params
 * set by initInterfaceParams. send splits the message with SmsUtil.getContents and calls sendMsg
 * for each part, treating both 0 and 1 as success. money calls balance against the same configured
 * endpoint and clamps negative results to 0. When the stub cannot be created, sendMsg saves the
 * error message in StaticPigeonEngine's flex object store and then rethrows it as a
 * RemoteException.
 */
package net.taltevan.isone.modules.sms.impl;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.zxt.LinkWSLocator;
import net.taltevan.isone.modules.sms.impl.zxt.LinkWSSoap_BindingStub;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZXTService implements ISmsInterface {
	private JSONObject jparams;

	public void initInterfaceParams(JSONObject jparams) throws Exception {
		this.jparams = jparams;
	}

	public int send(JSONObject jMsg) throws Exception {
		// Records which step failed ("state") and why ("message"); it is attached to the caller's
		// jMsg under "errorObject".
		JSONObject jError = new JSONObject();
		if (null == jparams) {
			jError.put("state", "jparams");
			jError.put("message", "null");
			jMsg.put("errorObject", jError);
		}

		String account = jparams.optString("Account");
		String password = jparams.optString("Password");
		String WebserviceUrl = jparams.optString("WebserviceUrl");

		String mobile = jMsg.optString("phone");

		String message = jMsg.optString("message");

		String[] contents = null;

		try {
			// On failure, the error is recorded on jMsg and the split is retried once. A second
			// failure propagates out of send.
			contents = SmsUtil.getContents(message, jparams);
		} catch (Exception e) {
			e.printStackTrace();
			jError.put("state", "contents");
			jError.put("message", e.getMessage());
			jMsg.put("errorObject", jError);

			contents = SmsUtil.getContents(message, jparams);
		}

		// If contents is empty, 0 is returned.
		int result = 0;

		for (String msg : contents) {
			result = sendMsg(account, password, mobile, msg, WebserviceUrl);
			// Codes 0 and 1 both map to success texts in sendStatus, so the loop goes on. Any
			// other code stops it and is returned; otherwise the last part's code is returned.
			if (result != 0 && result != 1) {
				break;
			}
		}
		return result;
	}

	public int sendMsg(String account, String password, String mobile,
			String content, String WebserviceUrl) throws RemoteException {
		// Never returned as set here: it is either overwritten by batchSend or an exception is
		// thrown.
		int result = -9;
		LinkWSSoap_BindingStub binding;
		try {
			if (StringUtils.isNotBlank(WebserviceUrl)) {
				java.net.URL endpoint;
				try {
					endpoint = new java.net.URL(WebserviceUrl);
				} catch (MalformedURLException e) {
					throw new ServiceException(e);
				}
				binding = (LinkWSSoap_BindingStub) new LinkWSLocator()
						.getLinkWSSoap(endpoint);
			} else {
				binding = (LinkWSSoap_BindingStub) new LinkWSLocator()
						.getLinkWSSoap();
			}
		} catch (ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			// The exception message is saved in the pigeon flex store under a key built from
			// mobile. Store errors are only printed, so the RemoteException below is still
			// thrown.
			try {
				// The key is a fixed prefix plus the mobile string. Only the first error per
				// mobile is saved, because existing non-blank content is left untouched.
				String errorStr = StaticPigeonEngine.pigeon
						.getFlexObjectFactory().getContent(
								"errorSMS_201404" + mobile);
				if (StringUtils.isBlank(errorStr)) {
					StaticPigeonEngine.pigeon.getFlexObjectFactory()
							.saveContent(
									"errorSMS_201404" + mobile,
									jre.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			throw new RemoteException(
					"JAX-RPC ServiceException caught: " + jre, jre);
		}
		// Time out after a minute.
		binding.setTimeout(60000);
		// Unlike the Ydmw gateway, this call returns an int code directly, with no string parsing.
		result = binding.batchSend(account, password, mobile, content, "", "");
		return result;
	}

	private int balance(String account, String password, String WebserviceUrl)
			throws RemoteException {
		// Overwritten by selSum or left behind by a thrown exception; never returned as set.
		int result = -3;
		LinkWSSoap_BindingStub binding;
		try {
			if (StringUtils.isNotBlank(WebserviceUrl)) {
				java.net.URL endpoint;
				try {
					endpoint = new java.net.URL(WebserviceUrl);
				} catch (MalformedURLException e) {
					throw new ServiceException(e);
				}
				binding = (LinkWSSoap_BindingStub) new LinkWSLocator()
						.getLinkWSSoap(endpoint);
			} else {
				binding = (LinkWSSoap_BindingStub) new LinkWSLocator()
						.getLinkWSSoap();
			}
		} catch (ServiceException jre) {
			if (jre.getLinkedCause() != null)
				jre.getLinkedCause().printStackTrace();
			throw new RemoteException(
					"JAX-RPC ServiceException caught: " + jre, jre);
		}
		binding.setTimeout(60000);
		// The raw code is returned; money maps negative values to 0.
		result = binding.selSum(account, password);
		return result;
	}

	public boolean sendGroup(JSONArray jMsgs) throws Exception {
		return false;
	}

	public long money() throws Exception {
		String account = jparams.optString("Account");
		String password = jparams.optString("Password");
		String WebserviceUrl = jparams.optString("WebserviceUrl");
		// Unlike balance in YdmwService, this query uses the configured WebserviceUrl when it is
		// set.
		int result = balance(account, password, WebserviceUrl);
		if (result >= 0) {
			return result;
		} else {
			return 0;
		}
	}

	public String sendStatus(int state) {
		// Codes that no case lists keep this default text.
		String msg = "未知错误";
		switch (state) {
		case 1:
			msg = " 发送成功";
			break;
		case 0:
			msg = "发送成功";
			break;
		case -1:
			msg = " 帐号尚未注册";
			break;
		case -2:
			msg = "其他错误";
			break;
		case -3:
			msg = " 帐号或者密码错误";
			break;
		case -4:
			msg = " 一次提交信息不能超过600个手机号码";
			break;
		case -5:
			msg = " 企业号帐户余额不足，请先充值再提交短信息";
			break;
		case -6:
			msg = " 定时发送时间不是有效的时间格式";
			break;
		case -7:
			msg = " 发送短信内容包含黑字典关键字";
			break;
		case -8:
			msg = "发送内容需在3到250个字之间";
			break;
		case -9:
			msg = "发送号码为空";
			break;
		default:
			break;
		}
		return msg;
	}

	public List<Map> getSms() {
		return null;
	}
}
