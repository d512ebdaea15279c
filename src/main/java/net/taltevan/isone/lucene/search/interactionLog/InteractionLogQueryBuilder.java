/*
 * Builds interaction-log search queries through a single shared instance. buildQuery always
 * returns a match-all query, so all narrowing happens in buildFilter. buildFilter casts the args
 * to InteractionLogSearchArgs and adds one MUST clause for each criterion that is set, so set
 * criteria are ANDed. Ids and types use exact term queries, info and exception use text queries,
 * and action time uses an inclusive string range in the DateUtil.getLongDate form that
 * InteractionLogDocumentBuilder indexes. With no criteria set, the filter is an empty
 * BooleanQuery.
 */
package net.taltevan.isone.lucene.search.interactionLog;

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

public class InteractionLogQueryBuilder implements QueryBuilder {
    private static InteractionLogQueryBuilder builder;

    private InteractionLogQueryBuilder() {
    }

    /**
     * Creates the instance on first call. The method is synchronized so two threads calling it
     * first cannot each create one.
     */
    public static synchronized InteractionLogQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new InteractionLogQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        BooleanQuery resultQuery = new BooleanQuery();
        // setMaxClauseCount is called on the class, so the raised limit of 16384 applies to every
        // BooleanQuery built afterwards, not only this one.
        BooleanQuery.setMaxClauseCount(16384);
        // resultQuery was just created and has no clauses, so this branch is always taken and
        // searchArgs is never read.
        if (resultQuery.clauses().size() <= 0) { // if no query use Matchdocquery to return all documents
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        // A SearchArgs of any other type throws ClassCastException here.
        InteractionLogSearchArgs interactionLogSearchArgs = (InteractionLogSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        filterByLogId(interactionLogSearchArgs, resultQuery);
        filterByObjId(interactionLogSearchArgs, resultQuery);
        filterByObjType(interactionLogSearchArgs, resultQuery);
        filterByLogType(interactionLogSearchArgs, resultQuery);
        filterByLogAction(interactionLogSearchArgs, resultQuery);
        filterByActionTime(interactionLogSearchArgs, resultQuery);
        filterByInfo(interactionLogSearchArgs, resultQuery);
        filterByException(interactionLogSearchArgs,resultQuery);
        return resultQuery;
    }

    private void filterByLogId(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getLogId())) {
            // TermQuery matches the whole indexed value exactly, so the log id must be given in
            // full, prefix included.
            Query query = new TermQuery(new Term(InteractionLogSearchFields.LOG_ID, args.getLogId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByObjId(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getObjId())) {
            Query query = new TermQuery(new Term(InteractionLogSearchFields.OBJ_ID, args.getObjId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByObjType(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getObjType())) {
            Query query = new TermQuery(new Term(InteractionLogSearchFields.OBJ_TYPE, args.getObjType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLogType(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getLogType())) {
            Query query = new TermQuery(new Term(InteractionLogSearchFields.LOG_TYPE, args.getLogType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLogAction(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getLogAction())) {
            Query query = new TermQuery(new Term(InteractionLogSearchFields.LOG_ACTION, args.getLogAction()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByActionTime(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String lowTime = null, hiTime = null;
        // -1 marks an unset bound and leaves that end null, which makes the range open on that
        // side. For example, with only a begin time set, every action time from that moment on
        // matches, inclusive.
        if (args.getActionBeginTime() != -1L)
            lowTime = DateUtil.getLongDate(new Timestamp(args.getActionBeginTime()));
        if (args.getActioinEndTime() != -1L)
            hiTime = DateUtil.getLongDate(new Timestamp(args.getActioinEndTime()));
        if (lowTime != null || hiTime != null) {
            // The range compares the formatted strings, so the bounds must use the same
            // getLongDate form as the indexed ACTION_TIME values.
            TermRangeQuery range = new TermRangeQuery(InteractionLogSearchFields.ACTION_TIME, lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByInfo(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getInfo())) {
            // The INFO field holds info and exception joined, so a word that appears only in the
            // exception also matches here.
            LuceneTextQuery query = new LuceneTextQuery(InteractionLogSearchFields.INFO,args.getInfo());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByException(InteractionLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getException())) {
            LuceneTextQuery query = new LuceneTextQuery(InteractionLogSearchFields.EXCEPTION,args.getException());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


}
