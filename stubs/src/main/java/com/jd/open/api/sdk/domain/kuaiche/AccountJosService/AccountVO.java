/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.kuaiche.AccountJosService;

public class AccountVO {
    private String totalAmount;
    private String availableAmount;
    private String freezeAmount;

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getAvailableAmount() {
        return availableAmount;
    }

    public String getFreezeAmount() {
        return freezeAmount;
    }
}
