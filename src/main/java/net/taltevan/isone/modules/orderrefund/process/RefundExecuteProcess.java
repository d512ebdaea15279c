/*
 * Declares an empty refund-execution process class with no members.
 */
package net.taltevan.isone.modules.orderrefund.process;

public class RefundExecuteProcess {

}
