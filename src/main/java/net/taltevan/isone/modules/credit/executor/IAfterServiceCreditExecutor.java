/*
 * Marks credit executors for after-service appraisals, adding no methods of its own.
 */
package net.taltevan.isone.modules.credit.executor;

public interface IAfterServiceCreditExecutor extends ICreditExecutor {

}
