/*
 * Adapts the SSO client's servlet actor contract to this shop's member store. It reports whether
 * the HTTP session holds a local login, and it creates, updates, removes and looks up members
 * named by an SSOUser. It also turns an SSO login into a local frontend login, plus a backend
 * login for merchant admins. loadLoginUser calls addUser when the member is missing, and addUser
 * reads a "userId" session value to choose between updating and creating. Passwords are stored as
 * a SHA digest of the plain password plus a random salt string, with the salt kept under "random".
 * Most methods print failures and return false, while loadLoginUser wraps them in ActorException.
 */
package com.calbedor.namoc.serv.actor;

import com.calbedor.idm.client.actor.AbstractServletAppActor;
import com.calbedor.idm.client.actor.ActorException;
import com.calbedor.idm.client.actor.SSOUser;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.DigestUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Behavior;
import net.taltevan.isone.modules.user.LoginSessionUtils;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ShopActor extends AbstractServletAppActor {

	/**
	 * checkLocalLogin counts a session as locally logged in when this attribute is non-null.
	 */
	private static final String LOGIN_FLAG = "frontUserId";

	/**
	 * One shared generator supplies every salt, enable code and email code drawn in this class.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	@Override
	public boolean checkLocalLogin(HttpServletRequest req) throws ActorException {
		// getSession() creates a session if none exists, so a first request simply lacks the flag.
		// IllegalStateException, from an invalidated session or a committed response, is read as
		// not logged in.
		try {
			//判断session中的用户是否为系统用户
			return req.getSession().getAttribute(LOGIN_FLAG)!=null;
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * SessionID
	 */
	@Override
	public String getSessionId(HttpServletRequest httpservletrequest,HttpServletResponse httpservletresponse, boolean create)
			throws ActorException {
		// With create false the caller must know a session exists, because getSession(false)
		// returns null when there is none.
		return httpservletrequest.getSession(create).getId();
	}

	@Override
	public boolean useStandardHttpSession() {
		return true;
	}

	@Override
	public void loadAnonymous(HttpServletRequest httpservletrequest)
			throws ActorException {

	}

	/**
	 * 加载登录用户
	 */
	@Override
	public void loadLoginUser(HttpServletRequest request, HttpServletResponse response,SSOUser ssouser) throws ActorException {
		HttpSession session = request.getSession();
		try {
			String loginId = ssouser.getUserName();
			// 获取登陆用的用户
			JSONObject jUser = IsoneModulesEngine.memberService.getUserByKey(loginId);
			// 如果用户为空，先添加用户
			if(jUser==null) {
				// A missing member is first created from the SSO data. If the second lookup still
				// finds nothing, the method returns without logging anyone in.
				this.addUser(ssouser, request);
				jUser = IsoneModulesEngine.memberService.getUserByKey(loginId);
				//如果还是空，中断
				if(jUser==null) {
					return;
				}
			}
			String userId = jUser.optString("id");	
			// The pre-login session is discarded and a new one started, so attributes from before
			// login do not carry over. The local variable is reassigned because the first session
			// object is invalid after this call.
			request.getSession().invalidate();
			session = request.getSession();
			//清空SESSION
			Cookie[] cookies = request.getCookies();
			if (cookies != null && cookies.length > 0) {
				Cookie cookie = cookies[0];
				cookie.setMaxAge(0);
			}
			
			request.setAttribute("userId",userId);
			LoginSessionUtils.loginFrontend(request, response, jUser.optString("id"));
			//登陆用户工作台
			List<JSONObject> merchantList = IsoneModulesEngine.merchantAdminService.getAllEnableMerchantByAdmin(userId);
			// Members who administer at least one enabled merchant are also logged into the
			// backend; others get only the frontend login.
			if(merchantList.size() > 0){
				LoginSessionUtils.loginBackend(request, response, userId);
			}
			// 设置上次登陆信息
			boolean isOK = UserUtil.setLastLoginLog(jUser, request);
			request.setAttribute("isok",isOK);
			// The member record is saved again only when the last-login details were set. The same
			// result is exposed as the request attribute isok.
			if (isOK) {
				IsoneModulesEngine.adminService.updateUser(jUser,userId);
			}		
			IsoneBusinessRuleEngineEx.loginPlanExecutor.executePlan("head_merchant",userId);

			// Set on the session created after invalidation, so it belongs to the logged-in
			// session.
			session.setAttribute("loginUser", ssouser.getUserName());
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure from the services above is printed and rethrown as ActorException
			// carrying only the message.
			throw new ActorException(e.getMessage());
		}
	}

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse httpservletresponse)
			throws ActorException {
		try {
			HttpSession session = request.getSession();
			// An IllegalStateException means the session was already invalidated, so logout does
			// nothing in that case.
			session.invalidate();
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public boolean userExist(SSOUser ssouser) throws ActorException {
		String userName = ssouser.getUserName();
		JSONObject jUser = null;
		try {
			// Lookup errors are treated like a missing user, so false can mean either.
			jUser = IsoneModulesEngine.userService.getUserByKey(userName);
			if (jUser != null) {
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean removeUser(SSOUser ssouser,HttpServletRequest httpServletRequest) throws ActorException {
		String userName = ssouser.getUserName();
		JSONObject jUser = null;
		try {
			// If no member has this name, jUser is null and the optString call throws
			// NullPointerException. The method then returns false without deleting anything.
			jUser = IsoneModulesEngine.memberService.getUserByKey(userName);
			IsoneModulesEngine.memberService.deleteUser(jUser.optString("id"),"r_0");
		
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public boolean  updateUser(SSOUser ssouser ,HttpServletRequest httpServletRequest) throws ActorException {
		String userName = ssouser.getUserName();
		String password = ssouser.getProperty("plainUserPwd");
		String nickName = ssouser.getNickName();
		JSONObject jUser = null;
		JSONObject JNewUser = null;
		try {
			// A null from either lookup makes the next call throw, which the catch turns into
			// false.
			jUser = IsoneModulesEngine.userService.getUserByKey(userName);
			String userId = jUser.optString("id");
			JNewUser = IsoneModulesEngine.memberService.getUser(userId);
			String ran = "";
			String passran = "";
			String passwordsha = "";
			// A fresh salt is drawn on each update, and the digest covers the password followed by
			// the salt's decimal text. For example, password abc with salt 0.42 hashes the string
			// abc0.42, and hash and salt are replaced together.
			ran = String.valueOf(SECURE_RANDOM.nextDouble());
			passran = password + ran;
			passwordsha = DigestUtil.digestString(passran,"SHA");
			JNewUser.put("passwordhash",passwordsha);
			JNewUser.put("random",ran);
			JNewUser.put("nickName",nickName);
		 
			long currentTime = DateUtil.getNowTime();
			JNewUser.put("lastModifiedTime", String.valueOf(currentTime));
			IsoneModulesEngine.memberService.updateUser(JNewUser,userId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean addUser(SSOUser ssouser , HttpServletRequest request) throws ActorException {
		String userName = ssouser.getUserName();
		String password = ssouser.getProperty("plainUserPwd");

		ssouser.getNickName();
		String email = ssouser.getMail();
		 
		//原来的会话
		String userId = IsoneBaseEngine.sessionService.getSessionValue("userId", request);
		try {
			String ran = "";	
			String passran = "";
			String passwordsha = "";
			ran = String.valueOf(SECURE_RANDOM.nextDouble());
			passran = password + ran;
			passwordsha = DigestUtil.digestString(passran,"SHA");

			long currentTime = System.currentTimeMillis();		 

			JSONObject jUser = null;
			if(StringUtils.isNotBlank(userId)){
				//有ID，获取用户
				jUser = IsoneModulesEngine.memberService.getUser(userId);
			}else{
				//没有ID，创建用户
				jUser = new JSONObject();		
			}
			// This enableCode is a random decimal string. When email validation is on, a later
			// step replaces it on the stored record with a four-digit code.
			String enableCode =String.valueOf(SECURE_RANDOM.nextDouble());
			jUser.put("enableCode",enableCode);
			jUser.put("loginId",userName);
			jUser.put("passwordhash",passwordsha);
			jUser.put("merchantId","m_100");
			jUser.put("logo","");
			jUser.put("parentId","");
			// A supplied email is marked as already checked; without one the email status is 0.
			if(StringUtils.isNotBlank(email)){
				jUser.put("email",email);
				jUser.put("checkedemailStatus","1");
			}else{
				jUser.put("checkedemailStatus","0");
			}
			//同步用户时默认手机号码已验证
			jUser.put("checkedMobilePhoneStatus","1");

			jUser.put("random",ran);
			jUser.put("isAdmin","");
			jUser.put("checkedphoneStatus","0");
			jUser.put("userCardBindStatus","0");
			jUser.put("realName","");
			    
			jUser.put("isEnable","1");
			// The populated record is exposed on the request before it is saved.
			request.setAttribute("user",jUser);

			
			if(StringUtils.isBlank(userId)){
				//创建用户
				userId = IsoneModulesEngine.memberService.addUser(jUser,null);
			}else{
				//修改用户
				IsoneModulesEngine.memberService.updateUser(jUser,userId);	
			}
			String level = "c_101";
			
			IsoneModulesEngine.memberService.updateMemberGroup(jUser,"c_101",level);
			
			request.setAttribute("userId",userId);
			//为loginid、email构建索引
			IsoneModulesEngine.memberService.addMemberField(userName,userId);
			if(StringUtils.isNotBlank(email)){
				IsoneModulesEngine.memberService.addMemberField(email, userId);
			}
			// The registration and recommendation plans run only after the member is stored and
			// indexed. The recommendation plan receives the id found by looking up the login name
			// again.
			IsoneBusinessRuleEngineEx.registerPlanExecutor.executePlan("head_merchant",userId, Behavior.register);	
			JSONObject paUserObj = IsoneModulesEngine.memberService.getUserByKey(userName);
			String recommendedUserId = paUserObj.optString("id");
			IsoneBusinessRuleEngineEx.recommendMemberPlanExecutor.executePlan("head_merchant",recommendedUserId,userId,Behavior.register);
			JSONObject isValEmail = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "isValEmail");
			// getBoolean throws if the argument is missing or not a boolean. The outer catch then
			// returns false, although the member has already been stored.
			boolean ifNeedValidateEmail = isValEmail.getBoolean("value");	
			if(ifNeedValidateEmail){
				JSONObject jUserLogin = null;
				try {	
					jUserLogin = MemberFunction.getUser(userId);		
					JSONObject jWebUrl = SysArgumentFunction.getSysArgument("head_merchant", "col_sysargument", "webUrl");
					// nextDouble lies in [0,1), so num lies in [1000,10000) and the cast truncates
					// it to a four-digit code; for example, 0.5 gives 5500.
					double num = SECURE_RANDOM.nextDouble()*9000+1000;	
					int sRand = (int)num;
					int code = Integer.valueOf(sRand);
					String loginId = jUserLogin.optString("loginId");		
					String params = "loginid="+loginId+"&email="+email+"&enableCode="+code;
					DigestUtil util = new DigestUtil();
					String encond = "";
					// The SHA digest of the parameter string is URL-encoded so it can sit in the
					// activation link's query string. It is also stored as encond on the member
					// record.
					encond = util.digestString(params,"SHA");
					encond = URLEncoder.encode(encond,"UTF-8");
					jUserLogin.put("encond",encond);
					jUserLogin.put("enableCode",code);
					jUserLogin.put("checkedemailStatus","0");		
					jUserLogin.put("validateEmailTime",currentTime );
					IsoneModulesEngine.memberService.updateUser(jUserLogin,userId);
					JSONObject jLabel = new JSONObject();
					jLabel.put("\\[user:name\\]","<b>"+loginId+"</b>");
					String activeUrl = jWebUrl.optString("value")+"/member/handle/email_activation_handler.jsp"+"?loginid="+loginId+"&encond="+encond+"&email="+email;
					jLabel.put("\\[validateInfo\\]",activeUrl);
					// The activation notice is sent to the given email address. The other branch
					// calls sendNotice without an address argument.
					IsoneModulesEngine.noticeTrigger.sendNotice(userId, email, "notice_50100", "head_merchant",jLabel); 
										
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
		
			} else{
				// Formats the creation time as year-month-day for the [user:time] label.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String date =  format.format(new Date(currentTime));
				JSONObject jLabel = new JSONObject();
				jLabel.put("\\[user:name\\]",userName);
				jLabel.put("\\[user:time\\]",date);
				IsoneModulesEngine.noticeTrigger.sendNotice(userId, "notice_50500", "head_merchant",jLabel);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	/**
	 * 从http request中抽取用户的密码
	 * 
	 * @param request the request
	 * @return the password, or an empty string
	 * @throws ActorException
	 */
	@Override
	public String extractUserPwd(HttpServletRequest request) throws ActorException {
		// A missing parameter becomes an empty string, so callers never receive null.
		String result = request.getParameter("password");
		return result == null ? "" : result;
	}

	/**
	 * 从http request中抽取用户名
	 * 
	 * @param request the request
	 * @return the user name, or an empty string
	 * @throws ActorException
	 */
	@Override
	public String extractUserName(HttpServletRequest request) throws ActorException {
		// Uses the same null handling as extractUserPwd, reading the userName parameter instead.
		String result = request.getParameter("userName");
		return result == null ? "" : result;
	}

}
