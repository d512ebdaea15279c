/*
 * Static getters for the fields of a message held as a JSONObject. Most of them read one key with
 * optString and return "" when the message is null. Name lookups take an id from the message and
 * pass it to MessageUtil.getObjectName, and the target owner and type go to MessageUtil.
 * getMessageType and getMessageSubType turn the stored id string into an enum constant, or null.
 * getReadState builds its key through exMessageService.
 */
package net.taltevan.isone.modules.message.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.message.bean.MessageSubType;
import net.taltevan.isone.modules.message.bean.MessageType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取留言常用的属性值
 */
public class CommonMessageValueUtil {

	
	public static String getMessageId(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			// optString also returns "" when the key is absent, so a null message and a missing
			// field give the caller the same result.
			return jMessage.optString("id");
		}else {
			return "";
		}
	}
	
	public static String getMerchantId(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("merchantId");
		}else {
			return "";
		}
	}
	
	public static String getUserId(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("userId");
		}else {
			return "";
		}
	}
		
	public static String getMessageTypeId(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("messageType");
		}else {
			return "";
		}
	}
	
	public static MessageType getMessageType(JSONObject jMessage) {
		try {
			String messageType = getMessageTypeId(jMessage);
			if (!StringUtils.isNotBlank(messageType)) return null;
			// The string must match a constant name exactly, case included; for example "abc" with
			// no such constant makes valueOf throw IllegalArgumentException, which is caught, so
			// the method returns null.
			return Enum.valueOf(MessageType.class, messageType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getMessageSubTypeId(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("messageSubType");
		}else {
			return "";
		}
	}
	
	public static MessageSubType getMessageSubType(JSONObject jMessage) {
		try {
			String messageSubType = getMessageSubTypeId(jMessage);
			// A blank or missing messageSubType returns null without calling valueOf.
			if (!StringUtils.isNotBlank(messageSubType)) return null;
			return Enum.valueOf(MessageSubType.class, messageSubType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	public static String getCreateTime(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("createTime");
		}else {
			return "";
		}
	}
	
	
	public static String getFromObjId(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("fromObjId");
		}else {
			return "";
		}
	}
	
	
	public static String getFromObjName(JSONObject jMessage) throws Exception {
		String fromObjId = getFromObjId(jMessage);
		
		// When the message is null or has no fromObjId, getObjectName is still called, with "".
		return MessageUtil.getObjectName(fromObjId);
	}
	
	
	public static String getFromEmail(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("email");
		}else {
			return "";
		}
	}
	
	public static String getFromPhone(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("phone");
		}else {
			return "";
		}
	}
	
	
	public static String getToObjId(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("toObjId");
		}else {
			return "";
		}
	}
	
	
	public static String getToObjName(JSONObject jMessage) throws Exception {
		String toObjId = getToObjId(jMessage);
		
		return MessageUtil.getObjectName(toObjId);
	}
	
	
public static String getTargetObjId(JSONObject jMessage) throws Exception {
		
		if (jMessage != null){
			return jMessage.optString("targetObjId");
		}else {
			return "";
		}
	}

public static String getTargetObjName(JSONObject jMessage) throws Exception {
	String targetObjId = getTargetObjId(jMessage);
	return MessageUtil.getObjectName(targetObjId);
}
	
	public static String getTargetOwnerId(JSONObject jMessage) throws Exception {
		// Passes true, while getTargetOwnerName passes false to the same MessageUtil method.
		return MessageUtil.getTargetOwner(jMessage, true);
	}
	
	public static String getTargetTypeAlias(JSONObject jMessage) throws Exception {
		return MessageUtil.getTargetTypeAlias(jMessage);
	}
		
	public static String getTargetOwnerName(JSONObject jMessage) throws Exception {
		return MessageUtil.getTargetOwner(jMessage, false);
	}
	
	
	public static String getTitle(JSONObject jMessage) throws Exception {
		if (jMessage != null){
			return jMessage.optString("title");
		}else {
			return "";
		}
	}
	
	
public static String getContent(JSONObject jMessage) throws Exception {
		
		if (jMessage != null){
			return jMessage.optString("content");
		}else {
			return "";
		}
	}
	
public static String getRemark(JSONObject jMessage) throws Exception {
		
		if (jMessage != null){
			return jMessage.optString("remark");
		}else {
			return "";
		}
	}

public static JSONObject getBookingInfo(JSONObject jMessage) throws Exception {
	
	if (jMessage != null){
		// optJSONObject returns null both when the key is missing and when its value is not an
		// object.
		return jMessage.optJSONObject("bookingInfo");
	}else {
		return null;
	}
}

public static JSONArray getRelFiles(JSONObject jMessage)
		throws Exception {
	if (jMessage != null) {
		// A null message yields an empty array, but a message without relFiles yields null from
		// optJSONArray, so callers must handle both.
		return jMessage.optJSONArray("relFiles");
	} else {
		return new JSONArray();
	}
}

/**
 * 返回指定对象对该留言的读取状态
 */
public static String getReadState(String objId, JSONObject jMessage) throws Exception {
	
	if (jMessage != null){
		
		//注意：读取状态以对象对应的key存在JSONObject中，key由exMessageService统一生成
		String key = IsoneModulesEngine.exMessageService.getReadStateKey(objId);
		
		return jMessage.optString(key);
	}else {
		return "";
	}
}

/**
 * 审核状态，为空时默认返回 0
 */
public static String getCertifyState(JSONObject jMessage)  throws Exception {
	String certifyState = jMessage.optString("certifyState");
	
	if (StringUtils.isBlank(certifyState)) {
		
		// For example, a missing certifyState or "  " becomes "0", while "2" is returned
		// unchanged.
		certifyState = "0";
	}
	return certifyState;
}

}
