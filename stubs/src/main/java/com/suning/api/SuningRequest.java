/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api;

/**
 * A Suning open API call. Its fields are the body of the call; getBizName() names the body's element and
 * getAppMethod() the method.
 */
public interface SuningRequest<T extends SuningResponse> {

    String getAppMethod();

    String getBizName();

    Class<T> getResponseClass();
}
