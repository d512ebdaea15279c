/*
 * Counts how many times a verification code has been sent per login id and type, keeping one JSON
 * record per pair in the pigeon flex object store, and compares that count with a limit to decide
 * whether a validation code is needed. It also pulls the phone number and session id out of a
 * Base64 string whose decoded text holds delimiter-separated fields. addTimes is the only writer;
 * getCount and the two need methods only read.
 */
package net.taltevan.isone.commons;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 统计手机验证码的发送次数，按用户 id 和发送类型计数。
 * 记录的 id 为 loginId_type_count，保存最近一次的 lastTime、date、count。
 * */
public class PhoneValidateSendUtil {
	
	public static int NO_VALIDATE_SEND_AMOUNT = 3;
	
	public static String decodeByBase64(String code) throws Exception{
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return Base64Coder.decode(code);
	}
	
	/**
	 * 返回请求的sessionId
	 * */
	public static String getRequestSessionId(String code, String splitChar) throws Exception{
		if (StringUtils.isBlank(code)) {
			return null;
		}
		if (StringUtils.isBlank(splitChar)) {
			splitChar = ",";
		}
		String decodeStr = decodeByBase64(code);
		if (StringUtils.isBlank(decodeStr)) {
			return null;
		}
		// splitChar is used as a regular expression by String.split, and a blank one defaults to a
		// comma. The second field is returned, so decoded "p,s" gives "s", while text with no
		// separator gives null.
		String[] array = decodeStr.split(splitChar);
		if (array.length <= 1) {
			return null;
		}
		return array[1];
	}
	
	public static String getPhoneNumber(String code, String splitChar) throws Exception{
		if (StringUtils.isBlank(code)) {
			return null;
		}
		if (StringUtils.isBlank(splitChar)) {
			splitChar = ",";
		}
		String decodeStr = decodeByBase64(code);
		if (StringUtils.isBlank(decodeStr)) {
			return null;
		}
		String[] array = decodeStr.split(splitChar);
		// The first field is returned even when no separator is present, so decoded "p" gives "p".
		return array[0];
	}
	
	/**
	 * The 24-hour window is measured from the previous send, not the first: each call refreshes
	 * lastTime, so the count keeps rising as long as sends stay less than 24 hours apart. For
	 * example, a record with count 4 and lastTime 25 hours ago is reset to 0, incremented, and
	 * saved as 1. Returns the new count, or 0 without writing for a blank id or type.
	 */
	public static int addTimes(String loginId,String type) throws Exception{
		if (StringUtils.isBlank(loginId) || StringUtils.isBlank(type)) {
			return 0;
		}
		JSONObject obj = getObject(loginId, type);
		String key = getKey(loginId,type);
		String curDate = DateUtil.getShortDate(System.currentTimeMillis());
		if (obj==null) {
			obj = new JSONObject();
			obj.put("id", key);
		}else{
			long lastTime = obj.optLong("lastTime");
			if ((System.currentTimeMillis()-lastTime)>(24*3600*1000)) {//间隔时间超过了24小时
				obj.put("count", 0);
			}
		}
		obj.put("date", curDate);
		obj.put("lastTime", System.currentTimeMillis());
		obj.put("count",(obj.optInt("count")+1));
		StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(key, obj.toString());
		return obj.optInt("count");
	}
	
	public static boolean needValidateCode(String loginId,String type,int maxTimes) throws Exception{
		int count = getCount(loginId,type);
		return count>=maxTimes;
	}
	
	/**
	 * Answers for the send after the next addTimes. With maxTimes 3 and a stored count of 2,
	 * needValidateCode is false while this is true.
	 */
	public static boolean nextTimeNeedValidateCode(String loginId,String type,int maxTimes) throws Exception{
		int count = getCount(loginId,type);
		return (count+1)>=maxTimes;
	}
	
	private static String getKey(String loginId,String type) throws Exception{
		if (StringUtils.isBlank(loginId) || StringUtils.isBlank(type)) {
			return null;
		}
		return loginId+"_"+type+"_count";
	}
	
	private static JSONObject getObject(String loginId,String type) throws Exception{
		if (StringUtils.isBlank(loginId) || StringUtils.isBlank(type)) {
			return null;
		}
		String key = getKey(loginId,type);
		String str = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(key);
		if (StringUtils.isNotBlank(str)) {
			return new JSONObject(str);
		}else {
			return null;
		}
	}
	
	/**
	 * Applies the same 24-hour rule as addTimes without writing, so a stale record reads as 0 even
	 * before addTimes resets it.
	 */
	public static int getCount(String loginId,String type) throws Exception{
		if (StringUtils.isBlank(loginId) || StringUtils.isBlank(type)) {
			return 0;
		}
		JSONObject obj = getObject(loginId, type);
		if (obj==null) {
			return 0;
		}
		long lastTime = obj.optLong("lastTime");
		if ((System.currentTimeMillis()-lastTime)>(24*3600*1000)) {//间隔时间超过了24小时
			return 0;
		}
		return obj.optInt("count");
	}
}
