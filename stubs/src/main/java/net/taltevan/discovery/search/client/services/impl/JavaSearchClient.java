/* Stand-in for the maker's discovery search client and its server (not served by any registry): only the members
 * this project calls. It keeps one Lucene index in memory per search type and SaaS tenant, and answers the Solr-style
 * "/<index>/select" requests of SearchUtil on the host:port of its URL setting. */
package net.taltevan.discovery.search.client.services.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.taltevan.discovery.search.client.query.LuceneTextQuery;
import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.reco.MatchItem;
import net.taltevan.discovery.search.client.reco.SimilarItem;
import net.taltevan.discovery.search.client.reco.SuggestItem;
import net.taltevan.discovery.search.client.services.DocumentBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchKeywordStat;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.discovery.search.client.services.SearchServices;
import net.taltevan.discovery.search.client.util.MidThreadLocal;
import net.taltevan.discovery.search.client.util.NamePair;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.AnalyzerWrapper;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;
import org.json.JSONArray;
import org.json.JSONObject;

public class JavaSearchClient implements SearchServices {
    private static final String UID = "_uid";
    private static final String SOURCE = "_src";
    private static final String SPELL_FIELD = "spellcheck";

    /** "_text" fields are analysed, every other field is one exact term. */
    private static final Analyzer FIELD_ANALYZER = new AnalyzerWrapper(Analyzer.PER_FIELD_REUSE_STRATEGY) {
        private final Analyzer keyword = new KeywordAnalyzer();

        @Override
        protected Analyzer getWrappedAnalyzer(String fieldName) {
            return LuceneTextQuery.isText(fieldName) ? LuceneTextQuery.TEXT_ANALYZER : keyword;
        }
    };

    private final Map<String, Index> indexes = new ConcurrentHashMap<String, Index>();
    private String url;
    private HttpServer server;

    public JavaSearchClient() {
    }

    public String getUrl() {
        return url;
    }

