/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseRequest;

public class Tx1112Request extends TxBaseRequest {
    public Tx1112Request() {
        super("1112");
    }

    public void setPaymentNo(String v) {
        body.put("PaymentNo", v);
    }

    public void setAmount(long v) {
        body.put("Amount", v);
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

    public void setNote(String v) {
        body.put("Note", v);
    }

    public void setNotificationURL(String v) {
        body.put("NotificationURL", v);
    }
}
