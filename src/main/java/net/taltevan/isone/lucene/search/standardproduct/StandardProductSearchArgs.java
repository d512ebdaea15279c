/*
 * Holds the criteria for one standard-product search and ties them to the search framework by
 * extending SearchArgs. Callers fill the string filters and the time bounds through the setters
 * and pass the object on. Search code then calls getSearchType to pick the STANDARDPRODUCT type
 * and getQueryBuilder to get the builder that reads these values back through the getters. The
 * object keeps no state beyond its fields and needs no particular call order.
 */
package net.taltevan.isone.lucene.search.standardproduct;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class StandardProductSearchArgs extends SearchArgs {

    /**
     * String filters start as null; in this codebase's builders a null or blank value means that
     * filter is left out of the query.
     */
    private String id;
    private String name;
    private String columnId;
    private String path;
    /**
     * The four time bounds start at Long.MAX_VALUE as an "unset" marker that cannot collide with a
     * real epoch-millisecond value. BankTurnoverQueryBuilder reads the same marker this way: a
     * bound equal to Long.MAX_VALUE adds no range limit. A caller that wants no limit must leave
     * the field alone or set it back to Long.MAX_VALUE, not to zero.
     */
    private long createBeginTime = Long.MAX_VALUE;
    private long createEndTime = Long.MAX_VALUE;
    private long modifyBeginTime = Long.MAX_VALUE;
    private long modifyEndTime = Long.MAX_VALUE;
    private String brandId;
    private String keyword;
    private String createUserKeyword;
    private String modifyUserKeyword;
    private String existPicState;
    private String publishState;

    public String getBrandId() {
        return brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public long getModifyBeginTime() {
        return modifyBeginTime;
    }

    public void setModifyBeginTime(long modifyBeginTime) {
        this.modifyBeginTime = modifyBeginTime;
    }

    public long getModifyEndTime() {
        return modifyEndTime;
    }

    public void setModifyEndTime(long modifyEndTime) {
        this.modifyEndTime = modifyEndTime;
    }

    public String getPublishState() {
        return publishState;
    }

    public void setPublishState(String publishState) {
        this.publishState = publishState;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public SearchType getSearchType() {
        // Fixed for every instance, so all standard-product searches go to the same search type
        // however the fields are set.
        return SearchTypes.STANDARDPRODUCT;
    }

    @Override
    public QueryBuilder getQueryBuilder() {

        // Fetched on each call from the builder's static getInstance rather than stored in a
        // field, so this args object carries no builder reference of its own.
        return StandardProductQueryBuilder.getInstance();
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getCreateUserKeyword() {
        return createUserKeyword;
    }

    public void setCreateUserKeyword(String createUserKeyword) {
        this.createUserKeyword = createUserKeyword;
    }

    public String getModifyUserKeyword() {
        return modifyUserKeyword;
    }

    public void setModifyUserKeyword(String modifyUserKeyword) {
        this.modifyUserKeyword = modifyUserKeyword;
    }

    public String getExistPicState() {
        return existPicState;
    }

    public void setExistPicState(String existPicState) {
        this.existPicState = existPicState;
    }

}
