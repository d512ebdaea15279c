/*
 * Serializable holder for a card's effective score, with update time, process time and process
 * status. Equality and hashing rest only on cardId. Two beans for the same card with different
 * scores or statuses are therefore equal, and a hash set keeps only the first one added.
 */
package net.taltevan.isone.modules.interaction.bean;

import java.io.Serializable;
import java.sql.Timestamp;

public class ExtCardScore implements Serializable {
    
    protected int cardId;
    protected Timestamp updateTime;
    protected Timestamp procTime;
    protected float effectiveScore;
    protected int procStatus;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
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

    public float getEffectiveScore() {
        return effectiveScore;
    }

    public void setEffectiveScore(float effectiveScore) {
        this.effectiveScore = effectiveScore;
    }

    public int getProcStatus() {
        return procStatus;
    }

    public void setProcStatus(int procStatus) {
        this.procStatus = procStatus;
    }
    
    /**
     * For example, cardId 7 with score 1.5 equals cardId 7 with score 9.0. The float score never
     * takes part in the comparison.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof ExtCardScore)) {
            return false;
        }
        ExtCardScore bean = (ExtCardScore) obj;
        if (bean.getCardId() != this.getCardId()) {
            return false;
        }

        return true;
    }

    /**
     * Returning cardId keeps hashing in step with equals. Mutating cardId after insertion into a
     * hash collection makes the bean unfindable there.
     */
    public int hashCode() {
        return cardId;
    }
    
}
