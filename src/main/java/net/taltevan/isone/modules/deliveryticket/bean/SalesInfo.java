/*
 * Groups five sale-related String ids as private fields with plain accessors. DeliveryTicket holds
 * one of these objects by reference, so a ticket's sale data lives in this separate object.
 */
package net.taltevan.isone.modules.deliveryticket.bean;

public class SalesInfo {

    /**
     * Unlike in the other beans, these fields are private, so access goes only through the
     * accessors, and each starts as null.
     */
    private String sellSiteId; // 销售网点
    private String takeSiteId; // 取货网点
    private String customerId; // 购买人
    private String rootBankId; // 根服务中心或银行
    private String rootShopId; // 发行商户ID

    public String getSellSiteId() {
        return sellSiteId;
    }

    public void setSellSiteId(String sellSiteId) {
        this.sellSiteId = sellSiteId;
    }

    public String getTakeSiteId() {
        return takeSiteId;
    }

    public void setTakeSiteId(String takeSiteId) {
        this.takeSiteId = takeSiteId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getRootBankId() {
        return rootBankId;
    }

    public void setRootBankId(String rootBankId) {
        this.rootBankId = rootBankId;
    }

    public String getRootShopId() {
        return rootShopId;
    }

    public void setRootShopId(String rootShopId) {
        this.rootShopId = rootShopId;
    }
}
