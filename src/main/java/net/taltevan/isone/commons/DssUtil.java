/*
 * Sends queries and documents to a DSS search service and to a Solr server over HTTP, and parses
 * browser user-agent strings. The DSS base URL comes from the dssUrl system property, else from a
 * system argument; the Solr base URL comes only from the solrUrl property. Solr indexing, deleting
 * and searching scope documents and queries to the current saasId from Util.getSaasId when one is
 * set, so stored ids and search filters carry the tenant. User-agent parsing builds one shared
 * parser and a small cache on its first call.
 */
package net.taltevan.isone.commons;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sf.uadetector.ReadableUserAgent;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.service.UADetectorServiceFactory;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DssUtil {
    /**
     * Returns the raw response body of the DSS sync search job, or null when no URL is configured
     * or the post throws.
     */
    public static String runDssQL(String saasId, String merchantId, String dql, int from, int num) throws Exception {
        String dssUrl = System.getProperty("dssUrl");
        if (StringUtils.isBlank(dssUrl)) {
            dssUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url");
        }

        // Both URL sources may be blank; the method then prints a notice and returns null without
        // posting.
        if (StringUtils.isBlank(dssUrl)) {
            System.out.println("dss url is not config");
            return null;
        }
        String url = dssUrl + "/mgt/servicesNS/search/syncJob";

        //params
        Map<String, String> params = new HashMap<String, String>();

        if (StringUtils.isNotBlank(saasId)) {
            dql = "insight_merchant:" + saasId + " " + dql;
        }

        // The prefixes stack in this order: with saasId s1, merchantId m1 and query q, the search
        // sent is "merchantId:m1 insight_merchant:s1 q".
        if (StringUtils.isNotBlank(merchantId)) {
            dql = "merchantId:" + merchantId + " " + dql;
        }

        params.put("owner", "admin");
        params.put("search", dql);
        params.put("from", "" + from);
        params.put("num", "" + num);
        try {
            return HttpUtil.post(url, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 递归展平一个jobject.如果内嵌了jobject,则用点来做字段名
     *
     * @param jObj
     * @return
     * @throws Exception
     */
    static JSONObject flatten(JSONObject jObj) throws Exception {
        JSONObject jResult = new JSONObject();
        String[] names = JSONObject.getNames(jObj);
        // getNames gives null for an object with no keys, so an empty input yields an empty
        // result.
        if (names == null) {
            return jResult;
        }

        for (String name : names) {
            Object v = jObj.opt(name);
            // Only scalar values are copied as they are; nulls, objects and arrays are not.
            if (v == null || v instanceof JSONObject || v instanceof JSONArray) {
            } else {
                jResult.put(name, v);
            }
            // Arrays are dropped entirely; only nested objects go on to recurse.
            if (v == null || v instanceof JSONObject == false) {
                continue;
            }
            JSONObject jSub = flatten((JSONObject) v);
            String[] subNames = JSONObject.getNames(jSub);
            if (subNames == null) {
                continue;
            }
            for (String subName : subNames) {
                // Keys are joined with dots at every depth: {a:{b:{c:1}}} first flattens the inner
                // part to {"b.c":1}, then becomes {"a.b.c":1}.
                jResult.put(name + "." + subName, jSub.opt(subName));
            }
        }

        return jResult;
    }

    /**
     * Returns silently when no DSS URL is configured; otherwise each element is flattened and the
     * whole array is posted as one JSON body.
     */
    public static void sendToDss(JSONArray jarr) throws Exception {
        String path = "/discovery-search-web/insight_admin/update/json";
        String dssUrl = System.getProperty("dssUrl");
        if (StringUtils.isBlank(dssUrl)) {
            dssUrl = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "Dss_Url");
        }
        if (StringUtils.isBlank(dssUrl)) {
            return;
        }
        String sendUrl = dssUrl + path;
        HttpPost httpPost = new HttpPost(sendUrl);
        ContentType contentType = ContentType.create(
                "application/json", "UTF-8");
        //数据格式转化为dss需要的格式
        JSONArray jNewArray = new JSONArray();
        for (int i = 0; i < jarr.length(); i++) {
            JSONObject jObj = jarr.optJSONObject(i);
            jNewArray.put(flatten(jObj));
        }

        StringEntity data = new StringEntity(jNewArray.toString(),
                contentType);
        httpPost.setEntity(data);
        String content = HttpUtil.doPost(httpPost);
        JSONObject res = new JSONObject(content);
        // A response whose responseHeader.status is not 0 counts as a failure and is raised with
        // the body in the message.
        if (res == null || res.optJSONObject("responseHeader")
                .optInt("status") != 0) {
            throw new Exception("index error："+content);
        }
        return;
    }

    /**
     * Each document needs an id; under a tenant, all.in.one.id becomes "saasId:id" (tenant t1 and
     * id 42 give "t1:42") and saasId is also set, otherwise it is the bare id. The JSONObjects
     * inside jarr are modified in place.
     */
    public static void indexToSolr(String coreName, JSONArray jarr) throws Exception {
        String saasId = Util.getSaasId();
        if (StringUtils.isNotBlank(saasId)) {
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);
                String id = jobj.getString("id");
                jobj.put("all.in.one.id",saasId + ":" +id);
                jobj.put("saasId", saasId);
            }
        } else {
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);
                String id = jobj.getString("id");
                jobj.put("all.in.one.id",id);
            }
        }

        // The core name becomes a path segment, so core "goods" posts to solrUrl +
        // "/goods/update/json".
        String path = "/" + coreName + "/update/json";
        String solrUrl = System.getProperty("solrUrl");
        String sendUrl = solrUrl + path;
        HttpPost httpPost = new HttpPost(sendUrl);
        ContentType contentType = ContentType.create(
                "application/json", "UTF-8");

        StringEntity data = new StringEntity(jarr.toString(),
                contentType);
        httpPost.setEntity(data);
        String content = HttpUtil.doPost(httpPost);
        JSONObject res = new JSONObject(content);
        if (res == null || res.optJSONObject("responseHeader")
                .optInt("status") != 0) {
            throw new Exception("index error:"+content);
        }
    }

    public static void deleteSolrById(String coreName, String id) throws Exception {
        String saasId = Util.getSaasId();
        if (StringUtils.isNotBlank(saasId)) {
            // The id gets the same tenant prefix that indexToSolr writes into all.in.one.id.
            id = saasId + ":" + id;
        }

        JSONObject command = new JSONObject();
        JSONArray idArr = new JSONArray();
        idArr.put(id);
        // Builds the Solr JSON update command {"delete":[id]}.
        command.put("delete", idArr);

        String path = "/" + coreName + "/update/json";
        String solrUrl = System.getProperty("solrUrl");
        String sendUrl = solrUrl + path;
        HttpPost httpPost = new HttpPost(sendUrl);
        ContentType contentType = ContentType.create(
                "application/json", "UTF-8");

        StringEntity data = new StringEntity(command.toString(),
                contentType);
        httpPost.setEntity(data);
        String content = HttpUtil.doPost(httpPost);
        JSONObject res = new JSONObject(content);
        if (res == null || res.optJSONObject("responseHeader")
                .optInt("status") != 0) {
            throw new Exception("index error");
        }
    }

    public static String search(String coreName, Map params) throws URISyntaxException, IOException {
        String solrUrl = System.getProperty("solrUrl");
        solrUrl = solrUrl + "/" + coreName + "/select";

        URIBuilder builder = new URIBuilder(solrUrl);
        String searchSaasId = (String)params.get("saasId");
        // A saasId of "*" turns off tenant scoping and is removed so it is not sent; any other
        // saasId value stays in params and is sent as a query parameter. The caller's map is
        // changed either way.
        if (StringUtils.equals(searchSaasId, "*")) {
            params.remove("saasId");
        } else {
            String saasId = Util.getSaasId();
            if (StringUtils.isNotBlank(saasId)) {
                //增加fq
                String fq = (String)params.get("fq");
                if (StringUtils.isBlank(fq)) {
                    fq = "saasId:" + saasId;
                } else {
                    // An existing filter is ANDed: fq "type:a" with tenant t1 becomes "type:a AND
                    // saasId:t1".
                    fq = fq + " AND saasId:" + saasId;
                }
                params.put("fq", fq);
            }
        }

        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Every remaining entry is added as a query parameter using the toString form of its
            // key and value.
            builder.addParameter(entry.getKey().toString(), entry.getValue().toString());
        }

        HttpGet get = new HttpGet(builder.build());
        return HttpUtil.doGet(get);
    }

    /**
     * volatile makes the double-checked lock in parse publish parser and cache to other threads
     * once they see initialized as true.
     */
    static volatile boolean initialized = false;

    /**
     * useragent
     */
    private static UserAgentStringParser parser = null;

    private static Cache<String, ReadableUserAgent> cache = null;

    public static ReadableUserAgent parse(String userAgentString) {
        if (!initialized) {
            synchronized (DssUtil.class) {
                if (!initialized) {
                    parser = UADetectorServiceFactory.getResourceModuleParser();
                    // Keeps up to 100 parsed agents, each dropped two hours after it was stored.
                    cache = CacheBuilder.newBuilder().maximumSize(100).expireAfterWrite(2, TimeUnit.HOURS).build();
                    initialized = true;
                }
            }
        }
        // On a miss the string is parsed and stored; two threads missing at once both parse, and
        // the later put replaces the earlier identical result.
        ReadableUserAgent result = cache.getIfPresent(userAgentString);
        if (result == null) {
            result = parser.parse(userAgentString);
            cache.put(userAgentString, result);
        }
        return result;
    }
}
