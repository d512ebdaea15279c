/*
 * Holds the criteria for one interaction-log search as plain fields read back through getters.
 * getSearchType and getQueryBuilder bind each instance to SearchTypes.INTERACTIONLOG and
 * InteractionLogQueryBuilder, and the class does no validation or conversion of its own.
 */
package net.taltevan.isone.lucene.search.interactionLog;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at -1, add none.
 */
public class InteractionLogSearchArgs extends SearchArgs {
    /**
     * Upper end of the action-time window, with -1 marking it unset. A window open at the top
     * keeps -1 rather than 0.
     */
    private long actioinEndTime = -1;
    /**
     * Lower end of the same window with the same -1 marker; nothing here checks that it comes
     * before the end.
     */
    private long actionBeginTime = -1;
    private String exception;
    private String info;
    private String logAction;
    private String logId;
    private String logType;
    private String objId;
    private String objType;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.INTERACTIONLOG;
    }

    /**
     * Fetches the builder via InteractionLogQueryBuilder.getInstance on each call instead of
     * holding it in a field.
     */
    @Override
    public QueryBuilder getQueryBuilder() {
        return InteractionLogQueryBuilder.getInstance();
    }

    public long getActioinEndTime() {
        return actioinEndTime;
    }

    public long getActionBeginTime() {
        return actionBeginTime;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getLogAction() {
        return logAction;
    }

    public void setLogAction(String logAction) {
        this.logAction = logAction;
    }

    public String getLogId() {
        return logId;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }
}
