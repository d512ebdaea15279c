/*
 * Keeps the web domain, cookie domain and three mappings as plain fields, giving the configuration
 * half of IDomainService; storage methods are left to subclasses. Every value is null until its
 * setter is called. The getters return the same Map instances the setters received, so changes
 * made through either are shared.
 */
package net.taltevan.isone.modules.domain.impl;

import java.util.Map;

import net.taltevan.isone.modules.domain.IDomainService;

/**
 * 域名
 *
 */
public abstract class AbstractDomain implements IDomainService {

    private String webDomain;
    private String cookieDomain;
    
    /**
     * Untyped maps; nothing here checks their contents.
     */
    private Map systemDomains;
    private Map domainFolderMapping;
    private Map fullDomainMapping;

    public Map getSystemDomains() {
        return systemDomains;
    }

    /**
     * 模板里的独立域名列表
     * @param systemDomains
     */
    public void setSystemDomains(Map systemDomains) {
        this.systemDomains = systemDomains;
    }

    public Map getDomainFolderMapping() {
        return domainFolderMapping;
    }
    public void setDomainFolderMapping(Map domainFolderMapping) {
        this.domainFolderMapping = domainFolderMapping;
    }

    public void setWebDomain(String webDomain) {
        this.webDomain = webDomain;
    }

    public String getWebDomain() {
        return this.webDomain;
    }

    public Map getFullDomainMapping() {
        return this.fullDomainMapping;
    }

    public void setFullDomainMapping(Map fullDomainMapping) {
        this.fullDomainMapping = fullDomainMapping;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public void setCookieDomain(String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }
}
