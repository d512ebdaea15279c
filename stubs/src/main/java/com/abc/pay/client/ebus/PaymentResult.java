/* Stand-in for the ABC TrustPay client (not served by Maven Central): only the members this project calls. */
package com.abc.pay.client.ebus;

import java.util.Base64;

import com.abc.pay.client.JSON;
import com.abc.pay.client.TrxRequest;

/** The result the bank posts back as MSG (a Base64 signed envelope); unsigned or forged ones fail. */
public class PaymentResult {
    private final JSON result;

    public PaymentResult(String msg) {
        JSON r;
        try {
            r = new JSON(TrxRequest.verified(new String(Base64.getMimeDecoder().decode(msg), "UTF-8")));
        } catch (Exception e) {
            r = TrxRequest.error("1111", e.toString());
        }
        result = r;
    }

    public boolean isSuccess() {
        return "0000".equals(getReturnCode());
    }

    public String getReturnCode() {
        return result.GetKeyValue("ReturnCode");
    }

    public String getErrorMessage() {
        return result.GetKeyValue("ErrorMessage");
    }

    public String getValue(String key) {
        return result.GetKeyValue(key);
    }
}
