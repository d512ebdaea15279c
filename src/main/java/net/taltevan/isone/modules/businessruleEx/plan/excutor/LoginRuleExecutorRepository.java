/*
 * Maps login rule type strings to the executor that applies them, with one shared executor
 * instance per type. The map is filled lazily by init on the first getExecutor call, and the keys
 * come from the getType of freshly built rule beans.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.LoginGiveCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.LoginGivePointRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.LoginGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.LoginGivePointRule;

public class LoginRuleExecutorRepository {

    static ConcurrentHashMap<String, ILoginRuleExecutor> type2ExecutorMap = new ConcurrentHashMap<String, ILoginRuleExecutor>();
    static boolean initialized = false;

    /**
     * Synchronized and guarded by the flag, so the puts run only once; because every getExecutor
     * call passes through this lock first, its later read sees the filled map.
     */
    static synchronized void init() {
        if (initialized)
            return;
        initialized = true;
        type2ExecutorMap.put(new LoginGiveCardRule().getType(), new LoginGiveCardRuleExecutor());
        type2ExecutorMap.put(new LoginGivePointRule().getType(), new LoginGivePointRuleExecutor());
    }

    public static ILoginRuleExecutor getExecutor(String ruleType) {
        init();
        // Returns null for a type that has no registered executor.
        return type2ExecutorMap.get(ruleType);
    }

}
