/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

public class WaiterDailyStat {
    private String date;
    private String waiter;
    private String result;

    public String getDate() {
        return date;
    }

    public String getWaiter() {
        return waiter;
    }

    public String getResult() {
        return result;
    }
}
