/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

/**
 * No setter or constructor in this stub assigns these fields, so every getter, including both
 * lists, returns null unless reflection sets them; the SDK's class is filled from the reply.
 */
public class LogisticsOtherOutstoreQueryResponse extends AbstractResponse {
    private String processCode;
    private String processStatus;
    private String errorMessage;
    private String joslOutboundNo;
    private String isvOutboundNo;
    private String joslStatus;
    private String completeTime;
    private List<ResponseOrderOtherDetail> orderDetails;
    private String carriersId;
    private String carriersName;
    private List<String> deliveryNoList;

    public String getProcessCode() {
        return processCode;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getJoslOutboundNo() {
        return joslOutboundNo;
    }

    public String getIsvOutboundNo() {
        return isvOutboundNo;
    }

    public String getJoslStatus() {
        return joslStatus;
    }

    public String getCompleteTime() {
        return completeTime;
    }

    public List<ResponseOrderOtherDetail> getOrderDetails() {
        return orderDetails;
    }

    public String getCarriersId() {
        return carriersId;
    }

    public String getCarriersName() {
        return carriersName;
    }

    public List<String> getDeliveryNoList() {
        return deliveryNoList;
    }
}
