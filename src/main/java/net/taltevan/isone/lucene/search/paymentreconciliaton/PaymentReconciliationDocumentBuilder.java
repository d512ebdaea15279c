/*
 * Turns a collection of ids into flat JSON documents for the PAYMENTRECONCILIATION search type.
 * getDoc loops over the ids given to the constructor, fetches each record with
 * paymentReconciliationService.getPaymentAccountFile and copies chosen fields into a new
 * JSONObject. Any id that produces nothing is dropped. getKeys returns the same collection, blank
 * ids included.
 */
package net.taltevan.isone.lucene.search.paymentreconciliaton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PaymentReconciliationDocumentBuilder extends AbstractDocumentBuilder {
	
	/**
	 * Kept as passed in and shared by getDoc and getKeys; a null collection would make the
	 * for-each in getDoc throw a NullPointerException.
	 */
	private Collection<String> ids;
	
	public SearchType getSearchType() {
		return SearchTypes.PAYMENTRECONCILIATION;
	}

	public PaymentReconciliationDocumentBuilder(Collection<String> ids) {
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
	 * Returns null for a blank id or for a missing or empty record. Exceptions are printed, not
	 * thrown, so one bad id does not stop getDoc; a failed fetch leaves doc null and the id is
	 * skipped.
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
			// optLong yields 0 when createTime is absent, and the raw millisecond number is
			// stored, whereas the other fields are copied as text through optString.
			long createTime = jPaymentReconciliation.optLong("createTime");
			doc.put("id", jPaymentReconciliation.optString("id"));
			doc.put("payInterfaceId", jPaymentReconciliation.optString("payInterfaceId"));
			doc.put("merchantId", jPaymentReconciliation.optString("merchantId"));
			// The query builder's date ranges compare against this text as text, so their bounds
			// must use the same format as the stored value.
			doc.put("date", jPaymentReconciliation.optString("date"));
			doc.put("fileId", jPaymentReconciliation.optString("fileId"));
			doc.put("fileName", jPaymentReconciliation.optString("fileName"));
			doc.put("type", jPaymentReconciliation.optString("type"));
			doc.put("state", jPaymentReconciliation.optString("state"));
			doc.put("state", jPaymentReconciliation.optString("state"));
			doc.put("createTime",createTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
}
