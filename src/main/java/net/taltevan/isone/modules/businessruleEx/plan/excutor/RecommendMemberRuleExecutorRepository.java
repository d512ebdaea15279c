/*
 * Maps member-recommendation rule type strings to their executors, with one shared executor
 * instance per type. The map starts empty and is filled on the first getExecutor call.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.RecommendMemberGiveCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.RecommendMemberGivePointRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RecommendMemberGivePointRule;

public class RecommendMemberRuleExecutorRepository {
    static ConcurrentHashMap<String, IRecommendMemberRuleExecutor> type2ExecutorMap = new ConcurrentHashMap<String, IRecommendMemberRuleExecutor>();
    static boolean initialized = false;

    /**
     * The flag makes every call after the first return at once; each caller holds the same lock,
     * so no caller can see a half-filled map through this path.
     */
    static synchronized void init() {
        if (initialized)
            return;
        initialized = true;
        // Keys are taken from new rule beans' getType, so the map's keys follow whatever type
        // strings those beans report.
        type2ExecutorMap.put(new RecommendMemberGiveCardRule().getType(), new RecommendMemberGiveCardRuleExecutor());
        type2ExecutorMap.put(new RecommendMemberGivePointRule().getType(), new RecommendMemberGivePointRuleExecutor());
    }

    public static IRecommendMemberRuleExecutor getExecutor(String ruleType) {
        init();
        // A type with no registered executor gives null.
        return type2ExecutorMap.get(ruleType);
    }
}
