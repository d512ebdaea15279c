/*
 * Serializable value holder for a card level row: class id, level number and name, plus process
 * time, update time and process status. Equality and hashing use only cardClassID, so beans that
 * differ in every other field still count as equal. They collapse into one entry in hash sets or
 * map keys.
 */
package net.taltevan.isone.modules.interaction.bean;

import java.io.Serializable;
import java.sql.Timestamp;

public class ExtCardLevel implements Serializable {
    protected int cardClassID;
    protected Timestamp procTime;
    protected int cardTypeLevel;
    protected int procStatus;
    protected String cardTypeLevelName;
    protected Timestamp updateTime;

    public int getCardClassID() {
        return cardClassID;
    }

    public void setCardClassID(int cardClassID) {
        this.cardClassID = cardClassID;
    }

    public Timestamp getProcTime() {
        return procTime;
    }

    public void setProcTime(Timestamp procTime) {
        this.procTime = procTime;
    }

    public int getCardTypeLevel() {
        return cardTypeLevel;
    }

    public void setCardTypeLevel(int cardTypeLevel) {
        this.cardTypeLevel = cardTypeLevel;
    }

    public int getProcStatus() {
        return procStatus;
    }

    public void setProcStatus(int procStatus) {
        this.procStatus = procStatus;
    }

    public String getCardTypeLevelName() {
        return cardTypeLevelName;
    }

    public void setCardTypeLevelName(String cardTypeLevelName) {
        this.cardTypeLevelName = cardTypeLevelName;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * For example, beans with cardClassID 5 named "A" and "B" are equal. Subclass instances pass
     * the instanceof test too.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof ExtCardLevel)) {
            return false;
        }
        ExtCardLevel bean = (ExtCardLevel) obj;
        if (bean.getCardClassID() != this.getCardClassID()) {
            return false;
        }

        return true;
    }

    /**
     * The id itself is the hash, which stays consistent with equals because equal ids give equal
     * hashes. Changing cardClassID while the bean sits in a hash set leaves it in the wrong
     * bucket.
     */
    public int hashCode() {
        return cardClassID;
    }
}
