/*
 * Names the two forms an HTTP result can take: a string or raw bytes.
 */
package net.taltevan.thirdinterface.alipay.util.httpClient;

public enum HttpResultType {
    STRING,
    BYTES;
}
