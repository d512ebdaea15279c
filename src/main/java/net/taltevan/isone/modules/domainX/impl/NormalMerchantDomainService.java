package net.taltevan.isone.modules.domainX.impl;

import net.taltevan.isone.modules.domainX.IMerchantDomainService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class NormalMerchantDomainService implements IMerchantDomainService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * This replaces the merchant's domain set. Old per-domain keys still owned by this merchant are removed first, so domains
     * dropped from the string stop resolving to this merchant.
     */
    public void setDomains(String merId, String domains) throws Exception {
        //1. remove the old relations in the pigeon
        String oldDomains = getDomains(merId);
        if (StringUtils.isNotBlank(oldDomains)) {

            for (String d : oldDomains.split(",")) {
                // Keys use the MD5 hex of the UTF-8 bytes, so any domain gives a key of fixed
                // length. Lookups must pass exactly the same string, because no trimming is done.
                String k = "merDomain_" + DigestUtils.md5Hex(d.getBytes("utf-8"));
                if (merId.equals(pigeon.getFlexObjectFactory().getContent(k))) {
                    pigeon.getFlexObjectFactory().deleteContent(k);
                }
            }

        }

        //2. build new relation in the pigeon
        for (String d : domains.split(",")) {
            String k = "merDomain_" + DigestUtils.md5Hex(d.getBytes("utf-8"));
            // If a domain was already mapped to another merchant, it now resolves to this one. The
            // last write wins.
            pigeon.getFlexObjectFactory().saveContent(k, merId);
        }

        //3. store the domain string
        pigeon.getFlexObjectFactory().saveContent("merDomains_" + merId, domains);

    }

    public String getDomains(String merId) throws Exception {
        return pigeon.getFlexObjectFactory().getContent("merDomains_" + merId);
    }

    public String getMerchantByDomain(String domain) throws Exception {
        String k = "merDomain_" + DigestUtils.md5Hex(domain.getBytes("utf-8"));
        return pigeon.getFlexObjectFactory().getContent(k);
    }
}
