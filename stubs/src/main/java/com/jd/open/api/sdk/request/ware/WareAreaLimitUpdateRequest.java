/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareAreaLimitUpdateResponse;

/**
 * Setters store values this stub never reads; the SDK class sends them as parameters.
 */
public class WareAreaLimitUpdateRequest extends AbstractRequest<WareAreaLimitUpdateResponse> {
    private String wareId;
    private String type;
    private String levs;
    private String areaFids;
    private String areaIds;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLevs(String levs) {
        this.levs = levs;
    }

    public void setAreaFids(String areaFids) {
        this.areaFids = areaFids;
    }

    public void setAreaIds(String areaIds) {
        this.areaIds = areaIds;
    }

    public String getApiMethodName() {
        return "jingdong.ware.area.limit.update";
    }
}
