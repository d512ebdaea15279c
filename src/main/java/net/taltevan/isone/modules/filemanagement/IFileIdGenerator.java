/*
 * Declares getting a file id string from name parts and a date label, or from a column id.
 */
package net.taltevan.isone.modules.filemanagement;

public interface IFileIdGenerator {
	public String getFileId(String extName, String path, String fileName,
			String dateLabel) throws Exception;

	public String getFileId(String columnId)
			throws Exception;
}
