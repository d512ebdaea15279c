/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

public class Evaluation {
    private String customer;
    private String waiter;
    private String desc;
    private String score;
    private String evaTime;

    public String getCustomer() {
        return customer;
    }

    public String getWaiter() {
        return waiter;
    }

    public String getDesc() {
        return desc;
    }

    public String getScore() {
        return score;
    }

    public String getEvaTime() {
        return evaTime;
    }
}
