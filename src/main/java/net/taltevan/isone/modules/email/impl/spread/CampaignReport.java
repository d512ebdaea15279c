package net.taltevan.isone.modules.email.impl.spread;

/**
 * Data type of the Spread web service. The project never reads or fills its fields.
 */
public class CampaignReport implements java.io.Serializable {
}
