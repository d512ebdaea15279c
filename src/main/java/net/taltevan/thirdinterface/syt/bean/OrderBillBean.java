/*
 * Holds one order as it is passed through the ERP service: header fields for buyer, payment,
 * delivery, invoice and counterparty, plus two child lists of line items (OrderDetailBean) and
 * payment records (OrderPayBean). Every field is public and also has a plain getter and setter, so
 * code may use either path, and no setter validates or transforms its value. No rule links the
 * fields, and the required markers in the field comments are not checked here, so whoever fills
 * the bean must set those values.
 */
package net.taltevan.thirdinterface.syt.bean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * With no explicit constructor, a new instance has every String and Timestamp null, every double
 * 0.0 and isDeliveryPoint 0; only the two lists start as empty ArrayLists.
 */
public class OrderBillBean {

    //订单所属商城id,必填
    public String oId;
    //会员名称，必填
    public String cMemberId;
    //下单时间，必填
    public Timestamp cOrderDateTime;
    //支付方式，支付方式请与支付方式对应，支付方式(必填)：01,支付宝;02,PayPal;03,网上银行;04,线下支付
    public String cPayType;
    //1现结，2赊销，必填
    public String cType;
    //审核时间
    public Timestamp cAuditDatetime;
    //订单状态，必填
    public String cProcessStatus;
    //支付状态，必填
    public String payState;
    //订单总金额，必填
    public double orderTotal;
    //已支付金额，必填
    public double orderHasPayPrice;
    //待支付金额，必填
    public double orderToBePayPrice;
    //是否自提点签收点订单
    public  int isDeliveryPoint;
    //配送省份，必填
    public String receiver_state;
    //配送市，必填
    public String receiver_city;
    //配送县，非必填
    public String receiver_district;
     //配送地址，必填
    public String cDeliverAddress;
    //收货人名字，必填
    public String cName;
    //收货人手机号，必填
    public String cTelephone;
    //期望到货时间，必填
    public String  cArriveTime   //20120512 ; 1200-1400
    ;
    //送货日期，必填
    public String cDeliverTime;
    //发货地区、配送方式，必填
    public String cOthers;
    //订单留言信息，必填
    public String cNote;
    //订单类型，必填，2一般订单，3团购商品订单，4预售订单
    public String cOrderType;
    //0预约自提 1当日自提 2快递 3其他
    public String cDeliveryMode;
    //订单配送地区，必填
    public String cDeliveryArea;
    //配送地邮政编码，必填
    public String cPostalCode;
    //总运费，必填
    public double totalDeliveryPrice;
    //外部订单号(内江订单号) ，商城为0
    public String cBillNo;
    //配送商家名称，必填
    public String cDelMerchantName;
    //配送方式，1，门店自提， 2物流配送,
    public String cOwnDelivername;
    //商城提货码
    public String cOrderprocessing;
    //会员id(Member表id)必填
    public String cloginId;
    //会员编号
    public String cCardId;
    //买家留言
    public String cBuyerMessage;
    //发票类型
    public String cFplx;
    //发票抬头
    public String cInvoiceTitle;
    //发票内容
    public String cInvoiceContent;
    //抬头描述
    public String cInvoiceDescription;
    //是否宿迁中心库是-1、0否
    public String is_zx;
    //对方名称
    public String duifname;
    //对方编号
    public String duifbsh;
    //子订单详情
    public List<OrderDetailBean> listOrderDetail = new ArrayList<OrderDetailBean>();
    //支付信息
    public List<OrderPayBean> listOrderPay = new ArrayList<OrderPayBean>();


    /**
     * Accessor names keep the field's lowercase leading letter (getoId, getcMemberId), so under
     * JavaBeans naming the property names equal the field names, oId and cMemberId; renaming these
     * methods changes the property names that reflection-based tools see.
     */
    public String getoId() {
        return oId;
    }

    public void setoId(String oId) {
        this.oId = oId;
    }

    public String getcMemberId() {
        return cMemberId;
    }

    public void setcMemberId(String cMemberId) {
        this.cMemberId = cMemberId;
    }

    /**
     * Returns the stored java.sql.Timestamp object itself, and Timestamp is mutable, so calling
     * setTime on the result changes this order's time as well; the audit time accessors behave the
     * same way.
     */
    public Timestamp getcOrderDateTime() {
        return cOrderDateTime;
    }

