/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsOtherOutstoreAddResponse;

/**
 * Each setter here only stores its value, and nothing in this stub reads the fields back. The SDK
 * class also has a getter for each field and sends these values as the parameters of the API call.
 */
public class LogisticsOtherOutstoreAddRequest extends AbstractRequest<LogisticsOtherOutstoreAddResponse> {
    private String outboundNo;
    private String joslWareNo;
    private String joslCarriersNo;
    private Date expectDate;
    private String supplierName;
    private String supplierNo;
    private String approver;
    private String outboundType;
    private String remark;
    private String consigneeName;
    private String address;
    private String stationNo;
    private String stationName;
    private Float receivable;
    private String zipCode;
    private String phone;
    private String mobile;
    private String email;
    private String buyerRemark;
    private String verifyRemark;
    private String returnConsigneeName;
    private String returnConsigneeAddress;
    private String returnConsigneeMobile;
    private String addressProvince;
    private String addressCity;
    private String addressCounty;
    private String addressTown;
    private String picker;
    private String pickerCell;
    private String pikerId;
    private String transportWay;
    private String orderMark;
    private String joslGoodNo;
    private String isvGoodNo;
    private String outQty;
    private String goodStatus;

    public void setOutboundNo(String outboundNo) {
        this.outboundNo = outboundNo;
    }

    public void setJoslWareNo(String joslWareNo) {
        this.joslWareNo = joslWareNo;
    }

    public void setJoslCarriersNo(String joslCarriersNo) {
        this.joslCarriersNo = joslCarriersNo;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public void setSupplierNo(String supplierNo) {
        this.supplierNo = supplierNo;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public void setOutboundType(String outboundType) {
        this.outboundType = outboundType;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setConsigneeName(String consigneeName) {
        this.consigneeName = consigneeName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setReceivable(float receivable) {
        this.receivable = receivable;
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

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBuyerRemark(String buyerRemark) {
        this.buyerRemark = buyerRemark;
    }

    public void setVerifyRemark(String verifyRemark) {
        this.verifyRemark = verifyRemark;
    }

    public void setReturnConsigneeName(String returnConsigneeName) {
        this.returnConsigneeName = returnConsigneeName;
    }

    public void setReturnConsigneeAddress(String returnConsigneeAddress) {
        this.returnConsigneeAddress = returnConsigneeAddress;
    }

    public void setReturnConsigneeMobile(String returnConsigneeMobile) {
        this.returnConsigneeMobile = returnConsigneeMobile;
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

    public void setPicker(String picker) {
        this.picker = picker;
    }

    public void setPickerCell(String pickerCell) {
        this.pickerCell = pickerCell;
    }

    public void setPikerId(String pikerId) {
        this.pikerId = pikerId;
    }

    public void setTransportWay(String transportWay) {
        this.transportWay = transportWay;
    }

    public void setOrderMark(String orderMark) {
        this.orderMark = orderMark;
    }

    public void setJoslGoodNo(String joslGoodNo) {
        this.joslGoodNo = joslGoodNo;
    }

    public void setIsvGoodNo(String isvGoodNo) {
        this.isvGoodNo = isvGoodNo;
    }

    public void setOutQty(String outQty) {
        this.outQty = outQty;
    }

    public void setGoodStatus(String goodStatus) {
        this.goodStatus = goodStatus;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.other.outstore.add";
    }
}
