/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

import java.util.ArrayList;
import java.util.List;

public class FacetSumArg {
    private String facetField;
    private final List<SumArg> sumFields = new ArrayList<SumArg>();
    private int offset;
    private int limit;

    public String getFacetField() {
        return facetField;
    }

    public void setFacetField(String facetField) {
        this.facetField = facetField;
    }

    public List<SumArg> getSumFields() {
        return sumFields;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
