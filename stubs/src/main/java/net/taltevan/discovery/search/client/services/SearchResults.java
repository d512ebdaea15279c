/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.discovery.search.client.util.NamePair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of ids with the total hit count; facet counts by field, highlighted fragments by id and
 * field, the values of the asked value field, and the insight table ({"total", "rows"}) when asked.
 */
public class SearchResults {
    private int total;
    private List<String> lists = new ArrayList<String>();
    private List<String> valueLists = new ArrayList<String>();
    private Map<String, List<NamePair>> facets = new LinkedHashMap<String, List<NamePair>>();
    private JSONObject highlighting;
    private JSONObject insight;

    /** Reads an Elasticsearch search reply: hits (id from _source, else _id) and terms aggregations. */
    public static SearchResults getFromEsJson(String json) throws Exception {
        JSONObject reply = new JSONObject(json);
        SearchResults results = new SearchResults();
        JSONObject hits = reply.getJSONObject("hits");
        JSONObject total = hits.optJSONObject("total");
        results.setTotal(total != null ? total.optInt("value") : hits.optInt("total"));
        JSONArray hitList = hits.optJSONArray("hits");
        for (int i = 0; hitList != null && i < hitList.length(); i++) {
            JSONObject hit = hitList.getJSONObject(i);
            JSONObject source = hit.optJSONObject("_source");
            String id = source != null ? source.optString("id") : "";
            results.lists.add(id.length() > 0 ? id : hit.optString("_id"));
        }
        JSONObject aggs = reply.optJSONObject("aggregations");
        if (aggs != null) {
            for (Iterator it = aggs.keys(); it.hasNext(); ) {
                String field = (String) it.next();
                List<NamePair> counts = new ArrayList<NamePair>();
                JSONArray buckets = aggs.getJSONObject(field).optJSONArray("buckets");
                for (int i = 0; buckets != null && i < buckets.length(); i++) {
                    JSONObject bucket = buckets.getJSONObject(i);
                    counts.add(new NamePair(bucket.optString("key"), bucket.optString("doc_count")));
                }
                results.facets.put(field, counts);
            }
        }
        return results;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<String> getLists() {
        return lists;
    }

    public void setLists(List<String> lists) {
        this.lists = lists;
    }

    public List<String> getValueLists() {
        return valueLists;
    }

    public Map<String, List<NamePair>> getFacets() {
        return facets;
    }

    public JSONObject getHighlighting() {
        return highlighting;
    }

    public void setHighlighting(JSONObject highlighting) {
        this.highlighting = highlighting;
    }

    public JSONObject getInsight() {
        return insight;
    }

    public void setInsight(JSONObject insight) {
        this.insight = insight;
    }
}
