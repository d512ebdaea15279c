/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TradesSoldGetResponse;
import java.util.Date;

/**
 * The dates, paging and status set here are only stored; the TOP SDK class also hands set
 * parameters to the client through getTextParams.
 */
public class TradesSoldGetRequest implements TaobaoRequest<TradesSoldGetResponse> {

    private Date endCreated;
    private String fields;
    private Long pageNo;
    private Long pageSize;
    private Date startCreated;
    private String status;
    private Boolean useHasNext;

    public void setEndCreated(Date endCreated) {
        this.endCreated = endCreated;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setPageNo(Long pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }

    public void setStartCreated(Date startCreated) {
        this.startCreated = startCreated;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUseHasNext(Boolean useHasNext) {
        this.useHasNext = useHasNext;
    }

    public Class<TradesSoldGetResponse> getResponseClass() {
        return TradesSoldGetResponse.class;
    }
}
