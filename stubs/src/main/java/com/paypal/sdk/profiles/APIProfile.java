/* Stand-in for the PayPal classic NVP SDK (not served by Maven Central): only the members this project calls. */
package com.paypal.sdk.profiles;

public interface APIProfile {
    void setAPIUsername(String apiUsername);

    void setAPIPassword(String apiPassword);

    void setSignature(String signature);

    void setEnvironment(String environment);
}
