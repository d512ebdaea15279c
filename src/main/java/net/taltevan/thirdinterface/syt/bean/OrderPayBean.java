/*
 * Carries one payment record attached to an order: the order amount, the amount actually paid, a
 * payment type and bank marker, an optional account and note, and the payment time. All fields are
 * public with plain getters and setters, and no value is checked or derived, so the exact marker
 * strings described in the field comments must come from the caller.
 */
package net.taltevan.thirdinterface.syt.bean;

import java.sql.Timestamp;

public class OrderPayBean {

    public String oId;	 	     //订单所属商城 ，必填
    public double cAmount;	     //订单金额	 ，必填
    public String cStatus;	     //都传null	，必填
    public String cType;	     //支付宝0或者其他1, 必填
    public String cBank;	     //支付宝传：ZHIFUBAO 其他传：null，必填
    public String cAccount;	 //非必填
    public String cName;	     //不填
    /**
     * Kept apart from cAmount: for an order of 50.0 with 20.0 paid the two differ, and neither is
     * computed from the other.
     */
    public double cPayAmount;	 //支付金额，必填
    public String cNote;	     //非必填
    public Timestamp cPayDate;	 //订单创建时间 ，必填

    public String getoId() {
        return oId;
    }

    public void setoId(String oId) {
        this.oId = oId;
    }

    public double getcAmount() {
        return cAmount;
    }

    public void setcAmount(double cAmount) {
        this.cAmount = cAmount;
    }

    public String getcStatus() {
        return cStatus;
    }

    public void setcStatus(String cStatus) {
        this.cStatus = cStatus;
    }

    public String getcType() {
        return cType;
    }

    public void setcType(String cType) {
        this.cType = cType;
    }

    public String getcBank() {
        return cBank;
    }

    public void setcBank(String cBank) {
        this.cBank = cBank;
    }

    public String getcAccount() {
        return cAccount;
    }

    public void setcAccount(String cAccount) {
        this.cAccount = cAccount;
    }

    public String getcName() {
        return cName;
    }

    public void setcName(String cName) {
        this.cName = cName;
    }

    public double getcPayAmount() {
        return cPayAmount;
    }

    public void setcPayAmount(double cPayAmount) {
        this.cPayAmount = cPayAmount;
    }

    public String getcNote() {
        return cNote;
    }

    public void setcNote(String cNote) {
        this.cNote = cNote;
    }

    /**
     * Returns the mutable Timestamp itself, not a copy, so changes made through the result alter
     * this record.
     */
    public Timestamp getcPayDate() {
        return cPayDate;
    }

    public void setcPayDate(Timestamp cPayDate) {
        this.cPayDate = cPayDate;
    }
}
