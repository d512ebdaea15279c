/*
 * Sends member SMS codes through the SMS service for head_merchant. sendMessageToPhone sends an
 * activation code only when the number is not yet verified, recording the number as a member field
 * first. sendMsg sends a code unconditionally as a manual send. Both append a random four-digit
 * code to a fixed greeting and return that full text on success or a failure notice.
 */
package net.taltevan.isone.functions.member;

import java.net.URLDecoder;
import java.security.SecureRandom;

import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sms.bean.SmsBean;

import org.json.JSONObject;

public class SendPhoneInfo {

	public String sendMessageToPhone(String userId,String mobilephone) throws Exception{
		MemberFunction mf = new MemberFunction();
		
		JSONObject jUser = mf.getUser(userId);
		JSONObject user = mf.getUserByKey(mobilephone);
		String phoneResult = IsoneModulesEngine.memberService.judgeMemberField(mobilephone);

		String msg = "";
		if(jUser==null || jUser.equals("")){//为空
			msg="用户为空";
			return msg;
		}

		// A "null" field result short-circuits, so the user found by the number is only checked
		// when the number is already registered.
		if(phoneResult.equals("null")||!user.optString("checkedphoneStatus").equals("1")){
			
				//生成验证码
				SecureRandom random = new SecureRandom();
				// The code ranges from 1000 to 9999, as nextDouble is below 1.
				double num = random.nextDouble()*9000+1000;
				int sRand = (int) num;

				// The number is recorded before sending, so a failed send leaves it recorded.
				IsoneModulesEngine.memberService.addMemberField(mobilephone, userId);
				int vcode = Integer.valueOf(sRand);//转换成int类型
				String smsContent="感谢您对示例网店的支持！";
				
				if(smsContent!=null && !smsContent.equals("")){
					// The greeting has no % or + signs, so URL-decoding leaves it unchanged.
					smsContent=URLDecoder.decode(smsContent,"utf-8");
				}
				smsContent = smsContent+"你的验证码是："+vcode;
				// getString throws when loginId is absent, outside the try, so that error reaches
				// the caller.
				String loginId = jUser.getString("loginId");
				try {
					if(mobilephone!=null && !mobilephone.equals("")){
						SmsBean smsBean=new SmsBean();
						smsBean.setPhone(mobilephone);
						smsBean.setMessage(smsContent);
						smsBean.setLoginId(loginId);
						smsBean.setSmsType("会员激活");
						smsBean.setMerchantId("head_merchant");
						JSONObject jSendMessage=smsBean.toJSON();
						IsoneModulesEngine.sms.sendSmsQue(jSendMessage);
					}
					// The full text with the code is returned even when a blank number meant
					// nothing was queued.
					return smsContent;
				} catch(Exception e) {
					e.printStackTrace();
					msg = "短信发送失败，请稍后重发！";
					return msg;
				}
		}else{
			msg = "该手机号码已验证激活了!";
		}
		return msg;
	}

	public String sendMsg(String userId,String mobilephone) throws Exception{
		MemberFunction mf = new MemberFunction();
		
		JSONObject jUser = mf.getUser(userId);
		String msg = "";
		
			//生成验证码
			SecureRandom random = new SecureRandom();
			double num = random.nextDouble()*9000+1000;
			int sRand = (int) num;

			int vcode = Integer.valueOf(sRand);//转换成int类型
			String smsContent="感谢您对示例网店的支持！";
			
			if(smsContent!=null && !smsContent.equals("")){
				smsContent=URLDecoder.decode(smsContent,"utf-8");
			}
			smsContent = smsContent+"你的验证码是："+vcode;
			// A missing loginId throws here before anything is queued.
			String loginId = jUser.getString("loginId");
			try {
				if(mobilephone!=null && !mobilephone.equals("")){
					SmsBean smsBean=new SmsBean();
					smsBean.setPhone(mobilephone);
					smsBean.setMessage(smsContent);
					smsBean.setLoginId(loginId);
					smsBean.setSmsType("手动发送");
					smsBean.setMerchantId("head_merchant");
					JSONObject jSendMessage=smsBean.toJSON();
					IsoneModulesEngine.sms.sendSmsQue(jSendMessage);
					
				}
				// Returns the message including the code so the caller can compare what the member
				// enters.
				return smsContent;
			} catch(Exception e) {
				e.printStackTrace();
				msg = "短信发送失败，请稍后重发！";
				return msg;
			}
	}
}
