/*
 * Turns a set of real-pay record ids into JSON search documents. The constructor stores the ids;
 * getDoc loads each record through the modules engine's service and maps it with getOneDoc;
 * getKeys hands back the same ids. Field names come from RealPayRecSearchFields, the same
 * constants the query builder matches against.
 */
package net.taltevan.isone.modules.payment.search;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;

import org.json.JSONObject;

public class RealPayRecDocumentBuilder implements DocumentBuilder {

	@Override
	public SearchType getSearchType() {
		return SearchTypes.REALPAYREC;
	}

	@Override
	public String getSearchTypeString() {
		return getSearchType().toString();
	}

	public RealPayRecDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}
	
	@Override
	public Collection<JSONObject> getDoc() throws Exception {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		// Ids are handled in the collection's iteration order, and each one makes a separate
		// service lookup.
		for (String id : ids) {
			JSONObject jDoc = getOneDoc(id);
			// An id whose record is not found yields null and is skipped, so the result can be
			// shorter than the collection getKeys returns.
			if (jDoc == null) continue;
			list.add(jDoc);
		}
		return list;
	}
	
	JSONObject getOneDoc(String id) throws Exception {
		RealPayRecord realPayRecord = IsoneModulesEngine.realPayRecordService.get(id);
		if(realPayRecord == null)
		{
			return null;
		}
		
		// Joins six values with '|' into one text for the combined keyword field. A null value is
		// appended as the word null, so an id 7 with no bank serial ends in "|null".
		String keyword = realPayRecord.getId() + "|" + realPayRecord.getOrderAliasCodes() + "|" + realPayRecord.getOrderIds() 
						+ "|" + realPayRecord.getOuterId() + "|" + realPayRecord.getPayRecordIds() + "|" + realPayRecord.getBankSN();
	
		JSONObject jDoc = new JSONObject();
		jDoc.put(RealPayRecSearchFields.Keyword.ID, realPayRecord.getId());
		jDoc.put(RealPayRecSearchFields.Keyword.MERCHANT_ID, realPayRecord.getMerchantId());	
		jDoc.put(RealPayRecSearchFields.Keyword.PAY_STATE, realPayRecord.getPayState());
		jDoc.put(RealPayRecSearchFields.Keyword.PAYMENT_ID, realPayRecord.getPaymentId());
		jDoc.put(RealPayRecSearchFields.Keyword.PAY_INTERFACE_ID, realPayRecord.getPayInterfaceId());
		
		jDoc.put(RealPayRecSearchFields.Indexed.ORDER_ALIAS_CODES, realPayRecord.getOrderAliasCodes());
		jDoc.put(RealPayRecSearchFields.Indexed.ORDER_IDS, realPayRecord.getOrderIds());
		jDoc.put(RealPayRecSearchFields.Indexed.OUTER_ID, realPayRecord.getOuterId());
		jDoc.put(RealPayRecSearchFields.Indexed.PAY_RECORD_IDS, realPayRecord.getPayRecordIds());
		jDoc.put(RealPayRecSearchFields.Indexed.BANK_SN, realPayRecord.getBankSN());
		jDoc.put(RealPayRecSearchFields.Indexed.KEYWORD, keyword);

		// Create time goes through the same DateUtil.getLongDate conversion that the query builder
		// uses for its range bounds, so stored values and bounds share one format.
		jDoc.put(RealPayRecSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(new Timestamp(realPayRecord.getCreateTime())));
		// Paid time is written only when it is positive, so a record without it carries no
		// paidTime field at all.
		if(realPayRecord.getPaidTime() > 0)
			jDoc.put(RealPayRecSearchFields.Numeric.PAID_TIME, DateUtil.getLongDate(new Timestamp(realPayRecord.getPaidTime())));
		
		return jDoc;
	}

	@Override
	public Collection<String> getKeys() throws Exception {
		// Returns the constructor's collection itself rather than a copy.
		return ids;
	}

	private Collection<String> ids;

}
