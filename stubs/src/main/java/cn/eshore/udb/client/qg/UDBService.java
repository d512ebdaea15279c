/* Stand-in for the China Telecom UDB client (not served by Maven Central): only the members this project calls. */
package cn.eshore.udb.client.qg;

public class UDBService {
    /** The UDB web service at the given SOAP address. */
    public static UdbCommonService getUdbCommonService(String soapUrl) {
        return new UdbCommonService(soapUrl);
    }
}
