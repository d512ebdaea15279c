/*
 * Export scope, stored by name as expConType: search conditions or everything.
 */
package net.taltevan.isone.modules.order.export.bean;

public enum ExportConType {
    /**
     * 按照条件
     */
    search,
    /**
     * 导出所有
     */
    all;
}
