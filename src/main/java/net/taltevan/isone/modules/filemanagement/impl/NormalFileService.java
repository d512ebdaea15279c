/*
 * Stores file metadata records as JSON in the pigeon flex-object store and keeps each column's
 * files in a sorted list named after the column, ordered by a key built from position and time.
 * Every metadata change also queues the file id for search indexing. Deletes and moves find the
 * list entry by a key taken from the stored record or rebuilt from its pos and dateTime, so those
 * fields have to stay consistent with the list. The rest moves bytes (uploaded, generated, decoded
 * or downloaded) into the pigeon file system and returns the resulting fileId, and URL lookups go
 * to that same file system. Nearly every method dereferences pigeon, so setPigeon must be called
 * first; relative HTTP reads also need setIndexUrl.
 */
package net.taltevan.isone.modules.filemanagement.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Base64Coder;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.FileIndexingTask;
import net.taltevan.isone.modules.filemanagement.IFileIdGenerator;
import net.taltevan.isone.modules.filemanagement.IFileService;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

public class NormalFileService implements IFileService {

	/**
	 * Gives access to the flex-object store, the sort-list factory, the id generator and the file
	 * system that all methods below use.
	 */
	IPigeonEngine pigeon;
	/**
	 * Only exposed through the getter and setter here; getNewId draws ids from pigeon's generator,
	 * not from this one.
	 */
	IFileIdGenerator fileIdGenerator;
	private String indexUrl;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	@Override
	public IFileIdGenerator getFileIdGenerator() {
		return fileIdGenerator;
	}

	public void setFileIdGenerator(IFileIdGenerator fileIdGenerator) {
		this.fileIdGenerator = fileIdGenerator;
	}

	public String getIndexUrl() {
		return indexUrl;
	}

	public void setIndexUrl(String indexUrl) {
		this.indexUrl = indexUrl;
	}

	@Override
	public void addIndexingQue(String objId) throws Exception {
		FileIndexingTask.addTaskQueue(objId);
	}

	@Override
	public String addFile(JSONObject file, String fileColumnId) throws Exception {
		String id = file.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewId();
		}
		file.put("id", id);

		int pos = file.optInt("pos");
		// optInt returns 0 for a missing or zero pos, so both cases get 100.
		if (pos == 0) {
			file.put("pos", 100);
			pos = 100;
		}
		long createTime = System.currentTimeMillis();
		file.put("createTime", String.valueOf(createTime));
		file.put("dateTime", String.valueOf(createTime));
		String key = getPosKeyTime(pos, createTime);
		file.put("key", key);

		pigeon.getFlexObjectFactory().saveContent(id, file.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		getFileList(fileColumnId).add(sobj);
		// Add index queue
		addIndexingQue(id);
		return id;
	}

