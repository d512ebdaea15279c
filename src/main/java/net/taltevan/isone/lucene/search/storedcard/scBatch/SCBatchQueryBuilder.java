/*
 * Builds the search query and filter for stored-card batches from SCBatchSearchArgs. buildQuery
 * holds only the batch-id clause and falls back to match-all when no id is given. buildFilter adds
 * one MUST clause per filled-in criterion, so every given criterion has to hold. String fields
 * become exact TermQuery matches and the name a LuceneTextQuery. Create time and money become
 * TermRangeQuery bounds, encoded with the same DateUtil and FullIndexUtils calls that
 * SCBatchDocumentBuilder uses when indexing. Callers share one instance from getInstance.
 */
package net.taltevan.isone.lucene.search.storedcard.scBatch;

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
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class SCBatchQueryBuilder implements QueryBuilder {

    /**
     * Created lazily by getInstance; the builder keeps no per-search state, so one instance serves
     * every call.
     */
    private static SCBatchQueryBuilder builder;

    /**
     * Synchronized so that two concurrent first calls cannot each create an instance.
     */
    public synchronized static SCBatchQueryBuilder getInstance() {

        if (builder != null) {
            return builder;
        }
        builder = new SCBatchQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs scBatchSearchArgs) throws Exception {

        SCBatchSearchArgs searchArgs = (SCBatchSearchArgs) scBatchSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // The limit is set through the class rather than on resultQuery, and it is set again on
        // every call.
        BooleanQuery.setMaxClauseCount(16384);
        filterById(searchArgs, resultQuery);
        // With no id the query has no clauses, so match-all is added; every document then matches
        // the query and only buildFilter narrows the results.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs scBatchSearchArgs) throws Exception {

        SCBatchSearchArgs searchArgs = (SCBatchSearchArgs) scBatchSearchArgs;
        // Left with no clauses when no criterion is set; unlike buildQuery, no match-all clause is
        // added here.
        BooleanQuery resultQuery = new BooleanQuery();
        filterByName(searchArgs, resultQuery);
        filterBySCTypeId(searchArgs, resultQuery);
        filterByMerchantId(searchArgs, resultQuery);
        filterByObjType(searchArgs, resultQuery);
        filterByCoding(searchArgs, resultQuery);
        filterByQuantity(searchArgs, resultQuery);
        filterByState(searchArgs, resultQuery);
        filterByCreateTime(searchArgs, resultQuery);
        filterByMoney(searchArgs, resultQuery);

        return resultQuery;
    }

    /**
     * The name is searched as text through LuceneTextQuery. The other string fields must match
     * exactly.
     */
    private void filterByName(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getName())) {
            LuceneTextQuery query = new LuceneTextQuery(SCBatchSearchFields.Keyword.BATCHNAME, searchArgs.getName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterById(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getId())) {
            Query query = new TermQuery(new Term(SCBatchSearchFields.Keyword.BATCHID, searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterBySCTypeId(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getScTypeId())) {
            Query query = new TermQuery(new Term(SCBatchSearchFields.Keyword.SCTYPEID, searchArgs.getScTypeId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByMerchantId(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(SCBatchSearchFields.Keyword.MERCHANTID, searchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByObjType(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getObjType())) {
            Query query = new TermQuery(new Term(SCBatchSearchFields.Keyword.OBJTYPE, searchArgs.getObjType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByCoding(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getCode())) {
            Query query = new TermQuery(new Term(SCBatchSearchFields.Keyword.CODE, searchArgs.getCode()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByQuantity(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        // Quantity is compared as text, so "50" matches a batch with quantity 50 but "050" does
        // not.
        if (StringUtils.isNotBlank(searchArgs.getQuantity())) {
            Query query = new TermQuery(new Term(SCBatchSearchFields.Keyword.QUANTITY, searchArgs.getQuantity()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByState(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        if (StringUtils.isNotBlank(searchArgs.getState())) {
            Query query = new TermQuery(new Term(SCBatchSearchFields.Keyword.STATE, searchArgs.getState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByCreateTime(SCBatchSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {

        String lowPrice = null;
        String hiPrice = null;

        // Long.MAX_VALUE marks an unset bound; any other value, 0 included, becomes a date bound.
        if (searchArgs.getCreateBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateBeginTime()));
        }

        if (searchArgs.getCreateEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(searchArgs.getCreateEndTime()));
        }

        // When only one bound is given, the other is passed as null; both true flags make the
        // given bounds inclusive.
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery(SCBatchSearchFields.Numeric.CREATE_TIME, lowPrice,
                    hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }

    private void filterByMoney(SCBatchSearchArgs args, BooleanQuery resultQuery) {

        String lowPrice = null;
        String hiPrice = null;

        // Here -1 marks an unset bound, unlike the Long.MAX_VALUE used for times, so 0 is a real
        // lower bound.
        if (args.getLowMoney() != -1) {
            // Padding matters because the range compares terms as text: unpadded, "900" would sort
            // after "1000".
            lowPrice = FullIndexUtils.padInteger(args.getLowMoney());
        }

        if (args.getHighMoney() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getHighMoney());
        }

        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery(SCBatchSearchFields.Numeric.MONEY, lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }

    }
}
