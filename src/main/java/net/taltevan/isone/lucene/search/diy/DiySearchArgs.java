/*
 * Holds the criteria of one SearchTypes.DIY search: ids for the column, departure, destination,
 * user and record, certify-state filters, title, tag and other text fields, plus a spend range.
 * Each instance names its search type and query builder through the overrides. The strings and the
 * list start null, and the two spend bounds start at Long.MAX_VALUE.
 */
package net.taltevan.isone.lucene.search.diy;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE, add none.
 */
public class DiySearchArgs extends SearchArgs {
    private String certify;
    /**
     * A list of states, kept beside the single certify and notCertifyState strings. All three are
     * stored independently.
     */
    private List<String> certifyStates;
    private String columnId;
    private String departureId;
    private String destinationId;
    private String id;
    private String notCertifyState;
    private String playNumDay;
    private String publishTime;
    /**
     * This is a boxed Long, unlike the primitive times in the other args classes, so it can also
     * hold null. setSpendDown(null) is stored, and getSpendDown then returns null; a caller that
     * unboxes it to long would get a NullPointerException.
     */
    private Long spendDown = Long.MAX_VALUE;
    /**
     * Both bounds share the Long.MAX_VALUE start, so the range stays unset until each end is set
     * on its own.
     */
    private Long spendUp = Long.MAX_VALUE;
    private String tag;
    private String title;
    private String userId;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.DIY;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Obtained from DiyQueryBuilder.getInstance on each call.
        return DiyQueryBuilder.getInstance();
    }

    public String getCertify() {
        return certify;
    }

    public void setCertify(String certify) {
        this.certify = certify;
    }

    public List<String> getCertifyStates() {
        return certifyStates;
    }

    /**
     * Keeps the caller's list itself, not a copy, so adding to that list later changes these
     * criteria.
     */
    public void setCertifyStates(List<String> certifyStates) {
        this.certifyStates = certifyStates;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getDepartureId() {
        return departureId;
    }

    public void setDepartureId(String departureId) {
        this.departureId = departureId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNotCertifyState() {
        return notCertifyState;
    }

    public void setNotCertifyState(String notCertifyState) {
        this.notCertifyState = notCertifyState;
    }

    public String getPlayNumDay() {
        return playNumDay;
    }

    public void setPlayNumDay(String playNumDay) {
        this.playNumDay = playNumDay;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public Long getSpendDown() {
        return spendDown;
    }

    public void setSpendDown(Long spendDown) {
        this.spendDown = spendDown;
    }

    public Long getSpendUp() {
        return spendUp;
    }

    public void setSpendUp(Long spendUp) {
        this.spendUp = spendUp;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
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
