/*
 * Export record categories; card is the only constant declared.
 */
package net.taltevan.isone.modules.card.export.bean;

/**
 * 导出类型
 */
public enum ExportType {
    card
}
