/*
 * Turns CinemaSearchArgs into queries for the cinema index: buildQuery scores only on the keyword
 * text and falls back to match-all, while buildFilter collects exact-term clauses on id, name,
 * merchant and publish state. Every clause is MUST, so all given criteria must hold together, and
 * blank arguments add nothing. One shared instance is handed out by getInstance.
 */
package net.taltevan.isone.lucene.search.movie.cinema;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;

import org.apache.commons.lang.StringUtils;

public class CinemaQueryBuilder implements QueryBuilder {

	/**
	 * Private so that instances come only from getInstance.
	 */
	private CinemaQueryBuilder() {

	}

	@Override
	public Query buildQuery(SearchArgs args) throws Exception {
		BooleanQuery resultQuery = new BooleanQuery();
		// A static setter, so the limit is set on the class rather than on resultQuery alone, each
		// time a query is built.
		BooleanQuery.setMaxClauseCount(16384);
		// Any other SearchArgs type fails here with a ClassCastException.
		CinemaSearchArgs cinemaSearchArgs = (CinemaSearchArgs) args;
		filterByKeyword(cinemaSearchArgs, resultQuery);
		// With no keyword the query would have no clauses; the match-all clause makes a
		// keyword-less search match every document.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		CinemaSearchArgs cinemaSearchArgs = (CinemaSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();

		filterById(cinemaSearchArgs, resultQuery);
		filterByName(cinemaSearchArgs, resultQuery);
		filterByMerchantId(cinemaSearchArgs, resultQuery);
		filterByPublishState(cinemaSearchArgs, resultQuery);
		// May return a BooleanQuery with no clauses when every filter argument is blank; unlike
		// buildQuery, no match-all clause is added.
		return resultQuery;
	}

	private static CinemaQueryBuilder builder;

	/**
	 * Lazily creates the instance; synchronized so concurrent first callers cannot create two.
	 */
	public static synchronized CinemaQueryBuilder getInstance() {
		if (null != builder) {
			return builder;
		} else {
			builder = new CinemaQueryBuilder();
			return builder;
		}
	}

	private void filterById(CinemaSearchArgs cinemaSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(cinemaSearchArgs.getId())) {
			Query query = new TermQuery(new Term(
				CinemaSearchFields.Keyword.ID, cinemaSearchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByMerchantId(CinemaSearchArgs cinemaSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(cinemaSearchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(
				CinemaSearchFields.Keyword.MERCHANT_ID,
				cinemaSearchArgs.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByPublishState(CinemaSearchArgs cinemaSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(cinemaSearchArgs.getPublishState())) {
			Query query = new TermQuery(new Term(
				CinemaSearchFields.Keyword.PUBLISH_STATE,
				cinemaSearchArgs.getPublishState()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByName(CinemaSearchArgs cinemaSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(cinemaSearchArgs.getName())) {
			Query query = new TermQuery(new Term(
				CinemaSearchFields.Keyword.NAME, cinemaSearchArgs.getName()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByKeyword(CinemaSearchArgs cinemaSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		// The keyword goes to keyword_text as a LuceneTextQuery rather than a TermQuery, the only
		// criterion here not matched as one exact term.
		if (StringUtils.isNotBlank(cinemaSearchArgs.getKeyword())) {
			LuceneTextQuery query = new LuceneTextQuery(
				CinemaSearchFields.Indexed.KEYWORD, cinemaSearchArgs.getKeyword());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
}
