package net.taltevan.isone.modules.domainX;

import java.io.UnsupportedEncodingException;

/**
 * Stores each merchant's comma-separated domain string, and maps every single domain back to its
 * merchant id.
 */
public interface IMerchantDomainService {

    /**
     * save merchant domains in the pigeon
     *
     * @param merId
     * @param domains
     * @throws UnsupportedEncodingException
     * @throws Exception
     */
    public void setDomains(String merId, String domains) throws UnsupportedEncodingException, Exception;

    /**
     * get domains of merchant from pigeon
     *
     * @param merId
     * @return
     * @throws Exception
     */
    public String getDomains(String merId) throws Exception;

    /**
     * get the merchant id from pigeon that be configed with the domain
     *
     * @param domain
     * @return
     * @throws Exception
     */
    public String getMerchantByDomain(String domain) throws Exception;
}
