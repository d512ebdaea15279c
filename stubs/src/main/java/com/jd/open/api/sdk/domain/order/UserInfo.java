/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

public class UserInfo {
    private String fullname;
    private String fullAddress;
    private String telephone;
    private String mobile;
    private String province;
    private String city;
    private String county;

    public String getFullname() {
        return fullname;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }
}
