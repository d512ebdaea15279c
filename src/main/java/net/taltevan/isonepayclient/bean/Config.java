/*
 * Plain holder of one merchant's is1pay settings: the merchant id in is1pay, an app id and key,
 * the account number, and the pay and charge addresses. The getters and setters only read and
 * write the fields, with no checks, trimming or defaults. Every field therefore stays null until
 * it is set, and code that builds a request from this holder must handle unset values itself.
 */
package net.taltevan.isonepayclient.bean;

/**
 * 商家的is1pay支付与充值配置
 */
public class Config {

    /** is1pay中的商家标识 */
    private String is1MerchantId;
    private String appId;
    private String appKey;
    /** 商家账号 */
    private String merchantAccountNo;
    /** 支付接口地址 */
    private String payUrl;
    /** 充值服务的域名 */
    private String chargeDomain;
    /** 充值接口地址 */
    private String chargeUrl;

    public String getIs1MerchantId() {
        return is1MerchantId;
    }

    public void setIs1MerchantId(String is1MerchantId) {
        this.is1MerchantId = is1MerchantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getMerchantAccountNo() {
        return merchantAccountNo;
    }

    public void setMerchantAccountNo(String merchantAccountNo) {
        this.merchantAccountNo = merchantAccountNo;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getChargeDomain() {
        return chargeDomain;
    }

    public void setChargeDomain(String chargeDomain) {
        this.chargeDomain = chargeDomain;
    }

    public String getChargeUrl() {
        return chargeUrl;
    }

    public void setChargeUrl(String chargeUrl) {
        this.chargeUrl = chargeUrl;
    }
}
