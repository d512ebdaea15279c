/*
 * Sends one text message through SubmitBean, using a single SubmitMessage that is built with fixed
 * sender settings on first use and then reused. The send method is synchronized because every call
 * overwrites the recipient and content on that shared object.
 */
package net.taltevan.isone.commons;

import com._21cn.sms.mt.mtapi.SubmitBean;
import com._21cn.sms.mt.mtapi.SubmitMessage;

public final class Sms {

	private static SubmitBean sbean = new SubmitBean();

	private static SubmitMessage smsg = null;

	// 单条发送
	public static synchronized boolean sendGDTJSMS(String mobile, String msgContent, String pPort)

	throws Exception {
		if (smsg == null) {
			Sms.getSubmitMessage();
		}
		smsg.setDesTermId(mobile);
		smsg.setFeeTermId(mobile);

		smsg.setMsgContent(msgContent);
		int port = 11014;

		return Sms.sbean.submit(smsg, pPort, port);

	}

	// 构造发送对象

	private static void getSubmitMessage() {

		Sms.smsg = new SubmitMessage();

		Sms.smsg.setRegion("GDSNS");

		Sms.smsg.setServiceId("QRM");

		Sms.smsg.setMsgFormat("GBK");

		Sms.smsg.setSpId("21CN");

		Sms.smsg.setSrcTermId("2100");

	}

}
