/*
 * Describes one line item of an order: the shop, warehouse, SKU and goods code it refers to, its
 * name and category, a gift flag, its list and discounted unit prices, and the quantity bought.
 * Like the order bean it exposes public fields mirrored by plain accessors that check nothing.
 */
package net.taltevan.thirdinterface.syt.bean;

public class OrderDetailBean {

    public String oId;             //   订单所属商城id,必填
    public String acId;             //   商店id, 必填
    public String whId;             //   仓库id
    public String skuId;             //   商品sku编号, 必填
    public String cGcode;             //   商品编号, 必填
    public String cName;             //   商品名称, 必填
    /**
     * Stored as an int, not a boolean; its accessors are getPresent and setPresent, which gives
     * the bean property name present.
     */
    public int isPresent;             //   是否赠品
    public String cType;             //   商品分类, 必填
    public double cPrice;             //   零售价
    public double cPriceDisc;             //   折后价
    /**
     * Quantity is a double, so fractional amounts such as 1.5 fit; a line total, for example
     * cPriceDisc 8.0 times cNumber 2.0 giving 16.0, is not stored and must be computed by the
     * caller.
     */
    public double cNumber;             //   购买数量
    public String cSpid;             //   团购订单编号

    public String getoId() {
        return oId;
    }

    public void setoId(String oId) {
        this.oId = oId;
    }

    public String getAcId() {
        return acId;
    }

    public void setAcId(String acId) {
        this.acId = acId;
    }

    public String getWhId() {
        return whId;
    }

    public void setWhId(String whId) {
        this.whId = whId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getcGcode() {
        return cGcode;
    }

    public void setcGcode(String cGcode) {
        this.cGcode = cGcode;
    }

    public String getcName() {
        return cName;
    }

    public void setcName(String cName) {
        this.cName = cName;
    }

    public int getPresent() {
        return isPresent;
    }

    public void setPresent(int present) {
        isPresent = present;
    }

    public String getcType() {
        return cType;
    }

    public void setcType(String cType) {
        this.cType = cType;
    }

    public double getcPrice() {
        return cPrice;
    }

    public void setcPrice(double cPrice) {
        this.cPrice = cPrice;
    }

    public double getcPriceDisc() {
        return cPriceDisc;
    }

    public void setcPriceDisc(double cPriceDisc) {
        this.cPriceDisc = cPriceDisc;
    }

    public double getcNumber() {
        return cNumber;
    }

    public void setcNumber(double cNumber) {
        this.cNumber = cNumber;
    }

    public String getcSpid() {
        return cSpid;
    }

    public void setcSpid(String cSpid) {
        this.cSpid = cSpid;
    }
}
