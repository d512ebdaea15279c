/*
 * Turns ArrangeSearchArgs into a BooleanQuery over the fields that ArrangeDocumentBuilder writes.
 * Each filterBy method adds at most one MUST clause, and only when its argument is set: strings
 * must be non-blank, date and time bounds must differ from Long.MAX_VALUE, and price bounds must
 * differ from -1. buildQuery applies the id, name, keyword, state and range filters and falls back
 * to match-all. buildFilter applies the same filters plus the exact merchant, room, movie, cinema
 * and play-date filters, with no fallback. Callers share one instance obtained from getInstance.
 */
package net.taltevan.isone.lucene.search.movie.arrange;

import java.sql.Timestamp;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.query.TermRangeQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.column.IColumnService;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

public class ArrangeQueryBuilder implements QueryBuilder {

    IColumnService columnService = IsoneBaseEngine.columnService;

    /**
     * Private so that instances come only from getInstance.
     */
    private ArrangeQueryBuilder() {

    }

    /**
     * Every clause is MUST, so all given criteria must hold at once; args that are not an
     * ArrangeSearchArgs fail at the cast below.
     */
    public Query buildQuery(SearchArgs args) throws Exception {
        BooleanQuery resultQuery = new BooleanQuery();
        // The limit is set through the class, so it applies to every BooleanQuery in the process,
        // including the one built by buildFilter.
        BooleanQuery.setMaxClauseCount(16384);

        ArrangeSearchArgs arrangeSearchArgs = (ArrangeSearchArgs)args;

        filterById(arrangeSearchArgs, resultQuery);
        filterByCinemaName(arrangeSearchArgs, resultQuery);
        filterByMovieName(arrangeSearchArgs, resultQuery);
        filterByScreenName(arrangeSearchArgs, resultQuery);
        filterByKeyword(arrangeSearchArgs, resultQuery);
        filterByPublishState(arrangeSearchArgs, resultQuery);
        filterByShowDate(arrangeSearchArgs, resultQuery);
        filterByShowTime(arrangeSearchArgs, resultQuery);
        filterByPrice(arrangeSearchArgs, resultQuery);

        // With no criteria set, the query becomes match-all, so empty args return every arrange
        // document.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    /**
     * Unlike buildQuery, this adds no match-all clause, so empty args return a BooleanQuery with
     * no clauses.
     */
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        ArrangeSearchArgs arrangeSearchArgs = (ArrangeSearchArgs)searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();

        filterById(arrangeSearchArgs, resultQuery);
        // 以下过滤字段
        filterByMerchantId(arrangeSearchArgs, resultQuery);
        filterByRoomId(arrangeSearchArgs, resultQuery);
        filterByMovieId(arrangeSearchArgs, resultQuery);
        filterByCinemaId(arrangeSearchArgs, resultQuery);
        filterByPlayDate(arrangeSearchArgs, resultQuery);
        // 以下为常用查询字段
        filterByCinemaName(arrangeSearchArgs, resultQuery);
        filterByMovieName(arrangeSearchArgs, resultQuery);
        filterByScreenName(arrangeSearchArgs, resultQuery);
        filterByKeyword(arrangeSearchArgs, resultQuery);
        filterByPublishState(arrangeSearchArgs, resultQuery);
        filterByShowDate(arrangeSearchArgs, resultQuery);
        filterByShowTime(arrangeSearchArgs, resultQuery);
        filterByPrice(arrangeSearchArgs, resultQuery);

        return resultQuery;
    }

    private static ArrangeQueryBuilder builder;
    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public synchronized static ArrangeQueryBuilder getInstance() {
        if (builder!=null) return builder;
        builder = new ArrangeQueryBuilder();
        return builder;
    }

