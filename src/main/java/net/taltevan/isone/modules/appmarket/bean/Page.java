/*
 * Holds one page record as plain properties set and read through its getters and setters, with no
 * checks or derived values; appId and merchantId tell which owner the page has, and pageTypeId
 * links it to a PageType.
 */
package net.taltevan.isone.modules.appmarket.bean;

import java.util.Map;

/**
 * A page of an app (from its pages.jsx) or a merchant's private page.
 */
public class Page {

    private String id;
    private String appId;
    private String merchantId;
    private String pageTypeId;
    private String url;
    /**
     * defaultUrl is held apart from url, and neither is filled from the other here.
     */
    private String defaultUrl;
    private String iconUrl;
    private String iconFileId;
    /**
     * A raw Map, so its keys and values are unchecked; it stays null until setParameterMaps is
     * called, and the getter hands back the same map object, so changes made through it reach this
     * page.
     */
    private Map parameterMaps;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPageTypeId() {
        return pageTypeId;
    }

    public void setPageTypeId(String pageTypeId) {
        this.pageTypeId = pageTypeId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconFileId() {
        return iconFileId;
    }

    public void setIconFileId(String iconFileId) {
        this.iconFileId = iconFileId;
    }

    public Map getParameterMaps() {
        return parameterMaps;
    }

    public void setParameterMaps(Map parameterMaps) {
        this.parameterMaps = parameterMaps;
    }
}
