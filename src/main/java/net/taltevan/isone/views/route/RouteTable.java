/*
 * A process-wide singleton that maps each template type to that type's route map. updateTables
 * merges entries in place, overwriting keys that are already there and keeping the rest. getTables
 * returns the live map, so readers see later updates.
 */
package net.taltevan.isone.views.route;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @class RouteTable
 * 模板路由表
 * 单态
 */
public class RouteTable {

    private final static RouteTable instance = new RouteTable();

    private Map<String, Map> tables;

    private RouteTable() {
        tables = new ConcurrentHashMap<String, Map>();
    }

    public static RouteTable getInstance() {
        return instance;
    }

    /**
     * 获取所有的模板路由
     *
     * @return
     */
    public Map getTables() {
        return this.tables;
    }

    /**
     * 更新路由数据
     *
     * @param update
     */
    public void updateTables(Map update) {
        // ConcurrentHashMap rejects null keys and values, so putAll throws NullPointerException if
        // the update contains one.
        this.tables.putAll(update);
    }

}
