/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseRequest;

public class Tx1133Request extends TxBaseRequest {
    public Tx1133Request() {
        super("1133");
    }

    public void setSerialNumber(String v) {
        body.put("SerialNumber", v);
    }

    public void setPaymentNo(String v) {
        body.put("PaymentNo", v);
    }

    public void setAmount(long v) {
        body.put("Amount", v);
    }

    public void setRefundType(int v) {
        body.put("RefundType", v);
    }

    public void setRemark(String v) {
        body.put("Remark", v);
    }
}
