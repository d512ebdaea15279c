/*
 * Turns an AfterServiceSearchArgs into the two parts of an AFTERSERVICE search. buildQuery gathers
 * the text conditions (aliasCode, order aliasCode, keyword) and the realSkuId term, and
 * buildFilter gathers the exact-match and time-range conditions. Each filterBy helper reads one
 * argument and adds a MUST clause on the field AfterServiceDocumentBuilder writes, but only when
 * the value is non-blank or a time bound is set. All given conditions must therefore hold
 * together. One stateless instance, handed out by getInstance, serves every search.
 */
package net.taltevan.isone.lucene.search.retrunproduct;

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

public class AfterServiceQueryBuilder implements QueryBuilder {

    /**
     * Lazily created shared instance handed out by getInstance.
     */
    public static AfterServiceQueryBuilder queryBuilder;

    private AfterServiceQueryBuilder() {

    }

    /**
     * Synchronized so that concurrent first calls through this method cannot create two instances.
     */
    public synchronized static AfterServiceQueryBuilder getInstance() {
        if (null != queryBuilder) {
            return queryBuilder;
        }
        queryBuilder = new AfterServiceQueryBuilder();
        return queryBuilder;
    }

    /**
     * The argument must be an AfterServiceSearchArgs, or the cast throws ClassCastException.
     */
    public Query buildQuery(SearchArgs returnProductSearchArgs) throws Exception {
        AfterServiceSearchArgs searchArgs = (AfterServiceSearchArgs) returnProductSearchArgs;
        BooleanQuery query = new BooleanQuery();
        // This is a static call, so the raised clause limit is not tied to this one query; it is
        // set before any clause is added.
        BooleanQuery.setMaxClauseCount(16384);

        filterByAliasCode(searchArgs, query);
        filterByOrderAliasCode(searchArgs, query);
        filterByKeyword(searchArgs, query);
        filterByRealSkuId(searchArgs, query);
        // With no text conditions the query matches every document, leaving selection to the
        // filter. For example, args with only merchantId set give MatchAllDocs here and a
        // merchantId term in buildFilter.
        if (query.clauses().size() <= 0) {
            query.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return query;
    }

    /**
     * Unlike buildQuery this adds no match-all fallback, so with nothing set it returns a
     * BooleanQuery with no clauses.
     */
    public Query buildFilter(SearchArgs returnProductSearchArgs) throws Exception {

        AfterServiceSearchArgs searchArgs = (AfterServiceSearchArgs) returnProductSearchArgs;
        BooleanQuery query = new BooleanQuery();

        // Every clause added below is MUST, so each condition that is set narrows the result.
        filterByCreateTime(searchArgs, query);
        filterByWarehousingTime(searchArgs, query);
        filterById(searchArgs, query);
        filterByOrganizationId(searchArgs, query);
        filterByMerchantId(searchArgs, query);
        filterByBuyerUserId(searchArgs, query);
        filterByOrderType(searchArgs, query);
        filterByErpApproveState(searchArgs, query);
        filterByApproveState(searchArgs, query);
        filterByWarehousingState(searchArgs, query);
        filterByIsGenerated(searchArgs, query);
        return query;
    }

    private void filterById(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getId())) {
            Query query = new TermQuery(new Term("id", returnProductSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByAliasCode(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getAliasCode())) {
            // Text query on a _text field, as opposed to the TermQuery exact matches used for ids
            // and states.
            LuceneTextQuery query = new LuceneTextQuery("aliasCode_text", returnProductSearchArgs.getAliasCode());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderAliasCode(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getOrderAliasCode())) {
            LuceneTextQuery query = new LuceneTextQuery("orderAliasCode_text", returnProductSearchArgs.getOrderAliasCode());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * keyword_text holds the "|"-joined ids, names and delivery number built at indexing, so one
     * keyword can hit any of those values.
     */
    private void filterByKeyword(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getKeyword())) {
            LuceneTextQuery query = new LuceneTextQuery("keyword_text", returnProductSearchArgs.getKeyword());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MIN_VALUE and Long.MAX_VALUE are the "not set" sentinels. With both unset nothing is
     * added; with one unset that bound stays null, an open end. Both ends are inclusive, so begin
     * t with the end left at its default matches createTime from getLongDate(t) upward. The
     * getters must not return null, since longValue is called on them.
     */
    private void filterByCreateTime(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        if ((returnProductSearchArgs.getBeginCreateTime().longValue() == Long.MIN_VALUE) && (returnProductSearchArgs.getEndCreateTime().longValue() == Long.MAX_VALUE)) {
            return;
        }
        if (returnProductSearchArgs.getBeginCreateTime().longValue() != Long.MIN_VALUE) {
            low = DateUtil.getLongDate(new Timestamp(returnProductSearchArgs.getBeginCreateTime().longValue()));
        }
        if (returnProductSearchArgs.getEndCreateTime().longValue() != Long.MAX_VALUE) {
            high = DateUtil.getLongDate(new Timestamp(returnProductSearchArgs.getEndCreateTime().longValue()));
        }
        TermRangeQuery range = new TermRangeQuery("createTime", low, high, true, true);
        booleanQuery.add(range, BooleanClause.Occur.MUST);
    }

    /**
     * Same sentinel rules as createTime; warehousingTime is indexed only for return orders with a
     * positive time, so setting either bound leaves out barter orders.
     */
    private void filterByWarehousingTime(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        if ((returnProductSearchArgs.getBeginWarehousingTime().longValue() == Long.MIN_VALUE) && (returnProductSearchArgs.getEndWarehousingTime().longValue() == Long.MAX_VALUE)) {
            return;
        }
        if (returnProductSearchArgs.getBeginWarehousingTime().longValue() != Long.MIN_VALUE) {
            low = DateUtil.getLongDate(new Timestamp(returnProductSearchArgs.getBeginWarehousingTime().longValue()));
        }
        if (returnProductSearchArgs.getEndWarehousingTime().longValue() != Long.MAX_VALUE) {
            high = DateUtil.getLongDate(new Timestamp(returnProductSearchArgs.getEndWarehousingTime().longValue()));
        }
        TermRangeQuery range = new TermRangeQuery("warehousingTime", low, high, true, true);
        booleanQuery.add(range, BooleanClause.Occur.MUST);
    }

    /**
     * Exact match on the stored orderType; the document builder's return-order branch is taken for
     * the value returnProduct.
     */
    private void filterByOrderType(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getOrderType())) {
            Query query = new TermQuery(new Term("orderType", returnProductSearchArgs.getOrderType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCusConfirmState(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String cusConfirmState = returnProductSearchArgs.getCusConfirmState();
        if (StringUtils.isNotBlank(cusConfirmState)) {
            Query query = new TermQuery(new Term("cusConfirmState", cusConfirmState));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Matches when any item of the order has this real SKU id, since the field holds one value per
     * item.
     */
    private void filterByRealSkuId(AfterServiceSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String realSkuId = args.getRealSkuId();
        if (StringUtils.isNotBlank(realSkuId)) {
            Query query = new TermQuery(new Term("realSkuId_multiValued", realSkuId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Matches when the id appears anywhere in the merchant's stored column id path.
     */
    private void filterByOrganizationId(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getOrganizationId())) {
            Query query = new TermQuery(new Term("organization_multiValued", returnProductSearchArgs.getOrganizationId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term("merchantId_multiValued", returnProductSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByBuyerUserId(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getBuyerUserId())) {
            Query query = new TermQuery(new Term("buyerUserId", returnProductSearchArgs.getBuyerUserId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByApproveState(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getApproveState())) {
            Query query = new TermQuery(new Term("approveState", returnProductSearchArgs.getApproveState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * erpApproveState, warehousingState and isGenerated are written only for return orders, so
     * filtering on any of them matches return orders only.
     */
    private void filterByErpApproveState(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String state = returnProductSearchArgs.getErpApproveState();
        if (StringUtils.isNotBlank(state)) {
            Query query = new TermQuery(new Term("erpApproveState", state));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByWarehousingState(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getWarehousingState())) {
            Query query = new TermQuery(new Term("warehousingState", returnProductSearchArgs.getWarehousingState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The document builder stores "0" when no refund generation value was found.
     */
    private void filterByIsGenerated(AfterServiceSearchArgs returnProductSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(returnProductSearchArgs.getGenerated())) {
            Query query = new TermQuery(new Term("isGenerated", returnProductSearchArgs.getGenerated()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

}
