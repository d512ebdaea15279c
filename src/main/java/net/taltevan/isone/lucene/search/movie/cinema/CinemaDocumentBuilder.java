/*
 * Turns cinema ids into JSON search documents. getDoc(String) loads one cinema from the cinema
 * service, copies its name, merchant, publish state and creation time, and builds a combined
 * keyword string; buildSort then adds two position fields. getDoc() runs this for each id given to
 * the constructor, which getKeys also returns, and drops ids that yield null.
 */
package net.taltevan.isone.lucene.search.movie.cinema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.lucene.util.FullIndexUtils;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.movie.tools.CinemaUtil;
import net.taltevan.isone.modules.movie.tools.CinemaValueUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CinemaDocumentBuilder implements DocumentBuilder {
	private Collection<String> ids;
	private SearchTypes searchType;

	public CinemaDocumentBuilder(Collection<String> ids) {
		this.ids = ids;
	}

	public JSONObject getDoc(String id) throws Exception {
		System.out.println("indexing : " + id);
		JSONObject doc = null;
		try {
			if (StringUtils.isBlank(id)) {
				return null;
			}
			// Ids without the "cma_" prefix, like blank ones, give null rather than an error, so
			// getDoc() skips them.
			if (!id.startsWith("cma_")) {
				return null;
			}

			JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(id);
			if (jCinema == null) {
				return null;
			}

			doc = new JSONObject();
			String name = CinemaValueUtil.getName(jCinema);
			String name_en = CinemaValueUtil.getName_en(jCinema);
			String cinemaCode = CinemaValueUtil.getCinemaCode(jCinema);

			// Pipe-joined text for free-text search; for id "cma_1", name "A", English name "B"
			// and code "C" it reads "cma_1||A|B|C".
			StringBuilder keyword = new StringBuilder();
			keyword.append(id).append("|");
			keyword.append("|").append(name);
			keyword.append("|").append(name_en);
			keyword.append("|").append(cinemaCode);

			doc.put("id", id);
			doc.put("name", name);
			doc.put("keyword_text", keyword.toString());
			doc.put("merchantId", CinemaValueUtil.getMerchantId(jCinema));
			doc.put("publishState", CinemaUtil.getPublishState(jCinema));
			doc.put("createTime",
				DateUtil.getLongDate(jCinema.optLong("createTime")));

			buildSort(id, doc, jCinema);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return doc;
	}

	@Override public SearchType getSearchType() {
		return SearchTypes.CINEMA;
	}

	@Override public String getSearchTypeString() {
		return getSearchType().toString();
	}

	@Override public Collection<JSONObject> getDoc() throws Exception {
		List<JSONObject> docs = new ArrayList<JSONObject>();
		for (String id : ids) {
			JSONObject doc = getDoc(id);
			if (doc != null) {
				docs.add(doc);
			}
		}
		return docs;
	}

	@Override public Collection<String> getKeys() throws Exception {
		return this.ids;
	}

	/**
	 * Writes two order fields: head_merchant_PosOrder from the cinema's position under
	 * "col_Movie_001", and a per-merchant field named from the merchant id, e.g. merchant "m1"
	 * gives "m1_PosOrder", from "col_m_Movie_003"; both values pass through
	 * FullIndexUtils.padInteger.
	 */
	private void buildSort(String cinemaId, JSONObject doc, JSONObject jCinema)
		throws Exception {
		String merchantId = CinemaValueUtil.getMerchantId(jCinema);
		String posKey = "head_merchant_PosOrder";
		int pos = IsoneModulesEngine.cinemaService.getPos(cinemaId,
			"col_Movie_001", "head_merchant");
		doc.put(posKey, FullIndexUtils.padInteger(pos));
		posKey = merchantId + "_PosOrder";
		pos = IsoneModulesEngine.cinemaService.getPos(cinemaId,
			"col_m_Movie_003", merchantId);
		doc.put(posKey, FullIndexUtils.padInteger(pos));
	}

}
