/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api;

/** The reply to a call: the JSON text the server answered. */
public abstract class SuningResponse {

    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
