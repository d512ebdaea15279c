package net.taltevan.isone.modules.sms.impl.zcb;

/**
 * Reply of querySmsStatus. No caller reads its fields.
 */
public class QueryResult implements java.io.Serializable {
}
