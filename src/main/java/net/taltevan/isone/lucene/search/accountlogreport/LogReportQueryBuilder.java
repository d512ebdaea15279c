/*
 * Builds search queries for account log reports from LogReportSearchArgs, through one shared
 * instance from getInstance. buildQuery matches on the report id and falls back to matching every
 * document when no id is given. buildFilter narrows by month only. Both cast the incoming
 * SearchArgs to LogReportSearchArgs, so any other kind of SearchArgs throws ClassCastException.
 */
package net.taltevan.isone.lucene.search.accountlogreport;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;

import org.apache.commons.lang.StringUtils;

public class LogReportQueryBuilder implements QueryBuilder {
    private static LogReportQueryBuilder builder;

    /**
     * Synchronized so that concurrent first calls create just one instance; later calls return the
     * stored one.
     */
    public static synchronized LogReportQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new LogReportQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        Query resultQuery = null;
        LogReportSearchArgs logReportSearchArgs = (LogReportSearchArgs) searchArgs;
        BooleanQuery booleanQuery = new BooleanQuery();
        // A static call, so it sets the clause limit for the whole BooleanQuery class each time a
        // query is built, not only for this query.
        BooleanQuery.setMaxClauseCount(16384);

        filterById(logReportSearchArgs, booleanQuery);
        // Without an id the boolean query has no clauses, so a MatchAllDocsQuery is added as its
        // single MUST clause; the result always holds at least one clause.
        if (booleanQuery.clauses().size() > 0) {
            resultQuery = booleanQuery;
        } else {
            Query query = new MatchAllDocsQuery();
            booleanQuery.add(query, BooleanClause.Occur.MUST);
            resultQuery = booleanQuery;
        }
        return resultQuery;
    }

    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        Query resultQuery = null;
        LogReportSearchArgs logReportSearchArgs = (LogReportSearchArgs) searchArgs;
        BooleanQuery booleanQuery = new BooleanQuery();

        // With a blank month no clause is added, and an empty BooleanQuery is returned.
        filterByTheMonth(logReportSearchArgs, booleanQuery);

        resultQuery = booleanQuery;

        return resultQuery;
    }

    private void filterById(LogReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term(LogReportSearchFields.Keyword.LOGREPORTID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTheMonth(LogReportSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getTheMonth())) {
            // Matches the month string exactly as LogReportDocumentBuilder indexed it, with no
            // range or normalisation.
            Query query = new TermQuery(new Term(LogReportSearchFields.Keyword.THEMONTH, searchArgs.getTheMonth()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

}
