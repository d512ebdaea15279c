/*
 * Stores and reads a third-party batch array on an order JSON under
 * giveCardBatchInfo.thirdBatchInfo, creating the giveCardBatchInfo container on first write. Null
 * orders or arrays are ignored on write, and reads give null when the order or container is
 * missing.
 */
package net.taltevan.isone.modules.order;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderThirdCardUtil {
    private static JSONObject getGiveCardBatchInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return jOrder;
        return jOrder.optJSONObject("giveCardBatchInfo");
    }

    private static void setGiveCardBatchInfo(JSONObject jOrder, JSONObject jUseCardBatchInfo) throws Exception {
        if (jOrder == null || jUseCardBatchInfo == null) return;
        jOrder.put("giveCardBatchInfo", jUseCardBatchInfo);
    }

    public static void setThirdBatchInfo(JSONObject jOrder, JSONArray batchInfo) throws Exception {
        if (jOrder == null || batchInfo == null) return;
        JSONObject jGiveCardBatchInfo = getGiveCardBatchInfo(jOrder);
        if (jGiveCardBatchInfo == null) {
            jGiveCardBatchInfo = new JSONObject();
            setGiveCardBatchInfo(jOrder, jGiveCardBatchInfo);
        }
        // put replaces any earlier array rather than appending to it.
        jGiveCardBatchInfo.put("thirdBatchInfo", batchInfo);
    }

    public static JSONArray getThirdBatchInfo(JSONObject jOrder) throws Exception {
        if (jOrder == null) return null;
        JSONObject jGiveCardBatchInfo = getGiveCardBatchInfo(jOrder);
        if (jGiveCardBatchInfo == null) return null;
        return jGiveCardBatchInfo.optJSONArray("thirdBatchInfo");
    }
}
