/*
 * Carries one tracked page view as a plain bean: each field has a getter and setter that store and
 * return the value unchanged, and events holds the PageEvent list by reference. Views are chained
 * through prevPageId and nextPageId, which hold the ids of other Page records rather than object
 * references, so following the chain means looking up each page by its id.
 */
package net.taltevan.isone.modules.track.bean;

import java.util.List;

/**
 * One page view sent by the tracking script: who (uuid, ip, merchant), what page, when it was
 * loaded and left, the views before and after it and the events on it.
 */
public class Page {

    private String id;
    private String uuid;
    /**
     * The time the visitor's uuid was created, stored as a long like loadTime and unloadTime and
     * in whatever unit the tracking script sends.
     */
    private long uuidCreateTime;
    private String saasId;
    private String ip;
    private String pageName;
    /**
     * For one view, unloadTime minus loadTime gives its duration; for example, 12000 and 15000
     * give 3000 in the same unit.
     */
    private long loadTime;
    private long unloadTime;
    private String prevPageId;
    private String nextPageId;
    private boolean firstVisit;
    /**
     * Stored and returned as the same List instance, so changes made through the list the getter
     * returns show up in this page.
     */
    private List<PageEvent> events;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getUuidCreateTime() {
        return uuidCreateTime;
    }

    public void setUuidCreateTime(long uuidCreateTime) {
        this.uuidCreateTime = uuidCreateTime;
    }

    public String getSaasId() {
        return saasId;
    }

    public void setSaasId(String saasId) {
        this.saasId = saasId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public long getUnloadTime() {
        return unloadTime;
    }

    public void setUnloadTime(long unloadTime) {
        this.unloadTime = unloadTime;
    }

    public String getPrevPageId() {
        return prevPageId;
    }

    public void setPrevPageId(String prevPageId) {
        this.prevPageId = prevPageId;
    }

    public String getNextPageId() {
        return nextPageId;
    }

    public void setNextPageId(String nextPageId) {
        this.nextPageId = nextPageId;
    }

    public boolean isFirstVisit() {
        return firstVisit;
    }

    public void setFirstVisit(boolean firstVisit) {
        this.firstVisit = firstVisit;
    }

    public List<PageEvent> getEvents() {
        return events;
    }

    public void setEvents(List<PageEvent> events) {
        this.events = events;
    }
}
