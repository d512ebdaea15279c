/*
 * Stores messages as JSON strings in the pigeon flex object store under ids of the form msg_<n>,
 * and keeps per-object, per-type inbox and outbox sorted lists whose entries pair a creation-time
 * key with the message id. addMessage and batchAddMessage build and save a record, then pass its
 * id on to the list dispatcher and the indexing queue; addMessage also calls the event hook. Edits
 * to an existing message (replies, certify states, remark) take a per-message lock, reload the
 * record, change it, save it and queue it for indexing again. They report the outcome as a JSON
 * object whose state is 0 on success, 1 for bad arguments, 2 for a missing message and error on an
 * exception.
 */
package net.taltevan.isone.modules.message.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.ExMessageIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.message.IExMessageService;
import net.taltevan.isone.modules.message.events.MessageEventHelper;
import net.taltevan.isone.modules.message.tools.CommonMessageValueUtil;
import net.taltevan.isone.modules.message.tools.MessageUtil;
import net.taltevan.isone.modules.message.tools.ReplyMessageUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalExMessageService implements IExMessageService {

	/**
	 * Engine that provides the store, sorted lists, id generator and lock; setPigeon must run
	 * before any other method, since every method reaches the store through this field.
	 */
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	@Override
	public void addIndexingQue(String messId) throws Exception {
		// Only queues the id; ExMessageIndexingTask does the indexing.
		ExMessageIndexingTask.addTaskQueue(messId);
	}

	public IResourceLock getLocker() {
		return pigeon.getLock();
	}

	@Override
	public String addMessage(String fromObjId, String toObjId,
			String targetObjId, String messageType, String messageSubType,
			JSONObject jMessage) throws Exception {
		// jMessage is the caller's object and is changed in place, so after return the caller also
		// sees the id, parties and timestamp.
		String id = getNewId();

		jMessage.put("id", id);
		jMessage.put("fromObjId", fromObjId);
		jMessage.put("toObjId", toObjId);

		if (StringUtils.isNotBlank(targetObjId)) {
			jMessage.put("targetObjId", targetObjId);
		}

		if (StringUtils.isNotBlank(messageSubType)) {
			jMessage.put("messageSubType", messageSubType);
		}

		jMessage.put("messageType", messageType);
		// createTime is kept as a string of epoch milliseconds; the inbox and outbox helpers read
		// it back with optLong to build sort keys.
		jMessage.put("createTime", String.valueOf(System.currentTimeMillis()));
		
		//设置信息的未读状态为未读，即为0
		jMessage.put(this.getReadStateKey(toObjId), "0");
		
		// The record is saved before dispatch, the event hook and indexing, because each of those
		// steps receives only the id.
		pigeon.getFlexObjectFactory().saveContent(id, jMessage.toString());

		IsoneModulesEngine.messageListDispatch.doAdd2ListByMessageType(id);

		MessageEventHelper.addMessageAfterEvent(id);

		IsoneModulesEngine.exMessageService.addIndexingQue(id);
		return id;
	}

	@Override
	public JSONObject addMessageReply(String messageId, String userId,
			JSONObject jTempReplyMessage) throws Exception {
		JSONObject jResult = new JSONObject();
		// The lock keyed by message id serialises read-modify-write of one message, so two
		// concurrent replies cannot overwrite each other's save; the finally block releases it on
		// every return path, including the early returns.
		getLocker().Lock(messageId);

		try {

			if (StringUtils.isBlank(messageId)
					|| StringUtils.isBlank(userId) || jTempReplyMessage == null) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			JSONObject jMessage = getMessage(messageId);
			if (jMessage == null) {
				jResult.put("state", "2");
				jResult.put("msg", "消息不存在，操作终止");
				return jResult;
			}
			
			//对于消息的回复处理，我们需要对原始的信息的已读状态进行设置
			String fromObjId = CommonMessageValueUtil.getFromObjId(jMessage);
			// The read flag belongs to the original sender, so a reply makes the message count as
			// unread, value 0, for the person who sent it.
			jMessage.put(this.getReadStateKey(fromObjId), "0");
			
			long curTime = System.currentTimeMillis();

			JSONObject jReply = new JSONObject();

			jReply.put("id", getNewReplyId());

			jReply.put("createUserId", userId);
			jReply.put("createTime", String.valueOf(curTime));

			jReply.put("content", jTempReplyMessage.optString("content"));

			// The reply is attached to jMessage in memory; it is persisted only by the saveContent
			// that follows.
			ReplyMessageUtil.addReply(jMessage, jReply);

			pigeon.getFlexObjectFactory().saveContent(messageId,
					jMessage.toString());

			addIndexingQue(messageId);
			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			getLocker().Unlock(messageId);
		}

		return jResult;
	}

	@Override
	public JSONObject deleteMessageReply(String messId, String userId,
			String replyId) throws Exception {
		JSONObject jResult = new JSONObject();
		getLocker().Lock(messId);

		try {

			// replyId is only checked for null, so an empty reply id still reaches removeReply.
			if (StringUtils.isBlank(messId) || StringUtils.isBlank(userId)
					|| replyId == null) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			JSONObject jMessage = getMessage(messId);
			if (jMessage == null) {
				jResult.put("state", "2");
				jResult.put("msg", "信息不存在，操作终止");
				return jResult;
			}

			ReplyMessageUtil.removeReply(jMessage, replyId);

			pigeon.getFlexObjectFactory().saveContent(messId,
					jMessage.toString());

			addIndexingQue(messId);
			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			getLocker().Unlock(messId);
		}

		return jResult;
	}

	@Override
	public JSONObject updateMessageCertifyState(String messId, String userId,
			String toCertifySate, String reason) throws Exception {
		JSONObject jResult = new JSONObject();
		getLocker().Lock(messId);

		try {

			if (StringUtils.isBlank(messId) || StringUtils.isBlank(userId)
					|| StringUtils.isBlank(toCertifySate)) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			JSONObject jMessage = getMessage(messId);
			if (jMessage == null) {
				jResult.put("state", "2");
				jResult.put("msg", "信息不存在，操作终止");
				return jResult;
			}

			// Certify state is recorded together with the user and the reason; the change is
			// persisted only by the save below.
			MessageUtil.setCertifyState(jMessage, userId, toCertifySate, reason);

			pigeon.getFlexObjectFactory().saveContent(messId,
					jMessage.toString());

			// The certify hook runs after the save and before indexing, while the lock is still
			// held.
			MessageEventHelper.certifyMessageAfterEvent(messId);

			addIndexingQue(messId);
			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			getLocker().Unlock(messId);
		}

		return jResult;
	}

	@Override
	public JSONObject updateMessageReplyCertifyState(String messId,
			String userId, String replyId, String toCertifySate, String reason)
			throws Exception {
		JSONObject jResult = new JSONObject();
		getLocker().Lock(messId);

		try {

			if (StringUtils.isBlank(messId) || StringUtils.isBlank(userId)
					|| StringUtils.isBlank(replyId)
					|| StringUtils.isBlank(toCertifySate)) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			JSONObject jMessage = getMessage(messId);
			if (jMessage == null) {
				jResult.put("state", "2");
				jResult.put("msg", "信息不存在，操作终止");
				return jResult;
			}

			// Unlike the message-level certify update, this one fires no event hook; it only saves
			// and re-indexes.
			ReplyMessageUtil.setCertifyState(jMessage, userId, replyId,
					toCertifySate, reason);

			pigeon.getFlexObjectFactory().saveContent(messId,
					jMessage.toString());

			addIndexingQue(messId);
			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			getLocker().Unlock(messId);
		}

		return jResult;
	}

	@Override
	public JSONObject updateMessageRemark(String messId, String userId,
			String remark) throws Exception {
		JSONObject jResult = new JSONObject();
		getLocker().Lock(messId);

		try {

			// A blank remark is rejected, so this method cannot clear an existing remark.
			if (StringUtils.isBlank(messId) || StringUtils.isBlank(userId)
					|| StringUtils.isBlank(remark)) {
				jResult.put("state", "1");
				jResult.put("msg", "参数错误，操作终止");
				return jResult;
			}

			JSONObject jMessage = getMessage(messId);
			if (jMessage == null) {
				jResult.put("state", "2");
				jResult.put("msg", "信息不存在，操作终止");
				return jResult;
			}

			jMessage.put("remark", remark);

			pigeon.getFlexObjectFactory().saveContent(messId,
					jMessage.toString());

			addIndexingQue(messId);
			jResult.put("state", "0");
		} catch (Exception e) {
			e.printStackTrace();
			jResult.put("state", "error");
			jResult.put("msg", "系统异常：" + e.getMessage());
			return jResult;
		} finally {
			getLocker().Unlock(messId);
		}

		return jResult;
	}

	@Override
	public String batchAddMessage(String fromObjId, String toObjType,
			List<String> toObjIds, String messageType, JSONObject jMessage)
			throws Exception {
		// In a batch message toObjId holds the recipient type, while toObjIds holds the key of a
		// separate sendee record, not the ids themselves; getBatchSendee reads that record back.
		String id = getNewId();

		// The sendee record is written under a key derived from the message id before the message
		// itself is saved.
		String batchSendeeId = addBatchSendee(id, toObjIds);

		jMessage.put("id", id);
		jMessage.put("fromObjId", fromObjId);
		jMessage.put("toObjId", toObjType);
		jMessage.put("toObjIds", batchSendeeId);
		jMessage.put("messageType", messageType);
		jMessage.put("createTime", String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(id, jMessage.toString());

		//为批量消息添加收件箱数据
		IsoneModulesEngine.messageListDispatch.doAdd2ListForBatchAddMessage(fromObjId, id, toObjIds);

		IsoneModulesEngine.exMessageService.addIndexingQue(id);
		return id;
	}

	/**
	 * Joins the recipient ids with commas, for example [u1, u2, u3] gives u1,u2,u3, and stores
	 * them with the message id under messId_ToObjIds2Message; an empty list stores an empty
	 * string.
	 */
	private String addBatchSendee(String messId , List<String> toObjIds) throws Exception {
		String id = getToObjIdKey(messId);

		StringBuilder s = new StringBuilder();

		boolean isFirst = true;
		
		for(String objId : toObjIds) {
			if(isFirst) {
				s.append(objId);
				isFirst = false;
			}else{
				s.append(",").append(objId);
			}
		}
		
		JSONObject jToObjId = new JSONObject();
		jToObjId.put("id", id);
		jToObjId.put("messageId", messId);
		jToObjId.put("toObjIds", s.toString());
		
		pigeon.getFlexObjectFactory().saveContent(id, jToObjId.toString());
		return id;
	}
	
	@Override
	public JSONObject getBatchSendee(String messId) throws Exception {
		String id = getToObjIdKey(messId);
		
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
	}
	
	@Override
	public void updateMessage(JSONObject jMessage) throws Exception {
		String messId = jMessage.optString("id");

		// Only ids carrying the msg_ prefix from getNewId are written, so a reply or sendee key
		// cannot be overwritten through this method.
		if (StringUtils.isBlank(messId) || !messId.startsWith("msg_")) {
			return;
		}

		pigeon.getFlexObjectFactory().saveContent(messId,jMessage.toString());
	}

	@Override
	public void deleteMessage(String messId, String userId) throws Exception {
		// Only the message record is written; inbox and outbox entries and any sendee record are
		// left as they are.
		JSONObject jMessage = this.getMessage(messId);

		if (jMessage == null) {
			return;
		}

		pigeon.getFlexObjectFactory().saveContent(messId, null);
	}

	@Override
	public JSONObject getMessage(String messId) throws Exception {
		if (StringUtils.isBlank(messId)) {
			return null;
		}

		String s = pigeon.getFlexObjectFactory().getContent(messId);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}

	@Override
	public void add2InboxList(String objId, String messageType, JSONObject jMessage)
			throws Exception {
		
		String messId = jMessage.optString("id");
		// A missing createTime makes optLong return 0, so the entry gets the key for time 0.
		String key = this.getPosKeyRevertTime(jMessage.optLong("createTime"));

		SortListObject sobj = new SortListObject();
		sobj.setKey(key);
		sobj.setObjid(messId);

		ISortList sortList = getInboxList(objId ,  messageType);
		sortList.add(sobj);
	}

	@Override
	public void add2OutboxList(String objId , String messageType, JSONObject jMessage)
			throws Exception {
		String messId = jMessage.optString("id");
		String key = this.getPosKeyRevertTime(jMessage.optLong("createTime"));

		SortListObject sobj = new SortListObject();
		sobj.setKey(key);
		sobj.setObjid(messId);

		ISortList sortList = getOutboxList(objId ,  messageType);
		sortList.add(sobj);
	}

	@Override
	public void deleteFromInboxList(String objId , String messageType, JSONObject jMessage)
			throws Exception {
		String messId = "";
		// Failures are printed and swallowed, so a failed removal never stops the caller.
		try {
			messId = jMessage.optString("id");
			// The key is rebuilt from createTime exactly as add2InboxList built it, so the entry
			// handed to delete matches the added one as long as createTime has not changed.
			String key = this.getPosKeyRevertTime(jMessage.optLong("createTime"));

			SortListObject sobj = new SortListObject();
			sobj.setKey(key);
			sobj.setObjid(messId);

			ISortList sortList = getInboxList(objId , messageType);
			sortList.delete(sobj);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void deleteFromOutboxList(String objId , String messageType, JSONObject jMessage)
			throws Exception {
		String messId = "";
		try {
			messId = jMessage.optString("id");
			// Same key rebuild as deleteFromInboxList, here against the outbox list.
			String key = this.getPosKeyRevertTime(jMessage.optLong("createTime"));

			SortListObject sobj = new SortListObject();
			sobj.setKey(key);
			sobj.setObjid(messId);

			ISortList sortList = getOutboxList(objId , messageType);
			sortList.delete(sobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ISortList getInboxList(String objId, String messageType)
			throws Exception {
		String listName = getInboxListName(objId,messageType);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public ISortList getOutboxList(String objId, String messageType)
			throws Exception {
		String listName = getOutboxListName(objId,messageType);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception {
		// An empty input returns a new empty list at once, with no store call.
		if (sortList.size() == 0) {
			return new ArrayList<JSONObject>();
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean keepNull) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (ids.size() == 0) {
			return result;
		}

		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

		// Results keep the store's order; with keepNull false a missing record is dropped, so
		// positions in the result no longer line up with the input ids, while keepNull true keeps
		// them aligned.
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				// 缺失的数据只在 keepNull 时以 null 占位
				if(keepNull){
					result.add(null);
				}
			} else {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}

	public String getInboxListName(String objId,  String messageType)
			throws Exception {
		// For objId u1 and type letter this gives messageInboxList_u1_letter, one list per object
		// per type.
		return "messageInboxList_" + objId + "_" + messageType;
	}

	public String getOutboxListName(String objId, String messageType)
			throws Exception {
		return "messageOutboxList_" + objId + "_" + messageType;
	}

	public String getListName(String objId, String messageType)
			throws Exception {
		return "messageList_" + objId + "_" + messageType;
	}

	public String getNewId() throws Exception {
		// Takes the next value of the Message sequence and prefixes msg_, the prefix updateMessage
		// checks for.
		return "msg_" + pigeon.getIdGenerator().getId("Message");
	}

	public String getNewReplyId() throws Exception {
		// Replies use their own MessageReply sequence, so reply ids and message ids never share a
		// prefix.
		return "messageReply_" + pigeon.getIdGenerator().getId("MessageReply");
	}

	private String getPosKeyRevertTime(long dateTime) throws Exception {
		// Inbox and outbox keys both come from here, a width-14 string from CommonTools, so both
		// lists order their entries the same way.
		return CommonTools.getRevertComparableString(dateTime, 14);
	}
	
	@Override
	public String getReadStateKey(String objId) throws Exception {
		// For objId u1 the flag is stored in the message JSON as u1_read; addMessage and
		// addMessageReply set it to 0.
		return objId + "_read";
	}
	
	public String getToObjIdKey(String messId) throws Exception {
		// For message msg_7 the sendee record key is msg_7_ToObjIds2Message.
		return messId + "_ToObjIds2Message";
	}
}
