package net.taltevan.isone.modules.map.impl;

import net.taltevan.isone.commons.BaiduLocationUtil;
import net.taltevan.isone.modules.map.BaiduMapService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Locations by address (or by merchant id, for a merchant's saved locations), kept in pigeon.
 * An address with nothing saved is looked up once at the map service (the system argument
 * baiduMapAPIUrl, through BaiduLocationUtil) and the answer is saved.
 */
public class NormalBaiduMapService implements BaiduMapService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public void save(JSONArray location, String address) throws Exception {
        if (StringUtils.isBlank(address) || location == null) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(getLocationKey(address), location.toString());
    }

    /**
     * The saved locations, each {address, lat, lng}; null when none are saved and the map
     * service finds none.
     */
    @Override
    public JSONArray getLocation(String address) throws Exception {
        if (StringUtils.isBlank(address)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(getLocationKey(address));
        if (StringUtils.isNotBlank(s)) {
            return new JSONArray(s);
        }
        JSONObject jResult = BaiduLocationUtil.getBaiduLocation(address);
        if (!"ok".equals(jResult.optString("state"))) {
            return null;
        }
        JSONObject jLocation = new JSONObject();
        jLocation.put("address", address);
        jLocation.put("lat", jResult.optString("lat"));
        jLocation.put("lng", jResult.optString("lng"));
        JSONArray location = new JSONArray();
        location.put(jLocation);
        save(location, address);
        return location;
    }

    /**
     * A new random key, for a location with no address of its own.
     */
    @Override
    public String getLocationKey() throws Exception {
        return getLocationKey(Long.toHexString(_random.nextLong()));
    }

    @Override
    public String getLocationKey(String key) throws Exception {
        return "baiduMapLocations_" + key.trim();
    }
}
