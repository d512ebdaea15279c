/*
 * Turns a collection of credit appraisal ids into JSON documents for the CREDIT search type.
 * getDoc walks the ids given to the constructor and fetches each appraisal through
 * IsoneModulesEngine.creditService. getDocument flattens each appraisal into string fields and
 * drops ids whose appraisal is missing. The field names written here are the ones
 * CreditQueryBuilder filters on, and getKeys returns the same id collection unchanged.
 */
package net.taltevan.isone.lucene.search.credit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.credit.CreditUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CreditDocumentBuilder extends AbstractDocumentBuilder {
	public SearchType getSearchType() {
		return SearchTypes.CREDIT;
	}

	private Collection<String> ids;

	public CreditDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	/**
	 * The result can be shorter than ids, because any id for which getDocument returns null is
	 * skipped, so callers cannot pair documents with keys by position.
	 */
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

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	/**
	 * Returns null only when the appraisal lookup yields null; if an exception is thrown after the
	 * document was created, it is printed and the partly filled document is still returned.
	 */
	private JSONObject getDocument(String id) {
		System.out.println("indexing credit appraise : " + id);
		JSONObject doc = null;
		try {
			JSONObject jAppraise = IsoneModulesEngine.creditService .getAppraise(id);
			if (jAppraise==null)return null;
			doc = new JSONObject();
			doc.put("id", id);
			
			//賣家ID
			String merchantId = CreditUtil.getSellerIdOfAppraise(jAppraise);
			if (StringUtils.isNotBlank(merchantId)) {
				doc.put("merchantId", merchantId);
			}
			
			//買主ID
			String userId = CreditUtil.getBuyerIdOfAppraise(jAppraise);
			if (StringUtils.isNotBlank(userId)) {
				doc.put("userId", userId);
			}
			
			//產品ID
			String productId = CreditUtil.getProductIdOfAppraise(jAppraise);
			if (StringUtils.isNotBlank(productId)) {
				doc.put("productId", productId);
			}
			
			//[JSONObject]M2U
			JSONObject jM2U   = jAppraise.optJSONObject("M2U");
			// The M2U, U2M and U2P blocks each overwrite apprType, so when several are present the
			// last one wins: an appraisal holding both M2U and U2P is indexed as U2P.
			if (jM2U!=null) {
				//評鑑類型:賣家評鑑買家
				doc.put("apprType", "M2U");
				String grade       = jM2U.optString("grade");
				doc.put("grade", grade);
				String m2uComment = jM2U.optString("comment");
				// Stores only whether a comment exists, as "1" or "0", never the comment text.
				if (StringUtils.isNotBlank(m2uComment)) {
					doc.put("m2uComment", "1");
				}else{
					doc.put("m2uComment", "0");
				}
				
				// Padded with the same FullIndexUtils.padInteger that CreditQueryBuilder applies
				// to its range bounds, which keeps stored times and bounds in one format.
				doc.put("m2uCreateTime", FullIndexUtils.padInteger(jM2U.optString("createTime")));
			}
			
			//[JSONObject]U2M
			JSONObject jU2M   = jAppraise.optJSONObject("U2M");
			if (jU2M!=null) {
				//評鑑類型:買家評鑑賣家
				doc.put("apprType", "U2M");
				String desc       = jU2M.optString("descStar");
				if (StringUtils.isNotBlank(desc)){
					doc.put("desc", desc);
				}
				
				String server     = jU2M.optString("servStar");
				if (StringUtils.isNotBlank(server)){
					doc.put("server", server);
				}
				
				String speed      = jU2M.optString("rateStar");
				if (StringUtils.isNotBlank(speed)){
					doc.put("speed", speed);
				}
			}
			
			//[JSONObject]U2P
			JSONObject jU2P   = jAppraise.optJSONObject("U2P");
			if (jU2P!=null) {
				//評鑑類型:買家評鑑產品
				doc.put("apprType", "U2P");
				String star       = jU2P.optString("star");
				System.out.println("U2P:-----------------" + star);
				doc.put("star", star);
				String u2pComment = jU2P.optString("comment");
				if (StringUtils.isNotBlank(u2pComment)){
					doc.put("u2pComment", "1");
				}else{
					doc.put("u2pComment", "0");
				}
				doc.put("u2pCreateTime", FullIndexUtils.padInteger(jU2P.optString("createTime")));
			}
			
			//動態屬性
			buildDynaAttrs(doc, jAppraise);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
}
