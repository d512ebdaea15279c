/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.tx.merchantorder;

import payment.api.tx.TxBaseRequest;

public class Tx1132Request extends TxBaseRequest {
    public Tx1132Request() {
        super("1132");
    }

    public void setSerialNumber(String v) {
        body.put("SerialNumber", v);
    }
}
