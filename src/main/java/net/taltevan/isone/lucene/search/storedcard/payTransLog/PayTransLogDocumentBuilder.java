/*
 * Turns pay transaction log ids into JSON documents for the STOREDCARDTRANSLOG search type. getDoc
 * walks the ids given to the constructor, and getDocument loads each log and its merchant through
 * IsoneModulesEngine and copies selected fields. Any id that fails a check or throws is left out
 * of getDoc's result, while getKeys still returns every id.
 */
package net.taltevan.isone.lucene.search.storedcard.payTransLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PayTransLogDocumentBuilder extends AbstractDocumentBuilder {


	/**
	 * Ids as handed in; getKeys returns this same collection, including ids that produced no
	 * document.
	 */
	private Collection<String> ids;

	
	public  PayTransLogDocumentBuilder(Collection<String> ids) {
		this.ids=ids;
	}

	public SearchType getSearchType() {
		return SearchTypes.STOREDCARDTRANSLOG;
	}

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

	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	private JSONObject getDocument(String id) {
		JSONObject doc = null;
		try {
			
			// Only ids with the "ptl_" prefix are treated as log ids; blank or other ids yield no
			// document and trigger no lookup.
			if (StringUtils.isBlank(id) || !id.startsWith("ptl_")) {
				return null;
			}
			
			JSONObject jPayTransLog = IsoneModulesEngine.sCardPayTransLog.getPayTransactionLog(id);
			if (jPayTransLog == null)
			{
				return null;
			}
			String merchantId = jPayTransLog.optString("merchantId");
			// The merchant is fetched only as an existence check: a log whose merchant cannot be
			// found is not indexed.
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
			if (jMerchant == null) {
				return null;
			}
		

			doc = new JSONObject();
			doc.put("id", id);
			doc.put("merchantId", merchantId);
			doc.put("sCardNo", jPayTransLog.optString("sCardNo"));
			String orderAliases  =  jPayTransLog.optString("orderAliases");
			if (StringUtils.isNotBlank(orderAliases))
			{
			 doc.put("orderAliases",orderAliases);
			}
			String tranSerialNo =  jPayTransLog.optString("tranSerialNo");
			if (StringUtils.isNotBlank(tranSerialNo))
			{
			  doc.put("tranSerialNo", tranSerialNo);
			}
			
			
			// Encoded with the same padInteger helper that PayTransLogQueryBuilder applies to its
			// amount bounds, so stored and queried values meet in the same form in the range
			// query.
			doc.put("transAmount",FullIndexUtils.padInteger(jPayTransLog.optString("transAmount")));
			
			// optLong gives 0 when transTime is absent, so such a log is indexed at the epoch
			// time.
			doc.put("transTime",DateUtil.getLongDate(new Timestamp(jPayTransLog.optLong("transTime"))));


		} catch (Exception e) {
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}


}
