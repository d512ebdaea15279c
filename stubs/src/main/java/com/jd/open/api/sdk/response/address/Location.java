/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.address;

public class Location {
    private String country;
    private String province;
    private String city;
    private String district;
    private String subdistrict;
    private String community;
    private String road;
    private String desc;

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getSubdistrict() {
        return subdistrict;
    }

    public String getCommunity() {
        return community;
    }

    public String getRoad() {
        return road;
    }

    public String getDesc() {
        return desc;
    }
}
