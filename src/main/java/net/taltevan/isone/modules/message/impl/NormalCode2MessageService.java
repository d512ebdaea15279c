/*
 * Maps an object, named by a type and an id, to one message id, storing the link as a small JSON
 * record in the pigeon flex object store under a key built from both parts. Lookups parse that
 * record and return its messageId. Saving overwrites any earlier link. Reset writes null content
 * only when the stored record still names the given message, so a reset for an older message
 * leaves a newer link in place.
 */
package net.taltevan.isone.modules.message.impl;

import net.taltevan.isone.modules.message.ICode2MessageService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2MessageService implements ICode2MessageService {

	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public String getObjId2MessageIdKey(String objType , String objId) throws Exception{
		// For objType order and objId 42 the key is order_42_ObjId2MessageId.
		return objType + "_" +  objId + "_" + "ObjId2MessageId";
	}

	@Override
	public String getMessageIdByObjId(String objType , String objId) throws Exception {
		JSONObject jObj = getObjId2MessageIdObject(objType , objId );
		if(jObj == null) {
			return null;
		}
		// optString gives an empty string, not null, when the record has no messageId field.
		return jObj.optString("messageId");
	}

	public JSONObject getObjId2MessageIdObject(String objType , String objId) throws Exception {
		if(StringUtils.isBlank(objType) || StringUtils.isBlank(objId)) {
			return null;
		}
		String id = getObjId2MessageIdKey(objType , objId);

		return getObject(id);
	}

	@Override
	public void saveObjId2MessageId(String objType , String objId, String messageId)
			throws Exception {
		if(StringUtils.isBlank(objType) || StringUtils.isBlank(objId) || StringUtils.isBlank(messageId)) {
			return ;
		}
		String id = getObjId2MessageIdKey(objType , objId);

		JSONObject obj = new JSONObject();
		obj.put("objType" , objType);
		obj.put("objId", objId);
		obj.put("messageId", messageId);
		pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
	}

	@Override
	public void resetObjId2MessageId(String objType , String objId, String messageId)
			throws Exception {

		// objType is not checked here; a blank objType makes getObjId2MessageIdObject return null,
		// which ends the reset below.
		if(StringUtils.isBlank(objId) || StringUtils.isBlank(messageId)) {
			return ;
		}
		
		JSONObject jObject = getObjId2MessageIdObject(objType , objId);
		if(jObject == null) {
			return ;
		}
		String curMessageId = jObject.optString("messageId");
		if(curMessageId.equals(messageId)){
			String id = getObjId2MessageIdKey(objType , objId);
			pigeon.getFlexObjectFactory().saveContent(id, null);
		}
		
	}
	
	private JSONObject getObject(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		// Null or blank content means no link is stored, and callers receive null.
		if(StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

}
