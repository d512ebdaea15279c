/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareSkuStockUpdateResponse;

public class WareSkuStockUpdateRequest extends AbstractRequest<WareSkuStockUpdateResponse> {
    private String skuId;
    private String outerId;
    private String quantity;
    private String tradeNo;

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.ware.sku.stock.update";
    }
}
