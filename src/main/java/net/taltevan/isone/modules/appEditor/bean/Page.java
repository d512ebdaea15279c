package net.taltevan.isone.modules.appEditor.bean;

/**
 * A page of a merchant's app in the app editor: the url(s) it answers (separated by ';'), its
 * place among the app's pages, and the template and data processor that render it. A saved version
 * of a page keeps the id of the page it came from in origPageId.
 */
public class Page {

    private String id;
    private String pageId;
    private String appId;
    private String url;
    private int pos;
    private long createTime;
    private String origPageId;
    private String template;
    private String dataProcessor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getOrigPageId() {
        return origPageId;
    }

    public void setOrigPageId(String origPageId) {
        this.origPageId = origPageId;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getDataProcessor() {
        return dataProcessor;
    }

    public void setDataProcessor(String dataProcessor) {
        this.dataProcessor = dataProcessor;
    }
}
