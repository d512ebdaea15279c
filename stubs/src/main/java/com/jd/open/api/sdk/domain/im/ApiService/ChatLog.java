/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.im.ApiService;

public class ChatLog {
    private String customer;
    private String waiter;
    private String content;
    private String sid;
    private String skuId;
    private String time;
    private String channel;
    private String waiterSend;

    public String getCustomer() {
        return customer;
    }

    public String getWaiter() {
        return waiter;
    }

    public String getContent() {
        return content;
    }

    public String getSid() {
        return sid;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getTime() {
        return time;
    }

    public String getChannel() {
        return channel;
    }

    public String getWaiterSend() {
        return waiterSend;
    }
}
