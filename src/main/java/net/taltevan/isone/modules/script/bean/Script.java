package net.taltevan.isone.modules.script.bean;

/**
 * A merchant's script: JavaScript content with an optional main function, run for its server type
 * (an order event or a display hook) when its trigger names the event. state "0" is the state a
 * new script gets; delete marks a removed script. Times are milliseconds as text.
 */
public class Script {

    private String id;
    private String name;
    private String merId;
    private String serverType;
    private String eventTrigger;
    private String content;
    private String mainFunName;
    private String state;
    private String createTime;
    private String modifyTime;
    private Boolean delete;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getEventTrigger() {
        return eventTrigger;
    }

    public void setEventTrigger(String eventTrigger) {
        this.eventTrigger = eventTrigger;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMainFunName() {
        return mainFunName;
    }

    public void setMainFunName(String mainFunName) {
        this.mainFunName = mainFunName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }
}
