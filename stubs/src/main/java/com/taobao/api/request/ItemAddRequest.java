/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemAddResponse;

public class ItemAddRequest implements TaobaoRequest<ItemAddResponse> {

    private String approveStatus;
    private Long cid;
    private String desc;
    private String locationCity;
    private String locationState;
    private Long num;
    private String outerId;
    private String price;
    private String props;
    private String skuOuterIds;
    private String skuPrices;
    private String skuProperties;
    private String skuQuantities;
    private String stuffStatus;
    private String title;
    private String type;

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public void setLocationState(String locationState) {
        this.locationState = locationState;
    }

    public void setNum(Long num) {
        this.num = num;
    }

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProps(String props) {
        this.props = props;
    }

    public void setSkuOuterIds(String skuOuterIds) {
        this.skuOuterIds = skuOuterIds;
    }

    public void setSkuPrices(String skuPrices) {
        this.skuPrices = skuPrices;
    }

    public void setSkuProperties(String skuProperties) {
        this.skuProperties = skuProperties;
    }

    public void setSkuQuantities(String skuQuantities) {
        this.skuQuantities = skuQuantities;
    }

    public void setStuffStatus(String stuffStatus) {
        this.stuffStatus = stuffStatus;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Class<ItemAddResponse> getResponseClass() {
        return ItemAddResponse.class;
    }
}
