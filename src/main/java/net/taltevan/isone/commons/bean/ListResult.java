package net.taltevan.isone.commons.bean;

import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.util.NamePair;

/**
 * One page of a list together with the total count of the whole result, and the facets of the
 * search that produced it when there were any.
 */
public class ListResult<T> {
    private final List<T> list;
    private final int count;
    private final Map<String, List<NamePair>> facets;

    public ListResult(List<T> list, int count) {
        this(list, count, null);
    }

    public ListResult(List<T> list, int count, Map<String, List<NamePair>> facets) {
        this.list = list;
        this.count = count;
        this.facets = facets;
    }

    public List<T> getList() {
        return list;
    }

    public int getCount() {
        return count;
    }

    public Map<String, List<NamePair>> getFacets() {
        return facets;
    }
}
