/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseRequest;

public class Tx1120Request extends TxBaseRequest {
    public Tx1120Request() {
        super("1120");
    }

    public void setPaymentNo(String v) {
        body.put("PaymentNo", v);
    }
}
