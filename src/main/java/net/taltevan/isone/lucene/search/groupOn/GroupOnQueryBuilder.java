/*
 * Turns a GroupOnSearchArgs into two search pieces: a main query that matches every document, and
 * a filter that ANDs together one required clause per criterion the caller set. buildFilter passes
 * one shared BooleanQuery through each filterBy method in turn. Each method reads its own fields
 * and skips itself while they hold their unset value: blank text, Long.MAX_VALUE for times, -1 for
 * prices, or a null or empty list. Otherwise it adds a MUST clause: an exact TermQuery, a
 * LuceneTextQuery for title and keyword, or an inclusive TermRangeQuery whose other bound may be
 * left null.
 */
package net.taltevan.isone.lucene.search.groupOn;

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

public class GroupOnQueryBuilder implements QueryBuilder {


    /**
     * Lazily created by getInstance. The builder keeps no per-search fields, and each call works
     * only on the objects it is given or creates.
     */
    private static GroupOnQueryBuilder builder;

    private GroupOnQueryBuilder() {
    }
    
    /**
     * Synchronized so that two threads racing on the first call cannot each create and store a
     * different instance; later calls return the stored one.
     */
    public static synchronized GroupOnQueryBuilder getInstance(){
        if(builder!=null){
            return builder;
        }
        builder = new GroupOnQueryBuilder();
        return builder;
    }

