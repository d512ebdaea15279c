/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.ware;

public class WarePropimg {
    private String imgId;
    private String wareId;
    private String colorId;
    private String main;
    private String imgUrl;
    private String created;

    public String getImgId() {
        return imgId;
    }

    public String getWareId() {
        return wareId;
    }

    public String getColorId() {
        return colorId;
    }

    public String getMain() {
        return main;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getCreated() {
        return created;
    }
}
