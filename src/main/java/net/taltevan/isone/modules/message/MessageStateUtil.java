package net.taltevan.isone.modules.message;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.message.tools.CommonMessageValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MessageStateUtil {

	/**
	 * Returns "0" for unread and "1" for read. A null message or blank objId counts as read. A
	 * read state stored in the message itself takes precedence over the recipient's state record.
	 */
	public static String getReadState(String objId , JSONObject jMessage) throws Exception {
		if(jMessage == null || StringUtils.isBlank(objId)){
			return "1";
		}
		String readState = CommonMessageValueUtil.getReadState(objId, jMessage);
		if(StringUtils.isNotBlank(readState)) {
			return readState;
		}
		
		String messId = CommonMessageValueUtil.getMessageId(jMessage);
		
		return getReadState(objId , messId);
	}
	
	/**
	 * Only an explicit "0" stored under messId in objId's state record means unread. A missing
	 * record or a missing key both mean read.
	 */
	public static String getReadState(String objId , String messId) throws Exception {
		JSONObject jMessageState = IsoneModulesEngine.exMessageStateService.getMessageState(objId);
		if(jMessageState != null) {
			String state = jMessageState.optString(messId);
			if(StringUtils.isNotBlank(state) && state.equals("0")){
				return "0";
			}
		}
		return "1";
	}
	
	public static void updateToHaveRead(String objId , String messId) throws Exception {
		updateToHaveRead(objId, messId , true);
	}
	
	
	/**
	 * There are three cases. If the message already says read, nothing is done and no reindex is
	 * queued. If the message carries its own read key, that key is set to "1". Otherwise the entry
	 * is dropped from the recipient's state record.
	 */
	public static void updateToHaveRead(String objId , String messId , boolean reIndex) throws Exception {
		JSONObject jMessage = IsoneModulesEngine.exMessageService.getMessage(messId);
		
		String readState = CommonMessageValueUtil.getReadState(objId, jMessage);
		if("1".equals(readState)){
			//如果是已读，则不用进行处理
			return ;
		}else if(StringUtils.isNotBlank(readState)){
			//这是一条有有包含已读状态的信息，修改信息包中的状态
			String key = IsoneModulesEngine.exMessageService.getReadStateKey(objId);
			jMessage.put(key, "1");
			IsoneModulesEngine.exMessageService.updateMessage(jMessage);
		}else{
			//这时一条未包含已读状态的信息，修改收信箱中的状态
			JSONObject jMessageState = IsoneModulesEngine.exMessageStateService.getMessageState(objId);
			
			if(jMessageState == null) {
				return ;
			}
			
			//读消息状态的清除很特别，只保留未读消息，其余均删除
			jMessageState.remove(messId);
			IsoneModulesEngine.exMessageStateService.saveMessageState(objId, jMessageState);
		}


		if(reIndex){
			IsoneModulesEngine.exMessageService.addIndexingQue(messId);
		}
	}
	
	
	public static void updateToUnRead(String objId , String messId) throws Exception {
		updateToUnRead(objId, messId , true);
	}
	
	public static void updateToUnRead(String objId , String messId , boolean reIndex) throws Exception {
		JSONObject jMessageState = IsoneModulesEngine.exMessageStateService.getMessageState(objId);
		
		//状态数据缺失时，新建一个
		if(jMessageState == null) {
			// The new record is saved with an "objId" field plus one key per unread message id.
			jMessageState = new JSONObject();
			jMessageState.put("objId", objId);
		}
		
		jMessageState.put(messId, "0");
		IsoneModulesEngine.exMessageStateService.saveMessageState(objId, jMessageState);

		if(reIndex){
			IsoneModulesEngine.exMessageService.addIndexingQue(messId);
		}

	}
}
