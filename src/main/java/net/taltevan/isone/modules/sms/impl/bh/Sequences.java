package net.taltevan.isone.modules.sms.impl.bh;

/**
 * Sequence record of the SMS platform service. No caller reads its fields.
 */
public class Sequences implements java.io.Serializable {
}
