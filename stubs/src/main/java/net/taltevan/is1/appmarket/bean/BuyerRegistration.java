/* Stand-in for the maker's is1 app market library (not served by any registry): only the members this project calls. */
package net.taltevan.is1.appmarket.bean;

public class BuyerRegistration {
    private String uuid;
    private String saasAccountId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSaasAccountId() {
        return saasAccountId;
    }

    public void setSaasAccountId(String saasAccountId) {
        this.saasAccountId = saasAccountId;
    }
}
