/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.address;

public class AreaListBeanVO {
    private String id;
    private String cod;
    private String name;
    private String is3cod;

    public String getId() {
        return id;
    }

    public String getCod() {
        return cod;
    }

    public String getName() {
        return name;
    }

    public String getIs3cod() {
        return is3cod;
    }
}
