/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import java.util.List;

/**
 * Holds one plan's settings, schedule, timestamps, materials, keywords and space details, all as
 * strings, lists or nested objects; this stub defines no setter or constructor, so every getter
 * returns null unless the fields are filled reflectively.
 */
public class PlanDetailInfo {
    private String id;
    private String name;
    private String spaceId;
    private String type;
    private String budget;
    private String totalBudget;
    private String mode;
    private String status;
    private String allowSplit;
    private String scheduleStart;
    private String scheduleEnd;
    private String insertTime;
    private String updateTime;
    private String submitTime;
    private String showDay;
    private String showType;
    private List<CommodityInfo> materialList;
    private List<SelectedKeywordInfo> keywordList;
    private SpacePageInfo spacePageVo;
    private SpaceInfo spaceVo;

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

    public String getShowDay() {
        return showDay;
    }

    public String getShowType() {
        return showType;
    }

    public List<CommodityInfo> getMaterialList() {
        return materialList;
    }

    public List<SelectedKeywordInfo> getKeywordList() {
        return keywordList;
    }

    public SpacePageInfo getSpacePageVo() {
        return spacePageVo;
    }

    public SpaceInfo getSpaceVo() {
        return spaceVo;
    }
}
