/*
 * Holds the criteria for a brand search and pairs them with the brand search type and the shared
 * BrandQueryBuilder. That builder turns name, columnSortId, exactName and code into query clauses,
 * and id into the filter.
 */
package net.taltevan.isone.lucene.search.brand;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class BrandSearchArgs extends SearchArgs {
    private String name;
    /**
     * Semicolon-separated list of column ids, split by BrandQueryBuilder into one term each.
     */
    private String columnSortId;
    /**
     * Read only by buildFilter, not by buildQuery.
     */
    private String id;
    private String exactName;// 完全匹配「名字」
    private String code;// 根据code模糊查询

    public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getExactName() {
        return exactName;
    }

    public void setExactName(String exactName) {
        this.exactName = exactName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnSortId() {
        return columnSortId;
    }

    public void setColumnSortId(String columnSortId) {
        this.columnSortId = columnSortId;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public SearchType getSearchType() {
        return SearchTypes.BRAND;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        return BrandQueryBuilder.getInstance();
    }

}
