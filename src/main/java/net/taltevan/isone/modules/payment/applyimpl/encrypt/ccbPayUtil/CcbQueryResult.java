/*
 * Holds a fixed transaction code and an order date that starts empty.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.ccbPayUtil;

public class CcbQueryResult {
    final String TXCODE = "410405";
    String ORDERDATE = "";
}
