/*
 * Merges partial logistics updates into one stored document per order, read and written back
 * through the order logistics service. Order-level fields sit at the top of that document. Each
 * item's logistics is a nested object stored under the item ID as its key, so both update methods
 * read the whole document, change their part and save all of it.
 */
package net.taltevan.isone.modules.orderlogistics;

import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderLogisticUtil {

    /**
     * 更新订单物流信息
     * @param orderId
     * @param jLog
     */
    public static void updateOrderLogistics(String orderId, JSONObject jLog) throws Exception{
        // With no stored document, a fresh one is started that holds only the order ID.
        JSONObject jLogistics = IsoneOrderEngine.orderLogisticsService.getLogistics(orderId);
        if(jLogistics == null) {
            jLogistics = new JSONObject();
            jLogistics.put("orderId",orderId);
        }
        String logisticsId = jLog.optString("logisticsId");
        String logisticsName = jLog.optString("logisticsName");
        String logisticsPhone = jLog.optString("logisticsPhone");
        String waybillId = jLog.optString("waybillId");
        JSONArray jLogList = jLog.optJSONArray("logList");
        // Blank strings in the update leave stored values alone, so {logisticsName:"X",
        // waybillId:""} changes only the name. A present logList replaces the stored list rather
        // than extending it.
        if(StringUtils.isNotBlank(logisticsId)) jLogistics.put("logisticsId",logisticsId);
        if(StringUtils.isNotBlank(logisticsName)) jLogistics.put("logisticsName",logisticsName);
        if(StringUtils.isNotBlank(logisticsPhone)) jLogistics.put("logisticsPhone",logisticsPhone);
        if(StringUtils.isNotBlank(waybillId)) jLogistics.put("waybillId",waybillId);
        if(jLogList != null) jLogistics.put("logList", jLogList);
        IsoneOrderEngine.orderLogisticsService.saveLogistics(orderId,jLogistics);
    }

    /**
     * 更新商品物流信息
     * @param orderId
     * @param jLog
     */
    public static void updateItemLogistics(String orderId,String itemId,JSONObject jLog) throws Exception{
        JSONObject jLogistics = IsoneOrderEngine.orderLogisticsService.getLogistics(orderId);
        if(jLogistics == null) {
            jLogistics = new JSONObject();
            jLogistics.put("orderId",orderId);
        }
        // Item IDs share the top level with orderId and the order-level fields, so an item ID
        // equal to one of those names would read and overwrite that field.
        JSONObject jItemLog = jLogistics.optJSONObject(itemId);
        if(jItemLog == null) {
            jItemLog = new JSONObject();
            jItemLog.put("itemId",itemId);
            // Attached before its fields are filled in; the document holds this same object, so
            // the puts below are included in the save.
            jLogistics.put(itemId,jItemLog);
        }
        String logisticsId = jLog.optString("logisticsId");
        String logisticsName = jLog.optString("logisticsName");
        String logisticsPhone = jLog.optString("logisticsPhone");
        String waybillId = jLog.optString("waybillId");
        JSONArray jLogList = jLog.optJSONArray("logList");
        if(StringUtils.isNotBlank(logisticsId)) jItemLog.put("logisticsId",logisticsId);
        if(StringUtils.isNotBlank(logisticsName)) jItemLog.put("logisticsName",logisticsName);
        if(StringUtils.isNotBlank(logisticsPhone)) jItemLog.put("logisticsPhone",logisticsPhone);
        if(StringUtils.isNotBlank(waybillId)) jItemLog.put("waybillId",waybillId);
        if(jLogList != null) jItemLog.put("logList", jLogList);
        IsoneOrderEngine.orderLogisticsService.saveLogistics(orderId,jLogistics);
    }

    /**
     * 获取物流信息
     * @param orderId
     * @return
     */
    public static JSONObject getLogistics(String orderId) throws Exception{
        // Returns the service's result unchanged; the update methods treat null as no stored
        // document.
        return IsoneOrderEngine.orderLogisticsService.getLogistics(orderId);
    }
}
