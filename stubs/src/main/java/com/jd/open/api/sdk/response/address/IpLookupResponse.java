/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.address;

public class IpLookupResponse {
    private String message;
    private String status;
    private Location data;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public Location getData() {
        return data;
    }
}
