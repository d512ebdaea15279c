/*
 * Sends mail through the SimpleMailSender helper as HTML or plain text. initInterfaceParams copies
 * server, sender and credential settings; send builds a fresh MailSenderInfo per call. Failures in
 * body loading or sending do not throw but become a status text in the result, which sendStatus
 * returns or replaces with a failure text when blank.
 */
package net.taltevan.isone.modules.email.impl;

import net.taltevan.isone.modules.email.EmailUtil;
import net.taltevan.isone.modules.email.ISendEmail;
import net.taltevan.isone.modules.email.impl.simplemailutil.MailSenderInfo;
import net.taltevan.isone.modules.email.impl.simplemailutil.SimpleMailSender;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/*
 * Sends mail through a manually configured SMTP server.
 * The server host and port, the fromAddress, userName and password
 * are taken from the interface params.
 */
public class SimpleMailService implements ISendEmail {
	private String mailServerHost;
	private String mailServerPort;
	private String fromAddress;
	private String userName;
	private String password;
	private boolean validate = false;

	@Override
	public void initInterfaceParams(JSONObject jparams) throws Exception {
		this.mailServerHost = jparams.optString("mailServerHost");
		this.mailServerPort = jparams.optString("mailServerPort");
		this.fromAddress = jparams.optString("fromAddress");
		// Boolean.parseBoolean is true only for "true" in any case; any other value, such as
		// "yes", leaves validation off.
		String isValidate = jparams.optString("validate","false");
		validate = Boolean.parseBoolean(isValidate);
		this.userName = jparams.optString("userName");
		this.password = jparams.optString("password");
	}

	@Override
	public JSONObject send(JSONObject jMsg) throws Exception {
		JSONObject jResult = new JSONObject();
		String toEmail = jMsg.optString("toEmail");
		String subject = jMsg.optString("subject");
		String content = "";

		// Unlike a thrown error, a body failure here returns at once with only a status entry.
		try {
			if (jMsg.isNull("bodyUrl"))
				content = jMsg.optString("body");
			else
				content = EmailUtil
						.getUrlContent(jMsg.optString("bodyUrl")).trim();
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("status",
					"邮件系统出错，设置邮件内容出错");
			return jResult;
		}

		try {
			MailSenderInfo mailInfo = new MailSenderInfo();
			mailInfo.setMailServerHost(mailServerHost);
			mailInfo.setMailServerPort(mailServerPort);
			mailInfo.setValidate(validate);
			// Credentials are passed only when validation is on.
			if (validate) {
				mailInfo.setUserName(userName);
				mailInfo.setPassword(password);// 您的邮箱密码
			}
			mailInfo.setFromAddress(fromAddress);
			mailInfo.setToAddress(toEmail.trim());
			mailInfo.setSubject(subject);
			mailInfo.setContent(content);

			boolean flag = false;
			SimpleMailSender sms = new SimpleMailSender();

			// HTML goes through the static sender when textMail is absent or JSON null; any other
			// value, even false, selects plain text.
			if (jMsg.isNull("textMail"))
				flag = SimpleMailSender.sendHtmlMail(mailInfo);
			else
				flag = sms.sendTextMail(mailInfo);

			if (flag) {
				jResult.put("status", "发送成功");
			} else {
				jResult.put("status", "发送失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is appended to the status, so it can be null text when the
			// exception carries none.
			jResult.put("status", "发送邮件异常，错误为:" + e.getMessage());
		}

		return jResult;
	}

	@Override
	public String sendStatus(JSONObject jStatus) {
		String status = jStatus.optString("status");
		if (StringUtils.isBlank(status))
			return "发送失败";
		else
			return status;

	}

}
