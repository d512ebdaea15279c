/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.ware;

public class WareTemplate {
    private String id;
    private String name;
    private String[] contents;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String[] getContents() {
        return contents;
    }
}
