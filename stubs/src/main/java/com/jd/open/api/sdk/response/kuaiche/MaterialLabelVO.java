/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class MaterialLabelVO {
    private String id;
    private String labelBuyoutPrice;
    private String labelCpcPrice;
    private String labelName;

    public String getId() {
        return id;
    }

    public String getLabelBuyoutPrice() {
        return labelBuyoutPrice;
    }

    public String getLabelCpcPrice() {
        return labelCpcPrice;
    }

    public String getLabelName() {
        return labelName;
    }
}