    /**
     * Exact term match on the stored id, for example "arg_1".
     */
    private void filterById(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getId())) {
            Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term(
                    ArrangeSearchFields.Keyword.ID, arrangeSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMerchantId(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term(
                    ArrangeSearchFields.Keyword.MERCHANT_ID, arrangeSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByRoomId(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getRoomId())) {
            Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term(
                    ArrangeSearchFields.Keyword.ROOM_ID, arrangeSearchArgs.getRoomId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMovieId(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getMovieId())) {
            Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term(
                    ArrangeSearchFields.Keyword.MOVIE_ID, arrangeSearchArgs.getMovieId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCinemaId(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getCinemaId())) {
            Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term(
                    ArrangeSearchFields.Keyword.CINEMA_ID, arrangeSearchArgs.getCinemaId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Matches PLAYDATE as an exact term; the builder indexed it without dashes, so a dashed
     * argument finds nothing.
     */
    private void filterByPlayDate(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getPlayDate())) {
            Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term(
                    ArrangeSearchFields.Keyword.PLAYDATE, arrangeSearchArgs.getPlayDate()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Names are matched with LuceneTextQuery rather than an exact TermQuery, unlike the id fields.
     */
    private void filterByCinemaName(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getCinemaName())) {
            LuceneTextQuery query = new LuceneTextQuery(ArrangeSearchFields.Keyword.CINEMANAME, arrangeSearchArgs.getCinemaName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByMovieName(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getMovieName())) {
            LuceneTextQuery query = new LuceneTextQuery(ArrangeSearchFields.Keyword.MOVIENAME, arrangeSearchArgs.getMovieName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByScreenName(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getScreenName())) {
            LuceneTextQuery query = new LuceneTextQuery(ArrangeSearchFields.Keyword.SCREENNAME, arrangeSearchArgs.getScreenName());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByKeyword(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getKeyword())) {
            LuceneTextQuery query = new LuceneTextQuery(ArrangeSearchFields.Indexed.KEYWORD, arrangeSearchArgs.getKeyword());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Goes through LuceneTextQuery like the name filters, not through an exact TermQuery.
     */
    private void filterByPublishState(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(arrangeSearchArgs.getPublishState())) {
            LuceneTextQuery query = new LuceneTextQuery(ArrangeSearchFields.Keyword.PUBLISH_STATE, arrangeSearchArgs.getPublishState());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Long.MAX_VALUE marks an unset bound and leaves that side null, giving an open-ended range;
     * set bounds are inclusive. Example: begin set and end MAX_VALUE gives [getLongDate(begin),
     * open].
     */
    private void filterByShowDate(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String lowDate = null, hiDate = null;
        if (arrangeSearchArgs.getDateBeginTime()!=Long.MAX_VALUE) {
            lowDate = DateUtil.getLongDate(new Timestamp(arrangeSearchArgs.getDateBeginTime()));
        }
        if (arrangeSearchArgs.getDateEndTime()!=Long.MAX_VALUE) {
            hiDate = DateUtil.getLongDate(new Timestamp(arrangeSearchArgs.getDateEndTime()));
        }

        if (lowDate!=null || hiDate!=null) {
            TermRangeQuery range = new TermRangeQuery(ArrangeSearchFields.Numeric.SHOW_DATE, lowDate, hiDate, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Uses the separate timeBegin and timeEnd arguments, with the same Long.MAX_VALUE sentinel,
     * inclusive ends and open sides as filterByShowDate.
     */
    private void filterByShowTime(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String lowTime = null, hiTime = null;
        if (arrangeSearchArgs.getTimeBeginTime()!=Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(arrangeSearchArgs.getTimeBeginTime()));
        }
        if (arrangeSearchArgs.getTimeEndTime()!=Long.MAX_VALUE) {
            hiTime = DateUtil.getLongDate(new Timestamp(arrangeSearchArgs.getTimeEndTime()));
        }

        if (lowTime!=null || hiTime!=null) {
            TermRangeQuery range = new TermRangeQuery(ArrangeSearchFields.Numeric.SHOW_TIME, lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * -1 marks an unset bound, so 0 remains a usable lower price. Example: low 50 and high -1
     * gives the range from padInteger(50) upward with no upper end.
     */
    private void filterByPrice(ArrangeSearchArgs arrangeSearchArgs, BooleanQuery booleanQuery) throws Exception {
        String lowPrice = null, hiPrice = null;
        if (arrangeSearchArgs.getLowTotalPrice()!=-1) {
            lowPrice = FullIndexUtils.padInteger(arrangeSearchArgs.getLowTotalPrice());
        }
        if (arrangeSearchArgs.getHighTotalPrice()!=-1) {
            hiPrice = FullIndexUtils.padInteger(arrangeSearchArgs.getHighTotalPrice());
        }

        if (lowPrice!=null || hiPrice!=null) {
            TermRangeQuery range = new TermRangeQuery(ArrangeSearchFields.Numeric.PRICE, lowPrice, hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }
}
