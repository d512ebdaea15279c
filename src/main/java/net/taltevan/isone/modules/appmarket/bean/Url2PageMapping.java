/*
 * Holds the result of resolving a URL as plain properties; nothing here checks that pageTypeId
 * matches the id of the PageType object held beside it.
 */
package net.taltevan.isone.modules.appmarket.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * What a URL maps to: a page (with its type) or an app's actions.
 */
public class Url2PageMapping {

    private String pageId;
    private String pageTypeId;
    /**
     * Stored apart from pageTypeId; setting one leaves the other unchanged.
     */
    private PageType pageType;
    private String appMd5;
    private String pageAppId;
    /**
     * Starts as an empty ArrayList, so getActions gives a list rather than null unless setActions
     * is handed null; the getter returns that list itself, so callers can add to it in place.
     */
    private List<String> actions = new ArrayList<String>();

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageTypeId() {
        return pageTypeId;
    }

    public void setPageTypeId(String pageTypeId) {
        this.pageTypeId = pageTypeId;
    }

    public PageType getPageType() {
        return pageType;
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public String getAppMd5() {
        return appMd5;
    }

    public void setAppMd5(String appMd5) {
        this.appMd5 = appMd5;
    }

    public String getPageAppId() {
        return pageAppId;
    }

    public void setPageAppId(String pageAppId) {
        this.pageAppId = pageAppId;
    }

    public List<String> getActions() {
        return actions;
    }

    public void setActions(List<String> actions) {
        this.actions = actions;
    }
}
