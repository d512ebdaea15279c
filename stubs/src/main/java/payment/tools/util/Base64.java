/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.tools.util;

public class Base64 {
    public static byte[] decode(String s) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(s);
    }
}
