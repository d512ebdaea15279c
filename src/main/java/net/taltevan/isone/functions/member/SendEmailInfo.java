/*
 * Starts email verification for a member unless the address is already verified. It records the
 * address as a member field and stores a SHA digest of the activation parameters plus a random
 * four-digit code on the user. It then queues an activation email whose link carries those
 * parameters and schedules the member's automatic deletion two days later. The return is a message
 * text or the activation page path.
 */
package net.taltevan.isone.functions.member;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Timestamp;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.email.bean.Email;

import org.json.JSONObject;

public class SendEmailInfo {

	public static String sendMessageToEmail(String userId,String email) throws Exception{

		MemberFunction mf = new MemberFunction();
		JSONObject jUser = mf.getUser(userId);
		JSONObject user = mf.getUserByKey(email);
		String emailResult = IsoneModulesEngine.memberService.judgeMemberField(email);
		String msg = "";
		
		// A missing user returns the message before anything is changed.
		if(jUser==null || jUser.equals("")){//为空
			msg="用户名不能为空!";
			return msg;
		}
		String loginId = jUser.optString("loginId");
		
		// judgeMemberField's result is compared as the text "null"; a registered address whose
		// user has checkedemailStatus "1" gets nothing sent.
		if(!emailResult.equals("null") && user.optString("checkedemailStatus").equals("1")){
			msg="该邮箱已被验证!";
		}else{
			
			JSONObject jWebUrl = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "webUrl");
			JSONObject jWebName = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "webName_cn");
			
			SecureRandom random = new SecureRandom();
			// nextDouble is in [0, 1), so num lies in [1000, 10000) and truncates to a code from
			// 1000 to 9999.
			double num = random.nextDouble()*9000+1000;
			int sRand = (int) num;
			int enableCode = Integer.valueOf(sRand);
			
			// Only an address with an @ between non-empty parts is recorded as a member field,
			// though the rest still runs.
			if(Util.isMatcher(email, "^(.+)@(.+)$")){
				
				IsoneModulesEngine.memberService.addMemberField(email, userId);
				
			}
			DigestUtil digestUtil = new DigestUtil();
			String params = "loginid="+loginId+"&email="+email+"&enableCode="+enableCode;
			String encond = "";
			// The digest covers the exact params string that the email link also carries, and is
			// URL-encoded before it is stored.
			encond = DigestUtil.digestString(params, "SHA");
			//encond取得后encode
			encond=URLEncoder.encode(encond, "UTF-8");
			jUser.put("encond", encond);
			jUser.put("enableCode", enableCode);
			// The user is updated before the email is queued, so a later mail failure leaves the
			// code and digest stored.
			IsoneModulesEngine.memberService.updateUser(jUser,userId);
			//发邮件
			msg = "/member/sendEnableEmail.jsp?loginid="+loginId+"&email="+email;
			if(email!=null && !email.equals("")){
				
				try {
					Email mail=new Email();
					mail.setToEmail(email);
					mail.setType("会员激活");
					mail.setRetry(0);
					mail.setLoginId(loginId);
					mail.setSubject(jWebName.optString("value")+"会员激活邮件");
					mail.setBodyUrl(jWebUrl.optString("value")+"/member/sendEnableEmail.jsp?"+params);
					JSONObject jSendMail=mail.toJSON();
					
					IsoneModulesEngine.emailService.sendEmailQue(jSendMail);
					
					//加入队列服务，会员2天自动删除
					long currentTime = System.currentTimeMillis();
					// The int product 86,400,000 is widened by 2L to a long, giving two days in
					// milliseconds.
					long userTime = currentTime+1000*60*60*24*2L;
					String yyyyMMddHHmm = DateUtil.getStringDate(new Timestamp(userTime), "yyyyMMddHHmm");
					IsoneModulesEngine.dateQueueService.addQueue("MemberRegisterAutoDeleted", yyyyMMddHHmm, userId);
				
					 
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		 
		return msg;
	}
}
