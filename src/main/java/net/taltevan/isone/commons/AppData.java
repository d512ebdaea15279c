/*
 * Holds runtime data per app in a two-level concurrent map, app id to a map of keys to values.
 */
package net.taltevan.isone.commons;

import java.util.Map;

import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * 用于保存app在启动后，运行时所需要的数据，这些并不是配置数据
 *
 *
 */
public class AppData {
    ConcurrentHashMap<String, Map> appMaps = new ConcurrentHashMap<String, Map>();

    public void setData(String appId, String key, Object data) {
        Map o =  appMaps.get(appId);
        // The inner map for an app is created on its first write.
        if (o == null) {
            o = new ConcurrentHashMap();
            appMaps.put(appId,o);
        }
        o.put(key,data);
    }

    public Object getData(String appId, String key) {
        Map appMap = appMaps.get(appId);
        // An unknown app id gives null, the same result as an unknown key.
        if (appMap == null) {
            return null;
        }
        return appMap.get(key);
    }
}
