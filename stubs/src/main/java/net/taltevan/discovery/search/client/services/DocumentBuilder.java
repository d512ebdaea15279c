/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.services;

import java.util.Collection;

import org.json.JSONObject;

/** The documents to index for getKeys(); a key without a document ("id") is removed from the index. */
public interface DocumentBuilder {

    SearchType getSearchType();

    String getSearchTypeString();

    Collection<JSONObject> getDoc() throws Exception;

    Collection<String> getKeys() throws Exception;
}
