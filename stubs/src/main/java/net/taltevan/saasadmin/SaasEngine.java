/* Stand-in for the maker's saasadmin library (not served by any registry): only the members this project calls. */
package net.taltevan.saasadmin;

public class SaasEngine {
    public static SaasAccountApi saasAccountApi = new SaasAccountApi();
}
