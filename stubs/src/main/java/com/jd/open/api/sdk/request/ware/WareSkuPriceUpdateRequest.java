/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareSkuPriceUpdateResponse;

/**
 * Setters store values this stub never reads; the SDK class sends them as parameters.
 */
public class WareSkuPriceUpdateRequest extends AbstractRequest<WareSkuPriceUpdateResponse> {
    private String skuId;
    private String outerId;
    private String price;
    private String marketPrice;
    private String jdPrice;
    private String tradeNo;

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setMarketPrice(String marketPrice) {
        this.marketPrice = marketPrice;
    }

    public void setJdPrice(String jdPrice) {
        this.jdPrice = jdPrice;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getApiMethodName() {
        return "jingdong.ware.sku.price.update";
    }
}
