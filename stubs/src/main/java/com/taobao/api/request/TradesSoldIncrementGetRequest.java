/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.TradesSoldIncrementGetResponse;
import java.util.Date;

/**
 * The modified range, paging and status set here are only stored; in the TOP SDK this class also
 * returns set parameters from getTextParams.
 */
public class TradesSoldIncrementGetRequest implements TaobaoRequest<TradesSoldIncrementGetResponse> {

    private Date endModified;
    private String fields;
    private Long pageNo;
    private Long pageSize;
    private Date startModified;
    private String status;
    private Boolean useHasNext;

    public void setEndModified(Date endModified) {
        this.endModified = endModified;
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

    public void setStartModified(Date startModified) {
        this.startModified = startModified;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUseHasNext(Boolean useHasNext) {
        this.useHasNext = useHasNext;
    }

    public Class<TradesSoldIncrementGetResponse> getResponseClass() {
        return TradesSoldIncrementGetResponse.class;
    }
}
