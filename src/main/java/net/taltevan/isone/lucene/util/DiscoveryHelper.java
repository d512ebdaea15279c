/*
 * Picks the highlighted text for one search hit from the highlighting JSON of a search result, or
 * falls back to text the caller supplies.
 */
package net.taltevan.isone.lucene.util;

import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchResults;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiscoveryHelper {

    /**
     * Looks up the hit's object under objId, then the array stored under the search args'
     * highlight field, and takes its first element. If any level is missing, the array is empty,
     * or that element is empty, defaultText is returned instead. Example: highlighting
     * {"7":{"title":["<b>x</b>"]}} with field "title" gives "<b>x</b>" for objId "7" and
     * defaultText for objId "8".
     */
    public static String getHighLightText(SearchResults result, SearchArgs searchArgs, String objId, String defaultText) throws Exception {
        JSONObject jHighLightingObj = result.getHighlighting();
        String highLightText = null;
        boolean hasHighLightText = Boolean.FALSE;
        if (null != jHighLightingObj) {
            JSONObject jObj = jHighLightingObj.optJSONObject(objId);
            if (null != jObj) {
                JSONArray jsonArray = jObj.optJSONArray(searchArgs.getHightlight_field());
                if (null != jsonArray) {
                    if (jsonArray.length() > 0) {
                        highLightText = jsonArray.optString(0);
                        hasHighLightText = Boolean.TRUE;
                    }
                }

            }

        }
        if (hasHighLightText) {
            if (null != highLightText) {
                if (highLightText.length() > 0) {
                    return highLightText;
                }
            }
        }
        return defaultText;
    }


}