    /** Host and port of the select server, e.g. "127.0.0.1:8983"; a comma list serves the first. Starts the server. */
    public synchronized void setUrl(String url) throws IOException {
        close();
        this.url = url;
        if (url == null || url.trim().length() == 0) {
            return;
        }
        String hostPort = url.split(",")[0].trim().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
        int colon = hostPort.lastIndexOf(':');
        String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        int port = colon < 0 ? 8983 : Integer.parseInt(hostPort.substring(colon + 1));
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::select);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "discovery-select");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Stops the select server. */
    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** One index per search type, and per tenant when the thread runs for one (MidThreadLocal). */
    public IndexItem getIndexItem(String searchType) {
        String mid = MidThreadLocal.get();
        boolean saas = mid != null && mid.trim().length() > 0;
        IndexItem item = new IndexItem();
        item.setSaas(saas);
        item.setName(saas ? searchType + "_" + mid.trim() : searchType);
        item.setIndexName(item.getName());
        item.setInAll(false);
        return item;
    }

    @Override
    public void index(DocumentBuilder builder) throws Exception {
        Index index = index(builder.getSearchTypeString());
        Set<String> indexed = new HashSet<String>();
        for (JSONObject doc : builder.getDoc()) {
            String id = doc == null ? "" : doc.optString("id");
            if (id.length() == 0) {
                continue;
            }
            index.writer.updateDocument(new Term(UID, id), toDocument(id, doc));
            indexed.add(id);
        }
        for (String key : builder.getKeys()) {
            if (!indexed.contains(key)) {
                index.writer.deleteDocuments(new Term(UID, key));
            }
        }
        index.writer.commit();
        index.searchers.maybeRefreshBlocking();
    }

    @Override
    public SearchResults search(SearchArgs args) throws Exception {
        BooleanQuery query = new BooleanQuery();
        query.add(args.getQueryBuilder().buildQuery(args).toLucene(), Occur.MUST);
        try {
            query.add(args.getQueryBuilder().buildFilter(args).toLucene(), Occur.MUST);
        } catch (Exception e) {
            System.out.println("Discovery Search Filter error!");
        }
        if (args.getFilteringArgs() != null) {
            BooleanQuery filtering = new BooleanQuery();
            for (NamePair pair : args.getFilteringArgs()) {
                Query term = new org.apache.lucene.search.TermQuery(new Term(args.getFilterFiled(), pair.getName()));
                term.setBoost(Float.valueOf(pair.getValue()));
                filtering.add(term, Occur.SHOULD);
            }
            query.add(filtering, Occur.MUST);
        }
        if (args.getFilterQuery() != null) {
            query.add(args.getFilterQuery().toLucene(), Occur.MUST);
        }
        if (args.getIds() != null && args.getIds().size() > 0) {
            query.add(idsQuery(args.getIds()), Occur.MUST);
        }
        if (args.getNotIds() != null && args.getNotIds().size() > 0) {
            query.add(idsQuery(args.getNotIds()), Occur.MUST_NOT);
        }
        if (args.getInternalType() != null && args.getInternalType().length() > 0) {
            query.add(new org.apache.lucene.search.TermQuery(new Term("stats_self_saas_type", args.getInternalType())), Occur.MUST);
        }

        Index index = index(args.getSearchType().toString());
        IndexSearcher searcher = index.searchers.acquire();
        try {
            List<Hit> hits = hits(searcher, query);
            sort(hits, args.getSortFields());
            SearchResults results = new SearchResults();
            results.setTotal(hits.size());
            List<Hit> page = page(hits, args.getStartFrom(), args.getFetchCount());
            String keyword = args.getHightlight_keyword();
            String highlightField = args.getHightlight_field();
            JSONObject highlighting = new JSONObject();
            for (Hit hit : page) {
                results.getLists().add(hit.id);
                if (args.getValueField() != null) {
                    results.getValueLists().add(highlight(first(hit.src, args.getValueField()), keyword));
                }
                String text = highlightField == null ? null : first(hit.src, highlightField);
                if (isNotBlank(keyword) && text != null && text.toLowerCase().contains(keyword.toLowerCase())) {
                    JSONArray fragments = new JSONArray();
                    fragments.put(highlight(text, keyword));
                    highlighting.put(hit.id, new JSONObject().put(highlightField, fragments));
                }
            }
            results.setHighlighting(highlighting);
            for (String field : args.getFacetFields()) {
                results.getFacets().put(field, facet(hits, field));
            }
            if (isNotBlank(args.getInsight_dql())) {
                int limit = args.getInsight_dql_limit() > 0 ? args.getInsight_dql_limit() : args.getFetchCount();
                results.setInsight(insight(searcher, hits, args.getInsight_dql(), args.getInsigit_dql_offset(), limit));
            }
            return results;
        } finally {
            index.searchers.release(searcher);
        }
    }

    /** Indexed values of the "spellcheck" field close to the asked word (edit distance up to a third of its length). */
    @Override
    public List<SimilarItem> spellCheck(SearchArgs args) throws Exception {
        final List<SimilarItem> items = new ArrayList<SimilarItem>();
        final String word = args.getSpellcheck();
        if (!isNotBlank(word)) {
            return items;
        }
        final Map<String, Integer> distances = new LinkedHashMap<String, Integer>();
        Index index = index(args.getSearchType().toString());
        IndexSearcher searcher = index.searchers.acquire();
        try {
            Terms terms = MultiFields.getTerms(searcher.getIndexReader(), SPELL_FIELD);
            TermsEnum te = terms == null ? null : terms.iterator(null);
            BytesRef bytes;
            while (te != null && (bytes = te.next()) != null) {
                String candidate = bytes.utf8ToString();
                int distance = distance(word, candidate);
                if (distance > 0 && distance <= Math.max(1, word.length() / 3)) {
                    distances.put(candidate, distance);
                    items.add(new SimilarItem(candidate, te.docFreq()));
                }
            }
        } finally {
            index.searchers.release(searcher);
        }
        items.sort(Comparator.comparing((SimilarItem item) -> distances.get(item.getWord()))
                .thenComparing(SimilarItem::getCount, Comparator.reverseOrder()));
        return new ArrayList<SimilarItem>(items.subList(0, Math.min(items.size(), Math.max(0, args.getSpell_num()))));
    }

    @Override
    public List<SuggestItem> autoComplete(SearchArgs args) {
        throw notKept("autoComplete");
    }

    @Override
    public List<String> autoSuggest(SearchArgs args) {
        throw notKept("autoSuggest");
    }

    @Override
    public List<MatchItem> partialMatch(SearchArgs args) {
        throw notKept("partialMatch");
    }

    @Override
    public List<String> collaborateFilter(SearchArgs args, List<String> ids, String field) {
        throw notKept("collaborateFilter");
    }

    @Override
    public SearchKeywordStat keywordStat(SearchArgs args) {
        throw notKept("keywordStat");
    }

    @Override
    public List<String> searchKeywordCategory(SearchArgs args) {
        throw notKept("searchKeywordCategory");
    }

    /** The recommendation services of the real server, which nothing in the project calls, are not rebuilt here. */
    private static UnsupportedOperationException notKept(String service) {
        return new UnsupportedOperationException(service + " is not kept by this search stand-in");
    }

    // ---- the select server ----

    /** GET /<index>/select with q, fq (repeatable), sort, start, rows, fl, facet and facet.field, in Solr's reply shape. */
    private void select(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 3 || !"select".equals(path[2])) {
                status = 404;
                throw new IllegalArgumentException("no such handler: " + exchange.getRequestURI().getPath());
            }
            Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
            }
            BooleanQuery query = new BooleanQuery();
            query.add(parse(param(params, "q")), Occur.MUST);
            for (String fq : params.getOrDefault("fq", new ArrayList<String>())) {
                query.add(parse(fq), Occur.MUST);
            }
            Index index = indexes.get(path[1].toLowerCase());
            List<Hit> hits = new ArrayList<Hit>();
            if (index != null) {
                IndexSearcher searcher = index.searchers.acquire();
                try {
                    hits = hits(searcher, query);
                } finally {
                    index.searchers.release(searcher);
                }
            }
            String sort = param(params, "sort");
            if (isNotBlank(sort)) {
                List<SortField> sortFields = new ArrayList<SortField>();
                for (String clause : sort.split(",")) {
                    String[] parts = clause.trim().split("\\s+");
                    sortFields.add(new SortField(parts[0], SortField.Type.STRING, parts.length > 1 && "desc".equalsIgnoreCase(parts[1])));
                }
                sort(hits, sortFields.toArray(new SortField[0]));
            }
            String start = param(params, "start");
            String rows = param(params, "rows");
            String fl = param(params, "fl");
            int from = isNotBlank(start) ? Integer.parseInt(start) : 0;
            JSONArray docs = new JSONArray();
            for (Hit hit : page(hits, from, isNotBlank(rows) ? Integer.parseInt(rows) : 10)) {
                docs.put(isNotBlank(fl) && !"*".equals(fl.trim()) ? project(hit.src, fl.split("[,\\s]+")) : hit.src);
            }
            JSONObject response = new JSONObject();
            response.put("numFound", hits.size());
            response.put("start", from);
            response.put("docs", docs);
            reply.put("responseHeader", new JSONObject().put("status", 0));
            reply.put("response", response);
            if ("true".equals(param(params, "facet"))) {
                JSONObject facetFields = new JSONObject();
                for (String field : params.getOrDefault("facet.field", new ArrayList<String>())) {
                    JSONArray counts = new JSONArray();
                    for (NamePair pair : facet(hits, field)) {
                        counts.put(pair.getName());
                        counts.put(Integer.parseInt(pair.getValue()));
                    }
                    facetFields.put(field, counts);
                }
                reply.put("facet_counts", new JSONObject().put("facet_fields", facetFields));
            }
        } catch (Exception e) {
            status = status == 200 ? 400 : status;
            reply = new JSONObject().put("error", new JSONObject().put("msg", String.valueOf(e.getMessage())).put("code", status));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Query parse(String q) throws Exception {
        if (q == null || q.trim().length() == 0 || "*".equals(q.trim()) || "*:*".equals(q.trim())) {
            return new MatchAllDocsQuery();
        }
        QueryParser parser = new QueryParser(Version.LUCENE_47, "text", FIELD_ANALYZER);
        parser.setAllowLeadingWildcard(true);
        parser.setLowercaseExpandedTerms(false);
        return parser.parse(q);
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    // ---- index and hits ----

    private static final class Index {
        final IndexWriter writer;
        final SearcherManager searchers;

        Index() throws IOException {
            writer = new IndexWriter(new RAMDirectory(), new IndexWriterConfig(Version.LUCENE_47, FIELD_ANALYZER));
            searchers = new SearcherManager(writer, true, null);
        }
    }

    private static final class Hit {
        final int doc;
        final float score;
        final String id;
        final JSONObject src;

        Hit(int doc, float score, Document stored) {
            this.doc = doc;
            this.score = score;
            this.id = stored.get(UID);
            this.src = new JSONObject(stored.get(SOURCE));
        }
    }

    private Index index(String searchType) throws IOException {
        String name = getIndexItem(searchType).getIndexName().toLowerCase();
        synchronized (indexes) {
            Index index = indexes.get(name);
            if (index == null) {
                index = new Index();
                indexes.put(name, index);
            }
            return index;
        }
    }

    private static Document toDocument(String id, JSONObject src) {
        Document doc = new Document();
        doc.add(new StringField(UID, id, Field.Store.YES));
        doc.add(new StoredField(SOURCE, src.toString()));
        for (Iterator it = src.keys(); it.hasNext(); ) {
            String field = (String) it.next();
            for (String value : values(src, field)) {
                doc.add(LuceneTextQuery.isText(field) ? new TextField(field, value, Field.Store.NO)
                        : new StringField(field, value, Field.Store.NO));
            }
        }
        return doc;
    }

    /** The field's values as text; an array gives one value per element, nested objects none. */
    private static List<String> values(JSONObject src, String field) {
        List<String> values = new ArrayList<String>();
        Object value = src.opt(field);
        JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);
            if (element == null || JSONObject.NULL.equals(element) || element instanceof JSONObject || element instanceof JSONArray) {
                continue;
            }
            values.add(element instanceof Number ? JSONObject.numberToString((Number) element) : element.toString());
        }
        return values;
    }

    private static String first(JSONObject src, String field) {
        List<String> values = values(src, field);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Query idsQuery(List<String> ids) {
        BooleanQuery query = new BooleanQuery();
        for (String id : ids) {
            query.add(new org.apache.lucene.search.TermQuery(new Term("id", id)), Occur.SHOULD);
        }
        return query;
    }

    /** Every hit, best first. */
    private static List<Hit> hits(IndexSearcher searcher, Query query) throws IOException {
        List<Hit> hits = new ArrayList<Hit>();
        int max = searcher.getIndexReader().maxDoc();
        if (max == 0) {
            return hits;
        }
        for (ScoreDoc sd : searcher.search(query, max).scoreDocs) {
            hits.add(new Hit(sd.doc, sd.score, searcher.doc(sd.doc)));
        }
        return hits;
    }

    private static void sort(List<Hit> hits, SortField[] sortFields) {
        Comparator<Hit> order = null;
        for (SortField sf : sortFields == null ? new SortField[0] : sortFields) {
            if (sf == null) {
                continue;
            }
            final String field = sf.getField();
            Comparator<Hit> by;
            switch (sf.getType()) {
                case SCORE:
                    by = (a, b) -> Float.compare(b.score, a.score);
                    break;
                case DOC:
                    by = (a, b) -> Integer.compare(a.doc, b.doc);
                    break;
                case STRING:
                case STRING_VAL:
                    by = Comparator.comparing((Hit h) -> first(h.src, field), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
                    break;
                default:
                    by = Comparator.comparing((Hit h) -> number(first(h.src, field)));
            }
            by = sf.getReverse() ? by.reversed() : by;
            order = order == null ? by : order.thenComparing(by);
        }
        if (order != null) {
            hits.sort(order);
        }
    }

    private static double number(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static <T> List<T> page(List<T> list, int from, int count) {
        int start = Math.min(Math.max(0, from), list.size());
        return list.subList(start, Math.min(list.size(), start + Math.max(0, count)));
    }

    /** Documents per value of the field, most first. */
    private static List<NamePair> facet(List<Hit> hits, String field) {
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Hit hit : hits) {
            for (String value : new HashSet<String>(values(hit.src, field))) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        List<String> names = new ArrayList<String>(counts.keySet());
        names.sort(Comparator.comparing((String n) -> counts.get(n)).reversed().thenComparing(Comparator.naturalOrder()));
        List<NamePair> pairs = new ArrayList<NamePair>();
        for (String name : names) {
            pairs.add(new NamePair(name, String.valueOf(counts.get(name))));
        }
        return pairs;
    }

    private static String highlight(String text, String keyword) {
        if (text == null || !isNotBlank(keyword)) {
            return text;
        }
        return Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("<em>$0</em>");
    }

    private static JSONObject project(JSONObject src, String[] fields) {
        JSONObject row = new JSONObject();
        for (String field : fields) {
            if (src.has(field)) {
                row.put(field, src.opt(field));
            }
        }
        return row;
    }

    // ---- insight ----

    private static final Pattern GROUP_BY = Pattern.compile("\\s+group\\s+by\\s+(\\S+)(?:\\s+as\\s+(\\S+))?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern STAT = Pattern.compile("(\\w+)\\(([^)]*)\\)(?:\\s+as\\s+([^,\\s]+))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern SORT = Pattern.compile("(?:\\w+\\()?([^()\\s]+)\\)?(?:\\s+(asc|desc))?", Pattern.CASE_INSENSITIVE);

    /**
     * Runs an insight statement over the hits: "[query |] field f1,f2 | stat count(f) as a, dcount(f) as b,
     * sum|avg|min|max(f) as c [group by g as h] | sort [int](a) desc". Gives {"total": rows, "rows": [page of rows]};
     * without stat a row is a hit's fields; stat over no hits gives no row.
     */
    private static JSONObject insight(IndexSearcher searcher, List<Hit> hits, String dql, int offset, int limit) throws Exception {
        String[] fields = null;
        List<String[]> stats = new ArrayList<String[]>();
        String groupBy = null;
        String groupAs = null;
        String sortKey = null;
        boolean desc = false;
        String[] segments = dql.split("\\|");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i].trim();
            String lower = segment.toLowerCase();
            if (lower.startsWith("field ")) {
                fields = segment.substring(6).trim().split("\\s*,\\s*");
            } else if (lower.startsWith("stat ")) {
                String body = segment.substring(5);
                Matcher group = GROUP_BY.matcher(body);
                if (group.find()) {
                    groupBy = group.group(1);
                    groupAs = group.group(2) != null ? group.group(2) : groupBy;
                    body = body.substring(0, group.start());
                }
                Matcher stat = STAT.matcher(body);
                while (stat.find()) {
                    stats.add(new String[]{stat.group(1).toLowerCase(), stat.group(2).trim(), stat.group(3) != null ? stat.group(3) : stat.group(0)});
                }
            } else if (lower.startsWith("sort ")) {
                Matcher sort = SORT.matcher(segment.substring(5).trim());
                if (sort.lookingAt()) {
                    sortKey = sort.group(1);
                    desc = "desc".equalsIgnoreCase(sort.group(2));
                }
            } else if (i == 0 && segment.length() > 0) {
                Set<Integer> matching = new HashSet<Integer>();
                for (Hit hit : hits(searcher, parse(segment))) {
                    matching.add(hit.doc);
                }
                hits = new ArrayList<Hit>(hits);
                hits.removeIf(hit -> !matching.contains(hit.doc));
            } else if (segment.length() > 0) {
                throw new IllegalArgumentException("unknown insight command: " + segment);
            }
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if (stats.isEmpty()) {
            for (Hit hit : hits) {
                rows.add(fields == null ? hit.src : project(hit.src, fields));
            }
        } else {
            Map<String, List<Hit>> groups = new LinkedHashMap<String, List<Hit>>();
            for (Hit hit : hits) {
                String key = groupBy == null ? "" : first(hit.src, groupBy);
                groups.computeIfAbsent(key == null ? "" : key, k -> new ArrayList<Hit>()).add(hit);
            }
            for (Map.Entry<String, List<Hit>> group : groups.entrySet()) {
                JSONObject row = new JSONObject();
                if (groupBy != null) {
                    row.put(groupAs, group.getKey());
                }
                for (String[] stat : stats) {
                    row.put(stat[2], aggregate(stat[0], stat[1], group.getValue()));
                }
                rows.add(row);
            }
        }
        if (sortKey != null) {
            final String key = sortKey;
            Comparator<JSONObject> order = Comparator.comparing((JSONObject row) -> number(row.optString(key)));
            rows.sort(desc ? order.reversed() : order);
        }
        JSONObject insight = new JSONObject();
        insight.put("total", rows.size());
        insight.put("rows", new JSONArray(page(rows, offset, limit)));
        return insight;
    }

    private static Number aggregate(String function, String field, List<Hit> hits) {
        List<String> values = new ArrayList<String>();
        for (Hit hit : hits) {
            values.addAll(values(hit.src, field));
        }
        if ("count".equals(function)) {
            return (long) (field.length() == 0 || "*".equals(field) ? hits.size() : values.size());
        }
        if ("dcount".equals(function)) {
            return (long) new HashSet<String>(values).size();
        }
        double result = "min".equals(function) ? Double.MAX_VALUE : "max".equals(function) ? -Double.MAX_VALUE : 0;
        for (String value : values) {
            double n = number(value);
            result = "min".equals(function) ? Math.min(result, n) : "max".equals(function) ? Math.max(result, n) : result + n;
        }
        if (values.isEmpty()) {
            result = 0;
        } else if ("avg".equals(function)) {
            result = result / values.size();
        } else if (!"sum".equals(function) && !"min".equals(function) && !"max".equals(function)) {
            throw new IllegalArgumentException("unknown insight function: " + function);
        }
        return result == Math.rint(result) && Math.abs(result) < Long.MAX_VALUE ? (Number) (long) result : (Number) result;
    }

    // ---- small helpers ----

    private static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
