/*
 * Translates ProductLedgerLogSearchArgs into search-client queries over the fields that the
 * document builder writes. buildQuery holds only the free-text keyword clause and falls back to
 * match-all when there is none. buildFilter joins one MUST clause for each non-blank argument:
 * exact terms for ids and codes, a text query for the name, and an inclusive range for createTime.
 * A single shared instance is handed out by getInstance. It holds no per-search state, because
 * each call builds a fresh BooleanQuery.
 */
package net.taltevan.isone.lucene.search.productledgerlog;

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

public class ProductLedgerLogQueryBuilder implements QueryBuilder {

    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static ProductLedgerLogQueryBuilder builder;

    private ProductLedgerLogQueryBuilder() {

    }

    /**
     * The method is synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized ProductLedgerLogQueryBuilder getInstance() {

        if (builder != null) {
            return builder;
        }

        builder = new ProductLedgerLogQueryBuilder();

        return builder;
    }

    public Query buildQuery(SearchArgs productSearchArgs) throws Exception {

        // Any other SearchArgs subtype fails here with ClassCastException; buildFilter makes the
        // same cast.
        ProductLedgerLogSearchArgs searchArgs = (ProductLedgerLogSearchArgs) productSearchArgs;

        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static call, so the 16384 (16 * 1024) clause limit applies at class level
        // rather than just to this query, and it is set again on every call.
        BooleanQuery.setMaxClauseCount(16 * 1024);
        filterByKeyword(searchArgs, resultQuery);

        // With no keyword the query would be empty. Match-all makes every document a candidate,
        // and buildFilter then does the narrowing.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    /**
     * Every clause is MUST, so the call order only affects clause order. With all arguments blank,
     * the query comes back with no clauses, because there is no match-all fallback here.
     */
    public Query buildFilter(SearchArgs args) throws Exception {

        ProductLedgerLogSearchArgs searchArgs = (ProductLedgerLogSearchArgs) args;

        BooleanQuery resultQuery = new BooleanQuery();
        filterById(searchArgs, resultQuery);
        filterByName(searchArgs, resultQuery);
        filterByProductId(searchArgs, resultQuery);
        filterBySkuId(searchArgs, resultQuery);
        filterByType(searchArgs, resultQuery);
        filterByOrderAliasCode(searchArgs, resultQuery);
        filterByMerchantId(searchArgs, resultQuery);
        filterByColumnId(searchArgs, resultQuery);
        filterByCreateTime(searchArgs, resultQuery);
        filterByErpCode(searchArgs, resultQuery);
        filterByBarcode(searchArgs, resultQuery);
        filterByIsOver(searchArgs, resultQuery);
        filterByIsNew(searchArgs, resultQuery);

        return resultQuery;
    }

    private void filterById(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {

        // Blank means null, empty or whitespace only, and leaves the field unconstrained. Every
        // filter below follows the same rule.
        if (!StringUtils.isBlank(productSearchArgs.getId())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.ID, productSearchArgs.getId()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery)
            throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getMerchantId())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.MERCHANTID,
                    productSearchArgs.getMerchantId()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByName(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getName())) {

            // The name uses LuceneTextQuery against name_text, unlike the exact TermQuery used for
            // ids and codes.
            LuceneTextQuery query = new LuceneTextQuery(ProductLedgerLogSearchFields.Keyword.NAME, productSearchArgs.getName());

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnId(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery)
            throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getColumnId())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.COLUMN_ID,
                    productSearchArgs.getColumnId()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrderAliasCode(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery)
            throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getOrderAliasCode())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.ORDER_ALIAS_CODE,
                    productSearchArgs.getOrderAliasCode()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByProductId(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery)
            throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getProductId())) {
            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.PRODUCT_ID,
                    productSearchArgs.getProductId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterBySkuId(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getSkuId())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.SKU_ID, productSearchArgs
                    .getSkuId()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByType(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getType())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.TYPE, productSearchArgs.getType()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByKeyword(ProductLedgerLogSearchArgs args, BooleanQuery booleanQuery) throws Exception {

        if (!StringUtils.isBlank(args.getKeyword())) {

            // Matched as text against the pipe-joined keyword_text value built by the document
            // builder.
            LuceneTextQuery query = new LuceneTextQuery(ProductLedgerLogSearchFields.Indexed.KEYWORD, args.getKeyword());

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MAX_VALUE marks an unset bound. With the begin time set and the end left at MAX_VALUE,
     * lowPrice is the formatted begin time and hiPrice stays null, giving an open-ended range from
     * the begin time upward. Both ends are inclusive.
     */
    private void filterByCreateTime(ProductLedgerLogSearchArgs cargs, BooleanQuery booleanQuery) throws Exception {

        String lowPrice = null;
        String hiPrice = null;

        if (cargs.getCreateBeginTime() != Long.MAX_VALUE) {
            lowPrice = DateUtil.getLongDate(new Timestamp(cargs.getCreateBeginTime()));
        }

        if (cargs.getCreateEndTime() != Long.MAX_VALUE) {
            hiPrice = DateUtil.getLongDate(new Timestamp(cargs.getCreateEndTime()));
        }

        // The range clause is added only if at least one bound was set.
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery(ProductLedgerLogSearchFields.Numeric.CREATE_TIME, lowPrice,
                    hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByErpCode(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery)
            throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getErpCode())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.ERP_CODE, productSearchArgs
                    .getErpCode()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByBarcode(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery)
            throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getBarcode())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.BARCODE, productSearchArgs
                    .getBarcode()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsOver(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery)
            throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getIsOver())) {

            // isOver and isNew are compared as exact strings, just as the document builder copied
            // them from the log.
            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.IS_OVER, productSearchArgs
                    .getIsOver()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsNew(ProductLedgerLogSearchArgs productSearchArgs, BooleanQuery booleanQuery) throws Exception {

        if (!StringUtils.isBlank(productSearchArgs.getIsNew())) {

            Query query = new TermQuery(new Term(ProductLedgerLogSearchFields.Keyword.IS_NEW, productSearchArgs
                    .getIsNew()));

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

}
