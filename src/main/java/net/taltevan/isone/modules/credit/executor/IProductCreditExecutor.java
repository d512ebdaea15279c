/*
 * Marks credit executors for product appraisals, adding no methods of its own.
 */
package net.taltevan.isone.modules.credit.executor;

public interface IProductCreditExecutor extends ICreditExecutor {

}
