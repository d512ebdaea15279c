/*
 * Search arguments for buy-flow rules that turn a plan id and optional product and category ids
 * into a filter. getQueryBuilder builds the boolean query once, at the moment it is called, from
 * the current field values. It returns a builder whose query matches every document and whose
 * filter carries all the conditions. Setting fields after getQueryBuilder has run does not change
 * a builder that was already returned.
 */
package net.taltevan.isone.modules.businessruleEx.rule.lucene.impl;

import java.util.List;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.MatchAllDocsQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * 描述: searchArgs
 */
public class GeneralBuyFlowRuleSearchArgs extends SearchArgs {
       List<String> includedProducts ;
       List<String> includedCategories;
       String planId ;

    public List<String> getIncludedProducts() {
        return includedProducts;
    }

    public void setIncludedProducts(List<String> includedProducts) {
        this.includedProducts = includedProducts;
    }

    public List<String> getIncludedCategories() {
        return includedCategories;
    }

    public void setIncludedCategories(List<String> includedCategories) {
        this.includedCategories = includedCategories;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.BUY_FLOW_RULE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        final BooleanQuery qry = new BooleanQuery() ;
        // Counts the SHOULD clauses added, so an empty nested query is never attached.
        int nSubQry = 0 ;
        BooleanQuery subQry = new BooleanQuery();
        if(includedProducts != null &&  includedProducts.size() >0){
            for(String productId : includedProducts ){
                subQry.add(new TermQuery(new Term(GeneralBuyFlowRuleSearchField.INCLUDED_PRODUCT,productId))
                                          ,BooleanClause.Occur.SHOULD);
                nSubQry ++ ;
            }
        }
        if(includedCategories != null && includedCategories.size() >0){
            for(String catId: includedCategories){
                subQry.add(new TermQuery(new Term(GeneralBuyFlowRuleSearchField.INCLUDED_CATEGORY,catId)),BooleanClause.Occur.SHOULD);
                nSubQry ++;
            }
        }

        // Every result must carry this plan id, the same key that GeneralBuyFlowRuleDocBuilder
        // stamps on each document.
        qry.add(new TermQuery(new Term(GeneralBuyFlowRuleSearchField.PLANID,planId)),BooleanClause.Occur.MUST);


       // With products [p1] and categories [c1, c2], nSubQry is 3, and the nested query joins the
       // three ids as SHOULD clauses and is required as a whole. With both lists null or empty,
       // only the plan id clause filters.
       if( nSubQry >0){
           qry.add(subQry,BooleanClause.Occur.MUST);
       }

        return new QueryBuilder(){
            @Override
            public Query buildQuery(SearchArgs searchArgs) throws Exception {

                // The ranking query matches all documents; the selection itself is done by the
                // filter below.
                return new MatchAllDocsQuery();
            }

            @Override
            public Query buildFilter(SearchArgs searchArgs) throws Exception {
                return qry;
            }
        }  ;
    }
}
