/*
 * Turns AccountSearchArgs into query objects for the account index. buildQuery looks only at the
 * account id and falls back to match-all when it is blank. buildFilter adds a required clause for
 * every non-blank criterion and an inclusive amount range. Each clause targets a field name from
 * AccountSearchFields, which are the same keys AccountDocumentBuilder writes. Callers share one
 * instance obtained through getInstance.
 */
package net.taltevan.isone.lucene.search.account;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class AccountQueryBuilder implements QueryBuilder {

    /**
     * Lazily created shared instance; the class keeps no other state, so one object serves every
     * search.
     */
    private static AccountQueryBuilder builder = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized AccountQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new AccountQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs accountSearchArgs) throws Exception {
        // Any other SearchArgs subtype fails here with ClassCastException.
        AccountSearchArgs accountArgs = (AccountSearchArgs) accountSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static call, so it sets the clause limit for every BooleanQuery, and it is
        // applied again on each call.
        BooleanQuery.setMaxClauseCount(16384);

       filterById(accountArgs, resultQuery);

        // With no id criterion the query matches every document, leaving all narrowing to
        // buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        // Unlike buildQuery, no match-all clause is added, so args with nothing set yield a query
        // with no clauses. The id clause appears in both the query and the filter.
        AccountSearchArgs accountArgs = (AccountSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(accountArgs, resultQuery);
        filterByUserId(accountArgs,resultQuery);
        filterByLoginId(accountArgs, resultQuery);
        filterByAccountTypeId(accountArgs, resultQuery);
        filterByMerchantId(accountArgs,resultQuery);
        filterByObjTypeId(accountArgs,resultQuery);
        filterByTransactionType(accountArgs,resultQuery);
        filterByAmount(accountArgs,resultQuery);
        return resultQuery;
    }

    /**
     * Each filter adds an exact-term MUST clause, and a null, empty or whitespace-only value adds
     * nothing. The same pattern repeats for every string criterion below.
     */
    private void filterById(AccountSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term(AccountSearchFields.Keyword.ACCOUNTID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Despite its name, this method matches the objId criterion against the objId field.
     */
    private void filterByUserId(AccountSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getObjId())) {
            Query query = new TermQuery(new Term(AccountSearchFields.Keyword.OBJID, searchArgs.getObjId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLoginId(AccountSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getLoginId())) {
            Query query = new TermQuery(new Term(AccountSearchFields.Keyword.LOGINID, searchArgs.getLoginId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAccountTypeId(AccountSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getAccountTypeId())) {
            Query query = new TermQuery(new Term(AccountSearchFields.Keyword.ACCOUNTTYPE, searchArgs.getAccountTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(AccountSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(AccountSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByObjTypeId(AccountSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getObjTypeId())) {
            Query query = new TermQuery(new Term(AccountSearchFields.Keyword.OBJTYPEID, searchArgs.getObjTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByTransactionType(AccountSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getTransactionType())) {
            Query query = new TermQuery(new Term(AccountSearchFields.Keyword.TRANSATIONTYPE, searchArgs.getTransactionType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Both bounds are inclusive, and an unset side is passed as null. For example, low 100 with
     * high unset gives the range [padInteger(100), null], and low 100 with high 500 matches both
     * 100 and 500. A bound set to null throws NullPointerException, because comparing it with
     * Long.MAX_VALUE unboxes it.
     */
    private void filterByAmount(AccountSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Long.MAX_VALUE marks an unset bound
        if (args.getLowAmount() != Long.MAX_VALUE)
            low = FullIndexUtils.padInteger(args.getLowAmount());
        if (args.getHighAmount() != Long.MAX_VALUE)
            high = FullIndexUtils.padInteger(args.getHighAmount());
        if (low != null || high != null) {
            TermRangeQuery range = new TermRangeQuery(AccountSearchFields.Numeric.AMOUNT, low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }
}
