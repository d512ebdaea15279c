/* Stand-in for the CPCN payment API (not served by Maven Central): only the members this project calls. */
package payment.tools.util;

import java.util.UUID;

public class GUID {
    /** A new unique transaction number: 32 upper-case hex digits. */
    public static String getTxNo() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
