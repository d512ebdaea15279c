/*
 * Holds the criteria of one column search: ids for the column, its parent and its merchant, plus a
 * type, a name, a title and two path strings. The search type and query builder are fixed by the
 * overrides. Every field is a String that starts null. Values are stored exactly as passed, with
 * no trimming or checks.
 */
package net.taltevan.isone.lucene.search.column;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings add
 * none.
 */
public class ColumnSearchArgs extends SearchArgs {
    private String columnType;
    private String id;
    private String merchantId;
    private String name;
    /**
     * Stored apart from id. The two are separate criteria, and setting one leaves the other
     * unchanged.
     */
    private String parentId;
    private String perMerchant;
    private String regionFullPath;
    private String taobaoPath;
    private String title;

    @Override
    public SearchType getSearchType() {
        // The same constant for every instance.
        return SearchTypes.COLUMN;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Returned from ColumnQueryBuilder.getInstance on each call.
        return ColumnQueryBuilder.getInstance();
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getPerMerchant() {
        return perMerchant;
    }

    public String getRegionFullPath() {
        return regionFullPath;
    }

    /**
     * The path is kept whole as one string; nothing here splits or normalizes it.
     */
    public void setRegionFullPath(String regionFullPath) {
        this.regionFullPath = regionFullPath;
    }

    public String getTaobaoPath() {
        return taobaoPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
