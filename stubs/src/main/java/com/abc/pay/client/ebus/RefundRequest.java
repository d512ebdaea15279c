/* Stand-in for the ABC TrustPay client (not served by Maven Central): only the members this project calls. */
package com.abc.pay.client.ebus;

import java.util.LinkedHashMap;
import java.util.Map;

import com.abc.pay.client.TrxRequest;

public class RefundRequest extends TrxRequest {
    public LinkedHashMap<String, String> dicRequest = new LinkedHashMap<String, String>();

    protected String getTrxType() {
        return "Refund";
    }

    protected Map<String, Object> getTrxBody() {
        return new LinkedHashMap<String, Object>(dicRequest);
    }
}
