/*
 * Holds the fields of one order as plain strings, each with a getter and setter that store and
 * return the value unchanged, with no checks or conversion. ThirdInteractionProcess gets an
 * instance from ThirdInteractionHelper.orderInfoHandle and only tests it for null; a non-null
 * result leads to a failure log for that order. Four fields start with defaults, so a new instance
 * already reads order source "2", hold flag "0", invoice flag "0" and package count "1". Every
 * other field is null until it is set.
 */
package net.taltevan.isone.modules.thirdinteraction.bean.executeTimeBean;

public class OrderInfoBean {
    private String astrUserID;// 用户账号
    private String astrPWD;// md5加密后的密码
    private String astrWebOrderNo;// 商城订单号,分销订单需要进行标识
    private String astrTaobao;// 用户淘宝账号
    /**
     * The default "2" stays unless a caller overwrites it; passing null to the setter replaces it
     * with null and does not restore "2".
     */
    private String astrOrderSource = "2";//订单来源 ： 1：导入订单，2：我们商城订单（默认为2）
    /**
     * Flag values are kept as the strings "0" and "1", not as booleans, so callers compare text,
     * and nothing here rejects other strings.
     */
    private String astrHoldFlag = "0";//是否需要审核订单 1：需要,0：不需要（默认为0）
    private String astrProvince;// 省
    private String astrCity;// 市
    /**
     * Left null by default, unlike the other flags, so an order that never sets it carries the
     * empty case that the field's note describes.
     */
    private String astrCODFlag;// 是否为货到付款（0：非，1：是）,取值如果为空,我们会依据地市进行判断 非必填
    private String astrOrderPriority;// 订单紧急度（0：普通，1：加急）
    private String astrNotes;// 订单备注
    private String astrSpecialMark;//特殊标记
    /**
     * Nothing ties the invoice fields below to this flag: setting it to "1" does not require a
     * header, content or amount, and those may be set while it is "0".
     */
    private String astrInvoiceFlag = "0";//是否需要发票（0：不需要，1：需要）
    private String astrInvoiceHeader;//发票抬头
    private String astrInvoiceContent;//发票内容
    /**
     * Amounts are strings, like the freight and gift fee below, so no rounding or number format is
     * applied; for example "12.50" is returned exactly as given.
     */
    private String astrInvoiceAmount;//发票金额
    /**
     * With the default "1", a new order counts as a single package until the setter changes it.
     */
    private String astrPSCount = "1";//包裹数 默认为1
    private String astrShipchargersManual;//运费
    private String astrGiftFee;//礼品包装费用
    private String astrSHR;// 收货人
    private String astrAddress;// 收货地址[送货地址]
    private String astrTel1;// 收货人电话
    private String astrTel2;// 收货人手机
    private String astrPayFlag;//支付方式
    /**
     * All line items travel in this one XML string; the bean neither builds nor parses it.
     */
    private String astrOrderLnListXML;// 订单商品信息

    public String getAstrUserID() {
        return astrUserID;
    }

    public void setAstrUserID(String astrUserID) {
        this.astrUserID = astrUserID;
    }

    public String getAstrPWD() {
        return astrPWD;
    }

    /**
     * Stores the given string as is and hashes nothing, so callers must pass the already hashed
     * value that the field note describes.
     */
    public void setAstrPWD(String astrPWD) {
        this.astrPWD = astrPWD;
    }

    public String getAstrWebOrderNo() {
        return astrWebOrderNo;
    }

    public void setAstrWebOrderNo(String astrWebOrderNo) {
        this.astrWebOrderNo = astrWebOrderNo;
    }

    public String getAstrTaobao() {
        return astrTaobao;
    }

    public void setAstrTaobao(String astrTaobao) {
        this.astrTaobao = astrTaobao;
    }

    public String getAstrOrderSource() {
        return astrOrderSource;
    }

    public void setAstrOrderSource(String astrOrderSource) {
        this.astrOrderSource = astrOrderSource;
    }

