/*
 * Turns a collection of message ids into JSON documents for the message search type. getDoc walks
 * the ids held from construction. For each id, getDocument loads the message through the modules
 * engine's message service and copies its non-blank fields into a document. It also adds a
 * pipe-joined keyword string built from the id, the title and the owning user's login id and
 * email, and formats the creation time. An id yields no document and is skipped when it is blank,
 * lacks the msg_ prefix, names no message or throws, while getKeys still returns every id given.
 */
package net.taltevan.isone.lucene.search.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.user.MemberFunction;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MessageDocumentBuilder implements DocumentBuilder {

	/**
	 * getDoc and getKeys both read these ids, so getKeys can report ids for which getDoc produced
	 * no document.
	 */
	private Collection<String> ids;

	public MessageDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	@Override
	public SearchType getSearchType() {
		return SearchTypes.MESSAGE;
	}

	@Override
	public String getSearchTypeString() {
		return getSearchType().toString();
	}

	@Override
	public Collection<JSONObject> getDoc() throws Exception {
		List<JSONObject> docs = new ArrayList<JSONObject>();
		for (String id : ids) {
			JSONObject doc = getDocument(id);
			// Null means the id was rejected or failed, so the returned list can be shorter than
			// ids.
			if (doc != null) {
				docs.add(doc);
			}
		}
		return docs;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	/**
	 * Returns null for a blank id, an id not starting with msg_, a message the service does not
	 * return, or any exception while building; the exception is printed and swallowed.
	 */
	private JSONObject getDocument(String id) {
		System.out.println("indexing message : " + id);
		JSONObject doc = null;
		try {
			if (StringUtils.isBlank(id) || !id.startsWith("msg_")) {
				return null;
			}
			JSONObject jMessage = IsoneModulesEngine.messageService.getMessage(id);
			if (jMessage == null)
				return null;
			doc = new JSONObject();
			doc.put(MessageSearchFields.Keyword.MESSAGEID, id);
			String title = jMessage.optString("title");
			if (StringUtils.isNotBlank(title)) {
				doc.put(MessageSearchFields.Keyword.TITLE, title);
			}
			String messageTypeId = jMessage.optString("messageType");
			if (StringUtils.isNotBlank(messageTypeId)) {
				doc.put(MessageSearchFields.Keyword.MESSAGETYPEID, messageTypeId);
			}
			String objTypeId = jMessage.optString("objTypeId");
			if (StringUtils.isNotBlank(objTypeId)) {
				doc.put(MessageSearchFields.Keyword.OBJTYPEID, objTypeId);
			}
			JSONObject jUser = null;
			String userId = jMessage.optString("userId");
			if (StringUtils.isNotBlank(userId)) {
				doc.put(MessageSearchFields.Keyword.USERID, userId);
				// The user is looked up only when the message has a user id, and that record feeds
				// the login id and email parts of the keyword below.
				jUser = MemberFunction.getUser(userId);
			}

			String belongTo = jMessage.optString("belongTo");
			if (StringUtils.isNotBlank(belongTo)) {
				doc.put(MessageSearchFields.Keyword.BELONGTO, belongTo);
			}
			String state = jMessage.optString("state");
			if (StringUtils.isNotBlank(state)) {
				doc.put(MessageSearchFields.Keyword.STATE, state);
			}
			String merchantId = jMessage.optString("merchantId");
			if (StringUtils.isNotBlank(merchantId)) {
				doc.put(MessageSearchFields.Keyword.MERCHANTID, merchantId);
			}
			// Example: id msg_1, title Hi and a user with login id bob and email bobmail give
			// msg_1|Hi|bob|bobmail|, where each part ends with a pipe. A missing login id or email
			// adds an empty part, because optString returns an empty string.
			StringBuffer keyword = new StringBuffer();
			keyword.append(id).append("|");
			if (StringUtils.isNotBlank(title)) {
				keyword.append(title).append("|");
			}
			if (jUser != null) {
				keyword.append(jUser.optString("loginId")).append("|");
				keyword.append(jUser.optString("email")).append("|");
			}
			doc.put(MessageSearchFields.Indexed.KEYWORD, keyword.toString());
			// optLong yields 0 when createTime is missing, so such a message is still given a
			// formatted time for 0 rather than no field.
			long createTime = jMessage.optLong("createTime");
			doc.put(MessageSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(createTime));
		} catch (Exception e) {
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}

}
