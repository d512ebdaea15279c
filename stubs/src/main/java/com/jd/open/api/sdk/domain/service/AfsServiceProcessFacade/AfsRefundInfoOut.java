/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

import java.util.List;

public class AfsRefundInfoOut {
    private List<AfsFinanceDetailOut> afsFinanceDetailOuts;
    private List<AfsSignatureOut> afsSignatureOut;
    private AfsFinanceOut afsFinanceOut;
    private AfsRefundOut afsRefundOut;

    public List<AfsFinanceDetailOut> getAfsFinanceDetailOuts() {
        return afsFinanceDetailOuts;
    }

    public List<AfsSignatureOut> getAfsSignatureOut() {
        return afsSignatureOut;
    }

    public AfsFinanceOut getAfsFinanceOut() {
        return afsFinanceOut;
    }

    public AfsRefundOut getAfsRefundOut() {
        return afsRefundOut;
    }
}
