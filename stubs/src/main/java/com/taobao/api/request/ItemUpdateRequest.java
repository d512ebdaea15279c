/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemUpdateResponse;

/**
 * Each setter only keeps its value in a field; the TOP SDK class returns set values from
 * getTextParams and checks the required ones.
 */
public class ItemUpdateRequest implements TaobaoRequest<ItemUpdateResponse> {

    private String approveStatus;
    private Long cid;
    private String desc;
    private Long num;
    private Long numIid;
    private String outerId;
    private String props;
    private String title;

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setNum(Long num) {
        this.num = num;
    }

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
    }

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setProps(String props) {
        this.props = props;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Class<ItemUpdateResponse> getResponseClass() {
        return ItemUpdateResponse.class;
    }
}
