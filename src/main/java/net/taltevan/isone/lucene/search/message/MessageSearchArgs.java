/*
 * Holds the criteria for one message search: a creation-time window plus string filters for owner,
 * merchant, message type, object type, state, title and user. getSearchType and getQueryBuilder
 * bind each instance to SearchTypes.MESSAGE and MessageQueryBuilder. Unlike the log and hotel
 * args, the numeric fields use Long.MAX_VALUE, not -1, as their unset value.
 */
package net.taltevan.isone.lucene.search.message;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class MessageSearchArgs extends SearchArgs {
    private String belongTo;
    /**
     * Start of the creation window, with Long.MAX_VALUE marking it unset. Both -1 and 0 are real
     * bounds here.
     */
    private long createBeginTime = Long.MAX_VALUE;
    /**
     * End of the window with the same marker. Example: createBeginTime 1000 with createEndTime
     * left at Long.MAX_VALUE leaves the top open.
     */
    private long createEndTime = Long.MAX_VALUE;
    private String id;
    /**
     * The name keyWork, as spelled, is what getKeyWork and setKeyWork read and write.
     */
    private String keyWork;
    private String merchantId;
    private String messageTypeId;
    private String objTypeId;
    private String state;
    private String title;
    private String userId;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.MESSAGE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // The builder comes from MessageQueryBuilder.getInstance on each call.
        return MessageQueryBuilder.getInstance();
    }

    public String getBelongTo() {
        return belongTo;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    /**
     * Stores the value unchecked; setting Long.MAX_VALUE again returns the bound to unset.
     */
    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyWork() {
        return keyWork;
    }

    public void setKeyWork(String keyWork) {
        this.keyWork = keyWork;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMessageTypeId() {
        return messageTypeId;
    }

    public void setMessageTypeId(String messageTypeId) {
        this.messageTypeId = messageTypeId;
    }

    public String getObjTypeId() {
        return objTypeId;
    }

    public void setObjTypeId(String objTypeId) {
        this.objTypeId = objTypeId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