    public void setcOrderDateTime(Timestamp cOrderDateTime) {
        this.cOrderDateTime = cOrderDateTime;
    }

    public String getcPayType() {
        return cPayType;
    }

    public void setcPayType(String cPayType) {
        this.cPayType = cPayType;
    }

    public String getcType() {
        return cType;
    }

    public void setcType(String cType) {
        this.cType = cType;
    }

    public Timestamp getcAuditDatetime() {
        return cAuditDatetime;
    }

    public void setcAuditDatetime(Timestamp cAuditDatetime) {
        this.cAuditDatetime = cAuditDatetime;
    }

    public String getcProcessStatus() {
        return cProcessStatus;
    }

    public void setcProcessStatus(String cProcessStatus) {
        this.cProcessStatus = cProcessStatus;
    }

    public String getPayState() {
        return payState;
    }

    public void setPayState(String payState) {
        this.payState = payState;
    }

    /**
     * orderTotal, orderHasPayPrice and orderToBePayPrice are independent doubles that nothing here
     * keeps in step: with a total of 100.0 and 30.0 paid, the caller must itself set 70.0 as the
     * amount still to pay.
     */
    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public double getOrderHasPayPrice() {
        return orderHasPayPrice;
    }

    public void setOrderHasPayPrice(double orderHasPayPrice) {
        this.orderHasPayPrice = orderHasPayPrice;
    }

    public double getOrderToBePayPrice() {
        return orderToBePayPrice;
    }

    public void setOrderToBePayPrice(double orderToBePayPrice) {
        this.orderToBePayPrice = orderToBePayPrice;
    }

    /**
     * Drops the is prefix and returns an int, so the bean property is deliveryPoint of type int,
     * not a boolean isDeliveryPoint.
     */
    public int getDeliveryPoint() {
        return isDeliveryPoint;
    }

    /**
     * Assigns without this. because the parameter name deliveryPoint differs from the field
     * isDeliveryPoint, so nothing is shadowed.
     */
    public void setDeliveryPoint(int deliveryPoint) {
        isDeliveryPoint = deliveryPoint;
    }

    public String getReceiver_state() {
        return receiver_state;
    }

    public void setReceiver_state(String receiver_state) {
        this.receiver_state = receiver_state;
    }

    public String getReceiver_city() {
        return receiver_city;
    }

    public void setReceiver_city(String receiver_city) {
        this.receiver_city = receiver_city;
    }

    public String getReceiver_district() {
        return receiver_district;
    }

    public void setReceiver_district(String receiver_district) {
        this.receiver_district = receiver_district;
    }

    public String getcDeliverAddress() {
        return cDeliverAddress;
    }

    public void setcDeliverAddress(String cDeliverAddress) {
        this.cDeliverAddress = cDeliverAddress;
    }

    public String getcName() {
        return cName;
    }

    public void setcName(String cName) {
        this.cName = cName;
    }

    public String getcTelephone() {
        return cTelephone;
    }

    public void setcTelephone(String cTelephone) {
        this.cTelephone = cTelephone;
    }

    /**
     * The field read here has its semicolon on the line after an inline comment, yet it is a
     * single String with no parsing or format check.
     */
    public String getcArriveTime() {
        return cArriveTime;
    }

    public void setcArriveTime(String cArriveTime) {
        this.cArriveTime = cArriveTime;
    }

    public String getcDeliverTime() {
        return cDeliverTime;
    }

    public void setcDeliverTime(String cDeliverTime) {
        this.cDeliverTime = cDeliverTime;
    }

    public String getcOthers() {
        return cOthers;
    }

    public void setcOthers(String cOthers) {
        this.cOthers = cOthers;
    }

    public String getcNote() {
        return cNote;
    }

    public void setcNote(String cNote) {
        this.cNote = cNote;
    }

    public String getcOrderType() {
        return cOrderType;
    }

    public void setcOrderType(String cOrderType) {
        this.cOrderType = cOrderType;
    }

    public String getcDeliveryMode() {
        return cDeliveryMode;
    }

    public void setcDeliveryMode(String cDeliveryMode) {
        this.cDeliveryMode = cDeliveryMode;
    }

    public String getcDeliveryArea() {
        return cDeliveryArea;
    }

