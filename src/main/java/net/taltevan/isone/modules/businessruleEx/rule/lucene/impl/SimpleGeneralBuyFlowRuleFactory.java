/*
 * Builds the search document for one buy-flow rule from its id, its begin and end dates as
 * comparable strings, an enabled flag, and arrays of included product and category ids.
 * GeneralBuyFlowRuleDocBuilder calls it and then adds the plan id.
 */
package net.taltevan.isone.modules.businessruleEx.rule.lucene.impl;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.lucene.IRuleDocBuilder;
import net.taltevan.pigeon.util.CommonTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述: 简单构建购物规则
 */
public class SimpleGeneralBuyFlowRuleFactory implements IRuleDocBuilder {

    @Override
    public JSONObject getDocument(BusinessRule rule) throws Exception {
        // The cast throws ClassCastException for any other rule type; GeneralBuyFlowRuleDocBuilder
        // checks the type before calling.
        GeneralBuyFlowRule r = (GeneralBuyFlowRule) rule;
        JSONObject doc = new JSONObject();
        doc.put(GeneralBuyFlowRuleSearchField.RULEID,rule.getId());
        // Milliseconds are cut down to whole epoch seconds (1500 ms becomes 1) before CommonTools
        // makes the string, with 12 as its second argument.
        doc.put(GeneralBuyFlowRuleSearchField.BEGIN_DATE, CommonTools.getComparableString(rule.getBeginDate().getTime()/1000L, 12));
        doc.put(GeneralBuyFlowRuleSearchField.END_DATE, CommonTools.getComparableString(rule.getEndDate().getTime()/1000L, 12));
        doc.put(GeneralBuyFlowRuleSearchField.IS_ENABLED, rule.isEnabled() ? "T" : "F");

        JSONArray jIncludeProductArray = new JSONArray();  // includedProducts
        for(GeneralObject go : r.getIncludedProducts()){
            jIncludeProductArray.put(go.getId());
        }
        // The key is written only when the array is non-empty, so a rule with no products can
        // never match a product-id clause.
        if(jIncludeProductArray.length() >0) doc.put(GeneralBuyFlowRuleSearchField.INCLUDED_PRODUCT,jIncludeProductArray);
        JSONArray jIncludeCategoryArray = new JSONArray() ;
        // Categories arrive as a list of lists, and every inner id is flattened into one array.
        for(List<GeneralObject> goes : r.getIncludedCategories()){
            for(GeneralObject go : goes){
                jIncludeCategoryArray.put(go.getId());
            }
        }
        if(jIncludeCategoryArray.length() > 0 ) doc.put(GeneralBuyFlowRuleSearchField.INCLUDED_CATEGORY,jIncludeCategoryArray);

        return doc ;
    }


}
