/*
 * Translates AuctionSearchArgs into query objects for the auction index that
 * AuctionDocumentBuilder fills. buildQuery returns a query matching all documents, so the
 * selection happens in buildFilter, which runs a fixed list of filter methods that each append
 * clauses to one shared BooleanQuery when their argument is set. Unset arguments are marked by
 * blank strings, -1 for prices and Long.MAX_VALUE for times. Text fields use analysed
 * LuceneTextQuery matches, ids and states use exact TermQuery matches, and prices and times become
 * inclusive string ranges that may be open on one side. The builder keeps no per-search state and
 * is a lazily created singleton.
 */
package net.taltevan.isone.lucene.search.auction;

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
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class AuctionQueryBuilder implements QueryBuilder {
    /**
     * Set once by getInstance and then returned on every later call.
     */
    private static AuctionQueryBuilder builder;

    private AuctionQueryBuilder() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized AuctionQueryBuilder getInstance() {
        if (builder != null)
            return builder;
        builder = new AuctionQueryBuilder();
        return builder;
    }


    @Override
    public Query buildQuery(SearchArgs jAuctionSearchArgs) throws Exception {
        AuctionSearchArgs auctionSearchArgs = (AuctionSearchArgs) jAuctionSearchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // The limit is set through the class, so it applies to every BooleanQuery and is set again
        // on each call.
        BooleanQuery.setMaxClauseCount(16384);
        // A new query has no clauses yet, so this always adds the match-all clause and the result
        // selects every document.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    /**
     * Every filter adds either nothing or a MUST or MUST_NOT clause to the same query, so their
     * order does not change the result. filterByIsDelete always adds one, so even empty args
     * produce a non-empty filter that at least rejects isDelete "true".
     */
    public Query buildFilter(SearchArgs args) throws Exception {
        AuctionSearchArgs auctionSearchArgs = (AuctionSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();

        filterByTitle(auctionSearchArgs, resultQuery);
        filterByKeyword(auctionSearchArgs, resultQuery);
        filterById(auctionSearchArgs, resultQuery);
        filterByMerchantId(auctionSearchArgs, resultQuery);
        filterByColumnId(auctionSearchArgs, resultQuery);
        filterByPath(auctionSearchArgs, resultQuery);
        filterByPublishState(auctionSearchArgs, resultQuery);
        filterByOrganizationPath(auctionSearchArgs, resultQuery);
        filterByPrice(auctionSearchArgs, resultQuery);
        filterByCreateTime(auctionSearchArgs, resultQuery);
        filterByLastModifyTime(auctionSearchArgs, resultQuery);
        filterByLastPublishTime(auctionSearchArgs, resultQuery);
        filterByTimeBegin(auctionSearchArgs, resultQuery);
        filterByTimeEnd(auctionSearchArgs, resultQuery);
        filterByProductId(auctionSearchArgs, resultQuery);
        filterByAuctionState(auctionSearchArgs, resultQuery);
        filterByAuctionStates(auctionSearchArgs, resultQuery);
        filterByStartPrice(auctionSearchArgs, resultQuery);
        filterByCappedPrice(auctionSearchArgs, resultQuery);
        filterByIsDelete( auctionSearchArgs, resultQuery);
        return resultQuery;
    }

    private void filterByIsDelete(AuctionSearchArgs auctionSearchArgs, BooleanQuery booleanQuery) throws Exception {
        // A given isDelete value must match exactly; a blank one only excludes documents marked
        // "true", which keeps those the document builder defaulted to "false".
        if (StringUtils.isNotBlank(auctionSearchArgs.getIsDelete())) {
            Query query = new TermQuery(new Term("isDelete", auctionSearchArgs.getIsDelete()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
        else
        {
            Query query = new TermQuery(new Term("isDelete", "true"));
            booleanQuery.add(query, BooleanClause.Occur.MUST_NOT);
        }
    }


    /**
     * -1 leaves a bound unset, and a null bound leaves that side of the range open, so low 100
     * with high -1 gives the inclusive range from the padded 100 upward. The range compares
     * strings, so the bounds must be padded with the same FullIndexUtils.padInteger the document
     * builder uses.
     */
    private void filterByStartPrice(AuctionSearchArgs args, BooleanQuery resultQuery) throws Exception {

        String lowPrice = null;
        String hiPrice = null;
        if (args.getStartPriceLow() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getStartPriceLow());
        }

        if (args.getStartPriceHigh() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getStartPriceHigh());
        }

        // No clause is added when both bounds are unset, so an absent price filter does not
        // exclude anything.
        if ((lowPrice != null) || (hiPrice != null)) {
            TermRangeQuery range = new TermRangeQuery("startPrice", lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }

    }


    /**
     * Works like filterByStartPrice, on the cappedPrice field and its own low and high arguments.
     */
    private void filterByCappedPrice(AuctionSearchArgs args, BooleanQuery resultQuery) throws Exception {

        String lowPrice = null;
        String hiPrice = null;
        if (args.getCappedPriceLow() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getCappedPriceLow());
        }

        if (args.getCappedPriceHigh() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getCappedPriceHigh());
        }

        if ((lowPrice != null) || (hiPrice != null)) {
            TermRangeQuery range = new TermRangeQuery("cappedPrice", lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }

    }


    /**
     * Exact term match, so the id must be given in full, prefix included, as the document builder
     * stores it.
     */
    private void filterById(AuctionSearchArgs auctionSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(auctionSearchArgs.getId())) {
            Query query = new TermQuery(new Term("id", auctionSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The title is matched as analysed text on title_text, not as an exact term.
     */
    private void filterByTitle(AuctionSearchArgs auctionSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(auctionSearchArgs.getTitle())) {
            LuceneTextQuery query = new LuceneTextQuery("title_text", auctionSearchArgs.getTitle());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    /**
     * keyword_text holds the id, merchant name, title, product name and productId, so one keyword
     * can match any of them.
     */
    private void filterByKeyword(AuctionSearchArgs auctionSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String keyword=auctionSearchArgs.getKeyword();
        if (StringUtils.isNotBlank(keyword)) {
            LuceneTextQuery query = new LuceneTextQuery("keyword_text",keyword);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }

    }

    private void filterByMerchantId(AuctionSearchArgs auctionSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(auctionSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term("merchantId", auctionSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The organization column id is turned into its full path from "rootcolumn" and matched
     * exactly. Because the document builder stores the merchant's path and every prefix of it,
     * choosing a parent column also matches auctions whose merchant sits in a sub-column.
     */
    private void filterByOrganizationPath(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getOrganization())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOrganization(), "rootcolumn", "/");
            Query query = new TermQuery(new Term("organizationPath_multiValued", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnId(AuctionSearchArgs auctionSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(auctionSearchArgs.getColumnId())) {
            Query query = new TermQuery(new Term("columnId", auctionSearchArgs.getColumnId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPublishState(AuctionSearchArgs auctionSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(auctionSearchArgs.getPublishState())) {
            Query query = new TermQuery(new Term("publishState", auctionSearchArgs.getPublishState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Resolves the column path from a different root than the organization filter and matches it
     * exactly against path_multiValued.
     */
    private void filterByPath(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getPath())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(), "col_m_Promotional_002", "/");
            Query query = new TermQuery(new Term("path_multiValued", path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Long.MAX_VALUE marks an unset bound. Each set bound is formatted with DateUtil.getLongDate
     * and compared as a string against createTime, and either side may stay open.
     */
    private void filterByCreateTime(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {

        String lowTime = null;
        String hiTime = null;

        if (args.getCreateBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getCreateBeginTime()));
        }

        if (args.getCreateEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getCreateEndTime()));
        }

        // The range is added only when at least one bound is set; an inclusive range needs both
        // ends reached, so a time equal to a bound still matches.
        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("createTime", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }

    /**
     * Same pattern as filterByCreateTime, applied to the lastModifyTime field.
     */
    private void filterByLastModifyTime(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {

        String lowTime = null;
        String hiTime = null;

        if (args.getLastModifyBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getLastModifyBeginTime()));
        }

        if (args.getLastModifyEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getLastModifyEndTime()));
        }

        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("lastModifyTime", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }


    /**
     * Same pattern, using the publish-state change times against lastModifyPublishStateTime.
     */
    private void filterByLastPublishTime(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {

        String lowTime = null;
        String hiTime = null;

        if (args.getLastModifyPublishStateBeginTime() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getLastModifyPublishStateBeginTime()));
        }

        if (args.getLastModifyPublishStateEndTime() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getLastModifyPublishStateEndTime()));
        }

        if (lowTime != null || hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("lastModifyPublishStateTime", lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }

    /**
     * Only a lower bound on buyTimeBegin, so this keeps auctions starting at or after the given
     * time. Documents without a buyTimeBegin field do not fall in the range and are left out.
     */
    private void filterByTimeBegin(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {

        String lowTime = null;


        if (args.getTimeBegin() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getTimeBegin()));
        }

        if (lowTime != null) {
            TermRangeQuery range = new TermRangeQuery("buyTimeBegin", lowTime, null, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }

    /**
     * Only an upper bound on buyTimeEnd, so this keeps auctions ending at or before the given
     * time. Together with filterByTimeBegin it keeps auctions whose whole buy window lies inside
     * the two times.
     */
    private void filterByTimeEnd(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {

        String hiTime = null;

        if (args.getTimeEnd() != Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new java.sql.Timestamp(args.getTimeEnd()));
        }

        if (hiTime != null) {
            TermRangeQuery range = new TermRangeQuery("buyTimeEnd", null, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Same -1 convention as the other price filters, here with the total-price arguments on the
     * "price" field.
     */
    private void filterByPrice(AuctionSearchArgs args, BooleanQuery resultQuery) {

        String lowPrice = null;
        String hiPrice = null;

        if (args.getLowTotalPrice() != -1) {
            lowPrice = FullIndexUtils.padInteger(args.getLowTotalPrice());
        }

        if (args.getHighTotalPrice() != -1) {
            hiPrice = FullIndexUtils.padInteger(args.getHighTotalPrice());
        }

        if ((lowPrice != null) || (hiPrice != null)) {
            TermRangeQuery range = new TermRangeQuery("price", lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByProductId(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getProductId())) {
            Query query = new TermQuery(new Term("productId", args.getProductId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact match on one state, such as "1", "0" or "-1", the values the document builder writes.
     * When both this and filterByAuctionStates are used, a document must satisfy both.
     */
    private void filterByAuctionState(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getAuctionState())) {
            Query query = new TermQuery(new Term("auctionState", args.getAuctionState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * The listed states are joined as SHOULD clauses inside one MUST clause, so at least one must
     * match; ["0", "1"] keeps running and not-yet-started auctions. A null or empty list adds
     * nothing.
     */
    private void filterByAuctionStates(AuctionSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        List<String> states = args.getAuctionStates();

        if (null != states && states.size() > 0) {
            BooleanQuery booleanQuery2 = new BooleanQuery();
            for (String state : states) {
                Query query = new TermQuery(new Term("auctionState", state));
                booleanQuery2.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(booleanQuery2, BooleanClause.Occur.MUST);
        }
    }

}
