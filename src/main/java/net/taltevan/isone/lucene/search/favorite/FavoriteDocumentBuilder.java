/*
 * Builds index documents for product favorites from a collection of favorite ids. getDoc calls
 * getDocument for each id and keeps only non-null results. getDocument accepts only ids starting
 * with p_. It looks up the favorite, then the product it points to, then optional tag and
 * favorite-list data through IsoneModulesEngine services, and writes them under
 * FavoriteSearchFields names. A missing favorite or product, or any exception, drops the id from
 * the documents, while getKeys still returns every id given.
 */
package net.taltevan.isone.lucene.search.favorite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.AbstractDocumentBuilder;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteDocumentBuilder extends AbstractDocumentBuilder {

	@Override
	public SearchType getSearchType() {
		return SearchTypes.FAVORITE;
	}

	/**
	 * Held by reference from the constructor; iterated by getDoc and returned as-is by getKeys.
	 */
	private Collection<String> ids;

	public FavoriteDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	@Override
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

	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	private JSONObject getDocument(String id) {

		System.out.println("indexing favorite : " + id);

		JSONObject doc = null;

		try {
			// The object is created before the checks; an exception later yields null, so a
			// partly filled document is never returned.
			doc = new JSONObject();
			// isBlank runs first, so a null id returns null rather than failing in startsWith.
			// Example: p_12 passes, while x_12 gives no document.
			if (StringUtils.isBlank(id) || !id.startsWith("p_")) {
				return null;
			}

			doc.put(FavoriteSearchFields.Keyword.ID, id);
			// Fixed to product for every document, matching the p_ prefix check above.
			doc.put(FavoriteSearchFields.Keyword.OBJ_TYPE, "product");

			// 收藏对象ID、用户ID、类型
			String objId = "";
			String userId = "";
			String type = "";

			JSONObject jFavorite = IsoneModulesEngine.favoriteService
					.getMemberProductFavorite(id);
			if (jFavorite == null) {
				return null;
			}

			objId = jFavorite.optString("objId");
			userId = jFavorite.optString("userId");
			type = jFavorite.optString("type");

			// The product supplies column_id; if the lookup returns null, the favorite is left out
			// entirely rather than indexed without a column.
			JSONObject headProduct = IsoneModulesEngine.productService
					.getProduct(objId);
			if (headProduct == null) {
				return null;
			}

			String productColomnId = headProduct.optString("columnId");
			doc.put(FavoriteSearchFields.Keyword.COLUMN_ID,
					productColomnId);

			// 产品标签
			JSONObject jTtag = IsoneModulesEngine.favoriteService
					.getTagBuyKey(id);
			if (jTtag != null) {
				String tagId = jTtag.optString("id");
				String tag = IsoneModulesEngine.favoriteService
						.getTagBuyId(tagId);
				if (StringUtils.isNotBlank(tag)) {
					// 全角逗号统一为半角后按","拆分
					String replaceStr = tag.replaceAll("，", ",");
					// Example: "a，b,c" becomes ["a","b","c"]. split keeps empty middle entries, so
					// "a,,b" gives three items, and drops trailing ones.
					String[] tagStrList = replaceStr.split(",");
					JSONArray jTagArray = new JSONArray();
					for (String tagStr : tagStrList) {
						jTagArray.put(tagStr);
					}
					// A tag made only of commas splits to an empty array, and this check then
					// leaves the field out.
					if(jTagArray.length() > 0)
					doc.put(FavoriteSearchFields.Indexed.TAG, jTagArray);
				}
			}

			// The list id depends on the favorite's userId and type, not on the product.
			String favoriteListId = IsoneModulesEngine.favoriteService
					.getFavoriteListId(userId, type);
			if (StringUtils.isNotBlank(favoriteListId)) {
				doc.put(FavoriteSearchFields.Keyword.FAVORITE_LIST_ID,
						favoriteListId);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Covers failures in any of the service calls; getDoc then skips this id.
			return null;
		}

		return doc;
	}
}
