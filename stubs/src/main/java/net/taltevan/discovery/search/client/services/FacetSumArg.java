/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

import java.util.ArrayList;
import java.util.List;

public class FacetSumArg {
    private String facetField;
    private final List<SumArg> sumFields = new ArrayList<SumArg>();
    private int offset;
    private int limit;

    public void setFacetField(String facetField) {
        this.facetField = facetField;
    }

    public List<SumArg> getSumFields() {
        return sumFields;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
