/*
 * Declares an empty abstract base for discount rule executors, adding nothing of its own.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

public abstract class GeneralDiscountExecutor extends
		AbstractBuyFlowRuleExecutor {

}
