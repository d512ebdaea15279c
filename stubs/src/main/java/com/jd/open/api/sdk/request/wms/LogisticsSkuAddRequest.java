/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsSkuAddResponse;

/**
 * Each setter here only stores its value, and nothing in this stub reads the fields back. The SDK
 * class also has a getter for each field and sends these values as the parameters of the API call.
 */
public class LogisticsSkuAddRequest extends AbstractRequest<LogisticsSkuAddResponse> {
    private String barCode;
    private String skuId;
    private String name;
    private String goodsAbbreviation;
    private String categoryId;
    private String categoryName;
    private String brandNo;
    private String brandName;
    private String format;
    private String color;
    private String size;
    private Float grossWeight;
    private Float netWeight;
    private String sizeDefinition;
    private String suppliersName;
    private String manufacturer;
    private String productArea;
    private Float length;
    private Float width;
    private Float height;
    private Float volume;
    private Integer isSafe;
    private String safeDate;

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGoodsAbbreviation(String goodsAbbreviation) {
        this.goodsAbbreviation = goodsAbbreviation;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setBrandNo(String brandNo) {
        this.brandNo = brandNo;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setGrossWeight(float grossWeight) {
        this.grossWeight = grossWeight;
    }

    public void setNetWeight(float netWeight) {
        this.netWeight = netWeight;
    }

    public void setSizeDefinition(String sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public void setSuppliersName(String suppliersName) {
        this.suppliersName = suppliersName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setProductArea(String productArea) {
        this.productArea = productArea;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setIsSafe(int isSafe) {
        this.isSafe = isSafe;
    }

    public void setSafeDate(String safeDate) {
        this.safeDate = safeDate;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.sku.add";
    }
}
