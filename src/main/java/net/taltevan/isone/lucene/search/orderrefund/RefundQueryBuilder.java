/*
 * Turns RefundSearchArgs into the query and filter for the refund index whose fields
 * RefundDocumentBuilder writes. buildQuery holds the scored part: a keyword text match, or a
 * match-all query when no keyword is given. buildFilter ANDs together one MUST clause per
 * criterion set in the args. Blank strings, the value "-1" on three of the fields, and
 * Long.MIN_VALUE or Long.MAX_VALUE on date bounds all mean no constraint. One shared instance
 * comes from getInstance, and the args passed in must be RefundSearchArgs or the cast fails.
 */
package net.taltevan.isone.lucene.search.orderrefund;

import java.sql.Timestamp;
import java.util.List;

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

public class RefundQueryBuilder implements QueryBuilder {
    /**
     * The single shared instance, created on the first getInstance call. The class keeps no
     * per-query state, so sharing it across calls is fine.
     */
    private static RefundQueryBuilder builder = null;

    private RefundQueryBuilder() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance. Every later call
     * returns that same object.
     */
    public static synchronized RefundQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new RefundQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs args) throws Exception {
        RefundSearchArgs searchArgs = (RefundSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static setter, so each call sets the clause limit for every BooleanQuery in
        // the process, not just this query.
        BooleanQuery.setMaxClauseCount(16384);
        filterByKeyword(searchArgs, resultQuery);/*按关键字搜索*/
        // With no keyword the query would have no clauses. The match-all clause makes every
        // document a candidate, so the filter from buildFilter alone narrows the result.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        RefundSearchArgs varRefundSearchArgs = (RefundSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(varRefundSearchArgs, resultQuery);
        filterByOrderAliasCode(varRefundSearchArgs, resultQuery);
        filterByReturnOrderAliasCode(varRefundSearchArgs, resultQuery);
        filterByOrganizationId(varRefundSearchArgs, resultQuery);
        filterByMerchantId(varRefundSearchArgs, resultQuery);
        filterByRefundState(varRefundSearchArgs, resultQuery);
        filterByApproveState(varRefundSearchArgs, resultQuery);
        filterByErpApproveState(varRefundSearchArgs, resultQuery);
        filterByRefundType(varRefundSearchArgs, resultQuery);
        filterByCreateTime(varRefundSearchArgs, resultQuery); /*按创建时间*/
        filterByWarehousingTime(varRefundSearchArgs, resultQuery); /*按入库时间*/
        filterByClosedTime(varRefundSearchArgs, resultQuery); /*按关闭时间*/
        filterByRefundTypes(varRefundSearchArgs, resultQuery);
        filterByRefundRealSkuId(varRefundSearchArgs, resultQuery);
        filterByRefundInterfaceId(varRefundSearchArgs, resultQuery);
        filterByCloseState(varRefundSearchArgs, resultQuery);
        filterByOrderPayState(varRefundSearchArgs, resultQuery);
        filterByOrderProcessState(varRefundSearchArgs, resultQuery);
        return resultQuery;
    }


    private void filterById(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception
    {
        if (StringUtils.isNotBlank(refundSearchArgs.getId())) {
            // Exact term match on the whole id, unlike the alias-code and keyword criteria, which
            // go through LuceneTextQuery on *_text fields.
            Query query = new TermQuery(new Term("id", refundSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByReturnOrderAliasCode(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(refundSearchArgs.getReturnOrderAliasCode())) {
            // The document builder writes returnOrderAliasCode_text only when the refund has a
            // return alias code, so refunds without one never match this clause.
            LuceneTextQuery query = new LuceneTextQuery("returnOrderAliasCode_text", refundSearchArgs.getReturnOrderAliasCode());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderAliasCode(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(refundSearchArgs.getOrderAliasCode())) {
            LuceneTextQuery query = new LuceneTextQuery("orderAliasCode_text", refundSearchArgs.getOrderAliasCode());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrganizationId(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(refundSearchArgs.getOrganizationId())) {
            // organization_multiValued holds every id on the merchant's column path. This
            // therefore matches refunds whose merchant's path contains the given organization id.
            Query query = new TermQuery(new Term("organization_multiValued", refundSearchArgs.getOrganizationId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(refundSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term("merchantId", refundSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByKeyword(RefundSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // keyword_text holds the "|"-joined ids, codes and names built at index time. This is the
        // only clause in buildQuery, and its criteria are not repeated in buildFilter.
        if (StringUtils.isNotBlank(args.getKeyword())) {
            LuceneTextQuery query = new LuceneTextQuery("keyword_text", args.getKeyword());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByRefundState(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(refundSearchArgs.getRefundState())) {
            // The indexed refundState falls back to the initial refund state, so filtering for
            // that state also returns refunds indexed without one. The same holds for the two
            // approve-state filters below.
            Query query = new TermQuery(new Term("refundState", refundSearchArgs.getRefundState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByApproveState(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(refundSearchArgs.getApproveState())) {
            Query query = new TermQuery(new Term("approveState", refundSearchArgs.getApproveState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByErpApproveState(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(refundSearchArgs.getErpApproveState())) {
            Query query = new TermQuery(new Term("erpApproveState", refundSearchArgs.getErpApproveState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByRefundType(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception
    {
        if (StringUtils.isNotBlank(refundSearchArgs.getRefundType())) {
            // Single-type filter. It can be combined with filterByRefundTypes, in which case a
            // document must satisfy both.
            Query query = new TermQuery(new Term("refundType", refundSearchArgs.getRefundType()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByRefundTypes(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception
    {
        List<String> refundTypeList = refundSearchArgs.getRefundTypeList();
        if ((refundTypeList != null) && (refundTypeList.size() > 0)) {
            // The types are OR-ed inside a sub-query that is then required as a whole. Example: a
            // list of two types gives one MUST clause that any document of either type satisfies.
            // An empty or null list adds nothing.
            BooleanQuery subQuery = new BooleanQuery();
            for (String refundType : refundTypeList) {
                Query query = new TermQuery(new Term("refundType", refundType));
                subQuery.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(subQuery, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreateTime(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Long.MIN_VALUE for the begin and Long.MAX_VALUE for the end mark an unset bound. The
        // range is built only when at least one bound is set, and the unset one is passed as null.
        // Example: only a begin time gives the range from its formatted date to null. Both bounds
        // are inclusive. They are formatted with DateUtil.getLongDate, the same way the indexed
        // times are.
        if ((refundSearchArgs.getBeginCreateTime().longValue() != Long.MIN_VALUE) || (refundSearchArgs.getEndCreateTime().longValue() != Long.MAX_VALUE)) {
            if (refundSearchArgs.getBeginCreateTime().longValue() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(refundSearchArgs.getBeginCreateTime().longValue()));
            }
            if (refundSearchArgs.getEndCreateTime().longValue() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(refundSearchArgs.getEndCreateTime().longValue()));
            }
            TermRangeQuery range = new TermRangeQuery("createTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByWarehousingTime(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Same sentinel handling as the create time. Only positive warehousing times of "return"
        // refunds are indexed, so any range here excludes all other refunds.
        if ((refundSearchArgs.getBeginWarehousingTime().longValue() != Long.MIN_VALUE) || (refundSearchArgs.getEndWarehousingTime().longValue() != Long.MAX_VALUE)) {
            if (refundSearchArgs.getBeginWarehousingTime().longValue() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(refundSearchArgs.getBeginWarehousingTime()));
            }
            if (refundSearchArgs.getEndWarehousingTime().longValue() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(refundSearchArgs.getEndWarehousingTime()));
            }
            TermRangeQuery range = new TermRangeQuery("warehousingTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByClosedTime(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Same sentinel handling. Refunds indexed without a positive closed time have no
        // closedTime term and drop out whenever this range is set.
        if ((refundSearchArgs.getBeginClosedTime().longValue() != Long.MIN_VALUE) || (refundSearchArgs.getEndClosedTime().longValue() != Long.MAX_VALUE)) {
            if (refundSearchArgs.getBeginClosedTime().longValue() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(refundSearchArgs.getBeginClosedTime()));
            }
            if (refundSearchArgs.getEndClosedTime().longValue() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(refundSearchArgs.getEndClosedTime()));
            }
            TermRangeQuery range = new TermRangeQuery("closedTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByRefundRealSkuId(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception
    {
        String realSkuId = refundSearchArgs.getRealSkuId();
        if (StringUtils.isNotBlank(realSkuId)) {
            // realSkuId_multiValued holds one value per item, so a refund matches when any of its
            // items has this real SKU id.
            Query query = new TermQuery(new Term("realSkuId_multiValued", realSkuId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByRefundInterfaceId(RefundSearchArgs args, BooleanQuery booleanQuery) throws Exception
    {
        String refundInterfaceId = args.getRefundInterfaceId();
        // "-1" is treated the same as a blank value, meaning no refund-interface filter.
        if ((StringUtils.isNotBlank(refundInterfaceId)) && (!refundInterfaceId.equals("-1"))) {
            Query query = new TermQuery(new Term("refundInterfaceId_multiValued", refundInterfaceId));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCloseState(RefundSearchArgs refundSearchArgs, BooleanQuery booleanQuery) throws Exception
    {
        if (StringUtils.isNotBlank(refundSearchArgs.getCloseState())) {
            // Matches the value the document builder wrote from
            // RefundOrderValueUtil.getCloseState.
            Query query = new TermQuery(new Term("closeState", refundSearchArgs.getCloseState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderPayState(RefundSearchArgs args, BooleanQuery booleanQuery) throws Exception
    {
        String orderPayState = args.getOrderPayState();
        // "-1" means no filter. orderPayState comes from the linked sales order at index time, so
        // refunds whose order or states were not found then have no value and are excluded
        // whenever this filter is set.
        if ((StringUtils.isNotBlank(orderPayState)) && (!orderPayState.equals("-1"))) {
            Query query = new TermQuery(new Term("orderPayState", orderPayState));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderProcessState(RefundSearchArgs args, BooleanQuery booleanQuery) throws Exception
    {
        String orderProcessState = args.getOrderProcessState();
        // Same "-1" handling and index-time source as orderPayState. Both fields are written
        // together, so they are present or absent as a pair.
        if ((StringUtils.isNotBlank(orderProcessState)) && (!orderProcessState.equals("-1"))) {
            Query query = new TermQuery(new Term("orderProcessState", orderProcessState));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
