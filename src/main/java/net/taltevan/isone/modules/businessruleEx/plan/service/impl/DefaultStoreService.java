/*
 * Saves business rule plans as JSON in the pigeon flex object store, under ids of the form
 * "bpx_<type>_<sequence>". The type inside the id is how getPlanById and getPlanService find the
 * bean class and plan service through planTypeRepository, so pigeon and planTypeRepository must
 * both be set before any plan method runs. copyPlan turns a plan into a copy: it duplicates each
 * rule the plan references through the engine's rule service, then rewrites the plan's rule lists
 * and mutual-exclusion groups to the new rule ids.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.plan.service.IPlanStoreService;
import net.taltevan.isone.modules.businessruleEx.plan.service.IPlanTypeRepository;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.pigeon.adapter.IPigeonEngine;

public class DefaultStoreService implements IPlanStoreService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    IPlanTypeRepository planTypeRepository;

    public IPlanTypeRepository getPlanTypeRepository() {
        return planTypeRepository;
    }

    /**
     * Splits on underscores and needs exactly three parts, so "bpx_X_12" gives "X". A type that
     * itself contains an underscore gives null. So does an id with an empty last part such as
     * "bpx_X_", because split drops trailing empty strings.
     */
    String getPlanTypeFromId(String id) {
        String[] result = id.split("_");
        if (result.length != 3) {
            return null;
        }

        return result[1];
    }

    public void setPlanTypeRepository(IPlanTypeRepository planTypeRepository) {
        this.planTypeRepository = planTypeRepository;
    }

    public BusinessRulePlan getPlanById(String planId) throws Exception {
        // Missing or empty content means there is no such plan, and null is returned before the id
        // is parsed.
        byte[] content = pigeon.getFlexObjectFactory().getBytes(planId);
        if (content == null || content.length == 0) {
            return null;
        }

        // An id that does not parse passes null to the repository, which returns null for it.
        // Unknown or malformed types therefore also yield null.
        Class cls = planTypeRepository.getClass(getPlanTypeFromId(planId));
        if (cls == null) {
            return null;
        }
        return (BusinessRulePlan) Util.bytesToBean(content, cls);
    }

    public BusinessRulePlan addPlan(BusinessRulePlan plan) throws Exception {


        // Overwrites any id the plan already had. The id and date are set before serializing so
        // the stored JSON carries both.
        String id = "bpx_" + plan.getType() + "_" + pigeon.getIdGenerator().getId("businessRulePlanEx");
        plan.setId(id);
        plan.setLastModifiedDate(new Date());


        pigeon.getFlexObjectFactory().addContent(id, Util.beanToJson(plan));
        return plan;
    }

    public BusinessRulePlan updatePlan(BusinessRulePlan plan) throws Exception {

        plan.setLastModifiedDate(new Date());
        // Overwrites the content stored under the plan's current id, so that id must already be
        // set, as addPlan does.
        pigeon.getFlexObjectFactory().saveBytes(plan.getId(), Util.beanToJson(plan));

        return plan;
    }

    public void copyPlan(BusinessRulePlan oriPlan) throws Exception {
        // Changes the passed plan in place and stores nothing for the plan itself. Only the copied
        // rules are saved, by the rule service.
        oriPlan.setName(oriPlan.getName() + "（复制）");

        // Maps each original rule id to its copy's id, so the mutual-exclusion groups below can
        // point at the copies. A group entry whose id has no mapping here gets a null id in the
        // copy.
        HashMap<String, String> rule2RuleCache = new HashMap<String, String>();

        // Plans that are neither BuyFlowPlan nor GeneralRulePlan skip straight to the
        // mutual-exclusion step, so none of their rules are copied.
        if (oriPlan instanceof BuyFlowPlan) {
            BuyFlowPlan buyFlowPlan = (BuyFlowPlan) oriPlan;

            List<GeneralObject> oriProductRules = buyFlowPlan.getProductRules();

            if (oriProductRules != null && oriProductRules.size() > 0) {
                List<GeneralObject> newProductRules = new ArrayList<GeneralObject>();

                for (GeneralObject generalObj : oriProductRules) {
                    String newRuleId = copyRule(generalObj.getId());
                    rule2RuleCache.put(generalObj.getId(), newRuleId);

                    // The new entry carries only the new id and the name, so the original
                    // GeneralObject is left unchanged.
                    GeneralObject newObj = new GeneralObject();
                    newObj.setId(newRuleId);
                    newObj.setName(generalObj.getName());

                    newProductRules.add(newObj);
                }
                buyFlowPlan.setProductRules(newProductRules);

            }

            List<GeneralObject> oriOrderRules = buyFlowPlan.getOrderRules();

            if (oriOrderRules != null && oriOrderRules.size() > 0) {
                List<GeneralObject> newOrderRules = new ArrayList<GeneralObject>();

                for (GeneralObject generalObj : oriOrderRules) {
                    String newRuleId = copyRule(generalObj.getId());
                    rule2RuleCache.put(generalObj.getId(), newRuleId);
                    GeneralObject newObj = new GeneralObject();
                    newObj.setId(newRuleId);
                    newObj.setName(generalObj.getName());

                    newOrderRules.add(newObj);
                }
                buyFlowPlan.setOrderRules(newOrderRules);
            }

        } else if (oriPlan instanceof GeneralRulePlan) {
            GeneralRulePlan rulePlan = (GeneralRulePlan) oriPlan;
            List<GeneralObject> oriRules = rulePlan.getRules();

            if (oriRules != null && oriRules.size() > 0) {
                List<GeneralObject> newRules = new ArrayList<GeneralObject>();

                for (GeneralObject generalObj : oriRules) {
                    String newRuleId = copyRule(generalObj.getId());
                    rule2RuleCache.put(generalObj.getId(), newRuleId);
                    GeneralObject newObj = new GeneralObject();
                    newObj.setId(newRuleId);
                    newObj.setName(generalObj.getName());
                    newRules.add(newObj);
                }
                rulePlan.setRules(newRules);
            }

        }

        //process mutually exclusive rules
        List<List<GeneralObject>> oriMutuallyExclusiveRules = oriPlan.getMutuallyExclusiveRules();
        if (oriMutuallyExclusiveRules != null && oriMutuallyExclusiveRules.size() > 0) {
            List<List<GeneralObject>> newMutuallyExclusiveRules = new ArrayList<List<GeneralObject>>();


            for (List<GeneralObject> mutuallyExclusiveList : oriMutuallyExclusiveRules) {

                List<GeneralObject> newMutuallyList = new ArrayList<GeneralObject>();

                for (GeneralObject generalObj : mutuallyExclusiveList) {

                    String newRuleId = rule2RuleCache.get(generalObj.getId());
                    GeneralObject newObj = new GeneralObject();
                    newObj.setId(newRuleId);
                    newObj.setName(generalObj.getName());

                    newMutuallyList.add(newObj);
                }

                newMutuallyExclusiveRules.add(newMutuallyList);
            }
            oriPlan.setMutuallyExclusiveRules(newMutuallyExclusiveRules);

        }

    }

    /**
     * Reads the rule and adds it again. The id that addRule returns is taken as the copy's id.
     */
    private String copyRule(String oldRuleId) throws Exception {

        BusinessRule oldRule = IsoneBusinessRuleEngineEx.ruleService.getRule(oldRuleId);
        return IsoneBusinessRuleEngineEx.ruleService.addRule(oldRule);
    }

    public IBusinessPlanService getPlanService(String planId) throws Exception {
        // Null when the id is not in the three-part form that addPlan builds.
        String type = getPlanTypeFromId(planId);
        if (type == null) {
            return null;
        }
        return planTypeRepository.getPlanService(type);
    }

}
