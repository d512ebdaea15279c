/*
 * Serializable holder for a card type: type number and name, its class id and level, plus
 * timestamps and process status. Identity for equals and hashCode comes from cardType alone. Two
 * beans with the same type but different class ids or levels are treated as one.
 */
package net.taltevan.isone.modules.interaction.bean;

import java.io.Serializable;
import java.sql.Timestamp;

public class ExtCardType implements Serializable {

    protected int cardType;
    /**
     * These two fields start with a capital letter, unlike the others. Their getters and setters
     * nonetheless use the usual getCardClassID and getCardTypeLevel names, so bean-property access
     * goes through the methods, not the field names.
     */
    protected int CardClassID;
    protected int CardTypeLevel;
    protected Timestamp updateTime;
    protected Timestamp procTime;
    protected String cardTypeName;
    protected int procStatus;

    public int getCardType() {
        return cardType;
    }

    public void setCardClassID(int cardClassID) {
        // The parameter differs from the field only in letter case, so the plain assignment writes
        // the field without needing this.
        CardClassID = cardClassID;
    }

    public void setCardTypeLevel(int cardTypeLevel) {
        CardTypeLevel = cardTypeLevel;
    }

    public int getCardClassID() {
        return CardClassID;
    }

    public int getCardTypeLevel() {
        return CardTypeLevel;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    public Timestamp getProcTime() {
        return procTime;
    }

    public void setProcTime(Timestamp procTime) {
        this.procTime = procTime;
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public int getProcStatus() {
        return procStatus;
    }

    public void setProcStatus(int procStatus) {
        this.procStatus = procStatus;
    }

    /**
     * For example, cardType 3 with CardClassID 1 equals cardType 3 with CardClassID 2. Neither the
     * class id nor the level is compared.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof ExtCardType)) {
            return false;
        }
        ExtCardType bean = (ExtCardType) obj;
        if (bean.getCardType() != this.getCardType()) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return cardType;
    }

}
