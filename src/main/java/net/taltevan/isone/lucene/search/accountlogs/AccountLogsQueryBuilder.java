/*
 * Builds search queries for account logs from AccountLogsSearchArgs, through one shared instance
 * from getInstance. buildQuery matches only on the log id and falls back to matching every
 * document. buildFilter ANDs one MUST clause for each argument that is set. Every clause targets a
 * key from AccountLogsSearchFields, the same keys AccountLogsDocumentBuilder writes, so a key must
 * stay the same on both sides.
 */
package net.taltevan.isone.lucene.search.accountlogs;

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

public class AccountLogsQueryBuilder implements QueryBuilder {
    private static AccountLogsQueryBuilder builder;

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls reuse it.
     */
    public static synchronized AccountLogsQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new AccountLogsQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        Query resultQuery = null;
        // The cast throws ClassCastException for any SearchArgs that is not an
        // AccountLogsSearchArgs.
        AccountLogsSearchArgs accountLogsSearchArgs = (AccountLogsSearchArgs) searchArgs;
        BooleanQuery booleanQuery = new BooleanQuery();
        // A static call, so this sets the clause limit for the whole BooleanQuery class on every
        // build, not just for this query.
        BooleanQuery.setMaxClauseCount(16384);

        filterById(accountLogsSearchArgs, booleanQuery);
        // Without an id the query would be empty, so MatchAllDocsQuery is added as its only MUST
        // clause; the query always holds at least one clause.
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
        AccountLogsSearchArgs accountLogsSearchArgs = (AccountLogsSearchArgs) searchArgs;
        BooleanQuery booleanQuery = new BooleanQuery();

        // The id is applied in both the query and the filter. Every clause is MUST, so a document
        // has to satisfy all the given arguments; when none is set, the returned BooleanQuery has
        // no clauses.
        filterById(accountLogsSearchArgs, booleanQuery);
        filterByObjId(accountLogsSearchArgs, booleanQuery);
        filterByAccountTypeId(accountLogsSearchArgs, booleanQuery);
        filterByMerchantId(accountLogsSearchArgs, booleanQuery);
        filterByObjTypeId(accountLogsSearchArgs, booleanQuery);
        filterByTransactionTime(accountLogsSearchArgs, booleanQuery);
        filterByTransactionType(accountLogsSearchArgs, booleanQuery);
        filterByDirection(accountLogsSearchArgs, booleanQuery);
        filterByOrderId(accountLogsSearchArgs,booleanQuery);
        filterByIsSwap(accountLogsSearchArgs,booleanQuery);
        resultQuery = booleanQuery;

        return resultQuery;
    }

    /**
     * Like each term filter below, this adds a clause only for a non-blank value, and it matches
     * that value exactly as passed, without trimming or case folding.
     */
    private void filterById(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.ACCOUNTLOGSID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByObjId(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getObjId())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.OBJID, searchArgs.getObjId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAccountTypeId(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getAccountTypeId())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.ACCOUNTTYPE, searchArgs.getAccountTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByObjTypeId(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getObjTypeId())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.OBJTYPEID, searchArgs.getObjTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTransactionType(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getTransactionType())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.TRANSACTIONTYPE, searchArgs.getTransactionType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByDirection(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getDirection())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.DIRECTION, searchArgs.getDirection()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MAX_VALUE in either argument means that bound is unset, and the range clause is added
     * when at least one bound is set. For example, with a begin time and an end time of
     * Long.MAX_VALUE, low is the converted begin time and high is passed as null.
     */
    private void filterByTransactionTime(AccountLogsSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;

        if (args.getBeginTime() != Long.MAX_VALUE || args.getEndTime() != Long.MAX_VALUE) {
            if (args.getBeginTime() != Long.MAX_VALUE) {
                // Converted with the same DateUtil.getLongDate call the document builder uses, so
                // bounds and indexed times share one format.
                low = DateUtil.getLongDate(new Timestamp(args.getBeginTime()));
            }
            if (args.getEndTime() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getEndTime()));
            }

            // Both ends are given as inclusive, so a log stamped exactly at the begin or end time
            // matches.
            TermRangeQuery range = new TermRangeQuery(AccountLogsSearchFields.Numeric.TRANSACTIONTIME, low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderId(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // orderId is taken from the log's nested otherInfo at index time, so logs without it never
        // match this filter.
        if (StringUtils.isNotBlank(searchArgs.getOrderId())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.ORDERID, searchArgs.getOrderId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsSwap(AccountLogsSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        // The argument getter is getSwap while the field key is isSwap. The value must equal the
        // string that was stored from otherInfo.
        if (StringUtils.isNotBlank(searchArgs.getSwap())) {
            Query query = new TermQuery(new Term(AccountLogsSearchFields.Keyword.ISSWAP, searchArgs.getSwap()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
