/*
 * Sends mail through a SOAP service configured by a SpreadBean. initInterfaceParams converts the
 * params into that bean, and send overwrites recipient, subject and content on it before calling
 * the static sendMail. sendMail maps the service reply: "Sent success" becomes "true", a blank
 * reply becomes a fixed text, anything else passes through. send stores success or that reply text
 * as the status for sendStatus.
 */
package net.taltevan.isone.modules.email.impl;

import net.taltevan.isone.modules.email.ISendEmail;
import net.taltevan.isone.modules.email.SpreadUtil;
import net.taltevan.isone.modules.email.bean.spread.SpreadBean;
import net.taltevan.isone.modules.email.impl.spread.Service;
import net.taltevan.isone.modules.email.impl.spread.ServiceLocator;
import net.taltevan.isone.modules.email.impl.spread.ServiceSoap_BindingStub;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SpreadWS implements ISendEmail {

	/**
	 * One bean is shared by all sends and its recipient, subject and content are overwritten each
	 * call; it is null until initInterfaceParams runs.
	 */
	SpreadBean mailBean;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		this.mailBean = SpreadUtil.convertJSON2Bean(jparams);
	}

	@Override
	public JSONObject send(JSONObject jMsg) throws Exception {
		try {
			String to = StringUtils.trim(jMsg.optString("toEmail"));
			mailBean.set_to(to);
		} catch (Exception e) {
			throw new Exception("邮件系统出错，设置收件人地址出错。");
		}

		String subject = StringUtils.trim(jMsg.optString("subject"));
		mailBean.setSubject(subject);

		try {
			String body = "";
			// getString throws when body or bodyUrl is missing, which the catch below turns into a
			// generic exception.
			if (jMsg.isNull("bodyUrl"))
				body = jMsg.getString("body");
			else
				body = SpreadUtil.getUrlContent(jMsg.getString("bodyUrl"))
						.trim();

			mailBean.setContent(body);
		} catch (Exception e) {
			throw new Exception("邮件系统出错，设置邮件内容出错。");
		}

		JSONObject jo = new JSONObject();
		try {
			String isSuccess = sendMail(mailBean);
			// Any reply other than "true", including the blank-reply text, is stored as the status
			// as is.
			if("true".equals(isSuccess)){
				jo.put("status", "发送成功");
			}else{
				jo.put("status", isSuccess);
			}
			
		} catch (Exception e) {
			// Exceptions rethrown by sendMail end here and become a fixed status rather than
			// propagating.
			jo.put("status", "邮件服务出错或者用户密码错误!");
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public String sendStatus(JSONObject jStatus) {
		String status = jStatus.optString("status");
		if (status == null || "".equals(status.trim())) {
			status = "发送失败";
		}
		return status;
	}

	/**
	 * Reads every send parameter from the bean, so the bean must already hold credentials, sender,
	 * recipient, subject and content.
	 */
	public static String sendMail(SpreadBean mailBean) throws Exception {
		String loginEmail = mailBean.getLoginEmail();
		String password = mailBean.getPassword();
		String from = mailBean.getFrom();
		String fromName = mailBean.getFromName();
		String to = mailBean.get_to();
		String subject = mailBean.getSubject();
		String body = mailBean.getContent();
		String resultStr = "";
		try {
			Service redFlagModelService = new ServiceLocator();
			ServiceSoap_BindingStub redFlagModelPortBindingStub = (ServiceSoap_BindingStub) redFlagModelService
					.getServiceSoap();
			// Replies go back to the sender's address.
			resultStr = redFlagModelPortBindingStub.send2(loginEmail, password,
					from, fromName, from, to, subject, body);

		} catch (Exception e) {
			// Errors from the web service are logged and passed on to the caller.
			System.out
					.print("---------Exception:--------------------spread sendMail is Exception....................");
			e.printStackTrace();
			// The exception is rethrown after logging, so the reply mapping below runs only after
			// a completed call.
			throw e;
		}

		if (StringUtils.isNotBlank(resultStr)) {
			if("Sent success".equals(resultStr)){
				return "true";
			}else{
				return resultStr;
			}
		}else {
			return "返回数据为空";
		}
	}

}
