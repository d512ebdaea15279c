/* Stand-in for the ABC TrustPay client (not served by Maven Central): only the members this project calls. */
package com.abc.pay.client.ebus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.abc.pay.client.TrxRequest;

public class PaymentRequest extends TrxRequest {
    public LinkedHashMap<String, String> dicOrder = new LinkedHashMap<String, String>();
    public LinkedHashMap<String, String> dicRequest = new LinkedHashMap<String, String>();
    public LinkedHashMap<Integer, LinkedHashMap> orderitems = new LinkedHashMap<Integer, LinkedHashMap>();

    protected String getTrxType() {
        return "PayReq";
    }

    protected Map<String, Object> getTrxBody() {
        Map<String, Object> order = new LinkedHashMap<String, Object>(dicOrder);
        order.put("OrderItems", new ArrayList<LinkedHashMap>(orderitems.values()));
        Map<String, Object> body = new LinkedHashMap<String, Object>(dicRequest);
        body.put("Order", order);
        return body;
    }
}
