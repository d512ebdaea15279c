/*
 * Keeps logistics tracking records as JSON in the pigeon flex object store, under a key built from
 * a carrier alias code and a waybill number. Saving merges the incoming fields into any stored
 * record, keeps the first createTime and stamps lastModifyTime. Reset clears the record, and the
 * getter reads it back by the same key. setPigeon must be called before use.
 */
package net.taltevan.isone.modules.delivery.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.modules.delivery.IOrderTrackingInfoService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalOrderTrackingInfoService implements IOrderTrackingInfoService {
    /**
     * Set only through setPigeon; every method here depends on it.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * 获取key
     *
     * @param aliasCode   物流公司代号
     * @param wayBillNo
     * @return
     * @throws Exception
     */
    public String getTrackingInfoKey(String aliasCode, String wayBillNo) throws Exception {
        // Returns null only when both parts are blank. Otherwise, "ABC" with "123" gives
        // "ABC_123_logisticsInfo", and a single blank part is still concatenated into the key.
        if (StringUtils.isBlank(aliasCode) && StringUtils.isBlank(wayBillNo)) {
            return null;
        }
        return aliasCode + "_" + wayBillNo + "_logisticsInfo";
    }

    /**
     * 存储物流轨迹信息
     *
     * @param aliasCode
     * @param wayBillNo
     * @param jOrderTrackingInfo
     * @throws Exception
     */
    public void saveTrackingInfoByAliasCodeAndWayBillNo(String aliasCode, String wayBillNo, JSONObject jOrderTrackingInfo) throws Exception {
        String logisticsInfoKey = getTrackingInfoKey(aliasCode, wayBillNo);
        // A blank key means both parts were blank, so nothing is stored.
        if (StringUtils.isBlank(logisticsInfoKey)) return;

        JSONObject json = getObject(logisticsInfoKey);
        // Merge step: each field of the incoming object overwrites the stored one, stored fields
        // it lacks are kept, and the merged stored object is what gets saved.
        if(json != null && json.length() > 0){
            Map map = jOrderTrackingInfo.getObjectMap();
            Set<String> key = map.keySet();
            Iterator it = key.iterator();
            while(it.hasNext()){
                String s = (String)it.next();
                json.put(s, map.get(s));
            }
            jOrderTrackingInfo = json;
        }

        long currentTime = System.currentTimeMillis();

        // A createTime already present survives every merge; only the first save sets it, to the
        // current millis as a string, while lastModifyTime is refreshed on each save.
        String crateTime = StringUtils.isNotBlank(jOrderTrackingInfo.optString("createTime")) ? jOrderTrackingInfo.optString("createTime") : currentTime + "";
        jOrderTrackingInfo.put("createTime", crateTime);
        jOrderTrackingInfo.put("lastModifyTime", currentTime);
        pigeon.getFlexObjectFactory().saveContent(logisticsInfoKey, jOrderTrackingInfo.toString());
    }

    /**
     * 清除物流轨迹
     *
     * @param aliasCode
     * @param wayBillNo
     * @throws Exception
     */
    public void resetTrackingByAliasCodeAndWayBillNo(String aliasCode, String wayBillNo) throws Exception {
        String logisticsInfoKey = getTrackingInfoKey(aliasCode, wayBillNo);
        if (StringUtils.isBlank(logisticsInfoKey)) {
            return;
        }
        // Writing null content under the key is how the record is cleared.
        pigeon.getFlexObjectFactory().saveContent(logisticsInfoKey, null);

    }

    /**
     * 获取物流轨迹信息
     *
     * @param aliasCode
     * @param wayBillNo
     * @return
     * @throws Exception
     */
    public JSONObject getTrackingInfoByAliasCodeAndWayBillNo(String aliasCode, String wayBillNo) throws Exception {
        String logisticsInfoKey = getTrackingInfoKey(aliasCode, wayBillNo);
        if (StringUtils.isBlank(logisticsInfoKey)) {
            return null;
        }
        return getObject(logisticsInfoKey);
    }


    private JSONObject getObject(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Blank content yields null, which saveTrackingInfoByAliasCodeAndWayBillNo treats as no
        // stored record.
        if(StringUtils.isBlank(s)){
            return null;
        }
        return new JSONObject(s);
    }
}
