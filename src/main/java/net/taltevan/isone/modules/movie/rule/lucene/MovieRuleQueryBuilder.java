/*
 * Builds search queries for movie rules from MovieRuleSearchArgs. buildQuery adds only the id
 * clause and falls back to matching every document when none applies. buildFilter stacks a MUST
 * clause for each search argument that is set, so all the given conditions must hold together.
 * Each filter method skips its clause when its argument is blank, and the creation-time filter
 * treats Long.MAX_VALUE as unset. Field names match those that MovieRuleDocumentBuilder writes.
 */
package net.taltevan.isone.modules.movie.rule.lucene;

import java.sql.Timestamp;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class MovieRuleQueryBuilder implements QueryBuilder {
    /**
     * Shared instance created on first use; getInstance is synchronized so that concurrent first
     * calls cannot create two builders.
     */
    private static MovieRuleQueryBuilder builder = null;
    static synchronized public MovieRuleQueryBuilder getInstance() {
        if (builder != null)
            return builder;
        builder = new MovieRuleQueryBuilder();
        return builder;
    }


    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // Any other SearchArgs subtype fails here with a ClassCastException.
        MovieRuleSearchArgs varMovieRuleSearchArgs = (MovieRuleSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Called on the class rather than this query, so the clause limit is a static setting.
        BooleanQuery.setMaxClauseCount(16384);
        filterById(varMovieRuleSearchArgs,resultQuery);
        // With no id given, the query matches all documents and leaves the narrowing to
        // buildFilter.
        if(resultQuery.clauses().size()<=0) {
            resultQuery.add(new MatchAllDocsQuery(),BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        MovieRuleSearchArgs varSearchArgs =(MovieRuleSearchArgs) args;
        // When no argument is set, the filter is an empty BooleanQuery with no clauses.
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(varSearchArgs,resultQuery);
        filterByMerchantId(varSearchArgs,resultQuery);
        filterByCinemaId(varSearchArgs,resultQuery);
        filterByMovieId(varSearchArgs,resultQuery);
        filterByEnableState(varSearchArgs,resultQuery);
        filterByKeyword(varSearchArgs,resultQuery);
        filterByCreateTime(varSearchArgs,resultQuery);
        return resultQuery;
    }
    private void filterById(MovieRuleSearchArgs movieRuleSearchArgs,BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(movieRuleSearchArgs.getId())){
            // Exact term match, so the id must be the full stored id, such as "movieRule_7".
            Query query = new TermQuery(new Term(MovieRuleSearchFields.Keyword.MOVIE_RULE_ID,movieRuleSearchArgs.getId()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(MovieRuleSearchArgs movieRuleSearchArgs,BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(movieRuleSearchArgs.getMerchantId())){
            Query query = new TermQuery(new Term(MovieRuleSearchFields.Keyword.MERCHANT_ID,movieRuleSearchArgs.getMerchantId()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByCinemaId(MovieRuleSearchArgs movieRuleSearchArgs,BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(movieRuleSearchArgs.getCinemaId())){
            // Matches one value of the multi-valued cinema field, so a rule linked to several
            // cinemas is found by any one of them.
            Query query = new TermQuery(new Term(MovieRuleSearchFields.Keyword.CINEMA_ID,movieRuleSearchArgs.getCinemaId()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByMovieId(MovieRuleSearchArgs movieRuleSearchArgs,BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(movieRuleSearchArgs.getMovieId())){
            Query query = new TermQuery(new Term(MovieRuleSearchFields.Keyword.MOVIE_ID,movieRuleSearchArgs.getMovieId()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByEnableState(MovieRuleSearchArgs movieRuleSearchArgs,BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(movieRuleSearchArgs.getEnableState())){
            // Compared against the rule's isEnable value as the document builder stored it through
            // optString, for example "true".
            Query query = new TermQuery(new Term(MovieRuleSearchFields.Keyword.ENABLE_STATE,movieRuleSearchArgs.getEnableState()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByKeyword(MovieRuleSearchArgs movieRuleSearchArgs,BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(movieRuleSearchArgs.getKeyword())){
            // Free-text match against the combined id|ruleName field rather than an exact term.
            LuceneTextQuery query = new LuceneTextQuery(MovieRuleSearchFields.Indexed.KEYWORD,movieRuleSearchArgs.getKeyword());
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreateTime(MovieRuleSearchArgs movieRuleSearchArgs,BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null;
        String hiPrice = null;
        // Long.MAX_VALUE marks an unset bound; each bound that is set is formatted like the
        // indexed createTime.
        if(movieRuleSearchArgs.getCreateBeginTime()!= Long.MAX_VALUE) {
            lowPrice =DateUtil.getLongDate(new Timestamp(movieRuleSearchArgs.getCreateBeginTime()));
        }
        if(movieRuleSearchArgs.getCreateEndTime()!= Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(movieRuleSearchArgs.getCreateEndTime()));
        }
        // A null bound leaves that side open: a begin time alone gives createTime >= begin, and
        // both bounds give an inclusive range.
        if(lowPrice!=null || hiPrice!=null){
            TermRangeQuery range = new TermRangeQuery(MovieRuleSearchFields.Numeric.CREATE_TIME,lowPrice,hiPrice,true,true);
            booleanQuery.add(range,BooleanClause.Occur.MUST);
        }
    }
}
