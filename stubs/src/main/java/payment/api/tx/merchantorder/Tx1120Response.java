/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseResponse;

public class Tx1120Response extends TxBaseResponse {
    public Tx1120Response(String message, String signature) throws Exception {
        super(message, signature);
    }

    public String getPaymentNo() {
        return fields.get("PaymentNo");
    }

    public long getAmount() {
        return getLong("Amount");
    }

    public int getStatus() {
        return (int) getLong("Status");
    }
}
