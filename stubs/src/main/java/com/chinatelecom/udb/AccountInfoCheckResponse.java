/* Stand-in for the China Telecom UDB client (not served by Maven Central): only the members this project calls. */
package com.chinatelecom.udb;

public class AccountInfoCheckResponse {
    private AccountInfoCheckResult accountInfoCheckResult;

    public AccountInfoCheckResult getAccountInfoCheckResult() {
        return accountInfoCheckResult;
    }

    public void setAccountInfoCheckResult(AccountInfoCheckResult accountInfoCheckResult) {
        this.accountInfoCheckResult = accountInfoCheckResult;
    }
}
