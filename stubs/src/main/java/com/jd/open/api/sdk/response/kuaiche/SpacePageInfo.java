/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class SpacePageInfo {
    private String id;
    private String available;
    private String categoryName;
    private String parentId;
    private String url;
    private String type;

    public String getId() {
        return id;
    }

    public String getAvailable() {
        return available;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getParentId() {
        return parentId;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
