/*
 * Declares an empty class that has no fields or methods.
 */
package net.taltevan.isone.modules.order.process;

public class AfterOrderRollBackIntegralProcess {

}
