/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

import java.util.List;

/**
 * Holds print-data fields, including the consignee and ware list, read through getters only.
 * Unlike the SDK class, which has setters, it has no setters or constructor, so every getter
 * returns null unless reflection sets the field.
 */
public class OrderPrintData {
    private String id;
    private String codTimeName;
    private String shouldPay;
    private String remark;
    private String createDate;
    private String outBoundDate;
    private String bfDeliGoodGlag;
    private String cky2Name;
    private String sortingCode;
    private String paymentTypeStr;
    private String partner;
    private String generade;
    private String itemsCount;
    private String freight;
    private String invoiceTitle;
    private String invoiceType;
    private String invoiceContent;
    private String pickUpSignType;
    private String orderLevelType;
    private OrderPrintDataConsignee csnee;
    private List<OrderPrintDataWare> wList;

    public String getId() {
        return id;
    }

    public String getCodTimeName() {
        return codTimeName;
    }

    public String getShouldPay() {
        return shouldPay;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getOutBoundDate() {
        return outBoundDate;
    }

    public String getBfDeliGoodGlag() {
        return bfDeliGoodGlag;
    }

    public String getCky2Name() {
        return cky2Name;
    }

    public String getSortingCode() {
        return sortingCode;
    }

    public String getPaymentTypeStr() {
        return paymentTypeStr;
    }

    public String getPartner() {
        return partner;
    }

    public String getGenerade() {
        return generade;
    }

    public String getItemsCount() {
        return itemsCount;
    }

    public String getFreight() {
        return freight;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceContent() {
        return invoiceContent;
    }

    public String getPickUpSignType() {
        return pickUpSignType;
    }

    public String getOrderLevelType() {
        return orderLevelType;
    }

    public OrderPrintDataConsignee getCsnee() {
        return csnee;
    }

    public List<OrderPrintDataWare> getwList() {
        return wList;
    }
}
