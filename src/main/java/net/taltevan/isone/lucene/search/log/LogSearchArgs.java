/*
 * Holds the criteria for one log search: a begin/end time window stored as long, plus string
 * filters for action, type, module, column, merchant and user. getSearchType and getQueryBuilder
 * bind each instance to SearchTypes.LOG and LogQueryBuilder, which reads the values. Setters store
 * input unchecked.
 */
package net.taltevan.isone.lucene.search.log;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at -1, add none.
 */
public class LogSearchArgs extends SearchArgs {
    /**
     * Start of the time window, -1 while unset; any other value, including 0, counts as a bound.
     */
    private long beginTime = -1;
    private String columnId;
    /**
     * End of the window with the same -1 marker. Example: beginTime 1000 with endTime left at -1
     * leaves the window open at the top.
     */
    private long endTime = -1;
    private String id;
    /**
     * Spelled keyWord here, with a capital W, unlike the keyword fields of the hotel, movie,
     * cinema and arrange args; its accessors follow this spelling.
     */
    private String keyWord;
    private String logAction;
    private String loginId;
    private String logModule;
    private String logType;
    private String merchantId;
    private String userIP;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.LOG;
    }

    /**
     * The builder comes from LogQueryBuilder.getInstance on each call; no builder is stored here.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return LogQueryBuilder.getInstance();
    }

    public long getBeginTime() {
        return beginTime;
    }

    /**
     * Nothing checks that beginTime is at or before endTime, so a reversed pair is stored as
     * given.
     */
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getLogAction() {
        return logAction;
    }

    public void setLogAction(String logAction) {
        this.logAction = logAction;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getLogModule() {
        return logModule;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getUserIP() {
        return userIP;
    }

}
