/*
 * Static helpers over file records from fileService. getFile adds a preview image URL and a full
 * path to a file record. The two list methods page a column's sorted file list into a model map;
 * getFileList can also filter by a substring of the file name first. getChangedImage returns the
 * URL of a resized copy, and checkAndGenRelatedFile makes that copy once and marks it on the
 * record.
 */
package net.taltevan.isone.functions.filemanager;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class FileManagerFunction {

	public static JSONObject getFile(String fileId) throws Exception {
		JSONObject JSon = IsoneBaseEngine.fileService.getFile(fileId);
		if (JSon == null) {
			return null;
		}
		// The record's "fileId" field holds the stored name, which gives both the full path and
		// the extension.
		String fileName=JSon.optString("fileId");
		if (org.apache.commons.lang.StringUtils.isNotBlank(fileName)) {
			String fullPath=IsoneBaseEngine.fileService.getFullPath(fileName);
			// The suffix is the text after the last dot, lowercased. Example: "Report.PDF" becomes
			// "pdf" and gets the pdf.jpg icon. A name with no dot uses the whole name.
			String suffix = fileName.substring(fileName.lastIndexOf(".") + 1,
					fileName.length()).toLowerCase();
			if (  suffix.equals("rar")|| suffix.equals("xls") || suffix.equals("doc") || suffix.equals("pdf") || suffix.equals("swf") 
					|| suffix.equals("txt") || suffix.equals("zip")) {
				JSon.put("showImageUrl", "/OurHome/style/workplace/images/"+ suffix + ".jpg");
			} else if(suffix.equals("jpg") || suffix.equals("gif") || suffix.equals("png") || suffix.equals("jpeg")){
				// Image types preview as the file itself. Other unknown types fall back to a
				// generic icon.
				JSon.put("showImageUrl",fullPath);
			}else{
				JSon.put("showImageUrl", "/OurHome/style/workplace/images/null.jpg");
			}
			JSon.put("fullPath",fullPath);
		}
		return JSon;
	}


		/**
	 * 搜索文件列表
	 * @param key
	 * @param merchantId
	 * @param page
	 * @return
	 */
	public static ConcurrentHashMapExt searchFileList(String key,String columnId,String merchantId, int page,int number) {
		// A non-empty key goes to getFileList's filtering path, so this method only pages the list
		// without filtering.
		if (StringUtils.isNotEmpty(key)) {
			return getFileList(key, columnId, merchantId, page, number);
		}
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			if (StringUtils.isEmpty(merchantId)) {
				merchantId = "head_merchant";
			}	
			boolean searchName=false;
			ISortList isortList = IsoneBaseEngine.fileService.getFileList(columnId);
			int count = (int)isortList.getSize();
			// Ceiling division: 25 files at 10 per page gives 3 pages. A page size of 0 throws
			// inside the try, and the model comes back with no keys.
			int pageCount = (count + number - 1) / number;
			// Pages start at 1. Example: page 3, size 10, 25 files gives start 20 and last 25,
			// which becomes a length of 5.
			int start = (page - 1) * number;
			long last ;
			if (start + number > count) {
				last = count;
			} else {
				last = start + number;
			}
			last=last-start;
			List<SortListObject> list = isortList.getRange(start, (int)last);
			model.put("lists", list);
			model.put("mid", merchantId);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	/**
	 * 获取文件列表
	 * @param key
	 * @param merchantId
	 * @param page
	 * @return
	 */
	public static ConcurrentHashMapExt getFileList(String searchKey,String columnId,String merchantId, int page,int number) {		
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			boolean searchName=false;
			if(searchKey!=null && !searchKey.equals("")){
				searchName=true;
			}
			if (StringUtils.isEmpty(merchantId)) {
				merchantId = "head_merchant";
			}		
			
			List<SortListObject> list = null;
			//模糊搜索
			List<SortListObject> FileSortList =new Vector<SortListObject>();
			
			ISortList isortList = IsoneBaseEngine.fileService.getFileList(columnId);
			int count = (int)isortList.getSize();
			int pageCount = (count + number - 1) / number;
			int start = (page - 1) * number;
			long last ;
			if (start + number > count) {
				last = count;
			} else {
				last = start + number;
			}
			last=last-start;
			// With a search key, the whole list is loaded, because matches can only be paged once
			// all of them are known.
			if(searchName){
				list = isortList.getRange(0, count);
			}
			else{
				list = isortList.getRange(start, (int)last);
			}

			if(searchName){
				for(SortListObject sobj : list){
					String fileId = sobj.getObjid();
					JSONObject jFile = IsoneBaseEngine.fileService.getFile(fileId);
					String fileName = jFile.optString("fileName");
					// The match is a case-sensitive substring test on "fileName". The model keys
					// are set only at the end, so any exception here returns an empty model.
					if(fileName.indexOf(searchKey)>=0){
						FileSortList.add(sobj);
					}
				}
				// The count and page count are recomputed from the matches. Example: 7 matches,
				// size 5, page 2 gives start 5, end capped from 10 to 7, items 5 and 6, and 2
				// pages.
				count=FileSortList.size();
			}
			else{
				FileSortList=list;
			}
			
			List<SortListObject> fileList =new Vector<SortListObject>();
			if(searchName){
				int searchNum=start + number;
				if(searchNum > FileSortList.size()){
					searchNum = FileSortList.size();
				}
				for(int i=start;i<searchNum;i++){
					SortListObject sortObj = FileSortList.get(i);
					fileList.add(sortObj);
				}
				pageCount=(count + number - 1) / number;
			}
			else{
				fileList = FileSortList;
			}
			model.put("lists", fileList);
			model.put("mid", merchantId);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	public static String getChangedImage(String fileId, String toWidth,String toHeight) throws Exception {
		String fullPath="";
		if(StringUtils.isEmpty(fileId)){
			return null;
		}
		// The size key looks like "200X100". It names both the variant in the file system and the
		// marker field on the record.
		String toSize =  toWidth  + "X" + toHeight;
		JSONObject file = IsoneBaseEngine.fileService.getFile(fileId);
		if(file == null){
			return null;
		}
		// The variant must exist before the file system is asked for its URL.
		checkAndGenRelatedFile(file,toSize);
		fullPath = StaticPigeonEngine.pigeon.getFileSystem().getRelatedUrl(file.optString("fileId"), toSize);			
		return fullPath;
	}
	
	public static void checkAndGenRelatedFile(JSONObject jImage,String fileSize) throws Exception {
		// A generation is attempted only when the record's field for this size is missing or null.
		// After success the field is set to "true" and saved, so it is not made again. A failure
		// is only logged, so the next call retries.
		if ((jImage != null) && jImage.isNull(fileSize)) {			
			String fId = jImage.optString("fileId");
			try {
				StaticPigeonEngine.pigeon.getFileSystem().genRelatedFile(fId, fileSize);
				jImage.put(fileSize, "true");			
				IsoneBaseEngine.fileService.updateFile(jImage);
			} catch (Exception e) {
				System.out.println("checkAndGenRelatedFile fileId:"+fId+" "+e.getMessage());
			}
		}
	}
}
