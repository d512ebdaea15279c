/* Stand-in for the PayPal classic NVP SDK (not served by Maven Central): only the members this project calls. */
package com.paypal.sdk.profiles;

public class ProfileFactory {
    public static APIProfile createSignatureAPIProfile() {
        return new SignatureAPIProfile();
    }

    static class SignatureAPIProfile implements APIProfile {
        String apiUsername;
        String apiPassword;
        String signature;
        String environment;

        public void setAPIUsername(String apiUsername) {
            this.apiUsername = apiUsername;
        }

        public void setAPIPassword(String apiPassword) {
            this.apiPassword = apiPassword;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setEnvironment(String environment) {
            this.environment = environment;
        }
    }
}
