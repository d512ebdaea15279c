/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.api.notice;

import payment.api.tx.TxBaseResponse;

/** The payment notice the gateway posts back (message and signature), checked and read. */
public class Notice1118Request extends TxBaseResponse {
    public Notice1118Request(String message, String signature) throws Exception {
        super(message, signature);
    }

    public String getPaymentNo() {
        return fields.get("PaymentNo");
    }

    public long getAmount() {
        return getLong("Amount");
    }

    public String getBankNotificationTime() {
        return fields.get("BankNotificationTime");
    }
}
