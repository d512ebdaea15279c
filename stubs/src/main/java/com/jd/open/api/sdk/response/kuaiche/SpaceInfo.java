/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

/**
 * Holds an ad space's size, traffic, style, type and status as strings; nothing here assigns them,
 * so getters return null.
 */
public class SpaceInfo {
    private String id;
    private String name;
    private String detail;
    private String pageId;
    private String width;
    private String height;
    private String traffic;
    private String style;
    private String type;
    private String status;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public String getPageId() {
        return pageId;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getTraffic() {
        return traffic;
    }

    public String getStyle() {
        return style;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }
}
