/*
 * Looks up the executor for a business rule type string, filling a shared type-to-executor map
 * once on first use. getExecutor calls the synchronized init on every lookup, and init returns at
 * once after the first call. Each key is whatever getType returns on a freshly built rule bean, so
 * the mapping follows the beans' own type strings. Product-level and order-level rules share one
 * map, and a type that was never registered yields null.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor;

import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderDeliveryFeeExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderDiscountExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderFullNDiscountExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderLowPriceBuyExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderPresentExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderUseCardExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.OrderUseRandomCardExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductDeliveryFeeExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductDiscountExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductFullNDiscountRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductHighPointRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductLowPriceBuyExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductNDiscountRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductPresentExecutor;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl.ProductUseCardRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.HighPointRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDeliveryFeeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderFullNDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.OrderUseRandomCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDeliveryFeeRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductFullNDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductGiveCardRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductNDiscountRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductPresentRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductUseCardRule;

public class RuleExecutorRepository {
    /**
     * Raw map from type string to one executor instance that all callers share. getExecutor casts
     * every value to IRuleExecutor, so anything put here must implement it or the lookup throws
     * ClassCastException.
     */
    static ConcurrentHashMap type2ExecutorMap = new ConcurrentHashMap();

    /**
     * Read and written only inside the synchronized init. It is set before the map is filled, so
     * any later call to init returns without registering anything again.
     */
    static boolean initialized = false;


    /**
     * Because of the lock, a second thread that calls this while the first is filling the map
     * waits until the fill is done. It then sees the flag set and returns, so it finds the map
     * complete.
     */
    static synchronized void init() {
        if (initialized) return;
        initialized = true;

        // product rule execution
        type2ExecutorMap.put((new ProductGiveCardRule()).getType(), new ProductCardRuleExecutor());
        type2ExecutorMap.put((new ProductUseCardRule()).getType(), new ProductUseCardRuleExecutor());
        type2ExecutorMap.put((new ProductPresentRule()).getType(), new ProductPresentExecutor());
        // HighPointRule has no Product prefix but is registered with the product-level executors.
        // Its type is also the one that sortRules in AbstractPlanExecutor pushes down by 10
        // priority points.
        type2ExecutorMap.put((new HighPointRule()).getType(), new ProductHighPointRuleExecutor());
        type2ExecutorMap.put((new ProductDeliveryFeeRule()).getType(), new ProductDeliveryFeeExecutor());
        type2ExecutorMap.put((new ProductDiscountRule()).getType(), new ProductDiscountExecutor());
        type2ExecutorMap.put((new ProductLowPriceBuyRule()).getType(), new ProductLowPriceBuyExecutor());
        type2ExecutorMap.put((new ProductNDiscountRule()).getType(), new ProductNDiscountRuleExecutor());
        type2ExecutorMap.put((new ProductFullNDiscountRule()).getType(), new ProductFullNDiscountRuleExecutor());

        // order rule execution
        type2ExecutorMap.put((new OrderGiveCardRule()).getType(), new OrderCardRuleExecutor());
        // If two beans ever report the same type string, the later put replaces the earlier
        // executor, so the order of these lines decides which one wins.
        type2ExecutorMap.put((new OrderDeliveryFeeRule()).getType(), new OrderDeliveryFeeExecutor());
        type2ExecutorMap.put((new OrderDiscountRule()).getType(), new OrderDiscountExecutor());
        type2ExecutorMap.put((new OrderFullNDiscountRule()).getType(), new OrderFullNDiscountExecutor());
        type2ExecutorMap.put((new OrderPresentRule()).getType(), new OrderPresentExecutor());
        type2ExecutorMap.put((new OrderUseCardRule()).getType(), new OrderUseCardExecutor());
        type2ExecutorMap.put((new OrderUseRandomCardRule()).getType(), new OrderUseRandomCardExecutor());
        type2ExecutorMap.put((new OrderLowPriceBuyRule()).getType(), new OrderLowPriceBuyExecutor());
    }


    /**
     * Returns null for an unregistered type. A null ruleType makes ConcurrentHashMap.get throw
     * NullPointerException.
     */
    public static IRuleExecutor getExecutor(String ruleType) {
        init();
        return (IRuleExecutor) type2ExecutorMap.get(ruleType);
    }
}