    public String getAstrHoldFlag() {
        return astrHoldFlag;
    }

    public void setAstrHoldFlag(String astrHoldFlag) {
        this.astrHoldFlag = astrHoldFlag;
    }

    public String getAstrProvince() {
        return astrProvince;
    }

    public void setAstrProvince(String astrProvince) {
        this.astrProvince = astrProvince;
    }

    public String getAstrCity() {
        return astrCity;
    }

    public void setAstrCity(String astrCity) {
        this.astrCity = astrCity;
    }

    public String getAstrCODFlag() {
        return astrCODFlag;
    }

    public void setAstrCODFlag(String astrCODFlag) {
        this.astrCODFlag = astrCODFlag;
    }

    public String getAstrOrderPriority() {
        return astrOrderPriority;
    }

    public void setAstrOrderPriority(String astrOrderPriority) {
        this.astrOrderPriority = astrOrderPriority;
    }

    public String getAstrNotes() {
        return astrNotes;
    }

    public void setAstrNotes(String astrNotes) {
        this.astrNotes = astrNotes;
    }

    public String getAstrSpecialMark() {
        return astrSpecialMark;
    }

    public void setAstrSpecialMark(String astrSpecialMark) {
        this.astrSpecialMark = astrSpecialMark;
    }

    public String getAstrInvoiceFlag() {
        return astrInvoiceFlag;
    }

    public void setAstrInvoiceFlag(String astrInvoiceFlag) {
        this.astrInvoiceFlag = astrInvoiceFlag;
    }

    public String getAstrInvoiceHeader() {
        return astrInvoiceHeader;
    }

    public void setAstrInvoiceHeader(String astrInvoiceHeader) {
        this.astrInvoiceHeader = astrInvoiceHeader;
    }

    public String getAstrInvoiceContent() {
        return astrInvoiceContent;
    }

    public void setAstrInvoiceContent(String astrInvoiceContent) {
        this.astrInvoiceContent = astrInvoiceContent;
    }

    public String getAstrInvoiceAmount() {
        return astrInvoiceAmount;
    }

    public void setAstrInvoiceAmount(String astrInvoiceAmount) {
        this.astrInvoiceAmount = astrInvoiceAmount;
    }

    public String getAstrPSCount() {
        return astrPSCount;
    }

    /**
     * Accepts any string, including "0" or non-numeric text, because no parsing is done.
     */
    public void setAstrPSCount(String astrPSCount) {
        this.astrPSCount = astrPSCount;
    }

    public String getAstrShipchargersManual() {
        return astrShipchargersManual;
    }

    public void setAstrShipchargersManual(String astrShipchargersManual) {
        this.astrShipchargersManual = astrShipchargersManual;
    }

    public String getAstrGiftFee() {
        return astrGiftFee;
    }

    public void setAstrGiftFee(String astrGiftFee) {
        this.astrGiftFee = astrGiftFee;
    }

    public String getAstrSHR() {
        return astrSHR;
    }

    public void setAstrSHR(String astrSHR) {
        this.astrSHR = astrSHR;
    }

    public String getAstrAddress() {
        return astrAddress;
    }

    public void setAstrAddress(String astrAddress) {
        this.astrAddress = astrAddress;
    }

    public String getAstrTel1() {
        return astrTel1;
    }

    public void setAstrTel1(String astrTel1) {
        this.astrTel1 = astrTel1;
    }

    public String getAstrTel2() {
        return astrTel2;
    }

    public void setAstrTel2(String astrTel2) {
        this.astrTel2 = astrTel2;
    }

    public String getAstrPayFlag() {
        return astrPayFlag;
    }

    public void setAstrPayFlag(String astrPayFlag) {
        this.astrPayFlag = astrPayFlag;
    }

    public String getAstrOrderLnListXML() {
        return astrOrderLnListXML;
    }

    public void setAstrOrderLnListXML(String astrOrderLnListXML) {
        this.astrOrderLnListXML = astrOrderLnListXML;
    }
}
