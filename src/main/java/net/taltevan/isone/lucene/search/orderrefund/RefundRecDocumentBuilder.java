/*
 * Turns refund orders into search documents, one per refund record inside each order. getDoc walks
 * the ids given to the constructor. For each one, getDocument loads the refund order, builds a
 * base document of order-level fields, and copies it once per entry of the order's refund info,
 * adding that entry's own ids, state and refund time. Each entry's id becomes the document id and
 * is also gathered into keys, which getKeys hands back after getDoc has run.
 */
package net.taltevan.isone.lucene.search.orderrefund;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RefundRecDocumentBuilder implements DocumentBuilder {

	/**
	 * Refund order ids to index; only non-blank ids beginning with r_ produce documents.
	 */
	private Collection<String> ids = null;
	/**
	 * Record ids gathered by getDocument, one per document it returns; as a list it keeps
	 * duplicates, and getKeys sees it filled only after getDoc.
	 */
	private Collection<String> keys = new ArrayList<String>();

	public RefundRecDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	public SearchType getSearchType() {
		return SearchTypes.REFUNDREC;
	}

	public String getSearchTypeString() {
		return getSearchType().toString();
	}

	public Collection<JSONObject> getDoc() throws Exception {

		Collection<JSONObject> docs = new ArrayList<JSONObject>();
		for (String id : ids) {
			List<JSONObject> doc = getDocument(id);
			// getDocument returns null for skipped ids and an empty list for orders with no usable
			// refund records; neither adds anything.
			if (doc != null && doc.size() > 0) {
				docs.addAll(doc);
			}
		}
		// After this assignment ids and keys are one collection, so a second getDoc call walks the
		// gathered record ids instead of the constructor's order ids.
		ids = keys;
		return docs;
	}

	@Override
	public Collection<String> getKeys() throws Exception {

		// Empty until getDoc has run.
		return keys;
	}

	private List<JSONObject> getDocument(String id) {

		System.out.println("indexing refundRec...id=" + id);
		JSONObject doc = null;
		List<JSONObject> result = new ArrayList<JSONObject>();
		JSONObject jRefundOrder = null;
		try {
			// Blank ids and ids without the r_ prefix are skipped by returning null, as are orders
			// that are missing or marked deleted.
			if (StringUtils.isBlank(id) || !id.startsWith("r_")) {
				return null;

			}
			jRefundOrder = IsoneModulesEngine.refundService.getRefund(id);
			if (jRefundOrder == null) {
				return null;
			}
			if (RefundOrderValueUtil.isDeleted(jRefundOrder)) {
				return null;
			}

			doc = new JSONObject();
			doc.put("refundDocId", id);
			String returnOrderAliasCode = RefundOrderValueUtil
					.getReturnOrderAliasCode(jRefundOrder);
			String orderAliasCode = RefundOrderValueUtil
					.getOrderAliasCode(jRefundOrder);
			String merchantId = RefundOrderValueUtil.getMerchantId(jRefundOrder);
			if (StringUtils.isNotBlank(returnOrderAliasCode)) {
				doc.put(RefundRecSearchFields.Keyword.RETURNORDER_ALIASCODE,
						returnOrderAliasCode);
			}
			// Unlike the return-order alias code, the order alias code and merchant id are put
			// without a blank check.
			doc.put(RefundRecSearchFields.Keyword.ORDER_ALIASCODE,
					orderAliasCode);
			doc.put(RefundRecSearchFields.Keyword.MERCHANTID, merchantId);
			String refundType = RefundOrderValueUtil
					.getRefundType(jRefundOrder);
			doc.put(RefundRecSearchFields.Keyword.REFUND_TYPE, refundType);
			// The create time is stored in DateUtil.getLongDate form, the same form
			// RefundRecQueryBuilder gives its range bounds, so stored values and bounds compare
			// alike.
			doc.put(RefundRecSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(new Timestamp(
					RefundOrderValueUtil.getCreateTime(jRefundOrder))));
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundOrder);
			if (jRefundInfo != null && jRefundInfo.length() > 0) {
				int length = jRefundInfo.length();
				for (int i = 0; i < length; i++) {
					JSONObject jRefundRec = jRefundInfo.optJSONObject(i);
					String refundInterfaceId = jRefundRec
							.optString("refundInterfaceId");
					// Copying through toString gives each record its own document, so fields added
					// for one entry never reach the next.
					JSONObject jDoc = new JSONObject(doc.toString());
					String refundRecId = jRefundRec.optString("id");
					// Entries with a blank id get no document and no key.
					if (!StringUtils.isBlank(refundRecId)) {
						keys.add(refundRecId);
						jDoc.put("id", refundRecId);
						if (StringUtils.isNotBlank(jRefundRec
								.optString("refundRecId"))) {
							jDoc.put(RefundRecSearchFields.Keyword.REFUND_REC_ID,
									jRefundRec.optString("refundRecId"));
						}
						if (StringUtils.isNotBlank(jRefundRec
								.optString("realPayRecId"))) {
							jDoc.put(RefundRecSearchFields.Keyword.REAL_PAY_REC_ID,
									jRefundRec.optString("realPayRecId"));
						}
						if (StringUtils.isNotBlank(jRefundRec
								.optString("payRecId"))) {
							jDoc.put(RefundRecSearchFields.Keyword.PAY_REC_ID,
									jRefundRec.optString("payRecId"));
						}
						if (StringUtils.isNotBlank(jRefundRec
								.optString("refundWayId"))) {
							jDoc.put(RefundRecSearchFields.Keyword.REFUND_WAY_ID,
									jRefundRec.optString("refundWayId"));
						}
						if (StringUtils.isNotBlank(jRefundRec
								.optString("paymentId"))) {
							jDoc.put(RefundRecSearchFields.Keyword.PAYMENT_ID,
									jRefundRec.optString("paymentId"));
						}
						if (StringUtils.isNotBlank(jRefundRec.optString("state"))) {
							jDoc.put(RefundRecSearchFields.Keyword.STATE,
									jRefundRec.optString("state"));
						}
						if (StringUtils.isNotBlank(refundInterfaceId)) {
							jDoc.put(
									RefundRecSearchFields.Keyword.REFUND_INTERFACE_ID,
									refundInterfaceId);
						}
						// optLong yields 0 when refundOrderTime is absent, so the field is only
						// written for a positive millisecond time.
						long refundTime = jRefundRec.optLong("refundOrderTime");
						if (refundTime > 0) {
							jDoc.put(RefundRecSearchFields.Keyword.REFUND_TIME,
									DateUtil.getLongDate(new Timestamp(refundTime)));
						}
						result.add(jDoc);
					}

				}

			}

		} catch (Exception e) {
			// Any failure is passed on to the caller, so an order is never returned as partly
			// indexed.
			throw new IllegalStateException("failed to build refundRec documents, id=" + id, e);

		}
		return result;
	}

}
