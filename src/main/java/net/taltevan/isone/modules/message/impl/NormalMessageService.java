/*
 * Stores messages, reply messages, letters and dimensions as JSON text through the pigeon engine's
 * content store, keyed by generated ids that start with "msg_" or "dim_", and files each id into
 * named sorted lists built from a prefix, an owner id and a type. Every add path assigns or keeps
 * an id, cleans the text where it applies, saves the JSON, builds one SortListObject from the id
 * and a key derived from createTime, and adds that entry to each relevant list. Delete paths
 * reload the stored JSON, rebuild the same entry the same way and remove it from the same lists.
 * Message and letter changes are then queued for search indexing. The pigeon field must be set
 * before any other method is called.
 */
package net.taltevan.isone.modules.message.impl;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.filter.KeyWordFilter;
import net.taltevan.isone.lucene.task.MessageIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.message.IMessageService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMessageService implements IMessageService {
	/**
	 * Single source of id generation, content storage and list access; it is null until setPigeon
	 * runs, and every storage method dereferences it.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	/**
	 * Hands the id to the shared indexing queue; it is called after saves and after deletes so the
	 * index can pick up either change.
	 */
	public void addIndexingQue(String objId) throws Exception {
		MessageIndexingTask.addTaskQueue(objId);
	}
	
	/**
	 * Builds ids as "msg_" plus the next value of the "message_id" counter, which gives the "msg_"
	 * prefix that the update and delete methods check before acting.
	 */
	public String getNewId() throws Exception {
		return "msg_" + pigeon.getIdGenerator().getId("message_id");
	}
	
	/**
	 * Returns the message id, or null when validation fails; it returns before anything is saved,
	 * so a rejected message leaves no content or list entries.
	 */
	public String addMessage(JSONObject jMessage, String messageType, String merchantId)
			throws Exception {
		
		// 获取商品id，用于验证addMessage的合法性
		String objTypeId = jMessage.optString("objTypeId");
		// Falls back to productId so callers may name the product under either key; the chosen
		// value is reused at the end to fill the product's list.
		if (StringUtils.isBlank(objTypeId)) {
			objTypeId = jMessage.optString("productId");
		}
		
		// 验证addMessage的合法性
		if (
				// 咨询
				"type_inventory".equals(messageType)
				|| "type_productComment".equals(messageType)
				|| "type_productServiceComment".equals(messageType)
				|| "type_productConsulting".equals(messageType)
				|| "type_deliveryConsulting".equals(messageType)
				|| "type_payConsulting".equals(messageType)	
				|| "type_saleConsulting".equals(messageType)
				// 评论
				|| "type_trialComment".equals(messageType)) // 试用后评论
		{
			// Only the consulting and comment types listed above require an existing product;
			// other types skip these checks.
			if (StringUtils.isBlank(objTypeId)) {
				return null; // 必须提供objTypeId
			}
			// For example "p_12345" passes and "p_1234" fails, because the digit run must be 5 to
			// 20 long.
			if (!Pattern.matches("^(p_([0-9]){5,20})$", objTypeId)) {
				return null; // objTypeId不合法
			}
			// 根据商品ID获取商品
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(objTypeId);
			if (jProduct == null) {
				return null; // 商品不存在
			}
		}
		
		// An id supplied without the "msg_" prefix is replaced rather than rejected, and the final
		// id is written back into the JSON before it is saved.
		String id = jMessage.optString("id");
		if (StringUtils.isBlank(id) || !id.startsWith("msg_")) {
			id = getNewId();
		}
		jMessage.put("id", id);
		
		// 处理消息内容
		String title = TextUtil.filterScript(jMessage.optString("title"));
		jMessage.put("title", title);
		
		// The keyword filter is set up again on every call; the content first has scripts
		// stripped, then keywords filtered.
		KeyWordFilter filter = new KeyWordFilter();
		filter.setPigeon(pigeon);
		filter.initPattern();
		String filterContent = TextUtil.filterScript(jMessage.optString("content"));
		filterContent = filter.doFilter(filterContent);
		jMessage.put("content", filterContent);
		
		// 保存消息
		pigeon.getFlexObjectFactory().saveContent(id, jMessage.toString());
		
		// 获取消息发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		// A missing createTime gives optString "", so the current time is used; otherwise optLong
		// reads the value in milliseconds.
		if (!"".equals(jMessage.optString("createTime"))) {
			createTime = jMessage.optLong("createTime");
		}
		
		// 将消息加入列表
		String key = getPosByTime(createTime);
		// One entry object is shared by every list below, so all copies carry the same id and time
		// key.
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		// When merchantId is "head_merchant" the guard below stops the message being added to that
		// list twice.
		getList(merchantId, messageType).add(sobj); // 抄送给商家
		if (!"head_merchant".equals(merchantId)) { // 如果不是头商家，那么加入头商家列表
			getList("head_merchant", messageType).add(sobj); // 抄送给头商家
		}
		
		// 获取用户Id，不为空时抄送给个人
		String userId = jMessage.optString("userId");
		if (StringUtils.isNotBlank(userId)) {
			getList(userId, messageType).add(sobj); // 抄送给个人
		}
		
		// 有商品ID时抄送给商品
		if (StringUtils.isNotBlank(objTypeId)) {
			getList(objTypeId, messageType).add(sobj); // 抄送给商品
		}
		
		// 加入索引队列
		addIndexingQue(id);
		
		// The returned id may differ from the one passed in, so callers should use this value.
		return id;
	}

	/**
	 * Rewrites only the stored JSON; list entries keep the keys they got when added, so changing
	 * createTime, userId or objTypeId here does not move or refile the message.
	 */
	public void updateMessage(JSONObject jMessage) throws Exception {
		String id = jMessage.optString("id");
		if (StringUtils.isNotBlank(id)  && id.startsWith("msg_")) {
			pigeon.getFlexObjectFactory().saveContent(id,
					jMessage.toString());
			addIndexingQue(id);
		}
	}

	/**
	 * Ids without the "msg_" prefix and messages with no stored content are ignored silently.
	 */
	public void deleteMessage(String id, String merchantId)
			throws Exception {
		if (StringUtils.isBlank(id)  || !id.startsWith("msg_")) {
			return;
		}
		// Message type, user and product are read from the stored JSON, not from the caller, so
		// removal targets the lists the saved message names.
		JSONObject jObj = getMessage(id);
		if (jObj == null)
			return;
		
		// 获取消息发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		if (!"".equals(jObj.optString("createTime"))) {
			createTime = jObj.optLong("createTime");
		}
				
		// The key is rebuilt the same way as in addMessage so that delete gets an entry with the
		// same id and key as the one that was added.
		String key = getPosByTime(createTime);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		
		String messageType = jObj.optString("messageType");
		
		String userId = jObj.optString("userId");
		if (StringUtils.isNotBlank(userId)) {
			getList(userId, messageType).delete(sobj); // 从个人消息中删除
		}
		
		String objTypeId = jObj.optString("objTypeId");
		if (StringUtils.isBlank(objTypeId)) {
			objTypeId = jObj.optString("productId");
		}
		if (StringUtils.isNotBlank(objTypeId)) {
			getList(objTypeId, messageType).delete(sobj); // 从商品消息中删除
		}
		
		getList(merchantId, messageType).delete(sobj); // 从商家消息中删除
		if (!"head_merchant".equals(merchantId)) { // 如果不是头商家，那么也从头商家消息中删除
			getList("head_merchant", messageType).delete(sobj); // 从头商家消息中删除
		}
		
		// 删除其相关的回复消息
		ISortList replyList = getReplyList(id, messageType);
		// Each entry of this message's reply list is passed to deleteReplyMessage, which runs its
		// own prefix check and lookup and clears the reply from its other lists.
		List<SortListObject> lists = replyList.getRange(0, -1);
		for (SortListObject replay : lists) {
			String objId = replay.getObjid();
			deleteReplyMessage(objId);
		}
		
		// Saving null content is the step that removes the message itself; getMessage then sees no
		// content and returns null.
		pigeon.getFlexObjectFactory().saveContent(id, null);
		
		// 加入索引队列
		addIndexingQue(id);
	}

	/**
	 * 获取消息内容
	 */
	public JSONObject getMessage(String id) throws Exception {
		// Blank or missing content maps to null; any other text must parse as a JSON object or the
		// constructor throws.
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s))
			return null;
		return new JSONObject(s);
	}

	public ISortList getList(String objId, String messageType)
			throws Exception {
		// For example owner "p_12345" with type "type_productComment" gives
		// "msgList_p_12345_type_productComment".
		String listName = "msgList_" + objId + "_" + messageType;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * objId names the message or owner whose reply list receives the reply; the same entry is also
	 * filed under the replier's user list and the receiver's reply list.
	 */
	public void addReplyMessage(JSONObject jReplyMessage, String messageType, String objId) throws Exception{
		
		String id = jReplyMessage.optString("id");
		if (StringUtils.isBlank(id) || !id.startsWith("msg_")) {
			id = getNewId();
		}
		jReplyMessage.put("id", id);
		
		KeyWordFilter filter = new KeyWordFilter();
		filter.setPigeon(pigeon);
		filter.initPattern();
		String filterContent = filter.doFilter(TextUtil.filterScript(jReplyMessage.optString("content")));
		jReplyMessage.put("content", filterContent);
		
		// Unlike addMessage, the title is not script-filtered here; only the content is cleaned
		// before saving.
		pigeon.getFlexObjectFactory().saveContent(id, jReplyMessage.toString());
				
		// 获取消息发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		if (!"".equals(jReplyMessage.optString("createTime"))) {
			createTime = jReplyMessage.optLong("createTime");
		}
				
		String key = getPosByTime(createTime);
		// The receiver is filed under its whole string, so a comma-separated value becomes a
		// single list name in this method.
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		// 抄送给原文作者
		getReplyList(objId, messageType).add(sobj);
		
		// 抄送给回复者
		String userId = jReplyMessage.optString("userId");
		if (StringUtils.isNotBlank(userId)) {
			getUserReplyList(userId, messageType).add(sobj);
		}
		
		// 抄送给目标用户
		String receiverId = jReplyMessage.optString("receiver");
		if (StringUtils.isNotBlank(receiverId)) {
			getReplyList(receiverId, messageType).add(sobj);
		}
		
		// 加入索引队列
		addIndexingQue(id);
	}

	/**
	 * Like updateMessage, this saves only the JSON and leaves list entries unchanged.
	 */
	public void updateReplyMessage(JSONObject jReplyMessage) throws Exception {
		String id = jReplyMessage.optString("id");
		if (StringUtils.isNotBlank(id) && id.startsWith("msg_")) {
			pigeon.getFlexObjectFactory().saveContent(id,
					jReplyMessage.toString());
			addIndexingQue(id);
		}
	}

	/**
	 * Reads belongTo and messageType from the stored reply to find its lists, so these fields must
	 * be present in the saved JSON for the entry to be found.
	 */
	public void deleteReplyMessage(String id) throws Exception{
		if (StringUtils.isBlank(id)  || !id.startsWith("msg_")) {
			return;
		}
		JSONObject jObj = getMessage(id);
		if (jObj == null)
			return;
		
		// 获取消息发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		if (!"".equals(jObj.optString("createTime"))) {
			createTime = jObj.optLong("createTime");
		}
				
		String key = getPosByTime(createTime);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		
		// 从原文作者中删除
		String belongTo = jObj.optString("belongTo");
		// If belongTo is absent, the list name becomes "msgReplyList__" followed by the type.
		String messageType = jObj.optString("messageType");		
		getReplyList(belongTo, messageType).delete(sobj);
		
		// 从回复者删除
		String userId = jObj.optString("userId");
		if (StringUtils.isNotBlank(userId)) {
			getUserReplyList(userId, messageType).delete(sobj);
		}
		
		// 从目标用户中删除
		String receiverId = jObj.optString("receiver");
		// Removes from the list named by the whole receiver string and then from each
		// comma-separated part; for "u_1,u_2" that is three lists: "u_1,u_2", "u_1" and "u_2".
		if (StringUtils.isNotBlank(receiverId)) {
			getReplyList(receiverId, messageType).delete(sobj);
			String[] recId = receiverId.split(",");
			 for(int i = 0; i < recId.length;i++) {
			// 从目标用户中删除
				 getReplyList(recId[i], messageType).delete(sobj);
			 }
		}
		
		// 删除回复消息
		pigeon.getFlexObjectFactory().saveContent(id, null);
		
		// 加入索引队列
		addIndexingQue(id);

	}

	/**
	 * Lists replies addressed to an owner or parent message, separate from the per-user lists of
	 * replies a user wrote.
	 */
	public ISortList getReplyList(String objId, String messageType)
		throws Exception {
		String listName = "msgReplyList_" + objId + "_" + messageType;
		return pigeon.getListFactory().getList(listName, true);
	}
	
	public ISortList getUserReplyList(String userId, String messageType)
		throws Exception {
		String listName = "userReplyList_" + userId + "_" + messageType;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * totalReplyCount is the list size, but the unread counters only see replies whose content
	 * still loads, because blank contents are dropped.
	 */
	public JSONObject getReplyCount(String objId, String messageType) throws Exception {
		ISortList iSortList = getReplyList(objId, messageType);
		long totalCount = iSortList.getSize();
		List<SortListObject> lists = iSortList.getRange(0,(int)totalCount);
		List<String> ids = Util.getIds(lists);
		List<JSONObject> replyList = getListDataByIds(ids, false);
		int unReadCount_m = 0;
		int unReadCount_u = 0;
		for(JSONObject jReply:replyList){
			// readStatus maps ids to "0" for unread; a reply without it adds to neither counter.
			JSONObject readStatus = jReply.optJSONObject("readStatus");
			if(readStatus !=null){
				// The merchant id is used as a readStatus key; optString returns "" for a missing
				// key, so equals never meets null.
				String objTypeId = jReply.optString("merchantId");
				if(readStatus.optString(objTypeId).equals("0")){
					unReadCount_m++;
				}
				String receiverId = jReply.optString("receiver");
				if(readStatus.optString(receiverId).equals("0")){
					unReadCount_u++;
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("totalReplyCount", totalCount);
		result.put("unReadCount_m", unReadCount_m);
		result.put("unReadCount_u", unReadCount_u);
		return result;
		
	}
	
	/**
	 * Counts replies whose state is exactly "1"; any other value, or a missing state, counts as
	 * not passed.
	 */
	public JSONObject getReplyStatusCount(String objId, String messageType)
	throws Exception {
		ISortList iSortList = getReplyList(objId, messageType);
		long totalCount = iSortList.getSize();
		List<SortListObject> lists = iSortList.getRange(0,(int)totalCount);
		List<String> ids = Util.getIds(lists);
		List<JSONObject> replyList = getListDataByIds(ids, false);
		int passCount = 0;
		for(JSONObject jReply:replyList){
			String state = jReply.optString("state");
				if(state.equals("1")){
					passCount++;
				}
		}
		JSONObject result = new JSONObject();
		result.put("totalReplyCount", totalCount);
		result.put("passReplyCount", passCount);
		return result;
		
}


	/**
	 * A letter is copied to each comma-separated receiver; blank parts such as the middle of
	 * "u_1,,u_2" are skipped in both loops.
	 */
	public void addMessageLetter(JSONObject jMessageLetter, String messageType, String merchantId)
			throws Exception {
		String id = jMessageLetter.optString("id");
		if (StringUtils.isBlank(id) || !id.startsWith("msg_")) {
			id = getNewId();
		}
		jMessageLetter.put("id", id);
		jMessageLetter.put("title", TextUtil.filterScript(jMessageLetter.optString("title")));
		
		KeyWordFilter filter = new KeyWordFilter();
		filter.setPigeon(pigeon);
		filter.initPattern();
		// The order is the reverse of addMessage: keywords are filtered first, then scripts are
		// stripped.
		String filterContent = filter.doFilter(jMessageLetter.optString("content"));
		jMessageLetter.put("content", TextUtil.filterScript(filterContent));
		
		String receiver = jMessageLetter.optString("receiver");
		String[] userIds = receiver.split(",");
		// Existing readStatus entries are kept, and each receiver is set or reset to "0" (unread).
		JSONObject readStatus = jMessageLetter.optJSONObject("readStatus");
		if(readStatus == null){
			readStatus = new JSONObject();
		}
		for (String userId : userIds) {
			if (!StringUtils.isBlank(userId)) {
				readStatus.put(userId, "0");
			}
		}
		jMessageLetter.put("readStatus", readStatus);
		
		pigeon.getFlexObjectFactory().saveContent(id, jMessageLetter.toString());
		
		// 获取消息发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		if (!"".equals(jMessageLetter.optString("createTime"))) {
			createTime = jMessageLetter.optLong("createTime");
		}
		// 计算时间戳，新消息先出来
		String key = getPosByTime(createTime);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		
		// A blank merchantId skips the merchant list but still reaches the head merchant list,
		// since blank is not equal to "head_merchant".
		if (StringUtils.isNotBlank(merchantId)) {
			getList(merchantId, messageType).add(sobj); // 抄送给商家
		}
		if (!"head_merchant".equals(merchantId)) { // 如果不是头商家，那么加入头商家列表
			getList("head_merchant", messageType).add(sobj); // 抄送给头商家
		}
		for (String userId : userIds) {
			if (!StringUtils.isBlank(userId)) {
				// 抄送给被指定的用户
				getList(userId, messageType).add(sobj);
				// 增加收件人记录
				SortListObject sobj2 = new SortListObject();
				// The receiver record stores the user id as objid under the letter's own list, so
				// the letter's recipients can be listed later.
				sobj2.setObjid(userId);
				sobj2.setKey(key);
				getLetterReceiver(id).add(sobj2);
			}
		}
		
		// 加入索引队列
		addIndexingQue(id);
	}
	
	/**
	 * Saves the JSON only; receivers, readStatus entries and list entries are not recomputed.
	 */
	public void updateMessageLetter(JSONObject jMessageLetter) throws Exception {
		String id = jMessageLetter.optString("id");
		if (StringUtils.isNotBlank(id) && id.startsWith("msg_")) {
			pigeon.getFlexObjectFactory().saveContent(id,
					jMessageLetter.toString());
			addIndexingQue(id);
		}
	}
	
	/**
	 * objId is the owner whose list the letter is removed from; ids starting with "u_" act as a
	 * user deleting from their own box only.
	 */
	public void deleteMessageLetter(String id, String objId)
			throws Exception {
		if (StringUtils.isBlank(id)  || !id.startsWith("msg_")) {
			return;
		}
		JSONObject jObj = getMessage(id);
		if (jObj == null)
			return;
		
		// 获取消息发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		if (!"".equals(jObj.optString("createTime"))) {
			createTime = jObj.optLong("createTime");
		}
		
		String key = getPosByTime(createTime);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		
		String messageType = jObj.optString("messageType");
		
		getList(objId, messageType).delete(sobj); // 从发件箱中删除
		
		// 用户删除只从自己的列表中移除；其他删除则从收件人列表中移除并标记为已删除
		if (!objId.startsWith("u_")) {
			
			// Any other owner also clears head merchant, receiver lists and receiver records,
			// using the receiver string stored in the letter.
			String receiver = jObj.optString("receiver");
			String[] userIds = receiver.split(",");
			
			if (!"head_merchant".equals(objId)) { // 如果不是头商家，那么也从头商家消息中删除
				getList("head_merchant", messageType).delete(sobj); // 从头商家消息中删除
			}
			for (String userId : userIds) {
				if (!StringUtils.isBlank(userId)) {
					getList(userId, messageType).delete(sobj);
					SortListObject sobj2 = new SortListObject();
					sobj2.setObjid(userId);
					sobj2.setKey(key);
					getLetterReceiver(id).delete(sobj2);
				}
			}
			// The letter content is kept and flagged with isDelete rather than cleared, so
			// getMessage still returns it after this.
			jObj.put("isDelete", true);
			pigeon.getFlexObjectFactory().saveContent(id, jObj.toString());
		}
	}
	
	/**
	 * One list per letter, named "receiverList_" plus the message id.
	 */
	public ISortList getLetterReceiver(String msgId)
			throws Exception {
		String listName = "receiverList_" + msgId;
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * Returns a Vector; an empty id list returns at once without touching the store.
	 */
	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0)
			return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			// With keepNull true a blank content adds a null placeholder; with false it is
			// dropped, so the result can be shorter than the ids list.
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null); // 保留空位
				}
			} else {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}

	/**
	 * Behaves the same as getMessage: blank content gives null, anything else must be valid JSON.
	 */
	public JSONObject getJSONObject(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s))
			return null;
		return new JSONObject(s);
	}

	/**
	 * Dimension ids use the "dim_" prefix and their own "dimension_id" counter, apart from message
	 * ids.
	 */
	public String getDimensionId () throws Exception{
		return "dim_" + pigeon.getIdGenerator().getId("dimension_id");
	}

	/**
	 * The entry is filed under messageTypeId as passed in, while deleteDimension reads messageType
	 * from the stored JSON to find the list.
	 */
	public void addDimension(JSONObject jDimension, String merchantId, String messageTypeId)
			throws Exception {
		String id = jDimension.optString("id");
		if (StringUtils.isBlank(id) || !id.startsWith("dim_")) {
			id = getDimensionId();
		}
		jDimension.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(id, jDimension.toString());
		
		// 获取维度发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		if (!"".equals(jDimension.optString("createTime"))) {
			createTime = jDimension.optLong("createTime");
		}
		// 计算时间戳，新消息先出来
		String key = getPosByTime(createTime);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		
		// No indexing is queued for dimensions, unlike the message paths.
		getDimensionList(merchantId, messageTypeId).add(sobj); // 抄送给商家
		
	}
	
	/**
	 * Only ids with the "dim_" prefix are saved; anything else is ignored without error.
	 */
	public void updateDimension(JSONObject jDimension) throws Exception {
		String id = jDimension.optString("id");
		if (StringUtils.isNotBlank(id) && id.startsWith("dim_")) {
			pigeon.getFlexObjectFactory().saveContent(id, jDimension.toString());
		}
		
	}

	public void deleteDimension(String id, String merchantId)
			throws Exception {
		if (StringUtils.isBlank(id)
				|| !id.startsWith("dim_")) {
			return;
		}
		JSONObject jObj = getDimension(id);
		if (jObj == null)
			return;

		// 获取维度发布时间，如果为空，则用当前时间
		long createTime = System.currentTimeMillis();
		if (!"".equals(jObj.optString("createTime"))) {
			createTime = jObj.optLong("createTime");
		}

		String key = getPosByTime(createTime);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);

		String messageType = jObj.optString("messageType");

		// The key is rebuilt from the stored createTime so it matches the entry added by
		// addDimension.
		getDimensionList(merchantId, messageType).delete(sobj); // 从商家维度中删除
		
		// Clears the stored content; getDimension then returns null for this id.
		pigeon.getFlexObjectFactory().saveContent(id, null);

	}
	
	/**
	 * 获取维度详细信息
	 */
	public JSONObject getDimension(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s))
			return null;
		return new JSONObject(s);
	}

	/**
	 * For example merchant "m1" with type "t1" gives "dimensionList_m1_t1".
	 */
	public ISortList getDimensionList(String merchantId, String messageTypeId)
	throws Exception {
		String listName = "dimensionList_" + merchantId + "_" + messageTypeId;
		return pigeon.getListFactory().getList(listName, true);
	}
	
	/**
	 * Returns "1" when a Chinese name is taken, "2" when an English name is taken, and "0"
	 * otherwise; each dimension is checked in list order, Chinese name first.
	 */
	public String checkDimensionName(JSONObject newDimension, String merchantId, String messageTypeId)
		throws Exception {
		// 检查商家同一模块下，维度名称是否有重复
		String reutrnStr = "0";
		String dimensionid = newDimension.optString("id");
		boolean checkOur = true;
		// A dimension without an id is new, so no list entry is skipped as itself.
		if (StringUtils.isBlank(dimensionid)) {
			checkOur = false;
		}
		String newname_cn = newDimension.optString("name_cn");
		String newname_en = newDimension.optString("name_en");
		
		ISortList slist = getDimensionList(merchantId, messageTypeId);
		// Dimensions whose content is blank are dropped and take no part in the duplicate check.
		List<SortListObject> lists = slist.getRange(0, (int)slist.getSize());
		List<String> ids = Util.getIds(lists);
		List<JSONObject> dimensionList = getListDataByIds(ids, false);
		for (JSONObject jDimension : dimensionList) {
			if (checkOur) {
				String dimensionId = jDimension.optString("id");
				if (StringUtils.equals(dimensionid, dimensionId)) { // 跳过自身
					continue;
				}
			}
			String oldname_cn = jDimension.optString("name_cn");
			String oldname_en = jDimension.optString("name_en");
			// Missing names compare as "", so a new dimension with no name_cn clashes with any
			// stored one that also has none.
			if (oldname_cn.equals(newname_cn)) { // 有重复的
				return "1";
			} else if (oldname_en.equals(newname_en)) { // 有重复的
				return "2";
			}
		}
		return reutrnStr;
	}
	
	// 保存敏感词
	public String saveSensitiveWords(JSONObject words) throws Exception{
		// Uses one fixed key, so each call replaces the previously stored word set.
		pigeon.getFlexObjectFactory().saveContent("sensitiveWords", words.toString());
		return "sensitiveWords";
	}

	/**
	 * 根据时间生成时间戳
	 */
	private String getPosByTime(long dateTime) throws Exception {
		// Divides by 1000 to turn milliseconds into seconds before building the key; for example
		// 1500 ms becomes 1.
		return CommonTools.getComparableString(100L, 5) + "_"
				+ CommonTools.getRevertComparableString(dateTime / 1000L, 11);
	}
	
}
