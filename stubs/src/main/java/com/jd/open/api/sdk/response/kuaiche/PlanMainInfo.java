/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

/**
 * Holds a plan's summary fields, including status name, bid status and ad space name, as strings;
 * no setter or constructor assigns them, so getters return null unless set reflectively.
 */
public class PlanMainInfo {
    private String id;
    private String name;
    private String spaceId;
    private String type;
    private String budget;
    private String totalBudget;
    private String mode;
    private String status;
    private String statusName;
    private String allowSplit;
    private String scheduleStart;
    private String scheduleEnd;
    private String insertTime;
    private String updateTime;
    private String submitTime;
    private String showType;
    private String bidStatus;
    private String adSpaceName;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public String getType() {
        return type;
    }

    public String getBudget() {
        return budget;
    }

    public String getTotalBudget() {
        return totalBudget;
    }

    public String getMode() {
        return mode;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getAllowSplit() {
        return allowSplit;
    }

    public String getScheduleStart() {
        return scheduleStart;
    }

    public String getScheduleEnd() {
        return scheduleEnd;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public String getShowType() {
        return showType;
    }

    public String getBidStatus() {
        return bidStatus;
    }

    public String getAdSpaceName() {
        return adSpaceName;
    }
}
