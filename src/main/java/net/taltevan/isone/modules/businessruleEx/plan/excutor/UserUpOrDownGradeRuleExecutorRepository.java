/*
 * Works the same once-only, synchronized lazy registry as RuleExecutorRepository, but for the
 * three user grade-change and first-buy rule types, and casts each result to
 * IUserUpOrDownGradeRuleExecutor.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.FirstBuyRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OneStepUserUpOrDownGradeRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.StepByStepUserUpOrDownGradeRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.FirstBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OneStepUserUpOrDownGradeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.StepByStepUserUpOrDownGradeRule;

public class UserUpOrDownGradeRuleExecutorRepository {
    static ConcurrentHashMap type2ExecutorMap = new ConcurrentHashMap();

    static boolean initialized = false;

    static synchronized void init() {
        if (initialized) return;
        initialized = true;

        // user up or down grade rule execution
        type2ExecutorMap.put((new OneStepUserUpOrDownGradeRule()).getType(), new OneStepUserUpOrDownGradeRuleExecutor());
        type2ExecutorMap.put((new StepByStepUserUpOrDownGradeRule()).getType(), new StepByStepUserUpOrDownGradeRuleExecutor());
        type2ExecutorMap.put((new FirstBuyRule()).getType(), new FirstBuyRuleExecutor());
    }


    /**
     * Each lookup first goes through the synchronized init. An unknown type gives null, and a null
     * type throws NullPointerException from the map.
     */
    public static IUserUpOrDownGradeRuleExecutor getExecutor(String ruleType) {
        init();
        return (IUserUpOrDownGradeRuleExecutor) type2ExecutorMap.get(ruleType);
    }
}
