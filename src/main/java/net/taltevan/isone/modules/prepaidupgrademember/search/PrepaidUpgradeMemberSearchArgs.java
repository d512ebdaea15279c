/*
 * Carries the criteria for a prepaid upgrade member search and names the search type and query
 * builder the search client should use. Unset fields mean "no filter": null or blank strings, null
 * or empty lists, and the Long extremes for the date bounds.
 */
package net.taltevan.isone.modules.prepaidupgrademember.search;

import java.util.List;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class PrepaidUpgradeMemberSearchArgs extends SearchArgs {
    private String id;
    private String loginId;
    private String state;

    /**
     * Always returns the fixed GENERAL type.
     */
    public SearchType getSearchType() {
        return SearchTypes.GENERAL;
    }

    /**
     * Returns the shared builder singleton, which reads these fields in buildQuery and
     * buildFilter.
     */
    public QueryBuilder getQueryBuilder() {
        return PrepaidUpgradeMemberQueryBuilder.getInstance();
    }

    /**
     * Sentinel bounds; the builder treats exactly these values as "no limit", so setting the begin
     * date back to Long.MIN_VALUE clears it.
     */
    private Long createBeginDate = Long.MIN_VALUE;
    private Long createEndDate = Long.MAX_VALUE;

    /**
     * Multiple ids in a list are ORed, and the begin and end lists must each be satisfied.
     */
    private List<String> beginUserGroupIds;
    private List<String> endUserGroupIds;

    private SearchType searchType;
    /**
     * Matched as an exact term when not blank.
     */
    private String ot;

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getCreateBeginDate() {
        return createBeginDate;
    }

    public void setCreateBeginDate(Long createBeginDate) {
        this.createBeginDate = createBeginDate;
    }

    public Long getCreateEndDate() {
        return createEndDate;
    }

    public void setCreateEndDate(Long createEndDate) {
        this.createEndDate = createEndDate;
    }

    public void setSearchType(SearchType searchType) {
        this.searchType = searchType;
    }

    public List<String> getBeginUserGroupIds() {
        return beginUserGroupIds;
    }

    public void setBeginUserGroupIds(List<String> beginUserGroupIds) {
        this.beginUserGroupIds = beginUserGroupIds;
    }

    public List<String> getEndUserGroupIds() {
        return endUserGroupIds;
    }

    public void setEndUserGroupIds(List<String> endUserGroupIds) {
        this.endUserGroupIds = endUserGroupIds;
    }
}