	@Override
	public JSONObject getFile(String fileId) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(fileId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	@Override
	public void deleteFile(String fileId, String fileColumnId) throws Exception {
		JSONObject jObj = getFile(fileId);
		if (jObj == null) {
			return;
		}
		long dateTime = jObj.optLong("dateTime");
		int pos = jObj.optInt("pos");
		String key = jObj.optString("key");
		// Records with no stored key use the older key format, built from pos and the raw
		// millisecond dateTime.
		if (StringUtils.isBlank(key)) {
			key = getOldPosKeyTime(pos, dateTime);
		}

		SortListObject sobj = new SortListObject();
		sobj.setObjid(fileId);
		sobj.setKey(key);
		getFileList(fileColumnId).delete(sobj);

		pigeon.getFlexObjectFactory().saveContent(fileId, null);
		// Add index queue
		addIndexingQue(fileId);
	}

	@Override
	public void deleteFile(String fileId, String fileColumnId, String key) throws Exception {
		JSONObject jObj = getFile(fileId);
		if (jObj == null) {
			// This data is destroyed, no one change this data. only delete this
			// data from list
			SortListObject sobj = new SortListObject();
			sobj.setObjid(fileId);
			sobj.setKey(key);
			getFileList(fileColumnId).delete(sobj);
			return;
		} else {
			SortListObject sobj = new SortListObject();
			sobj.setObjid(fileId);
			sobj.setKey(key);
			getFileList(fileColumnId).delete(sobj);
			pigeon.getFlexObjectFactory().saveContent(fileId, null);
			// Add index queue
			addIndexingQue(fileId);
		}
	}

	@Override
	public void destroyFile(String fileId) throws Exception {
		JSONObject jObj = getFile(fileId);
		if (jObj == null) {
			return;
		}
		String fileColumnId = jObj.getString("columnId");
		deleteFile(fileId, fileColumnId);
	}

	@Override
	public void moveFile(String fileId, String fromFileColumnId, String toFileColumnId) throws Exception {
		JSONObject file = getFile(fileId);
		if (file == null) {
			return;
		}

		long oldDateTime = file.optLong("dateTime");
		long newDateTime = System.currentTimeMillis();
		int pos = file.optInt("pos");

		String oldKey = getPosKeyTime(pos, oldDateTime);
		String newKey = getPosKeyTime(pos, newDateTime);

		SortListObject oldObj = new SortListObject();
		oldObj.setKey(oldKey);
		oldObj.setObjid(fileId);

		SortListObject newObj = new SortListObject();
		newObj.setKey(newKey);
		newObj.setObjid(fileId);

		ISortList fromList = getFileList(fromFileColumnId);
		ISortList toList = getFileList(toFileColumnId);
		fromList.delete(oldObj);
		toList.add(newObj);

		// dateTime is moved to the new time so keys rebuilt later match the entry just added to
		// the target list. The stored "key" field is moved to the new key as well.
		file.put("dateTime", String.valueOf(newDateTime));
		file.put("key", newKey);
		file.put("columnId", toFileColumnId);
		pigeon.getFlexObjectFactory().saveContent(fileId, file.toString());
		// Add index queue
		addIndexingQue(fileId);
	}

	@Override
	public void updateFile(JSONObject file) throws Exception {
		String id = file.optString("id");
		pigeon.getFlexObjectFactory().saveContent(id, file.toString());
		// Add index queue
		addIndexingQue(id);
	}

	/**
	 * Joins a width-5 comparable encoding of pos and a width-11 reversed comparable encoding of
	 * dateTime in whole seconds with an underscore. For dateTime 5999 ms the time part is built
	 * from 5, because integer division drops the milliseconds.
	 */
	private String getPosKeyTime(int pos, long dateTime) throws Exception {
		return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime / 1000, 11);
	}

