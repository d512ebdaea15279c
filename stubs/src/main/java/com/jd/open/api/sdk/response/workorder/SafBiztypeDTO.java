/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

public class SafBiztypeDTO {
    private String subBiztypeId;
    private String subBiztypeName;

    public String getSubBiztypeId() {
        return subBiztypeId;
    }

    public String getSubBiztypeName() {
        return subBiztypeName;
    }
}
