package net.taltevan.isone.commons;

import java.util.List;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.ipLibrary.IPLibrarySearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;

import org.json.JSONObject;

/**
 * Looks IP addresses up in the IP library.
 */
public class IpUtil {

    /** The address of the IP library entry whose range holds the ip, or "未知" when none does. */
    public static String findGeography(String ip) throws Exception {
        IPLibrarySearchArgs args = new IPLibrarySearchArgs();
        args.setIp(ip);
        args.setFromPath(0);
        args.setFetchCount(1);
        SearchResults results = IsoneFulltextSearchEngine.searchServices.search(args);
        List<String> ids = results.getLists();
        if (ids != null && !ids.isEmpty()) {
            JSONObject jIp = IsoneModulesEngine.ipLibraryService.getIpLibrary(ids.get(0));
            if (jIp != null) {
                return jIp.optString("address");
            }
        }
        return "未知";
    }
}
