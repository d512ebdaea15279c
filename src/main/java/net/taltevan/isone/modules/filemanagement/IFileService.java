/*
 * Declares the file store's operations on file records held as org.json objects: adding them under
 * a parent id, reading, updating, moving, deleting and destroying them, queueing ids for indexing,
 * and listing a parent's files. Content enters through upload overloads that take a servlet
 * request, a POI workbook, a byte stream, a File, an InputStream or a URL string. It leaves as
 * InputStreams or as path and URL strings resolved from a stored fileId, with a fallback path
 * given by the caller.
 */
package net.taltevan.isone.modules.filemanagement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

public interface IFileService {

	public IFileIdGenerator getFileIdGenerator();

	public void addIndexingQue(String id)
			throws Exception;

	public String addFile(JSONObject fileValue, String parentId)
			throws Exception;

	public JSONObject getFile(String fileId)
			throws Exception;

	public void deleteFile(String fileId, String parentId)
			throws Exception;

	public void deleteFile(String fileId, String parentId, String id)
			throws Exception;

	public void destroyFile(String fileId)
			throws Exception;

	public void moveFile(String sourceId, String targetId, String parentId)
			throws Exception;

	public void updateFile(JSONObject file)
			throws Exception;

	public void updatePos(JSONObject file, String desc)
			throws Exception;

	public ISortList getFileList(String parentId)
			throws Exception;

	/**
	 * ImageRelatedFileUtil calls a method of this shape on IsoneBaseEngine.fileService with
	 * needValue true and with id lists that may hold null entries. It then reads fileId and
	 * relFile_wm from each returned record and treats a null record as missing.
	 */
	public List<JSONObject> getListDataByIds(List<String> fileIdList,
			boolean needValue) throws Exception;

	public List<JSONObject> getListData(List<SortListObject> sortListObjects,
			boolean needValue) throws Exception;

	public InputStream getInputStream(JSONObject file)
			throws Exception;

	public InputStream getInputStream(String fileId)
			throws Exception;

	public JSONObject uploadFiles(HttpServletRequest request)
			throws Exception;

	public JSONObject downloadLocoContentImage(String str)
			throws Exception;

	public List<JSONObject> downloadLocoContentImages(List<JSONObject> fileIdList)
			throws Exception;

	public JSONObject uploadFile(Workbook workbook, String path)
			throws Exception;

	public JSONObject uploadFile(ByteArrayOutputStream outputStream,
			String fileName) throws Exception;

	public JSONObject uploadFile(File file, String path)
			throws Exception;

	public String uploadFile(InputStream input, String fileName)
			throws Exception;

	public JSONObject uploadFile(String vertifiedUrl, String path)
			throws Exception;

	public String getFullPath(String fileId)
			throws Exception;

	public String getFullPath(String fileId, String defaultPath)
			throws Exception;

	public String getRelatedUrl(String fileId, String defaultPath)
			throws Exception;

	/**
	 * ImageRelatedFileUtil calls this form with an image size string as relatedType and falls back
	 * to the original file's URL only when the value returned for the watermarked copy is null.
	 */
	public String getRelatedUrl(String fileId, String relatedType,
			String defaultPath) throws Exception;

	public String getInternalPath(String fileId)
			throws Exception;

	public List<JSONObject> getFiles(String parentId)
			throws Exception;

}
