/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseRequest;

public class Tx1111Request extends TxBaseRequest {
    public Tx1111Request() {
        super("1111");
    }

    public void setPaymentNo(String v) {
        body.put("PaymentNo", v);
    }

    public void setAmount(long v) {
        body.put("Amount", v);
    }

    public void setFee(long v) {
        body.put("Fee", v);
    }

    public void setPayerID(String v) {
        body.put("PayerID", v);
    }

    public void setPayerName(String v) {
        body.put("PayerName", v);
    }

    public void setSettlementFlag(String v) {
        body.put("SettlementFlag", v);
    }

    public void setUsage(String v) {
        body.put("Usage", v);
    }

    public void setRemark(String v) {
        body.put("Remark", v);
    }

    public void setNotificationURL(String v) {
        body.put("NotificationURL", v);
    }

    public void setBankID(String v) {
        body.put("BankID", v);
    }

    public void setAccountType(int v) {
        body.put("AccountType", v);
    }
}
