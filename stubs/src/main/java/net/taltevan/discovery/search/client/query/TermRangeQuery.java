/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

import org.json.JSONObject;

/** Compares terms as strings; a null bound leaves that side open. */
public class TermRangeQuery extends Query {
    private final String field;
    private final String lower;
    private final String upper;
    private final boolean includeLower;
    private final boolean includeUpper;

    public TermRangeQuery(String field, String lower, String upper, boolean includeLower, boolean includeUpper) {
        this.field = field;
        this.lower = lower;
        this.upper = upper;
        this.includeLower = includeLower;
        this.includeUpper = includeUpper;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject range = new JSONObject();
        if (lower != null) {
            range.put(includeLower ? "gte" : "gt", lower);
        }
        if (upper != null) {
            range.put(includeUpper ? "lte" : "lt", upper);
        }
        return new JSONObject().put("range", new JSONObject().put(field, boosted(range)));
    }

    @Override
    public org.apache.lucene.search.Query toLucene() {
        return boosted(org.apache.lucene.search.TermRangeQuery.newStringRange(field, lower, upper, includeLower, includeUpper));
    }
}
