/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

import org.json.JSONObject;

public class TermQuery extends Query {
    private final Term term;

    public TermQuery(Term term) {
        this.term = term;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject value = new JSONObject();
        value.put("value", term.text);
        return new JSONObject().put("term", new JSONObject().put(term.field, boosted(value)));
    }

    @Override
    public org.apache.lucene.search.Query toLucene() {
        return boosted(new org.apache.lucene.search.TermQuery(new org.apache.lucene.index.Term(term.field, term.text)));
    }
}
