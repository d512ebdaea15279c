/*
 * Turns stored card ids into JSON documents for the STOREDCARD search type. getDoc runs
 * getDocument for each id given to the constructor. getDocument loads the card through
 * IsoneModulesEngine, requires its merchant to exist, and copies card state, dates and optional
 * sales details into a flat document. An id that fails a check or throws is left out of getDoc's
 * result but still returned by getKeys.
 */
package net.taltevan.isone.lucene.search.storedcard.sCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.storedcard.bean.SalesCardInfo;
import net.taltevan.isone.modules.storedcard.bean.StoredCard;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SCardDocumentBuilder extends AbstractDocumentBuilder {

	private Collection<String> ids;

	public SCardDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	public SearchType getSearchType() {
		return SearchTypes.STOREDCARD;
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

			// Only "stCard_" ids are treated as stored cards; other or blank ids produce no
			// document and trigger no lookup.
			if (StringUtils.isBlank(id) || !id.startsWith("stCard_")) {
				return null;
			}
			StoredCard sCard = IsoneModulesEngine.storedCardService.getStoredCard(id);
			if (sCard == null) {
				return null;
			}
			String merchantId = sCard.getMerchantId();
			// Used only as an existence check; cards whose merchant cannot be found are not
			// indexed.
			JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
			if (jMerchant == null) {
				return null;
			}

			doc = new JSONObject();
			doc.put("id", id);
			doc.put("batchId", sCard.getBatchId());
			doc.put("merchantId", merchantId);
			doc.put("scTypeId", sCard.getScTypeId());
			doc.put("objType", sCard.getObjType());
			// Flags are stored as their toString() text; a null flag throws, and the catch below
			// then drops the card.
			doc.put("activated", sCard.getActivated().toString());
			doc.put("frozen", sCard.getFrozen().toString());
			doc.put("invalid", sCard.getInvalid().toString());
			doc.put("distribution", sCard.getDistribution().toString());
			doc.put("cardNumber", sCard.getCardNumber());
			// All dates go through DateUtil.getLongDate, so they share one indexed form.
			doc.put("createTime", DateUtil.getLongDate(sCard.getCreateTime()));

			doc.put("effectiveTimeBegin", DateUtil.getLongDate(sCard.getEffectiveBegin()));
			doc.put("effectiveTimeEnd", DateUtil.getLongDate(sCard.getEffectiveEnd()));

			Long activatedTime = sCard.getActivatedTime();
			// Zero counts as no activation time, so the field is left out rather than indexed at
			// the epoch.
			if (activatedTime != null && activatedTime != 0) {
				doc.put("activatedTime", DateUtil.getLongDate(activatedTime));
			}

			SalesCardInfo salesCardInfo = sCard.getSalesInfo();
			// Sales details are optional as a whole and field by field; blank values are left out,
			// not stored empty.
			if (salesCardInfo != null) {
				if (StringUtils.isNotBlank(salesCardInfo.getSalesUnit())) {
					doc.put("salesUnit", salesCardInfo.getSalesUnit());
				}
				if (StringUtils.isNotBlank(salesCardInfo.getSalesPerson())) {
					doc.put("salesPerson", salesCardInfo.getSalesPerson());
				}

				if (StringUtils.isNotBlank(salesCardInfo.getSalesStore())) {
					doc.put("salesStore", salesCardInfo.getSalesStore());
				}
			}

		} catch (Exception e) {
			// Any failure becomes a null document, so one bad card does not stop getDoc from
			// building the rest.
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}

}
