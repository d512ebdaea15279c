/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import java.util.List;

public class ResponseStock {
    private List<StockDetail> stockDetails;
    private String processCode;
    private String processStatus;
    private String errorMessage;
    private String totalPage;

    public List<StockDetail> getStockDetails() {
        return stockDetails;
    }

    public String getProcessCode() {
        return processCode;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getTotalPage() {
        return totalPage;
    }
}
