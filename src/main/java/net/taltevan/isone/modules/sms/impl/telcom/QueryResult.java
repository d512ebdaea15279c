package net.taltevan.isone.modules.sms.impl.telcom;

/**
 * Reply of querySmsStatus. No caller reads its fields.
 */
public class QueryResult implements java.io.Serializable {
}
