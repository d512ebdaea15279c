/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

import org.json.JSONObject;

public class MatchAllDocsQuery extends Query {

    @Override
    public JSONObject toJSON() {
        return new JSONObject().put("match_all", boosted(new JSONObject()));
    }

    @Override
    public org.apache.lucene.search.Query toLucene() {
        return boosted(new org.apache.lucene.search.MatchAllDocsQuery());
    }
}
