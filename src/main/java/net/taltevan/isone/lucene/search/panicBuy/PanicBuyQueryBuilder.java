/*
 * Turns a PanicBuySearchArgs into two search queries: buildQuery always returns a match-all query,
 * while buildFilter carries every criterion. buildFilter starts an empty BooleanQuery and passes
 * it through each filterBy method in turn. Each method reads one or two fields of the args and,
 * only when they are set, appends one MUST clause, so every set criterion must hold and unset ones
 * add nothing. Id-like fields become exact TermQuery clauses, title, merchant name and keyword
 * become LuceneTextQuery clauses, dates and prices become inclusive TermRangeQuery clauses over
 * formatted strings, and a state list becomes one nested OR. getInstance hands out one shared
 * instance.
 */
package net.taltevan.isone.lucene.search.panicBuy;

import static net.taltevan.discovery.search.client.query.BooleanClause.Occur.MUST;
import static net.taltevan.discovery.search.client.query.BooleanClause.Occur.SHOULD;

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
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.lucene.util.FullIndexUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-search state, since each build method creates a fresh BooleanQuery, so the shared
 * instance carries nothing from one search to the next.
 */
public class PanicBuyQueryBuilder implements QueryBuilder {

    private static PanicBuyQueryBuilder builder = null;

    private PanicBuyQueryBuilder() {
    }

    /**
     * Creates the instance lazily on the first call and returns the same object on every later
     * call; synchronized so two threads racing on the first call cannot each create one.
     */
    public static synchronized PanicBuyQueryBuilder getInstance() {
        if (builder != null)
            return builder;

        builder = new PanicBuyQueryBuilder();
        return builder;
    }


    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // The cast throws ClassCastException if any other SearchArgs subtype is passed in;
        // PanicBuySearchArgs.getQueryBuilder is what pairs the two.
        PanicBuySearchArgs args = (PanicBuySearchArgs) searchArgs;

        BooleanQuery resultQuery = new BooleanQuery();

        //设置BooleanQuery的BooleanClause的最大个数
        BooleanQuery.setMaxClauseCount(16384);

        // No clauses are added above, so this branch always runs and the result is a single MUST
        // MatchAllDocsQuery; the narrowing happens in buildFilter. The clause limit set just
        // before is called on the BooleanQuery class, so it applies to every BooleanQuery built
        // afterwards, not only this one.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }


    @Override
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        PanicBuySearchArgs args = (PanicBuySearchArgs) searchArgs;

        // If no criterion in args is set, this query is returned with no clauses at all.
        BooleanQuery resultQuery = new BooleanQuery();

        // Each call below appends at most one MUST clause, so their order only decides the order
        // of clauses, not which documents pass.
        filterByTitle(args, resultQuery);      //标题
        filterByKeyword(args, resultQuery); //关键字
        filterByMerchantName(args, resultQuery); //商户名称
        filterById(args, resultQuery); //根据ID
        filterByMerchantId(args, resultQuery);  //商户ID
        filterByColumnId(args, resultQuery); //根据columnId查询
        filterByOrganizationPath(args, resultQuery);  //组织结构
        filterByPath(args,resultQuery);
        filterByPublishState(args, resultQuery);
        filterByPrice(args, resultQuery);
        filterByCreateTime(args, resultQuery);
        filterByLastModifyTime(args, resultQuery);
        filterByLastPublishTime(args, resultQuery);

        filterBySkuId(args, resultQuery);
        filterByProductId(args,resultQuery);
        // This call and the next both target panicbuyState: when a single state and a list are
        // both given, a document must equal the single value and also one of the listed values.
        filterByPanicbuyState(args,resultQuery);
        filterByPanicbuyStates(args,resultQuery);
        filterByTimeBegin(args,resultQuery);
        filterByTimeEnd(args,resultQuery);

