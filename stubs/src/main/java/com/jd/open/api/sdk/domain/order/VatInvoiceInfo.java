/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

public class VatInvoiceInfo {
    private String taxpayerIdent;
    private String registeredAddress;
    private String registeredPhone;
    private String depositBank;
    private String bankAccount;

    public String getTaxpayerIdent() {
        return taxpayerIdent;
    }

    public String getRegisteredAddress() {
        return registeredAddress;
    }

    public String getRegisteredPhone() {
        return registeredPhone;
    }

    public String getDepositBank() {
        return depositBank;
    }

    public String getBankAccount() {
        return bankAccount;
    }
}
