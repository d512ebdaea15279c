/*
 * Plain mutable bean with no logic: one getter and setter per field, and the fields are protected,
 * so subclasses and classes in this package can also reach them directly.
 */
package net.taltevan.isone.modules.interaction.bean;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A row of the ERP's tblCardInfo: a member card, its holder, type, status and dates, with the
 * processing status and time of its import.
 */
public class ExtCardInfo implements Serializable {

    /**
     * cardId also appears as an int field of the same name in ExtMemberInfo and ExtExchangeScore.
     */
    protected int cardId;
    protected String cardNo;
    /**
     * Unset int fields read as 0 and String and Timestamp fields as null, so a 0 here cannot be
     * told apart from a value never set.
     */
    protected int cardType;
    protected int status;
    protected String memberName;
    protected Timestamp regDate;
    protected Timestamp endDate;
    /**
     * The Timestamp setters store the reference passed in, so changing that object later also
     * changes this bean.
     */
    protected Timestamp updateTime;
    /**
     * procStatus is a bare int with no named values in this class; it reads 0 until set.
     */
    protected int procStatus;
    protected Timestamp procTime;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public Timestamp getRegDate() {
        return regDate;
    }

    public void setRegDate(Timestamp regDate) {
        this.regDate = regDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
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
