/*
 * Maps registration rule type strings to their executors, with one shared executor instance per
 * type. The map is filled lazily by init on the first getExecutor call, with keys taken from new
 * rule beans' getType.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.RegisterGiveCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.RegisterGivePointRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RegisterGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.RegisterGivePointRule;

public class RegisterRuleExecutorRepository {

    static ConcurrentHashMap<String, IRegisterRuleExecutor> type2ExecutorMap = new ConcurrentHashMap<String, IRegisterRuleExecutor>();
    static boolean initialized = false;

    /**
     * Runs its puts only once because of the flag; since every lookup enters this synchronized
     * method first, lookups see the completed map.
     */
    static synchronized void init() {
        if (initialized)
            return;
        initialized = true;
        type2ExecutorMap.put(new RegisterGiveCardRule().getType(), new RegisterGiveCardRuleExecutor());
        type2ExecutorMap.put(new RegisterGivePointRule().getType(), new RegisterGivePointRuleExecutor());
    }

    public static IRegisterRuleExecutor getExecutor(String ruleType) {
        init();
        // Returns null when no executor is registered for the type, so callers must handle that
        // case.
        return type2ExecutorMap.get(ruleType);
    }

}