    public void setcDeliveryArea(String cDeliveryArea) {
        this.cDeliveryArea = cDeliveryArea;
    }

    public String getcPostalCode() {
        return cPostalCode;
    }

    public void setcPostalCode(String cPostalCode) {
        this.cPostalCode = cPostalCode;
    }

    public double getTotalDeliveryPrice() {
        return totalDeliveryPrice;
    }

    public void setTotalDeliveryPrice(double totalDeliveryPrice) {
        this.totalDeliveryPrice = totalDeliveryPrice;
    }

    public String getcBillNo() {
        return cBillNo;
    }

    public void setcBillNo(String cBillNo) {
        this.cBillNo = cBillNo;
    }

    public String getcDelMerchantName() {
        return cDelMerchantName;
    }

    public void setcDelMerchantName(String cDelMerchantName) {
        this.cDelMerchantName = cDelMerchantName;
    }

    public String getcOwnDelivername() {
        return cOwnDelivername;
    }

    public void setcOwnDelivername(String cOwnDelivername) {
        this.cOwnDelivername = cOwnDelivername;
    }

    public String getcOrderprocessing() {
        return cOrderprocessing;
    }

    public void setcOrderprocessing(String cOrderprocessing) {
        this.cOrderprocessing = cOrderprocessing;
    }

    /**
     * Unlike the other accessors this one capitalizes the leading c, yet under JavaBeans naming it
     * still maps to the property cloginId.
     */
    public String getCloginId() {
        return cloginId;
    }

    public void setCloginId(String cloginId) {
        this.cloginId = cloginId;
    }

    public String getcCardId() {
        return cCardId;
    }

    public void setcCardId(String cCardId) {
        this.cCardId = cCardId;
    }

    public String getcBuyerMessage() {
        return cBuyerMessage;
    }

    public void setcBuyerMessage(String cBuyerMessage) {
        this.cBuyerMessage = cBuyerMessage;
    }

    public String getcFplx() {
        return cFplx;
    }

    public void setcFplx(String cFplx) {
        this.cFplx = cFplx;
    }

    public String getcInvoiceTitle() {
        return cInvoiceTitle;
    }

    public void setcInvoiceTitle(String cInvoiceTitle) {
        this.cInvoiceTitle = cInvoiceTitle;
    }

    public String getcInvoiceContent() {
        return cInvoiceContent;
    }

    public void setcInvoiceContent(String cInvoiceContent) {
        this.cInvoiceContent = cInvoiceContent;
    }

    public String getcInvoiceDescription() {
        return cInvoiceDescription;
    }

    public void setcInvoiceDescription(String cInvoiceDescription) {
        this.cInvoiceDescription = cInvoiceDescription;
    }

    /**
     * The flag is a String, so a value such as "1" must be compared with equals, not ==, and null
     * means it was never set.
     */
    public String getIs_zx() {
        return is_zx;
    }

    public void setIs_zx(String is_zx) {
        this.is_zx = is_zx;
    }

    public String getDuifname() {
        return duifname;
    }

    public void setDuifname(String duifname) {
        this.duifname = duifname;
    }

    public String getDuifbsh() {
        return duifbsh;
    }

    public void setDuifbsh(String duifbsh) {
        this.duifbsh = duifbsh;
    }

    /**
     * Returns the bean's own list, not a copy, so adding OrderDetailBean entries to the result
     * adds them to this order; it is non-null unless a setter call replaced it.
     */
    public List<OrderDetailBean> getListOrderDetail() {
        return listOrderDetail;
    }

    /**
     * Keeps the given reference as is; passing null replaces the pre-built empty list, after which
     * getListOrderDetail returns null.
     */
    public void setListOrderDetail(List<OrderDetailBean> listOrderDetail) {
        this.listOrderDetail = listOrderDetail;
    }

    /**
     * Returns the bean's own OrderPayBean list, so appends through the result change this order's
     * payment records directly.
     */
    public List<OrderPayBean> getListOrderPay() {
        return listOrderPay;
    }

    /**
     * Keeps the caller's reference, so later changes the caller makes to that list show through
     * this bean; null is accepted.
     */
    public void setListOrderPay(List<OrderPayBean> listOrderPay) {
        this.listOrderPay = listOrderPay;
    }
}
