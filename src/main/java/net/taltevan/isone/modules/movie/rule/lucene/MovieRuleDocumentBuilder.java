/*
 * Turns movie rule ids into search documents for the MOVIERULE search type. getDoc loads each id
 * through the movie rule service and maps the rule's fields onto MovieRuleSearchFields names.
 * getKeys hands back every id it was given, so a deleted or unknown rule yields a key with no
 * document.
 */
package net.taltevan.isone.modules.movie.rule.lucene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MovieRuleDocumentBuilder implements DocumentBuilder {
	private Collection<String> ids;

	public MovieRuleDocumentBuilder(Collection<String> ids){
		this.ids = ids;
	}
	@Override
	public SearchType getSearchType() {
		return SearchTypes.MOVIERULE;
	}
	@Override
	public String getSearchTypeString() {
		return getSearchType().toString();
	}
	@Override
	public Collection<JSONObject> getDoc() throws Exception {
		List<JSONObject> docs = new ArrayList<JSONObject>();
		// A failure on one rule throws out of this loop, so the whole batch returns no documents.
		for (String id : ids) {
			JSONObject doc = getDocument(id);
			if (doc != null)
				docs.add(doc);
		}
		return docs;
	}
	@Override
	public Collection<String> getKeys() throws Exception {
		return ids;
	}

	
	private JSONObject getDocument(String id) {
		System.out.println("indexing MovieRule : " + id);
		JSONObject doc = null;
		try
		{
			// Only ids that carry the prefix added by NormalMovieRuleService.getNewId are looked
			// up.
			if (StringUtils.isBlank(id) || !id.startsWith("movieRule_"))
				return null;

			JSONObject jMovieRule = IsoneModulesEngine.movieRuleService.getMovieRule(id);
			if (jMovieRule == null) 
				return null; 
			doc = new JSONObject();
			doc.put(MovieRuleSearchFields.Keyword.MOVIE_RULE_ID, id);				//规则ID
			doc.put(MovieRuleSearchFields.Keyword.MERCHANT_ID, jMovieRule.optString("merchantId"));	//商家Id
			doc.put(MovieRuleSearchFields.Keyword.ENABLE_STATE, jMovieRule.optString("isEnable"));

			// Cinema and movie id lists are stored as comma-separated strings and become
			// multi-valued arrays; an empty list leaves the field out entirely.
			JSONArray jCinemaIds  = changeObjectIds(jMovieRule, "cinemaIds");
			if (jCinemaIds.length() > 0)
			    doc.put(MovieRuleSearchFields.Keyword.CINEMA_ID, jCinemaIds);
			JSONArray jFilmIds  = changeObjectIds(jMovieRule, "movieIds");
			if (jFilmIds.length() > 0)
				doc.put(MovieRuleSearchFields.Keyword.MOVIE_ID, jFilmIds);

			StringBuilder keyword = new StringBuilder();
			keyword.append(id);
			// The text field holds the id and the rule name, for example "movieRule_7|Weekend", so
			// the keyword query runs against both.
			keyword.append("|").append(jMovieRule.optString("ruleName"));
			doc.put(MovieRuleSearchFields.Indexed.KEYWORD, keyword.toString());
			long createTime = jMovieRule.optLong("createTime");
			// Stored in DateUtil.getLongDate form, the same helper MovieRuleQueryBuilder uses for
			// its range bounds.
			doc.put(MovieRuleSearchFields.Numeric.CREATE_TIME, DateUtil.getLongDate(createTime));

		} catch (Exception e)
		{
			throw new RuntimeException("failed to index MovieRule : " + id, e);
		} 
		return doc;
	}

	private static JSONArray changeObjectIds(JSONObject jMovieRule, String key)throws Exception {
		JSONArray result = new JSONArray();
		// A missing key gives "", which splits to one blank element and yields an empty array;
		// "a,,b" gives ["a","b"].
		String[] objIds =  jMovieRule.optString(key).split(",");
		for (int i = 0; i < objIds.length; i++) {
			String id = objIds[i];
			if (StringUtils.isBlank(id)) continue;
			result.put(id);
		}
		return result;
	}

}
