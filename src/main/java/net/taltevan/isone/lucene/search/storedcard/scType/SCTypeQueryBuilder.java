/*
 * Builds the search query and filter for stored-card types from SCTypeSearchArgs. buildQuery holds
 * the type-name text clause and falls back to match-all when no name is given. buildFilter adds a
 * MUST clause for each filled-in id, merchant, object type, code and create-time bound, so every
 * given criterion has to hold. Field names and the create-time encoding match what
 * SCTypeDocumentBuilder indexes. Callers share one instance from getInstance.
 */
package net.taltevan.isone.lucene.search.storedcard.scType;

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

public class SCTypeQueryBuilder implements QueryBuilder {

    /**
     * Created lazily by getInstance; the builder holds no per-search state, so one instance serves
     * all callers.
     */
    private static SCTypeQueryBuilder builder;

    public synchronized static SCTypeQueryBuilder getInstance() {

        if (builder != null) {
            return builder;
        }
        builder = new SCTypeQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs scTypeSearchArgs) throws Exception {

        SCTypeSearchArgs searchArgs = (SCTypeSearchArgs) scTypeSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // The limit is set through the class rather than on resultQuery, and it is set again on
        // every call.
        BooleanQuery.setMaxClauseCount(16384);
        searchByTypeName(searchArgs, resultQuery);
        // No name means no clauses, so match-all is added; every type then matches the query and
        // buildFilter alone narrows the results.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs scTypeSearchArgs) throws Exception {

        SCTypeSearchArgs searchArgs = (SCTypeSearchArgs) scTypeSearchArgs;
        // Left with no clauses when no criterion is set; no match-all clause is added here.
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(searchArgs, resultQuery);
        filterByMerchantId(searchArgs, resultQuery);
        filterByObjType(searchArgs, resultQuery);
        filterByCoding(searchArgs, resultQuery);
        filterByCreateTime(searchArgs, resultQuery);
        return resultQuery;
    }

    private void searchByTypeName(SCTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        // A blank or whitespace-only name adds nothing, so it searches the same as no name.
        if (StringUtils.isNotBlank(searchArgs.getTypeName())) {
            LuceneTextQuery query = new LuceneTextQuery(SCTypeSearchFields.Keyword.TYPENAME, searchArgs.getTypeName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterById(SCTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getId())) {
            // Exact term match on the whole id; a partial id matches nothing.
            Query query = new TermQuery(new Term(SCTypeSearchFields.Keyword.TYPEID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByMerchantId(SCTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(SCTypeSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByObjType(SCTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getObjType())) {
            Query query = new TermQuery(new Term(SCTypeSearchFields.Keyword.OBJTYPE, searchArgs.getObjType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByCoding(SCTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getCode())) {
            Query query = new TermQuery(new Term(SCTypeSearchFields.Keyword.CODE, searchArgs.getCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByCreateTime(SCTypeSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        String lowPrice = null;
        String hiPrice = null;

        // Long.MAX_VALUE marks an unset bound; any other value, 0 included, is turned into a date
        // string.
        if (searchArgs.getCreateBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateBeginTime()));
        }

        if (searchArgs.getCreateEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateEndTime()));
        }

        // When only one bound is given, the other is passed as null; both true flags make the
        // given bounds inclusive.
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery(SCTypeSearchFields.Numeric.CREATE_TIME, lowPrice,
                    hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }
}
