/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.LogisticsOfflineSendResponse;

public class LogisticsOfflineSendRequest implements TaobaoRequest<LogisticsOfflineSendResponse> {

    private String companyCode;
    private String outSid;
    private Long tid;

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public void setOutSid(String outSid) {
        this.outSid = outSid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public Class<LogisticsOfflineSendResponse> getResponseClass() {
        return LogisticsOfflineSendResponse.class;
    }
}
