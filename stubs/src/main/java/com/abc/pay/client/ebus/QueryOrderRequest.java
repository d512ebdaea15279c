/* Stand-in for the ABC TrustPay client (not served by Maven Central): only the members this project calls. */
package com.abc.pay.client.ebus;

import java.util.LinkedHashMap;
import java.util.Map;

import com.abc.pay.client.TrxRequest;

public class QueryOrderRequest extends TrxRequest {
    public LinkedHashMap<String, String> queryRequest = new LinkedHashMap<String, String>();

    protected String getTrxType() {
        return "Query";
    }

    protected Map<String, Object> getTrxBody() {
        return new LinkedHashMap<String, Object>(queryRequest);
    }
}
