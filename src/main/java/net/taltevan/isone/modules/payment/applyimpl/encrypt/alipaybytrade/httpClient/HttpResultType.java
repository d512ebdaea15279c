/*
 * Two-value enum, STRING or BYTES, selecting an HTTP result form.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient;

public enum HttpResultType {
    STRING,
    BYTES
}
