/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

public class Waiter {
    private String waiter;
    private String yn;
    private String leader;
    private String level;

    public String getWaiter() {
        return waiter;
    }

    public String getYn() {
        return yn;
    }

    public String getLeader() {
        return leader;
    }

    public String getLevel() {
        return level;
    }
}
