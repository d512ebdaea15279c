/*
 * Carries the request parameters for the CUL card-sale platform. Building an instance reads
 * gateway, issuer, merchant, key, channel, pn and product ids from a JSON document stored under a
 * fixed id. Per-order values such as amounts, bill number, card number, buyer mobile and buy
 * channel are set by the caller. CULSaleClient then reads everything through the getters to sign
 * and build the request.
 */
package net.taltevan.isone.modules.culcommerce.sellcard;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 银商CUL卡售卖平台请求参数
 */
public class CULConfig {
    private String gateway;
    private String issuerId;
    private String merId;
    private String totalAmount;
    private String totalPayAmount;
    private String billNo;
    private String cardNum;
    private String buyerMobile;
    private String productInfo;
    /**
     * No setter exists, so every request goes out with type=json.
     */
    private String type = "json";
    private String privateKey;
    /**
     * Default kept when the stored settings lack a channel key.
     */
    private String channel = "VPY";
    /**
     * Default kept when the stored settings lack a pn key.
     */
    private String pn = "N";
    private String productIds;
    private String buyChannel;

    /**
     * Each construction reads the stored settings again; there is no caching between instances.
     */
    public CULConfig() {
        initConfig();
    }

    public String getIssuerId() {
        return issuerId;
    }

    public String getMerId() {
        return merId;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalPayAmount() {
        return totalPayAmount;
    }

    public void setTotalPayAmount(String totalPayAmount) {
        this.totalPayAmount = totalPayAmount;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getBuyerMobile() {
        return buyerMobile;
    }

    public void setBuyerMobile(String buyerMobile) {
        this.buyerMobile = buyerMobile;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(String productInfo) {
        this.productInfo = productInfo;
    }

    public String getType() {
        return type;
    }

    public String getGateway() {
        return gateway;
    }

    public String getPrivateKey() {
        return privateKey;
    }


    public String getChannel() {
        return channel;
    }

    public String getPn() {
        return pn;
    }

    public String getProductIds() {
        return productIds;
    }

    public String getBuyChannel() {
        return buyChannel;
    }

    public void setBuyChannel(String buyChannel) {
        this.buyChannel = buyChannel;
    }

    private void initConfig(){
        try {
            String id="CULSaleCardConfig_argSetting";
            String s=StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
            // With blank content, gateway, issuerId, merId, privateKey and productIds stay null
            // and channel and pn keep their defaults.
            if(StringUtils.isNotBlank(s)){
                JSONObject jConfigSetting=new JSONObject(s);
                // optString without a default gives an empty string for a missing key, unlike the
                // null left when no settings are found at all.
                gateway = jConfigSetting.optString("gateway"); //链接
                issuerId = jConfigSetting.optString("issuerId"); //机构号
                merId= jConfigSetting.optString("merId");  //商户ID
                privateKey= jConfigSetting.optString("privateKey");  //密钥
                channel = jConfigSetting.optString("channel", channel);
                pn = jConfigSetting.optString("pn", pn);
                productIds = jConfigSetting.optString("productIds");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("==============初始化银商售卖参数失败==================");
        }

    }
}
