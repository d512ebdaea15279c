package net.taltevan.isone.modules.sms.impl.bh;

/**
 * Recharge record of the SMS platform service. No caller reads its fields.
 */
public class ClientreCharge implements java.io.Serializable {
}
