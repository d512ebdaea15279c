package net.taltevan.isone.openwebservice.bdemall;

/**
 * A cash card as the CRM cash-card web service returns it: its id, its (encrypted) card code and
 * its balance in yuan.
 */
public class CashCard implements java.io.Serializable {
    private int cardId;
    private String cardCode;
    private double balance;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getCardCode() {
        return cardCode;
    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
