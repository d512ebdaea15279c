package net.taltevan.isone.modules.track.bean;

/**
 * An event on a tracked page: its type, the element and where it was, and the url it led to.
 */
public class PageEvent {

    private String et;
    private String tagName;
    private int pageX;
    private int pageY;
    private String toUrl;

    public String getEt() {
        return et;
    }

    public void setEt(String et) {
        this.et = et;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getPageX() {
        return pageX;
    }

    public void setPageX(int pageX) {
        this.pageX = pageX;
    }

    public int getPageY() {
        return pageY;
    }

    public void setPageY(int pageY) {
        this.pageY = pageY;
    }

    public String getToUrl() {
        return toUrl;
    }

    public void setToUrl(String toUrl) {
        this.toUrl = toUrl;
    }
}
