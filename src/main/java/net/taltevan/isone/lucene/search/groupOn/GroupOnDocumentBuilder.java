/*
 * Builds search documents for ids with the gro_ prefix. getDocument loads each record and its
 * merchant, copies ids, title, column, states and positive timestamps, and builds a pipe-joined
 * keyword text from the id, merchant name, title and product. buildMultiColumn and
 * buildOrganization resolve the record's column and the merchant's column into slash paths, which
 * addPathField expands into multi-valued prefix lists. An id with no record, no merchant, or an
 * exception during building yields no document; getDoc skips it, while getKeys still returns every
 * id.
 */
package net.taltevan.isone.lucene.search.groupOn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.groupon.GroupOnUtil;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupOnDocumentBuilder extends AbstractDocumentBuilder {
	private Collection<String> ids = null;

	public SearchType getSearchType() {
		return SearchTypes.GROUPON;

	}

	public GroupOnDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	public List<JSONObject> getDoc() throws Exception {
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
			if (StringUtils.isBlank(id) || !id.startsWith("gro_")) {
				return null;
			}
			JSONObject jGroupOn = IsoneModulesEngine.groupOnService
					.getGroupOn(id);
			if (jGroupOn == null) {
				return null;
			}

			String merchantId = jGroupOn.optString("merchantId");

			JSONObject jMerchant = IsoneModulesEngine.merchantService
					.getMerchant(merchantId);

			// Without the merchant record no document is built at all, not just the merchant
			// parts.
			if (jMerchant == null) {
				return null;
			}

			// Filled piece by piece below, with each part followed by a pipe, e.g. id|merchant
			// name|title|product name|productId| when a product is set.
			StringBuilder keyword = new StringBuilder(512);

			doc = new JSONObject();

			doc.put("id", id);

			keyword.append(id).append("|");

			doc.put("merchantId", jGroupOn.optString("merchantId"));

			if (null != jMerchant) {
				keyword.append(jMerchant.optString("name_cn")).append("|");
			}

			doc.put("title_text", jGroupOn.optString("title"));
			keyword.append(jGroupOn.optString("title")).append("|");

			doc.put("columnId", jGroupOn.optString("columnId"));
			String grouponState = GroupOnUtil.getGroupOnStateByDay(jGroupOn);
			doc.put("grouponState", grouponState);

			String publishState  =	jGroupOn.optString("publishState") ;
			// Defaulted to 0 so that every document carries a publishState value.
			if (StringUtils.isBlank(publishState)){
				publishState = "0";
			}
			doc.put("publishState", publishState);
            String buytimeStr = jGroupOn.optString("buyTime");
			// buyTime is expected as "start-end"; any other number of parts indexes neither bound,
			// and a non-numeric part throws into the catch below, which yields no document.
			String [] buytime = buytimeStr.split("-");
            if (buytime.length == 2){
                long Start = Long.parseLong(buytime[0]);
                long Last = Long.parseLong(buytime[1]);
                if (Start > 0){
                    doc.put("buyTimeBegin",DateUtil.getLongDate(Start)) ;
                }
                if (Last > 0){
                    doc.put("buyTimeEnd",DateUtil.getLongDate(Last)) ;
                }
            }

            // optLong gives 0 for a missing field, so the > 0 checks leave missing or non-positive
            // timestamps out of the document instead of indexing a zero date.
            long lastModifyPublishStateTime = jGroupOn.optLong("lastModifyPublishStateTime");
            if (lastModifyPublishStateTime > 0){
                doc.put("lastModifyPublishStateTime",DateUtil.getLongDate(lastModifyPublishStateTime)) ;
            }
			long createTime = jGroupOn.optLong("createTime");
			if (createTime>0){
				 doc.put("createTime", DateUtil.getLongDate(createTime)) ;
			}
			long lastModifyTime = jGroupOn.optLong("lastModifyTime");
			if (lastModifyTime>0){
				doc.put("lastModifyTime", DateUtil.getLongDate(lastModifyTime)) ;
			}



			buildMultiColumn(doc,id,jGroupOn);
			// Each entry is expected to be an object holding skuId; entries that are not objects,
			// empty objects and blank ids are skipped, and the field is omitted if nothing
			// remains.
			JSONArray skuIds = jGroupOn.optJSONArray("skuIds");
			if (skuIds != null && skuIds.length() > 0) {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < skuIds.length(); i++) {
					JSONObject skuObj = skuIds.optJSONObject(i);
					if (skuObj == null || skuObj.length() == 0) {
						continue;
					}
					String skuId = skuObj.optString("skuId");
					if (StringUtils.isNotBlank(skuId)) {
						jsonArray.put(skuId);
					}
				}
				if (jsonArray.length()>0){
					doc.put("skuId_multiValued",jsonArray);
				}
			}

			String productId = jGroupOn.optString("productId");
			if (StringUtils.isNotBlank(productId)) {
				doc.put("productId", productId);
				// If the product lookup returns null, only the product name is missing from the
				// keyword; the productId itself is still appended.
				JSONObject jProduct = IsoneModulesEngine.productService
						.getProduct(productId);

				if (null != jProduct) {
					keyword.append(jProduct.optString("name")).append("|");
				}
				keyword.append(productId).append("|");
			}

			doc.put("keyword_text", keyword);

			buildOrganization(doc, jMerchant);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return doc;
	}

	private void buildOrganization(JSONObject doc, JSONObject jMerchant) throws Exception {
		// index the path of the merchant's column
		String columnId = jMerchant.optString("columnId");
		if (StringUtils.isBlank(columnId)) {
			return;
		}
        // Resolved against rootcolumn into its own field, while buildMultiColumn resolves the
        // record's column against a different root into path_multiValued.
        addPathField(doc, "organizationPath_multiValued", IsoneBaseEngine.columnService.getColumnIdPath(columnId, "rootcolumn", "/"));

	}

	private void buildMultiColumn(JSONObject doc, String objId,
			JSONObject jGroupOn) throws Exception {
		String columnId = jGroupOn.optString("columnId");
		if (StringUtils.isNotBlank(columnId)) {
           addPathField(doc, "path_multiValued", IsoneBaseEngine.columnService
                    .getColumnIdPath(columnId, "col_m_Promotional_002", "/"));
		}
	}

	private String getOrderBy(int pos, long dateTime) throws Exception {
		dateTime = dateTime / 1000;
		String key = CommonTools.getComparableString(pos, 5) + "_"
				+ CommonTools.getRevertComparableString(dateTime, 11);
		return key;
	}
    /**
     * Puts the full path and each prefix that ends before a slash: for x/y/z it stores [x/y/z, x,
     * x/y], with slashes found at 1 and 3 and fromIndex++ stepping past each one so that indexOf
     * moves on.
     */
    private void addPathField(JSONObject doc, String fieldName, String path) throws JSONException {
        JSONArray jsonArray = new JSONArray() ;
        jsonArray.put(path);
        for (int fromIndex = 0; fromIndex >= 0; fromIndex++) {
            fromIndex = path.indexOf("/", fromIndex);
            if (fromIndex < 0) {
                break;
            }
            String subpath = path.substring(0, fromIndex);
            jsonArray.put(subpath);
        }
        doc.put(fieldName,jsonArray);
    }
}
