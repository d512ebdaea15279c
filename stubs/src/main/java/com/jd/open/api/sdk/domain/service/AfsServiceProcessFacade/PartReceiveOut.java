/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

/**
 * Read-only in this stub: getters without setters, so each field stays null unless reflection sets
 * it, whereas the SDK class also has setters.
 */
public class PartReceiveOut {
    private String receivePin;
    private String afsServiceId;
    private String partReceiveId;
    private String receiveName;
    private String waybill;
    private String receiveJudgment;
    private String partQuality;
    private String wareId;
    private String wareName;
    private String wareSn;
    private String wareAttachment;
    private String partAppearance;
    private String remark;
    private String createName;
    private String createDate;

    public String getReceivePin() {
        return receivePin;
    }

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getPartReceiveId() {
        return partReceiveId;
    }

    public String getReceiveName() {
        return receiveName;
    }

    public String getWaybill() {
        return waybill;
    }

    public String getReceiveJudgment() {
        return receiveJudgment;
    }

    public String getPartQuality() {
        return partQuality;
    }

    public String getWareId() {
        return wareId;
    }

    public String getWareName() {
        return wareName;
    }

    public String getWareSn() {
        return wareSn;
    }

    public String getWareAttachment() {
        return wareAttachment;
    }

    public String getPartAppearance() {
        return partAppearance;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreateName() {
        return createName;
    }

    public String getCreateDate() {
        return createDate;
    }
}
