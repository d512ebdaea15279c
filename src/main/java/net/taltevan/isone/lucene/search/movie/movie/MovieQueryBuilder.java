/*
 * Turns MovieSearchArgs into queries for the movie index. Each filterBy method adds one MUST
 * clause when its argument is non-blank: an exact TermQuery for id, name_cn, director, language,
 * stars, movie type, region, publish state and merchant, and a LuceneTextQuery for the keyword.
 * buildQuery runs all ten and falls back to match-all when none apply; buildFilter runs the same
 * methods except the merchant one. A single instance is shared through getInstance.
 */
package net.taltevan.isone.lucene.search.movie.movie;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;

import org.apache.commons.lang.StringUtils;

public class MovieQueryBuilder implements QueryBuilder {
	IColumnService columnService = IsoneBaseEngine.columnService;

	/**
	 * Private so callers go through getInstance.
	 */
	private MovieQueryBuilder() {

	}

	@Override
	public Query buildQuery(SearchArgs args) throws Exception {
		BooleanQuery resultQuery = new BooleanQuery();
		// Static setter: the limit is set for the class, not this query, and is reapplied on each
		// call.
		BooleanQuery.setMaxClauseCount(16384);
		// Throws ClassCastException for any SearchArgs that is not a MovieSearchArgs.
		MovieSearchArgs movieSearchArgs = (MovieSearchArgs) args;

		// Order only decides clause order; all are MUST, so every criterion given must match, e.g.
		// director "D" plus region "R" returns only movies with both.
		filterById(movieSearchArgs, resultQuery);
		filterByName(movieSearchArgs, resultQuery);
		filterByDirector(movieSearchArgs, resultQuery);
		filterByLanguage(movieSearchArgs, resultQuery);
		filterByStars(movieSearchArgs, resultQuery);
		filterByMovieType(movieSearchArgs, resultQuery);
		filterByRegion(movieSearchArgs, resultQuery);
		filterByKeyword(movieSearchArgs, resultQuery);
		filterByPublishState(movieSearchArgs, resultQuery);
		filterByMerchantId(movieSearchArgs, resultQuery);
		// With no non-blank argument the query is empty; the match-all clause makes it return
		// every movie instead.
		if (resultQuery.clauses().size() <= 0) {
			resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
		}
		return resultQuery;
	}

	@Override
	public Query buildFilter(SearchArgs searchArgs) throws Exception {
		MovieSearchArgs movieSearchArgs = (MovieSearchArgs) searchArgs;
		BooleanQuery resultQuery = new BooleanQuery();

		filterById(movieSearchArgs, resultQuery);
		filterByName(movieSearchArgs, resultQuery);
		filterByDirector(movieSearchArgs, resultQuery);
		filterByLanguage(movieSearchArgs, resultQuery);
		filterByStars(movieSearchArgs, resultQuery);
		filterByMovieType(movieSearchArgs, resultQuery);
		filterByRegion(movieSearchArgs, resultQuery);
		filterByKeyword(movieSearchArgs, resultQuery);
		filterByPublishState(movieSearchArgs, resultQuery);
		// Returns a clause-less BooleanQuery when all arguments are blank, since no match-all
		// fallback is added here.
		return resultQuery;
	}

	private static MovieQueryBuilder builder;

	/**
	 * Creates the shared instance on first call; synchronized so two first callers cannot each
	 * create one.
	 */
	public static synchronized MovieQueryBuilder getInstance() {
		if (null != builder) {
			return builder;
		} else {
			builder = new MovieQueryBuilder();
			return builder;
		}
	}

	private void filterById(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(movieSearchArgs.getId())) {
			Query query = new TermQuery(new Term(MovieSearchFields.Keyword.ID,
				movieSearchArgs.getId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByName(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		// Only name_cn is matched, and the whole argument is used as a single term with no
		// splitting.
		if (StringUtils.isNotBlank(movieSearchArgs.getName_cn())) {
			Query query = new TermQuery(new Term(
				MovieSearchFields.Keyword.NAME_CN, movieSearchArgs.getName_cn()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByDirector(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(movieSearchArgs.getDirector())) {
			Query query = new TermQuery(new Term(
				MovieSearchFields.Keyword.DIRECTOR, movieSearchArgs.getDirector()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByLanguage(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(movieSearchArgs.getLanguage())) {
			Query query = new TermQuery(new Term(
				MovieSearchFields.Keyword.LANGUAGE, movieSearchArgs.getLanguage()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByStars(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(movieSearchArgs.getStars())) {
			Query query = new TermQuery(new Term(
				MovieSearchFields.Keyword.STARS, movieSearchArgs.getStars()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByMovieType(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		// Matches the movieType field, which MovieDocumentBuilder fills with pipe-joined column
		// names such as "T1|T2|".
		if (StringUtils.isNotBlank(movieSearchArgs.getMovieType())) {
			Query query = new TermQuery(new Term(
				MovieSearchFields.Keyword.MOVIETYPE, movieSearchArgs.getMovieType()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByRegion(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(movieSearchArgs.getRegion())) {
			Query query = new TermQuery(new Term(MovieSearchFields.Keyword.REGION,
				movieSearchArgs.getRegion()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByKeyword(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		// The keyword is matched as text against keyword_text, which holds the id, names,
		// director, stars, language, region and types joined by pipes.
		if (StringUtils.isNotBlank(movieSearchArgs.getKeyword())) {
			LuceneTextQuery query = new LuceneTextQuery(
				MovieSearchFields.Indexed.KEYWORD, movieSearchArgs.getKeyword());
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByPublishState(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		if (StringUtils.isNotBlank(movieSearchArgs.getPublishState())) {
			Query query = new TermQuery(new Term(
				MovieSearchFields.Keyword.PUBLISHSTATE,
				movieSearchArgs.getPublishState()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}

	private void filterByMerchantId(MovieSearchArgs movieSearchArgs,
		BooleanQuery booleanQuery) throws Exception {
		// The term is matched against merchantId_multiValued, the array of merchant ids written
		// per movie, so a movie linked to several merchants matches any one of them.
		if (StringUtils.isNotBlank(movieSearchArgs.getMerchantId())) {
			Query query = new TermQuery(new Term(
				MovieSearchFields.Keyword.MERCHANT_ID,
				movieSearchArgs.getMerchantId()));
			booleanQuery.add(query, BooleanClause.Occur.MUST);
		}
	}
}
