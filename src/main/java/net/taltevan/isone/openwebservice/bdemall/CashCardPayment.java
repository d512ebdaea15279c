package net.taltevan.isone.openwebservice.bdemall;

/**
 * The amount in yuan paid from one cash card in a prepared payment.
 */
public class CashCardPayment implements java.io.Serializable {
    private int cardId;
    private double payMoney;

    public CashCardPayment() {
    }

    public CashCardPayment(int cardId, double payMoney) {
        this.cardId = cardId;
        this.payMoney = payMoney;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public double getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(double payMoney) {
        this.payMoney = payMoney;
    }
}
