/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.LogisticsDummySendResponse;

public class LogisticsDummySendRequest implements TaobaoRequest<LogisticsDummySendResponse> {

    private Long tid;

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public Class<LogisticsDummySendResponse> getResponseClass() {
        return LogisticsDummySendResponse.class;
    }
}
