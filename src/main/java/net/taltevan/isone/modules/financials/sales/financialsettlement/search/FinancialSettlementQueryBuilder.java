/*
 * Turns FinancialSettlementSearchArgs into queries over the fields that
 * FinancialSettlementDocumentBuilder writes. buildQuery uses only the id, while buildFilter also
 * adds pay price, create time, pay time, seller, period, notification and status. Every clause is
 * MUST, so a document has to meet each criterion given. Each filter adds a clause only when its
 * argument differs from its unset sentinel: a blank string, -1 for prices, or Long.MIN_VALUE and
 * Long.MAX_VALUE for date bounds. When no clause results, a match-all query stands in, so an empty
 * search returns every document.
 */
package net.taltevan.isone.modules.financials.sales.financialsettlement.search;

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
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FinancialSettlementQueryBuilder implements QueryBuilder {

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still share one
     * instance.
     */
    private static FinancialSettlementQueryBuilder builder;

    private Log log = LogFactory.getLog(FinancialSettlementQueryBuilder.class);

    private FinancialSettlementQueryBuilder() {

    }

    public static synchronized FinancialSettlementQueryBuilder getInstance() {
        if (builder != null) {
            return builder;
        }
        builder = new FinancialSettlementQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs searchArgs) throws Exception {

        // Any other SearchArgs type fails here with a ClassCastException.
        FinancialSettlementSearchArgs varSearchArgs = (FinancialSettlementSearchArgs) searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();
        // A class-level setting called on BooleanQuery itself, reapplied on every build.
        BooleanQuery.setMaxClauseCount(16*1024);

        filterById(varSearchArgs,resultQuery);

        // Without this, an empty BooleanQuery would be returned; match-all makes "no criteria"
        // mean every document.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        log.info(resultQuery.toString());
        return resultQuery;
    }

    public Query buildFilter(SearchArgs searchArgs) throws Exception {

        BooleanQuery resultQuery = new BooleanQuery();
        BooleanQuery.setMaxClauseCount(16*1024);
        FinancialSettlementSearchArgs docSearchArgs = (FinancialSettlementSearchArgs) searchArgs;

        filterById(docSearchArgs,resultQuery);

        filterByTotalPayPrice(docSearchArgs, resultQuery);
        filterByCreateTime(docSearchArgs, resultQuery);
        filterByPayTime(docSearchArgs, resultQuery);
        filterBySellerId(docSearchArgs, resultQuery);
        filterByPeriod(docSearchArgs, resultQuery);
        filterByNotification(docSearchArgs, resultQuery);
        filterByStatus(docSearchArgs, resultQuery);

        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    private void filterById(FinancialSettlementSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(searchArgs.getId())){
            // An exact term match, so the full stored id, "fs_" prefix included, is needed.
            Query query = new TermQuery(new Term("id", searchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
    /**
     * 按折后实付金额查询
     */
    private void filterByTotalPayPrice(FinancialSettlementSearchArgs args, BooleanQuery resultQuery) {
        String payMax = null;
        String payMin = null;
        // -1 marks an unset bound, e.g. payMin 100 with payMax -1 builds a range from the padded
        // 100 with a null upper bound.
        if (args.getPayMax() != -1) {
            payMax = FullIndexUtils.padInteger(args.getPayMax());
        }
        if (args.getPayMin() != -1) {
            payMin = FullIndexUtils.padInteger(args.getPayMin());
        }

        if (payMax != null || payMin != null) {
            // Both bounds are inclusive, and they are padded the same way as the indexed
            // totalPayPrice.
            TermRangeQuery range = new TermRangeQuery("totalPayPrice", payMin, payMax, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 按创建日期查询
     */
    private void filterByCreateTime(FinancialSettlementSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // The clause is added when either bound is set, e.g. only a begin date gives a formatted
        // low and a null high.
        if (args.getCreateBeginDate() != Long.MIN_VALUE || args.getCreateEndDate() != Long.MAX_VALUE) {
            if (args.getCreateBeginDate() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getCreateBeginDate()));
            }
            if (args.getCreateEndDate() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getCreateEndDate()));
            }
            TermRangeQuery range = new TermRangeQuery("createTime", low, high, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }

    /**
     * 按支付日期查询
     */
    private void filterByPayTime(FinancialSettlementSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        String low = null;
        String high = null;
        // Unlike create time, the begin and end dates each get their own MUST range. The begin
        // date is matched on BEGIN_PAY_TIME with a null high. When both are set, the END_PAY_TIME
        // range uses the begin date's low together with the end date's high.
        if (args.getPayBeginDate() != Long.MIN_VALUE || args.getPayEndDate() != Long.MAX_VALUE) {
            if (args.getPayBeginDate() != Long.MIN_VALUE) {
                low = DateUtil.getLongDate(new Timestamp(args.getPayBeginDate()));
                TermRangeQuery range = new TermRangeQuery(FinancialSettlementSearchFields.Indexed.BEGIN_PAY_TIME, low, high, true, true);
                booleanQuery.add(range, BooleanClause.Occur.MUST);
            }
            if (args.getPayEndDate() != Long.MAX_VALUE) {
                high = DateUtil.getLongDate(new Timestamp(args.getPayEndDate()));
                TermRangeQuery range = new TermRangeQuery(FinancialSettlementSearchFields.Indexed.END_PAY_TIME, low, high, true, true);
                booleanQuery.add(range, BooleanClause.Occur.MUST);
            }
        }
    }

    /**
     * 按填写的商户号查询
     */
    private void filterBySellerId(FinancialSettlementSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getSellerId())) {
            // Documents saved without a seller were indexed with sellerId "", so a non-blank
            // search never matches them.
            Query query = new TermQuery(new Term("sellerId", searchArgs.getSellerId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 按商家结算期查询
     */
    private void filterByPeriod(FinancialSettlementSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getFinancialSettlementPeriod())) {
            // An exact match on the period string as stored.
            Query query = new TermQuery(new Term(FinancialSettlementSearchFields.Indexed.FINANCIAL_SETTLEMENT_PERIOD, searchArgs.getFinancialSettlementPeriod()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByNotification(FinancialSettlementSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getNotification())) {
            // An exact match on the notification string as stored.
            Query query = new TermQuery(new Term(FinancialSettlementSearchFields.Indexed.FINANCIAL_SETTLEMENT_NOTIFICATION, searchArgs.getNotification()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByStatus(FinancialSettlementSearchArgs searchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(searchArgs.getFinancialSettlementStatus())) {
            // An exact match on the status string as stored; a blank status adds no clause.
            Query query = new TermQuery(new Term(FinancialSettlementSearchFields.Indexed.FINANCIAL_SETTLEMENT_STATUS, searchArgs.getFinancialSettlementStatus()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }
}
