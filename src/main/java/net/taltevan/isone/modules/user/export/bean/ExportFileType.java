package net.taltevan.isone.modules.user.export.bean;

/**
 * 导出文件的格式类型
 *
 */
public enum ExportFileType {
	/**
	 * excel文件
	 */
	excel,

}
