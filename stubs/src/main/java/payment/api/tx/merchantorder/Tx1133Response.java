/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseResponse;

public class Tx1133Response extends TxBaseResponse {
    public Tx1133Response(String message, String signature) throws Exception {
        super(message, signature);
    }
}
