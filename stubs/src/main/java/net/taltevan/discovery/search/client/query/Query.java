/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

import org.json.JSONObject;

public abstract class Query {
    protected float boost = 1.0f;

    public void setBoost(float boost) {
        this.boost = boost;
    }

    /** The query in the Elasticsearch query DSL, as ESSearchClient sends it. */
    public abstract JSONObject toJSON();

    /** The same query for the Lucene index of JavaSearchClient. */
    public abstract org.apache.lucene.search.Query toLucene();

    protected JSONObject boosted(JSONObject body) {
        if (boost != 1.0f) {
            body.put("boost", (double) boost);
        }
        return body;
    }

    protected org.apache.lucene.search.Query boosted(org.apache.lucene.search.Query q) {
        q.setBoost(q.getBoost() * boost);
        return q;
    }
}
