/*
 * Saves order card rules ("OGC" give-card, "OUC" use-card) sent as serialized text for a sheet,
 * and links each rule into the merchant's effective buy-flow plan. saveRule first looks up the
 * sheet's rule id in the pigeon flex-object store. If there is none, it adds a new rule and
 * records the sheet-rule link in both directions. If there is one, it merges the stored rule's
 * included products and categories into the incoming rule and updates it. It then either appends
 * the rule to the current effective plan or creates a new plan and makes it effective. Every step
 * reaches its services through the static fields of IsoneBusinessRuleEngineEx, which must already
 * be set.
 */
package net.taltevan.isone.modules.businessruleEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseCardRule;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class RuleUtil {
    /**
     * Prefixes the id so relation entries get their own key in the shared flex-object store. The
     * same prefix is used whether the argument is a sheet id or a rule id.
     */
    private static String getId(String sheetId) throws Exception {
        return "ewjSheetIdRef_" + sheetId;
    }

    /**
     * A blank sheet id makes this a no-op. A blank rule id is stored as an empty string, which
     * getRuleIdBySheetId reads back as "no relation".
     */
    public static void saveSheetIdRelation(String sheetId, String ruleId) throws Exception {
        if (StringUtils.isBlank(sheetId))
            return;
        String id = getId(sheetId);
        ruleId = StringUtils.isBlank(ruleId) ? "" : ruleId;
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, ruleId);

    }

    /**
     * Returns an empty string, never null, both for a blank sheet id and when the stored value is
     * missing or blank. Callers can therefore test the result with isBlank alone.
     */
    public static String getRuleIdBySheetId(String sheetId) throws Exception {
        if (StringUtils.isBlank(sheetId))
            return "";
        String id = getId(sheetId);
        String value = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(value)) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * Returns a JSON object whose "state" is "ok" or "error" and whose "msg" holds a message. Any
     * exception is caught, printed and returned as its stack text, so nothing is thrown to the
     * caller. Steps that ran before a failure, such as an added rule or a saved relation, are not
     * undone.
     */
    public static JSONObject saveRule(String merchantId, String sheetId, String ruleValue, String ruleType) throws Exception {
        JSONObject jResult = new JSONObject();
        try {
            BusinessRule rule;
            // The type code chooses the bean class for the UTF-8 bytes of ruleValue. Any other
            // code returns an error before the store or plan is touched, and a null ruleValue
            // fails inside the try and is reported as an error.
            if (StringUtils.equals("OGC", ruleType)) {
                rule = (OrderGiveCardRule) Util.bytesToBean(ruleValue.getBytes("utf-8"), OrderGiveCardRule.class);
            } else if (StringUtils.equals("OUC", ruleType)) {
                rule = (OrderUseCardRule) Util.bytesToBean(ruleValue.getBytes("utf-8"), OrderUseCardRule.class);
            } else {
                jResult.put("state", "error");
                jResult.put("msg", "对应的规则类型不存在");
                return jResult;
            }
            // An empty result means this sheet has no rule yet, so a new rule is added. Otherwise
            // the existing rule id is reused and the rule is updated in place.
            String ruleId = getRuleIdBySheetId(sheetId);
            if (StringUtils.isBlank(ruleId)) {
                IsoneBusinessRuleEngineEx.ruleService.addRule(rule);
                saveSheetIdRelation(sheetId, rule.getId());
                // The reverse link is written under the same key prefix, so getRuleIdBySheetId
                // called with this rule id returns the sheet id.
                saveSheetIdRelation(rule.getId(), sheetId);
            } else {
                // Both merges load the stored rule by ruleId before the incoming rule gets that
                // id. Running setId afterwards makes updateRule overwrite the stored rule instead
                // of keeping a separate one.
                rule = mergeIncludedProducts(ruleId, rule, ruleType);
                rule = mergeIncludedCategories(ruleId, rule, ruleType);
                rule.setId(ruleId);
                IsoneBusinessRuleEngineEx.ruleService.updateRule(rule);
            }
            //创建计划
            BuyFlowPlan curEffectivePlan = null;
            // If the merchant has an effective plan and it loads, the rule is linked into it.
            // curEffectivePlan stays null only when there is no such plan or it fails to load, and
            // only then is a new plan created below.
            IBusinessPlanService.EffectivePlan effectivePlan = IsoneBusinessRuleEngineEx.buyFlowPlanService.getEffectiveBusinessPlan(merchantId);
            if (effectivePlan != null) {
                curEffectivePlan = (BuyFlowPlan) IsoneBusinessRuleEngineEx.buyFlowPlanService.getPlan(merchantId, effectivePlan.getPlanId());
                if (curEffectivePlan != null) {
                    List<GeneralObject> orderRules = curEffectivePlan.getOrderRules();
                    boolean isSetRule = false;
                    // Matching is by rule id only, so saving the same sheet again does not add a
                    // second entry to the plan.
                    for (GeneralObject objRule : orderRules) {
                        if (StringUtils.equals(objRule.getId(), rule.getId())) {
                            isSetRule = true;
                            break;
                        }
                    }
                    if (!isSetRule) {
                        GeneralObject objRule = new GeneralObject();
                        objRule.setId(rule.getId());
                        objRule.setName(rule.getName());
                        orderRules.add(objRule);
                        curEffectivePlan.setOrderRules(orderRules);
                        // A plan whose end date has passed is extended to the rule's end date plus
                        // ten years. For example, a rule ending on day D of year N gives the plan
                        // an end on day D of year N+10. A plan still running keeps its own end
                        // date.
                        long currTime = System.currentTimeMillis();
                        long endTime = curEffectivePlan.getEndDate().getTime();
                        if (endTime < currTime) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(rule.getEndDate().getTime());
                            cal.add(Calendar.YEAR, 10);
                            curEffectivePlan.setEndDate(cal.getTime());
                        }
                        // The plan is written back only when the rule was newly appended. If the
                        // rule was already listed, the plan is left unchanged and no new plan is
                        // created.
                        IsoneBusinessRuleEngineEx.buyFlowPlanService.updatePlan(merchantId, curEffectivePlan, "u_sys");
                    }
                }
            }
            // The new plan takes its name, description, start date and enabled flag from the rule,
            // ends ten years after the rule, and lists only this rule with empty product and
            // mutual-exclusion lists. It is then made effective from the current time.
            if (curEffectivePlan == null) {
                curEffectivePlan = new BuyFlowPlan();
                curEffectivePlan.setName(rule.getName());
                curEffectivePlan.setBeginDate(rule.getBeginDate());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(rule.getEndDate().getTime());
                cal.add(Calendar.YEAR, 10);
                curEffectivePlan.setEndDate(cal.getTime());
                curEffectivePlan.setDescription(rule.getDescription());
                curEffectivePlan.setEnabled(rule.isEnabled());
                curEffectivePlan.setProductRules(new ArrayList<GeneralObject>(1));
                curEffectivePlan.setMutuallyExclusiveRules(new ArrayList<List<GeneralObject>>(1));
                List<GeneralObject> orderRules = new ArrayList<GeneralObject>(1);
                GeneralObject objRule = new GeneralObject();
                objRule.setId(rule.getId());
                objRule.setName(rule.getName());
                orderRules.add(objRule);
                curEffectivePlan.setOrderRules(orderRules);
                String planId = IsoneBusinessRuleEngineEx.buyFlowPlanService.addPlan(merchantId, curEffectivePlan, "u_sys");
                Date d = new Date();
                IsoneBusinessRuleEngineEx.planTaskService.setEffectiveBusinessPlan(merchantId, planId, d);
            }
            jResult.put("state", "ok");
            jResult.put("msg", "保存成功");
        } catch (Exception e) {
            e.printStackTrace();
            jResult.put("state", "error");
            jResult.put("msg", ExceptionUtil.getStackMsg(e));
        }
        return jResult;
    }

    /**
     * Keeps the incoming list and appends each stored product whose id is not already in it, in
     * stored order. For example, stored [A, B] and incoming [B, C] give [B, C, A]. The incoming
     * rule's list is changed in place. If there is no stored rule, no stored products, or an
     * unknown type, the incoming rule is returned unchanged.
     */
    private static BusinessRule mergeIncludedProducts(String ruleId, BusinessRule newRule, String ruleType) throws Exception {
        if (StringUtils.equals("OGC", ruleType)) {
            OrderGiveCardRule newGiveCardRule = (OrderGiveCardRule) newRule;

            // If the stored rule under this id is of the other class, the cast throws, and
            // saveRule reports that as an error.
            OrderGiveCardRule oldGiveCardRule = (OrderGiveCardRule) IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId);
            if (oldGiveCardRule == null) {
                return newRule;
            }
            List<GeneralObject> oldIncludedProducts = oldGiveCardRule.getIncludedProducts();
            if (oldIncludedProducts.size() == 0) {
                return newRule;
            }
            List<GeneralObject> newIncludedProducts = newGiveCardRule.getIncludedProducts();
            List<GeneralObject> goArray = new ArrayList<GeneralObject>(oldIncludedProducts.size());
            for (GeneralObject ogo : oldIncludedProducts) {
                boolean found = false;
                for (GeneralObject ngo : newIncludedProducts) {
                    if (StringUtils.equals(ogo.getId(), ngo.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    goArray.add(ogo);
                }
            }
            newIncludedProducts.addAll(goArray);
            newGiveCardRule.setIncludedProducts(newIncludedProducts);
            return newGiveCardRule;
        } else if (StringUtils.equals("OUC", ruleType)) {
            OrderUseCardRule newUseCardRule = (OrderUseCardRule) newRule;

            OrderUseCardRule oldUseCardRule = (OrderUseCardRule) IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId);
            if (oldUseCardRule == null) {
                return newRule;
            }
            List<GeneralObject> oldIncludedProducts = oldUseCardRule.getIncludedProducts();
            if (oldIncludedProducts.size() == 0) {
                return newRule;
            }
            List<GeneralObject> newIncludedProducts = newUseCardRule.getIncludedProducts();
            List<GeneralObject> goArray = new ArrayList<GeneralObject>(oldIncludedProducts.size());
            for (GeneralObject ogo : oldIncludedProducts) {
                boolean found = false;
                for (GeneralObject ngo : newIncludedProducts) {
                    if (StringUtils.equals(ogo.getId(), ngo.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    goArray.add(ogo);
                }
            }
            newIncludedProducts.addAll(goArray);
            newUseCardRule.setIncludedProducts(newIncludedProducts);
            return newUseCardRule;
        }
        return newRule;
    }

    /**
     * Forms the union of category paths, where a path is keyed by its ids. When the stored and
     * incoming rules share a key, the incoming path wins. For example, stored [[1,2],[3]] and
     * incoming [[1,2]] give the incoming [1,2] plus the stored [3]. Incoming paths with equal keys
     * collapse to one entry. If there are no stored categories, the incoming rule is returned as
     * is, with its blank or duplicate paths kept.
     */
    private static BusinessRule mergeIncludedCategories(String ruleId, BusinessRule newRule, String ruleType) throws Exception {
        if (StringUtils.equals("OGC", ruleType)) {
            OrderGiveCardRule newGiveCardRule = (OrderGiveCardRule) newRule;

            OrderGiveCardRule oldGiveCardRule = (OrderGiveCardRule) IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId);
            if (oldGiveCardRule == null) {
                return newRule;
            }

            List<List<GeneralObject>> allIncludedCategories = new ArrayList<List<GeneralObject>>();

            Map<String, List<GeneralObject>> categoriesMap = new ConcurrentHashMapExt<String, List<GeneralObject>>();

            List<List<GeneralObject>> oldIncludedCategories = oldGiveCardRule.getIncludedCategories();
            if (oldIncludedCategories.size() == 0) {
                return newRule;
            }
            // Each category path is keyed by its ids, each followed by a line break. For example,
            // ["1","23"] and ["12","3"] give different keys and stay separate entries. Paths whose
            // key is blank, such as empty lists, are dropped.
            for (List<GeneralObject> ogoList : oldIncludedCategories) {
                String key = "";
                for (GeneralObject ogo : ogoList) {
                    // A null id adds the text "null" to the key, so such a path is still kept.
                    key += ogo.getId() + "\n";
                }
                if (StringUtils.isNotBlank(key)) {
                    categoriesMap.put(key, ogoList);
                }
            }

            List<List<GeneralObject>> newIncludedCategories = newGiveCardRule.getIncludedCategories();
            for (List<GeneralObject> ngoList : newIncludedCategories) {
                String key = "";
                for (GeneralObject ngo : ngoList) {
                    key += ngo.getId() + "\n";
                }
                if (StringUtils.isNotBlank(key)) {
                    categoriesMap.put(key, ngoList);
                }
            }
            // The result order comes from iterating the map's keys, so it need not follow the
            // order of either input list.
            Iterator it = categoriesMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                List<GeneralObject> value = categoriesMap.get(key);
                allIncludedCategories.add(value);
            }
            newGiveCardRule.setIncludedCategories(allIncludedCategories);
            return newGiveCardRule;
        } else if (StringUtils.equals("OUC", ruleType)) {
            OrderUseCardRule newUseCardRule = (OrderUseCardRule) newRule;
            OrderUseCardRule oldUseCardRule = (OrderUseCardRule) IsoneBusinessRuleEngineEx.ruleService.getRule(ruleId);
            if (oldUseCardRule == null) {
                return newRule;
            }
            Map<String, List<GeneralObject>> categoriesMap = new ConcurrentHashMapExt<String, List<GeneralObject>>();

            List<List<GeneralObject>> oldIncludedCategories = oldUseCardRule.getIncludedCategories();
            if (oldIncludedCategories.size() == 0) {
                return newRule;
            }
            for (List<GeneralObject> ogoList : oldIncludedCategories) {
                String key = "";
                for (GeneralObject ogo : ogoList) {
                    key += ogo.getId() + "\n";
                }
                if (StringUtils.isNotBlank(key)) {
                    categoriesMap.put(key, ogoList);
                }
            }
            List<List<GeneralObject>> newIncludedCategories = newUseCardRule.getIncludedCategories();
            for (List<GeneralObject> ngoList : newIncludedCategories) {
                String key = "";
                for (GeneralObject ngo : ngoList) {
                    key += ngo.getId() + "\n";
                }
                if (StringUtils.isNotBlank(key)) {
                    categoriesMap.put(key, ngoList);
                }
            }
            List<List<GeneralObject>> allIncludedCategories = new ArrayList<List<GeneralObject>>();
            Iterator it = categoriesMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                List<GeneralObject> value = categoriesMap.get(key);
                allIncludedCategories.add(value);
            }
            newUseCardRule.setIncludedCategories(allIncludedCategories);
            return newUseCardRule;
        }
        return newRule;
    }
}
