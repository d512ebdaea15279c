/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.delivery;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.delivery.EtmsWaybillSendResponse;

/**
 * Gathers the waybill fields for the delivery call; unlike the SDK class, this stub has setters
 * but no getters, and getParams in AbstractRequest sends each set field under a snake_case key, so
 * vloumLong goes out as vloum_long. The fields are boxed while the setters take primitives, so a
 * field never set stays null and is left out, whereas a set zero is still sent.
 */
public class EtmsWaybillSendRequest extends AbstractRequest<EtmsWaybillSendResponse> {
    private String deliveryId;
    private String salePlat;
    private String customerCode;
    private String orderId;
    private String thrOrderId;
    private Integer selfPrintWayBill;
    private String pickMethod;
    private String packageRequired;
    private String senderName;
    private String senderAddress;
    private String senderTel;
    private String senderMobile;
    private String senderPostcode;
    private String receiveName;
    private String receiveAddress;
    private String province;
    private String city;
    private String county;
    private String town;
    private String receiveTel;
    private String receiveMobile;
    private String postcode;
    private Integer packageCount;
    private Double weight;
    private Double vloumLong;
    private Double vloumWidth;
    private Double vloumHeight;
    private Double vloumn;
    private String description;
    private Integer collectionValue;
    private Double collectionMoney;
    private Integer guaranteeValue;
    private Double guaranteeValueAmount;
    private Integer signReturn;
    private Integer aging;
    private Integer transType;

    public void setDeliveryId(String deliveryId) {
        this.deliveryId = deliveryId;
    }

    public void setSalePlat(String salePlat) {
        this.salePlat = salePlat;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setThrOrderId(String thrOrderId) {
        this.thrOrderId = thrOrderId;
    }

    public void setSelfPrintWayBill(int selfPrintWayBill) {
        this.selfPrintWayBill = selfPrintWayBill;
    }

    public void setPickMethod(String pickMethod) {
        this.pickMethod = pickMethod;
    }

    public void setPackageRequired(String packageRequired) {
        this.packageRequired = packageRequired;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public void setSenderTel(String senderTel) {
        this.senderTel = senderTel;
    }

    public void setSenderMobile(String senderMobile) {
        this.senderMobile = senderMobile;
    }

    public void setSenderPostcode(String senderPostcode) {
        this.senderPostcode = senderPostcode;
    }

    public void setReceiveName(String receiveName) {
        this.receiveName = receiveName;
    }

    public void setReceiveAddress(String receiveAddress) {
        this.receiveAddress = receiveAddress;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setReceiveTel(String receiveTel) {
        this.receiveTel = receiveTel;
    }

    public void setReceiveMobile(String receiveMobile) {
        this.receiveMobile = receiveMobile;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPackageCount(int packageCount) {
        this.packageCount = packageCount;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setVloumLong(double vloumLong) {
        this.vloumLong = vloumLong;
    }

    public void setVloumWidth(double vloumWidth) {
        this.vloumWidth = vloumWidth;
    }

    public void setVloumHeight(double vloumHeight) {
        this.vloumHeight = vloumHeight;
    }

    public void setVloumn(double vloumn) {
        this.vloumn = vloumn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCollectionValue(int collectionValue) {
        this.collectionValue = collectionValue;
    }

    public void setCollectionMoney(double collectionMoney) {
        this.collectionMoney = collectionMoney;
    }

    public void setGuaranteeValue(int guaranteeValue) {
        this.guaranteeValue = guaranteeValue;
    }

    public void setGuaranteeValueAmount(double guaranteeValueAmount) {
        this.guaranteeValueAmount = guaranteeValueAmount;
    }

    public void setSignReturn(int signReturn) {
        this.signReturn = signReturn;
    }

    public void setAging(int aging) {
        this.aging = aging;
    }

    public void setTransType(int transType) {
        this.transType = transType;
    }

    public String getApiMethodName() {
        return "jingdong.etms.waybill.send";
    }
}
