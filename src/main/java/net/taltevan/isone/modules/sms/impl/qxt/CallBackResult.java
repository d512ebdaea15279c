package net.taltevan.isone.modules.sms.impl.qxt;

/**
 * Delivery report or incoming message of the QXT SMS service. No caller reads its fields.
 */
public class CallBackResult implements java.io.Serializable {
}
