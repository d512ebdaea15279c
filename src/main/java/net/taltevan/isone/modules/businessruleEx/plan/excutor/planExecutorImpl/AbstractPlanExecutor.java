/*
 * Shared base for plan executors. It finds a merchant's effective plan through the plan service
 * that a subclass supplies, keeps the plan's rules that are enabled and inside their time window,
 * orders them, and decides whether a given user and device qualify for a rule.
 * NormalLoginPlanExecutor shows the usual path: getEffectiveBusinessPlan, then getAvailableRules,
 * then isMatchMember and checkScope for each rule. Separately, it reads platform dispatch records
 * from a pigeon sorted list and flex-object store and collects the plan ids dispatched to a
 * merchant. It holds no instance state, and every time check reads the system clock at the moment
 * of the call.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.planExecutorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.SearchUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.appmarket.Is1AppMarketEngine;
import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BusinessRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBehaviorRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;
import net.taltevan.isone.modules.businessruleEx.rule.bean.HighPointRule;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.merchant.impl.NormalMerchantRightsService;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractPlanExecutor {

    /**
     * The only abstract hook. It chooses which plan store both getEffectivePlan and getPlan read
     * from.
     */
    abstract IBusinessPlanService getBusinessPlanService();

    /**
     * Returns a plan only when the service names an effective plan, that plan loads, it is
     * enabled, and the current time lies within its dates, with both ends inclusive. Example:
     * begin 1000, end 2000, now 2000 returns the plan, while now 2001 returns null. The plan's
     * begin and end dates must be non-null, or getTime throws.
     */
    public BusinessRulePlan getEffectiveBusinessPlan(String merchantId) throws Exception {
        IBusinessPlanService.EffectivePlan effectivePlan = getBusinessPlanService().getEffectiveBusinessPlan(merchantId);
        if (effectivePlan == null) {
            return null;
        }
        BusinessRulePlan plan = getBusinessPlanService().getPlan(merchantId, effectivePlan.getPlanId());
        if (plan == null) {
            return null;
        }
        Date beginDate = plan.getBeginDate();
        Date endDate = plan.getEndDate();
        long curTime = System.currentTimeMillis();
        if (plan.isEnabled() && curTime >= beginDate.getTime() && curTime <= endDate.getTime()) {
            return plan;
        }
        return null;
    }

    /**
     * The plan holds only rule ids, so each rule is loaded again from ruleService. Rules that are
     * disabled or outside their inclusive begin/end window are dropped, and the rest are sorted by
     * sortRules before returning.
     */
    List<BusinessRule> getAvailableRules(GeneralRulePlan plan) throws Exception {
        List<BusinessRule> availableRules = new ArrayList<BusinessRule>();
        long curTime = System.currentTimeMillis();
        List<GeneralObject> rules = plan.getRules();
        for (GeneralObject genObj : rules) {
            BusinessRule rule = IsoneBusinessRuleEngineEx.ruleService.getRule(genObj.getId());
            if (!rule.isEnabled()) continue;
            Date beginDate = rule.getBeginDate();
            Date endDate = rule.getEndDate();
            if (curTime >= beginDate.getTime() && curTime <= endDate.getTime())
                availableRules.add(rule);
        }
        sortRules(availableRules);
        return availableRules;
    }

    /**
     * Sorts in place by descending effective priority, which is each rule's priority minus 10 for
     * HighPointRule. Example: a HighPointRule at 15 against another rule at 8 compares 5 with 8,
     * so the other rule goes first; at 20 it compares 10 with 8, so the HighPointRule goes first.
     * Collections.sort is stable, so rules with equal effective priority keep their order from the
     * plan.
     */
    void sortRules(List<BusinessRule> rules) throws Exception {
        Collections.sort(rules, new Comparator<BusinessRule>() {
            @Override
            public int compare(BusinessRule o1, BusinessRule o2) {
                int p1 = o1.getPriority();
                int p2 = o2.getPriority();
                // A new HighPointRule is built on every comparison only to read its type string.
                if (o1.getType().equals((new HighPointRule()).getType())) {
                    p1 = p1 - 10;
                }
                if (o2.getType().equals((new HighPointRule()).getType())) {
                    p2 = p2 - 10;
                }
                return p2 - p1;
            }
        });
    }

    /**
     * Exclusion always wins. With no included groups and no included collections, every other user
     * matches. Otherwise the user must share a group with includedUserGroups, or, when that list
     * is null or empty, belong to one of the included member lists.
     */
    boolean isMatchMember(String userId, GeneralBehaviorRule rule) throws Exception {
        List<GeneralObject> includedUserGroups = rule.getIncludedUserGroups();
        List<GeneralObject> includedUserCollections = rule.getIncludedUserCollections();
        List<GeneralObject> excludedUserGroups = rule.getExcludedUserGroups();
        // The user's group ids are loaded once and used for both the exclusion check and the
        // inclusion check.
        Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
        boolean isInExcludeUserGroup = isExcludeUserGroups(groupIds, excludedUserGroups);
        if ((includedUserGroups == null || includedUserGroups.size() == 0) && (includedUserCollections == null || includedUserCollections.size() == 0) && !isInExcludeUserGroup) {
            return true;
        } else if (isInExcludeUserGroup) {
            return false;
        } else if (includedUserGroups != null && includedUserGroups.size() > 0) {
            for (GeneralObject ug : includedUserGroups) {
                for (String groupId : groupIds) {
                    if (groupId.equals(ug.getId())) {
                        return true;
                    }
                }
            }
        } else {
            // Each included member list costs one MemberListService call, and the loop stops at
            // the first list that contains the user.
            for (GeneralObject obj : includedUserCollections) {
                if (MemberListService.isUserInMemberList(obj.getId(), userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any excluded group id equals one of the user's group ids. A null or empty
     * exclusion list gives false without reading groupIds.
     */
    boolean isExcludeUserGroups(Collection<String> groupIds, List<GeneralObject> excludedUserGroups) throws Exception {
        if (excludedUserGroups != null && excludedUserGroups.size() > 0) {
            for (GeneralObject ug : excludedUserGroups) {
                for (String groupId : groupIds) {
                    if (groupId.equals(ug.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks the ApiServer system property's host for the valid dispatch rules over HTTP, sending
     * the saasId header. It returns the "objects" array as a list when state is "ok", and null
     * otherwise.
     */
    private List<JSONObject> getValidDispatchRules() throws Exception {
        String saasId = Util.getSaasId();
        Map headers = new HashMap();
        headers.put("saasId", saasId);
        String apiServer = System.getProperty("ApiServer");
        String s = HttpUtil.postByHeader(apiServer + "/platformBusinessPlanDispatchApi/server/getValidRules.jsx", new HashMap(), headers);
        JSONObject jret = new JSONObject(s);
        if (StringUtils.equals(jret.optString("state"), "ok")) {
            JSONArray jsonArray = jret.optJSONArray("objects");
            return Util.toJSONObjectList(jsonArray);
        }
        return null;
    }

    /**
     * Runs the same getValidRules page in-process through the app market page executor and reads
     * its JSON from output key "ret". It prints the elapsed milliseconds to stdout.
     */
    private List<JSONObject> getDirectValidDispatchRules_bak() throws Exception {
        long beginTime = System.currentTimeMillis();
        Map params = new HashMap();
        Map output = new HashMap();
        Is1AppMarketEngine.pageExecutor.execInternalPage("platformBusinessPlanDispatchApi", "server/getValidRules.jsx", "server/getValidRules.jsx", params, output);
        String s = (String) output.get("ret");
        long endTime = System.currentTimeMillis();
        System.out.println("platformBusinessPlanDispatchApi.............getDirectValidDispatchRules....time1=" + (endTime - beginTime));
        JSONObject jret = new JSONObject(s);
        if (StringUtils.equals(jret.optString("state"), "ok")) {
            JSONArray jsonArray = jret.optJSONArray("objects");
            return Util.toJSONObjectList(jsonArray);
        }
        return null;
    }

    /**
     * Reads the entries in range 0 to 100 of the "bpdisp_all" sorted list and loads their
     * contents. It keeps records that are not deleted, are certified, and have the current time
     * strictly between beginTime and endTime; unlike the plan checks, both bounds are exclusive. A
     * missing list gives an empty list, so this method never returns null.
     */
    private List<JSONObject> getDirectValidDispatchRules() throws Exception {
        List<JSONObject> recordList = new ArrayList<JSONObject>();

        ISortList iSortList = StaticPigeonEngine.pigeon.getListFactory().getList("bpdisp_all", false);
        if (iSortList == null) {
            return recordList;
        }
        List<SortListObject> list = iSortList.getRange(0, 100);

        List<String> ids = new ArrayList();
        for (SortListObject sobj : list) {
            ids.add(sobj.getObjid());
        }
        long curTime = System.currentTimeMillis();
        List<String> lists = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContents(ids);
        for (int i = 0; i < lists.size(); i++) {
            String v = lists.get(i);
            // Blank content strings are skipped rather than parsed, so an id without stored
            // content simply drops out.
            if (StringUtils.isNotBlank(v)) {
                JSONObject jDispatch = new JSONObject(v);
                if (!jDispatch.optBoolean("deleted") && jDispatch.optBoolean("certified")
                        && (curTime > jDispatch.optLong("beginTime")) && (curTime < jDispatch.optLong("endTime"))) {
                    recordList.add(jDispatch);
                }
            }
        }

        return recordList;
    }

    /**
     * Search-index variant that puts the deleted, certified and time-window filters into the fq
     * query. It takes at most 100 ids, newest lastModifiedTime first, then loads each id's content
     * and skips blank ones.
     */
    private List<JSONObject> getDirectValidDispatchRules_bak2() throws Exception {
        List<JSONObject> recordList = new ArrayList<JSONObject>();
        long curTime = System.currentTimeMillis();
        String searchType = "bpdr";
        Map<String, String> params = new HashMap<String, String>();
        params.put("fq", "type:bpdr AND deleted:F AND certified:T AND beginTime_time:[* TO " + curTime + "] AND endTime_time:[" + curTime + " TO *]");
        params.put("q", "*");
        params.put("fl", "id");
        params.put("wt", "json");
        params.put("start", "0");
        params.put("rows", "100");
        params.put("sort", "lastModifiedTime_time desc");
        String s = SearchUtil.search(searchType, params);
        JSONObject ret = new JSONObject(s);
        JSONObject jResponse = ret.optJSONObject("response");
        List<String> ids = new ArrayList<String>();
        if (jResponse != null) {
            JSONArray docs = jResponse.optJSONArray("docs");
            if (docs != null) {
                for (int i = 0; i < docs.length(); i++) {
                    ids.add(docs.optJSONObject(i).optString("id"));
                }
            }
        }
        if (ids.size() > 0) {
            List<String> lists = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContents(ids);
            for (int i = 0; i < lists.size(); i++) {
                String v = lists.get(i);
                if (StringUtils.isNotBlank(v)) {
                    JSONObject jDispatch = new JSONObject(v);
                    recordList.add(jDispatch);
                }
            }
        }

        return recordList;
    }

    /**
     * Collects plan ids from every current dispatch record that
     * NormalMerchantRightsService.checkRule accepts for the merchant. planIds is split on commas
     * without trimming or removing duplicates, so "a,b,a" yields three entries and "a, b" yields
     * "a" and " b".
     */
    List<String> getDispatchedBusinessPlanIds(String merchantId) throws Exception {
        List<JSONObject> rules = getDirectValidDispatchRules();
        if (rules == null) {
            return null;
        }
        List<String> result = new ArrayList();
        for (JSONObject jrule : rules) {
            if (NormalMerchantRightsService.checkRule(jrule, merchantId)) {
                String planIds = jrule.optString("planIds");
                if (StringUtils.isNotBlank(planIds)) {
                    String[] arr = planIds.split(",");
                    for (String planId : arr) {
                        result.add(planId);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Same collection as the one-argument overload, but over rules the caller passes in, so one
     * fetch can be reused. A null list gives null.
     */
    List<String> getDispatchedBusinessPlanIds(List<JSONObject> rules, String merchantId) throws Exception {
        if (rules == null) {
            return null;
        }
        List<String> result = new ArrayList();
        for (JSONObject jrule : rules) {
            if (NormalMerchantRightsService.checkRule(jrule, merchantId)) {
                String planIds = jrule.optString("planIds");
                if (StringUtils.isNotBlank(planIds)) {
                    String[] arr = planIds.split(",");
                    for (String planId : arr) {
                        result.add(planId);
                    }
                }
            }
        }
        return result;
    }

    // scope id "2" marks mobile, "1" marks pc
    boolean checkScope(BusinessRule r, String device) {
        // A rule with no scope list, or an empty one, accepts every device.
        if (r.getScope() == null || r.getScope().size() == 0) {
            return true;
        }
        // Only "mobile" and "pc" are checked against the scope ids. Any other device, including
        // null, passes. Example: scope [1] rejects "mobile" but accepts "tablet".
        if (StringUtils.equals(device, "mobile")) {
            for (int i = 0; i < r.getScope().size(); i++) {
                GeneralObject scope = r.getScope().get(i);
                if (StringUtils.equals(scope.getId(), "2")) {
                    return true;
                }
            }
            return false;
        } else if (StringUtils.equals(device, "pc")) {
            for (int i = 0; i < r.getScope().size(); i++) {
                GeneralObject scope = r.getScope().get(i);
                if (StringUtils.equals(scope.getId(), "1")) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }
}
