/*
 * Turns SaasMerchantInfoSearchArgs into a boolean query over the merchant index. buildQuery casts
 * the arguments and runs each filterBy method, and each adds a MUST clause only when its argument
 * is set, so all given conditions must hold together. When none applies, a MatchAllDocsQuery is
 * added so the search returns every merchant. buildFilter always returns a BooleanQuery with no
 * clauses. One shared instance is handed out through getInstance.
 */
package net.taltevan.isone.lucene.search.saasMerchantInfo;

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

public class SaasMerchantInfoQueryBuilder implements QueryBuilder {
    /**
     * Created lazily on the first getInstance call and then reused; the builder keeps no
     * per-search state.
     */
    private static SaasMerchantInfoQueryBuilder builder;

    private SaasMerchantInfoQueryBuilder() {

    }

    /**
     * Synchronized so threads racing on the first call cannot each create an instance.
     */
    public static synchronized SaasMerchantInfoQueryBuilder getInstance() {
        if (null != builder) {
            return builder;
        }
        builder = new SaasMerchantInfoQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs searchArgs) throws Exception {

        // Passing any other SearchArgs type fails here with a ClassCastException.
        SaasMerchantInfoSearchArgs cargs = (SaasMerchantInfoSearchArgs)searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Set through a static setter on every build, before any clause is added.
        BooleanQuery.setMaxClauseCount(16384);
        //判断是否有id
        this.filterById(cargs,resultQuery);
        //判断公司名称
        this.filterByCompanyName(cargs,resultQuery);
        //判断公司地址
        this.filterByAddress(cargs,resultQuery);
        //判断创建人ID
        this.filterByCreateUserId(cargs,resultQuery);
        //判断创建人ID或名称
        this.filterByCreateUser(cargs,resultQuery);
        //判断创建人
        this.filterByCreateUserName(cargs,resultQuery);
        //判断认证状态
        this.filterByCertifyState(cargs,resultQuery);
        //判断创建时间
        this.filterByCreateTime(cargs,resultQuery);

        /**
         * 没有筛选条件的情况下，加上MATCH ALL DOCS QUERY .
         */
        if (resultQuery.clauses().size() <= 0) {
            // Without this clause the query would have no clauses at all; with it, empty search
            // arguments list every merchant.
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    public Query buildFilter(SearchArgs searchArgs) throws Exception {

        SaasMerchantInfoSearchArgs cargs = (SaasMerchantInfoSearchArgs)searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();

        return resultQuery;
    }

    /**
     * The single SHOULD clause inside a MUST means the id term must match, so this acts as an
     * exact id filter.
     */
    private void filterById(SaasMerchantInfoSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getId())) {
            BooleanQuery boolQuery = new BooleanQuery();
            Query query = new TermQuery(new Term(SaasMerchantInfoSearchFields.Keyword.ID, args.getId()));
            boolQuery.add(query, BooleanClause.Occur.SHOULD);
            booleanQuery.add(boolQuery, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 描述：判断公司名称
     *
     * @param args
     * @param booleanQuery
     */
    private void filterByCompanyName(SaasMerchantInfoSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getCompanyName())) {

            // A text query on companyName_text, unlike the exact TermQuery used for id and user
            // fields.
            LuceneTextQuery query = new LuceneTextQuery(SaasMerchantInfoSearchFields.Keyword.COMPANYNAME,args.getCompanyName());

            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * 处理时间.
     * @param booleanQuery
     * @throws Exception
     */
    private void filterByCreateTime(SaasMerchantInfoSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // Despite their names these hold the formatted lower and upper create-time bounds.
        String lowPrice = null;
        String hiPrice = null;

        // Long.MAX_VALUE marks an unset bound; 0 counts as set and becomes an epoch-time bound.
        if (args.getCreateBeginTime() != Long.MAX_VALUE){
            lowPrice = DateUtil.getLongDate(new Timestamp(args.getCreateBeginTime()));
        }
        if(args.getCreateEndTime() != Long.MAX_VALUE){
            hiPrice = DateUtil.getLongDate(new Timestamp(args.getCreateEndTime()));
        }

        if (null != lowPrice || null != hiPrice) {//不都为空
            // Both bounds are inclusive; when only one was set, e.g. begin set and end left at
            // Long.MAX_VALUE, the other side is passed as null.
            TermRangeQuery range = new TermRangeQuery(SaasMerchantInfoSearchFields.Numeric.CREATETIME, lowPrice, hiPrice, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }

    }
    /**
     * 描述：处理公司地址的不同筛选
     *
     * @param args
     * @param booleanQuery
     */
    private void filterByAddress(SaasMerchantInfoSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getCompanyAddr())) {

            // Searches companyAddr, which the document builder fills from
            // SaasMerchant.getCompanyAddr.
            LuceneTextQuery query = new LuceneTextQuery(SaasMerchantInfoSearchFields.Indexed.COMPANYADDR,args.getCompanyAddr());

            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    /**
     * 描述：判断创建人ID
     *
     * @param args
     * @param booleanQuery
     */
    public void filterByCreateUserId(SaasMerchantInfoSearchArgs args,BooleanQuery booleanQuery){
        // Exact match on createUserId; when filterByCreateUser is also set, both clauses must
        // hold.
        String userId = args.getCreateUserId();

        if (StringUtils.isBlank(userId)) {
            return;
        }

        BooleanQuery boolQuery = new BooleanQuery();
        Query query = new TermQuery(new Term(SaasMerchantInfoSearchFields.Keyword.CREATEUID,userId ));
        boolQuery.add(query, BooleanClause.Occur.SHOULD);
        booleanQuery.add(boolQuery, BooleanClause.Occur.MUST);
    }

    /**
     * The one value is tried against both createUserId and createUserName, e.g. "u1" matches a
     * merchant whose creator id or creator name equals "u1".
     */
    public void filterByCreateUser(SaasMerchantInfoSearchArgs args,BooleanQuery booleanQuery){
        String userIdName = args.getCreateUser();

        if (StringUtils.isBlank(userIdName)) {
            return;
        }

        BooleanQuery boolQuery = new BooleanQuery();

        Query queryId = new TermQuery(new Term(SaasMerchantInfoSearchFields.Keyword.CREATEUID,userIdName));
        Query queryName = new TermQuery(new Term(SaasMerchantInfoSearchFields.Keyword.CREATEUNAME,userIdName));
        boolQuery.add(queryId,BooleanClause.Occur.SHOULD);
        boolQuery.add(queryName,BooleanClause.Occur.SHOULD);
        booleanQuery.add(boolQuery,BooleanClause.Occur.MUST);
    }

    /**
     * Exact match on createUserName only, while filterByCreateUser accepts a match on either
     * field.
     */
    public void filterByCreateUserName(SaasMerchantInfoSearchArgs args,BooleanQuery booleanQuery){
        String uaerName = args.getCreateUserName();

        if (StringUtils.isBlank(uaerName)) {
            return;
        }

        Query query = new TermQuery(new Term(SaasMerchantInfoSearchFields.Keyword.CREATEUNAME,uaerName));
        booleanQuery.add(query,BooleanClause.Occur.MUST);
    }
    /**
     * 描述：处理企业认证状态筛选
     *
     * @param args
     * @param booleanQuery
     */
    public void filterByCertifyState(SaasMerchantInfoSearchArgs args,BooleanQuery booleanQuery){
        // Exact match on the certifyState value stored from SaasMerchant.getCertifyState.
        String certifyState = args.getCertifyState();
        if(StringUtils.isBlank(certifyState)){
            return;
        }

        Query query = new TermQuery(new Term(SaasMerchantInfoSearchFields.Keyword.CERTIFYSTATE,certifyState));
        booleanQuery.add(query,BooleanClause.Occur.MUST);
    }
}
