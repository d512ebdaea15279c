/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.util.NamePair;

/**
 * What to search: the subclass names the index (getSearchType) and builds the query and filter
 * (getQueryBuilder); this class holds paging, sort, facets, highlighting, spell check and the
 * insight statement (dql) with its own offset and limit.
 */
public abstract class SearchArgs {
    private int startFrom = 0;
    private int fetchCount = 10;
    private SortField[] sortFields;
    private final List<String> facetFields = new ArrayList<String>();
    private final List<FacetSumArg> sumFacetFields = new ArrayList<FacetSumArg>();
    private List<NamePair> filteringArgs;
    private String filterFiled;
    private Query filterQuery;
    private List<String> ids;
    private List<String> notIds;
    private String internalType;
    private String hightlight_keyword;
    private String hightlight_field;
    private String valueField;
    private String spellcheck;
    private int spell_num = 1;
    private String insight_dql;
    private int insigit_dql_offset;
    private int insight_dql_limit;

    public abstract SearchType getSearchType();

    public abstract QueryBuilder getQueryBuilder();

    public int getStartFrom() {
        return startFrom;
    }

    public void setFromPath(int startFrom) {
        this.startFrom = startFrom;
    }

    public int getFetchCount() {
        return fetchCount;
    }

    public void setFetchCount(int fetchCount) {
        this.fetchCount = fetchCount;
    }

    public SortField[] getSortFields() {
        return sortFields;
    }

    public void setSortFields(SortField[] sortFields) {
        this.sortFields = sortFields;
    }

    public List<String> getFacetFields() {
        return facetFields;
    }

    public List<FacetSumArg> getSumFacetFields() {
        return sumFacetFields;
    }

    /** Names (terms of getFilterFiled()) with boosts; a hit must hold at least one. */
    public List<NamePair> getFilteringArgs() {
        return filteringArgs;
    }

    public String getFilterFiled() {
        return filterFiled;
    }

    public Query getFilterQuery() {
        return filterQuery;
    }

    public List<String> getIds() {
        return ids;
    }

    public List<String> getNotIds() {
        return notIds;
    }

    public String getInternalType() {
        return internalType;
    }

    public String getHightlight_keyword() {
        return hightlight_keyword;
    }

    public void setHightlight_keyword(String hightlight_keyword) {
        this.hightlight_keyword = hightlight_keyword;
    }

    public String getHightlight_field() {
        return hightlight_field;
    }

    public void setHightlight_field(String hightlight_field) {
        this.hightlight_field = hightlight_field;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public String getSpellcheck() {
        return spellcheck;
    }

    public void setSpellcheck(String spellcheck) {
        this.spellcheck = spellcheck;
    }

    public int getSpell_num() {
        return spell_num;
    }

    public void setSpell_num(int spell_num) {
        this.spell_num = spell_num;
    }

    public String getInsight_dql() {
        return insight_dql;
    }

    public void setInsight_dql(String insight_dql) {
        this.insight_dql = insight_dql;
    }

    public int getInsigit_dql_offset() {
        return insigit_dql_offset;
    }

    public void setInsigit_dql_offset(int insigit_dql_offset) {
        this.insigit_dql_offset = insigit_dql_offset;
    }

    public int getInsight_dql_limit() {
        return insight_dql_limit;
    }

    public void setInsight_dql_limit(int insight_dql_limit) {
        this.insight_dql_limit = insight_dql_limit;
    }
}
