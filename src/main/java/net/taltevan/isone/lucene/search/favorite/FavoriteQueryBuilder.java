/*
 * Builds queries for the favorite index from FavoriteSearchArgs. buildQuery ignores its argument
 * and always returns a single match-all clause. All selection therefore happens in buildFilter,
 * where each set argument adds a required clause on a field that FavoriteDocumentBuilder writes.
 * getInstance hands out one shared instance.
 */
package net.taltevan.isone.lucene.search.favorite;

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

public class FavoriteQueryBuilder implements QueryBuilder {

	/**
	 * Lazily created shared instance, assigned only inside the synchronized getInstance.
	 */
	private static FavoriteQueryBuilder builder;

	private FavoriteQueryBuilder() {
	}

	public static synchronized FavoriteQueryBuilder getInstance() {
		if (builder != null) {
			return builder;
		}
		builder = new FavoriteQueryBuilder();

		return builder;
	}

	@Override
	public Query buildQuery(SearchArgs favoriteSearchArgs) throws Exception {

		BooleanQuery resultQuery = new BooleanQuery();
		// A static call, so the limit applies to every BooleanQuery in the process.
		BooleanQuery.setMaxClauseCount(16384);

		// The query was just created, so its size is always 0 here and match-all is always added.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}

		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs args) throws Exception {
		// Any other SearchArgs subclass throws ClassCastException. With no argument set, an empty
		// BooleanQuery is returned.
		FavoriteSearchArgs favoriteSearchArgs = (FavoriteSearchArgs) args;
		BooleanQuery resultQuery = new BooleanQuery();

		// # 关键字
		filterById(favoriteSearchArgs, resultQuery);
		filterByObjType(favoriteSearchArgs, resultQuery);
		filterByColumnId(favoriteSearchArgs, resultQuery);
		filterByTag(favoriteSearchArgs, resultQuery);
		filterByFavoriteListId(favoriteSearchArgs, resultQuery);

		return resultQuery;
	}

	private void filterById(FavoriteSearchArgs favoriteSearchArgs,
			BooleanQuery query) throws Exception {
		if (StringUtils.isNotBlank(favoriteSearchArgs.getId())) {
			Query termquery = new TermQuery(new Term(
					FavoriteSearchFields.Keyword.ID,
					favoriteSearchArgs.getId()));
			query.add(termquery, BooleanClause.Occur.MUST);
		}
	}

	private void filterByObjType(FavoriteSearchArgs favoriteSearchArgs,
			BooleanQuery query) throws Exception {
		// FavoriteDocumentBuilder writes objType as product for every document, so any other value
		// here matches nothing.
		if (StringUtils.isNotBlank(favoriteSearchArgs.getObjType())) {
			Query termquery = new TermQuery(new Term(
					FavoriteSearchFields.Keyword.OBJ_TYPE,
					favoriteSearchArgs.getObjType()));
			query.add(termquery, BooleanClause.Occur.MUST);
		}
	}

	private void filterByColumnId(FavoriteSearchArgs favoriteSearchArgs,
			BooleanQuery query) throws Exception {
		if (StringUtils.isNotBlank(favoriteSearchArgs.getColumnId())) {
			Query termquery = new TermQuery(new Term(
					FavoriteSearchFields.Keyword.COLUMN_ID,
					favoriteSearchArgs.getColumnId()));
			query.add(termquery, BooleanClause.Occur.MUST);
		}
	}

	private void filterByTag(FavoriteSearchArgs favoriteSearchArgs,
			BooleanQuery query) throws Exception {
		// Searched as text over tag_multiValued, which the document builder fills with an array of
		// the split tags.
		if (StringUtils.isNotBlank(favoriteSearchArgs.getTag())) {
			LuceneTextQuery textQuery = new LuceneTextQuery(
					FavoriteSearchFields.Indexed.TAG,
					favoriteSearchArgs.getTag());
			query.add(textQuery, BooleanClause.Occur.MUST);
		}
	}

	private void filterByFavoriteListId(FavoriteSearchArgs favoriteSearchArgs,
			BooleanQuery query) throws Exception {
		// Exact match on the list id that the document builder looks up from the favorite's user
		// and type.
		if (StringUtils.isNotBlank(favoriteSearchArgs.getFavoriteListId())) {
			Query termquery = new TermQuery(new Term(
					FavoriteSearchFields.Keyword.FAVORITE_LIST_ID,
					favoriteSearchArgs.getFavoriteListId()));
			query.add(termquery, BooleanClause.Occur.MUST);
		}
	}
}
