/*
 * Mutable bean holding the contact and identity fields of one card holder, one getter and setter
 * per field and no validation, so any string or number is accepted as given.
 */
package net.taltevan.isone.modules.interaction.bean;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A row of the ERP's member info table: the personal details of a card's holder, with the
 * processing status and time of its import.
 */
public class ExtMemberInfo implements Serializable {

    /**
     * Holds cardId but no id of its own, unlike ExtExchangeScore.
     */
    protected int cardId;
    /**
     * idCard, mobile, telNo, email, address and postalCode are plain strings with no format
     * checks; each is null until set.
     */
    protected String idCard;
    /**
     * sex is an int with no named values in this class; it reads 0 until set.
     */
    protected int sex;
    /**
     * birthDay is a Timestamp, so it carries a time of day too; the setter stores the passed
     * object itself.
     */
    protected Timestamp birthDay;
    protected String mobile;
    protected String telNo;
    protected String email;
    protected String address;
    protected String postalCode;
    protected Timestamp updateTime;
    /**
     * procStatus and procTime start as 0 and null.
     */
    protected int procStatus;
    protected Timestamp procTime;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public Timestamp getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Timestamp birthDay) {
        this.birthDay = birthDay;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTelNo() {
        return telNo;
    }

    public void setTelNo(String telNo) {
        this.telNo = telNo;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    public int getProcStatus() {
        return procStatus;
    }

    public void setProcStatus(int procStatus) {
        this.procStatus = procStatus;
    }

    public Timestamp getProcTime() {
        return procTime;
    }

    public void setProcTime(Timestamp procTime) {
        this.procTime = procTime;
    }
}
