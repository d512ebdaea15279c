/*
 * Turns a MerchantSearchArgs into the two query trees the search client asks for. buildQuery
 * gathers the free-text criteria (Chinese name, English name, keyword), and buildFilter gathers
 * every exact, range and column-path criterion. Each private filterBy method reads one criterion
 * and skips it when it is blank, null or equal to its "not set" sentinel. Otherwise it appends a
 * clause to the shared BooleanQuery it is handed, always with Occur.MUST, so every criterion that
 * is set must hold. Column, region and path criteria first resolve an id into an id path through
 * IsoneBaseEngine.columnService.
 */
package net.taltevan.isone.lucene.search.merchant;

import java.util.List;
import java.util.Map;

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

public class MerchantQueryBuilder implements QueryBuilder{
    /**
     * The single shared instance, created lazily on the first getInstance call and kept for the
     * life of the class.
     */
    private static MerchantQueryBuilder builder ;
    private MerchantQueryBuilder(){}

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * an instance; every later call returns the same builder.
     */
    public static synchronized MerchantQueryBuilder getInstance(){
        if(builder != null){
            return builder ;
        }
        builder = new MerchantQueryBuilder() ;
        return builder ;
    }

    @Override
    public Query buildQuery(SearchArgs args) throws Exception {
        // The cast assumes the args are a MerchantSearchArgs, whose getQueryBuilder hands out this
        // builder; any other SearchArgs subtype throws ClassCastException here.
        MerchantSearchArgs cargs = (MerchantSearchArgs)args;
        BooleanQuery resultQuery = new BooleanQuery();
        // Static call, so the limit is class-wide rather than per query; it is raised before any
        // clause is added and set again on every call.
        BooleanQuery.setMaxClauseCount(16384);
        //商家名搜索
        filterByName_cn(cargs,resultQuery);
        filterByName_en(cargs,resultQuery);
        filterByKeyword(cargs,resultQuery);

        // Without a text criterion this BooleanQuery would have no clauses, so a match-all clause
        // is added. For example, a search that sets only publishState gets match-all here, and its
        // restriction lives only in the tree built by buildFilter.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    /**
     * 根据搜索条件管理过滤器
     * cargs 搜索条件类
     * resultQuery 检索条件集合类
     */
    @Override
    public Query buildFilter(SearchArgs searchArgs)
            throws Exception {
        MerchantSearchArgs cargs = (MerchantSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        // Unlike buildQuery there is no match-all fallback, so when no criterion is set the
        // returned BooleanQuery has no clauses. Because every clause is MUST, the order of the
        // calls below does not change which merchants match.
        filterById(cargs,resultQuery);
        filterByIsInheritPlatformPay(cargs,resultQuery);
        filterByProductCount(cargs,resultQuery) ;
        filterByPopular(cargs,resultQuery);
	    //过滤上架状态
        filterByPublishState(cargs, resultQuery);
        //过滤启用禁用状态
        filterByEnableState(cargs,resultQuery) ;
        //过滤是否可上架状态
        filterByCanPublishState(cargs, resultQuery) ;
        //过滤是否免审核状态
        filterByFreeState(cargs, resultQuery) ;
        //过滤认证状态
        filterByCertifyState(cargs, resultQuery);
        //商家后台点击需要商品审核
        filterByNeedCertify(cargs, resultQuery);
        //根据商家栏目id查询
        filterByColumnId(cargs, resultQuery);
        //根据商家栏目id查询
        filterByColumnIds(cargs, resultQuery);
        //根据商家主栏目id查询
        filterByMainColumnId(cargs, resultQuery);
        //根据栏目查询商家
        filterByOtherColumnPath(cargs, resultQuery);
        //根据地区获取商家
        filterByRegion(cargs,resultQuery);
        //根据栏目路径查询商家
        filterByColumnPath(cargs,resultQuery);
        filterByCreateTime(cargs, resultQuery);
        filterByProductCanBuyState(cargs,resultQuery);
        filterByMerchantGradeId(cargs,resultQuery);
        filterByRootAdminLoginId(cargs,resultQuery);
        filterByExistName_cn(cargs,resultQuery) ;
        filterByExistName_en(cargs,resultQuery) ;
        filterByMapLng(cargs,resultQuery);
        filterByMapLat(cargs,resultQuery);
        filterByOtherParams(cargs,resultQuery);
        return resultQuery;
    }
    private void filterById(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getId())){
            Query query = new TermQuery(new Term("id",args.getId()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByProductCount(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        // The padded string is computed only for the blank check. A productCount of 0 or less adds
        // nothing, so zero cannot be filtered on. For productCount 12 the clause is an exact term
        // on the padded form of 12, so the indexed value must be padded the same way.
        if(StringUtils.isNotBlank(FullIndexUtils.padInteger(args.getProductCount())) && args.getProductCount() > 0){
            Query query = new TermQuery(new Term("productCount",FullIndexUtils.padInteger(args.getProductCount())));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByKeyword(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getKeyword())){
            // Name, keyword and login-id criteria go to "_text" fields through LuceneTextQuery,
            // while the state and id criteria below use an exact TermQuery on their field.
            LuceneTextQuery query = new LuceneTextQuery("keyword_text",args.getKeyword());
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByName_cn(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getName_cn())){
            LuceneTextQuery query = new LuceneTextQuery("name_cn_text",args.getName_cn());
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByExistName_cn(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getExistName_cn())){
            // Exact term on exist_name_cn; the value is passed through unchanged, so it must match
            // the indexed token exactly.
            Query query = new TermQuery(new Term("exist_name_cn",args.getExistName_cn()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByExistName_en(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getExistName_en())){
            Query query = new TermQuery(new Term("exist_name_en",args.getExistName_en()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByName_en(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getName_en())){
            LuceneTextQuery query = new LuceneTextQuery("name_en_text",args.getName_en());
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByPublishState(MerchantSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getPublishState())){
            Query query = new TermQuery(new Term("publishState",args.getPublishState()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByEnableState(MerchantSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getEnableState())){
            Query query = new TermQuery(new Term("enableState",args.getEnableState()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByCanPublishState(MerchantSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getCanPublish())){
            Query query = new TermQuery(new Term("isCanPublish",args.getCanPublish()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByFreeState(MerchantSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getFreeState())){
            Query query = new TermQuery(new Term("free_state",args.getFreeState()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByCertifyState(MerchantSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getCertifyState())){
            Query query = new TermQuery(new Term("certifyState",args.getCertifyState()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByNeedCertify(MerchantSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        // needCertify ignores certifyState's own value. It adds a nested query whose two SHOULD
        // clauses accept certifyState "0" or "1", and the nested query as a whole is MUST. If
        // certifyState is also set, both clauses apply: certifyState "1" plus needCertify keeps
        // only "1".
        if (args.isNeedCertify()){
            BooleanQuery query = new BooleanQuery();
            Query subQuery1 = new TermQuery(new Term("certifyState","0"));
            query.add(subQuery1,BooleanClause.Occur.SHOULD);
            Query subQuery2 = new TermQuery(new Term("certifyState","1"));
            query.add(subQuery2,BooleanClause.Occur.SHOULD);
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByColumnIds(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        List<String> ids = args.getColumnIds() ;
        // A null list skips the criterion. Each id becomes a SHOULD clause, so a merchant carrying
        // any one listed column matches. An empty, non-null list still adds the nested
        // BooleanQuery, which then holds no clauses.
        if(ids != null){
            BooleanQuery query = new BooleanQuery() ;
            for(String columnId:ids){
                Query subQuery = new TermQuery(new Term("columnId_multiValued",columnId));
                query.add(subQuery,BooleanClause.Occur.SHOULD);
            }
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByColumnId(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        // Single-id counterpart of filterByColumnIds on the same multi-valued field. When both are
        // set, the merchant must carry this id and also one of the listed ids.
        if(StringUtils.isNotBlank(args.getColumnId())){
            Query query = new TermQuery(new Term("columnId_multiValued",args.getColumnId()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByMainColumnId(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getMainColumnId())){
            // The id is resolved through columnService into its id path under "rootcolumn", joined
            // with "/". The whole path string is then matched exactly against main_path, so the
            // index must store paths in the same form.
            String path=IsoneBaseEngine.columnService.getColumnIdPath(args.getMainColumnId(),"rootcolumn","/");
            Query query = new TermQuery(new Term("main_path",path));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByOtherColumnPath(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getOtherColumn())){
            // Same id-to-path resolution as the main column, matched against the multi-valued
            // otherColumn field so that any one stored path can satisfy it.
            String path=IsoneBaseEngine.columnService.getColumnIdPath(args.getOtherColumn(),"rootcolumn","/");
            Query query = new TermQuery(new Term("otherColumn_multiValued",path));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByCreateTime(MerchantSearchArgs cargs,BooleanQuery booleanQuery) throws Exception{
        String beginCreateTime = null;
        String endCreateTime = null;
        // Long.MAX_VALUE is the "not set" sentinel defaulted in MerchantSearchArgs. Only bounds
        // that differ from it are formatted with DateUtil.getLongDate.
        if(cargs.getCreateBeginTime() != Long.MAX_VALUE){
            beginCreateTime = DateUtil.getLongDate(cargs.getCreateBeginTime());
        }
        if(cargs.getCreateEndTime() != Long.MAX_VALUE){
            endCreateTime = DateUtil.getLongDate(cargs.getCreateEndTime());
        }
        // One bound is enough: with only createBeginTime set, the range has that lower bound and a
        // null upper bound. Both ends are inclusive. The bounds are compared as terms, so
        // createTime must be indexed in the format getLongDate produces.
        if(beginCreateTime != null || endCreateTime != null){
            TermRangeQuery range = new TermRangeQuery("createTime",beginCreateTime,endCreateTime,true,true);
            booleanQuery.add(range , BooleanClause.Occur.MUST);
        }
    }
    private void filterByRegion(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getRegion())){
            // Region resolves its path under the "col_region" root rather than "rootcolumn".
            String columnPath=IsoneBaseEngine.columnService.getColumnIdPath(args.getRegion(),"col_region","/");
            Query query = new TermQuery(new Term("region_multiValued",columnPath));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByColumnPath(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getPath())){
	        // Same "rootcolumn" resolution as the main column, but matched against column_path.
	        String path=IsoneBaseEngine.columnService.getColumnIdPath(args.getPath(),"rootcolumn","/");
            Query query = new TermQuery(new Term("column_path",path));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByProductCanBuyState(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getProductCanBuyState())){
            Query query = new TermQuery(new Term("productCanBuyState",args.getProductCanBuyState()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
    private void filterByMerchantGradeId(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        if(StringUtils.isNotBlank(args.getMerchantGradeId())){
            Query query = new TermQuery(new Term("merchantGradeId",args.getMerchantGradeId()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByRootAdminLoginId(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getRootAdminLoginId())) {
            LuceneTextQuery query = new LuceneTextQuery("rootAdminLoginId_text",args.getRootAdminLoginId());
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }

    private void filterByMapLng(MerchantSearchArgs args,BooleanQuery resultQuery){
         String lowPrice = null ;
         String hiPrice = null ;
         // -1 marks an unset bound, so a real value of -1 cannot serve as a bound. TermRangeQuery
         // compares strings, so both bounds go through FullIndexUtils.padInteger, the helper also
         // used for productCount and popular. The indexed mapLng must be padded the same way.
         if(args.getMapLngBegin()!= -1){
             lowPrice = FullIndexUtils.padInteger(args.getMapLngBegin());
         }
         if(args.getMapLngEnd() != -1){
             hiPrice = FullIndexUtils.padInteger(args.getMapLngEnd());
         }
         if (lowPrice != null || hiPrice != null) {
             TermRangeQuery range = new TermRangeQuery("mapLng", lowPrice, hiPrice, true, true);
             resultQuery.add(range, BooleanClause.Occur.MUST);
         }
    }

    private void filterByMapLat(MerchantSearchArgs args,BooleanQuery resultQuery){
        String lowPrice = null ;
        String hiPrice = null ;
        // Same scheme as filterByMapLng: -1 leaves a bound out, each given bound is padded, and
        // both ends are inclusive.
        if(args.getMapLatBegin()!= -1){
            lowPrice = FullIndexUtils.padInteger(args.getMapLatBegin());
        }
        if(args.getMapLatEnd() != -1){
            hiPrice = FullIndexUtils.padInteger(args.getMapLatEnd());
        }
        if (lowPrice != null || hiPrice != null) {
            TermRangeQuery range = new TermRangeQuery("mapLat", lowPrice, hiPrice, true, true);
            resultQuery.add(range, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOtherParams(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception {
        // Each entry adds an exact term clause whose field name is the map key. An entry with key
        // k and value v requires field k to equal v. A null or empty map adds nothing.
        if (args.getOtherParams() != null && args.getOtherParams().size() > 0){
            for(Map.Entry<String,String> entry:args.getOtherParams().entrySet()){
                Query query = new TermQuery(new Term(entry.getKey(),entry.getValue()));
                booleanQuery.add(query,BooleanClause.Occur.MUST);
            }
        }
    }

    private void filterByPopular(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception{
        String minPopular = null ;
        String maxPopular = null ;
        // -1 leaves a bound out; with only minPopular 5 set, the range runs from the padded 5
        // upward with no upper bound, both ends inclusive.
        if(args.getMinPopular() != -1){
            minPopular = FullIndexUtils.padInteger(args.getMinPopular());
        }
        if(args.getMaxPopular() != -1){
            maxPopular = FullIndexUtils.padInteger(args.getMaxPopular());
        }
        if (minPopular != null || maxPopular != null) {
            TermRangeQuery query = new TermRangeQuery("popular", minPopular, maxPopular, true, true);
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByIsInheritPlatformPay(MerchantSearchArgs args,BooleanQuery booleanQuery) throws Exception {
        //按是否继承平台支付设置过滤
        if (StringUtils.isNotBlank(args.getIsInheritPlatformPay())){
            // Exact term on isInheritPlatformPay, added only when the value is not blank.
            Query query = new TermQuery(new Term("isInheritPlatformPay",args.getIsInheritPlatformPay()));
            booleanQuery.add(query,BooleanClause.Occur.MUST);
        }
    }
}
