/*
 * Marks credit executors for merchant appraisals, adding no methods of its own.
 */
package net.taltevan.isone.modules.credit.executor;

public interface IMerchantCreditExecutor extends ICreditExecutor {

}
