/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsOrderAddResponse;

/**
 * Each setter here only stores its value, and nothing in this stub reads the fields back. The SDK
 * class also has a getter for each field and sends these values as the parameters of the API call.
 */
public class LogisticsOrderAddRequest extends AbstractRequest<LogisticsOrderAddResponse> {
    private String channelsSellerNo;
    private String channelsOutboundNo;
    private String warehouseNo;
    private String carriersId;
    private String expectDate;
    private String orderNo;
    private String shopNo;
    private String consigneeName;
    private String addressProvince;
    private String addressCity;
    private String addressCounty;
    private String addressTown;
    private String address;
    private String zipCode;
    private String phone;
    private String mobile;
    private Float receivable;
    private String email;
    private String buyerRemark;
    private String verifyRemark;
    private String returnConsigneeAddress;
    private String returnConsigneeName;
    private String returnConsigneePhone;
    private String stationNo;
    private String stationName;
    private String orderMark;
    private String shopOrderSource;
    private Date shopOrderCreateTime;
    private String picker;
    private String pickerCall;
    private String pikerId;
    private String packType;
    private String goodsNo;
    private String skuId;
    private String shopGoodsNo;
    private String qty;
    private String goodsStatus;

    public void setChannelsSellerNo(String channelsSellerNo) {
        this.channelsSellerNo = channelsSellerNo;
    }

    public void setChannelsOutboundNo(String channelsOutboundNo) {
        this.channelsOutboundNo = channelsOutboundNo;
    }

    public void setWarehouseNo(String warehouseNo) {
        this.warehouseNo = warehouseNo;
    }

    public void setCarriersId(String carriersId) {
        this.carriersId = carriersId;
    }

    public void setExpectDate(String expectDate) {
        this.expectDate = expectDate;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setShopNo(String shopNo) {
        this.shopNo = shopNo;
    }

    public void setConsigneeName(String consigneeName) {
        this.consigneeName = consigneeName;
    }

    public void setAddressProvince(String addressProvince) {
        this.addressProvince = addressProvince;
    }

    public void setAddressCity(String addressCity) {
        this.addressCity = addressCity;
    }

    public void setAddressCounty(String addressCounty) {
        this.addressCounty = addressCounty;
    }

    public void setAddressTown(String addressTown) {
        this.addressTown = addressTown;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setReceivable(float receivable) {
        this.receivable = receivable;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBuyerRemark(String buyerRemark) {
        this.buyerRemark = buyerRemark;
    }

    public void setVerifyRemark(String verifyRemark) {
        this.verifyRemark = verifyRemark;
    }

    public void setReturnConsigneeAddress(String returnConsigneeAddress) {
        this.returnConsigneeAddress = returnConsigneeAddress;
    }

    public void setReturnConsigneeName(String returnConsigneeName) {
        this.returnConsigneeName = returnConsigneeName;
    }

    public void setReturnConsigneePhone(String returnConsigneePhone) {
        this.returnConsigneePhone = returnConsigneePhone;
    }

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setOrderMark(String orderMark) {
        this.orderMark = orderMark;
    }

    public void setShopOrderSource(String shopOrderSource) {
        this.shopOrderSource = shopOrderSource;
    }

    public void setShopOrderCreateTime(Date shopOrderCreateTime) {
        this.shopOrderCreateTime = shopOrderCreateTime;
    }

    public void setPicker(String picker) {
        this.picker = picker;
    }

    public void setPickerCall(String pickerCall) {
        this.pickerCall = pickerCall;
    }

    public void setPikerId(String pikerId) {
        this.pikerId = pikerId;
    }

    public void setPackType(String packType) {
        this.packType = packType;
    }

    public void setGoodsNo(String goodsNo) {
        this.goodsNo = goodsNo;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setShopGoodsNo(String shopGoodsNo) {
        this.shopGoodsNo = shopGoodsNo;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public void setGoodsStatus(String goodsStatus) {
        this.goodsStatus = goodsStatus;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.order.add";
    }
}
