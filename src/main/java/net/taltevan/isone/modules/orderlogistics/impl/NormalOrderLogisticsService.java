/*
 * Stores one logistics JSON record per order id in the pigeon engine's flex object store, under
 * the key built by getId. saveLogistics writes the serialized JSON, deleteLogistics writes null
 * content under the same key, and getLogistics reads it back. The engine must be set through
 * setPigeon before any of these calls.
 */
package net.taltevan.isone.modules.orderlogistics.impl;

import net.taltevan.isone.modules.orderlogistics.IOrderLogisticsService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalOrderLogisticsService implements IOrderLogisticsService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String saveLogistics(String objId, JSONObject jLogistics) throws Exception {
        String id = getId(objId);
        pigeon.getFlexObjectFactory().saveContent(id, jLogistics.toString());
        return id;
    }

    public void deleteLogistics(String objId) throws Exception {
        String id = getId(objId);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    public JSONObject getLogistics(String objId) throws Exception {
        String id = getId(objId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Blank or absent content yields null instead of being parsed as JSON.
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public String getId(String objId) throws Exception {
        // For example, objId 42 maps to the key orderLogistics_42.
        return "orderLogistics_" + objId;
    }
}
