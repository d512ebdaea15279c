/*
 * Turns a collection of consume-log ids into JSON index documents for the CONSUMELOG search type.
 * getDoc walks the ids, and getDocument loads each log and its card through
 * IsoneModulesEngine.cardService. Only ids that yield a document are returned, while getKeys still
 * reports every id it was given.
 */
package net.taltevan.isone.lucene.search.card.card;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ConsumeLogDocumentBuilder implements DocumentBuilder {
	
	/**
	 * Held as passed in, not copied, so later changes by the caller show up in getDoc and getKeys.
	 */
	private Collection<String> ids;
	public ConsumeLogDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}
	
	@Override
	public SearchType getSearchType() {
		return SearchTypes.CONSUMELOG;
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
			if (doc != null) {
				docs.add(doc);
			}
		}
		return docs;
	}
	
	private JSONObject getDocument(String id) {
		JSONObject doc = null;
		try {
			// Only ids prefixed "consumeLogs_" are indexed; any other id yields no document.
			if (StringUtils.isBlank(id) || !id.startsWith("consumeLogs_")) {
				return null;
			}
			JSONObject jConsumeLog = IsoneModulesEngine.cardService.getConsumeLog(id);
			if (jConsumeLog == null) {
				return null;
			}
			doc = new JSONObject();
			doc.put("id", id);
			// Stays "none" when no card is found, whereas a found card without innerTypeId gives
			// the empty string from optString.
			String innerTypeId = "none";
			String cardId = jConsumeLog.optString("cardId");
			if (StringUtils.isNotBlank(cardId)) {
				doc.put("cardId", cardId);
			}
			// Looked up even when cardId is blank.
			JSONObject jCard = IsoneModulesEngine.cardService.getCard(cardId);
			if (jCard != null) {
				innerTypeId = jCard.optString("innerTypeId");
			}
			doc.put("innerTypeId", innerTypeId);
			String cardNumber = jConsumeLog.optString("cardNumber");
			if (StringUtils.isNotBlank(cardNumber)) {
				doc.put("cardNumber", cardNumber);
			}
			String transactionType = jConsumeLog.optString("transactionType");
			if (StringUtils.isNotBlank(transactionType)) {
				doc.put("transactionType", transactionType);
			}
			long transactionAmount = jConsumeLog.optLong("transactionAmount");
			// Zero or missing amounts are left out, since optLong yields 0 for a missing key.
			if (transactionAmount > 0) {
				doc.put("transactionAmount", transactionAmount);
			}
			long createTime = jConsumeLog.optLong("createTime");
			if (createTime > 0) {
				// Times are stored as strings from DateUtil.getLongDate, the same form
				// ConsumeLogQueryBuilder uses for its range bounds, so both sides must keep using
				// that formatter.
				doc.put("createTime", DateUtil.getLongDate(new Timestamp(createTime)));
			}
			long transactionTime = jConsumeLog.optLong("transactionTime");
			if (transactionTime > 0) {
				doc.put("transactionTime", DateUtil.getLongDate(new Timestamp(transactionTime)));
			}
		} catch(Exception e) {
			// A failure after doc is created returns the fields put so far, so a partial document
			// can still be indexed.
			e.printStackTrace();
		}
		
		return doc;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		return this.ids;
	}
}
