/*
 * Mutable bean with a getter and setter per field and no other logic; like ExtCardInfo it carries
 * cardId and a procStatus and procTime pair.
 */
package net.taltevan.isone.modules.interaction.bean;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A row of the ERP's score exchange table: score taken from a card, when and why, with the
 * processing status and time of its transfer.
 */
public class ExtExchangeScore implements Serializable {

    protected int id;
    protected int cardId;
    /**
     * score is a float, so amounts keep only about seven significant decimal digits and sums of
     * many values can drift.
     */
    protected float score;
    protected String memo;
    /**
     * The Timestamp setters store the object passed in, not a copy; both Timestamps are null until
     * set.
     */
    protected Timestamp exchangeTime;
    protected int procStatus;
    protected Timestamp procTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Timestamp getExchangeTime() {
        return exchangeTime;
    }

    public void setExchangeTime(Timestamp exchangeTime) {
        this.exchangeTime = exchangeTime;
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
