/*
 * Keeps a map from execution-point type string to PlanTypeDefinition, which links each plan type
 * to its bean class, display name, edit form path and plan service. getType2Definition builds the
 * map on first use with double-checked locking, and init fills it with six built-in definitions.
 * Every lookup goes through getType2Definition and returns null when the type has no definition.
 * addDefinition adds or replaces entries at run time.
 */
package net.taltevan.isone.modules.businessruleEx.plan.service.impl;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.IsoneBusinessRuleEngineEx;
import net.taltevan.isone.modules.businessruleEx.plan.EnumExecutionPoint;
import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.GeneralRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.PlanTypeDefinition;
import net.taltevan.isone.modules.businessruleEx.plan.bean.UpOrDownGradeRulePlan;
import net.taltevan.isone.modules.businessruleEx.plan.service.IBusinessPlanService;
import net.taltevan.isone.modules.businessruleEx.plan.service.IPlanTypeRepository;

public class DefaultPlanTypeRepository implements IPlanTypeRepository {

    /**
     * Volatile so the unlocked check in getType2Definition sees either null or the fully built map
     * from init, never a half-published reference.
     */
    volatile ConcurrentHashMap<String, PlanTypeDefinition> type2Definition;


    String DEFAULT_FORM_URL = "no_form.jsp";

    public void init() {
        // Built as a local map and assigned to the field only at the end, so concurrent readers
        // never see a map missing built-in types. Calling init again replaces the whole map and
        // drops anything added through addDefinition.
        ConcurrentHashMap<String, PlanTypeDefinition> type2Definition = new ConcurrentHashMap<String, PlanTypeDefinition>();

        //buy flow
        PlanTypeDefinition def = new PlanTypeDefinition();
        def.setClassName(BuyFlowPlan.class.getName());
        def.setName("购物优惠方案");
        def.setType(EnumExecutionPoint.BUY_FLOW);
        def.setFormUrl("/OurHome/modules/businessRuleEx/plans/buy-flow-plan/plan-form.jsp");
        // The service is read from the engine's static field at the moment init runs. If that
        // field is still null then, this definition keeps null and getPlanService returns null for
        // the type.
        def.setPlanService(IsoneBusinessRuleEngineEx.buyFlowPlanService);


        // Keyed by the definition's own type, so a later put with the same type replaces this one.
        type2Definition.put(def.getType(), def);


        //login
        def = new PlanTypeDefinition();
        def.setClassName(GeneralRulePlan.class.getName());
        def.setName("登录奖励方案");
        def.setType(EnumExecutionPoint.LOGIN);
        def.setFormUrl("/OurHome/modules/businessRuleEx/plans/login-plan/plan-form.jsp");
        def.setPlanService(IsoneBusinessRuleEngineEx.loginPlanService);

        type2Definition.put(def.getType(), def);



        //register
        def = new PlanTypeDefinition();
        def.setClassName(GeneralRulePlan.class.getName());
        def.setName("注册奖励方案");
        def.setType(EnumExecutionPoint.REGISTER);
        def.setFormUrl("/OurHome/modules/businessRuleEx/plans/register-plan/plan-form.jsp");
        def.setPlanService(IsoneBusinessRuleEngineEx.registerPlanService);

        type2Definition.put(def.getType(), def);

        //recommend_member
        def = new PlanTypeDefinition();
        def.setClassName(GeneralRulePlan.class.getName());
        def.setName("推荐用户奖励方案");
        def.setType(EnumExecutionPoint.RECOMMEND_MEMBER);
        def.setFormUrl("/OurHome/modules/businessRuleEx/plans/recommend-member-plan/plan-form.jsp");
        def.setPlanService(IsoneBusinessRuleEngineEx.recommendMemberPlanService);

        type2Definition.put(def.getType(), def);


        //order_completion
        def = new PlanTypeDefinition();
        def.setClassName(GeneralRulePlan.class.getName());
        def.setName("订单完成奖励方案");
        def.setType(EnumExecutionPoint.ORDER_COMPLETION);
        def.setFormUrl("/OurHome/modules/businessRuleEx/plans/order-completed-plan/plan-form.jsp");
        def.setPlanService(IsoneBusinessRuleEngineEx.orderCompletionPlanService);

        type2Definition.put(def.getType(), def);

        //会员升降级方案
        def = new PlanTypeDefinition();
        def.setClassName(UpOrDownGradeRulePlan.class.getName());
        def.setName("会员升降级方案");
        def.setType(EnumExecutionPoint.USER_UP_OR_DOWN_GRADE);
        def.setFormUrl("/OurHome/modules/businessRuleEx/plans/user-up-or-down-grade-plan/plan-form.jsp");
        def.setPlanService(IsoneBusinessRuleEngineEx.userUpOrDownGradePlanService);

        type2Definition.put(def.getType(), def);

        this.type2Definition = type2Definition;

    }

    /**
     * The outer check keeps later calls lock-free. The inner check inside the lock stops two
     * threads that both saw null from each running init.
     */
    public ConcurrentHashMap<String, PlanTypeDefinition> getType2Definition() throws Exception {
        if (type2Definition == null) {
            synchronized (this) {
                if (type2Definition == null) {
                    init();
                }
            }
        }

        return type2Definition;
    }


    public Class getClass(String type) throws Exception {
        // Checked first because ConcurrentHashMap rejects null keys. DefaultStoreService passes
        // null here when a plan id does not have three parts.
        if (type == null) {
            return null;
        }

        PlanTypeDefinition def = getType2Definition().get(type);
        if (def == null) {
            return null;
        }

        // A class name that cannot be loaded raises ClassNotFoundException rather than returning
        // null.
        return Class.forName(def.getClassName());
    }

    public String getFormUrl(String type) throws Exception {

        // type must be non-null here, since ConcurrentHashMap.get throws on a null key.
        PlanTypeDefinition def = getType2Definition().get(type);
        if (def == null) {
            return null;
        }
        return def.getFormUrl();
    }

    public void addDefinition(PlanTypeDefinition definition) throws Exception {
        // Replaces any definition with the same type. The type must be non-null.
        getType2Definition().put(definition.getType(), definition);
    }


    public List<PlanTypeDefinition> getDefinitions() throws Exception {
        // Returns a copy, so changing the list does not touch the map. Order follows the map's
        // iteration, not insertion.
        return new Vector<PlanTypeDefinition>(getType2Definition().values());
    }

    public IBusinessPlanService getPlanService(String type) throws Exception {
        PlanTypeDefinition def = getType2Definition().get(type);
        if (def == null) {
            return null;
        }
        return def.getPlanService();
    }
}
