/*
 * Export file formats; excel is the only constant declared.
 */
package net.taltevan.isone.modules.card.export.bean;

/**
 * 导出文件类型
 */
public enum ExportFileType {
    excel
}
