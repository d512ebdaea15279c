/*
 * Stand-in for the DSS analytics server (dssUrl / sysarg Dss_Url = http://127.0.0.1:9090/dss). It keeps the records
 * that the program posts (JSON updates and deletes at .../update/json; form posts of JSON arrays at
 * /collector/import/<tenant>/<type>/add, /dss/<type>/add and /DSS/dss/<type>/add) and answers the DQL searches of
 * /mgt/servicesNS/search/syncJob from them: field filters (a:b, a:(x OR y), a:[from TO to], -a:...) then
 * "stat dcount(X) ... group by G", as {"rows":[[group values...],[counts...]]}, largest count first. Member lists
 * (records of type memberList with columnId and name = user id, e.g. posted to /dss/memberList/add) answer
 * /dss/memberList/list and /dss/memberList/businessRule ("ok" for a member). The order items it holds answer the
 * product sales (.../order/sales). GET /dss/records shows what it holds.
 */
package partners;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class Dss extends PartnerServer.Handler {

    private static final Pattern TERM = Pattern.compile("([+-]?)([^\\s:()\\[\\]]+):(\\([^)]*\\)|\\[[^\\]]*\\]|\\S+)");
    private static final Pattern STAT = Pattern.compile("stat\\s+dcount\\(([^)]+)\\).*?group by\\s+(\\S+)");

    final List<JSONObject> records = new ArrayList<JSONObject>();

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        String path = sub(ex);
        if (path.equals("records")) {
            return new JSONArray(records).toString();
        }
        if (path.endsWith("/update/json")) {
            if (body.trim().startsWith("[")) {
                JSONArray in = new JSONArray(body);
                for (int i = 0; i < in.length(); i++) {
                    keep(in.getJSONObject(i));
                }
            } else {
                JSONArray deletes = new JSONObject(body).getJSONArray("delete");
                for (int i = 0; i < deletes.length(); i++) {
                    String query = deletes.getJSONObject(i).getString("query");
                    records.removeIf(r -> matches(r, query));
                }
            }
            return new JSONObject().put("responseHeader", new JSONObject().put("status", 0)).toString();
        }
        Map<String, String> form = PartnerServer.form(ex, body);
        if (path.endsWith("search/syncJob")) {
            return search(form.get("search"), Integer.parseInt(form.getOrDefault("from", "0")), Integer.parseInt(form.getOrDefault("num", "100")));
        }
        if (path.endsWith("memberList/list") || path.endsWith("memberList/businessRule")) {
            JSONArray members = new JSONArray();
            for (JSONObject r : records) {
                if (r.optString("insighttype").equals("memberList") && r.optString("columnId").equals(form.get("columnId"))
                        && (form.get("userId") == null || r.optString("name").equals(form.get("userId")))) {
                    members.put(r);
                }
            }
            if (path.endsWith("businessRule")) {
                return members.length() > 0 ? "ok" : "no";
            }
            int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
            JSONArray page = new JSONArray();
            for (int i = offset; i < members.length() && i < offset + Integer.parseInt(form.getOrDefault("limit", "100")); i++) {
                page.put(members.get(i));
            }
            return new JSONObject().put("records", page).put("total", members.length()).toString();
        }
        if (path.endsWith("order/sales")) {
            return sales(path.startsWith("collector/import/") ? path.split("/")[2] : null, form);
        }
        if (path.endsWith("/add")) {
            String[] parts = path.split("/");
            String type = parts[parts.length - 2];
            int added = 0;
            for (String value : form.values()) {
                if (value.trim().startsWith("[")) {
                    JSONArray in = new JSONArray(value);
                    for (int i = 0; i < in.length(); i++, added++) {
                        Object o = in.get(i);
                        keep(o instanceof JSONObject ? ((JSONObject) o).put("insighttype", type)
                                : new JSONObject().put("insighttype", type).put("name", o.toString()));
                    }
                }
            }
            return new JSONObject().put("success", added > 0).put("count", added).toString();
        }
        return null;
    }

    /**
     * The sales of the tenant's (null: every) order items in the asked package state (one of the item's states),
     * summed per value of the asked field over the sort metric, largest first and paged by offset and limit, as
     * [{"name":value,"<sort>":sum}]. Every item is under the asked main category: this DSS keeps one catalogue.
     */
    private String sales(String tenant, Map<String, String> form) throws Exception {
        String state = new JSONObject(form.get("params")).optString("package-states");
        String field = form.get("field");
        String sort = form.get("sort");
        Map<String, BigDecimal> sums = new LinkedHashMap<String, BigDecimal>();
        for (JSONObject r : records) {
            if (r.optString("insighttype").equals("orderItem") && (tenant == null || tenant.equals(r.optString("insight_merchant")))
                    && r.optString("package-states").contains(state) && r.has(field)) {
                sums.merge(r.optString(field), new BigDecimal(r.optString(sort, "0")), BigDecimal::add);
            }
        }
        List<Map.Entry<String, BigDecimal>> sorted = new ArrayList<Map.Entry<String, BigDecimal>>(sums.entrySet());
        sorted.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < sorted.size() && i < offset + Integer.parseInt(form.getOrDefault("limit", "100")); i++) {
            page.put(new JSONObject().put("name", sorted.get(i).getKey()).put(sort, sorted.get(i).getValue()));
        }
        return page.toString();
    }

    /** Adds the record, in place of one of the same type and id (or name) sent before. */
    private void keep(JSONObject record) {
        String key = record.has("all.in.one.id") ? "all.in.one.id" : record.has("id") ? "id" : "name";
        records.removeIf(r -> r.optString("insighttype").equals(record.optString("insighttype")) && r.has(key)
                && r.optString(key).equals(record.optString(key)));
        records.add(record);
    }

    /** One DQL search: the records that pass the filters, counted per group, largest first. */
    String search(String dql, int from, int num) throws Exception {
        String[] stages = dql.split("\\|");
        Matcher stat = STAT.matcher(dql);
        if (!stat.find()) {
            JSONArray hits = new JSONArray();
            for (JSONObject r : records) {
                if (matches(r, stages[0])) {
                    hits.put(r);
                }
            }
            return new JSONObject().put("results", hits).toString();
        }
        Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
        for (JSONObject r : records) {
            if (matches(r, stages[0]) && r.has(stat.group(2)) && r.has(stat.group(1))) {
                groups.computeIfAbsent(r.optString(stat.group(2)), k -> new HashSet<String>()).add(r.optString(stat.group(1)));
            }
        }
        List<Map.Entry<String, Set<String>>> sorted = new ArrayList<Map.Entry<String, Set<String>>>(groups.entrySet());
        sorted.sort((a, b) -> b.getValue().size() - a.getValue().size());
        JSONArray keys = new JSONArray();
        JSONArray counts = new JSONArray();
        for (int i = from; i < sorted.size() && i < from + num; i++) {
            keys.put(sorted.get(i).getKey());
            counts.put(sorted.get(i).getValue().size());
        }
        return new JSONObject().put("rows", new JSONArray().put(keys).put(counts)).toString();
    }

    /** Whether the record passes every field term of the query ("AND" and "+" are the default). */
    static boolean matches(JSONObject r, String query) {
        Matcher m = TERM.matcher(query);
        while (m.find()) {
            boolean hit = hit(r.has(m.group(2)) ? r.optString(m.group(2)) : null, m.group(3));
            if (hit == m.group(1).equals("-")) {
                return false;
            }
        }
        return true;
    }

    private static boolean hit(String value, String term) {
        if (value == null) {
            return false;
        }
        if (term.startsWith("[")) {
            String[] range = term.substring(1, term.length() - 1).split(" TO ");
            return value.compareTo(range[0].trim()) >= 0 && value.compareTo(range[1].trim()) <= 0;
        }
        if (term.startsWith("(")) {
            Iterator<String> it = Arrays.asList(term.substring(1, term.length() - 1).split(" OR ")).iterator();
            while (it.hasNext()) {
                if (value.equals(it.next().trim())) {
                    return true;
                }
            }
            return false;
        }
        return value.equals(term);
    }
}
