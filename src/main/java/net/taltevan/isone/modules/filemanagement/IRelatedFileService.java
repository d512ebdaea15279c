/*
 * Declares the same related-file operations as IPRelatedFileService, plus a boolean size check and
 * a one-argument generateRelatedImages. Its three type codes hold the same strings, "0", "1" and
 * "2", so a value taken from either interface compares equal under equals.
 */
package net.taltevan.isone.modules.filemanagement;

import java.awt.Image;
import java.util.List;

import org.json.JSONObject;

public interface IRelatedFileService {
	public static final String RELATED_TYPE_COMMON = "0";

	public static final String RELATED_TYPE_CHANGESIZE = "1";

	public static final String RELATED_TYPE_WATERMARK = "2";

	public List<JSONObject> getListDataByIds(List<String> fileIdList, boolean needValue)
			throws Exception;

	public String addRelatedFile(String fileId, String relatedType,
			JSONObject fileValue) throws Exception;

	public JSONObject getRelateFiles(String fileId)
			throws Exception;

	public JSONObject getRelatedFilesByType(JSONObject fileValue,
			String relatedType) throws Exception;

	public void changeSize(JSONObject file, java.awt.Image java_img_image,
			String relatedParentId, String relatedType, int width, int height)
			throws Exception;

	public void addWaterMark(JSONObject file, Image java_img_original,
			Image java_img_image, String relatedParentId, String relatedType,
			int width, int height) throws Exception;

	public boolean shouldAddWatermark(String size);

	public void generateRelatedImages(JSONObject fileValue, String type)
			throws Exception;

	public void generateRelatedImages(JSONObject fileValue, JSONObject sysArgument)
			throws Exception;

	public void generateRelatedImages(JSONObject fileValue) throws Exception;
}
