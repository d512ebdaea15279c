/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseResponse;

public class Tx1132Response extends TxBaseResponse {
    public Tx1132Response(String message, String signature) throws Exception {
        super(message, signature);
    }

    public String getSerialNumber() {
        return fields.get("SerialNumber");
    }

    public long getAmount() {
        return getLong("Amount");
    }

    public int getStatus() {
        return (int) getLong("Status");
    }
}
