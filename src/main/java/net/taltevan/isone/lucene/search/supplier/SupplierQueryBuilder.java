/*
 * Translates SupplierSearchArgs into queries on the supplier index built by
 * SupplierDocumentBuilder. buildQuery collects tokenized text matches on the name and keyword
 * fields. buildFilter collects exact-term and range clauses on id, region, exact names, create
 * time and arbitrary extra fields. Each clause is added as MUST, so every criterion that is set
 * must hold. One shared instance is handed out by getInstance, and it keeps no per-search state
 * between calls.
 */
package net.taltevan.isone.lucene.search.supplier;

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

import org.apache.commons.lang.StringUtils;

public class SupplierQueryBuilder implements QueryBuilder {
    private static SupplierQueryBuilder builder;

    private SupplierQueryBuilder() {
    }

    /**
     * Created on first use. The method is synchronized, so concurrent first callers all receive
     * one instance.
     */
    public synchronized static SupplierQueryBuilder getInstance() {
        if (builder != null) return builder;
        builder = new SupplierQueryBuilder();
        return builder;
    }

    public Query buildQuery(SearchArgs args) throws Exception {
        // The args must be SupplierSearchArgs, or the cast throws ClassCastException.
        SupplierSearchArgs cargs = (SupplierSearchArgs) args;
        BooleanQuery resultQuery = new BooleanQuery();
        // This is a static setting, so every call resets the clause limit for all BooleanQuery
        // users to 16384.
        BooleanQuery.setMaxClauseCount(16384);

        filterByName_cn(cargs, resultQuery);
        filterByName_en(cargs, resultQuery);
        filterByKeyword(cargs, resultQuery);

        // When no name or keyword criterion is set, a match-all clause is added, so an empty
        // search returns every supplier.
        if (resultQuery.clauses().size() <= 0) {
            resultQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return resultQuery;
    }

    /**
     * Unlike buildQuery there is no match-all fallback, so with no criteria set the returned query
     * has no clauses.
     */
    public Query buildFilter(SearchArgs searchArgs) throws Exception {
        SupplierSearchArgs cargs = (SupplierSearchArgs) searchArgs;
        BooleanQuery resultQuery = new BooleanQuery();
        filterById(cargs,resultQuery);
        filterByRegion(cargs, resultQuery);
        filterByExistName_cn(cargs, resultQuery);
        filterByExistName_en(cargs, resultQuery);
        filterByCreateTime(cargs,resultQuery);
        filterByOtherParams(cargs,resultQuery);
        return resultQuery;
    }

    private void filterById(SupplierSearchArgs args,BooleanQuery booleanQuery)throws Exception{
        if (StringUtils.isNotBlank(args.getId())) {
            Query query = new TermQuery(new Term(SupplierSearchFields.Keyword.ID, args.getId()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    /**
     * Runs against the joined "|" string built by the document builder, so one term can hit either
     * name, the id, or any contact field.
     */
    private void filterByKeyword(SupplierSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getKeyword())) {
            LuceneTextQuery query = new LuceneTextQuery(SupplierSearchFields.Indexed.KEYWORD, args.getKeyword());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByName_cn(SupplierSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getName_cn())) {
            LuceneTextQuery query = new LuceneTextQuery(SupplierSearchFields.Indexed.NAME_CN, args.getName_cn());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByName_en(SupplierSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getName_en())) {
            LuceneTextQuery query = new LuceneTextQuery(SupplierSearchFields.Indexed.NAME_EN, args.getName_en());
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByCreateTime(SupplierSearchArgs cargs, BooleanQuery booleanQuery)throws Exception{
        String beginCreateTime = null;
        String endCreateTime = null;
        // Long.MAX_VALUE marks an unset bound. Each set bound is formatted with
        // DateUtil.getLongDate, exactly as the documents store createTime, so the string range
        // lines up with the stored values.
        if (cargs.getCreateBeginTime() != Long.MAX_VALUE) {
            beginCreateTime = DateUtil.getLongDate(cargs.getCreateBeginTime());
        }
        if (cargs.getCreateEndTime() != Long.MAX_VALUE) {
            endCreateTime = DateUtil.getLongDate(cargs.getCreateEndTime());
        }
        // With only one bound set, the other is passed as null. Both ends are inclusive.
        if (beginCreateTime != null || endCreateTime != null) {
            TermRangeQuery range = new TermRangeQuery(SupplierSearchFields.Numeric.CREATE_TIME, 
                    beginCreateTime, endCreateTime, true, true);
            booleanQuery.add(range, BooleanClause.Occur.MUST);
        }
    }
    
    private void filterByRegion(SupplierSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getRegion())) {
        	// The region id is turned into its full id path. Because documents store every prefix
        	// of their own region path, a supplier at "r1/r2/r3" holds "r1/r2" and matches a query
        	// for the region whose path is "r1/r2".
        	String columnPath = IsoneBaseEngine.columnService.getColumnIdPath(args.getRegion(), "col_region", "/");
            Query query = new TermQuery(new Term(SupplierSearchFields.Keyword.REGION, columnPath));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByExistName_cn(SupplierSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getExistName_cn())) {
            // Matches the untokenized copy, so only the whole name, with identical case and
            // spacing, hits.
            Query query = new TermQuery(new Term(SupplierSearchFields.Keyword.EXISTNAME_CN, args.getExistName_cn()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByExistName_en(SupplierSearchArgs args, BooleanQuery booleanQuery) throws Exception {
        if (StringUtils.isNotBlank(args.getExistName_en())) {
            Query query = new TermQuery(new Term(SupplierSearchFields.Keyword.EXISTNAME_EN, args.getExistName_en()));
            booleanQuery.add(query, BooleanClause.Occur.MUST);
        }
    }

    private void filterByOtherParams(SupplierSearchArgs args,BooleanQuery booleanQuery)throws Exception{
        // Each key is used directly as a field name and each value as an exact term. All entries
        // must match, and an empty or null map adds nothing.
        if(args.getOtherParams()!=null && args.getOtherParams().size()>0){
            for(Map.Entry<String,String> entry:args.getOtherParams().entrySet()){
                Query query = new TermQuery(new Term(entry.getKey(),entry.getValue()));
                booleanQuery.add(query, BooleanClause.Occur.MUST);
            }
        }
    }
    
}
