/*
 * Implements the search service against an Elasticsearch-style HTTP endpoint. It turns search
 * arguments into a JSON query body, and document builders into bulk delete and bulk index
 * requests. Both public entry points, search and index, first take a node from the comma-separated
 * url list in round-robin order. They then resolve an IndexItem through getSearchName, which
 * decides whether requests use the shared index/type names or names taken from the search type.
 * setUrl and setIndependentIndexes must be called before either entry point, and the JSON request
 * headers are held statically and shared by every instance.
 */
package net.taltevan.isone.lucene.essearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.BooleanClause;
import net.taltevan.discovery.search.client.query.BooleanQuery;
import net.taltevan.discovery.search.client.query.Query;
import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.query.Term;
import net.taltevan.discovery.search.client.query.TermQuery;
import net.taltevan.discovery.search.client.reco.MatchItem;
import net.taltevan.discovery.search.client.reco.SimilarItem;
import net.taltevan.discovery.search.client.reco.SuggestItem;
import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchKeywordStat;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.discovery.search.client.services.impl.IndexItem;
import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.discovery.search.client.util.NamePair;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.commons.Util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESSearchClient implements SearchServices {

    public static String INDEX_KEY = "discovery.all.in.one.key";
    private String url;

    /**
     * Filled once by the first constructor call with a JSON content type; every postRaw call in
     * this class sends these headers.
     */
    private static JSONObject jHeaders = null;

    Logger logger = Logger.getLogger("ESSearchClient");

    /**
     * Number of documents per bulk request in indexBatch; it must be positive because it is used
     * as a modulo divisor.
     */
    private int batchCount = 500;

    /**
     * Index and type names used in request paths and bulk metadata whenever the IndexItem marks
     * data as living in the shared index.
     */
    private String indexName = "allinone";
    private String typeName = "allinone";

    private String projectName;
    /**
     * Node base urls filled by setUrl, plus the round-robin position into them; idx is read and
     * advanced only inside the synchronized getValidUrl.
     */
    private List<String> urls;
    private int idx;

    ESSearchClient() {
        if (jHeaders == null) {
            jHeaders = new JSONObject();
            try {
                jHeaders.put("Content-Type", "application/json;charset=utf-8");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Map<String, Boolean> getIndependentIndexes() {
        return independentIndexes;
    }

    public void setIndependentIndexes(Map<String, Boolean> independentIndexes) {
        this.independentIndexes = independentIndexes;
    }

    private boolean debug = false;
    /**
     * Per-search-type flag read by getSearchName without a null check, so it must be set before
     * searching or indexing.
     */
    private Map<String, Boolean> independentIndexes;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        // Each comma-separated part becomes one node, kept exactly as given with no trimming; for
        // "a,b" the list is [a, b].
        String[] urls = url.split(",");
        this.urls = new Vector<>();
        for (String u : urls) {
            this.urls.add(u);
        }
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Round robin over the node list: with two urls, successive calls return the first, the
     * second, then the first again. Synchronized so concurrent callers each get their own
     * position.
     */
    synchronized
    String getValidUrl() {
        if (idx >= urls.size()) {
            idx = 0;
        }
        String validUrl = urls.get(idx);
        idx++;
        return validUrl;
    }

    /**
     * Builds naming info for a search type from the thread's mid. A non-null mid marks the request
     * as SaaS, and the composed name is searchType, then _project and _mid when non-blank, e.g.
     * goods_shop_m1. A failure reading the mid is printed and treated as no mid. As written, the
     * item always targets all_in_one and is marked in-all.
     */
    private IndexItem getSearchName(String searchType) {
        String mid = null;
        boolean isSaas = false;
        try {
            mid = MidThreadLocal.get();
            if(mid!=null){
                isSaas = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder name = new StringBuilder();
        name.append(searchType);
        if (getProjectName() != null && !"".equals(getProjectName().trim())) {
            name.append("_").append(getProjectName());
        }
        if (mid != null && !"".equals(mid.trim())) {
            name.append("_").append(mid);
        }
        IndexItem item = new IndexItem();
        item.setSaas(isSaas);
        Boolean flag = this.independentIndexes.get(searchType);
        //未设置为独立索引时使用拼接后的名称
        if(isSaas && (flag==null || !flag)){
            item.setName(name.toString());
        }
        item.setIndexName("all_in_one");
        item.setInAll(true);
        return item;
    }

    /**
     * Each filtering pair becomes an optional term on the args' filter field, boosted by the
     * pair's value parsed as a float. If a value fails to parse, the exception is printed and the
     * terms added so far are returned.
     */
    private Query collaborativeFiltering(SearchArgs args) {
        args.getFilteringArgs();
        BooleanQuery filteringItems = new BooleanQuery();
        try {
            for (NamePair namePair : args.getFilteringArgs()) {
                Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term(args.getFilterFiled(),
                        namePair.getName()));
                query.setBoost(Float.valueOf(namePair.getValue()));
                filteringItems.add(query, net.taltevan.discovery.search.client.query.BooleanClause.Occur.SHOULD);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filteringItems;
    }

    /**
     * One optional term per id on the id field, so a document matches if it has any listed id;
     * callers wrap the result in MUST or MUST_NOT.
     */
    private Query idsQuery(List<String> ids) {
        BooleanQuery idsQuery = new BooleanQuery();
        for (String id : ids) {
            Query query = new TermQuery(new net.taltevan.discovery.search.client.query.Term("id", id));
            idsQuery.add(query, net.taltevan.discovery.search.client.query.BooleanClause.Occur.SHOULD);
        }
        return idsQuery;
    }

    /**
     * Builds the full request body, posts it to the _search endpoint under the given base url and
     * parses the reply. It returns null when the reply is null or blank, and an empty result with
     * total 0 when parsing fails.
     */
    private SearchResults searchElasticByUrl(String url, SearchArgs args) throws Exception {
        JSONObject jsonReq = new JSONObject();

        long beginSearch = System.currentTimeMillis();
        String sType = args.getSearchType().toString();
        IndexItem indexItem = getSearchName(sType);
        long endSearch = System.currentTimeMillis();
        Query query = args.getQueryBuilder().buildQuery(args);
        long endQuery = System.currentTimeMillis();
        if (debug) {
            System.out.println("Query time: " + (endQuery - beginSearch));
        }
        JSONObject jsonQuery = null;
        // Documents of all types and tenants share one index, so every hit must also carry the
        // requested searchType, and the tenant's saasId when one is set.
        if(indexItem.isInAll()){
            BooleanQuery bq = new BooleanQuery();
            net.taltevan.discovery.search.client.query.TermQuery tq = new net.taltevan.discovery.search.client.query.TermQuery(new net.taltevan.discovery.search.client.query.Term("searchType",sType));
            bq.add(tq, BooleanClause.Occur.MUST);
            bq.add(query, BooleanClause.Occur.MUST);
            String saasId = Util.getSaasId();
            if(StringUtils.isNotBlank(saasId)){
                net.taltevan.discovery.search.client.query.TermQuery saasq = new net.taltevan.discovery.search.client.query.TermQuery(new net.taltevan.discovery.search.client.query.Term("saasId",saasId));
                bq.add(saasq,BooleanClause.Occur.MUST);
            }
            jsonQuery = bq.toJSON();
        }else {
            String saasId = Util.getSaasId();
            if(StringUtils.isNotBlank(saasId)){
                BooleanQuery bq = new BooleanQuery();
                net.taltevan.discovery.search.client.query.TermQuery saasq = new net.taltevan.discovery.search.client.query.TermQuery(new net.taltevan.discovery.search.client.query.Term("saasId",saasId));
                bq.add(saasq,BooleanClause.Occur.MUST);
                bq.add(query, BooleanClause.Occur.MUST);
                jsonQuery = bq.toJSON();
            }else {
                jsonQuery = query.toJSON();
            }
        }


        // Each constraint below becomes its own entry in this array, which ends up as the filter
        // of the top-level bool; filters restrict hits without contributing to scoring.
        JSONArray jsonFilters = new JSONArray();

        if (args.getFilteringArgs() != null) {
            BooleanQuery bq = new BooleanQuery();
            bq.add(collaborativeFiltering(args), BooleanClause.Occur.MUST);
            jsonFilters.put(bq.toJSON());
        }

        long beginFilter = System.currentTimeMillis();
        // A failure from the query builder's filter is caught and reported on stdout, so the
        // search continues without that filter.
        try {
            jsonFilters.put(args.getQueryBuilder().buildFilter(args).toJSON());
        } catch (Exception e) {
            System.out.println("Discovery Search Filter error!");
        }
        long endFilter = System.currentTimeMillis();
        if (debug) {
            System.out.println("Filter Time : " + (endFilter - beginSearch));
        }

        if (args.getFilterQuery() != null) {
            jsonFilters.put(args.getFilterQuery().toJSON());
        }


        if (args.getIds() != null && args.getIds().size() > 0) {
            BooleanQuery bq = new BooleanQuery();
            bq.add(idsQuery(args.getIds()), BooleanClause.Occur.MUST);
            jsonFilters.put(bq.toJSON());
        }

        if (args.getNotIds() != null && args.getNotIds().size() > 0) {
            BooleanQuery bq = new BooleanQuery();
            bq.add(idsQuery(args.getNotIds()), BooleanClause.Occur.MUST_NOT);
            jsonFilters.put(bq.toJSON());
        }

        // Restricts hits to the given internal type through an exact term on stats_self_saas_type;
        // an empty string adds no filter.
        if (args.getInternalType() != null && args.getInternalType().length() > 0) {
            Query tq = new TermQuery(new Term("stats_self_saas_type",args.getInternalType()));
            jsonFilters.put(tq.toJSON());
        }

        // Requires jsonQuery to have a top-level bool object, because the filters are attached
        // there rather than wrapped around the query.
        JSONObject bool = jsonQuery.optJSONObject("bool");
        bool.put("filter", jsonFilters);

        jsonReq.put("query", jsonQuery);

        // Paging is passed through unchanged: from is the start offset and size is the number of
        // hits to return.
        jsonReq.put("from",args.getStartFrom());
        jsonReq.put("size",args.getFetchCount());

        JSONObject jAggs = new JSONObject();

        if (args.getFacetFields()!=null && args.getFacetFields().size()>0) {

            for (String field : args.getFacetFields()) {
                JSONObject jsonTermAgg = new JSONObject();
                jsonTermAgg.put("field", field);
                // Each facet field gets a terms aggregation named after the field and capped at 50
                // buckets.
                jsonTermAgg.put("size", 50);
                JSONObject wrapper = new JSONObject();
                wrapper.put("terms", jsonTermAgg);
                jAggs.put(field, wrapper);
            }
            jsonReq.put("aggs", jAggs);
        }

        if (args.getSortFields() != null) {
            JSONArray sorts = new JSONArray();
            SortField[] fields = args.getSortFields();
            for (SortField field : fields) {
                // Sort order follows the order of the SortField array; a reversed field sorts
                // descending, any other field ascending.
                if (field.getReverse()) {
                    JSONObject jsort = new JSONObject();
                    jsort.put(field.getField(), "desc");
                    sorts.put(jsort);
                } else {
                    JSONObject jsort = new JSONObject();
                    jsort.put(field.getField(), "asc");
                    sorts.put(jsort);
                }
            }
            jsonReq.put("sort", sorts);
        }

        // The shared index uses the configured indexName/typeName, while a per-type index uses the
        // search type for both path parts.
        String searchUrl = url;
        //defaul index
        if(indexItem.isInAll()){
            searchUrl = url+"/"+this.indexName+"/"+this.typeName+"/_search";
        }else {
            searchUrl = url+"/"+sType+"/"+sType+"/_search";
        }

        if (debug)
            System.out.println("Query: " + jsonReq.toString());

        long endUri = System.currentTimeMillis();
        if (isDebug()) {
            System.out.println(searchUrl);
            System.out.println("uri time : " + (endUri - beginSearch));
        }
        String content = HttpUtil.postRaw(searchUrl, jsonReq.toString(), jHeaders);
        if (content != null && content.trim().length() > 0)
            try {
                return SearchResults.getFromEsJson(content);
            } catch (Exception e) {
                e.printStackTrace();
                SearchResults searchResults = new SearchResults();
                searchResults.setTotal(0);
                searchResults.setLists(new ArrayList<>());
                return searchResults;
            }
        return null;
    }

    /**
     * Deletes builder keys that no longer have a document, then bulk-indexes the documents through
     * indexBatch. Any exception is printed and rethrown to the caller.
     */
    private void indexToUrl(String url,DocumentBuilder builder) throws Exception {
        String sType = builder.getSearchTypeString();
        String saasId = Util.getSaasId();
        IndexItem indexItem = getSearchName(sType);

        try {
            List<String> realIds = new ArrayList<>();
            for(JSONObject o : builder.getDoc()){
                if(o!=null){
                    // org.json's optString returns "" rather than null for a missing id, so every
                    // non-null document adds an entry here.
                    String id = o.optString("id");
                    if(id!=null){
                        realIds.add(id);
                    }
                }
            }

            String _index = null;
            String _type = null;

            if(indexItem.isInAll()){
                _index = this.indexName;
                _type = this.typeName;
            }else {
                _index = sType;
                _type = sType;
            }

            // Only counts are compared. When the number of keys differs from the number of
            // non-null docs, each key without a doc becomes a delete line. For example, keys
            // [1,2,3] with docs for 1 and 3 send one delete for 2, or for t1:2 when the saasId is
            // t1.
            if(realIds.size()!=builder.getKeys().size()){
                StringBuilder delete = new StringBuilder();
                JSONObject del = new JSONObject();
                JSONObject delData = new JSONObject();
                delData.put("_index",_index);
                delData.put("_type",_type);
                del.put("delete",delData);
                for(String id : builder.getKeys()){
                    if(!realIds.contains(id)){
                        // delData is nested inside del, so rewriting _id before each toString
                        // gives every line its own id.
                        delData.put("_id",id);
                        if(StringUtils.isNotBlank(saasId)){
                            delData.put("_id",saasId+":"+id);
                        }
                        delete.append(del.toString()).append("\n");
                    }
                }
                // The deletes go to the node passed in, while indexBatch takes its own node from
                // getValidUrl.
                HttpUtil.postRaw(url + "/_bulk", delete.toString(), jHeaders);
            }

            long beginTime = System.currentTimeMillis();
            indexBatch(_index,_type,sType,saasId,builder.getDoc());
            long endTime = System.currentTimeMillis();
            if(isDebug()){
                System.out.println("index size "+builder.getDoc().size()+",cost:"+(endTime-beginTime));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Posts each non-null document individually to index/type/_id under the url field. It applies
     * the same saasId id prefix and the same searchType/saasId tagging as indexBatch.
     */
    private void indexSingle(String index, String type, String searchType,String saasId,Collection<JSONObject> docs) throws Exception{
        for (JSONObject o : docs) {
            if(o==null){
                continue;
            }
            String id = o.optString("id");
            String _id = id;
            if(StringUtils.isNotBlank(saasId)){
                _id = saasId+":"+id;
            }
            o.put("searchType", searchType);
            if(StringUtils.isNotBlank(saasId)){
                o.put("saasId", saasId);
            }

            String indexUrl = url + "/" + index + "/" + type + "/" + _id;
            HttpUtil.postRaw(indexUrl, o.toString(),jHeaders);
        }
    }

    /**
     * Sends documents as bulk index actions, each metadata line followed by its source line.
     * Documents are tagged in place with searchType and saasId, and each id is prefixed as
     * saasId:id when a saasId is set.
     */
    private void indexBatch(String index, String type, String searchType, String saasId, Collection<JSONObject> docs) throws Exception{
        String validUrl = getValidUrl();
        StringBuilder indexData = new StringBuilder();
        JSONObject idx = new JSONObject();
        JSONObject idxData = new JSONObject();
        idxData.put("_index",index);
        idxData.put("_type",type);
        idx.put("index",idxData);
        // count advances only for non-null docs. With batchCount 500 and 1200 docs, requests go
        // out after the 500th and 1000th docs, and the remaining 200 are sent after the loop.
        int count = 1;
        for (JSONObject o : docs) {
            if(o==null){
                continue;
            }
            String id = o.optString("id");
            String _id = id;
            if(StringUtils.isNotBlank(saasId)){
                _id = saasId+":"+id;
            }
            o.put("searchType", searchType);
            if(StringUtils.isNotBlank(saasId)){
                o.put("saasId", saasId);
            }
            // idxData is nested inside idx, so setting _id just before serializing gives each
            // action line the current document's id.
            idxData.put("_id", _id);
            indexData.append(idx.toString()).append("\n").append(o.toString()).append("\n");
            if (count%batchCount==0){
                HttpUtil.postRaw(validUrl + "/_bulk", indexData.toString(), jHeaders);
                indexData = new StringBuilder();
            }
            count++;
        }
        // Sends the final partial batch; nothing is posted when the last flush already emptied the
        // buffer.
        if (indexData.length() > 0) {
            HttpUtil.postRaw(validUrl + "/_bulk", indexData.toString(), jHeaders);
        }
    }

    @Override
    public SearchResults search(SearchArgs args) throws Exception {

        // Each search takes the next node in rotation, spreading requests across the configured
        // urls.
        String validUrl = getValidUrl();
        return searchElasticByUrl(validUrl, args);
    }

    @Override
    public void index(DocumentBuilder builder) throws Exception {

        // Deletes are sent to this node; indexBatch draws another node from the rotation for the
        // bulk index requests.
        String validUrl = getValidUrl();
        indexToUrl(validUrl, builder);
    }

    @Override
    public List<SuggestItem> autoComplete(SearchArgs args) throws Exception {
        return null;
    }

    @Override
    public List<String> autoSuggest(SearchArgs args) {
        return null;
    }

    @Override
    public List<SimilarItem> spellCheck(SearchArgs args) throws Exception {
        return null;
    }

    @Override
    public List<MatchItem> partialMatch(SearchArgs args) {
        return null;
    }

    @Override
    public List<String> collaborateFilter(SearchArgs args, List<String> ids, String field) {
        return null;
    }

    @Override
    public SearchKeywordStat keywordStat(SearchArgs args) {
        return null;
    }

    @Override
    public List<String> searchKeywordCategory(SearchArgs args) {
        return null;
    }

    public int getBatchCount() {
        return batchCount;
    }

    /**
     * Must be positive, since indexBatch divides the running count by it; smaller values mean
     * more, smaller bulk requests.
     */
    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * Changes the shared index used in search paths and bulk metadata for in-all items; existing
     * data stays under the old name.
     */
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

}
