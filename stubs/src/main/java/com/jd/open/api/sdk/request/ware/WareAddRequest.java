/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareAddResponse;

/**
 * In this stub each setter only stores its value in a private field that no member reads, unlike
 * the SDK request class, which sends the set values as the call's parameters; the stub returns
 * only the fixed API method name.
 */
public class WareAddRequest extends AbstractRequest<WareAddResponse> {
    private String cid;
    private String shopCategory;
    private String title;
    private String upcCode;
    private String optionType;
    private String itemNum;
    private String wareLocation;
    private String producter;
    private String wrap;
    private String length;
    private String wide;
    private String high;
    private String weight;
    private String costPrice;
    private String marketPrice;
    private String jdPrice;
    private String notes;
    private byte[] wareImage;
    private String packListing;
    private String service;
    private String stockNum;
    private String propertyAlias;
    private String attributes;
    private String skuPrices;
    private String skuProperties;
    private String skuStocks;
    private String outerId;
    private String adContent;
    private String listTime;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setShopCategory(String shopCategory) {
        this.shopCategory = shopCategory;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpcCode(String upcCode) {
        this.upcCode = upcCode;
    }

    public void setOptionType(String optionType) {
        this.optionType = optionType;
    }

    public void setItemNum(String itemNum) {
        this.itemNum = itemNum;
    }

    public void setWareLocation(String wareLocation) {
        this.wareLocation = wareLocation;
    }

    public void setProducter(String producter) {
        this.producter = producter;
    }

    public void setWrap(String wrap) {
        this.wrap = wrap;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setWide(String wide) {
        this.wide = wide;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setCostPrice(String costPrice) {
        this.costPrice = costPrice;
    }

    public void setMarketPrice(String marketPrice) {
        this.marketPrice = marketPrice;
    }

    public void setJdPrice(String jdPrice) {
        this.jdPrice = jdPrice;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setWareImage(byte[] wareImage) {
        this.wareImage = wareImage;
    }

    public void setPackListing(String packListing) {
        this.packListing = packListing;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setStockNum(String stockNum) {
        this.stockNum = stockNum;
    }

    public void setPropertyAlias(String propertyAlias) {
        this.propertyAlias = propertyAlias;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public void setSkuPrices(String skuPrices) {
        this.skuPrices = skuPrices;
    }

    public void setSkuProperties(String skuProperties) {
        this.skuProperties = skuProperties;
    }

    public void setSkuStocks(String skuStocks) {
        this.skuStocks = skuStocks;
    }

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setAdContent(String adContent) {
        this.adContent = adContent;
    }

    public void setListTime(String listTime) {
        this.listTime = listTime;
    }

    public String getApiMethodName() {
        return "jingdong.ware.add";
    }
}
