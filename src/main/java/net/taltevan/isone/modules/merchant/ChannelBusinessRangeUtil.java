/*
 * Stores, per channel, a JSON map from column id to Y or N, and filters a list of column objects
 * by it. A column is kept when any column on its path, as returned by the column service, is
 * marked Y in the channel's map. All storage goes through the static engine, which must be
 * initialised before use.
 */
package net.taltevan.isone.modules.merchant;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ChannelBusinessRangeUtil {
    /*
    {"c_ecphone":"Y","t_csp":"N"}
    键为栏目ID，Y为支持，N为不支持
     */

    public static String getRangeId(String channelId) {
        // For example, channel ch1 is stored under ch1_ChannelBusinessRange.
        return channelId + "_ChannelBusinessRange";
    }

    public static void saveRange(String channelId, JSONObject jRange) throws Exception {
        String id = getRangeId(channelId);
        // Skips the write when jRange has a key equal to the storage id whose value is that same
        // id.
        if (id.equals(jRange.optString(id))) {
            return;
        }
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jRange.toString());
    }

    /**
     * Returns null for a blank channel or no stored content; malformed content throws from the
     * JSONObject constructor.
     */
    public static JSONObject getRange(String channelId) throws Exception {
        if (StringUtils.isBlank(channelId)) {
            return null;
        }
        String id = getRangeId(channelId);
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /*
    *从栏目子集中过滤掉 不显示的栏目
    */
    public static List<JSONObject> filterByChannelBusinessRange(String channelId, List<JSONObject> children) throws Exception {
        return doFilterByChannelBusinessRange( channelId,  children);
    }

    /**
     * Reloads the channel's map on each call and splits the column's path on slash. The column
     * passes if any segment is Y, so Y on an ancestor keeps its descendants even when they are
     * marked N: path c_x/c_a/c_b with {c_a:Y} returns true.
     */
    private static boolean checkBusinessRange(String channelId, String columnId) throws Exception {
        JSONObject item = getRange(channelId);
        //目录树
        String path = IsoneBaseEngine.columnService.getColumnIdPath(columnId, "c_10000", "/");
        String[] paths = path.split("\\/");
        if (paths != null) {//部分支持Y和N，只要部分是Y就不过滤
            for (int i = 0; i < paths.length; i++) {
                if (item != null) {
                    String state = item.optString(paths[i]);
                    if (state.equals("Y")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With no stored map for the channel the result is empty, not the unfiltered children; kept
     * columns stay in input order.
     */
    private static List<JSONObject> doFilterByChannelBusinessRange(String channelId, List<JSONObject> children) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONObject jRange = getRange(channelId);
        if (jRange != null) {
            for (JSONObject jColumn : children) {
                String columnId = jColumn.optString("id");
                boolean isSupported = checkBusinessRange(channelId, columnId);
                if (isSupported) {
                    result.add(jColumn);
                }
            }
        }
        return result;
    }
}
