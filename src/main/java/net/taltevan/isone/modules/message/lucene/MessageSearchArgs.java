/*
 * Bean of message-search criteria that the search client reads through its getters; getSearchType
 * tags it as SearchTypes.MESSAGE and getQueryBuilder pairs it with the MessageQueryBuilder
 * singleton. Every criterion is a String that stays null until set, except the two create-time
 * bounds, which are Long and start at Long.MAX_VALUE. The create-time accessors use names
 * (getCreateBeginTime, setCreateEndTime) that differ from their fields, so a lookup by property
 * name must use the accessor names.
 */
package net.taltevan.isone.modules.message.lucene;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class MessageSearchArgs extends SearchArgs {

    private String id;

    private String title;

    private String content;

    private String messageType;

    private String messageSubType;

    private String fromObjId;

    private String toObjId;

    private String toObjType;

    private String targetObjId;

    /**
     * Kept as a String rather than a boolean, so a caller can also leave it null.
     */
    private String hasReply;

    private String keyWork;

    private String targetKeyWork;

    /**
     * Starts at Long.MAX_VALUE, not null, so getCreateBeginTime returns Long.MAX_VALUE when no
     * caller has set it.
     */
    private Long createTimeBegin = Long.MAX_VALUE;

    /**
     * Also starts at Long.MAX_VALUE, so an unset end bound reads the same as an unset begin bound.
     */
    private Long createTimeEnd = Long.MAX_VALUE;
       
    private String certifyState;
    
    private String waitingCertifyState;
    
    private String readState;

    @Override
    public SearchType getSearchType() {
        // Every instance of this class reports the same search type, whatever criteria are set.
        return SearchTypes.MESSAGE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Returns the shared builder instance rather than a new one per call.
        return MessageQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Exposes createTimeBegin under the property name createBeginTime.
     */
    public Long getCreateBeginTime() {
        return createTimeBegin;
    }

    public void setCreateBeginTime(Long createTimeBegin) {
        this.createTimeBegin = createTimeBegin;
    }

    /**
     * Exposes createTimeEnd under the property name createEndTime.
     */
    public Long getCreateEndTime() {
        return createTimeEnd;
    }

    public void setCreateEndTime(Long createTimeEnd) {
        this.createTimeEnd = createTimeEnd;
    }

    /**
     * The field and accessor keep the spelling keyWork.
     */
    public String getKeyWork() {
        return keyWork;
    }

    public void setKeyWork(String keyWork) {
        this.keyWork = keyWork;
    }

    public String getTargetKeyWork() {
        return targetKeyWork;
    }

    public void setTargetKeyWork(String targetKeyWork) {
        this.targetKeyWork = targetKeyWork;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageSubType() {
        return messageSubType;
    }

    public void setMessageSubType(String messageSubType) {
        this.messageSubType = messageSubType;
    }

    public String getFromObjId() {
        return fromObjId;
    }

    public void setFromObjId(String fromObjId) {
        this.fromObjId = fromObjId;
    }

    public String getToObjId() {
        return toObjId;
    }

    public void setToObjId(String toObjId) {
        this.toObjId = toObjId;
    }

    public String getToObjType() {
        return toObjType;
    }

    public void setToObjType(String toObjType) {
        this.toObjType = toObjType;
    }

    public String getTargetObjId() {
        return targetObjId;
    }

    public void setTargetObjId(String targetObjId) {
        this.targetObjId = targetObjId;
    }

	public String getCertifyState() {
		return certifyState;
	}

	public void setCertifyState(String certifyState) {
		this.certifyState = certifyState;
	}


	public String getWaitingCertifyState() {
		return waitingCertifyState;
	}

	public void setWaitingCertifyState(String waitingCertifyState) {
		this.waitingCertifyState = waitingCertifyState;
	}

	/**
	 * Holds a single String, although the matching index field in MessageSearchFields is
	 * readState_multiValued.
	 */
	public String getReadState() {
		return readState;
	}

	public void setReadState(String readState) {
		this.readState = readState;
	}

	public String getHasReply() {
		return hasReply;
	}

	public void setHasReply(String hasReply) {
		this.hasReply = hasReply;
	}
	
}
