/*
 * Builds search-client queries over log documents from LogSearchArgs. buildQuery narrows only by
 * id and falls back to match-all, while buildFilter adds one MUST clause for each criterion that
 * is set, so every given criterion must hold at once. Both methods cast their argument to
 * LogSearchArgs, so any other SearchArgs type fails with a ClassCastException. Field names come
 * from LogSearchFields, the same constants LogDocumentBuilder writes under. One shared instance is
 * handed out by getInstance.
 */
package net.taltevan.isone.lucene.search.log;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.commons.DateUtil;

import org.apache.commons.lang.StringUtils;

public class LogQueryBuilder implements QueryBuilder{

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static LogQueryBuilder builder;

    private LogQueryBuilder(){

    }

    /**
     * Synchronized so that two first callers cannot each create and return a different instance.
     */
    public static synchronized LogQueryBuilder getInstance(){
        if(builder != null){
            return builder;
        }
        builder = new LogQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs logSearchArgs) throws Exception {
        LogSearchArgs varLogSearchArgs = (LogSearchArgs) logSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Called on the class, so this limit applies to every BooleanQuery and not only to
        // resultQuery; it is set again on each call.
        BooleanQuery.setMaxClauseCount(16384);
        filterById(varLogSearchArgs, resultQuery);
        // Without an id the boolean query has no clauses, so a match-all clause is added and all
        // documents are returned before filtering.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        LogSearchArgs varLogSearchArgs = (LogSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        // All clauses are MUST, so their order does not change the result; with no criteria set,
        // the filter is returned with no clauses and no match-all is added.
        filterById(varLogSearchArgs, resultQuery);
        filterByLoginId(varLogSearchArgs, resultQuery);
        filterByLogAction( varLogSearchArgs,  resultQuery);
        filterByLogModule( varLogSearchArgs,  resultQuery);
        filterByLogType( varLogSearchArgs,  resultQuery);
        filterByMerchantId( varLogSearchArgs,  resultQuery);
        filterByColumnId( varLogSearchArgs,  resultQuery);
        filterByUserIP( varLogSearchArgs,  resultQuery);
        filterByKeyword( varLogSearchArgs,  resultQuery);
        filterByActionTime(varLogSearchArgs,resultQuery);
        return resultQuery;
    }

    /**
     * Each filterBy helper follows this pattern: a blank value adds nothing, and any other value
     * adds an exact term clause on its field.
     */
    private void filterById(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(logSearchArgs.getId())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.ID, logSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLoginId(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(logSearchArgs.getLoginId())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.LOGINID, logSearchArgs.getLoginId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLogAction(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(logSearchArgs.getLogAction())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.LOGACTION, logSearchArgs.getLogAction()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLogType(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(logSearchArgs.getLogType())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.LOGTYPE, logSearchArgs.getLogType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(logSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.MERCHANTID, logSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnId(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(logSearchArgs.getColumnId())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.COLUMNID, logSearchArgs.getColumnId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByUserIP(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(logSearchArgs.getUserIP())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.USERIP, logSearchArgs.getUserIP()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLogModule(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        // Matches against the module that LogDocumentBuilder derives from logType, not against a
        // stored record field.
        if (StringUtils.isNotBlank(logSearchArgs.getLogModule())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.LOGMODULE, logSearchArgs.getLogModule()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByKeyword(LogSearchArgs logSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        // The keyword field holds one value for each line of logInfo, so the term is compared with
        // those line values.
        if (StringUtils.isNotBlank(logSearchArgs.getKeyWord())) {
            Query query = new TermQuery(new Term(LogSearchFields.Keyword.KEYWORD, logSearchArgs.getKeyWord()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * A time of -1 marks an unset bound; both bounds are inclusive.
     */
    private void filterByActionTime(LogSearchArgs args, BooleanQuery resultQuery){
        String lowPrice = null;
        String hiPrice = null;
        if(args.getBeginTime() != -1){
            // Bounds are compared as terms, so they take the same DateUtil.getLongDate form as the
            // indexed action time.
            lowPrice = DateUtil.getLongDate(args.getBeginTime());
        }
        if(args.getEndTime() != -1){
            hiPrice = DateUtil.getLongDate(args.getEndTime());
        }
        // When only one time is set, the other bound is passed as null; for example, beginTime set
        // and endTime -1 gives a range with a null upper term.
        if(lowPrice != null || hiPrice !=null){
            TermRangeQuery range = new TermRangeQuery(LogSearchFields.Keyword.ACTIONTIME, lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

}
