package net.taltevan.isone.modules.email.impl.spread;

/**
 * Data type of the Spread web service. The project never reads or fills its fields.
 */
public class GetCampaignConvertionsResponseGetCampaignConvertionsResult implements java.io.Serializable {
}
