/*
 * Turns a collection of record ids into flat JSON documents for the PAYMENTLOG search type. getDoc
 * walks the ids given to the constructor and fetches each record through
 * IsoneModulesEngine.paymentReconciliationService. It copies a fixed set of fields into a new
 * JSONObject and drops any id that yields nothing. getKeys returns the same collection, so keys
 * and documents come from one shared list.
 */
package net.taltevan.isone.lucene.search.paymentlog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PaymentLogDocumentBuilder extends AbstractDocumentBuilder {
	
	/**
	 * Kept as passed in and read by both getDoc and getKeys; a null collection would make the
	 * for-each in getDoc throw a NullPointerException.
	 */
	private Collection<String> ids;
	
	public SearchType getSearchType() {
		return SearchTypes.PAYMENTLOG;
	}

	public PaymentLogDocumentBuilder(Collection<String> ids) {
		this.ids=ids;
	}

	public Collection<JSONObject> getDoc() throws Exception{
		List<JSONObject> docs=new ArrayList<JSONObject>();
		for(String id:ids){
			JSONObject doc=getDocument(id);
			if(doc!=null)
				docs.add(doc);
		}
		return docs;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	/**
	 * Returns null for a blank id or for a missing or empty record. Exceptions are printed rather
	 * than thrown, so one bad id does not stop getDoc; if the fetch itself throws, doc is still
	 * null and getDoc skips that id.
	 */
	private JSONObject getDocument(String id) {
		JSONObject doc = null;
		try {
			if (StringUtils.isBlank(id)) {
				return null;
			}
			JSONObject jPaymentReconciliation=IsoneModulesEngine.paymentReconciliationService.getPaymentAccountFile(id);
			if (jPaymentReconciliation == null || jPaymentReconciliation.length() == 0) {
				return null;
			}
			doc = new JSONObject();
			// org.json's optLong gives 0 when createTime is absent, and optString gives an empty
			// string for a missing key, so every field below is always written.
			long createTime = jPaymentReconciliation.optLong("createTime");
			doc.put("id", jPaymentReconciliation.optString("id"));
			doc.put("payInterfaceId", jPaymentReconciliation.optString("payInterfaceId"));
			doc.put("userId", jPaymentReconciliation.optString("userId"));
			doc.put("docId", jPaymentReconciliation.optString("docId"));
			doc.put("merchantId", jPaymentReconciliation.optString("merchantId"));
			doc.put("orderAliasCode", jPaymentReconciliation.optString("orderAliasCode"));
			doc.put("type", jPaymentReconciliation.optString("type"));
			doc.put("realPayRecId", jPaymentReconciliation.optString("realPayRecId"));
			// Stored as text from DateUtil.getLongDate, the same helper the query builder uses to
			// format its createTime range bounds, so both sides are compared as text of one kind.
			doc.put("createTime", DateUtil.getLongDate(createTime));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
}