	/**
	 * Older key layout, where the time part is the raw millisecond value, not reversed; deleteFile
	 * uses it only for records with no stored key.
	 */
	private String getOldPosKeyTime(int pos, long dateTime) throws Exception {
		return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime, 11);
	}

	@Override
	public void updatePos(JSONObject file, String fileColumnId) throws Exception {
		String id = file.optString("id");
		long dateTime = file.optLong("dateTime");
		int pos = file.optInt("pos");
		int oldPos = file.optInt("oldPos");
		String oldKey = getPosKeyTime(oldPos, dateTime);
		String newKey = getPosKeyTime(pos, dateTime);
		SortListObject oldSobj = new SortListObject();
		oldSobj.setObjid(id);
		oldSobj.setKey(oldKey);
		getFileList(fileColumnId).delete(oldSobj);
		file.put("key", newKey);
		pigeon.getFlexObjectFactory().saveContent(id, file.toString());
		SortListObject newSobj = new SortListObject();
		newSobj.setObjid(id);
		newSobj.setKey(newKey);
		getFileList(fileColumnId).add(newSobj);
	}

	@Override
	public ISortList getFileList(String fileColumnId) throws Exception {
		// A column "c1" maps to the list "c1_Files"; the second argument is passed as true to the
		// list factory.
		String listName = fileColumnId + "_Files";
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				// With keepNull the output keeps one slot per returned content, so positions stay
				// aligned with ids; without it blank contents are dropped and the result can be
				// shorter.
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

	@Override
	public List<JSONObject> getFiles(String fileColumnId) throws Exception {
		ISortList sortList = getFileList(fileColumnId);
		List<SortListObject> so = sortList.getRange(0, -1);
		return getListData(so, true);
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
		if (sortList.size() == 0) {
			return new Vector<JSONObject>();
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

	public String getNewId() throws Exception {
		// Ids look like "file_" followed by the value pigeon's generator returns for the "File"
		// type.
		String id = "file_" + pigeon.getIdGenerator().getId("File");

		return id;
	}

	/**
	 * 此处的file对象只是某个业务对象关联的图标信息，重要的是其 fileid信息
	 */
	@Override
	public InputStream getInputStream(JSONObject file) throws Exception {

		String fileId = file.optString("fileId");
		if (StringUtils.isNotBlank(fileId)) {
			return this.getInputStream(IsoneBaseEngine.fileService
					.getInternalPath(fileId));
		}
		return null;
	}

	@Override
	public InputStream getInputStream(String httpUrl) throws Exception {
		InputStream is = null;
		try {
			if (StringUtils.isNotBlank(httpUrl)) {
				// 如果没有域名信息，统一加上indexUrl. 否则直接用完整的httpUrl
				if (!(httpUrl.startsWith("http://") || httpUrl
						.startsWith("https://"))) {
					// For example, "/files/a.png" becomes indexUrl followed by "/files/a.png";
					// indexUrl must therefore end in a form that joins cleanly.
					httpUrl = indexUrl + httpUrl;
				}
				URL url = new URL(httpUrl);
				HttpURLConnection httpConnection = (HttpURLConnection) url
						.openConnection();
				if (httpConnection != null) {
					is = httpConnection.getInputStream();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Fallback extension list used when the FileUploadType system argument is blank.
	 */
	static String[] defaultAllowedTypes = new String[] { "jpg", "jpeg", "gif", "png", "xls", "xlsx", "bmp" };

	/**
	 * The system argument, when set, replaces the defaults entirely; a value of "*.jpg,*.PDF"
	 * yields ["jpg", "PDF"]. The lowercased extension is compared against each entry exactly, so
	 * only entries already written in lowercase can match. A null extension throws inside the try
	 * and ends up as false.
	 */
	public boolean checkFile(String fileExt ){
		String[] types =defaultAllowedTypes;
		try {
			String fileUpdateType = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "c_sysargument_files",
					"FileUploadType");
			if(!StringUtils.isBlank(fileUpdateType)) {
				types = fileUpdateType.replace("*.", "").split("[,]");
			}
			for(int i=0;i<types.length;i++){ 
				if(fileExt.toLowerCase().equals(types[i])){ 
					return true; 
				} 
			}  
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	@Override
	public JSONObject uploadFiles(HttpServletRequest request) throws Exception {
		ServletFileUpload upload = new ServletFileUpload();
		upload.setHeaderEncoding("UTF-8");
		FileItemIterator iter = upload.getItemIterator(request);
		ByteArrayOutputStream os = null;
		InputStream stream = null;
		while (iter.hasNext()) {
			try {
				FileItemStream item = iter.next();
				if (!item.isFormField()) {
					stream = item.openStream();
					String fileName = item.getName();
					// getExtension returns the text after the last dot, so "report.XLSX" gives
					// "XLSX", which checkFile lowercases before comparing.
					String ext = org.apache.commons.io.FilenameUtils.getExtension(fileName); 
					boolean isOK = this.checkFile(ext);
					if(!isOK){
						continue;
					}
					
					os = new ByteArrayOutputStream();
					byte[] buffer = new byte[2048];
					int n;
					while ((n = stream.read(buffer)) >= 0) {
						os.write(buffer, 0, n);
					}
					String fileId = pigeon.getFileSystem().addBytes(os.toByteArray(), fileName);

					JSONObject fileObject = new JSONObject();
					fileObject.put("fileId", fileId);
					fileObject.put("fileName", fileName);

					// Returning from inside the loop stops reading the request, so any later file
					// parts are ignored.
					return fileObject;
				}
			} finally {
				if (os != null) {
					os.close();
				}
				if (stream != null) {
					stream.close();
				}
			}
		}
		return null;
	}

	@Override
	public JSONObject downloadLocoContentImage(String srcurl) throws Exception {
		ByteArrayOutputStream outstrm = null;
		URLConnection urlcon = null;
		InputStream instrm = null;
		if (StringUtils.isNotEmpty(srcurl) && StringUtils.isNotBlank(srcurl)) {

			String fileName = srcurl.substring(srcurl.lastIndexOf("/"), srcurl.length());
			fileName = fileName.replaceAll("/", "");
			String ext = FilenameUtils.getExtension(fileName);
			// 此处需要对ext对文件格式进行判断
			try {
				urlcon = openRemoteConnection(srcurl);
				instrm = urlcon.getInputStream();
				if (instrm != null) {
					int bufsize = 20480;
					byte[] buf = new byte[bufsize];
					outstrm = new ByteArrayOutputStream();
					int n;
					while ((n = instrm.read(buf)) >= 0) {
						outstrm.write(buf, 0, n);
					}

					String fileId = pigeon.getFileSystem().addBytes(outstrm.toByteArray(), fileName);

					outstrm.close();
					instrm.close();
					String fullPath = this.getFullPath(fileId);
					if (StringUtils.isNotEmpty(fullPath) && StringUtils.isNotBlank(fullPath)) {
						JSONObject imgObj = new JSONObject();
						imgObj.put("fileId", fileId);
						imgObj.put("fileName", fileName);
						return imgObj;
					}
				}
			} catch (Exception e) {
				if (instrm != null) {
					try {
						instrm.close();
					} catch (IOException ignored) {
					}
				}
				return null;
			}
		}
		return null;
		
	}
	
	@Override
	public List<JSONObject> downloadLocoContentImages(List<JSONObject> targetLJ) throws Exception{
		List<JSONObject> returnLJ = new Vector<JSONObject>();
		ByteArrayOutputStream outstrm = null;
		URLConnection urlcon = null;
		InputStream instrm = null;
		if (targetLJ != null && targetLJ.size() != 0) {
			try {
				for (JSONObject jobj : targetLJ) {
					if (jobj != null) {
						String srcurl = jobj.optString("srcurl");
						if (StringUtils.isNotEmpty(srcurl) && StringUtils.isNotBlank(srcurl)) {

							String fileName = srcurl.substring(srcurl.lastIndexOf("/"), srcurl.length());
							fileName = fileName.replaceAll("/", "");
							String ext = FilenameUtils.getExtension(fileName);
							// 此处需要对ext对文件格式进行判断
							urlcon = openRemoteConnection(srcurl);
							instrm = urlcon.getInputStream();
							if (instrm != null) {
								int bufsize = 20480;
								byte[] buf = new byte[bufsize];
								outstrm = new ByteArrayOutputStream();
								int n;
								while ((n = instrm.read(buf)) >= 0) {
									outstrm.write(buf, 0, n);
								}

								String fileId = pigeon.getFileSystem().addBytes(outstrm.toByteArray(), fileName);

								outstrm.close();
								// 此处继续对urlfileId等字段进行更新
								String fullPath = this.getFullPath(fileId);
								if (StringUtils.isNotEmpty(fullPath) && StringUtils.isNotBlank(fullPath)) {
									JSONObject fileObject = new JSONObject();
									fileObject.put("fileId", fileId);
									fileObject.put("fileName", fileName);
									jobj.put("tarurl", fullPath);
									jobj.put("tarfileJ", fileObject);
								}
							
								instrm.close();
								returnLJ.add(jobj);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (outstrm != null) {
					outstrm.close();
				}
				if (instrm != null) {
					instrm.close();
				}
			}
		}
		return returnLJ;
	}

	/**
	 * Opens the URL without automatic redirects and follows each 3xx response by hand, so the
	 * protocol and address checks run again on every hop. A host that resolves to any loopback,
	 * wildcard, link-local, site-local or multicast address is rejected with an IOException.
	 */
	private static URLConnection openRemoteConnection(String srcurl) throws IOException {
		URL url = new URL(srcurl);
		for (int redirects = 0;; redirects++) {
			String protocol = url.getProtocol();
			if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
				throw new IOException("Unsupported protocol: " + protocol);
			}
			for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
				if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
						|| address.isSiteLocalAddress() || address.isMulticastAddress()) {
					throw new IOException("Address not allowed: " + url.getHost());
				}
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setInstanceFollowRedirects(false);
			int code = conn.getResponseCode();
			if (code >= 300 && code < 400) {
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				// The first request has redirects 0, so up to 20 redirects are followed; a 21st
				// redirect response, or one with no Location header, throws.
				if (location == null || redirects >= 20) {
					throw new IOException("Cannot follow redirect: " + url);
				}
				// Resolving against the current URL lets relative Location values such as "/next"
				// work.
				url = new URL(url, location);
				continue;
			}
			return conn;
		}
	}
	
	
	
	@Override
	public JSONObject uploadFile(Workbook workbook, String fileName) throws Exception {
		ByteArrayOutputStream os = null;
		try {
			JSONObject fileObject = new JSONObject();
			String ext = org.apache.commons.io.FilenameUtils.getExtension(fileName); 
			boolean isOK = this.checkFile(ext);
			if(!isOK){
				return fileObject;
			}
			os = new ByteArrayOutputStream();
			workbook.write(os);
			String fileId = pigeon.getFileSystem().addBytes(os.toByteArray(), fileName);
			os.close();

			fileObject.put("fileId", fileId);

			return fileObject;
		} finally {
			if (os != null) {
				os.close();
			}
		}

	}

	@Override
	public JSONObject uploadFile(ByteArrayOutputStream bs, String fileName) throws Exception {
		InputStream inputStream = null;
		ByteArrayOutputStream os = null;
		try {
			inputStream = new ByteArrayInputStream(bs.toByteArray());
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int n;
			while ((n = inputStream.read(buffer)) >= 0) {
				os.write(buffer, 0, n);
			}
			String fileId = pigeon.getFileSystem().addBytes(os.toByteArray(), fileName);
			os.close();

			JSONObject fileObject = new JSONObject();
			fileObject.put("fileId", fileId);

			return fileObject;
		} finally {
			if (os != null) {
				os.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}

	}

	@Override
	public JSONObject uploadFile(File file, String fileNameExt) throws Exception {
		try {
			String fileId = pigeon.getFileSystem().addFile(file, fileNameExt);

			JSONObject fileObject = new JSONObject();
			fileObject.put("fileId", fileId);

			return fileObject;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String uploadFile(InputStream inputStream, String fileExt) throws Exception {
		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int n;
			while ((n = inputStream.read(buffer)) >= 0) {
				os.write(buffer, 0, n);
			}
			byte[] byteArray = os.toByteArray();
			return pigeon.getFileSystem().addBytes(byteArray, fileExt);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (os != null) {
				os.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}

	}

	@Override
	public JSONObject uploadFile(String imageEncode, String fileName) throws Exception {
		try {
			byte[] byteArray = Base64Coder.decodeToBytes(imageEncode);
			String fileId = pigeon.getFileSystem().addBytes(byteArray, fileName);

			JSONObject fileObject = new JSONObject();
			fileObject.put("fileId", fileId);

			return fileObject;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getFullPath(String fileId) throws Exception {
		try {
			if (!StringUtils.isNotBlank(fileId))
				return null;
			return pigeon.getFileSystem().getUrl(fileId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getFullPath(String fileId, String defaultPath) throws Exception {
		try {
			if (!StringUtils.isNotBlank(fileId))
				return defaultPath;
			return pigeon.getFileSystem().getUrl(fileId);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultPath;
		}

	}

	@Override
	public String getRelatedUrl(String fileId, String size) throws Exception {
		try {
			if (StringUtils.isNotBlank(size)) {
				return pigeon.getFileSystem().getRelatedUrl(fileId, size);
			} else {
				return pigeon.getFileSystem().getUrl(fileId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String getRelatedUrl(String fileId, String size, String defaultPath) throws Exception {
		try {
			if (!StringUtils.isNotBlank(fileId) || !StringUtils.isNotBlank(size))
				return defaultPath;
			if (size.equals("default")) {
				return pigeon.getFileSystem().getUrl(fileId);
			} else {
				return pigeon.getFileSystem().getRelatedUrl(fileId, size);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return defaultPath;
		}
	}

	@Override
	public String getInternalPath(String fileId) throws Exception {
		try {
			if (!StringUtils.isNotBlank(fileId))
				return null;
			return pigeon.getFileSystem().getInternalUrl(fileId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
