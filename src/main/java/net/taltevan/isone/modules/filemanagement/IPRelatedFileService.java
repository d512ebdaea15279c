/*
 * Declares type codes for related files and operations that attach resized or watermarked copies,
 * drawn from java.awt images, to an original file id and read them back by type.
 */
package net.taltevan.isone.modules.filemanagement;

import java.awt.Image;
import java.util.List;

import org.json.JSONObject;

public interface IPRelatedFileService {
	public static final String RELATED_TYPE_COMMON = "0";

	public static final String RELATED_TYPE_CHANGESIZE = "1";

	/**
	 * ImageRelatedFileUtil compares its relatedType argument with this constant to decide whether
	 * to try a record's relFile_wm copy; its product and hotel helpers pass CHANGESIZE instead.
	 */
	public static final String RELATED_TYPE_WATERMARK = "2";

	public List<JSONObject> getListDataByIds(List<String> fileIds, boolean needValue)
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

	public void generateRelatedImages(JSONObject file, String sizes)
			throws Exception;

	public void generateRelatedImages(JSONObject file, JSONObject thumbSizeInfo)
			throws Exception;
}
