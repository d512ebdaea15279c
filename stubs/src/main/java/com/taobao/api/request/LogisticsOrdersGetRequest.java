/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.LogisticsOrdersGetResponse;

public class LogisticsOrdersGetRequest implements TaobaoRequest<LogisticsOrdersGetResponse> {

    private String fields;
    private Long pageNo;
    private Long pageSize;
    private Long tid;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setPageNo(Long pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }

    public void setTid(Long tid) {
        this.tid = tid;
    }

    public Class<LogisticsOrdersGetResponse> getResponseClass() {
        return LogisticsOrdersGetResponse.class;
    }
}
