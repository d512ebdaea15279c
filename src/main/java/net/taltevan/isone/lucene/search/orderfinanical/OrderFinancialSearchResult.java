/*
 * Holds four values of one financial record: its id, order id, pay interface id and money amount
 * as a long, with a getter and setter for each.
 */
package net.taltevan.isone.lucene.search.orderfinanical;

public class OrderFinancialSearchResult {
    private String id;
    private String orderId;
    private String payInterfaceId;
    private long payMoneyAmount;

    /**
     * The interfaceId parameter is stored in the payInterfaceId field, and all four fields are set
     * only here or through the setters.
     */
    public OrderFinancialSearchResult(String id, String orderId, String interfaceId, long payMoneyAmount) {
        this.id = id;
        this.orderId = orderId;
        this.payInterfaceId = interfaceId;
        this.payMoneyAmount = payMoneyAmount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPayInterfaceId() {
        return payInterfaceId;
    }

    public void setPayInterfaceId(String payInterfaceId) {
        this.payInterfaceId = payInterfaceId;
    }

    public long getPayMoneyAmount() {
        return payMoneyAmount;
    }

    public void setPayMoneyAmount(long payMoneyAmount) {
        this.payMoneyAmount = payMoneyAmount;
    }

}
