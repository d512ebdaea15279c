/*
 * Turns a list of rule ids into search documents of the buy-flow rule search type. For each id,
 * getDoc loads the rule through the shared rule service, has a SimpleGeneralBuyFlowRuleFactory
 * build the base JSON fields, and then stamps the plan id given at construction onto the result.
 * getKeys hands back the same id list, so keys and documents line up by position.
 */
package net.taltevan.isone.modules.businessruleEx.rule.lucene;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.lucene.impl.GeneralBuyFlowRuleSearchField;
import net.taltevan.isone.modules.businessruleEx.rule.lucene.impl.SimpleGeneralBuyFlowRuleFactory;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 描述: 组建 购物流程规则的搜索引擎构建器.
 */
public class GeneralBuyFlowRuleDocBuilder implements DocumentBuilder {
        List<String> ruleIds ;
        String planId;
        IRuleDocBuilder docFactory;
        /**
         * The factory is fixed here, and the id list is kept by reference, so later changes the
         * caller makes to that list show up in both getDoc and getKeys.
         */
        public GeneralBuyFlowRuleDocBuilder(List<String> ruleIds,String planId){
            this.planId = planId;
            docFactory = new SimpleGeneralBuyFlowRuleFactory();
            this.ruleIds =ruleIds;


        }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.BUY_FLOW_RULE;
    }

    @Override
    public String getSearchTypeString() {
        return getSearchType().toString();
    }

    @Override
    public Collection<JSONObject> getDoc() throws Exception {
        Vector<JSONObject> result = new Vector<JSONObject>();
        for(String ruleId : ruleIds){
            result.add(getDoc(ruleId));
        }
        return result;
    }
    /**
     * A blank id yields null, and so does a rule that is not a GeneralBuyFlowRule, including a
     * lookup that returns null. The caller still adds that entry, which keeps one entry per id.
     */
    JSONObject getDoc(String ruleId) throws Exception {
        if(StringUtils.isBlank(ruleId)){
            return null;
        }
        BusinessRule rule = IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId);
        if(!(rule instanceof GeneralBuyFlowRule)){
            return null;
        }
        GeneralBuyFlowRule r= (GeneralBuyFlowRule) rule;
        JSONObject doc = docFactory.getDocument(r) ;
        doc.put(GeneralBuyFlowRuleSearchField.PLANID,planId);
        return doc ;
    }

    @Override
    public Collection<String> getKeys() throws Exception {
       return ruleIds;
    }
}
