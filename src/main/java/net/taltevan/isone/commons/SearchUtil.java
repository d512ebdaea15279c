/*
 * Sends a search query as an HTTP GET for the given search type and returns the response from
 * HttpUtil.doGet. The index and server address come from the JavaSearchClient held by
 * IsoneFulltextSearchEngine. Types kept in the combined index get an extra filter on INDEX_KEY, so
 * that only their own documents match.
 */
package net.taltevan.isone.commons;

import java.util.Map;

import net.taltevan.discovery.search.client.services.impl.IndexItem;
import net.taltevan.discovery.search.client.services.impl.JavaSearchClient;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

public class SearchUtil {

    public static String INDEX_KEY = "discovery.all.in.one.key";

    public static String search(String searchType, Map<String, String> params) throws Exception {
        IndexItem indexItem = ((JavaSearchClient) IsoneFulltextSearchEngine.searchServices)
                .getIndexItem(searchType);
        String indexName = indexItem.getIndexName();
        String url = ((JavaSearchClient) IsoneFulltextSearchEngine.searchServices).getUrl();
        if (StringUtils.isBlank(url))
            return null;
        // Only the first host of a comma-separated list is used.
        String[] urlArray = url.split(",");
        if (url.length() > 0)
            url = urlArray[0];
        if (indexItem.isInAll()) {
            String fq = params.get("fq");
            if (StringUtils.isBlank(fq)) {
                // For item name "product" and fq "price:1", the result is
                // "discovery.all.in.one.key:product AND price:1". The caller's map is changed in
                // place.
                fq = INDEX_KEY + ":" + indexItem.getName();
            } else {
                fq = INDEX_KEY + ":" + indexItem.getName() + " AND " + fq;
            }
            params.put("fq", fq);
        } else {
            indexName = indexItem.getIndexName();
        }
        URIBuilder builder = new URIBuilder();
        builder.setScheme("http").setHost(url)
                .setPath("/" + indexName.toLowerCase() + "/select");
        for (Map.Entry entry : params.entrySet()) {
            if (StringUtils.equals(((entry.getKey()).toString()), "facet.field")) {
                // A comma-separated facet.field becomes one repeated parameter per field, so "a,b"
                // gives facet.field=a&facet.field=b.
                String[] values = entry.getValue().toString().split(",");
                for (String v : values) {
                    builder.addParameter(entry.getKey().toString(), v);
                }
            } else {
                builder.addParameter(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        builder.build().toString();
        HttpGet get = new HttpGet(builder.build());
        return HttpUtil.doGet(get);
    }

}
