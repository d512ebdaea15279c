/*
 * Translates BankTurnoverSearchArgs into query objects in two parts. buildQuery matches on the id
 * alone and falls back to match-all when no id is given. buildFilter ANDs together term filters
 * for bank code, gateway, transaction type and status, reconciliation status and merchant, plus an
 * optional clearing-time range. Every criterion is optional: a blank string or a Long.MAX_VALUE
 * time leaves its clause out. One lazily created instance is shared through getInstance.
 */
package net.taltevan.isone.lucene.search.statements.bankTurnover;

import java.sql.Timestamp;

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

public class BankTurnoverQueryBuilder implements QueryBuilder{

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static BankTurnoverQueryBuilder builder = null;

    /**
     * Synchronized so that concurrent first callers cannot each create a separate instance.
     */
    public synchronized static BankTurnoverQueryBuilder getInstance(){

        if(builder != null){
            return builder;
        }else{
            builder = new BankTurnoverQueryBuilder();
            return builder;
        }
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {

        // The cast throws ClassCastException if the caller passes a different SearchArgs subclass.
        BankTurnoverSearchArgs turnoverSearchArgs = (BankTurnoverSearchArgs)searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        // The clause limit is a static setting on BooleanQuery, so raising it to 16 * 1024 = 16384
        // applies to every BooleanQuery in the process, not only this one.
        BooleanQuery.setMaxClauseCount(16 * 1024);

        filterById(turnoverSearchArgs, resultQuery);

        // With no id given the query has no clauses; adding MatchAllDocsQuery makes it return
        // every document, which buildFilter then narrows.
        if (resultQuery.clauses().size() <= 0){
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {

        BankTurnoverSearchArgs turnoverSearchArgs = (BankTurnoverSearchArgs)searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        filterByBankCode(turnoverSearchArgs, resultQuery);
        filterByBankGateway(turnoverSearchArgs, resultQuery);
        filterByTransactionType(turnoverSearchArgs, resultQuery);
        filterByTransactionStatus(turnoverSearchArgs, resultQuery);
        filterByReconciliationStatus(turnoverSearchArgs, resultQuery);
        filterByMerchantId(turnoverSearchArgs, resultQuery);
        filterByClearingTime(turnoverSearchArgs, resultQuery);

        return resultQuery;
    }

    /**
     * Each filterBy method follows the same pattern: a null, empty or whitespace-only value is
     * skipped, and otherwise one exact TermQuery on the matching field is added as a MUST clause.
     */
    private void filterById(BankTurnoverSearchArgs turnoverSearchArgs, BooleanQuery booleanQuery) throws Exception{

        if(StringUtils.isNotBlank(turnoverSearchArgs.getId())){
            Query query = new TermQuery(new Term(BankTurnoverSearchFields.Keyword.ID, turnoverSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByBankCode(BankTurnoverSearchArgs turnoverSearchArgs, BooleanQuery booleanQuery) throws Exception{

        if(StringUtils.isNotBlank(turnoverSearchArgs.getBankCode())){
            Query query = new TermQuery(new Term(BankTurnoverSearchFields.Keyword.BANKCODE, turnoverSearchArgs.getBankCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByBankGateway(BankTurnoverSearchArgs turnoverSearchArgs, BooleanQuery booleanQuery) throws Exception{

        if(StringUtils.isNotBlank(turnoverSearchArgs.getBankGateway())){
            Query query = new TermQuery(new Term(BankTurnoverSearchFields.Keyword.BANKGATEWAY, turnoverSearchArgs.getBankGateway()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTransactionType(BankTurnoverSearchArgs turnoverSearchArgs, BooleanQuery booleanQuery) throws Exception{

        if(StringUtils.isNotBlank(turnoverSearchArgs.getTransactionType())){
            Query query = new TermQuery(new Term(BankTurnoverSearchFields.Keyword.TRANSACTIONTYPE, turnoverSearchArgs.getTransactionType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTransactionStatus(BankTurnoverSearchArgs turnoverSearchArgs, BooleanQuery booleanQuery) throws Exception{

        if(StringUtils.isNotBlank(turnoverSearchArgs.getTransactionStatus())){
            Query query = new TermQuery(new Term(BankTurnoverSearchFields.Keyword.TRANSACTIONSTATUS, turnoverSearchArgs.getTransactionStatus()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByReconciliationStatus(BankTurnoverSearchArgs turnoverSearchArgs, BooleanQuery booleanQuery) throws Exception{

        if(StringUtils.isNotBlank(turnoverSearchArgs.getReconciliationStatus())){
            Query query = new TermQuery(new Term(BankTurnoverSearchFields.Keyword.RECONCILIATIONSTATUS, turnoverSearchArgs.getReconciliationStatus()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(BankTurnoverSearchArgs turnoverSearchArgs, BooleanQuery booleanQuery) throws Exception{

        if(StringUtils.isNotBlank(turnoverSearchArgs.getMerchantId())){
            Query query = new TermQuery(new Term(BankTurnoverSearchFields.Keyword.MERCHANTID, turnoverSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * A bound equal to Long.MAX_VALUE counts as unset. If only the start is set, for example,
     * hiTime stays null and the range is open above lowTime. Both ends are inclusive. If neither
     * bound is set, no clause is added.
     */
    private void filterByClearingTime(BankTurnoverSearchArgs args, BooleanQuery booleanQuery) throws Exception {

        String lowTime = null, hiTime = null;
        if (args.getClearingTimeStart() != Long.MAX_VALUE) {
            // Bounds are turned into strings with DateUtil.getLongDate, the same helper that
            // formats the indexed clearingTime, because TermRangeQuery compares terms as strings
            // rather than as numbers.
            lowTime = DateUtil.getLongDate(new Timestamp(args.getClearingTimeStart()));
        }
        if (args.getClearingTimeEnd() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(args.getClearingTimeEnd()));
        }

        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery(BankTurnoverSearchFields.Numeric.CLEARINGTIME, lowTime, hiTime,
                    true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }
}
