/*
 * Holds the filters for one WeiXin-log search. It has the same field set and defaults as
 * SmsLogSearchArgs and returns the same SearchTypes.SMSLOG constant; its query builder comes from
 * WeiXinLogQueryBuilder.getInstance(). Callers create an instance, set the filters they need, and
 * hand it to the search client. String filters start as null and the send-time bounds start at
 * Long.MAX_VALUE. Setters store values without checks, so keeping beginSendTime no later than
 * endSendTime is up to the caller.
 */
package net.taltevan.isone.lucene.search.weixinlog;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class WeiXinLogSearchArgs extends SearchArgs {
    /**
     * Lower send-time bound. It defaults to Long.MAX_VALUE, so setting that value back is the same
     * as never calling the setter.
     */
    private long beginSendTime = Long.MAX_VALUE;
    /**
     * Upper send-time bound, set independently. For example, setting only beginSendTime to 200
     * leaves this at Long.MAX_VALUE.
     */
    private long endSendTime = Long.MAX_VALUE;
    private String id;
    private String interfaceAPI;
    private String keyword;
    private String loginId;
    private String merchantId;
    private String phone;
    private String smsType;
    private String statuesId;
    private String taskId;

    @Override
    public SearchType getSearchType() {
        // Because SmsLogSearchArgs returns this same constant, both classes change together if it
        // is edited.
        return SearchTypes.SMSLOG; // the index WeiXinLogDocumentBuilder writes to
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // This is the only behavioural difference from SmsLogSearchArgs: the same filters go to a
        // different builder, fetched on each call.
        return WeiXinLogQueryBuilder.getInstance();
    }

    public long getBeginSendTime() {
        return beginSendTime;
    }

    public void setBeginSendTime(long beginSendTime) {
        this.beginSendTime = beginSendTime;
    }

    public long getEndSendTime() {
        return endSendTime;
    }

    public void setEndSendTime(long endSendTime) {
        this.endSendTime = endSendTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInterfaceAPI() {
        return interfaceAPI;
    }

    public void setInterfaceAPI(String interfaceAPI) {
        this.interfaceAPI = interfaceAPI;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSmsType() {
        return smsType;
    }

    public void setSmsType(String smsType) {
        this.smsType = smsType;
    }

    public String getStatuesId() {
        return statuesId;
    }

    public void setStatuesId(String statuesId) {
        this.statuesId = statuesId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
