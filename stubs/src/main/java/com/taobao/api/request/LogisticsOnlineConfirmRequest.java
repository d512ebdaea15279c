/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.LogisticsOnlineConfirmResponse;

public class LogisticsOnlineConfirmRequest implements TaobaoRequest<LogisticsOnlineConfirmResponse> {

    private String outSid;
    private Long tid;

    public void setOutSid(String outSid) {
        this.outSid = outSid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public Class<LogisticsOnlineConfirmResponse> getResponseClass() {
        return LogisticsOnlineConfirmResponse.class;
    }
}