        return resultQuery;
    }

    /**
     * Exact, unanalyzed match on the id field; a null, empty or whitespace-only id adds nothing.
     */
    private void filterById(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getId())) {
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.ID, args.getId()));
            resultQuery.add(q, MUST);
        }
    }
    /**
     * Uses LuceneTextQuery rather than TermQuery, so the title goes through that query's text
     * handling against title_text instead of needing an exact whole-term match.
     */
    private void filterByTitle(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {

        if (StringUtils.isNotBlank(args.getTitle())) {
            Query q = new LuceneTextQuery(PanicBuySearchFields.Keyword.TITLE, args.getTitle());
            resultQuery.add(q, MUST);
        }
    }

    /**
     * Same text-query approach as the title, but against the Indexed.KEYWORD field.
     */
    private void filterByKeyword(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        String keyword =  args.getKeyword();
        if (StringUtils.isNotBlank(keyword)) {
            Query q = new LuceneTextQuery(PanicBuySearchFields.Indexed.KEYWORD, keyword);
            resultQuery.add(q, MUST);
        }
    }

    private void filterByMerchantName(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception{

        if (StringUtils.isNotBlank(args.getMerchantName())) {
            Query q = new LuceneTextQuery(PanicBuySearchFields.Keyword.MERCHANT_NAME, args.getMerchantName());
            resultQuery.add(q, MUST);
        }

    }

    private void filterByMerchantId(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {

        if (StringUtils.isNotBlank(args.getMerchantId())) {
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.MERCHANTID, args.getMerchantId()));
            resultQuery.add(q, MUST);
        }
    }

    private void filterByColumnId(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {

        if (StringUtils.isNotBlank(args.getColumnId())) {
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.COLUMN_ID, args.getColumnId()));
            resultQuery.add(q, MUST);
        }
    }

    /**
     * Expects an organization column id, not a path: columnService turns it into its id path, with
     * "rootcolumn" as root and "/" as separator, and that whole path is matched as one exact term.
     */
    private void filterByOrganizationPath(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getOrganization())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOrganization(), "rootcolumn", "/");
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.ORGANIZATION_PATH, path));
            resultQuery.add(q, MUST);
        }

    }

    private void filterByPublishState(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {

        if (StringUtils.isNotBlank(args.getPublishState())) {
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.PUBLISH_STATE, args.getPublishState()));
            resultQuery.add(q, MUST);
        }
    }

    /**
     * Same id-to-path lookup as the organization filter, but rooted at col_m_Promotional_001 and
     * matched against the path field.
     */
    private void filterByPath(PanicBuySearchArgs args, BooleanQuery resultQuery)
            throws Exception {
        if (StringUtils.isNotBlank(args.getPath())) {
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(), "col_m_Promotional_001", "/");
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.PATH, path));
            resultQuery.add(q, MUST);
        }
    }

    /**
     * Long.MAX_VALUE marks an unset bound, the default in PanicBuySearchArgs; each set bound, in
     * epoch milliseconds, is formatted by DateUtil.getLongDate. A missing bound stays null and
     * leaves that end of the range open. For example, with the begin set and the end still at
     * Long.MAX_VALUE, every createTime at or after the begin matches. Both ends are inclusive.
     */
    private void filterByCreateTime(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        String lowCreateTime = null;
        String highCreateTime = null;

        if (args.getCreateBeginTime() != Long.MAX_VALUE) {
            lowCreateTime = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
        }

        if (args.getCreateEndTime() != Long.MAX_VALUE) {
            highCreateTime = DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
        }

        // With neither bound set, no clause is added, rather than a range whose two ends are both
        // null.
        if (lowCreateTime != null || highCreateTime != null) {
            TermRangeQuery query = new TermRangeQuery(PanicBuySearchFields.Numeric.CREATE_TIME, lowCreateTime, highCreateTime, true, true);
            resultQuery.add(query, MUST);
        }
    }

    /**
     * Same sentinel and open-range rules as filterByCreateTime, applied to lastModifyTime.
     */
    private void filterByLastModifyTime(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        String lowModifyTime = null;
        String highModifyTime = null;

        if (args.getLastModifyBeginTime() != Long.MAX_VALUE) {
            lowModifyTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyBeginTime()));
        }

        if (args.getLastModifyEndTime() != Long.MAX_VALUE) {
            highModifyTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyEndTime()));
        }

        if (lowModifyTime != null || highModifyTime != null) {
            TermRangeQuery query = new TermRangeQuery(PanicBuySearchFields.Numeric.LAST_MODIFY_TIME, lowModifyTime, highModifyTime, true, true);
            resultQuery.add(query, MUST);
        }
    }

    /**
     * Ranges over lastModifyPublishStateTime using the lastModifyPublishState begin and end times,
     * with the same sentinel rules as filterByCreateTime.
     */
    private void filterByLastPublishTime(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        String lowModifyTime = null;
        String highModifyTime = null;

        if (args.getLastModifyPublishStateBeginTime() != Long.MAX_VALUE) {
            lowModifyTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyPublishStateBeginTime()));
        }

        if (args.getLastModifyPublishStateEndTime() != Long.MAX_VALUE) {
            highModifyTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyPublishStateEndTime()));
        }

        if (lowModifyTime != null || highModifyTime != null) {
            TermRangeQuery query = new TermRangeQuery(PanicBuySearchFields.Numeric.LAST_MODIFY_PUBLISH_STATE_TIME, lowModifyTime, highModifyTime, true, true);
            resultQuery.add(query, MUST);
        }
    }

    /**
     * Here -1 is the unset marker, so 0 is a real bound. Each set price is turned into a string by
     * FullIndexUtils.padInteger to serve as a term range bound, so the indexed values must be
     * written the same way for the comparison to line up. For example, low 100 and high -1 give an
     * inclusive range from padded 100 with no upper end.
     */
    private void filterByPrice(PanicBuySearchArgs args, BooleanQuery resultQuery) {
        String lowTotalPrice = null;
        String highTotalPrice = null;

        if (args.getLowTotalPrice() != -1) {
            lowTotalPrice = FullIndexUtils.padInteger(args.getLowTotalPrice());
        }
        if (args.getHighTotalPrice() != -1) {
            highTotalPrice = FullIndexUtils.padInteger(args.getHighTotalPrice());
        }

        if (lowTotalPrice != null || highTotalPrice != null) {
            TermRangeQuery tq = new TermRangeQuery(PanicBuySearchFields.Numeric.PRICE, lowTotalPrice, highTotalPrice, true, true);
            resultQuery.add(tq, MUST);
        }

    }

    private void filterBySkuId(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {

        if (StringUtils.isNotBlank(args.getSkuId())) {
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.SKU_ID, args.getSkuId()));
            resultQuery.add(q, MUST);
        }
    }

    private void filterByProductId(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {

        if (StringUtils.isNotBlank(args.getProductId())) {
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.PRODUCT_ID, args.getProductId()));
            resultQuery.add(q, MUST);
        }
    }

    private void filterByPanicbuyState(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {

        if (StringUtils.isNotBlank(args.getPanicbuyState())) {
            Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.PANICBUY_STATE, args.getPanicbuyState()));
            resultQuery.add(q, MUST);
        }
    }

    /**
     * Builds one nested BooleanQuery with a SHOULD clause per listed state and adds it as a single
     * MUST, so the list acts as an OR inside the overall AND. For example, ["a", "b"] requires
     * panicbuyState a or b. A null or empty list adds nothing.
     */
    private void filterByPanicbuyStates(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        List<String> lsAllState = args.getPanicbuyStates();
        if((null != lsAllState)&&(lsAllState.size()>0)){
            BooleanQuery booleanQuery = new BooleanQuery();
            for(String strTempState :lsAllState){
                Query q = new TermQuery(new Term(PanicBuySearchFields.Keyword.PANICBUY_STATE, strTempState));
                booleanQuery.add(q, SHOULD);
            }
            resultQuery.add(booleanQuery, MUST);
        }

    }

    /**
     * Sets only a lower bound on buyTimeBegin: once timeBegin is set, a document passes when its
     * begin time is at or after it.
     */
    private void filterByTimeBegin(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        String lowTime = null;

        if (args.getTimeBegin() != Long.MAX_VALUE) {
            lowTime = DateUtil.getLongDate(new Timestamp(args.getTimeBegin()));
        }


        if (lowTime != null) {

            TermRangeQuery query = new TermRangeQuery(PanicBuySearchFields.Numeric.BUYTIME_BEGIN, lowTime, null, true, true);
            resultQuery.add(query, MUST);
        }
    }

    /**
     * Sets only an upper bound on buyTimeEnd; together with filterByTimeBegin, this keeps
     * documents whose whole begin-to-end span lies inside the requested window.
     */
    private void filterByTimeEnd(PanicBuySearchArgs args, BooleanQuery resultQuery) throws Exception {
        String hightTime = null;

        if (args.getTimeEnd() != Long.MAX_VALUE) {
            hightTime = DateUtil.getLongDate(new Timestamp(args.getTimeEnd()));
        }

        if (hightTime != null) {
            TermRangeQuery query = new TermRangeQuery(PanicBuySearchFields.Numeric.BUYTIME_END, null, hightTime, true, true);
            resultQuery.add(query, MUST);
        }
    }



}
