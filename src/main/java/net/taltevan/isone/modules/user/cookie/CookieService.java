/*
 * Writes and reads login markers for members and admins, and offers generic cookie helpers. A
 * member login is packed as "id,loginId,clientIP,time", passed through Md5Service.encString with
 * the key from getKey(), URL-encoded and written under memberInfo.
 * getMemberLoginUserIdFromCookie(request) reverses this in getDecodeUserInfo and keeps the first
 * field. Admin logins and the three-argument user-id readers go through the session service
 * instead of a cookie. Writing and removal both cover the semicolon-separated domain list from
 * DomainUtil.getCookieDomain() as well as the current host.
 */
package net.taltevan.isone.modules.user.cookie;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.domain.DomainUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.security.Md5Service;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CookieService {
	public static final String memberLoginKey = "memberInfo";
	public static final String adminLoginKey = "adminInfo";
	public static final String SESSION_ID = "sid";
	public static final String PRODUCT_VIEWHISTORYS = "product_viewhistorys";
	public static final String MERCHANT_VIEWHISTORYS = "merchant_viewhistorys";
	public static final String HOTEL_VIEWHISTORYS = "hotel_viewhistorys";
	public static final String DIY_VIEWHISTORYS = "diy_viewhistorys";

	public static final String CUR_ORGANIZATION_ID = "cur_org_id";
	public static final String IS1_appId = "is1_appId";
	public static final String Callback_Url = "callback_url";
	public static final String isThirdUser_Y = "1";

	/**
	 * Does nothing for a null user. Example: id "u_12" with a blank loginId gives
	 * "u_12,u_12,IP,time" before encoding, which is the four-field layout getLoginUserIdFromCookie
	 * requires. The cookie is written with maxAge -1, so it lasts only for the browser session.
	 */
	private static void addCookie(JSONObject user, String cookieName,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if (user == null) {
			return;
		}
		String userId = user.optString("id");
		String loginId = user.optString("loginId");
		// 如果用户没有登录名，默认使用id
		if (StringUtils.isBlank(loginId)) {
			loginId = userId;
		}
		// 将需要的属性组装成逗号隔开格式
		StringBuffer userInfo = new StringBuffer();
		userInfo.append(userId).append(",");
		// 用户登录名
		userInfo.append(loginId).append(",");
		userInfo.append(Util.getClientIP(request)).append(",");
		userInfo.append(new Date().getTime());
		// 对属性字符串进行加密
		String encodeUserInfo = Md5Service.encString(userInfo.toString(),
				getKey());
		// 对加密后的字符串进行URL编码
		encodeUserInfo = URLEncoder.encode(encodeUserInfo, "UTF-8");
		addCookie(cookieName, encodeUserInfo, response);
	}

	/**
	 * Builds the same kind of encoded string as addCookie but without the loginId field
	 * ("userId,address,time") and returns it instead of writing a cookie. userId must be non-null
	 * because it is trimmed; a null address becomes an empty field.
	 */
	public static String genSecurityToken(String userId, String remoteAddress)
			throws UnsupportedEncodingException {
		// 将需要的属性组装成逗号隔开格式
		StringBuffer userInfo = new StringBuffer();
		userInfo.append(userId.trim()).append(",");
		// 连接者的ip地址
		userInfo.append(remoteAddress == null ? "" : remoteAddress).append(",");
		// 当前时间
		userInfo.append(new Date().getTime());
		// 对属性字符串进行加密
		String encodeUserInfo = Md5Service.encString(userInfo.toString(),
				getKey());
		// 对加密后的字符串进行URL编码
		encodeUserInfo = URLEncoder.encode(encodeUserInfo, "UTF-8");

		return encodeUserInfo;
	}

	/**
	 * The pending-app notification runs only after the cookie has been added to the response;
	 * addThirdMemberCookie writes the same cookie without it.
	 */
	public static void addMemberCookie(JSONObject user,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		addCookie(user, memberLoginKey, request, response);
		// 用户登录后，通知待执行的应用
		IsoneOpenApiEngine.is1LoginAppService.queNotifyPendingApps(request,
				true);
	}

	public static void addThirdMemberCookie(JSONObject user,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		addCookie(user, memberLoginKey, request, response);
	}

	/**
	 * No cookie is written here: the admin id is stored in the session service under adminInfo,
	 * which is where getAdminLoginUserIdFromCookie reads it back.
	 */
	public static void addAdminCookie(JSONObject user,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String userId = user.optString("id");
		IsoneBaseEngine.sessionService.addSessionValue(adminLoginKey, userId,
				request, response);
	}

	/**
	 * Returns null when the cookie is missing or empty, or when decoding yields a blank string.
	 * Decoding runs in the reverse order of encoding: URL-decode first, then decString with the
	 * current key.
	 */
	private static String getDecodeUserInfo(String cookieName,
			HttpServletRequest request) throws Exception {
		// 获取用户部分属性
		String userInfo = getCookieValueByName(request, cookieName);// 用户ID、用户登录名、主机、当前时间，这些属性值以加密串存储在客户端Cookie中
		if (userInfo == null || userInfo.trim().equals("")) {
			return null;
		}
		// URL解码
		String decodeUserInfo = URLDecoder.decode(userInfo, "UTF-8");
		// 对加密字符串进行解密
		decodeUserInfo = Md5Service.decString(decodeUserInfo, getKey());
		if (decodeUserInfo == null || decodeUserInfo.trim().equals("")) {
			return null;
		}
		return decodeUserInfo;
	}

	// 获得用户登录的用户ID
	private static String getLoginUserIdFromCookie(String cookieName,
			HttpServletRequest request) throws Exception {
		String decodeUserInfo = getDecodeUserInfo(cookieName, request);
		if (decodeUserInfo == null) {
			return null;
		}
		// 属性用逗号隔开，属性顺序：用户ID、用户登录名、主机、当前时间
		String[] uInfo = decodeUserInfo.split(",");
		// Fewer than four comma-separated parts is not the layout addCookie writes, so no user is
		// reported; a three-field genSecurityToken string is rejected here too.
		if (uInfo == null || uInfo.length < 4) {
			return null;
		}
		// 获取用户ID
		String userId = uInfo[0];
		return userId;
	}

	public static String getMemberLoginUserIdFromCookie(
			HttpServletRequest request) throws Exception {
		return getLoginUserIdFromCookie(memberLoginKey, request);
	}

	public static String getAdminLoginUserIdFromCookie(
			HttpServletRequest request) throws Exception {
		return IsoneBaseEngine.sessionService.getSessionValue(adminLoginKey,
				request);
	}

	/**
	 * Unlike the two-argument version, this reads the id from the session service under
	 * cookieName; response and target are not consulted.
	 */
	private static String getLoginUserIdFromCookie(String cookieName,
			HttpServletRequest request, HttpServletResponse response,
			String target) throws Exception {
		String userId = IsoneBaseEngine.sessionService.getSessionValue(
				cookieName, request);
		return userId;
	}

	public static String getMemberLoginUserIdFromCookie(
			HttpServletRequest request, HttpServletResponse response,
			String target) throws Exception {
		return getLoginUserIdFromCookie(memberLoginKey, request, response,
				target);
	}

	public static String getAdminLoginUserIdFromCookie(
			HttpServletRequest request, HttpServletResponse response,
			String target) throws Exception {
		return getLoginUserIdFromCookie(adminLoginKey, request, response,
				target);
	}

	public static void addCookie(String cookieName, String cookieValue,
			HttpServletResponse response) throws Exception {
		addCookie(cookieName, cookieValue, -1, response);
	}

	public static void addCookie(String cookieName, String cookieValue,
			int maxAge, HttpServletResponse response) throws Exception {
		// Example: a domain setting of "a.com;;b.com" yields cookies for ".a.com" and ".b.com",
		// skipping the blank entry, plus the host-only cookie below, three in all.
		String cookieDomains = DomainUtil.getCookieDomain();
		if (StringUtils.isNotBlank(cookieDomains)) {
			String cds[] = cookieDomains.split(";");
			for (int i = 0; i < cds.length; i++) {
				String domain = cds[i];
				if (StringUtils.isBlank(domain)) {
					continue;
				}
				Cookie cookie = new Cookie(cookieName, cookieValue);
				cookie.setPath("/");
				cookie.setMaxAge(maxAge);
				cookie.setDomain("." + domain);
				response.addCookie(cookie);
			}
		}
		Cookie cookie = new Cookie(cookieName, cookieValue);
		cookie.setPath("/");
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * 根据cookie的Key查得value
	 * 
	 * @param request
	 * @param cookieName
	 * @return
	 */
	public static String getCookieValueByName(HttpServletRequest request,
			String cookieName) {
		// Returns "" rather than null when the request has no cookies or none match. The first
		// cookie with the name wins, and any exception is printed and also yields "".
		String cookieValue = "";
		try {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					Cookie cookie = cookies[i];
					if (cookie.getName().equals(cookieName)) {
						cookieValue = cookie.getValue();
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cookieValue;
	}

	public static void removeCookie(HttpServletRequest request,
			HttpServletResponse response, String cookieName) throws Exception {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			String cookieDomains = DomainUtil.getCookieDomain();
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if (cookie.getName().equals(cookieName)) {
					// Max age 0 asks the browser to delete the cookie; the path must be "/" to
					// match the one addCookie sets, or the browser treats it as a different
					// cookie.
					cookie.setMaxAge(0);
					cookie.setValue("");
					cookie.setPath("/");
					response.addCookie(cookie); 
					// The host-only deletion is sent first because the same Cookie object is then
					// given each configured domain in turn and re-sent, mirroring the set
					// addCookie writes.
					if (StringUtils.isNotBlank(cookieDomains)) {
						String cds[] = cookieDomains.split(";");
						for (int j = 0; j < cds.length; j++) {
							String domain = cds[j];
							if (StringUtils.isBlank(domain)) {
								continue;
							}
							cookie.setDomain("." + domain);
							response.addCookie(cookie);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the key anew on every call from the cookie_security_key system argument. When that is
	 * blank or the lookup throws, the built-in default is used, so encoding and decoding share
	 * whichever key is current.
	 */
	private static String getKey() {
		String key = "COOKIE_SECURITY_KEY_PLACEHOLDER";
		try {
			String value = SysArgumentUtil
					.getSysArgumentStringValue(
							"head_merchant",
							"col_sysargument",
							"cookie_security_key");
			if (StringUtils.isNotBlank(value)) {
				key = value;
			}
		} catch (Exception e) {
			System.out.println("security key is null");
		}
		return key;
	}
}
