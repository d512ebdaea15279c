/* Stand-in for the PayPal classic NVP SDK (not served by Maven Central): only the members this project calls. */
package com.paypal.sdk.services;

import com.paypal.sdk.profiles.APIProfile;

/** Holds the API profile; the project only builds callers and makes no NVP call through them. */
public class NVPCallerServices {
    private APIProfile profile;

    public void setAPIProfile(APIProfile profile) {
        this.profile = profile;
    }
}