    @Override
    public Query buildQuery(SearchArgs searchArgs) throws Exception {
        // The cast throws ClassCastException if any other SearchArgs subtype is passed;
        // buildFilter casts the same way.
        GroupOnSearchArgs groupOnSearchArgs = (GroupOnSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static call, so whatever limit it sets is not tied to resultQuery alone.
        BooleanQuery.setMaxClauseCount(16384);

        // resultQuery was just created and nothing is added before this check, so the match-all
        // clause is always added; all narrowing of results happens in buildFilter.
        if(resultQuery.clauses().size()<=0)
        {
        	resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }

        return resultQuery;
    }

    @Override
    public Query buildFilter(SearchArgs args) throws Exception {
        GroupOnSearchArgs groupOnSearchArgs = (GroupOnSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();

        // Each filter adds at most one MUST clause, so the order of these calls changes only the
        // order of clauses, not which documents match. With no criterion set, the returned
        // BooleanQuery has no clauses.
        this.filterByTitle(groupOnSearchArgs, resultQuery);
        this.filterByKeyword(groupOnSearchArgs, resultQuery);
        this.filterById(groupOnSearchArgs, resultQuery);
        this.filterByMerchantId(groupOnSearchArgs, resultQuery);
        this.filterByColumnId(groupOnSearchArgs, resultQuery);
        this.filterByPath(groupOnSearchArgs, resultQuery);
        this.filterByPublishState(groupOnSearchArgs, resultQuery);
        this.filterByOrganizationPath(groupOnSearchArgs, resultQuery);
        this.filterByPrice(groupOnSearchArgs, resultQuery);
        this.filterByCreateTime(groupOnSearchArgs, resultQuery);
        this.filterByLastModifyTime(groupOnSearchArgs, resultQuery);
        this.filterByLastPublishTime(groupOnSearchArgs, resultQuery);
        this.filterByTimeBegin(groupOnSearchArgs, resultQuery);
        this.filterByTimeEnd(groupOnSearchArgs, resultQuery);
        this.filterBySkuId(groupOnSearchArgs, resultQuery);
        this.filterByProductId(groupOnSearchArgs, resultQuery);
        this.filterByGrouponState(groupOnSearchArgs, resultQuery);
        this.filterByGrouponStates(groupOnSearchArgs, resultQuery);

        return resultQuery;
    }
    
    /**
     * Exact match on the raw id. Null, empty or whitespace-only ids add nothing, and the value is
     * not trimmed, so surrounding spaces become part of the term.
     */
    private void filterById(GroupOnSearchArgs groupOnSearchArgs,
    		BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(groupOnSearchArgs.getId()))
        {
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.ID,groupOnSearchArgs.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
        
	}

	/**
	 * Title and keyword are passed to LuceneTextQuery on text fields, not to an exact TermQuery.
	 */
	private void filterByTitle(GroupOnSearchArgs groupOnSearchArgs,
                               BooleanQuery booleanQuery) throws Exception{
        if (StringUtils.isNotBlank(groupOnSearchArgs.getTitle())) {
            LuceneTextQuery query = new LuceneTextQuery(GroupOnSearchFields.Keyword.TITLE, groupOnSearchArgs.getTitle());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }


    private void filterByKeyword(GroupOnSearchArgs groupOnSearchArgs,
            BooleanQuery booleanQuery) throws Exception{
        // Searches the KEYWORD constant from Indexed rather than a Keyword constant.
        String keyword = groupOnSearchArgs.getKeyword();
        if (StringUtils.isNotBlank(keyword)) {
            LuceneTextQuery query = new LuceneTextQuery(GroupOnSearchFields.Indexed.KEYWORD, keyword);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * merchant id
     *
     * @param groupOnSearchArgs
     * @param booleanQuery
     */
    private void filterByMerchantId(GroupOnSearchArgs groupOnSearchArgs,
                                    BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(groupOnSearchArgs.getMerchantId())) {
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.MERCHANTID, groupOnSearchArgs.getMerchantId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOrganizationPath(GroupOnSearchArgs args,
                                    BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getOrganization())) {
            // The organization id is first turned into a path by getColumnIdPath, with
            // "rootcolumn" as the root and "/" as the separator. The resulting string, not the raw
            // id, is the exact term matched against ORGANIZATION_PATH.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getOrganization(),"rootcolumn","/");
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.ORGANIZATION_PATH, path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnId(GroupOnSearchArgs groupOnSearchArgs,
                                  BooleanQuery booleanQuery)  throws Exception{
        if(StringUtils.isNotBlank(groupOnSearchArgs.getColumnId())) {
        	Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.COLUMN_ID, groupOnSearchArgs.getColumnId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPublishState(GroupOnSearchArgs groupOnSearchArgs,
                                           BooleanQuery booleanQuery) throws Exception {
        if(StringUtils.isNotBlank(groupOnSearchArgs.getPublishState())) {
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.PUBLISH_STATE, groupOnSearchArgs.getPublishState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByPath(GroupOnSearchArgs args,
                              BooleanQuery booleanQuery)  throws Exception {
        if(StringUtils.isNotBlank(args.getPath())) {
            // Resolved the same way as in filterByOrganizationPath, but from the
            // "col_m_Promotional_002" root and matched against PATH. If both a path and an
            // organization are set, a document must match both.
            String path = IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(),"col_m_Promotional_002","/");
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.PATH, path));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreateTime(GroupOnSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        String lowTime = null;
        String hiTime = null;
        // Long.MAX_VALUE is the unset default from GroupOnSearchArgs, so it cannot serve as a real
        // bound. Example: with the begin time set and the end time left at its default, the call
        // is TermRangeQuery(CREATE_TIME, lowTime, null, true, true), an inclusive lower bound with
        // no upper value.
        if (args.getCreateBeginTime()!= Long.MAX_VALUE ){
            lowTime = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
        }
        if (args.getCreateEndTime()!= Long.MAX_VALUE ){
            hiTime =  DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
        }
        // Both bounds are inclusive, and they are the strings DateUtil.getLongDate returns, not
        // the raw millisecond values.
        if (lowTime!=null || hiTime!=null){
            TermRangeQuery range = new TermRangeQuery(GroupOnSearchFields.Numeric.CREATE_TIME, lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLastModifyTime(GroupOnSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        String lowTime = null;
        String hiTime = null;
        // Same sentinel handling as filterByCreateTime, applied to the last-modify bounds and
        // field.
        if (args.getLastModifyBeginTime()!= Long.MAX_VALUE ){
            lowTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyBeginTime()));
        }
        if (args.getLastModifyEndTime()!= Long.MAX_VALUE ){
            hiTime =  DateUtil.getLongDate(new Timestamp(args.getLastModifyEndTime()));
        }
        if (lowTime!=null || hiTime!=null){
            TermRangeQuery range = new TermRangeQuery(GroupOnSearchFields.Numeric.LAST_MODIFY_TIME, lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByLastPublishTime(GroupOnSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        String lowTime = null;
        String hiTime = null;
        // Reads the publish-state change bounds and queries LAST_MODIFY_PUBLISH_STATE_TIME;
        // otherwise it works like filterByCreateTime.
        if (args.getLastModifyPublishStateBeginTime()!= Long.MAX_VALUE ){
            lowTime = DateUtil.getLongDate(new Timestamp(args.getLastModifyPublishStateBeginTime()));
        }
        if (args.getLastModifyPublishStateEndTime()!= Long.MAX_VALUE ){
            hiTime =  DateUtil.getLongDate(new Timestamp(args.getLastModifyPublishStateEndTime()));
        }
        if (lowTime!=null || hiTime!=null){
            TermRangeQuery range = new TermRangeQuery(GroupOnSearchFields.Numeric.LAST_MODIFY_PUBLISH_STATE_TIME, lowTime, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }


    /**
     * Adds only a lower bound, on BUYTIME_BEGIN. Together with filterByTimeEnd, setting both keeps
     * documents whose buy period starts no earlier than timeBegin and ends no later than timeEnd,
     * that is, periods lying wholly inside the requested window.
     */
    private void filterByTimeBegin(GroupOnSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        String lowTime = null;
        if (args.getTimeBegin()!= Long.MAX_VALUE ){
            lowTime = DateUtil.getLongDate(new Timestamp(args.getTimeBegin()));
        }
        if (lowTime != null){
            TermRangeQuery range = new TermRangeQuery(GroupOnSearchFields.Numeric.BUYTIME_BEGIN, lowTime, null, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Adds only an upper bound, on BUYTIME_END, which is a different field from the one
     * filterByTimeBegin bounds.
     */
    private void filterByTimeEnd(GroupOnSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        String hiTime = null;
        if (args.getTimeEnd()!= Long.MAX_VALUE ){
            hiTime =  DateUtil.getLongDate(new Timestamp(args.getTimeEnd()));
        }
        if ( hiTime!=null){
            TermRangeQuery range = new TermRangeQuery(GroupOnSearchFields.Numeric.BUYTIME_END, null, hiTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Price bounds use -1 as their unset value, not Long.MAX_VALUE, so 0 is a usable lower bound.
     * Example: low 100 and high -1 give a range from padInteger(100) with a null upper value.
     * Unlike the other filters, this method declares no checked exception.
     */
    private void filterByPrice(GroupOnSearchArgs args, BooleanQuery resultQuery) {
        String lowPrice = null;
        String hiPrice = null;
        if (args.getLowTotalPrice() != -1L){
            lowPrice = FullIndexUtils.padInteger(args.getLowTotalPrice());
        }
        if (args.getHighTotalPrice() != -1L){
            hiPrice = FullIndexUtils.padInteger(args.getHighTotalPrice());
        }
        if (lowPrice!=null || hiPrice!=null){
            TermRangeQuery range = new TermRangeQuery(GroupOnSearchFields.Numeric.PRICE, lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Exact, untrimmed match on SKU_ID; blank values add nothing.
     */
    private void filterBySkuId(GroupOnSearchArgs groupOnSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(groupOnSearchArgs.getSkuId())) {
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.SKU_ID, groupOnSearchArgs.getSkuId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByProductId(GroupOnSearchArgs groupOnSearchArgs,
                               BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(groupOnSearchArgs.getProductId())) {
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.PRODUCT_ID, groupOnSearchArgs.getProductId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByGrouponState(GroupOnSearchArgs groupOnSearchArgs,
                                   BooleanQuery booleanQuery) throws Exception{
        // A single grouponState and a grouponStates list may both be given. Both clauses are MUST,
        // so a document must equal the single state and also one of the listed states.
        if(StringUtils.isNotBlank(groupOnSearchArgs.getGrouponState())) {
            Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.GROUPON_STATE, groupOnSearchArgs.getGrouponState()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Matches any of the given groupon states.
     */
    private void filterByGrouponStates(GroupOnSearchArgs groupOnSearchArgs,
                                  BooleanQuery booleanQuery) throws Exception {
        // A null or empty list adds nothing. Each state becomes a SHOULD clause in a nested query
        // that is added as MUST, so the states are alternatives to each other while the group is
        // still required alongside the other filters. For states A and B, a document with either A
        // or B passes. Duplicate entries add duplicate clauses.
        List<String> states = groupOnSearchArgs.getGrouponStates();
        if(null != states && states.size() > 0) {
            BooleanQuery booleanQuery2 = new BooleanQuery();
            for (String state : states) {
                Query query = new TermQuery(new Term(GroupOnSearchFields.Keyword.GROUPON_STATE, state));
                booleanQuery2.add(query, BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(booleanQuery2, BooleanClause.Occur.MUST);
        }
    }
}
