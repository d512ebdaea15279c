/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

/**
 * Each field here is a String with only a getter and no assignment, so all getters return null
 * unless a field is filled by reflection; the SDK class also provides setters.
 */
public class AfsServiceDetail {
    private String afsServiceDetailId;
    private String afsServiceId;
    private String wareId;
    private String wareName;
    private String wareDescribe;
    private String wareBrand;
    private String wareCid1;
    private String wareCid2;
    private String wareCid3;
    private String createName;
    private String updateName;
    private String createDate;
    private String updateDate;

    public String getAfsServiceDetailId() {
        return afsServiceDetailId;
    }

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getWareId() {
        return wareId;
    }

    public String getWareName() {
        return wareName;
    }

    public String getWareDescribe() {
        return wareDescribe;
    }

    public String getWareBrand() {
        return wareBrand;
    }

    public String getWareCid1() {
        return wareCid1;
    }

    public String getWareCid2() {
        return wareCid2;
    }

    public String getWareCid3() {
        return wareCid3;
    }

    public String getCreateName() {
        return createName;
    }

    public String getUpdateName() {
        return updateName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }
}
