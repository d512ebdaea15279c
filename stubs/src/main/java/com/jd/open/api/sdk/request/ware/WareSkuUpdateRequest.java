/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareSkuUpdateResponse;

/**
 * Setters store values this stub never reads; the SDK class sends them as parameters.
 */
public class WareSkuUpdateRequest extends AbstractRequest<WareSkuUpdateResponse> {
    private String wareId;
    private String skuId;
    private String jdPrice;
    private String stockNum;
    private String outerId;
    private String tradeNo;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setJdPrice(String jdPrice) {
        this.jdPrice = jdPrice;
    }

    public void setStockNum(String stockNum) {
        this.stockNum = stockNum;
    }

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.ware.sku.update";
    }
}
