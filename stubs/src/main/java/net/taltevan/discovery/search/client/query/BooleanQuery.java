/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.query;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As in the search server, a query without MUST or SHOULD clauses (empty, or only MUST_NOT) matches
 * every document that its MUST_NOT clauses leave.
 */
public class BooleanQuery extends Query {
    private final List<BooleanClause> clauses = new ArrayList<BooleanClause>();

    public static void setMaxClauseCount(int maxClauseCount) {
        org.apache.lucene.search.BooleanQuery.setMaxClauseCount(maxClauseCount);
    }

    public void add(Query query, BooleanClause.Occur occur) {
        clauses.add(new BooleanClause(query, occur));
    }

    public List<BooleanClause> clauses() {
        return clauses;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject bool = new JSONObject();
        for (BooleanClause clause : clauses) {
            JSONArray list = bool.optJSONArray(clause.occur.json);
            if (list == null) {
                list = new JSONArray();
                bool.put(clause.occur.json, list);
            }
            list.put(clause.query.toJSON());
        }
        return new JSONObject().put("bool", boosted(bool));
    }

    @Override
    public org.apache.lucene.search.Query toLucene() {
        org.apache.lucene.search.BooleanQuery bq = new org.apache.lucene.search.BooleanQuery();
        boolean positive = false;
        for (BooleanClause clause : clauses) {
            org.apache.lucene.search.BooleanClause.Occur occur;
            if (clause.occur == BooleanClause.Occur.MUST) {
                occur = org.apache.lucene.search.BooleanClause.Occur.MUST;
                positive = true;
            } else if (clause.occur == BooleanClause.Occur.SHOULD) {
                occur = org.apache.lucene.search.BooleanClause.Occur.SHOULD;
                positive = true;
            } else {
                occur = org.apache.lucene.search.BooleanClause.Occur.MUST_NOT;
            }
            bq.add(clause.query.toLucene(), occur);
        }
        if (!positive) {
            bq.add(new org.apache.lucene.search.MatchAllDocsQuery(), org.apache.lucene.search.BooleanClause.Occur.MUST);
        }
        return boosted(bq);
    }
}
