/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

public class WaiterDailyEvaStat {
    private String date;
    private String waiter;
    private String score;
    private String count;

    public String getDate() {
        return date;
    }

    public String getWaiter() {
        return waiter;
    }

    public String getScore() {
        return score;
    }

    public String getCount() {
        return count;
    }
}
