/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.ware;

public class WareAreaLimit {
    private String wareId;
    private String venderId;
    private String areaFid;
    private String lev;
    private String type;
    private String areaIds;
    private String created;
    private String modified;

    public String getWareId() {
        return wareId;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getAreaFid() {
        return areaFid;
    }

    public String getLev() {
        return lev;
    }

    public String getType() {
        return type;
    }

    public String getAreaIds() {
        return areaIds;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }
}
