/*
 * Output file formats; excel is the only constant, stored by name as expFileType.
 */
package net.taltevan.isone.modules.order.export.bean;

public enum ExportFileType
{
	/**
	 * ExpExcel
	 */
	excel;
}
