/*
 * Plain mutable bean with a default constructor only, one getter and one setter per field, and no
 * validation or defaulting. Every field starts as null. Setters store references as given, so the
 * list and the two Date fields are shared with whoever passed them in. Quantities and the Y/N
 * flags are held as strings, so any parsing or checking has to happen where the bean is filled or
 * read.
 */
package net.taltevan.isone.modules.alipayqrcode.bean;

import java.util.Date;
import java.util.List;

/**
 * 支付宝商品二维码的参数
 */
public class QRCodeArgBean {
    /** 二维码参数ID */
    private String id;
    /** 商户ID */
    private String merchantId;
    /** 商品名称 */
    private String productTitle;
    /** 各SKU的属性和价格 */
    private List<AttrsArgBean> attrsArgBeanList;
    /** 最少购买数量 */
    private String quantityMin;
    /** 最多购买数量 */
    private String quantityMax;
    /** 收货地址 */
    private String receivingAddress;
    /** 备注 */
    private String memo;
    /** 支付宝返回的二维码 */
    private String qrcode;
    /** 支付宝返回的附加信息 */
    private String backInfo;
    /** 二维码图片路径 */
    private String imagePath;
    /** 是否已生成二维码（Y/N） */
    private String generateQR;
    /** 是否停用（Y/N） */
    private String disable;
    /** 创建时间 */
    private Date createTime;
    /** 最后修改时间 */
    private Date lastModifyTime;
    /** 最后修改人 */
    private String modifyUserId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public void setProductTitle(String productTitle) {
        this.productTitle = productTitle;
    }

    /**
     * Returns the stored list itself, or null if it was never set. Changes made through the
     * returned list change this bean's contents.
     */
    public List<AttrsArgBean> getAttrsArgBeanList() {
        return attrsArgBeanList;
    }

    /**
     * Keeps the caller's list object rather than a copy. Later edits to that list by the caller
     * show up here.
     */
    public void setAttrsArgBeanList(List<AttrsArgBean> attrsArgBeanList) {
        this.attrsArgBeanList = attrsArgBeanList;
    }

    public String getQuantityMin() {
        return quantityMin;
    }

    /**
     * Stored as text with no parsing. A value such as "abc" is accepted, and nothing compares it
     * with quantityMax.
     */
    public void setQuantityMin(String quantityMin) {
        this.quantityMin = quantityMin;
    }

    public String getQuantityMax() {
        return quantityMax;
    }

    /**
     * Stored as text, independent of quantityMin. For example, a max of "1" with a min of "5" is
     * kept as given.
     */
    public void setQuantityMax(String quantityMax) {
        this.quantityMax = quantityMax;
    }

    public String getReceivingAddress() {
        return receivingAddress;
    }

    public void setReceivingAddress(String receivingAddress) {
        this.receivingAddress = receivingAddress;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getBackInfo() {
        return backInfo;
    }

    public void setBackInfo(String backInfo) {
        this.backInfo = backInfo;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getGenerateQR() {
        return generateQR;
    }

    /**
     * Any string is accepted, not only Y or N. Readers must handle null and other values.
     */
    public void setGenerateQR(String generateQR) {
        this.generateQR = generateQR;
    }

    public String getDisable() {
        return disable;
    }

    /**
     * Any string is accepted, so readers must handle null or values other than Y and N.
     */
    public void setDisable(String disable) {
        this.disable = disable;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Stores the Date object itself. Because Date is mutable, later changes to it by the caller
     * alter this bean's creation time.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    /**
     * Keeps the caller's Date object itself, so changing it afterwards changes the value that
     * getLastModifyTime returns.
     */
    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getModifyUserId() {
        return modifyUserId;
    }

    public void setModifyUserId(String modifyUserId) {
        this.modifyUserId = modifyUserId;
    }
}
